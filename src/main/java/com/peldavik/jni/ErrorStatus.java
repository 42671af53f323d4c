/*
 * Immutable holder of a service failure's type, POSIX code, message and details. A
 * PosixErrorException is built from one and exposes its code through getError.
 */
package com.peldavik.jni;

/**
 * A failure reported by the storage service.
 */
public final class ErrorStatus {

    private final String errorType;
    private final PosixError posixError;
    private final String errorMessage;
    private final String errorDetails;

    public ErrorStatus(String errorType, PosixError posixError, String errorMessage, String errorDetails) {
        this.errorType = errorType;
        this.posixError = posixError;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
    }

    public String getErrorType() {
        return errorType;
    }

    /**
     * Tests compare this code, for example EISDIR for unlinking a directory and EEXIST for
     * creating an xattr twice.
     */
    public PosixError getPosixError() {
        return posixError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorDetails() {
        return errorDetails;
    }
}
