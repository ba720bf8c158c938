/*
 * Drives one connection attempt to one device through EventBus events and reports each state
 * change to the caller's listener. start reports DEVICE_CONNECTION, registers on the bus and asks
 * the service to connect. A state event of 6 moves to AWAITING_CONFIRMATION and writes to the
 * device; a ConnectionConfirmEvent then creates and initialises the instrument, marks the attempt
 * complete and unregisters. A state of -1 or disconnected cancels the attempt and reports a
 * ServiceDiscoveryException. Every listener call is passed through ThreadMarshaller.dispatch.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.welnemex.error.OnErrorListener;
import com.welnemex.error.ServiceDiscoveryException;
import com.welnemex.error.VariableException;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.VariableUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

final class DirectConnectIMPL implements CancelableTask, DeviceConnectionListener {
    private final DeviceConnectionListener deviceConnectionListener;
    private final ConnectionManager connectionManager;
    private final BluetoothDevice bluetoothDevice;
    private final OnErrorListener errorCallback;
    /**
     * Set only after confirmation, so the final cancel unregisters without disconnecting a device
     * that succeeded.
     */
    private boolean didComplete = false;
    /**
     * Once set, isRunning returns false and later state events for this device are ignored.
     */
    private boolean isCanceled;

    DirectConnectIMPL(DeviceConnectionListener deviceConnectionListener, OnErrorListener errorCallback, ConnectionManager connectionManager, BluetoothDevice bluetoothDevice) {
        this.deviceConnectionListener = deviceConnectionListener;
        this.errorCallback = errorCallback;
        this.connectionManager = connectionManager;
        this.bluetoothDevice = bluetoothDevice;
    }

    CancelableTask start() {
        // The starting state is always reported as DISCONNECTED.
        onStateChange(States.DISCONNECTED, States.DEVICE_CONNECTION, null);
        // Registered before connectDevice, so a state event posted during that call is seen by
        // this attempt.
        EventBus.getDefault().register(this);
        this.connectionManager.mService.connectDevice(bluetoothDevice);
        return this;
    }

    @Override
    public boolean isRunning() {
        return !isCanceled;
    }

    @Override
    public void cancel() {
        if (!didComplete) { // disconnect should only have to happen on failures, not on successes
            connectionManager.mService.disconnectDevice(bluetoothDevice);
        }
        isCanceled = true;
        // Unregistering stops further bus events; the instrument created on confirmation still
        // reports through this object directly.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent e) {
        // ignore other devices events
        if (!bluetoothDevice.equals(e.getBluetoothDevice())) {
            return;
        }
        // Checked after the device match, so events for other devices return early in either case.
        if (isCanceled) {
            return;
        }

        switch (e.getConnectionState()) {
            case 6: { // the current state is DEVICE_CONNECTION, because the connectDevice put us in that state
                onStateChange(States.DEVICE_CONNECTION, States.AWAITING_CONFIRMATION, null);
                // Writes a one-byte value 1 to the device; the attempt then waits for
                // ConnectionConfirmEvent.
                connectionManager.mService.writeCharacteristic(bluetoothDevice, "3a796671-b41b-4b54-a929-00f880c8833b", new byte[]{1});
                break;
            }
            case -1: // the current state should still be DEVICE_CONNECTION, because that what connectDevice put us in
            // BluetoothProfile.STATE_DISCONNECTED is 0, so states 0 and -1 share this failure
            // path.
            case BluetoothProfile.STATE_DISCONNECTED: {
                Log.wtf("Variable-SDK", "state " + e.getConnectionState() + " reason: " + e.getGattStatus() + " addr: " + e.getBluetoothDevice().getAddress());

                // Cancelling first disconnects and unregisters before the error callback, and
                // isCanceled blocks any later state events.
                cancel();
                errorCallback.onError(new ServiceDiscoveryException(e.getBluetoothDevice()));
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionConfirmEvent e) {
        // ignore other devices events
        if (!e.getBluetoothDevice().equals(bluetoothDevice)) {
            return;
        }

        onStateChange(States.AWAITING_CONFIRMATION, States.FETCHING_CALIBRATION, null);
        // The device type comes from the confirm event and the serial is parsed from the
        // BluetoothDevice itself.
        AbstractColorInstrument peripheral = AbstractColorInstrument.create(bluetoothDevice, this.connectionManager.mService, e.getVariableDeviceType());
        // This object is the instrument's listener, so its readiness reaches onDeviceReady below;
        // an init failure disconnects the device and dispatches the error.
        peripheral.init(VariableUtil.parseSerial(bluetoothDevice), this, exception -> {
            connectionManager.mService.disconnectDevice(bluetoothDevice);
            ThreadMarshaller.dispatch(()-> errorCallback.onError(exception));
        });

        connectionManager.mService.readCharacteristic(e.getBluetoothDevice(), "4aecb80d-0f0a-45d4-a2da-4796f114b8d3");
        connectionManager.mService.readCharacteristic(e.getBluetoothDevice(), "591eddc9-0ebe-4512-af25-b83ce44d24de");
        connectionManager.mService.requestSignalStrength(e.getBluetoothDevice());
        // Must precede cancel so cancel skips the disconnect.
        didComplete = true;
        cancel();
    }

    @Override
    public void onStateChange(int oldState, int newState, Object data) {
        ThreadMarshaller.dispatch(() -> deviceConnectionListener.onStateChange(oldState, newState, data));
    }

    @Override
    public void onDeviceReady(ColorInstrument instrument) {
        // Stored before the dispatch, so getConnectedPeripheral already returns this instrument
        // when the caller's onDeviceReady runs.
        connectionManager.mPeripheral = instrument;
        ThreadMarshaller.dispatch(() -> deviceConnectionListener.onDeviceReady(instrument));
    }
}
