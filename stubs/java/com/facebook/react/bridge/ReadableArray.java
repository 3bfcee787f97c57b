// Stand-in for React Native's ReadableArray: a JS array as native code reads it.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {

    /** Nested maps become HashMaps and nested arrays ArrayLists. */
    ArrayList<Object> toArrayList();
}
