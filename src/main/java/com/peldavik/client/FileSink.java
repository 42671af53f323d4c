package com.peldavik.client;

import com.peldavik.runtime.buffer.DataChunk;

import java.io.Closeable;
import java.io.IOException;

/**
 * A file opened for writing; each chunk is written after the previous one.
 */
public interface FileSink extends Closeable {

    void writeChunk(DataChunk buffer) throws IOException;
}
