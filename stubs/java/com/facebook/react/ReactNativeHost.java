// Stand-in for React Native's ReactNativeHost: the application's holder of the packages and of the
// one ReactInstanceManager. There is no JS engine here, so the JS module name, bundle file and
// developer-support flag are only answered, never loaded.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {

    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected final Application getApplication() {
        return application;
    }

    /** Made on first use; every later call returns the same manager. */
    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(this);
        }
        return reactInstanceManager;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        // React Native's ReactNativeHost returns "index.android" here; this stub returns "index".
        return "index";
    }

    /** Null: the bundle shipped in the app's assets. */
    protected String getJSBundleFile() {
        return null;
    }
}
