package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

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
        base = Emulator.serve(x -> {
            String path = x.getRequestURI().getPath();
            x.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/; Expires=Wed, 01 Jan 2059 00:00:00 GMT");
            Emulator.answer(x, "text/html; charset=utf-8", ("<html><head><title>T" + path + "</title></head><body>"
                    + "<a href=\"ext:add_favorite\">fav</a></body></html>").getBytes("UTF-8"));
        });
        app = Emulator.startMain("proxy: " + Emulator.commandServer());
    }

    @Test
    public void favouritesAreAddedEditedMovedDeletedAndSynced() throws Exception {
        // added through the main menu (navigation, add favourite) on an open page
        Emulator.open(base + "/a.html", 0);
        Emulator.key(-6, 51, 49);
        Form form = (Form) Emulator.waitFor(Form.class, 5000);
        assertEquals("T/a.html", ((TextField) form.get(0)).getString());
        Emulator.press(form, "S22");
        Emulator.waitFor(BrowserScreen.class, 5000);
        // and through a page's ext:add_favorite link
        Emulator.open(base + "/b.html", 0);
        Emulator.key(-2, -5);
        Emulator.press(Emulator.waitFor(Form.class, 5000), "S22");
        Emulator.waitFor(BrowserScreen.class, 5000);
        final int kept = 2;
        assertEquals(kept, FavorPanel.entries.size());

        // the list (main menu, favourites: it sends 4, as later steps do); its own menu is painted
        // when the left key opens it
        Emulator.key(-6, 49, 50);
        Page list = app.currentItem().activeEntry();
        assertTrue(list.host instanceof FavorPanel);
        for (int i = 0; i < kept; i++) {
            Emulator.key(-2);
        }
        int[] before = Emulator.screen();
        Emulator.key(-6);
        assertFalse("the favourites menu is shown", Arrays.equals(before, Emulator.screen()));
        Emulator.key(52); // move up
        assertEquals(base + "/b.html", target(kept - 2));
        Emulator.key(-6, 50); // edit
        form = (Form) Emulator.waitFor(Form.class, 5000);
        ((TextField) form.get(0)).setString("B");
        Emulator.press(form, "S22");
        Emulator.waitFor(BrowserScreen.class, 5000);
        assertEquals("B", ((MenuEntry) FavorPanel.entries.elementAt(kept - 2)).title);
        // what was added, moved and edited is in store B, as the next start reads it
        assertArrayEquals(FavorPanel.exportData(), stored());

        // sync: upload, delete all, download brings the list back in its order
        String[] sent = FavorPanel.exportData();
        menu(55);
        Emulator.until("uploaded", () -> "favourites".equals(app.currentItem().activeEntry().getTitle()));
        app.navigateTo((byte) 4);
        menu(54);
        assertEquals(0, FavorPanel.entries.size());
        menu(56);
        Emulator.until("downloaded", () -> FavorPanel.entries.size() == kept);
        assertTrue(Arrays.equals(sent, FavorPanel.exportData()));
        // the server's u:bsc link brings it back as well
        FavorPanel.entries.removeAllElements();
        app.openUrl("u:bsc");
        Emulator.until("fetched", () -> FavorPanel.entries.size() == kept);

        // FIRE on a row opens the favourite; delete removes it, from store B too
        app.navigateTo((byte) 4);
        Emulator.key(-2, -5);
        Emulator.until("opened", () -> (base + "/b.html").equals(app.currentItem().activeEntry().url));
        app.navigateTo((byte) 4);
        Emulator.key(-2);
        menu(51);
        assertEquals(1, FavorPanel.entries.size());
        assertArrayEquals(FavorPanel.exportData(), stored());
        // the focus stays on the list's row: the last one goes the same way
        menu(51);
        assertEquals(0, FavorPanel.entries.size());

        // an emptied list uploads empty: the next download leaves it empty
        menu(55);
        app.navigateTo((byte) 4);
        menu(56);
        Emulator.until("downloaded", () -> "favourites".equals(app.currentItem().activeEntry().getTitle()));
        assertEquals(0, FavorPanel.entries.size());
        assertArrayEquals(FavorPanel.exportData(), stored());
    }

    @Test
    public void historyListsVisitedPagesNewestFirstAndOpensThem() throws Exception {
        Emulator.open(base + "/h1.html", 0);
        Emulator.open(base + "/h2.html", 0);
        Emulator.key(-6, 49, 53);
        Page history = app.currentItem().activeEntry();
        assertEquals("S44", history.getTitle());
        assertEquals(BrowserScreen.recentUrls.size(), rows(history, 60));
        Emulator.key(-2, -2, -5);
        Emulator.until("opened", () -> (base + "/h1.html").equals(app.currentItem().activeEntry().url));
    }

    @Test
    public void searchGoesToTheChosenEngineAndIsRemembered() throws Exception {
        HostFilter settings = app.getSettings();
        settings.engines.addElement(new Object[] {"other", base + "/find?w=%s&n=1", null});
        try {
            int windows = app.windows.size();
            search("big cat", 0);
            // the result opens in a new window, from the command server's search
            Emulator.until("searched", () -> app.windows.size() == windows + 1
                    && "start".equals(app.currentItem().activeEntry().getTitle()));
            Page result = app.currentItem().activeEntry();
            assertEquals("http://command/command=startpage_search&q=big+cat", result.url);
            assertEquals("big cat", result.getFields()[1][0]);
            // the search form offers the query again
            Emulator.key(-6, 49, 52);
            Emulator.press(Emulator.waitFor(Form.class, 5000), "S73");
            assertEquals("big cat", ((List) Emulator.waitFor(List.class, 5000)).getString(0));
            app.showMain();

            // another engine: the query goes encoded where its address has %s
            search("a b", 1);
            Emulator.until("searched there", () -> app.windows.size() == windows + 2
                    && (base + "/find?w=a+b&n=1").equals(app.currentItem().activeEntry().url));
            assertEquals("other", settings.engineName);
        } finally {
            settings.engines.removeElementAt(1);
            settings.setSearchEngine(0);
        }
    }

    /** The search form (main menu, navigation, search): the query, the engine of that row, then search. */
    private static void search(String query, int engine) throws Exception {
        Emulator.key(-6, 49, 52);
        Form form = (Form) Emulator.waitFor(Form.class, 5000);
        ((TextField) form.get(0)).setString(query);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(engine, true);
        Emulator.press(form, "S220");
    }

    @Test
    public void clearPrivateDataEmptiesTheCheckedStores() throws Exception {
        // an address typed into the URL box; its page sets a cookie
        typeAddress(base + "/c.html");
        assertEquals("sid=abc", Storage.getCookie(base + "/"));
        PageFactory.remember(base + "/f", new String[] {"user"}, new String[] {"me"}, new String[] {"user"}, new String[] {""});
        // tools, clear private data: every box checked, then the left key applies it
        Emulator.key(-6, 52, 51);
        Page page = app.currentItem().activeEntry();
        for (int i = 0; i < 6; i++) {
            Emulator.key(-2);
            if ("".equals(page.getFields()[1][i])) {
                Emulator.key(-5);
            }
        }
        Emulator.key(-6);
        assertEquals("", Storage.getCookie(base + "/"));
        assertEquals(0, BrowserScreen.recentUrls.size());
        assertEquals(0, ((Vector) field("inputHistory")).size());
        assertEquals("the URL box opens empty", "", field("lastInput"));
        assertNull(PageFactory.cachedFields(base + "/f"));
        // the command server was told to drop its cookies too (delck)
        Emulator.until("delck", () -> "cookies".equals(app.currentItem().activeEntry().getTitle()));
        // its notice is dismissed
        Emulator.backToMain();
    }

    @Test
    public void whatIsSavedAtExitIsReadAtTheNextStart() throws Exception {
        // a typed address, a visited page with a lasting cookie, a query in the search history, a form
        // the user filled (only the field changed from its default is kept)
        typeAddress(base + "/p.html");
        ((Vector) field("accessHistory")).insertElementAt("q", 0);
        PageFactory.remember(base + "/g", new String[] {"user", "same"}, new String[] {"me", "x"},
                new String[] {"user", "same"}, new String[] {"", "x"});
        Vector recent = (Vector) BrowserScreen.recentUrls.clone();

        MainMidlet.instance.destroyApp(true);
        assertNotNull(RecordStorage.loadSlotD());
        assertNotNull(RecordStorage.loadSlotF());

        // the next start begins with nothing in memory and reads the stores
        BrowserScreen.recentUrls.removeAllElements();
        ((Vector) field("inputHistory")).removeAllElements();
        ((Vector) field("accessHistory")).removeAllElements();
        app.getSettings().savedUrls = null;
        Field jar = Storage.class.getDeclaredField("instance");
        jar.setAccessible(true);
        jar.set(null, null);
        PageFactory.clearSession();
        assertNull(PageFactory.cachedFields(base + "/g"));
        app.getSettings().loadStartup();

        assertEquals(recent.size(), BrowserScreen.recentUrls.size());
        assertEquals(((MenuEntry) recent.lastElement()).url, ((MenuEntry) BrowserScreen.recentUrls.lastElement()).url);
        assertTrue(((Vector) field("inputHistory")).contains(base.substring("http://".length()) + "/p.html"));
        assertEquals("q", ((Vector) field("accessHistory")).elementAt(0));
        assertEquals("sid=abc", Storage.getCookie(base + "/"));
        assertTrue(Arrays.asList((String[]) app.getSettings().savedUrls).contains(base + "/p.html"));
        assertArrayEquals(new String[][] {{"user"}, {"me"}}, PageFactory.cachedFields(base + "/g"));
    }

    /** Types url into the URL box (main menu, group 1, its third row), goes, and waits for the page. */
    private static void typeAddress(String url) throws Exception {
        Emulator.key(-6, 49, 51);
        TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
        box.setString(url);
        Emulator.press(box, "S22");
        Emulator.waitPage(url);
    }

    /** Picks an item of the favourites menu and answers its question, if any, with the left key. */
    private static void menu(int digit) throws InterruptedException {
        Emulator.key(-6, digit);
        if (app.currentItem().mode == 1) {
            Emulator.key(-6);
        }
    }

    /** The favourites as store B keeps them (exportData's form); the list in memory stays as it is. */
    private static String[] stored() {
        Vector shown = (Vector) FavorPanel.entries.clone();
        FavorPanel.reload();
        String[] stored = FavorPanel.exportData();
        FavorPanel.entries.removeAllElements();
        for (int i = 0; i < shown.size(); i++) {
            FavorPanel.entries.addElement(shown.elementAt(i));
        }
        return stored;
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

    private static Object field(String name) throws Exception {
        Field f = BrowserScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
