/*
 * Takes one user through a whole file lifecycle on a newly created volume of an in-memory cluster:
 * it builds a directory tree with an xattr, writes a file in two ways, stats it, reads a byte
 * range, sets and reads xattrs, moves the file, lists the directory, then deletes and shows that
 * stat fails. Every call goes through one FileSystem view opened with the user's credentials. The
 * try-with-resources closes that view at the end.
 */
package com.peldavik.example;

import com.peldavik.client.FileSink;
import com.peldavik.client.FileStatus;
import com.peldavik.client.FileSystem;
import com.peldavik.client.PeldavikFileSystem;
import com.peldavik.client.RangeReader;
import com.peldavik.jni.UserCredentials;
import com.peldavik.runtime.buffer.DataChunk;
import com.peldavik.stubs.InMemoryCluster;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;

/**
 * Runs each filesystem job once over the in-memory stand-in for the storage cluster.
 */
public class Example {

    /**
     * Octal, so the value is 64. It is passed as the open flags so that openForWrite creates the
     * file when it is missing.
     */
    private static final int O_CREAT = 0100;

    public static void main(String[] args) throws IOException {
        final InMemoryCluster cluster = new InMemoryCluster();
        cluster.createVolume("acme", "projects");
        final UserCredentials alice = new UserCredentials("alice", "acme");
        // The credentials' tenant "acme" must match the tenant the volume was created under, or
        // openVolume cannot find "projects".
        try (FileSystem fs = new PeldavikFileSystem(cluster).withCredentials(alice).openVolume("projects")) {
            // The leading, doubled and trailing separators are normalized away, so the stat below
            // can name the directory as "reports/2026". The xattr lands on the last level created.
            fs.mkdirs("/reports//2026/", 0755, Collections.singletonMap("team", "finance"));
            System.out.println("mkdirs: " + fs.stat("reports/2026", false, false).getPath());

            // The third argument is the byte at which writing starts, here 0.
            try (FileSink sink = fs.openForWrite("reports/2026/q4.txt", 0644, 0, O_CREAT, 0)) {
                ((OutputStream) sink).write("revenue up\n".getBytes(StandardCharsets.UTF_8));
                // The chunk goes after the 11 bytes the stream wrote, so the file holds both
                // lines, 22 bytes in all.
                sink.writeChunk(new DataChunk(ByteBuffer.wrap("costs down\n".getBytes(StandardCharsets.UTF_8))));
            }
            final FileStatus stat = fs.stat("reports/2026/q4.txt", false, false);
            System.out.println("write: " + stat.getPath() + ", file id " + stat.getFileId()
                    + ", " + stat.getAttributes().getSize() + " bytes");

            // Offset 8 and length 10 cover "up\n" from the first line and "costs d" from the
            // second.
            try (RangeReader reader = fs.openForRead("reports/2026/q4.txt", 8, 10)) {
                System.out.println("read bytes 8 to 17: " + new String(((InputStream) reader).readAllBytes(),
                        StandardCharsets.UTF_8).replace("\n", "\\n"));
            }

            // True is create mode, so setting "reviewed" again this way would fail with EEXIST.
            fs.setXattr("reports/2026/q4.txt", "reviewed", "yes", true);
            System.out.println("xattrs: team=" + text(fs.getXattr("reports/2026", "team"))
                    + ", reviewed=" + text(fs.getXattr("reports/2026/q4.txt", "reviewed")));

            fs.move("reports/2026/q4.txt", "reports/q4.txt");
            // No filter and no cursor are given, so every entry is listed. Each relative path
            // includes the listed directory, as in "reports/q4.txt".
            for (Iterator<FileStatus> it = fs.list("reports", null, null, 0, false, false); it.hasNext(); ) {
                System.out.println("list: " + it.next().getRelativePath());
            }

            fs.delete("reports/q4.txt");
            // This succeeds only because the move left "reports/2026" empty.
            fs.rmdir("reports/2026");
            try {
                // The file is gone, so stat throws and the exception is printed instead of ending
                // the run.
                fs.stat("reports/q4.txt", false, false);
            } catch (IOException e) {
                System.out.println("after delete: " + e);
            }
        }
    }

    /**
     * Decoding consumes the chunk's buffer, so a second call on the same chunk returns an empty
     * string.
     */
    private static String text(DataChunk chunk) {
        return StandardCharsets.UTF_8.decode(chunk.getBuffer()).toString();
    }
}
