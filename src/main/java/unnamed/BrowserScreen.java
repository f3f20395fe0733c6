/*
 * Runs the browser's main canvas: it keeps the tab windows, derives the title bar, tab strip and
 * soft-key bands from the screen size, paints frames in parts chosen by a redraw mask, and routes
 * keys, touches and LCDUI commands. Menu entries carry action codes for handleCommand, and links
 * pass through submitRequest, where handleLocalLink serves tel, cached, 'u:', 'ext:' and same-page
 * links before any PageLoader starts. Other classes reach its static state, such as screen
 * metrics, the image cache, the popup, the clipboard and the histories, through
 * MainMidlet.mainScreen. saveState and loadState, like saveLists and loadLists, must write and
 * read their records in the same field order.
 */
package unnamed;

import app.core.MainMidlet;
import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Many fields are public or static because Window, HostFilter, PageLoader and other classes read
 * the metrics and state directly. MainMidlet.mainScreen, which getInstance returns, is how the
 * static methods here reach the live instance.
 */
public final class BrowserScreen extends BaseScreen implements CommandListener {
    /* ========================= Constants ========================= */

    private static final String SZ_DWBYWAP = "ext:dwbywap:";
    /**
     * Joins the 'ext:dwbywap:' prefix to the file URL in the links renderDownloadPage writes.
     * handleLocalLink takes the text after the first '||', splits it again on '||' and passes only
     * the first piece to handleAction with state 1, which hands it to the platform.
     */
    private static final String DWBYWAP_SEP2 = "||";

    /**
     * Prefix of the 'add to download list' link. joinArgs appends every download field URL-encoded
     * and joined by '||', and handleLocalLink sends such links to parseAddDl and then to
     * handleAction with state 0.
     */
    private static final String SZ_ADDDL = "ext:add_dl/";

    /**
     * Must stay equal to DWBYWAP_SEP2, the separator joinArgs writes, because parseAddDl splits on
     * this constant when it reads the link back.
     */
    private static final String SZ_ADDDL_SEP = "||";

    /**
     * Prefix of a single download link. parseDownloadSpec splits the rest on '|' and keeps at most
     * the first four fields.
     */
    private static final String SZ_UCLX = "ext:uc_dw:";
    private static final String SZ_UCLX_SEP = "|";

    /**
     * Prefix of a batch link. The rest is split on '^' into specs, each read like a single
     * 'ext:uc_dw:' payload, and the accepted specs share one save dialog.
     */
    private static final String SZ_UCLX_BATCH = "ext:uc_dw_batch:";
    private static final String SZ_UCLX_BATCH_SEP = "^";

    private static final String SZ_EMPTY = "";

    private static final int HISTORY_MAX = 4;

    /**
     * Prefix of a link whose rest is split on '|'. openNetdiskLink sends field 0 as the link and
     * field 3 as the page URL, along with the cookie stored for field 0.
     */
    private static final String SZ_DL_NETDISK = "ext:dl_by_netdisk:";

    private static final String SZ_BACK = "ext:back";
    /**
     * URL given to the single and batch download dialogs and the command their forms submit.
     * handleLocalLink routes it to saveDownload through action 103.
     */
    private static final String SZ_DWSAVE = "ext:dwsave";

    /**
     * Targets of the two links writeNaviMenu adds to the navigation tab. handleLocalLink serves
     * them as local pages through its 'ext:lp:' branch.
     */
    private static final String SZ_LP_HISTORY = "ext:lp:lp_history";
    private static final String SZ_LP_HELP = "ext:lp:lp_help";

    /**
     * Parameter names of the requests built by shareLink and openNetdiskLink. The values are the
     * page URL, the link or image URL and cookies, with 'command' set to SZ_UCLX_CMD_BACK, or to
     * SZ_UCLX_CMD_UCDL in downloadCurrent.
     */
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

    /**
     * Name of the file-name input on download dialogs. saveFiles and saveImageFile read the typed
     * name back from the submitted fields under this name.
     */
    private static final String SZ_DW_FILE = "dwfn";
    /**
     * Parameter that carries the page URL in downloadCurrent's server request. It is empty when
     * the page has no URL.
     */
    private static final String SZ_REF = "ref";

    /**
     * Command2 codes handled in commandAction. TYPE_LIST pastes the chosen clipboard entry into
     * the screen on top of history, and TYPE_HISTORY copies the chosen search into the form's
     * first field. Both share the switch with codes 601 to 608, 700 and 800.
     */
    public static final int TYPE_LIST = 600;
    public static final int TYPE_HISTORY = 900;

    public MainMidlet midlet = null;
    public Display display = null;
    /**
     * Tabs in strip order. Once opened, downloadWindow is appended at the end, and while it is
     * last insertItem puts new tabs just before it, so the count checked against the 14-tab limit
     * leaves it out.
     */
    public Vector windows = new Vector(4);
    /**
     * Download manager window. openDownloadManager builds it on first use and reuses it later.
     * removeItemAt only unlinks it from windows, so it survives the closing of its tab.
     */
    public Window downloadWindow = null;
    /**
     * -1 until the manager is first opened. openDownloadManager copies its state argument here
     * unless the value is 0. removeItemAt sets 1 whenever the value is not -1 and the tab is
     * closed.
     */
    public byte downloadWindowState = -1;
    /**
     * Index into windows of the selected tab, -1 while there are none. insertItem, removeItemAt,
     * moveSelection, selectTab and openDownloadManager keep it in range.
     */
    public int activeIndex = -1;
    /**
     * Stays -1 until updateDeviceState first reads the UI font.
     */
    public static byte uiFont = -1;
    /**
     * Font id used by the text popup. updateDeviceState copies it from StringUtil.settingsFlags.
     */
    private int popupFont = 0;
    /**
     * updateDeviceState sets this to 1 when the UI font changes after the first read.
     * resumeStartPage then reloads the navigation page and clears the flag.
     */
    public byte dirtyFlag;
    /**
     * Band layout chosen by updateDeviceState: 0 narrow windowed, 4 wide windowed, 2 narrow full
     * screen, 1 wide full screen. layout treats 0 and 4 alike, 1 drops the title bar, and 2 drops
     * both the title bar and the bottom band.
     */
    public static byte barLayout = 0;
    public static int[] verticalBarRect = null;
    public static int[] horizontalBarRect = null;
    public static int panelColor = 0xFFFFFF;
    /**
     * Whether windows held more than one tab at the last layout. paint compares it with the
     * current count and runs layout again when the two disagree.
     */
    private boolean tabStripShown = false;
    public String homeUrl = Strings.get(134);
    public MenuController menuMain = null;
    public MenuController tabMenu = null;
    public Vector startTabs = null;
    public byte[] tabOrder = null;
    /**
     * checkUpdate sets this when it starts an automatic check. While it is true, checkUpdate
     * starts no further automatic check.
     */
    private static boolean busy = false;
    public static Page waitingPage = null;
    /**
     * MenuEntry records of visited pages, oldest first. addRecentItem drops any older entry with
     * the same URL and caps the list at maxDepth. saveState and loadState persist it.
     */
    public static Vector recentUrls = new Vector(8);
    /**
     * Clipboard texts, newest first. addToClipboard keeps the total normalized length at or under
     * 5000 characters, and saveLists writes the list after a one-byte count.
     */
    private static Vector clipboard = new Vector(10);
    /**
     * Search queries from the URL form, newest first, at most ten through addRecent. TYPE_HISTORY
     * puts a chosen query back into the form.
     */
    private static Vector accessHistory = new Vector(10);
    private static Vector inputHistory = new Vector(6);
    /**
     * Last URL typed in the URL box. Case 2 of handleCommand prefills the box with it, and
     * clearing the third data row empties it.
     */
    private static String lastInput = "";
    /**
     * Text of the last find. showTextBox prefills its box with it.
     */
    private String lastText = "";
    /**
     * Time of the last drag passed on. onPointerDragged forwards at most one drag per 40 ms.
     */
    private static long lastDragTime = 0L;
    /**
     * Screens to return to. Each push before a list or text box is shown is paired with a pop in
     * commandAction when the user picks, cancels or finishes. The OK or close command on a list
     * clears the whole stack.
     */
    public Stack history = new Stack();
    /**
     * When a staged cleanup in releaseMemory fails, these record the failure and its time. Later
     * calls within 8000 ms return false without trying again.
     */
    private static long cleanupFailedAt = 0L;
    private static boolean cleanupFailed = false;
    /**
     * Set once showRatingPrompt has shown its message, which limits it to one showing per run.
     */
    private static byte ratingShown = 0;
    public Hashtable tabIcons = null;
    /**
     * Per-screen image buffers. Slot 20 holds the tinted background tile built by paintBackground,
     * and setDimLevel clears slots 20 and 16. resetState nulls every slot so the next paint
     * rebuilds them.
     */
    public Image[] imageBuffers = new Image[21];
    /**
     * Page-cache markers that resetState zeroes along with the buffers.
     */
    int cachedPageHash = 0;
    int cachedPageVersion = 0;
    int[] cachedScroll = new int[2];
    /**
     * Decoded images and other cached values. Keys are either Long values from StringUtil.cacheKey
     * for page images or Strings starting with 'ext:li:', and pruneImageCache treats the two
     * groups differently. putCached creates the table on first use.
     */
    public static Hashtable imageCache;
    /**
     * Milliseconds the last page-area paint took, measured from lastTick.
     */
    public short frameTime = 0;
    /**
     * End time of the last frame that redrew the page part, stamped in paint's finally block.
     */
    public static long lastPagePaintTime = 0L;
    private boolean destroyed = false;
    /**
     * runInputLoop sets this once a press has been held past 200 ms. While it is set, paint stops
     * after layout. onPointerPressed and resetInputState clear it.
     */
    public static boolean longPressPending = false;
    /**
     * Set when a drag begins. runInputLoop then abandons the hold without opening the context
     * menu.
     */
    public static boolean dragStarted = false;
    /**
     * Started on the first pointer press and kept for the whole run, since the field is static.
     */
    private static Task longPressTask = null;
    /**
     * Start of the current press hold, read by runInputLoop. Long.MAX_VALUE means no hold.
     */
    public static long holdStart = Long.MAX_VALUE;
    /**
     * Set after runInputLoop opens a context menu from a long press.
     */
    public static boolean ignoreRelease = false;
    /**
     * Start time of the frame being painted. paint uses it for frameTime and for the 30 ms frame
     * pacing in its finally block.
     */
    private static long lastTick;

    /**
     * Command2 pairs a label with a short code that commandAction switches on. For a code such as
     * -1, which has no case there, commandAction returns without acting.
     */
    public Command2 cmdOpenMenu = new Command2(Strings.get(4), (short) -1);
    public Command2 cmdConfirm = new Command2(Strings.get(86), (short) -1);
    public Command2 nextTabButton = new Command2(Strings.get(255), (short) -1);
    public Command2 cmdApplySettings;
    public Command2 cmdCloseWindow;
    public Command2 backButton;
    public Command2 closeTabButton;
    public Command2 cmdOptions;
    public Command2 cmdExit;
    public Command2 cmdSearch;
    public Command2 backCommand;
    /**
     * commandAction matches plain Commands by identity against these fields, inside the branch for
     * the sending screen's type: TextBox, List, Form or any other.
     */
    private Command cmdDownloadUrl;
    public Command2 closeOthersButton;
    public Command2 cmdGo;
    public Command2 cmdResetDefaults;
    public Command2 cmdApplyClearData;
    public Command2 cmdCancelClearData;
    public Command cmdSetFieldText;
    private Command cmdOpenUrl;
    private Command cmdWebSearch;
    private Command cmdFind;
    private Command cmdZoom;
    private Command cmdBookmark;
    private Command checkCommand;
    private Command cmdHistory;
    public Command cmdCopyText;
    public Command clearCommand;
    public Command cmdCancel;
    private Command cancelCommand;
    public Command cmdOk;
    private Command closeCommand;
    private Command formBackCommand;
    private Command cmdClearClipboard;
    public Command cmdNext;
    public Command cmdPrev;

    // tint values selectable for the tiled background
    private static int[] levelValues = new int[] { 0, 51, 102, 153, 204 };
    /**
     * Brightness values passed to DeviceControl.setLights, indexed by dim level 0 to 4. setLights
     * ignores any level outside that range.
     */
    private static byte[] lightBrightness = new byte[] { 100, 65, 45, 25, 5 };
    /**
     * Decoding thread fed by loadItemImage. Its queue holds job arrays, and wakeImageThread
     * notifies its lock after each frame.
     */
    private Dispatcher imageThread = null;
    /**
     * Key code replayed after frames while pendingState is not 0.
     */
    private int pendingKey = 0;
    /**
     * 0 means no key is pending, 2 a held key whose repeats are replayed after each frame, and 1 a
     * press that arrived while another key was pending.
     */
    private byte pendingState = 0;
    /**
     * Counts the tel links opened by handleTelLink. resetTelCount sets it back to 0.
     */
    public static int frameCount = 0;
    /**
     * Buffer shared by every call to nextLoadingDots, which rewrites it each time.
     */
    private char[] charBuffer = new char[3];
    private static byte dotIndex = 0;
    /**
     * Tab-strip state set through setMode: 0 hidden, 8 sliding in, 2 shown with key focus, 16
     * sliding out, 4 shown after a tab change. handleKey and paint both switch on it.
     */
    public byte displayMode = 0;
    /**
     * Vertical offset of the tab strip. paint draws tabs at menuScroll + 2 and moves the value
     * during the 8 and 16 slides.
     */
    private int menuScroll = -2;
    /**
     * Popup states: 4 fading in, 2 shown, 8 fading out, 0 none. paintPopup advances 4 to 2 and 8
     * to 0.
     */
    private static byte POPUP_SHOWN = 2;
    private static byte POPUP_FADE_IN = 4;
    private static byte POPUP_FADE_OUT = 8;
    private static byte popupState = 0;
    /**
     * setTextPopup creates it, and hidePopup and cancelPopupTimer cancel and null it. While a
     * popup is shown, paintPopup schedules PopupTask on it.
     */
    private static Timer popupTimer = null;
    // x, y, width and height of the text popup
    private static int[] popupBounds = new int[4];
    /**
     * Wrapped popup text, one char array per line, built by setTextPopup.
     */
    private static char[][] popupLines = null;
    /**
     * Vertical offset of the popup while it fades. It is set to minus half the popup height on
     * entry and exit, and paintPopup draws a shown popup at 0.
     */
    private int popupOffset = 0;
    /**
     * HostFilter created in the constructor. getSettings returns it and creates a new one if it is
     * null.
     */
    public HostFilter contentRenderer = null;
    public static byte fontStyle = 0;
    public static short cursorX = -1;
    public static short baseline = -1;
    /**
     * Screen metrics are static so that other classes can read them. layout recomputes them after
     * each size change or tab-count change.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int pageWidth = 0;
    public static int contentHeight = 0;
    public static int contentTop = 0;
    /**
     * Height of the start-page tab bar: the width of icon 9 plus 8, set in initNavigation and used
     * to lay out local pages below the bar.
     */
    public static byte startTabBarHeight = 0;
    /**
     * Each band is stored as {top, bottom} in pixels. layout sets the bands for the current
     * barLayout, and paint, drawTab and showQuickMenu read them.
     */
    public static int[] titleBar = { 0, 0 };
    public static int[] tabStrip = { 0, 0 };
    /**
     * Height of each drawn tab: the line height plus 5.
     */
    private static int tabStripHeight = 0;
    public static int[] bottomBand = { 0, 0 };
    public static int popupTitleHeight = 0;
    public static int popupTop = 0;
    public static int popupWidth = 0;
    public static int popupHeight = 0;
    /**
     * Largest popup height: two fifths of a screen taller than 220 px, otherwise half the screen
     * height.
     */
    public static int maxPopupHeight = 0;
    public static int contentWidth = 0;

    public static String deviceModel = "";
    public static String deviceVendor = "";
    public static String firmware = "";
    public static String clientId = "";
    public static String sessionId = "";
    public static String imei = "";
    public static String platform = "java";
    public static String platformVersion = PageLoader.platformIds[1];
    /** The User-Agents the settings page offers (RecordStorage.userAgentIndex); the first sends the device's own. */
    public static final String[] userAgents = {Strings.get(210), "PHONE UA", "OPENWAVE", "OPERA", "BOLT", "SKYFIRE", "TEASHARK", "IPHONE", "BLACKBERRY", "GOOGLEBOT", "FIREFOX"};
    /**
     * saveState persists it. Clearing the fourth data row and a full reset both set it to 0.
     */
    public static int dataVersion = 0;
    /**
     * Address of the command server. init reads it from the 'proxy' app property or from the
     * bundled data file.
     */
    public static String proxyUrl = "";
    public static String dataVersionQuery = "?dataver=pb";
    public static String lastUrl = "";
    public static String lastTitle = "";
    public static String referer = "";
    public static String lastQuery = "";
    public static byte netType = 0;
    public static String productCode = "352";
    public static String subCode = "90";
    public static String productName = "PVViewer";
    public static String productVersion = "3.1";
    public static String language = "en-us";
    public static String buildType = "release";
    public static String channel = null;
    private static String defaultBrowserType = "PV";
    public static String browserType = "PV";
    public static String browserMode = "WWW";
    public static String version = "8.0.3.99";
    /**
     * Cap on recentUrls. Once it is reached, addRecentItem drops the oldest entry.
     */
    private static byte maxDepth = 20;
    private static String startPageCommand;
    static String startPageSearchCommand;
    private static String nullCommand;

    static {
        startPageCommand = "startpage";
        startPageSearchCommand = "startpage_search";
        nullCommand = "null";
        startPageCommand = new StringBuffer().append("http://command/command=").append(startPageCommand).toString();
        startPageSearchCommand = new StringBuffer().append("http://command/command=").append(startPageSearchCommand).toString();
        nullCommand = new StringBuffer().append("http://command/command=").append(nullCommand).toString();
    }

    /**
     * Creates the HostFilter at once, so getSettings finds it and init can use it for settings and
     * startup.
     */
    public BrowserScreen(MainMidlet midlet) {
        this.midlet = midlet;
        this.display = midlet.display;
        contentRenderer = new HostFilter(this);
    }

    public final void setup() {
        // Prepares the canvas: full screen where Device asks for it, this screen as command
        // listener, alpha probing, then font state and layout.
        if (Device.useFullScreen()) {
            setFullScreenMode(true);
        }
        setCommandListener(this);
        updateScreen();
        Device device = Device.getInstance();
        // Feature numbers belong to Device. Touch screens lose feature 1, and displays with two
        // alpha levels or fewer lose feature 3.
        if (hasPointerEvents()) {
            device.disableFeature(1);
        }
        if (display.numAlphaLevels() > 2) {
            if (Device.shouldProbeAlpha()) {
                // Draw a tiny image with varying alpha and check whether the pixels differ
                int[] colors = new int[] { 138696038, 474240358, 809784678, 1145328998 };
                Image image = Image.createRGBImage(colors, 2, 2, true);
                int[] pixels = new int[4];
                image.getRGB(pixels, 0, 2, 0, 0, 2, 2);
                boolean match = pixels[0] == pixels[1] && pixels[0] == pixels[2];
                if (match == false) {
                    device.disableFeature(15);
                }
            }
        }
        else {
            device.disableFeature(3);
        }
        if (Device.supportsTransparency() == false) {
            device.disableFeature(15);
        }
        // A referer set at launch on a wide screen forces brightness setting 1.
        if (midlet.refererSet == true && Device.isWideScreen()) {
            RecordStorage.brightness = 1;
        }
        // updateDeviceState must run before layout, because layout reads uiFont, popupFont and
        // barLayout.
        updateDeviceState();
        layout();
    }

    public final void init(boolean forceFresh, boolean connected) {
        try {
            // Configuration is read only while HostFilter is not ready. Each value comes from the
            // application property first.
            if (HostFilter.isReady() == false) {
                channel = midlet.getAppProperty("m_ch");
                browserType = midlet.getAppProperty("btype");
                browserMode = midlet.getAppProperty("bmode");
                // The command server's address is a setting, like the values above.
                proxyUrl = midlet.getAppProperty("proxy");
                // Any missing value makes init read the bundled '/data' file once, and
                // readProperty searches its 'key:value' lines. Errors leave the values as they
                // were.
                if (channel == null || browserType == null || browserMode == null || proxyUrl == null) {
                    InputStream is = null;
                    try {
                        is = getClass().getResourceAsStream("/data");
                        byte[] data = StringUtil.readBytes(is, -1, 1024);
                        if (channel == null) {
                            channel = readProperty("m_ch", data);
                        }
                        if (browserType == null) {
                            browserType = readProperty("btype", data);
                        }
                        if (browserMode == null) {
                            browserMode = readProperty("bmode", data);
                        }
                        if (proxyUrl == null) {
                            proxyUrl = readProperty("proxy", data);
                        }
                    } catch (Exception e) {
                    } finally {
                        StringUtil.closeQuietly(is);
                    }
                }
                // After both sources, only browserType and browserMode get defaults. channel and
                // proxyUrl may stay null.
                if (browserType == null) {
                    browserType = defaultBrowserType;
                }
                if (browserMode == null) {
                    browserMode = "WWW";
                }
                HostFilter.prepare();
            }
            startTabs = new Vector();
            // Menu tree: addItem(label, action, parent) returns the new entry, and action 0 marks
            // a submenu header. Every other action is a code that handleCommand switches on, so
            // the codes here must stay in step with that switch.
            menuMain = new MenuController(this);
            MenuEntry navigateMenu = menuMain.addItem(Strings.get(0), (byte) 0, null);
            MenuEntry windowsMenu = menuMain.addItem(Strings.get(230), (byte) 0, null);
            MenuEntry pageMenu = menuMain.addItem(Strings.get(215), (byte) 0, null);
            MenuEntry toolsMenu = menuMain.addItem(Strings.get(216), (byte) 0, null);
            MenuEntry downloadsMenu = menuMain.addItem(Strings.get(237), (byte) 0, null);
            MenuEntry settingsMenu = menuMain.addItem(Strings.get(217), (byte) 0, null);
            MenuEntry helpMenu = menuMain.addItem(Strings.get(3), (byte) 0, null);
            MenuEntry networkMenu = menuMain.addItem("Network", (byte) 0, null);
            menuMain.addItem("Handler Menu", (byte) 111, networkMenu);
            // Action -127 quits through handleCommand.
            menuMain.addItem(Strings.get(218), (byte) -127, null);
            menuMain.addItem(Strings.get(1), (byte) 1, navigateMenu);
            menuMain.addItem(Strings.get(2), (byte) 4, navigateMenu);
            menuMain.addItem(Strings.get(18), (byte) 2, navigateMenu);
            menuMain.addItem(Strings.get(220), (byte) 5, navigateMenu);
            menuMain.addItem(Strings.get(44), (byte) 8, navigateMenu);
            menuMain.addItem(Strings.get(235), (byte) 13, pageMenu);
            menuMain.addItem(Strings.get(221), (byte) 11, pageMenu);
            menuMain.addItem(Strings.get(222), (byte) 12, pageMenu);
            menuMain.addItem(Strings.get(130), (byte) 14, pageMenu);
            menuMain.addItem(Strings.get(247), (byte) 102, pageMenu);
            menuMain.addItem(Strings.get(233), (byte) 23, windowsMenu);
            menuMain.addItem(Strings.get(28), (byte) 28, windowsMenu);
            menuMain.addItem(Strings.get(231), (byte) 21, windowsMenu);
            menuMain.addItem(Strings.get(232), (byte) 22, windowsMenu);
            menuMain.addItem(Strings.get(234), (byte) 24, windowsMenu);
            menuMain.addItem(Strings.get(244), (byte) 25, windowsMenu);
            menuMain.addItem(Strings.get(236), (byte) 89, toolsMenu);
            MenuEntry pageInfoMenu = menuMain.addItem(Strings.get(251), (byte) 0, toolsMenu);
            menuMain.addItem(Strings.get(253), (byte) 31, pageInfoMenu);
            menuMain.addItem(Strings.get(239), (byte) 34, toolsMenu);
            menuMain.addItem(Strings.get(54), (byte) 38, toolsMenu);
            menuMain.addItem(Strings.get(240), (byte) 35, toolsMenu);
            menuMain.addItem(Strings.get(56), (byte) 33, toolsMenu);
            // Some entries exist only in the full version, so their positions in the menu vary
            // between builds.
            if (Device.isFullVersion()) {
                menuMain.addItem(Strings.get(238), (byte) 45, downloadsMenu);
            }
            menuMain.addItem(Strings.get(223), (byte) 47, downloadsMenu);
            menuMain.addItem(Strings.get(241), (byte) 36, downloadsMenu);
            if (Device.isFullVersion() && Device.isFullVersion()) {
                menuMain.addItem(Strings.get(245), (byte) 61, downloadsMenu);
            }
            // Action -100 builds the settings page.
            menuMain.addItem(Strings.get(205), (byte) -100, settingsMenu);
            MenuEntry ui = menuMain.addItem(Strings.get(291), (byte) 0, settingsMenu);
            menuMain.addItem(Strings.get(281), (byte) 6, ui);
            menuMain.addItem(Strings.get(285), (byte) 66, ui);
            if (Device.hasAdvancedSettings()) {
                MenuEntry styleMenu = menuMain.addItem(Strings.get(275), (byte) 0, settingsMenu);
                menuMain.addItem(Strings.get(276), (byte) 75, styleMenu);
                menuMain.addItem(Strings.get(277), (byte) 76, styleMenu);
                menuMain.addItem(Strings.get(278), (byte) 77, styleMenu);
                menuMain.addItem(Strings.get(279), (byte) 78, styleMenu);
                menuMain.addItem(Strings.get(280), (byte) 79, styleMenu);
            }
            MenuEntry zoomMenu = menuMain.addItem(Strings.get(186), (byte) 0, settingsMenu);
            menuMain.addItem(Strings.get(248), (byte) 56, zoomMenu);
            menuMain.addItem(Strings.get(249), (byte) 57, zoomMenu);
            menuMain.addItem(Strings.get(250), (byte) 58, zoomMenu);
            if (Device.hasUpgradeCheck()) {
                menuMain.addItem(Strings.get(243), (byte) 55, settingsMenu);
            }
            menuMain.addItem(Strings.get(298), (byte) 54, helpMenu);
            menuMain.addItem(Strings.get(127), (byte) 39, helpMenu);
            menuMain.addItem(Strings.get(252), (byte) 7, helpMenu);
            menuMain.addItem(Strings.get(254), (byte) 95, helpMenu);

            // Sets the status screen's state to 3 before the first tab is built.
            sendCommand(3);
            // waitingPage is static, so the "ext:waiting" placeholder is built once and reused by
            // later instances.
            if (waitingPage == null) {
                waitingPage = Page.create();
                waitingPage.setType(9);
                waitingPage.setLevel(1);
                waitingPage.setUrl("ext:waiting");
                // shown while a new window's first page loads: no page to go back to
                waitingPage.temporary = true;
                waitingPage.complete();
            }
            // First tab. Source 1 gives it a start page, and since the list is empty it becomes
            // tab 0 and the active one.
            addItem((byte) 1, (byte) 0);
            updateScreen();

            StringUtil.attach(this, connected);

            // These commands exist only once init has reached this point. Before that, the
            // identity checks in commandAction compare against null fields.
            cmdApplySettings = new Command2(Strings.get(86), (short) -1);
            cmdCloseWindow = new Command2(Strings.get(19), (short) -1);
            backButton = new Command2(Strings.get(86), (short) -1);
            closeTabButton = new Command2(Strings.get(222), (short) 12);
            cmdOptions = new Command2(Strings.get(259), (short) -1);
            cmdExit = new Command2(Strings.get(22), (short) -1);
            cmdSearch = new Command2(Strings.get(22), (short) -1);
            backCommand = new Command2(Strings.get(86), (short) -1);
            cmdDownloadUrl = new Command(Strings.get(22), Command.SCREEN, 1);
            closeOthersButton = new Command2(Strings.get(86), (short) -1);
            cmdGo = new Command2(Strings.get(22), (short) -1);
            cmdResetDefaults = new Command2(Strings.get(22), (short) -1);
            cmdApplyClearData = new Command2(Strings.get(22), (short) -1);
            cmdCancelClearData = new Command2(Strings.get(86), (short) -1);
            cmdSetFieldText = new Command(Strings.get(22), Command.SCREEN, 1);
            cmdOpenUrl = new Command(Strings.get(22), Command.SCREEN, 1);
            cmdWebSearch = new Command(Strings.get(220), Command.SCREEN, 1);
            cmdFind = new Command(Strings.get(22), Command.SCREEN, 1);
            cmdZoom = new Command(Strings.get(22), Command.SCREEN, 1);
            cmdBookmark = new Command(Strings.get(22), Command.SCREEN, 1);
            checkCommand = new Command(Strings.get(22), Command.SCREEN, 1);
            cmdHistory = new Command(Strings.get(73), Command.SCREEN, 3);
            cmdCopyText = new Command(Strings.get(236), Command.SCREEN, 3);
            clearCommand = new Command(Strings.get(260), Command.SCREEN, 3);
            cmdCancel = new Command(Strings.get(261), Command.SCREEN, 3);
            cancelCommand = new Command(Strings.get(261), Command.CANCEL, 1);
            cmdOk = new Command(Strings.get(86), Command.CANCEL, 99);
            closeCommand = new Command(Strings.get(86), Command.SCREEN, 99);
            formBackCommand = new Command(Strings.get(222), Command.BACK, 1);
            cmdClearClipboard = new Command(Strings.get(22), Command.SCREEN, 1);
            cmdNext = new Command(Strings.get(86), Command.CANCEL, 2);
            cmdPrev = new Command(Strings.get(22), Command.SCREEN, 2);

            // && binds before ||. The home page is shown when not forced fresh and the settings
            // table has two or more entries, or when the status screen's cancelState is -1.
            // Otherwise the startup data is loaded and restored.
            if (!forceFresh && getSettingsTable().size() >= 2 || midlet == null || midlet.statusScreen.cancelState == -1) {
                // Devices that ask for it start a PageLoader with action 7 before the home page is
                // shown.
                if (Device.shouldPreload()) {
                    PageLoader loader = new PageLoader(null);
                    loader.action = 7;
                    loader.start();
                }
                contentRenderer.showHome(false);
                sendCommand(99);
            } else {
                contentRenderer.loadStartup();
                contentRenderer.restore(true, true);
            }
        } catch (Throwable t) {
            // Any failure ends init quietly. The finally block still starts the light task.
            return;
        } finally {
            // Only devices with light control and a non-zero dim level start it.
            if (Device.supportsLights() && RecordStorage.dimLevel != 0) {
                startTask();
            }
        }
    }

    // Reads the value of a "key:value" line from the bundled data file
    private static String readProperty(String key, byte[] data) {
        String result = null;
        if (data != null) {
            // itemStart marks where the current line's key began. After a matching key it holds
            // the colon's index plus one.
            int idx = 0;
            int itemStart = 0;
            boolean foundKey = false;
            // Scans the bytes once. ':' tests the key, and CR ends a found value; an LF, or a CR
            // with no key found, moves itemStart past it. One character after the colon is
            // skipped: for 'btype: PV' and CR, the colon at 5 sets itemStart 6, the value starts
            // at 7, and the CR at 9 gives length 10 - 6 - 2 = 2, so 'PV'.
            scan: while (idx < data.length) {
                switch (data[idx++]) {
                case 10:
                    break;
                case 13:
                    if (foundKey) {
                        result = StringUtil.bytesToString(data, itemStart + 1, idx - itemStart - 2);
                        foundKey = false;
                        break scan;
                    }
                    break;
                case ':':
                    // The candidate key runs from itemStart to just before the colon. Only the
                    // first colon of a matching line counts, and a colon in a line that does not
                    // match leaves itemStart alone.
                    if (!foundKey && key.equals(StringUtil.bytesToString(data, itemStart, idx - itemStart - 1))) {
                        itemStart = idx;
                        foundKey = true;
                    }
                    continue;
                default:
                    continue;
                }
                itemStart = idx;
            }
            // A value at the end of the data with no CR runs to the last byte. For 'btype: PV' at
            // the end of the file, idx is 9 and itemStart 6, so the length is 9 - 6 - 1 = 2.
            if (foundKey && result == null) {
                result = StringUtil.bytesToString(data, itemStart + 1, idx - itemStart - 1);
            }
        }
        return result;
    }

    protected final void showNotify() {
        try
        {
            // Each return to this canvas drops any held key and long-press state and asks for a
            // redraw. Errors are ignored so that showing the canvas never fails.
            pendingState = 0;
            resetInputState();
            updateScreen();
        }
        catch( Throwable th)
        {
        }
    }

    public final void sizeChanged(int width, int height) {
        // Ignores a size equal to the stored one and any size with a non-positive dimension.
        if ((width == screenWidth && height == screenHeight) || width <= 0 || height <= 0) {
            return;
        }
        // The layout counter restarts, the metrics are recomputed, and buffers are cleared before
        // a full redraw. Mask 62 names the same parts that paint widens an unmasked frame to.
        PageLoader.layoutCounter = 0;
        layout();
        resetState();
        applyMask(62);
    }

    public final void sendCommand(int action) {
        // Forwards the action to the status screen when one exists. Otherwise nothing happens.
        if (midlet != null) {
            if (midlet.statusScreen != null) {
                midlet.statusScreen.setState(action);
            }
        }
    }

    public final void setMode(byte mode) {
        // Sets the status screen's mode only when that screen exists.
        if (midlet != null) {
            if (midlet.statusScreen != null) {
                midlet.statusScreen.mode = mode;
            }
        }
    }

    public final Window openPage(Page page, byte type) {
        // Source 2 opens the given page in a new tab, subject to the 14-tab limit, and returns
        // null when the limit stops it.
        return insertItem((byte) 2, page, type);
    }

    public final void initNavigation() {
        try {
            // Runs once. A start-tab list with two or more tabs is kept as it is, and a shorter
            // one is rebuilt from empty.
            if (startTabs == null) {
                startTabs = new Vector();
            } else if (startTabs.size() >= 2) {
                return;
            }
            else {
                startTabs.removeAllElements();
            }
            tabMenu = null;
            // tabMenu is rebuilt, and each entry's action is the tab's index in startTabs.
            tabMenu = new MenuController(2, -124, this);
            Image img = RecordStorage.getImage(9);
            startTabBarHeight = (byte) (img.getWidth() + 8);
            String pageName = "ext:lp:lp_navi";
            Page page1 = Page.create();
            page1.setHeaderHeight(startTabBarHeight);
            page1.flags |= 4;
            writeNaviMenu(page1);
            // Each start tab is an Object[] of {local-page URL key, icon, Page}. createStartPage,
            // findLocalPage, replaceItem, updateFavorites and resumeStartPage read it in that
            // shape.
            Object[] item = { pageName, img, page1 };
            // Both pages are laid out below the tab bar, with contentHeight minus the bar as their
            // height.
            page1.layout(startTabBarHeight, screenWidth, contentHeight - startTabBarHeight);
            page1.setSize(pageWidth, contentHeight - page1.headerHeight);
            startTabs.addElement(item);
            // The menu action for each tab equals its index in startTabs.
            tabMenu.addItem(Strings.get(215), (byte) (startTabs.size() - 1), null);
            img = RecordStorage.getImage(10);
            pageName = "ext:lp:lp_favor";
            Page page2 = Page.create();
            page2.layout(startTabBarHeight, screenWidth, contentHeight - startTabBarHeight);
            page2.setSize(pageWidth, contentHeight - page2.headerHeight);
            page2.flags |= 4;
            // The favorites tab's content comes from a FavorPanel that is attached to the page and
            // set as its panel.
            FavorPanel favorPage = new FavorPanel(this, null, 4);
            favorPage.attach(page2);
            page2.setPanel(favorPage);
            Object[] favItem = { pageName, img, page2 };
            startTabs.addElement(favItem);
            tabMenu.addItem(Strings.get(2), (byte) (startTabs.size() - 1), null);
            // Rebuilds tabOrder for the new tab count.
            initOrder();
        } catch (Exception ex) {
        }
    }

    // Places tab indices outward from the middle slot, alternating sides
    public final void initOrder() {
        if ((tabOrder == null) || (tabOrder.length != startTabs.size())) {
            int len;
            // At least five slots, even with fewer tabs. For two tabs, len is 5 and mid 2, and i
            // from 0 to 4 lands at slots 2, 1, 3, 0 and 4, giving {3, 1, 0, 2, 4}.
            len = Math.max(startTabs.size(), 5);
            tabOrder = new byte[len];
            int mid = len >> 1;
            for (int i = 0; i < tabOrder.length; i++) {
                int delta = (i + 1) >> 1;
                int direction = ((i & 1) == 1) ? -1 : +1;
                tabOrder[mid + delta * direction] = (byte) i;
            }
        }
    }

    public final Page createStartPage() {
        // Each call builds a new container page. Only the tab pages inside startTabs are shared
        // between calls.
        Page startPage = Page.create(2, 4);
        startPage.setType(9);
        startPage.setUrl("ext:startpage");
        // The start page uses the startTabs Vector itself as its tabs, so later changes to the
        // list show up in the page.
        startPage.tabs = startTabs;
        // The assignment replaces every flag with flag 1 alone.
        startPage.flags = 1;
        if (startTabs.size() != 0) {
            // Counts a visit to the current tab. A tab whose content is present with a
            // non-negative status is returned as it is. Otherwise, or when there are no tabs,
            // loadFlags asks for a load.
            Page selectedPage = (Page) ((Object[]) startPage.tabs.elementAt(startPage.selectedTab))[2];
            selectedPage.visits++;
            if (selectedPage.rootNode != null && selectedPage.state >= 0) {
                return startPage;
            }
        }
        startPage.loadFlags = 1;
        return startPage;
    }

    public final void updateFavorites(boolean mostVisited) {
        // Finds the 'ext:lp:lp_favor' tab and refreshes its FavorPanel, stopping at the first
        // match that has a page. With mostVisited, the panel data is reloaded first.
        int count = startTabs.size();
        String targetUrl = "ext:lp:lp_favor";
        for (int i = 0; i < count; i++) {
            Object[] item = (Object[]) startTabs.elementAt(i);
            if (targetUrl.equals((String) item[0])) {
                if (item[2] != null) {
                    Page favorPage = (Page) item[2];
                    if (favorPage.host != null) {
                        FavorPanel favorStrip = (FavorPanel) favorPage.host;
                        if (mostVisited) {
                            FavorPanel.reload();
                        }
                        favorStrip.refresh();
                    }
                    break;
                }
            }
        }
    }

    public final int replaceItem(String key, Page newPage) {
        // Returns the index of the tab with that key, or -1 when none matches or newPage is null.
        if (newPage == null) {
            return -1;
        }
        int count = startTabs.size();
        Object[] target = null;
        int foundAt = -1;
        for (int i = 0; i < count; i++) {
            Object[] entry = (Object[]) startTabs.elementAt(i);
            if (key.equals((String) entry[0])) {
                target = entry;
                foundAt = i;
                break;
            }
        }
        // The page is replaced, and the old one disposed, only when a page is already there and
        // differs from newPage. A match without a page keeps null but still returns its index.
        if (target != null && target[2] != null) {
            if (newPage != (Page) target[2]) {
                ((Page) target[2]).dispose();
                target[2] = null;
                target[2] = newPage;
            }
        }
        return foundAt;
    }

    public final static void addMenuItems(MenuController menu, int[] ids) {
        // Adds entries for the given action codes and skips unknown codes. A null menu does
        // nothing.
        if (menu == null) {
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            switch (ids[i]) {
            case 5: {
                menu.addItem(Strings.get(219), (byte) 5, null);
                break;
            }
            case 13: {
                menu.addItem(Strings.get(235), (byte) 13, null);
                break;
            }
            case 23: {
                menu.addItem(Strings.get(233), (byte) 23, null);
                break;
            }
            case 24: {
                menu.addItem(Strings.get(246), (byte) 24, null);
                break;
            }
            case 25: {
                menu.addItem(Strings.get(244), (byte) 25, null);
                break;
            }
            case 28: {
                menu.addItem(Strings.get(28), (byte) 28, null);
                break;
            }
            // Code 30 adds an entry with action 89, which handleCommand treats as the network
            // toggle.
            case 30: {
                menu.addItem(Strings.get(236), (byte) 89, null);
                break;
            }
            // Codes 31 and 32 both add the page-info submenu, which holds action 31.
            case 31:
            case 32: {
                MenuEntry spItem = menu.addItem(Strings.get(251), (byte) 0, null);
                menu.addItem(Strings.get(253), (byte) 31, spItem);
                break;
            }
            case 33: {
                menu.addItem(Strings.get(56), (byte) 33, null);
                break;
            }
            case 36: {
                menu.addItem(Strings.get(241), (byte) 36, null);
                break;
            }
            case 47: {
                menu.addItem(Strings.get(223), (byte) 47, null);
                break;
            }
            // Code 61 appears only in the full version.
            case 61: {
                if (Device.isFullVersion()) {
                    menu.addItem(Strings.get(245), (byte) 61, null);
                }
                break;
            }
            default:
                break;
            }
        }
    }

    private final void updateDeviceState() {
        byte mode = StringUtil.uiFontId;
        // -1 means no UI font has been seen yet, so the first value read does not mark the screen
        // dirty; only a later change does.
        if (uiFont != mode) {
            if (uiFont != -1) {
                dirtyFlag = 1;
            }
            uiFont = mode;
        }
        popupFont = StringUtil.settingsFlags;
        int renderFlags1;
        // Maps the screen width class and the full-screen setting to barLayout. Wide screens get 1
        // in full screen or 4 windowed; others get 2 or 0.
        if (Device.isWideScreen()) {
            if (RecordStorage.fullScreen == true) {
                renderFlags1 = 1;
            } else {
                renderFlags1 = 4;
            }
        } else {
            if (RecordStorage.fullScreen == true) {
                renderFlags1 = 2;
            } else {
                renderFlags1 = 0;
            }
        }
        barLayout = (byte) renderFlags1;
    }

    public final void startTask() {
        // Each call starts a new Task with code 9. Devices without light control start none.
        if (Device.supportsLights() == false) {
            return;
        }
        Task task = new Task(9, this);
        task.start();
    }

    public static void blinkLights() {
        // Reapplies the stored dim level three times, one second apart, which blocks the calling
        // thread for about two seconds.
        setLights(RecordStorage.dimLevel);
        StringUtil.sleep(1000L);
        setLights(RecordStorage.dimLevel);
        StringUtil.sleep(1000L);
        setLights(RecordStorage.dimLevel);
    }

    public static void setLights(int level) {
        if (Device.supportsLights() == false) {
            return;
        }
        // The level indexes lightBrightness, so level 2 sets 45. Levels out of range do nothing,
        // and any error from DeviceControl is swallowed.
        if (level < 0 || level >= lightBrightness.length) {
            return;
        }
        try {
            DeviceControl.setLights(0, lightBrightness[level]);
        } catch (Throwable t) {
        }
    }

    public final void dispatch(Window item) {
        try {
            // Makes item a child of currentItem, which is the top child of the selected tab, so
            // dialogs stack on one another. Any failure, such as having no tab, is ignored.
            currentItem().setChild(item);
        } catch (Exception ex) {
        }
    }

    // Browser screen: layout of the tab bar, the tab stack, the paint pass and the image cache helpers.
    public final void layout() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Line height is the UI font height plus 2, and 1 more on screens under 150 px tall.
        int lineHeight = StringUtil.fontHeight(uiFont);
        StringUtil.fontHeight(popupFont);
        lineHeight += 2;
        if (screenHeight < 150) {
            lineHeight++;
        }
        // n keeps the height before the tab-strip padding, and the bottom band uses it.
        int n = lineHeight;
        tabStripShown = windows.size() > 1;
        // Worked example: a 16 px UI font on 240x320 with two tabs gives lineHeight 18 and n 18,
        // then 22. tabStripHeight is 27. With barLayout 0 the bottom band runs 298 to 320, the
        // title bar and strip end at 25, contentTop is 25 and contentHeight 273.
        if (tabStripShown && (screenHeight >= 320 || screenWidth >= 320)) {
            lineHeight += 4;
        }
        tabStripHeight = lineHeight + 5;
        switch (barLayout) {
            case 0:
            case 4:
                bottomBand[0] = screenHeight - n - 4;
                bottomBand[1] = screenHeight;
                titleBar[0] = 0;
                titleBar[1] = tabStripShown ? lineHeight + 3 : lineHeight + 2;
                tabStrip[0] = 0;
                tabStrip[1] = tabStripShown ? titleBar[1] : 0;
                contentTop = titleBar[1];
                contentHeight = bottomBand[0] - contentTop;
                break;
            // Layout 1 has no title bar. The strip is 5 px tall when shown, so content starts at 5
            // or 0.
            case 1:
                titleBar[1] = 0;
                titleBar[0] = 0;
                tabStrip[0] = 0;
                tabStrip[1] = tabStripShown ? 5 : 0;
                bottomBand[0] = screenHeight - n - 4;
                bottomBand[1] = screenHeight;
                contentTop = tabStrip[1];
                contentHeight = bottomBand[0] - contentTop;
                break;
            // Layout 2 is like layout 1 but with no bottom band, so content runs to the screen
            // bottom.
            case 2:
                titleBar[1] = 0;
                titleBar[0] = 0;
                tabStrip[0] = 0;
                tabStrip[1] = tabStripShown ? 5 : 0;
                bottomBand[0] = bottomBand[1] = screenHeight;
                contentTop = tabStrip[1];
                contentHeight = bottomBand[0] - contentTop;
                break;
            default:
                break;
        }
        pageWidth = screenWidth;
        // Resets the strip offset for the new bands. setMode does nothing with a single tab.
        if (windows.size() == 1 || displayMode == 0) {
            setMode((byte) 0, false);
        }
        popupWidth = screenWidth;
        // Example: a height of 320 gives 640 / 5 = 128, and a height of 200 gives 100.
        maxPopupHeight = screenHeight > 220 ? (screenHeight << 1) / 5 : screenHeight >> 1;
        contentWidth = bottomBand[0] - tabStrip[0];
        popupTitleHeight = lineHeight + 2;
    }

    private Window insertItem(byte source, Page page, byte flags) {
        if (windows == null) {
            return null;
        }
        Window currentItem;
        // A modal current window forces flags to 1, so the new tab opens without taking the
        // selection.
        if ((currentItem = currentItem()) != null && currentItem.mode == 1) {
            flags = 1;
        }
        int size2 = windows.size();
        int size;
        // The count leaves out downloadWindow when it is the last element. So it never counts toward
        // the limit of 14, and new tabs are inserted just before it.
        if ((size = size2 - (size2 > 0 && windows.elementAt(size2 - 1).equals(downloadWindow) ? 1 : 0)) >= 14 && !StringUtil.hasBit(flags, 4)) {
            if (source != 2) {
                // Shown only when source is not 2; with source == 2 the limit is hit silently. The
                // text is string 80 followed by the limit.
                String text = new StringBuffer().append(Strings.get(80)).append(14).toString();
                selectedItem().showInfo(new String[]{text});
            }
            return null;
        }
        int n = size;
        // Reads elementAt(activeIndex), so activeIndex must be valid whenever the list is
        // non-empty. When the active tab is downloadWindow, flag 1 is inverted. With flag 1 clear,
        // the new tab becomes active.
        if (size > 0 && windows.elementAt(activeIndex).equals(downloadWindow)) {
            flags = (byte) StringUtil.toggleBit(flags, 1);
        }
        Window window;
        // At the limit with flag 4, the last counted tab is reused as it is, with no page added,
        // and made active.
        if (size >= 14 && StringUtil.hasBit(flags, 4)) {
            window = (Window) windows.elementAt(size - 1);
            activeIndex = n = size - 1;
        } else {
            // Sources 0 and 3 start on the shared waiting page, 1 on a new start page and 2 on the
            // caller's page. Any other source gets an empty window.
            window = new Window(this);
            switch (source) {
                case 0:
                case 3:
                    window.addPage(waitingPage);
                    break;
                case 1:
                    window.addPage(createStartPage());
                    break;
                case 2:
                    window.addPage(page);
                    break;
                default:
                    break;
            }
            // n equals the counted size, so the new tab goes at the end, or just before
            // downloadWindow while that window is last.
            windows.insertElementAt(window, n);
        }
        if (!StringUtil.hasBit(flags, 1)) {
            activeIndex = n;
        }
        // The new tab gets fresh soft keys, then strip mode 4 makes the change visible. setMode
        // ignores this with one tab.
        window.setKeys(window.defaultLeftKey(), window.defaultRightKey());
        setMode((byte) 4, false);
        return window;
    }

    private Window addTextItem(String text) {
        // Opens the text in a new tab that starts on the waiting page. Mode is 1 when Url.isUrl
        // accepts the text, and the request type is 11.
        Window window = insertItem((byte) 0, waitingPage, (byte) 0);
        int n = 0;
        if (text != null && Url.isUrl(text)) {
            n = 1;
        }
        openUrlInWindow(text, n, 11, window);
        return window;
    }

    public final Window addItem(byte source, byte flags) {
        return insertItem(source, null, flags);
    }

    private void followLink(byte flags) {
        Window currentItem;
        if ((currentItem = currentItem()) == null) {
            return;
        }
        Page activePage;
        if ((activePage = currentItem.activeEntry()) == null) {
            return;
        }
        byte[] rawData;
        // Only records that open a page of their own open a new tab. Tag 14 records also need a supported URL.
        if ((rawData = activePage.getFocusRecord()) != null && Page.opensPage(rawData[0])) {
            if (rawData[0] == 14 && !Url.isSupported(LayoutNode.toText(rawData, Page.SCHEMA_LINK, 0))) {
                return;
            }
            Window newWindow;
            if ((newWindow = insertItem((byte) 0, null, flags)) == null) {
                return;
            }
            // applyRecord gets the first try with the new tab. Only a tag-60 record that it did
            // not handle is opened from the URL that describe returns, in mode -1 with request
            // type 10.
            if (!activePage.applyRecord(newWindow, rawData) && rawData[0] == 60) {
                openUrlInWindow((String) contentRenderer.describe(false, activePage, rawData, null)[1], -1, 10, newWindow);
            }
        }
    }

    public final void removeCurrent() {
        int size;
        // Always keeps at least one tab. Tab 0 is also kept when the only other tab is
        // downloadWindow.
        if ((size = windows.size()) > 1 && (size != 2 || activeIndex != 0 || !windows.elementAt(1).equals(downloadWindow))) {
            removeItemAt(activeIndex);
            // The window that is now current refreshes its soft keys.
            currentItem().refreshKeys();
        }
    }

    private void removeItemAt(int i) {
        // Indices out of range are ignored, and the last remaining tab is never removed.
        if (i >= 0 && i < windows.size() && windows.size() != 1) {
            Window window;
            // downloadWindow is never destroyed here. It is only unlinked, and only when
            // downloadWindowState is not -1, which then becomes 1. Any other window is destroyed
            // before it is removed.
            if ((window = (Window) windows.elementAt(i)) == downloadWindow) {
                if (downloadWindowState != -1) {
                    downloadWindowState = 1;
                    int indexOf;
                    if (downloadWindow != null && (indexOf = windows.indexOf(downloadWindow)) >= 0) {
                        windows.removeElementAt(indexOf);
                    }
                }
            } else {
                window.destroy();
                windows.removeElementAt(i);
            }
            // Below two tabs the strip is hidden. activeIndex is pulled back to the last tab when
            // it has fallen off the end.
            if (windows.size() < 2) {
                displayMode = 0;
            }
            if (activeIndex >= windows.size()) {
                activeIndex = windows.size() - 1;
            }
        }
    }

    /**
     * Returns the top child of the selected tab, such as an open dialog, or the tab itself.
     * Returns null when there is no valid selection.
     */
    public final Window currentItem() {
        Window selectedItem;
        if ((selectedItem = selectedItem()) == null) {
            return null;
        }
        if (selectedItem.topChild() == null) {
            return selectedItem;
        }
        return selectedItem.topChild();
    }

    public final Window selectedItem() {
        // Returns null when activeIndex is outside the list.
        if (activeIndex >= 0 && activeIndex < windows.size() && windows != null) {
            return (Window) windows.elementAt(activeIndex);
        }
        return null;
    }

    private void moveSelection(byte step) {
        if (windows.size() == 1) {
            return;
        }
        currentItem();
        contentRenderer.reset();
        int index;
        // Steps by step, wrapping around at both ends.
        if ((index = activeIndex + step) < 0) {
            index = windows.size() - 1;
        }
        if (index > windows.size() - 1) {
            index = 0;
        }
        if (activeIndex != index) {
            // Leaving a tab drops every cache entry not keyed 'ext:li:', because a null page gives
            // no keep set.
            pruneImageCache(1, null);
        }
        activeIndex = index;
        try {
            Window currentItem = currentItem();
            // The newly active tab reloads its active entry and may show the rating prompt. Errors
            // are ignored.
            currentItem.loadPage(currentItem.activeEntry());
            showRatingPrompt(currentItem);
        } catch (Exception ex) {
        }
    }

    private void handleCommand(int n) {
        try {
            String text = TextEditor.getInstance().getText();
            // Called with the row chosen in the list that carries cmdBookmark. Rows 2 and 3 open
            // the editor text in a text box whose commands 607 and 608 copy it to the clipboard or
            // return to the browser.
            if ((n == 2 || n == 3) && text != null && text.length() <= 2048) {
                if (StringUtil.isEmpty(text)) {
                    showText(Strings.get(52), this);
                    return;
                }
                // Box capacity is the text length plus 1024 or the device's maxTextSize, whichever
                // is larger. 500 characters with a maxTextSize of 2000 give 2000.
                int max = Math.max(text.length() + 1024, Device.getInstance().maxTextSize);
                TextBox textBox;
                (textBox = new TextBox(Strings.get(54), text, max, TextField.ANY)).addCommand(new Command2(Strings.get(22), (short) 607));
                textBox.addCommand(new Command2(Strings.get(5), (short) 608, Command.CANCEL, 3));
                textBox.setCommandListener(this);
                display.setCurrent(textBox);
                return;
            }
            // For n == 1, a valid local file path gets the error message. Everything else goes to
            // addToClipboard, including texts over 2048 characters for n 2 or 3.
            if (n != 1 || !StringUtil.hasText(text) || !Url.isLocalFile(text)) {
                addToClipboard(text, this);
                return;
            }
        } catch (Throwable t) {
            showText(Strings.get(52), this);
            return;
        }
        showText(Strings.get(52), this);
    }

    private final void addToClipboard(String s, Displayable displayable) {
        if (StringUtil.isEmpty(s)) {
            showText(Strings.get(52), displayable);
            return;
        }
        // The size checked is the text length minus TextEditor's character count.
        int length = s.length() - TextEditor.getInstance().getCharCount();
        // On low-memory devices, a text over 2048 characters is refused with message 99.
        if (Device.isLowMemory() && length > 2048) {
            showText(Strings.get(99), displayable);
            return;
        }
        // With 4800 characters stored, a 300-character text is refused with message 270, since
        // 5100 is over 5000.
        if (totalLength(clipboard) + length > 5000) {
            showText(Strings.get(270), displayable);
            return;
        }
        // New entries go to the front, the order the clipboard lists show.
        clipboard.insertElementAt(s, 0);
        showText(Strings.get(98), displayable);
    }

    private static int totalLength(Vector vector) {
        // Sums the normalized lengths, the measure that addToClipboard and remainingCapacity both
        // use.
        int n = 0;
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            n += StringUtil.normalize((String) vector.elementAt(i)).length();
        }
        return n;
    }

    public static int remainingCapacity() {
        return 5000 - totalLength(clipboard);
    }

    public final void wakeImageThread() {
        // Notifies the decoding thread only when it exists and has queued jobs. notify needs the
        // lock held, hence the synchronized block.
        if (this.imageThread != null && this.imageThread.queue != null && this.imageThread.queue.size() > 0) {
            Dispatcher dispatcher = this.imageThread;
            synchronized (dispatcher.lock) {
                dispatcher.lock.notify();
            }
        }
    }

    public static int[] imageSize(Page page, byte[] record, int imageIndex, int width, int height) {
        // Non-image pages return the given size unchanged. On an image page, style properties 42
        // and 43 give the size; when either is missing or not positive, the size decoded from the
        // image bytes is used.
        if (page.isImage()) {
            int nodeType = LayoutNode.styleOf(record);
            width = 0;
            if (nodeType != -1) {
                width = LayoutNode.resolveStyle(42, nodeType, page, 0);
                height = LayoutNode.resolveStyle(43, nodeType, page, 0);
            }
            if (width <= 0 || height <= 0) {
                return StringUtil.decodeSize((byte[]) page.imageData.elementAt(imageIndex));
            }
        }
        return new int[]{width, height};
    }

    public final Image loadItemImage(Page page, LayoutNode layoutNode, int recordIndex, int flags, int imageIndex, int[] size) {
        Long cacheKey;
        // The cache key covers the image bytes, the index and the target size, so the same image
        // at two sizes is cached twice.
        Image cachedImage = getCachedImage(cacheKey = StringUtil.cacheKey((byte[]) page.imageData.elementAt(imageIndex), imageIndex, size[0], size[1]));
        byte[] imageBytes;
        try {
            if (cachedImage != null) {
                return cachedImage;
            }
            imageBytes = (byte[]) page.imageData.elementAt(imageIndex);
            // Flag 1 asks for a built-in image. A name 'ext:li:N' loads RecordStorage image N, and
            // any other name gives null.
            if (StringUtil.hasBit(flags, 1)) {
                String imageName;
                if (StringUtil.isEmpty(imageName = StringUtil.bytesToString((byte[]) page.imageNames.elementAt(imageIndex))) || !imageName.startsWith("ext:li:")) {
                    return null;
                }
                return RecordStorage.getImage(StringUtil.toInt(imageName.substring("ext:li:".length())));
            }
        } catch (Exception ex) {
            return cachedImage;
        }
        if (imageBytes == null) {
            return null;
        }
        try {
            // On a miss the decode is queued and this call returns null at once. The Dispatcher
            // runs the job after wakeImageThread's notify.
            if (cacheKey != null) {
                // The image is decoded in the background by the dispatcher thread.
                try {
                    // The thread is started on first use and started again if it has died.
                    // Priority 3 is below Thread.NORM_PRIORITY.
                    if (this.imageThread == null || !this.imageThread.isAlive()) {
                        this.imageThread = new Dispatcher(this);
                        this.imageThread.setPriority(3);
                        this.imageThread.start();
                    }
                } catch (Exception ex) {
                }
                // Job layout: page, node, cache key, {record index, image index}, target size.
                this.imageThread.queue.addElement(new Object[]{page, layoutNode, cacheKey, new int[]{recordIndex, imageIndex}, size});
            }
        } catch (Exception ex) {
        }
        return cachedImage;
    }

    public static Image loadScaledImage(Page page, int imageIndex, int[] size) {
        // Returns StringUtil.missingImage instead of null when decoding fails twice or throws
        // something other than OutOfMemoryError.
        Image image = null;
        try {
            image = decodeImage(page, imageIndex, size);
        } catch (OutOfMemoryError outOfMemoryError) {
            // Drop images the page no longer shows and try once more.
            try {
                pruneImageCache(1, page);
            } catch (Throwable t) {
            }
            try {
                image = decodeImage(page, imageIndex, size);
            } catch (Throwable t) {
            }
        } catch (Throwable t) {
        }
        if (image == null) {
            return StringUtil.missingImage;
        }
        return image;
    }

    private static Image decodeImage(Page page, int imageIndex, int[] size) {
        Image image = null;
        try {
            byte[] data;
            if ((data = (byte[]) page.imageData.elementAt(imageIndex)) != null) {
                try {
                    int width = (image = StringUtil.createImage(data, data.length)).getWidth();
                    int height = image.getHeight();
                    // The image is scaled only when a size is given and it differs in either
                    // dimension.
                    if (size != null && (height != size[1] || width != size[0])) {
                        image = StringUtil.scaleImage(image, size[0], size[1]);
                    }
                } catch (Exception ex) {
                    // Bytes that fail to decode are dropped from imageData, so later calls see
                    // null and skip them.
                    page.imageData.setElementAt(null, imageIndex);
                }
            }
        } catch (Exception ex) {
        }
        return image;
    }

    public static void pruneUnusedImages() {
        pruneImageCache(1, null);
    }

    /**
     * mode selects what is dropped. Mode 1 drops entries not starting with "ext:li:", keeping only
     * those visible on page when a keep set can be built. Mode 2 drops only "ext:li:" string
     * entries. Mode 3 drops everything.
     */
    public static void pruneImageCache(int mode, Page page) {
        if (imageCache != null && !imageCache.isEmpty()) {
            Hashtable keep = null;
            if (mode == 1) {
                Hashtable found;
                // A keep set is built only for a page given without flag 1. Otherwise keep stays
                // null, and mode 1 drops every entry not keyed 'ext:li:'.
                if (page != null && !StringUtil.hasBit(page.flags, 1) && imageCache != null) {
                    Hashtable table = new Hashtable(32);
                    int imageIndex = -1;
                    // The view rectangle is the page's visible area, so only records on screen are
                    // walked.
                    int[] view;
                    (view = new int[4])[0] = page.scrollX;
                    view[1] = page.scrollY;
                    view[2] = page.viewWidth;
                    view[3] = page.viewHeight;
                    LayoutNode[] node = {page.rootNode};
                    int[] childIndex = {-1};
                    int width = -1;
                    int height = -1;
                    byte[] record;
                    while ((record = page.find(page.rootNode, -315392708715531525L, view, node, childIndex, 1)) != null) {
                        int nodeType = LayoutNode.styleOf(record);
                        // Image records give their image index from the src field (tag 3) or href,
                        // and their size from field 5. Other records may name a background image
                        // through style property 51, sized from its bytes.
                        if (Page.isImage(record[0])) {
                            imageIndex = LayoutNode.readField(record, record[0] == 3 ? Page.SCHEMA_SRC : Page.SCHEMA_HREF, 0);
                            width = LayoutNode.readHigh12(record, 5);
                            height = LayoutNode.readLow20(record, 5);
                        } else if (nodeType != -1 && (imageIndex = page.styles.get(nodeType, 51)) != -1) {
                            int[] decodeSize;
                            width = (decodeSize = StringUtil.decodeSize((byte[]) page.imageData.elementAt(imageIndex)))[0];
                            height = decodeSize[1];
                            // page.zoom is in 1/256 units and is applied only to enlarge:
                            // 100x40 at 384 becomes 150x60.
                            if (page.zoom > 256) {
                                width = decodeSize[0] * page.zoom >> 8;
                                height = decodeSize[1] * page.zoom >> 8;
                            }
                        }
                        // Traversal state lives in one-element arrays shared with page.find.
                        // Descending into a child node restarts its child index at -1.
                        if (node[0].children[childIndex[0]] instanceof LayoutNode) {
                            node[0] = (LayoutNode) node[0].children[childIndex[0]];
                            childIndex[0] = -1;
                        }
                        // The key is built with cacheKey over the same bytes, index and size that
                        // imageSize resolves, so an entry is kept only when its image was cached
                        // at that size.
                        if (imageIndex != -1 && page.imageData.elementAt(imageIndex) != null) {
                            byte[] data = (byte[]) page.imageData.elementAt(imageIndex);
                            int[] dims = imageSize(page, record, imageIndex, width, height);
                            Long key = StringUtil.cacheKey(data, imageIndex, dims[0], dims[1]);
                            table.put(key, key);
                        }
                    }
                    found = table;
                } else {
                    found = null;
                }
                keep = found;
            }
            Enumeration keys = imageCache.keys();
            while (keys.hasMoreElements()) {
                Object nextElement = keys.nextElement();
                boolean external = false;
                if (nextElement instanceof String) {
                    external = ((String) nextElement).startsWith("ext:li:");
                }
                // Each key meets at most one mode's rule in this loop.
                if (mode == 1 && !external) {
                    if (keep == null || !keep.containsKey(nextElement)) {
                        imageCache.remove(nextElement);
                    }
                    continue;
                }
                if (mode == 2 && external) {
                    imageCache.remove(nextElement);
                    continue;
                }
                if (mode == 3) {
                    imageCache.remove(nextElement);
                }
            }
            if (keep != null) {
                keep.clear();
            }
        }
    }

    public static Image getCachedImage(Object key) {
        if (key == null) {
            return null;
        }
        return (Image) getCachedValue(key);
    }

    public static Object putCached(Object key, Object value) {
        // A null key or value is not stored, and value is returned either way.
        if (key != null && value != null) {
            if (imageCache == null) {
                imageCache = new Hashtable();
            }
            imageCache.put(key, value);
            return value;
        }
        return value;
    }

    public static Object getCachedValue(Object key) {
        if (key != null && imageCache != null) {
            return imageCache.get(key);
        }
        return null;
    }

    public final void paint(Graphics2 graphics2) {
        Window window = null;
        lastTick = System.currentTimeMillis();
        // The mask is taken and cleared at the start, so bits requested while this frame paints
        // are left for the next frame.
        int bitField = this.redrawMask;
        this.redrawMask = 0;
        // Any mask without bit 64 is widened to every part, 0x3e being 2|4|8|16|32. Only a bit-64
        // request can paint less than the whole screen.
        if (!StringUtil.hasBit(bitField, 64)) {
            bitField |= 0x3e;
        }
        // Taken after the widening above so the finally block can stamp lastPagePaintTime with
        // the frame's end time.
        boolean pagePartRedrawn = StringUtil.hasBit(bitField, 2);
        try {
            // Layout is redone when the height changed or the tab count crossed between one and
            // several, because tabStripShown depends on the count.
            if (getHeight() != screenHeight || tabStripShown && windows.size() == 1 || !tabStripShown && windows.size() > 1) {
                layout();
            }
            if ((window = currentItem()) == null) {
                return;
            }
            Page activeEntry = window.activeEntry();
            // While a long press is being timed, the frame stops after layout and nothing is
            // drawn.
            if (longPressPending) {
                return;
            }
            // After the widening this is true whenever the mask has bit 2 or 32, and also when the
            // window has a scroll pending.
            if ((!StringUtil.hasBit(bitField, 16) || StringUtil.hasBit(bitField, 62)) && (StringUtil.hasBit(bitField, 2) || StringUtil.hasBit(bitField, 32) || bitField == 0) || window.hasScrollPending()) {
                graphics2.save();
                graphics2.gfx.setClip(0, contentTop, screenWidth, contentHeight);
                // Slide animations replace the page draw only while the animations setting is on.
                if (window.isSliding() && RecordStorage.animations) {
                    window.drawSlide(graphics2);
                } else {
                    boolean drawEntry = window.drawPage(graphics2, bitField);
                    if (activeEntry != null) {
                        TextEditor.getInstance().paint(graphics2, activeEntry);
                    }
                    if (drawEntry) {
                        window.drawScrollBars(graphics2);
                    }
                    window.drawTabBar(graphics2);
                    window.drawScrollBars(graphics2);
                }
                graphics2.restore();
                frameTime = (short) (System.currentTimeMillis() - lastTick);
            }
            // Title bar, editor text, title and tab strip.
            if (bitField == 0 || StringUtil.hasBit(bitField, 62) || StringUtil.hasBit(bitField, 4)) {
                int titleBarHeight;
                if ((titleBarHeight = titleBar[1] - titleBar[0]) == 0 && TextEditor.getInstance().isActive()) {
                    titleBarHeight = StringUtil.fontHeight(uiFont) + 4;
                }
                window.drawTitleBar(graphics2, titleBar[0], screenWidth, titleBarHeight);
                TextEditor.getInstance().paintText(graphics2, activeEntry, titleBar[0], screenWidth, titleBarHeight);
                window.drawTitle(graphics2, titleBar[0], screenWidth, titleBarHeight);
                if (!TextEditor.getInstance().isActive()) {
                    int i;
                    if ((i = windows.size()) >= 2) {
                        // Tab strip: the selected tab takes the width left over by the others.
                        int tabBarHeight = tabStripHeight;
                        int size = windows.size();
                        // Example at 240 px: two tabs get 118 each. Three tabs get 10 * 236 / 33 =
                        // 71, and the selected one gets 236 - 142 = 94.
                        int tabWidth = i == 2 ? (screenWidth - 4) / 2 : 10 * (screenWidth - 4) / (i * 10 + 3);
                        int selectedTabWidth = screenWidth - 4 - tabWidth * (i - 1);
                        int tabX = 2;
                        int tabY = menuScroll + 2;
                        int width = screenWidth;
                        int stripSpan = tabStrip[1] - tabStrip[0];
                        String title = null;
                        graphics2.setOrigin(0, 0);
                        int[] activePalette;
                        int activeColor;
                        // Register offsets: the selected tab uses 79, or 93 in strip mode 4.
                        // Unselected tabs use 119 when modal and 107 otherwise.
                        if (displayMode != 4) {
                            activePalette = RecordStorage.registers;
                            activeColor = 79;
                        } else {
                            activePalette = RecordStorage.registers;
                            activeColor = 93;
                        }
                        int[] normalPalette = RecordStorage.registers;
                        int[] modalPalette = RecordStorage.registers;
                        graphics2.save();
                        graphics2.save();
                        graphics2.gfx.setColor(RecordStorage.registers[131]);
                        // In layouts 1 and 2 the strip area is filled with register 131 before the
                        // tabs are drawn.
                        if (barLayout == 2 || barLayout == 1) {
                            graphics2.gfx.setClip(0, 0, width, stripSpan);
                            graphics2.gfx.fillRect(0, 0, width, stripSpan);
                        }
                        graphics2.gfx.setClip(0, 0, width, stripSpan);
                        // Tab titles are drawn only while the strip is not hidden (mode not 0) and
                        // the layout keeps a title bar (0 or 4).
                        boolean b = displayMode != 0 && barLayout != 2 && barLayout != 1;
                        for (int j = 0; j < size; j++) {
                            graphics2.save();
                            boolean selected = j == activeIndex;
                            Window window2;
                            Page page;
                            title = null;
                            if ((window2 = (Window) windows.elementAt(j)) != null && (page = window2.activeEntry()) != null) {
                                title = page.getTitle();
                            }
                            // A tab narrower than one character plus "..." plus 4 px shows its
                            // number. Otherwise, the last tab, when it is downloadWindow, always
                            // shows string 238 instead of a title.
                            String label = tabWidth <= StringUtil.charWidth(uiFont) + StringUtil.textWidth(uiFont, "...") + 4 ? String.valueOf(j + 1)
                                    : j == size - 1 && windows.elementAt(size - 1).equals(downloadWindow) ? Strings.get(238)
                                    : StringUtil.isEmpty(title) ? Strings.get(120) : title;
                            int drawnWidth = selected ? selectedTabWidth : tabWidth;
                            boolean modal = ((Window) windows.elementAt(j)).isModal();
                            // The selected tab sits one pixel higher, except in mode 0.
                            if (selected) {
                                drawTab(graphics2, tabX, displayMode == 0 ? tabY : tabY - 1, label, selectedTabWidth, tabBarHeight, activePalette, b, selected, activeColor);
                            } else if (modal) {
                                drawTab(graphics2, tabX, tabY, label, tabWidth, tabBarHeight, modalPalette, b, selected, 119);
                            } else {
                                drawTab(graphics2, tabX, tabY, label, tabWidth, tabBarHeight, normalPalette, b, selected, 107);
                            }
                            // tabX advances by the width just drawn.
                            tabX += drawnWidth;
                            graphics2.restore();
                        }
                        // A line in the active colour plus 13 runs under the tabs.
                        graphics2.gfx.setColor(activePalette[activeColor + 13]);
                        graphics2.gfx.drawLine(0, tabBarHeight - 3, screenWidth, tabBarHeight - 3);
                        // Each frame moves menuScroll by a third of the strip height until it
                        // reaches -2, then switches to mode 2. applyMask keeps frames coming
                        // while the slide runs.
                        if (displayMode == 8) {
                            menuScroll -= stripSpan / 3;
                            if (menuScroll <= -2) {
                                setMode((byte) 2, false);
                            }
                            applyMask(4);
                        }
                        if (displayMode == 16) {
                            menuScroll += stripSpan / 3;
                            if (menuScroll >= stripSpan - 4) {
                                setMode((byte) 0, false);
                            }
                            applyMask(4);
                        }
                        if (barLayout == 2 || barLayout == 1) {
                            MainMidlet.mainScreen.paintBackground(graphics2, 0, 0, width, stripSpan, false);
                        }
                        graphics2.restore();
                        graphics2.restore();
                    }
                }
                // The dim tint is painted last over the title bar.
                paintBackground(graphics2, 0, titleBar[0], screenWidth, titleBarHeight, false);
            }
            // Menu, overlay and modal popup are drawn above the page and bars. The text popup
            // comes after them and only the soft keys follow it.
            if (bitField == 0 || StringUtil.hasBit(bitField, 2) || StringUtil.hasBit(bitField, 62) || StringUtil.hasBit(bitField, 4) || StringUtil.hasBit(bitField, 16)) {
                window.drawMenu(graphics2);
            }
            if (bitField == 0 || StringUtil.hasBit(bitField, 2) || StringUtil.hasBit(bitField, 62) || StringUtil.hasBit(bitField, 16)) {
                window.drawOverlay(graphics2);
            }
            if (window.mode == 1) {
                window.drawPopup(graphics2);
            }
            if (popupState != 0) {
                paintPopup(graphics2);
            }
            // The drawSoftKeys call runs only for a full redraw (mask 0), flags 8 or 62, or state 2.
            if (bitField != 0 && !StringUtil.hasBit(bitField, 8) && !StringUtil.hasBit(bitField, 62) && barLayout != 2) {
                return;
            }
            window.drawSoftKeys(graphics2);
        } catch (OutOfMemoryError outOfMemoryError) {
            ensureFreeMemory(131072);
        } catch (Throwable t) {
        } finally {
            int elapsed;
            // Frame pacing: while a key is pending or another frame has been requested, each frame
            // lasts at least 30 ms, so a 12 ms frame sleeps for 18 ms.
            if ((window != null && pendingState != 0 || this.redrawMask != 0) && (elapsed = (int) (System.currentTimeMillis() - lastTick)) < 30) {
                StringUtil.sleep(30 - elapsed);
            }
            // A held key (state 2) is replayed as a repeat. A press stored while another key was
            // pending (state 1) is dispatched as a fresh press.
            if (pendingState != 0) {
                try {
                    if (isPendingState()) {
                        handleKeyRepeat(pendingKey);
                    } else {
                        dispatchKey(pendingKey, 0);
                    }
                } catch (Throwable t) {
                }
            } else {
                stopHold();
            }
            // Images the frame asked for are decoded once it is painted.
            wakeImageThread();
            if (pagePartRedrawn) {
                lastPagePaintTime = System.currentTimeMillis();
            }
        }
    }

    // --- Touch Event Handlers ---

    public final void onPointerPressed(int px, int py) {

        // The long-press Task, code 13, is started once for the whole run.
        if (longPressTask == null) {
            longPressTask = new Task(13, this);
            longPressTask.start();
        }

        try {
            TextEditor editor = TextEditor.getInstance();
            // setPending and clearPending bracket the window's press handling for the editor.
            editor.setPending();

            // Any press hides the text popup.
            hidePopup();

            currentItem().onPress(px, py);

            editor.clearPending();
            dragStarted = false;
            longPressPending = false;

            // wake the long-press thread only for a press on plain page content
            boolean triggerThread = false;

            // Decides whether the long-press thread is woken. No context menu, modal window or
            // overlay may be open.
            if (longPressTask != null) {
                Window win = currentItem();
                if (win != null) {
                    MenuController contextMenu = win.currentMenu();
                    boolean isMenuOpen = (contextMenu != null && contextMenu.openState == 1);
                    boolean isSystemModal = (win.mode == 1);
                    boolean isOverlayOpen = (win.overlay != null && win.overlay.openState == 1);

                    if (!isMenuOpen && !isSystemModal && !isOverlayOpen) {
                        Page page2 = currentItem().activeEntry();

                        boolean isStaticContent = page2.isStatic();
                        // Bounds are strict. A press exactly on contentTop, on contentTop +
                        // contentHeight, or at x = 0 does not count as page content.
                        boolean isContentArea = (win.pressY > contentTop) && (win.pressY < (contentTop + contentHeight));
                        boolean isPageArea = (win.pressX > 0) && (win.pressX < (0 + pageWidth));

                        // Static pages, an active editor, and an unfinished window or page host
                        // also keep the thread asleep.
                        if (!isStaticContent && isContentArea && isPageArea) {
                            if (editor.isActive()) {
                                triggerThread = false;
                            } else if (win.host != null && !win.host.isFinished()) {
                                triggerThread = false;
                            } else if (page2.host != null && !page2.host.isFinished()) {
                                triggerThread = false;
                            } else {
                                triggerThread = true;
                            }
                        }
                    }
                }
            }

            // notify wakes one thread waiting on Window.LOCK, where runInputLoop waits.
            if (triggerThread) {
                synchronized (Window.LOCK) {
                    Window.LOCK.notify();
                }
            }

            if (!longPressPending) return;

        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            // Memory exhaustion in any pointer handler goes to ensureFreeMemory with the same
            // byte count, 131072. Other exceptions are dropped.
            ensureFreeMemory(131072);
        }
    }

    public final void onPointerReleased(int px, int py) {

        TextEditor editor = TextEditor.getInstance();

        // A running editor scroll stops on release.
        if (editor.isActive())
            editor.stopScroll();

        try {

            editor.setPending();

            currentItem().onRelease(px, py);

            editor.clearPending();

            // On single-touch devices, each release stops the editor, enables feature 18 and saves
            // the settings.
            if (!Device.isMultiTouch()) {
                if (editor.isActive())
                    editor.stop();

                Device.getInstance().enableFeature(18);
                RecordStorage.save();
            }

        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            ensureFreeMemory(131072);
        }
    }

    public final void onPointerDragged(int px, int py) {

        try {
            long now;
            // Drags closer than 40 ms apart are dropped. Of drags at 0, 25 and 50 ms, only the
            // first and third get through.
            if ((now = System.currentTimeMillis()) - lastDragTime > 40L) {
                lastDragTime = now;

                currentItem().onDrag(px, py);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            ensureFreeMemory(131072);
        }
    }

    // --- Tab/Frameset Support ---
    public final void selectTab(int pos) {
        // With barLayout 4 and the strip hidden, a tap first slides the strip in instead of
        // choosing a tab.
        if (barLayout == 4 && displayMode == 0) {
            setMode((byte) 8, true);
            return;
        }

        // Check if multiple tabs/windows exist
        if (windows.size() <= 1) {
            return;
        }

        this.currentItem();

        // The active tab takes the width left over by the others
        int tabCount = windows.size();
        // pos is the tap's x. Example at 240 px with three tabs: unit 10 * 238 / 33 = 72, active
        // 238 - 144 = 94. With tab 0 active, x up to 94 picks tab 0, up to 166 tab 1, up to 238
        // tab 2, and beyond that none.
        int unitWidth = (tabCount == 2) ? (screenWidth - 2) / 2 : 10 * (screenWidth - 2) / (tabCount * 10 + 3);
        int activeTabWidth = screenWidth - 2 - (tabCount - 1) * unitWidth;

        // Find which tab was touched
        int clickedTabIndex = -1;
        int cumulativeWidth = 0;

        for (int i = 0; i < tabCount; i++) {
            int currentTabWidth = (activeIndex == i) ? activeTabWidth : unitWidth;
            cumulativeWidth += currentTabWidth;

            if (pos <= cumulativeWidth) {
                clickedTabIndex = i;
                break;
            }
        }

        // Switch to the selected tab
        if (clickedTabIndex >= 0 && clickedTabIndex < tabCount) {
            if (activeIndex != clickedTabIndex) {
                // Switching tabs drops every image cache entry not keyed 'ext:li:'.
                pruneImageCache(1, null);
            }
            activeIndex = clickedTabIndex;
            updateScreen();
            currentItem();
        }
    }

    public static void runInputLoop() {
        // Runs forever on its own thread. Each notify on Window.LOCK starts timing a hold, which
        // is polled every 60 ms.
        for (;;) {
            synchronized (Window.LOCK) {
                try {
                    Window.LOCK.wait(); // Wait for notification
                } catch (InterruptedException e) {}
            }

            holdStart = System.currentTimeMillis();
            long diff;
            while (true) {
                diff = System.currentTimeMillis() - holdStart; // Calculate elapsed time
                // Past 200 ms, each poll marks the long press as pending and asks for a bit-64
                // frame.
                if (diff > 200) {
                    longPressPending = true;
                    MainMidlet.mainScreen.applyMask(64);
                }

                StringUtil.sleep(60L); // Poll interval
                // When dragStarted is set, the hold is abandoned without options and the input
                // state is reset.
                if (dragStarted) {
                    resetInputState();
                    break;
                }
                // Elapsed time is read before each 60 ms sleep, so the pending mark comes at about
                // 240 ms and the context menu at about 960 ms.
                if (diff < 900L) {continue;}

                // Opens the current window's context menu at the point where the press began.
                MainMidlet.mainScreen.currentItem().openContextMenu(MainMidlet.mainScreen.currentItem().pressX, MainMidlet.mainScreen.currentItem().pressY);
                resetInputState();
                ignoreRelease = true;
                break;
            }
        }
    }

    private static void resetInputState() {
        // Static, so it reaches the screen through MainMidlet.mainScreen and needs that field set.
        // It asks for a full redraw with mask 62.
        longPressPending = false;
        holdStart = Long.MAX_VALUE;
        MainMidlet.mainScreen.applyMask(62);
    }

    // Ends a key hold: with no key pending there is nothing left to replay.
    private void stopHold() {
        pendingKey = 0;
    }

    private boolean isPendingState() {
        if (pendingState == 2)
            return true;
        return false;
    }

    private void setPendingKey(int keyCode, int state) {
        pendingKey = keyCode;
        pendingState = (byte) state;
    }

    // A press acts at once: handlePress dispatches it while no key is held. The device's
    // repeats of a held key start the replay after each frame (handleKeyPressed), and the release
    // ends it (handleRelease).
    protected final void keyPressed(int keyCode) {
        handlePress(keyFor(keyCode));
    }

    protected final void keyRepeated(int keyCode) {
        handleKeyPressed(keyFor(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        handleRelease(keyFor(keyCode));
    }

    public final void handleRelease(int keyCode) {
        // A release clears any pending key, which ends the replays.
        setPendingKey(keyCode, 0);

        // Code -11 is also passed to the window, with state 2.
        if (keyCode == -11)
            currentItem().onKey(keyCode, 2, new int[]{0});
    }

    public final void handleKeyPressed(int keyCode) {

        try {

            // The '*', '0', '5', '7' and '9' keys and FIRE are ignored outright.
            if (keyCode == FIRE || keyCode == KEY_NUM0 || keyCode == KEY_NUM5 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9 || keyCode == KEY_STAR) {
                return;
            }
            else if (Device.isTouchUi() && keyCode != UP && keyCode != DOWN && keyCode != LEFT && keyCode != RIGHT
                    && keyCode != KEY_NUM2 && keyCode != KEY_NUM4 && keyCode != KEY_NUM6 && keyCode != KEY_NUM8) {
                // On a touch UI, only the four directions and the keys '2', '4', '6' and '8' get
                // past here.
                return;
            }

            // Only the first repeat refreshes the screen. A further repeat while one is pending just
            // replaces the stored key.
            if (!isPendingState()) {

                setPendingKey(keyCode, 2);

                updateScreen();

            } else setPendingKey(keyCode, 2);

        } catch (Exception e) {}
    }

    private void handleKeyRepeat(int keyCode) {
        try {
            // Replays the held key with state 1, the repeat state. Failures are ignored.
            dispatchKey(keyCode, 1);
        }
        catch (Exception e) {}
    }

    public final void handlePress(int keyCode) {

        try {

            // While a key is pending, the press is only recorded with state 1. It is
            // dispatched directly only when nothing is pending.
            if ((this.pendingState != 0))
                setPendingKey(keyCode, 1);
            else dispatchKey(keyCode, 0);
        }
        catch (Exception e) {
        } catch (OutOfMemoryError e) {
            ensureFreeMemory(131072);
        }
    }

    private void dispatchKey(int keyCode, int state) {
        // resultState carries flag bits between the handlers, and bit 4 means the tab strip has
        // kept the key.
        int[] resultState = new int[1];
        Window win = currentItem();
        // ---------------------------------------
        // Check if the edit is active and consumes the event
        // ---------------------------------------
        if (TextEditor.getInstance().onKey(win, state, keyCode)) {
            return;
        }

        if (win.mode != 1)
            this.handleKey(keyCode, resultState); // browser key binding

        // With bit 4 clear, the strip did not keep the key, so the window gets it. If the window
        // then sets bit 4, the strip gets a second pass.
        if (!StringUtil.hasBit(resultState[0], 4)) {
            win.onKey(keyCode, state, resultState);  // Window key binding

            if (StringUtil.hasBit(resultState[0], 4)) {
                if (win.mode != 1)
                    this.handleKey(keyCode, resultState);  // browser key binding
            }
        }
    }

    public final void commandAction(Command cmd, Displayable scr) {
        try {

            // convert a clicked item on a popup list into the list's command
            if ((cmd.getLabel().length() == 0) && (cmd.getCommandType() == Command.SCREEN) && (scr instanceof ChoiceList)
                    && (((ChoiceList) scr).choiceType != ChoiceGroup.MULTIPLE))
                cmd = ((ChoiceList) scr).selectCommand;

            // Every Command2 ends in this block, which returns after the switch even when no case
            // acted.
            if (cmd instanceof Command2) {
                Command2 cmd2 = (Command2) cmd;
                switch (cmd2.code) {
                case TYPE_LIST:
                    int selectedIndex = ((List) scr).getSelectedIndex();
                    // Without a selection, the previous screen comes back unchanged.
                    if (selectedIndex == -1) {

                        this.display.setCurrent((Displayable) this.history.pop());
                        return;
                    } else {
                        // List rows follow clipboard order, so the row index picks the entry.
                        String entry = (String) clipboard.elementAt(selectedIndex);

                        // The screen to paste into is the one pushed before the list was shown.
                        final Displayable returnScreen = (Displayable) this.history.pop();
                        try {
                            if (returnScreen instanceof TextBox) {
                                final TextBox textBox = (TextBox) returnScreen;
                                // Free capacity is getMaxSize minus the current length. For
                                // example, max 256 with 200 chars leaves room for 56 more, so a
                                // 60-char clipboard entry is refused.
                                if (entry.length() > (textBox.getMaxSize() - textBox.size())) {

                                    this.showText(Strings.get(100), null);
                                    this.history.push(textBox);
                                    return;
                                }
                                try {

                                    // Inserts at the caret. If that throws, the entry is
                                    // appended instead.
                                    textBox.insert(entry, textBox.getCaretPosition());
                                } catch (Exception e) { textBox.setString((textBox.getString() + entry)); }

                            } else if (returnScreen instanceof Form) {
                                final Form form = (Form) returnScreen;
                                for (int i = 0; i < form.size(); i++) {
                                    final Item item;
                                    if ((item = form.get(i)) instanceof TextField) {
                                        final TextField textField = (TextField) item;
                                        if (entry.length() > (textField.getMaxSize() - textField.size())) {

                                            this.showText(Strings.get(100), null);
                                            this.history.push(form);
                                            return;
                                        }
                                        try {
                                            textField.insert(entry, textField.getCaretPosition());
                                        }
                                        catch (Exception e) { textField.setString((textField.getString() + entry)); }
                                        // Only the first TextField of the form receives the
                                        // clipboard entry.
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {this.showNotice(); return;}
                        // The target screen comes back after the paste. A failure instead shows
                        // the notice and leaves the stack popped.
                        this.display.setCurrent(returnScreen);
                        return;
                    }
                // 601 deletes the chosen entry from both the clipboard and the list.
                case 601:
                    final int selectedIndex3 = ((List) scr).getSelectedIndex();
                    if (selectedIndex3 != -1) {
                        clipboard.removeElementAt(selectedIndex3);
                        ((List) scr).delete(selectedIndex3);
                        return;
                    }
                    break;

                case TYPE_HISTORY:
                    // TYPE_HISTORY writes the chosen search into the first item of the form pushed
                    // before the list. A failure falls through to the break.
                    int select = ((List) scr).getSelectedIndex();
                    if (select != -1) {
                        try {
                            String txt = (String) accessHistory.elementAt(select);
                            Form form = (Form) this.history.pop();
                            TextField urlItem = (TextField) form.get(0);
                            urlItem.setString(txt);
                            this.display.setCurrent(form);
                            return;
                        } catch (Exception e) {}
                    }
                    break;

                case 602:
                    if (!clipboard.isEmpty())
                    {
                        this.history.push((List) scr);

                        // The list is pushed before the confirmation so a later pop returns to it.
                        // With an empty clipboard, nothing is shown.
                        StringUtil.showConfirm(this.display, Strings.get(104), scr, 0, this.cmdClearClipboard);
                    }
                    break;
                case 604: //edit
                    int selectedIndex4 = ((List) scr).getSelectedIndex();
                    if (selectedIndex4 == -1) {

                        showText(Strings.get(53), null);
                        return;
                    }
                    // The list is pushed so that 605 and 606 can return to it.
                    this.history.push(scr);
                    final String entry = (String) clipboard.elementAt(selectedIndex4);
                    // The title carries the index as "[n]", which case 605 reads back. Capacity is
                    // the entry's length plus 512, capped at maxTextSize. For example, 40 chars
                    // with maxTextSize 1000 gives 552.
                    final TextBox quickView = new TextBox("[" + selectedIndex4 + "]", entry, Math.min(entry.length() + 512, Device.getInstance().maxTextSize), TextField.ANY);
                    quickView.addCommand(new Command2(Strings.get(22), (short) 605));
                    quickView.addCommand(new Command2(Strings.get(5), (short) 606, Command.CANCEL, 3));
                    quickView.setCommandListener(this);
                    this.display.setCurrent(quickView);
                    return;
                case 605:
                    final TextBox quickView2 = (TextBox) scr;

                    String title = quickView2.getTitle();
                    final String nextText = quickView2.getString();
                    // A title of '[3]' gives index 3.
                    final int itemNumber = Integer.parseInt(title.substring(1, title.length() - 1));
                    final List previous = (List) this.history.pop();
                    // Emptied text deletes the entry and its list row instead of storing an
                    // empty entry.
                    if (StringUtil.isEmpty(nextText)) {
                        clipboard.removeElementAt(itemNumber);
                        previous.delete(itemNumber);
                    }
                    else {
                        clipboard.setElementAt(nextText, itemNumber);
                        title = nextText;
                        // The list row shows at most 100 characters, while the entry keeps the
                        // full text.
                        if (nextText.length() > 100) title = nextText.substring(0, 100);
                        previous.set(itemNumber, title, null);
                    }
                    this.display.setCurrent(previous);
                    return;
                case 606: //-go back from edit
                    this.display.setCurrent((List) this.history.pop());
                    return;
                case 603: //go back
                    this.display.setCurrent((Displayable) this.history.pop());
                    return;
                // 607 copies the edit box's text to the clipboard.
                case 607:
                    this.addToClipboard(((TextBox) scr).getString(), this);
                    return;
                case 700: //input recall
                    int index = ((List) scr).getSelectedIndex();
                    if (index != -1) {
                        // The chosen typed URL replaces the text of the URL box that was pushed
                        // before the list.
                        String recall = (String) inputHistory.elementAt(index);
                        TextBox tx = (TextBox) this.history.pop();
                        tx.setString(recall);
                        this.display.setCurrent(tx);
                        return;
                    }
                    break;
                // 800 returns to the browser and asks the platform to dial the entered number. An
                // empty number shows the notice.
                case 800:
                    String num = ((TextBox) scr).getString();
                    if (num != null && num.length() != 0) {
                        this.showMain();
                        this.platformRequestStatus("tel:" + num);
                        return;
                    }
                    this.showNotice();
                    return;
                case 608:
                    this.showMain();
                    return;
                default:
                    break;
                }// end switch
                return;
            }//end if is instanceof Command2

        } catch (Exception e) {showMain();}

        // A failure in the switch returns to the browser, and the identity checks below still run
        // afterwards.
        try {
            Window currentWindow = currentItem();

            if (scr instanceof TextBox) {
                TextBox textBox = (TextBox) scr;
                final String text = textBox.getString();

                // Builds a download page for the typed URL and opens it in a new tab through
                // source 2. Blank input just returns to the browser.
                if ((cmd == cmdDownloadUrl)) {
                    if (text != null && text.trim().length() > 0) {
                        Page page = Page.create();
                        this.renderDownloadPage(page, Url.buildDownloadInfo(text, null, null, null, null, null, null), (byte) 1);
                        this.insertItem((byte) 2, page, (byte) 0);
                    }
                    showMain();
                    return;

                } else if (cmd == cmdSetFieldText) {
                    Window win = currentItem();

                    // In window mode 1 the text goes to the popup page rather than to the active
                    // page.
                    if (win.mode == 1) {
                        win.popupPage.setChars(text.toCharArray());
                    }
                    else {
                        currentWindow.activeEntry().setChars(text.toCharArray());
                    }
                    this.showMain();
                }
                else if (cmd == this.cmdOpenUrl) {
                    this.addUrl(text);
                    showMain();
                }
                else if (cmd == this.cmdFind) {
                    // The find text is kept for the next find box. Empty text counts as not found
                    // and shows message 125.
                    lastText = text;
                    boolean ok = false;

                    if (StringUtil.hasText(text))
                        ok = currentItem().findText(text);

                    this.showMain();
                    if (!ok) MainMidlet.mainScreen.setTextPopup(Strings.get(125));

                }

                else if (cmd == this.cmdOk || cmd == closeCommand) {
                    showMain();
                }

                else if (cmd == clearCommand) {
                    textBox.setString("");
                }
                else if (cmd == this.cmdCancel || cmd == cancelCommand) {
                    // Both commands push the text box and show the clipboard in paste mode, whose
                    // TYPE_LIST command pastes back into it.
                    this.history.push(this.display.getCurrent());

                    this.showPasteList();

                }
                else if (cmd == this.cmdHistory) {

                    this.history.push(this.display.getCurrent()); // save current input box
                    showInputHistoryList();
                }

                else if (cmd == cmdCopyText) {
                    addToClipboard(textBox.getString(), null);

                }
                // Every TextBox command ends with a redraw, including those that showed another
                // screen.
                updateScreen();
            }
            else if (scr instanceof List) {

                if (((cmd == this.cmdOk || cmd == closeCommand))) {

                    if (history != null) history.removeAllElements();
                    showMain();
                }
                else if (cmd == checkCommand) {
                    ((List) scr).getSelectedFlags(RecordStorage.clearChoices);
                    // checkCommand copies the list's selections into clearChoices and clears the
                    // chosen data.
                    resetCaches(RecordStorage.clearChoices);
                }
                else if (cmd == cmdZoom) {
                    // The row index of the zoom list goes to openFullImage.
                    int itemNumber = ((List) scr).getSelectedIndex();

                    this.openFullImage(itemNumber);
                }
                else if (cmd == cmdBookmark) {
                    int itemNumber = ((List) scr).getSelectedIndex();
                    // The chosen row index goes to handleCommand(int).
                    handleCommand(itemNumber);
                }
                updateScreen();
            }
            // Handle Form input
            else if (scr instanceof Form) {
                Form searchForm = (Form) scr;
                if (cmd == this.formBackCommand || cmd == this.cmdOk || cmd == closeCommand) {
                    showMain();
                    return;
                }
                // The form must hold its TextField at index 0. cmdWebSearch also requires a ChoiceGroup
                // at index 1.
                TextField queryField = (TextField) searchForm.get(0);

                if (cmd == this.cmdWebSearch) {
                    ChoiceGroup choiceGroup = (ChoiceGroup) searchForm.get(1);
                    String aURL = queryField.getString();

                    // The query is recorded and the chosen engine saved before the form is left.
                    addRecent(aURL, accessHistory);

                    getSettings().setSearchEngine(choiceGroup.getSelectedIndex());

                    showMain();
                    searchForm.delete(1);

                    String searchUrl;
                    // Every '%s' in the engine's template is replaced with the encoded query. The
                    // result opens in a new tab with flag 4, so at the tab limit the last tab is
                    // reused. Without a template no search runs.
                    if ((searchUrl = this.getSettings().getSearchUrl()) != null) {
                        this.openUrlInWindow(StringUtil.replace(searchUrl, "%s", Url.encode(aURL)), 0, 9, this.insertItem((byte) 0, null, (byte) 4));
                    }

                } else if (cmd == cmdCancel) {
                    // Pastes from the clipboard into the form's first TextField through TYPE_LIST.
                    this.history.push(searchForm);
                    this.showPasteList();
                }
                else if (cmd == clearCommand) {
                    queryField.setString("");
                }
                else if (cmd == this.cmdCopyText)
                    this.addToClipboard(queryField.getString(), null);
                else if (cmd == this.cmdHistory) {
                    this.history.push(searchForm);
                    showAccessHistoryList();
                }

            }
            else {
                if ((cmd == this.cmdOk) || (cmd == closeCommand)) {
                    showMain();
                }
                else if (cmd == cmdClearClipboard) {
                    // Clears every clipboard entry, returns to this screen and drops the top of the
                    // history stack.
                    clipboard.removeAllElements();
                    display.setCurrent(this);
                    this.history.pop();
                }
                else if (cmd == cmdPrev || cmd == cmdNext) {
                    // Both commands step back to the pushed screen.
                    display.setCurrent((Displayable) this.history.pop());
                }
            }

        } catch (Exception x)
        { showMain();}

    }

    private final void addUrl(String aUrl) {
        String text;
        if (StringUtil.isEmpty(text = aUrl.trim())) {
            return;
        }
        String url;
        aUrl = lastInput = (url = text);
        {
            if (!StringUtil.isEmpty(text = aUrl)) {
                if (text.startsWith("http://")) {
                    text = text.substring(7);
                }
                if (text.startsWith("https://")) {
                    text = text.substring(8);
                }
                if (StringUtil.hasText(text)) {
                    addRecent(text, inputHistory);
                }
            }
            final Window currentItem = this.currentItem();
            // Loads in the current window with request type -1, in mode 1 when the text carries a
            // scheme and 0 otherwise.
            openUrlInWindow(url, Url.hasScheme(url) ? 1 : 0, -1, currentItem);
        }
    }

    public final void showMain() {
        this.display.setCurrent(this);

        // Counts a visit on the active page each time the browser becomes current again.
        Window win = currentItem();

        if (win != null) {
            Page page = win.activeEntry();
            if (page != null) page.visits++;
        }
    }

    public final void navigateTo(byte index) {
        // Runs a menu action with no argument (-128) and no payload.
        this.handleCommand(index, (byte) -128, null);

    }

    public final void handleCommand(byte command, byte arg, Object payload) {
        // Dispatches the action codes that init, addMenuItems and showQuickMenu give their
        // entries. arg and payload are read only by the cases that need them.
        switch (command){
            case -127:
                quit();
                break;
            case 1:
                resumeStartPage();
                break;
            // URL box with room for 2048 characters, prefilled with lastInput.
            case 2: {
                String url = lastInput;
                String text = StringUtil.isEmpty(url) ? "" : url;
                TextBox box;
                (box = new TextBox("URL", text, 2048, TextField.URL)).addCommand(cmdOpenUrl);
                box.addCommand(cmdCancel);
                box.addCommand(clearCommand);
                box.addCommand(cmdHistory);
                box.addCommand(cmdCopyText);
                box.addCommand(cmdOk);
                box.setCommandListener(this);
                display.setCurrent(box);
                break;
            }
            // Pushes a start page showing the favorites tab onto the selected tab itself, not onto
            // a dialog.
            case 4: {
                Page page;
                if ((page = findLocalPage("lp_favor")) != null) {
                    selectedItem().addPage(page);
                    selectedItem().refreshKeys();
                    updateScreen();
                }
                break;
            }
            case 5:
                showUrlForm();
                break;
            // Shows the theme page in the current window.
            case 6: {
                Window current = currentItem();
                current.addPage(RecordStorage.buildThemePage());
                current.refreshKeys();
                updateScreen();
                break;
            }
            case 7:
                openUrlWithMode("ext:lp:lp_help", 0);
                break;
            case 8:
                openUrlWithMode("ext:lp:lp_history", 0);
                break;
            case 11:
                // If the window cannot step forward, the page script is run instead.
                if(!currentItem().stepHistory((byte)1))
                   runPageScript();
                break;
            case 12:
                currentItem().stepHistory((byte)-1);
            break;
            case 13:
                addFavorite();
                break;
            case 14:
                refreshPage();
                break;
            // payload is the theme code as text. Refresh 31 sets all five refresh bits of
            // setColorScheme.
            case 15:
                setColorScheme(StringUtil.toInt( (String) payload), 31);	
                break;
            // When confirm returns true, only the screen is redrawn. When it returns false, the
            // theme is deleted and the theme page rebuilt.
            case 16:
                if (currentItem().confirm(command, (byte) -1, payload)) {
                    updateScreen();
                    break;
                }
                RecordStorage.deleteTheme(StringUtil.toInt( (String) payload));
                RecordStorage.buildThemePage();
                updateScreen();
                break;
            // Next and previous tab, with the strip shown in mode 4.
            case 21:
                setMode((byte)4, false);
                moveSelection((byte)1);
                updateScreen();
                break;
            case 22:
                setMode((byte)4, false);
                moveSelection((byte)-1);
                updateScreen();
                break;
            // Opens a new tab on a start page.
            case 23:
                insertItem((byte)1, null, (byte)0);
                updateScreen();
                break;
            // Mode 4 is entered again, which resets its offset. Mode 2 stays as it is, because
            // setMode enters 2 only from 8.
            case 24:
                if(displayMode == 2) {
                    setMode((byte) 2, false);
                } else if (displayMode == 4){
                    setMode((byte) 4, false);
                }
                removeCurrent();
                updateScreen();
                break;
            case 25:
                closeOtherTabs();
                break;
            // 28 opens the focused link in a background tab, since flag 1 keeps the selection. 29
            // opens it in a tab that becomes active.
            case 28:
                followLink((byte) 1);
                updateScreen();
                break;
            case 29:
                followLink((byte) 0);
                updateScreen();
                break;
            case 31:
                showPageInfo();
                break;
            // Only a top-level window sends the editor text as a type-15 request.
            case 32:
                if (!currentItem().hasParent()){
                    getSettings().addRequest(null, null, TextEditor.getInstance().getText(), 15);
                }
                break;
            case 33:
                showPageAttributes();
                break;
            case 34:
                showClearDataPage();
                break;
            case 35:
                showTextBox();
                break;
            case 36:
                showZoomMenu();
                break;
            case 38:
                showClipboardList(1);
                break;
            case 39:
                showProgress();
                break;
            // Opens the download manager tab and selects it.
            case 45:
                setMode((byte)4, false);
                openDownloadManager(0);
                break;
            // Actions 46 and 52 act when confirm returns false: 46 makes a partial reset, and 52 a
            // full one that also wipes stores and lists.
            case 46:
                if (!currentItem().confirm(command, (byte) -1, null)) {
                    applyDefaults(false);
                }
                break;
            case 47:
                downloadCurrent();
                break;
            case 48:
                shareLink();
                break;
            case 50:
                handleAction(currentItem(), (String[])payload, (byte)0);
                break;
            case 52:
                if (!currentItem().confirm(command, (byte) -1, null)) {
                    applyDefaults(true);
                }
                break;
            case 54:
               checkUpdate(0);
               break;
            // setCurrent(null) asks the device to put the application in the background.
            case 55:
                display.setCurrent(null);
                break;
            // Actions 56, 57 and 58 choose font sizes 2, 1 and 0.
            case 56:
                setFontSize(2);
                break;
            case 57:
                setFontSize(1);
                break;
            case 58:
                setFontSize(0);
                break;
            case 61:
                downloadPage();
                break;
            case 62:
                runPageScript();
                break;
            case 66:
                if (StringUtil.hasText(RecordStorage.menuLink)) {
                    openUrlWithMode(RecordStorage.menuLink, 0);
                }
                break;
            // After confirm returns false, the download manager opens the given file.
            case 74:
                if (!currentItem().confirm(command, (byte) -1, payload)) {
                    ((DownloadScreen) downloadWindow.host).openUctFile((FileEntry) payload);
                }
                break;
            // Actions 75 to 79 pick dim levels 0 to 4.
            case 75:
                setDimLevel(0);
                break;
            case 76:
                setDimLevel(1);
                break;
            case 77:
                setDimLevel(2);
                break;
            case 78:
                setDimLevel(3);
                break;
            case 79:
                setDimLevel(4); 
                break;
            case 81:
                showPhoneDialog("");
                break;
            case 89:
                toggleNetworkMode();
                break;
            // The int literal selects handleCommand(int), where row 4 sends the editor text to
            // addToClipboard.
            case 94:
                handleCommand(4);
                break;
            // Opens HostFilter.targetUrl when it has text.
            case 95:
                if (StringUtil.hasText(HostFilter.targetUrl)) {
                    openUrlWithMode(HostFilter.targetUrl, 0);
                }
                break;
            case 100:
                applySettings(payload);
            break;
            case 102:
                currentItem().openContextMenu(-1, -1);
                break;
            // 103 and 105 save the download or image that the submitted form page describes.
            case 103:
                saveDownload((Page) payload);
                break;
            case 105:
                saveImageFile((Page) payload);
                break;
            case 106:
                showInputBox();
            break;
            case 120:
                showQuickMenu(currentItem());
                break;
            case 121:
                restoreTab(payload);
                break;
            // Resets the active page's view and redraws.
            case 122:
                currentItem().activeEntry().resetView();
                updateScreen();
                break;
            // The image and full-screen toggles act only when the window allows commands.
            case 123:
                if (currentItem().canShowCommands()) {
                    toggleImages();
                }
                break;
            case 124:
                if (currentItem().canShowCommands()) {
                    toggleFullScreen();
                }
                break;
            case -56:
                midlet.statusScreen = new StatusScreen(midlet, 3);
                display.setCurrent(midlet.statusScreen);
                // falls through to the layout toggle
            case 125:
                MainMidlet.mainScreen.toggleLayout();
                break;
            // Selects the tab numbered arg in the current window's tab set.
            case -124:
                currentItem().selectTab(currentItem().currentEntry(), arg);
            break;
            case -121:
                currentItem().host.runAction(arg);
                break;
            case -122:
                // Key forwarding is ignored while no downloadWindow exists.
                if (downloadWindow == null) {
                    break;
                }
                downloadWindow.host.runAction(arg);
            break;
            case -120:
                forwardToPage(arg, payload);
                break;
            case -100:
                buildSettingsPage();
                break;
            case -54:
                currentItem().destroy();
                updateScreen();
                break;
            case -53:
            case -52: {
                Window selected = currentItem();
                if (!"ext:close_window".equals(null)) {
                    selected.destroy();
                }
                openUrlWithMode(null, 0);
                updateScreen();
            break;
            }
            case 111:
                AppService.instance.launchOnThread();
            break;
            case -102:
                return;
            case -101:
                return;
            default:
                break;
        }

    }

    public static void fitPage(Page page, int listMode) {
        if (page.cachedLayout != null) {
            return;
        }
        int focusState;
        
        int textHeight = 7 + StringUtil.titleHeight(page.title) + 16; 
        focusState = 0;
         if (!StringUtil.hasBit(page.flags, 32)) {
             page.setFocus(false);
             focusState = 1;
         }
        if(page.scrollY/4 <= contentHeight-textHeight){
           page.layout();
           // Worked example: a 12-pixel title gives textHeight 7 + 12 + 16 = 35. With
           // contentHeight 200 and scrollY 100, 100/4 = 25 fits under 165, and 100 + 35 < 200,
           // so textHeight becomes 200 - 100 = 100.
           if(page.scrollY + textHeight < contentHeight) 	/* 滚动量过大时，按滚动量算出的页尾会小于屏幕高度，需要纠正 */
		textHeight = contentHeight - page.scrollY;
        }
        page.renderTarget = page.renderSource;
        Window.addHeader(page, screenWidth, textHeight, listMode);
        page.renderTarget =null;
        page.layout();
        
        if(focusState!=0)
            page.setExpanded(false);
        
        page.scrollTo(0, 0);
    }
    
    public final void toggleLayout(){
        Window current;
        Page active;
        if(RecordStorage.stateCode == 0){
           RecordStorage.stateCode = 1;
           current = currentItem();
           active = current.activeEntry();
           if (active.cachedLayout == null) {
                active.setLayoutDirty(true);
                fitPage(active, 0);
           }
           showText(Strings.get(367), null);
           openLinkedPage(current, active, false);
           Window.rebuildToolbar();
           RecordStorage.resetAndSave();
           updateScreen();
        }else{
           RecordStorage.stateCode = 0;
           MainMidlet.mainScreen.refreshPage();
           showText(Strings.get(368), null);
           Window.rebuildToolbar();
           RecordStorage.resetAndSave();
        }
       updateScreen();
    }
    
    public final void showRatingPrompt(Window window){
           Page active;
           if(RecordStorage.stateCode != 0 || Device.isLowMemory() ||
                   window == null || window != MainMidlet.mainScreen.currentItem()
                  || (active = window.activeEntry()) == null || !active.isReady() || ratingShown != 0
                  || RecordStorage.checksum >= 5){
               return;
           }
           showText(Strings.get(370), null);
           RecordStorage.checksum++;
           ratingShown = 1;
           RecordStorage.save();
    }
    
    private void toggleNetworkMode(){
        showText(Strings.get(TextEditor.getInstance().isPending()?
            110: 111), null);
        TextEditor.getInstance().setup();
    }
    
    private void restoreTab(Object payload) {
        Object[] parts;
        if ((parts = (Object[]) payload) != null) {
            Object[] pageData = (Object[]) parts[0];
            if (parts.length > 2 && parts[2] != null) {
               PageFactory.attach((Object[])pageData[13], (String) parts[2]);
               pageData[13] = null;
            }
            if (StringUtil.hasText((String) pageData[0])) {
                submitRequest(pageData, (Object[]) parts[1]);
            }
        }
    }
    
    private void applySettings(Object payload) {
        Window currentItem = currentItem();
        Page activeEntry = (payload == null)? currentItem.activeEntry(): (Page)payload;
        if (activeEntry != null) {
            byte radioCode;
            String[][] properties = activeEntry.getFields();
            for(int i = 0; i < properties[0].length; ++i) {
                if ("1".equals(properties[0][i])) {
                    if ((radioCode = Byte.parseByte(properties[1][i])) != RecordStorage.fontSize) {
                            RecordStorage.fontSize = radioCode;
                    }
                    continue;
                }
                if ("3".equals(properties[0][i])) {
                    // A zero value leaves lastImageMode unchanged, but imageMode takes the value
                    // whatever it is, zero included.
                    if (Byte.parseByte(properties[1][i]) != 0 && RecordStorage.lastImageMode != Byte.parseByte(properties[1][i])) {
                        RecordStorage.lastImageMode = Byte.parseByte(properties[1][i]);
                    }
                    RecordStorage.imageMode = Byte.parseByte(properties[1][i]);
                    continue;
                }

                if ("12".equals(properties[0][i])) {
                    RecordStorage.colorScheme = Byte.parseByte(properties[1][i]);
                    continue;
                }

                if ("13".equals(properties[0][i])) {
                    RecordStorage.startupState = Byte.parseByte(properties[1][i]);
                    continue;
                }

                if ("2".equals(properties[0][i])) {
                    RecordStorage.pageSizeLimit = Byte.parseByte(properties[1][i]);
                    continue;
                }

                if ("21".equals(properties[0][i])) {
                    if("".equals(properties[1][i]))
                        RecordStorage.clearFlag(0);
                    else
                        RecordStorage.setFlag(0);
                    continue;
                }

                if ("22".equals(properties[0][i])) {
                    if("".equals(properties[1][i]))
                        RecordStorage.clearFlag(1);
                    else
                        RecordStorage.setFlag(1);
                    continue;
                }

                if ("24".equals(properties[0][i])) {
                    RecordStorage.animations = !properties[1][i].equals("");
                    continue;
                }

                if ("6".equals(properties[0][i])) {
                    RecordStorage.fullScreen = !properties[1][i].equals("");
                    continue;
                }

                if ("ext:bh_bt".equals(properties[0][i])) {
                    RecordStorage.sortOrder = Byte.parseByte(properties[1][i]);
                    continue;
                }

                if ("14".equals(properties[0][i])) {
                    RecordStorage.userAgentIndex = Byte.parseByte(properties[1][i]);
                    continue;
                }

                if ("12".equals(properties[0][i])) {
                    RecordStorage.colorScheme = Byte.parseByte(properties[1][i]);
                    continue;
                }
                if ("20".equals(properties[0][i])) {
                    RecordStorage.difficulty = (byte) (properties[1][i].equals("")? 0: 1);
                    continue;
                }
                if ("25".equals(properties[0][i])) {
                    RecordStorage.notifications = properties[1][i].equals("");
                    continue;
                }
                if ("ext:bh_uz".equals(properties[0][i])) {
                    RecordStorage.musicOn = !properties[1][i].equals("");
                    continue;
                }
                if ("18".equals(properties[0][i])) {
                    RecordStorage.vibrateLevel = Byte.parseByte(properties[1][i]);
                    continue;
                }
            }

            RecordStorage.resetAndSave();
            resetState();
            reinitialize();
            StringUtil.clearCache();
            
        }
        Window.rebuildToolbar();
        showText(Strings.get(206), null);
        currentItem.destroy();
        updateScreen();
    }
    
    private void showZoomMenu() {
        Window current = selectedItem();
        Page page = current.activeEntry();
        if (current == null || page == null) {
            return;
        }
        if (page.isImage()) {
            ChoiceList list = new ChoiceList(Strings.get(40));
            list.append("100%", null);
            list.append("300%", null);
            list.append("500%", null);
            list.append(Strings.get(83), null);
            list.append(Strings.get(82), null);
            list.setSelectedIndex(0, true);
            list.addCommand(cmdZoom);
            list.addCommand(cmdOk);
            list.setCommandListener(this);
            display.setCurrent(list);
            updateScreen();
        } else {
            openPageInWindow(current, page.getImageBytes(), page.getImageUrl());
        }
    }

    private void showPageInfo() {
        Window selectedItem = currentItem();
        Page entry = selectedItem.activeEntry();
        if (!selectedItem.hasParent() && entry != null) {
            getSettings().addRequest(entry.getTitle(), entry.label, null, 8);
        }

    }
    
    public void closeOtherTabs() {
        Window selectedItem = currentItem();
        // With one tab or fewer, or when the selection is downloadWindow itself, nothing is closed.
        // Only the screen is redrawn.
        if (this.windows.size() <= 1 || selectedItem == this.downloadWindow) {
            updateScreen();
            return;
        } else {
            for (int i = this.windows.size() - 1; i >= 0; i--) {
                if (i != this.activeIndex) {
                    this.removeItemAt(i);
                }
            }
            selectedItem.refreshKeys();
            updateScreen();
            return;
        }
    }

    private void downloadPage() {

        try {

            Page activeEntry;
            byte[] bytes = (activeEntry = currentItem().activeEntry()).getImageBytes();
            if (bytes == null || bytes.length == 0) {
                return;
            }

            String url;
            int index;
            if ((url = activeEntry.getUrl()) != null && (index = (url = url.substring(url.lastIndexOf(47) + 1)).indexOf(63)) != -1) {
                url = url.substring(0, index);
            }
            byte[] itemName = StringUtil.toBytes(url);

            byte[] label;
            // The image bytes are put on the selected window before buildDownloadPage, which runs against
            // the current window.
            selectedItem().payload = bytes;
            label = StringUtil.toBytes(Strings.get(19));
            buildDownloadPage(currentItem(), label, itemName, "ext:ds", false);

        } catch (Exception ignored) {
        }
    }
    
    private void runPageScript(){
        Window parent;
        if ((parent = currentItem()) == null) {
            return;
        }
        Page target;
        // The script runs only on a settled page: it needs image data, must not be loading, and
        // must not have option 18 set. setImages comes before load so the document holds the bytes
        // when load reads them.
        if ((target = parent.activeEntry()) != null && target.imageData != null && !target.isLoading() && !target.hasOption(18)) {
            target.setImages(target.imageData, (byte)1);
            target.load(target.imageData, this, parent);
        }
    }
    
    private final void forwardToPage(int event, Object payload) {
        Window parent = currentItem();
        // Only the low eight bits of event survive this cast.
        byte eventCode = (byte)event;
        Page target;
        if (parent.isLocked()) {
            parent.host.handleEvent(eventCode, payload);
            return;
        }
        if ((target = parent.activeEntry()).hasHost()) {
            target.host.handleEvent(eventCode, payload);
        }
    }
    
    private void moveToActiveTab() {
        Window currentItem = currentItem();
        if (currentItem == downloadWindow) {
            return;
        }
        if (currentItem.isLocked()) {
            return;
        }
        currentItem.addPage(createStartPage());
        currentItem.refreshKeys();
        updateScreen();
    }

    private final void showPageAttributes() {
        Device.collectGarbage();
        Page newEntry = createMessagePage();
        Page activeEntry = this.selectedItem().activeEntry();
        newEntry.setUrl("ext:pg_attribute");
        newEntry.setTitle(Strings.get(56));
        int defaultColor = RecordStorage.registers[150];
        newEntry.setStyle("color:#" + Integer.toHexString(defaultColor) + ";");
        newEntry.appendText(Strings.get(65).toCharArray());
        newEntry.setStyle("color:#" + Integer.toHexString(defaultColor) + ";");
        String titleText;
        newEntry.appendText(((titleText = activeEntry.getTitle()) == null) ? " ".toCharArray() : titleText.toCharArray());
        newEntry.newLine();
        String sourcePath;
        if ((sourcePath = activeEntry.label) != null && Url.isTrivial(sourcePath)) {
            sourcePath = null;
        }
        if (StringUtil.hasText(sourcePath)) {
            addAttributeRow(newEntry, Strings.get(62), sourcePath, defaultColor);
        }
        String url;
        if (StringUtil.hasText(url = activeEntry.getUrl())) {
            addAttributeRow(newEntry, Strings.get(63), url, defaultColor);
        }
        String targetPath;
        if ((targetPath = activeEntry.getLinkBase()) != null && Url.isTrivial(targetPath)) {
            targetPath = null;
        }
        if (StringUtil.hasText(targetPath)) {
            addAttributeRow(newEntry, Strings.get(64), targetPath, defaultColor);
        }
        addValueRow(newEntry, Strings.get(66), String.valueOf(activeEntry.getSize()), defaultColor);
        addValueRow(newEntry, Strings.get(68), StringUtil.formatSize(Device.getFreeMemory()), defaultColor);
        addValueRow(newEntry, Strings.get(69), StringUtil.formatSize(Device.getTotalMemory()), defaultColor);
        finishPage(newEntry);
        currentItem().showOptions(newEntry, 1);
        updateScreen();
    }
    
    public final void openPageInWindow(Window owner, byte[] imageData, String url) {
        if (imageData == null) {
            return;
        }
        try {
            byte[] imageSource = StringUtil.toBytes(url);
            int[] imageSize;
            if ((imageSize = StringUtil.decodeSize(imageData))[0] <= 0 || imageSize[1] <= 0) {
                return;
            }
            Page openTarget;
            (openTarget = Page.create()).setType(3);
            openTarget.width = (short) imageSize[0];
            openTarget.setSize(openTarget.width, openTarget.width > openTarget.limitWidth ? openTarget.limitHeight : 0);
            openTarget.clear();
            openTarget.begin();
            openTarget.beginTag("img", null);
            openTarget.appendImage(imageSource, null, imageData);
            openTarget.endElement();
            openTarget.finish();
            openTarget.layout();
            owner.addPage(openTarget);
            owner.refreshKeys();
            updateScreen();
        } catch (Exception ignored) {
        }
    }
    
    private final void showClearDataPage(){
       Window newItem = new Window(this, (byte) -1);
       newItem.setKeys(cmdApplyClearData, cmdCancelClearData);
       Page page;
       
       (page = Page.create()).setType(2);
       newItem.addPage(page);
       dispatch(newItem);
      
       byte[] key0;
       
       page.setTitle(Strings.get(239));
       page.clear();
       page.setStyle("padding-left:4px;padding-top:4px;");
       page.begin();

       key0 = StringUtil.toBytes("ext:page_cache");
       // Each row passes the same key three times. The clearChoices index must stay in step with
       // the row order, 0 through 5.
       page.addCheckbox(0, key0, key0, key0, 18, 18, RecordStorage.clearChoices[0], false, false, false);
       page.addLabel(Strings.get(72));
       page.newLine();       
       
       byte[] key1 = StringUtil.toBytes("ext:input_history");
       page.addCheckbox(0, key1, key1, key1, 18, 18, RecordStorage.clearChoices[1], false, false, false);
       page.addLabel(Strings.get(73));
       page.newLine();
      
       byte[] key2 = StringUtil.toBytes("ext:access_history");
       page.addCheckbox(0, key2, key2, key2, 18, 18, RecordStorage.clearChoices[2], false, false, false);
       page.addLabel(Strings.get(74));
       page.newLine();
       
       byte[] key3 = StringUtil.toBytes("ext:access_flow_rate");
       page.addCheckbox(0, key3, key3, key3, 18, 18, RecordStorage.clearChoices[3], false, false, false);
       page.addLabel(Strings.get(75));
       page.newLine();

       byte[] key4 = StringUtil.toBytes("ext:cookies");
       page.addCheckbox(0, key4, key4, key4, 18, 18, RecordStorage.clearChoices[4], false, false, false);
       page.addLabel(Strings.get(76));
       page.newLine();
       
       byte[] key5 = StringUtil.toBytes("ext:form_password");
       page.addCheckbox(0, key5, key5, key5, 18, 18, RecordStorage.clearChoices[5], false, false, false);
       page.addLabel(Strings.get(212));
       page.newLine();
       
       page.finish();
       page.layout();
       updateScreen();
    } 
    
    private final void showPhoneDialog(String number){
        String normalized;
        normalized = (normalized = StringUtil.normalizePhone(number)) == null? "": normalized;
        TextBox phoneDialog;
        (phoneDialog = new TextBox("PHONE NUMBER", normalized, 512, TextField.PHONENUMBER)).addCommand(new Command2(Strings.get(242), (short)800));
        phoneDialog.addCommand(cmdOk);
        phoneDialog.setCommandListener(this);
        display.setCurrent(phoneDialog);
    }

    private final void showInputHistoryList(){
        if(inputHistory.size() == 0){
           showText(Strings.get(61), null);
           return;
        }
        ChoiceList list2 = new ChoiceList(Strings.get(73));
        for (int index = 0; index < inputHistory.size(); ++index) {
            String entry;
            if ((entry = (String) inputHistory.elementAt(index)).length() > 100) {
                entry = entry.substring(0, 100);
            }
            list2.append(entry, null);
        }
        list2.setSelectedIndex(0, true);
        list2.addCommand(new Command2(Strings.get(22), (short)700, Command.SCREEN, 1));
        list2.addCommand(new Command2(Strings.get(5), (short)603, Command.CANCEL, 4));
        list2.setCommandListener(this);
        this.display.setCurrent(list2);
    }
    
    private final void showAccessHistoryList(){
        if(accessHistory.size() == 0){
           showText(Strings.get(61), null);
           return;
        }
        ChoiceList list2 = new ChoiceList(Strings.get(73));
        for (int index = 0; index < accessHistory.size(); ++index) {
            String entry;
            if ((entry = (String) accessHistory.elementAt(index)).length() > 100) {
                entry = entry.substring(0, 100);
            }
            list2.append(entry, null);
        }
        list2.setSelectedIndex(0, true);
        list2.addCommand(new Command2(Strings.get(22), (short) TYPE_HISTORY, Command.SCREEN, 1));
        list2.addCommand(new Command2(Strings.get(5), (short)603, Command.CANCEL, 4));
        list2.setCommandListener(this);
        this.display.setCurrent(list2);
    }    

    private final void showPasteList() {
        showClipboardList(0);
    }

    private final void showClipboardList(int type) {
        if (clipboard.size() == 0) {
            showText(Strings.get(53), null);
            return;
        }

        ChoiceList clipboardList = new ChoiceList(Strings.get(54));

        for (int i = 0; i < clipboard.size(); i++) {
            String item = StringUtil.toDisplay((String) clipboard.elementAt(i));
            if (item.length() > 100) {
                item = item.substring(0, 100);
            }

            clipboardList.append(item, null);
        }

        clipboardList.setSelectedIndex(0, true);

        if (type == 0) {
            clipboardList.addCommand(new Command2(Strings.get(22),
                    (short) TYPE_LIST, Command.OK, 1));
        }
        clipboardList.addCommand(new Command2(Strings.get(9),
                (short) 604, Command.OK, 1));
        clipboardList.addCommand(new Command2(Strings.get(13), (short) 601,
                Command.OK, 1));
        clipboardList.addCommand(new Command2(Strings.get(55),
                (short) 602, Command.OK, 1));
        if (type == 0) {
            clipboardList.addCommand(new Command2(Strings.get(5),
                    (short) 603, Command.CANCEL, 1));
        } else {
            clipboardList.addCommand(cmdOk);
        }

        clipboardList.setCommandListener(this);

        display.setCurrent(clipboardList);
    }

    private final void addFavorite() {
        Page page = currentItem().activeEntry();

        int level = page.getLevel() == 1 ? 4 : 0;

        String title = null;
        String url = null;

        try {
            title = page.getTitle();

            url = page.url;
        } catch (Exception e) {
        }

        Window window = new Window(this, (byte) 5);
        dispatch(window);

        Page p = Page.create();

        FavorPanel editor = new FavorPanel(this, window);
        editor.init();

        window.setHost(editor);

        window.addPage(p);

        editor.fill(level, title, url);

        updateScreen();
    }

    public final void startPageLoad(Page page) {
        Window window = currentItem();

        if (window.isLocked()) {
            return;
        }

        if (page != null && page.request != null) {
            if (page.hasOption(14)) {
                return;
            }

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
                    page.getLevel(),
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
        String imageUrl = currentItem().activeEntry().getImageUrl();
        if (imageUrl == null) {
            showNotice();
            showMain();
            return;
        }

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
                imageUrl,
                String.valueOf(zoom)
        };

        Object[] request = PageFactory.buildParams(paramNames, paramValues);

        Page dstPage = PageFactory.newPage(0);

        dstPage.setOption(0x03);

        submitRequest(request, PageFactory.buildTarget(currentItem(), 0x03, dstPage));

        showMain();
    }

    public final void resetCaches(boolean[] options) {
        try {
            boolean bw = options[0];
            boolean recorder = options[1];

            boolean other = options[2];
            boolean vd = options[3];

            boolean cache = options[4];

            boolean csf = options[5];
            boolean any = (bw || recorder || other || vd || cache || csf);

            PageLoader.resetAll();

            int i;

            // Windows other than downloadWindow are processed. The StringUtil.hasBit checks decide which of
            // the three resets run.
            if (bw) {
                int size = windows.size();
                for (i = 0; i < size; i++) {
                    Window window = (Window) windows.elementAt(i);
                    if (window != downloadWindow) {
                        if (StringUtil.hasBit(1, 1)) {
                            window.dropOtherPages();
                        }
                        if (StringUtil.hasBit(1, 2)) {
                            window.clearPages();
                        }

                        if (StringUtil.hasBit(1, 4)) {
                            window.releasePages();
                        }
                    }
                }

                int size2 = windows.size();
                for (i = 0; i < size2; i++) {
                    Window pageWindow = (Window) windows.elementAt(i);
                    if (pageWindow != downloadWindow && pageWindow.parent == null) {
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
                lastInput = "";
                recentUrls.removeAllElements();
                recentUrls.trimToSize();
            }

            if (vd) {
                dataVersion = 0;
            }

            if (cache) {
                Storage.getInstance().clearCookies();
                // Cookies are cleared locally, then the server is told through "u:cc", which
                // handleLocalLink turns into the delck command.
                openUrlWithMode("u:cc", 0);
            }

            if (csf) {
                PageFactory.clearSession();
            }

            // The notice appears and trafficBytes is reset only when at least one option was
            // chosen.
            if (any) {
                showText(Strings.get(77), this);
                PageLoader.trafficBytes = 0;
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
        if (url.length() > 1024) {
            url = url.substring(0, 1024 - 1);
        }
        f.append(new TextField("", url, 1024, TextField.ANY));

        f.addCommand(cmdWebSearch);

        f.addCommand(cmdCancel);
        f.addCommand(cmdHistory);
        f.addCommand(cmdCopyText);
        f.addCommand(clearCommand);
        f.addCommand(formBackCommand);
        f.setCommandListener(this);

        try {
            if (getSettings().engines != null
                    && getSettings().engines.size() != 0) {
                ChoiceGroup choiceGroup = new ChoiceGroup(Strings.get(79), ChoiceGroup.EXCLUSIVE);
                f.append(choiceGroup);
                int size = getSettings().engines.size();
                int selectedIndex = 0;
                for (int i = 0; i < size; i++) {

                    Object[] engine = (Object[]) getSettings().engines.elementAt(i);
                    String name = (String) engine[0];
                    choiceGroup.append(name, (Image) engine[2]);

                    // The engine whose name matches engineName is preselected. Otherwise the
                    // first one is.
                    if (name.equals(getSettings().engineName)) {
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

        pasteTextBox.addCommand(cmdFind);

        pasteTextBox.addCommand(cmdOk);

        pasteTextBox.addCommand(clearCommand);
        pasteTextBox.addCommand(cmdCancel);

        pasteTextBox.addCommand(cmdCopyText);

        pasteTextBox.setCommandListener(this);

        display.setCurrent(pasteTextBox);
    }

    private void toggleFullScreen() {

        RecordStorage.fullScreen = !RecordStorage.fullScreen;

        RecordStorage.resetAndSave();

        reinitialize();

        resetState();

        Window.rebuildToolbar();
        setMode((byte) 0, false);
        updateScreen();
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

        Object[] param = PageFactory.buildTarget(dstWindow, requestType,
                dstPage);

        submitRequest(data, param);
    }

    public final void submitRequest(Object[] cmdData, Object[] param) {
        PageLoader pageLoader = null;
        ensureFreeMemory(131072);
        // A loader is created and started only when handleLocalLink did not handle the link locally.
        if (!handleLocalLink(cmdData, param)) {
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

            Window window = (Window) param[0];
            Page srcPage = (Page) param[1];
            Page dstPage = (Page) param[3];

            state[0] = PageFactory.resolveLevel(level, destinationUrl, srcPage != null && srcPage.isSpecial(), (byte) urlType);
            dstPage.request = cmdData;

            String[] loaderParam = new String[3];
            loaderParam[0] = method;
            loaderParam[1] = encType == -1 ? ""
                    : encType == 0 ? "application/x-www-form-urlencoded"
                    : "multipart/form-data";
            loaderParam[2] = protocol;

            pageLoader = new PageLoader(this, window, dstPage, destinationUrl, urlType, names,
                    values, oriNames, oriValues, loaderParam, state[0], srcPage, form);
            pageLoader.label = label;

            if (upload != null && upload.isUploading()) {
                pageLoader.upload = upload;
            }

            if (pageLoader.isPageType()) {
                window.changeState(0);
                window.setActiveTask(pageLoader);
            } else {
                window.pendingTask = pageLoader;
            }
        }

        if (pageLoader != null) {
            pageLoader.start();
        }
    }

    /** Handles special links locally; returns true when no page load is needed. */
    private boolean handleLocalLink(Object[] cmdData, Object[] param) {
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

            if (paramNames != null && paramValues != null) {
                cmdData[5] = paramNames;
                cmdData[6] = paramValues;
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
                moveToActiveTab();
            } else if ("ext:back".equals(link)) {
                navigateTo((byte) 12);
            } else if ("ext:upload_favo".equals(link)) {
                cmdData[0] = "u:bsu";
                submitRequest(cmdData, param);
            } else if ("ext:dwsave".equals(link)) {

                handleCommand((byte) 103, (byte) -1, srcPage);
            } else if ("ext:ds".equals(link)) {

                handleCommand((byte) 105, (byte) -1, srcPage);
            } else if (link.startsWith("ext:dwbywap:")) {

                int firstIndex = link.indexOf("||");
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
                updateScreen();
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
                int newLevel = link.startsWith("ext:as:") ? 1 : 0;
                int start = (newLevel == 1) ? "ext:as:".length() : "ext:es:"
                        .length();
                int index = link.indexOf(':', start);
                String introUrl = link.substring(start, index);
                String url = link.substring(index + 1, link.length());
                PageLoader.record(introUrl, 1);
                cmdData[0] = url;
                state[0] = (newLevel == 1) ? 1 : 0;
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
                String pageKey;
                if (anchorIndex == -1) {
                    pageKey = link;
                } else {
                    pageKey = link.substring(0, anchorIndex);
                }
                Page localPage = null;
                Window pageWindow = window != null ? window : selectedItem();
                if (pageKey == null
                        || !("ext:lp:" + pageKey)
                        .equals(pageWindow.activeEntry().url)
                        || anchorIndex <= 0) {
                    localPage = findLocalPage(pageKey);
                    if (localPage == null) {
                        // A page missing from findLocalPage falls back to loadPage under the same key.
                        localPage = loadPage(pageKey);
                    }
                }
                if (localPage != null) {
                    pageWindow.addPage(localPage);
                }
                if (anchorIndex > 0) {
                    state[0] = 0;
                    type[0] = -2;
                    submitRequest(cmdData, param);
                }
                pageWindow.refreshKeys();
                pageWindow.openSlide(localPage);
                updateScreen();
            } else if (link.startsWith("ext:cp:")) {
                link = link.substring("ext:cp:".length(), link.length());
                addToClipboard(link, this);
            } else if (link.startsWith("ext:wo:")) {
                link = link.substring("ext:wo:".length(), link.length());
                addTextItem(link);
                updateScreen();
            } else if (link.startsWith("ext:check_network")) {

                navigateTo((byte) 39);
            } else if (link.startsWith("ext:settings")) {
                String url = window.activeEntry().url;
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
                    handleCommand((byte) 15, (byte) -128, link.substring("ext:use_theme:".length()));
                }
            } else if (link.startsWith("ext:delete_theme:")) {
                {
                    handleCommand((byte) 16, (byte) -128, link.substring("ext:delete_theme:".length()));
                }
            } else if (link.startsWith("ext:cf:")) {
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
                cmdData[0] = StringUtil.hasText(praiseUrl) ? Url.resolve(srcPage.baseUrl, praiseUrl) : fullUrl;
                Object[] backComd = new Object[cmdData.length];
                System.arraycopy(cmdData, 0, backComd, 0, backComd.length);
                backComd[0] = StringUtil.hasText(backUrl) ? Url.resolve(srcPage.baseUrl, backUrl) : callbackInfo == null ? null : fullUrl;
                window
                        .showDialog(title, support, new Object[]{cmdData, param,
                                callbackInfo}, backBoxInfo, new Object[]{backComd,
                                param, praiseBoxInfo});
            } else if (link.startsWith("ext:fresh_us_data")) {
                {
                    String url = window.activeEntry().url;
                    if (HostFilter.isTrusted(url)) {
                        currentItem().confirm((byte) -56, (byte) -1, null);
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
                && StringUtil.hasText(label);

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

            BrowserScreen.frameCount++;

            showPhoneDialog(phone);

            handled = true;
        }

        return handled;
    }

    public static void resetTelCount() {
        BrowserScreen.frameCount = 0;
    }

    private boolean recordVisit(int level, String destinationUrl, Window window) {
        boolean fromCache = tryOpenCachedPage(level, destinationUrl, window);

        if (fromCache) {
            PageLoader.record(new Url(destinationUrl).host, 0);
        }

        return fromCache;
    }

    public final boolean openPageInWindow(Page newPage, Window window) {

        newPage.scrollTo(0, 0);

        window.replaceEntry(window.currentIndex, newPage);

        addRecentItem(newPage, null);

        openLinkedPage(window, newPage, false);

        return true;
    }

    private boolean tryOpenCachedPage(int level, String url, Window window) {
        boolean isFromCache = false;

        // The cache is consulted only for level 0 or 1, and each level needs its own cache
        // setting enabled.
        if ((level == 0 && RecordStorage.isFlagOne())
                || (level == 1 && RecordStorage.isReadAhead())) {
            try {
                Page page = window.takePage(url);
                if (page != null) {
                    isFromCache = true;

                    page.scrollTo(0, 0);

                    window.addPage(page);
                    openInPage(url, window);

                    PageLoader loader;

                    // stop a loader still working on the page now taken from the cache
                    if (!page.hasOption(0)
                            && (loader = window.activeTask) != null && page.equals(loader.page)) {
                        try {
                            loader.stop(1);
                            loader.stop(2);
                        } catch (Exception e) {
                        }
                    }

                    window.refreshKeys();
                    window.refreshRepaint();

                    addRecentItem(page, null);

                    if (page.stats != null) {
                        PageLoader.log.addElement(StringUtil.concat(page.stats[1], "\n", page.url, "\n", page.stats[0]));
                    }
                }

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

        if (srcPage.hasOption(0)) {
            return false;
        }

        Object[] data = srcPage.lookup(srcPage.nextKey,
                2);

        String linkUrl = (String) data[0];
        int hashIndex = linkUrl.indexOf('#');
        if (hashIndex != -1 && srcPage.url.equals(linkUrl.substring(0, hashIndex))) {
            return false;
        }

        Page dstPage =
                PageFactory.newPage(
                        ((int[]) data[9])[0]);

        dstPage.stats = srcPage.stats;

        dstPage.setOption(0);

        if (afterCache) {
            window.putPage(dstPage, (String) data[0]);
        }

        submitRequest(data,
                PageFactory.linkedTarget(window, srcPage,
                        0, dstPage));

        return true;
    }

	/** scrolls the page of the given window to the anchor named after '#' in the url */
	public final boolean openInPage(String url, Window window) {
		boolean found = false;
		int hashIndex;
		if (url != null && window != null && (hashIndex = url.lastIndexOf('#')) != -1) {
			String anchor = url.substring(hashIndex + 1, url.length());
			String base = url.substring(0, hashIndex);
			Page page;
			int pageHashIndex;
			String pageBase;
			if ((page = window.activeEntry()).url != null && (pageHashIndex = page.url.lastIndexOf('#')) != -1) {
				pageBase = page.url.substring(0, pageHashIndex);
			} else {
				pageBase = page.url;
			}
			if (StringUtil.isEmpty(pageBase)) {
				return false;
			}
			String current = new Url(pageBase, false).normalized();
			if (anchor != null && anchor.length() != 0) {
				if (base.length() == 0 || base.equals(current)) {
					boolean jumped = false;
					LayoutNode[] elements = new LayoutNode[1];
					elements[0] = page.rootNode;
					int[] cursor = new int[1];
					cursor[0] = -1;
					while (true) {
						byte[] value;
						if ((value = page.find(page.rootNode, 134217728L, null, elements, cursor, 1)) != null
								&& anchor.equals(LayoutNode.toText(value, Page.SCHEMA_ANCHOR, 0))) {
							byte[] target = value;
							if (!page.isDirect()) {
								target = page.find(page.rootNode, -315392708715531525L, null, elements, cursor, 1);
							}
							if (target != null) {
								int[] position = new int[2];
								if (target[0] == 0) {
									Vector values;
									if ((values = page.getRecords(elements[0], elements[0].indexOfChild(target), 1)) != null
											&& values.size() != 0) {
										target = (byte[]) values.elementAt(0);
									} else {
										target = null;
									}
								}
								if (target != null) {
									page.getItemBounds(elements[0], target, position);
									page.scrollTo(position[0], position[1] - 2);
								}
								jumped = true;
								updateScreen();
							}
						} else if (value != null) {
							continue;
						}
						found = jumped || base.length() == 0;
						break;
					}
				}
				if (base.startsWith("ext:lp:")) {
					found = true;
				}
			} else {
				found = base.equals(current);
			}
		}
		return found;
	}

	/** opens the history entry that holds the given local page, if any */
	public final Page findLocalPage(String name) {
		Page page = null;
		if (StringUtil.isEmpty(name)) {
			return null;
		}
		String prefix = "ext:lp:";
		int size = startTabs == null ? 0 : startTabs.size();
		for (int i = 0; i < size; i++) {
			String entryUrl;
			if ((entryUrl = (String) ((Object[]) startTabs.elementAt(i))[0]).startsWith(prefix)
					&& name.equals(entryUrl.substring(prefix.length(), entryUrl.length()))) {
				page = createStartPage();
				selectedItem().setSelectedTab(page, i);
				break;
			}
		}
		return page;
	}

	/** builds a local page, falling back to the built-in help and history pages */
	public final Page loadPage(String name) {
		ContentSource source = null;
		Page page = null;
		try {
			name = name.startsWith("ext:lp:") ? name.substring(7) : name;
			source = HostFilter.openSource();
			Vector results = PageLoader.search(getSettings().index, name, source, this);
			source = null;
			if (results != null && results.size() > 0) {
				source = (ContentSource) results.elementAt(0);
			}
			if (source != null) {
				Page loaded;
				(loaded = Page.create(2, 4)).setUrl("ext:lp:" + name);
				loaded.flags |= 4;
				loaded.setOption(9);
				loaded.setOption(14);
				loaded.layout(startTabBarHeight, screenWidth, contentHeight - startTabBarHeight);
				loaded.setSize(pageWidth, contentHeight - loaded.headerHeight);
				contentRenderer.render(loaded, source);
				page = loaded;
			}
		} catch (Exception e) {
		} finally {
			StringUtil.closeQuietly(source);
		}
		if (page == null) {
			page = Page.create();
			if ("ext:lp:lp_help".equals("ext:lp:" + name)) {
				page.setUrl("ext:lp:lp_help");
				String resource = "/h.htm";
				try {
					page.setUrl("ext:lp:lp_help");
					byte[] data = StringUtil.readResource(resource, this);
					ByteArrayInputStream stream = new ByteArrayInputStream(data);
					DataInputStream input = new DataInputStream(stream);
					ByteReader reader = new ByteReader(stream);
					PageLoader loader;
					(loader = new PageLoader(this, this.selectedItem(), page, input, reader)).parse();
					loader.layout();
					loader.complete();
				} catch (Exception e) {
				}
			} else if ("ext:lp:lp_history".equals("ext:lp:" + name)) {
				try {
					page.setTitle(Strings.get(44));
					page.setOption(13);
					this.getSettings();
					HostFilter.fillHistory(page);
				} catch (Exception e) {
				}
			}
		}
		return page;
	}

	/** opens the check page when mode is 0, otherwise once per interval automatically */
	public final boolean checkUpdate(int mode) {
		boolean started = false;
		if (mode == 0) {
			openUrlInWindow("t:cp:", 0, 12, currentItem());
			return true;
		}
		if (!busy && System.currentTimeMillis() - RecordStorage.lastSaveTime > RecordStorage.ONE_DAY_MILLIS
				&& RecordStorage.ONE_DAY_MILLIS != 0L) {
			RecordStorage.lastSaveTime = System.currentTimeMillis();
			busy = true;
			started = true;
			openUrlInWindow("t:acp:", 0, 12, currentItem());
		}
		return started;
	}

	private void showProgress() {
		midlet.statusScreen = new StatusScreen(midlet, 1);
		display.setCurrent(midlet.statusScreen);
	}

	private void resetState() {
		for (int i = 0; i < imageBuffers.length; i++) {
			imageBuffers[i] = null;
		}
		cachedPageVersion = 0;
		cachedPageHash = 0;
		cachedScroll[0] = 0;
		cachedScroll[1] = 0;
	}

	private final void applyDefaults(boolean full) {
		byte previousTheme = RecordStorage.activeThemeIndex;
		if (full) {
			RecordStorage.deleteStore(RecordStorage.storeNames[0]);
			RecordStorage.deleteStore(RecordStorage.storeNames[3]);
			RecordStorage.deleteStore(RecordStorage.storeNames[5]);
			this.getSettings().savedUrls = null;
			this.getSettings().savedActive = 0;
			dataVersion = 0;
			RecordStorage.lastSaveTime = 0;
			RecordStorage.ONE_DAY_MILLIS = 86400000;
			FileBrowser.m_fileBrowserLastPath = "/";
			DownloadScreen.downloadFolder = "/";
			recentUrls.removeAllElements();
			inputHistory.removeAllElements();
			clipboard.removeAllElements();
			accessHistory.removeAllElements();
			RecordStorage.clearChoices = new boolean[] {true, true, true, false, false, false};
			RecordStorage.reset();
			resetState();
		} else {
			resetState();
			RecordStorage.resetState();
		}

		if (previousTheme != RecordStorage.activeThemeIndex) {
			this.setColorScheme(RecordStorage.activeThemeIndex, 4);
		}
		this.reinitialize();
		this.showText(Strings.get(57), null);
		StringUtil.clearCache();
		Window.rebuildToolbar();
		this.currentItem().destroy();
		this.buildSettingsPage();
	}

	/** builds the settings page */
	private final void buildSettingsPage() {
		Window wnd = new Window(this, (byte) 1);
		MenuController menu = new MenuController(4, 2, this);
		menu.addItem(Strings.get(224), (byte) 100, null);
		menu.addItem(Strings.get(225), (byte) 46, null);
		menu.addItem(Strings.get(226), (byte) 52, null);
		wnd.setMenu(menu);
		Page page = Page.create();
		page.setType(2);
		wnd.addPage(page);
		this.dispatch(wnd);

		try {
			final int rowHeight = StringUtil.fontHeight(page.fontId) + 4;
			final int fieldWidth = page.width - 6;
			page.clear();
			page.begin();
			page.setTitle(Strings.get(205));

			int BACKGROUND = RecordStorage.registers[3];
			int FOREGROUND = RecordStorage.registers[4];
			String css = "background-color:#" + Integer.toHexString(
					BACKGROUND) + ";";
			page.setStyle(css);
			page.beginBlock();
			css = "color:#" + Integer.toHexString(FOREGROUND) + ";";
			page.setStyle(css);
			page.appendText(Strings.get(227).toCharArray());
			page.endElement();
			page.newLine();
			page.addLabel(Strings.get(186));
			page.newLine();

			byte[] fieldName = StringUtil.toBytes("1");
			page.addSelect(0, fieldName, fieldName, fieldWidth, rowHeight, false, false, false);
			String[] fontSizes = {Strings.get(187), Strings.get(188), Strings.get(189)};
			for (int i = 0; i < 3; i++) {
				page.addOption(0, StringUtil.toBytes(fontSizes[i]), String.valueOf(i).getBytes(), null,
						RecordStorage.fontSize == i);
			}
			page.endSelect(0);
			page.newLine();
			page.addLabel(Strings.get(199));
			page.newLine();
			fieldName = StringUtil.toBytes("2");
			page.addSelect(0, fieldName, fieldName, fieldWidth, rowHeight, false, false, false);
			String[] sizes = {Strings.get(209), "3K", "8K", "15K", "25K", "50K", "100K", "200K", "350K", "500K", "650K"
			};
			for (int i = 0; i < sizes.length; i++) {
				page.addOption(0, StringUtil.toBytes(sizes[i]), String.valueOf(i).getBytes(), null,
						RecordStorage.pageSizeLimit == i);
			}
			page.endSelect(0);
			page.newLine();
			page.addLabel(Strings.get(190));
			page.newLine();
			fieldName = StringUtil.toBytes("3");
			page.addSelect(0, fieldName, fieldName, fieldWidth, rowHeight, false, false, false);
			String[] imageModes = {Strings.get(191), Strings.get(192), Strings.get(193), Strings.get(194), Strings.get(195)};
			for (int i = 0; i < imageModes.length; i++) {
				page.addOption(0, StringUtil.toBytes(imageModes[i]), String.valueOf(i).getBytes(), null,
						RecordStorage.imageMode == i);
			}
			page.endSelect(0);
			page.newLine();

			fieldName = StringUtil.toBytes("6");
			page.addCheckbox(0, fieldName, fieldName, fieldName, 18, 18, RecordStorage.fullScreen, false, false, false);
			page.addLabel(Strings.get(204));
			page.newLine();

			css = "background-color:#" + Integer.toHexString(BACKGROUND) + ";";
			page.setStyle(css);
			page.beginBlock();
			css = "color:#" + Integer.toHexString(FOREGROUND) + ";";
			page.setStyle(css);
			page.appendText(Strings.get(228).toCharArray());
			page.endElement();
			page.newLine();

			page.addLabel(Strings.get(207));
			page.newLine();
			fieldName = StringUtil.toBytes("14");
			page.addSelect(0, fieldName, fieldName, fieldWidth, rowHeight, false, false, false);
			for (int i = 0; i < userAgents.length; i++) {
				page.addOption(0, StringUtil.toBytes(userAgents[i]), String.valueOf(i).getBytes(), null, RecordStorage.userAgentIndex == i);
			}
			page.endSelect(0);
			page.newLine();

			if (Device.hasMonitorOption()) {
				page.addLabel(Strings.get(200));
				page.newLine();
				fieldName = StringUtil.toBytes("18");
				page.addSelect(0, fieldName, fieldName, fieldWidth, rowHeight, false, false, false);
				String[] values = {"None", "10K", "50K", "100K", "300K", "600K", "1M", "5M", "10M", "30M", "50M", "70M", "100M", "Handler Block"
				};
				// out-of-range stored values fall back to the second entry
				byte selected = (RecordStorage.vibrateLevel % values.length) == RecordStorage.vibrateLevel ? RecordStorage.vibrateLevel : 1;
				for (int i = 0; i < values.length; i++) {
					page.addOption(0, StringUtil.toBytes(values[i]), String.valueOf(i).getBytes(), null, selected == i);
				}
				page.endSelect(0);
				page.newLine();
			}
			fieldName = StringUtil.toBytes("20");
			page.addCheckbox(0, fieldName, fieldName, fieldName, 18, 18, RecordStorage.difficulty == 1, false, false, false);
			page.addLabel(Strings.get(211));
			page.newLine();

			css = "background-color:#" + Integer.toHexString(BACKGROUND) + ";";
			page.setStyle(css);
			page.beginBlock();
			css = "color:#" + Integer.toHexString(FOREGROUND) + ";";
			page.setStyle(css);
			page.appendText(Strings.get(229).toCharArray());
			page.endElement();
			page.newLine();

			fieldName = StringUtil.toBytes("21");
			page.addCheckbox(0, fieldName, fieldName, fieldName, 18, 18, RecordStorage.isFlagOne(), false, false, false);
			page.addLabel(Strings.get(201));
			page.newLine();
			fieldName = StringUtil.toBytes("22");
			page.addCheckbox(0, fieldName, fieldName, fieldName, 18, 18, RecordStorage.isReadAhead(), false, false, false);
			page.addLabel(Strings.get(202));
			page.newLine();

			fieldName = StringUtil.toBytes("24");
			page.addCheckbox(0, fieldName, fieldName, fieldName, 18, 18, RecordStorage.animations, false, false, false);
			page.addLabel(Strings.get(203));
			page.newLine();
			fieldName = StringUtil.toBytes("25");
			page.addCheckbox(0, fieldName, fieldName, fieldName, 18, 18, RecordStorage.notifications == false, false, false, false);
			page.addLabel(Strings.get(208));
			page.newLine();
			page.endElement();
			page.finish();
		} catch (Exception re) {
		}
		updateScreen();
	}

	private final void setFontSize(int size) {
		RecordStorage.fontSize = (byte) size;
		RecordStorage.resetAndSave();
		this.reinitialize();
		updateScreen();
	}

	private void setDimLevel(int level) {
		// Out-of-range levels fall back to 0, which paintBackground treats as no background.
		byte newLevel = level < levelValues.length && level >= 0 ? (byte) level : 0;
		if (RecordStorage.dimLevel == newLevel) {
			return;
		}
		RecordStorage.dimLevel = newLevel;
		RecordStorage.resetAndSave();
		if (Device.supportsLights()) {
			this.startTask();
		} else if (Device.supportsTiledBackground()) {
			imageBuffers[20] = null;
			imageBuffers[16] = null;
			updateScreen();
		}
	}

	/** tiles a tinted background image over the given area */
	public final void paintBackground(Graphics2 g2, int x, int y, int w, int h, boolean fast) {
		if (RecordStorage.dimLevel == 0 || Device.supportsLights()) {
			return;
		}
		if (Device.supportsTiledBackground()) {
			if (imageBuffers[20] == null) {
				try {
					Image newImage = Image.createImage(16, 16);
					Graphics gc = newImage.getGraphics();
					gc.setColor(0);
					gc.fillRect(0, 0, 16, 16);
					imageBuffers[20] = StringUtil.tint(levelValues[RecordStorage.dimLevel], newImage);
				} catch (Exception ex) {
				}
			}
			g2.save();
			if (fast) {
				g2.clipRect(x, y, w, h);
			} else {
				g2.gfx.setClip(x, y, w, h);
			}
			final int iw = imageBuffers[20].getWidth();
			final int ih = imageBuffers[20].getHeight();
			for (int i = x; i < x + w; i += iw) {
				for (int j = y; j < y + h; j += ih) {
					if (fast) {
						g2.drawImage(imageBuffers[20], i, j, Graphics.LEFT | Graphics.TOP);
					} else {
						g2.gfx.drawImage(imageBuffers[20], i, j, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
			g2.restore();
		}
	}

	/** applies a color scheme; bits of refresh select which caches and views get rebuilt
	 * @return the resolved theme index, negative if none */
	public final int setColorScheme(int styleCode, int refresh) {
		int theme = RecordStorage.resolveTheme(styleCode);
		if (theme >= 0) {
			if ((refresh & 0x1) == 0x1 && RecordStorage.activeThemeIndex != theme) {
				RecordStorage.activeThemeIndex = (byte) theme;
				RecordStorage.resetAndSave();
			}
			Page.linkStyle = "color:#" + Integer.toHexString(RecordStorage.registers[142]) + ";";
			if (StringUtil.hasBit(refresh, 0x2)) {
				this.resetState();
			}
			if (StringUtil.hasBit(refresh, 0x4)) {
				this.pruneImageCache(2, null);
				Window.rebuildToolbar();
			}
			if (StringUtil.hasBit(refresh, 0x8)) {
				updateScreen();
			}
			if (StringUtil.hasBit(refresh, 0x10)) {
				RecordStorage.buildThemePage();
			}
		}
		return theme;
	}

	public final int applyColorScheme(int styleCode) {
		return this.setColorScheme(styleCode, 31);
	}

	/** builds up the quick menu
	 * @param wnd */
	private final void showQuickMenu(Window wnd) {
		int x = (pageWidth - StringUtil.textWidth(uiFont, "1.国国国国国国国")) / 2;
		int y = bottomBand[0] - 5;
		MenuController menu = new MenuController(12, -125, this);
		menu.addItem(Strings.get(262), (byte) 2, null);
		menu.addItem(Strings.get(28), (byte) 28, null);
		menu.addItem(Strings.get(2), (byte) 4, null);
		menu.addItem(Strings.get(232), (byte) 22, null);
		menu.addItem(Strings.get(235), (byte) 13, null);
		menu.addItem(Strings.get(219), (byte) 5, null);
		menu.addItem(Strings.get(234), (byte) 24, null);
		menu.addItem(Strings.get(239), (byte) 34, null);
		menu.addItem(Strings.get(236), (byte) 89, null);
		menu.addItem(Strings.get(263), (byte) 122, null);
		menu.addItem(Strings.get(264), (byte) 123, null);
		menu.addItem(Strings.get(265), (byte) 124, null);
		wnd.showContextMenu(null, x, y, menu);
		updateScreen();
	}

	/** returns true if a file name contains '.jar' or '.jad' */
	private static boolean isArchive(String fileName) {
		String[] fileExtensions = {".jar", ".jad"};
		boolean found = false;
		for (int n = 0; !StringUtil.isEmpty(fileName) && n < fileExtensions.length; n++) {

			if (fileName.toLowerCase().indexOf(fileExtensions[n]) != -1) {

				found = true;
				break;
			}

		}

		return found;
	}

	/** returns true if a content-type is for a jar/jad
	 * @param type
	 * @return */
	private static boolean isJavaAppType(String type) {
		if (StringUtil.hasText(type) && (type.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor") || type.toLowerCase().equals("application/java-archive"))) {
			return true;
		}

		return false;
	}

	/** replaces the dots in jar/jad file names on devices that need it
	 * @param fileName
	 * @return */
	public static String fixName(String fileName) {
		String value = fileName;
		if (Device.needsSafeNames() && isArchive(fileName)) {
			try {
				value = value.replace('.', '_');
			} catch (Exception e) {
			}
			return value;
		}

		return value;
	}

	public final void browseForFile() {
		this.openFileBrowser(2);
	}

	private void buildDownloadPage(Window parent, byte[] title, byte[] fileName, String saveCmd, boolean renamed) {
		Window dialogWindow = new Window(this);
		Page page = Page.create();
		page.isDialog = true;
		page.setType(7);
		dialogWindow.addPage(page);
		try {
			parent.setChild(dialogWindow);
		} catch (Exception e) {
		}
		try {
			page.url = saveCmd;
			page.clear();
			page.begin();
			page.setId(title);
			page.appendText(Strings.get(84).toCharArray());
			byte[] fileNameField = StringUtil.toBytes("dwfn");
			final int rowHeight = StringUtil.fontHeight(uiFont) + 4;
			page.addInput(0, fileNameField, null, fileName, pageWidth, rowHeight, 1024, 1, 0, false, false, false, false);

			page.appendText(Strings.get(320).toCharArray());
			int formIndex = page.beginForm(StringUtil.toBytes(saveCmd), 1, 0, null, null);
			byte[] pathField = StringUtil.toBytes("dwurl");
			String path = DownloadScreen.downloadFolder;
			byte[] pathBytes = StringUtil.toBytes((path == "/") ? Strings.get(321) : path);
			page.addTextField(formIndex, pathField, pathField, pathBytes, pathBytes, null, -1, pageWidth, rowHeight, 2, 0);
			page.addHidden(formIndex, "down", new String(title, "UTF-8"), uiFont);
			String fontApply = "color:#f00;";
			page.setStyle(fontApply);
			page.newLine();
			page.newLine();
			page.appendText(StringUtil.concat("  ", Strings.get(337)).toCharArray());

			page.newLine();
			if (renamed) {
				page.setStyle(fontApply);
				page.appendText(StringUtil.concat(Strings.get(327), Strings.get(328)).toCharArray());
				page.newLine();
			}
			page.setStyle(fontApply);
			page.appendText(Strings.get(341).toCharArray());
			page.newLine();
			page.setStyle(fontApply);
			page.appendText(Strings.get(338).toCharArray());
			page.newLine();
			page.setStyle(fontApply);
			page.appendText(Strings.get(339).toCharArray());
			page.newLine();
			page.setStyle(fontApply);
			page.appendText(Strings.get(340).toCharArray());
			page.newLine();
			page.endForm();
			page.finish();
		} catch (Exception e) {
		}
		dialogWindow.setKeys(null, cmdGo);
		updateScreen();
	}

	public final void browseForFolder() {
		this.openFileBrowser(1);
	}

	private final void saveDownload(Page formPage) {
		Page content = this.currentItem().activeEntry();
		if (content.url == "ext:dwsave") {
			try {
				boolean saved = this.saveFiles(this.selectedItem().userData, formPage);
				if (saved) {
					this.resetPage();
					this.openDownloadManager(2);
					((DownloadScreen) this.downloadWindow.host).persistAll();
				}
				return;
			} catch (Exception e) {
				if (e.toString().trim().equals("java.lang.Exception: exist")) {
					this.showText(Strings.get(324), null);
					return;
				}
				this.showError();
				return;
			}
		}
	}

	public final void showError() {
		String[] list = new String[] {
			Strings.get(322),
			Strings.get(323)
		};
		this.currentItem().showList(list, 1, Strings.get(325));
		updateScreen();
	}

	/** stores downloaded file entries
	 * @return */
	private boolean saveFiles(Object entries, Page formPage) throws Exception {
		// The download manager is opened before any checks, even when nothing is saved.
		this.openDownloadManager(1);
		if (this.downloadWindow != null) {
			if (entries instanceof String[]) {
				if (formPage != null) {
					String[][] headers = formPage.getFields();
					String fileName = PageFactory.findValue(headers[0], headers[1], "dwfn");
					entries = tagFileName(fileName, entries);
				}
				DownloadScreen.addItem((String[]) entries, DownloadScreen.downloadFolder);
				return true;
			} else if (entries instanceof String[][]) {
				if (formPage != null) {
					String[][] headers = formPage.getFields();
					boolean downloaded = false;
					Exception firstError = null;
					for (int i = 0; i < ((String[][]) entries).length; i++) {
						try {
							if (!PageFactory.findValue(headers[0], headers[1], StringUtil.concat("file", "" + i)).equals("")) {
								DownloadScreen.addItem(((String[][]) entries)[i], DownloadScreen.downloadFolder);
								downloaded = true;
							}
						} catch (Exception ee) {
							// only the first failure is reported
							if (firstError == null) {
								firstError = ee;
							}
						}
					}
					if (firstError != null) {
						if (firstError.toString().trim().equals("java.lang.Exception: exist")) {
							this.showText(Strings.get(271), null);
						} else {
							this.showError();
						}

					} else if (!downloaded) {
						this.showText(Strings.get(272), null);
					}
					return downloaded;
				}
				return false;
			} else {
				return false;
			}
		}
		return false;
	}

	private static Object tagFileName(String fileName, Object entry) {
		if (fileName != null && fileName.length() > 0) {
			String[] file = (String[]) entry;
			if (file.length < 3) {
				return entry;
			}
			try {
				if (file[3] != fileName) {
					file[3] = fileName;
				}
			} catch (Exception iioob) {
			}
			return entry;
		}
		return entry;
	}

    public final void resetPage() {
        currentItem().destroy();
        updateScreen();

        if (selectedItem() != null) {
            selectedItem().userData = null;
            selectedItem().payload = null;
        }

        Device.collectGarbage();
    }

    private final void saveImageFile(Page formPage) {
        String[][] fields = formPage.getFields();
        String fileName = PageFactory.findValue(fields[0], fields[1], SZ_DW_FILE);

        DownloadScreen downloads = new DownloadScreen(this);

        downloads.writeFile(DownloadScreen.downloadFolder, fileName, selectedItem().payload);
    }

    private final void showInputBox() {
        // Allows up to 512 characters.
        TextBox tb = new TextBox(Strings.get(354), SZ_EMPTY, 512, TextField.URL);

        tb.addCommand(cmdDownloadUrl);
        tb.addCommand(cmdOk);
        tb.addCommand(clearCommand);
        tb.addCommand(cmdCancel);
        tb.addCommand(cmdCopyText);

        tb.setCommandListener(this);

        display.setCurrent(tb);
    }

    public final void openDownload(Window win, String[] keyParts) {
        startDownload(win, keyParts);
    }

    private void startDownload(Window win, String[] keyParts) {
        try {
            Window target = (win == null) ? currentItem() : win;

            String[] parts = new String[7];
            System.arraycopy(keyParts, 0, parts, 0, keyParts.length);

            String[] uclx = Url.buildDownloadInfo(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6]);

            Page dlPage = Page.create();
            renderDownloadPage(dlPage, uclx, (byte) 0);
            target.addPage(dlPage);

            updateScreen();
        } catch (Exception e) {
        }
    }

    private void renderDownloadPage(Page dlPage, String[] uclx, byte type) {
        try {
            String filename = uclx[3];
            dlPage.begin();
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

            if (isArchive(uclx[0]) || isJavaAppType(uclx[5])) {
                saveText = Strings.get(85);
                attrs |= 0x3;
            } else {
                saveText = Strings.get(0);
                attrs |= 0x5;
            }

            // Direct download link
            dlPage.appendText("  ".toCharArray());
            if ((isArchive(uclx[0]) || isJavaAppType(uclx[5])) && Device.canInstall()) {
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
            if (Device.isFullVersion()) {
                String addDlText = Strings.get(19);
                dlPage.appendText("  ".toCharArray());
                if (Device.canInstall() && (isArchive(uclx[0]) || isJavaAppType(uclx[5]))) {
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

            dlPage.endElement();
            dlPage.finish();
        } catch (Exception e) {
            // swallow
        }
    }

    private static String joinArgs(String command, String[] uclx) {
        if (uclx == null)
            return null;

        StringBuffer sb = new StringBuffer((uclx.length << 1) + 1);
        sb.append(command);

        for (int i = 0; i < uclx.length; i++)
            sb.append(Url.encode(uclx[i])).append(
                    (i == uclx.length - 1) ? "" : DWBYWAP_SEP2);

        return sb.toString();
    }

    /**
     * Splits what follows the prefix on "||", the reverse of joinArgs. The fields are returned
     * decoded, an empty one as null.
     */
    private static String[] parseAddDl(String link) {
        String[] fields = StringUtil.split(link.substring(SZ_ADDDL.length()), SZ_ADDDL_SEP);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = Url.decode(fields[i]);
        }
        return fields;
    }

    private void handleUcDownload(Window window, String link) {
        if (StringUtil.isEmpty(link))
            return;

        String payload = null;
        try {
            payload = link.substring(SZ_UCLX.length());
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

    private static String[] parseDownloadSpec(String spec) {
        String[] vals = new String[6];
        String[] uclxs;

        uclxs = StringUtil.tokenize(spec, SZ_UCLX_SEP, true);
        if (StringUtil.isEmpty(uclxs[0]))
            return null;

        int n = uclxs.length;
        for (int i = 0; (4 >= n && i < n) || (4 < n && i < 4); i++) {
            vals[i] = uclxs[i];
        }

        // Swap the second and fourth fields
        String tmp = vals[3];
        vals[3] = vals[1];
        vals[1] = tmp;

        return vals;
    }

    private void handleBatchDownload(Window window, String link) {
        if (StringUtil.isEmpty(link))
            return;

        String payload = null;
        try {
            payload = link.substring(SZ_UCLX_BATCH.length());
        } catch (Exception e) {
        }

        if (StringUtil.isEmpty(payload))
            return;

        String[] splits = StringUtil.tokenize(payload, SZ_UCLX_BATCH_SEP, true);
        if (splits == null)
            return;

        Vector uclxs = new Vector();

        for (int i = 0; i < splits.length; i++) {
            String[] fields = parseDownloadSpec(splits[i]);
            if (fields == null)
                continue;
            uclxs.addElement(fields);
        }

        String title = Strings.get(71);

        String[][] items = new String[uclxs.size()][];
        boolean renamed = false;

        for (int i = 0; i < uclxs.size(); i++) {
            items[i] = (String[]) uclxs.elementAt(i);

            // Resolve entries that carry neither the third nor the fourth field
            if (items[i][2] == null && items[i][3] == null) {
                items[i] = Url.fromLink(items[i][0], items[i][1]);
            }

            if (items[i].length > 3 && StringUtil.hasText(items[i][3])) {
                String name = fixName(items[i][3]);
                if (!name.equals(items[i][3])) {
                    items[i][3] = name;
                    renamed = true;
                }
            }
        }

        saveDownloads(window, title, SZ_DWSAVE, renamed, items);
    }

    private void saveDownloads(Window win, String title, String saveCmd,
            boolean modifyFilename, Object dlItems) {
        try {
            Window dlWindow = new Window(this);

            Page dlPage = Page.create();
            dlPage.temporary = true;
            dlPage.setType(7);

            dlWindow.addPage(dlPage);

            try {
                win.setChild(dlWindow);
            } catch (Exception e) {
            }

            dlPage.setTitle(title);
            dlPage.setUrl(saveCmd);

            if (dlItems instanceof String[][]) {
                win.userData = dlItems;

                dlPage.begin();
                dlPage.beginBlock();
                // Field height is the UI font's height plus four.
                final int rowHeight = StringUtil.fontHeight(uiFont) + 4;

                // Form + text input
                int formId = dlPage.beginForm(StringUtil.toBytes(saveCmd),
                        1, 0, null, null);

                dlPage.appendText(Strings.get(320).toCharArray());

                byte[] dwurl = StringUtil.toBytes("dwurl");
                byte[] dwurlTag = StringUtil
                        .toBytes((DownloadScreen.downloadFolder == "/" ? Strings
                                .get(321) : DownloadScreen.downloadFolder));

                dlPage.addTextField(formId, dwurl, dwurl, dwurlTag, dwurlTag, null, -1,
                        pageWidth, rowHeight,
                        2, 0);

                dlPage.newLine();

                dlPage.appendText(StringUtil.concat(Strings.get(41), ":").toCharArray());
                dlPage.newLine();

                for (int i = 0; i < ((String[][]) dlItems).length; i++) {
                    String eid = StringUtil.concat("file", String.valueOf(i));
                    dlPage.addCheckbox(formId, eid, eid, eid);
                    dlPage.addLabel(((String[][]) dlItems)[i][3]);
                    dlPage.newLine();
                }

                dlPage.addHidden(formId, "down", title, uiFont);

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

                dlPage.endElement();
                dlPage.finish();
            }

            dlWindow.setKeys(null, cmdGo);

            updateScreen();
        } catch (Exception e) {
        }
    }

    public final void handleAction(Window window, String[] uclx, byte state) {
        switch (state) {
        case 0: {
            String[] entry = uclx;
            try {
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
            buildDownloadPage(window, title, StringUtil.toBytes(name), SZ_DWSAVE, renamed);
            return;
        }
        case 1:
            openInPlatform(uclx[0]);
            break;
        default:
            break;
        }
    }

    private final void shareLink() {
        Window window;
        Page page;

        window = this.currentItem();
        if (window == null)
            return;

        page = window.activeEntry();
        if (page == null)
            return;

        int selection = page.focusIndex;
        if (selection == -1 || page.url == null
                || Url.isInternal(page.url))
            return;

        byte[] info = Page.itemAt(page.focusNode, selection);
        if (!Page.isImage(info[0]) && info[0] != 14)
            return;

        String targetUrl;
        Vector names = new Vector();
        Vector values = new Vector();

        // Command: uclx
        names.addElement(SZ_UCLX_CMD);
        values.addElement(SZ_UCLX_CMD_BACK);

        // Current page URL
        names.addElement(SZ_UCLX_URL);
        values.addElement(page.url);

        targetUrl = page.getLinkUrl();

        // Image link vs normal link
        byte[] record = (byte[]) page.getRecords(page.focusNode,
                page.focusIndex, 0).elementAt(0);
        if (Page.isImage(record[0])) {
            targetUrl = page.getImageUrl();
            if (targetUrl == null || targetUrl.length() <= 4)
                targetUrl = page.getLinkUrl();

            if (targetUrl != null) {
                names.addElement(SZ_UCLX_IMG);
                values.addElement(targetUrl);
            }
        } else if (targetUrl != null) {
            if (Url.isInternal(targetUrl)) {
                names.removeAllElements();
                values.removeAllElements();
                return;
            }
            names.addElement(SZ_UCLX_LNK);
            values.addElement(targetUrl);
        }

        // If using WAP-direct mode, add cookies
        if (page.isDirect()) {
            names.addElement(SZ_UCLX_WAP);
            values.addElement(SZ_EMPTY);

            Storage.getInstance();

            String cookie = Storage.getCookie(targetUrl);
            if (Page.isImage(record[0])) {
                names.addElement(SZ_UCLX_IMG_COOKIE);
                values.addElement(cookie);
            } else {
                names.addElement(SZ_UCLX_LNK_COOKIE);
                values.addElement(cookie);
            }

            Storage.getInstance();

            cookie = Storage.getCookie(page.url);
            names.addElement(SZ_UCLX_PAGE_COOKIE);
            values.addElement(cookie);
        }

        String[] keys = new String[names.size()];
        String[] vals = new String[values.size()];
        names.copyInto(keys);
        values.copyInto(vals);

        submitRequest(PageFactory.buildParams(keys, vals),
                PageFactory.buildTarget(window, 0,
                        PageFactory.newPage(0)));
    }

    private final void openNetdiskLink(String link, Window window) {
        String[] fields = StringUtil.split(link.substring(link
                .indexOf(SZ_DL_NETDISK)
                + SZ_DL_NETDISK.length()), SZ_UCLX_SEP);
        Storage.getInstance();
        String cookie = Storage.getCookie(fields[0]);

        submitRequest(PageFactory.buildParams(new String[] { SZ_UCLX_WAP, SZ_UCLX_CMD, SZ_UCLX_LNK, SZ_UCLX_URL,
                SZ_UCLX_LNK_COOKIE }, new String[] { SZ_EMPTY, SZ_UCLX_CMD_BACK, fields[0],
                fields[3], cookie }), PageFactory.buildTarget(window, 0,
                PageFactory.newPage(0)));
    }

    private final void downloadCurrent() {
        Window window;
        Page page;

        window = this.currentItem();
        if (window == null)
            return;

        page = window.activeEntry();
        if (page == null)
            return;

        byte[] info = Page.itemAt(page.focusNode, page.focusIndex);
        if (!Page.isImage(info[0]) && info[0] != 14)
            return;

        byte[] record = (byte[]) page.getRecords(page.focusNode,
                page.focusIndex, 0).elementAt(0);

        String downUrl;
        if (Page.isImage(record[0])) {
            downUrl = page.getImageUrl();
            if (downUrl == null || downUrl.length() <= 4)
                downUrl = page.getLinkUrl();
        } else
            downUrl = page.getLinkUrl();

        if (Url.isInternal(downUrl))
            return;

        if (page.isDirect()) {
            startDownload(window, new String[] { downUrl,
                    page.url, null, null, null, null });
            return;
        }

        String refer = page.url == null ? SZ_EMPTY : page.url;

        if (downUrl == null)
            return;

        Object[] request = PageFactory.buildParams(
                new String[] { SZ_UCLX_CMD, "url", SZ_REF },
                new String[] { SZ_UCLX_CMD_UCDL, downUrl, refer });

        Page dstPage = PageFactory.newPage(0);

        this.submitRequest(request, PageFactory.buildTarget(currentItem(), 0, dstPage));
    }


    private void openDownloadManager(int state) {
        boolean existing = true;

        if (downloadWindow == null) {
            downloadWindow = new Window(this, (byte) 8);

            Page dlPage = Page.create();
            DownloadScreen dlHost;
            (dlHost = new DownloadScreen(this, downloadWindow)).load(dlPage);
            downloadWindow.setHost(dlHost);
            downloadWindow.addPage(dlPage);

            existing = false;
        }

        if (state == 2) {
            if (downloadWindowState == 0) {
                showText(Strings.get(329), this);
                return;
            }
            state = 0;
        }

        // downloadWindowState changes only while it is not 0. The download window is added to windows at
        // most once.
        if (downloadWindowState != 0) {
            downloadWindowState = (byte) state;
            if (windows.indexOf(downloadWindow) == -1) {
                if (existing) {
                    DownloadScreen.tabMode = 1;
                    ((DownloadScreen) downloadWindow.host).refresh();
                }

                windows.addElement(downloadWindow);
            }
        }

        if (state == 0)
            activeIndex = windows.size() - 1;

        updateScreen();
    }

    private final void openFileBrowser(int mode) {
        Window browserWindow = new Window(this, (byte) 7);
        this.dispatch(browserWindow);

        Page page = Page.create();
        FileBrowser fileBrowser = new FileBrowser(this, browserWindow, mode);
        fileBrowser.load(page);

        browserWindow.setHost(fileBrowser);
    }

    private void toggleImages() {
        int mode = RecordStorage.imageMode == 0 ? RecordStorage.lastImageMode : 0;
        RecordStorage.imageMode = (byte) mode;
        RecordStorage.resetAndSave();

        int[] messageIds = new int[5];
        messageIds[0] = 115;
        messageIds[1] = 116;
        messageIds[2] = 117;
        messageIds[3] = 118;
        messageIds[4] = 119;
        int k = RecordStorage.imageMode == 0 ? 0 : RecordStorage.lastImageMode;
        String message = Strings.get(messageIds[k]);

        showText(message, null);
    }

    private void reinitialize() {
        StringUtil.reset();
        this.updateDeviceState();
        this.layout();
    }

    private void quit() {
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

    private void saveState(boolean sync) {
        flushSettings(sync);

        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bas);

        try {
            dos.writeInt(dataVersion);
            dos.writeLong(RecordStorage.lastSaveTime);
            dos.writeLong(RecordStorage.ONE_DAY_MILLIS);
            dos.writeUTF(FileBrowser.m_fileBrowserLastPath);
            dos.writeUTF(DownloadScreen.downloadFolder);

            dos.writeByte(RecordStorage.clearChoices.length);
            for (int i = 0; i < RecordStorage.clearChoices.length; i++)
                dos.writeBoolean(RecordStorage.clearChoices[i]);

            // With little storage left, keep only the last five entries
            int i, j, k;
            i = recentUrls.size();
            k = i;
            j = i;
            if (i >= 5
                    && 524288 > RecordStorage
                            .getAvailableSize(RecordStorage.storeNames[3]))
                j = 5;

            dos.writeByte(j);

            for (k = i - j; k < i; k++) {
                MenuEntry entry = (MenuEntry) recentUrls.elementAt(k);

                dos.writeByte(entry.kind);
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

            byte[] cacheData = PageFactory.serializeCache();
            int cacheLength = cacheData == null ? 0 : cacheData.length;

            dos.writeInt(cacheLength);
            if (cacheLength > 0)
                dos.write(cacheData);

            dos.writeByte(this.getSettings().engineIndex);
            dos.writeUTF(Url.encode(this
                    .getSettings().engineName));
            dos.writeInt(HostFilter.version);

            RecordStorage.saveSlotD(bas.toByteArray(), sync);
        } catch (Exception e) {
        } finally {
            StringUtil.closeQuietly(dos);
            StringUtil.closeQuietly(bas);
        }

        saveLists(sync);
        Storage.getInstance().save();
    }

    public final void flushSettings(boolean sync) {
        if (downloadWindow != null)
            DownloadScreen.saveItems(DownloadScreen.downloads, sync);
    }

    public final void writeNaviMenu(Page np) {
        try {
            // header
            np.setUrl("ext:lp:lp_navi");
            np.setType(14);
            np.layoutMode = 2;
            np.setPinned(true);

            this.getSettings();
            HostFilter.writeHeader(np);
            this.getSettings();
            HostFilter.writeNavigation(np);

            np.endElement();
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

        np.flags |= 1;
        np.flags |= 2;
        np.flags |= 4;

        np.setType(7);
        np.setWidth(screenWidth);

        np.setSize(screenWidth, 0);

        np.setUrl("ext:msg");
        np.setBackground(RecordStorage.registers[149]);

        np.begin();
        final int H_OFFSET = 5;
        int bodyHeight = (maxPopupHeight - popupTitleHeight);
        // zoom is in 1/256 units
        if (np.zoom > 256)
            bodyHeight = (bodyHeight << 8) / np.zoom - H_OFFSET;
        else
            bodyHeight -= H_OFFSET;

        np.setStyle("width:100%;padding:" + H_OFFSET + "px 8px;" + "height: "
                + bodyHeight + "px");
        np.beginBlock();

        return np;
    }

    private static void finishPage(Page np) {
        np.endElement();
        np.finish();
        // laid out now: a popup takes its height from the content's before showing it
        np.layout();
    }

    public static Page buildMessage(String[] message, String title) {
        Page np = createMessagePage();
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

    private static void addAttributeRow(Page np, String text, String url,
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

    private static void addValueRow(Page np, String title, String value,
            int color) {
        final char[] blank = {  ' '  };

        np.setStyle("color:#" + Integer.toHexString(color) + ";");
        np.appendText(title == null ? blank : title.toCharArray());

        np.setStyle("color:#" + Integer.toHexString(color) + ";");
        np.appendText(value == null ? blank : value.toCharArray());

        np.newLine();
    }

    private static void addRecent(String key, Vector list) {
        if (StringUtil.isEmpty(key))
            return;

        final int MAX_ITEMS = 10;
        int j, k;
        k = list.size();
        for (j = 0; j < k; j++) {
            if (!key.equals((String) list.elementAt(j)))
                continue;

            if (j == 0)
                return;

            list.removeElementAt(j);
            break;
        }

        list.insertElementAt(key, 0);

        if (list.size() > MAX_ITEMS)
            list.removeElementAt(list.size() - 1);
    }

    public static void addRecentItem(final Page page, final String fallbackUrl) {
        String url;
        if (page != null && page.url != null) {
            url = page.url;
        }
        else {
            url = fallbackUrl;
        }
        if (StringUtil.isEmpty(url)) {
            return;
        }
        if (url.startsWith("t:") || Url.isInternal(url) || url.startsWith("http://command/command=")) {
            return;
        }
        String title;
        try {
            title = page.getTitle();
        }
        catch (Exception ex) {
            title = null;
        }
        final MenuEntry menuEntry = new MenuEntry();
        menuEntry.title = (StringUtil.isEmpty(title) ? url : title);
        menuEntry.url = url;
        menuEntry.kind = page == null ? 0 : (byte)((int[])page.request[9])[0];
        for (int i = BrowserScreen.recentUrls.size() - 1; i >= 0; --i) {
            final MenuEntry menuEntry2 = (MenuEntry)BrowserScreen.recentUrls.elementAt(i);
            if (menuEntry2 != null && menuEntry2.url != null && menuEntry2.url.equals(menuEntry.url)) {
                BrowserScreen.recentUrls.removeElementAt(i);
            }
        }
        if (BrowserScreen.recentUrls.size() < BrowserScreen.maxDepth) {
            BrowserScreen.recentUrls.addElement(menuEntry);
        }
        else {
            BrowserScreen.recentUrls.removeElementAt(0);
            BrowserScreen.recentUrls.addElement(menuEntry);
        }
    }
    
    public final void loadState() {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            final byte[] record;
            if ((record = RecordStorage.loadSlotD()) != null) {
                byteArrayInputStream = new ByteArrayInputStream(record);
                BrowserScreen.dataVersion = (dataInputStream = new DataInputStream(byteArrayInputStream)).readInt();
                RecordStorage.lastSaveTime = dataInputStream.readLong();
                RecordStorage.ONE_DAY_MILLIS = dataInputStream.readLong();
                FileBrowser.m_fileBrowserLastPath = dataInputStream.readUTF();
                DownloadScreen.downloadFolder = dataInputStream.readUTF();
                // The count comes from the record itself. A count larger than clearChoices.length
                // throws, which ends the load with every later field left unread.
                final byte slotCount = dataInputStream.readByte();
                for (int i = 0; i < slotCount; ++i) {
                    RecordStorage.clearChoices[i] = dataInputStream.readBoolean();
                }
                BrowserScreen.recentUrls.removeAllElements();
                final byte recentCount = dataInputStream.readByte();
                for (int i = 0; i < recentCount; ++i) {
                    final MenuEntry menuEntry = new MenuEntry();
                    menuEntry.kind = dataInputStream.readByte();
                    menuEntry.title = dataInputStream.readUTF();
                    menuEntry.url = dataInputStream.readUTF();
                    BrowserScreen.recentUrls.addElement(menuEntry);
                }
                BrowserScreen.inputHistory.removeAllElements();
                final byte inputCount = dataInputStream.readByte();
                for (int i = 0; i < inputCount; ++i) {
                    BrowserScreen.inputHistory.addElement(dataInputStream.readUTF());
                }
                PageLoader.readState(dataInputStream);
                this.contentRenderer.readState(dataInputStream);
                HostFilter.lastHost = dataInputStream.readUTF();
                imei = dataInputStream.readUTF();
                final int cacheLength;
                if ((cacheLength = dataInputStream.readInt()) > 0) {
                    final byte[] cacheData = new byte[cacheLength];
                    dataInputStream.read(cacheData);
                    PageFactory.restore(cacheData);
                }
                this.getSettings().engineIndex = dataInputStream.readByte();
                this.getSettings().engineName = dataInputStream.readUTF();
                HostFilter.version = dataInputStream.readInt();
            }
        }
        catch (Exception ex) {}
        finally {
            StringUtil.closeQuietly(dataInputStream);
            StringUtil.closeQuietly(byteArrayInputStream);
        }
    }
    
    /**
     * The record layout is a byte count and then UTF strings for the clipboard, followed by the
     * same for accessHistory. loadLists reads it in that order. writeByte keeps only the low 8
     * bits, so each list must stay at 127 entries or fewer to read back correctly. Errors are
     * swallowed and nothing is saved.
     */
    private static void saveLists(final boolean sync) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            final int size = BrowserScreen.clipboard.size();
            dataOutputStream.writeByte(size);
            for (int i = 0; i < size; ++i) {
                dataOutputStream.writeUTF((String)BrowserScreen.clipboard.elementAt(i));
            }
            final int size2 = BrowserScreen.accessHistory.size();
            dataOutputStream.writeByte(size2);
            for (int i = 0; i < size2; ++i) {
                dataOutputStream.writeUTF((String)BrowserScreen.accessHistory.elementAt(i));
            }
            RecordStorage.saveSlotF(byteArrayOutputStream.toByteArray(), sync);
        }
        catch (Exception ex) {}
        finally {
            StringUtil.closeQuietly(dataOutputStream);
            StringUtil.closeQuietly(byteArrayOutputStream);
        }
    }
    
    public static void loadLists() {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            final byte[] record;
            if ((record = RecordStorage.loadSlotF()) != null) {
                byteArrayInputStream = new ByteArrayInputStream(record);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                BrowserScreen.clipboard.removeAllElements();
                final byte clipboardCount = dataInputStream.readByte();
                for (int i = 0; i < clipboardCount; ++i) {
                    BrowserScreen.clipboard.addElement(dataInputStream.readUTF());
                }
                final byte historyCount = dataInputStream.readByte();
                BrowserScreen.accessHistory.removeAllElements();
                for (int i = 0; i < historyCount; ++i) {
                    BrowserScreen.accessHistory.addElement(dataInputStream.readUTF());
                }
            }
        }
        catch (Exception ex) {}
        finally {
            StringUtil.closeQuietly(dataInputStream);
            StringUtil.closeQuietly(byteArrayInputStream);
        }
    }
    
    public final void openInPlatform(final String url) {
        if (this.platformRequestStatus(url) == 1 && Device.hasNetwork()) {
            this.quit();
        }
    }
    
    // 1: the platform must exit first, 0: handled, 2: request failed
    private final int platformRequestStatus(final String s) {
        try {
            if (this.midlet.platformRequest(AppService.normalizeUrl(s))) {
                return 1;
            }
            return 0;
        }
        catch (Throwable t) {
            return 2;
        }
    }
    
    private void showText(final String s, final Displayable displayable) {
        StringUtil.showMessage(this.display, s, (displayable != null) ? displayable : this.display.getCurrent());
    }
    
    public final void showMessage(final String s) {
        this.showText(s, null);
    }
    
    public final void showMessageIfIdle(final String s) {
        if (BrowserScreen.popupState == 0) {
            this.showText(s, null);
        }
    }
    
    public final void showNotice() {
        this.showText(Strings.get(59), null);
    }
    
    /**
     * When dirtyFlag is 1, the first history entry whose page URL is "ext:lp:lp_navi" is reloaded
     * before the flag is cleared. Each startTabs element is an Object[] with the Page at index
     * 2. The start page opens in every case.
     */
    public final void resumeStartPage() {
        final Window window;
        if ((window = this.currentItem()) != null && window.isModal()) {
            window.close();
        }
        if (this.dirtyFlag == 1) {
            for (int i = 0; i < this.startTabs.size(); ++i) {
                final String url;
                if ("ext:lp:lp_navi".equals(url = ((Page)((Object[])this.startTabs.elementAt(i))[2]).url)) {
                    this.loadPage(url);
                    break;
                }
            }
            this.dirtyFlag = 0;
        }
        this.openUrlWithMode("ext:startpage", 0);
    }
    
    public final boolean ensureFreeMemory(final int bytes) {
        // An action is allowed at once when that many bytes are free. Otherwise the staged cleanup is
        // tried.
        return !Device.isFreeMemoryBelow(bytes) || this.releaseMemory(bytes);
    }
    
    // Frees resources step by step until the action is no longer blocked
    private boolean releaseMemory(final int bytes) {
        boolean allowed = false;
        final long currentTimeMillis = System.currentTimeMillis();
        if (BrowserScreen.cleanupFailed && currentTimeMillis - BrowserScreen.cleanupFailedAt < 8000L) {
            return false;
        }
        BrowserScreen.cleanupFailed = false;
        int i = 0;
        while (true) {
            switch (i) {
                case 0: {
                    Page activeEntry = null;
                    try {
                        activeEntry = this.selectedItem().activeEntry();
                    }
                    catch (Exception ex) {}
                    this.pruneImageCache(1, activeEntry);
                    this.pruneImageCache(2, null);
                    PageLoader.cancelAll();
                    Device.collectGarbage();
                    break;
                }
                case 1: {
                    boolean freed = false;
                    final int size = this.windows.size();
                    final int[][] entryCounts = new int[2][size];
                    for (int j = 0; j < size; j++) {
                        final Window window = (Window) this.windows.elementAt(j);
                        entryCounts[0][j] = j;
                        entryCounts[1][j] = window.entries.size();
                    }
                    final int[] order = StringUtil.sortRows(entryCounts)[0];
                    Window window2;
                    // The loop skips null windows and downloadWindow, and stops at the first window
                    // whose scanFrom returns true.
                    for (int l = 0; l < order.length && ((window2 = (Window) this.windows.elementAt(order[l])) == null
                            || window2.equals(this.downloadWindow) || !(freed = window2.scanFrom(bytes, i))); ++l) {}
                    allowed = freed;
                    break;
                }
                case 2: {
                    this.resetState();
                    Page.styleCache.clear();
                    Device.collectGarbage();
                    break;
                }
                default: {
                    break;
                }
            }
            if (allowed || (allowed = !Device.isFreeMemoryBelow(bytes))) {
                return allowed;
            }
            if (i == 3) {
                break;
            }
            i++;
        }
        BrowserScreen.cleanupFailed = true;
        BrowserScreen.cleanupFailedAt = System.currentTimeMillis();
        return allowed;
    }
    
    public final boolean ensureFreeMemory() {
        return this.ensureFreeMemory(131072);
    }
    
    /**
     * The buffer is shared and rewritten on every call. With length 3, dotIndex cycles 1, 2, 0,
     * which gives "..", "..." and ".".
     */
    public final char[] nextLoadingDots() {
        BrowserScreen.dotIndex = (byte)(++BrowserScreen.dotIndex % this.charBuffer.length);
        for (int i = 0; i < this.charBuffer.length; ++i) {
            if (i > BrowserScreen.dotIndex) {
                this.charBuffer[i] = ' ';
            }
            else {
                this.charBuffer[i] = '.';
            }
        }
        return this.charBuffer;
    }
    
    public static final boolean isMemoryLow(final int threshold) {
        return Device.getFreeMemory() <= ((threshold == -1) ? 2048 : threshold);
    }
    
    private void handleKey(final int key, final int[] keyMask) {
        final Window window;
        if ((window = this.currentItem()).overlay != null && window.overlay.openState == 1) {
            return;
        }
        if (this.windows.size() < 2) {
            return;
        }
        switch (this.displayMode) {
            case 0: {
                switch (key) {
                    case UP:
                    case KEY_NUM2: {
                        if (StringUtil.hasBit(keyMask[0], 2)) {
                            keyMask[0] = StringUtil.clearFlag(keyMask[0], 4);
                            keyMask[0] = StringUtil.setBit(keyMask[0], 2);
                            this.setMode((byte)8, false);
                            applyMask(4);
                            break;
                        }
                        // bit 1: an Up on a focused tab bar hands the focus on to this strip
                        keyMask[0] = StringUtil.setBit(keyMask[0], 1);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (key) {
                    case -8: {
                        break;
                    }
                    case KEY_NUM2:
                    case UP: {
                        keyMask[0] = StringUtil.clearFlag(keyMask[0], 4);
                        if (this.redrawMask != 0) {
                            applyMask(4);
                            break;
                        }
                        break;
                    }
                    case KEY_NUM4:
                    case LEFT: {
                        this.moveSelection((byte)(-1));
                        // the strip keeps its keys: the window behind must not act on them too
                        keyMask[0] = StringUtil.setBit(keyMask[0], 4);
                        applyMask(62);
                        break;
                    }
                    case KEY_NUM3:
                    case KEY_NUM6:
                    case RIGHT: {
                        this.moveSelection((byte)1);
                        keyMask[0] = StringUtil.setBit(keyMask[0], 4);
                        this.redrawMask |= 0x3E;
                        break;
                    }
                    case KEY_NUM8:
                    case DOWN: {
                        keyMask[0] = StringUtil.clearFlag(keyMask[0], 2);
                        this.setMode((byte)16, false);
                        applyMask(4);
                        break;
                    }
                    case KEY_NUM1:
                    case FIRE:
                    case KEY_NUM5: {
                        // opens the tab menu centred below the active tab
                        final int size;
                        // With exactly two tabs, the width minus the 2-pixel border is split in
                        // half. Otherwise each tab gets (w-2)/(size+0.3). For example, with w=240
                        // and 3 tabs: 2380/33 = 72. With activeIndex 1, x = 73, spare = 238-144 = 94,
                        // and the menu x is 73+47 = 120.
                        final int tabWidth = ((size = this.windows.size()) == 2) ? ((BrowserScreen.screenWidth - 2) / 2) : (10 * (BrowserScreen.screenWidth - 2) / (size * 10 + 3));
                        final int x = 1 + this.activeIndex * tabWidth;
                        final int spare = BrowserScreen.screenWidth - 2 - tabWidth * (size - 1);
                        final int menuX = x + (spare > 0 ? (spare >> 1) : 0);
                        final int menuY = BrowserScreen.tabStripHeight / 2;
                        final MenuController menuController;
                        addMenuItems(menuController = new MenuController(2, 1, this), new int[] { 24, 25 });
                        window.showOverlay(menuController, menuX, menuY);
                        keyMask[0] = StringUtil.setBit(keyMask[0], 4);
                        applyMask(62);
                        break;
                    }
                    default: {
                        keyMask[0] = StringUtil.clearFlag(keyMask[0], 4);
                        this.setMode((byte)0, false);
                        applyMask(4);
                        break;
                    }
                }
                break;
            }
            case 4: {
                // Mode 4 is left on any key except the listed codes. Code -7 also keeps the mode
                // when the current item is downloadWindow.
                if (key != KEY_NUM3 && key != -1002 && key != -1004 && key != -1007 && key != -1017 && key != -8
                        && (!this.currentItem().equals(this.downloadWindow) || key != -7)) {
                    this.setMode((byte)0, false);
                    applyMask(4);
                }
                break;
            }
            case 8: {
                if (key != UP && key != KEY_NUM2) {
                    break;
                }
                if (this.redrawMask != 0) {
                    applyMask(4);
                }
                keyMask[0] = StringUtil.clearFlag(keyMask[0], 4);
                this.menuScroll = -100;
                break;
            }
            default: {
                break;
            }
        }
        this.updateScreen();
    }
    
    public final void handleFireKey() {
        if (this.windows.size() < 2) {
            return;
        }
        if (this.displayMode == 2) {
            this.setMode((byte)16, true);
            return;
        }
        if (this.displayMode == 4) {
            this.setMode((byte)0, true);
        }
    }
    
    /**
     * This does nothing with fewer than two windows. When barLayout is 1 or 2, modes 8 and 16
     * collapse to 2 and 0 and the scroll is 0. Mode 2 is entered only from 8, and mode 8 only from
     * 0.
     */
    private void setMode(final byte mode, final boolean repaintNow) {
        if (this.windows.size() < 2) {
            return;
        }
        final boolean inFullScreen = BrowserScreen.barLayout == 2 || BrowserScreen.barLayout == 1;
        switch (mode) {
            case 0: {
                this.menuScroll = (inFullScreen ? 0 : (BrowserScreen.tabStrip[1] - BrowserScreen.tabStrip[0] - 7));
                this.displayMode = 0;
                break;
            }
            case 2: {
                if (this.displayMode == 8) {
                    this.menuScroll = (inFullScreen ? 0 : 1);
                    this.displayMode = 2;
                    break;
                }
                break;
            }
            case 4: {
                this.menuScroll = (inFullScreen ? 0 : 1);
                this.displayMode = 4;
                break;
            }
            case 8: {
                if (this.displayMode == 0) {
                    this.displayMode = (byte)(inFullScreen ? 2 : 8);
                    this.menuScroll = (inFullScreen ? 0 : (BrowserScreen.tabStrip[1] - BrowserScreen.tabStrip[0] - 5));
                    break;
                }
                break;
            }
            case 16: {
                this.displayMode = (byte)(inFullScreen ? 0 : 16);
                break;
            }
            default: {
                break;
            }
        }
        if (repaintNow) {
            this.repaint();
        }
    }
    
    /**
     * palette is read at offsets 8 to 11 from colorBase. active moves the two bottom lines down one
     * pixel. When showTitle is set, the title is clipped to the tab and cut short with "...".
     */
    private static void drawTab(final Graphics2 graphics2, final int x, final int y, final String title, final int width, final int height, final int[] palette, final boolean showTitle, final boolean active, final int colorBase) {
        graphics2.setColor(palette[colorBase + 10]);
        graphics2.fillRect(x, y, width - 1, height - 2, 0, false);
        graphics2.fillGradient(palette, x + 1, y + 1, width - 3, height - 5, false, colorBase, 8);
        final int lineBase = y + height - 7;
        final int lineY = active ? (lineBase + 1) : lineBase;
        graphics2.gfx.setColor(palette[colorBase + 8]);
        graphics2.gfx.drawLine(x + 1, lineY - 1, x + 1 + width - 4, lineY - 1);
        graphics2.gfx.setColor(palette[colorBase + 9]);
        graphics2.gfx.drawLine(x + 1, lineY, x + 1 + width - 4, lineY);
        if (showTitle) {
            graphics2.saveClip();
            graphics2.gfx.setClip(x + 1, 0, width - 3, BrowserScreen.tabStrip[1] - BrowserScreen.tabStrip[0]);
            graphics2.gfx.setColor(palette[colorBase + 11]);
            graphics2.gfx.setFont(StringUtil.fontFor(BrowserScreen.uiFont));
            graphics2.drawText(title, x + 2, y - 2, width - 4, height - 1, 2, "...", false, 1);
            graphics2.restoreClip();
        }
    }
    
    public final void setTextPopup(final String s) {
        if (s == null) {
            return;
        }
        if (BrowserScreen.popupLines != null) {
            BrowserScreen.popupLines = null;
        }
        BrowserScreen.popupBounds[1] = 0;
        BrowserScreen.popupBounds[2] = StringUtil.textWidth(this.popupFont, s) + 5;
        final int maxWidth = BrowserScreen.screenWidth - 30;
        if (BrowserScreen.popupBounds[2] > maxWidth) {
            BrowserScreen.popupBounds[2] = maxWidth;
        }
        BrowserScreen.popupLines = StringUtil.wrapText(s, BrowserScreen.popupBounds[2] - 4, null, this.popupFont);
        BrowserScreen.popupBounds[0] = BrowserScreen.screenWidth - BrowserScreen.popupBounds[2] - 15;
        if (BrowserScreen.popupBounds[0] < 15) {
            BrowserScreen.popupBounds[0] = 15;
        }
        BrowserScreen.popupBounds[3] = StringUtil.fontHeight(this.popupFont) * BrowserScreen.popupLines.length + 4;
        this.popupOffset = -(BrowserScreen.popupBounds[3] / 2);
        this.cancelPopupTimer();
        if (BrowserScreen.popupState != 0) {
            BrowserScreen.popupState = 0;
            this.repaint();
        }
        BrowserScreen.popupState = BrowserScreen.POPUP_FADE_IN;
        if (BrowserScreen.popupTimer == null) {
            BrowserScreen.popupTimer = new Timer();
        }
        this.repaint();
    }
    
    public final void hidePopup() {
        if (BrowserScreen.popupTimer != null) {
            BrowserScreen.popupTimer.cancel();
            BrowserScreen.popupTimer = null;
            BrowserScreen.popupState = BrowserScreen.POPUP_FADE_OUT;
            this.popupOffset = -(BrowserScreen.popupBounds[3] / 2);
            this.repaint();
        }
    }
    
    // Draws the popup and advances it: fade in -> shown (hidden again by a timer) and fade out -> gone
    private void paintPopup(final Graphics2 g2) {
        if (BrowserScreen.popupState == 0) {
            return;
        }
        final byte state = BrowserScreen.popupState;
        try {
            final int x = BrowserScreen.popupBounds[0];
            int y = this.popupOffset;
            if (state == BrowserScreen.POPUP_SHOWN) {
                y = 0;
            }
            g2.save();
            g2.saveClip();
            final int[] palette = RecordStorage.registers;
            g2.gfx.setClip(BrowserScreen.popupBounds[0], BrowserScreen.popupBounds[1], BrowserScreen.popupBounds[2], BrowserScreen.popupBounds[3] + 5);
            final int top = y;
            g2.fillGradient(palette, x, y, BrowserScreen.popupBounds[2], BrowserScreen.popupBounds[3], false, 190, 3);
            g2.setColor(palette[194]);
            g2.gfx.drawLine(x + 1, y + BrowserScreen.popupBounds[3], x + BrowserScreen.popupBounds[2] - 2, y + BrowserScreen.popupBounds[3]);
            g2.gfx.setColor(palette[195]);
            g2.setFont(this.popupFont);
            final int lineHeight = StringUtil.fontHeight(this.popupFont);
            if (BrowserScreen.popupLines.length > 1) {
                for (int i = 0; i < BrowserScreen.popupLines.length; ++i) {
                    g2.drawAlignedText(new String(BrowserScreen.popupLines[i]), x + 2, y, BrowserScreen.popupBounds[2] - 4, lineHeight + 2, 1, 2, false, 1);
                    y += lineHeight + 2;
                }
            }
            else {
                g2.drawAlignedText(new String(BrowserScreen.popupLines[0]), x + 2, y, BrowserScreen.popupBounds[2] - 4, lineHeight + 2, 2, 2, false, 1);
            }
            MainMidlet.mainScreen.paintBackground(g2, x, top, BrowserScreen.popupBounds[2], BrowserScreen.popupBounds[3] + 1, false);
            g2.restore();
            g2.restoreClip();
        }
        catch (Exception ex) {}
        finally {
            if (state != BrowserScreen.POPUP_SHOWN) {
                applyMask(62);
            }
            if (state == BrowserScreen.POPUP_FADE_IN) {
                this.popupOffset = 0;
                BrowserScreen.popupState = BrowserScreen.POPUP_SHOWN;
            }
            if (state == BrowserScreen.POPUP_FADE_OUT) {
                BrowserScreen.popupState = 0;
                this.cancelPopupTimer();
                BrowserScreen.popupLines = null;
            }
            if (state == BrowserScreen.POPUP_SHOWN && BrowserScreen.popupTimer != null) {
                BrowserScreen.popupTimer.schedule(new PopupTask(1, this), 4000L);
            }
        }
    }
    
    public final void dismissPopup() {
        BrowserScreen.popupState = BrowserScreen.POPUP_FADE_OUT;
        this.popupOffset = -(BrowserScreen.popupBounds[3] / 2);
        this.repaint();
    }
    
    private void cancelPopupTimer() {
        if (BrowserScreen.popupTimer != null) {
            BrowserScreen.popupTimer.cancel();
            BrowserScreen.popupTimer = null;
            this.repaint();
        }
    }
    
    public final HostFilter getSettings() {
        if (this.contentRenderer == null) {
            this.contentRenderer = new HostFilter(this);
        }
        return this.contentRenderer;
    }
    
    public final Hashtable getSettingsTable() {
        return this.getSettings().attributes;
    }
    
    public static final BrowserScreen getInstance()
    {
        return MainMidlet.mainScreen;
    }
}
