package com.peldavik.jni;

import com.google.protobuf.ByteString;

/**
 * One extended attribute to set. The value may be unset; mode 2 creates only, 1 sets, 0 carries
 * no mode.
 */
public final class XattrEntry {

    private final String name;
    private final ByteString value;
    private final int mode;

    XattrEntry(String name, ByteString value, int mode) {
        this.name = name;
        this.value = value;
        this.mode = mode;
    }

    public static XattrBuilder newBuilder() {
        return new XattrBuilder();
    }

    public String getName() {
        return name;
    }

    public boolean hasValue() {
        return value != null;
    }

    public ByteString getValue() {
        return value;
    }

    public int getMode() {
        return mode;
    }
}
