// Stand-in for SoLoader (com.facebook.soloader), which loads React Native's native libraries. The
// stand-in React Native runtime is plain Java, so there is nothing to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

    public static void init(Context context, boolean nativeExopackage) {
    }
}
