package com.lanmetra.thechurchapp

import android.os.Bundle
import android.view.ViewGroup
import app.structure.IdRes
import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

/**
 * An activity drawn by one React Native component: the component named after its
 * ReactNativeHandler (handler name with a capital first letter, e.g. "schedule" -> "Schedule"),
 * mounted with the handler's props in the fragment container. The theme is chosen by applyTheme
 * before the views are made.
 */
open class BaseActivity2 : FragmentHostActivity() {

    private var reactDelegate: ReactDelegate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The handler is read before applyTheme, which themes from it, and before super.onCreate
        // makes the views.
        navigationHandler = intent.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL)
        applyTheme(savedInstanceState)
        super.onCreate(savedInstanceState)

        // Any missing piece (a non-React handler, no name, no host, no container) leaves the
        // screen without a React view.
        val handler = navigationHandler as? ReactNativeHandler ?: return
        val componentName = getReactMainComponentName() ?: return
        val host = (application as? ReactApplication)?.reactNativeHost ?: return
        val container = findViewById<ViewGroup>(IdRes.fragment_container) ?: return
        // loadApp starts the component before its root view is added to fill the container.
        reactDelegate = ReactDelegate(this, host, componentName, handler.props).also {
            it.loadApp()
            container.addView(it.reactRootView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Sets the activity's theme; true when the handler to theme from is known.
     */
    open fun applyTheme(savedInstanceState: Bundle?): Boolean {
        return navigationHandler != null
    }

    open fun getReactMainComponentName(): String? {
        val name = navigationHandler?.getHandlerName() ?: return null
        // An empty name gives null, so no component is loaded.
        return if (name.isEmpty()) null else name.substring(0, 1).uppercase() + name.substring(1)
    }

    override fun onResume() {
        super.onResume()
        reactDelegate?.onHostResume()
    }

    override fun onPause() {
        super.onPause()
        reactDelegate?.onHostPause()
    }

    override fun onDestroy() {
        // The delegate is told after super.onDestroy, then dropped so no later lifecycle call
        // reaches it.
        super.onDestroy()
        reactDelegate?.onHostDestroy()
        reactDelegate = null
    }
}
