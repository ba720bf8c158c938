package com.welnemex.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands work to the main thread, where listeners and React Native callbacks expect to run.
 */
public final class ThreadMarshaller {

    /**
     * No instances; the class only holds dispatch.
     */
    private ThreadMarshaller() {
    }

    /**
     * Posts the runnable to the main looper; it runs later even when called on the main thread.
     */
    public static void dispatch(Runnable runnable) {
        // Each call makes its own Handler and keeps none, so a post cannot be withdrawn later.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
