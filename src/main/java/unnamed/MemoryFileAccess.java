package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * FileAccess for devices without a file API (Device.mode 2): files live in a table keyed by their
 * URL for as long as the application runs, under the single root ROOT.
 */
public final class MemoryFileAccess extends FileAccess {
    private static final String ROOT = "mem/";

    // URL -> ExposedByteArrayStream holding the file's bytes
    private static final Hashtable files = new Hashtable();

    private String url;

    public MemoryFileAccess() {
    }

    public MemoryFileAccess(final String url, final int mode) {
        this.url = url;
    }

    public final boolean isUnopened() {
        return this.url == null;
    }

    /**
     * The direct children of this directory; a deeper file shows its first folder, e.g. "sub/".
     */
    public final String[] listEntries() throws IOException {
        if (!this.isDirectory()) {
            throw new IOException(this.url);
        }
        final Vector names = new Vector();
        for (final Enumeration e = files.keys(); e.hasMoreElements();) {
            final String key = (String) e.nextElement();
            if (key.startsWith(this.url)) {
                final int slash = key.indexOf('/', this.url.length());
                final String name = key.substring(this.url.length(), slash == -1 ? key.length() : slash + 1);
                if (!names.contains(name)) {
                    names.addElement(name);
                }
            }
        }
        return toArray(names.elements());
    }

    public final boolean exists() {
        return files.containsKey(this.url) || this.isDirectory();
    }

    public final long fileSize() {
        final ExposedByteArrayStream data = (ExposedByteArrayStream) files.get(this.url);
        return data == null ? -1 : data.size();
    }

    public final InputStream openInputStream() throws IOException {
        final ExposedByteArrayStream data = (ExposedByteArrayStream) files.get(this.url);
        if (data == null) {
            throw new IOException(this.url);
        }
        return new ByteArrayInputStream(data.getBuffer(), 0, data.size());
    }

    public final OutputStream openOutputStream() throws IOException {
        return this.openOutputStreamAt(0);
    }

    /**
     * Keeps the first byteOffset bytes and writes after them straight into the stored file.
     */
    public final OutputStream openOutputStreamAt(final long byteOffset) throws IOException {
        final ExposedByteArrayStream data = (ExposedByteArrayStream) files.get(this.url);
        if (data == null) {
            throw new IOException(this.url);
        }
        final byte[] head = data.toByteArray();
        data.reset();
        data.write(head, 0, (int) Math.min(byteOffset, head.length));
        return data;
    }

    public final void close() {
        // Nothing to release: the file stays in the table.
    }

    public final void createFile() throws IOException {
        if (this.exists()) {
            throw new IOException(this.url);
        }
        files.put(this.url, new ExposedByteArrayStream());
    }

    public final void delete() throws IOException {
        if (files.remove(this.url) == null) {
            throw new IOException(this.url);
        }
    }

    /**
     * A directory is the root or a folder that holds a file.
     */
    public final boolean isDirectory() {
        if (!this.url.endsWith("/")) {
            return false;
        }
        if (this.url.endsWith("//" + ROOT)) {
            return true;
        }
        for (final Enumeration e = files.keys(); e.hasMoreElements();) {
            if (((String) e.nextElement()).startsWith(this.url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renames within the same folder, like JSR-75, and this access then refers to the new name.
     */
    public final void rename(final String newName) throws IOException {
        final String target = this.url.substring(0, this.url.lastIndexOf('/') + 1) + newName;
        final Object data = files.get(this.url);
        if (data == null || files.containsKey(target)) {
            throw new IOException(newName);
        }
        files.remove(this.url);
        files.put(target, data);
        this.url = target;
    }

    public final String[] listRoots() {
        return new String[] {ROOT};
    }

    /** Files in memory keep no time: 0, as for a time that is not known. */
    public final long lastModified() {
        return 0;
    }
}
