/*
 * Drives one Bluetooth LE device through Android's GATT callbacks while keeping the radio work
 * serialised through OperationManager. Public request methods wrap each command in an Operation
 * and queue it. perform then turns the current operation into the matching BluetoothGatt call, and
 * each GATT callback calls OperationManager.operationComplete so the next queued operation can
 * run. Connection state lives in mBluetoothGatt, isConnected, the retry counter and the
 * user-disconnect flag. Connect and disconnect each arm a main-thread timer that tears the link
 * down if the stack does not answer. State changes go out as EventBus events, and characteristic
 * traffic is forwarded to the device-specific callback, which also supplies the device type and
 * service UUID.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welnemex.therma.AdvertisingPacket;
import com.welnemex.therma.events.SignalStrengthReadEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.InternalConnectionStateChangedEvent;
import com.welnemex.therma.util.BleConnectionCompat;
import com.welnemex.therma.util.BlueRadUtil;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class BlueGeckoController extends BluetoothGattCallback {
    /**
     * Set only by the constructor that takes scan data; the single-argument constructor leaves it
     * null.
     */
    AdvertisingPacket advertisingData;
    /**
     * Device-specific handler that supplies the service UUID and device type and receives the GATT
     * events passed on below.
     */
    private final com.welnemex.therma.controllers.callbacks.BluetoothGattCallback mCallback;
    /**
     * Non-null from the first connect until teardown; most request methods quietly do nothing
     * while it is null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * mUserDisconnect marks a teardown started by disconnect(), which blocks the automatic retry;
     * didDisconnect tells the two-second fallback in disconnect() whether the stack already
     * reported the disconnect.
     */
    private boolean
            mUserDisconnect = false,
            isConnected,
            didDisconnect;
    /**
     * connectionRetries counts unexpected disconnects and goes back to 0 only after service
     * discovery succeeds; rssiStrength stays at -100 until a reading arrives or a scan value is
     * passed in.
     */
    private int connectionRetries = 0,
            rssiStrength;
    /**
     * Runs the connect and disconnect timeouts, the reconnect retry and the pre-Android-O priority
     * completion on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Integer mDeviceType;
    /**
     * Serves as the monitor that get() waits on and onCharacteristicRead notifies; its value is
     * the status of the last read.
     */
    private final AtomicInteger mStatusCode = new AtomicInteger();

    BlueGeckoController(com.welnemex.therma.controllers.callbacks.BluetoothGattCallback gattcb) {
        mDeviceType = gattcb.getDeviceType();
        rssiStrength = -100;
        mCallback = gattcb;
    }

    BlueGeckoController(
            com.welnemex.therma.controllers.callbacks.BluetoothGattCallback gattcb,
            final AdvertisingPacket advertisingData,
            final int rssiStrength) {
        this(gattcb);
        this.rssiStrength = rssiStrength;
        this.advertisingData = advertisingData;
    }


    public AdvertisingPacket getAdvertisingData() {
        return this.advertisingData;
    }

    public void connect(final Context context,
                        final BluetoothDevice bluetoothDevice) {
        // Only queues the request; the connection is actually opened in perform once
        // OperationManager reaches this ConnectionOperation.
        OperationManager.request(new ConnectionOperation(bluetoothDevice, context));
    }

    public void requestConnectionPriority(final int priority) {
        if (this.mBluetoothGatt == null) return;
        OperationManager.request(new ConnectionPriorityChangeOperation(
                this.mBluetoothGatt.getDevice(), priority));
    }

    public void requestMTU(final int mtuSize) {
        if (this.mBluetoothGatt == null) return;
        OperationManager.request(new MtuOperation(this.mBluetoothGatt.getDevice(), mtuSize));
    }

    public void requestRSSI() {
        if (this.mBluetoothGatt == null) return;
        OperationManager.request(new ReadSignalStrengthOperation(this.mBluetoothGatt.getDevice()));
    }

    /**
     * Does nothing unless connected and the given device is the one this controller holds.
     */
    void disconnect(final BluetoothDevice bluetoothDevice) {
        if (!this.isConnected) return;
        if (this.mBluetoothGatt == null) return;
        if (!bluetoothDevice.equals(this.mBluetoothGatt.getDevice())) return;

        Log.d("com.welnemex.therma", "disconnected isConnected: " + isConnected + " addr: "
                + this.mBluetoothGatt.getDevice().getAddress());
        this.mUserDisconnect = true;
        // Setting the retry count to 4 also defeats the retry test in onConnectionStateChange,
        // because ++connectionRetries gives 5 and 5 < 2 is false.
        this.connectionRetries = 4;
        this.didDisconnect = false;
        // If no STATE_DISCONNECTED callback arrives within two seconds, teardown closes the GATT
        // anyway and posts a disconnected event with status 0.
        this.mMainHandler.postDelayed(() -> {
            if (!this.didDisconnect && this.mBluetoothGatt != null) {
                this.teardown(bluetoothDevice, 0);
            }
        }, TimeUnit.SECONDS.toMillis(2));
        this.mBluetoothGatt.disconnect();
    }

    private void teardown(final BluetoothDevice bluetoothDevice, final int gattStatusCode) {
        // Must run before mBluetoothGatt is cleared, because setConnected reads the device from it
        // whenever the state changes.
        this.setConnected(false);
        this.mBluetoothGatt.close();

        this.mBluetoothGatt = null;
        this.mUserDisconnect = false;
        // Every teardown reports STATE_DISCONNECTED, whether the stack, the user or a timeout
        // ended the link.
        EventBus.getDefault().post(new ConnectionStateChangedEvent(bluetoothDevice,
                BluetoothProfile.STATE_DISCONNECTED, gattStatusCode, this));
    }

    public int getRssiStrength() {
        return this.rssiStrength;
    }

    public void setRssiStrength(int rssiStrength) {
        this.rssiStrength = rssiStrength;
    }

    /**
     * On a real change of state, pending OperationManager messages keyed by this device's hashCode
     * are removed, and the query semaphore is drained and given back one permit. With 3 permits it
     * drops to 0 and then rises to 1, so the queue restarts with exactly one operation allowed.
     */
    private void setConnected(boolean connected) {
        if (connected != this.isConnected) {
            OperationManager.mHandler.removeMessages(this.mBluetoothGatt.getDevice().hashCode());
            OperationManager.getQuerySemaphore().drainPermits();
            if (OperationManager.getQuerySemaphore().availablePermits() == 0)
                OperationManager.getQuerySemaphore().release();
        }

        this.isConnected = connected;
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    public int getDeviceType() {
        return this.mCallback.getDeviceType();
    }

    private UUID getServiceUUID() {
        return UUID.fromString(this.mCallback.getServiceUUID());
    }


    /**
     * A true result only means the request was queued, not that notifications are already on.
     */
    public boolean registerForNotification(final String uuid) {
        if (this.mBluetoothGatt == null) return false;
        OperationManager.request(new EnablesNotificationsOperation(this.mBluetoothGatt.getDevice(), uuid));
        return true;
    }

    /**
     * With no GATT held, this answers true without looking anything up.
     */
    public boolean has(final String uuid) {
        if (this.mBluetoothGatt == null) return true;
        // mDeviceType is an Integer, so == here unboxes it and compares numbers; for this model
        // the listed characteristic is reported absent without a lookup.
        if (mDeviceType == BlueGeckoController.Devices.THERMA_3_LITE &&
                uuid.equals("dffa1ad2-4c57-4bb7-b015-c3a388d98cc7")) {
            return false;
        }
        // If the device lacks the expected service, this throws NullPointerException with the
        // given message instead of returning false.
        final BluetoothGattService service = Objects.requireNonNull(
                this.mBluetoothGatt.getService(this.getServiceUUID()), "gatt service is missing");
        return service.getCharacteristic(UUID.fromString(uuid)) != null;
    }

    public void read(final String uuid) {
        if (this.mBluetoothGatt == null) return;
        OperationManager.request(new ReadOperation(this.mBluetoothGatt.getDevice(), uuid));
    }

    public void write(final String uuid, final byte[] payload, final int address, final int length) {
        if (this.mBluetoothGatt == null) return;
        OperationManager.request(new WriteOperation(this.mBluetoothGatt.getDevice(), uuid, payload));
    }


    @Deprecated
    public byte[] get(final String uuid) {
        read(uuid);
        return waitForTransmission(this.getServiceUUID(), uuid, 3000);
    }

    /**
     * Queues a read, then blocks the calling thread for up to timeout milliseconds until
     * onCharacteristicRead notifies mStatusCode, and then returns whatever value BlueRadUtil holds
     * for the characteristic.
     */
    public byte[] get(final String uuid, final int timeout) {
        read(uuid);
        return waitForTransmission(this.getServiceUUID(), uuid, timeout);
    }

    public void sendConnectionConfirm() {
        write("3a796671-b41b-4b54-a929-00f880c8833b", new byte[]{0x1}, 0, 1);
    }

    /**
     * The cached value is returned whether the wait ended by notify or by timeout, and a wait of 0
     * ms waits with no limit; an interrupt returns null.
     */
    private byte[] waitForTransmission(final UUID serviceUuid, final String uuid, final int ms) {
        synchronized (mStatusCode) {
            try {
                mStatusCode.wait(ms);
                return BlueRadUtil.getValue(this.mBluetoothGatt, serviceUuid, UUID.fromString(uuid));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the result of starting the GATT call for the operation type; false means nothing was
     * started, and a DisconnectionOperation or unknown type always gives false.
     */
    boolean perform(final Operation op) {
        if (op instanceof DiscoveryOperation) {
            return this.mBluetoothGatt.discoverServices();
        } else if (op instanceof ReadOperation) {
            final ReadOperation rop = (ReadOperation) op;
            return BlueRadUtil.read(this.mBluetoothGatt, getServiceUUID(), rop.getCharacteristicUUID());
        } else if (op instanceof WriteOperation) {
            final WriteOperation wop = (WriteOperation) op;
            return BlueRadUtil.writeData(this.mBluetoothGatt, getServiceUUID(),
                    wop.getCharacteristicUUID(), wop.getBytes());
        } else if (op instanceof MtuOperation) {
            if (this.mBluetoothGatt == null) return false;
            final MtuOperation mtuop = (MtuOperation) op;
            return this.mBluetoothGatt.requestMtu(mtuop.getRequestedSize());
        } else if (op instanceof EnablesNotificationsOperation) {
            final EnablesNotificationsOperation enop = (EnablesNotificationsOperation) op;
            return BlueRadUtil.setCharacteristicIndication(this.mBluetoothGatt,
                    getServiceUUID(), enop.getCharacteristicUUID());
        } else if (op instanceof ReadSignalStrengthOperation) {
            if (this.mBluetoothGatt == null) return false;
            return this.mBluetoothGatt.readRemoteRssi();
        } else if (op instanceof ConnectionPriorityChangeOperation) {
            if (this.mBluetoothGatt == null) return false;
            final ConnectionPriorityChangeOperation cop = (ConnectionPriorityChangeOperation) op;
            final boolean result = this.mBluetoothGatt.requestConnectionPriority(cop.getConnectionPriority());
            // Below Android O, completion does not wait for onConnectionUpdated; a two-second
            // timer releases the queue instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                this.mMainHandler.postDelayed(OperationManager::operationComplete,
                        TimeUnit.SECONDS.toMillis(2));
            }
            return result;
        } else if (op instanceof ConnectionOperation) {
            Log.d("com.welnemex.therma", "[connect] gatt: " + this.mBluetoothGatt + " isConnected: " + isConnected);
            // A second connect while connected is refused, so only one GATT link is opened per
            // controller.
            if (this.isConnected) {
                Log.w("com.welnemex.therma", "ignore connect already connection in progress");
                return false;
            }

            // An existing GATT object is reused through connect(); a new one is opened only after
            // teardown has cleared it, with autoConnect false.
            if (this.mBluetoothGatt == null) {
                this.mBluetoothGatt = new BleConnectionCompat(((ConnectionOperation) op).getAppContext()).connectGatt(op.getBluetoothDevice(), false, this);
            } else this.mBluetoothGatt.connect();


            // If no connection after 2.5 seconds, the connect operation is released from the queue
            // and the attempt is ended by a teardown, which reports the disconnect.
            mMainHandler.postDelayed(() -> {
                if (this.isConnected) return;
                // The queue is released only if this connect is still the current operation, so a
                // later operation is not released by mistake.
                if (op.equals(OperationManager.getCurrentOperation()))
                    OperationManager.operationComplete();
                if (this.mBluetoothGatt != null) {
                    Log.d("com.welnemex.therma", "connection timeout elapsed addr: " + this.mBluetoothGatt.getDevice().getAddress());
                    this.teardown(this.mBluetoothGatt.getDevice(), 0);
                }
            }, 2500);
            return true;
        } else if (op instanceof DisconnectionOperation) {
            return false;
        }
        return false;
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        // The queue is released whatever the status, but the stored value and event change only on
        // success.
        OperationManager.operationComplete();
        Log.w("com.welnemex.therma", "[onReadRemoteRssi] status: " + status + " addr: " + gatt.getDevice().getAddress());
        if (status != BluetoothGatt.GATT_SUCCESS) return;
        this.rssiStrength = rssi;
        EventBus.getDefault().post(new SignalStrengthReadEvent(gatt.getDevice(), rssi));
    }

    @Override
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        Log.d("com.welnemex.therma", "[onConnectionUpdated] interval: " + interval + " latency: " + latency + " timeout: " + timeout + " status: " + status);
        // Completes only a pending priority change, so a link update the peer starts on its own
        // does not release some other operation.
        if (OperationManager.mCurrentOp instanceof ConnectionPriorityChangeOperation) {
            OperationManager.operationComplete();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d("com.welnemex.therma", "[onConnectionStateChange] status: " + status + "   new_state: " + newState + " addr: " + gatt.getDevice().getAddress());
        // The internal event is posted for every change; the public event is posted here only on
        // connect, and through teardown on disconnect.
        EventBus.getDefault().post(new InternalConnectionStateChangedEvent(gatt.getDevice(), newState, status, this));
        // Status 133 is the generic Android BLE error; refresh the cached services
        if (status == 133) {
            BlueRadUtil.refreshDeviceCache(gatt);
        }
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            OperationManager.operationComplete();
            this.setConnected(true);
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), newState, status, this));
            // Service discovery is queued right after connecting, and onServicesDiscovered then
            // checks for the expected service.
            OperationManager.request(new DiscoveryOperation(gatt.getDevice()));
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // The first unexpected disconnect moves the count from 0 to 1 and retries; the second
            // reaches 2 and does not, so there is at most one automatic retry per successful
            // discovery.
            final boolean shouldRetry = !this.mUserDisconnect && ++this.connectionRetries < 2 && status != 19;
            if (!this.mUserDisconnect) gatt.disconnect();
            // Stops the two-second fallback armed in disconnect() from tearing down a second time.
            this.didDisconnect = true;
            this.teardown(gatt.getDevice(), status);

            if (shouldRetry && OperationManager.mService.isBluetoothEnabled()) {
                // The retry reconnects after 250 ms, using OperationManager.mService as the
                // Context.
                this.mMainHandler.postDelayed(() -> {
                    this.connect(OperationManager.mService, gatt.getDevice());
                }, 250);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // The queue is released before the status is checked, so a failed discovery does not block
        // later operations.
        OperationManager.operationComplete();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.wtf("com.welnemex.therma", "invalid use of bluetooth-framework");
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), -1, status, this));
            return;
        }

        final BluetoothGattService service = gatt.getService(this.getServiceUUID());
        // A device without the expected service is disconnected through disconnect(), so no retry
        // follows, and the failure is posted with state -1.
        if (service == null) {
            this.disconnect(gatt.getDevice());
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), -1, status, this));
            Log.d("com.welnemex.therma", String.format("bluetooth device (%s) services were detected, but missing the expected service-uuid %s",
                    gatt.getDevice().getAddress(), this.getServiceUUID()));
            return;
        }
        this.connectionRetries = 0;
        try {
            this.mCallback.onServicesDiscovered(gatt, status);
        } catch (final Exception e) {
            Log.e("com.welnemex.therma", "error in callback onServicesDiscovered", e);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        OperationManager.operationComplete();
        Log.d("com.welnemex.therma", String.format("mtu changed: " + mtu + " status: " + status));
        try {
            this.mCallback.onMtuChanged(gatt, mtu, status);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Wakes a thread blocked in get() and records the read status, before the callback
            // runs.
            synchronized (mStatusCode) {
                mStatusCode.set(status);
                mStatusCode.notify();
            }
            this.mCallback.onCharacteristicRead(gatt, characteristic, status);
            // Status 133 on read drops the link, and setConnected(false) resets the queue.
            if (status == 133) {
                gatt.disconnect();
                this.setConnected(false);
            }
        } catch (final Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicRead", e);
        } finally {
            // Releasing in finally keeps the queue moving even when the callback throws.
            OperationManager.operationComplete();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        OperationManager.operationComplete();
        this.mCallback.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            super.onCharacteristicWrite(gatt, characteristic, status);
            this.mCallback.onCharacteristicWrite(gatt, characteristic, status);
            // After a write-not-permitted status, the device cache is refreshed so services are
            // looked up again.
            if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                BlueRadUtil.refreshDeviceCache(gatt);
            }
            if (status == 133) {
                gatt.disconnect();
                this.setConnected(false);
            }
        } catch (final Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicWrite", e);
        } finally {
            OperationManager.operationComplete();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        try {
            this.mCallback.onCharacteristicChanged(gatt, characteristic);
        } catch (final Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicChanged", e);
        }
    }

    BluetoothDevice getDevice() {
        // Null whenever no connection attempt is active.
        return this.mBluetoothGatt == null ? null : this.mBluetoothGatt.getDevice();
    }

    /**
     * Numeric device-type codes compared against the callback's getDeviceType, for example
     * THERMA_3_LITE in has().
     */
    public interface Devices {
        int COLOR_MUSE = 0,
                THERMA_2 = 1,
                SPECTRO = 2,
                COLOR_MUSE_PRO = 3,
                SPECTRO_PRINT = 4;
        int THERMA_3 = 16,
                THERMA_3_LITE = 17;
    }
}
