package unnamed;

import app.core.MainMidlet;
import com.nokia.mid.ui.DeviceControl;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class BrowserScreen extends BaseScreen implements CommandListener {
    public MainMidlet midlet = null;
    public Display display = null;
    public Vector history2 = new Vector(4);
    public Window activeWindow = null;
    public byte pendingMode = -1;
    public int selectedId = -1;
    /**
     * Stays -1 until updateDeviceState first reads the encoding.
     */
    public static byte encoding = -1;
    private int flags = 0;
    public byte dirtyFlag;
    public static byte lastState2 = 0;
    public static int[] palette = null;
    public static int[] keyMap = null;
    public static int backgroundColor = 0xFFFFFF;
    private boolean fullScreen = false;
    public String homeUrl = Strings.get(134);
    public MenuController menuMain = null;
    public MenuController currentPage = null;
    /**
     * Tab entries, each an Object[] of name, icon and page.
     */
    public Vector historyList = null;
    /**
     * Tab order built by initOrder: each slot holds a tab index.
     */
    public byte[] data = null;
    private static boolean startedUp = false;
    public static Page activeScreen = null;
    public static Vector pendingEvents = new Vector(8);
    private static Vector pendingUrls = new Vector(10);
    private static Vector pendingTitles = new Vector(10);
    private static Vector pendingImages = new Vector(6);
    private static String lastInput = "";
    private String inputText = "";
    private static long lastKeyTime = 0L;
    public Stack backStack = new Stack();
    private static long lastPaintTime = 0L;
    private static boolean repaintPending = false;
    private static byte inputMode = 0;
    public Hashtable attributes = null;
    public Image[] icons = new Image[21];
    int scrollX = 0;
    int scrollY = 0;
    int[] scrollPos = new int[2];
    public static Hashtable dataCache;
    public short frameTime = 0;
    public static long startTime = 0L;
    private boolean destroyed = false;
    public static boolean paused = false;
    public static boolean suspended = false;
    private static Task cacheStore = null;
    public static long idleDeadline = Long.MAX_VALUE;
    public static boolean busy = false;
    private static long lastActionTime;

    public Command2 cmdBack = new Command2(Strings.get(4), (short) -1);
    public Command2 cmdConfirm = new Command2(Strings.get(86), (short) -1);
    public Command2 goButton = new Command2(Strings.get(255), (short) -1);
    public Command2 cmdForward;
    public Command2 cmdReload;
    public Command2 backButton;
    public Command2 bookmarkButton;
    public Command2 cmdOptions;
    public Command2 cmdExit;
    public Command2 cmdSearch;
    public Command2 cmdSelect;
    private Command cmdBack2;
    public Command2 closeButton;
    public Command2 cmdGo;
    public Command2 cmdCopy;
    public Command2 cmdPaste;
    public Command2 cmdMenu;
    public Command backCommand;
    private Command cmdClose2;
    private Command cmdHome;
    private Command cmdSave;
    private Command cmdReload2;
    private Command cmdBookmark;
    private Command checkCommand;
    private Command addCommand;
    public Command cmdAbout;
    public Command clearCommand;
    public Command cmdCancel;
    private Command cancelCommand;
    public Command cmdOk;
    private Command closeCommand;
    private Command helpCommand;
    private Command cmdClose;
    public Command cmdNext;
    public Command cmdPrev;

    private static int[] levelValues = new int[] { 0, 51, 102, 153, 204 };
    /**
     * Brightness percent for each speed level, indexed 0 to 4.
     */
    private static byte[] lightBrightness = new byte[] { 100, 65, 45, 25, 5 };
    private Dispatcher animator = null;
    private int pendingKey = 0;
    private byte pendingState = 0;
    public static int frameCount = 0;
    private char[] charBuffer = new char[3];
    private static byte colorIndex = 0;
    public byte displayMode = 0;
    private int menuScroll = -2;
    private static byte POPUP_SHOWN = 2;
    private static byte POPUP_FADE_IN = 4;
    private static byte POPUP_FADE_OUT = 8;
    private static byte popupState = 0;
    private static Timer timer = null;
    private static int[] colorCache = new int[4];
    private static char[][] charTable = null;
    private int pageIndex = 0;
    public HostFilter contentRenderer = null;
    public static byte fontStyle = 0;
    public static short cursorX = -1;
    public static short baseline = -1;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int pageWidth = 0;
    public static int contentHeight = 0;
    public static int listTop = 0;
    public static byte iconWidth = 0;
    public static int[] rectBuf = { 0, 0 };
    public static int[] menuBounds = { 0, 0 };
    private static int holdTicks = 0;
    public static int[] bottomBand = { 0, 0 };
    public static int contentTop = 0;
    public static int refreshCount = 0;
    public static int count = 0;
    public static int pendingCount = 0;
    private static int holdCount = 0;
    public static int contentWidth = 0;

    public static String deviceModel = "";
    public static String deviceVendor = "";
    public static String firmware = "";
    public static String clientId = "";
    public static String sessionId = "";
    public static String platform = "java";
    public static String platformVersion = PageLoader.platformIds[1];
    public static int profileId = 0;
    public static String proxyUrl = "";
    public static String dataVersionQuery = "?dataver=pb";
    public static String lastUrl = "";
    public static String lastTitle = "";
    public static String lastReferer = "";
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
    private static byte historyLimit = 20;
    private static String startPageCommand;
    private static String startPageSearchCommand;
    private static String nullCommand;

    static {
        startPageCommand = "startpage";
        startPageSearchCommand = "startpage_search";
        nullCommand = "null";
        startPageCommand = new StringBuffer().append("http://command/command=").append(startPageCommand).toString();
        startPageSearchCommand = new StringBuffer().append("http://command/command=").append(startPageSearchCommand).toString();
        nullCommand = new StringBuffer().append("http://command/command=").append(nullCommand).toString();
    }

    public BrowserScreen(MainMidlet midlet) {
        this.midlet = midlet;
        this.display = midlet.display;
        contentRenderer = new HostFilter(this);
    }

    public final void setup() {
        if (Device.useFullScreen()) {
            setFullScreenMode(true);
        }
        setCommandListener(this);
        refresh();
        Device device = Device.getInstance();
        // Touch-capable screens turn off feature 1.
        if (hasPointerEvents()) {
            device.disableFeature(1);
        }
        // MIDP reports two alpha levels when only fully opaque and fully transparent pixels exist.
        // More levels mean blending is available; otherwise feature 3 is turned off.
        if (display.numAlphaLevels() > 2) {
            if (Device.shouldProbeAlpha()) {
                // Draw a tiny image with varying alpha and check whether the pixels differ
                int[] colors = new int[] { 138696038, 474240358, 809784678, 1145328998 };
                Image image = Image.createRGBImage(colors, 2, 2, true);
                int[] pixels = new int[4];
                image.getRGB(pixels, 0, 2, 0, 0, 2, 2);
                // Only the first three pixels are compared; the fourth is read back but never
                // checked. Any mismatch turns off feature 15.
                boolean match = pixels[0] == pixels[1] && pixels[0] == pixels[2];
                if (match == false) {
                    device.disableFeature(15);
                }
            }
        }
        else {
            device.disableFeature(3);
        }
        // Feature 15 is turned off here whatever the probe found, so either test alone is enough
        // to disable it.
        if (Device.supportsTransparency() == false) {
            device.disableFeature(15);
        }
        // Brightness is forced to level 1 only when the midlet prefers its settings copy and the
        // screen is wide.
        if (midlet.preferSettingsCopy == true && Device.isWideScreen()) {
            RecordStorage.brightness = 1;
        }
        updateDeviceState();
        layout();
    }

    public final void init(boolean forceFresh, boolean connected) {
        try {
            // The property lookup and HostFilter.prepare run only while HostFilter is not ready,
            // so a later init call skips this block.
            if (HostFilter.isReady() == false) {
                // Values come first from the application descriptor, then from the bundled /data
                // file for any still missing, then from defaults. channel has no default and can
                // stay null.
                channel = midlet.getAppProperty("m_ch");
                browserType = midlet.getAppProperty("btype");
                browserMode = midlet.getAppProperty("bmode");
                if (channel == null || browserType == null || browserMode == null) {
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
                    } catch (Exception e) {
                    } finally {
                        StringUtil.closeQuietly(is);
                    }
                }
                if (browserType == null) {
                    browserType = defaultBrowserType;
                }
                if (browserMode == null) {
                    browserMode = "WWW";
                }
                HostFilter.prepare();
            }
            historyList = new Vector();
            menuMain = new MenuController(this);
            // Entries added with action 0 act as parents. Each child is added under the entry
            // returned for its parent, so a parent must be added before its children.
            MenuEntry item = menuMain.addItem(Strings.get(0), (byte) 0, null);
            MenuEntry item2 = menuMain.addItem(Strings.get(230), (byte) 0, null);
            MenuEntry item3 = menuMain.addItem(Strings.get(215), (byte) 0, null);
            MenuEntry item4 = menuMain.addItem(Strings.get(216), (byte) 0, null);
            MenuEntry item5 = menuMain.addItem(Strings.get(237), (byte) 0, null);
            MenuEntry item6 = menuMain.addItem(Strings.get(217), (byte) 0, null);
            MenuEntry item7 = menuMain.addItem(Strings.get(3), (byte) 0, null);
            MenuEntry item8 = menuMain.addItem("Network", (byte) 0, null);
            menuMain.addItem("Handler Menu", (byte) 111, item8);
            menuMain.addItem(Strings.get(218), (byte) -127, null);
            menuMain.addItem(Strings.get(1), (byte) 1, item);
            menuMain.addItem(Strings.get(2), (byte) 4, item);
            menuMain.addItem(Strings.get(18), (byte) 2, item);
            menuMain.addItem(Strings.get(220), (byte) 5, item);
            menuMain.addItem(Strings.get(44), (byte) 8, item);
            menuMain.addItem(Strings.get(235), (byte) 13, item3);
            menuMain.addItem(Strings.get(221), (byte) 11, item3);
            menuMain.addItem(Strings.get(222), (byte) 12, item3);
            menuMain.addItem(Strings.get(130), (byte) 14, item3);
            menuMain.addItem(Strings.get(247), (byte) 102, item3);
            menuMain.addItem(Strings.get(233), (byte) 23, item2);
            menuMain.addItem(Strings.get(28), (byte) 28, item2);
            menuMain.addItem(Strings.get(231), (byte) 21, item2);
            menuMain.addItem(Strings.get(232), (byte) 22, item2);
            menuMain.addItem(Strings.get(234), (byte) 24, item2);
            menuMain.addItem(Strings.get(244), (byte) 25, item2);
            menuMain.addItem(Strings.get(236), (byte) 89, item4);
            MenuEntry item7a = menuMain.addItem(Strings.get(251), (byte) 0, item4);
            menuMain.addItem(Strings.get(253), (byte) 31, item7a);
            menuMain.addItem(Strings.get(239), (byte) 34, item4);
            menuMain.addItem(Strings.get(54), (byte) 38, item4);
            menuMain.addItem(Strings.get(240), (byte) 35, item4);
            menuMain.addItem(Strings.get(56), (byte) 33, item4);
            if (Device.isFullVersion()) {
                menuMain.addItem(Strings.get(238), (byte) 45, item5);
            }
            menuMain.addItem(Strings.get(223), (byte) 47, item5);
            menuMain.addItem(Strings.get(241), (byte) 36, item5);
            if (Device.isFullVersion() && Device.isFullVersion()) {
                menuMain.addItem(Strings.get(245), (byte) 61, item5);
            }
            menuMain.addItem(Strings.get(205), (byte) -100, item6);
            MenuEntry ui = menuMain.addItem(Strings.get(291), (byte) 0, item6);
            menuMain.addItem(Strings.get(281), (byte) 6, ui);
            menuMain.addItem(Strings.get(285), (byte) 66, ui);
            if (Device.hasAdvancedSettings()) {
                MenuEntry aptx = menuMain.addItem(Strings.get(275), (byte) 0, item6);
                menuMain.addItem(Strings.get(276), (byte) 75, aptx);
                menuMain.addItem(Strings.get(277), (byte) 76, aptx);
                menuMain.addItem(Strings.get(278), (byte) 77, aptx);
                menuMain.addItem(Strings.get(279), (byte) 78, aptx);
                menuMain.addItem(Strings.get(280), (byte) 79, aptx);
            }
            MenuEntry zoomMenu = menuMain.addItem(Strings.get(186), (byte) 0, item6);
            menuMain.addItem(Strings.get(248), (byte) 56, zoomMenu);
            menuMain.addItem(Strings.get(249), (byte) 57, zoomMenu);
            menuMain.addItem(Strings.get(250), (byte) 58, zoomMenu);
            if (Device.hasUpgradeCheck()) {
                menuMain.addItem(Strings.get(243), (byte) 55, item6);
            }
            menuMain.addItem(Strings.get(298), (byte) 54, item7);
            menuMain.addItem(Strings.get(127), (byte) 39, item7);
            menuMain.addItem(Strings.get(252), (byte) 7, item7);
            menuMain.addItem(Strings.get(254), (byte) 95, item7);

            sendCommand(3);
            // activeScreen is static, so the "ext:waiting" placeholder is built once and reused by
            // later instances.
            if (activeScreen == null) {
                activeScreen = Page.create();
                activeScreen.setType(9);
                activeScreen.setLevel(1);
                activeScreen.setUrl("ext:waiting");
                activeScreen.build();
                activeScreen.measure();
                activeScreen.prepareLayout();
                activeScreen.complete();
            }
            switchView((byte) 1, (byte) 0);
            refresh();

            StringUtil.attach(this, connected);

            cmdForward = new Command2(Strings.get(86), (short) -1);
            cmdReload = new Command2(Strings.get(19), (short) -1);
            backButton = new Command2(Strings.get(86), (short) -1);
            bookmarkButton = new Command2(Strings.get(222), (short) 12);
            cmdOptions = new Command2(Strings.get(259), (short) -1);
            cmdExit = new Command2(Strings.get(22), (short) -1);
            cmdSearch = new Command2(Strings.get(22), (short) -1);
            cmdSelect = new Command2(Strings.get(86), (short) -1);
            cmdBack2 = new Command(Strings.get(22), 4, 1);
            closeButton = new Command2(Strings.get(86), (short) -1);
            cmdGo = new Command2(Strings.get(22), (short) -1);
            cmdCopy = new Command2(Strings.get(22), (short) -1);
            cmdPaste = new Command2(Strings.get(22), (short) -1);
            cmdMenu = new Command2(Strings.get(86), (short) -1);
            backCommand = new Command(Strings.get(22), 4, 1);
            cmdClose2 = new Command(Strings.get(22), 4, 1);
            cmdHome = new Command(Strings.get(220), 4, 1);
            cmdSave = new Command(Strings.get(22), 4, 1);
            cmdReload2 = new Command(Strings.get(22), 4, 1);
            cmdBookmark = new Command(Strings.get(22), 4, 1);
            checkCommand = new Command(Strings.get(22), 4, 1);
            addCommand = new Command(Strings.get(73), 4, 3);
            cmdAbout = new Command(Strings.get(236), 4, 3);
            clearCommand = new Command(Strings.get(260), 4, 3);
            cmdCancel = new Command(Strings.get(261), 4, 3);
            cancelCommand = new Command(Strings.get(261), 3, 1);
            cmdOk = new Command(Strings.get(86), 3, 99);
            closeCommand = new Command(Strings.get(86), 4, 99);
            helpCommand = new Command(Strings.get(222), 2, 1);
            cmdClose = new Command(Strings.get(22), 4, 1);
            cmdNext = new Command(Strings.get(86), 3, 2);
            cmdPrev = new Command(Strings.get(22), 4, 2);

            // && binds tighter than ||. The home page is shown when not forced fresh and the
            // settings table has at least two entries, or when there is no midlet, or when the
            // saved state is -1. Otherwise the saved startup state is restored.
            if (!forceFresh && getSettingsTable().size() >= 2 || midlet == null || midlet.listScreen.savedState == -1) {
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
            // Any failure drops the rest of init without a report, but the finally block still
            // runs.
            return;
        } finally {
            // Runs on success and failure alike; a speed level of 0 starts no task.
            if (Device.supportsLights() && RecordStorage.speedLevel != 0) {
                startTask();
            }
        }
    }

    // Reads the value of a "key:value" line from the bundled data file
    private static String readProperty(String key, byte[] data) {
        // Returns null when data is null or no line starts with the key. Lines may end in CR or
        // CRLF, and only a CR ends a value.
        String result = null;
        if (data != null) {
            int idx = 0;
            int itemStart = 0;
            boolean foundKey = false;
            scan: while (idx < data.length) {
                switch (data[idx++]) {
                case 10:
                    break;
                case 13:
                    if (foundKey) {
                        // The value skips the one byte right after the colon and leaves out the
                        // CR. For "m_ch: abc\r" the space is at 5 and the CR at 9, so idx is 10.
                        // The value then starts at 6 and is 10 - 5 - 2 = 3 bytes long.
                        result = StringUtil.bytesToString(data, itemStart + 1, idx - itemStart - 2);
                        foundKey = false;
                        break scan;
                    }
                    break;
                case ':':
                    // The key is everything from the line start up to this colon, so it must match
                    // exactly. Later colons on a matched line belong to the value, since foundKey
                    // is already set.
                    if (!foundKey && key.equals(StringUtil.bytesToString(data, itemStart, idx - itemStart - 1))) {
                        itemStart = idx;
                        foundKey = true;
                    }
                    continue;
                default:
                    continue;
                }
                // Reached only after a CR or LF, so itemStart marks the start of the next line.
                itemStart = idx;
            }
            if (foundKey && result == null) {
                // A value on a last line with no CR runs to the end of the data, again skipping
                // the byte after the colon.
                result = StringUtil.bytesToString(data, itemStart + 1, idx - itemStart - 1);
            }
        }
        return result;
    }

    /**
     * Pending state and input are reset each time the screen is shown. Failures are ignored, so
     * showing the screen never throws.
     */
    protected final void showNotify() {
        try
        {
            pendingState = 0;
            resetInput();
            refresh();
        }
        catch( Throwable th)
        {
        }
    }

    public final void sizeChanged(int width, int height) {
        // Sizes that are unchanged or not positive are ignored, so a repeated size report causes
        // no relayout.
        if ((width == screenWidth && height == screenHeight) || width <= 0 || height <= 0) {
            return;
        }
        // The layout counter is reset before layout, and event 62 is sent only after the state
        // reset.
        PageLoader.layoutCounter = 0;
        layout();
        resetState();
        processEvent(62);
    }

    /**
     * Does nothing when the midlet or its list screen is missing.
     */
    public final void sendCommand(int action) {
        if (midlet != null) {
            if (midlet.listScreen != null) {
                midlet.listScreen.handleCommand(action);
            }
        }
    }

    public final void setMode(byte mode) {
        if (midlet != null) {
            if (midlet.listScreen != null) {
                midlet.listScreen.mode = mode;
            }
        }
    }

    public final Window openPage(Page page, byte type) {
        return openWindow((byte) 2, page, type);
    }

    public final void initNavigation() {
        try {
            // When two or more tabs already exist, the list is kept as it is. A shorter list is
            // cleared and rebuilt with the two fixed tabs.
            if (historyList == null) {
                historyList = new Vector();
            } else if (historyList.size() >= 2) {
                return;
            }
            else {
                historyList.removeAllElements();
            }
            currentPage = null;
            currentPage = new MenuController(2, -124, this);
            Image img = RecordStorage.getImage(9);
            // Stored as a byte, so icons wider than 119 pixels wrap. A 24-pixel icon gives 32.
            iconWidth = (byte) (img.getWidth() + 8);
            String pageName = "ext:lp:lp_navi";
            Page page1 = Page.create();
            page1.setTabWidth(iconWidth);
            page1.flags |= 4;
            writeNaviMenu(page1);
            // replaceItem and updateFavorites read the name at index 0 and the page at index 2 of
            // each entry.
            Object[] item = { pageName, img, page1 };
            page1.setBounds(iconWidth, screenWidth, contentHeight - iconWidth);
            page1.setContentSize(pageWidth, contentHeight - page1.headerHeight);
            historyList.addElement(item);
            // The menu action for each tab equals its index in historyList.
            currentPage.addItem(Strings.get(215), (byte) (historyList.size() - 1), null);
            img = RecordStorage.getImage(10);
            pageName = "ext:lp:lp_favor";
            Page page2 = Page.create();
            page2.setBounds(iconWidth, screenWidth, contentHeight - iconWidth);
            page2.setContentSize(pageWidth, contentHeight - page2.headerHeight);
            page2.flags |= 4;
            FavorPanel favorPage = new FavorPanel(this, null, 4);
            favorPage.attach(page2);
            page2.setPanel(favorPage);
            Object[] favItem = { pageName, img, page2 };
            historyList.addElement(favItem);
            currentPage.addItem(Strings.get(2), (byte) (historyList.size() - 1), null);
            initOrder();
        } catch (Exception ex) {
        }
    }

    // Places tab indices outward from the middle slot, alternating sides
    public final void initOrder() {
        // With fewer than five tabs the length is padded to five and never equals the tab count,
        // so the table is rebuilt on every call.
        if ((data == null) || (data.length != historyList.size())) {
            int len;
            len = Math.max(historyList.size(), 5);
            data = new byte[len];
            // For length 5, mid is 2, and the loop writes 0..4 into slots 2, 1, 3, 0 and 4, giving
            // {3, 1, 0, 2, 4}. For an even length such as 6 the last value lands in slot 0, so
            // each slot is still filled exactly once.
            int mid = len >> 1;
            for (int i = 0; i < data.length; i++) {
                int delta = (i + 1) >> 1;
                int direction = ((i & 1) == 1) ? -1 : +1;
                data[mid + delta * direction] = (byte) i;
            }
        }
    }

    public final Page createStartPage() {
        Page startPage = Page.createTabbed(2, 4);
        startPage.setType(9);
        startPage.setUrl("ext:startpage");
        // The start page uses the historyList Vector itself as its tabs, so later changes to the
        // list show up in the page.
        startPage.tabs = historyList;
        startPage.flags = 1;
        if (historyList.size() != 0) {
            // Counts a visit to the current tab. A tab whose content is present with a
            // non-negative status is returned as it is. Otherwise, or when there are no tabs,
            // loadFlag asks for a load.
            Page selectedPage = (Page) ((Object[]) startPage.tabs.elementAt(startPage.currentTab))[2];
            selectedPage.visits++;
            if (selectedPage.content != null && selectedPage.status >= 0) {
                return startPage;
            }
        }
        startPage.loadFlag = 1;
        return startPage;
    }

    public final void updateFavorites(boolean mostVisited) {
        int count = historyList.size();
        String targetUrl = "ext:lp:lp_favor";
        for (int i = 0; i < count; i++) {
            Object[] item = (Object[]) historyList.elementAt(i);
            // Entries named lp_favor that hold no page are skipped and the search goes on. The
            // first one with a page ends the loop.
            if (targetUrl.equals((String) item[0])) {
                if (item[2] != null) {
                    Page favorPage = (Page) item[2];
                    if (favorPage.panel != null) {
                        FavorPanel favorStrip = (FavorPanel) favorPage.panel;
                        // The static reload runs before this strip refreshes, and only when
                        // mostVisited is set.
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

    /**
     * Swaps the page of the first tab named key and returns that tab's index. Returns -1 when no
     * tab matches or newPage is null.
     */
    public final int replaceItem(String key, Page newPage) {
        if (newPage == null) {
            return -1;
        }
        int count = historyList.size();
        Object[] target = null;
        int foundAt = -1;
        for (int i = 0; i < count; i++) {
            Object[] temp = (Object[]) historyList.elementAt(i);
            if (key.equals((String) temp[0])) {
                target = temp;
                foundAt = i;
                break;
            }
        }
        // The new page is stored only when the entry already holds a page. The old page is
        // disposed first, and passing the same page changes nothing.
        if (target != null && target[2] != null) {
            if (newPage != (Page) target[2]) {
                ((Page) target[2]).dispose();
                target[2] = null;
                target[2] = newPage;
            }
        }
        return foundAt;
    }

    /**
     * Adds one top-level item per id and skips unknown ids. Id 30 adds action 89; ids 31 and 32
     * both add the same submenu with action 31. Id 61 is added only in the full version.
     */
    public final static void addMenuItems(MenuController menu, int[] ids) {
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
            case 30: {
                menu.addItem(Strings.get(236), (byte) 89, null);
                break;
            }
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
        byte mode = StringUtil.encodingId;
        // -1 means no encoding has been seen yet, so the first value read does not mark the screen
        // dirty; only a later change does.
        if (encoding != mode) {
            if (encoding != -1) {
                dirtyFlag = 1;
            }
            encoding = mode;
        }
        flags = StringUtil.settingsFlags;
        int renderFlags1;
        // Wide with debug gives 1, wide gives 4, narrow with debug gives 2, and narrow gives 0.
        if (Device.isWideScreen()) {
            if (RecordStorage.debugMode == true) {
                renderFlags1 = 1;
            } else {
                renderFlags1 = 4;
            }
        } else {
            if (RecordStorage.debugMode == true) {
                renderFlags1 = 2;
            } else {
                renderFlags1 = 0;
            }
        }
        lastState2 = (byte) renderFlags1;
    }

    public final void startTask() {
        // Does nothing on devices without light control, whatever the caller checked.
        if (Device.supportsLights() == false) {
            return;
        }
        Task task = new Task(9, this);
        task.start();
    }

    /**
     * Applies the same level three times, one second apart, which blocks the calling thread for
     * about two seconds.
     */
    public static void blinkLights() {
        setLights(RecordStorage.speedLevel);
        StringUtil.sleep(1000L);
        setLights(RecordStorage.speedLevel);
        StringUtil.sleep(1000L);
        setLights(RecordStorage.speedLevel);
    }

    public static void setLights(int level) {
        if (Device.supportsLights() == false) {
            return;
        }
        // Levels 0 to 4 map to 100, 65, 45, 25 and 5 percent; any other value is ignored.
        if (level < 0 || level >= lightBrightness.length) {
            return;
        }
        // Catching Throwable also covers linkage errors on devices without the Nokia API. A
        // failure leaves the lights as they were.
        try {
            // Light 0 is the display backlight in the Nokia UI API.
            DeviceControl.setLights(0, lightBrightness[level]);
        } catch (Throwable t) {
        }
    }

    public final void dispatch(Window item) {
        // Errors from opening the window are dropped, and the window is then not opened.
        try {
            currentItem().open(item);
        } catch (Exception ex) {
        }
    }
}
