// Stand-in for React Native's ReactApplication (react-android; its runtime can't run on the JVM): an
// Application that hands out its React Native host.
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
