package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import app.core.MainMidlet;

public final class BrowserScreen extends BaseScreen implements CommandListener
{
    public MainMidlet midlet = null;
    public Display display = null;
    public Vector history2 = new Vector(4);
    public Window currentPage2 = null;
    public int activeIndex = -1;
    public static byte encoding = -1;
    private int popupFont = 0;
    public byte dirtyFlag;
    public static byte lastState2 = 0;
    public static int[] colorTable = null;
    public String caption = Strings.get(134);
    public Vector historyList = null;
    public static Vector recentUrls = new Vector(8);
    private static Vector fieldCommonUrls = new Vector(10);
    private static Vector accessHistory = new Vector(10);
    private static Vector fieldInputHistory = new Vector(6);
    private static long startTime = 0L;
    private static boolean busy2 = false;
    public Hashtable attributes = null;
    int status = 0;
    public static long rangeStart = 0L;
    public static long rangeEnd = Long.MAX_VALUE;
    public Command2 firstCommand = new Command2(Strings.get(86), (short) -1);
    public Command2 secondCommand;
    public Command2 thirdCommand;
    public Command2 fourthCommand;
    public Command2 fifthCommand;
    public Command2 sixthCommand;
    public Command2 seventhCommand;
    public Command2 eighthCommand;
    public Command2 ninthCommand;
    private Command hiddenCommand;
    public Command2 tenthCommand;
    public Command2 eleventhCommand;
    public Command2 twelfthCommand;
    public Command2 thirteenthCommand;
    public Command2 fourteenthCommand;
    public Command screenCommand;
    private char[] charBuffer = new char[3];
    private static byte colorIndex = 0;
    public byte displayMode = 0;
    private int menuScroll = -2;
    /**
     * These are the popup states. 0 means no popup, and only one state is held at a time.
     */
    private static byte POPUP_SHOWN = 2;
    private static byte POPUP_FADE_IN = 4;
    private static byte POPUP_FADE_OUT = 8;
    private static byte popupState = 0;
    private static Timer popupTimer = null;
    // x, y, width and height of the text popup
    private static int[] popupBounds = new int[4];
    private static char[][] popupLines = null;
    private int popupOffset = 0;
    public HostFilter contentRenderer = null;
    public static int screenWidth = 0;
    public static int viewHeight = 0;
    public static int[] menuBounds = {0, 0};
    private static int tabBarHeight = 0;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int storedVersion = 0;
    public static String imei = "";
    /**
     * This is the upper bound on recentUrls.
     */
    private static byte maxDepth = 20;

    /**
     * Adds the page, or the URL s when the page has no URL, to recentUrls. Empty URLs, "t:" URLs,
     * reserved URLs and command URLs are not recorded. The title falls back to the URL when
     * getTitle throws or returns empty.
     */
    public static void addRecentItem(final Page page, final String s) {
        String url;
        if (page != null && page.url != null) {
            url = page.url;
        }
        else {
            url = s;
        }
        if (StringUtil.isEmpty(url)) {
            return;
        }
        if (url.startsWith("t:") || UrlUtil.isReservedUrl(url) || url.startsWith("http://command/command=")) {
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
        menuEntry.kind = (byte)((int[])page.info[9])[0];
        // The loop walks backwards so that removeElementAt does not shift entries it has yet to
        // visit. Removing earlier copies moves a revisited URL to the end.
        for (int i = BrowserScreen.recentUrls.size() - 1; i >= 0; --i) {
            final MenuEntry menuEntry2 = (MenuEntry)BrowserScreen.recentUrls.elementAt(i);
            if (menuEntry2 != null && menuEntry2.url != null && menuEntry2.url.equals(menuEntry.url)) {
                BrowserScreen.recentUrls.removeElementAt(i);
            }
        }
        // The list never grows past maxDepth. When it is full, the oldest entry at index 0 is
        // dropped.
        if (BrowserScreen.recentUrls.size() < BrowserScreen.maxDepth) {
            BrowserScreen.recentUrls.addElement(menuEntry);
        }
        else {
            BrowserScreen.recentUrls.removeElementAt(0);
            BrowserScreen.recentUrls.addElement(menuEntry);
        }
    }
    
    /**
     * Restores the settings record. Fields are read in the exact order and type they were written,
     * with no tags, so inserting, removing or reordering a read shifts every later field. When the
     * record is missing nothing changes. Any exception ends the load quietly, and the fields
     * already read stay applied.
     */
    public final void loadState() {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            final byte[] load;
            if ((load = RecordStorage.loadSlotD()) != null) {
                byteArrayInputStream = new ByteArrayInputStream(load);
                BrowserScreen.storedVersion = (dataInputStream = new DataInputStream(byteArrayInputStream)).readInt();
                RecordStorage.lastSaveTime = dataInputStream.readLong();
                RecordStorage.ONE_DAY_MILLIS = dataInputStream.readLong();
                FileBrowser.savedPath = dataInputStream.readUTF();
                DownloadScreen.pathSeparator = dataInputStream.readUTF();
                // The count comes from the record itself. A count larger than enabledSlots.length
                // throws, which ends the load with every later field left unread.
                final byte slotCount = dataInputStream.readByte();
                for (int i = 0; i < slotCount; ++i) {
                    RecordStorage.enabledSlots[i] = dataInputStream.readBoolean();
                }
                BrowserScreen.recentUrls.removeAllElements();
                // readByte is signed, so a stored count above 127 comes back negative and the loop
                // reads no entries.
                final byte recentCount = dataInputStream.readByte();
                for (int i = 0; i < recentCount; ++i) {
                    final MenuEntry menuEntry = new MenuEntry();
                    menuEntry.kind = dataInputStream.readByte();
                    menuEntry.title = dataInputStream.readUTF();
                    menuEntry.url = dataInputStream.readUTF();
                    BrowserScreen.recentUrls.addElement(menuEntry);
                }
                BrowserScreen.fieldInputHistory.removeAllElements();
                final byte inputCount = dataInputStream.readByte();
                for (int i = 0; i < inputCount; ++i) {
                    BrowserScreen.fieldInputHistory.addElement(dataInputStream.readUTF());
                }
                // PageLoader and the renderer each consume their own section of the stream here,
                // so this position is fixed by the writer's layout.
                PageLoader.readState(dataInputStream);
                this.contentRenderer.readState(dataInputStream);
                HostFilter.lastHost = dataInputStream.readUTF();
                imei = dataInputStream.readUTF();
                final int int1;
                // This is a length prefix for a blob. Zero or a negative value means no blob was
                // stored, and PageFactory.restore is skipped.
                if ((int1 = dataInputStream.readInt()) > 0) {
                    final byte[] array2 = new byte[int1];
                    dataInputStream.read(array2);
                    PageFactory.restore(array2);
                }
                this.getSettings().mode = dataInputStream.readByte();
                this.getSettings().currentUrl = dataInputStream.readUTF();
                HostFilter.pageVersion = dataInputStream.readInt();
            }
        }
        catch (Exception ex) {}
        finally {
            StringUtil.closeQuietly((InputStream)dataInputStream);
            StringUtil.closeQuietly(byteArrayInputStream);
        }
    }
    
    /**
     * The record layout is a byte count and then UTF strings for fieldCommonUrls, followed by the
     * same for accessHistory. loadLists reads it in that order. writeByte keeps only the low 8
     * bits, so each list must stay at 127 entries or fewer to read back correctly. Errors are
     * swallowed and nothing is saved.
     */
    private static void saveLists(final boolean b) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            final int size = BrowserScreen.fieldCommonUrls.size();
            dataOutputStream.writeByte(size);
            for (int i = 0; i < size; ++i) {
                dataOutputStream.writeUTF((String)BrowserScreen.fieldCommonUrls.elementAt(i));
            }
            final int size2 = BrowserScreen.accessHistory.size();
            dataOutputStream.writeByte(size2);
            for (int i = 0; i < size2; ++i) {
                dataOutputStream.writeUTF((String)BrowserScreen.accessHistory.elementAt(i));
            }
            RecordStorage.saveSlotF(byteArrayOutputStream.toByteArray(), b);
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
            final byte[] load;
            if ((load = RecordStorage.loadSlotF()) != null) {
                byteArrayInputStream = new ByteArrayInputStream(load);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                BrowserScreen.fieldCommonUrls.removeAllElements();
                final byte commonCount = dataInputStream.readByte();
                for (int i = 0; i < commonCount; ++i) {
                    BrowserScreen.fieldCommonUrls.addElement(dataInputStream.readUTF());
                }
                // If a read fails partway through, each list keeps the entries read so far.
                final byte historyCount = dataInputStream.readByte();
                BrowserScreen.accessHistory.removeAllElements();
                for (int i = 0; i < historyCount; ++i) {
                    BrowserScreen.accessHistory.addElement(dataInputStream.readUTF());
                }
            }
        }
        catch (Exception ex) {}
        finally {
            StringUtil.closeQuietly((InputStream)dataInputStream);
            StringUtil.closeQuietly(byteArrayInputStream);
        }
    }
    
    /**
     * The app quits only when platformRequest returns true, meaning the request waits for the app
     * to exit, and a network is present.
     */
    public final void openUrl2(final String s) {
        if (this.platformRequestStatus(s) == 1 && Device.hasNetwork()) {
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
        StringUtil.showIn(this.display, s, (displayable != null) ? displayable : this.display.getCurrent());
    }
    
    public final void showMessage(final String s) {
        this.showText(s, null);
    }
    
    /**
     * The message is skipped while the popup is in any state other than 0, including fading.
     */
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
     * before the flag is cleared. Each historyList element is an Object[] with the Page at index
     * 2. The start page opens in every case.
     */
    public final void resumeStartPage() {
        final Window window;
        if ((window = this.currentItem()) != null && window.isModal()) {
            window.close();
        }
        if (this.dirtyFlag == 1) {
            for (int i = 0; i < this.historyList.size(); ++i) {
                final String url;
                if ("ext:lp:lp_navi".equals(url = ((Page)((Object[])this.historyList.elementAt(i))[2]).url)) {
                    this.loadPage(url);
                    break;
                }
            }
            this.dirtyFlag = 0;
        }
        this.openUrlWithMode("ext:startpage", 0);
    }
    
    public final boolean isActionAllowed(final int n) {
        // An action is allowed at once when input is not blocked. Otherwise the staged cleanup is
        // tried.
        return !Device.input().isBlocked(n) || this.runPendingTasks(n);
    }
    
    // Frees resources step by step until the action is no longer blocked
    private boolean runPendingTasks(final int n) {
        boolean b = false;
        final long currentTimeMillis = System.currentTimeMillis();
        // After a full pass that failed, further attempts are refused for 8000 ms, so the cleanup
        // does not rerun on every key press.
        if (BrowserScreen.busy2 && currentTimeMillis - BrowserScreen.startTime < 8000L) {
            return false;
        }
        BrowserScreen.busy2 = false;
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
                    this.pruneImageCache(2, (Page) null);
                    PageLoader.cancelAll();
                    Device.flush();
                    break;
                }
                case 1: {
                    final int n2 = i;
                    boolean b2 = false;
                    final int size = this.history2.size();
                    // Row 0 holds the window indices and row 1 holds their entry counts. Row 0 of
                    // the sorted result gives the order in which windows are visited.
                    final int[][] array = new int[2][size];
                    for (int j = 0; j < size; j++) {
                        final Window window = (Window) this.history2.elementAt(j);
                        array[0][j] = j;
                        array[1][j] = window.entries.size();
                    }
                    final int[] order = StringUtil.sortRows(array)[0];
                    Window window2;
                    // The loop skips null windows and currentPage2, and stops at the first window
                    // whose scanFrom returns true.
                    for (int l = 0; l < order.length && ((window2 = (Window) this.history2.elementAt(order[l])) == null
                            || window2.equals(this.currentPage2) || !(b2 = window2.scanFrom(n, n2))); ++l) {}
                    b = b2;
                    break;
                }
                case 2: {
                    this.resetState();
                    Page.attributes.clear();
                    Device.flush();
                    break;
                }
                default: {
                    break;
                }
            }
            if (b || (b = !Device.input().isBlocked(n))) {
                return b;
            }
            if (i == 3) {
                break;
            }
            i++;
        }
        // The loop reaches this point only when all four stages left the action blocked.
        BrowserScreen.busy2 = true;
        BrowserScreen.startTime = System.currentTimeMillis();
        return b;
    }
    
    public final boolean isBackAllowed() {
        return this.isActionAllowed(131072);
    }
    
    /**
     * The buffer is shared and rewritten on every call. With length 3, colorIndex cycles 1, 2, 0,
     * which gives "..", "..." and ".".
     */
    public final char[] nextLoadingDots() {
        BrowserScreen.colorIndex = (byte)(++BrowserScreen.colorIndex % this.charBuffer.length);
        for (int i = 0; i < this.charBuffer.length; ++i) {
            if (i > BrowserScreen.colorIndex) {
                this.charBuffer[i] = ' ';
            }
            else {
                this.charBuffer[i] = '.';
            }
        }
        return this.charBuffer;
    }
    
    public static final boolean hasFreeMemory(final int n) {
        // Passing -1 selects the default threshold of 2048. The method returns true when free
        // memory is at or below the threshold.
        return Device.input().freeMemory() <= ((n == -1) ? 2048 : n);
    }
    
    /**
     * Keys are ignored while an overlay is in state 1, or when fewer than two windows exist.
     * keyMask is a one-element array so the caller sees the flags cleared here.
     */
    private void handleKey(final int n, final int[] keyMask) {
        final Window window;
        if ((window = this.currentItem()).overlay != null && window.overlay.state == 1) {
            return;
        }
        if (this.history2.size() < 2) {
            return;
        }
        switch (this.displayMode) {
            case 0: {
                switch (n) {
                    case 1:
                    case 50: {
                        if (StringUtil.hasFlag(keyMask[0], 2)) {
                            keyMask[0] = StringUtil.clearFlag(keyMask[0], 4);
                            keyMask[0] = StringUtil.setFlag(keyMask[0], 2);
                            this.setMode((byte)8, false);
                            applyMask(4);
                            break;
                        }
                        keyMask[0] = StringUtil.clearFlag(keyMask[0], 1);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (n) {
                    case -8: {
                        break;
                    }
                    case 50:
                    case 1: {
                        keyMask[0] = StringUtil.clearFlag(keyMask[0], 4);
                        if (this.keyMask != 0) {
                            applyMask(4);
                            break;
                        }
                        break;
                    }
                    case 52:
                    case 2: {
                        this.moveSelection((byte)(-1));
                        keyMask[0] = StringUtil.clearFlag(keyMask[0], 4);
                        applyMask(62);
                        break;
                    }
                    case 51:
                    case 54:
                    case 5: {
                        this.moveSelection((byte)1);
                        keyMask[0] = StringUtil.clearFlag(keyMask[0], 4);
                        this.keyMask |= 0x3E;
                        break;
                    }
                    case 56:
                    case 6: {
                        keyMask[0] = StringUtil.clearFlag(keyMask[0], 2);
                        this.setMode((byte)16, false);
                        applyMask(4);
                        break;
                    }
                    case 49:
                    case 8:
                    case 53: {
                        // opens the tab menu centred below the active tab
                        final int size;
                        // With exactly two tabs, the width minus the 2-pixel border is split in
                        // half. Otherwise each tab gets (w-2)/(size+0.3). For example, with w=240
                        // and 3 tabs: 2380/33 = 72. With activeIndex 1, x = 73, n2 = 238-144 = 94,
                        // and the menu x is 73+47 = 120.
                        final int tabWidth = ((size = this.history2.size()) == 2) ? ((BrowserScreen.screenWidth - 2) / 2) : (10 * (BrowserScreen.screenWidth - 2) / (size * 10 + 3));
                        final int x = 1 + this.activeIndex * tabWidth;
                        final int n2 = BrowserScreen.screenWidth - 2 - tabWidth * (size - 1);
                        final int n3 = x + (n2 > 0 ? (n2 >> 1) : 0);
                        final int n4 = BrowserScreen.tabBarHeight / 2;
                        final MenuController menuController;
                        addMenuItems(menuController = new MenuController(2, 1, this), new int[] { 24, 25 });
                        window.setOverlayAt(menuController, n3, n4);
                        keyMask[0] = StringUtil.clearFlag(keyMask[0], 4);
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
                // when the current item is currentPage2.
                if (n != 51 && n != -1002 && n != -1004 && n != -1007 && n != -1017 && n != -8
                        && (!this.currentItem().equals(this.currentPage2) || n != -7)) {
                    this.setMode((byte)0, false);
                    applyMask(4);
                }
                break;
            }
            case 8: {
                if (n != 1 && n != 50) {
                    break;
                }
                if (this.keyMask != 0) {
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
        this.refreshDisplay();
    }
    
    public final void handleFireKey() {
        if (this.history2.size() < 2) {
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
     * This does nothing with fewer than two windows. When lastState2 is 1 or 2, modes 8 and 16
     * collapse to 2 and 0 and the scroll is 0. Mode 2 is entered only from 8, and mode 8 only from
     * 0.
     */
    private void setMode(final byte b, final boolean b2) {
        if (this.history2.size() < 2) {
            return;
        }
        final boolean b3 = BrowserScreen.lastState2 == 2 || BrowserScreen.lastState2 == 1;
        switch (b) {
            case 0: {
                this.menuScroll = (b3 ? 0 : (BrowserScreen.menuBounds[1] - BrowserScreen.menuBounds[0] - 7));
                this.displayMode = 0;
                break;
            }
            case 2: {
                if (this.displayMode == 8) {
                    this.menuScroll = (b3 ? 0 : 1);
                    this.displayMode = 2;
                    break;
                }
                break;
            }
            case 4: {
                this.menuScroll = (b3 ? 0 : 1);
                this.displayMode = 4;
                break;
            }
            case 8: {
                if (this.displayMode == 0) {
                    this.displayMode = (byte)(b3 ? 2 : 8);
                    this.menuScroll = (b3 ? 0 : (BrowserScreen.menuBounds[1] - BrowserScreen.menuBounds[0] - 5));
                    break;
                }
                break;
            }
            case 16: {
                this.displayMode = (byte)(b3 ? 0 : 16);
                break;
            }
            default: {
                break;
            }
        }
        if (b2) {
            this.repaint();
        }
    }
    
    /**
     * array is a palette read at offsets 8 to 11 from n5. b2 moves the two bottom lines down one
     * pixel. When b is set, the title is clipped to the tab and cut short with "...".
     */
    private static void drawTab(final Graphics2 graphics2, final int n, final int n2, final String s, final int n3, final int n4, final int[] array, final boolean b, final boolean b2, final int n5) {
        graphics2.setColor(array[n5 + 10]);
        graphics2.fillRect(n, n2, n3 - 1, n4 - 2, 0, false);
        graphics2.drawFrame(array, n + 1, n2 + 1, n3 - 3, n4 - 5, false, n5, 8);
        final int n6 = n2 + n4 - 7;
        final int n7 = b2 ? (n6 + 1) : n6;
        graphics2.graphics.setColor(array[n5 + 8]);
        graphics2.graphics.drawLine(n + 1, n7 - 1, n + 1 + n3 - 4, n7 - 1);
        graphics2.graphics.setColor(array[n5 + 9]);
        graphics2.graphics.drawLine(n + 1, n7, n + 1 + n3 - 4, n7);
        if (b) {
            graphics2.pushClip();
            graphics2.graphics.setClip(n + 1, 0, n3 - 3, BrowserScreen.menuBounds[1] - BrowserScreen.menuBounds[0]);
            graphics2.graphics.setColor(array[n5 + 11]);
            graphics2.graphics.setFont(StringUtil.fontFor(BrowserScreen.encoding));
            graphics2.drawText(s, n + 2, n2 - 2, n3 - 4, n4 - 1, 2, "...", false, 1);
            graphics2.popClip();
        }
    }
    
    public final void setTextPopup(final String s) {
        if (s == null) {
            return;
        }
        final String s2 = s;
        if (BrowserScreen.popupLines != null) {
            BrowserScreen.popupLines = null;
        }
        BrowserScreen.popupBounds[1] = 0;
        BrowserScreen.popupBounds[2] = StringUtil.textWidth(this.popupFont, s2) + 5;
        final int maxWidth = BrowserScreen.screenWidth - 30;
        if (BrowserScreen.popupBounds[2] > maxWidth) {
            BrowserScreen.popupBounds[2] = maxWidth;
        }
        // The text wraps 4 pixels inside the popup width, leaving 2 pixels on each side, which
        // matches the x+2 used when drawing.
        BrowserScreen.popupLines = StringUtil.wrap(s2, BrowserScreen.popupBounds[2] - 4, null, this.popupFont);
        // The popup is right-aligned with a 15-pixel margin, but never placed left of x=15. For
        // example, with screenWidth 240 and text width 100: width 105 and x = 240-105-15 = 120.
        BrowserScreen.popupBounds[0] = BrowserScreen.screenWidth - BrowserScreen.popupBounds[2] - 15;
        if (BrowserScreen.popupBounds[0] < 15) {
            BrowserScreen.popupBounds[0] = 15;
        }
        BrowserScreen.popupBounds[3] = StringUtil.lineHeight(this.popupFont) * BrowserScreen.popupLines.length + 4;
        // The popup starts half its height above the top. Fade frames draw at this offset, and the
        // shown state draws at y=0.
        this.popupOffset = -(BrowserScreen.popupBounds[3] / 2);
        this.cancelPopupTimer();
        if (BrowserScreen.popupState != 0) {
            BrowserScreen.popupState = 0;
            this.repaint();
        }
        BrowserScreen.popupState = BrowserScreen.POPUP_FADE_IN;
        // cancelPopupTimer clears the field because a cancelled java.util.Timer cannot schedule
        // again, so a fresh Timer is made here.
        if (BrowserScreen.popupTimer == null) {
            BrowserScreen.popupTimer = new Timer();
        }
        this.repaint();
    }
    
    /**
     * This acts only while a timer is pending. It cancels the timer and starts the fade-out.
     */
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
    private void paintPopup(final Graphics2 obj) {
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
            obj.flush();
            obj.pushClip();
            final int[] palette = RecordStorage.palette;
            obj.graphics.setClip(BrowserScreen.popupBounds[0], BrowserScreen.popupBounds[1], BrowserScreen.popupBounds[2], BrowserScreen.popupBounds[3] + 5);
            final int top = y;
            obj.drawFrame(palette, x, y, BrowserScreen.popupBounds[2], BrowserScreen.popupBounds[3], false, 190, 3);
            obj.setColor(palette[194]);
            obj.graphics.drawLine(x + 1, y + BrowserScreen.popupBounds[3], x + BrowserScreen.popupBounds[2] - 2, y + BrowserScreen.popupBounds[3]);
            obj.graphics.setColor(palette[195]);
            obj.setStyle(this.popupFont);
            final int lineHeight = StringUtil.lineHeight(this.popupFont);
            if (BrowserScreen.popupLines.length > 1) {
                for (int i = 0; i < BrowserScreen.popupLines.length; ++i) {
                    obj.drawAlignedText(new String(BrowserScreen.popupLines[i]), x + 2, y, BrowserScreen.popupBounds[2] - 4, lineHeight + 2, 1, 2, false, 1);
                    y += lineHeight + 2;
                }
            }
            else {
                obj.drawAlignedText(new String(BrowserScreen.popupLines[0]), x + 2, y, BrowserScreen.popupBounds[2] - 4, lineHeight + 2, 2, 2, false, 1);
            }
            MainMidlet.mainScreen.drawPopupBox(obj, x, top, BrowserScreen.popupBounds[2], BrowserScreen.popupBounds[3] + 1, false);
            obj.flushAll();
            obj.popClip();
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
            // Each paint in the shown state schedules another PopupTask 4000 ms later.
            if (state == BrowserScreen.POPUP_SHOWN && BrowserScreen.popupTimer != null) {
                BrowserScreen.popupTimer.schedule(new PopupTask(1, this), 4000L);
            }
        }
    }
    
    /**
     * The fade-out starts from any state. paintPopup cancels the timer when the fade-out ends.
     */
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
    
    /**
     * The renderer is created on first use, and the same instance is returned after that.
     */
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
