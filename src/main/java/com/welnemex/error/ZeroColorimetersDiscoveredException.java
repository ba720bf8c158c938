/*
 * An exception with the fixed code 9007 that also records whether the user cancelled the companion
 * device step; the no-argument constructor records false.
 */
package com.welnemex.error;

public class ZeroColorimetersDiscoveredException extends VariableException {
    private final boolean userCancelledCompanionDevice;

    public ZeroColorimetersDiscoveredException(boolean userCancelledCompanionDevice) {
        super(9007);
        this.userCancelledCompanionDevice = userCancelledCompanionDevice;
    }

    public ZeroColorimetersDiscoveredException() {
        super(9007);
        this.userCancelledCompanionDevice = false;
    }

    public boolean didUserCancelCompanionDevice() {
        return this.userCancelledCompanionDevice;
    }
}
