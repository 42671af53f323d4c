/*
 * Lists one directory of a volume lazily as FileStatus entries. It fetches batches of entries from
 * the cluster service and hands them out one at a time. The constructor fills the queue before it
 * returns, so hasNext only checks whether anything is queued. next takes the head of the queue
 * and, once the queue drains while the server cursor is non-empty, fetches the following batch
 * before returning. Each batch drops the dot entries, any links, segments or mount points the
 * flags exclude, and anything the filter rejects. The byte cursor from each listing response is
 * the only state carried between batches.
 */
package com.peldavik.client;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Queues;
import com.google.protobuf.ByteString;
import com.peldavik.config.ConfigEntry;
import com.peldavik.monitoring.latency.OpContext;
import com.peldavik.jni.DirEntry;
import com.peldavik.jni.ListFlags;
import com.peldavik.jni.ListResponse;
import com.peldavik.jni.UserCredentials;
import com.peldavik.runtime.PosixErrorException;
import com.peldavik.runtime.trace.context.ThreadTraceState;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;

class DirectoryIterator implements Iterator<FileStatus> {

    /**
     * Used when the caller passes no filter, so the filter field is never null.
     */
    private static final Predicate<FileStatus> acceptAll = new AcceptAllFilter();
    /**
     * Largest batch requested from the server. It is also the batch size when the caller's limit
     * is zero, negative or not below it.
     */
    private static final ConfigEntry batchLimit =
            new ConfigEntry("peldavik.client.lsBatchLimit", 10 * 1000);
    private static final ByteString dotName = ByteString.copyFromUtf8(".");
    private static final ByteString dotDotName =
            ByteString.copyFromUtf8("..");

    private final Predicate<FileStatus> filter;
    private final ClusterClient service;
    private final String volumePath;
    private final FileStatus location;
    private final UserCredentials credentials;

    private final Queue<FileStatus> pending;
    private final int batchSize;
    /**
     * Server resume position. It is null before the first batch unless a start cursor was given,
     * and after that holds the cursor from the last response; an empty array means the listing is
     * finished.
     */
    private byte[] cursor;
    private final ListFlags flags;

    DirectoryIterator(ClusterClient service, String volumePath,
                      FileStatus location, UserCredentials credentials,
                      Predicate<FileStatus> filter,
                      String startCursor, int limit,
                      ListFlags flags) throws IOException {
        assert service != null;
        assert !Strings.isNullOrEmpty(volumePath);
        assert location != null;
        assert credentials != null;
        this.service = service;
        this.volumePath = volumePath;
        this.location = location;
        this.credentials = credentials;
        this.flags = flags;

        this.filter = filter != null ? filter : acceptAll;
        if (!Strings.isNullOrEmpty(startCursor)) {
            this.cursor = toCursorBytes(location.getFileId(), startCursor);
        }

        // At least three entries per batch (one more when resuming at a cursor), capped by the configured limit.
        if (limit > 0 && limit < batchLimit.getValue()) {
            // For example, limit 1 with a start cursor gives max(3, 1) + 1 = 4, and limit 50
            // without one gives 50.
            batchSize = Math.max(3, limit) + (this.cursor == null ? 0 : 1);
        } else {
            batchSize = batchLimit.getValue();
        }
        this.pending = Queues.newArrayDeque();
        // Fetching here means a missing or unreadable directory makes the constructor fail, rather
        // than the first call to next.
        fillQueue();
    }

    @Override
    public boolean hasNext() {
        return !pending.isEmpty();
    }

    public FileStatus nextEntry() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final FileStatus next = pending.poll();
        // Refills right after the last queued entry is taken, so hasNext stays accurate. The
        // IOException is wrapped because Iterator.next cannot throw checked exceptions.
        if (pending.isEmpty() && cursor != null && cursor.length > 0) {
            try {
                fillQueue();

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return next;
    }

    private void fillQueue() throws IOException {
        // Keeps fetching while a whole batch was filtered out but the server still has more. An
        // empty queue after this returns therefore means the listing has ended.
        do {
            fetchBatch();
        } while (pending.isEmpty() && cursor != null && cursor.length > 0);
    }

    private void fetchBatch() throws IOException {
        final OpContext span = PeldavikFileSystem.latencyMetric.newContext();
        try {
            // The remote path is the separator followed by volumePath and the location's path,
            // normalized together.
            final ListResponse result = service.readDirectory(credentials,
                    ByteString.copyFromUtf8(File.separator + FileSystem
                            .normalizePath(volumePath + location.getPath())),
                    cursor, batchSize, flags, true);
            for (DirEntry e : result.getEntriesList()) {
                // The server listing includes the '.' and '..' entries; they are never returned to
                // the caller.
                if (!e.getName().equals(dotName) && (!e.getName().equals(dotDotName))) {
                    if (!flags.getIncludeLinks() && e.isLink()) {
                        // Remove link from listing
                        continue;
                    } else if (!flags.getIncludeSegments() && e.isSegment()) {
                        // Remove segments from listing
                        continue;
                    } else if (!flags.getIncludeMountPoints() && e.isMountPoint()) {
                        // Remove volume mount points from listing
                        continue;
                    }
                    // The child keeps the parent's base path and appends its name to the parent's
                    // relative path, with no leading separator when the parent is the base itself.
                    // For example, relative path 'a' and entry 'b' give 'a' + separator + 'b'.
                    final FileStatus child = new FileStatus(location.getBasePath(),
                            (Strings.isNullOrEmpty(location.getRelativePath()) ? "" : location.getRelativePath() + File.separator) + e.getName().toStringUtf8()).withEntry(e);
                    if (filter.apply(child)) {
                        pending.add(child);
                    }
                }
            }

            // Set only after the whole batch is queued, so a failed call leaves the cursor as it
            // was.
            this.cursor = result.getCursor().toByteArray();
        } catch (PosixErrorException e) {
            throw PeldavikFileSystem.toIOException(e, location.getPath());
        } finally {
            // Runs on success and failure alike, so the thread's trace state is reset and the
            // READDIR latency is recorded for every batch.
            ThreadTraceState.clear();
            span.end(FsOperation.READDIR.toString());
        }
    }

    /**
     * Encodes the caller's cursor string as UTF-8 bytes, the form the listing call takes.
     */
    private static byte[] toCursorBytes(long fileId, String cursorStr) {
      return cursorStr.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public FileStatus next() {
        return nextEntry();
    }
}
