/*
 * Writes bytes to a remote file through an open handle. Each write call goes straight to the
 * service at an explicit file offset that the stream tracks itself, with no local buffering. The
 * offset starts at the value given on construction, and each write reserves its range under the
 * object's lock, so concurrent writers get disjoint, consecutive ranges. close releases the handle
 * once and marks it -1.
 */
package com.peldavik.client;

import com.peldavik.monitoring.latency.TraceScope;
import com.peldavik.jni.UserCredentials;
import com.peldavik.runtime.buffer.DataChunk;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class PeldavikOutputStream extends OutputStream implements FileSink {

    private final ClusterClient service;
    private final UserCredentials credentials;
    /**
     * Position of the next byte to write. It is advanced by reserveOffset or writeChunk while they
     * hold the object lock.
     */
    private long offset;
    private long handle;

    PeldavikOutputStream(UserCredentials credentials, ClusterClient service,
                        long handle, int internalBufferSize, long offset) {
        this.service = service;
        this.credentials = credentials;
        this.offset = offset;
        this.handle = handle;
    }

    /**
     * Returns the current offset and moves it past delta bytes in one locked step. At offset 0, a
     * 10-byte write gets 0 and leaves 10 for the next write.
     */
    private synchronized long reserveOffset(long delta) {
        final long base = this.offset;
        this.offset += delta;
        return base;
    }

    @Override
    public void close() throws IOException {
        final TraceScope span =
                PeldavikFileSystem.latencyMetric.begin(FsOperation.CLOSE.toString());
        try {
            // After the first close the handle is -1, so later closes make no remote call.
            if (handle != -1) {
                service.closeFile(credentials, handle);
            }
            handle = -1;
        } finally {
            span.end();
        }
    }

    @Override
    public synchronized void writeChunk(DataChunk buffer) throws IOException {
        final long len = buffer.getLength();
        // An empty chunk returns at once, with no span and no change to the offset.
        if (len <= 0) {
            return;
        }

        final TraceScope span =
                PeldavikFileSystem.latencyMetric.begin(FsOperation.WRITE.toString());
        try {
            // The read-only view has its own position, so the service consuming it does not move
            // the caller's buffer.
            service.write(handle, offset,
                    buffer.getBuffer().asReadOnlyBuffer());
        } finally {
            span.end();
        }
        // The offset advances only after the write returns, so a failed write leaves it unchanged.
        // The lock keeps other writes from claiming the same range meanwhile.
        offset += len;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        final TraceScope span =
                PeldavikFileSystem.latencyMetric.begin(FsOperation.WRITE.toString());
        try {
            service.write(handle, reserveOffset(buffer.length), ByteBuffer
                    .wrap(buffer));
        } finally {
            span.end();
        }
    }

    @Override
    public synchronized void write(int b) throws IOException {
        byte[] buffer = new byte[]{(byte) b};
        service.write(handle, reserveOffset(buffer.length), ByteBuffer
                .wrap(buffer));
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || (off + len) > b.length)
            throw new IndexOutOfBoundsException();

        synchronized (this) {
            ByteBuffer buffer = ByteBuffer.wrap(b);
            // Position and limit restrict the wrapped array to the range from off to off + len, so
            // only len bytes are sent at the reserved offset.
            buffer.position(off);
            buffer.limit(off + len);
            service.write(handle, reserveOffset(len), buffer);
        }
    }
}
