/*
 * Decodes the battery characteristic once at construction into volts and percent; the getters
 * return the stored doubles.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

/**
 * The battery characteristic: bytes 0-1 millivolts (u16 big-endian), byte 2 charge in percent.
 */
public class BatteryVoltageReadEvent {
    private final BluetoothDevice device;
    private final double voltage;
    private final double percent;

    public BatteryVoltageReadEvent(BluetoothDevice device, byte[] value) {
        this.device = device;
        final ByteBuffer buffer = ByteBuffer.wrap(value);
        // getChar reads two bytes as unsigned big-endian: 0x0E 0x74 is 3700 mV, giving 3.7.
        voltage = buffer.getChar() / 1000.0;
        // Masked so a byte above 127 stays positive.
        percent = buffer.get() & 0xFF;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * In volts.
     */
    public double getVoltage() {
        return voltage;
    }

    public double getPercent() {
        return percent;
    }
}
