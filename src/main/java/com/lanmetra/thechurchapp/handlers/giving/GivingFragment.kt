/*
 * Hosts the React Native "Giving" component inside the shared handler fragment with the main
 * toolbar hidden. The top bar builder clears the primary and accent colors and names the "theme"
 * palette key, the same top-bar setup the event detail fragment uses.
 */
package com.lanmetra.thechurchapp.handlers.giving

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.TopBarColorizer

class GivingFragment : ReactNativeHandlerFragment {
    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    constructor()
    override fun getReactMainComponentName(): String? {
        return "Giving"
    }

    override fun getThemeBuilderForTopBar(): TopBarColorizer.Builder? {
        return super.getThemeBuilderForTopBar()
                .setPrimaryColor(null)
                .setPrimaryAccentColor(null)
                .setPaletteKey("theme")
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }
}
