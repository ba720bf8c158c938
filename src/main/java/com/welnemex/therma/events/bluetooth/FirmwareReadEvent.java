package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Locale;

/**
 * The firmware characteristic: two bytes, major and minor version.
 */
public class FirmwareReadEvent {
    private final BluetoothDevice bluetoothDevice;
    private final int major;
    private final int minor;

    public FirmwareReadEvent(BluetoothDevice bluetoothDevice, byte[] value) {
        this.bluetoothDevice = bluetoothDevice;
        // Masked to 0..255. A value shorter than two bytes throws ArrayIndexOutOfBoundsException.
        this.major = value[0] & 0xFF;
        this.minor = value[1] & 0xFF;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * For example "v1.04"; the same in every locale.
     */
    public String getFirmwareText(Context context) {
        // Minor is zero-padded to two digits: major 1 and minor 4 give v1.04, and minor 123 gives
        // v1.123.
        return String.format(Locale.US, "v%d.%02d", major, minor);
    }
}
