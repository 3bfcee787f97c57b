/*
 * Hosts the React Native "List" component with the main toolbar hidden. Both the top bar and the
 * bottom bar clear their primary and accent colors and take DisplayOptions' light theme palette.
 * As a result, the list keeps the light look whatever the app's current "theme" palette is.
 */
package com.lanmetra.thechurchapp.handlers.mediaList

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.TopBarColorizer

/**
 * Fragment hosting the React Native list screen.
 */
class MediaListFragment : ReactNativeHandlerFragment {
    private var viewAllHandler: MediaListHandler? = null

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // The cast throws for any handler that is not a MediaListHandler. The no-argument
        // constructor leaves viewAllHandler null.
        viewAllHandler = this.handler as MediaListHandler
    }

    constructor()
    override fun getReactMainComponentName(): String? {
        return "List"
    }

    override fun getThemeBuilderForTopBar(): TopBarColorizer.Builder? {
        return super.getThemeBuilderForTopBar()
                .setPrimaryColor(null)
                .setPrimaryAccentColor(null)
                .setPalette(DisplayOptions.getLightThemePalette())
    }

    /**
     * Mirrors the top-bar builder so both bars share the same light palette.
     */
    override fun getThemeBuilderForBottomBar(): TopBarColorizer.Builder? {
        return super.getThemeBuilderForBottomBar()
                .setPrimaryColor(null)
                .setPrimaryAccentColor(null)
                .setPalette(DisplayOptions.getLightThemePalette())
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }
}
