/*
 * An exception with the fixed code 8999 that keeps the discovery error number and shows it inside
 * braces in its message.
 */
package com.welnemex.error;

public class BluetoothDiscoveryException extends VariableException {
    private final int scanError;

    public BluetoothDiscoveryException(int scanError) {
        super(8999);
        this.scanError = scanError;
    }

    public int getScanError() {
        return this.scanError;
    }

    @Override
    public String getMessage() {
        return "Failed to start discovery  android_error_code: {" + this.scanError + "}";
    }
}
