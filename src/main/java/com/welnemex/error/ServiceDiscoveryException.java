/*
 * A ConnectionException for the given Bluetooth device, always coded
 * FAILED_GATT_SERVICE_DISCOVERY.
 */
package com.welnemex.error;

import android.bluetooth.BluetoothDevice;

public class ServiceDiscoveryException extends ConnectionException {
    public ServiceDiscoveryException(BluetoothDevice device) {
        super(device, VariableException.FAILED_GATT_SERVICE_DISCOVERY);
    }
}
