package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The search URL of the chosen engine, the trusted hosts, and favourites kept in RMS.
 */
public class HostFilterTest {
    private static BrowserScreen app;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start("proxy: http://127.0.0.1:8099");
        app = (BrowserScreen) Emulator.waitFor(BrowserScreen.class, 20000);
    }

    @Test
    public void searchUrlOfTheChosenEngine() {
        final HostFilter settings = app.getSettings();
        // the command server's search is always there
        assertTrue(settings.getSearchUrl().startsWith("http://command/command=startpage_search"));
        settings.engines.addElement(new Object[] {"other", "http://127.0.0.1:8099/find?w=%s&n=1", null});
        settings.setSearchEngine(settings.engines.size() - 1);
        assertEquals("other", settings.currentUrl);
        // as BrowserScreen builds it from the search form
        assertEquals("http://127.0.0.1:8099/find?w=a+b&n=1", StringUtil.replace(settings.getSearchUrl(), "%s", Url.encode("a b")));
        settings.setSearchEngine(0);
        assertTrue(settings.getSearchUrl().indexOf("%s") != -1);
    }

    @Test
    public void trustsOnlyTheCommandServer() {
        assertTrue(HostFilter.isTrusted("http://127.0.0.1:8099/settings"));
        assertTrue(HostFilter.isTrusted("http://command/command=startpage"));
        assertFalse(HostFilter.isTrusted("http://example.org/ext"));
        assertFalse(HostFilter.isTrusted(null));
    }

    @Test
    public void favouritesSurviveARestart() throws Exception {
        // add through the editor, as "add favourite" does
        final FavorPanel editor = new FavorPanel(app, null);
        editor.init();
        editor.fill(0, "Example", "http://127.0.0.1:8099/a");
        ok("Example", "http://127.0.0.1:8099/a");
        final int added = FavorPanel.entries.size();

        // edit and delete through the favourites list
        final FavorPanel list = new FavorPanel(app, null, 4);
        final Page page = Page.create();
        list.attach(page);
        focusLast(page);
        list.sendKey((byte) 6);
        ok("Changed", "http://127.0.0.1:8099/b");

        FavorPanel.reload();
        assertEquals(added, FavorPanel.entries.size());
        final MenuEntry changed = (MenuEntry) FavorPanel.entries.lastElement();
        assertEquals("Changed", changed.title);
        assertEquals("http://127.0.0.1:8099/b", changed.target);

        list.refresh();
        focusLast(page);
        // asked first, then run again from the answer
        list.sendKey((byte) 12);
        list.sendKey((byte) 12);
        FavorPanel.reload();
        assertEquals(added - 1, FavorPanel.entries.size());
    }

    /** Fills the editor's form and presses its OK command. */
    private static void ok(final String title, final String url) throws Exception {
        final Form form = (Form) Emulator.waitFor(Form.class, 5000);
        ((TextField) form.get(0)).setString(title);
        ((TextField) form.get(1)).setString(url);
        final Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        final Vector list = (Vector) commands.invoke(form);
        for (int i = 0; i < list.size(); i++) {
            if (((Command) list.elementAt(i)).getCommandType() == Command.OK) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) list.elementAt(i), form);
            }
        }
        Emulator.waitFor(BrowserScreen.class, 5000);
    }

    /** Focuses the page's last favourite row. */
    private static void focusLast(final Page page) {
        for (int i = 0; Page.itemAt(page.rootNode, i) != null; i++) {
            if (Page.itemAt(page.rootNode, i)[0] == 59) {
                page.focusIndex = i;
            }
        }
    }
}
