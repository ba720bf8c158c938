/*
 * An exception with the MISSING_CALIBRATION code that carries the serial it was raised for.
 */
package com.welnemex.error;

public class CalibrationException extends VariableException {
    private final String serial;

    public CalibrationException(String serial) {
        super(VariableException.MISSING_CALIBRATION);
        this.serial = serial;
    }

    public String getSerial() {
        return this.serial;
    }
}
