/*
 * Declares one operation: reporting the batch an instrument belongs to.
 */
package com.welnemex.bluetooth;

public interface BatchableInstrument {

    String getBatch();

}
