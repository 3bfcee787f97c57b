/*
 * Tints the Cast button's remote indicator, whether the colour or the button arrives first. The
 * colour is stored and applied when the framework creates the button, and a later colour re-tints
 * the button already held.
 */
package com.lanmetra.util.cast

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.app.MediaRouteActionProvider
import androidx.mediarouter.app.MediaRouteButton

/**
 * Action provider of the media route (Cast) menu item whose button takes the top bar's accent
 * colour (TopBarColorizer.tintMenu).
 */
open class TintableMediaRouteActionProvider(context: Context) : MediaRouteActionProvider(context) {
    private var foregroundColor: Int? = null
    private var button: MediaRouteButton? = null

    override fun onCreateMediaRouteButton(): MediaRouteButton {
        val view = super.onCreateMediaRouteButton()
        button = view
        foregroundColor?.let { tint(view, it) }
        return view
    }

    fun setForegroundColor(color: Int) {
        foregroundColor = color
        button?.let { tint(it, color) }
    }

    /** Gives the button its remote indicator from the button style, tinted. */
    private fun tint(view: MediaRouteButton, color: Int) {
        // Reads the indicator drawable declared in the theme's media route button style.
        val attrs = view.context.obtainStyledAttributes(
            null, androidx.mediarouter.R.styleable.MediaRouteButton,
            androidx.mediarouter.R.attr.mediaRouteButtonStyle, 0
        )
        val drawable: Drawable? = attrs.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable)
        attrs.recycle()
        if (drawable != null) {
            // mutate() keeps the tint off the drawable's shared constant state, so other buttons
            // built from the same resource keep their colour.
            val tinted = DrawableCompat.wrap(drawable.mutate())
            DrawableCompat.setTint(tinted, color)
            view.setRemoteIndicatorDrawable(tinted)
        }
    }
}
