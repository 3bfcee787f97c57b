package com.lanmetra.widgets

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Passes the lifecycle of a ReactContainerView's activity on to its React root: resumed resumes
 * React, destroyed tears the root view down. Events of other activities are ignored, and a view
 * that is gone leaves nothing to do.
 */
internal class LifecycleCallbacks(private val viewRef: WeakReference<ReactContainerView>) : Application.ActivityLifecycleCallbacks {

    override fun onActivityResumed(activity: Activity) {
        // The weak reference keeps these callbacks from holding the view alive; once the view is
        // gone, every callback does nothing.
        val view = viewRef.get() ?: return
        // The callbacks fire for every activity of the application, so only the view's own
        // activity counts here.
        if (view.context === activity) {
            view.resumeReact()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        val view = viewRef.get() ?: return
        if (view.context === activity) {
            view.removeReactView()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
