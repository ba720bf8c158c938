package com.welnemex.therma.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * GATT helpers over one characteristic of a service. Each answers null or false, without
 * throwing, when the gatt is gone or the service or characteristic is missing.
 */
public final class BlueRadUtil {
    /**
     * The standard Bluetooth descriptor whose value switches notifications or indications on at
     * the device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BlueRadUtil() {
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID service, UUID characteristic) {
        if (gatt == null) return null;
        final BluetoothGattService gattService = gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    /**
     * The value last read, written or notified.
     */
    public static byte[] getValue(BluetoothGatt gatt, UUID service, UUID characteristic) {
        final BluetoothGattCharacteristic c = find(gatt, service, characteristic);
        return c == null ? null : c.getValue();
    }

    public static boolean read(BluetoothGatt gatt, UUID service, String characteristic) {
        // A malformed UUID string still throws IllegalArgumentException here and in the other
        // helpers.
        final BluetoothGattCharacteristic c = find(gatt, service, UUID.fromString(characteristic));
        // False also when the platform does not start the read. The value arrives later in
        // onCharacteristicRead.
        return c != null && gatt.readCharacteristic(c);
    }

    public static boolean writeData(BluetoothGatt gatt, UUID service, String characteristic, byte[] data) {
        final BluetoothGattCharacteristic c = find(gatt, service, UUID.fromString(characteristic));
        if (c == null) return false;
        // Set first, because writeCharacteristic sends the value stored on the characteristic.
        c.setValue(data);
        return gatt.writeCharacteristic(c);
    }

    /**
     * Turns on notifications, or indications where the characteristic indicates, and writes its
     * client configuration descriptor; done when onDescriptorWrite arrives.
     */
    public static boolean setCharacteristicIndication(BluetoothGatt gatt, UUID service, String characteristic) {
        final BluetoothGattCharacteristic c = find(gatt, service, UUID.fromString(characteristic));
        // setCharacteristicNotification only turns on local delivery; the descriptor write tells
        // the device.
        if (c == null || !gatt.setCharacteristicNotification(c, true)) return false;
        final BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Local delivery stays on even though false is returned.
        if (descriptor == null) return false;
        // Indication wins when the characteristic has both properties.
        descriptor.setValue((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Drops the platform's cached services of the device (the hidden BluetoothGatt.refresh);
     * false where that is unavailable.
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // Any exception, including a missing method or a null result, ends in false.
            return (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Sense values as spectral instruments send them: a u16 big-endian each, round((v - 0.2) *
     * 65535), so each value lies in 0.2..1.2.
     */
    public static float[] toSenseValues(byte[] bytes) {
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // An odd trailing byte is dropped: 5 bytes give 2 values.
        final float[] values = new float[bytes.length / 2];
        for (int i = 0; i < values.length; i++) {
            // getChar is unsigned 0..65535. For example 0x8000 is 32768, and 32768 / 65535 + 0.2 ≈
            // 0.7.
            values[i] = buffer.getChar() / 65535f + 0.2f;
        }
        return values;
    }
}
