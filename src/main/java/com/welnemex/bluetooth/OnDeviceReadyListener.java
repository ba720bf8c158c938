package com.welnemex.bluetooth;

/**
 * The OnDeviceReadyListener interface defines the behaviors of classes that perform a callback upon a connected device.
 * <p>
 * The onDeviceReady(ColorInstrument) method provides a ColorInstrument object representing a connected handheld.
 */
public interface OnDeviceReadyListener {

    /**
     * Called once the ColorInstrument is ready.
     *
     * @param colorInstrument the instrument which is ready for use
     */
    void onDeviceReady(ColorInstrument colorInstrument);
}
