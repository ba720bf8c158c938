/*
 * A VariableException subtype that only forwards a caller-chosen code, with an optional message
 * and cause, to the base constructors.
 */
package com.welnemex.error;

public class NetworkException extends VariableException {
    public NetworkException(int code) {
        super(code);
    }

    public NetworkException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }


    public NetworkException(int code, String message) {
        super(code, message);
    }
}
