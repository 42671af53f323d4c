package com.peldavik.client;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.peldavik.jni.UserCredentials;
import com.peldavik.runtime.buffer.DataChunk;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A filesystem view of one user on one volume of the storage cluster. Paths are relative to the
 * view's base path; a leading separator is allowed.
 */
public interface FileSystem extends Closeable {

    FileSystem withCredentials(UserCredentials credentials);

    FileSystem openVolume(String name) throws IOException;

    void mkdirs(String path, int mode, Map<String, String> xattrs) throws IOException;

    void rmdir(String path) throws IOException;

    Iterator<FileStatus> list(String path, Predicate<FileStatus> filter, String cursor, int batchLimit,
                              boolean stat, boolean attributes) throws IOException;

    FileStatus stat(String path, boolean followLinks, boolean attrs) throws IOException;

    void move(String source, String target) throws IOException;

    FileSink openForWrite(String path, int mode, long size, int flags, long blockSize) throws IOException;

    RangeReader openForRead(String path, long offset, long length) throws IOException;

    void delete(String path) throws IOException;

    DataChunk getXattr(String path, String key) throws IOException;

    void setXattr(String path, String key, String value, boolean createMode) throws IOException;

    /**
     * Collapses repeated separators and drops a trailing one: "/a//b/" gives "/a/b", "a/b/" gives
     * "a/b", "/" stays "/" and null gives "".
     */
    static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        final String[] parts = splitPath(path);
        final String joined = parts == null ? "" : String.join(File.separator, parts);
        return path.startsWith(File.separator) ? File.separator + joined : joined;
    }

    static String stripLeadingSeparator(String path) {
        return path.startsWith(File.separator) ? path.substring(File.separator.length()) : path;
    }

    /**
     * The non-empty components of path, or null when it has none.
     */
    static String[] splitPath(String path) {
        final List<String> parts = Splitter.on(File.separator).omitEmptyStrings()
                .splitToList(Strings.nullToEmpty(path));
        return parts.isEmpty() ? null : parts.toArray(new String[0]);
    }
}
