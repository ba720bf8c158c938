package com.welnemex.util;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

public class VariableUtil {
    /**
     * An instrument's serial: its Bluetooth address without the colons, in upper case, e.g.
     * "C4:4F:33:0A:12:7B" gives "C44F330A127B". It needs no connection and never changes.
     */
    public static String parseString(BluetoothDevice device) {
        return device.getAddress().replace(":", "").toUpperCase(Locale.US);
    }
}
