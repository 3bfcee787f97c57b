/*
 * Application-wide lifecycle listener that acts only on MainActivity's resume; the other callbacks
 * are empty bodies the interface requires.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lanmetra.thechurchapp.MainActivity;

/**
 * Waits for MainActivity to resume, then fires the current app's triggers once and unregisters
 * itself (AppUtil.dispatchTriggersWhenReady, when another activity is in front).
 */
public class TriggerActivityCallbacks implements Application.ActivityLifecycleCallbacks
{
    @Override
    public void onActivityResumed(Activity activity)
    {
        if (activity instanceof MainActivity)
        {
            // Unregistering before dispatching means a resume caused by what the triggers open
            // cannot reach this method again, so each registration dispatches at most once.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            ApplicationInstance.getCurrentInstance().dispatchTriggers();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
