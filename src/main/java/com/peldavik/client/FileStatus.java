/*
 * Value object for a location inside a volume, optionally with its attributes. withStat and
 * withEntry return a new instance that carries attributes and leave the original location
 * unchanged, so one location can be reused.
 */
package com.peldavik.client;

import com.google.common.base.Strings;
import com.peldavik.jni.DirEntry;
import com.peldavik.jni.FileAttributes;

import java.io.File;

/**
 * A location in a volume (base path and relative path) and, once known, the file's attributes.
 */
public class FileStatus {

    private final String basePath;
    private final String relativePath;
    /**
     * Null until withStat or withEntry supplies it. While it is null, getFileId throws
     * NullPointerException.
     */
    private final FileAttributes attributes;

    FileStatus(String basePath, String relativePath) {
        this(basePath, relativePath, null);
    }

    private FileStatus(String basePath, String relativePath, FileAttributes attributes) {
        this.basePath = basePath;
        this.relativePath = relativePath;
        this.attributes = attributes;
    }

    public String getBasePath() {
        return basePath;
    }

    public String getRelativePath() {
        return relativePath;
    }

    /**
     * basePath and relativePath joined by one separator; basePath alone when relativePath is empty.
     */
    public String getPath() {
        if (Strings.isNullOrEmpty(relativePath)) {
            return basePath;
        }
        // For example, base "/" with relative "s/f" gives "/s/f" with no doubled separator, while
        // base "/vol" gives "/vol/s/f".
        return basePath.endsWith(File.separator) ? basePath + relativePath
                : basePath + File.separator + relativePath;
    }

    public long getFileId() {
        return attributes.getFileId();
    }

    public FileAttributes getAttributes() {
        return attributes;
    }

    FileStatus withStat(FileAttributes stat) {
        return new FileStatus(basePath, relativePath, stat);
    }

    /**
     * Only the entry's attributes are kept; its name and its link, segment and mount-point flags
     * are dropped.
     */
    FileStatus withEntry(DirEntry entry) {
        return withStat(entry.getAttributes());
    }
}
