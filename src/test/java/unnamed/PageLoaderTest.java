package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.core.MainMidlet;

/**
 * Pages loaded by the real MIDlet from a server in this test: an HTML page with a link, an image
 * and a form; a POST whose answer sets a cookie that the next request carries; a redirect; a
 * non-HTML answer offered as a download; and PageFactory's form cache across a save and restore.
 */
public class PageLoaderTest {
    private static String base;
    private static volatile String postBody;
    private static volatile String cookieSeen;

    @BeforeClass
    public static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                String path = x.getRequestURI().getPath();
                String type = "text/html; charset=utf-8";
                byte[] body;
                if (path.equals("/page.html")) {
                    body = ("<html><head><title>Page</title></head><body><p>Hello <a href=\"next.html\">next</a></p>"
                            + "<img src=\"img.png\" alt=\"pic\"><form action=\"/post\" method=\"post\">"
                            + "<input type=\"text\" name=\"q\" value=\"v\"></form></body></html>").getBytes("UTF-8");
                } else if (path.equals("/img.png")) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
                    body = png.toByteArray();
                    type = "image/png";
                } else if (path.equals("/post")) {
                    postBody = new String(read(x.getRequestBody()), "UTF-8");
                    x.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
                    body = "<html><body><p>posted</p></body></html>".getBytes("UTF-8");
                } else if (path.equals("/cookie.html")) {
                    cookieSeen = x.getRequestHeaders().getFirst("Cookie");
                    body = "<html><body><p>cookie</p></body></html>".getBytes("UTF-8");
                } else if (path.equals("/redirect")) {
                    x.getResponseHeaders().add("Location", "/target.html");
                    x.sendResponseHeaders(302, -1);
                    x.close();
                    return;
                } else if (path.equals("/target.html")) {
                    body = "<html><head><title>Target</title></head><body>t</body></html>".getBytes("UTF-8");
                } else {
                    body = new byte[]{1, 2, 3, 4};
                    type = "application/octet-stream";
                }
                x.getResponseHeaders().add("Content-Type", type);
                x.sendResponseHeaders(200, body.length);
                OutputStream out = x.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Emulator.start("proxy: " + base);
        Emulator.waitFor(BrowserScreen.class, 20000);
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

    /** Submits a request as the screens do and waits until the window shows a page at url. */
    private static Page load(Object[] request, String url) throws InterruptedException {
        BrowserScreen app = MainMidlet.mainScreen;
        Window window = app.currentItem();
        app.submitRequest(request, PageFactory.buildTarget(window, 0, PageFactory.newPage(((int[]) request[9])[0])));
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Page page = window.activeEntry();
            if (window.activeTask == null && page != null && url.equals(page.url)) {
                return page;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no page at " + url);
    }

    private static void records(LayoutNode node, Vector out) {
        for (int i = 0; i < node.childCount; i++) {
            Object child = node.children[i];
            if (child instanceof LayoutNode) {
                records((LayoutNode) child, out);
            } else {
                out.addElement(child);
            }
        }
    }

    @Test
    public void htmlBecomesTheRecordsOfAPage() throws Exception {
        Page page = load(PageFactory.urlRequest(base + "/page.html", 1, 0), base + "/page.html");
        assertEquals("Page", page.getTitle());
        Vector all = new Vector();
        records(page.rootNode, all);
        String text = "";
        String link = null;
        String field = null;
        byte[] image = null;
        for (int i = 0; i < all.size(); i++) {
            byte[] r = (byte[]) all.elementAt(i);
            if (r[0] == 0) {
                text += new String((char[]) page.charTable.elementAt(LayoutNode.findTextOffset(r, Page.SCHEMA_ID, 0)));
            } else if (r[0] == 14) {
                link = LayoutNode.toText(r, Page.SCHEMA_COLOR, 0);
            } else if (r[0] == 7) {
                field = LayoutNode.toText(r, Page.SCHEMA_LABEL, 4);
            } else if (r[0] == 3) {
                image = (byte[]) page.imageData.elementAt(LayoutNode.findTextOffset(r, Page.SCHEMA_SRC, 0));
            }
        }
        assertTrue(text, text.indexOf("Hello") != -1 && text.indexOf("next") != -1);
        assertEquals("next.html", link);
        assertEquals("q", field);
        assertNotNull("the image was fetched", image);
        assertArrayEquals(new int[]{3, 2}, StringUtil.decodeSize(image));
        assertTrue(page.isDirect());
    }

    @Test
    public void aPostAnswerSetsACookieTheNextRequestSends() throws Exception {
        Object[] post = PageFactory.formRequest(base + "/post", "post", false, new String[]{"q"}, new String[]{"a b"},
                new String[]{"q"}, new String[]{"v"}, 1);
        load(post, base + "/post");
        assertEquals("q=a+b", postBody);
        assertEquals("sid=abc", Storage.getCookie(base + "/cookie.html"));
        load(PageFactory.urlRequest(base + "/cookie.html", 1, 0), base + "/cookie.html");
        assertEquals("sid=abc", cookieSeen);
    }

    @Test
    public void aRedirectLoadsTheNewAddress() throws Exception {
        Page page = load(PageFactory.urlRequest(base + "/redirect", 1, 0), base + "/target.html");
        assertEquals("Target", page.getTitle());
    }

    @Test
    public void otherContentIsOfferedAsADownload() throws Exception {
        BrowserScreen app = MainMidlet.mainScreen;
        Window window = app.currentItem();
        app.submitRequest(PageFactory.urlRequest(base + "/file.bin", 1, 0), PageFactory.buildTarget(window, 0,
                PageFactory.newPage(1)));
        long end = System.currentTimeMillis() + 15000;
        while (!Strings.get(71).equals(window.activeEntry().getTitle()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // the download page offers the address that answered
        Vector all = new Vector();
        records(window.activeEntry().rootNode, all);
        boolean offered = false;
        for (int i = 0; i < all.size(); i++) {
            byte[] r = (byte[]) all.elementAt(i);
            offered |= r[0] == 14 && LayoutNode.toText(r, Page.SCHEMA_COLOR, 0).indexOf(base + "/file.bin") != -1;
        }
        assertTrue(offered);
    }

    @Test
    public void theFormCacheSurvivesASaveAndRestore() {
        PageFactory.remember("http://h/f", new String[]{"user", "same"}, new String[]{"me", "x"},
                new String[]{"user", "same"}, new String[]{"", "x"});
        byte[] saved = PageFactory.serializeCache();
        PageFactory.clearSession();
        assertNull(PageFactory.cachedFields("http://h/f"));
        PageFactory.restore(saved);
        // only the field the user changed is kept
        assertArrayEquals(new String[][]{{"user"}, {"me"}}, PageFactory.cachedFields("http://h/f"));
    }
}
