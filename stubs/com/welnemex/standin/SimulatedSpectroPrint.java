package com.welnemex.standin;

/**
 * Stands in for a SPECTRO_PRINT instrument (device type 4), as a SimulatedSpectro whose scan is
 * triggered by one byte, the measurement mode (0 M0, 1 M1, 2 M2); the sample is taken to be free of
 * fluorescence, so it reads the same in every mode.
 */
public class SimulatedSpectroPrint extends SimulatedSpectro {
    SimulatedSpectroPrint(String address, String name, int rssi) {
        super("74b995d7-5817-422d-aa37-fd298cc13197", address, name, rssi);
    }

    @Override
    boolean isTrigger(byte[] value) {
        return value.length == 1 && value[0] >= 0 && value[0] <= 2;
    }
}
