package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import app.core.MainMidlet;

/**
 * BrowserScreen
 * Main browser-style application screen.
 */
public final class BrowserScreen extends BaseScreen implements CommandListener {

    /* ========================= Constants ========================= */

    private static final String SZ_DWBYWAP = "ext:dwbywap:";
    private static final String DWBYWAP_SEP2 = "||";

    private static final String SZ_ADDDL = "ext:add_dl/";

    private static final String SZ_ADDDL_SEP = "||";

    private static final String SZ_UCLX = "ext:uc_dw:";
    private static final String SZ_UCLX_SEP = "|";

    private static final String SZ_UCLX_BATCH = "ext:uc_dw_batch:";
    private static final String SZ_UCLX_BATCH_SEP = "^";

    private static final String SZ_ = "";

    private static final int HISTORY_MAX = 4;

    private static final String SZ_DL_NETDISK = "ext:dl_by_netdisk:";

    private static final String SZ_BACK = "ext:back";
    private static final String SZ_DWSAVE = "ext:dwsave";

    private static final String SZ_LP_HISTORY = "ext:lp:lp_history";
    private static final String SZ_LP_HELP = "ext:lp:lp_help";

    private static final String SZ_UCLX_URL = "page_url";
    private static final String SZ_UCLX_LNK = "link_url";
    private static final String SZ_UCLX_IMG = "img_url";
    private static final String SZ_UCLX_WAP = "wap_direct";
    private static final String SZ_UCLX_CMD = "command";
    private static final String SZ_UCLX_CMD_BACK = "uclx";
    private static final String SZ_UCLX_CMD_UCDL = "download";
    private static final String SZ_UCLX_LNK_COOKIE = "link_cookie";
    private static final String SZ_UCLX_IMG_COOKIE = "img_cookie";
    private static final String SZ_UCLX_PAGE_COOKIE = "page_cookie";

    private static final String SZ_DW_FILE = "dwfn";
    private static final String SZ_REF = "ref";

    /* ========================= Fields ========================= */

    public MainMidlet midlet = null;
    public Display display = null;

    /**
     * The initial capacity is not a limit; Vector grows past it.
     */
    public Vector history2 = new Vector(HISTORY_MAX);

    public Window currentPage2 = null;

    public byte lastState = (byte) -1;

    public int activeIndex = -1;

    public static byte encoding = -1;

    private int flags = 0;

    // Commands
    public Command2 cmdBack = new Command2(Strings.get(4), (short) -1);

    public Command2 bookmarkItem = new Command2(Strings.get(86), (short) -1);

    public Command2 goButton = new Command2(Strings.get(255), (short) -1);

    public String homeUrl = Strings.get(134);

    public byte[] data = null;

    // Recent URL / history caches
    public static Vector recentUrls = new Vector(8);
    private static Vector inputHistory = new Vector(6);

    public static long totalBytes = 0;

    private boolean destroyed = false;

    public static boolean paused = false;

    public static boolean fullscreen = false;

    private static Task cacheStore = null;

    public static long deadline = Long.MAX_VALUE;

    public static boolean closing = false;

    private static long lastTick;

    public Command2 cmdMenu;
    private Command cmdBack2;
    public Command2 cmdClose2;
    public Command2 menuItem;
    public Command2 listItem;

    public Command backCommand;

    public Command cmdAbout;
    public Command clearCommand;
    public Command cmdCancel2;
    public Command cmdOk2;
    private Command backCommand2;
    private Command extraCommand;

    public static int viewMode = 0;

    private static byte POPUP_FADE_IN = 4;

    /* ========================= Runtime State ========================= */

    public HostFilter contentRenderer = null;

    public static int screenWidth = 0;

    public static int pageWidth = 0;

    public static int contentTop = 0;

    public static int count = 0;

    public static int pendingCount = 0;

    private static int holdCount = 0;

    public static String cookieHeader = SZ_;

    public static int dataVersion = 0;
    public static String currentUrl = SZ_;

    public static String imei = SZ_;

    public final void resetPage() {
        // The current item is destroyed before refreshing, so the screen no longer shows it. The
        // selected item's data is then cleared.
        currentItem().destroy();
        refreshScreen();

        if (selectedItem() != null) {
            selectedItem().userData = null;
            selectedItem().payload = null;
        }

        Device.update();
    }

    private final void sendDownload(Page currentPage) {
        String[][] ds = currentPage.formData.toPairs();
        // The first two pair arrays hold the form's names and values.
        String augName = PageFactory.buildName(ds[0], ds[1], SZ_DW_FILE);

        DownloadScreen ds2 = new DownloadScreen(this);

        ds2.writeFile(DownloadScreen.pathSeparator, augName, selectedItem().payload);
    }

    private final void showInputBox() {
        // Allows up to 512 characters. Constraint 4 is TextField.URL.
        TextBox tb = new TextBox(Strings.get(354), SZ_, 512, 4);

        tb.addCommand(cmdBack2);
        tb.addCommand(cmdOk2);
        tb.addCommand(clearCommand);
        tb.addCommand(cmdCancel2);
        tb.addCommand(cmdAbout);

        tb.setCommandListener(this);

        display.setCurrent(tb);
    }

    public final void openDownload(Window win, String[] keyParts) {
        startDownload(win, keyParts);
    }

    private void startDownload(Window win, String[] keyParts) {
        try {
            Window target = (win == null) ? currentItem() : win;

            // Padding to seven slots lets shorter inputs, such as the six-field arrays built here,
            // leave the trailing fields null. More than seven parts throws, and the catch below
            // swallows it, so no page opens.
            String[] arr = new String[7];
            System.arraycopy(keyParts, 0, arr, 0, keyParts.length);

            String[] uclx = Url.buildDownloadInfo(arr[0], arr[1], arr[2], arr[3], arr[4], arr[5], arr[6]);

            Page dlPage = Page.create();
            renderDownloadPage(dlPage, uclx, (byte) 0);
            target.openEntry(dlPage);

            refreshScreen();
        } catch (Exception e) {
        }
    }

    private void renderDownloadPage(Page dlPage, String[] uclx, byte type) {
        try {
            String filename = uclx[3];
            dlPage.beginContent();
            dlPage.beginBlock();
            dlPage.setTitle(Strings.get(71));

            // Draw filename line
            dlPage.appendText(" ".toCharArray());
            dlPage.setStyle("font-weight:bold;");
            dlPage.appendText(StringUtil.concat(Strings.get(84), ": ").toCharArray());
            dlPage.appendText(filename.toCharArray());
            dlPage.newLine();

            short attrs = 0;
            String saveText;

            // Archive or descriptor entries get the 0x3 base and the other label. Everything else
            // gets 0x5.
            if (isArchive(uclx[0]) || isDescriptor(uclx[5])) {
                saveText = Strings.get(85);
                attrs |= 0x3;
            } else {
                saveText = Strings.get(0);
                attrs |= 0x5;
            }

            // Direct download link
            dlPage.appendText("  ".toCharArray());
            // Both branches link to the same target. Only the label differs.
            if ((isArchive(uclx[0]) || isDescriptor(uclx[5])) && Device.canInstall()) {
                dlPage.beginLink(
                        StringUtil.concat3(SZ_DWBYWAP, DWBYWAP_SEP2, uclx[0]),
                        null);
                dlPage.setStyle(Page.linkStyle);
                dlPage.appendText(StringUtil.concat(saveText, Strings.get(93)).toCharArray());
                dlPage.endLink();
            } else {
                dlPage.beginLink(
                        StringUtil.concat3(SZ_DWBYWAP, DWBYWAP_SEP2, uclx[0]),
                        null);
                dlPage.setStyle(Page.linkStyle);
                dlPage.appendText(saveText.toCharArray());
                dlPage.endLink();
            }

            dlPage.newLine();

            // "Add to download list" link
            if (Device.canQueueDownloads()) {
                String addDlText = Strings.get(19);
                dlPage.appendText("  ".toCharArray());
                if (Device.canInstall() && (isArchive(uclx[0]) || isDescriptor(uclx[5]))) {
                    // The 0x20 bit is set only when installing is possible too. An archive on a
                    // device that cannot install takes the else branch, giving 0x3 | 0x8 = 0xB. A
                    // plain file gives 0x5 | 0x8 = 0xD. An installable archive gives 0x3 | 0x20 =
                    // 0x23.
                    attrs |= 0x20;
                    dlPage.beginLink(joinArgs(SZ_ADDDL, uclx), null);
                    dlPage.setStyle(Page.linkStyle);
                    dlPage.appendText(StringUtil.concat(addDlText, Strings.get(94)).toCharArray());
                    dlPage.endLink();
                } else {
                    dlPage.beginLink(joinArgs(SZ_ADDDL, uclx), null);
                    dlPage.setStyle(Page.linkStyle);
                    dlPage.appendText(addDlText.toCharArray());
                    dlPage.endLink();
                    attrs |= 0x8;
                }
                dlPage.newLine();
            }

            // "Back" link
            if (type == 0) {
                String backText = Strings.get(86);
                dlPage.appendText("  ".toCharArray());
                dlPage.beginLink(SZ_BACK, null);
                dlPage.setStyle(Page.linkStyle);
                dlPage.appendText(backText.toCharArray());
                dlPage.endLink();
            }

            getSettings();
            HostFilter.decorate(dlPage, attrs);

            dlPage.endBlock();
            dlPage.finish();
        } catch (Exception e) {
            // swallow
        }
    }

    /**
     * Returns null for a null array. Each field is encoded and joined with "||", with none after
     * the last: ["x","y"] gives command + enc(x) + "||" + enc(y). The capacity is only an initial
     * hint.
     */
    private static String joinArgs(String command, String[] uclx) {
        if (uclx == null)
            return null;

        StringBuffer sb = new StringBuffer((uclx.length << 1) + 1);
        sb.append(command);

        for (int i = 0; i < uclx.length; i++)
            sb.append(StringUtil.encode(uclx[i])).append(
                    (i == uclx.length - 1) ? "" : DWBYWAP_SEP2);

        return sb.toString();
    }

    /**
     * Splits what follows the prefix on "||", the reverse of joinArgs. The fields are returned
     * still encoded.
     */
    private static String[] parseAddDl(String uclx_x) {
        return StringUtil.split(uclx_x.substring(SZ_ADDDL.length()), SZ_ADDDL_SEP);
    }

    private void handleUcDownload(Window window, String uclx_0) {
        if (StringUtil.isEmpty(uclx_0))
            return;

        String payload = null;
        try {
            // Only the prefix length is stripped; the prefix text itself is not checked. A string
            // shorter than the prefix throws, which leaves payload null, and the method returns
            // below.
            payload = uclx_0.substring(SZ_UCLX.length());
        } catch (Exception e) {
            // ignore
        }

        if (StringUtil.isEmpty(payload))
            return;

        String[] keyParts = parseDownloadSpec(payload);
        if (keyParts == null)
            return;

        startDownload(window, keyParts);
    }

    /**
     * Splits the spec on "|" and returns null when the first field is empty. At most four fields
     * are copied into a six-slot array, so slots 4 and 5 are always null, and fields past the
     * fourth are dropped.
     */
    private static String[] parseDownloadSpec(String spec) {
        String[] vals = new String[6];
        String[] uclxs;

        uclxs = StringUtil.tokenize(spec, SZ_UCLX_SEP, true);
        if (StringUtil.isEmpty(uclxs[0]))
            return null;

        int n = uclxs.length;
        // Same as i < min(n, 4).
        for (int i = 0; (4 >= n && i < n) || (4 < n && i < 4); i++) {
            vals[i] = uclxs[i];
        }

        // Swap the second and fourth fields
        String tmp = vals[3];
        vals[3] = vals[1];
        vals[1] = tmp;

        return vals;
    }

    private void handleBatchDownload(Window window, String uclx_x_1) {
        if (StringUtil.isEmpty(uclx_x_1))
            return;

        String payload = null;
        try {
            payload = uclx_x_1.substring(SZ_UCLX_BATCH.length());
        } catch (Exception e) {
        }

        if (StringUtil.isEmpty(payload))
            return;

        // Each "^"-separated entry is parsed on its own. Entries whose first field is empty are
        // skipped.
        String[] splits = StringUtil.tokenize(payload, SZ_UCLX_BATCH_SEP, true);
        if (splits == null)
            return;

        Vector uclxs = new Vector();

        for (int i = 0; i < splits.length; i++) {
            String[] keyVal = parseDownloadSpec(splits[i]);
            if (keyVal == null)
                continue;
            uclxs.addElement(keyVal);
        }

        String title = Strings.get(71);

        String[][] items = new String[uclxs.size()][];
        boolean flag = false;

        for (int i = 0; i < uclxs.size(); i++) {
            items[i] = (String[]) uclxs.elementAt(i);

            // Resolve entries that carry neither the third nor the fourth field
            if (items[i][2] == null && items[i][3] == null) {
                items[i] = Url.fromLink(items[i][0], items[i][1]);
            }

            if (items[i].length > 3 && StringUtil.isNotEmpty(items[i][3])) {
                String name = fixName(items[i][3]);
                if (!name.equals(items[i][3])) {
                    items[i][3] = name;
                    // Set if any name changed, so the notice on the save page is shown once for
                    // the whole batch.
                    flag = true;
                }
            }
        }

        saveDownloads(window, title, SZ_DWSAVE, flag, items);
    }

    private void saveDownloads(Window win, String title, String saveCmd,
            boolean modifyFilename, Object dlItems) {
        try {
            Window dlWindow = new Window(this);

            Page dlPage = Page.create();
            dlPage.temporary = true;
            dlPage.setMode(7);

            dlWindow.openEntry(dlPage);

            // A failure to attach the child window is ignored, and the page is still built.
            try {
                win.setChild(dlWindow);
            } catch (Exception e) {
            }

            dlPage.setTitle(title);
            dlPage.setUrl(saveCmd);

            // Only a two-dimensional array builds the form. Checkbox ids "file0", "file1", ...
            // follow the order of this array, which is kept on win.userData for the submit
            // handling.
            if (dlItems instanceof String[][]) {
                win.userData = dlItems;

                dlPage.beginContent();
                dlPage.beginBlock();
                // Field width is the encoding's size plus four.
                final int padding = StringUtil.sizeFor(encoding) + 4;

                // Form + text input
                int formId = dlPage.beginForm(StringUtil.toBytes(saveCmd),
                        1, 0, null, null);

                dlPage.appendText(Strings.get(320).toCharArray());

                byte[] dwurl = StringUtil.toBytes("dwurl");
                byte[] dwurlTag = StringUtil
                        .toBytes((DownloadScreen.pathSeparator == "/" ? Strings
                                .get(321) : DownloadScreen.pathSeparator));

                dlPage.addTextField(formId, dwurl, dwurl, dwurlTag, dwurlTag, null, -1,
                        pageWidth, padding,
                        2, 0);

                dlPage.newLine();

                dlPage.appendText(StringUtil.concat(Strings.get(41), ":").toCharArray());
                dlPage.newLine();

                for (int i = 0; i < ((String[][]) dlItems).length; i++) {
                    String eid = StringUtil.concat("file", String.valueOf(i));
                    dlPage.addCheckbox(formId, eid, eid, eid);
                    dlPage.appendLabel(((String[][]) dlItems)[i][3]);
                    dlPage.newLine();
                }

                dlPage.addSubmit(formId, "down", title, encoding);

                String errColor = "color:#f00;";

                dlPage.setStyle(errColor);
                dlPage.newLine();
                dlPage.newLine();
                dlPage.newLine();

                dlPage.appendText(StringUtil.concat("  ", Strings.get(337)).toCharArray());
                dlPage.newLine();

                // Notice shown when file names were changed
                if (modifyFilename) {
                    dlPage.setStyle(errColor);
                    dlPage.appendText(StringUtil.concat(
                            Strings.get(327),
                            Strings.get(328)).toCharArray());
                    dlPage.newLine();
                }

                dlPage.setStyle(errColor);
                dlPage.appendText(Strings.get(341).toCharArray());
                dlPage.newLine();

                dlPage.endBlock();
                dlPage.finish();
            }

            dlWindow.setSoftKeys(null, cmdClose2);

            refreshScreen();
        } catch (Exception e) {
        }
    }

    public final void handleAction(Window window, String[] uclx, byte state) {
        switch (state) {
        case 0: {
            String[] entry = uclx;
            try {
                // Entries lacking the third and fourth fields are resolved from fields 0 and 1. If
                // that throws, the original array is kept.
                if (entry[2] == null && entry[3] == null) {
                    entry = Url.fromLink(entry[0], entry[1]);
                }
            } catch (Exception e) {
            }
            window.userData = entry;
            byte[] title = StringUtil.toBytes(Strings.get(71));
            boolean renamed = false;
            String name;
            if (window.userData != null && window.userData instanceof String[]) {
                String[] fields;
                // The name is the fixed form of field 3; renamed is set only when fixing changed
                // it. Without a usable field 3, the default name from Strings 319 is used.
                if ((fields = (String[]) window.userData).length > 3 && fields[3] != null
                        && fields[3].length() > 0) {
                    if (!(name = fixName(fields[3])).equals(fields[3])) {
                        renamed = true;
                    }
                } else {
                    name = Strings.get(319);
                }
            } else {
                name = Strings.get(319);
            }
            showSaveDialog(window, title, StringUtil.toBytes(name), SZ_DWSAVE, renamed);
            return;
        }
        case 1:
            openUrl2(uclx[0]);
            break;
        default:
            break;
        }
    }

    private final void shareLink() {
        Window window;
        Page hostFilter;

        window = this.currentItem();
        if (window == null)
            return;

        hostFilter = window.activeEntry();
        if (hostFilter == null)
            return;

        int selection = hostFilter.selectedIndex;
        if (selection == -1 || hostFilter.url == null
                || Url.isInternal(hostFilter.url))
            return;

        byte[] info = Page.getElementInfo(hostFilter.elements, selection);
        // Only image elements or element type 14 can be shared.
        if (!Page.isImage(info[0]) && info[0] != 14)
            return;

        String takeUrl;
        // Keys and values are added in pairs so the two arrays built below line up index by index.
        Vector attr = new Vector();
        Vector vars = new Vector();

        // Command: uclx
        attr.addElement(SZ_UCLX_CMD);
        vars.addElement(SZ_UCLX_CMD_BACK);

        // Current page URL
        attr.addElement(SZ_UCLX_URL);
        vars.addElement(hostFilter.url);

        takeUrl = hostFilter.getLinkUrl();

        // Image link vs normal link
        byte[] th = (byte[]) hostFilter.getElementData(hostFilter.elements,
                hostFilter.selectedIndex, 0).elementAt(0);
        if (Page.isImage(th[0])) {
            takeUrl = hostFilter.getImageUrl();
            // An image URL of four characters or fewer is treated as unusable, and the link URL is
            // used in its place.
            if (takeUrl == null || takeUrl.length() <= 4)
                takeUrl = hostFilter.getLinkUrl();

            if (takeUrl != null) {
                attr.addElement(SZ_UCLX_IMG);
                vars.addElement(takeUrl);
            }
        } else if (takeUrl != null) {
            // Internal links are not shared, and nothing is submitted.
            if (Url.isInternal(takeUrl)) {
                attr.removeAllElements();
                vars.removeAllElements();
                return;
            }
            attr.addElement(SZ_UCLX_LNK);
            vars.addElement(takeUrl);
        }

        // If using WAP-direct mode, add cookies
        if (hostFilter.isWapDirect()) {
            // The empty value acts as a presence flag. The target's cookie goes under the image or
            // link key to match the element kind. The page cookie is always added as well.
            attr.addElement(SZ_UCLX_WAP);
            vars.addElement(SZ_);

            Storage.getInstance();

            String cookie = Storage.getCookie(takeUrl);
            if (Page.isImage(th[0])) {
                attr.addElement(SZ_UCLX_IMG_COOKIE);
                vars.addElement(cookie);
            } else {
                attr.addElement(SZ_UCLX_LNK_COOKIE);
                vars.addElement(cookie);
            }

            Storage.getInstance();

            cookie = Storage.getCookie(hostFilter.url);
            attr.addElement(SZ_UCLX_PAGE_COOKIE);
            vars.addElement(cookie);
        }

        String[] keys = new String[attr.size()];
        String[] vals = new String[vars.size()];
        attr.copyInto(keys);
        vars.copyInto(vals);

        submitRequest(PageFactory.buildParams(keys, vals),
                PageFactory.buildTarget(window, 0,
                        PageFactory.getPage(0)));
    }

    private final void openNetdiskLink(String bmurl, Window window) {
        // The text after the prefix must hold at least four "|"-separated fields. Field 0 is the
        // link and field 3 the page URL.
        String[] furl = StringUtil.split(bmurl.substring(bmurl
                .indexOf(SZ_DL_NETDISK)
                + SZ_DL_NETDISK.length()), SZ_UCLX_SEP);
        Storage.getInstance();
        String cookie = Storage.getCookie(furl[0]);

        submitRequest(PageFactory.buildParams(new String[] { SZ_UCLX_WAP, SZ_UCLX_CMD, SZ_UCLX_LNK, SZ_UCLX_URL,
                SZ_UCLX_LNK_COOKIE }, new String[] { SZ_, SZ_UCLX_CMD_BACK, furl[0],
                furl[3], cookie }), PageFactory.buildTarget(window, 0,
                PageFactory.getPage(0)));
    }

    private final void downloadCurrent() {
        Window window;
        Page hostFilter;

        window = this.currentItem();
        if (window == null)
            return;

        hostFilter = window.activeEntry();
        if (hostFilter == null)
            return;

        byte[] info = Page.getElementInfo(hostFilter.elements, hostFilter.selectedIndex);
        if (!Page.isImage(info[0]) && info[0] != 14)
            return;

        byte[] th = (byte[]) hostFilter.getElementData(hostFilter.elements,
                hostFilter.selectedIndex, 0).elementAt(0);

        String downUrl;
        if (Page.isImage(th[0])) {
            downUrl = hostFilter.getImageUrl();
            if (downUrl == null || downUrl.length() <= 4)
                downUrl = hostFilter.getLinkUrl();
        } else
            downUrl = hostFilter.getLinkUrl();

        if (Url.isInternal(downUrl))
            return;

        // WAP-direct pages download locally, passing the page URL as the second field. Other pages
        // send a download command with the URL and referrer.
        if (hostFilter.isWapDirect()) {
            startDownload(window, new String[] { downUrl,
                    hostFilter.url, null, null, null, null });
            return;
        }

        // A page without a URL sends an empty referrer.
        String refer = hostFilter.url == null ? SZ_ : hostFilter.url;

        if (downUrl == null)
            return;

        Object[] led = PageFactory.buildParams(
                new String[] { SZ_UCLX_CMD, "url", SZ_REF },
                new String[] { SZ_UCLX_CMD_UCDL, downUrl, refer });

        Page ld = PageFactory.getPage(0);

        this.submitRequest(led, PageFactory.buildTarget(currentItem(), 0, ld));
    }


    private void switchMenu(int state) {
        boolean checked = true;

        // The download window is created once and reused. On creation it has just been loaded, so
        // the refresh below is skipped.
        if (currentPage2 == null) {
            currentPage2 = new Window(this, (byte) 8);

            Page dlPage = Page.create();
            DownloadScreen dlHost;
            ((PageHost) (dlHost = new DownloadScreen(this, currentPage2))).load(dlPage);
            currentPage2.setHost(dlHost);
            currentPage2.openEntry(dlPage);

            checked = false;
        }

        // State 2 acts as state 0 unless that state is already active; then it only shows a
        // message.
        if (state == 2) {
            if (lastState == 0) {
                showText(Strings.get(329), this);
                return;
            }
            state = 0;
        }

        // lastState changes only while it is not 0. The download window is added to history2 at
        // most once.
        if (lastState != 0) {
            lastState = (byte) state;
            if (history2.indexOf(currentPage2) == -1) {
                if (checked) {
                    DownloadScreen.tabMode = 1;
                    ((DownloadScreen) currentPage2.host).refresh();
                }

                history2.addElement(currentPage2);
            }
        }

        // State 0 makes the most recently added history window active.
        if (state == 0)
            activeIndex = history2.size() - 1;

        refreshScreen();
    }

    private final void openPageAt(int idx) {
        Window hist_wd = new Window(this, (byte) 7);
        this.dispatch(hist_wd);

        Page fb = Page.create();
        FileBrowser fb_host = new FileBrowser(this, hist_wd, idx);
        fb_host.load(fb);

        hist_wd.setHost(fb_host);
    }

    private void toggleSkin() {
        // Flips between 0 and the stored size level. With a size level of 0 the mode stays 0.
        int data = RecordStorage.displayMode == 0 ? RecordStorage.sizeLevel : 0;
        RecordStorage.displayMode = (byte) data;
        RecordStorage.resetAndSave();

        int[] pairs = new int[5];
        pairs[0] = 115;
        pairs[1] = 116;
        pairs[2] = 117;
        pairs[3] = 118;
        pairs[4] = 119;
        // k indexes five messages, so the size level must be within 0..4. Example: a level of 3
        // switching on shows Strings 118.
        int k = RecordStorage.displayMode == 0 ? 0 : RecordStorage.sizeLevel;
        String data2 = Strings.get(pairs[k]);

        showText(data2, (Displayable) null);
    }

    private void reinitialize() {
        StringUtil.reset();
        this.updateDeviceState();
        this.layout();
    }

    private void quit() {
        // Set before saving so saveIfRunning does nothing once quitting has begun. The finally
        // block notifies destruction even when saving fails.
        destroyed = true;
        try {
            saveState(true);
        } catch (Exception e) {
            return;
        } finally {
            midlet.notifyDestroyed();
        }
    }

    public final void saveIfRunning() {
        if (!destroyed)
            saveState(false);
    }

    /**
     * The write order below is the record layout and must match whatever reads it back. Any
     * exception abandons this record, but the lists and storage are still saved afterwards.
     */
    private void saveState(boolean sync) {
        flushSettings(sync);

        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bas);

        try {
            dos.writeInt(dataVersion);
            dos.writeLong(RecordStorage.lastSaveTime);
            dos.writeLong(RecordStorage.cachePeriod);
            dos.writeUTF(FileBrowser.savedPath);
            dos.writeUTF(DownloadScreen.pathSeparator);

            dos.writeByte(RecordStorage.enabledSlots.length);
            for (int i = 0; i < RecordStorage.enabledSlots.length; i++)
                dos.writeBoolean(RecordStorage.enabledSlots[i]);

            // With little storage left, keep only the last five entries
            int i, j, k;
            i = recentUrls.size();
            k = i;
            j = i;
            // With five or more entries and under 524288 bytes (512 KiB) free, only the newest
            // five are written. Example: 8 entries gives indexes 3..7.
            if (i >= 5
                    && 524288 > RecordStorage
                            .getAvailableSize(RecordStorage.storeNames[3]))
                j = 5;

            dos.writeByte(j);

            for (k = i - j; k < i; k++) {
                MenuEntry entry = (MenuEntry) recentUrls.elementAt(k);

                dos.writeByte(entry.type);
                dos.writeUTF(entry.title);
                dos.writeUTF(entry.url);
            }

            dos.writeByte(inputHistory.size());
            for (int k2 = 0; k2 < inputHistory.size(); k2++)
                dos.writeUTF((String) inputHistory.elementAt(k2));

            PageLoader.save(dos);

            contentRenderer.save(dos);

            dos.writeUTF(HostFilter.lastHost);
            dos.writeUTF(imei);

            byte[] stuff = PageFactory.serializeCache();
            int stuffLen = stuff == null ? 0 : stuff.length;

            // A length of 0 stands for no cache; no bytes follow it.
            dos.writeInt(stuffLen);
            if (stuffLen > 0)
                dos.write(stuff);

            dos.writeByte(this.getSettings().mode);
            dos.writeUTF(StringUtil.encode(this
                    .getSettings().name));
            dos.writeInt(HostFilter.version);

            RecordStorage.writeState(bas.toByteArray(), sync);
        } catch (Exception e) {
        } finally {
            StringUtil.closeQuietly(dos);
            StringUtil.closeQuietly(bas);
        }

        saveLists(sync);
        Storage.getInstance().save();
    }

    public final void flushSettings(boolean sync) {
        // Downloads are saved only once the download window exists.
        if (currentPage2 != null)
            DownloadScreen.saveItems(DownloadScreen.downloads, sync);
    }

    public final void writeNaviMenu(Page np) {
        // Any exception leaves the page only partly written.
        try {
            // header
            np.setUrl("ext:lp:lp_navi");
            np.setKind(14);
            np.layoutMode = 2;
            np.setPinned(true);

            this.getSettings();
            HostFilter.writeHeader(np);
            this.getSettings();
            HostFilter.writeNavigation(np);

            np.endDiv();
            String attr = Page.linkStyle;

            // Items
            np.beginLink(SZ_LP_HISTORY, null);
            np.setStyle(attr);
            np.appendText(Strings.get(44).toCharArray());
            np.endLink();
            np.newLine();

            np.beginLink(SZ_LP_HELP, null);
            np.setStyle(attr);
            np.appendText(Strings.get(3).toCharArray());
            np.endLink();

            np.finish();
        } catch (Exception e) {
        }
    }

    private static Page createMessagePage() {
        Page np = Page.create();

        // Both aliases refer to the same page.
        Page _this = np;
        Page _that = np;

        np.flags |= 1;
        _that.flags |= 2;
        _that.flags |= 4;

        _that.setKind(7);
        _that.setWidth(screenWidth);

        _that.setSize(screenWidth, 0);

        _this.setUrl("ext:msg");
        _this.setBackground(RecordStorage.registers[149]);

        _this.beginContent();
        final int H_OFFSET = 5;
        // The height is the content area below the top offset, minus a 5px padding. When zoomed
        // in, it is first scaled back: a height of 300 at zoom 512 gives (300 << 8) / 512 - 5 =
        // 145.
        int rh = (holdCount - contentTop);
        // zoom is in 1/256 units
        if (_this.zoom > 256)
            rh = (rh << 8) / _this.zoom - H_OFFSET;
        else
            rh -= H_OFFSET;

        _this.setStyle("width:100%;padding:" + H_OFFSET + "px 8px;" + "height: "
                + rh + "px");
        _this.beginDiv();

        return _this;
    }

    private static void finishPage(Page np) {
        np.endDiv();
        np.finish();
    }

    public static Page buildMessage(String[] message, String title) {
        Page np = createMessagePage();
        // A null title falls back to Strings 51. A null message gives an empty body.
        np.setTitle(title == null ? Strings.get(51) : title);

        String attr = "color:#" + Integer.toHexString(RecordStorage.registers[150]);
        if (message != null) {
            for (int i = 0; i < message.length; i++) {
                np.setStyle(attr);
                np.appendText(message[i].toCharArray());
                np.newLine();
            }
        }

        finishPage(np);
        return np;
    }

    /**
     * The URL is shown as plain text, followed by a link to "ext:cp:" plus the URL, labelled with
     * Strings 236. A null text becomes one space. The URL must not be null.
     */
    private static void appendCpLink(Page np, String text, String url,
            int color) {
        final char[] blank = {  ' '  };

        np.setStyle("color:#" + Integer.toHexString(color) + ";");
        np.appendText(text == null ? blank : text.toCharArray());

        np.setStyle("color:#" + Integer.toHexString(color) + ";");
        np.appendText(url.toCharArray());
        np.beginLink("ext:cp:" + url, null);

        np.setStyle("color:#" + Integer.toHexString(color) + ";");
        np.appendText(Strings.get(236).toCharArray());
        np.endLink();

        np.newLine();
    }

    private static void appendColorRow(Page np, String title, String value,
            int color) {
        final char[] blank = {  ' '  };

        np.setStyle("color:#" + Integer.toHexString(color) + ";");
        np.appendText(title == null ? blank : title.toCharArray());

        np.setStyle("color:#" + Integer.toHexString(color) + ";");
        np.appendText(value == null ? blank : value.toCharArray());

        np.newLine();
    }

    /**
     * Moves the key to the front and removes its earlier copy. A key already first leaves the list
     * unchanged. Empty keys are ignored. The list is capped at ten: adding an eleventh new key
     * drops the oldest.
     */
    private static void addRecent(String key, Vector caches) {
        if (StringUtil.isEmpty(key))
            return;

        final int MAX_ITEMS = 10;
        int j, k;
        k = caches.size();
        for (j = 0; j < k; j++) {
            if (!key.equals((String) caches.elementAt(j)))
                continue;

            if (j == 0)
                return;

            caches.removeElementAt(j);
            break;
        }

        caches.insertElementAt(key, 0);

        if (caches.size() > MAX_ITEMS)
            caches.removeElementAt(caches.size() - 1);
    }

}
