package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactDelegate;
import com.facebook.react.ReactNativeHost;
import com.lanmetra.thechurchapp.ReactPlatformBridge;

/**
 * A handler screen drawn by a React Native component: the component named by
 * getReactMainComponentName() is mounted in the fragment's content view with the props of its
 * ReactNativeHandler, and told through ScreenVisibilityChanged when the screen shows or hides.
 */
public class ReactNativeHandlerFragment extends HandlerFragment {

    /**
     * Set only when a component was mounted. Every lifecycle hook checks it for null.
     */
    private ReactDelegate reactDelegate = null;

    public ReactNativeHandlerFragment() {
        super();
    }

    public ReactNativeHandlerFragment(final NavigationHandler handler) {
        super(handler);
    }

    /**
     * The registered name of the component to mount; null mounts nothing.
     */
    public String getReactMainComponentName() {
        // Subclasses name their component. With this default no React view is created.
        return null;
    }

    /**
     * True lets touches that the component does not take reach the views below it.
     */
    public boolean reactNativePassThroughTouchesEnabled() {
        return false;
    }

    public ReactNativeHost getReactNativeHost() {
        Activity activity = getActivity();
        // Null when detached or when the application is not a ReactApplication. onCreateView then
        // mounts nothing.
        if (activity != null && activity.getApplication() instanceof ReactApplication) {
            return ((ReactApplication) activity.getApplication()).getReactNativeHost();
        }
        return null;
    }

    /**
     * Overridable so a subclass can supply its own delegate. A null return mounts nothing.
     */
    public ReactDelegate createReactDelegate(Activity activity, ReactNativeHost reactNativeHost, String mainComponentName, Bundle launchOptions) {
        return new ReactDelegate(activity, reactNativeHost, mainComponentName, launchOptions);
    }

    public ReactDelegate getReactDelegate() {
        return reactDelegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        String componentName = getReactMainComponentName();
        ReactNativeHost host = getReactNativeHost();
        // The root view is added as a child, so contentRootView must be a ViewGroup.
        if (componentName != null && host != null && contentRootView instanceof ViewGroup) {
            // A handler of another type gives the component empty props.
            Bundle props = handler instanceof ReactNativeHandler ? ((ReactNativeHandler) handler).getProps() : new Bundle();
            reactDelegate = createReactDelegate(getActivity(), host, componentName, props);
            if (reactDelegate != null) {
                // loadApp creates the root view that getReactRootView returns, so it must come
                // first.
                reactDelegate.loadApp();
                View rootView = reactDelegate.getReactRootView();
                // A clickable root consumes touches. A non-clickable root lets them reach the
                // views below.
                rootView.setClickable(!reactNativePassThroughTouchesEnabled());
                ((ViewGroup) contentRootView).addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reactDelegate != null) {
            // React is resumed before the component hears that the screen is visible.
            reactDelegate.onHostResume();
            ReactPlatformBridge.Companion.emitScreenVisibilityChanged(getReactNativeHost(), getNativeEventKey(), true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (reactDelegate != null) {
            reactDelegate.onHostPause();
            // Mirrors onResume: React pauses, then the component hears that the screen is hidden.
            ReactPlatformBridge.Companion.emitScreenVisibilityChanged(getReactNativeHost(), getNativeEventKey(), false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (reactDelegate != null) {
            // Dropping the delegate keeps later hooks off the destroyed one and lets a new view
            // build its own.
            reactDelegate.onHostDestroy();
            reactDelegate = null;
        }
    }

    /**
     * Key events reach React Native only through its developer menu, which is off in this app, so
     * none is taken here and the activity handles them.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    private String getNativeEventKey() {
        String key = handler instanceof ReactNativeHandler ? ((ReactNativeHandler) handler).getDefaultNativeEventKey() : null;
        // Falls back to the component name when the handler gives no key.
        return key != null ? key : getReactMainComponentName();
    }
}
