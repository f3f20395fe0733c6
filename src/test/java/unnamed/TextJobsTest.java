package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.core.MainMidlet;

/**
 * The text jobs as a user reaches them: the clipboard of text notes, find in the page, copying
 * text in selection mode, sharing through the command server, and the page properties popup.
 */
public class TextJobsTest {
    private static String base;
    private static BrowserScreen app;

    @BeforeClass
    public static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                String lines = "";
                for (int i = 0; i < 12; i++) {
                    lines += "<p>Alpha beta gamma</p>";
                }
                byte[] body = (x.getRequestURI().getPath().equals("/lines.html") ? "<html><body>" + lines + "</body></html>"
                        : "<html><head><title>Words</title></head><body><p>Alpha beta gamma</p>"
                                + "<p>Delta findme epsilon</p></body></html>").getBytes("UTF-8");
                x.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                x.sendResponseHeaders(200, body.length);
                OutputStream out = x.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // the command server stand-in, on this class's port
        commandserver.CommandServer.main(new String[]{"8131", "1.0"});
        Emulator.start("proxy: http://127.0.0.1:8131");
        app = (BrowserScreen) Emulator.waitFor(BrowserScreen.class, 20000);
    }

    private static Displayable current() {
        return MainMidlet.instance.display.getCurrent();
    }

    /** Waits for a screen of the given type to be shown. */
    private static Displayable await(Class type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        assertTrue(type.getName() + " shown, not " + current(), type.isInstance(current()));
        return current();
    }

    /** Chooses a command of the shown screen as the LCDUI does: to the screen's own listener. */
    private static void choose(String label) throws Exception {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            if (((Command) v.elementAt(i)).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) v.elementAt(i), d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** The Alert now shown says text; it is dismissed. */
    private static void alertSays(int text) throws Exception {
        Alert alert = (Alert) await(Alert.class);
        assertEquals(Strings.get(text), alert.getString());
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
        for (int i = 0; i < 100 && current() == alert; i++) {
            Thread.sleep(50);
        }
    }

    /** Opens url in the current window as the address box does, and waits for it. */
    private static Page load(String url) throws Exception {
        app.showMain();
        Window window = app.currentItem();
        app.openUrlWithMode(url, 1);
        for (int i = 0; i < 300; i++) {
            Page page = window.activeEntry();
            if (window.activeTask == null && page != null && url.equals(page.url)) {
                return page;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no page at " + url);
    }

    /** The texts of a page's records, in order, each followed by '|'. */
    private static String text(Page page, LayoutNode node) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < node.childCount; i++) {
            byte[] r = Page.itemAt(node, i);
            if (r[0] == 0) {
                sb.append(LayoutNode.resolveCharArray(r, page)).append('|');
            }
            if (node.children[i] instanceof LayoutNode) {
                sb.append(text(page, (LayoutNode) node.children[i]));
            }
        }
        return sb.toString();
    }

    /** The newest clipboard entry, read from the clipboard list the menu opens. */
    private static String newestNote() throws Exception {
        app.navigateTo((byte) 38);
        List list = (List) await(List.class);
        String note = list.getString(0);
        choose(Strings.get(86));
        await(BrowserScreen.class);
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
        await(BrowserScreen.class);
        Emulator.key(-5);
        for (int i = 0; i < 5; i++) {
            Emulator.key(-4);
        }
    }

    @Test
    public void clipboardNotesAreAddedEditedPastedAndCleared() throws Exception {
        app.navigateTo((byte) 2);
        ((TextBox) await(TextBox.class)).setString("note one");
        choose(Strings.get(236));
        alertSays(98);
        choose(Strings.get(86));
        assertEquals("note one", newestNote());

        // edit the entry in its own box
        app.navigateTo((byte) 38);
        ((List) await(List.class)).setSelectedIndex(0, true);
        choose(Strings.get(9));
        TextBox edit = (TextBox) await(TextBox.class);
        assertEquals("[0]", edit.getTitle());
        edit.setString("note two");
        choose(Strings.get(22));
        assertEquals("note two", ((List) await(List.class)).getString(0));
        choose(Strings.get(86));

        // paste it into the address box
        app.navigateTo((byte) 2);
        TextBox box = (TextBox) await(TextBox.class);
        box.setString("");
        choose(Strings.get(261));
        ((List) await(List.class)).setSelectedIndex(0, true);
        choose(Strings.get(22));
        assertSame(box, await(TextBox.class));
        assertEquals("note two", box.getString());
        choose(Strings.get(86));

        // clear all, after the question
        app.navigateTo((byte) 38);
        await(List.class);
        choose(Strings.get(55));
        assertEquals(Strings.get(104), ((Alert) await(Alert.class)).getString());
        choose(Strings.get(22));
        await(BrowserScreen.class);
        app.navigateTo((byte) 38);
        alertSays(53);
    }

    @Test
    public void findFocusesTheTextOrSaysItIsNotThere() throws Exception {
        Page page = load(base + "/words.html");
        app.navigateTo((byte) 35);
        ((TextBox) await(TextBox.class)).setString("FINDME");
        choose(Strings.get(22));
        await(BrowserScreen.class);
        assertEquals("Delta findme epsilon", new String(LayoutNode.resolveCharArray(
                Page.itemAt(page.elements, page.focusIndex), page)));

        app.navigateTo((byte) 35);
        TextBox box = (TextBox) await(TextBox.class);
        assertEquals("FINDME", box.getString());
        box.setString("absent");
        choose(Strings.get(22));
        await(BrowserScreen.class);
        Field lines = BrowserScreen.class.getDeclaredField("popupLines");
        lines.setAccessible(true);
        assertEquals(Strings.get(125), new String(((char[][]) lines.get(null))[0]));
    }

    @Test
    public void selectionModeCopiesTheSelectedText() throws Exception {
        selectFirstWord();
        // the left soft key opens the selection's menu; its first entry copies
        Emulator.key(-6);
        Emulator.key(-5);
        alertSays(98);
        assertEquals("Alpha", newestNote());
    }

    @Test
    public void shareSendsThePageAndTheSelectedTextToTheCommandServer() throws Exception {
        load(base + "/words.html");
        Window window = app.currentItem();
        app.navigateTo((byte) 31);
        for (int i = 0; i < 200 && !"share".equals(window.activeEntry().getTitle()); i++) {
            Thread.sleep(50);
        }
        assertTrue(text(window.activeEntry(), window.activeEntry().rootNode).indexOf(base + "/words.html") != -1);

        // the selection's menu: copy, search, share
        selectFirstWord();
        Emulator.key(-6);
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        for (int i = 0; i < 200 && !("share".equals(window.activeEntry().getTitle())
                && text(window.activeEntry(), window.activeEntry().rootNode).equals("Alpha|")); i++) {
            Thread.sleep(50);
        }
        assertEquals("Alpha|", text(window.activeEntry(), window.activeEntry().rootNode));
    }

    @Test
    public void pagePropertiesShowTheTitleAddressAndSize() throws Exception {
        Page page = load(base + "/words.html");
        Window window = app.currentItem();
        app.navigateTo((byte) 33);
        Page info = window.preview;
        int height = BrowserScreen.popupHeight;
        // its soft key closes it
        Emulator.key(-7);
        assertEquals(0, window.mode);
        assertEquals("ext:pg_attribute", info.url);
        String shown = text(info, info.rootNode);
        assertTrue(shown, shown.startsWith(Strings.get(65) + "|Words|"));
        assertTrue(shown, shown.indexOf(Strings.get(63) + "|" + base + "/words.html|") != -1);
        assertTrue(shown, shown.indexOf(Strings.get(66) + "|" + page.getSize() + "|") != -1);
        // the popup was sized to show its rows, not its title alone
        assertTrue(height > BrowserScreen.popupTitleHeight);
    }
}
