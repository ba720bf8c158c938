package com.welnemex.spectro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.welnemex.spectro.intent.IntentLauncherModule;
import com.welnemex.spectro.littlecms.LittleCmsModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The native modules this app gives React Native.
 */
public class SpectroPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new IntentLauncherModule(reactContext));
        modules.add(new LittleCmsModule(reactContext));
        return modules;
    }
}
