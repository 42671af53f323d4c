/*
 * Immutable record of one listed entry, holding its raw name bytes, its attributes and three
 * independent flags that mark a link, a segment or a mount point.
 */
package com.peldavik.jni;

import com.google.protobuf.ByteString;

/**
 * One entry of a directory listing.
 */
public final class DirEntry {

    /**
     * The name is kept as raw bytes rather than a decoded String.
     */
    private final ByteString name;
    private final FileAttributes attributes;
    private final boolean link;
    /**
     * The three flags are stored as given; nothing here keeps them mutually exclusive.
     */
    private final boolean segment;
    private final boolean mountPoint;

    public DirEntry(ByteString name, FileAttributes attributes, boolean link, boolean segment,
                    boolean mountPoint) {
        this.name = name;
        this.attributes = attributes;
        this.link = link;
        this.segment = segment;
        this.mountPoint = mountPoint;
    }

    public ByteString getName() {
        return name;
    }

    public FileAttributes getAttributes() {
        return attributes;
    }

    public boolean isLink() {
        return link;
    }

    public boolean isSegment() {
        return segment;
    }

    public boolean isMountPoint() {
        return mountPoint;
    }
}
