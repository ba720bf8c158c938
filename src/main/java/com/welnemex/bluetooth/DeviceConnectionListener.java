package com.welnemex.bluetooth;

/**
 * The DeviceConnectionListener interface defines the behavior of and event targets that support mapping to a DeviceConnectionListener.
 * <p>
 * DeviceConnectionListener extends the OnDeviceReadyListener, to provide connection event listening capabilities
 * </p>
 */
public interface DeviceConnectionListener extends OnDeviceReadyListener {

    /**
     * Connection states are plain ints, in order: DISCONNECTED 1, DEVICE_DISCOVERY 2,
     * DEVICE_CONNECTION 3, AWAITING_CONFIRMATION 4, FETCHING_CALIBRATION 5, DEVICE_READY 6.
     */
    public static abstract class States {
        /**
         * The Device Discovery State is entered when nearby devices are being discovered.
         */
        public static final int DEVICE_DISCOVERY = 2;


        /**
         * The Device Connection State is entered when a connection to a nearby device is attempted.
         */
        public static final int DEVICE_CONNECTION = 3;

        /**
         * The Awaiting Confirmation state is entered following a successful Bluetooth
         * LE connection event, while the connection is waiting to be confirmed by the device.
         */
        public static final int AWAITING_CONFIRMATION = 4;

        /**
         * The Fetching Calibration State is entered after the connection was confirmed, while the
         * instrument is being initialized.
         */
        public static final int FETCHING_CALIBRATION = 5;

        /**
         * The Device Ready State is reached once a device has completed the connection process.
         */
        public static final int DEVICE_READY = 6;

        /**
         * The start state for every attempt; see DirectConnectIMPL.start.
         */
        public static final int DISCONNECTED = 1;

        private States() {
        }
    }

    /**
     * Indicates that an event occurred in which the state of the connection changed.
     *
     * @param oldState the previous state
     * @param newState the new state
     * @param data     state specific information stored in an object. May be null.
     */
    void onStateChange(int oldState, int newState, Object data);


}
