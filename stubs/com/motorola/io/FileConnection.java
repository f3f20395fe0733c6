/*
 * Stand-in for the Motorola file API (no registry serves it): only the members FileStore calls.
 * The emulator serves JSR-75 instead, so on this host Device picks that API and nothing opens this type.
 */
package com.motorola.io;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
    String[] list();

    boolean exists();

    long fileSize();

    InputStream openInputStream();

    OutputStream openOutputStream();

    OutputStream openOutputStream(long byteOffset);

    void close();

    void create();

    void delete();

    boolean isDirectory();

    void rename(String newName);

    long lastModified();
}
