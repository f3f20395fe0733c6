package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The main screen's content renderer and start settings: the home page and the windows kept
 * across restarts, the search engines, the hosts whose pages may change settings, the local
 * pages' lookups, and the link rows (record type 60) it puts on local pages, paints and opens.
 */
public final class HostFilter {
    /**
     * An upload field's value once DownloadScreen.prepareUpload has queued its file; the field
     * then shows the file's name instead.
     */
    public static String prefix = "file|upload://";

    /**
     * The command server's own page, opened by menu action 95; set by prepare.
     */
    public static String targetUrl = null;

    /**
     * The command server's host at the last start, kept in store D.
     */
    public static String lastHost = "";

    /**
     * Version of the search choice (engineIndex, engineName), kept with it in store D.
     */
    public static int version = 1;

    private static boolean ready = false;

    // The start page shows this many of the newest visited pages; the history page shows all.
    private static final int NAVIGATION_LINKS = 5;

    private final BrowserScreen app;

    /**
     * Settings by name; BrowserScreen.init shows the home page instead of the saved windows once
     * two or more are known. Nothing in this client puts any here, so it stays empty.
     */
    public Hashtable attributes = new Hashtable();

    /**
     * Each engine is {name, URL with "%s" for the query, icon or null}.
     */
    public Vector engines = new Vector();

    /**
     * The chosen engine: its index and its name (kept in store D).
     */
    public byte engineIndex = 0;
    public String engineName = "";

    /**
     * The names of the local pages openSource holds.
     */
    public Object index;

    /**
     * The addresses of the windows open at the last save (String[]) and which of them was active.
     */
    public Object savedUrls = null;
    public int savedActive = 0;

    public HostFilter(BrowserScreen app) {
        this.app = app;
        // The command server's search is the engine every client has.
        this.engines.addElement(new Object[] {Strings.get(220), BrowserScreen.startPageSearchCommand + "&q=%s", null});
        Vector names = new Vector();
        names.addElement("lp_help");
        this.index = names;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Runs once at start, after BrowserScreen.init has read the application properties and /data:
     * records the command server named there (lastHost) and makes it menu 95's page.
     */
    public static void prepare() {
        if (StringUtil.hasText(BrowserScreen.proxyUrl)) {
            lastHost = new Url(BrowserScreen.proxyUrl).host;
            targetUrl = BrowserScreen.proxyUrl;
        }
        ready = true;
    }

    /**
     * Pages of the command server (its own host or the "command" pseudo-host) may change settings
     * through ext:settings and ext:fresh_us_data; no other page may.
     */
    public static boolean isTrusted(String url) {
        if (StringUtil.isEmpty(url)) {
            return false;
        }
        String host = new Url(url).host;
        if (host == null) {
            return false;
        }
        return host.equals("command") || (StringUtil.hasText(BrowserScreen.proxyUrl) && host.equals(new Url(BrowserScreen.proxyUrl).host));
    }

    /**
     * Opens the start page: in a new tab when asked or when no window is open yet, else in the
     * current window.
     */
    public final void showHome(boolean newTab) {
        this.app.initNavigation();
        if (newTab || this.app.currentItem() == null) {
            this.app.addItem((byte) 1, (byte) 0);
        } else {
            this.app.openUrl("ext:startpage");
        }
    }

    /**
     * Reads store D, this renderer's section with it, and store F (clipboard and search history),
     * both written at exit.
     */
    public final void loadStartup() {
        this.app.loadState();
        BrowserScreen.loadLists();
    }

    /**
     * Reopens the windows saved at the last exit, each in its own tab after the current one. home
     * shows the start page first (also when nothing was saved, so a window is always open).
     * select activates the tab that was active at exit, otherwise the start page's.
     */
    public final void restore(boolean home, boolean select) {
        String[] urls = (String[]) this.savedUrls;
        if (home || urls == null || urls.length == 0) {
            this.showHome(false);
        }
        int first = this.app.activeIndex;
        int offset = this.app.windows.size();
        for (int i = 0; urls != null && i < urls.length; i++) {
            this.app.openUrlInWindow(urls[i], 0, 0, this.app.addItem((byte) 0, (byte) 0));
        }
        int active = select && urls != null && this.savedActive < urls.length ? offset + this.savedActive : first;
        if (active < this.app.windows.size()) {
            this.app.activeIndex = active;
        }
        // The windows are back: the status screen gives way, as init does after showHome.
        this.app.sendCommand(99);
    }

    /**
     * Writes the addresses of the open windows and the active one's position among them. The
     * browser's own pages ("ext:") are left out: the start page is rebuilt instead.
     */
    public final void save(DataOutputStream out) throws IOException {
        Vector urls = new Vector();
        int active = 0;
        for (int i = 0; i < this.app.windows.size(); i++) {
            Page page = ((Window) this.app.windows.elementAt(i)).activeEntry();
            if (page != null && StringUtil.hasText(page.url) && !Url.isInternal(page.url)) {
                if (i == this.app.activeIndex) {
                    active = urls.size();
                }
                urls.addElement(page.url);
            }
        }
        out.writeByte(urls.size());
        for (int i = 0; i < urls.size(); i++) {
            out.writeUTF((String) urls.elementAt(i));
        }
        out.writeByte(active);
    }

    public final void readState(DataInputStream in) throws IOException {
        String[] urls = new String[in.readByte()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = in.readUTF();
        }
        this.savedUrls = urls;
        this.savedActive = in.readByte();
    }

    /**
     * Closes every window, before the user's data is fetched anew.
     */
    public final void close() {
        for (int i = this.app.windows.size() - 1; i >= 0; i--) {
            ((Window) this.app.windows.elementAt(i)).destroy();
        }
        this.app.windows.removeAllElements();
        this.app.activeIndex = -1;
    }

    /**
     * Opens windows again after close: the saved ones when restoreSaved is set, else the start
     * page alone when home is set.
     */
    public final void reset(boolean home, boolean restoreSaved) {
        // Nothing is left to fetch once the windows are open again, so the status screen that asked
        // for this (mode 3) goes straight back to them.
        if (this.app.midlet.statusScreen != null) {
            this.app.midlet.statusScreen.returnMode = 0;
        }
        if (restoreSaved) {
            this.restore(home, true);
        } else if (home) {
            this.showHome(true);
        }
        this.app.sendCommand(99);
    }

    /**
     * Once the tabs or the page's sections change, the windows saved at the last exit are no
     * longer the ones to reopen.
     */
    public final void reset() {
        this.savedUrls = null;
        this.savedActive = 0;
    }

    /**
     * Back to the first search engine.
     */
    public final void resetDefaults() {
        this.engineIndex = 0;
        this.engineName = "";
    }

    public final void setSearchEngine(int i) {
        if (i >= 0 && i < this.engines.size()) {
            this.engineIndex = (byte) i;
            this.engineName = (String) ((Object[]) this.engines.elementAt(i))[0];
        }
    }

    /**
     * The chosen engine's URL with "%s" where the encoded query goes; the first engine's when the
     * saved name is not in the list, and null without engines.
     */
    public final String getSearchUrl() {
        Object[] engine = this.currentEngine();
        return engine == null ? null : (String) engine[1];
    }

    /**
     * The chosen engine's icon, shown in the start page's search box.
     */
    public final Image currentPreview() {
        Object[] engine = this.currentEngine();
        return engine == null ? null : (Image) engine[2];
    }

    private Object[] currentEngine() {
        for (int i = 0; i < this.engines.size(); i++) {
            Object[] engine = (Object[]) this.engines.elementAt(i);
            if (engine[0].equals(this.engineName)) {
                return engine;
            }
        }
        return this.engines.size() == 0 ? null : (Object[]) this.engines.elementAt(0);
    }

    /**
     * Shares through the command server (command uclx): kind 8 a page by its title and address,
     * kind 15 a piece of selected text.
     */
    public final void addRequest(String title, String url, String text, int kind) {
        String[] names = new String[] {"command", kind == 15 ? "text" : "page_url", "page_title"};
        String[] values = new String[] {"uclx", kind == 15 ? text : url, StringUtil.orEmpty(title)};
        this.app.submitRequest(PageFactory.buildParams(names, values), PageFactory.buildTarget(this.app.currentItem(), 0, PageFactory.newPage(0)));
    }

    /**
     * The local pages the client ships: the bundled help file, named in index.
     */
    public static ContentSource openSource() throws IOException {
        return new ContentSource(new ByteArrayInputStream(StringUtil.readResource("/h.htm", BrowserScreen.getInstance())));
    }

    /**
     * Fills a local page from its source, read like any HTML page.
     */
    public final void render(Page page, ContentSource source) throws IOException {
        DataInputStream input = new DataInputStream(source.stream);
        PageLoader loader = new PageLoader(this.app, this.app.selectedItem(), page, input, new ByteReader(source.stream));
        loader.parse();
        loader.layout();
        loader.complete();
    }

    /**
     * Marks a page the browser builds itself as the local page name, so it is found and kept
     * like the others.
     */
    public final void applyToPage(Page page, String name, BrowserScreen screen) {
        page.setUrl("ext:lp:" + name);
    }

    /**
     * The start page's header: the address box and the search box.
     */
    public static void writeHeader(Page page) {
        int width = BrowserScreen.pageWidth - (page.padding << 1);
        int height = StringUtil.fontHeight(page.fontId) + 8;
        Window.addRecord(page, 52, width, height, null);
        Window.addRecord(page, 61, width, height, null);
    }

    /**
     * The newest visited pages as link rows, under the start page's header.
     */
    public static void writeNavigation(Page page) {
        addLinks(page, NAVIGATION_LINKS);
    }

    /**
     * Ends a download page with the same links as the start page, whatever links of kind
     * (renderDownloadPage's bits) it offers above them.
     */
    public static void decorate(Page page, short kind) {
        addLinks(page, NAVIGATION_LINKS);
    }

    /**
     * The history page: every visited page, newest first.
     */
    public static void fillHistory(Page page) {
        addLinks(page, BrowserScreen.recentUrls.size());
        page.finish();
    }

    private static void addLinks(Page page, int count) {
        int width = BrowserScreen.pageWidth - (page.padding << 1);
        int height = StringUtil.fontHeight(page.fontId) + 4;
        Vector recent = BrowserScreen.recentUrls;
        for (int i = recent.size() - 1; i >= 0 && i >= recent.size() - count; i--) {
            Window.addRecord(page, 60, width, height, recent.elementAt(i));
        }
    }

    /**
     * A link row's title and address ({title, url}); data may be null, then it is read through the
     * record. full puts the address in place of an empty title.
     */
    public final Object[] describe(boolean full, Page page, byte[] record, Object data) {
        MenuEntry entry = (MenuEntry) (data != null ? data : page.records.elementAt(LayoutNode.readField(record, Window.SCHEMA_RECORD_INDEX, 0)));
        String title = full && StringUtil.isEmpty(entry.title) ? entry.url : entry.title;
        return new Object[] {title, entry.url};
    }

    public final boolean paintRecord(Graphics2 g, Page page, byte[] record, Object data) {
        return FavorPanel.paintRow(g, page, record, (String) this.describe(true, page, record, data)[0]);
    }

    /**
     * Opens the row's page in the current window; nothing needs repainting here.
     */
    public final int applyRecord(Page page, byte[] record, Object data) {
        this.app.openUrl((String) this.describe(false, page, record, data)[1]);
        return 0;
    }
}
