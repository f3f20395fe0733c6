package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import app.core.MainMidlet;

/**
 * Windows, the start page, keys, touch and menus, the status screen of a refresh, the help page
 * and the exit, each as a user reaches them. The exit ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowJobsTest {
    private static String base;
    private static MainMidlet midlet;
    private static BrowserScreen app;
    private static final Vector paths = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        base = Emulator.serve(x -> {
            String path = x.getRequestURI().getPath();
            paths.addElement(path);
            // the command server's own pages may ask for a refresh of the user's data
            String link = path.equals("/fresh.html") ? "ext:fresh_us_data" : "next.html";
            Emulator.answer(x, "text/html; charset=utf-8", ("<html><head><title>" + path + "</title></head><body><p><a href=\""
                    + link + "\">link</a></p><p>text</p></body></html>").getBytes("UTF-8"));
        });
        app = Emulator.startMain("proxy: " + base);
        midlet = MainMidlet.instance;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A key, then OK on a message it brought up (the rating prompt comes once per run). */
    private static void key(int code) throws Exception {
        Emulator.key(code);
        if (Emulator.current() instanceof Alert) {
            Emulator.backToMain();
        }
    }

    private static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(50);
        display().pointerReleased(x, y);
        Thread.sleep(100);
    }

    private static void swipe(int from, int to) throws InterruptedException {
        int y = BrowserScreen.contentTop + 80;
        display().pointerPressed(from, y);
        for (int i = 1; i <= 4; i++) {
            Thread.sleep(50);
            display().pointerDragged(from + (to - from) * i / 4, y);
        }
        display().pointerReleased(to, y);
        Thread.sleep(100);
    }

    private static Page active() {
        return app.currentItem().activeEntry();
    }

    /** Screen position of the link to `href` on the page. */
    private static int[] linkAt(Page page, String href) {
        Vector nodes = new Vector();
        nodes.addElement(page.rootNode);
        while (!nodes.isEmpty()) {
            LayoutNode node = (LayoutNode) nodes.elementAt(0);
            nodes.removeElementAt(0);
            for (int i = 0; i < node.childCount; i++) {
                Object child = node.children[i];
                if (child instanceof LayoutNode) {
                    nodes.addElement(child);
                } else if (((byte[]) child)[0] == 14 && href.equals(LayoutNode.toText((byte[]) child, Page.SCHEMA_LINK, 0))) {
                    int[] xy = new int[2];
                    page.getItemBounds(node, (byte[]) page.getRecords(node, i, 1).elementAt(0), xy);
                    return new int[]{xy[0] - page.scrollX + 2, xy[1] - page.scrollY + page.top + 2};
                }
            }
        }
        throw new AssertionError("no link to " + href);
    }

    /** Up until the strip of windows has the keys (it slides in first). */
    private static void upToTheStrip() throws Exception {
        for (int i = 0; i < 12 && app.displayMode != 2 && app.displayMode != 8; i++) {
            key(-1);
        }
        Emulator.until("the strip of windows takes the keys", () -> app.displayMode == 2);
    }

    @Test
    public void j06WindowsOpenSwitchAndClose() throws Exception {
        // the main menu's windows group, its first entry: a new window on the start page
        key(-6);
        key(-2);
        key(-5);
        key(-5);
        assertEquals(2, app.windows.size());
        assertEquals(1, app.activeIndex);
        assertEquals("ext:startpage", app.currentItem().currentEntry().url);
        // '3' goes on to the next window, round to the first
        key(51);
        assertEquals(0, app.activeIndex);
        // the context menu with nothing focused, its first row: a new window
        key(49);
        key(49);
        assertEquals(3, app.windows.size());
        assertEquals(2, app.activeIndex);
        // a web page, then up past its top onto the strip of windows: left, then the strip's menu,
        // whose second row closes the other windows
        Emulator.open(base + "/a.html", 0);
        upToTheStrip();
        key(-3);
        assertEquals(1, app.activeIndex);
        key(-5);
        assertEquals(1, app.currentItem().overlay.openState);
        key(50);
        assertEquals(1, app.windows.size());
        // CLEAR closes the window, never the last one
        app.navigateTo((byte) 23);
        assertEquals(2, app.windows.size());
        key(-8);
        key(-8);
        assertEquals(1, app.windows.size());
    }

    @Test
    public void j07StartPageItsTabsAndUrlBox() throws Exception {
        // '0' brings the start page back from any page
        Emulator.open(base + "/b.html", 0);
        key(48);
        final Page start = app.currentItem().currentEntry();
        assertEquals("ext:startpage", start.url);
        assertEquals("ext:lp:lp_navi", active().url);
        // up past the page's top onto its tab bar, right to the favourites, and back through the
        // bar's menu
        for (int i = 0; i < 8 && start.tabFocus == 0; i++) {
            key(-1);
        }
        assertEquals(1, start.tabFocus);
        key(-4);
        assertEquals(1, start.selectedTab);
        assertSame(((Object[]) app.startTabs.elementAt(1))[2], active());
        key(-5);
        assertSame(app.tabMenu, app.currentItem().overlay);
        key(49);
        assertEquals(0, start.selectedTab);
        // down into the page, onto its URL box (PageJobsTest types an address there)
        key(-2);
        assertEquals(0, start.tabFocus);
        assertEquals(52, active().getFocusRecord()[0]);
    }

    @Test
    public void j26TouchQuickMenuAndContextMenu() throws Exception {
        // a tap on a link follows it
        Emulator.open(base + "/c.html", 0);
        int[] xy = linkAt(active(), "next.html");
        tap(xy[0], xy[1]);
        Emulator.until("the tapped link opens", () -> (base + "/next.html").equals(active().url));
        // the right soft key over a later page goes back
        assertSame(app.backButton, app.currentItem().rightSoftKey());
        key(-7);
        Emulator.until("the right soft key goes back", () -> (base + "/c.html").equals(active().url));
        // a swipe to the left goes forward again, one to the right back
        swipe(150, 30);
        Emulator.until("a swipe to the left goes forward", () -> (base + "/next.html").equals(active().url));
        swipe(30, 150);
        Emulator.until("a swipe to the right goes back", () -> (base + "/c.html").equals(active().url));
        // a long press on the page brings the context menu up at the finger
        display().pointerPressed(60, BrowserScreen.contentTop + 60);
        Emulator.until("the context menu comes up", () -> app.currentItem().overlay != null && app.currentItem().overlay.openState == 1);
        display().pointerReleased(60, BrowserScreen.contentTop + 60);
        key(-7);
        // '1' on a focused link: its menu's first row opens the link in a new window behind
        app.navigateTo((byte) 25);
        key(-2);
        key(49);
        key(49);
        Emulator.until("the link opens in a new window", () -> app.windows.size() == 2
                && (base + "/next.html").equals(((Window) app.windows.elementAt(1)).activeEntry().url));
        assertEquals(0, app.activeIndex);
        // a tap on the right of the strip of windows picks the second
        tap(BrowserScreen.screenWidth - 20, (BrowserScreen.tabStrip[0] + BrowserScreen.tabStrip[1]) / 2);
        assertEquals(1, app.activeIndex);
        // there, with no earlier page, the right soft key closes the window
        assertSame(app.closeTabButton, app.currentItem().rightSoftKey());
        key(-7);
        assertEquals(1, app.windows.size());
        // taps on the start page's tab bar: the slot left of the middle holds the favourites
        app.navigateTo((byte) 1);
        Page start = app.currentItem().currentEntry();
        int slot = (BrowserScreen.screenWidth - 24) / 5;
        tap(12 + slot + slot / 2, BrowserScreen.contentTop + 4);
        assertEquals(1, start.selectedTab);
        tap(12 + 2 * slot + slot / 2, BrowserScreen.contentTop + 4);
        assertEquals(0, start.selectedTab);
        // a tap on the left soft key opens the main menu
        tap(4, BrowserScreen.bottomBand[0] + 4);
        assertEquals(1, app.menuMain.openState);
        key(-7);
        // '#' opens the quick menu, whose '0' row is the URL box
        key(35);
        key(48);
        assertEquals("URL", ((TextBox) midlet.display.getCurrent()).getTitle());
        Emulator.press(midlet.display.getCurrent(), Strings.get(86));
        Emulator.until("back on the main screen", () -> midlet.display.getCurrent() == app);
    }

    @Test
    public void j27RefreshShowsTheStatusScreenThenTheWindows() throws Exception {
        // a page of the command server asks for a refresh; the user confirms with the left key
        app.navigateTo((byte) 23);
        Emulator.open(base + "/fresh.html", 0);
        assertTrue(app.windows.size() > 1);
        key(-2);
        key(-5);
        key(-6);
        Emulator.until("the status screen shows", () -> midlet.display.getCurrent() instanceof StatusScreen);
        // the windows are opened anew and the status screen gives way to them
        Emulator.until("the main screen is back", () -> midlet.display.getCurrent() == app);
        assertEquals(1, app.windows.size());
        assertEquals("ext:startpage", app.currentItem().currentEntry().url);
        // the help group's second entry checks the network: the status screen while the command
        // server's portal loads, then the windows again
        key(-6);
        key(55);
        key(50);
        Emulator.until("the status screen shows", () -> midlet.display.getCurrent() instanceof StatusScreen);
        Emulator.until("the main screen is back", () -> midlet.display.getCurrent() == app);
        assertTrue(paths.contains("/portal"));
    }

    @Test
    public void j30HelpPageFromTheBundledHtml() throws Exception {
        // the main menu's seventh group (help), its third entry
        key(-6);
        key(55);
        key(51);
        Page help = active();
        assertEquals("ext:lp:lp_help", help.url);
        assertEquals("Help", help.getTitle());
        // its first link leads to the start page
        key(-2);
        assertEquals("ext:startpage", LayoutNode.toText(help.getFocusRecord(), Page.SCHEMA_LINK, 0));
        key(-5);
        assertEquals("ext:startpage", app.currentItem().currentEntry().url);
        // a page's shortcut-key link opens it too
        app.openUrlWithMode("ext:shortcut_key", 0);
        Emulator.until("the help page opens", () -> "ext:lp:lp_help".equals(active().url));
        // back (0) from it; a local page asked for with no window named opens in the selected one
        key(48);
        app.openUrlInWindow("ext:lp:lp_help", 0, 0, null);
        Emulator.until("the help page opens", () -> "ext:lp:lp_help".equals(active().url));
    }

    /** J29; last, since it ends the MIDlet. */
    @Test
    public void j99ExitSavesTheWindowsAndEndsTheMidlet() throws Exception {
        app.navigateTo((byte) 23);
        Emulator.open(base + "/kept.html", 0);
        assertTrue(saved().indexOf("/kept.html") == -1);
        // the main menu's ninth entry: exit
        key(-6);
        display().keyPressed(57);
        Emulator.until("the MIDlet has ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue("the open window is saved", saved().indexOf(base + "/kept.html") != -1);
    }

    /** Store D, where the browser's state goes, as text. */
    private static String saved() throws java.io.IOException {
        File f = find(new File(Emulator.home, ".microemulator"), "D.rs");
        return f == null ? "" : new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    private static File find(File dir, String name) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i].isDirectory() ? find(files[i], name) : files[i];
            if (f != null && f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }
}
