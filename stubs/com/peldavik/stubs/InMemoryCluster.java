/*
 * Serves ClusterClient calls from a tree of nodes. Each path is split on '/' and walked from one
 * hidden root whose children are the volume roots, keyed by the random id that createVolume
 * returns. A caller must therefore resolve a volume name to its id and put that id first in every
 * path. File ids and open handles come from one shared counter. A handle maps to its node and
 * access mode until closeFile removes it, and shutdown drops all handles.
 */
package com.peldavik.stubs;

import com.google.common.base.Splitter;
import com.google.protobuf.ByteString;
import com.peldavik.client.ClusterClient;
import com.peldavik.jni.DirEntry;
import com.peldavik.jni.ErrorStatus;
import com.peldavik.jni.FileAttributes;
import com.peldavik.jni.ListFlags;
import com.peldavik.jni.ListResponse;
import com.peldavik.jni.OpenResponse;
import com.peldavik.jni.PosixError;
import com.peldavik.jni.UserCredentials;
import com.peldavik.jni.XattrEntry;
import com.peldavik.runtime.PosixErrorException;
import com.peldavik.runtime.buffer.DataChunk;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import static com.peldavik.jni.PosixError.*;

/**
 * Stands in for the storage cluster, which cannot run here: an in-memory file server for the
 * example and the tests. It keeps a tree of directories and files per volume, with owners, modes,
 * file ids, contents and xattrs, and fails as a POSIX file server does. It has no links, segments
 * or mount points, and no copies to repair.
 */
public class InMemoryCluster implements ClusterClient {

    private static final int S_IFDIR = 040000;
    private static final int S_IFREG = 0100000;
    private static final int O_ACCMODE = 3;
    private static final int O_RDONLY = 0;
    private static final int O_WRONLY = 1;
    private static final int O_CREAT = 0100;
    private static final int O_EXCL = 0200;
    private static final int O_TRUNC = 01000;
    private static final int READ = 4;
    private static final int WRITE = 2;

    private static final class Node {
        final long fileId;
        final int mode;
        final String owner;
        /** Null for a file. */
        final TreeMap<String, Node> children;
        final Map<String, ByteString> xattrs = new TreeMap<>();
        byte[] data = new byte[0];

        Node(long fileId, int mode, String owner) {
            this.fileId = fileId;
            this.mode = mode;
            this.owner = owner;
            this.children = (mode & S_IFDIR) != 0 ? new TreeMap<>() : null;
        }
    }

    private static final class OpenFile {
        final Node node;
        final int access;

        OpenFile(Node node, int access) {
            this.node = node;
            this.access = access;
        }
    }

    /** Holds the volume roots by id, so "/<volumeId>/..." resolves like any other path. */
    private final Node volumes = new Node(1, S_IFDIR | 0755, "root");
    /** Volume ids by tenant and name. */
    private final Map<String, String> volumeIds = new HashMap<>();
    private final Map<Long, OpenFile> handles = new HashMap<>();
    /** The next file id or handle. */
    private long nextId = 2;

    /** Creates a volume of the tenant that every user may write to, and returns its id. */
    public synchronized String createVolume(String tenant, String name) {
        final String id = UUID.randomUUID().toString();
        volumes.children.put(id, new Node(nextId++, S_IFDIR | 0777, "root"));
        volumeIds.put(tenant + "/" + name, id);
        return id;
    }

    @Override
    public synchronized String resolveVolume(UserCredentials credentials, String name) throws PosixErrorException {
        final String id = volumeIds.get(credentials.getTenant() + "/" + name);
        if (id == null) {
            throw error(POSIX_ERROR_ENOENT, name);
        }
        return id;
    }

    @Override
    public synchronized void createDirectory(UserCredentials credentials, ByteString path, int mode)
            throws PosixErrorException {
        create(credentials, path, S_IFDIR | mode & 07777);
    }

    @Override
    public synchronized void removeDirectory(UserCredentials credentials, ByteString path)
            throws PosixErrorException {
        remove(credentials, path, true);
    }

    @Override
    public synchronized FileAttributes getAttributes(UserCredentials credentials, ByteString path, ListFlags flags)
            throws PosixErrorException {
        return attributes(find(path, parts(path)), flags);
    }

    @Override
    public synchronized void rename(UserCredentials credentials, ByteString source, ByteString target)
            throws PosixErrorException {
        final List<String> from = parts(source);
        final List<String> to = parts(target);
        final Node fromDir = parent(source, from);
        final Node toDir = parent(target, to);
        final Node node = child(source, fromDir, from);
        final Node replaced = toDir.children.get(last(to));
        if (replaced != null && replaced != node) {
            if (replaced.children == null && node.children != null) {
                throw error(POSIX_ERROR_ENOTDIR, target);
            } else if (replaced.children != null && node.children == null) {
                throw error(POSIX_ERROR_EISDIR, target);
            } else if (replaced.children != null && !replaced.children.isEmpty()) {
                throw error(POSIX_ERROR_ENOTEMPTY, target);
            }
        }
        check(credentials, fromDir, WRITE, source);
        check(credentials, toDir, WRITE, target);
        fromDir.children.remove(last(from));
        toDir.children.put(last(to), node);
    }

    @Override
    public synchronized long openFile(UserCredentials credentials, ByteString path, int mode, int flags)
            throws PosixErrorException {
        final List<String> parts = parts(path);
        Node node = parent(path, parts).children.get(last(parts));
        final int access = flags & O_ACCMODE;
        if (node == null) {
            if ((flags & O_CREAT) == 0) {
                throw error(POSIX_ERROR_ENOENT, path);
            }
            node = create(credentials, path, S_IFREG | mode & 07777);
        } else if ((flags & (O_CREAT | O_EXCL)) == (O_CREAT | O_EXCL)) {
            throw error(POSIX_ERROR_EEXIST, path);
        } else if (node.children != null) {
            throw error(POSIX_ERROR_EISDIR, path);
        } else {
            check(credentials, node, access == O_RDONLY ? READ : access == O_WRONLY ? WRITE : READ | WRITE, path);
            if ((flags & O_TRUNC) != 0) {
                node.data = new byte[0];
            }
        }
        handles.put(nextId, new OpenFile(node, access));
        return nextId++;
    }

    @Override
    public long openFile(UserCredentials credentials, ByteString path, int mode, int flags, long blockSize)
            throws PosixErrorException {
        return openFile(credentials, path, mode, flags);
    }

    /** Reads carry their own offsets, and the single in-memory copy needs no repair or size check. */
    @Override
    public OpenResponse openForReading(UserCredentials credentials, ByteString path, long offset,
                                       boolean repairIfNeeded, boolean validateSize) throws PosixErrorException {
        return new OpenResponse(openFile(credentials, path, 0, O_RDONLY));
    }

    @Override
    public synchronized void unlink(UserCredentials credentials, ByteString path) throws PosixErrorException {
        remove(credentials, path, false);
    }

    @Override
    public synchronized DataChunk getXattr(UserCredentials credentials, ByteString path, String key)
            throws PosixErrorException {
        final ByteString value = find(path, parts(path)).xattrs.get(key);
        if (value == null) {
            throw error(POSIX_ERROR_ENODATA, key);
        }
        return new DataChunk(value.asReadOnlyByteBuffer());
    }

    /** Mode 2 creates only; an entry without a value stores an empty one. */
    @Override
    public synchronized void setXattrs(UserCredentials credentials, ByteString path, List<XattrEntry> xattrs)
            throws PosixErrorException {
        final Node node = find(path, parts(path));
        for (XattrEntry xattr : xattrs) {
            if (xattr.getMode() == 2 && node.xattrs.containsKey(xattr.getName())) {
                throw error(POSIX_ERROR_EEXIST, xattr.getName());
            }
            node.xattrs.put(xattr.getName(), xattr.hasValue() ? xattr.getValue() : ByteString.EMPTY);
        }
    }

    /** Children come by name; the cursor is the last name returned while more remain. */
    @Override
    public synchronized ListResponse readDirectory(UserCredentials credentials, ByteString path, byte[] cursor,
                                                   int batchSize, ListFlags flags, boolean dotEntries)
            throws PosixErrorException {
        final List<String> parts = parts(path);
        final Node dir = find(path, parts);
        if (dir.children == null) {
            throw error(POSIX_ERROR_ENOTDIR, path);
        }
        check(credentials, dir, READ, path);
        final boolean first = cursor == null || cursor.length == 0;
        final List<DirEntry> entries = new ArrayList<>();
        if (first && dotEntries) {
            entries.add(entry(".", dir, flags));
            entries.add(entry("..", parts.isEmpty() ? dir : parent(path, parts), flags));
        }
        final Iterator<Map.Entry<String, Node>> children = (first ? dir.children
                : dir.children.tailMap(new String(cursor, StandardCharsets.UTF_8), false)).entrySet().iterator();
        while (entries.size() < batchSize && children.hasNext()) {
            final Map.Entry<String, Node> child = children.next();
            entries.add(entry(child.getKey(), child.getValue(), flags));
        }
        return new ListResponse(entries,
                children.hasNext() ? entries.get(entries.size() - 1).getName() : ByteString.EMPTY);
    }

    @Override
    public synchronized void write(long handle, long offset, ByteBuffer data) throws PosixErrorException {
        final Node node = open(handle, O_RDONLY).node;
        final int end = Math.toIntExact(offset + data.remaining());
        if (end > node.data.length) {
            node.data = Arrays.copyOf(node.data, end);
        }
        data.get(node.data, (int) offset, data.remaining());
    }

    @Override
    public synchronized int read(long handle, long offset, ByteBuffer buffer) throws PosixErrorException {
        final Node node = open(handle, O_WRONLY).node;
        if (offset >= node.data.length) {
            return -1;
        }
        final int read = (int) Math.min(buffer.remaining(), node.data.length - offset);
        buffer.put(node.data, (int) offset, read);
        return read;
    }

    @Override
    public synchronized void closeFile(UserCredentials credentials, long handle) throws PosixErrorException {
        if (handles.remove(handle) == null) {
            throw error(POSIX_ERROR_EBADF, "handle " + handle);
        }
    }

    @Override
    public synchronized void shutdown() {
        handles.clear();
    }

    private Node create(UserCredentials credentials, ByteString path, int mode) throws PosixErrorException {
        final List<String> parts = parts(path);
        final Node dir = parent(path, parts);
        if (dir.children.containsKey(last(parts))) {
            throw error(POSIX_ERROR_EEXIST, path);
        }
        check(credentials, dir, WRITE, path);
        final Node node = new Node(nextId++, mode, credentials.getUserName());
        dir.children.put(last(parts), node);
        return node;
    }

    private void remove(UserCredentials credentials, ByteString path, boolean directory) throws PosixErrorException {
        final List<String> parts = parts(path);
        final Node dir = parent(path, parts);
        final Node node = child(path, dir, parts);
        if (directory && node.children == null) {
            throw error(POSIX_ERROR_ENOTDIR, path);
        } else if (!directory && node.children != null) {
            throw error(POSIX_ERROR_EISDIR, path);
        } else if (directory && !node.children.isEmpty()) {
            throw error(POSIX_ERROR_ENOTEMPTY, path);
        }
        check(credentials, dir, WRITE, path);
        dir.children.remove(last(parts));
    }

    /** A handle that is open, and not only for the forbidden access. */
    private OpenFile open(long handle, int forbidden) throws PosixErrorException {
        final OpenFile file = handles.get(handle);
        if (file == null || file.access == forbidden) {
            throw error(POSIX_ERROR_EBADF, "handle " + handle);
        }
        return file;
    }

    private static List<String> parts(ByteString path) {
        return Splitter.on('/').omitEmptyStrings().splitToList(path.toStringUtf8());
    }

    private static String last(List<String> parts) {
        return parts.get(parts.size() - 1);
    }

    private Node find(Object path, List<String> parts) throws PosixErrorException {
        Node node = volumes;
        for (String part : parts) {
            if (node.children == null) {
                throw error(POSIX_ERROR_ENOTDIR, path);
            }
            node = node.children.get(part);
            if (node == null) {
                throw error(POSIX_ERROR_ENOENT, path);
            }
        }
        return node;
    }

    /** The directory that holds the last component. */
    private Node parent(Object path, List<String> parts) throws PosixErrorException {
        final Node dir = find(path, parts.subList(0, parts.size() - 1));
        if (dir.children == null) {
            throw error(POSIX_ERROR_ENOTDIR, path);
        }
        return dir;
    }

    private static Node child(Object path, Node dir, List<String> parts) throws PosixErrorException {
        final Node node = dir.children.get(last(parts));
        if (node == null) {
            throw error(POSIX_ERROR_ENOENT, path);
        }
        return node;
    }

    /** The owner's mode bits apply to the owner, the other bits to everyone else. */
    private static void check(UserCredentials credentials, Node node, int wanted, Object path)
            throws PosixErrorException {
        final int granted = credentials.getUserName().equals(node.owner) ? node.mode >> 6 : node.mode;
        if ((granted & wanted) != wanted) {
            throw error(POSIX_ERROR_EACCES, path);
        }
    }

    private static FileAttributes attributes(Node node, ListFlags flags) {
        return new FileAttributes(node.fileId, node.mode, node.data.length, node.owner,
                flags.getNoAttributes() ? Collections.emptyMap() : new TreeMap<>(node.xattrs));
    }

    private static DirEntry entry(String name, Node node, ListFlags flags) {
        return new DirEntry(ByteString.copyFromUtf8(name), attributes(node, flags), false, false, false);
    }

    private static PosixErrorException error(PosixError error, Object path) {
        final String what = path instanceof ByteString ? ((ByteString) path).toStringUtf8() : String.valueOf(path);
        return new PosixErrorException(new ErrorStatus("ERRNO", error, what, "in-memory cluster"));
    }
}
