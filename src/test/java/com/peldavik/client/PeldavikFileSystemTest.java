/*
 * Exercises PeldavikFileSystem against an in-memory cluster. Each test starts from a fresh volume
 * "data" of tenant "acme" opened as alice, and uses small helpers to write and read files. The
 * tests check results, the java.nio exception each POSIX failure maps to, permissions for a second
 * user, and latency counts per operation. The latency metric is static and shared across tests, so
 * counts are compared against values taken before acting.
 */
package com.peldavik.client;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.protobuf.ByteString;
import com.peldavik.jni.PosixError;
import com.peldavik.jni.UserCredentials;
import com.peldavik.runtime.PermissionDeniedException;
import com.peldavik.runtime.PosixErrorException;
import com.peldavik.runtime.buffer.DataChunk;
import com.peldavik.stubs.InMemoryCluster;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class PeldavikFileSystemTest {

    /**
     * Octal, so the value is 64. It is passed as open flags to create missing files.
     */
    private static final int O_CREAT = 0100;
    private static final UserCredentials alice = new UserCredentials("alice", "acme");
    /**
     * Bob has the same tenant as alice, so his views open the same volume but own what they
     * create.
     */
    private static final UserCredentials bob = new UserCredentials("bob", "acme");

    private InMemoryCluster cluster;
    private PeldavikFileSystem fs;

    @Before
    public void openVolume() throws IOException {
        cluster = new InMemoryCluster();
        cluster.createVolume("acme", "data");
        // The cast exposes methods the tests call that FileSystem does not declare, such as mkdir,
        // setXattrs and toLocation.
        fs = (PeldavikFileSystem) new PeldavikFileSystem(cluster).withCredentials(alice).openVolume("data");
    }

    private void write(String path, String text) throws IOException {
        // Creates the file if it is missing and writes from byte 0. Closing the sink closes its
        // handle.
        try (FileSink sink = fs.openForWrite(path, 0644, 0, O_CREAT, 0)) {
            ((OutputStream) sink).write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String read(String path, long offset, long length) throws IOException {
        // Length 0 reads to the end of the file.
        try (RangeReader reader = fs.openForRead(path, offset, length)) {
            return new String(((InputStream) reader).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Decoding consumes the buffer, so a chunk can be read this way only once.
     */
    private static String text(DataChunk chunk) {
        return StandardCharsets.UTF_8.decode(chunk.getBuffer()).toString();
    }

    private static List<String> names(Iterator<FileStatus> it) {
        // Collects relative paths in the order the iterator yields them.
        return Lists.newArrayList(Iterators.transform(it, FileStatus::getRelativePath));
    }

    @Test
    public void viewsActAsTheirUserOnTheTenantsVolume() throws IOException {
        final FileSystem root = new PeldavikFileSystem(cluster);
        // A view without credentials cannot open a volume. A wrong volume name or another tenant
        // gives VolumeNotFoundException.
        assertThrows(IllegalArgumentException.class, () -> root.openVolume("data"));
        assertThrows(VolumeNotFoundException.class, () -> root.withCredentials(alice).openVolume("other"));
        assertThrows(VolumeNotFoundException.class,
                () -> root.withCredentials(new UserCredentials("alice", "globex")).openVolume("data"));
        // withCredentials on an opened view keeps its volume but switches the user, so bob owns
        // "b".
        fs.withCredentials(bob).mkdirs("b", 0755, null);
        assertEquals("bob", fs.stat("b", false, false).getAttributes().getOwner());
    }

    @Test
    public void mkdirsCreatesEachLevelAndSetsXattrsOnTheLast() throws IOException {
        fs.mkdirs("/a//b/c/", 0750, ImmutableMap.of("k", "v"));
        // The directory type bits 040000 are added to the requested 0750, giving 040750.
        assertEquals(040750, fs.stat("a/b/c", false, false).getAttributes().getMode());
        // Only the last level gets the xattrs; "a/b" has none even when xattrs are requested.
        assertTrue(fs.stat("a/b", false, true).getAttributes().getXattrs().isEmpty());
        // The final directory already exists, so this throws, yet the new xattr value is applied
        // anyway, as the next assert shows.
        assertThrows(FileAlreadyExistsException.class, () -> fs.mkdirs("a/b/c", 0755, ImmutableMap.of("k", "w")));
        assertEquals("w", text(fs.getXattr("a/b/c", "k")));
        // mkdir creates one level and needs its parent to exist.
        fs.mkdir("a/d", 0700, ImmutableMap.of("x", "1"));
        assertEquals("1", text(fs.getXattr("a/d", "x")));
        assertThrows(NoSuchFileException.class, () -> fs.mkdir("missing/d", 0755, null));
        write("a/f", "");
        // A regular file in the middle of the path gives NotDirectoryException.
        assertThrows(NotDirectoryException.class, () -> fs.mkdirs("a/f/g", 0755, null));
    }

    @Test
    public void rmdirRemovesOnlyEmptyDirectories() throws IOException {
        fs.mkdirs("a/b", 0755, null);
        // A directory with children cannot be removed, so the children must go first.
        assertThrows(DirectoryNotEmptyException.class, () -> fs.rmdir("a"));
        fs.rmdir("a/b");
        fs.rmdir("a");
        assertThrows(NoSuchFileException.class, () -> fs.rmdir("a"));
    }

    @Test
    public void listFetchesInBatchesResumesAndFilters() throws IOException {
        fs.mkdirs("d", 0755, null);
        // The files are written out of order; listings return them sorted by name.
        for (String name : Arrays.asList("e", "c", "a", "d", "b")) {
            write("d/" + name, name);
        }
        // The metric is static and shared, so this test counts fetches as a difference.
        final long fetches = PeldavikFileSystem.latencyMetric.getCount("op=readdir");
        assertEquals(Arrays.asList("d/a", "d/b", "d/c", "d/d", "d/e"), names(fs.list("d", null, null, 2, false, false)));
        // Five entries in batches of 2 take three readdir fetches, holding 2, 2 and 1 entries.
        assertEquals(fetches + 3, PeldavikFileSystem.latencyMetric.getCount("op=readdir"));
        // Listing resumes after the cursor name, so "b" yields c, d and e. The listed path is
        // normalized as well.
        assertEquals(Arrays.asList("d/c", "d/d", "d/e"), names(fs.list("/d/", null, "b", 2, false, false)));
        // With batch size 1, the filter keeps only names ending in "e".
        assertEquals(Arrays.asList("d/e"),
                names(fs.list("d", s -> s.getRelativePath().endsWith("e"), null, 1, false, false)));
        // After cursor "d" the next entry is "d/e". With attributes requested, its size is 1
        // because each file holds its one-letter name.
        final FileStatus entry = fs.list("d", null, "d", 0, false, true).next();
        assertEquals(1, entry.getAttributes().getSize());
        // Listing a regular file, or using a cursor that contains a separator, is rejected.
        assertThrows(IllegalArgumentException.class, () -> fs.list("d/a", null, null, 0, false, false));
        assertThrows(IllegalArgumentException.class, () -> fs.list("d", null, "a/b", 0, false, false));
    }

    @Test
    public void statGivesLocationAttributesAndXattrsWhenAsked() throws IOException {
        fs.mkdirs("s", 0755, null);
        write("s/f", "hello");
        fs.setXattr("s/f", "k", "v", false);
        // Repeated separators are collapsed, so "/s//f" reports the path "/s/f".
        final FileStatus plain = fs.stat("/s//f", false, false);
        assertEquals("/s/f", plain.getPath());
        // 0100644 is the regular-file type bits plus the requested 0644.
        assertEquals(0100644, plain.getAttributes().getMode());
        assertEquals(5, plain.getAttributes().getSize());
        // With attrs false, the xattrs come back empty even though "k" is set.
        assertTrue(plain.getAttributes().getXattrs().isEmpty());
        // The trailing separator is dropped and the same file is found.
        final FileStatus withXattrs = fs.stat("s/f/", false, true);
        assertEquals(plain.getFileId(), withXattrs.getFileId());
        assertEquals(ByteString.copyFromUtf8("v"), withXattrs.getAttributes().getXattrs().get("k"));
        assertEquals("/", fs.toLocation("/").getPath());
        assertEquals("a/b", fs.toLocation("a//b/").getRelativePath());
        // toLocation needs an opened volume, so a view without one throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new PeldavikFileSystem(cluster).toLocation("a"));
        assertThrows(NoSuchFileException.class, () -> fs.stat("s/missing", false, false));
    }

    @Test
    public void moveRenamesAndReportsMissingSources() throws IOException {
        write("m", "x");
        fs.mkdirs("to", 0755, null);
        // The file moves into another directory under a new name and keeps its content.
        fs.move("m", "to/n");
        assertEquals("x", read("to/n", 0, 0));
        // The source no longer exists after the move.
        assertThrows(NoSuchFileException.class, () -> fs.move("m", "to/o"));
        // The target's parent "to/n" is a file, which gives NotDirectoryException.
        assertThrows(NotDirectoryException.class, () -> fs.move("to", "to/n/x"));
    }

    @Test
    public void writeStartsAtTheGivenOffset() throws IOException {
        // Stream bytes, then a chunk, then a single byte are written in order, giving "abcdefg", 7
        // bytes.
        try (FileSink sink = fs.openForWrite("w", 0644, 0, O_CREAT, 0)) {
            ((OutputStream) sink).write("abc".getBytes(StandardCharsets.UTF_8));
            sink.writeChunk(new DataChunk(ByteBuffer.wrap("def".getBytes(StandardCharsets.UTF_8))));
            ((OutputStream) sink).write('g');
        }
        // Start offset 9 leaves bytes 7 and 8 unwritten. Flags 0 opens the file without O_CREAT.
        try (FileSink sink = fs.openForWrite("w", 0644, 9, 0, 4096)) {
            ((OutputStream) sink).write("-XY".getBytes(StandardCharsets.UTF_8), 1, 2);
        }
        // "XY" (index 1, length 2 of "-XY") lands at bytes 9 and 10, and the gap reads back as two
        // NUL bytes.
        assertEquals("abcdefg\0\0XY", read("w", 0, 0));
        // Without O_CREAT, a missing file gives NoSuchFileException.
        assertThrows(NoSuchFileException.class, () -> fs.openForWrite("none", 0644, 0, 0, 0));
        // The flags value 2 is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> fs.openForWrite("w", 0644, 0, 2, 0));
    }

    /**
     * Checks that a chunk's byte range is claimed before its service write finishes, so a stream
     * write that starts while the chunk is in flight is placed after it.
     */
    @Test
    public void aChunkAndAConcurrentWriteGetDisjointRanges() throws Exception {
        final CountDownLatch chunkWriting = new CountDownLatch(1);
        final CountDownLatch otherWrote = new CountDownLatch(1);
        // The first service write (the chunk's) stalls until the second arrives or 500 ms pass.
        // The second write only signals and does not wait.
        cluster = new InMemoryCluster() {
            @Override
            public void write(long handle, long offset, ByteBuffer data) throws PosixErrorException {
                if (chunkWriting.getCount() > 0) {
                    chunkWriting.countDown();
                    // Gives the other write time to claim a range while the chunk is in flight.
                    Uninterruptibles.awaitUninterruptibly(otherWrote, 500, TimeUnit.MILLISECONDS);
                } else {
                    otherWrote.countDown();
                }
                super.write(handle, offset, data);
            }
        };
        cluster.createVolume("acme", "data");
        // Replaces the fs from the @Before method with one over the stalling cluster.
        fs = (PeldavikFileSystem) new PeldavikFileSystem(cluster).withCredentials(alice).openVolume("data");
        try (FileSink sink = fs.openForWrite("c", 0644, 0, O_CREAT, 0)) {
            final Thread chunk = new Thread(() -> {
                try {
                    sink.writeChunk(new DataChunk(ByteBuffer.wrap("abc".getBytes(StandardCharsets.UTF_8))));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            chunk.start();
            // Waits until the chunk is inside the service write before starting the stream write.
            chunkWriting.await();
            ((OutputStream) sink).write("def".getBytes(StandardCharsets.UTF_8));
            // Joins before the try block closes the sink, so the chunk thread never writes to a
            // closed handle.
            chunk.join();
        }
        // "abc" occupies bytes 0 to 2 and "def" bytes 3 to 5, even though "def" reached the
        // service first.
        assertEquals("abcdef", read("c", 0, 0));
    }

    @Test
    public void readGivesExactlyTheRange() throws IOException {
        write("r", "0123456789");
        // Offset 2 with length 5 gives bytes 2 through 6.
        assertEquals("23456", read("r", 2, 5));
        // Length 0 reads to the end of the file.
        assertEquals("789", read("r", 7, 0));
        // A length past the end is cut at the end of the file.
        assertEquals("89", read("r", 8, 50));
        // Set before the reader is opened. The 9 bytes from offset 1 then arrive in chunks of 4, 4
        // and 1.
        System.setProperty("peldavik.jni.maxBufferSize", "4");
        try (RangeReader reader = fs.openForRead("r", 1, 0)) {
            assertEquals("1234", text(reader.readChunk()));
            assertEquals("5678", text(reader.readChunk()));
            assertEquals("9", text(reader.readChunk()));
            // Past the range, readChunk returns an empty chunk instead of signalling the end with
            // -1.
            assertEquals(0, reader.readChunk().getLength());
        } finally {
            // Cleared in finally so later tests get the default chunk size even if an assert
            // fails.
            System.clearProperty("peldavik.jni.maxBufferSize");
        }
        assertThrows(NoSuchFileException.class, () -> fs.openForRead("none", 0, 0));
    }

    @Test
    public void deleteRemovesFilesOnly() throws IOException {
        write("f", "x");
        fs.delete("f");
        assertThrows(NoSuchFileException.class, () -> fs.stat("f", false, false));
        assertThrows(NoSuchFileException.class, () -> fs.delete("f"));
        fs.mkdirs("d", 0755, null);
        // Unlinking a directory is not mapped to a java.nio exception; the PosixErrorException
        // carries EISDIR.
        assertEquals(PosixError.POSIX_ERROR_EISDIR,
                assertThrows(PosixErrorException.class, () -> fs.delete("d")).getError());
    }

    @Test
    public void xattrsAreSetAndRead() throws IOException {
        write("x", "");
        fs.setXattr("x", "a", "1", true);
        // Create mode on an existing key fails with EEXIST.
        assertEquals(PosixError.POSIX_ERROR_EEXIST,
                assertThrows(PosixErrorException.class, () -> fs.setXattr("x", "a", "2", true)).getError());
        // Set mode overwrites the existing value.
        fs.setXattr("x", "a", "2", false);
        // Sets several keys in one call. An empty value reads back as an empty chunk, not a
        // failure.
        fs.setXattrs("x", ImmutableMap.of("b", "", "c", "3"));
        assertEquals("2", text(fs.getXattr("x", "a")));
        assertEquals("", text(fs.getXattr("x", "b")));
        assertEquals("3", text(fs.getXattr("x", "c")));
        // Reading an xattr of a missing file gives NoSuchFileException.
        assertThrows(NoSuchFileException.class, () -> fs.getXattr("none", "a"));
    }

    @Test
    public void othersMayNotChangeADirectoryWithoutWriteBits() throws IOException {
        // With 0755, others have no write bit on "private". With 0700, they cannot read "closed".
        fs.mkdirs("private", 0755, null);
        write("private/f", "mine");
        fs.mkdir("closed", 0700, null);
        final FileSystem other = fs.withCredentials(bob);
        // For bob, deleting from or creating in "private" and listing "closed" each give
        // PermissionDeniedException.
        assertThrows(PermissionDeniedException.class, () -> other.delete("private/f"));
        assertThrows(PermissionDeniedException.class, () -> other.openForWrite("private/g", 0644, 0, O_CREAT, 0));
        assertThrows(PermissionDeniedException.class, () -> other.list("closed", null, null, 0, false, false));
        // Reading alice's 0644 file is still allowed for bob.
        try (RangeReader reader = other.openForRead("private/f", 0, 0)) {
            assertEquals("mine", text(reader.readChunk()));
        }
    }

    @Test
    public void latencyIsRecordedPerOperation() throws IOException {
        // Counts are read before acting because the shared metric keeps totals from other tests.
        final String[] labels = {"op=mkdir", "op=mkdirs", "op=open", "op=write", "op=close", "op=read", "op=stat"};
        final long[] before = new long[labels.length];
        for (int i = 0; i < labels.length; i++) {
            before[i] = PeldavikFileSystem.latencyMetric.getCount(labels[i]);
        }
        // Creating two levels counts once under "op=mkdirs" and twice under "op=mkdir", once per
        // level.
        fs.mkdirs("l/m", 0755, null);
        write("l/m/f", "x");
        read("l/m/f", 0, 0);
        fs.stat("l", false, false);
        // Expected increases, listed in the same order as labels.
        final long[] expected = {2, 1, 2, 1, 2, 2, 1};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], before[i] + expected[i], PeldavikFileSystem.latencyMetric.getCount(labels[i]));
        }
        // Only non-negative is checked, because microsecond truncation can leave a fast
        // operation's total at 0.
        assertTrue(PeldavikFileSystem.latencyMetric.getTotalLatency("op=mkdir") >= 0);
    }
}
