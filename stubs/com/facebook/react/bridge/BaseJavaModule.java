// Stand-in for React Native's Java bridge (com.facebook.react), which needs its native library:
// a Java-only version of the members this project calls, with React Native's behaviour.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
    public Map<String, Object> getConstants() {
        return null;
    }

    public boolean hasConstants() {
        return false;
    }
}
