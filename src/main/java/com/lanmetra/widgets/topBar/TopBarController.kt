package com.lanmetra.widgets.topBar

import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.widgets.ReactContainerView

/**
 * The account menu action of the top bar, drawn by the React Native component of the same name.
 * One instance per activity (BaseActivity.getTopBarController).
 */
class TopBarController(activity: BaseActivity) : ReactContainerView(activity) {
    /**
     * Must equal the name the component is registered under in React Native.
     */
    override val reactMainComponentName: String
        get() = "TopBarController"
}
