// Stand-in for React Native's Java bridge (com.facebook.react), which needs its native library:
// a Java-only version of the members this project calls, with React Native's behaviour.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    /** Null when the key is missing or null. */
    String getString(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    /** Throws NoSuchKeyException when the key is missing or null. */
    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    ReadableType getType(String name);

    ReadableMapKeySetIterator keySetIterator();

    HashMap<String, Object> toHashMap();
}
