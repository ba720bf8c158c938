/*
 * React Native calls createNativeModules with its application context, and every module is built
 * on that context.
 */
package com.welnemex.spectro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.welnemex.ColorInstrumentModule;
import com.welnemex.VariableColorModule;
import com.welnemex.spectro.info.AppInfoModule;
import com.welnemex.spectro.intent.IntentLauncherModule;
import com.welnemex.spectro.littlecms.LittleCmsModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The native modules this app gives React Native; loading the package also starts the Bluetooth
 * connection log.
 */
public class SpectroPackage implements ReactPackage {
    static {
        // Once per process.
        BluetoothEventLogger.init();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds fresh module instances; nothing is kept between calls, and the list
        // order is the order in which they are registered.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ColorInstrumentModule(reactContext));
        modules.add(new VariableColorModule(reactContext));
        modules.add(new AppInfoModule(reactContext));
        modules.add(new IntentLauncherModule(reactContext));
        modules.add(new LittleCmsModule(reactContext));
        return modules;
    }
}
