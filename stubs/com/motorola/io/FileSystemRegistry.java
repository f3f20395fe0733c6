/*
 * Stand-in for the Motorola file-system registry (no registry serves it): listRoots hands on to JSR-75's.
 */
package com.motorola.io;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
    public static String[] listRoots() {
        final Vector roots = new Vector();
        for (final Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            roots.addElement(e.nextElement());
        }
        final String[] result = new String[roots.size()];
        roots.copyInto(result);
        return result;
    }
}
