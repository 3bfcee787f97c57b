/*
 * Hosts the React Native component named "Events" inside the shared handler fragment. Its top bar
 * starts from the base builder, clears the primary and accent colors, and names the "theme"
 * palette key.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.TopBarColorizer

class EventDetailFragment : ReactNativeHandlerFragment {
    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    /**
     * The no-argument constructor sets no handler. The other one passes the navigation handler to
     * the base class.
     */
    constructor()
    override fun getReactMainComponentName(): String? {
        return "Events"
    }

    override fun getThemeBuilderForTopBar(): TopBarColorizer.Builder? {
        return super.getThemeBuilderForTopBar()
                .setPrimaryColor(null)
                .setPrimaryAccentColor(null)
                .setPaletteKey("theme")
    }
}
