package com.welnemex.bluetooth;

/**
 * The OnButtonPressedListener interface defines the required listener that needs to be implemented to listen
 * for ColorInstrument button presses.
 */
public interface OnButtonPressListener {
    /**
     * Fires when the ColorInstruments built are button is pressed
     *
     * @param device the device that the button on was pressed
     */
    void onButtonPress(ColorInstrument device);
}
