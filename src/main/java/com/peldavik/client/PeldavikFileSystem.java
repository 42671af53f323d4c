/*
 * Client-side view of the cluster's file system that turns path-based calls into requests on a
 * ClusterClient. A view is built in steps. The public constructor gives a root with no volume or
 * credentials, and withCredentials derives a view that carries a user. openVolume, which needs
 * credentials, resolves a volume name to an id and derives a view bound to that volume; every
 * derived view shares its parent's service and keeps a link to the parent. Most operations check
 * for credentials, build a remote path from the volume id, base path and caller path, time the
 * call under one latency metric tagged by FsOperation, and map selected POSIX error codes to
 * java.nio or client exceptions.
 */
package com.peldavik.client;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.config.ConfigEntry;
import com.peldavik.monitoring.latency.LatencyMetric;
import com.peldavik.monitoring.latency.TraceScope;
import com.peldavik.jni.ListFlags;
import com.peldavik.jni.PosixError;
import com.peldavik.jni.UserCredentials;
import com.peldavik.jni.XattrBuilder;
import com.peldavik.jni.XattrEntry;
import com.peldavik.runtime.PermissionDeniedException;
import com.peldavik.runtime.PosixErrorException;
import com.peldavik.runtime.buffer.DataChunk;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

public class PeldavikFileSystem implements FileSystem {

  /**
   * Shared with DirectoryIterator and PeldavikOutputStream, so every operation's latency is
   * recorded under one metric, tagged by its FsOperation label.
   */
  static final LatencyMetric latencyMetric = new LatencyMetric("/java_client/operation/latency",
      "Total latency of java client operations", LatencyMetric.DEFAULT_UNIT);
    /**
     * Buffer size handed to each input and output stream this class opens. It defaults to 8 * 1024
     * * 1024 = 8,388,608 bytes.
     */
    public static final ConfigEntry maxBufferSize =
            new ConfigEntry("peldavik.jni.maxBufferSize", 8 * 1024 * 1024);

    private final ClusterClient service;
    /**
     * Read only in the root view, where close uses it to decide whether to shut the service down.
     */
    private final boolean ownsService;
    /**
     * Null only in the root view; close walks this chain up to the root.
     */
    private final PeldavikFileSystem parent;

    private final String volumeName;
    private final String volumeId;
    private final UserCredentials credentials;
    /**
     * Always starts with the separator; toRemotePath places it after the volume id.
     */
    private final String basePath;

    private static final String pathSeparator = File.separator;
    /**
     * Flags for the four combinations of following links and fetching attributes; statFlags picks
     * among them.
     */
    private static final ListFlags defaultFlags = ListFlags.newBuilder()
            .setNoFollowLinks(true)
            .setNoAttributes(true).build();
    private static final ListFlags attrFlags = ListFlags.newBuilder()
            .setNoFollowLinks(true).build();
    private static final ListFlags followFlags = ListFlags.newBuilder()
            .setNoAttributes(true).build();

    public PeldavikFileSystem(ClusterClient clusterService) {
        this.service = clusterService;
        this.parent = null;
        this.basePath = pathSeparator;
        this.volumeName = null;
        this.volumeId = null;
        this.credentials = null;
        ownsService = false;
    }

    /**
     * Volume view. It shares the parent's service and credentials, so credentials must be set
     * before openVolume. A null or empty base path means the volume root.
     */
    private PeldavikFileSystem(PeldavikFileSystem parent, String name,
                              String id, String basePath) {
        this.parent = parent;
        this.ownsService = false;
        this.volumeName = name;
        this.volumeId = id;
        service = parent.service;
        credentials = parent.credentials;
        if (Strings.isNullOrEmpty(basePath)) {
            this.basePath = pathSeparator;
        } else {
            assert basePath.startsWith(File.separator);
            this.basePath = basePath;
        }
    }

    /**
     * Credentials view. It copies the parent's volume id, name and base path, so it keeps any
     * volume binding the parent already has.
     */
    private PeldavikFileSystem(PeldavikFileSystem parent,
                              UserCredentials credentials) {
        this.parent = parent;
        this.ownsService = false;
        this.credentials = credentials;
        service = parent.service;
        volumeName = parent.volumeName;
        volumeId = parent.volumeId;
        basePath = parent.basePath;
    }

    @Override
    public FileSystem withCredentials(UserCredentials credentials) {
        checkArgument(credentials != null, "No user credentials given.");
        return new PeldavikFileSystem(this, credentials);
    }

    @Override
    public FileSystem openVolume(String name) throws IOException {
        checkArgument(!Strings.isNullOrEmpty(name), "No volume name specified.");
        checkArgument(credentials != null, "No user credentials specified.");
        try {
            // ENOENT is the only failure turned into VolumeNotFoundException; other POSIX errors
            // are rethrown as they are.
            final String opened = service.resolveVolume(credentials, name);
            assert !Strings.isNullOrEmpty(opened) : "Volume could not be resolved but ENOENT was not reported.";
            return new PeldavikFileSystem(this, name, opened, null);
        } catch (PosixErrorException e) {
            if (PosixError.POSIX_ERROR_ENOENT == e.getError()) {
                throw new VolumeNotFoundException(name);
            } else {
                throw e;
            }
        }
    }

    /**
     * Requires an opened volume. The result pairs the normalized base path with the normalized
     * path, stripped of its leading separator.
     */
    public FileStatus toLocation(String path) {
        checkState(!Strings.isNullOrEmpty(volumeId), "No volume id specified.");
        return new FileStatus(FileSystem.normalizePath(basePath),
                FileSystem.stripLeadingSeparator(FileSystem.normalizePath(path)));
    }

    public void mkdir(String path, int mode, Map<String, String> xattrs) throws IOException {
        checkArgument(!Strings.isNullOrEmpty(path), "No valid path specified.");
        checkState(credentials != null, "No user credentials specified.");
        final TraceScope span = latencyMetric.begin(FsOperation.MKDIR.toString());
        try {
            // EEXIST is not translated below and surfaces as PosixErrorException; mkdirs relies on
            // that to skip levels that already exist.
            service.createDirectory(credentials, toRemotePath(path), mode);
            // Attributes are set in a separate call after creation, so if that call fails the
            // directory still exists.
            if (xattrs != null) {
                setXattrs(path, xattrs);
            }
        } catch (PosixErrorException e) {
            if (e.getError() == PosixError.POSIX_ERROR_ENOENT) {
                throw new NoSuchFileException(path);
            } else if (e.getError() == PosixError.POSIX_ERROR_ENOTDIR) {
                throw new NotDirectoryException(path);
            }

            throw e;
        } finally {
            span.end();
        }
    }

    @Override
    public void mkdirs(String path, int mode, Map<String, String> xattrs) throws IOException {
        checkArgument(!Strings.isNullOrEmpty(path), "No valid path specified.");
        checkState(credentials != null, "No user credentials specified.");
        final TraceScope span = latencyMetric.begin(FsOperation.MKDIRS.toString());
        try {
            // A null split result means there is nothing to create, and the method returns without
            // error.
            final String[] parts = FileSystem.splitPath(path);
            if (parts == null) {
                return;
            }
            final StringBuilder b = new StringBuilder();
            boolean fileExists = false;
            // Creates each prefix in turn. For 'a/b' it calls mkdir on 'a' + separator and then on
            // 'a/b' + separator, each in its own MKDIR span nested inside this MKDIRS span.
            for (int i = 0; i < parts.length; ++i) {
                b.append(parts[i] + File.separator);
                try {
                    mkdir(b.toString(), mode, null);
                } catch (PosixErrorException e) {
                    // Only an existing final component is remembered. An EEXIST on an intermediate
                    // level is ignored, so the walk continues.
                    if (e.getError() == PosixError.POSIX_ERROR_EEXIST && i == parts.length - 1) {
                        // The full path exists already; this is reported after the xattrs are set.
                        fileExists = true;
                    } else if (e.getError() == PosixError.POSIX_ERROR_ENOTDIR) {
                        throw new NotDirectoryException(e.getMessage() + ": " + b
                                .toString());
                    } else if (e.getError() != PosixError.POSIX_ERROR_EEXIST) {
                        throw e;
                    }
                } catch (NoSuchFileException e) {
                    throw new PermissionDeniedException(path);
                }
            }

            // Attributes go on the deepest directory even when it already existed, and are set
            // before FileAlreadyExistsException is thrown.
            if (xattrs != null) {
                setXattrs(b.toString(), xattrs);
            }

            if (fileExists) {
                throw new FileAlreadyExistsException(path);
            }
        } finally {
            span.end();
        }
    }

    @Override
    public void rmdir(String path) throws IOException {
        // An empty path is allowed only when the view's base path is longer than the bare
        // separator; the base directory itself is then removed.
        checkArgument(!Strings.isNullOrEmpty(path) || basePath.length() > 1, "No valid path specified.");
        checkState(credentials != null, "No user credentials specified.");
        final TraceScope span = latencyMetric.begin(FsOperation.RMDIR.toString());
        try {
            service.removeDirectory(credentials, toRemotePath(path));
        } catch (PosixErrorException e) {
            if (e.getError() == PosixError.POSIX_ERROR_ENOENT) {
                throw new NoSuchFileException(path);
            } else if (e.getError() == PosixError.POSIX_ERROR_ENOTEMPTY) {
                throw new DirectoryNotEmptyException(path);
            } else {
                throw e;
            }
        } finally {
            span.end();
        }
    }

    @Override
    public Iterator<FileStatus> list(String path,
                                    Predicate<FileStatus> filter,
                                    String cursor, int batchLimit,
                                    boolean stat, boolean attributes) throws IOException {
        checkArgument(Strings.isNullOrEmpty(cursor) || !cursor.contains(File.separator),
                "Invalid ls cursor: " + cursor);
        checkState(credentials != null, "No user credentials specified.");

        // Used only to name the path in the error thrown below.
        final String fullPath = FileSystem.stripLeadingSeparator(basePath + (path == null ? "" : path));
        try {
            // stat resolves the directory first, without following links or fetching attributes,
            // and its result becomes the location each batch lists. volumeId serves as the
            // iterator's volume path, and the stat argument is passed to statFlags as the
            // follow-links choice.
            return new DirectoryIterator(service, volumeId, stat(path, false, false), credentials, filter,
                    cursor, batchLimit, statFlags(stat, attributes));
        } catch (PosixErrorException e) {
            // Both stat and the iterator's first fetch pass an ENOTDIR error through toIOException
            // unchanged. It therefore arrives here as a PosixErrorException and becomes an
            // IllegalArgumentException instead of an IOException.
            checkArgument(e.getError() != PosixError.POSIX_ERROR_ENOTDIR,
                    "No valid path specified.");
            throw toIOException(e, fullPath);
        }
    }

    @Override
    public FileStatus stat(String path, boolean followLinks, boolean attrs) throws IOException {
        checkState(credentials != null, "No user credentials specified.");
        // Runs before the span and the try, so a view without a volume fails with
        // IllegalStateException rather than an IOException, and leaves no span open.
        final FileStatus base = toLocation(path);
        final TraceScope span = latencyMetric.begin(FsOperation.STAT.toString());
        try {
            // withStat attaches the attributes returned by the service to the location computed
            // above.
            return base.withStat(
                    service.getAttributes(credentials, toRemotePath(path), statFlags(followLinks, attrs)));
        } catch (PosixErrorException e) {
            throw toIOException(e, base.getPath());
        } finally {
            span.end();
        }
    }

    @Override
    public void move(String source, String target) throws IOException {
        checkArgument(!Strings.isNullOrEmpty(source),
                "No valid source specified.");
        checkArgument(!Strings.isNullOrEmpty(target),
                "No valid target specified.");
        checkState(credentials != null, "No user credentials specified.");
        final TraceScope span = latencyMetric.begin(FsOperation.MOVE.toString());
        // Both paths are built before the call so that the error messages below can show them in
        // remote form.
        final ByteString sourcePath = toRemotePath(source);
        final ByteString targetPath = toRemotePath(target);
        try {
            service.rename(credentials, sourcePath, targetPath);
        } catch (PosixErrorException e) {

            if (e.getError() == PosixError.POSIX_ERROR_ENOENT) {
                // ENOENT does not say which side is missing, so the message names both paths.
                throw new NoSuchFileException(sourcePath.toStringUtf8() + " or " + targetPath.toStringUtf8());
            } else if (e.getError() == PosixError.POSIX_ERROR_ENOTDIR) {
                throw new NotDirectoryException(targetPath.toStringUtf8());
            } else {
                throw e;
            }
        } finally {
            span.end();
        }
    }

    @Override
    public FileSink openForWrite(String path, int mode, long size, int flags,
                                 long blockSize) throws IOException {
        checkArgument(flags >= 0, "Invalid opening flags.");
        checkArgument(size >= 0, "Invalid offset.");
        checkArgument(!Strings.isNullOrEmpty(path),
                "No valid file path specified.");
        checkState(credentials != null, "No user credentials specified.");
        // A flags value with bit 2 set is rejected; the open below always adds bit 1, so the file
        // is opened write-only.
        checkArgument((flags & 2) == 0, "No O_RDWR in flags");
        checkArgument((flags & 0) == 0, "No O_RDONLY in flags");

        final TraceScope span = latencyMetric.begin(FsOperation.OPEN.toString());
        final ByteString remotePath = toRemotePath(path);
        try {
            final long handle;
            // Always open write-only.
            if (blockSize > 0) {
                handle = service.openFile(credentials, remotePath, mode, flags | 1,
                        blockSize);
            } else {
                handle = service.openFile(credentials, remotePath, mode, flags | 1);
            }
            // size becomes the stream's starting write offset. The stream receives only the
            // handle, not the path.
            return new PeldavikOutputStream(credentials, service,
                    handle, maxBufferSize.getValue(),
                    size);
        } catch (PosixErrorException e) {
            throw toIOException(e, path);
        } finally {
            span.end();
        }
    }

    @Override
    public RangeReader openForRead(String path, long offset,
                                   long length) throws IOException {
        checkArgument(offset >= 0, "Invalid offset.");
        checkArgument(!Strings.isNullOrEmpty(path),
                "No valid file path specified.");
        checkState(credentials != null, "No user credentials specified.");
        final ByteString remotePath = toRemotePath(path);

        final TraceScope span = latencyMetric.begin(FsOperation.OPEN.toString());
        try {
            // The requested offset is handed to the stream rather than to the open call.
            final long handle = service.openForReading(credentials, remotePath, 0, true, false).getHandle();
            // A length of zero or less sets no end bound (Long.MAX_VALUE). Otherwise the bound is
            // offset + length; for example, offset 100 and length 50 give 150.
            return new PeldavikInputStream(credentials, service, handle, maxBufferSize.getValue(),
                    offset, length <= 0 ? Long.MAX_VALUE : offset + length);
        } catch (PosixErrorException e) {
            throw toIOException(e, path);
        } finally {
            span.end();
        }
    }

    @Override
    public void delete(String path) throws IOException {
        checkArgument(!Strings.isNullOrEmpty(path),
                "No valid file path specified.");
        checkState(credentials != null, "No user credentials specified.");
        final TraceScope span = latencyMetric.begin(FsOperation.DELETE.toString());
        try {
            // Only ENOENT and EACCES get specific exception types below.
            service.unlink(credentials, toRemotePath(path));
        } catch (PosixErrorException e) {
            throw toIOException(e, path);
        } finally {
            span.end();
        }
    }

    @Override
    public void close() {
        // A derived view closes through its parent, so every close ends at the root view, where
        // ownsService decides whether the service is shut down.
        if (parent != null) {
            parent.close();
        } else if (ownsService) {
            service.shutdown();
        }
    }

    @Override
    public DataChunk getXattr(String path, String key) throws IOException {
        checkState(credentials != null, "No user credentials specified.");
        final TraceScope span = latencyMetric.begin(FsOperation.GET_XATTR.toString());
        try {
            // Unlike most operations here, the path is not checked for null or empty before use.
            return service.getXattr(credentials, toRemotePath(path), key);
        } catch (PosixErrorException e) {
            throw toIOException(e, path);
        } finally {
            span.end();
        }
    }

    @Override
    public void setXattr(String path, String key, String value,
                         boolean createMode) throws IOException {
        final XattrBuilder xattr = XattrEntry.newBuilder()
                .setName(key);

        // The mode chosen by createMode is the only difference from the entries setXattrs builds,
        // which set no mode.
        xattr.setMode(createMode ? 2 : 1);
        // A null or empty value leaves the entry's value unset rather than setting an empty one.
        if (!Strings.isNullOrEmpty(value)) {
            xattr.setValue(ByteString.copyFromUtf8(value));
        }

        sendXattrs(toRemotePath(path), Collections.singletonList(xattr.build()));
    }

    /**
     * Sends every entry in one service call; an empty map makes no call.
     */
    public void setXattrs(String path, Map<String, String> xattrs) throws IOException {
        List<XattrEntry> jxattrs = Lists.newArrayList();
        for (Map.Entry<String, String> kv : xattrs.entrySet()) {
            XattrBuilder builder = XattrEntry.newBuilder().setName(kv.getKey());
            if (!Strings.isNullOrEmpty(kv.getValue())) {
                builder.setValue(ByteString.copyFromUtf8(kv.getValue()));
            }
            jxattrs.add(builder.build());
        }
        sendXattrs(toRemotePath(path), jxattrs);
    }

    private void sendXattrs(ByteString encodedPath, List<XattrEntry> xattrs) throws IOException {
        // Checked before the empty-list return, so a view without credentials fails even when
        // there is nothing to send.
        checkState(credentials != null, "No user credentials specified.");
        if (xattrs.isEmpty()) {
            return;
        }

        final TraceScope span = latencyMetric.begin(FsOperation.SET_XATTR.toString());
        try {
            service.setXattrs(credentials, encodedPath, xattrs);
        } catch (PosixErrorException e) {
            // The error names the remote path, with the volume id in it, not the caller's path.
            throw toIOException(e, encodedPath.toStringUtf8());
        } finally {
            span.end();
        }
    }

    /**
     * Builds the separator plus the normalized volumeId + basePath. If the caller path, normalized
     * and stripped of its leading separator, is non-empty, it appends another separator and that
     * path; an empty caller path addresses the base directory itself.
     */
    private ByteString toRemotePath(String p) {
        final String full = volumeId + basePath;
        assert basePath.startsWith(File.separator);
        final StringBuilder b = new StringBuilder(File.separator);
        b.append(FileSystem.normalizePath(full));
        final String norm = FileSystem.stripLeadingSeparator(FileSystem.normalizePath(p));
        if (!Strings.isNullOrEmpty(norm)) {
            b.append(File.separator);
            b.append(norm);
        }

        return ByteString.copyFromUtf8(b.toString());
    }

    static ListFlags statFlags(
            boolean followLinks, boolean getExtAttrs) {
        // (false, false) gives no-follow and no-attributes, and (true, true) gives the default
        // instance with neither restriction. (true, false) gives only no-attributes, and (false,
        // true) only no-follow.
        if (!followLinks && !getExtAttrs) {
            return defaultFlags;
        } else if (followLinks && getExtAttrs) {
            return ListFlags.getDefaultInstance();
        } else if (followLinks) {
            return followFlags;
        }
        assert getExtAttrs;
        return attrFlags;
    }

    /**
     * Only ENOENT and EACCES are wrapped, with the path added to the message. Every other error
     * comes back as the original exception, so callers such as list can still read its error code.
     */
    static IOException toIOException(PosixErrorException e, String path) {
        switch (e.getError()) {
            case POSIX_ERROR_ENOENT:
                return new NoSuchFileException(e.getMessage() + ": " + path);
            case POSIX_ERROR_EACCES:
                return new PermissionDeniedException(e.getMessage() + ": " + path);
            default:
                return e;
        }

    }
}
