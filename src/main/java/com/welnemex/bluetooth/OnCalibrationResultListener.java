package com.welnemex.bluetooth;

/**
 * Reports whether an instrument's calibration data was valid.
 */
public interface OnCalibrationResultListener {
    /**
     *
     * @param instrument the ColorInstrument that was needing calibration
     * @param isValid if the calibration data was valid or not
     */
    void onCalibrationResult(ColorInstrument instrument, boolean isValid);
}
