/*
 * Wraps one Bluetooth colour instrument. The constructor starts a keep-alive loop that runs every
 * 90 seconds on the main looper, then registers the object on the default EventBus. After that,
 * requests go out through the shared BluetoothLeService and replies come back as bus events. Each
 * reply handler drops events for other devices, then passes the value to the listener stored by
 * the matching request. Battery, charging and signal-strength listeners are cleared after one
 * delivery, so each request gets at most one answer. A disconnect event calls the disconnect
 * listener and unregisters from the bus, and after that no further replies are delivered.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.error.OnErrorListener;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.SignalStrengthReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.FirmwareReadEvent;
import com.welnemex.util.VariableUtil;

import io.realm.Realm;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Manages the communication between the user interface and the BlueGeckoController
 */
public abstract class AbstractColorInstrument implements ColorInstrument, BatchableInstrument{
    /**
     * Protected so subclasses can send their own requests through the same service that handles
     * connection checks and reads for this device.
     */
    protected final BluetoothLeService mService;
    private final BluetoothDevice bluetoothDevice;
    /**
     * Latest firmware event for this device; it stays null until one arrives, which
     * getFirmwareText checks.
     */
    private FirmwareReadEvent mFirmwareEvent;
    /**
     * The battery, charging and signal-strength listeners are one-shot: a request method stores
     * the listener and the matching event handler clears it after calling it, so a second request
     * made before the reply replaces the first listener.
     */
    private OnBatteryLevelCaptureListener mOnBatteryListener;
    private OnChargingIndicationListener mOnChargingIndicatorListener;
    private BiConsumer<ColorInstrument, Integer> mOnSignalStrengthListener;
    private OnButtonPressListener mOnButtonPressedListener;
    /**
     * Non-null while keep-alive is on; setKeepAlive uses it as the on/off flag, so a second start
     * doesn't queue a second message loop.
     */
    private KeepAliveHandler mKeepAliveHandler;
    private OnDisconnectListener mOnDisconnectListener;

    /**
     * Static, so a queued message holds no reference to the instrument; everything the handler
     * needs travels in the message: the device in the data bundle, the service in obj and the
     * delay in arg1.
     */
    private static class KeepAliveHandler extends Handler {
        public KeepAliveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // get device
            BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
            // A message without the device extra is not rescheduled, so the loop ends here.
            if (device == null) {
                Log.e("Variable-SDK", "ignoring keep alive. no bluetooth device");
                return;
            }

            // send keep alive
            BluetoothLeService service = (BluetoothLeService) msg.obj;
            // When the device is no longer connected, nothing is rescheduled, so the loop stops on
            // its own after a disconnect.
            if (service.isDeviceConnected(device)) {
                BlueGeckoController controller = service.getBleDevice(device);
                if (controller != null) {
                    controller.sendConnectionConfirm();
                    controller.requestRSSI();
                }
                // schedule next keep alive
                Message newMessage = Message.obtain(msg);
                // Message.obtain(msg) copies what, arg1, obj and the data bundle, so the copy
                // keeps what = 1, which setKeepAlive(false) removes, and keeps the same 90 000 ms
                // delay.
                sendMessageDelayed(newMessage, msg.arg1);
            }
        }
    }

    /**
     * Instances come from create. Registering on the bus is what lets the onEvent methods receive
     * replies, and only a disconnect event undoes it.
     */
    AbstractColorInstrument(BluetoothDevice bluetoothDevice, BluetoothLeService service) {
        this.bluetoothDevice = bluetoothDevice;
        this.mService = service;
        // start keep alive by default
        setKeepAlive(true);
        // register for callbacks
        EventBus.getDefault().register(this);
    }

    /**
     * Subclass-specific setup that takes the serial and the connection and error listeners; each
     * subclass defines what it does.
     */
    abstract void init(String serial, DeviceConnectionListener connectionListener, OnErrorListener errorListener);

    /**
     * The instrument for a device type of BlueGeckoController.Devices.
     */
    static AbstractColorInstrument create(BluetoothDevice device, BluetoothLeService service, int deviceType) {
        // Maps a device-type constant to its subclass; for example SPECTRO gives a
        // SpectroColorInstrument. Any value outside the four listed cases throws
        // IllegalArgumentException instead of returning null.
        switch (deviceType) {
            case BlueGeckoController.Devices.COLOR_MUSE:
                return new TristimulusColorInstrument(device, service);
            case BlueGeckoController.Devices.SPECTRO:
                return new SpectroColorInstrument(device, service);
            case BlueGeckoController.Devices.COLOR_MUSE_PRO:
                return new ColorMuseProColorInstrument(device, service);
            case BlueGeckoController.Devices.SPECTRO_PRINT:
                return new SpectroPrintColorInstrument(device, service);
            default:
                throw new IllegalArgumentException("no color instrument of device type " + deviceType);
        }
    }

    @Override
    public abstract void requestCalibration(OnColorCaptureListener listener, OnErrorListener errorListener);

    @Override
    public abstract void requestColorScan(OnColorCaptureListener listener, OnErrorListener errorListener);

    //region High-level Methods
    @Override
    public void disconnect() {
        // getPeripheral throws NullPointerException before the service is called if the device is
        // null.
        mService.disconnectDevice(getPeripheral());
    }

    @Override
    public boolean isConnected() { return mService.isDeviceConnected(bluetoothDevice); }

    @Override
    public void requestBattery(OnBatteryLevelCaptureListener l) {
        mOnBatteryListener = l;
        // The stored listener is answered by the BatteryVoltageReadEvent handler below.
        mService.readCharacteristic(bluetoothDevice, "4aecb80d-0f0a-45d4-a2da-4796f114b8d3");
    }

    @Override
    public void requestChargingIndication(OnChargingIndicationListener l) {
        mOnChargingIndicatorListener = l;
        // The stored listener is answered by the BatteryChargingIndicatorReadEvent handler below.
        mService.readCharacteristic(bluetoothDevice, "9e60ce27-9f77-40f8-a916-2c0b5f606a68");
    }

    @Override
    public void requestSignalStrength(BiConsumer<ColorInstrument, Integer> callback) {
        // The next SignalStrengthReadEvent from this instrument is delivered to this callback.
        mOnSignalStrengthListener = callback;
        mService.requestSignalStrength(bluetoothDevice);
    }

    @Override
    public String getBatch() {
        // Opens a Realm with the device configuration and closes it on exit; the batch string is
        // read before the Realm closes. Throws NullPointerException when no ChromaModuleInfo row
        // matches this serial.
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration());){
            ChromaModuleInfo chromaModuleInfo = realm
                    .where(ChromaModuleInfo.class)
                    .equalTo("serialNumber", getSerial())
                    .findFirst();
            return Objects.requireNonNull(chromaModuleInfo).getBatch();
        }
    }

    @Override
    public String getModel(){
        // Same lookup as getBatch, but the NullPointerException carries the message "getModel is
        // null".
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            ChromaModuleInfo chromaModuleInfo = realm
                    .where(ChromaModuleInfo.class)
                    .equalTo("serialNumber", getSerial())
                    .findFirst();
            return Objects.requireNonNull(chromaModuleInfo,"getModel is null").getModel();
        }
    }

    @Override
    public BluetoothDevice getPeripheral() {
        return Objects.requireNonNull(bluetoothDevice);
    }
    //endregion

    @Override
    public void setButtonPressListener(OnButtonPressListener l) {
        mOnButtonPressedListener = l;
    }

    @Override
    public void setDisconnectListener(OnDisconnectListener l) {
        mOnDisconnectListener = l;
    }

    @Override
    public void setKeepAlive(boolean isAlive) {
        // if starting keep alive
        if (isAlive) {
            // if no handler, start it
            if (mKeepAliveHandler == null) {
                // create handler
                mKeepAliveHandler = new KeepAliveHandler(Looper.getMainLooper());

                // create message
                Message msg = Message.obtain(mKeepAliveHandler, 1, (int) TimeUnit.SECONDS.toMillis(90), -1, mService);
                // The message holds what = 1, arg1 = 90 000 ms (90 seconds converted, which fits
                // in an int), arg2 = -1 and the service as obj; the bundle adds the device so the
                // static handler can read it.
                msg.setData(new Bundle());
                msg.getData().putParcelable(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);

                // send message with 90 second delay
                mKeepAliveHandler.sendMessageDelayed(msg, msg.arg1);
            }
        } else { // if stopping keep alive
            // if handler, stop it
            if (mKeepAliveHandler != null) {
                // Removing what = 1 drops the pending message, and since only the handler
                // reschedules, the loop ends. Setting the field to null lets a later
                // setKeepAlive(true) build a new handler and message.
                mKeepAliveHandler.removeMessages(1);
                mKeepAliveHandler = null;
            }
        }
    }

    @Override
    public String getSerial() {
        // getBatch and getModel use this serial as their database key.
        return VariableUtil.parseSerial(bluetoothDevice);
    }

    @Override
    public String getFirmwareText(Context ctx) {
        // Returns the literal text XX.XX until a FirmwareReadEvent for this device has been
        // stored.
        if (mFirmwareEvent == null) { return "XX.XX"; }
        return mFirmwareEvent.getFirmwareText(ctx);
    }

    //region Event Bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SignalStrengthReadEvent event) {
        // only care about events coming from us
        if (!event.getBluetoothDevice().getAddress().equals(bluetoothDevice.getAddress())) { return; }

        // With no pending request the reading is dropped; otherwise the callback receives this
        // instrument and the RSSI value once.
        if (mOnSignalStrengthListener != null) {
            mOnSignalStrengthListener.accept(this, event.getRssi());
            mOnSignalStrengthListener = null; // make sure onEvent is only called once
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        // only care about events coming from us
        if (!event.getBluetoothDevice().getAddress().equals(bluetoothDevice.getAddress())) {
            return;
        }
        // if disconnected
        if (event.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            // Other connection states are ignored. After unregistering, no more events reach this
            // object, so any pending battery, charging, signal or button listener is never called.
            if (mOnDisconnectListener != null) {
                mOnDisconnectListener.onDisconnect(bluetoothDevice);
            }
            // make sure onEvent is only called once
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BatteryVoltageReadEvent event) {
        // only care about events coming from us
        if (!event.getDevice().getAddress().equals(bluetoothDevice.getAddress())) { return; }

        // notify battery level
        if (mOnBatteryListener != null) {
            // The voltage is passed on unchanged, while the percentage is rounded to the nearest
            // int; for example 87.5 becomes 88 and 87.4 becomes 87.
            double batteryVoltage = event.getVoltage();
            int percent = (int) Math.round(event.getPercent());
            mOnBatteryListener.onBatteryLevel(this, percent, batteryVoltage);
            mOnBatteryListener = null; // make sure onEvent is only called once
        }
    }

    /**
     * Unlike the one-shot listeners, the button listener is never cleared, so it fires on every
     * press until it is replaced.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ButtonPressedEvent event) {
        // make sure this event comes from us
        if (!event.getBluetoothDevice().equals(bluetoothDevice)) {
            Log.d("Variable-SDK", "ignoring button press from different colorimeter");
            return;
        }

        // make sure we have listener
        if (mOnButtonPressedListener != null) { mOnButtonPressedListener.onButtonPress(this); }
    }

    /**
     * No thread mode is given, so EventBus's default POSTING mode runs this on the thread that
     * posted the event, not on the main thread.
     */
    @Subscribe
    public void onEvent(FirmwareReadEvent event) {
        // only care about events coming from us
        if (!event.getBluetoothDevice().getAddress().equals(bluetoothDevice.getAddress())) {
            return;
        }
        // Keeps only the most recent event, which getFirmwareText reads.
        mFirmwareEvent = event;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BatteryChargingIndicatorReadEvent event) {
        // only care about events coming from us
        if (!event.getBluetoothDevice().getAddress().equals(bluetoothDevice.getAddress())) {
            return;
        }

        // callback
        if (mOnChargingIndicatorListener != null) {
            // The charging-complete flag is passed before the charging flag; the listener is then
            // cleared, as with battery.
            mOnChargingIndicatorListener.onChargeIndication(this, event.isChargingComplete(), event.isCharging());
            mOnChargingIndicatorListener = null; // make sure this callback is only called once
        }
    }
    //endregion

    @Override
    public ScanCount getScanCounts(){
        return null;
    }

}
