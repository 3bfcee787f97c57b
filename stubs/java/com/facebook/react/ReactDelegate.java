// Stand-in for React Native's ReactDelegate: for one activity, makes the root view of a named JS
// component from the host and passes the activity's resume and destroy on to the host.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactDelegate {

    private final Activity activity;
    private final ReactNativeHost reactNativeHost;
    private final String mainComponentName;
    private final Bundle launchOptions;
    private ReactRootView reactRootView;

    public ReactDelegate(Activity activity, ReactNativeHost reactNativeHost, String appKey, Bundle launchOptions) {
        this.activity = activity;
        this.reactNativeHost = reactNativeHost;
        this.mainComponentName = appKey;
        this.launchOptions = launchOptions;
    }

    /** Null until loadApp. */
    public ReactRootView getReactRootView() {
        return reactRootView;
    }

    public void loadApp() {
        reactRootView = new ReactRootView(activity);
        reactRootView.startReactApplication(reactNativeHost.getReactInstanceManager(), mainComponentName, launchOptions);
    }

    public void onHostResume() {
        reactNativeHost.getReactInstanceManager().onHostResume(activity);
    }

    /** Nothing runs in the background here, so a pause changes nothing. */
    public void onHostPause() {
    }

    public void onHostDestroy() {
        if (reactRootView != null) {
            reactRootView.unmountReactApplication();
            reactRootView = null;
        }
        reactNativeHost.getReactInstanceManager().onHostDestroy(activity);
    }
}
