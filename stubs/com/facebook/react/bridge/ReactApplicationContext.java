// Stand-in for React Native's Java bridge (com.facebook.react), which needs its native library:
// a Java-only version of the members this project calls, with React Native's behaviour.
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context, DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter) {
        super(context.getApplicationContext(), eventEmitter);
    }
}
