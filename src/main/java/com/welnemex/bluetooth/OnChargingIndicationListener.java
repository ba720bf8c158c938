package com.welnemex.bluetooth;

/**
 * The OnChargingIndicationListener interface defines the behavior of listeners that can be bound to a device,
 * and respond to charging state changes, or charge state changes.
 */
public interface OnChargingIndicationListener {

    /**
     * A charge indication event occurred
     *
     * @param colorInstrument the ColorInstrument that triggered the event
     * @param charging        is the device currently charging
     * @param charged         is the device currently charged
     */
    void onChargeIndication(ColorInstrument colorInstrument, boolean charged, boolean charging);
}
