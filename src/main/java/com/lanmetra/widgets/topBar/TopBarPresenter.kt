package com.lanmetra.widgets.topBar

import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.widgets.ReactContainerView

/**
 * The search action of the top bar, drawn by the React Native component of the same name.
 * One instance per activity (BaseActivity.getTopBarPresenter).
 */
class TopBarPresenter(activity: BaseActivity) : ReactContainerView(activity) {
    /**
     * React Native looks the component up by this exact name.
     */
    override val reactMainComponentName: String
        get() = "TopBarPresenter"
}
