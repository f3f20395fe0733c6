package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.core.MainMidlet;

/**
 * Starts the real MIDlet headless in the test's JVM, as the README's start does, and drives it as a user does;
 * serves the tests' pages and starts the command server stand-in on 127.0.0.1.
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

    /** Starts MainMidlet with no settings and waits until its start has probed the device (Device.init). */
    static void startProbed() throws Exception {
        start();
        // launch() runs on AppService's thread; Device.init() is its first step.
        until("the device probed", () -> Device.isReady());
    }

    /** Starts the emulator's device alone, with no MIDlet: enough for Image, Graphics and Font. */
    static void device() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--logCallLocation", "false"});
    }

    /**
     * Starts MainMidlet as {@link #start} does, waits for its main screen and for the status screen of the start
     * to end (it sets statusScreenEnded when it does), and returns the main screen.
     */
    static BrowserScreen startMain(final String... properties) throws Exception {
        final MainMidlet midlet = start(properties);
        final BrowserScreen app = (BrowserScreen) waitFor(BrowserScreen.class, 20000);
        until("the status screen has ended", () -> midlet.statusScreenEnded);
        return app;
    }

    /** A condition a test waits for. */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds, 10 s at the most. */
    static void until(final String what, final Condition condition) throws Exception {
        until(what, 10000, condition);
    }

    private static void until(final String what, final long millis, final Condition condition) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not within " + millis + " ms: " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The screen shown. */
    static Displayable current() {
        return MainMidlet.instance == null ? null : MainMidlet.instance.display.getCurrent();
    }

    /** Waits until the screen shown is of the given type, and returns it. */
    static Displayable waitFor(final Class type, final long millis) throws Exception {
        until(type.getName() + " shown, not " + current(), millis, () -> type.isInstance(current()));
        return current();
    }

    /** Presses and releases each key in turn on the current screen, through the emulator's event thread. */
    static void key(final int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            // held for a while, as a finger does
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(codes[i]);
            Thread.sleep(100);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(codes[i]);
            Thread.sleep(100);
        }
    }

    /** The commands added to a screen. */
    static Vector commands(final Displayable screen) throws Exception {
        final Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector) commands.invoke(screen);
    }

    /** Presses the screen's command with that label, as its soft key or its menu does. */
    static void press(final Displayable screen, final String label) throws Exception {
        final Vector list = commands(screen);
        for (int i = 0; i < list.size(); i++) {
            if (label.equals(((Command) list.elementAt(i)).getLabel())) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) list.elementAt(i), screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Dismisses the messages shown, as the user's Done does, each until it is gone. */
    static void dismiss() throws Exception {
        for (int i = 0; i < 5 && current() instanceof Alert; i++) {
            final Displayable alert = current();
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
            until("the message is gone", () -> current() != alert);
        }
    }

    /** Dismisses the messages shown and waits for the main screen. */
    static BrowserScreen backToMain() throws Exception {
        dismiss();
        return (BrowserScreen) waitFor(BrowserScreen.class, 10000);
    }

    /** Opens url in the current window (mode 0 as a followed link, 1 as the URL box) and waits for it. */
    static Page open(final String url, final int mode) throws Exception {
        MainMidlet.mainScreen.openUrlWithMode(url, mode);
        return waitPage(url);
    }

    /** Waits until the current window shows a loaded page at url, and returns it. */
    static Page waitPage(final String url) throws Exception {
        final BrowserScreen app = MainMidlet.mainScreen;
        until("a page at " + url, () -> app.currentItem().activeTask == null
                && app.currentItem().activeEntry() != null && url.equals(app.currentItem().activeEntry().url));
        return app.currentItem().activeEntry();
    }

    /** A record a test looks for. */
    interface Match {
        boolean is(byte[] record) throws Exception;
    }

    /** Moves the focus down (the down key) until the focused record of page matches, and returns it. */
    static byte[] focus(final Page page, final String what, final Match match) throws Exception {
        for (int i = 0; i < 30; i++) {
            final byte[] r = page.getFocusRecord();
            if (r != null && match.is(r)) {
                return r;
            }
            key(-2);
        }
        throw new AssertionError("no " + what + " focused");
    }

    /** Moves the focus down to the link whose target starts with href. */
    static void focusLink(final Page page, final String href) throws Exception {
        focus(page, "link to " + href, r -> r[0] == 14 && LayoutNode.toText(r, Page.SCHEMA_LINK, 0).startsWith(href));
    }

    /** The records of a page, nodes walked depth first. */
    static Vector records(final Page page) {
        final Vector all = new Vector();
        records(page.rootNode, all);
        return all;
    }

    private static void records(final LayoutNode node, final Vector out) {
        for (int i = 0; i < node.childCount; i++) {
            final Object child = node.children[i];
            if (child instanceof LayoutNode) {
                records((LayoutNode) child, out);
            } else {
                out.addElement(child);
            }
        }
    }

    /** The texts of a page in order, each followed by '|'; with links, each link's target too, as "<target>|". */
    static String text(final Page page, final boolean links) {
        final Vector all = records(page);
        final StringBuffer b = new StringBuffer();
        for (int i = 0; i < all.size(); i++) {
            final byte[] r = (byte[]) all.elementAt(i);
            if (r[0] == 0) {
                b.append(LayoutNode.resolveCharArray(r, page)).append('|');
            } else if (r[0] == 14 && links) {
                b.append('<').append(LayoutNode.toText(r, Page.SCHEMA_LINK, 0)).append(">|");
            }
        }
        return b.toString();
    }

    /** Serves handler on 127.0.0.1 at a free port (a thread per request), and returns its base URL. */
    static String serve(final HttpHandler handler) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers an exchange with status 200, a Content-Type and a body. */
    static void answer(final HttpExchange x, final String type, final byte[] body) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(200, body.length);
        final OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Starts the command server stand-in on a free port of 127.0.0.1, and returns its address. */
    static String commandServer() throws IOException {
        // a free port: the whole suite may run beside other runs
        final ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final String port = String.valueOf(probe.getLocalPort());
        probe.close();
        commandserver.CommandServer.main(new String[] {port});
        return "http://127.0.0.1:" + port;
    }

    /** All bytes of a stream. */
    static byte[] read(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) != -1;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /** The pixels of the emulator's screen once painting has settled: the same in two looks in a row. */
    static int[] screen() throws Exception {
        final int[][] seen = new int[1][];
        until("the screen settles", () -> {
            final BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext()
                    .getDisplayComponent().getDisplayImage()).getImage();
            final int[] now = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            final boolean same = Arrays.equals(seen[0], now);
            seen[0] = now;
            return same;
        });
        return seen[0];
    }

    /** A black PNG of that size. */
    static byte[] png(final int width, final int height) throws IOException {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }
}
