/*
 * Hosts the React Native "Search" component as a handler fragment with the main toolbar
 * suppressed. Both the top and bottom bar colorizers drop the primary and accent colors inherited
 * from the base builder and use the light theme palette. The handler constructor keeps the handler
 * as a SearchHandler; passing any other handler type makes that cast throw ClassCastException.
 */
package com.lanmetra.thechurchapp.handlers.search

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.TopBarColorizer

class SearchFragment : ReactNativeHandlerFragment {

    private var searchHandler: SearchHandler? = null

    override fun getReactMainComponentName(): String? {
        return "Search"
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }

    override fun getThemeBuilderForTopBar(): TopBarColorizer.Builder {

        return super.getThemeBuilderForTopBar()
                .setPrimaryColor(null)
                .setPrimaryAccentColor(null)
                .setPalette(DisplayOptions.getLightThemePalette())
    }

    override fun getThemeBuilderForBottomBar(): TopBarColorizer.Builder {

        return super.getThemeBuilderForBottomBar()
                .setPrimaryColor(null)
                .setPrimaryAccentColor(null)
                .setPalette(DisplayOptions.getLightThemePalette())
    }

    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {

        searchHandler = this.handler as SearchHandler
    }
}
