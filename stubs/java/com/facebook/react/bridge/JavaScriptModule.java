// Stand-in for React Native's JavaScriptModule: marks an interface whose calls go from native code to
// JS (ReactContext.getJSModule).
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
