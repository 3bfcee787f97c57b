// Stand-in for React Native's ReactContext: the app context of one React instance. It holds the
// native modules registered by the packages (looked up by name, as JS does), the current activity,
// and, in place of JS, whoever listens: each event sent through RCTDeviceEventEmitter goes to the
// listeners added here, and each headless JS task started is kept in order.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private final List<RCTDeviceEventEmitter> deviceEventListeners = new CopyOnWriteArrayList<>();
    private final List<HeadlessJsTaskConfig> headlessTasks = new CopyOnWriteArrayList<>();
    private final RCTDeviceEventEmitter deviceEventEmitter = (eventName, data) -> {
        for (RCTDeviceEventEmitter listener : deviceEventListeners) {
            listener.emit(eventName, data);
        }
    };
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Only RCTDeviceEventEmitter is reached from native code here. */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // React Native gives any JS module; this stub throws for others.
        if (jsInterface != RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName());
        }
        return jsInterface.cast(deviceEventEmitter);
    }

    public void addDeviceEventListener(RCTDeviceEventEmitter listener) {
        deviceEventListeners.add(listener);
    }

    public void removeDeviceEventListener(RCTDeviceEventEmitter listener) {
        deviceEventListeners.remove(listener);
    }

    /** A module registered under a name already taken replaces the earlier one. */
    public void addNativeModule(NativeModule module) {
        nativeModules.put(module.getName(), module);
    }

    /** Null when no package registered a module of that name. */
    public NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }

    /** Null while no screen hosting React Native is resumed. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Only stores it here; React Native also marks the context resumed and tells lifecycle
     * listeners.
     */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void startHeadlessTask(HeadlessJsTaskConfig taskConfig) {
        headlessTasks.add(taskConfig);
    }

    public List<HeadlessJsTaskConfig> getHeadlessTasks() {
        return headlessTasks;
    }
}
