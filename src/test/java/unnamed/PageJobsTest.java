package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The page jobs as a user reaches them, against pages served here: a typed address, links and
 * forms, back and forward, reload and stop, and the page rendered again from what it keeps.
 */
public class PageJobsTest {
    private static final String PAGE_A = "<html><head><title>A</title></head><body><p>Page A <a href=\"b.html\">to b</a></p>"
            + "<img src=\"i.png\" alt=\"pic\">"
            + "<form action=\"/get\" method=\"get\"><input type=\"text\" name=\"q\" value=\"v\">"
            + "<input type=\"checkbox\" name=\"c\" value=\"on\" checked>"
            + "<select name=\"s\"><option value=\"1\">one</option><option value=\"2\" selected>two</option></select>"
            + "<input type=\"submit\" name=\"go\" value=\"Go\"></form>"
            + "<form action=\"/post\" method=\"post\"><input type=\"text\" name=\"t\" value=\"x y\">"
            + "<input type=\"submit\" value=\"Send\"></form></body></html>";

    private static String base;
    private static BrowserScreen app;
    /** Every request the server got: "METHOD path?query body". */
    private static final Vector requests = new Vector();
    /** Lets /slow answer. */
    private static final Semaphore slow = new Semaphore(0);

    @BeforeClass
    public static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                String path = x.getRequestURI().getPath();
                String query = x.getRequestURI().getRawQuery();
                String body = new String(read(x.getRequestBody()), "UTF-8");
                requests.addElement(x.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                        + (body.length() > 0 ? " " + body : ""));
                String type = "text/html; charset=utf-8";
                byte[] out;
                if (path.equals("/a.html")) {
                    out = PAGE_A.getBytes("UTF-8");
                } else if (path.equals("/i.png")) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
                    out = png.toByteArray();
                    type = "image/png";
                } else {
                    if (path.equals("/slow")) {
                        try {
                            slow.tryAcquire(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                        }
                    }
                    out = ("<html><head><title>" + path + "</title></head><body><p>at " + path + "</p></body></html>")
                            .getBytes("UTF-8");
                }
                x.getResponseHeaders().add("Content-Type", type);
                x.sendResponseHeaders(200, out.length);
                OutputStream o = x.getResponseBody();
                o.write(out);
                o.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Emulator.start("proxy: " + base);
        app = (BrowserScreen) Emulator.waitFor(BrowserScreen.class, 20000);
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = in.read(b)) != -1) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /** Waits until the window shows a loaded page at url. */
    private static Page waitPage(String url) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Window w = app.currentItem();
            Page page = w.activeEntry();
            if (w.activeTask == null && page != null && url.equals(page.url)) {
                return page;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no page at " + url + ", shown: " + app.currentItem().activeEntry().url);
    }

    /** Opens a page as a typed address does, and waits for its image. */
    private static Page open(String path) throws Exception {
        app.openUrl(base + path);
        Page page = waitPage(base + path);
        for (int i = 0; i < 200 && page.pendingImages.size() > 0 && page.pendingImages.elementAt(0) != null; i++) {
            Thread.sleep(20);
        }
        return page;
    }

    /** Moves the focus down (the down key) to the next record of the given type. */
    private static byte[] focusOn(int type) throws Exception {
        Page page = app.currentItem().activeEntry();
        for (int i = 0; i < 20; i++) {
            Emulator.key(-2);
            byte[] r = page.getRawData();
            if (r != null && r[0] == type) {
                return r;
            }
        }
        throw new AssertionError("no element of type " + type);
    }

    /** Presses the screen's command with that label, as its soft key does. */
    private static void command(Displayable screen, String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    private static String last() {
        return (String) requests.lastElement();
    }

    @Test
    public void aTypedAddressOpens() throws Exception {
        // the start page's address box, then Go
        Emulator.key(48);
        waitPage("ext:lp:lp_navi");
        focusOn(52);
        Emulator.key(-5);
        TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
        box.setString(" " + base + "/b.html ");
        command(box, Strings.get(22));
        assertEquals("/b.html", waitPage(base + "/b.html").getTitle());
        assertEquals("GET /b.html", last());

        // an address without a scheme is taken as http
        app.navigateTo((byte) 2);
        box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
        box.setString(base.substring("http://".length()) + "/c.html");
        command(box, Strings.get(22));
        assertEquals("/c.html", waitPage(base + "/c.html").getTitle());
    }

    @Test
    public void linksAndFormsAreFollowedAndSent() throws Exception {
        Page a = open("/a.html");
        focusOn(14);
        Emulator.key(-5);
        waitPage(base + "/b.html");
        assertEquals("GET /b.html", last());

        // a text field, a box ticked off, another option chosen, then the form's button
        a = open("/a.html");
        byte[] field = focusOn(7);
        Emulator.key(-5);
        TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
        assertEquals("v", box.getString());
        box.setString("new text");
        command(box, Strings.get(22));
        Emulator.waitFor(BrowserScreen.class, 5000);
        assertEquals("new text", new String((char[]) a.text.get(field)));
        focusOn(4);
        Emulator.key(-5);
        byte[] select = focusOn(9);
        Emulator.key(-5);
        // the list of options shows in a window of its own, laid out in view
        Page list = app.currentItem().activeEntry();
        assertNotSame(a, list);
        for (int i = 0; i < 100 && list.viewHeight == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, list.layoutState());
        Emulator.key(-1);
        Emulator.key(-5);
        assertSame(a, app.currentItem().activeEntry());
        assertEquals(0, ((char[]) a.text.get(select))[0]);
        // the box shows the option chosen
        assertEquals("one", TextStore.getText(a.text, a.wrap(select), select));
        focusOn(13);
        Emulator.key(-5);
        waitPage(base + "/get?q=new+text&s=1&go=Go");
        assertEquals("GET /get?q=new+text&s=1&go=Go", last());

        // a POST form
        open("/a.html");
        focusOn(13);
        focusOn(13);
        Emulator.key(-5);
        waitPage(base + "/post");
        assertEquals("POST /post t=x+y", last());
    }

    @Test
    public void backAndForwardWalkTheHistory() throws Exception {
        Page a = open("/a.html");
        focusOn(14);
        Emulator.key(-5);
        Page b = waitPage(base + "/b.html");
        int n = requests.size();
        Emulator.key(55);
        assertSame(a, waitPage(base + "/a.html"));
        Emulator.key(57);
        assertSame(b, waitPage(base + "/b.html"));
        // the pages were kept: nothing was fetched
        assertEquals(n, requests.size());
    }

    @Test
    public void reloadFetchesAgainAndStopCancels() throws Exception {
        Page a = open("/a.html");
        int n = requests.size();
        Emulator.key(42);
        long end = System.currentTimeMillis() + 5000;
        while (requests.size() == n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("GET /a.html", requests.elementAt(n));
        a = waitPage(base + "/a.html");

        // the right soft key stops a load that hangs; the page shown stays
        Window w = app.currentItem();
        app.openUrl(base + "/slow");
        end = System.currentTimeMillis() + 5000;
        while (w.state != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        PageLoader loader = w.activeTask;
        assertNotNull(loader);
        Emulator.key(-7);
        loader.join(5000);
        slow.release();
        assertEquals(null, w.activeTask);
        assertEquals(0, w.state);
        assertSame(a, w.activeEntry());
    }

    @Test
    public void forwardAtTheEndRendersThePageAgainFromWhatItKeeps() throws Exception {
        Page a = open("/a.html");
        byte[] image = (byte[]) a.imageData.elementAt(0);
        assertNotNull(image);
        LayoutNode before = a.rootNode;
        int n = requests.size();
        // nothing to go forward to: the page is rendered again, with no request
        Emulator.key(57);
        assertNotSame(before, a.rootNode);
        assertSame(a, app.currentItem().activeEntry());
        assertEquals("A", a.getTitle());
        assertSame(image, a.imageData.elementAt(0));
        assertEquals(null, a.pendingImages.elementAt(0));
        assertEquals(n, requests.size());
    }
}
