package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.jni.FileAttributes;
import com.peldavik.jni.ListFlags;
import com.peldavik.jni.ListResponse;
import com.peldavik.jni.OpenResponse;
import com.peldavik.jni.UserCredentials;
import com.peldavik.jni.XattrEntry;
import com.peldavik.runtime.PosixErrorException;
import com.peldavik.runtime.buffer.DataChunk;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The storage cluster's file service. Paths are "/<volumeId>/<path>" in UTF-8; failures come as
 * PosixErrorException.
 */
public interface ClusterClient {

    /** Returns the id of the named volume of the credentials' tenant. */
    String resolveVolume(UserCredentials credentials, String name) throws PosixErrorException;

    void createDirectory(UserCredentials credentials, ByteString path, int mode) throws PosixErrorException;

    void removeDirectory(UserCredentials credentials, ByteString path) throws PosixErrorException;

    FileAttributes getAttributes(UserCredentials credentials, ByteString path, ListFlags flags)
            throws PosixErrorException;

    void rename(UserCredentials credentials, ByteString source, ByteString target) throws PosixErrorException;

    /** Opens with POSIX open flags; mode applies to a file that O_CREAT creates. Returns the handle. */
    long openFile(UserCredentials credentials, ByteString path, int mode, int flags) throws PosixErrorException;

    long openFile(UserCredentials credentials, ByteString path, int mode, int flags, long blockSize)
            throws PosixErrorException;

    /**
     * Opens read-only at offset; repairIfNeeded lets the service repair the file first, and
     * validateSize has it check the file size before returning.
     */
    OpenResponse openForReading(UserCredentials credentials, ByteString path, long offset,
                                boolean repairIfNeeded, boolean validateSize) throws PosixErrorException;

    void unlink(UserCredentials credentials, ByteString path) throws PosixErrorException;

    DataChunk getXattr(UserCredentials credentials, ByteString path, String key) throws PosixErrorException;

    void setXattrs(UserCredentials credentials, ByteString path, List<XattrEntry> xattrs)
            throws PosixErrorException;

    /**
     * Returns at most batchSize entries after cursor (from the start when it is null or empty),
     * with "." and ".." first when dotEntries is set. The returned cursor is empty when no entries
     * remain.
     */
    ListResponse readDirectory(UserCredentials credentials, ByteString path, byte[] cursor, int batchSize,
                               ListFlags flags, boolean dotEntries) throws PosixErrorException;

    /** Writes the remaining bytes of data at offset. */
    void write(long handle, long offset, ByteBuffer data) throws PosixErrorException;

    /** Reads into the remaining space of buffer from offset; returns the bytes read, -1 past the end. */
    int read(long handle, long offset, ByteBuffer buffer) throws PosixErrorException;

    void closeFile(UserCredentials credentials, long handle) throws PosixErrorException;

    /** Closes every open handle. */
    void shutdown();
}
