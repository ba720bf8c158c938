package com.welnemex.error;

/**
 * Raised with code MISSING_BATCH; keeps the serial whose calibration had no valid batch.
 */
public class DeviceBatchException extends VariableException {
    private final String serial;

    /**
     * The code is fixed; only the serial varies between instances.
     */
    public DeviceBatchException(String serial) {
        super(VariableException.MISSING_BATCH);
        this.serial = serial;
    }

    public String getSerial() {
        return this.serial;
    }
}
