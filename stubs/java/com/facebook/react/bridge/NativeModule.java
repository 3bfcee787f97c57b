// Stand-in for React Native's NativeModule: a native object that JS reaches under its name.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
