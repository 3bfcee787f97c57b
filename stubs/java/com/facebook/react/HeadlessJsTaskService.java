// Stand-in for React Native's HeadlessJsTaskService: a service that, for each start, asks its subclass
// for a JS task and hands the task to the app's React context (made first when there is none). No JS
// runs here, so a task is done once handed over, and the service then stops.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
        if (taskConfig != null) {
            ReactInstanceManager manager = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
            if (manager.getCurrentReactContext() == null) {
                manager.createReactContextInBackground();
            }
            manager.getCurrentReactContext().startHeadlessTask(taskConfig);
        }
        stopSelf(startId);
        // React Native returns START_REDELIVER_INTENT once a task starts; this stub always returns
        // START_NOT_STICKY.
        return START_NOT_STICKY;
    }

    /** Null: no task for this intent. */
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
