package com.peldavik.client;

import com.peldavik.monitoring.latency.TraceScope;
import com.peldavik.jni.UserCredentials;
import com.peldavik.runtime.buffer.DataChunk;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Reads a file from offset up to end (exclusive), each read going straight to the service at the
 * stream's offset, which then advances by the bytes read.
 */
public class PeldavikInputStream extends InputStream implements RangeReader {

    private final ClusterClient service;
    private final UserCredentials credentials;
    private final int bufferSize;
    private final long end;
    private long offset;
    private long handle;

    PeldavikInputStream(UserCredentials credentials, ClusterClient service,
                        long handle, int internalBufferSize, long offset, long end) {
        this.service = service;
        this.credentials = credentials;
        this.handle = handle;
        this.bufferSize = internalBufferSize;
        this.offset = offset;
        this.end = end;
    }

    /**
     * Reads into the remaining space of buffer, which must not reach past end. Returns the bytes
     * read, -1 past the end of the file.
     */
    private synchronized int readAt(ByteBuffer buffer) throws IOException {
        final TraceScope span =
                PeldavikFileSystem.latencyMetric.begin(FsOperation.READ.toString());
        try {
            final int read = service.read(handle, offset, buffer);
            if (read > 0) {
                offset += read;
            }
            return read;
        } finally {
            span.end();
        }
    }

    /** At most wanted, and never past end. */
    private int remaining(long wanted) {
        return (int) Math.max(0, Math.min(wanted, end - offset));
    }

    @Override
    public DataChunk readChunk() throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(remaining(bufferSize));
        if (buffer.hasRemaining()) {
            readAt(buffer);
        }
        buffer.flip();
        return new DataChunk(buffer);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        if (len == 0) {
            return 0;
        }
        final int wanted = remaining(len);
        return wanted == 0 ? -1 : readAt(ByteBuffer.wrap(b, off, wanted));
    }

    @Override
    public int read() throws IOException {
        final byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public void close() throws IOException {
        final TraceScope span =
                PeldavikFileSystem.latencyMetric.begin(FsOperation.CLOSE.toString());
        try {
            // -1 marks the stream closed, so a second close does not close the file handle again.
            if (handle != -1) {
                service.closeFile(credentials, handle);
            }
            handle = -1;
        } finally {
            span.end();
        }
    }
}
