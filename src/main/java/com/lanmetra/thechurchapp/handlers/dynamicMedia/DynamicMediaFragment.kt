/*
 * Shows the React Native "DynamicMedia" component for a DynamicMediaHandler and styles its bars
 * and background. The bottom bar and the view background always use the dark theme palette. The
 * top bar's colors come from the handler's custom top bar style, or from its regular style when
 * the custom one is NONE.
 */
package com.lanmetra.thechurchapp.handlers.dynamicMedia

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
import com.lanmetra.util.TopBarColorizer

class DynamicMediaFragment : ReactNativeHandlerFragment {

    private var dynamicMediaHandler: DynamicMediaHandler? = null

    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // The cast throws if the handler is not a DynamicMediaHandler; the no-argument constructor
        // leaves this field null.
        dynamicMediaHandler = this.handler as DynamicMediaHandler
    }

    override fun getReactMainComponentName(): String? {
        return "DynamicMedia"
    }

    override fun getThemeBuilderForBottomBar(): TopBarColorizer.Builder {
        return super.getThemeBuilderForBottomBar()
            .setPalette(DisplayOptions.getDarkThemePalette())
            .setPaletteKey(null)
    }

    override fun getThemeBuilderForTopBar(): TopBarColorizer.Builder {
        var builder: TopBarColorizer.Builder = super.getThemeBuilderForTopBar()
        // With a null handler the style is null, no branch below matches and the parent's builder
        // is returned unchanged.
        var topBarStyle = dynamicMediaHandler?.customTopBarStyle
        if (topBarStyle == TopBarStyle.NONE) {
            topBarStyle = dynamicMediaHandler?.topBarStyle
        }
        if (topBarStyle == TopBarStyle.HIDDEN || topBarStyle == TopBarStyle.TRANSPARENT) {
            // Hidden and transparent bars get a transparent background, the dark palette's accent
            // color and no palette, so the content behind shows through.
            builder = builder.setPrimaryColor(Color.TRANSPARENT)
                .setPrimaryAccentColor(DisplayOptions.getDarkThemePalette().primaryAccentColor).setPalette(null).setPaletteKey(null)
        } else if (topBarStyle == TopBarStyle.DARK) {
            // Dark and light styles clear the explicit colors so the chosen palette supplies them;
            // any other style keeps the parent's builder.
            builder = builder.setPrimaryColor(null).setPrimaryAccentColor(null)
                .setPalette(DisplayOptions.getDarkThemePalette())
        } else if (topBarStyle == TopBarStyle.LIGHT) {
            builder = builder.setPrimaryColor(null).setPrimaryAccentColor(null)
                .setPalette(DisplayOptions.getLightThemePalette())
        }
        return builder
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (view != null) {
            // dark background behind the react native view
            view.setBackgroundColor(DisplayOptions.getDarkThemePalette().primaryColor!!)
        }
        return view
    }
}
