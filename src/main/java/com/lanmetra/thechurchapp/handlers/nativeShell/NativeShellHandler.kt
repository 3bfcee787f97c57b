/*
 * Describes the native shell screen as a ReactNativeHandler. It lazily creates and caches one
 * NativeShellFragment, adds a "theme" string to the React props, and targets NativeShellActivity.
 * It also reports itself under type NativeShell and the name "nativeShell". Creating the fragment
 * passes this handler in, and the fragment's constructor overwrites the handler's theme and top
 * bar style.
 */
package com.lanmetra.thechurchapp.handlers.nativeShell

import android.graphics.Color
import android.os.Bundle
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils

/**
 * Handler for the native content shell screen.
 */
class NativeShellHandler : ReactNativeHandler() {
    private var fragment: HandlerFragment? = null

    override fun getFragment(): HandlerFragment? {
        if (fragment == null) {
            // Created on first request and reused until resetFragment drops it. The next call then
            // builds a fresh fragment, which recomputes the theme.
            fragment = NativeShellFragment(this)
        }

        return fragment
    }

    override fun getProps(): Bundle? {
        val props = super.getProps()

        // Pass the theme derived from the current palette to the React props
        val colorPalette = ApplicationInstance.getCurrentInstance().displayOptions
                .getPalette("theme")
        // With no "theme" palette, the primary color defaults to white here, while
        // NativeShellFragment uses the light palette. The prop and the handler's theme can
        // therefore differ in that case.
        val lightContent = ColorUtils.isContrasting(colorPalette?.primaryColor ?: Color.WHITE, Color.WHITE)
        props.putString("theme", if (lightContent) "dark" else "light")

        return props
    }

    override fun getTargetActivityClass(): Class<*>? {
        return NativeShellActivity::class.java
    }

    override fun isContentDomainAuthorized(): Boolean {
        return true
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }

    /**
     * Runs on every construction, so each instance carries the NativeShell type and the JSON_VALUE
     * name.
     */
    init {
        this.type = HandlerType.NativeShell
        this.handlerName = JSON_VALUE
    }

    companion object {
        const val JSON_VALUE = "nativeShell"
    }
}
