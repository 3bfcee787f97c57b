// Stand-in for React Native's PermissionAwareActivity: an activity that asks for runtime permissions
// on behalf of JS and reports the answer to the given listener.
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {

    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
