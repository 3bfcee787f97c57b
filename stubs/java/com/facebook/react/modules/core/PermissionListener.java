// Stand-in for React Native's PermissionListener: told the result of a permission request; returns
// whether it is done with it.
package com.facebook.react.modules.core;

public interface PermissionListener {

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
