package com.welnemex.bluetooth;

/**
 * The OnBatteryLevelCaptureListener interface defines the behavior of listeners that can be bound to a device,
 * and respond to device battery level captures.
 */
public interface OnBatteryLevelCaptureListener {

    /**
     * An event is triggered after a successful battery read operation.
     *
     * @param colorInstrument the ColorInstrument that triggered the event
     * @param level           the raw level
     * @param voltage         the voltage in Volts
     */
    void onBatteryLevel(ColorInstrument colorInstrument, int level, double voltage);
}
