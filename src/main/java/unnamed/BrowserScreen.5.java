package unnamed;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class BrowserScreen extends BaseScreen implements CommandListener {

    public Display display = null;

    public Vector history2 = new Vector(4);

    public Window currentPage2 = null;
    private int flags = 0;
    public String homeUrl = Strings.get(134);
    public static Vector recentUrls = new Vector(8);
    private static Vector bookmarks = new Vector(10);
    private static Vector accessHistory = new Vector(10);
    private static Vector inputHistory = new Vector(6);
    private static String lastErrorText = "";

    private String lastText = "";
    private static long lastTime = 0L;

    public Stack history = new Stack();
    private static long startTime = 0L;

    private static boolean busy = false;
    private static byte menuPhase = 0;

    public Hashtable attributes = null;

    int scrollX = 0;

    public static long totalBytes = 0L;

    public static long deadline = Long.MAX_VALUE;

    public Command2 cmdBack = new Command2(Strings.get(4), (short) -1);
    public Command2 backCommand;
    public Command2 backButton;
    public Command2 cmdGo;

    public Command2 cmdMenu;

    public Command backCommand2;
    private Command cmdHome;
    private Command cmdSave;
    private Command cmdBookmark;
    private Command addCommand;
    public Command cmdAbout;
    public Command clearCommand;
    public Command cmdCancel;

    public Command cmdOk;
    private Command helpCommand;
    public static int frameCount = 0;
    private static byte POPUP_FADE_IN = 4;

    public static int contentWidth = 0;

    public static int dataVersion = 0;

    private final void showBookmarkList(int type) {
        // An empty list shows a notice instead of an empty chooser.
        if (bookmarks.size() == 0) {
            showText(Strings.get(53), (Displayable) null);
            return;
        }

        ChoiceList bookmarklist = new ChoiceList(Strings.get(54));

        for (int i = 0; i < bookmarks.size(); i++) {
            String item = StringUtil.toDisplay((String) bookmarks.elementAt(i));
            // Entries longer than 100 characters are cut for display.
            if (item.length() > 100) {
                item = item.substring(0, 100);
            }

            bookmarklist.append(item, null);
        }

        bookmarklist.setSelectedIndex(0, true);

        // Type 0 adds command 600 and a cancel command 603. Other types close with cmdOk instead.
        if (type == 0) {
            bookmarklist.addCommand(new Command2(Strings.get(22),
                    (short) 600, Command.OK, 1));
        }
        bookmarklist.addCommand(new Command2(Strings.get(9),
                (short) 604, Command.OK, 1));
        bookmarklist.addCommand(new Command2(Strings.get(13), (short) 601,
                Command.OK, 1));
        bookmarklist.addCommand(new Command2(Strings.get(55),
                (short) 602, Command.OK, 1));
        if (type == 0) {
            bookmarklist.addCommand(new Command2(Strings.get(5),
                    (short) 603, Command.CANCEL, 1));
        } else {
            bookmarklist.addCommand(cmdOk);
        }

        bookmarklist.setCommandListener(this);

        display.setCurrent(bookmarklist);
    }

    private final void addFavorite() {
        Page page = currentItem().activeEntry();

        // Favorites for pages of URL type 1 use level 4. All other pages use level 0.
        int level = page.getUrlType() == 1 ? 4 : 0;

        String title = null;
        String h = null;

        // If reading the title or URL fails, the editor is filled with null for that value.
        try {
            title = page.getTitle();

            h = page.url;
        } catch (Exception e) {
        }

        Window window = new Window(this, (byte) 5);
        dispatch(window);

        Page p = Page.createBlank();

        FavorPanel editor = new FavorPanel(this, window);
        editor.init();

        window.setChild(editor);

        // The editor is filled only after its window has a blank entry open.
        window.openEntry(p);

        editor.fill(level, title, h);

        refreshDisplay();
    }

    public final void startPageLoad(Page page) {
        Window window = currentItem();

        // A reload is ignored while the window is busy, when the page has no stored request, or
        // when page flag 14 is set.
        if (window.checkBusy()) {
            return;
        }

        if (page != null && page.request != null) {
            if (page.hasFlag(14)) {
                return;
            }

            // The scroll position is saved before the page is reloaded.
            Window.saveScroll(page);

            PageLoader pageLoader = new PageLoader(
                    this,
                    window,
                    page,
                    page.url,
                    0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    page.getUrlType(),
                    null,
                    0);

            window.setActiveTask(pageLoader);
            pageLoader.start();
        }
    }

    private void refreshPage() {
        startPageLoad(currentItem().activeEntry());
    }

    private final void openFullImage(int zoom) {
        String h = currentItem().activeEntry().getImageUrl();
        if (h == null) {
            showNotice();
            showMain();
            return;
        }

        // Maps the zoom choice to the value sent: 0 gives 1, 1 gives 3, 2 gives 5, 3 gives 999
        // (0x3E7), and 4 or more gives 99 (0x63).
        if (zoom == 3) {
            zoom = 0x3E7;
        } else if (zoom >= 4) {
            zoom = 0x63;
        } else {
            zoom = 1 + zoom * 2;
        }

        String[] paramNames = {
                "command",
                "url",
                "zoom"
        };

        String[] paramValues = {
                "fullimg",
                h,
                String.valueOf(zoom)
        };

        Object[] cmdData1 = PageFactory.commandRequest(paramNames, paramValues);

        Page temp = PageFactory.newPage(0);

        temp.setFlag(0x03);

        submitRequest(cmdData1, PageFactory.target(currentItem(), 0x03, temp));

        showMain();
    }

    /**
     * Expects at least six options. Any Throwable ends the remaining steps silently.
     */
    public final void resetCaches(boolean[] options) {
        try {
            boolean bw = options[0];
            boolean recorder = options[1];

            boolean other = options[2];
            boolean vd = options[3];

            boolean cache = options[4];

            boolean csf = options[5];
            boolean all = (bw || recorder || other || vd || cache || csf);

            // Loader state is reset whatever options are chosen.
            PageLoader.resetAll();

            int i;

            // Windows other than currentPage2 are processed. The testBit checks decide which of
            // the three resets run.
            if (bw) {
                int size = history2.size();
                for (i = 0; i < size; i++) {
                    Window window = (Window) history2.elementAt(i);
                    if (window != currentPage2) {
                        if (StringUtil.testBit(1, 1)) {
                            window.refreshAll();
                        }
                        if (StringUtil.testBit(1, 2)) {
                            window.clearPages();
                        }

                        if (StringUtil.testBit(1, 4)) {
                            window.notifyTop();
                        }
                    }
                }

                int size2 = history2.size();
                for (i = 0; i < size2; i++) {
                    Window pageWindow = (Window) history2.elementAt(i);
                    // Key refresh is limited to top-level windows, those without a parent.
                    if (pageWindow != currentPage2 && pageWindow.parent == null) {
                        pageWindow.refreshKeys();
                    }
                }
            }

            if (recorder) {
                inputHistory.removeAllElements();
                inputHistory.trimToSize();
                accessHistory.removeAllElements();
                accessHistory.trimToSize();
            }

            if (other) {
                lastErrorText = "";
                recentUrls.removeAllElements();
                recentUrls.trimToSize();
            }

            if (vd) {
                dataVersion = 0;
            }

            if (cache) {
                Storage.getInstance().clearCookies();
                // Cookies are cleared locally, then the server is told through "u:cc", which
                // handleCommand turns into the delck command.
                openUrlWithMode("u:cc", 0);
            }

            if (csf) {
                PageFactory.clearSession();
            }

            // The notice appears and the pending count is reset only when at least one option was
            // chosen.
            if (all) {
                showText(Strings.get(77), this);
                PageLoader.pendingCount = 0;
            }
        } catch (Throwable t) {
        }
    }

    private final void showUrlForm() {
        Form f = new Form(Strings.get(46));

        String url;
        if (StringUtil
                .isEmpty(url = TextEditor.getInstance().getText())) {
            url = currentItem().activeEntry().getDisplayUrl();
        }

        if (StringUtil.isEmpty(url)) {
            url = "";
        }
        // TextField rejects initial text longer than its 1024 maximum, so longer URLs are cut to
        // 1023 characters.
        if (url.length() > 1024) {
            url = url.substring(0, 1024 - 1);
        }
        f.append(new TextField("", url, 1024, TextField.ANY));

        f.addCommand(cmdHome);

        f.addCommand(cmdCancel);
        f.addCommand(addCommand);
        f.addCommand(cmdAbout);
        f.addCommand(clearCommand);
        f.addCommand(helpCommand);
        f.setCommandListener(this);

        // Each engine entry is an Object[] with the name at 0 and the icon at 2. A failure here
        // still shows the form, only without the engine choice.
        try {
            if (getSettings().engines != null
                    && getSettings().engines.size() != 0) {
                ChoiceGroup choiceGroup = new ChoiceGroup(Strings.get(79), 1);
                f.append(choiceGroup);
                int size = getSettings().engines.size();
                int selectedIndex = 0;
                for (int i = 0; i < size; i++) {

                    Object[] list = (Object[]) getSettings().engines.elementAt(i);
                    String name = (String) list[0];
                    choiceGroup.append(name, (Image) list[2]);

                    // The engine whose name matches currentEngine is preselected. Otherwise the
                    // first one is.
                    if (name.equals(getSettings().currentEngine)) {
                        selectedIndex = i;
                    }
                }
                choiceGroup.setSelectedIndex(selectedIndex
                        % size, true);
            }
        } catch (Exception e) {
        }

        display.setCurrent(f);
    }

    private final void showTextBox() {
        TextBox pasteTextBox = new TextBox(Strings.get(240),
                lastText, 512, TextField.ANY);

        pasteTextBox.addCommand(cmdSave);

        pasteTextBox.addCommand(cmdOk);

        pasteTextBox.addCommand(clearCommand);
        pasteTextBox.addCommand(cmdCancel);

        pasteTextBox.addCommand(cmdAbout);

        pasteTextBox.setCommandListener(this);

        display.setCurrent(pasteTextBox);
    }

    private void togglePreference() {

        // The debug flag is flipped and saved before reinitializing, so the new setting is in
        // effect when the screens are rebuilt.
        RecordStorage.debugMode = !RecordStorage.debugMode;

        RecordStorage.resetAndSave();

        reinitialize();

        resetState();

        Window.refreshMenu();
        setMode((byte) 0, false);
        refreshDisplay();
    }

    public final void openUrl(String url) {
        openUrlWithMode(url, 0);
    }

    public final void openUrlWithMode(String url, int mode) {

        openUrlInWindow(url, mode, 0, currentItem());
    }
    
    public final void openUrlInWindow(String url, int mode,
            int requestType, Window window) {
        openUrlRequest(url, mode, requestType, window, 0);
    }

    public final void openUrlRequest(String url, int mode,
            int requestType, Window dstWindow, int source) {
        Object[] data = PageFactory.urlRequest(url, mode, source);

        Page dstPage = PageFactory.newPage(mode);

        Object[] param = PageFactory.target(dstWindow, requestType,
                dstPage);

        submitRequest(data, param);
    }

    /**
     * cmdData layout: 0 URL, 2 protocol, 3 label, 5 and 6 parameter names and values, 7 and 8 the
     * original names and values, 9 an int[] state of {level, form, urlType, encType}, 10 method,
     * 11 an upload screen. param layout: 0 window, 1 source page, 2 an int[] whose first entry is
     * a warn level, 3 destination page.
     */
    public final void submitRequest(Object[] cmdData, Object[] param) {
        PageLoader pageLoader = null;
        isActionAllowed(131072);
        // A loader is created and started only when handleCommand did not handle the link locally.
        if (!handleCommand(cmdData, param)) {
            String destinationUrl = (String) cmdData[0];
            String protocol = (String) cmdData[2];
            String label = (String) cmdData[3];
            String[] names = (String[]) cmdData[5];
            String[] values = (String[]) cmdData[6];
            String[] oriNames = (String[]) cmdData[7];
            String[] oriValues = (String[]) cmdData[8];
            int[] state = (int[]) cmdData[9];
            String method = (String) cmdData[10];

            int level = state[0];
            int urlType = state[2];

            int form = state[1];

            int encType = state[3];
            DownloadScreen upload = (DownloadScreen) cmdData[11];

            Window document = (Window) param[0];
            Page srcPage = (Page) param[1];
            Page dstPage = (Page) param[3];

            // The resolved type is written back into the shared state array before the request is
            // stored on the page. A later reload through startPageLoad therefore reuses the
            // resolved value.
            state[0] = PageFactory.resolveType(level, destinationUrl, srcPage != null && srcPage.isSpecial(), (byte) urlType);
            dstPage.request = cmdData;

            String[] loaderParam = new String[3];
            loaderParam[0] = method;
            // encType -1 sends no content type, 0 sends URL-encoded form data, and any other value
            // sends multipart.
            loaderParam[1] = encType == -1 ? ""
                    : encType == 0 ? "application/x-www-form-urlencoded"
                    : "multipart/form-data";
            loaderParam[2] = protocol;

            pageLoader = new PageLoader(this, document, dstPage, destinationUrl, urlType, names,
                    values, oriNames, oriValues, loaderParam, state[0], srcPage, form);
            pageLoader.label = label;

            if (upload != null && upload.isUploading()) {
                pageLoader.upload = upload;
            }

            // Only loads of page type become the window's active task and reset its state. Other
            // loads are parked in pendingTask and still started below.
            if (pageLoader.isPageType()) {
                document.changeState(0);
                document.setActiveTask(pageLoader);
            } else {
                document.pendingTask = pageLoader;
            }
        }

        if (pageLoader != null) {
            pageLoader.start();
        }
    }

    /** Handles special links locally; returns true when no page load is needed. */
    private boolean handleCommand(Object[] cmdData, Object[] param) {
        String link = (String) cmdData[0];
        String label = (String) cmdData[3];
        String[] names = (String[]) cmdData[5];
        int[] state = (int[]) cmdData[9];

        int level = state[0];
        int formType = state[1];

        int[] type = (int[]) param[2];
        Window window = (Window) param[0];
        int warnLevel = type[0];
        Page srcPage = (Page) param[1];

        if (!Url.isValid(link)) {
            return true;
        } else if (handleTelLink(link)) {
            return true;
        } else if (formType != 2
                &&
                recordVisit(level, link, window)) {
            return true;
        } else if (link != null
                && link.startsWith("u:")) {
            String[] paramNames = null;
            String[] paramValues = null;
            if (link
                    .equals("u:bsc")) {
                paramNames = new String[]{
                        "command"
                };
                paramValues = new String[]{
                        "favo"
                };
            } else if (link
                    .equals("u:bsd")) {
                paramNames = new String[]{
                        "command"
                };
                paramValues = new String[]{
                        "downloadFavo"
                };
            } else if (link
                    .equals("u:bsu")) {
                String[] values = FavorPanel.exportData();

                paramNames = new String[values.length + 2];
                paramValues = new String[values.length + 2];

                paramNames[0] = "command";
                paramValues[0] = "uploadFavo";
                paramNames[1] = "protocol";
                paramValues[1] = "20091212";
                paramNames[2] = "favoData";
                paramValues[2] = values[0];

                // Index 2 already holds values[0], so indices 3 to values.length+1 take values[1]
                // onward. With 3 values the arrays have 5 slots, holding favoData=values[0],
                // favoData2=values[1] and favoData3=values[2].
                for (int i = 3; i <= values.length + 1; i++) {
                    paramNames[i] = "favoData" + (i - 1);
                    paramValues[i] = values[i - 2];
                }
            } else if (link
                    .equals("u:cc")) {
                paramNames = new String[]{
                        "command"
                };
                paramValues = new String[]{
                        "delck"
                };
            }

            // Only the four known u: commands reach here with parameters. Any other u: link is
            // still reported as handled, so nothing is loaded for it.
            if (paramNames != null && paramValues != null) {
                cmdData[5] = paramNames;
                cmdData[6] = paramValues;
                // The rewritten request carries no URL and level 0. Only the named command
                // parameters describe it.
                cmdData[0] = "";
                state[0] = 0;

                submitRequest(cmdData, param);
            }

            return true;
        } else if (link != null
                && link.startsWith("ext:")
                && warnLevel != -2) {

            if ("ext:bmk".equals(link)) {
                navigateTo((byte) 4);
            } else if ("ext:shortcut_key".equals(link)) {
                cmdData[0] = "ext:lp:lp_help#key";
                submitRequest(cmdData, param);
            } else if ("ext:startpage".equals(link)) {
                openStartPage();
            } else if ("ext:back".equals(link)) {
                navigateTo((byte) 12);
            } else if ("ext:upload_favo".equals(link)) {
                cmdData[0] = "u:bsu";
                submitRequest(cmdData, param);
            } else if ("ext:dwsave".equals(link)) {

                runAction((byte) 103, (byte) -1, srcPage);
            } else if ("ext:ds".equals(link)) {

                runAction((byte) 105, (byte) -1, srcPage);
            } else if (link.startsWith("ext:dwbywap:")) {

                int firstIndex = link.indexOf("||");
                // Only the first URL after the first "||" is downloaded. Any further URLs are
                // ignored.
                String tail = link.substring(firstIndex + "||".length());
                String[] urls = StringUtil.split(tail, "||");
                handleAction(window, new String[]{urls[0]},
                        (byte) 1);
            } else if (link.startsWith("ext:add_dl/")) {
                handleAction(window, parseAddDl(link), (byte) 0);
            } else if (link.startsWith("ext:uc_dw:")) {
                handleUcDownload(currentItem(), link);

            } else if (link.startsWith("ext:uc_dw_batch:")) {
                handleBatchDownload(currentItem(), link);

            } else if (link.equals("ext:refresh")) {
                refreshPage();
            } else if (link.equals("ext:close_window")) {
                removeCurrent();
                refreshDisplay();
            } else if ("ext:web_share".equals(link)) {
                navigateTo((byte) 31);
            } else if (link.startsWith("ext:a:")) {
                cmdData[0] = link.substring("ext:a:".length());
                state[0] = 1;
                submitRequest(cmdData, param);
            } else if (link.startsWith("ext:e:")) {
                cmdData[0] = link.substring("ext:e:".length());
                state[0] = 0;
                submitRequest(cmdData, param);
            } else if (link.startsWith("ext:as:")
                    || link.startsWith("ext:es:")) {
                int icharset = link.startsWith("ext:as:") ? 1 : 0;
                int start = (icharset == 1) ? "ext:as:".length() : "ext:es:"
                        .length();
                int index = link.indexOf(':', start);
                String introUrl = link.substring(start, index);
                String url = link.substring(index + 1, link.length());
                PageLoader.record(introUrl, 1);
                cmdData[0] = url;
                // "ext:as:" submits with level 1 and "ext:es:" with level 0.
                state[0] = (icharset == 1) ? 1 : 0;
                submitRequest(cmdData, param);
            } else if (link.startsWith("ext:asb:")) {
                int start = "ext:asb:".length();
                state[0] = 0;
                cmdData[0] = "t:asb:"
                        + link.substring(start);
                submitRequest(cmdData, param);
            } else if (link.startsWith("ext:lp:")) {
                link = link.substring("ext:lp:".length(), link.length());
                int anchorIndex = link.indexOf('#');
                String statkey;
                if (anchorIndex == -1) {
                    statkey = link;
                } else {
                    statkey = link.substring(0, anchorIndex);
                }
                Page localPage = null;
                Window pageWindow = window != null ? window : selectedItem();
                // The local page is only opened when it is not already the active entry, or when
                // the link has no anchor after its key.
                if (statkey == null
                        || !("ext:lp:" + statkey)
                        .equals(pageWindow.activeEntry().url)
                        || anchorIndex <= 0) {
                    localPage = openPage(statkey);
                    if (localPage == null) {
                        // A page missing from openPage falls back to loadPage under the same key.
                        localPage = loadPage(statkey);
                    }
                }
                if (localPage != null) {
                    pageWindow.openEntry(localPage);
                }
                if (anchorIndex > 0) {
                    state[0] = 0;
                    // Setting type[0] to -2 makes the resubmitted request skip the ext: branch, so
                    // the same ext:lp link is not handled again in a loop.
                    type[0] = -2;
                    submitRequest(cmdData, param);
                }
                window.refreshKeys();
                window.openSlpLink(localPage);
                refreshDisplay();
            } else if (link.startsWith("ext:cp:")) {
                link = link.substring("ext:cp:".length(), link.length());
                pushHistory(link, this);
            } else if (link.startsWith("ext:wo:")) {
                link = link.substring("ext:wo:".length(), link.length());
                addTextItem(link);
                refreshDisplay();
            } else if (link.startsWith("ext:check_network")) {

                navigateTo((byte) 39);
            } else if (link.startsWith("ext:settings")) {
                String url = window.activeEntry().url;
                // Settings links act only when HostFilter.isTrusted accepts the current page URL.
                // Settings are saved even when no pre_read_www part is present.
                if (HostFilter.isTrusted(url)) {
                    int index = link.indexOf("/pre_read_www");
                    if (index != -1) {
                        if (link.indexOf("|false|",
                                index) != -1) {
                            {
                                RecordStorage.clearFlag(1);
                                showMessage(Strings.get(214));
                            }
                        } else if (link.indexOf("|true|",
                                index) != -1) {
                            {
                                RecordStorage.setFlag(1);
                                showMessage(Strings.get(213));
                            }
                        }
                    }
                    RecordStorage.resetAndSave();
                }
            } else if (link.startsWith("ext:use_theme:")) {
                {
                    runAction((byte) 15, (byte) -128, link.substring("ext:use_theme:".length()));
                }
            } else if (link.startsWith("ext:delete_theme:")) {
                {
                    runAction((byte) 16, (byte) -128, link.substring("ext:delete_theme:".length()));
                }
            } else if (link.startsWith("ext:cf:")) {
                // Expected form: "ext:cf:" +
                // title`support:praiseUrl`backBoxInfo:backUrl`callbackInfo`praiseBoxInfo,
                // optionally followed by another "ext:cf:" and a full URL.
                String[] cfg = StringUtil.split(link.substring("ext:cf:"
                        .length()), "ext:cf:");
                String title = null;
                String support = null;
                String backUrl = null;
                String praiseUrl = null;
                String callbackInfo = null;
                String fullUrl = null;
                String backBoxInfo = null;
                String praiseBoxInfo = null;
                if (cfg != null && cfg.length > 0) {
                    if (cfg.length > 1) {
                        fullUrl = cfg[1];
                    }
                    String[] data = StringUtil.split(cfg[0], "`");
                    if (data != null && data.length > 0) {
                        title = data[0];
                        if (data.length > 1 && data[1] != null) {
                            int i = data[1].indexOf(':');
                            if (i != -1) {
                                support = data[1].substring(0, i);
                                praiseUrl = data[1].substring(i + 1);
                            }
                        }
                        if (data.length > 2 && data[2] != null) {
                            int i = data[2].indexOf(':');
                            if (i != -1) {
                                backBoxInfo = data[2].substring(0, i);
                                backUrl = data[2].substring(i + 1);
                            }
                        }
                        callbackInfo = data.length > 3 ? data[3] : null;
                        praiseBoxInfo = data.length > 4 ? data[4] : null;
                    }
                }
                // The accept action goes to praiseUrl resolved against the source page, or to the
                // full URL when praiseUrl is empty.
                cmdData[0] = StringUtil.isNotEmpty(praiseUrl) ? Url.resolve(srcPage.baseUrl, praiseUrl) : fullUrl;
                // This is a shallow copy, so the accept and back requests share the same state
                // array and parameter arrays.
                Object[] backComd = new Object[cmdData.length];
                System.arraycopy(cmdData, 0, backComd, 0, backComd.length);
                // The back action goes to the resolved backUrl. Without one it goes to the full
                // URL only when callback info is present, and otherwise it is null.
                backComd[0] = StringUtil.isNotEmpty(backUrl) ? Url.resolve(srcPage.baseUrl, backUrl) : callbackInfo == null ? null : fullUrl;
                window
                        .showDialog(title, support, new Object[]{cmdData, param,
                                callbackInfo}, backBoxInfo, new Object[]{backComd,
                                param, praiseBoxInfo});
            } else if (link.startsWith("ext:fresh_us_data")) {
                {
                    String url = window.activeEntry().url;
                    // The menu refresh runs only when HostFilter.isTrusted accepts the current
                    // page URL.
                    if (HostFilter.isTrusted(url)) {
                        currentItem().prepareMenu((byte) -56, (byte) -1, (Object) null);
                    }
                }
            } else if (link.startsWith("ext:add_favorite")) {
                addFavorite();
            } else if (link.startsWith("ext:dl_by_netdisk:")) {
                openNetdiskLink(link, window);
            }

            return true;
        }

        boolean hasLabel = link != null
                && StringUtil.isNotEmpty(label);

        // A plain link (no form fields, no label, warn level not -1, unlocked page) may be served
        // by openInPage. Returning false means a network load is needed.
        if (names == null
                && !hasLabel && warnLevel != -1
                && !window.activeEntry().isLocked() && openInPage(link, window)) {

            return true;
        }

        return false;
    }

    public final boolean handleTelLink(String link) {
        boolean handled = false;
        int pos = -1;
        if (link != null
                && (pos = (link.startsWith("tel:")) ? 4 : (link
                .startsWith("ext:tel/")) ? 8 : (link
                .startsWith("wtai://wp/mc;")) ? 13 : -1) != -1) {
            String phone = link.substring(pos);

            // Counts dialled links until resetTelCount sets the counter back to zero.
            BrowserScreen.frameCount++;

            showPhoneDialog(phone);

            handled = true;
        }

        return handled;
    }

    public static void resetTelCount() {
        BrowserScreen.frameCount = 0;
    }

    private boolean recordVisit(int urlType, String destinationUrl, Window window) {
        boolean fromCache = tryOpenCachedPage(urlType, destinationUrl, window);

        if (fromCache) {
            // The host is recorded only when the page came from the cache.
            PageLoader.record(new Url(destinationUrl).host, 0);
        }

        return fromCache;
    }

    public final boolean openPageInWindow(Page newPage, Window window) {

        newPage.setPosition(0);

        // Replaces the current history entry instead of adding one. Always returns true.
        window.replaceEntry(window.currentIndex, newPage);

        addRecentItem(newPage, (String) null);

        openLinkedPage(window, newPage, false);

        return true;
    }

    private boolean tryOpenCachedPage(int nUrlType, String url, Window window) {
        boolean isFromCache = false;

        // The cache is consulted only for URL type 0 or 1, and each type needs its own cache
        // setting enabled.
        if ((nUrlType == 0 && RecordStorage.isCacheEnabled())
                || (nUrlType == 1 && RecordStorage.isAltCacheEnabled())) {
            try {
                Page page = window.takePage(url);
                if (page != null) {
                    isFromCache = true;

                    page.setPosition(0);

                    window.openEntry(page);
                    openInPage(url, window);

                    PageLoader loader;

                    // stop a loader still working on the page now taken from the cache
                    if (!page.hasState(0)
                            && (loader = window.activeTask) != null && page.equals(loader.page)) {
                        try {
                            loader.stop(1);
                            loader.stop(2);
                        } catch (Exception e) {
                        }
                    }

                    window.refreshKeys();
                    window.requestRepaint();

                    addRecentItem(page, (String) null);

                    if (page.stats != null) {
                        // Log entry format: stats[1], then the URL, then stats[0], one per line.
                        PageLoader.log.addElement(StringUtil.concat(page.stats[1], "\n", page.url, "\n", page.stats[0]));
                    }
                }

                // Runs on a cache miss too. openLinkedPage returns false at once for a null page.
                openLinkedPage(window, page, true);
            } catch (Exception e) {
            }
        }

        return isFromCache;
    }

    public final boolean openLinkedPage(Window window, Page srcPage,
            boolean afterCache) {
        if (srcPage == null || srcPage.nextLink == null
                || srcPage.nextKey == null) {
            return false;
        }

        // Pages that were themselves prefetched carry flag 0, so prefetching stops after one
        // linked page.
        if (srcPage.hasFlag(0)) {
            return false;
        }

        Object[] data = srcPage.links.lookup(srcPage.nextKey,
                2);

        String s = (String) data[0];
        int k = s.indexOf('#');
        // A next link that is only an anchor on the same page is not prefetched.
        if (k != -1 && srcPage.url.equals(s.substring(0, k))) {
            return false;
        }

        Page dstPage =
                PageFactory.newPage(
                        ((int[]) data[9])[0]);

        dstPage.stats = srcPage.stats;

        dstPage.setFlag(0);

        // After a cache hit, the prefetched page is registered in the window cache under the link
        // URL so a later visit can take it.
        if (afterCache) {
            window.putPage(dstPage, (String) data[0]);
        }

        submitRequest(data,
                PageFactory.linkedTarget(window, srcPage,
                        0, dstPage));

        return true;
    }

}
