/*
 * A checked exception whose every instance carries an integer code next to its message. Subclasses
 * pick the code through the constructors, and getMessage falls back to "Unknown Error" when no
 * text was given. Shared instances for some failures are created once, when the class loads.
 */
package com.welnemex.error;

import android.text.TextUtils;

public class VariableException extends Exception {

    public static final int DEVICE_NOT_CONNECTED = 9900;

    public static final int CALIBRATION_FAILURE = 9009;
    public static final int FAILED_GATT_SERVICE_DISCOVERY = 9010;
    public static final int ALIGNMENT_DOWNLOAD_FAILED = 9011;
    public static final int MISSING_CALIBRATION = 9012;
    public static final int MISSING_BATCH = 9013;
    public static final int DOWNLOAD_CALIBRATION_FAILED = 9014;
    public static final int USER_CALIBRATION_MISSING = 9008;
    public static final int BLUETOOTH_SCAN_FAILED = 9016;

    /**
     * These constants are single shared instances rather than codes, so the same object is reused
     * wherever they are thrown.
     */
    public static final VariableException GREEN_VERIFICATION_ERROR = new VariableException(9021, "Green Tile Verification Error");
    public static final VariableException BLUE_VERIFICATION_ERROR = new VariableException(9022, "Blue Tile Verification Error");


    public static final int INITIALIZATION_FAILED = 9002;
    public static final int NETWORK_FAILURE = 9004;
    public static final VariableException BLUETOOTH_ADAPTER_MISSING = new VariableException(8998, "bluetooth-adapter-missing");
    public static final VariableException BLUETOOTH_DISABLED = new VariableException(9005, "bluetooth-disabled");

    public static final VariableException INCOMPATIBLE_MODE = new VariableException(9030, "invalid scan mode for instrument");

    /**
     * The text given to the constructor; the code-only constructor stores an empty string here.
     */
    private final String message;
    private final int code;


    public VariableException(final int code) {
        super("", null);
        this.message = "";
        this.code = code;
    }

    public VariableException(final int code, String message) {
        super(message, null);
        this.message = message;
        this.code = code;
    }

    public VariableException(final int code, String message, Throwable e) {
        super(message, e);
        this.message = message;
        this.code = code;

    }

    public int getCode() {
        return this.code;
    }

    @Override
    public String getMessage() {
        // TextUtils.isEmpty is true for null as well as for "", so a null message also yields
        // "Unknown Error".
        return TextUtils.isEmpty(this.message) ? "Unknown Error" : this.message;
    }
}
