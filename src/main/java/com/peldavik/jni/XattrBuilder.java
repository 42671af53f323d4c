/*
 * Fluent builder whose setters each return the same builder. build passes the current field values
 * to XattrEntry's package-private constructor.
 */
package com.peldavik.jni;

import com.google.protobuf.ByteString;

/**
 * Builds an XattrEntry; see XattrEntry.newBuilder.
 */
public final class XattrBuilder {

    private String name;
    /**
     * Stays null unless setValue is called, which makes the built entry's hasValue false.
     */
    private ByteString value;
    /**
     * Defaults to 0, meaning no mode.
     */
    private int mode;

    public XattrBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public XattrBuilder setValue(ByteString value) {
        this.value = value;
        return this;
    }

    public XattrBuilder setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public XattrEntry build() {
        return new XattrEntry(name, value, mode);
    }
}
