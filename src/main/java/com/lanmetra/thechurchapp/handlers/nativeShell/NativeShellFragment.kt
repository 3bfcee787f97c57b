/*
 * Hosts the React Native "NativeShell" component with the main toolbar hidden, over a transparent
 * top bar with a white accent. When built with a handler, it sets that handler's theme from the
 * current instance's "theme" palette, falling back to the light palette. It also sets the
 * handler's top bar style to TRANSPARENT. onCreateView later reads that theme back and paints the
 * root view with the primary color of the dark or light palette. Because of this, the
 * handler-taking constructor must run before the view is created for the background to follow the
 * theme.
 */
package com.lanmetra.thechurchapp.handlers.nativeShell

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.TopBarColorizer

/**
 * Fragment that represents the native content shell.
 */
class NativeShellFragment : ReactNativeHandlerFragment {
    private var nativeShellHandler: NativeShellHandler? = null

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        nativeShellHandler = this.handler as NativeShellHandler

        // Update handler display options based on the current theme
        val colorPalette = ApplicationInstance.getCurrentInstance().displayOptions
                .getPalette("theme")
                ?: DisplayOptions.getLightThemePalette()
        // Uses the same contrast-with-white rule as NativeShellHandler.getProps. However, that
        // method falls back to white rather than to the light palette when no "theme" palette
        // exists.
        val lightContent = ColorUtils.isContrasting(colorPalette.primaryColor, Color.WHITE)
        this.handler.theme = if (lightContent) "dark" else "light"
        this.handler.topBarStyle = TopBarStyle.TRANSPARENT
    }

    constructor()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // With the no-argument constructor, nativeShellHandler is null, so the comparison fails
        // and the light palette's primary color is used.
        val color = if (nativeShellHandler?.theme == "dark") DisplayOptions.getDarkThemePalette().primaryColor else DisplayOptions.getLightThemePalette().primaryColor
        view?.setBackgroundColor(color)
        return view
    }

    override fun getReactMainComponentName(): String? {
        return "NativeShell"
    }

    /**
     * The transparent primary color goes with the TRANSPARENT top bar style that the constructor
     * set on the handler.
     */
    override fun getThemeBuilderForTopBar(): TopBarColorizer.Builder? {
        return super.getThemeBuilderForTopBar()
                .setPrimaryColor(Color.TRANSPARENT)
                .setPrimaryAccentColor(ColorUtils.parseColor("#FFFFFF"))
                .setPalette(null).setPaletteKey(null)
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }
}
