package com.peldavik.jni;

/**
 * POSIX error codes reported by the storage service.
 */
public enum PosixError {
    POSIX_ERROR_NONE,
    POSIX_ERROR_ENOENT,
    POSIX_ERROR_EEXIST,
    POSIX_ERROR_ENOTDIR,
    POSIX_ERROR_ENOTEMPTY,
    POSIX_ERROR_EACCES,
    /** A directory was opened as a file or unlinked. */
    POSIX_ERROR_EISDIR,
    /** The requested extended attribute is not set. */
    POSIX_ERROR_ENODATA,
    /** The file handle is unknown or not open for the operation. */
    POSIX_ERROR_EBADF
}
