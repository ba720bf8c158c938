// Stand-in for React Native's Java bridge (com.facebook.react), which needs its native library:
// a Java-only version of the members this project calls, with React Native's behaviour.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    String getString(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    ReadableType getType(int index);

    ArrayList<Object> toArrayList();
}
