package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;

import java.util.Collection;
import java.util.function.BiConsumer;

/**
 * Contract for a connected colour meter; the static helpers below sort devices into families by
 * parsing the model string as a number.
 */
public interface ColorInstrument {

    // constant names are looked up by name from the batch string
    enum MeasurementModes {
        /**
         * Constant names must match the text after "$$" in a batch exactly, because
         * extractMeasurementMode resolves them with valueOf; renaming one breaks batches that use
         * the old name.
         */
        m0,
        m1,
        m2
    }


    /**
     * @return String the device's model
     */
    String getModel();


    /**
     * @return BluetoothDevice the device
     *
     * @see {@link BluetoothDevice}
     */
    BluetoothDevice getPeripheral();


    /**
     * Closes connections to device
     */
    void disconnect();

    /**
     * Gets the status of the device
     * @return boolean
     */
    boolean isConnected();

    /**
     * Gets the firmware version of the connected ColorMeter.
     *
     * @param context the context
     * @return String the firmware
     *
     * @see {@link Context}
     */
    String getFirmwareText(Context context);


    /**
     * Gets the scan counts of a ColorMeter.
     *
     * @return ScanCount the scan counts
     */
    ScanCount getScanCounts();

    /**
     * Specify if a ColorMeter has been calibrated.
     *
     * @return boolean if calibrated
     *
     */
    boolean isCalibrated();


    /**
     * Sets the calibration scans and a {@link OnCalibrationResultListener}.
     *
     * @see OnCalibrationResultListener
     *
     * @param <T> extends ColorScan
     * @param scans a collection of ColorScan
     * @param listener the calibration result
     * @param exceptionCallback the error associated
     */
    <T extends ColorScan> void setCalibrationScans(Collection<T> scans, OnCalibrationResultListener listener, OnErrorListener<VariableException> exceptionCallback);


    /**
     *
     * Requests a ColorMeter's battery level.
     *
     * @param listener the battery level capture listener
     *
     */
    void requestBattery(OnBatteryLevelCaptureListener listener);

    /**
     * Requests calibration data from a ColorMeter.
     *
     * @param listener the color capture listener
     * @param errorCallback the error callback
     */
    void requestCalibration(OnColorCaptureListener listener, OnErrorListener errorCallback);

    /**
     * Requests a scan from a ColorMeter in the given measurement mode.
     *
     * @param mode the measurement mode
     * @param listener the color capture listener
     * @param errorCallback the error callback
     */
    void requestColorScan(MeasurementModes mode, OnColorCaptureListener listener, OnErrorListener errorCallback);

    /**
     *  Requests a scan from a ColorMeter.
     *
     * @param listener the color capture listener
     * @param errorCallback the error callback
     */
    void requestColorScan(OnColorCaptureListener listener, OnErrorListener errorCallback);

    /**
     * Requests the charging indication of the ColorMeter.
     *
     * @param listener - a charging indication state listener.
     */
    void requestChargingIndication(OnChargingIndicationListener listener);

    /**
     * Sets the listener notified on disconnect.
     *
     * @param listener the disconnect listener
     */
    void setDisconnectListener(OnDisconnectListener listener);

    /**
     * Requests signal strength.
     *
     * @param callback the callback
     */
    void requestSignalStrength(BiConsumer<ColorInstrument, Integer> callback);

    /**
     * Sets whether the ColorMeter is kept alive.
     *
     * @param flag boolean, if the ColorMeter should be kept alive.
     */
    void setKeepAlive(boolean flag);

    /**
     * Sets the listener notified on button presses.
     *
     * @param listener the button press listener
     */
    void setButtonPressListener(OnButtonPressListener listener);

    /**
     *
     * @return the serial of the device
     */
    String getSerial();

    /**
     * Throws NumberFormatException if getModel returns text that is not a number.
     */
    static boolean isColorMuse(ColorInstrument colorInstrument) {
        String model = colorInstrument.getModel();
        return isColorMuse(model);
    }

    static boolean isColorMuse(String model) {
        // Any model below 10 counts, including negatives; "9.5" is a ColorMuse, "10" is not.
        return Float.parseFloat(model) < 10;
    }

    static boolean isSpectro(ColorInstrument colorInstrument) {
        String model = colorInstrument.getModel();
        return isSpectro(model);
    }

    static boolean isSpectro(String model) {
        // Half-open range [11, 12): "11" and "11.9" match, "12" belongs to isColorMusePro.
        double fp = Float.parseFloat(model);
        return fp >= 11 && fp < 12;
    }

    static boolean isColorMusePro(ColorInstrument connection) {
        String model = connection.getModel();
        return isColorMusePro(model);
    }

    static boolean isColorMusePro(String model) {
        // Range [12, 13), so "12.1" also counts here; isColorMuseProSCI narrows it further.
        double fp = Float.parseFloat(model);
        return fp >= 12 && fp < 13;
    }

    static boolean isColorMuseProSCI(ColorInstrument connection) {
        String model = connection.getModel();
        return isColorMuseProSCI(model);
    }
    /**
     * Exact string match with no parsing: "12.10" or "12.1 " return false even though they parse
     * to the same number.
     */
    static boolean isColorMuseProSCI(String model) { return model.equals("12.1"); }

    static boolean isSpectroSCI(ColorInstrument connection) {
        String model = connection.getModel();
        return isSpectroSCI(model);
    }

    /**
     * Exact string match; "11.1" is the only model treated as SCI, while every other 11.x is only
     * isSpectro.
     */
    static boolean isSpectroSCI(String model) { return model.equals("11.1"); }

    static boolean isSpectro2(String model) {
        // Range [13, 14); there is no instance overload for this check.
        double fp = Float.parseFloat(model);
        return fp >= 13 && fp < 14;
    }

}
