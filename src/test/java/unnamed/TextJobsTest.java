package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text jobs as a user reaches them: the clipboard of text notes, find in the page, copying
 * text in selection mode, sharing through the command server, and the page properties popup.
 */
public class TextJobsTest {
    private static String base;
    private static BrowserScreen app;

    @BeforeClass
    public static void start() throws Exception {
        // /lines.html: a page of like lines; any other path: a page of words
        String lines = "";
        for (int i = 0; i < 12; i++) {
            lines += "<p>Alpha beta gamma</p>";
        }
        final byte[] linesPage = ("<html><body>" + lines + "</body></html>").getBytes("UTF-8");
        final byte[] wordsPage = ("<html><head><title>Words</title></head><body><p>Alpha beta gamma</p>"
                + "<p>Delta findme epsilon</p></body></html>").getBytes("UTF-8");
        base = Emulator.serve(x -> Emulator.answer(x, "text/html; charset=utf-8",
                x.getRequestURI().getPath().equals("/lines.html") ? linesPage : wordsPage));
        app = Emulator.startMain("proxy: " + Emulator.commandServer());
    }

    /** Chooses a command of the shown screen. */
    private static void choose(String label) throws Exception {
        Emulator.press(Emulator.current(), label);
    }

    /** The Alert now shown says text; it is dismissed. */
    private static void alertSays(int text) throws Exception {
        Alert alert = (Alert) Emulator.waitFor(Alert.class, 5000);
        assertEquals(Strings.get(text), alert.getString());
        Emulator.dismiss();
    }

    /** Opens url in the main screen's current window as the address box does, and waits for it. */
    private static Page load(String url) throws Exception {
        app.showMain();
        return Emulator.open(url, 1);
    }

    /** The newest clipboard entry, read from the clipboard list the menu opens. */
    private static String newestNote() throws Exception {
        app.navigateTo((byte) 38);
        List list = (List) Emulator.waitFor(List.class, 5000);
        String note = list.getString(0);
        choose(Strings.get(86));
        Emulator.waitFor(BrowserScreen.class, 5000);
        return note;
    }

    /**
     * Selection mode on a page of like lines: the caret starts at a line's start (the first line
     * below the top eighth of the view), the first five characters are selected with the keys.
     */
    private static void selectFirstWord() throws Exception {
        load(base + "/lines.html");
        app.navigateTo((byte) 89);
        alertSays(111);
        Emulator.waitFor(BrowserScreen.class, 5000);
        Emulator.key(-5);
        for (int i = 0; i < 5; i++) {
            Emulator.key(-4);
        }
    }

    @Test
    public void clipboardNotesAreAddedEditedPastedAndCleared() throws Exception {
        app.navigateTo((byte) 2);
        ((TextBox) Emulator.waitFor(TextBox.class, 5000)).setString("note one");
        choose(Strings.get(236));
        alertSays(98);
        choose(Strings.get(86));
        assertEquals("note one", newestNote());

        // edit the entry in its own box
        app.navigateTo((byte) 38);
        ((List) Emulator.waitFor(List.class, 5000)).setSelectedIndex(0, true);
        choose(Strings.get(9));
        TextBox edit = (TextBox) Emulator.waitFor(TextBox.class, 5000);
        assertEquals("[0]", edit.getTitle());
        edit.setString("note two");
        choose(Strings.get(22));
        assertEquals("note two", ((List) Emulator.waitFor(List.class, 5000)).getString(0));
        choose(Strings.get(86));

        // paste it into the address box
        app.navigateTo((byte) 2);
        TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
        box.setString("");
        choose(Strings.get(261));
        ((List) Emulator.waitFor(List.class, 5000)).setSelectedIndex(0, true);
        choose(Strings.get(22));
        assertSame(box, Emulator.waitFor(TextBox.class, 5000));
        assertEquals("note two", box.getString());
        choose(Strings.get(86));

        // clear all, after the question
        app.navigateTo((byte) 38);
        Emulator.waitFor(List.class, 5000);
        choose(Strings.get(55));
        assertEquals(Strings.get(104), ((Alert) Emulator.waitFor(Alert.class, 5000)).getString());
        choose(Strings.get(22));
        Emulator.waitFor(BrowserScreen.class, 5000);
        app.navigateTo((byte) 38);
        alertSays(53);
    }

    @Test
    public void findFocusesTheTextOrSaysItIsNotThere() throws Exception {
        Page page = load(base + "/words.html");
        app.navigateTo((byte) 35);
        ((TextBox) Emulator.waitFor(TextBox.class, 5000)).setString("FINDME");
        choose(Strings.get(22));
        Emulator.waitFor(BrowserScreen.class, 5000);
        assertEquals("Delta findme epsilon", new String(LayoutNode.resolveCharArray(
                Page.itemAt(page.focusNode, page.focusIndex), page)));

        app.navigateTo((byte) 35);
        TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
        assertEquals("FINDME", box.getString());
        box.setString("absent");
        choose(Strings.get(22));
        Emulator.waitFor(BrowserScreen.class, 5000);
        Field lines = BrowserScreen.class.getDeclaredField("popupLines");
        lines.setAccessible(true);
        assertEquals(Strings.get(125), new String(((char[][]) lines.get(null))[0]));
    }

    @Test
    public void selectionModeCopiesTheSelectedText() throws Exception {
        selectFirstWord();
        // the left soft key opens the selection's menu; its first entry copies
        Emulator.key(-6, -5);
        alertSays(98);
        assertEquals("Alpha", newestNote());
    }

    @Test
    public void shareSendsThePageAndTheSelectedTextToTheCommandServer() throws Exception {
        load(base + "/words.html");
        Window window = app.currentItem();
        app.navigateTo((byte) 31);
        Emulator.until("the shared page", () -> "share".equals(window.activeEntry().getTitle()));
        assertTrue(Emulator.text(window.activeEntry(), false).indexOf(base + "/words.html") != -1);

        // the selection's menu: copy, search, share
        selectFirstWord();
        Emulator.key(-6, -2, -2, -5);
        Emulator.until("the shared text", () -> "share".equals(window.activeEntry().getTitle())
                && Emulator.text(window.activeEntry(), false).equals("Alpha|"));
    }

    @Test
    public void pagePropertiesShowTheTitleAddressAndSize() throws Exception {
        Page page = load(base + "/words.html");
        Window window = app.currentItem();
        app.navigateTo((byte) 33);
        Page info = window.popupPage;
        int height = BrowserScreen.popupHeight;
        // its soft key closes it
        Emulator.key(-7);
        assertEquals(0, window.mode);
        assertEquals("ext:pg_attribute", info.url);
        String shown = Emulator.text(info, false);
        assertTrue(shown, shown.startsWith(Strings.get(65) + "|Words|"));
        assertTrue(shown, shown.indexOf(Strings.get(63) + "|" + base + "/words.html|") != -1);
        assertTrue(shown, shown.indexOf(Strings.get(66) + "|" + page.getSize() + "|") != -1);
        // the popup was sized to show its rows, not its title alone
        assertTrue(height > BrowserScreen.popupTitleHeight);
    }
}
