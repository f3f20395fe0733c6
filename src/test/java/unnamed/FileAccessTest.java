/*
 * Runs one sequence of file checks against two FileAccess back ends, chosen by setting Device.mode
 * before any connection is opened. Each test first confirms the subclass that openConnection(null,
 * -1) returns for that mode. checkRules then creates, writes, reads, lists, renames and deletes a
 * file under the given root, reopening connections by path to see each effect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FileAccess on the emulator's JSR-75 roots (Device.mode 0) and in memory (mode 2): the same rules.
 */
public class FileAccessTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.startProbed();
    }

    @Test
    public void jsr75Roots() throws Exception {
        Device.mode = 0;
        assertTrue(FileAccess.openConnection(null, -1) instanceof FileConnectionAccess);
        checkRules("c/");
    }

    @Test
    public void memoryFiles() throws Exception {
        Device.mode = 2;
        assertTrue(FileAccess.openConnection(null, -1) instanceof MemoryFileAccess);
        checkRules("mem/");
    }

    /**
     * The root must appear in listRoots; dir is its absolute form, with a leading slash.
     */
    private static void checkRules(final String root) throws Exception {
        assertTrue(contains(FileAccess.openConnection(null, -1).listRoots(), root));
        final String dir = "/" + root;

        // create and write
        final FileAccess file = FileAccess.openConnection(dir + "a.txt", 3);
        // The file must not exist yet; Emulator.start gives each run a new home, so files from
        // earlier runs are not seen.
        assertFalse(file.exists());
        file.createFile();
        assertTrue(file.exists());
        assertFalse(file.isDirectory());
        final OutputStream out = file.openOutputStream();
        out.write("hello".getBytes("UTF-8"));
        out.close();
        // The size counts the bytes written once the stream is closed: 5 for "hello".
        assertEquals(5, file.fileSize());

        // read
        final InputStream in = file.openInputStream();
        final byte[] data = new byte[5];
        assertEquals(5, in.read(data));
        in.close();
        assertEquals("hello", new String(data, "UTF-8"));

        // list the folder
        final FileAccess folder = FileAccess.openConnection(dir, 3);
        assertTrue(folder.isDirectory());
        assertTrue(contains(folder.listEntries(), "a.txt"));
        // a path without its leading slash names the same file
        assertEquals(5, FileAccess.openConnection(root + "a.txt", 3).fileSize());

        // a taken name gets the first free [n] before its extension
        assertEquals("a[1].txt", FileAccess.resolveName(dir, "a.txt", false, true, null));
        assertEquals("b.txt", FileAccess.resolveName(dir, "b.txt", false, true, null));

        // rename, then delete
        file.rename("b.txt");
        // The old name must be gone and the new name must be reachable through a fresh connection.
        file.close();
        assertFalse(FileAccess.openConnection(dir + "a.txt", 3).exists());
        final FileAccess renamed = FileAccess.openConnection(dir + "b.txt", 3);
        assertTrue(renamed.exists());
        renamed.delete();
        assertFalse(renamed.exists());
        renamed.close();
        assertFalse(contains(FileAccess.openConnection(dir, 3).listEntries(), "b.txt"));
    }

    /**
     * Exact, case-sensitive match of each listed name.
     */
    private static boolean contains(final String[] names, final String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
}
