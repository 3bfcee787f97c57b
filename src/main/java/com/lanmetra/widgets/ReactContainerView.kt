/*
 * Hosts a React Native component inside a FrameLayout. Both construction and every window attach
 * go through attachReactView. On the first pass it builds a ReactDelegate from the application's
 * ReactNativeHost, adds the delegate's root view as the only child and registers activity
 * lifecycle callbacks. On later passes it only resumes the host. removeReactView undoes all three
 * steps and clears the stored context, so the next attach builds a fresh delegate.
 */
package com.lanmetra.widgets

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.util.JsonConverter
import java.lang.ref.WeakReference

abstract class ReactContainerView(context: Context) : FrameLayout(context) {
    abstract val reactMainComponentName: String
    /**
     * Held weakly so the view does not keep the Activity reachable; it is null only after
     * removeReactView has run.
     */
    private var contextRef: WeakReference<Context>? = null
    private var reactHost: ReactDelegate? = null
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    init {
        bindContext(context)
    }

    private fun attachReactView() {
        if (childCount >= 1) {
            resumeReact()
            return
        }
        // Building stops without error unless the bound context is still alive, is an Activity,
        // and has an application that implements ReactApplication.
        val context = contextRef?.get() as? Activity ?: return
        val application = context.application as? ReactApplication ?: return
        // This local is the application's ReactNativeHost; the field of the same name holds the
        // ReactDelegate built from it.
        val reactHost = application.reactNativeHost
        val props = props
        this.reactHost =
            ReactDelegate(context, reactHost, reactMainComponentName, props).also {
                if (it.reactRootView == null) {
                    it.loadApp()
                }
            }
        this.reactHost?.reactRootView?.let { reactRootView ->
            addView(
                reactRootView,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
        registerLifecycleCallbacks()
    }

    private fun bindContext(context: Context) {
        contextRef = WeakReference(context)
        attachReactView()
    }

    internal fun removeReactView() {
        if (childCount <= 0) return
        removeAllViews()
        reactHost?.onHostDestroy()
        reactHost = null
        // Clearing the context means the next window attach binds it again before building.
        contextRef = null
        unregisterLifecycleCallbacks()
    }

    private fun trackActivityContext() {
        (contextRef?.get() as Activity?)?.let { activity ->
            reactHost?.onHostResume()
        }
    }

    private fun registerLifecycleCallbacks() {
        // Unregistering any earlier instance first keeps at most one callback object registered
        // for this view.
        if (lifecycleCallbacks != null) {
            unregisterLifecycleCallbacks()
        }
        lifecycleCallbacks = LifecycleCallbacks(WeakReference(this)).also {
            TheChurchApp.getInstance().registerActivityLifecycleCallbacks(it)
        }
    }

    internal fun resumeReact() {
        // Resuming only when the bound context equals the app's current activity keeps a view in a
        // non-current activity from resuming its host.
        if (contextRef?.get() == TheChurchApp.getCurrentActivity()) {
            reactHost?.onHostResume()
        }
    }

    private fun unregisterLifecycleCallbacks() {
        lifecycleCallbacks?.let {
            TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(it)
        }
        lifecycleCallbacks = null
    }

    protected open val props: Bundle
        protected get() {
            val activity = context
            // A ReactNativeHandler navigation handler has its props copied into a new Bundle; any
            // other context falls back to reactNativeHandler's props, and reactNativeHandler is a
            // fresh ReactNativeHandler by default.
            return if (activity is BaseActivity && activity.getNavigationHandler() is ReactNativeHandler) {
                Bundle((activity.getNavigationHandler() as ReactNativeHandler).props)
            } else reactNativeHandler.props
        }

    protected open val reactNativeHandler: ReactNativeHandler
        protected get() = ReactNativeHandler()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A null contextRef means removeReactView ran, so the context is bound again before
        // building; otherwise attachReactView either builds, or just resumes when a child is
        // already present.
        if (contextRef == null) bindContext(context) else attachReactView()
    }
}
