package unnamed;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

import app.core.MainMidlet;

/**
 * Starts the real MIDlet headless in the test's JVM, as the README's start does, and drives it as a user does.
 * The emulator's state is static: one start per JVM (Surefire forks a JVM per test class).
 */
final class Emulator {
    /** The emulator's home: RMS stores and the JSR-75 roots c/ and e/ live under it. */
    static File home;

    private Emulator() {
    }

    /** Starts MainMidlet with the given application properties ("key: value" lines of a descriptor). */
    static MainMidlet start(final String... properties) throws Exception {
        home = new File("target/mehome-" + System.nanoTime()).getAbsoluteFile();
        new File(home, ".microemulator/filesystem/c").mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        System.setProperty("user.home", home.getPath());
        final File jad = new File(home, "app.jad");
        final FileOutputStream out = new FileOutputStream(jad);
        try {
            out.write("MIDlet-1: app, , app.core.MainMidlet\nMIDlet-Name: app\n".getBytes("UTF-8"));
            for (int i = 0; i < properties.length; i++) {
                out.write((properties[i] + "\n").getBytes("UTF-8"));
            }
        } finally {
            out.close();
        }
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", "--logCallLocation", "false", "--propertiesjad", jad.getPath(),
                "app.core.MainMidlet"});
        return MainMidlet.instance;
    }

    /** Starts the emulator's device alone, with no MIDlet: enough for Image, Graphics and Font. */
    static void device() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--logCallLocation", "false"});
    }

    /** Waits until the screen shown is of the given type, and returns it. */
    static Displayable waitFor(final Class type, final long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            final Displayable current = MainMidlet.instance == null ? null : MainMidlet.instance.display.getCurrent();
            if (type.isInstance(current)) {
                return current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " shown within " + millis + " ms");
    }

    /** Presses and releases a key on the current screen, through the emulator's event thread. */
    static void key(final int code) throws InterruptedException {
        // held for a while, as a finger does
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(100);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(100);
    }
}
