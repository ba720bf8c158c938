package com.welnemex.util.zip;

import java.io.IOException;

/**
 * Why a zip download failed. Only the four shared instances exist, so callers tell them apart by
 * identity; their stack traces are captured once, when the class loads.
 */
public class ZipFileException extends IOException {
    /** The request got no response. */
    public static final ZipFileException NETWORK_ERROR = new ZipFileException("network error");
    /** The server answered with a non-2xx status. */
    public static final ZipFileException MISSING_CONTENT = new ZipFileException("missing content");
    /** Reading the body or writing the zip file failed. */
    public static final ZipFileException DOWNLOAD_ERROR = new ZipFileException("download error");
    /** The zip file could not be opened or read. */
    public static final ZipFileException DECOMPRESSION_ERROR = new ZipFileException("decompression error");

    /**
     * Private, so the four constants are the only instances and == tells them apart. Their traces
     * point at class loading, not at the failure.
     */
    private ZipFileException(String message) {
        super(message);
    }
}
