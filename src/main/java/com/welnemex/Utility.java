/*
 * Shared helpers for the React Native bridge. They emit named events to JavaScript through the
 * device event emitter, and they turn a JavaScript list of device type names into either a set of
 * device codes or a list of Bluetooth scan filters. Both list translators accept the same
 * spellings, so one JS list selects matching device codes and service UUID filters.
 */
package com.welnemex;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Utility {

    /**
     * Event names that JavaScript listeners subscribe to; the error event name used by
     * sendErrorEvent is not among them.
     */
    public static abstract class EventNames {
        public static final String CONNECTION_COMPLETE = "didPeripheralConnect";
        public static final String CONNECTION_STATE_CHANGE = "connectionDidChangeState";
        public static final String PRODUCT_DOWNLOAD_PROGESS = "productDownloadDidUpdate";
        public static final String REMOTE_DISCONNECTION = "didPeripheralDisconnect";
        public static final String BUTTON_PRESS = "didPressButton";
    }


    public static void sendEvent(
                                 ReactContext reactContext,
                                 String eventName,
                                 WritableMap params
    ) {
        // Looks up the JS-side RCTDeviceEventEmitter module from the React context and delivers
        // the event to listeners registered under eventName.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    public static void sendErrorEvent(
                                      ReactContext reactContext,
                                      VariableException variableException
    ) {
        // Errors are serialised to a map and always sent under the fixed name didError.
        WritableMap errorMap = JSONUtility.convert(variableException);
        sendEvent(reactContext, "didError", errorMap);
    }


    /**
     * Unrecognised names are skipped, and several spellings of one device collapse in the set, so
     * ["muse", "color_muse", "spectro", "foo"] yields {COLOR_MUSE, SPECTRO}. Each entry must be a
     * non-null string, since a switch on a null String throws NullPointerException.
     */
    public static Set<Integer> getDeviceTypes(ReadableArray typeList) {
        Set<Integer> types = new HashSet<>();
        for (int i = 0; i < typeList.size(); i++) {
            switch (typeList.getString(i)) {
                case "muse":
                case "color muse":
                case "color_muse":
                    types.add(BlueGeckoController.Devices.COLOR_MUSE);
                    break;
                case "spectro":
                    types.add(BlueGeckoController.Devices.SPECTRO);
                    break;
                case "color_muse_pro":
                case "color-muse-pro":
                case "color muse pro":
                    types.add(BlueGeckoController.Devices.COLOR_MUSE_PRO);
                    break;
                case "spectro_print":
                case "spectro print":
                case "spectro-print":
                    types.add(BlueGeckoController.Devices.SPECTRO_PRINT);
                    break;
                default:
                    break;
            }
        }
        return types;
    }

    /**
     * Returns the builder rather than a filter, so callers finish it with build(); the UUID text
     * must parse, or ParcelUuid.fromString throws.
     */
    private static final ScanFilter.Builder build(String uuid) {
        return new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid));
    }

    /**
     * Uses the same spellings as getDeviceTypes but collects into a list, so repeated or
     * synonymous names add duplicate filters. Unknown names add nothing, and an empty input gives
     * an empty list.
     */
    public static List<ScanFilter> buildScanFilters(ReadableArray typeList, boolean test) {
        List<ScanFilter> filters = new ArrayList<>();
        for (int i = 0; i < typeList.size(); i++) {
            switch (typeList.getString(i)) {
                case "muse":
                case "color muse":
                case "color_muse":
                    filters.add(build("26db67ab-fc40-420a-b080-2ce709bfb7d0").build());
                    break;
                case "spectro":
                    filters.add(build("89504ca4-c879-446f-a10e-f6c2da131d41").build());
                    break;
                case "color_muse_pro":
                case "color-muse-pro":
                case "color muse pro":
                    filters.add(build("ff5b4221-2321-4edc-8946-d53d1fc684e5").build());
                    break;
                case "spectro_print":
                case "spectro print":
                case "spectro-print":
                    filters.add(build("74b995d7-5817-422d-aa37-fd298cc13197").build());
                    break;
                default:
                    break;
            }
        }
        return filters;
    }
}
