/*
 * Forwards Bluetooth connection-state changes to the analytics library. One private instance is
 * subscribed to the default EventBus by init(). After that, each
 * InternalConnectionStateChangedEvent posted anywhere becomes one tracked event carrying the
 * device address, serial, state, GATT status, device type and a timestamp.
 */
package com.welnemex.spectro;

import com.microsoft.appcenter.Flags;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.analytics.EventProperties;
import com.welnemex.therma.events.bluetooth.InternalConnectionStateChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothEventLogger {
    private static final BluetoothEventLogger logger = new BluetoothEventLogger();

    /**
     * Call this only once, because EventBus throws if the same subscriber is registered twice.
     */
    public static void init() {
        EventBus.getDefault().register(logger);
    }

    private BluetoothEventLogger() {
    }

    /**
     * In BACKGROUND mode an event posted from the main thread is handled on a background thread,
     * so building and sending the properties does not block the UI.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(InternalConnectionStateChangedEvent e) {
        EventProperties eventProperties=new EventProperties();
        eventProperties.set("address", e.getBluetoothDevice().getAddress());
        eventProperties.set("serial", e.getSerial());
        eventProperties.set("connection_state", e.getConnectionState());
        eventProperties.set("status", e.getGattStatus());
        // The timestamp is taken when this handler runs, not when the state changed. CRITICAL
        // gives the event critical persistence priority in the analytics library.
        eventProperties.set("timestamp", System.currentTimeMillis());
        eventProperties.set("device_type", e.getDeviceType());
        Analytics.trackEvent("android_bluetooth_connection_status", eventProperties, Flags.CRITICAL);
    }
}
