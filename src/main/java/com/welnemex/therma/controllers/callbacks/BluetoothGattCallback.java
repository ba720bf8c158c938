/*
 * Turns GATT callbacks for one device into EventBus events and runs the setup that follows service
 * discovery. The device type, fixed at construction, indexes SERVICE_UUIDS to pick the service to
 * set up, while deviceTypeOf maps a discovered service back to such an index. Reads and
 * notifications share one decoder keyed by characteristic UUID, and a successful write to the
 * confirm characteristic posts the confirmation.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.FirmwareReadEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * The device-type half of a connection: the service the type's characteristics live in, the setup
 * once the services are discovered, and the event each characteristic's value becomes (the byte
 * layouts are listed on BluetoothLeService).
 */
public class BluetoothGattCallback extends android.bluetooth.BluetoothGattCallback {
    /**
     * Service UUID by device type (BlueGeckoController.Devices); THERMA_2 has none here.
     */
    private static final String[] SERVICE_UUIDS = {
            "26db67ab-fc40-420a-b080-2ce709bfb7d0",
            null,
            "89504ca4-c879-446f-a10e-f6c2da131d41",
            "ff5b4221-2321-4edc-8946-d53d1fc684e5",
            "74b995d7-5817-422d-aa37-fd298cc13197"};
    /**
     * A successful write to it posts ConnectionConfirmEvent; a value read or notified from it
     * posts ButtonPressedEvent.
     */
    private static final String CONFIRM = "3a796671-b41b-4b54-a929-00f880c8833b";
    /**
     * Handed to the controller right after discovery, ahead of every notification enable.
     */
    private static final int MTU = 247;

    private final BluetoothLeService mService;
    /**
     * Index into SERVICE_UUIDS, so it must lie within that array's five entries.
     */
    private final int mDeviceType;

    public BluetoothGattCallback(BluetoothLeService service, int deviceType) {
        mService = service;
        mDeviceType = deviceType;
    }

    /**
     * The device type whose service this is, or -1 for none of them.
     */
    public static int deviceTypeOf(UUID service) {
        // Parses each string on every call and skips null entries, so the type without a service
        // never matches; e.g. service 89504ca4-c879-446f-a10e-f6c2da131d41 returns 2.
        for (int type = 0; type < SERVICE_UUIDS.length; type++) {
            if (SERVICE_UUIDS[type] != null && UUID.fromString(SERVICE_UUIDS[type]).equals(service)) return type;
        }
        // Nothing matched; a null argument also ends here, since UUID.equals(null) is false.
        return -1;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public String getServiceUUID() {
        return SERVICE_UUIDS[mDeviceType];
    }

    /**
     * Queues the MTU request and the notification enables, then reports state 6; the confirm write
     * that state brings queues behind them.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        final BlueGeckoController controller = mService.requireBle(gatt.getDevice());
        // Asked for before the enables so that it is queued ahead of them.
        controller.requestMTU(MTU);
        for (BluetoothGattCharacteristic c : gatt.getService(UUID.fromString(getServiceUUID())).getCharacteristics()) {
            // Either property bit qualifies: a characteristic with only PROPERTY_INDICATE passes,
            // since the OR of both masks shares that bit, while a read-only one is skipped.
            if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                controller.registerForNotification(c.getUuid().toString());
            }
        }
        // The discovery status goes into the event as gattStatus; state 6 is posted whatever that
        // status is.
        EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), 6, status, controller));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed read posts no event at all.
        if (status == BluetoothGatt.GATT_SUCCESS) post(gatt.getDevice(), characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        post(gatt.getDevice(), characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Writes to other characteristics, and failed writes to this one, post nothing.
        if (status == BluetoothGatt.GATT_SUCCESS && CONFIRM.equals(characteristic.getUuid().toString())) {
            EventBus.getDefault().post(new ConnectionConfirmEvent(gatt.getDevice(), mDeviceType));
        }
    }

    /**
     * Posts the event of a read or notified value; on the confirm characteristic only the button
     * notifies.
     */
    private static void post(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        // Taken once from the characteristic's cached value and shared by whichever event the UUID
        // selects.
        final byte[] value = characteristic.getValue();
        final Object event;
        switch (characteristic.getUuid().toString()) {
            // The value is ignored here: the characteristic alone means a button press.
            case CONFIRM:
                event = new ButtonPressedEvent(device);
                break;
            case "4aecb80d-0f0a-45d4-a2da-4796f114b8d3":
                event = new BatteryVoltageReadEvent(device, value);
                break;
            case "9e60ce27-9f77-40f8-a916-2c0b5f606a68":
                event = new BatteryChargingIndicatorReadEvent(device, value);
                break;
            case "591eddc9-0ebe-4512-af25-b83ce44d24de":
                event = new FirmwareReadEvent(device, value);
                break;
            case "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2":
                event = new ScanEvent(value);
                break;
            case "80db9d9a-6db9-43fa-ac23-c38062ef3c9e":
                // One byte is an error code, any other length is sense values: a single byte 0x01
                // gives an error event whose isScanError is true, four bytes give two sense
                // values.
                event = value.length == 1 ? new BluetoothErrorCodeEvent(value[0]) : new SpectralScanEvent(value);
                break;
            case "baf9126c-68d0-413a-884f-d1da34bee3fc":
                event = new SpectroScanCountEvent(device, value);
                break;
            case "5357adb6-c11c-4c19-8bc0-a7c146003e5a":
                event = new CalibrationSenseValueEvent(device, value);
                break;
            default:
                // Unknown characteristics post nothing; the string switch compares with equals, so
                // the labels must stay lower-case, as UUID.toString produces them.
                return;
        }
        EventBus.getDefault().post(event);
    }
}
