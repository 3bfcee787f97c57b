// Stand-in for React Native's DeviceEventManagerModule: holds RCTDeviceEventEmitter, the JS module
// through which native code sends named events to JS. A ReactContext hands each emitted event to the
// listeners added to it (ReactContext.addDeviceEventListener), which play the JS side here.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter extends JavaScriptModule {

        void emit(String eventName, Object data);
    }
}
