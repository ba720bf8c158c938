package com.welnemex.therma.controllers;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import com.welnemex.therma.AdvertisingPacket;
import com.welnemex.therma.controllers.callbacks.BluetoothGattCallback;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's Bluetooth LE service: scans, tells the instruments apart by the service UUID they
 * advertise, and keeps one BlueGeckoController per device (by address), through which it connects,
 * disconnects, reads and writes. Replies arrive as events on EventBus.
 *
 * The GATT protocol: every characteristic lives in the device type's one primary service
 * (COLOR_MUSE 26db67ab-fc40-420a-b080-2ce709bfb7d0, SPECTRO 89504ca4-c879-446f-a10e-f6c2da131d41,
 * COLOR_MUSE_PRO ff5b4221-2321-4edc-8946-d53d1fc684e5, SPECTRO_PRINT
 * 74b995d7-5817-422d-aa37-fd298cc13197). Numbers are big-endian.
 * <ul>
 * <li>3a796671-b41b-4b54-a929-00f880c8833b, all types: write [0x01] to confirm the connection (and
 * as keep-alive); its write acknowledgement is the ConnectionConfirmEvent. The device notifies
 * [0x01] on it when its button is pressed: ButtonPressedEvent.</li>
 * <li>4aecb80d-0f0a-45d4-a2da-4796f114b8d3, all types, read: battery, bytes 0-1 millivolts (u16),
 * byte 2 charge in percent (u8, 0-100): BatteryVoltageReadEvent.</li>
 * <li>9e60ce27-9f77-40f8-a916-2c0b5f606a68, all types, read: one byte, bit 0 charging, bit 1 charge
 * complete: BatteryChargingIndicatorReadEvent.</li>
 * <li>591eddc9-0ebe-4512-af25-b83ce44d24de, all types, read: firmware, two bytes [major, minor],
 * shown as "v1.04": FirmwareReadEvent.</li>
 * <li>1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2, COLOR_MUSE, read: a tristimulus scan, three raw sensor
 * counts X, Y, Z (u32 each): ScanEvent.</li>
 * <li>80db9d9a-6db9-43fa-ac23-c38062ef3c9e, spectral types: write to scan (SPECTRO and
 * COLOR_MUSE_PRO the string " ", SPECTRO_PRINT one byte, the measurement mode's ordinal). The device
 * answers with a notification on it: the sense values (at most 32, each a u16 of
 * round((v - 0.2) * 65535)) as a SpectralScanEvent, or a single byte, an error code (0x01: the
 * scan failed), as a BluetoothErrorCodeEvent.</li>
 * <li>baf9126c-68d0-413a-884f-d1da34bee3fc, spectral types, read: scan counts, 8 bytes: lifetime
 * (u32) then lifetime at the last calibration (u32): SpectroScanCountEvent.</li>
 * <li>5357adb6-c11c-4c19-8bc0-a7c146003e5a, spectral types, write and read: the calibration sense
 * values, u16 each as above; writing them makes the device set its last-calibrated count to its
 * lifetime count: CalibrationSenseValueEvent.</li>
 * </ul>
 * After discovery the MTU is raised to 247 (the sense values take 64 bytes) and notifications are
 * turned on for every notifying characteristic, then state 6 is posted.
 */
public class BluetoothLeService extends Service {
    private final IBinder mBinder = new LocalBinder();
    /**
     * Keyed by device address. Nothing here removes a controller, so a known device keeps the same
     * one for the service's lifetime.
     */
    private final Map<String, BlueGeckoController> mDevices = new ConcurrentHashMap<>();
    /**
     * One entry per device address that find is still scanning for; removing it ends that wait.
     */
    private final Map<String, ScanCallback> mFinders = new ConcurrentHashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mAdapter;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Started with the service and stopped in onDestroy before super.
        OperationManager.start(this);
    }

    @Override
    public void onDestroy() {
        OperationManager.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Whether devices can be chosen through the CompanionDeviceManager.
     */
    public static boolean useCompanionDeviceAPI(Context context) {
        // Companion device setup needs API 26 and the matching system feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP);
    }

    public boolean isBluetoothEnabled() {
        // The adapter is null on hardware without Bluetooth.
        return mAdapter != null && mAdapter.isEnabled();
    }

    /**
     * Registers an advertiser of one of the instruments' services and answers true, also on every
     * later sighting, when only its signal strength and advertisement are renewed: the controller
     * of a known device is kept, since it may own a live connection. Other advertisers answer false.
     */
    public boolean newBluetoothDevice(ScanResult result) {
        final ScanRecord record = result.getScanRecord();
        // Advertisers that list no service UUIDs are never instruments here.
        if (record == null || record.getServiceUuids() == null) return false;
        int type = -1;
        for (ParcelUuid uuid : record.getServiceUuids()) {
            // The first UUID that names a device type wins; later ones are not checked.
            if (type < 0) type = BluetoothGattCallback.deviceTypeOf(uuid.getUuid());
        }
        if (type < 0) return false;
        final AdvertisingPacket packet = new AdvertisingPacket(record.getBytes());
        final BlueGeckoController controller = mDevices.get(result.getDevice().getAddress());
        if (controller == null) {
            mDevices.put(result.getDevice().getAddress(),
                    new BlueGeckoController(new BluetoothGattCallback(this, type), packet, result.getRssi()));
        } else {
            // The existing controller is kept, with only its signal strength and advertisement
            // renewed.
            controller.setRssiStrength(result.getRssi());
            controller.advertisingData = packet;
        }
        return true;
    }

    public void startLeScan(List<ScanFilter> filters, ScanCallback callback) {
        final BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        // The scanner is null while Bluetooth is off; the scan is then skipped silently.
        if (scanner == null) return;
        scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback);
    }

    /**
     * Stops any scan of that callback, also one started directly on the adapter's scanner.
     */
    public void stopLeScan(ScanCallback callback) {
        final BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(callback);
    }

    /**
     * Sorts the devices in place, strongest signal first.
     */
    public void sortBySignalStrength(List<BluetoothDevice> devices) {
        // Precondition: every device is registered, since getBleDevice returns null for an unknown
        // one.
        devices.sort(Comparator.comparingInt((BluetoothDevice d) -> getBleDevice(d).getRssiStrength()).reversed());
    }

    /**
     * Connects asynchronously; the outcome comes as ConnectionStateChangedEvents. A device never
     * seen in a scan is first looked for, since its advertised service tells its type; the attempt
     * waits until it is found or disconnectDevice ends it. A device already connected gets its
     * ready state (6) again, as the controller refuses a second connect without a callback.
     */
    public void connectDevice(final BluetoothDevice device) {
        final BlueGeckoController controller = getBleDevice(device);
        if (controller == null) {
            find(device);
        } else if (controller.isConnected()) {
            // Posted on the main thread, like the other connection events.
            mMainHandler.post(() -> EventBus.getDefault().post(
                    new ConnectionStateChangedEvent(device, 6, BluetoothGatt.GATT_SUCCESS, controller)));
        } else {
            controller.connect(this, device);
        }
    }

    private void find(final BluetoothDevice device) {
        final ScanCallback finder = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Removing the entry makes only the first matching result go on. After
                // disconnectDevice removed it, late results are ignored.
                if (!device.equals(result.getDevice()) || mFinders.remove(device.getAddress()) == null) return;
                stopLeScan(this);
                // Registration makes getBleDevice succeed on this second call. An advertiser of no
                // known type ends the search with no connect and no event.
                if (newBluetoothDevice(result)) connectDevice(device);
            }
        };
        mFinders.put(device.getAddress(), finder);
        // Filtered to this one address, so other devices do not wake the finder.
        startLeScan(Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(device.getAddress()).build()), finder);
    }

    /**
     * Disconnects a connected device (the controller ignores others) and ends a search for it.
     */
    public void disconnectDevice(BluetoothDevice device) {
        final ScanCallback finder = mFinders.remove(device.getAddress());
        // Stops the scan of a search still waiting for this device.
        if (finder != null) stopLeScan(finder);
        final BlueGeckoController controller = getBleDevice(device);
        if (controller != null) controller.disconnect(device);
    }

    public boolean isDeviceConnected(BluetoothDevice device) {
        final BlueGeckoController controller = getBleDevice(device);
        return controller != null && controller.isConnected();
    }

    /**
     * The device's controller, or null for a device never registered.
     */
    public BlueGeckoController getBleDevice(BluetoothDevice device) {
        return mDevices.get(device.getAddress());
    }

    public BlueGeckoController requireBle(BluetoothDevice device) {
        // Throws NullPointerException, with the address, for a device never registered.
        return Objects.requireNonNull(getBleDevice(device), "no controller for " + device.getAddress());
    }

    public void readCharacteristic(BluetoothDevice device, String uuid) {
        requireBle(device).read(uuid);
    }

    public void writeCharacteristic(BluetoothDevice device, String uuid, byte[] value) {
        // Always writes the whole array.
        requireBle(device).write(uuid, value, 0, value.length);
    }

    /**
     * Writes the string's ASCII bytes, e.g. " " as 0x20.
     */
    public void writeCharacteristic(BluetoothDevice device, String uuid, String value) {
        // Characters outside ASCII become '?', as String.getBytes replaces unmappable characters.
        writeCharacteristic(device, uuid, value.getBytes(StandardCharsets.US_ASCII));
    }

    public void requestSignalStrength(BluetoothDevice device) {
        requireBle(device).requestRSSI();
    }
}
