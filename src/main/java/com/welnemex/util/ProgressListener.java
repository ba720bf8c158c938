package com.welnemex.util;

/**
 * Receives progress as a whole number.
 */
public interface ProgressListener {
    void onProgress(int progress);
}
