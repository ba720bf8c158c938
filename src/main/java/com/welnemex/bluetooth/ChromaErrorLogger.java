/*
 * Function that writes any throwable to the Android error log under a fixed tag and message, then
 * returns null.
 */
package com.welnemex.bluetooth;

import android.util.Log;

import java8.util.function.Function;

final class ChromaErrorLogger implements Function<Throwable, Void> {
    @Override
    public Void apply(Throwable throwable) {
        // log the error and continue
        Log.e("Variable-SDK", "error during getChromaModuleInfo", throwable);
        return null;
    }
}
