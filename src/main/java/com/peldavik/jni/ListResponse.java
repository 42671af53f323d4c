package com.peldavik.jni;

import com.google.protobuf.ByteString;

import java.util.List;

/**
 * One batch of a directory listing. An empty cursor means the listing is done.
 */
public final class ListResponse {

    private final List<DirEntry> entries;
    private final ByteString cursor;

    public ListResponse(List<DirEntry> entries, ByteString cursor) {
        this.entries = entries;
        this.cursor = cursor;
    }

    public List<DirEntry> getEntriesList() {
        return entries;
    }

    public ByteString getCursor() {
        return cursor;
    }
}
