package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * FileAccess over the JSR-75 FileConnection (Device.mode 0).
 */
public final class FileConnectionAccess extends FileAccess {
    private FileConnection connection;

    public FileConnectionAccess() {
    }

    public FileConnectionAccess(final String url, final int mode) {
        try {
            this.connection = (FileConnection) Connector.open(url, mode);
        } catch (final IOException e) {
            // Left unopened: isUnopened() stays true, so callers skip close() and the first use fails.
        }
    }

    public final boolean isUnopened() {
        return this.connection == null;
    }

    public final String[] listEntries() throws IOException {
        return toArray(this.connection.list());
    }

    public final boolean exists() {
        return this.connection.exists();
    }

    public final long fileSize() throws IOException {
        return this.connection.fileSize();
    }

    public final InputStream openInputStream() throws IOException {
        return this.connection.openInputStream();
    }

    public final OutputStream openOutputStream() throws IOException {
        return this.connection.openOutputStream();
    }

    public final OutputStream openOutputStreamAt(final long byteOffset) throws IOException {
        return this.connection.openOutputStream(byteOffset);
    }

    public final void close() throws IOException {
        this.connection.close();
    }

    public final void createFile() throws IOException {
        this.connection.create();
    }

    public final void delete() throws IOException {
        this.connection.delete();
    }

    public final boolean isDirectory() {
        return this.connection.isDirectory();
    }

    public final void rename(final String newName) throws IOException {
        final String url = this.connection.getURL();
        this.connection.rename(newName);
        // The emulator's connection goes on naming the old file after a rename (exists() false, a write
        // re-creates it): go on with a connection at the new name, as the JSR-75 connection does.
        this.connection.close();
        this.connection = (FileConnection) Connector.open(url.substring(0, url.lastIndexOf('/') + 1) + newName, Connector.READ_WRITE);
    }

    public final String[] listRoots() {
        return toArray(FileSystemRegistry.listRoots());
    }

    public final long lastModified() {
        return this.connection.lastModified();
    }
}
