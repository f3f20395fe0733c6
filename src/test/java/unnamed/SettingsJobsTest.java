package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The settings page, display modes, backlight, themes, phone links and the command server's dialogs,
 * each reached as a user reaches it in the real MIDlet. The command server's address is this test's
 * server at 127.0.0.1; the same server reached as "localhost" is an ordinary site.
 */
public class SettingsJobsTest {
    private static BrowserScreen app;
    private static String base;
    private static final Hashtable pages = new Hashtable();
    /** What the emulator was asked to hand to the platform (platformRequest). */
    private static final Vector platformRequests = new Vector();
    /** The User-Agent of the last request. */
    private static volatile String agent;

    @BeforeClass
    public static void start() throws Exception {
        base = Emulator.serve(x -> {
            byte[] body = (byte[]) pages.get(x.getRequestURI().getPath());
            agent = x.getRequestHeaders().getFirst("User-Agent");
            Emulator.answer(x, "text/html; charset=utf-8", body != null ? body
                    : "<html><body><p>none</p></body></html>".getBytes("UTF-8"));
        });
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                platformRequests.addElement(text);
            }
        });
        app = Emulator.startMain("proxy: " + base);
    }

    /** Each job starts on the main screen, at the start page of the first tab. */
    @Before
    public void startPage() throws Exception {
        Emulator.backToMain();
        // a menu a failed job left open would take the next job's keys
        Window window = app.currentItem();
        if (window.overlay != null && window.overlay.openState == 1) {
            window.overlay.close();
        }
        if (window.currentMenu() != null && window.currentMenu().openState == 1) {
            window.currentMenu().close();
        }
        app.navigateTo((byte) 1);
        Emulator.backToMain();
    }

    private static void html(String path, String body) throws Exception {
        pages.put(path, ("<html><head><title>T</title></head><body>" + body + "</body></html>").getBytes("UTF-8"));
    }

    /** Moves the focus down to the form field named name. */
    private static void focusField(Page page, String name) throws Exception {
        Emulator.focus(page, "field " + name, r -> r[0] >= 4 && r[0] <= 9 && name.equals(field(page, r)));
    }

    /** The name of a choice or check box record (its schema is Page's own). */
    private static String field(Page page, byte[] r) throws Exception {
        java.lang.reflect.Field schema = Page.class.getDeclaredField(r[0] == 9 ? "SCHEMA_SELECT" : "SCHEMA_CHECK");
        schema.setAccessible(true);
        return LayoutNode.toText(r, (byte[]) schema.get(null), 1);
    }

    private static String value(Page page, String name) {
        String[][] fields = page.getFields();
        for (int i = 0; i < fields[0].length; i++) {
            if (name.equals(fields[0][i])) {
                return fields[1][i];
            }
        }
        return null;
    }

    @Test
    public void settingsPageSavesItsValuesAndTheyTakeEffect() throws Exception {
        int top = BrowserScreen.contentTop;
        // main menu, group 6, settings
        Emulator.key(-6, 54, 49);
        Window settings = app.currentItem();
        Page page = settings.activeEntry();
        assertEquals(Strings.get(205), page.getTitle());
        assertEquals("0", value(page, "1"));

        // the font size: its choice list, third row
        focusField(page, "1");
        Emulator.key(-5);
        assertTrue(app.currentItem() != settings);
        Emulator.key(-2, -2, -5);
        assertEquals(settings, app.currentItem());
        assertEquals("2", value(page, "1"));
        // full screen: tick the box
        focusField(page, "6");
        Emulator.key(-5);
        assertEquals("6", value(page, "6"));
        // the user agent: its choice list, second row
        focusField(page, "14");
        Emulator.key(-5, -2, -5);
        assertEquals("1", value(page, "14"));

        // the page's menu: save
        Emulator.key(-6, 49);
        Emulator.backToMain();
        assertFalse(app.currentItem().hasParent());
        assertEquals(2, RecordStorage.fontSize);
        assertTrue(RecordStorage.fullScreen);
        // large UI font; no top bar, no bottom band
        assertEquals(16, BrowserScreen.uiFont);
        assertTrue(BrowserScreen.contentTop < top);
        assertEquals(app.getHeight(), BrowserScreen.contentTop + BrowserScreen.contentHeight);
        Emulator.open(base + "/ua", 0);
        assertEquals("PHONE UA", agent);
        // saved in store A
        RecordStorage.fontSize = 0;
        RecordStorage.fullScreen = false;
        assertTrue(RecordStorage.loadSettings());
        assertEquals(2, RecordStorage.fontSize);
        assertTrue(RecordStorage.fullScreen);

        // the page's menu: restore the defaults, confirmed; the page comes back with them
        Emulator.key(-6, 54, 49, -6, 50, -6);
        Emulator.backToMain();
        assertEquals(0, RecordStorage.fontSize);
        assertFalse(RecordStorage.fullScreen);
        assertEquals(0, BrowserScreen.uiFont);
        assertEquals(top, BrowserScreen.contentTop);
        page = app.currentItem().activeEntry();
        assertEquals("0", value(page, "1"));
        assertEquals("", value(page, "6"));
        // the right key closes the page
        Emulator.key(-7);
        assertFalse(app.currentItem().hasParent());
        Emulator.open(base + "/ua", 0);
        assertEquals("the device's own", PageLoader.platformIds[0] + " Profile/" + PageLoader.platformIds[1], agent);
    }

    @Test
    public void fullScreenAndReadingLayoutToggle() throws Exception {
        int top = BrowserScreen.contentTop;
        assertTrue(top > 0);
        // a page longer than the screen, laid out again for the content area of each mode
        html("/long", new String(new char[40]).replace("\0", "<p>line</p>"));
        Page page = Emulator.open(base + "/long", 0);
        Emulator.Condition inContentArea = () -> page.top == BrowserScreen.contentTop && page.viewHeight == BrowserScreen.contentHeight;
        // quick menu (#), its 12th row (#): full screen, then back
        Emulator.key(35, 35);
        assertTrue(RecordStorage.fullScreen);
        assertTrue(BrowserScreen.contentTop < top);
        assertEquals(app.getHeight(), BrowserScreen.contentTop + BrowserScreen.contentHeight);
        Emulator.until("the page at the top of the screen", inContentArea);
        Emulator.key(35, 35);
        assertFalse(RecordStorage.fullScreen);
        assertEquals(top, BrowserScreen.contentTop);
        Emulator.until("the page under the title bar", inContentArea);

        // the start page's context menu (1) ends with the reading layout (7)
        startPage();
        String before = Emulator.text(app.currentItem().activeEntry(), true);
        Emulator.key(49, 55);
        Emulator.backToMain();
        assertEquals(1, RecordStorage.stateCode);
        assertEquals("the start page keeps its content", before, Emulator.text(app.currentItem().activeEntry(), true));
        // with pre-read on, the next part fetched ahead follows part 1 and is shown below it
        RecordStorage.flags |= 2;
        html("/part1", "<p>one</p><a rel=\"next\" href=\"/part2\">next</a>");
        Page part1 = Emulator.open(base + "/part1", 0);
        Page[] part2 = new Page[1];
        Emulator.until("part 2 fetched ahead", () -> (part2[0] = app.currentItem().takePage(base + "/part2")) != null);
        assertTrue(part1.nextPage == part2[0] && part2[0].previousPage == part1 && part1.headerRecord != null);
        startPage();
        Emulator.key(49, 55);
        Emulator.backToMain();
        assertEquals(0, RecordStorage.stateCode);
        // the reading layout off: the pages stay apart
        Page plain = Emulator.open(base + "/part1", 0);
        Emulator.until("part 2 fetched ahead", () -> (part2[0] = app.currentItem().takePage(base + "/part2")) != null);
        assertTrue(plain.nextPage == null && part2[0].previousPage == null && plain.headerRecord == null);
        RecordStorage.flags &= ~2;
    }

    @Test
    public void backlightLevelGoesToTheDevice() throws Exception {
        // main menu, group 6, its third entry (the levels), the third level
        Emulator.key(-6, 54, 51, 51);
        assertEquals(2, RecordStorage.dimLevel);
        java.lang.reflect.Field levels = com.nokia.mid.ui.DeviceControl.class.getDeclaredField("levels");
        levels.setAccessible(true);
        final int[] kept = (int[]) levels.get(null);
        Emulator.until("the backlight at 45%", () -> kept[0] == 45);
        RecordStorage.dimLevel = 0;
        assertTrue(RecordStorage.loadSettings());
        assertEquals(2, RecordStorage.dimLevel);
    }

    /** A theme in the plain form: the bundled one under another name, with another page background. */
    private static byte[] theme(String name, int background) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        DataInputStream in = new DataInputStream(SettingsJobsTest.class.getResourceAsStream("/0.uct"));
        for (int k = 0; k < 3; k++) {
            out.writeInt(in.readInt());
        }
        in.readUTF();
        out.writeUTF(name);
        out.writeUTF(in.readUTF());
        out.writeUTF(in.readUTF());
        byte[] preview = new byte[in.readShort()];
        in.readFully(preview);
        out.writeShort(preview.length);
        out.write(preview);
        int n = in.readShort();
        out.writeShort(n);
        for (int k = 0; k < n; k++) {
            int v = in.readInt();
            out.writeInt(k == 3 ? background : v);
        }
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        return bytes.toByteArray();
    }

    @Test
    public void themeInstalledFromADownloadIsUsedAndDeleted() throws Exception {
        // main menu, group 6, the theme group, the theme page: the bundled theme, in use
        Emulator.key(-6, 54, 50, 49);
        Page themes = app.currentItem().activeEntry();
        assertEquals("ext_manager_page", themes.url);
        assertTrue(Emulator.text(themes, true), Emulator.text(themes, true).indexOf("Default|" + Strings.get(289)) != -1);
        int bundled = RecordStorage.registers[3];

        // a .uct download ends: the download list hands it over, the user confirms
        FileOutputStream out = new FileOutputStream(new File(Emulator.home, ".microemulator/filesystem/c/green.uct"));
        out.write(theme("Green", 0x00ff00));
        out.close();
        app.navigateTo((byte) 45);
        FileEntry entry = new FileEntry();
        entry.folder = "/c/";
        entry.fileName = "green.uct";
        entry.state = 2;
        ((DownloadScreen) app.downloadWindow.host).finishItem(entry);
        Emulator.key(-6);
        assertEquals(2, RecordStorage.activeThemeIndex);
        assertEquals(0x00ff00, RecordStorage.registers[3]);

        // back to the theme page's tab: the new theme is in use, the bundled one can be used
        app.navigateTo((byte) 21);
        Emulator.backToMain();
        assertTrue(Emulator.text(themes, true), Emulator.text(themes, true).indexOf("Green|" + Strings.get(289)) != -1);
        Emulator.focusLink(themes, "ext:use_theme:0");
        Emulator.key(-5);
        assertEquals(0, RecordStorage.activeThemeIndex);
        assertEquals(bundled, RecordStorage.registers[3]);

        // delete the installed theme, confirmed
        Emulator.focusLink(themes, "ext:delete_theme:2");
        Emulator.key(-5, -6);
        assertEquals(-1, Emulator.text(themes, true).indexOf("Green"));
        assertEquals(-1, java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).indexOf("t0"));
    }

    /** Activates the link to href, then chooses the call command of the phone box that opens. */
    private static String call(Page page, String href) throws Exception {
        Emulator.focusLink(page, href);
        Emulator.key(-5);
        TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
        String number = box.getString();
        Vector all = Emulator.commands(box);
        Command call = null;
        for (int i = 0; i < all.size(); i++) {
            if (all.elementAt(i) instanceof Command2 && ((Command2) all.elementAt(i)).code == 800) {
                call = (Command) all.elementAt(i);
            }
        }
        assertNotNull(call);
        platformRequests.removeAllElements();
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(call, box);
        Emulator.until("a platform request", () -> !platformRequests.isEmpty());
        Emulator.waitFor(BrowserScreen.class, 5000);
        return number;
    }

    @Test
    public void phoneLinksAskForTheNumberAndPlaceTheCall() throws Exception {
        html("/tel.html", "<p><a href=\"tel:+1 (555) 0100\">call</a></p><p><a href=\"wtai://wp/mc;0123456\">wtai</a></p>");
        Page page = Emulator.open(base + "/tel.html", 1);
        assertEquals("+15550100", call(page, "tel:+1 (555) 0100"));
        assertTrue(platformRequests.toString(), ((String) platformRequests.elementAt(0)).endsWith(" tel:+15550100"));
        assertEquals("0123456", call(page, "wtai://wp/mc;0123456"));
        assertTrue(platformRequests.toString(), ((String) platformRequests.elementAt(0)).endsWith(" tel:0123456"));
    }

    @Test
    public void commandServerPagesChangeSettingsAndAskQuestions() throws Exception {
        html("/s.html", "<p><a href=\"ext:settings/pre_read_www|true|\">on</a></p>"
                + "<p><a href=\"ext:cf:Sure?`Yes:/yes.html`No:/no.html\">ask</a></p><p><a href=\"ext:fresh_us_data\">fresh</a></p>");
        html("/yes.html", "<p>yes</p>");
        html("/no.html", "<p>no</p>");
        RecordStorage.clearFlag(1);
        // an ordinary site may not change settings, nor ask for fresh user data (WindowJobsTest: the command server's)
        Page page = Emulator.open("http://localhost" + base.substring(base.lastIndexOf(':')) + "/s.html", 1);
        Emulator.focusLink(page, "ext:settings/pre_read_www|true|");
        Emulator.key(-5);
        assertFalse(RecordStorage.isReadAhead());
        Emulator.focusLink(page, "ext:fresh_us_data");
        Emulator.key(-5);
        assertEquals(0, app.currentItem().mode);
        // the command server may: pre-reading is on, and saved
        page = Emulator.open(base + "/s.html", 1);
        Emulator.focusLink(page, "ext:settings/pre_read_www|true|");
        Emulator.key(-5);
        Emulator.backToMain();
        assertTrue(RecordStorage.isReadAhead());
        RecordStorage.clearFlag(1);
        assertTrue(RecordStorage.loadSettings());
        assertTrue(RecordStorage.isReadAhead());

        // its question: the right key follows the second answer, the left key the first
        final Window window = app.currentItem();
        Emulator.focusLink(page, "ext:cf:Sure?`Yes:/yes.html`No:/no.html");
        Emulator.key(-5, -7);
        Emulator.until("the second answer", () -> (base + "/no.html").equals(window.activeEntry().url));
        page = Emulator.open(base + "/s.html", 1);
        Emulator.focusLink(page, "ext:cf:Sure?`Yes:/yes.html`No:/no.html");
        Emulator.key(-5, -6);
        Emulator.until("the first answer", () -> (base + "/yes.html").equals(window.activeEntry().url));
    }
}
