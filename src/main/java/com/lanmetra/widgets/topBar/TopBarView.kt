package com.lanmetra.widgets.topBar

import android.content.Context
import com.lanmetra.widgets.ReactContainerView

/**
 * The title area of MainActivity's toolbar (react_container_for_title_view), drawn by the React
 * Native component of the same name.
 */
class TopBarView(context: Context) : ReactContainerView(context) {
    /**
     * Keep this in step with the component's registered React Native name.
     */
    override val reactMainComponentName: String
        get() = "TopBarView"
}
