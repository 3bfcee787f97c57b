// Stand-in for React Native's ReadableMap: a JS object as native code reads it.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {

    ReadableMapKeySetIterator keySetIterator();

    ReadableType getType(String name);

    String getString(String name);

    boolean getBoolean(String name);

    int getInt(String name);

    /** Nested maps become HashMaps and nested arrays ArrayLists. */
    HashMap<String, Object> toHashMap();
}
