package com.peldavik.jni;

/**
 * The handle of a file opened for reading.
 */
public final class OpenResponse {

    private final long handle;

    public OpenResponse(long handle) {
        this.handle = handle;
    }

    public long getHandle() {
        return handle;
    }
}
