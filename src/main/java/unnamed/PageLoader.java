package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.core.MainMidlet;

/**
 * The loader thread. It fetches a page from its own server over HTTP (or a command from the
 * command server at BrowserScreen.proxyUrl), keeps the cookies the answers set, turns HTML and WML
 * into the page's records through PageRenderer, an image into an image page, and offers any
 * other content as a download; then it loads the page's images. The same class downloads a
 * file into its FileEntry and reads the bundled help page.
 */
public final class PageLoader extends Thread {
    /** The upload server as "x|id|host,port,path", taken from the command server's answers. */
    public static String serverConfig = null;
    /** The device's platform name and profile, sent in the User-Agent. */
    public static String[] platformIds = {property("microedition.platform", "MIDP"), property("microedition.profiles", "MIDP-2.0")};
    /** Pages shown, each "time\nurl\nsize", the newest last. */
    public static Vector log = new Vector();
    /** Bytes received from the network since the traffic counter was reset. */
    public static int trafficBytes = 0;
    /** Page layouts done since the screen size last changed. */
    public static int layoutCounter = 0;
    private static final Vector running = new Vector();
    /** What record() keeps: [0] the host of the page last shown, [1] the referrer of the next load. */
    private static final String[] recorded = new String[2];
    private static final int LOG_SIZE = 20;
    private static final int MAX_REDIRECTS = 5;
    /** Page size limits of the settings' size choice, in KB; 0 is no limit. */
    private static final int[] SIZE_LIMITS = {0, 3, 8, 15, 25, 50, 100, 200, 350, 500, 650};

    /** 7: the start-up request to the command server, which answers with its settings. */
    public int action = 0;
    public String label = null;
    public DownloadScreen upload = null;
    /** Bit 1: the downloaded file is deleted when the download ends. */
    public int options = 0;
    public Page page = null;
    /** The charset the answer names, or null. */
    public String contentCharset = null;

    private BrowserScreen app = null;
    private Window window = null;
    private String url = null;
    private int urlType = 0;
    private String[] names = null;
    private String[] values = null;
    private String[] oriNames = null;
    private String[] oriValues = null;
    private String method = "GET";
    private String encoding = "";
    private String protocol = null;
    private int level = 0;
    private Page srcPage = null;
    private int form = 0;
    private DataInputStream input = null;
    private DownloadScreen downloads = null;
    private FileEntry item = null;

    private volatile boolean cancelled = false;
    private boolean finished = false;
    private boolean cacheable = true;
    private HttpConnection connection = null;
    /** The address that answered the last request, after redirects. */
    private String answered = null;
    private int received = 0;
    private int expected = -1;
    private Timer timer = null;
    /** Images the page asked for: {int[]{1, image index}, url}. */
    private final Vector jobs = new Vector();

    public PageLoader(BrowserScreen app, Window window, Page page, String url, int urlType, String[] names,
            String[] values, String[] oriNames, String[] oriValues, String[] param, int level, Page srcPage,
            int form) {
        this.app = app;
        this.window = window;
        this.page = page;
        this.url = url;
        this.urlType = urlType;
        this.level = level;
        this.srcPage = srcPage;
        this.form = form;
        Object[] request = page == null ? null : page.request;
        if (param == null && request != null) {
            // A reload sends the stored request again.
            names = (String[]) request[5];
            values = (String[]) request[6];
            oriNames = (String[]) request[7];
            oriValues = (String[]) request[8];
            int[] state = (int[]) request[9];
            this.urlType = state[2];
            this.form = state[1];
            param = new String[]{(String) request[10], state[3] == -1 ? "" : state[3] == 0
                    ? "application/x-www-form-urlencoded" : "multipart/form-data", (String) request[2]};
        }
        this.names = names;
        this.values = values;
        this.oriNames = oriNames;
        this.oriValues = oriValues;
        if (param != null) {
            this.method = param[0] == null ? "GET" : param[0];
            this.encoding = param[1] == null ? "" : param[1];
            this.protocol = param[2];
        }
    }

    /** A load with no page: url, or with null the start-up request the action names. */
    public PageLoader(Object url) {
        this.url = (String) url;
    }

    /** Reads a page from a stream rather than the network: parse, layout and complete are called in turn. */
    public PageLoader(BrowserScreen app, Window window, Page page, DataInputStream input, ByteReader reader) {
        this.app = app;
        this.window = window;
        this.page = page;
        this.input = input;
        this.url = page.url;
    }

    /** Downloads item into its file, resuming after the bytes it already has. */
    public PageLoader(BrowserScreen app, Window window, DownloadScreen downloads, FileEntry item) {
        this.app = app;
        this.window = window;
        this.downloads = downloads;
        this.item = item;
        this.url = item.url;
    }

    private static String property(String key, String fallback) {
        String value = System.getProperty(key);
        return value == null ? fallback : value;
    }

    // ---- state ----

    /** True while the load runs and has not been cancelled. */
    public final boolean isReady() {
        return !this.cancelled && !this.finished;
    }

    /** Loads that show in their window; prefetched pages and the status screen's portal load behind. */
    public final boolean isPageType() {
        return this.page != null && !this.page.hasOption(0) && this.urlType != 6;
    }

    public final int sizeKb() {
        return this.received >> 10;
    }

    public final boolean hasProgressTimer() {
        return this.timer != null;
    }

    /** With false, the page of this load is kept out of (and taken from) its window's page cache. */
    public final void applyCacheFlags(boolean cache) {
        this.cacheable = cache;
        if (!cache && this.window != null && this.url != null) {
            this.window.takePage(this.url);
        }
    }

    public final void setProgress(String text) {
        if (this.window != null) {
            this.window.setProgress(text, this.window.progress);
            this.window.refreshRepaint();
        }
    }

    /**
     * Stops parts of the work: 1 the document (its connection is closed, so a blocked read
     * returns), 2 the images still to load.
     */
    public final void stop(int part) {
        if ((part & 2) != 0) {
            this.jobs.removeAllElements();
        }
        if ((part & 1) != 0) {
            this.cancelled = true;
            StringUtil.closeQuietly(this.connection);
        }
    }

    /**
     * Ends the load, once: the window leaves its loading state and, for the status screen's
     * request, the status screen gives way. Cancelled, the document and its images are stopped.
     */
    public final void finish(boolean cancel) {
        synchronized (this) {
            if (this.finished) {
                return;
            }
            if (cancel) {
                stop(3);
            }
            this.finished = true;
        }
        stopTimer();
        running.removeElement(this);
        if (this.window != null) {
            if (this.window.activeTask == this) {
                // Cleared first, so changeState(0) does not finish this loader again.
                this.window.activeTask = null;
                this.window.changeState(0);
            }
            if (this.window.pendingTask == this) {
                this.window.pendingTask = null;
            }
            this.window.refreshRepaint();
        }
        if (this.urlType == 6 && MainMidlet.instance != null && MainMidlet.instance.statusScreen != null) {
            MainMidlet.instance.statusScreen.setState(99);
        }
    }

    public static void cancelAll() {
        for (int i = running.size() - 1; i >= 0; i--) {
            ((PageLoader) running.elementAt(i)).finish(true);
        }
    }

    // ---- the loader's lasting state ----

    /** Keeps s for the next loads: kind 0 the host of the page shown, kind 1 the next load's referrer. */
    public static void record(String s, int kind) {
        recorded[kind] = s;
    }

    public static void resetAll() {
        log.removeAllElements();
        recorded[0] = null;
        recorded[1] = null;
    }

    public static void save(DataOutputStream out) throws IOException {
        out.writeUTF(serverConfig == null ? "" : serverConfig);
        out.writeInt(trafficBytes);
        int from = Math.max(0, log.size() - LOG_SIZE);
        out.writeByte(log.size() - from);
        for (int i = from; i < log.size(); i++) {
            out.writeUTF((String) log.elementAt(i));
        }
    }

    public static void readState(DataInputStream in) throws IOException {
        String config = in.readUTF();
        serverConfig = config.length() == 0 ? null : config;
        trafficBytes = in.readInt();
        log.removeAllElements();
        for (int n = in.readByte(); n > 0; n--) {
            log.addElement(in.readUTF());
        }
    }

    /**
     * The sources holding the local page `name`: the bundled source, when the index (the names it
     * holds) lists the name; none otherwise.
     */
    public static Vector search(Object index, String name, ContentSource source, BrowserScreen app) {
        Vector found = new Vector();
        if (source != null && index instanceof Vector && ((Vector) index).contains(name)) {
            found.addElement(source);
        }
        return found;
    }

    // ---- requests ----

    /** Requests that go to the command server: no URL, the "command" host, or the "t:" scheme. */
    public static boolean isCommand(String url) {
        return url == null || url.length() == 0 || url.startsWith("http://command/") || url.startsWith("t:");
    }

    public static HttpConnection openConnection(String scheme, String hostPort, String path) throws IOException {
        return (HttpConnection) Connector.open(scheme + hostPort + path, Connector.READ_WRITE, true);
    }

    /** The address a command goes to on the command server, with the client's version. */
    private String commandUrl(boolean post) throws IOException {
        String base = BrowserScreen.proxyUrl;
        if (StringUtil.isEmpty(base)) {
            throw new IOException("no command server");
        }
        String target;
        if (this.urlType == 6) {
            target = base + "/portal";
        } else if (this.url.startsWith("http://command/")) {
            target = base + "/" + this.url.substring("http://command/".length());
        } else if (this.url.startsWith("t:")) {
            target = base + "/t?q=" + Url.encode(this.url);
        } else {
            target = base + "/";
            if (!post && this.names != null) {
                target += "?" + formBody();
            }
        }
        return target + (target.indexOf('?') == -1 ? "?" : "&") + "ver=" + Url.encode(BrowserScreen.version);
    }

    /** The parameters as name=value&... in form encoding. */
    private String formBody() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; this.names != null && i < this.names.length; i++) {
            if (this.names[i] == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Url.encode(this.names[i])).append('=').append(Url.encode(this.values[i]));
        }
        return sb.toString();
    }

    /**
     * Opens url, sends the request and follows redirects, storing every cookie the answers set.
     * A 301, 302 or 303 after a POST goes on as a GET, as browsers do.
     */
    private HttpConnection send(String target, boolean post, String referer) throws IOException {
        boolean command = isCommand(this.url) || this.urlType == 6;
        for (int hop = 0; ; hop++) {
            HttpConnection c = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);
            this.connection = c;
            if (this.cancelled) {
                throw new IOException("cancelled");
            }
            c.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
            c.setRequestProperty("User-Agent", RecordStorage.userAgentIndex == 0 ? platformIds[0] + " Profile/" + platformIds[1]
                    : BrowserScreen.userAgents[RecordStorage.userAgentIndex]);
            c.setRequestProperty("Accept", "text/html, application/xhtml+xml, text/vnd.wap.wml, image/*, */*");
            String cookie = Storage.getCookie(target);
            if (cookie.length() > 0) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (referer != null) {
                c.setRequestProperty("Referer", referer);
            }
            if (this.item != null && this.item.bytesReceived > 0) {
                c.setRequestProperty("Range", "bytes=" + this.item.bytesReceived + "-");
            }
            if (post) {
                writeBody(c);
            }
            int code = c.getResponseCode();
            Storage jar = Storage.getInstance();
            String key;
            for (int i = 0; (key = c.getHeaderFieldKey(i)) != null; i++) {
                if ("set-cookie".equalsIgnoreCase(key)) {
                    jar.setCookie(target, c.getHeaderField(i));
                }
            }
            if (command && c.getHeaderField("server_config") != null) {
                serverConfig = c.getHeaderField("server_config");
            }
            String location = c.getHeaderField("Location");
            if (code < 300 || code > 308 || code == HttpConnection.HTTP_NOT_MODIFIED || location == null || hop == MAX_REDIRECTS) {
                this.answered = target;
                return c;
            }
            StringUtil.closeQuietly(c);
            target = Url.resolve(target, location);
            post = post && (code == HttpConnection.HTTP_TEMP_REDIRECT || code == 308);
        }
    }

    private void writeBody(HttpConnection c) throws IOException {
        byte[] body = null;
        if (this.item != null) {
            body = this.item.data;
            c.setRequestProperty("Content-Type", this.item.mimeType != null ? this.item.mimeType
                    : "application/x-www-form-urlencoded");
        } else if (this.encoding.startsWith("multipart")) {
            String boundary = "----" + Long.toString(System.currentTimeMillis(), 36);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = c.openOutputStream();
            writeMultipart(out, boundary);
            out.close();
            return;
        } else {
            body = StringUtil.toBytes(formBody());
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
        c.setRequestProperty("Content-Length", String.valueOf(body.length));
        OutputStream out = c.openOutputStream();
        out.write(body);
        out.close();
    }

    /** Each field as a part; a file field (its value the file's "file:///..." address) sends the file's bytes. */
    private void writeMultipart(OutputStream out, String boundary) throws IOException {
        int files = 0;
        for (int i = 0; i < this.names.length; i++) {
            if (this.values[i] != null && this.values[i].startsWith("file://")) {
                files++;
            }
        }
        int file = 0;
        for (int i = 0; i < this.names.length && isReady(); i++) {
            if (this.names[i] == null) {
                continue;
            }
            String value = this.values[i] == null ? "" : this.values[i];
            StringBuffer part = new StringBuffer("--").append(boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"").append(this.names[i]).append('"');
            if (value.startsWith("file://")) {
                part.append("; filename=\"").append(value.substring(value.lastIndexOf('/') + 1))
                        .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                out.write(StringUtil.toBytes(part.toString()));
                // FileAccess takes the path after the scheme.
                FileBrowser.copyStream(value.substring("file://".length()), out, this, file++, files);
            } else {
                out.write(StringUtil.toBytes(part.append("\r\n\r\n").append(value).toString()));
            }
            out.write(StringUtil.toBytes("\r\n"));
        }
        out.write(StringUtil.toBytes("--" + boundary + "--\r\n"));
    }

    /** The charset parameter of a Content-Type value, or null. */
    private static String charsetOf(String type) {
        int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
        if (at == -1) {
            return null;
        }
        String cs = type.substring(at + 8).trim();
        int end = cs.indexOf(';');
        cs = end == -1 ? cs : cs.substring(0, end).trim();
        if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() > 1) {
            cs = cs.substring(1, cs.length() - 1);
        }
        return cs.length() == 0 ? null : cs;
    }

    /** Reads the answer's body, counting progress and stopping at the size setting's limit. */
    private byte[] readBody(HttpConnection c, int limit) throws IOException {
        InputStream in = c.openInputStream();
        try {
            this.expected = (int) c.getLength();
            ByteArrayOutputStream out = new ByteArrayOutputStream(this.expected > 0 ? this.expected : 4096);
            byte[] buffer = new byte[4096];
            int n;
            while (isReady() && (limit <= 0 || this.received < limit) && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                count(n);
            }
            return out.toByteArray();
        } finally {
            StringUtil.closeQuietly(in);
        }
    }

    private void count(int n) {
        this.received += n;
        trafficBytes += n;
        stopTimer();
        if (this.window != null && this.page != null && isPageType()) {
            int percent = this.expected > 0 ? this.received * 100 / this.expected : this.received / 1024 % 100;
            this.window.setProgress(this.label != null ? this.label : this.window.title, Math.min(percent, 100));
            this.window.refreshRepaint();
        }
    }

    private void startTimer() {
        final Window w = this.window;
        if (w == null) {
            return;
        }
        this.timer = new Timer();
        // Until the first bytes arrive the title shows moving dots, repainted here.
        this.timer.schedule(new TimerTask() {
            public void run() {
                w.refreshRepaint();
            }
        }, 300, 300);
    }

    private void stopTimer() {
        Timer t = this.timer;
        this.timer = null;
        if (t != null) {
            t.cancel();
        }
    }

    // ---- the thread ----

    public final void run() {
        running.addElement(this);
        try {
            if (this.item != null) {
                download();
            } else if (this.page == null) {
                // A page-less request: only its cookies and the command server's settings count.
                this.url = this.action == 7 || this.url == null ? "http://command/command=null" : this.url;
                HttpConnection c = send(isCommand(this.url) ? commandUrl(false) : this.url, false, null);
                readBody(c, 0);
            } else {
                loadPage();
            }
        } catch (Throwable e) {
            if (isReady() && this.page != null && isPageType()) {
                this.window.addPage(BrowserScreen.buildMessage(new String[]{this.url, e.toString()}, null));
                this.window.refreshKeys();
            }
        } finally {
            StringUtil.closeQuietly(this.connection);
            finish(false);
            if (this.app != null) {
                this.app.updateScreen();
            }
        }
    }

    private void loadPage() throws IOException {
        if (isPageType()) {
            this.window.changeState(1);
            this.window.setProgress(this.label != null ? this.label : this.url, 0);
            startTimer();
        }
        if (this.upload != null) {
            // Files picked for the upload server go first; the form carries their references.
            this.upload.uploadAll(this);
        }
        boolean post = "POST".equalsIgnoreCase(this.method) && this.names != null;
        String target;
        String fragment = "";
        String referer = recorded[1] != null ? recorded[1] : this.srcPage != null && Url.isRemote(this.srcPage.url)
                ? this.srcPage.url : recorded[0] == null ? null : "http://" + recorded[0] + "/";
        recorded[1] = null;
        if (isCommand(this.url) || this.urlType == 6) {
            target = commandUrl(post);
        } else {
            target = Url.hasScheme(this.url) ? this.url : (this.protocol == null ? "http://" : this.protocol) + this.url;
            int hash = target.indexOf('#');
            fragment = hash == -1 ? "" : target.substring(hash);
            target = hash == -1 ? target : target.substring(0, hash);
            if (!post && this.names != null) {
                target += (target.indexOf('?') == -1 ? "?" : "&") + formBody();
            }
            this.page.setOption(Page.DIRECT);
            // the address as asked for, before redirects: what sharing the page sends
            this.page.label = target + fragment;
        }
        if (this.form != 0 && this.srcPage != null) {
            PageFactory.remember(this.srcPage.url, this.names, this.values, this.oriNames, this.oriValues);
        }
        HttpConnection c = send(target, post, referer);
        // Relative links resolve against the address that answered (ext:cf:, choices): the command
        // server's pages lead back to it.
        this.page.baseUrl = this.answered;
        if (!isCommand(this.url) && this.urlType != 6) {
            this.url = this.answered + fragment;
        }
        int code = c.getResponseCode();
        if (code >= 400) {
            throw new IOException(code + " " + c.getResponseMessage());
        }
        String type = c.getType();
        String lower = type == null ? "" : type.toLowerCase();
        if (!isPageContent(lower)) {
            // Anything else is offered as a download of the address it came from.
            String size = c.getLength() > 0 ? String.valueOf(c.getLength()) : null;
            String name = DownloadScreen.parseFilename(c.getHeaderField("Content-Disposition"));
            StringUtil.closeQuietly(c);
            if (isPageType()) {
                this.app.openDownload(this.window, new String[]{this.url, referer, size, name, null, type});
            }
            return;
        }
        this.contentCharset = charsetOf(type);
        int limit = SIZE_LIMITS[RecordStorage.pageSizeLimit % SIZE_LIMITS.length] << 10;
        byte[] body = readBody(c, lower.startsWith("image/") ? 0 : limit);
        StringUtil.closeQuietly(c);
        if (!isReady()) {
            return;
        }
        this.page.url = this.url;
        this.page.level = this.level;
        this.page.contentType = type;
        this.page.data = body;
        this.input = new DataInputStream(new ByteArrayInputStream(body));
        if (lower.startsWith("image/")) {
            fill(this.page, lower, body, this);
        } else {
            parse();
        }
        layout();
        complete();
        show();
        loadImages();
    }

    private static boolean isPageContent(String type) {
        return type.startsWith("image/") || type.startsWith("text/") || type.indexOf("html") != -1
                || type.indexOf("wml") != -1 || type.indexOf("xml") != -1;
    }

    /** Renders the page from the loader's input; a charset the device lacks is read as UTF-8. */
    public final void parse() {
        try {
            render();
        } catch (Exception e) {
            // HtmlRenderer lets an unknown charset's exception through unchecked.
            if (!(e instanceof UnsupportedEncodingException) || "UTF-8".equals(this.contentCharset)) {
                throw (RuntimeException) e;
            }
            this.contentCharset = "UTF-8";
            rewind(this.input);
            render();
        }
    }

    private void render() {
        PageRenderer renderer = new PageRenderer(this.page, this);
        try {
            this.input.mark(Integer.MAX_VALUE);
            this.page.clear();
            this.page.begin();
            renderer.parse(this.input);
            String command = PageFactory.findValue(this.names, this.values, "command");
            if (this.url != null && this.url.length() == 0 && (command.equals("favo") || command.equals("downloadFavo"))) {
                // The command server's answer lists the stored favourites, one per paragraph.
                String[] texts = new String[renderer.paragraphs.size()];
                renderer.paragraphs.copyInto(texts);
                FavorPanel.importData(texts);
            }
        } finally {
            renderer.close();
        }
    }

    /** Goes back to the start of the input, which render marked. */
    private static void rewind(DataInputStream in) {
        try {
            in.reset();
        } catch (IOException e) {
        }
    }

    public final void layout() {
        this.page.layout();
        layoutCounter++;
    }

    public final void complete() {
        this.page.finish();
        this.page.stats = new Object[]{String.valueOf(this.received), StringUtil.currentTimeText()};
    }

    /**
     * Shows the finished page: in its window, or for a prefetch, in the window's page cache; with the
     * reading layout on, a prefetch also follows its source page and shows below it.
     */
    private void show() {
        if (this.page.hasOption(0)) {
            if (RecordStorage.stateCode == 1) {
                (this.page.previousPage = this.srcPage).nextPage = this.page;
                BrowserScreen.fitPage(this.srcPage, 2);
            }
            if (this.cacheable) {
                this.window.putPage(this.page, this.url);
            }
            return;
        }
        addLog(this.page);
        if (this.window.activeEntry() == this.page) {
            this.app.openPageInWindow(this.page, this.window);
        } else {
            this.window.addPage(this.page);
            BrowserScreen.addRecentItem(this.page, null);
            this.app.openLinkedPage(this.window, this.page, false);
        }
        if (this.url.indexOf('#') != -1) {
            this.app.openInPage(this.url, this.window);
        }
        record(new Url(this.url).host, 0);
        this.window.refreshKeys();
        this.app.updateScreen();
    }

    private static void addLog(Page page) {
        log.addElement(StringUtil.concat(page.stats[1], "\n", page.url, "\n", page.stats[0]));
        if (log.size() > LOG_SIZE) {
            log.removeElementAt(0);
        }
    }

    /** Queues an image for the page: job is {int[]{1, image index}, url}. */
    public final void submit(Object[] job, HtmlRenderer renderer) {
        this.jobs.addElement(job);
    }

    /** Fetches the queued images into the page's image table, then lays the page out again. */
    private void loadImages() {
        boolean any = false;
        while (isReady() && !this.jobs.isEmpty()) {
            Object[] job = (Object[]) this.jobs.elementAt(0);
            this.jobs.removeElementAt(0);
            int index = ((int[]) job[0])[1];
            try {
                HttpConnection c = send(Url.resolve(this.page.url, (String) job[1]), false, this.page.url);
                if (c.getResponseCode() < 400 && isReady()) {
                    byte[] data = readBody(c, 0);
                    this.page.imageData.setElementAt(data, index);
                    this.page.pendingImages.setElementAt(null, index);
                    Page.markLoaded(this.page.rootNode, index, data);
                    any = true;
                }
                StringUtil.closeQuietly(c);
            } catch (IOException e) {
                // A missing image leaves its place empty.
            }
        }
        if (any && isReady()) {
            this.page.setLayoutDirty(true);
            layout();
            this.window.refreshRepaint();
        }
    }

    /**
     * Fills page with data by its content type: an image page for images, records for HTML, WML
     * and other text. False for any other content.
     */
    static boolean fill(Page page, String type, byte[] data, PageLoader loader) {
        String lower = type == null ? "" : type.toLowerCase();
        if (lower.startsWith("image/")) {
            int[] size = StringUtil.decodeSize(data);
            if (size[0] <= 0 || size[1] <= 0) {
                return false;
            }
            page.setType(3);
            page.width = (short) size[0];
            page.setSize(page.width, page.width > page.limitWidth ? page.limitHeight : 0);
            page.clear();
            page.begin();
            page.beginTag("img", null);
            page.appendImage(StringUtil.toBytes(page.url == null ? "" : page.url), null, data);
            page.endElement();
            page.finish();
            return true;
        }
        if (!isPageContent(lower)) {
            return false;
        }
        if (loader == null) {
            PageLoader reader = new PageLoader(null);
            reader.page = page;
            reader.contentCharset = charsetOf(type);
            reader.input = new DataInputStream(new ByteArrayInputStream(data));
            reader.parse();
            reader.complete();
        }
        return true;
    }

    // ---- downloads ----

    /**
     * Downloads the entry's URL into its file. A 206 answer continues after the bytes the file
     * has; a 200 answer to a resumed request starts the file over. The entry ends complete (2),
     * stopped (1) when cancelled, or failed (3).
     */
    private void download() {
        FileEntry it = this.item;
        OutputStream out = null;
        InputStream in = null;
        byte state = 3;
        try {
            this.downloads.setState(it, (byte) 0);
            if (it.connection == null) {
                it.connection = FileAccess.openConnection(it.folder + it.fileName, Connector.READ_WRITE);
            }
            boolean post = StringUtil.hasBit(it.kind, 8) && it.data != null;
            HttpConnection c = send(it.url, post, StringUtil.hasText(it.referer) ? it.referer : null);
            int code = c.getResponseCode();
            if (code >= 400) {
                throw new IOException(String.valueOf(code));
            }
            long length = c.getLength();
            if (code == HttpConnection.HTTP_PARTIAL) {
                it.totalSize = (int) DownloadScreen.parseTotal(c.getHeaderField("Content-Range"));
            } else {
                if (it.bytesReceived > 0) {
                    // The server sends the whole file again: the old bytes go.
                    it.connection.delete();
                    it.connection.createFile();
                }
                it.bytesReceived = 0;
                it.totalSize = (int) length;
            }
            String name = DownloadScreen.parseFilename(c.getHeaderField("Content-Disposition"));
            if (StringUtil.hasText(name) && it.bytesReceived == 0 && !name.equals(it.fileName)) {
                DownloadScreen.renameFile(it, name);
            }
            if (it.mimeType == null) {
                it.mimeType = c.getType();
            }
            out = it.bytesReceived > 0 ? it.connection.openOutputStreamAt(it.bytesReceived) : it.connection.openOutputStream();
            in = c.openInputStream();
            it.transferStart = System.currentTimeMillis();
            it.bytesSinceStart = 0;
            int before = it.bytesReceived;
            this.downloads.copyStream(in, out, it, this);
            trafficBytes += it.bytesReceived - before;
            this.received = it.bytesReceived;
            if (this.cancelled) {
                state = 1;
            } else if (it.totalSize <= 0 || it.bytesReceived >= it.totalSize) {
                state = 2;
            }
        } catch (Throwable e) {
            state = this.cancelled ? (byte) 1 : (byte) 3;
        } finally {
            StringUtil.closeQuietly(in);
            StringUtil.closeQuietly(out);
            this.downloads.setState(it, state);
            this.downloads.finishItem(it);
        }
    }
}
