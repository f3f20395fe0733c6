/*
 * Wraps one file connection, opened from a URL and access mode, and passes queries, stream
 * opening, creation, deletion and renaming straight to it. Listings from the connection and from
 * the root registry both go through stripPaths, which cuts each entry down to its last path
 * segment. If the open fails, the connection stays null. Every method except isUnopened and
 * listRoots uses the connection, so those calls need a successful open.
 */
package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public final class FileStore extends FileAccess {
    private FileConnection connection;

    /**
     * Leaves the connection null, so isUnopened reports true and of the connection-free methods
     * only listRoots is usable.
     */
    public FileStore() {
    }

    public FileStore(final String url, final int mode) {
        if (this.isUnopened()) {
            try {
                this.connection = (FileConnection) Connector.open(url, mode);
            } catch (final IOException e) {
                // Left unopened: isUnopened() stays true and the first use fails.
            }
        }
    }

    public final boolean isUnopened() {
        return this.connection == null;
    }

    public final String[] listEntries() {
        return stripPaths(this.connection.list());
    }

    public final boolean exists() {
        return this.connection.exists();
    }

    public final long fileSize() {
        return this.connection.fileSize();
    }

    public final InputStream openInputStream() {
        return this.connection.openInputStream();
    }

    public final OutputStream openOutputStream() {
        return this.connection.openOutputStream();
    }

    /**
     * Writing starts at byteOffset within the file, not at its beginning.
     */
    public final OutputStream openOutputStreamAt(final long byteOffset) {
        return this.connection.openOutputStream(byteOffset);
    }

    public final void close() {
        this.connection.close();
    }

    public final void createFile() {
        this.connection.create();
    }

    public final void delete() {
        this.connection.delete();
    }

    public final boolean isDirectory() {
        return this.connection.isDirectory();
    }

    public final void rename(final String newName) {
        this.connection.rename(newName);
    }

    /**
     * Uses the static registry rather than the connection, so it works even when nothing was
     * opened.
     */
    public final String[] listRoots() {
        return stripPaths(FileSystemRegistry.listRoots());
    }

    public final long lastModified() {
        return this.connection.lastModified();
    }

    /**
     * Rewrites the array in place and returns that same array; a trailing slash, which marks a
     * directory, is kept on the shortened name. For "/a/b/" the slash is dropped to give "/a/b",
     * the backward scan stops at the '/' before "b", and the result is "b/". "c.txt" has no slash,
     * so j runs to -1 and the whole string is kept. "/" becomes "" and then "/" again.
     */
    private static final String[] stripPaths(final String[] paths) {
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            final boolean noTrailingSlash = !path.endsWith("/");
            if (!noTrailingSlash) {
                path = path.substring(0, path.length() - 1);
            }
            int j = path.length() - 1;
            String entry;
            while (true) {
                if (j < 0) {
                    entry = path;
                    break;
                }
                if (path.charAt(j) == '/') {
                    entry = path.substring(j + 1, path.length());
                    break;
                }
                --j;
            }
            String name = entry;
            if (!noTrailingSlash) {
                name += '/';
            }
            paths[i] = name;
        }
        return paths;
    }
}
