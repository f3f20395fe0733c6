package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.core.MainMidlet;

/**
 * The user's data, reached through the menus, keys and links: favourites and their sync with the
 * command server, the history of visited pages, web search, clearing private data, and what is
 * kept in RMS from one run to the next.
 */
public class DataJobsTest {
    private static BrowserScreen app;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                String path = x.getRequestURI().getPath();
                byte[] body = ("<html><head><title>T" + path + "</title></head><body><a href=\"ext:add_favorite\">fav</a>"
                        + "</body></html>").getBytes("UTF-8");
                x.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                x.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/; Expires=Wed, 01 Jan 2059 00:00:00 GMT");
                x.sendResponseHeaders(200, body.length);
                OutputStream out = x.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // a free port: the whole suite may run beside other runs
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String port = String.valueOf(probe.getLocalPort());
        probe.close();
        commandserver.CommandServer.main(new String[] {port, "8.0.3.99"});
        Emulator.start("proxy: http://127.0.0.1:" + port);
        app = (BrowserScreen) Emulator.waitFor(BrowserScreen.class, 20000);
    }

    @Test
    public void favouritesAreAddedEditedMovedDeletedAndSynced() throws Exception {
        // added through the main menu (navigation, add favourite) on an open page
        open(base + "/a.html");
        keys(-6, 51, 49);
        Form form = (Form) Emulator.waitFor(Form.class, 5000);
        assertEquals("T/a.html", ((TextField) form.get(0)).getString());
        press(form, "S22");
        // and through a page's ext:add_favorite link
        open(base + "/b.html");
        keys(-2, -5);
        press(Emulator.waitFor(Form.class, 5000), "S22");
        final int kept = 2;
        assertEquals(kept, FavorPanel.entries.size());

        // the list (main menu, favourites: it sends 4, as later steps do); its own menu is painted
        // when the left key opens it
        keys(-6, 49, 50);
        Page list = app.currentItem().activeEntry();
        assertTrue(list.host instanceof FavorPanel);
        for (int i = 0; i < kept; i++) {
            keys(-2);
        }
        int[] before = screen();
        keys(-6);
        assertFalse("the favourites menu is shown", Arrays.equals(before, screen()));
        keys(52); // move up
        assertEquals(base + "/b.html", target(kept - 2));
        keys(-6, 50); // edit
        form = (Form) Emulator.waitFor(Form.class, 5000);
        ((TextField) form.get(0)).setString("B");
        press(form, "S22");
        assertEquals("B", ((MenuEntry) FavorPanel.entries.elementAt(kept - 2)).title);

        // sync: upload, delete all, download brings the list back in its order
        String[] sent = FavorPanel.exportData();
        menu(55);
        until("uploaded", () -> "favourites".equals(app.currentItem().activeEntry().getTitle()));
        app.navigateTo((byte) 4);
        menu(54);
        assertEquals(0, FavorPanel.entries.size());
        menu(56);
        until("downloaded", () -> FavorPanel.entries.size() == kept);
        assertTrue(Arrays.equals(sent, FavorPanel.exportData()));
        // the server's u:bsc link brings it back as well
        FavorPanel.entries.removeAllElements();
        app.openUrl("u:bsc");
        until("fetched", () -> FavorPanel.entries.size() == kept);

        // FIRE on a row opens the favourite; delete removes it
        app.navigateTo((byte) 4);
        keys(-2, -5);
        until("opened", () -> (base + "/b.html").equals(app.currentItem().activeEntry().url));
        app.navigateTo((byte) 4);
        keys(-2);
        menu(51);
        assertEquals(1, FavorPanel.entries.size());
        // the focus stays on the list's row: the last one goes the same way
        menu(51);
        assertEquals(0, FavorPanel.entries.size());

        // an emptied list uploads empty: the next download leaves it empty
        menu(55);
        app.navigateTo((byte) 4);
        menu(56);
        until("downloaded", () -> "favourites".equals(app.currentItem().activeEntry().getTitle()));
        assertEquals(0, FavorPanel.entries.size());
    }

    @Test
    public void historyListsVisitedPagesNewestFirstAndOpensThem() throws Exception {
        open(base + "/h1.html");
        open(base + "/h2.html");
        keys(-6, 49, 53);
        Page history = app.currentItem().activeEntry();
        assertEquals("S44", history.getTitle());
        assertEquals(BrowserScreen.recentUrls.size(), rows(history, 60));
        keys(-2, -2, -5);
        until("opened", () -> (base + "/h1.html").equals(app.currentItem().activeEntry().url));
    }

    @Test
    public void searchGoesToTheChosenEngineAndIsRemembered() throws Exception {
        int windows = app.history2.size();
        keys(-6, 49, 52);
        Form form = (Form) Emulator.waitFor(Form.class, 5000);
        ((TextField) form.get(0)).setString("big cat");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        press(form, "S220");
        // the result opens in a new window, from the command server's search
        until("searched", () -> app.history2.size() == windows + 1
                && "start".equals(app.currentItem().activeEntry().getTitle()));
        Page result = app.currentItem().activeEntry();
        assertEquals("http://command/command=startpage_search&q=big+cat", result.url);
        assertEquals("big cat", result.getFields()[1][0]);
        // the search form offers the query again
        keys(-6, 49, 52);
        press(Emulator.waitFor(Form.class, 5000), "S73");
        assertEquals("big cat", ((List) Emulator.waitFor(List.class, 5000)).getString(0));
        app.showMain();
    }

    @Test
    public void clearPrivateDataEmptiesTheCheckedStores() throws Exception {
        open(base + "/c.html");
        assertEquals("sid=abc", Storage.getCookie(base + "/"));
        ((Vector) field("inputHistory")).addElement("typed");
        PageFactory.remember(base + "/f", new String[] {"user"}, new String[] {"me"}, new String[] {"user"}, new String[] {""});
        // tools, clear private data: every box checked, then the left key applies it
        keys(-6, 52, 51);
        Page page = app.currentItem().activeEntry();
        for (int i = 0; i < 6; i++) {
            keys(-2);
            if ("".equals(page.getFields()[1][i])) {
                keys(-5);
            }
        }
        keys(-6);
        assertEquals("", Storage.getCookie(base + "/"));
        assertEquals(0, BrowserScreen.recentUrls.size());
        assertEquals(0, ((Vector) field("inputHistory")).size());
        assertNull(PageFactory.cachedFields(base + "/f"));
        // the command server was told to drop its cookies too (delck)
        until("delck", () -> "cookies".equals(app.currentItem().activeEntry().getTitle()));
        // its notice is dismissed
        if (app.display.getCurrent() instanceof Alert) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, app.display.getCurrent());
        }
        Emulator.waitFor(BrowserScreen.class, 5000);
    }

    @Test
    public void whatIsSavedAtExitIsReadAtTheNextStart() throws Exception {
        // a typed address, a visited page with a lasting cookie, a query in the search history
        keys(-6, 49, 51);
        TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
        box.setString(base + "/p.html");
        press(box, "S22");
        until("loaded", () -> (base + "/p.html").equals(app.currentItem().activeEntry().url));
        ((Vector) field("accessHistory")).insertElementAt("q", 0);
        Vector recent = (Vector) BrowserScreen.recentUrls.clone();

        MainMidlet.instance.destroyApp(true);
        assertNotNull(RecordStorage.loadSlotD());
        assertNotNull(RecordStorage.loadSlotF());

        // the next start begins with nothing in memory and reads the stores
        BrowserScreen.recentUrls.removeAllElements();
        ((Vector) field("inputHistory")).removeAllElements();
        ((Vector) field("accessHistory")).removeAllElements();
        app.getSettings().lastUrl = null;
        Field jar = Storage.class.getDeclaredField("instance");
        jar.setAccessible(true);
        jar.set(null, null);
        app.getSettings().loadStartup();

        assertEquals(recent.size(), BrowserScreen.recentUrls.size());
        assertEquals(((MenuEntry) recent.lastElement()).url, ((MenuEntry) BrowserScreen.recentUrls.lastElement()).url);
        assertTrue(((Vector) field("inputHistory")).contains(base.substring("http://".length()) + "/p.html"));
        assertEquals("q", ((Vector) field("accessHistory")).elementAt(0));
        assertEquals("sid=abc", Storage.getCookie(base + "/"));
        assertTrue(Arrays.asList((String[]) app.getSettings().lastUrl).contains(base + "/p.html"));
    }

    /** Opens url in the current window, as a followed link does, and waits for it. */
    private static void open(final String url) throws Exception {
        app.openUrl(url);
        until(url, () -> app.currentItem().activeTask == null && url.equals(app.currentItem().activeEntry().url));
    }

    private static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            Emulator.key(code);
        }
    }

    /** Picks an item of the favourites menu and answers its question, if any, with the left key. */
    private static void menu(int digit) throws InterruptedException {
        keys(-6, digit);
        if (app.currentItem().mode == 1) {
            keys(-6);
        }
    }

    private static String target(int i) {
        return ((MenuEntry) FavorPanel.entries.elementAt(i)).target;
    }

    private static int rows(Page page, int type) {
        int n = 0;
        for (int i = 0; Page.itemAt(page.rootNode, i) != null; i++) {
            n += Page.itemAt(page.rootNode, i)[0] == type ? 1 : 0;
        }
        return n;
    }

    /** Presses the screen's command with that label, as the soft key or its menu does. */
    private static void press(Displayable screen, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(screen);
        for (int i = 0; i < list.size(); i++) {
            if (label.equals(((Command) list.elementAt(i)).getLabel())) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) list.elementAt(i), screen);
                Thread.sleep(100);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    private static Object field(String name) throws Exception {
        Field f = BrowserScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The pixels of the emulator's screen. */
    private static int[] screen() throws InterruptedException {
        Thread.sleep(200);
        java.awt.image.BufferedImage image = (java.awt.image.BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent()
                .getDisplayImage()).getImage();
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private interface Condition {
        boolean holds();
    }

    private static void until(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not " + what);
            }
            Thread.sleep(50);
        }
    }
}
