package com.lanmetra.thechurchapp

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells the React Native side of a logout (ReactPlatformBridge's "logout" receiver): the "Common"
 * module gets the command {name: "logout", access_token} on the next activity that resumes and can
 * host it (not the splash screen), then these callbacks unregister themselves.
 */
class LogoutLifecycleCallbacks(private val accessToken: String?) : Application.ActivityLifecycleCallbacks {

    override fun onActivityResumed(activity: Activity) {
        // The splash screen can't host the module, so the command waits for the next activity that
        // resumes.
        if (activity is SplashActivity) return
        // Unregistered before the command is sent, so only the first such resume sends it.
        TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this)
        val command = Bundle()
        command.putString("name", "logout")
        command.putString("access_token", accessToken)
        val bundle = Bundle()
        bundle.putBundle("moduleCommand", command)
        ReactPlatformBridge.startCommonModule(activity, bundle)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
