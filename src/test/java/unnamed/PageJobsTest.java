package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page jobs as a user reaches them, against pages served here: a typed address, links and
 * forms (a POST answer's cookie goes with the next request), back and forward, reload and stop,
 * the page rendered again from what it keeps, a redirect, and other content offered as a download.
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
    /** The Cookie header of the last request. */
    private static volatile String cookie;

    @BeforeClass
    public static void start() throws Exception {
        base = Emulator.serve(x -> {
            String path = x.getRequestURI().getPath();
            String query = x.getRequestURI().getRawQuery();
            String body = new String(Emulator.read(x.getRequestBody()), "UTF-8");
            requests.addElement(x.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                    + (body.length() > 0 ? " " + body : ""));
            cookie = x.getRequestHeaders().getFirst("Cookie");
            if (path.equals("/a.html")) {
                Emulator.answer(x, "text/html; charset=utf-8", PAGE_A.getBytes("UTF-8"));
            } else if (path.equals("/i.png")) {
                Emulator.answer(x, "image/png", Emulator.png(4, 3));
            } else if (path.equals("/command=pic")) {
                Emulator.answer(x, "text/html; charset=utf-8", "<html><body><img src=\"/big.png\" alt=\"pic\"></body></html>"
                        .getBytes("UTF-8"));
            } else if (path.equals("/big.png")) {
                Emulator.answer(x, "image/png", Emulator.png(40, 20));
            } else if (path.equals("/redirect")) {
                x.getResponseHeaders().add("Location", "/target.html");
                x.sendResponseHeaders(302, -1);
                x.close();
            } else if (path.equals("/run.html")) {
                // the same wrapped run twice, then a word on its last line, the second time with a tall line height
                String run = "<p>one two three four five six seven eight nine ten eleven twelve thirteen fourteen";
                Emulator.answer(x, "text/html", (run + "<span>X</span></p>" + run + "<span style=\"line-height:40px\">X</span></p>")
                        .getBytes("UTF-8"));
            } else if (path.equals("/file.bin")) {
                Emulator.answer(x, "application/octet-stream", new byte[] {1, 2, 3, 4});
            } else {
                if (path.equals("/slow")) {
                    try {
                        slow.tryAcquire(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                if (path.equals("/post")) {
                    x.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
                }
                Emulator.answer(x, "text/html; charset=utf-8", ("<html><head><title>" + path + "</title></head><body><p>at "
                        + path + "</p></body></html>").getBytes("UTF-8"));
            }
        });
        app = Emulator.startMain("proxy: " + base);
    }

    /** Opens a page as a followed link does, and waits for its image. */
    private static Page open(String path) throws Exception {
        Page page = Emulator.open(base + path, 0);
        Emulator.until("the image of " + path, () -> page.pendingImages.size() == 0 || page.pendingImages.elementAt(0) == null);
        return page;
    }

    /** Moves the focus down (the down key) to the next record of the given type. */
    private static byte[] focusOn(int type) throws Exception {
        Emulator.key(-2);
        return Emulator.focus(app.currentItem().activeEntry(), "record of type " + type, r -> r[0] == type);
    }

    private static String last() {
        return (String) requests.lastElement();
    }

    @Test
    public void imagesOfCommandServerPagesAreDrawnToo() throws Exception {
        // the command server's pages are not fetched straight from their own server
        Page page = Emulator.open("http://command/command=pic", 0);
        Emulator.until("the image", () -> page.pendingImages.elementAt(0) == null);
        assertTrue(!page.isDirect() && page.imageData.elementAt(0) != null);
        // drawing the page decodes its image into the screen's cache
        app.updateScreen();
        Emulator.until("the image drawn", () -> BrowserScreen.getCachedImage(StringUtil.cacheKey(
                (byte[]) page.imageData.elementAt(0), 0, 40, 20)) != null);
    }

    @Test
    public void aTypedAddressOpens() throws Exception {
        // the start page's address box, then Go
        Emulator.key(48);
        Emulator.waitPage("ext:lp:lp_navi");
        focusOn(52);
        Emulator.key(-5);
        TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
        box.setString(" " + base + "/b.html ");
        Emulator.press(box, Strings.get(22));
        assertEquals("/b.html", Emulator.waitPage(base + "/b.html").getTitle());
        assertEquals("GET /b.html", last());

        // an address without a scheme is taken as http
        app.navigateTo((byte) 2);
        box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
        assertEquals("the box offers the address typed last", base + "/b.html", box.getString());
        box.setString(base.substring("http://".length()) + "/c.html");
        Emulator.press(box, Strings.get(22));
        assertEquals("/c.html", Emulator.waitPage(base + "/c.html").getTitle());
    }

    @Test
    public void linksAndFormsAreFollowedAndSent() throws Exception {
        Page a = open("/a.html");
        focusOn(14);
        Emulator.key(-5);
        Emulator.waitPage(base + "/b.html");
        assertEquals("GET /b.html", last());

        // a text field, a box ticked off, another option chosen, then the form's button
        a = open("/a.html");
        byte[] field = focusOn(7);
        Emulator.key(-5);
        TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
        assertEquals("v", box.getString());
        box.setString("new text");
        Emulator.press(box, Strings.get(22));
        Emulator.waitFor(BrowserScreen.class, 5000);
        assertEquals("new text", new String((char[]) a.text.get(field)));
        focusOn(4);
        Emulator.key(-5);
        byte[] select = focusOn(9);
        Emulator.key(-5);
        // the list of options shows in a window of its own, laid out in view
        Page list = app.currentItem().activeEntry();
        assertNotSame(a, list);
        Emulator.until("the list laid out", () -> list.viewHeight != 0);
        assertEquals(0, list.layoutState());
        Emulator.key(-1);
        Emulator.key(-5);
        assertSame(a, app.currentItem().activeEntry());
        assertEquals(0, ((char[]) a.text.get(select))[0]);
        // the box shows the option chosen
        assertEquals("one", TextStore.getText(a.text, a.chosenLabels(select), select));
        focusOn(13);
        Emulator.key(-5);
        Emulator.waitPage(base + "/get?q=new+text&s=1&go=Go");
        assertEquals("GET /get?q=new+text&s=1&go=Go", last());

        // a POST form
        open("/a.html");
        focusOn(13);
        focusOn(13);
        Emulator.key(-5);
        Emulator.waitPage(base + "/post");
        assertEquals("POST /post t=x+y", last());
        // its answer set a cookie, which the next request sends
        assertEquals("sid=abc", Storage.getCookie(base + "/cookie.html"));
        open("/cookie.html");
        assertEquals("sid=abc", cookie);
    }

    @Test
    public void backAndForwardWalkTheHistory() throws Exception {
        Page a = open("/a.html");
        focusOn(14);
        Emulator.key(-5);
        Page b = Emulator.waitPage(base + "/b.html");
        int n = requests.size();
        Emulator.key(55);
        assertSame(a, Emulator.waitPage(base + "/a.html"));
        Emulator.key(57);
        assertSame(b, Emulator.waitPage(base + "/b.html"));
        // the pages were kept: nothing was fetched
        assertEquals(n, requests.size());
    }

    @Test
    public void reloadFetchesAgainAndStopCancels() throws Exception {
        Page a = open("/a.html");
        // reload is offered once the window has ended its work on the page
        Emulator.until("the window idle", () -> app.currentItem().hasCommandsFor(false));
        int n = requests.size();
        Emulator.key(42);
        Emulator.until("a request", () -> requests.size() > n);
        assertEquals("GET /a.html", requests.elementAt(n));
        a = Emulator.waitPage(base + "/a.html");

        // the right soft key stops a load that hangs; the page shown stays
        Window w = app.currentItem();
        app.openUrl(base + "/slow");
        Emulator.until("loading", () -> w.state == 1);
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
        // what it keeps: its text, its image decoded, the direct connection it came by
        assertTrue(Emulator.text(a, false).indexOf("Page A") != -1);
        assertArrayEquals(new int[] {4, 3}, StringUtil.decodeSize(image));
        assertTrue(a.isDirect());
    }

    @Test
    public void aWordAfterAWrappedRunKeepsItsOwnStyle() throws Exception {
        Page page = open("/run.html");
        Vector blocks = new Vector();
        for (int i = 0; i < page.rootNode.childCount; i++) {
            if (page.rootNode.children[i] instanceof LayoutNode) {
                blocks.addElement(((LayoutNode) page.rootNode.children[i]).data);
            }
        }
        // the tall word's line height makes its line, and so its paragraph, taller
        assertEquals(2, blocks.size());
        assertTrue(LayoutNode.readLow20((byte[]) blocks.elementAt(1), 5) >= LayoutNode.readLow20((byte[]) blocks.elementAt(0), 5) + 20);
    }

    @Test
    public void aRedirectIsFollowedAndOtherContentOfferedAsADownload() throws Exception {
        app.openUrl(base + "/redirect");
        assertEquals("/target.html", Emulator.waitPage(base + "/target.html").getTitle());
        assertEquals("GET /target.html", last());

        // an answer that is no page: the download page offers the address that answered
        Window window = app.currentItem();
        app.openUrlWithMode(base + "/file.bin", 1);
        Emulator.until("the download page", () -> Strings.get(71).equals(window.activeEntry().getTitle()));
        Vector all = Emulator.records(window.activeEntry());
        boolean offered = false;
        for (int i = 0; i < all.size(); i++) {
            byte[] r = (byte[]) all.elementAt(i);
            offered |= r[0] == 14 && LayoutNode.toText(r, Page.SCHEMA_LINK, 0).indexOf(base + "/file.bin") != -1;
        }
        assertTrue(offered);
    }
}
