// Stand-in for React Native's ReactInstanceManager: makes the React context, registers in it the
// native modules of every package of the host, tells listeners when a context is ready and keeps
// the context's current activity in step with the screens that host React Native views. No JS
// engine runs here, so the context is made at once on the calling thread.
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    private final ReactNativeHost host;
    private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
    private ReactApplicationContext currentReactContext;
    private Activity currentActivity;

    ReactInstanceManager(ReactNativeHost host) {
        this.host = host;
    }

    /** Null until createReactContextInBackground has run. */
    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    /** The context is made at once here, so creating it has started once it exists. */
    public boolean hasStartedCreatingInitialContext() {
        return currentReactContext != null;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Makes a new context (a second call stands for a reload), registers each package's native
     * modules in it, then tells the listeners; a listener may remove itself while being told.
     */
    public void createReactContextInBackground() {
        // Unlike React Native, which throws on a second call and reloads through
        // recreateReactContextInBackground, this stub makes a new context each time.
        ReactApplicationContext context = new ReactApplicationContext(host.getApplication());
        for (ReactPackage reactPackage : host.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.addNativeModule(module);
            }
        }
        context.onHostResume(currentActivity);
        currentReactContext = context;
        for (ReactInstanceEventListener listener : listeners) {
            listener.onReactContextInitialized(context);
        }
    }

    void onHostResume(Activity activity) {
        currentActivity = activity;
        if (currentReactContext != null) {
            currentReactContext.onHostResume(activity);
        }
    }

    /** Only the activity that is current lets go of the context. */
    void onHostDestroy(Activity activity) {
        if (activity != currentActivity) {
            return;
        }
        currentActivity = null;
        if (currentReactContext != null) {
            currentReactContext.onHostResume(null);
        }
    }
}
