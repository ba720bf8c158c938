package com.welnemex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stands in for a colour instrument, a Bluetooth LE device, behind Robolectric's Bluetooth
 * shadows; the subclasses are the instrument types. It advertises its type's service UUID and its
 * name, accepts GATT connections (the link comes up on the main looper, after connectGatt has
 * returned), serves one primary service with its type's characteristics, and answers reads, writes
 * and notifications in the protocol written down on BluetoothLeService. Values are computed from a
 * colour sample, a reflectance curve of 32 values from 400 to 710 nm at 10 nm (a flat 0.5 grey
 * until the host sets one; null is nothing under the aperture). Common to all types:
 * <ul>
 * <li>battery: millivolts = 3300 + 9 * percent (80 % until the host says otherwise);</li>
 * <li>charging: plugged in below 100 % is "charging", plugged in at 100 % is "charge complete";</li>
 * <li>firmware 1.04;</li>
 * <li>the connection confirm write is acknowledged; a button press notifies [0x01] on the same
 * characteristic, once the app has turned its notifications on;</li>
 * <li>a link drop closes the link from the device's side (status 8, connection timeout).</li>
 * </ul>
 * The signal strength is the rssi it advertises with.
 */
public abstract class SimulatedInstrument {
    static final UUID CONFIRM = UUID.fromString("3a796671-b41b-4b54-a929-00f880c8833b");
    static final UUID BATTERY = UUID.fromString("4aecb80d-0f0a-45d4-a2da-4796f114b8d3");
    static final UUID CHARGING = UUID.fromString("9e60ce27-9f77-40f8-a916-2c0b5f606a68");
    static final UUID FIRMWARE = UUID.fromString("591eddc9-0ebe-4512-af25-b83ce44d24de");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int GATT_CONN_TIMEOUT = 8;

    private final BluetoothDevice device;
    private final ScanResult advertisement;
    private final int rssi;
    private final BluetoothGattService service;
    final Handler main = new Handler(Looper.getMainLooper());
    volatile double[] sample = flat(0.5);
    private int batteryPercent = 80;
    private boolean pluggedIn;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /**
     * The instrument of a device type: 0 COLOR_MUSE, 2 SPECTRO, 3 COLOR_MUSE_PRO, 4 SPECTRO_PRINT.
     */
    public static SimulatedInstrument create(int type, String address, String name, int rssi) {
        switch (type) {
            case 0:
                return new SimulatedColorMuse(address, name, rssi);
            case 2:
                return new SimulatedSpectro("89504ca4-c879-446f-a10e-f6c2da131d41", address, name, rssi);
            case 3:
                return new SimulatedSpectro("ff5b4221-2321-4edc-8946-d53d1fc684e5", address, name, rssi);
            case 4:
                return new SimulatedSpectroPrint(address, name, rssi);
            default:
                throw new IllegalArgumentException("no simulated instrument of type " + type);
        }
    }

    SimulatedInstrument(String serviceUuid, String address, String name, int rssi) {
        final UUID uuid = UUID.fromString(serviceUuid);
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData(uuid, name)), rssi,
                SystemClock.elapsedRealtimeNanos());
        service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(CONFIRM, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(BATTERY, BluetoothGattCharacteristic.PROPERTY_READ);
        add(CHARGING, BluetoothGattCharacteristic.PROPERTY_READ);
        add(FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ);
    }

    /**
     * Flags, the complete list of 128-bit service UUIDs (little-endian) and the complete local name.
     */
    private static byte[] advertisingData(UUID service, String name) {
        final byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        final ByteBuffer data = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        data.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        data.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        data.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return data.array();
    }

    static double[] flat(double reflectance) {
        final double[] curve = new double[32];
        Arrays.fill(curve, reflectance);
        return curve;
    }

    final void add(UUID uuid, int properties) {
        final BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
    }

    /**
     * The instrument serves that characteristic no more.
     */
    final void remove(UUID uuid) {
        service.getCharacteristics().remove(service.getCharacteristic(uuid));
    }

    final void set(UUID uuid, byte[] value) {
        final BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
        if (c != null) c.setValue(value);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Starts advertising: scans started later see it, and so do the scans already running whose
     * filters match it.
     */
    public ScanResult advertise() {
        final ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(advertisement);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() != null && (scan.scanFilters() == null
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(advertisement)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
        }
        return advertisement;
    }

    public void setSample(double[] reflectance) {
        sample = reflectance;
        update();
    }

    public void setBattery(int percent, boolean pluggedIn) {
        this.batteryPercent = percent;
        this.pluggedIn = pluggedIn;
        update();
    }

    public void pressButton() {
        notify(CONFIRM, new byte[]{0x01});
    }

    /**
     * The device ends the link. The gatt is closed before the app hears of it, so the app's own
     * disconnect of the dropped link calls nothing back.
     */
    public void dropLink() {
        final BluetoothGatt dropped = gatt;
        if (dropped == null || !shadowOf(dropped).isConnected()) return;
        final BluetoothGattCallback callback = shadowOf(dropped).getGattCallback();
        dropped.close();
        callback.onConnectionStateChange(dropped, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Sets every readable value from the instrument's state.
     */
    void update() {
        final int millivolts = 3300 + 9 * batteryPercent;
        set(BATTERY, ByteBuffer.allocate(3).putChar((char) millivolts).put((byte) batteryPercent).array());
        set(CHARGING, new byte[]{(byte) (!pluggedIn ? 0 : batteryPercent < 100 ? 0x01 : 0x02)});
        set(FIRMWARE, new byte[]{1, 4});
    }

    /**
     * What the instrument does with a value the app wrote, before acknowledging it.
     */
    void written(UUID uuid, byte[] value) {
    }

    /**
     * Notifies the app on the main looper, if the link is up and the app turned the
     * characteristic's notifications on.
     */
    final void notify(UUID uuid, byte[] value) {
        main.post(() -> {
            final BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            if (gatt == null || !shadowOf(gatt).isConnected() || !Arrays.equals(
                    c.getDescriptor(CLIENT_CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return;
            }
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        });
    }

    /**
     * A new connection: the service becomes discoverable with notifications off, and the link
     * comes up once connectGatt has returned.
     */
    private void attach(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        shadow.setRssi(rssi);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            if (c.getDescriptor(CLIENT_CONFIG) != null) {
                c.getDescriptor(CLIENT_CONFIG).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                shadow.allowCharacteristicNotification(c);
            }
        }
        shadow.addDiscoverableService(service);
        update();
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /**
     * Passes every callback on to the app's, and lets the instrument act on each write first.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(gatt, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            written(c.getUuid(), c.getValue());
            app.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            app.onConnectionUpdated(gatt, interval, latency, timeout, status);
        }
    }
}
