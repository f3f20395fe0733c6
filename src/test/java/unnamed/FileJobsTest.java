package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file jobs as a user reaches them, against a page server in this test and the command server stand-in:
 * images (zoom, view, save, reset view, images on/off), downloads, uploads and the file browser.
 */
public class FileJobsTest {
    private static final byte[] FILE = new byte[30000];
    /** Lets the stalled first answer of /slow go on. */
    private static final CountDownLatch release = new CountDownLatch(1);
    private static final Vector ranges = new Vector();
    private static volatile byte[] posted;
    private static String base;
    private static BrowserScreen app;
    /** The JSR-75 root c/. */
    private static File c;

    @BeforeClass
    public static void start() throws Exception {
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) (i * 7);
        }
        base = Emulator.serve(x -> {
            String path = x.getRequestURI().getPath();
            String range = x.getRequestHeaders().getFirst("Range");
            if (path.equals("/form.html")) {
                html(x, "<form action=\"/up\" method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"f\">"
                        + "<input type=\"submit\" name=\"s\" value=\"send\"></form>");
            } else if (path.equals("/up")) {
                posted = Emulator.read(x.getRequestBody());
                html(x, "ok");
            } else if (path.equals("/pic.html")) {
                html(x, "<p>pic</p><a href=\"/img.png\"><img src=\"/img.png\" alt=\"alt\"></a>");
            } else if (path.equals("/links.html")) {
                html(x, "<a href=\"/file.bin\">1</a> <a href=\"/named\">2</a> <a href=\"/slow\">3</a>");
            } else if (path.equals("/img.png")) {
                Emulator.answer(x, "image/png", Emulator.png(300, 20));
            } else if (x.getRequestMethod().equals("HEAD")) {
                // the command server looks the file up before it answers command=download
                x.getResponseHeaders().add("Content-Length", String.valueOf(FILE.length));
                x.sendResponseHeaders(200, -1);
                x.close();
            } else {
                ranges.addElement(path + " " + range);
                int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
                x.getResponseHeaders().add("Content-Type", "application/octet-stream");
                if (path.equals("/named")) {
                    x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
                }
                if (range != null) {
                    x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (FILE.length - 1) + "/" + FILE.length);
                }
                x.sendResponseHeaders(range == null ? 200 : 206, FILE.length - from);
                OutputStream out = x.getResponseBody();
                try {
                    if (path.equals("/slow") && range == null) {
                        // a third, then nothing until the test has stopped the download
                        out.write(FILE, 0, 10000);
                        out.flush();
                        release.await(20, TimeUnit.SECONDS);
                        from = 10000;
                    }
                    out.write(FILE, from, FILE.length - from);
                } catch (Exception e) {
                    // the client went away
                }
                x.close();
            }
        });
        app = Emulator.startMain("proxy: " + Emulator.commandServer());
        c = new File(Emulator.home, ".microemulator/filesystem/c");
    }

    /** Images: view a page's image, zoom through the server, reset the view, save an image, images off and on. */
    @Test
    public void images() throws Exception {
        // view: the focused image of a page opens from the menu (S237, S241) as an image page under the title bar;
        // the page itself scrolls sideways no further than it is drawn
        Page pic = open(base + "/pic.html");
        Emulator.key(54);
        assertEquals(0, pic.targetScrollX);
        focus(pic, 14);
        Emulator.key(-6, 53, 51);
        Page view = waitPage(pic);
        assertTrue(view.isImage());
        assertEquals(BrowserScreen.contentTop, view.top);
        assertArrayEquals(new int[] {300, 20}, StringUtil.decodeSize(view.getImageBytes()));
        // the image page is wider than the screen: at its left edge and at its right edge, the frame is drawn whole (a menu shows)
        for (int edge = 0; edge < 2; edge++) {
            int[] before = Emulator.screen();
            Emulator.key(-6);
            assertFalse("the menu is drawn", Arrays.equals(before, Emulator.screen()));
            Emulator.key(-7, -4, -4, -4, -4);
        }
        // zoom 300% through the command server's fullimg, which fetches the image by its own address
        zoom(view);

        // save: the image goes into the chosen folder under its own name
        Page img = open(base + "/img.png");
        app.handleCommand((byte) 61, (byte) 0, null);
        Page dialog = waitPage(img);
        chooseFolder(dialog);
        Emulator.key(-7);
        File saved = new File(c, "img.png");
        Emulator.until("the image saved", () -> saved.length() > 0);
        assertArrayEquals(Emulator.png(300, 20), Files.readAllBytes(saved.toPath()));
        Emulator.backToMain();
        Page big = zoom(img);

        // reset view: back to the left edge
        Emulator.key(-4);
        assertTrue(big.targetScrollX > 0);
        app.handleCommand((byte) 122, (byte) 0, null);
        assertEquals(0, big.targetScrollX);

        // images off: a page's images are not fetched; on again
        app.handleCommand((byte) 123, (byte) 0, null);
        assertEquals(0, RecordStorage.imageMode);
        Page plain = open(base + "/pic.html");
        assertEquals(0, plain.imageData.size());
        app.handleCommand((byte) 123, (byte) 0, null);
        assertTrue(RecordStorage.imageMode != 0);
        Emulator.backToMain();
    }

    /**
     * Downloads from a page's link into the chosen folder: a plain one, one named by Content-Disposition, one
     * stopped and resumed with a Range request; the list's rename and delete; and one resolved by the command server.
     */
    @Test
    public void downloads() throws Exception {
        Page dialog = addToList(open(base + "/links.html"), 0);
        chooseFolder(dialog);
        Emulator.key(-7);
        FileEntry plain = waitEntry("/file.bin", 2);
        assertArrayEquals(FILE, Files.readAllBytes(new File(c, "file.bin").toPath()));

        addToList(open(base + "/links.html"), 1);
        Emulator.key(-7);
        FileEntry named = waitEntry("/named", 2);
        assertEquals("report.pdf", named.fileName);
        assertArrayEquals(FILE, Files.readAllBytes(new File(c, "report.pdf").toPath()));
        assertFalse(new File(c, "named").exists());

        // stop after the first third, then resume from there
        addToList(open(base + "/links.html"), 2);
        Emulator.key(-7);
        final FileEntry slow = waitEntry("/slow", 0);
        Emulator.until("the first third", () -> slow.bytesReceived >= 10000);
        select(slow);
        // stop (on a thread of its own: closing the connection here waits for the server's next bytes)
        PageLoader loader = (PageLoader) slow.loader;
        Thread stop = new Thread() {
            public void run() {
                app.handleCommand((byte) -122, (byte) 10, null);
            }
        };
        stop.start();
        Emulator.until("the download stopped", () -> !loader.isReady());
        release.countDown();
        stop.join();
        loader.join(10000);
        assertEquals(1, slow.state);
        app.handleCommand((byte) -122, (byte) 11, null);
        Emulator.until("the download resumed to its end", () -> slow.state == 2);
        assertTrue(ranges.toString(), ranges.contains("/slow bytes=10000-"));
        assertArrayEquals(ranges.toString(), FILE, Files.readAllBytes(new File(c, "slow").toPath()));

        // the list: rename a finished file, then delete it with its file
        select(plain);
        app.handleCommand((byte) -122, (byte) 3, null);
        TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
        box.setString("renamed.bin");
        Emulator.press(box, Strings.get(22));
        Emulator.until("the file renamed", () -> "renamed.bin".equals(plain.fileName));
        assertArrayEquals(FILE, Files.readAllBytes(new File(c, "renamed.bin").toPath()));
        assertFalse(new File(c, "file.bin").exists());
        Emulator.backToMain();
        select(plain);
        app.handleCommand((byte) -122, (byte) 13, null);
        List ask = (List) Emulator.waitFor(List.class, 5000);
        ask.setSelectedIndex(0, true);
        Emulator.press(ask, Strings.get(22));
        Emulator.until("the entry deleted", () -> !DownloadScreen.downloads.contains(plain));
        assertFalse(new File(c, "renamed.bin").exists());

        // the list keeps 50 finished entries: older ones fill it up, and the next one to finish stays in it
        Vector older = new Vector();
        for (int i = DownloadScreen.downloads.size(); i < 50; i++) {
            FileEntry e = new FileEntry();
            e.url = e.referer = base + "/old" + i;
            e.fileName = e.suggestedName = "old" + i;
            e.folder = "/c/";
            e.state = 2;
            older.addElement(e);
            DownloadScreen.downloads.addElement(e);
        }

        // a page of the command server: command=download answers the ext:uc_dw: link
        Page page = open("t:asb:" + base + "/cmd.bin");
        assertFalse(page.isDirect());
        focus(page, 14);
        app.handleCommand((byte) 47, (byte) 0, null);
        Page answer = waitPage(page);
        Emulator.focusLink(answer, "ext:uc_dw:");
        Emulator.key(-5);
        Page info = waitPage(answer);
        Emulator.focusLink(info, "ext:add_dl/");
        Emulator.key(-5);
        waitPage(info);
        Emulator.key(-7);
        FileEntry resolved = waitEntry("/cmd.bin", 2);
        assertEquals("t:asb:" + base + "/cmd.bin", resolved.referer);
        assertArrayEquals(FILE, Files.readAllBytes(new File(c, "cmd.bin").toPath()));
        assertEquals(50, DownloadScreen.downloads.size());
        assertFalse(DownloadScreen.downloads.contains(older.lastElement()));
        for (int i = 0; i < older.size(); i++) {
            DownloadScreen.downloads.removeElement(older.elementAt(i));
        }
    }

    /**
     * A file field of a command server page: the file goes in chunks to the upload endpoint, then shows in lookfileList;
     * back on the form, a second file (a little more than the first chunk holds) goes alone.
     */
    @Test
    public void uploads() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(c, "up.bin"));
        out.write(new byte[2500]);
        out.close();
        out = new FileOutputStream(new File(c, "tail.bin"));
        out.write(new byte[960]);
        out.close();
        Page list = open("http://command/command=lookfileList?upload_ucfly_id=" + IdCodec.encodeId(base + "/form.html"));
        assertFalse(list.isDirect());
        String shown = upload(list, "up.bin");
        assertTrue(shown, shown.indexOf("up.bin 2500") != -1);
        assertFalse(list.upload.isUploading());

        app.handleCommand((byte) 12, (byte) 0, null);
        Emulator.until("back on the form", () -> app.currentItem().activeEntry() == list);
        // the focus is still on the send button
        Emulator.key(-1, -1);
        shown = upload(list, "tail.bin");
        assertTrue(shown, shown.indexOf("tail.bin 960") != -1);
        assertEquals(shown, shown.indexOf("up.bin"), shown.lastIndexOf("up.bin"));
    }

    /** Picks a file of c/ in the page's file field and sends the form; returns the texts of the answer. */
    private static String upload(Page page, String file) throws Exception {
        focus(page, 6);
        Emulator.key(-5);
        roots();
        openInBrowser("c");
        openInBrowser(file);
        assertTrue(page.getFields()[1][0].startsWith(HostFilter.prefix));
        focus(page, 13);
        Emulator.key(-5);
        return Emulator.text(waitPage(page), false);
    }

    /** The file browser from a form's file field: roots, folders first, open, up, pick; the form sends the file. */
    @Test
    public void fileBrowser() throws Exception {
        new File(c, "dir").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(c, "dir/a.txt"));
        out.write("hello".getBytes("UTF-8"));
        out.close();
        Page form = open(base + "/form.html");
        Window window = app.currentItem();
        focus(form, 6);
        Emulator.key(-5);
        Page roots = roots();
        assertEquals("c", name(roots, 0));
        assertEquals("e", name(roots, 1));
        openInBrowser("c");
        assertEquals("dir", name(browser(), 1));
        openInBrowser("dir");
        assertEquals(2, browser().records.size());
        assertEquals("a.txt", name(browser(), 1));
        // the right soft key goes up
        Page dir = browser();
        Emulator.key(-7);
        assertEquals("dir", name(waitPage(dir), 1));
        openInBrowser("dir");
        openInBrowser("a.txt");
        assertEquals(window, app.currentItem());
        assertEquals("file:///c/dir/a.txt", form.getFields()[1][0]);
        focus(form, 13);
        Emulator.key(-5);
        Emulator.until("the form sent", () -> posted != null);
        String sent = new String(posted, "UTF-8");
        assertTrue(sent, sent.indexOf("filename=\"a.txt\"") != -1 && sent.indexOf("hello") != -1);
    }

    // ---- helpers ----

    /** Answers with a page of that body. */
    private static void html(com.sun.net.httpserver.HttpExchange x, String body) throws java.io.IOException {
        Emulator.answer(x, "text/html", ("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
    }

    /** Opens url in the web tab (closing the download list first, as its right soft key does) and waits for it. */
    private static Page open(String url) throws Exception {
        Emulator.backToMain();
        if (app.currentItem() == app.downloadWindow) {
            app.handleCommand((byte) -122, (byte) 99, null);
        }
        return Emulator.open(url, 0);
    }

    /** Waits until the current window shows another page than before, loaded. */
    private static Page waitPage(Page before) throws Exception {
        Emulator.until("another page loaded", () -> app.currentItem().activeTask == null && app.currentItem().activeEntry() != null
                && app.currentItem().activeEntry() != before && app.display.getCurrent() == app);
        return app.currentItem().activeEntry();
    }

    /** Focuses an image page's image and zooms it to 300% from the menu (S237, S241); returns the page shown. */
    private static Page zoom(Page image) throws Exception {
        Emulator.key(-2, -6, 53, 51);
        List zoom = (List) Emulator.waitFor(List.class, 5000);
        zoom.setSelectedIndex(1, true);
        Emulator.press(zoom, Strings.get(22));
        Page big = waitPage(image);
        assertTrue(big.isImage());
        assertArrayEquals(new int[] {900, 60}, StringUtil.decodeSize(big.getImageBytes()));
        return big;
    }

    /** Moves the focus down to the first record of a type. */
    private static void focus(Page page, int type) throws Exception {
        Emulator.focus(page, "record of type " + type, r -> r[0] == type);
    }

    /** Download (47) of the index-th link, then its "add to the list" link: the save dialog. */
    private static Page addToList(Page page, int index) throws Exception {
        focus(page, 14);
        for (int i = 0; i < index; i++) {
            Emulator.key(-2);
        }
        app.handleCommand((byte) 47, (byte) 0, null);
        Page info = waitPage(page);
        Emulator.focusLink(info, "ext:add_dl/");
        Emulator.key(-5);
        return waitPage(info);
    }

    /** The save dialog's folder field: the browser in its folder mode, root c/, OK from its menu. */
    private static void chooseFolder(Page dialog) throws Exception {
        focus(dialog, 6);
        Emulator.key(-5);
        roots();
        openInBrowser("c");
        Emulator.key(-6);
        Emulator.key(-5);
        Emulator.until("back in the dialog", () -> app.currentItem().activeEntry() == dialog);
        assertEquals("/c/", DownloadScreen.downloadFolder);
    }

    /** The browser's listing, gone up to the roots (it starts in the folder it was last in). */
    private static Page roots() throws Exception {
        Page list = browser();
        while (name(list, 0).equals("...")) {
            Emulator.key(-5);
            list = waitPage(list);
        }
        return list;
    }

    private static Page browser() throws Exception {
        Emulator.until("the file browser", () -> app.currentItem().host instanceof FileBrowser && "ext:fls".equals(app.currentItem().activeEntry().url));
        return app.currentItem().activeEntry();
    }

    private static String name(Page list, int row) {
        return (String) ((Object[]) list.records.elementAt(row))[0];
    }

    /** Focuses the browser's row of that name and opens it with FIRE. */
    private static void openInBrowser(String entry) throws Exception {
        Page list = browser();
        for (int i = 0; i < 10 && !entry.equals(name(list, list.focusIndex)); i++) {
            Emulator.key(-2);
        }
        assertEquals(entry, name(list, list.focusIndex));
        Emulator.key(-5);
        Emulator.until("the row opened", () -> app.currentItem().activeEntry() != list);
    }

    private static FileEntry waitEntry(String path, int state) throws Exception {
        FileEntry[] found = new FileEntry[1];
        Emulator.until(path + " in state " + state, () -> {
            for (int i = 0; i < DownloadScreen.downloads.size(); i++) {
                FileEntry e = (FileEntry) DownloadScreen.downloads.elementAt(i);
                if (e.url.endsWith(path) && e.state == state) {
                    found[0] = e;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Focuses an entry's row in the download list, opening the finished tab for a finished entry; again when a
     * rebuild of the list (after a state change) took the focus away.
     */
    private static void select(FileEntry entry) throws Exception {
        for (int attempt = 0; attempt < 5; attempt++) {
            Emulator.backToMain();
            assertEquals(app.downloadWindow, app.currentItem());
            DownloadScreen list = (DownloadScreen) app.downloadWindow.host;
            if (DownloadScreen.tabMode != (entry.state == 2 ? 2 : 1)) {
                app.handleCommand((byte) -122, (byte) (entry.state == 2 ? 61 : 62), null);
            }
            for (int i = 0; i < 30 && list.getSelectedItem() != entry; i++) {
                Emulator.key(i < 15 ? -2 : -1);
            }
            Thread.sleep(300);
            if (list.getSelectedItem() == entry) {
                return;
            }
        }
        throw new AssertionError("not in the list");
    }
}
