// Stand-in for React Native's DefaultHardwareBackBtnHandler: an activity that does its own back
// action once JS has not handled the back key.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {

    void invokeDefaultOnBackPressed();
}
