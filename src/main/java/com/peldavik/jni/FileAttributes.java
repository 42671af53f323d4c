package com.peldavik.jni;

import com.google.protobuf.ByteString;

import java.util.Map;

/**
 * A file's attributes as the service reports them. mode carries the POSIX type bits (040000 for a
 * directory, 0100000 for a regular file). xattrs is empty unless they were fetched.
 */
public final class FileAttributes {

    private final long fileId;
    private final int mode;
    private final long size;
    private final String owner;
    private final Map<String, ByteString> xattrs;

    public FileAttributes(long fileId, int mode, long size, String owner, Map<String, ByteString> xattrs) {
        this.fileId = fileId;
        this.mode = mode;
        this.size = size;
        this.owner = owner;
        this.xattrs = xattrs;
    }

    public long getFileId() {
        return fileId;
    }

    public int getMode() {
        return mode;
    }

    public long getSize() {
        return size;
    }

    public String getOwner() {
        return owner;
    }

    public Map<String, ByteString> getXattrs() {
        return xattrs;
    }
}
