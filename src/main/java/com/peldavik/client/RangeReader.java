package com.peldavik.client;

import com.peldavik.runtime.buffer.DataChunk;

import java.io.Closeable;
import java.io.IOException;

/**
 * A byte range of a file opened for reading.
 */
public interface RangeReader extends Closeable {

    /** Returns the next chunk of the range; an empty one at its end. */
    DataChunk readChunk() throws IOException;
}
