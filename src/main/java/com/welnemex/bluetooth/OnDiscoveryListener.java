package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Given the unique devices found, sorted by signal strength, once the scan timer ends.
 */
public interface OnDiscoveryListener {
    /**
     * gets called when the discovery process is complete with the devices found
     *
     * @param devices the devices found during the discovery phase
     */
    void onDiscoveryComplete(List<BluetoothDevice> devices);
}
