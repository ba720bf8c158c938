package com.welnemex.util;

/**
 * Work that runs in the background and can be stopped before it ends.
 */
public interface CancelableTask {
    boolean isRunning();

    void cancel();
}
