/*
 * Runs one browser window: a history of Page entries with a current index, the soft key commands,
 * an optional main menu, context overlay and modal popup, and the painting of the window's title
 * bar, tab bar, page area, scroll bars and soft key bar. Touch input flows through onPress, onDrag
 * and onRelease. Key input flows through onKey, then handleTabBarKey, a host or processKey, and
 * finally handleCommand and handleWindowCommand. At each step an open popup, overlay or menu is
 * tried before the page. Painting relies on BrowserScreen's shared imageBuffers caches and static
 * layout values, and the toolbar item list is static and shared by every window. Memory is
 * reclaimed through scanEntries, which suspends, unloads or deletes history pages, and destroy
 * releases everything and sets app to null.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
* 窗口处理类
*/
public final class Window {
    /**
     * Owning browser screen. destroy sets it to null; refreshRepaint, serviceRepaints and
     * requestRedraw check for that before using it.
     */
    private BrowserScreen app = null;
    /**
     * Main menu: browser.menuMain for windows built with type 0, or the host's menu after setHost.
     * currentMenu returns it only when the active page has no host of its own.
     */
    public MenuController menu = null;
    /**
     * Set by the parent's setChild; destroy clears it when the parent still records a child.
     */
    public Window parent = null;
    /**
     * Linked by setChild. topChild follows the chain downward, and destroy destroys the child,
     * which destroys its own, so a whole chain goes at once.
     */
    private Window child = null;
    /**
     * The window's own soft key commands, written only by updateKeys. They are the ones shown when
     * the active page has no host or a load is running; otherwise the page host's preview commands
     * are shown.
     */
    private Command2 leftCommand = null;
    private Command2 rightCommand = null;
    /**
     * Context or tab menu opened by showOverlay. While its openState is 1 it is tried before the
     * main menu for touches, and after the main menu for keys.
     */
    public MenuController overlay = null;
    /**
     * History of Page objects, newest last. appendPage deletes entries after currentIndex before
     * adding, so stepping back and then opening a page discards the forward history.
     */
    public Vector entries;
    /**
     * Small keyed page cache for putPage and takePage; clearPages disposes whatever is still in
     * it.
     */
    private Hashtable pages = new Hashtable();
    /**
     * Index of the current history entry, -1 until the first appendPage. scanEntries clamps it
     * back into range after deleting pages.
     */
    public int currentIndex = -1;
    /**
     * Within this class only destroy clears pendingTask; it is set and read elsewhere.
     */
    public PageLoader pendingTask = null;
    /**
     * Loader of the current load. It is finished with finish(true) when a different task replaces
     * it, when the state changes to 0, and in destroy.
     */
    public PageLoader activeTask = null;
    /**
     * isModal is true for states 1 and 3, isLoading only for 1; destroy sets 2. changeState picks
     * the soft keys for each state.
     */
    public byte state = 0;
    /**
     * Type passed to the constructor. It decides the initial soft keys and, when positive, marks
     * the window busy through isBusy and hasPositiveType.
     */
    private byte windowType = 0;
    /**
     * Caption of the progress bar in the soft key bar; changeState to 0 or 3 clears it.
     */
    public String title = null;
    /**
     * progress divided by progressMax fills the progress bar. setProgress uses a maximum of 100,
     * and changeState(1) resets to 0 of 1, an empty bar.
     */
    public int progress = 0;
    private int progressMax = 1;
    /**
     * Optional canvas that takes keys and commands before the page host and before the window
     * itself, outside popup mode.
     */
    public BaseCanvas host = null;
    /**
     * Data attached by callers; destroy only drops the references to userData and payload.
     */
    public Object userData = null;
    public byte[] payload = null;
    /**
     * Offscreen image for the slide animation: either imageBuffers[16] or an image of screen width
     * and content height allocated by drawSlide. resetSlide and scanFrom drop the reference.
     */
    private Image snapshot = null;
    /**
     * slideOffset is how far the slide has moved toward contentHeight, slideTotal sums the strip
     * heights painted while sliding with direction 2, and slideDirection is 2 or -2 while a slide
     * runs and 0 otherwise.
     */
    private short slideOffset = 0;
    private short slideTotal = 0;
    private byte slideDirection = 0;
    /**
     * Set when a release was consumed by the main menu or the overlay; onPress clears both. While
     * either is true, onRelease skips its tap handling.
     */
    private boolean menuTookRelease = false;
    private boolean overlayTookRelease = false;
    /**
     * True after a press inside the page content or the popup. onDrag scrolls only while it is
     * set, onRelease clears it, and drawPage jumps straight to the target scroll while it is set.
     */
    private boolean touchScrolling = false;
    /**
     * Press origin of the current gesture. onDrag measures swipe distance from it and onRelease
     * tests for a tap against it.
     */
    public int pressX = 0;
    public int pressY = 0;
    /**
     * Previous pointer position. onDrag scrolls by the difference to it, and its 8-pixel start
     * threshold is measured from it.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * 0 from onPress; 1 once a horizontal swipe has fired a history key, after which the same drag
     * no longer scrolls and its release is not treated as a tap.
     */
    private byte dragMode;
    /**
     * Becomes true once the pointer goes more than 20 pixels from the press point in either axis;
     * onPress and onRelease clear it.
     */
    private boolean movedFar = false;
    /**
     * Callback replayed by the popup's left key through app.handleCommand; -1, -1 and null when
     * none is stored.
     */
    private byte pendingAction = -1;
    private byte pendingArg = -1;
    private Object pendingData = null;
    /**
     * Callback replayed by the popup's right key; cleared together with the left one whenever the
     * popup closes.
     */
    private byte pendingRightAction = -1;
    private byte pendingRightArg = -1;
    private Object pendingRightData = null;
    /**
     * 1 while the modal popup page in popupPage is shown.
     */
    public byte mode = 0;
    /**
     * Page shown in the modal popup; showPopup disposes the previous one before replacing it.
     */
    public Page popupPage = null;
    /**
     * Soft key commands used while mode is 1, chosen by showPopup and cleared when a popup command
     * is handled.
     */
    private Command2 popupLeft = null;
    private Command2 popupRight = null;
    public static Object LOCK = new Object();
    private static Vector toolbarItems = new Vector(3);
    /**
     * Page the shared toolbar was last built for, so adjustForEntry can skip rebuilding when the
     * page has not changed.
     */
    private static Page toolbarPage = null;
    /**
     * What the finger is over: a toolbar item array or a soft key Command2. Drawing compares it by
     * identity to decide what to highlight; press, drag and release each reset it first.
     */
    private Object hoveredItem = null;
    /**
     * Horizontal padding of toolbar items and soft key highlights. drawSoftKeys resets it to 7 on
     * every paint and may shrink it so the items fit.
     */
    private int itemPadding = 7;
    /**
     * Phase of the loading spinner, advanced once per drawTitle call while the window is modal.
     */
    private int animTick = 0;
    /**
     * 1 while the progress bar replaces the middle of the soft key bar, as tested by isTopOpen;
     * changeState to 0 or 3 resets it to 0.
     */
    public int kind = 0;
    /**
     * Field layout passed to LayoutNode.readField to read a record's index into page.records.
     */
    public static final byte[] SCHEMA_RECORD_INDEX = {2};

    /**
     * Builds an empty shell with no app and with entries left null, so methods that touch entries
     * or app must not be called on it.
     */
    public Window() {
    }

    /**
     * Same as a window of type 0: the main menu, the menu key on the left and an automatically
     * chosen right key.
     */
    public Window(BrowserScreen browser) {
        this(browser, (byte) 0);
    }

    /**
     * The type is stored as windowType. Any positive type marks the window busy, which blocks paging
     * keys, several shortcuts and the toolbar, and caps history at 3 pages.
     */
    public Window(BrowserScreen browser, byte type) {
        this.app = browser;
        windowType = type;
        entries = new Vector();
        // Type 0 takes the browser's main menu and sets only a left key, so updateKeys picks the
        // right one. Types 1 and 9 pair a left command with the close key, and any other type sets
        // no keys. entries is still empty here, so setKeys finds no active page and stores the
        // keys on the window itself.
        switch (type) {
            case 0:
                menu = browser.menuMain;
                setKeys(browser.cmdOpenMenu, null);
                return;
            case 1:
                setKeys(browser.cmdOpenMenu, browser.cmdCloseWindow);
                return;
            case 9:
                setKeys(browser.cmdGo, browser.cmdCloseWindow);
                break;
            default:
                break;
        }
    }

    /**
     * Stores a page under key. When two or more pages are already cached they are all disposed
     * first, so after any put the table holds at most two pages. Putting an existing key replaces
     * the old mapping.
     */
    public final void putPage(Page page, String key) {
        if (pages.size() > 1) {
            clearPages();
        }
        pages.put(key, page);
    }

    /**
     * Returns the page stored under key and removes it, handing it to the caller so clearPages
     * will not dispose it later. An empty or unknown key gives null.
     */
    public final Page takePage(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }
        Page page;
        if ((page = (Page) pages.get(key)) != null) {
            pages.remove(key);
        }
        return page;
    }

    /**
     * Also takes the host's menu as the window menu, so host must not be null.
     */
    public final void setHost(BaseCanvas host) {
        this.host = host;
        menu = this.host.menu;
    }

    public final void setMenu(MenuController menu) {
        this.menu = menu;
    }

    /**
     * A page that has its own host brings its own menu, which then wins over the window menu. With
     * no active page the window menu is returned.
     */
    public final MenuController currentMenu() {
        Page page;
        if ((page = activeEntry()) != null && page.hasHost()) {
            return page.host.menu;
        }
        return menu;
    }

    /**
     * While the popup is shown its own keys replace the normal ones; rightSoftKey follows the same
     * rule.
     */
    public final Command2 leftSoftKey() {
        if (mode != 1) {
            return defaultLeftKey();
        }
        return popupLeft;
    }

    public final Command2 rightSoftKey() {
        if (mode != 1) {
            return defaultRightKey();
        }
        return popupRight;
    }

    /**
     * Requires an active entry. A page host's preview command is used only while no load is
     * running, so during a load the window's own leftCommand shows, which changeState(1) set to
     * the menu key.
     */
    public final Command2 defaultLeftKey() {
        Page page;
        if ((page = activeEntry()).hasHost() && !isLoading()) {
            return page.host.previewLeft;
        }
        return leftCommand;
    }

    public final Command2 defaultRightKey() {
        Page page;
        if ((page = activeEntry()).hasHost() && !isLoading()) {
            return page.host.previewRight;
        }
        return rightCommand;
    }

    /**
     * Returns the deepest window down the child chain, or null without a child. With A linked to B
     * and B to C, A.topChild() returns C.
     */
    public final Window topChild() {
        if (child != null) {
            Window top;
            if ((top = child.topChild()) == null) {
                return child;
            }
            return top;
        }
        return null;
    }

    public final boolean hasParent() {
        return parent != null;
    }

    /**
     * Links window as the child and this as its parent. A null window does nothing, and linking a
     * window to itself raises an exception that is rethrown unchecked through sneakyThrow. A
     * previous child is simply replaced.
     */
    public final void setChild(Window window) {
        try {
            if (window != null) {
                if (window == this) {
                    throw new Exception("error handle for setting sub win");
                }
                this.child = window;
                window.parent = this;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Shows percent out of 100 with the given caption; drawSoftKeys draws the bar while kind is 1.
     */
    public final void setProgress(String title, int percent) {
        progress = percent;
        progressMax = 100;
        this.title = title;
    }

    /**
     * Moving to the current state returns at once, so repeated calls never finish the active task
     * twice.
     */
    public final void changeState(int newState) {
        if (state == newState) {
            return;
        }
        state = (byte) newState;
        switch (newState) {
            // States 0 and 3 restore the menu key with no right key. When a menu or overlay is
            // open the keys are parked in it by applyCommands instead of being set directly.
            case 0:
            case 3:
                if (!applyCommands(app.cmdOpenMenu, null)) {
                    setKeys(app.cmdOpenMenu, null);
                }
                kind = 0;
                title = null;
                break;
            // Loading shows the back command on the right and an empty progress bar.
            case 1:
                setKeys(app.cmdOpenMenu, app.backCommand);
                progress = 0;
                progressMax = 1;
                break;
            default:
                break;
        }
        // Only a return to state 0 cancels the running load; state 3 keeps it going.
        if (activeTask != null && newState == 0) {
            activeTask.finish(true);
            activeTask = null;
        }
    }

    /**
     * Forgets the active page's saved scroll so restoreScroll will not move it later, then returns
     * to state 0, which also cancels any running load.
     */
    public final void close() {
        discardSavedScroll(activeEntry());
        changeState(0);
    }

    /**
     * First closes the window menu or the overlay if it is open but belongs to a window other than
     * the app's current one. If the menu, or failing that the overlay, is still open, left and
     * right are stored in it as savedLeft and savedRight and true is returned; otherwise nothing
     * is stored and false is returned.
     */
    private final boolean applyCommands(Command2 left, Command2 right) {
        boolean applied = false;
        if (menu != null && menu.window != null && menu.window != app.currentItem() && menu != null && menu.openState == 1) {
            menu.close();
        }
        if (overlay != null && overlay.window != null && overlay.window != app.currentItem() && overlay != null
                && overlay.openState == 1) {
            overlay.close();
        }
        if (menu != null && menu.openState == 1) {
            menu.savedLeft = left;
            menu.savedRight = right;
            applied = true;
        } else if (overlay != null && overlay.openState == 1) {
            overlay.savedLeft = left;
            overlay.savedRight = right;
            applied = true;
        }
        return applied;
    }

    public final void refreshKeys() {
        setKeys(defaultLeftKey(), defaultRightKey());
    }

    /**
     * When the active page has a host and no load is running, the host gets the keys and the
     * window's own fields stay as they are. Otherwise the keys are parked in an open menu or
     * overlay if there is one and are always stored on the window through updateKeys.
     */
    public final void setKeys(Command2 left, Command2 right) {
        Page page;
        if ((page = activeEntry()) != null && page.hasHost() && !isLoading()) {
            page.host.setKeys(left, right);
            return;
        }
        applyCommands(left, right);
        updateKeys(left, right);
    }

    public final void updateKeys(Command2 left, Command2 right) {
        this.leftCommand = null;
        this.rightCommand = null;
        this.leftCommand = left;
        this.rightCommand = right;
        // An automatic right key is chosen only when the left key is cmdOpenMenu, the window was built
        // with type 0, and the requested right key is absent or one of the automatic buttons. Any
        // other right key is kept as given.
        if ((this.rightCommand == null || this.rightCommand == app.backButton || this.rightCommand == app.nextTabButton
                || this.rightCommand == app.closeTabButton) && windowType == 0 && left == app.cmdOpenMenu) {
            Page page;
            // Priority order: nextTabButton for a page showing the tab bar; backButton when an earlier
            // history entry exists; no key when this is the only window, or when there are two and
            // the last is the home window; otherwise closeTabButton.
            if ((page = currentEntry()) != null && page.showsTabBar()) {
                this.rightCommand = app.nextTabButton;
                return;
            }
            // peekSlot(-1) is -1 when the current entry is the first one or the entry before it is
            // hidden.
            byte previous = peekSlot(-1);
            int count = BrowserScreen.getInstance().windows.size();
            if (previous != -1) {
                this.rightCommand = app.backButton;
                return;
            }
            // For example, with two windows where the second is downloadWindow and no earlier
            // history entry, the right key is left empty.
            if (count == 1 || count == 2 && app.windows.elementAt(count - 1).equals(app.downloadWindow)) {
                this.rightCommand = null;
                return;
            }
            this.rightCommand = app.closeTabButton;
        }
    }

    /**
     * Finishes the old task only when a different one replaces it. Passing the same task keeps it
     * running; passing null finishes and drops the current one.
     */
    public final void setActiveTask(PageLoader task) {
        if (this.activeTask != null && task != this.activeTask) {
            this.activeTask.finish(true);
        }
        this.activeTask = null;
        this.activeTask = task;
    }

    /**
     * Bounds-checked lookup: -1 or any index past the end gives null, which currentEntry and
     * peekSlot rely on.
     */
    private Page entryAt(int index) {
        if (index >= 0 && index < entries.size()) {
            return (Page) entries.elementAt(index);
        }
        return null;
    }

    /**
     * Overwrites the slot without disposing the page that was there; index must lie within
     * entries.
     */
    public final void replaceEntry(int index, Page page) {
        entries.setElementAt(page, index);
    }

    /**
     * Disposes every cached page and then empties the table; a null or empty table is left as it
     * is.
     */
    public final void clearPages() {
        if (pages != null && !pages.isEmpty()) {
            Enumeration elements = pages.elements();
            while (elements.hasMoreElements()) {
                ((Page) elements.nextElement()).dispose();
            }
            pages.clear();
        }
    }

    /**
     * Releases history pages from level upward and returns true as soon as bytesNeeded bytes are
     * free. The slide snapshot is dropped first so its memory counts as well.
     */
    public final boolean scanFrom(int bytesNeeded, int level) {
        snapshot = null;
        return scanEntries(bytesNeeded, level, 0, -1, false);
    }

    /**
     * Forced pass from level 1 over all entries: each page is suspended and unloaded unless its
     * skipFlags forbid it. The current page is never unloaded, and is suspended only when the
     * window is neither modal nor the app's current window.
     */
    public final void releasePages() {
        scanEntries(-1, 1, 0, -1, true);
    }

    /**
     * Deletes and disposes every history entry except the current one.
     */
    public final void dropOtherPages() {
        scanEntries(-1, 8, 0, -1, true);
    }

    /**
     * True while drawPage is still animating the active page toward its target vertical scroll.
     */
    public final boolean hasScrollPending() {
        Page page;
        return (page = activeEntry()) != null && page.scrollY != page.targetScrollY;
    }

    /**
     * Ignored unless animations is on; each new slide starts at offset 0.
     */
    public final void setSlideDirection(byte direction) {
        if (RecordStorage.animations) {
            this.slideDirection = direction;
            slideOffset = 0;
        }
    }

    /**
     * 2 and -2 are the only directions that animate; drawSlide resets the direction to 0 when a
     * slide ends or fails.
     */
    public final boolean isSliding() {
        return slideDirection == -2 || slideDirection == 2;
    }

    /**
     * Draws one frame of the vertical slide to a neighbouring page. Direction 2 needs
     * page.previousPage and -2 needs page.nextPage; without the needed neighbour, the slide is
     * reset and nothing is drawn.
     */
    public final void drawSlide(Graphics2 g) {
        Page page;
        if ((page = activeEntry()) != null && (slideDirection != 2 || page.previousPage != null)
                && (slideDirection != -2 || page.nextPage != null)) {
            Vector clips = new Vector(1);
            try {
                Graphics2 buffer;
                // When the page buffer from buffered painting exists, it already holds the current
                // view and is used as the snapshot directly, and the neighbour is not pre-painted.
                if (app.imageBuffers[16] != null) {
                    snapshot = app.imageBuffers[16];
                    setSize(page, page);
                    buffer = new Graphics2(snapshot.getGraphics());
                } else {
                    if (snapshot == null) {
                        snapshot = Image.createImage(BrowserScreen.screenWidth, BrowserScreen.contentHeight);
                    }
                    buffer = new Graphics2(snapshot.getGraphics());
                    // On the first frame only, half a content height of the neighbour is painted
                    // into the snapshot: the bottom half of the previous page for direction 2, the
                    // top half of the next page for -2.
                    if (slideOffset == 0) {
                        int half = BrowserScreen.contentHeight / 2;
                        if (slideDirection == 2) {
                            buffer.setOrigin(0, -page.previousPage.contentHeight + BrowserScreen.contentHeight);
                            setSize(page.previousPage, page.previousPage);
                            clips.addElement(new int[]{0, page.previousPage.contentHeight - half, BrowserScreen.screenWidth, half});
                            page.previousPage.paint(buffer, clips);
                            clips.removeAllElements();
                        } else if (slideDirection == -2) {
                            buffer.setOrigin(0, 0);
                            setSize(page.nextPage, page.nextPage);
                            clips.addElement(new int[]{0, 0, BrowserScreen.screenWidth, half});
                            page.nextPage.paint(buffer, clips);
                            clips.removeAllElements();
                        }
                        setSize(page, page);
                    }
                }
                // headerHeight and lineHeight come from the page being revealed: the previous page
                // for direction 2, the current page for -2.
                int scrollTarget = 0;
                int headerHeight = 0;
                int lineHeight = 0;
                if (slideDirection == 2) {
                    headerHeight = LayoutNode.readLow20(page.previousPage.headerRecord, 5);
                    lineHeight = StringUtil.fontHeight(page.previousPage.fontId);
                } else if (slideDirection == -2) {
                    headerHeight = LayoutNode.readLow20(page.headerRecord, 5);
                    lineHeight = StringUtil.fontHeight(page.fontId);
                }
                // The slide stops once slideOffset reaches limit. A page that fits in the view
                // stops a header height short of the full height, and a taller page stops one line
                // short.
                int limit;
                if (page.contentHeight - 2 <= BrowserScreen.contentHeight) {
                    limit = BrowserScreen.contentHeight - headerHeight;
                } else {
                    limit = BrowserScreen.contentHeight - lineHeight;
                    if (slideDirection == 2) {
                        scrollTarget = headerHeight - lineHeight;
                    } else if (slideDirection == -2 && page.contentHeight - 2 <= BrowserScreen.contentHeight) {
                        scrollTarget = 0;
                    }
                }
                // Each frame covers half the remaining distance, rounded up. With contentHeight
                // 200 the offset runs 100, 150, 175, 188, 194, 197, 199, 200.
                slideOffset += (BrowserScreen.contentHeight - slideOffset + 1) / 2;
                int remaining = BrowserScreen.contentHeight - slideOffset;
                if (slideOffset < limit) {
                    if (slideDirection == 2) {
                        // copyArea keeps the rows already shown and shifts them by the new offset;
                        // only the uncovered strip is painted from the page.
                        buffer.gfx.copyArea(0, remaining, BrowserScreen.screenWidth, slideOffset, 0, 0, Graphics.TOP | Graphics.LEFT);
                        int header = LayoutNode.readLow20(page.previousPage.headerRecord, 5);
                        buffer.setOrigin(0, remaining - header - 2 + 7);
                        clips.addElement(new int[]{0, header + slideTotal - 7, BrowserScreen.screenWidth, remaining});
                        page.paint(buffer, clips);
                        clips.removeAllElements();
                        slideTotal += remaining;
                        page.targetScrollY = scrollTarget;
                        page.scrollY = scrollTarget;
                    } else if (slideDirection == -2) {
                        buffer.gfx.copyArea(0, 0, BrowserScreen.screenWidth, slideOffset, 0, remaining, Graphics.TOP | Graphics.LEFT);
                        int header = LayoutNode.readLow20(page.headerRecord, 5);
                        buffer.setOrigin(0, -(page.contentHeight - slideOffset) + header - 7 + 1);
                        clips.addElement(new int[]{0, page.contentHeight - slideOffset - header - 1, BrowserScreen.screenWidth,
                                remaining + header});
                        page.paint(buffer, clips);
                        clips.removeAllElements();
                    }
                    // The snapshot is put on screen at the page top only while the slide is still
                    // running.
                    g.gfx.drawImage(snapshot, 0, page.top, Graphics.TOP | Graphics.LEFT);
                } else {
                    resetSlide();
                }
            } catch (Exception e) {
                resetSlide();
            }
            // Repaint mask 62 is requested after every frame so the next frame gets drawn,
            // including the frame that ended the slide.
            app.applyMask(62);
            return;
        }
        resetSlide();
    }

    /**
     * Clears every slide field and drops the snapshot reference, so isSliding becomes false.
     */
    private void resetSlide() {
        snapshot = null;
        slideDirection = 0;
        slideOffset = 0;
        slideTotal = 0;
    }

    /**
     * Sums the content heights of all pages chained before page through previousPage. For a chain
     * A of height 100, then B of 50, then C, measureAbove(C) returns 150.
     */
    private static int measureAbove(Page page) {
        int total = 0;
        for (; page.previousPage != null; page = page.previousPage) {
            total += page.previousPage.contentHeight;
        }
        return total;
    }

    /**
     * Windows with a positive type never step through history; the result says whether a step
     * happened.
     */
    public final boolean stepHistory(byte direction) {
        if (isBusy()) {
            return false;
        }
        return stepHistoryUnchecked(direction);
    }

    /**
     * Moves currentIndex by direction to a visible neighbour. A page with option 12 has its
     * pending work cancelled first. A page that scanEntries unloaded is reloaded through loadPage;
     * otherwise the soft keys are refreshed for the new page.
     */
    public final boolean stepHistoryUnchecked(byte direction) {
        byte slot;
        if ((slot = peekSlot(direction)) == -1) {
            return false;
        }
        Page page;
        if ((page = entryAt(peekSlot(direction))).hasOption(12)) {
            page.cancelPending();
        }
        selectIndex(slot, true);
        refreshRepaint();
        if (!loadPage(page)) {
            refreshKeys();
        }
        return true;
    }

    /**
     * Bit 2 of loadFlags is set by scanEntries when it unloads a page. When it is set the load is
     * started and the bit cleared, so the reload happens once; the result says whether a load
     * started.
     */
    public final boolean loadPage(Page page) {
        if (page != null && StringUtil.hasBit(page.loadFlags, 2)) {
            app.startPageLoad(page);
            page.clearLoadFlag(2);
            return true;
        }
        return false;
    }

    /*
     * 选择索引，reset标志刷新布局
     */
    private void selectIndex(int index, boolean alwaysPrune) {
        // Unused cached images are pruned always when alwaysPrune is true, otherwise only with more
        // than two entries.
        // Failures are ignored.
        this.currentIndex = index;
        try {
            if (alwaysPrune || entries.size() > 2) {
                BrowserScreen.pruneUnusedImages();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns the index step positions away from the current one, or -1 when there is no current
     * entry, when a step of one would leave either end, or when the target page is hidden. Larger
     * steps wrap: with 3 entries at index 1, step 5 gives 6, which wraps to 0.
     */
    public final byte peekSlot(int step) {
        int size = entries.size();
        if (currentIndex == -1) {
            return -1;
        }
        if (currentIndex == 0 && step == -1) {
            return -1;
        }
        if (currentIndex == size - 1 && step == 1) {
            return -1;
        }
        int target;
        if ((target = currentIndex + step) > size - 1) {
            target = 0;
        }
        if (target < 0) {
            target = size - 1;
        }
        Page page;
        if ((page = entryAt(target)) != null && !page.isHidden()) {
            return (byte) target;
        }
        return -1;
    }

    /**
     * Identity search, so an equal but distinct page is not found; -1 when absent.
     */
    public final int indexOf(Page page) {
        int size = entries.size();
        for (int index = 0; index < size; index++) {
            if (entryAt(index) == page) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Tears the window down. The active task is finished before any page is disposed, then all
     * entries and cached pages are disposed, the references dropped and the state set to 2. Child
     * windows are destroyed recursively and the parent's link is cut. app is null afterwards, so
     * most methods must not be called again.
     */
    public final void destroy() {
        if (activeTask != null) {
            activeTask.finish(true);
            // Yielding after finish gives the loading thread a chance to run before the window's
            // fields are cleared.
            Thread.yield();
        }
        activeTask = null;
        pendingTask = null;
        int size = entries.size();
        for (int index = 0; index < size; index++) {
            Page page;
            if ((page = entryAt(index)) != null) {
                page.dispose();
            }
        }
        entries.removeAllElements();
        clearPages();
        app = null;
        menu = null;
        overlay = null;
        leftCommand = null;
        rightCommand = null;
        entries = null;
        pages = null;
        title = null;
        state = 2;
        if (child != null) {
            child.destroy();
            child = null;
        }
        if (parent != null && parent.child != null) {
            parent.child = null;
            parent = null;
        }
        userData = null;
        payload = null;
        Device.collectGarbage();
    }

    /**
     * Entry at currentIndex, or null when currentIndex is -1 or out of range.
     */
    public final Page currentEntry() {
        Page page = null;
        try {
            page = entryAt(currentIndex);
        } catch (Exception e) {
        }
        return page;
    }

    public final Page activeEntry() {
        Page page;
        // For a page with tabs and flags exactly 1, returns the selected tab's embedded page;
        // each tab entry is {key, icon, page}. An out-of-range selectedTab falls back to tab 0.
        if ((page = currentEntry()) != null && page.tabs != null && !page.tabs.isEmpty() && page.flags == 1) {
            byte tab;
            if ((tab = page.selectedTab) < 0 || tab >= page.tabs.size()) {
                tab = 0;
            }
            return (Page) ((Object[]) page.tabs.elementAt(tab))[2];
        }
        return page;
    }

    /**
     * Handles pointer movement. Nothing happens until the pointer has moved more than 8 pixels
     * from the last point in some axis; then the drag counts as started and any pending long press
     * is cancelled. The soft key band, an open overlay and an open menu take the drag, in that
     * order, before the popup or the page.
     */
    public final void onDrag(int x, int y) {
        boolean scrolled = false;
        if (!BrowserScreen.dragStarted) {
            if (x - lastX <= 8 && x - lastX >= -8 && y - lastY <= 8 && y - lastY >= -8) {
                return;
            }
            BrowserScreen.dragStarted = true;
            BrowserScreen.holdStart = Long.MAX_VALUE;
            BrowserScreen.longPressPending = false;
        }
        if (BrowserScreen.ignoreRelease) {
            return;
        }
        if (y > BrowserScreen.bottomBand[0] && y < BrowserScreen.bottomBand[1]) {
            onSoftKeyBarTouch(x, y, 1);
            return;
        }
        hoveredItem = null;
        app.applyMask(8);
        if (overlay != null && overlay.openState == 1) {
            overlay.handleSelect(x, y, 1);
            return;
        }
        MenuController popup;
        if ((popup = currentMenu()) != null && popup.openState == 1) {
            popup.handleSelect(x, y, 1);
            return;
        }
        // In popup mode the popup scrolls with the finger: moving from y 100 to y 90 gives delta
        // -10 and scrolls the popup by +10.
        if (mode == 1) {
            if (touchScrolling) {
                int delta;
                boolean upward = (delta = y - lastY) < 0;
                int distance = Math.abs(delta);
                popupPage.scrollBy(0, distance * (upward ? 1 : -1));
            }
            lastX = x;
            lastY = y;
            refreshRepaint();
            return;
        }
        movedFar = movedFar || Math.abs(x - pressX) > 20 || Math.abs(y - pressY) > 20;
        Page page = activeEntry();
        // dx and dy are the last position minus the current one, so dragging up by 10 pixels
        // scrolls the page down by 10.
        if (touchScrolling) {
            int dy = lastY - y;
            int dx = lastX - x;
            // While text is being edited the drag goes to the editor in page coordinates: the
            // active page's scroll is added and its top removed, and on a tabbed page the outer
            // page's top too.
            if (TextEditor.getInstance().isActive()) {
                TextEditor.touchX = x;
                TextEditor.touchY = y;
                Page current = currentEntry();
                Page active = activeEntry();
                boolean tabbed = StringUtil.hasBit(current.flags, 1);
                int editX = active.scrollX + x;
                int editY = active.scrollY + y - active.top;
                int startY = active.scrollY + pressY - active.top;
                if (tabbed) {
                    editY -= current.top;
                    startY -= current.top;
                }
                TextEditor.getInstance().onDrag(editX, editY, startY);
            } else {
                // A horizontal swipe presses a key: more than a quarter of the screen width to the
                // right with at most 40 pixels of vertical drift presses KEY_NUM7, the same to the
                // left presses KEY_NUM9. On a 240-pixel screen that takes 61 pixels. Pages with
                // option 3 never swipe, and dragMode then blocks scrolling for the rest of the
                // gesture.
                int dxFromPress = x - pressX;
                int dyFromPress = Math.abs(y - pressY);
                byte key = (byte) (dxFromPress > 0 ? Canvas.KEY_NUM7 : Canvas.KEY_NUM9);
                if (Math.abs(dxFromPress) > BrowserScreen.screenWidth >> 2 && dyFromPress <= 40 && dragMode == 0
                        && !page.hasOption(3)) {
                    pressKey(key);
                    dragMode = 1;
                    // The early return leaves lastX and lastY at the previous point.
                    return;
                }
                if (dragMode != 1) {
                    scrolled = page.scrollBy(dx, dy);
                }
            }
        }
        if (scrolled) {
            app.applyMask(2);
        }
        app.wakeImageThread();
        lastX = x;
        lastY = y;
    }

    /**
     * Starts a gesture. Drag state is reset, and the point becomes both the press origin that
     * onDrag and onRelease measure from and the last point.
     */
    public final void onPress(int x, int y) {
        movedFar = false;
        touchScrolling = false;
        menuTookRelease = false;
        overlayTookRelease = false;
        dragMode = 0;
        hoveredItem = null;
        pressX = x;
        lastX = x;
        pressY = y;
        lastY = y;
        // A press in the soft key band goes only to the toolbar and soft keys.
        if (y > BrowserScreen.bottomBand[0] && y < BrowserScreen.bottomBand[1]) {
            onSoftKeyBarTouch(x, y, 0);
            return;
        }
        if (mode == 1) {
            // In popup mode, a press inside the popup sets touchScrolling so that dragging scrolls
            // the popup.
            if (StringUtil.contains(x, y, 0, BrowserScreen.popupTop, BrowserScreen.popupWidth, BrowserScreen.popupHeight)) {
                touchScrolling = true;
            }
            return;
        }
        if (overlay != null && overlay.openState == 1) {
            overlay.handleSelect(x, y, 0);
            refreshRepaint();
            return;
        }
        MenuController popup;
        if ((popup = currentMenu()) != null && popup.openState == 1) {
            popup.handleSelect(x, y, 0);
            refreshRepaint();
            return;
        }
        // Only presses strictly inside the content area start page interaction.
        if (y > BrowserScreen.contentTop && y < BrowserScreen.contentTop + BrowserScreen.contentHeight) {
            Page current = currentEntry();
            Page active = activeEntry();
            if (current == null || active == null) {
                return;
            }
            // Bit 1 of the current page's flags marks a tabbed page whose tab content sits below
            // its own top, so that top is subtracted as well when converting to page coordinates.
            boolean tabbed = StringUtil.hasBit(current.flags, 1);
            int pageX = active.scrollX + x;
            int pageY = active.scrollY + y - active.top;
            if (tabbed) {
                pageY -= current.top;
            }
            // A press on the tab strip never starts scrolling. Within 10 pixels of either edge it
            // cycles tabs; elsewhere it selects one of five slots.
            if (tabbed && y < BrowserScreen.contentTop + BrowserScreen.startTabBarHeight) {
                if (!isModal() && current.tabs != null && !isModal()) {
                    if (x < 10) {
                        cycleTab(current, -1);
                        refreshRepaint();
                        return;
                    }
                    if (x > BrowserScreen.screenWidth - 10) {
                        cycleTab(current, 1);
                        refreshRepaint();
                        return;
                    }
                    // The strip between two 12-pixel margins is split into five slots, the middle
                    // one taking the remainder. On a 240-pixel screen the area is 216, the slots
                    // 43 wide and the middle one 44, so the slots start at 12, 55, 98, 142 and
                    // 185.
                    int tabArea;
                    int tabWidth;
                    int middleWidth = (tabWidth = (tabArea = BrowserScreen.screenWidth - 24) / 5) + tabArea % 5;
                    int left = 12;
                    for (int slot = 0; slot < 5; slot++) {
                        if (x >= left && x < left + (slot == 2 ? middleWidth : tabWidth)) {
                            // The tab for a slot is found by locating firstVisibleTab in
                            // app.tabOrder and moving slot positions further. A position past the
                            // array or a tab the page does not have selects nothing.
                            int order = 0;
                            while (order < app.tabOrder.length) {
                                if (app.tabOrder[order] != current.firstVisibleTab) {
                                    order++;
                                    continue;
                                }
                                if (order + slot < app.tabOrder.length && app.tabOrder[order + slot] < current.tabs.size()) {
                                    selectTab(current, app.tabOrder[order + slot]);
                                    current.tabFocus = 1;
                                    refreshRepaint();
                                    return;
                                }
                                break;
                            }
                            return;
                        }
                        left += slot == 2 ? middleWidth : tabWidth;
                    }
                }
                return;
            }
            // A press on the page content takes focus away from the tab bar.
            current.tabFocus = 0;
            // Setting touchScrolling here is what lets onDrag scroll the page during the drag.
            touchScrolling = true;
            if (TextEditor.getInstance().isActive()) {
                TextEditor.getInstance().onPress(pageX, pageY);
            } else {
                focusAt(pageX, pageY, 0, active);
            }
            app.wakeImageThread();
        }
    }

    public final void onRelease(int x, int y) {
        hoveredItem = null;
        BrowserScreen.longPressPending = false;
        BrowserScreen.dragStarted = true;
        BrowserScreen.holdStart = Long.MAX_VALUE;
        if (BrowserScreen.ignoreRelease) {
            BrowserScreen.ignoreRelease = false;
            return;
        }
        // handleFireKey runs for releases outside the tab strip, and for every release while the
        // app's current window has a parent.
        if (y >= BrowserScreen.tabStrip[1] || y <= BrowserScreen.tabStrip[0] || app.currentItem().hasParent()) {
            app.handleFireKey();
        }
        touchScrolling = false;
        if (mode == 1) {
            if (StringUtil.contains(x, y, 0, BrowserScreen.popupTop, BrowserScreen.popupWidth, BrowserScreen.popupHeight)) {
                // Popup coordinates are taken relative to the popup page top; a release inside the
                // body focuses the item under it and fires it through focusAt with action 2.
                int popupY = y - popupPage.top;
                if (x >= 0 && x < BrowserScreen.popupWidth && popupY >= 0
                        && popupY <= BrowserScreen.popupHeight - BrowserScreen.popupTitleHeight) {
                    focusAt(x + popupPage.scrollX, popupY + popupPage.scrollY, 2, popupPage);
                }
            }
            if (y > BrowserScreen.bottomBand[0] && y < BrowserScreen.bottomBand[1]) {
                onSoftKeyBarTouch(x, y, 2);
            }
            movedFar = false;
            refreshRepaint();
            return;
        }
        if (y > BrowserScreen.bottomBand[0] && y < BrowserScreen.bottomBand[1]) {
            onSoftKeyBarTouch(x, y, 2);
            return;
        }
        if (overlay != null && overlay.openState == 1) {
            overlayTookRelease = true;
            if (y > BrowserScreen.bottomBand[0] && y < BrowserScreen.bottomBand[1]) {
                onSoftKeyBarTouch(x, y, 2);
                return;
            }
            overlay.handleSelect(x, y, 2);
            return;
        }
        MenuController popup;
        if ((popup = currentMenu()) != null && popup.openState == 1) {
            menuTookRelease = true;
            popup.handleSelect(x, y, 2);
            return;
        }
        // A gesture that was not a tap only requests repaint mask 2, and only when this is the
        // app's current window.
        if (!menuTookRelease && !overlayTookRelease && dragMode != 1) {
            if (!StringUtil.isTap(x, y, pressX, pressY)) {
                if (app != null && app.currentItem() == this) {
                    app.applyMask(2);
                }
                return;
            }
            if (y < BrowserScreen.contentTop) {
                // A tap on the tab strip above the content selects an app tab by x, except in
                // child windows and while text is edited.
                if (y < BrowserScreen.tabStrip[1] && y > BrowserScreen.tabStrip[0] && !app.currentItem().hasParent()
                        && !TextEditor.getInstance().isActive()) {
                    app.selectTab(x);
                }
            } else if (y > BrowserScreen.contentTop && y < BrowserScreen.contentTop + BrowserScreen.contentHeight && x <= BrowserScreen.screenWidth) {
                if (y >= BrowserScreen.contentTop && y <= BrowserScreen.contentTop + BrowserScreen.contentHeight && x <= BrowserScreen.screenWidth) {
                    Page active = activeEntry();
                    Page current = currentEntry();
                    boolean tabbed = current != null && StringUtil.hasBit(current.flags, 1);
                    // On a tabbed page, taps on the tab bar rows are ignored here because onPress
                    // already handled them.
                    if (current != null && active != null && (!tabbed || y >= BrowserScreen.contentTop + BrowserScreen.startTabBarHeight)
                            && x <= BrowserScreen.screenWidth) {
                        int pageX = active.scrollX + x;
                        int pageY = active.scrollY + y - active.top;
                        if (tabbed) {
                            pageY -= current.top;
                        }
                        if (TextEditor.getInstance().isActive()) {
                            TextEditor.getInstance().onRelease();
                        } else {
                            focusAt(pageX, pageY, 2, active);
                        }
                        BrowserScreen.getInstance().wakeImageThread();
                    }
                }
            }
            movedFar = false;
            return;
        }
    }

    /**
     * action is 0 for press, 1 for drag and 2 for release, as passed by onPress, onDrag and
     * onRelease. Presses and drags only set hoveredItem for highlighting, while a release on a
     * soft key presses -7 or -6 through pressKey. Every path except a soft key release ends by
     * requesting repaint mask 8.
     */
    private void onSoftKeyBarTouch(int x, int y, int action) {
        int count = toolbarItems.size();
        switch (action) {
            case 0:
            case 1:
            case 2:
                {
                    // Toolbar items of kind 4 call toggleLayout on release; other kinds only
                    // highlight.
                    if (isToolbarShown()) {
                        for (int index = 0; index < count; index++) {
                            Object[] item;
                            short[] bounds = (short[]) (item = (Object[]) toolbarItems.elementAt(index))[0];
                            if (StringUtil.contains(x, y, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                if (action == 2) {
                                    switch (bounds[4]) {
                                        case 4:
                                            app.toggleLayout();
                                            break;
                                        default:
                                            break;
                                    }
                                    hoveredItem = null;
                                    break;
                                }
                                hoveredItem = item;
                            }
                        }
                    }
                    String rightLabel;
                    if ((rightLabel = labelFor(-1)) != null) {
                        // The right soft key's zone is its label width plus 13 pixels from the
                        // right edge: a 40-pixel label makes it x > screenWidth - 53. The left
                        // zone mirrors this from x 0.
                        int width = StringUtil.textWidth(BrowserScreen.uiFont, rightLabel) + 13;
                        if (x > BrowserScreen.screenWidth - width) {
                            if (action == 2) {
                                pressKey(-7);
                                return;
                            }
                            hoveredItem = rightSoftKey();
                        }
                    }
                    String leftLabel;
                    if ((leftLabel = labelFor(1)) != null && x < StringUtil.textWidth(BrowserScreen.uiFont, leftLabel) + 13) {
                        if (action == 2) {
                            pressKey(-6);
                            return;
                        }
                        hoveredItem = leftSoftKey();
                    }
                    break;
                }
            default:
                break;
        }
        app.applyMask(8);
    }

    /**
     * States 1 and 3 are the modal ones; isLoading below is true only for state 1.
     */
    public final boolean isModal() {
        return state == 1 || state == 3;
    }

    private boolean isLoading() {
        return state == 1;
    }

    public final boolean isTopOpen() {
        return kind == 1;
    }

    /**
     * Simulates one key press with repeat 0 and a fresh result, as used by swipes, soft key taps
     * and focusAt.
     */
    public final void pressKey(int key) {
        onKey(key, 0, new int[]{0});
    }

    public final void onKey(int key, int repeat, int[] result) {
        Page page;
        // When the page fills the view, the tab bar key handler sees the key first; if it sets bit 4,
        // the key goes no further. activeEntry is dereferenced here, so a current entry must
        // exist.
        if ((page = activeEntry()).fillsView() && mode != 1) {
            handleTabBarKey(key, result);
        }
        if (!StringUtil.hasBit(result[0], 4)) {
            // A window host takes every key outside popup mode, and no second tab bar pass
            // follows.
            if (host != null && mode != 1) {
                host.handleKey(key, result);
                return;
            }
            // A page host gets the key next; only without one does the window's own processKey
            // run.
            if (page != null && page.hasHost() && mode != 1) {
                page.host.handleKey(key, result);
            } else {
                processKey(key, repeat, result);
            }
            // A second tab bar pass runs after the page has handled the key, when that handling
            // set bit 4.
            if (StringUtil.hasBit(result[0], 4) && page.fillsView() && mode != 1) {
                handleTabBarKey(key, result);
            }
        }
    }

    /**
     * Goes straight to the window's own key handling, skipping the tab bar and both hosts.
     */
    public final void dispatchKey(int key, int[] result) {
        processKey(key, 0, result);
    }

    /**
     * Handles one key for the window itself. An open menu, then an open overlay, takes the key and
     * clears result. Codes below -1000 and several keypad keys map to app.navigateTo actions, some
     * only when hasCommandsFor allows; direction and fire keys then move focus or scroll the page.
     */
    public final void processKey(int key, int repeat, int[] result) {
        // In popup mode keys act on the popup page instead of the active entry.
        Page page = mode == 1 ? popupPage : activeEntry();
        MenuController popup;
        if ((popup = currentMenu()) != null && popup.openState == 1) {
            popup.onKey(key);
            result[0] = 0;
            return;
        }
        if (overlay != null && overlay.openState == 1) {
            overlay.onKey(key);
            result[0] = 0;
            return;
        }
        // In popup mode only the following are handled: values matching the Canvas game actions
        // UP, LEFT, RIGHT, DOWN and FIRE (1, 2, 5, 6, 8), the soft keys -6 and -7, and keypad
        // digits 2, 4, 5, 6 and 8 (codes 50 to 56). All other keys are dropped.
        if (mode == 1 && key != Canvas.UP && key != Canvas.DOWN && key != Canvas.LEFT && key != Canvas.RIGHT
                && key != -6 && key != -7 && key != Canvas.FIRE && key != Canvas.KEY_NUM2
                && key != Canvas.KEY_NUM4 && key != Canvas.KEY_NUM5 && key != Canvas.KEY_NUM6 && key != Canvas.KEY_NUM8) {
            result[0] = 0;
            return;
        }
        // Several cases dereference page, so outside popup mode an active entry must exist.
        switch (key) {
            case -1022:
                if (page.host instanceof FavorPanel) {
                    ((FavorPanel) page.host).runAction((byte) 8);
                    break;
                }
                app.navigateTo((byte) 31);
                break;
            case -1021:
                if (hasCommandsFor(false)) {
                    app.navigateTo((byte) 62);
                }
                break;
            case -1020:
                if (hasCommandsFor(false)) {
                    app.navigateTo((byte) 61);
                    app.updateScreen();
                }
                break;
            case -1017:
                app.navigateTo((byte) 45);
                break;
            case -1016:
                app.navigateTo((byte) 34);
                break;
            case -1015:
                app.navigateTo((byte) 33);
                break;
            case -1014:
                // Fires the left command only when it is cmdOpenMenu or the window host's own left
                // command.
                if (leftCommand != app.cmdOpenMenu && (host == null || leftCommand != host.leftCommand)) {
                    break;
                }
                handleCommand(leftCommand);
                break;
            case -1013:
                app.navigateTo((byte) -100);
                break;
            case -1012:
                app.navigateTo((byte) 124);
                break;
            case -1011:
                app.navigateTo((byte) 123);
                break;
            case -1010:
                app.navigateTo((byte) 122);
                break;
            case -1009:
                if (hasCommandsFor(false)) {
                    app.navigateTo((byte) 89);
                }
                break;
            case -1007:
                app.navigateTo((byte) 24);
                break;
            case -1006:
                app.navigateTo((byte) 5);
                break;
            case -1005:
                if (hasCommandsFor(false)) {
                    app.navigateTo((byte) 13);
                }
                break;
            case -1004:
                app.navigateTo((byte) 22);
                break;
            case -1003:
                if (hasCommandsFor(false)) {
                    app.navigateTo((byte) 4);
                }
                break;
            case -1002:
                app.navigateTo((byte) 28);
                break;
            case -1001:
                app.navigateTo((byte) 2);
                break;
            case -11:
                // -11 acts only with repeat value 2, and only while the right soft key is the
                // automatic back button.
                if (rightSoftKey() == app.backButton && repeat == 2) {
                    app.navigateTo((byte) 12);
                }
                break;
            case -8:
                app.navigateTo((byte) 24);
                break;
            case -7:
                handleCommand(rightSoftKey());
                break;
            case -6:
                handleCommand(leftSoftKey());
                break;
            case Canvas.KEY_POUND:
                app.navigateTo((byte) 120);
                break;
            case Canvas.KEY_STAR:
                if (hasCommandsFor(false)) {
                    app.navigateTo((byte) 14);
                }
                break;
            case Canvas.KEY_NUM0:
                // 0 goes back only for windows of type 0 or below, on an unlocked page, outside
                // popup mode.
                if (windowType <= 0 && !page.isLocked() && mode != 1) {
                    goBack();
                }
                break;
            case Canvas.KEY_NUM1:
                app.navigateTo((byte) 102);
                break;
            case Canvas.KEY_NUM3:
                if (!isBusy()) {
                    app.navigateTo((byte) 21);
                }
                break;
            case Canvas.KEY_NUM7:
                if (hasCommandsFor(true)) {
                    app.navigateTo((byte) 12);
                }
                break;
            case Canvas.KEY_NUM9:
                if (hasCommandsFor(true)) {
                    app.navigateTo((byte) 11);
                }
                break;
            default:
                break;
        }
        // Navigation keys then act on the page; each page method returns a repaint mask, applied
        // at the end.
        if (page != null && (key == Canvas.DOWN || key == Canvas.UP || key == Canvas.LEFT || key == Canvas.RIGHT
                || key == Canvas.FIRE || key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM2
                || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM5)) {
            int repaint = 0;
            short oldScrollX = page.targetScrollX;
            int oldScrollY = page.targetScrollY;
            switch (key) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    repaint = page.moveFocus(-1, repeat, result);
                    break;
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    {
                        boolean scrolled;
                        // Left and right first try to scroll horizontally. moveFocusHorizontally
                        // is told whether scrolling failed, and its mask is OR-ed with 2 when
                        // scrolling happened.
                        if (scrolled = page.scrollHorizontally(-1)) {
                            repaint = 2;
                        }
                        repaint |= page.moveFocusHorizontally(!scrolled, -1);
                        break;
                    }
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    {
                        boolean scrolled;
                        if (scrolled = page.scrollHorizontally(1)) {
                            repaint = 2;
                        }
                        repaint |= page.moveFocusHorizontally(!scrolled, 1);
                        break;
                    }
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    repaint = page.moveFocus(1, repeat, result);
                    break;
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    repaint = page.activateFocus();
                    break;
                default:
                    result[0] = 0;
                    break;
            }
            // Any change of the target scroll discards the saved scroll, so a later restoreScroll
            // will not jump back over the user's move.
            if (oldScrollX != page.targetScrollX || oldScrollY != page.targetScrollY) {
                discardSavedScroll(page);
            }
            BrowserScreen.getInstance().applyMask(repaint);
        }
        BrowserScreen.getInstance().wakeImageThread();
    }

    /**
     * A null command is ignored. Outside popup mode the window host, then the active page's
     * host, handle commands before the window does.
     */
    private void handleCommand(Command2 command) {
        if (command == null) {
            return;
        }
        Page page = activeEntry();
        if (host != null && mode != 1) {
            host.handleCommand(command);
            return;
        }
        if (page != null && page.hasHost() && mode != 1) {
            page.host.handleCommand(command);
            return;
        }
        handleWindowCommand(command);
    }

    public final void handleWindowCommand(Command2 command) {
        MenuController popup = currentMenu();
        // The text editor gets the command first; the window acts only if it declines.
        // updateScreen runs in every case.
        if (!TextEditor.getInstance().onCommand(command)) {
            // In popup mode the left key replays the first stored callback (pendingAction,
            // pendingArg, pendingData) and the right key the second (pendingRightAction, pendingRightArg,
            // pendingRightData). Any command closes the popup and clears both.
            if (mode == 1) {
                if (command == popupLeft) {
                    app.handleCommand(pendingAction, pendingArg, pendingData);
                } else if (command == popupRight) {
                    app.handleCommand(pendingRightAction, pendingRightArg, pendingRightData);
                }
                mode = 0;
                popupLeft = null;
                popupRight = null;
                pendingAction = -1;
                pendingArg = -1;
                pendingData = null;
                pendingRightAction = -1;
                pendingRightArg = -1;
                pendingRightData = null;
            } else if (popup != null && command == app.cmdOpenMenu) {
                popup.open(this);
            } else if (command == app.cmdOptions) {
                app.navigateTo((byte) 12);
                setKeys(app.cmdOpenMenu, null);
            } else if (command == app.cmdCloseWindow) {
                app.currentItem().destroy();
            } else if (command == app.backCommand) {
                close();
            } else if (command == app.cmdGo) {
                // Go sends a dialog's form (the download save page); on a choice list it applies the choice
                if (!activeEntry().submitForm(0, null)) {
                    applyChoice(activeEntry());
                }
            } else if (command == app.cmdApplySettings) {
                app.handleCommand((byte) 100, (byte) -128, activeEntry());
            } else if (command == app.nextTabButton) {
                cycleTab(currentEntry(), 1);
            } else if (command == app.closeOthersButton) {
                app.closeOtherTabs();
            } else if (command == app.closeOthersButton) {
                app.currentItem().destroy();
            } else if (command == app.cmdResetDefaults) {
                app.getSettings().resetDefaults();
            } else if (command == app.backButton) {
                // the automatic right key over an earlier page goes back to it
                app.navigateTo((byte) 12);
            } else if (command == app.closeTabButton) {
                app.navigateTo((byte) 24);
            } else if (command == app.cmdApplyClearData) {
                String[][] formValues = activeEntry().getFields();
                for (int i = 0; i < formValues[0].length; i++) {
                    if ("ext:page_cache".equals(formValues[0][i])) {
                        RecordStorage.clearChoices[0] = !formValues[1][i].equals("");
                    } else if ("ext:input_history".equals(formValues[0][i])) {
                        RecordStorage.clearChoices[1] = !formValues[1][i].equals("");
                    } else if ("ext:access_history".equals(formValues[0][i])) {
                        RecordStorage.clearChoices[2] = !formValues[1][i].equals("");
                    } else if ("ext:access_flow_rate".equals(formValues[0][i])) {
                        RecordStorage.clearChoices[3] = !formValues[1][i].equals("");
                    } else if ("ext:cookies".equals(formValues[0][i])) {
                        RecordStorage.clearChoices[4] = !formValues[1][i].equals("");
                    } else if ("ext:form_password".equals(formValues[0][i])) {
                        RecordStorage.clearChoices[5] = !formValues[1][i].equals("");
                    }
                }
                app.currentItem().destroy();
                BrowserScreen.getInstance().resetCaches(RecordStorage.clearChoices);
            } else if (command == app.cmdCancelClearData) {
                app.currentItem().destroy();
            } else if (command.code != -1 && command.code != -128) {
                app.navigateTo((byte) command.code);
            }
        }
        BrowserScreen.getInstance().updateScreen();
    }

    /**
     * navigateTo action 1, the same one key 0 triggers through processKey.
     */
    public final void goBack() {
        app.navigateTo((byte) 1);
    }

    /**
     * Moves the selected tab step positions through app.tabOrder, wrapping at the ends. If the tab
     * there is not on this page, the position step times (size - 1) back is used. With tabOrder
     * {0,1,2,3}, three tabs, tab 2 selected and step 1, position 3 holds 3, too large, so position
     * 0 gives tab 0. A selectedTab missing from tabOrder selects tab 0.
     */
    private void cycleTab(Page page, int step) {
        Page target = page == null ? currentEntry() : page;
        byte tab = 0;
        int length = app.tabOrder.length;
        int size = target.tabs.size();
        int index = 0;
        while (index < length) {
            if (app.tabOrder[index] != target.selectedTab) {
                index++;
                continue;
            }
            if ((tab = app.tabOrder[(index + step + length) % length]) > size - 1) {
                tab = app.tabOrder[index - step * (size - 1)];
            }
            break;
        }
        selectTab(target, tab);
        refreshRepaint();
    }

    /**
     * The tab is selected first so that openSlide and refreshKeys see the new tab page through
     * activeEntry.
     */
    public final void selectTab(Page page, int tab) {
        setSelectedTab(page, tab);
        openSlide(activeEntry());
        refreshKeys();
    }

    /**
     * Tabs past the end are ignored. With more than five enabled tabs, firstVisibleTab shifts so
     * the selected tab stays within five positions of tabOrder: if firstVisibleTab sits at
     * position 2 and the new tab at 8, firstVisibleTab becomes the tab at position 4; a tab before
     * the first becomes the first.
     */
    public final void setSelectedTab(Page page, int tab) {
        if (page != null && page.tabs != null && tab <= page.tabs.size() - 1) {
            page.selectedTab = (byte) tab;
            byte first;
            if ((first = page.firstVisibleTab) >= 0 && page.tabsEnabled() && page.tabs.size() > 5) {
                int length = app.tabOrder.length;
                int firstPosition = -1;
                int tabPosition = -1;
                for (int index = 0; index < length; index++) {
                    if (app.tabOrder[index] == tab) {
                        tabPosition = index;
                    } else if (app.tabOrder[index] == first) {
                        firstPosition = index;
                    }
                    if (firstPosition != -1 && tabPosition != -1) {
                        break;
                    }
                }
                if (tabPosition < firstPosition) {
                    page.firstVisibleTab = app.tabOrder[tabPosition];
                } else if (tabPosition - 4 > firstPosition) {
                    page.firstVisibleTab = app.tabOrder[tabPosition - 4];
                }
            }
            // While the tab bar has focus, the newly selected tab page loses its focused item.
            if (page.tabFocus == 1) {
                Page selected = (Page) ((Object[]) page.tabs.elementAt(page.selectedTab))[2];
                selected.focusNode = null;
                selected.focusIndex = -1;
            }
            return;
        }
    }

    /**
     * Opens the first of the page's slide URLs, prefixed with t:slp:, in the page's own window or
     * else the app's current one. Returns false when the page has none.
     */
    public final boolean openSlide(Page page) {
        Page target;
        if ((target = page == null ? activeEntry() : page).slideUrls != null && target.slideUrls.size() != 0) {
            String url = (String) target.slideUrls.elementAt(0);
            Window owner = target.window == null ? app.currentItem() : target.window;
            app.openUrlInWindow(new StringBuffer().append("t:slp:").append(url).toString(), 0, 0, owner);
            return true;
        }
        return false;
    }

    /**
     * Shows a confirmation popup for action and arg unless a popup is already showing, and returns
     * whether it was shown. The left popup key replays action, arg and data; no right callback is
     * stored. The message is chosen by action, and by arg for -120, with a default text for any
     * other action.
     */
    public final boolean confirm(byte action, byte arg, Object data) {
        boolean shown = false;
        if (mode == 0) {
            shown = true;
            pendingAction = action;
            pendingArg = arg;
            pendingData = data;
            pendingRightAction = -1;
            pendingRightArg = -1;
            pendingRightData = null;
            String[] lines = null;
            switch (action) {
                case -122:
                    lines = new String[]{Strings.get(330)};
                    break;
                case -120:
                    switch (arg) {
                        case 4:
                            lines = new String[]{Strings.get(25)};
                            break;
                        case 12:
                            lines = new String[]{Strings.get(23)};
                            break;
                        case 33:
                        case 34:
                            lines = new String[]{Strings.get(29)};
                            break;
                        default:
                            break;
                    }
                    break;
                case -56:
                    lines = new String[]{Strings.get(150)};
                    break;
                case 16:
                    lines = new String[]{Strings.get(49)};
                    break;
                case 46:
                    lines = new String[]{Strings.get(95)};
                    break;
                case 49:
                    lines = new String[]{Strings.get(81)};
                    break;
                case 52:
                    lines = new String[]{Strings.get(96)};
                    break;
                case 60:
                    lines = new String[]{Strings.get(45)};
                    break;
                case 74:
                    {
                        String name;
                        // A file name longer than 10 characters is cut to 10 and marked, so
                        // report_final.txt becomes report_fin...
                        if (StringUtil.hasText(name = DownloadScreen.getFileName((FileEntry) pendingData)) && name.length() > 10) {
                            name = StringUtil.concat(name.substring(0, 10), "...");
                        }
                        lines = new String[]{StringUtil.concatAll("\"", name, "\"", Strings.get(294))};
                        break;
                    }
                default:
                    lines = new String[]{Strings.get(58)};
                    break;
            }
            // Button mode 0 gives the popup both default soft keys.
            showList(lines, 0, Strings.get(51));
        }
        return shown;
    }

    /**
     * Shows message with custom soft key labels; both keys replay action 121, with leftData or
     * rightData. An empty label leaves that key to showPopup's default, and a null message becomes
     * a single space so the page still has a line. Nothing happens while a popup is showing.
     */
    public final void showDialog(String message, String leftLabel, Object leftData, String rightLabel, Object rightData) {
        String heading = Strings.get(51);
        if (mode == 0) {
            pendingAction = 121;
            pendingRightAction = 121;
            pendingData = leftData;
            pendingRightData = rightData;
            String[] lines = {message == null ? " " : message};
            Page page = BrowserScreen.buildMessage(lines, heading);
            Command2 left = null;
            Command2 right = null;
            if (StringUtil.hasText(leftLabel)) {
                left = new Command2(leftLabel, (short) -1);
            }
            if (StringUtil.hasText(rightLabel)) {
                right = new Command2(rightLabel, (short) -1);
            }
            showPopup(page, 0, left, right);
            app.applyMask(62);
        }
    }

    /**
     * Button mode 1 shows one key: with no pending left action, as after any popup closes, only
     * the confirm key on the right.
     */
    public final void showWarning(String[] lines) {
        showList(lines, 1, Strings.get(78));
    }

    /**
     * Storing -91 first makes showPopup give this popup only the exit key on the left, which
     * replays action -91 when pressed.
     */
    public final void showInfo(String[] lines) {
        pendingAction = -91;
        showList(lines, 1, Strings.get(78));
    }

    /**
     * Builds a message page from lines under heading and shows it in the popup.
     */
    public final void showList(String[] lines, int buttons, String heading) {
        showOptions(BrowserScreen.buildMessage(lines, heading), buttons);
    }

    public final void showOptions(Page page, int buttons) {
        showPopup(page, buttons, null, null);
    }

    /**
     * Does nothing while a popup is showing. Otherwise it closes an open menu or overlay, disposes
     * and replaces the previous popup page, enters mode 1, sizes and positions the popup, lays out
     * the page for the body below the title and picks the soft keys.
     */
    private final void showPopup(Page page, int buttons, Command2 left, Command2 right) {
        if (mode == 1) {
            return;
        }
        MenuController popup;
        if ((popup = currentMenu()) != null && popup.openState == 1) {
            popup.close();
        } else if (overlay != null && overlay.openState == 1) {
            overlay.close();
        }
        if (this.popupPage != null) {
            this.popupPage.dispose();
            this.popupPage = null;
        }
        this.popupPage = page;
        mode = 1;
        // Popup height is content plus title, capped at maxPopupHeight, and the popup sits
        // directly above the soft key bar. Content 80, title 20 and a bar top of 300 give height
        // 100 at top 200. barLayout 2 raises it by one softKeyBarHeight.
        BrowserScreen.popupHeight = Math.min(page.contentHeight + BrowserScreen.popupTitleHeight, BrowserScreen.maxPopupHeight);
        BrowserScreen.popupTop = BrowserScreen.bottomBand[0] - BrowserScreen.popupHeight;
        if (BrowserScreen.barLayout == 2) {
            BrowserScreen.popupTop -= softKeyBarHeight();
        }
        int bodyHeight = BrowserScreen.popupHeight - BrowserScreen.popupTitleHeight;
        page.layout(BrowserScreen.popupTop + BrowserScreen.popupTitleHeight, BrowserScreen.popupWidth, bodyHeight);
        page.setViewport(BrowserScreen.popupWidth, bodyHeight);
        switch (buttons) {
            case 0:
                popupLeft = left != null ? left : app.cmdExit;
                popupRight = right != null ? right : app.cmdConfirm;
                break;
            case 1:
                if (pendingAction != -1) {
                    popupLeft = app.cmdExit;
                    break;
                }
                popupRight = app.cmdConfirm;
                break;
            default:
                break;
        }
        refreshRepaint();
    }

    /**
     * False for busy windows, modal states, locked pages and popup mode. useCurrent checks the
     * outer current page instead of the selected tab page; the chosen page must not be null.
     */
    public final boolean hasCommandsFor(boolean useCurrent) {
        boolean available = true;
        Page page = useCurrent ? currentEntry() : activeEntry();
        if (windowType > 0 || isModal() || page.isLocked() || mode == 1) {
            available = false;
        }
        return available;
    }

    /**
     * Same check as hasCommandsFor(false), on the active entry.
     */
    public final boolean canShowCommands() {
        return hasCommandsFor(false);
    }

    private final boolean isBusy() {
        return windowType > 0;
    }

    public final void openContextMenu(int x, int y) {
        // Key 49 is first offered to the tab bar key handler; if that handles it, no menu opens. A
        // host with its menu open is closed instead of opening a menu.
        int[] result = {0};
        handleTabBarKey(Canvas.KEY_NUM1, result);
        if (result[0] == 4) {
            return;
        }
        Window current;
        Page page;
        // The target is the app's current window, which may differ from this one, and a page
        // flagged by hasNoMenu gets nothing.
        if ((page = (current = app.currentItem()).activeEntry()) != null && !page.hasNoMenu()) {
            if (current.host != null && current.host.isMenuOpen()) {
                current.host.close();
            } else if (page.host != null && page.host.isMenuOpen()) {
                page.host.close();
            } else {
                showContextMenu(page, x, y, null);
            }
            refreshRepaint();
        }
    }

    /*
     * 添加菜单
     */
    public final void showContextMenu(Page page, int x, int y, MenuController preset) {
        // Builds and opens the context menu. With a focused item it is anchored at the item's
        // horizontal centre and top edge in screen coordinates; with x and y both -1 and no focus
        // it sits centred at a quarter of the screen height. Example: pageWidth 240 and minWidth
        // 100 give x 70, screenHeight 320 gives y 80.
        boolean focused = page == null ? false : page.hasFocusRecord(page.focusNode, page.focusIndex);
        byte[] record = null;
        MenuController popup = null;
        if (focused) {
            Vector records = page.getRecords(page.focusNode, page.focusIndex, 1);
            int[] bounds = new int[4];
            record = Page.itemAt(page.focusNode, page.focusIndex);
            page.getItemBounds(page.focusNode, (byte[]) records.elementAt(0), bounds);
            bounds[2] = LayoutNode.readHigh12(record, 5);
            x = bounds[0] + (bounds[2] > 0 ? bounds[2] >> 1 : 0);
            y = bounds[1] - page.scrollY + BrowserScreen.contentTop;
        } else if (x == -1 && y == -1) {
            x = (BrowserScreen.pageWidth - MenuController.minWidth) >> 1;
            y = BrowserScreen.screenHeight >> 2;
        }
        boolean addExtra = true;
        // A preset menu is used as is and never gets the home page item.
        if (preset != null) {
            popup = preset;
            addExtra = false;
        } else if (focused) {
            // Items depend on the focused record type: type 17, or a type 14 record showing an
            // image, gets the list with 61 and 36; other type 14 records get the list with 47 and
            // 5; type 60 gets two items; anything else, or no focus, falls back to the six-item
            // default.
            if (record[0] != 17 && (record[0] != 14 || !page.isImageAt(page.focusNode, page.focusIndex))) {
                if (record[0] == 14) {
                    BrowserScreen.addMenuItems(popup = new MenuController(9, 1, app), new int[]{28, 24, 30, 47, 13, 33, 5, 31});
                } else if (record[0] == 60) {
                    BrowserScreen.addMenuItems(popup = new MenuController(2, 1, app), new int[]{28, 24});
                }
            } else {
                BrowserScreen.addMenuItems(popup = new MenuController(9, 1, app), new int[]{28, 24, 61, 36, 30, 13, 33, 31});
            }
        }
        if (popup == null) {
            BrowserScreen.addMenuItems(popup = new MenuController(7, 1, app), new int[]{23, 24, 30, 13, 33, 31});
        }
        // The home page gets one extra item with action 125, its label depending on stateCode.
        if (addExtra && page != null && page.isHomePage()) {
            popup.addItem(Strings.get(RecordStorage.stateCode == 0 ? 364 : 365), (byte) 125, null);
        }
        showOverlay(popup, x, y);
    }

    /**
     * Closes any previous overlay first, so a null popup just closes it. The new overlay opens at
     * x, y for this window.
     */
    public final void showOverlay(MenuController popup, int x, int y) {
        if (this.overlay != null) {
            this.overlay.close();
        }
        if (popup == null) {
            return;
        }
        this.overlay = popup;
        this.overlay.startX = x;
        this.overlay.startY = y;
        this.overlay.open(this);
    }

    /**
     * Types 52 and 61 navigate to actions 2 and 5. The result is always 0, so activateRecord
     * requests no repaint for them; exceptions are swallowed.
     */
    private static int activateShortcut(byte[] record) {
        try {
            if (record[0] == 52) {
                BrowserScreen.getInstance().navigateTo((byte) 2);
            } else if (record[0] == 61) {
                BrowserScreen.getInstance().navigateTo((byte) 5);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Both findText and setText delegate to the active entry, which must exist.
     */
    public final boolean findText(String text) {
        return activeEntry().findText(text);
    }

    public final void setText(String text) {
        activeEntry().setChars(text.toCharArray());
    }

    /**
     * Writes only position and size; the kind and highlight flag in slots 4 and 5 stay. An index
     * past the list is ignored.
     */
    private static void setItemBounds(int index, int x, int y, int width, int height) {
        if (index < toolbarItems.size()) {
            short[] bounds = (short[]) ((Object[]) toolbarItems.elementAt(index))[0];
            bounds[0] = (short) x;
            bounds[1] = (short) y;
            bounds[2] = (short) width;
            bounds[3] = (short) height;
        }
    }

    /**
     * Forces the shared toolbar to be rebuilt for the app's current active page even when that
     * page has not changed.
     */
    public static void rebuildToolbar() {
        adjustForEntry(true);
    }

    /**
     * toolbarItems is static and shared by all windows. It is rebuilt only when the active page
     * changes, unless forced. Each item is {bounds, label, image}, and bounds holds x, y, width,
     * height, kind and a highlight flag.
     */
    private static void adjustForEntry(boolean force) {
        Page page = BrowserScreen.getInstance().currentItem().activeEntry();
        if (!force && page != null && page == toolbarPage) {
            return;
        }
        toolbarPage = page;
        toolbarItems.removeAllElements();
        // The home page gets one item of kind 4, inserted in the middle. Other pages, outside
        // barLayout 2, get a clock item of kind 1 whose text drawToolbar refreshes on every
        // paint.
        if (page.isHomePage()) {
            // Image and label depend on stateCode; compact mode or stateCode 1 leaves the label
            // out so only the image shows.
            Image image = RecordStorage.getImage(RecordStorage.stateCode == 0 ? 73 : 74);
            String label = !Device.isCompactMode() && RecordStorage.stateCode != 1 ? Strings.get(366) : null;
            short[] bounds = {0, 0, 0, 0, 4, 1};
            Object[] item = {bounds, label, image};
            boolean present = false;
            int size;
            if ((size = toolbarItems.size()) != 0) {
                for (int index = 0; index < size; index++) {
                    if (((short[]) ((Object[]) toolbarItems.elementAt(index))[0])[4] == 4) {
                        present = true;
                        break;
                    }
                }
            }
            if (!present) {
                toolbarItems.insertElementAt(item, toolbarItems.size() / 2);
            }
            return;
        }
        // The clock's highlight flag is 0, so drawToolbar never highlights it.
        if (BrowserScreen.barLayout != 2) {
            String clock = StringUtil.currentTimeText();
            short[] bounds = {0, 0, 0, 0, 1, 0};
            Object[] item = {bounds, clock, null};
            toolbarItems.addElement(item);
        }
    }

    /**
     * The toolbar shows only in a type 0 window without a parent, and only while no progress bar,
     * popup, open overlay, open menu or active text editor is present.
     */
    private boolean isToolbarShown() {
        return !isTopOpen() && windowType == 0 && mode != 1 && (overlay == null || overlay.openState != 1)
                && (menu == null || menu.openState != 1) && !TextEditor.getInstance().isActive() && !hasParent();
    }

    /**
     * Draws a vertical bar at the right edge and, when the page is wider than its view, a
     * horizontal bar along the view bottom. For a tab page both bars are placed below the outer
     * and inner page tops.
     */
    public final void drawScrollBars(Graphics2 g) {
        Page current = currentEntry();
        Page active = activeEntry();
        if (current != null && active != null) {
            boolean nested = current != active;
            int top = current.top;
            if (nested) {
                top += active.top;
            }
            short viewHeight = active.viewHeight;
            int color = RecordStorage.registers[57];
            if (active != null && !active.hideScrollBar()) {
                int barX = BrowserScreen.screenWidth - 3 - 1;
                // A short page that fills the view is measured as one view height, which gives a
                // full-length knob.
                int total = active.contentHeight < viewHeight && active.fillsView() ? viewHeight : active.contentHeight;
                int offset = active.scrollY;
                // A continuous page measures the whole chain of previous and next pages, and its
                // offset includes all heights above: heights 100, 300 and 200 with the middle page
                // scrolled to 50 give total 600 and offset 150.
                if (active.isContinuous()) {
                    Page walker;
                    int sum = (walker = activeEntry()).contentHeight + measureAbove(walker);
                    for (; walker.nextPage != null; walker = walker.nextPage) {
                        sum += walker.nextPage.contentHeight;
                    }
                    total = sum;
                    offset = active.scrollY + measureAbove(active);
                }
                drawScrollBar(g, barX, top, 3, viewHeight, total, viewHeight, offset, color, 0);
            }
            int barY = top + active.viewBottom - 3 - 1;
            int horizontalColor = RecordStorage.registers[57];
            if (active != null && active.contentWidth > active.viewWidth) {
                drawScrollBar(g, 0, barY, active.viewWidth, 3, active.contentWidth, active.viewWidth, active.scrollX,
                        horizontalColor, 1);
                return;
            }
            return;
        }
    }

    /**
     * Draws a scroll knob and returns its length, or 0 when nothing is drawn. The length is the
     * visible share of the bar, at least 10, and the position scales offset by the free track over
     * the scrollable range. Bar 200, visible 200, total 800 and offset 300 give a knob of 50 at
     * 300 * 150 / 600 = 75.
     */
    private static int drawScrollBar(Graphics2 g, int x, int y, int barWidth, int barHeight, int total, int visible, int offset,
            int color, int orientation) {
        if (barWidth > 0 && total >= visible) {
            int knob = Math.max(10, visible * (orientation == 0 ? barHeight : barWidth) / total);
            int knobOffset = offset * ((orientation == 0 ? barHeight : barWidth) - knob)
                    / (total - visible == 0 ? 1 : total - visible);
            int left = x;
            int top = y + 1;
            int knobWidth = 0;
            int knobHeight = 0;
            if (orientation == 0) {
                top += knobOffset;
                knobWidth = barWidth;
                // A vertical knob as long as the total draws nothing.
                if ((knobHeight = total == knob ? 0 : knob) == 0) {
                    return 0;
                }
            } else if (orientation == 1) {
                left = x + knobOffset;
                knobHeight = barHeight;
                knobWidth = total == knob ? 0 : knob;
            }
            g.save();
            g.saveClip();
            g.gfx.setClip(left, top, knobWidth, knobHeight);
            // In direct painting the knob rectangle is recorded in page coordinates, so drawPage
            // adds it to the next clip list and repaints the page over the old knob.
            if (!(Device.useBufferedPaint() && !TextEditor.getInstance().isActive())) {
                if (orientation == 0) {
                    if (BrowserScreen.verticalBarRect == null) {
                        BrowserScreen.verticalBarRect = new int[4];
                    }
                    BrowserScreen.verticalBarRect[0] = left;
                    BrowserScreen.verticalBarRect[1] = top - 1;
                    BrowserScreen.verticalBarRect[2] = knobWidth;
                    BrowserScreen.verticalBarRect[3] = knobHeight + 2;
                    toPageCoords(BrowserScreen.verticalBarRect);
                } else if (orientation == 1) {
                    if (BrowserScreen.horizontalBarRect == null) {
                        BrowserScreen.horizontalBarRect = new int[4];
                    }
                    BrowserScreen.horizontalBarRect[0] = left - 1;
                    BrowserScreen.horizontalBarRect[1] = top;
                    BrowserScreen.horizontalBarRect[2] = knobWidth + 2;
                    BrowserScreen.horizontalBarRect[3] = knobHeight;
                    toPageCoords(BrowserScreen.horizontalBarRect);
                }
            }
            // A 3x3 half-transparent tile: vertical knobs get edge columns on both sides of a fill
            // column, horizontal knobs edge rows above and below a fill row.
            int[] pattern = new int[9];
            int edgeColor = RecordStorage.registers[61] | 0x7f000000;
            int fillColor = color | 0x7f000000;
            int phase = 0;
            for (int index = 0; index < pattern.length; index++) {
                if (orientation == 0) {
                    if (phase != 0 && phase != 2) {
                        pattern[index] = fillColor;
                    } else {
                        pattern[index] = edgeColor;
                    }
                    if (phase == 2) {
                        phase = 0;
                    } else {
                        phase++;
                    }
                } else if (orientation == 1) {
                    if (index >= 3 && index < pattern.length - 3) {
                        pattern[index] = fillColor;
                    } else {
                        pattern[index] = edgeColor;
                    }
                }
            }
            // The tile repeats every 3 pixels over the knob, clipped to the knob rectangle set
            // above.
            for (int px = left; px < left + knobWidth; px += 3) {
                for (int py = top; py < top + knobHeight; py += 3) {
                    drawTile(g.gfx, pattern, px, py, 3, 3);
                }
            }
            g.restoreClip();
            // One-pixel caps at both ends, a stronger middle pixel between two fainter ones.
            int[] cap = new int[3];
            for (int index = 0; index < cap.length; index++) {
                if (index == 1) {
                    cap[index] = edgeColor;
                } else {
                    cap[index] = RecordStorage.registers[61] | 0x30000000;
                }
            }
            if (orientation == 0) {
                drawTile(g.gfx, cap, left, top - 1, 3, 1);
                drawTile(g.gfx, cap, left, top + knobHeight, 3, 1);
                g.saveClip();
                g.clipRect(left, top - 1, 3, knobHeight + 2);
                BrowserScreen.getInstance().paintBackground(g, left, top - 1, 3, knobHeight + 2, false);
                g.restoreClip();
            } else {
                drawTile(g.gfx, cap, left - 1, top, 1, 3);
                drawTile(g.gfx, cap, left + knobWidth, top, 1, 3);
                g.saveClip();
                g.clipRect(left - 1, top, knobWidth + 2, 3);
                BrowserScreen.getInstance().paintBackground(g, left - 1, top, knobWidth + 2, 3, false);
                g.restoreClip();
            }
            g.restore();
            return knob;
        }
        return 0;
    }

    /**
     * Blends a w x h ARGB tile over the screen at x, y, the part inside the screen only: a phone clips
     * the rest, and some hosts' drawRGB throws for a point outside the screen.
     */
    private static void drawTile(Graphics g, int[] argb, int x, int y, int w, int h) {
        int left = Math.max(x, 0), top = Math.max(y, 0);
        int right = Math.min(x + w, BrowserScreen.screenWidth), bottom = Math.min(y + h, BrowserScreen.screenHeight);
        if (left < right && top < bottom) {
            g.drawRGB(argb, (top - y) * w + left - x, w, left, top, right - left, bottom - top, true);
        }
    }

    /**
     * Clips one row below the bar as well before drawing the cached background; a zero height
     * draws nothing.
     */
    public final void drawTitleBar(Graphics2 g, int y, int width, int height) {
        if (height == 0) {
            return;
        }
        g.saveClip();
        g.gfx.setClip(0, y, width, height + 1);
        drawTitleBackground(g, width, height, 0);
        g.restoreClip();
    }

    /**
     * The background is rendered once into imageBuffers[0] and reused; only a change of height rebuilds
     * it. The popup title is also drawn through this method.
     */
    private void drawTitleBackground(Graphics2 g, int width, int height, int y) {
        int cachedHeight = 0;
        if (app.imageBuffers[0] != null) {
            cachedHeight = app.imageBuffers[0].getHeight();
        }
        // Rebuilding layers a fill in registers[3], image 37 tiled across, images 39 and 41 at the
        // ends and 40 centred, then three bottom lines in registers 0 to 2. Width is not part of
        // the cache check, so the cached image keeps the width it was built with.
        if (app.imageBuffers[0] == null || cachedHeight != height) {
            Image tile;
            int tileWidth = (tile = RecordStorage.getImage(37)).getWidth();
            Image background = Image.createImage(width, height);
            Graphics2 buffer = new Graphics2(background.getGraphics());
            buffer.setColor(RecordStorage.registers[3]);
            buffer.fillRect(0, 0, width, height);
            for (int px = 0; px < width; px += tileWidth) {
                buffer.drawImage(tile, px, 0, Graphics.TOP | Graphics.LEFT);
            }
            Image leftCap;
            if ((leftCap = RecordStorage.getImage(39)) != null) {
                buffer.drawImage(leftCap, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            Image middle;
            if ((middle = RecordStorage.getImage(40)) != null) {
                buffer.drawImage(middle, width - middle.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
            }
            Image rightCap;
            if ((rightCap = RecordStorage.getImage(41)) != null) {
                buffer.drawImage(rightCap, width - rightCap.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            }
            for (int line = 0; line < 3; line++) {
                buffer.setColor(RecordStorage.registers[line]);
                buffer.drawLine(0, height - 3 + line, BrowserScreen.screenWidth, height - 3 + line);
            }
            app.imageBuffers[0] = null;
            app.imageBuffers[0] = background;
        }
        if (app.imageBuffers[0] != null) {
            g.gfx.drawImage(app.imageBuffers[0], 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the title row: a spinner while modal, on the right the loaded size during a load or
     * the clock on the home page, then the page icon and the title clipped between them. Nothing
     * is drawn in display modes 2 and 4, with zero height or while text is edited.
     */
    public final void drawTitle(Graphics2 g, int y, int width, int height) {
        Page page;
        if ((page = activeEntry()) != null && height != 0 && app.displayMode != 4 && app.displayMode != 2) {
            int fontHeight = StringUtil.fontHeight(BrowserScreen.uiFont);
            int right = BrowserScreen.screenWidth - 7;
            int textLeft = height;
            if (TextEditor.getInstance().isActive()) {
                return;
            }
            int radius = fontHeight / 2;
            if (isModal()) {
                g.saveClip();
                g.gfx.setClip(0, y, width, height);
                int centerX;
                if (Device.isLeftSpinner() || Device.isSlowDevice()) {
                    centerX = radius;
                } else {
                    centerX = right - radius - 2;
                }
                int centerY = y + radius + 1;
                // 旋转的加载指示器，八根辐条
                int[] outerX = {0, 5, 8, 5, 0, -5, -8, -5};
                int[] outerY = {-8, -5, 0, 5, 8, 5, 0, -5};
                int[] innerX = {0, 3, 5, 3, 0, -3, -5, -3};
                int[] innerY = {-5, -3, 0, 3, 5, 3, 0, -3};
                for (int spoke = 0; spoke < innerY.length; spoke++) {
                    // Spoke s takes register 381 + (8 + animTick - s) mod 8, so at tick 0 spoke 0
                    // uses 381 and spoke 1 uses 388; each frame moves the shades on by one spoke.
                    int spokeColor = RecordStorage.registers[381 + (innerY.length + animTick - spoke) % innerY.length];
                    int x1 = innerX[spoke] + centerX;
                    int y1 = innerY[spoke] + centerY;
                    int x2 = outerX[spoke] + centerX;
                    int y2 = outerY[spoke] + centerY;
                    g.gfx.setColor(spokeColor);
                    // Vertical and horizontal spokes are drawn two pixels thick; diagonal ones
                    // below become a stair of 2x2 squares.
                    if (x1 == x2) {
                        for (int shift = -1; shift <= 0; shift++) {
                            g.gfx.drawLine(x1 + shift, y1, x2 + shift, y2);
                        }
                    } else if (y1 == y2) {
                        for (int shift = -1; shift <= 0; shift++) {
                            g.gfx.drawLine(x1, y1 - shift, x2, y2 - shift);
                        }
                    }
                    if (x1 < x2) {
                        if (y1 > y2) {
                            y1--;
                            while (x1 < x2) {
                                g.gfx.fillRect(x1, y1, 2, 2);
                                x1++;
                                y1--;
                            }
                        } else if (y1 < y2) {
                            y1++;
                            while (x1 < x2) {
                                g.gfx.fillRect(x1, y1, 2, 2);
                                x1++;
                                y1++;
                            }
                        }
                    } else if (x1 > x2) {
                        if (y1 > y2) {
                            int px = x1 - 1 - 1;
                            y1--;
                            for (; y1 + 1 > y2; y1--) {
                                g.gfx.fillRect(px, y1, 2, 2);
                                px--;
                            }
                        } else if (y1 < y2) {
                            int px = x1 - 1 - 1;
                            y1++;
                            for (; y1 < y2 + 1; y1++) {
                                g.gfx.fillRect(px, y1, 2, 2);
                                px--;
                            }
                        }
                    }
                }
                animTick++;
                // Resets the tick when incrementing wrapped to a negative value, keeping the
                // modulo above non-negative.
                if (animTick < 0) {
                    animTick = 0;
                }
                g.restoreClip();
            }
            // textRight is where the title must stop: the right margin less a square of the title
            // height, less whatever the size or clock text needs.
            int textRight = right - (height + 2);
            if (isModal() && activeTask != null && activeTask.sizeKb() > 0) {
                String size = StringUtil.concat(String.valueOf(activeTask.sizeKb()), "K");
                int sizeWidth = StringUtil.textWidth(BrowserScreen.uiFont, size);
                textRight -= sizeWidth + 2;
                g.setColor(RecordStorage.registers[4]);
                g.setFont(BrowserScreen.uiFont);
                g.drawText(size, textRight, y, sizeWidth, height, 3, 2, false);
            } else if (page.isHomePage()) {
                int clockWidth = StringUtil.textWidth(BrowserScreen.uiFont, StringUtil.clockText);
                textRight -= clockWidth + 2;
                g.setFont(BrowserScreen.uiFont);
                int clockColor = RecordStorage.registers[4];
                long now;
                // The clock text is recomputed at most once a minute.
                if ((now = System.currentTimeMillis()) - StringUtil.lastClockUpdate > 60000L) {
                    StringUtil.lastClockUpdate = now;
                    StringUtil.clockText = StringUtil.currentTimeText();
                }
                g.setColor(clockColor);
                g.drawText(StringUtil.clockText, textRight, y, clockWidth, height, 3, 2, false);
            }
            Image icon;
            if (page.iconId != -1 && (icon = page.getImage(page.iconId)) != null) {
                int iconWidth = icon.getWidth();
                int iconHeight = icon.getHeight();
                int barHeight = BrowserScreen.titleBar[1] - BrowserScreen.titleBar[0];
                // The icon is centred in the title bar height, or placed at the top when it is at
                // least as tall.
                int iconY = iconHeight >= barHeight ? 0 : barHeight - iconHeight >> 1;
                g.saveClip();
                g.gfx.setClip(height, -2, iconWidth + 1, height);
                g.gfx.drawImage(icon, height, iconY, Graphics.TOP | Graphics.LEFT);
                g.restoreClip();
                textLeft = height + (iconWidth + 2);
            }
            String text;
            // An empty title falls back to the app's home URL.
            if (StringUtil.isEmpty(text = page.getTitle())) {
                text = app.homeUrl;
            }
            g.saveClip();
            g.gfx.setClip(textLeft, y, textRight - textLeft, height);
            g.save();
            g.setColor(RecordStorage.registers[4]);
            g.setFont(BrowserScreen.uiFont);
            g.drawText(text, textLeft, y, textRight - textLeft, height, 1, "...", false, 0);
            g.restore();
            g.restoreClip();
            return;
        }
    }

    /**
     * Draws the open menu, clipped to the title and content area; nothing while it is closed.
     */
    public final void drawMenu(Graphics2 g) {
        MenuController popup;
        if ((popup = currentMenu()) == null) {
            return;
        }
        if (popup.openState != 1) {
            return;
        }
        g.gfx.setClip(0, 0, BrowserScreen.screenWidth, BrowserScreen.contentHeight + BrowserScreen.contentTop);
        g.save();
        g.setFont(BrowserScreen.uiFont);
        popup.render(g);
        g.restore();
    }

    /**
     * Same for the overlay: any openState other than 1 draws nothing.
     */
    public final void drawOverlay(Graphics2 g) {
        if (this.overlay != null && this.overlay.openState != 0) {
            MenuController popup;
            if ((popup = this.overlay).openState != 1) {
                return;
            }
            g.gfx.setClip(0, 0, BrowserScreen.screenWidth, BrowserScreen.contentHeight + BrowserScreen.contentTop);
            g.save();
            g.setFont(BrowserScreen.uiFont);
            popup.render(g);
            g.restore();
            return;
        }
    }

    /**
     * side -1 gives the right key's label, any other value the left one. The left label is
     * replaced by Strings.get(256) while the menu is open outside a load, or while the overlay is
     * open.
     */
    private String labelFor(int side) {
        String label = null;
        if (side == -1) {
            Command2 command;
            if ((command = rightSoftKey()) != null) {
                label = command.getLabel();
            }
        } else {
            Command2 command;
            if ((command = leftSoftKey()) != null) {
                label = command.getLabel();
            }
            if (!isLoading() && currentMenu() != null && currentMenu().openState == 1
                    || overlay != null && overlay.openState == 1) {
                label = Strings.get(256);
            }
        }
        return label;
    }

    /**
     * Font height plus 3 pixels above and below.
     */
    private static int softKeyBarHeight() {
        return StringUtil.fontHeight(BrowserScreen.uiFont) + 6;
    }

    /**
     * Paints the soft key bar: the cached background, toolbar layout and items, both labels with
     * hover highlights, and the progress bar while kind is 1.
     */
    public final void drawSoftKeys(Graphics2 g) {
        int top = BrowserScreen.bottomBand[0];
        // In barLayout 2 the bar grows upward by one softKeyBarHeight while a popup or the top
        // progress bar is shown.
        if (BrowserScreen.barLayout == 2 && (mode == 1 || isTopOpen() && mode == 0)) {
            top -= softKeyBarHeight();
        }
        int height = BrowserScreen.bottomBand[1] - top;
        drawSoftKeyBackground(g, 0, top, BrowserScreen.screenWidth, height);
        int width = BrowserScreen.screenWidth;
        String rightLabel = labelFor(-1);
        String leftLabel = labelFor(1);
        itemPadding = 7;
        // Toolbar layout shares out the width between the two label areas, each being the wider
        // label plus 7. Example: width 240, widest label 40, items 30 and 20 wide: free 146, gap
        // (146 - 50) / 3 = 32, padding 7, spacing 18, so the slots are 44 and 34 wide and start at
        // 72 and 134.
        if (isToolbarShown()) {
            adjustForEntry(false);
            int maxLabel = Math.max(StringUtil.textWidth(BrowserScreen.uiFont, rightLabel),
                    StringUtil.textWidth(BrowserScreen.uiFont, leftLabel));
            int free = width - (maxLabel + 7 << 1);
            int size;
            if ((size = toolbarItems.size()) != 0) {
                int used = 0;
                for (int index = 0; index < size; index++) {
                    int itemWidth = 0;
                    Object[] item;
                    if ((item = (Object[]) toolbarItems.elementAt(index))[1] != null) {
                        itemWidth = 0 + StringUtil.textWidth(BrowserScreen.uiFont, (String) item[1]);
                    }
                    if (item[2] != null) {
                        itemWidth += ((Image) item[2]).getWidth();
                    }
                    setItemBounds(index, 0, 0, itemWidth, 0);
                    used += itemWidth;
                }
                int gap = (free - used) / (size + 1);
                itemPadding = Math.min(gap >> 1, 7);
                int spacing = gap - (itemPadding << 1);
                // When the items need more than the free width, padding and spacing both drop to
                // 0.
                if (gap < 0) {
                    itemPadding = 0;
                    spacing = 0;
                }
                int left = maxLabel + 7 + itemPadding + spacing;
                for (int index = 0; index < size; index++) {
                    short itemWidth = 0;
                    if (index < toolbarItems.size()) {
                        itemWidth = ((short[]) ((Object[]) toolbarItems.elementAt(index))[0])[2];
                    }
                    int slotWidth = itemWidth + (itemPadding << 1);
                    setItemBounds(index, left, top, slotWidth, height);
                    left += slotWidth + spacing;
                }
            }
        }
        // In barLayout 2 the toolbar items, with their own background strips, are painted before
        // the labels as well.
        if (BrowserScreen.barLayout == 2 && mode != 1 && !isTopOpen()) {
            drawToolbar(g);
        }
        if (height != 0) {
            g.gfx.setClip(0, top, width, height);
            g.save();
            g.setFont(BrowserScreen.uiFont);
            int leftWidth = 0;
            if (leftLabel != null) {
                g.setColor(RecordStorage.registers[15]);
                leftWidth = StringUtil.textWidth(BrowserScreen.uiFont, leftLabel) + (itemPadding << 1);
                // The hovered soft key gets a highlight box and the highlight text colour from
                // registers[16].
                if (hoveredItem != null && hoveredItem == leftSoftKey()) {
                    drawHighlight(g, 7 - itemPadding, BrowserScreen.bottomBand[0], leftWidth, height);
                    g.setColor(RecordStorage.registers[16]);
                }
                g.drawText(leftLabel, 7, top, width, height, 1, 2, false);
            }
            int rightWidth = 0;
            if (rightLabel != null) {
                rightWidth = StringUtil.textWidth(BrowserScreen.uiFont, rightLabel) + (itemPadding << 1);
                g.setColor(RecordStorage.registers[15]);
                if (hoveredItem != null && hoveredItem == rightSoftKey()) {
                    drawHighlight(g, BrowserScreen.screenWidth - rightWidth - (7 - itemPadding), BrowserScreen.bottomBand[0],
                            rightWidth, height);
                    g.setColor(RecordStorage.registers[16]);
                }
                g.drawText(rightLabel, 0, top, width - 7, height, 3, 2, false);
            }
            if (mode != 1 && isTopOpen()) {
                String caption = null;
                int barWidth = width;
                if (StringUtil.hasText(title)) {
                    caption = title;
                }
                // Loading dots from app.nextLoadingDots are appended to the caption while the
                // active task has a progress timer.
                String text = StringUtil.concat(caption, activeTask != null && activeTask.hasProgressTimer()
                        ? new String(app.nextLoadingDots()) : "");
                // With a right label, the bar takes the width between the two label areas.
                if (rightLabel != null && isTopOpen()) {
                    barWidth = width - rightWidth - leftWidth;
                }
                int barHeight = height - 2;
                int barTop = top + 1;
                int barLeft = leftWidth;
                g.saveClip();
                Image frame;
                // The frame and fill images are cached in imageBuffers[7] and imageBuffers[4] and rebuilt when
                // the bar size changes.
                if (app.imageBuffers[7] != null && app.imageBuffers[7].getHeight() == barHeight && app.imageBuffers[7].getWidth() == barWidth) {
                    frame = app.imageBuffers[7];
                } else {
                    frame = app.imageBuffers[7] = Image.createImage(barWidth, barHeight);
                    new Graphics2(frame.getGraphics()).fillGradient(RecordStorage.registers, 0, 0, barWidth, barHeight, false, 18, 1);
                }
                Image fill;
                if (app.imageBuffers[4] != null && app.imageBuffers[4].getHeight() == barHeight && app.imageBuffers[4].getWidth() == barWidth) {
                    fill = app.imageBuffers[4];
                } else {
                    app.imageBuffers[4] = null;
                    fill = app.imageBuffers[4] = Image.createImage(barWidth, barHeight);
                    new Graphics2(fill.getGraphics()).fillGradient(RecordStorage.registers, 0, 0, barWidth, barHeight - 2, false, 389, 8);
                }
                g.gfx.setClip(barLeft, barTop, barWidth, barHeight);
                g.gfx.drawImage(frame, barLeft, barTop, Graphics.TOP | Graphics.LEFT);
                int filled;
                // Filled width is barWidth * progress / progressMax minus 2 for the frame, never
                // negative; barWidth 100 at progress 50 of 100 fills 48. progressMax is only ever
                // 1 or 100.
                if ((filled = barWidth * progress / progressMax - 2) < 0) {
                    filled = 0;
                }
                g.gfx.setClip(barLeft + 1, barTop + 1, filled, barHeight - 2);
                g.gfx.drawImage(fill, barLeft + 1, barTop + 1, Graphics.TOP | Graphics.LEFT);
                if (text != null) {
                    g.setColor(RecordStorage.registers[20]);
                    g.drawText(text, barLeft + 6, barTop, barWidth - 8, barHeight, 1, 2, false);
                }
                g.restoreClip();
            }
            drawToolbar(g);
            g.restore();
        }
        BrowserScreen.getInstance().paintBackground(g, 0, top, BrowserScreen.screenWidth, height, false);
    }

    /**
     * Draws the cached soft key background at x, y clipped to the given rectangle. Rebuilding
     * layers a fill in register 11, image 38 tiled, images 42 and 44 at the ends and 43 centred,
     * three top lines in registers 6 to 8 and a bottom line in register 12. drawToolbar also uses
     * it for each item strip in barLayout 2.
     */
    private void drawSoftKeyBackground(Graphics2 g, int x, int y, int width, int height) {
        if (height == 0) {
            return;
        }
        g.gfx.setClip(x, y, width, height);
        int cachedHeight = 0;
        if (app.imageBuffers[1] != null) {
            cachedHeight = app.imageBuffers[1].getHeight();
        }
        // Cached in imageBuffers[1]; rebuilt only when the height changes.
        if (cachedHeight != height || app.imageBuffers[1] == null) {
            int[] colors = RecordStorage.registers;
            Image tile;
            int tileWidth = (tile = RecordStorage.getImage(38)).getWidth();
            Image background = Image.createImage(width, height);
            Graphics2 buffer = new Graphics2(background.getGraphics());
            buffer.setColor(colors[11]);
            buffer.fillRect(x, 0, width, height);
            for (int px = 0; px < width; px += tileWidth) {
                buffer.drawImage(tile, px, 0, Graphics.TOP | Graphics.LEFT);
            }
            Image leftCap;
            if ((leftCap = RecordStorage.getImage(42)) != null) {
                buffer.drawImage(leftCap, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            Image middle;
            if ((middle = RecordStorage.getImage(43)) != null) {
                buffer.drawImage(middle, width - middle.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
            }
            Image rightCap;
            if ((rightCap = RecordStorage.getImage(44)) != null) {
                buffer.drawImage(rightCap, width - rightCap.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            }
            for (int line = 0; line < 3; line++) {
                buffer.setColor(colors[line + 6]);
                buffer.drawLine(x, line, width, line);
            }
            buffer.setColor(colors[12]);
            buffer.drawLine(x, height - 1, width, height - 1);
            app.imageBuffers[1] = background;
        }
        g.gfx.drawImage(app.imageBuffers[1], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws each shared toolbar item within its bounds. An item with both image and label shows
     * the image at the left padding and the label right-aligned; otherwise image and label are
     * each centred. Kind 1 items get the current time as text on every paint.
     */
    private void drawToolbar(Graphics2 g) {
        if (!isToolbarShown()) {
            return;
        }
        int size = toolbarItems.size();
        for (int index = 0; index < size; index++) {
            Object[] item;
            short[] bounds = (short[]) (item = (Object[]) toolbarItems.elementAt(index))[0];
            if (BrowserScreen.barLayout == 2) {
                drawSoftKeyBackground(g, bounds[0], bounds[1], bounds[2], bounds[3]);
            }
            if (hoveredItem == item && bounds[5] == 1) {
                drawHighlight(g, bounds[0], bounds[1], bounds[2], bounds[3]);
            }
            if (item[2] != null && item[1] != null) {
                g.drawImage((Image) item[2], bounds[0] + itemPadding, bounds[1], bounds[2], bounds[3], Graphics.LEFT);
                if (item[1] != null) {
                    if (bounds[4] == 1) {
                        item[1] = StringUtil.currentTimeText();
                    }
                    g.setColor(hoveredItem == item ? RecordStorage.registers[16] : RecordStorage.registers[15]);
                    g.drawText((String) item[1], bounds[0], bounds[1], bounds[2] - itemPadding, bounds[3], 3, 2, false);
                }
            } else {
                if (item[2] != null) {
                    g.drawImage((Image) item[2], bounds[0], bounds[1], bounds[2], bounds[3], Graphics.HCENTER);
                }
                if (item[1] != null) {
                    if (bounds[4] == 1) {
                        item[1] = StringUtil.currentTimeText();
                    }
                    g.setColor(hoveredItem == item ? RecordStorage.registers[16] : RecordStorage.registers[15]);
                    g.drawText((String) item[1], bounds[0], bounds[1], bounds[2], bounds[3], 2, 2, false);
                }
            }
        }
    }

    private void drawHighlight(Graphics2 g, int x, int y, int width, int height) {
        // A 16-pixel gradient tile cached in imageBuffers[18] by height, repeated across the width and
        // clipped to it.
        if (app.imageBuffers[18] == null || app.imageBuffers[18].getHeight() != height) {
            Image image = Image.createImage(16, height);
            new Graphics2(image.getGraphics()).fillGradient(RecordStorage.registers, 0, 0, 16, height, false, 312, 10);
            app.imageBuffers[18] = image;
        }
        if (app.imageBuffers[18] != null) {
            g.saveClip();
            g.gfx.setClip(x, y, width, height);
            int tileWidth = app.imageBuffers[18].getWidth();
            // The loop runs to x + width inclusive so the last partial tile reaches the end, and
            // the clip trims it. A frame in registers[322] outlines the box.
            for (int px = x; px <= x + width; px += tileWidth) {
                g.gfx.drawImage(app.imageBuffers[18], px, y, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(RecordStorage.registers[322]);
            g.gfx.drawRect(x, y, width - 1, height - 1);
            g.restoreClip();
        }
    }

    /**
     * Requests repaint mask 62 only when this is the app's current window; requestRedraw asks for
     * mask 2 under the same rule.
     */
    public final void refreshRepaint() {
        if (app != null && app.currentItem() == this) {
            app.applyMask(62);
        }
    }

    public final void serviceRepaints() {
        if (app != null) {
            app.serviceRepaints();
        }
    }

    public final void requestRedraw() {
        if (app != null && app.currentItem() == this) {
            app.applyMask(2);
        }
    }

    /*
     * 绘图函数
     */
    public final void drawPopup(Graphics2 g) {
        // Paints the popup while mode is 1: the page body, its title on the shared title
        // background and a scroll marker. The popup does not animate scrolling, since scrollY
        // jumps to the target on each paint.
        if (mode == 1 && this.popupPage != null) {
            Page page = this.popupPage;
            int bodyHeight = BrowserScreen.popupHeight - BrowserScreen.popupTitleHeight;
            g.gfx.setClip(0, BrowserScreen.popupTop, BrowserScreen.popupWidth, BrowserScreen.popupHeight);
            page.scrollY = page.targetScrollY;
            // Page y 0 lands right below the popup title, shifted up by the scroll.
            g.setOrigin(0, BrowserScreen.popupTop + BrowserScreen.popupTitleHeight - page.scrollY);
            Vector clips = new Vector(1);
            clips.addElement(new int[]{page.scrollX, page.scrollY, BrowserScreen.popupWidth, bodyHeight});
            page.paint(g, clips);
            clips.removeAllElements();
            page.paintOverlay(g);
            String heading;
            String caption = (heading = page.getTitle()) == null ? Strings.get(51) : heading;
            // The popup title shares the imageBuffers[0] cache with the window title bar, so
            // different heights rebuild the image whenever the other one was drawn last.
            drawTitleBackground(g, BrowserScreen.popupWidth, BrowserScreen.popupTitleHeight, BrowserScreen.popupTop);
            g.setColor(RecordStorage.registers[4]);
            g.setFont(BrowserScreen.uiFont);
            g.drawText(caption, 4, BrowserScreen.popupTop, BrowserScreen.popupWidth - 4, BrowserScreen.popupTitleHeight, 1, 2, false);
            BrowserScreen.getInstance().paintBackground(g, 0, BrowserScreen.popupTop, BrowserScreen.popupWidth, BrowserScreen.popupTitleHeight, false);
            // The marker scales scrollY by the visible body over the scrollable range: content
            // 300, body 100 and scrollY 100 put it 50 pixels below the title.
            if (page.contentHeight > bodyHeight) {
                int visible = BrowserScreen.popupHeight - BrowserScreen.popupTitleHeight;
                int offset = page.scrollY * visible / (page.contentHeight - visible);
                g.setColor(6908265);
                int arrowX = 0 + BrowserScreen.popupWidth - 2;
                int arrowY = BrowserScreen.popupTop + BrowserScreen.popupTitleHeight + offset;
                g.gfx.fillTriangle(arrowX - 2, arrowY, arrowX + 1, arrowY + 3, arrowX + 1, arrowY - 3);
            }
        }
    }

    /**
     * Draws the five-slot tab bar when the current page shows one: a cached background, the
     * selection marker under the selected slot, one icon per slot and arrows at both ends. An
     * exception stops the drawing, and the finally block restores clip and graphics state in every
     * case.
     */
    public final void drawTabBar(Graphics2 g) {
        Page page;
        if ((page = currentEntry()) != null && page.showsTabBar()) {
            g.save();
            g.saveClip();
            try {
                int top = BrowserScreen.contentTop;
                int width = BrowserScreen.screenWidth;
                byte barHeight = BrowserScreen.startTabBarHeight;
                // Cached in imageBuffers[9] and rebuilt when the bar height changes; the min and
                // max give an image exactly screenWidth wide.
                if (app.imageBuffers[9] == null || app.imageBuffers[9].getHeight() != barHeight) {
                    int[] colors = RecordStorage.registers;
                    Image topImage = RecordStorage.getImage(11);
                    Image bottomImage = RecordStorage.getImage(12);
                    int imageWidth = Math.min(Math.max(Math.max(topImage.getWidth(), bottomImage.getWidth()),
                            BrowserScreen.screenWidth << 3), BrowserScreen.screenWidth);
                    Image background = Image.createImage(imageWidth, barHeight);
                    Graphics2 buffer = new Graphics2(background.getGraphics());
                    buffer.fillGradient(colors, 0, 0, imageWidth, barHeight, false, 67, 10);
                    if (colors != null) {
                        for (int line = 0; line < 2; line++) {
                            buffer.setColor(colors[line + 77]);
                            buffer.drawLine(0, barHeight - 2 + line, imageWidth, barHeight - 2 + line);
                        }
                    }
                    if (topImage != null) {
                        int tileWidth = topImage.getWidth();
                        for (int px = 0; px < imageWidth; px += tileWidth) {
                            buffer.drawImage(topImage, px, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (bottomImage != null) {
                        int bottomHeight = bottomImage.getHeight();
                        int tileWidth = bottomImage.getWidth();
                        for (int px = 0; px < imageWidth; px += tileWidth) {
                            buffer.drawImage(bottomImage, px, barHeight - bottomHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    app.imageBuffers[9] = background;
                }
                if (app.imageBuffers[9] != null) {
                    int tileWidth = app.imageBuffers[9].getWidth();
                    for (int px = 0; px < width; px += tileWidth) {
                        g.gfx.drawImage(app.imageBuffers[9], px, top, Graphics.TOP | Graphics.LEFT);
                    }
                }
                int iconTop = top + 2;
                int tabArea = width - 24;
                int iconArea = barHeight - 3;
                int tabWidth;
                int middleWidth = (tabWidth = tabArea / 5) + tabArea % 5;
                Image marker;
                if ((marker = RecordStorage.getImage(page.tabFocus == 1 ? 14 : 13)) != null) {
                    int markerWidth = marker.getWidth();
                    int markerHeight = marker.getHeight();
                    if (page.tabs != null) {
                        int size = page.tabs.size();
                        int left = 12;
                        // Slot contents start at firstVisibleTab and follow the rule at the loop's
                        // end: an odd tab other than 1 steps down by 2, tab 1 goes to 0, an even
                        // tab steps up by 2. Starting at 3 the slots hold 3, 1, 0, 2, 4.
                        int tab = page.firstVisibleTab;
                        for (int slot = 0; slot < 5; slot++) {
                            int slotWidth = 2 == slot ? middleWidth : tabWidth;
                            int markWidth = Math.min(markerWidth, slotWidth);
                            int markLeft = left + (slotWidth - markWidth >> 1);
                            if (page.selectedTab == tab) {
                                int markTop = top + barHeight - markerHeight - 1;
                                g.saveClip();
                                // Where mirrorTabImage is true, the marker is drawn as two clipped
                                // halves, the right half anchored TOP | RIGHT. Elsewhere it
                                // is a filled block with two edge lines on each side.
                                if (Device.mirrorTabImage()) {
                                    g.gfx.setClip(markLeft, top, markWidth >> 1, barHeight);
                                    g.gfx.drawImage(marker, markLeft, markTop, Graphics.TOP | Graphics.LEFT);
                                    g.gfx.setClip(markLeft + (markWidth >> 1), top, markWidth + 1 >> 1, barHeight);
                                    g.gfx.drawImage(marker, markLeft + markWidth - 1, markTop, Graphics.TOP | Graphics.RIGHT);
                                } else {
                                    g.gfx.setClip(markLeft, top + 1, markWidth, barHeight - 2);
                                    g.gfx.setColor(page.tabFocus == 1 ? RecordStorage.registers[65] : RecordStorage.registers[64]);
                                    g.gfx.fillRect(markLeft, top, markWidth, barHeight);
                                    g.gfx.setColor(RecordStorage.registers[62]);
                                    g.gfx.drawLine(markLeft, top, markLeft, top + barHeight - 1);
                                    g.gfx.drawLine(markLeft + markWidth - 1, top, markLeft + markWidth - 1, top + barHeight - 1);
                                    g.gfx.setColor(RecordStorage.registers[63]);
                                    g.gfx.drawLine(markLeft + 1, top, markLeft + 1, top + barHeight - 1);
                                    g.gfx.drawLine(markLeft + markWidth - 2, top, markLeft + markWidth - 2, top + barHeight - 1);
                                }
                                g.restoreClip();
                            }
                            if (tab < size) {
                                Object[] entry;
                                String key = (String) (entry = (Object[]) page.tabs.elementAt(tab))[0];
                                Image icon;
                                // An icon registered in app.tabIcons under the tab's key wins over
                                // the icon stored in the tab entry.
                                if (app.tabIcons != null && app.tabIcons.containsKey(key)) {
                                    icon = (Image) app.tabIcons.get(key);
                                } else {
                                    icon = (Image) entry[1];
                                }
                                int iconHeight = icon != null ? icon.getHeight() : 0;
                                int iconWidth = icon != null ? icon.getWidth() : 0;
                                int iconY = iconTop + (Math.max(iconArea - iconHeight, 0) >> 1);
                                int iconX = left + (Math.max(slotWidth - iconWidth, 0) >> 1);
                                if (icon != null) {
                                    g.gfx.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            left += 2 == slot ? middleWidth : tabWidth;
                            tab = (tab & 1) == 1 && tab != 1 ? tab - 2 : tab == 1 ? 0 : tab + 2;
                        }
                    }
                    // Triangles are drawn 4 pixels in from each edge, over the 10-pixel zones
                    // onPress uses for cycling tabs.
                    g.gfx.setColor(RecordStorage.registers[66]);
                    int arrowY = top + (barHeight >> 1);
                    int arrowX = width - 4;
                    g.gfx.fillTriangle(4, arrowY, 8, arrowY - 4, 8, arrowY + 4);
                    g.gfx.fillTriangle(arrowX, arrowY, arrowX - 4, arrowY - 4, arrowX - 4, arrowY + 4);
                }
                BrowserScreen.getInstance().paintBackground(g, 0, top, width, barHeight, false);
            } catch (Exception e) {
                return;
            } finally {
                g.restoreClip();
                g.restore();
            }
            return;
        }
    }

    /*
     * 设置显示大小
     */
    private void setSize(Page outer, Page inner) {
        // Layout runs only for pages whose layoutState is 1. The home window uses the full screen
        // width and others use pageWidth. Content wider than the view sets the viewport width to
        // -1.
        if (outer.layoutState() == 1) {
            outer.layout(BrowserScreen.contentTop, BrowserScreen.screenWidth, BrowserScreen.contentHeight);
            outer.setViewport(this == app.downloadWindow ? BrowserScreen.screenWidth : BrowserScreen.pageWidth, BrowserScreen.contentHeight);
            if (outer.contentWidth > outer.viewWidth) {
                outer.setViewport(-1, outer.viewHeight);
            }
        }
        // An inner tab page is only resized below its own top, not laid out again like the outer
        // page.
        if (outer != inner && inner.layoutState() == 1) {
            inner.setSize(BrowserScreen.screenWidth, BrowserScreen.contentHeight - inner.top);
            inner.setViewport(this == app.downloadWindow ? BrowserScreen.screenWidth : BrowserScreen.pageWidth,
                    BrowserScreen.contentHeight - inner.top);
            if (inner.contentWidth > inner.viewWidth) {
                inner.setViewport(-1, BrowserScreen.contentHeight - inner.top);
            }
        }
    }

    /**
     * Paints the current page, or the selected tab page inside it, and returns whether anything
     * was painted; false without an entry. It advances the scroll animation one step, sets the
     * origin, collects dirty rectangles, then paints through the page buffer or directly.
     */
    public final boolean drawPage(Graphics2 g, int flags) {
        Page current;
        if ((current = currentEntry()) == null) {
            return false;
        }
        Page active;
        if ((active = activeEntry()) == null) {
            return false;
        }
        boolean buffered = Device.useBufferedPaint() && !TextEditor.getInstance().isActive();
        boolean nested = current != active;
        setSize(current, active);
        int top = current.top;
        if (nested) {
            top += active.top;
        }
        int distanceY = active.targetScrollY - active.scrollY;
        int distanceX = active.targetScrollX - active.scrollX;
        int signY = distanceY < 0 ? -1 : 1;
        int signX = distanceX < 0 ? -1 : 1;
        short viewHeight = active.viewHeight;
        short viewWidth = active.viewWidth;
        int absY = Math.abs(distanceY);
        int absX = Math.abs(distanceX);
        // Each frame covers half the remaining distance, plus a quarter when frames take over 100
        // ms, and at least 6 pixels: 100 pixels away at 50 ms per frame moves 50, at 150 ms it
        // moves 75.
        int stepY = Math.max((absY >> 1) + (app.frameTime > 100 ? absY >> 2 : 0), 6);
        int stepX = Math.max((absX >> 1) + (app.frameTime > 100 ? absX >> 2 : 0), 6);
        // The scroll jumps straight to the target in these cases: the text editor is active, the
        // finger is scrolling, animations is off, 6 pixels or fewer remain, or frames take over 200
        // ms and the distance is no more than half the view.
        if (!TextEditor.getInstance().isActive() && !touchScrolling && RecordStorage.animations && Math.abs(absY) > 6
                && (app.frameTime <= 200 || Math.abs(absY) > viewHeight >> 1)) {
            active.scrollY += stepY * signY;
        } else {
            active.scrollY = active.targetScrollY;
        }
        if (!TextEditor.getInstance().isActive() && !touchScrolling && RecordStorage.animations && Math.abs(absX) > 6
                && (app.frameTime <= 200 || Math.abs(absX) > viewWidth >> 1)) {
            active.scrollX += stepX * signX;
        } else {
            active.scrollX = active.targetScrollX;
        }
        // Page coordinates reach the screen by subtracting the scroll and adding the page top.
        g.setOrigin(0 - active.scrollX, top - active.scrollY);
        boolean painted = false;
        try {
            Vector clips = new Vector(3);
            collectDirtyRects(active, clips, flags);
            if (buffered) {
                painted = drawBuffered(g, active, current, clips);
            } else {
                // Direct painting also covers the last scroll knob rectangles, which are cleared
                // afterwards.
                clips.addElement(BrowserScreen.horizontalBarRect);
                clips.addElement(BrowserScreen.verticalBarRect);
                painted = active.paint(g, clips);
            }
            clips.removeAllElements();
            StringUtil.clearRegion(BrowserScreen.horizontalBarRect);
            StringUtil.clearRegion(BrowserScreen.verticalBarRect);
            active.paintOverlay(g);
        } catch (Throwable e) {
            return painted;
        } finally {
            // The painted focus is recorded so the next partial repaint also covers the old focus
            // rectangle.
            if (active != null) {
                active.paintedFocusNode = active.focusNode;
                active.paintedFocusIndex = active.focusIndex;
            }
            // While the scroll animation has not reached its target, another repaint is requested.
            if ((active != null && active.scrollY != active.targetScrollY || active.scrollX != active.targetScrollX)
                    && RecordStorage.animations) {
                app.applyMask(62);
            }
            BrowserScreen.resetTelCount();
        }
        return painted;
    }

    /**
     * Fills clips with the areas to repaint. With flags bit 2 it is the whole view; while editing,
     * the text editor supplies them; otherwise the rectangles of the previously painted focus
     * item, widened by 2 pixels per side, or 3 when it spans several records. {10, 20, 50, 16}
     * with margin 2 becomes {8, 18, 54, 20}.
     */
    private static void collectDirtyRects(Page page, Vector clips, int flags) {
        int margin = 0;
        if (StringUtil.hasBit(flags, 2)) {
            clips.addElement(new int[]{page.scrollX, page.scrollY, page.viewWidth, page.viewHeight});
        } else if (TextEditor.getInstance().isActive()) {
            TextEditor.getInstance().collectRects(clips);
        } else {
            LayoutNode node = page.paintedFocusNode;
            int index = page.paintedFocusIndex;
            int count;
            if (node != null && index >= 0 && index < node.childCount) {
                Vector records;
                if ((records = page.getRecords(node, index, 1)) != null && records.size() > 0) {
                    int size = records.size();
                    for (int i = 0; i < size; i++) {
                        int[] bounds = new int[4];
                        byte[] record = (byte[]) records.elementAt(i);
                        page.getItemBounds(node, record, bounds);
                        bounds[2] = LayoutNode.readHigh12(record, 5);
                        bounds[3] = LayoutNode.readLow20(record, 5);
                        clips.addElement(bounds);
                    }
                    count = size;
                } else {
                    count = 0;
                }
            } else {
                count = 0;
            }
            margin = count > 1 ? 3 : 2;
        }
        int size = clips.size();
        for (int i = 0; i < size; i++) {
            int[] rect = (int[]) clips.elementAt(i);
            if (!StringUtil.hasBit(flags, 2)) {
                rect[0] -= margin;
                rect[1] -= margin;
                rect[2] += margin << 1;
                rect[3] += margin << 1;
            }
        }
    }

    /**
     * Paints through imageBuffers[16], a copy of the content area one screen wide.
     * app.cachedPageHash, cachedPageVersion and cachedScroll record what the buffer holds, so
     * unchanged content is not repainted and a scroll along one axis moves old pixels and repaints
     * only the exposed strip. Returns false when there is no clip.
     */
    private boolean drawBuffered(Graphics2 g, Page page, Page container, Vector clips) {
        Graphics saved = null;
        int savedTranslate = 0;
        // A second buffer imageBuffers[17], passed to copyArea, is allocated only where
        // singleBuffer is false.
        boolean singleBuffer = !Device.noSecondBuffer() && !Device.isLowMemory() && !Device.isSlowDevice()
                && Device.supportsCopyArea();
        if (clips.size() == 0) {
            return false;
        }
        int[] rect;
        if ((rect = (int[]) clips.elementAt(0)) == null) {
            return false;
        }
        try {
            // imageBuffers[16] is the page buffer, one screen wide and one content area tall. When it is
            // missing or the wrong size it is recreated, the page version is bumped, and the first
            // clip is widened to the whole view so the new buffer is filled completely.
            if (app.imageBuffers[16] == null || app.imageBuffers[16].getHeight() != BrowserScreen.contentHeight
                    || app.imageBuffers[16].getWidth() != BrowserScreen.screenWidth) {
                page.version++;
                rect[0] = page.scrollX;
                rect[1] = page.scrollY;
                rect[2] = page.viewWidth;
                rect[3] = page.viewHeight;
                app.imageBuffers[16] = null;
                app.imageBuffers[16] = Image.createImage(BrowserScreen.screenWidth, BrowserScreen.contentHeight);
                try {
                    if (!singleBuffer) {
                        app.imageBuffers[17] = Image.createImage(BrowserScreen.screenWidth, BrowserScreen.contentHeight);
                    }
                } catch (Throwable e) {
                }
            }
            Graphics bufferGraphics = app.imageBuffers[16].getGraphics();
            saved = g.gfx;
            // The Graphics2 wrapper is pointed at the buffer and shifted up by container.top, because
            // the buffer starts at the content top and not the screen top. Both values are put
            // back after painting.
            savedTranslate = g.translateY;
            g.gfx = bufferGraphics;
            g.translateY -= container.top;
            // A different page or a new version keeps the collected clips; the same page, version
            // and scroll empties the list and sets it to null before paint is called.
            if (app.cachedPageHash != page.hashCode()) {
                app.cachedPageHash = page.hashCode();
                app.cachedPageVersion = page.version;
            } else if (page.version != app.cachedPageVersion) {
                app.cachedPageVersion = page.version;
            } else if (app.cachedScroll[0] == page.scrollX && app.cachedScroll[1] == page.scrollY) {
                clips.removeAllElements();
                clips = null;
            } else if (Math.abs(page.scrollX - app.cachedScroll[0]) <= page.viewWidth
                    && Math.abs(page.scrollY - app.cachedScroll[1]) <= page.viewHeight) {
                // 只滚动了一个方向时复制已绘制的区域，只重绘新露出的部分
                if (app.cachedScroll[0] != page.scrollX && app.cachedScroll[1] == page.scrollY) {
                    try {
                        int shift = Math.abs(page.scrollX - app.cachedScroll[0]);
                        int direction;
                        int sourceX = (direction = page.scrollX - app.cachedScroll[0] > 0 ? 1 : -1) == 1
                                ? page.scrollX + shift : page.scrollX;
                        int targetX = direction == 1 ? page.scrollX : page.scrollX + shift;
                        int keptWidth = page.viewWidth - shift;
                        g.copyArea(sourceX, page.scrollY, keptWidth, page.viewHeight, targetX, page.scrollY,
                                app.imageBuffers[16], app.imageBuffers[17]);
                        rect[0] = page.scrollX + (direction == 1 ? keptWidth : 0);
                        rect[2] = shift;
                    } catch (Throwable e) {
                    }
                } else if (app.cachedScroll[0] == page.scrollX && app.cachedScroll[1] != page.scrollY) {
                    // Vertical example: cached scrollY 100, now 130, view 200. shift is 30, buffer
                    // rows 30 to 199 move to the top, and the exposed strip is repainted from page
                    // y 298, 34 tall, with 2 spare pixels on each side.
                    try {
                        int shift = Math.abs(page.scrollY - app.cachedScroll[1]);
                        int direction;
                        int sourceY = (direction = page.scrollY - app.cachedScroll[1] > 0 ? 1 : -1) == 1
                                ? page.scrollY + shift : page.scrollY;
                        int targetY = direction == 1 ? page.scrollY : page.scrollY + shift;
                        int keptHeight = page.viewHeight - shift;
                        g.copyArea(page.scrollX, sourceY, page.viewWidth, keptHeight, page.scrollX, targetY,
                                app.imageBuffers[16], app.imageBuffers[17]);
                        rect[1] = page.scrollY + (direction == 1 ? keptHeight : 0) - 2;
                        rect[3] = shift + 4;
                    } catch (Throwable e) {
                    }
                }
            } else {
                // A scroll in both axes, or farther than a view, repaints the whole view.
                rect[0] = page.scrollX;
                rect[1] = page.scrollY;
                rect[2] = page.viewWidth;
                rect[3] = page.viewHeight;
            }
        } catch (Throwable e) {
        }
        // Failures while preparing the buffer are ignored and painting goes ahead with whatever
        // state resulted.
        page.paint(g, clips);
        app.cachedScroll[0] = page.scrollX;
        app.cachedScroll[1] = page.scrollY;
        // The real Graphics and translation are put back, and the buffer is copied to the screen
        // at the content top.
        if (app.imageBuffers[16] != null) {
            g.gfx = saved;
            g.translateY = savedTranslate;
            g.gfx.drawImage(app.imageBuffers[16], 0, container.top, Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }

    /**
     * Paints a shortcut button for record types 52 and 61, with position from offset 1, size from
     * offset 5, an image and a label from Strings. Returns false only for null arguments.
     */
    private static boolean drawShortcutRecord(Graphics2 g, byte[] record, Page page) {
        if (record != null && g != null && page != null) {
            g.save();
            try {
                int x = LayoutNode.readHigh12(record, 1);
                int y = LayoutNode.readLow20(record, 1);
                int width = LayoutNode.readHigh12(record, 5);
                int height = LayoutNode.readLow20(record, 5);
                String label = null;
                Image image = null;
                if (record[0] == 52) {
                    image = RecordStorage.getImage(8);
                    label = Strings.get(38);
                } else if (record[0] == 61) {
                    // For type 61, the settings preview image is used only while an engine name is
                    // set.
                    Image previewImage;
                    image = (previewImage = BrowserScreen.getInstance().getSettings().currentPreview()) != null
                            && !StringUtil.isEmpty(BrowserScreen.getInstance().getSettings().engineName) ? previewImage
                            : RecordStorage.getImage(7);
                    label = Strings.get(39);
                }
                int textX = drawButtonFrame(g, image, x, y, width, height, RecordStorage.registers[294]);
                g.setColor(RecordStorage.registers[293]);
                g.setFont(page.fontId);
                g.drawText(label, textX, y, width - (textX - x), height, 1, "...", true, 0);
            } catch (Exception e) {
                return true;
            } finally {
                g.restore();
            }
            return true;
        }
        return false;
    }

    /**
     * Fills and frames a button, draws the image 5 pixels in and vertically centred, and returns
     * where the label starts: x 10 with a 16-pixel image gives 36, and without an image the result
     * is x + 5.
     */
    private static int drawButtonFrame(Graphics2 g, Image image, int x, int y, int width, int height, int color) {
        g.save();
        g.setColor(color);
        g.fillRect(x + 1, y + 2, width - 2, height - 4);
        int textX = x;
        try {
            if (image != null) {
                g.saveClip();
                g.clipRect(x, y, width, height);
                g.drawImage(image, x + 5, y + (height - image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                textX = x + (image.getWidth() + 5);
                image.getWidth();
                g.restoreClip();
            }
        } catch (Exception e) {
        }
        g.drawFrame(x, y, width, height, RecordStorage.registers);
        g.restore();
        return textX + 5;
    }

    /**
     * Paints a gradient band for a record, with differently coloured lines along its top and
     * bottom edges.
     */
    public static void drawBand(Graphics2 g, byte[] record) {
        g.save();
        int x = LayoutNode.readHigh12(record, 1);
        int y = LayoutNode.readLow20(record, 1);
        int width = LayoutNode.readHigh12(record, 5);
        int height = LayoutNode.readLow20(record, 5);
        g.fillGradient(RecordStorage.registers, x, y, width, height, true, 269, 10);
        g.setColor(RecordStorage.registers[279]);
        g.drawLine(x, y, x + width - 1, y);
        g.setColor(RecordStorage.registers[291]);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        g.restore();
    }

    private boolean hasPositiveType() {
        return windowType > 0;
    }

    /**
     * Locked means the window was built with a positive type.
     */
    public final boolean isLocked() {
        return hasPositiveType();
    }

    /**
     * Remembers the current scroll of pages that have a root node; restoreScroll returns to it
     * once.
     */
    public static void saveScroll(Page page) {
        if (page != null && page.rootNode != null) {
            page.savedScrollX = page.scrollX;
            page.savedScrollY = page.scrollY;
            return;
        }
    }

    /**
     * savedScrollY -1 marks that no position is saved, which restoreScroll checks.
     */
    private static void discardSavedScroll(Page page) {
        if (page != null && page.rootNode != null) {
            page.savedScrollY = -1;
            return;
        }
    }

    /**
     * Scrolls back to the saved position, updates the screen and forgets the position so it is
     * applied only once.
     */
    public final void restoreScroll(Page page) {
        if (page != null && page.savedScrollY >= 0) {
            page.scrollTo(page.savedScrollX, page.savedScrollY);
            app.updateScreen();
            page.savedScrollY = -1;
            return;
        }
    }

    /**
     * Tab bar part of key handling, run only when the current page shows an enabled tab bar with
     * tabs and no menu or overlay is open. result[0] carries bits between the passes, and bit 4
     * marks the key as consumed.
     */
    private void handleTabBarKey(int key, int[] result) {
        Page page = currentEntry();
        MenuController popup = currentMenu();
        if (page != null && page.showsTabBar() && page.tabsEnabled() && page.tabs != null
                && (overlay == null || overlay.openState != 1) && (popup == null || popup.openState != 1)) {
            switch (key) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    // With the page focused, bit 2 in result moves focus up to the bar and
                    // consumes the key; without it bit 1 is set and the key goes on to the page.
                    if (page.tabFocus == 0) {
                        if (StringUtil.hasBit(result[0], 2)) {
                            result[0] = StringUtil.clearFlag(result[0], 2);
                            result[0] = StringUtil.setBit(result[0], 4);
                            page.tabFocus = 1;
                            return;
                        }
                        result[0] = StringUtil.setBit(result[0], 1);
                        return;
                    }
                    // With the bar focused, bit 1 sends focus back to the page and sets bit 2,
                    // otherwise bit 2 is cleared; the key is consumed either way.
                    if (StringUtil.hasBit(result[0], 1)) {
                        result[0] = StringUtil.setBit(result[0], 2);
                        page.tabFocus = 0;
                        app.updateScreen();
                    } else {
                        result[0] = StringUtil.clearFlag(result[0], 2);
                    }
                    result[0] = StringUtil.setBit(result[0], 4);
                    return;
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM6:
                    // Left and right cycle tabs while the bar has focus and the window is not
                    // modal.
                    if (page.tabFocus == 1 && !isModal()) {
                        cycleTab(page, key != Canvas.RIGHT && key != Canvas.KEY_NUM6 ? -1 : 1);
                        result[0] = StringUtil.setBit(result[0], 4);
                        app.updateScreen();
                        return;
                    }
                    break;
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    // From the page, down with bit 2 moves focus to the bar like up does. From the
                    // bar, focus goes to the page and bit 2 is set, but the key is not consumed,
                    // so the page handles it too.
                    if (page.tabFocus == 0) {
                        if (StringUtil.hasBit(result[0], 2)) {
                            result[0] = StringUtil.clearFlag(result[0], 2);
                            result[0] = StringUtil.setBit(result[0], 4);
                            page.tabFocus = 1;
                            app.updateScreen();
                            return;
                        }
                        result[0] = StringUtil.setBit(result[0], 1);
                        return;
                    }
                    result[0] = StringUtil.setBit(result[0], 2);
                    page.tabFocus = 0;
                    break;
                case Canvas.FIRE:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM5:
                    // Fire, 1 and 5 on the focused bar open app.tabMenu under the selected tab.
                    // position counts slots from firstVisibleTab to selectedTab in tabOrder, and x
                    // adds the middle slot width: on a 240-pixel screen position 2 gives 86 + 21 +
                    // 21 = 128.
                    if (!isModal() && page.tabFocus == 1) {
                        MenuController shared = null;
                        int tabWidth = (BrowserScreen.screenWidth - 24) / 5;
                        int position = -1;
                        for (int index = 0; index < app.tabOrder.length; index++) {
                            if (app.tabOrder[index] == page.firstVisibleTab) {
                                position = 0;
                            }
                            if (app.tabOrder[index] == page.selectedTab) {
                                break;
                            }
                            if (position >= 0) {
                                position++;
                            }
                        }
                        int middleWidth = tabWidth + BrowserScreen.screenWidth % 5;
                        int menuX = 0 + position * tabWidth + middleWidth / 2 + (middleWidth > 0 ? middleWidth >> 1 : 0);
                        int menuY = BrowserScreen.contentTop + (BrowserScreen.startTabBarHeight + 8 >> 1);
                        // A null tabMenu still goes to showOverlay, which then only closes the
                        // open overlay.
                        if (app.tabMenu != null) {
                            shared = app.tabMenu;
                        }
                        showOverlay(shared, menuX, menuY);
                        result[0] = StringUtil.setBit(result[0], 4);
                        app.updateScreen();
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Unloads the active page, which for a tabbed page is the selected tab page, and puts page in
     * the current history slot.
     */
    public final void replaceCurrent(Page page) {
        activeEntry().unload();
        replaceEntry(currentIndex, page);
    }

    public final void addPage(Page page) {
        appendPage(page);
    }

    /**
     * Adds page as the newest entry and makes it current; pages with a negative state are refused.
     * Forward history after the current entry is deleted first, and if history is then full the
     * oldest entry goes. With limit 3, [A, B, C] at index 2 loses A, currentIndex is clamped to 1,
     * and adding D gives [B, C, D] at index 2.
     */
    public final void appendPage(Page page) {
        if (page != null && page.state >= 0) {
            page.window = this;
            // History holds at most maxHistory() + 1 pages, or 3 for a window built with a positive
            // type.
            int limit = StringUtil.maxHistory() + 1;
            if (hasPositiveType()) {
                limit = 3;
            }
            scanEntries(-1, 8, currentIndex + 1, -1, true);
            if (entries.size() == limit) {
                scanEntries(-1, 8, 0, 1, true);
            }
            entries.addElement(page);
            // The new page becomes current. selectIndex prunes unused cached images here only when
            // more than two entries exist.
            selectIndex(entries.size() - 1, false);
            return;
        }
    }

    /*
     * 逐级释放非当前页面的资源；level为8时删除start之后除当前页外的页面
     */
    public final boolean scanEntries(int bytesNeeded, int level, int start, int end, boolean force) {
        // level sets the first release step for each page. Steps run from level up to 4: step 2
        // suspends the page and step 4 unloads it. Level 8 deletes pages instead. For example
        // scanFrom(bytesNeeded, 1) walks each page through steps 1 to 4, and dropOtherPages passes 8, which
        // drops every page except the current one.
        boolean enoughFree = false;
        int limit = end == -1 ? entries.size() : end;
        int index = start;
        scan: while (level != 8 && index < limit) {
            Page page = entryAt(index);
            int step = level;
            while (true) {
                // A page is left alone from the current step onward when its skipFlags bit for
                // that step is set. The current entry is never unloaded, and gets the other steps
                // only when the window is neither modal nor the app's current window.
                if (page != null && !StringUtil.hasBit(page.skipFlags, step)
                        && (index != currentIndex || step != 4 && !isModal() && app.currentItem() != this)) {
                    switch (step) {
                        case 2:
                            if (page.suspend()) {
                                Device.collectGarbage();
                            }
                            break;
                        case 4:
                            if (page.unload()) {
                                Device.collectGarbage();
                                page.loadFlags |= 2;
                            }
                            break;
                        default:
                            break;
                    }
                    // Unless forced, the scan stops as soon as bytesNeeded bytes of memory are
                    // free. Later pages are left as they are and the method returns true.
                    if (!force && (enoughFree = !Device.isFreeMemoryBelow(bytesNeeded))) {
                        break;
                    }
                    if (++step != 5) {
                        continue;
                    }
                }
                index++;
                continue scan;
            }
            break;
        }
        // Deletion walks backward from the end so earlier indexes stay valid, disposing each page
        // except the current one.
        if (level == 8) {
            for (int i = limit - 1; i >= start; i--) {
                if (i != currentIndex) {
                    Page page;
                    if ((page = entryAt(i)) != null) {
                        page.dispose();
                    }
                    entries.removeElementAt(i);
                }
            }
            currentIndex = currentIndex > entries.size() - 1 ? entries.size() - 1 : currentIndex;
        }
        return enoughFree;
    }

    /**
     * Hit-tests a 1x1 rectangle at x, y in page coordinates. A new hit moves focus there, bumps
     * the page version and requests repaint mask 32; with action 2 the focused item is then fired
     * through pressKey.
     */
    private void focusAt(int x, int y, int action, Page page) {
        LayoutNode[] nodes = {page.rootNode};
        int[] indexes = {-1};
        if (page.find(nodes[0], -317785248152526096L, new int[]{x, y, 1, 1}, nodes, indexes, 1) != null) {
            if (page.focusNode != nodes[0] || page.focusIndex != indexes[0]) {
                page.focusNode = nodes[0];
                page.focusIndex = indexes[0];
                page.version++;
                app.applyMask(32);
            }
            if (action == 2) {
                pressKey(Canvas.FIRE);
            }
        }
    }

    /**
     * Converts a screen rectangle in place to the app's current active page coordinates, the
     * reverse of drawPage's origin: scroll added, page top removed, and on tabbed pages the outer
     * top as well.
     */
    private static void toPageCoords(int[] rect) {
        Page active = BrowserScreen.getInstance().currentItem().activeEntry();
        Page current;
        boolean tabbed = StringUtil.hasBit((current = BrowserScreen.getInstance().currentItem().currentEntry()).flags, 1);
        rect[0] += active.scrollX;
        rect[1] += active.scrollY;
        rect[1] -= active.top;
        if (tabbed) {
            rect[1] -= current.top;
        }
    }

    /**
     * Byte 0 holds the record type and offset 5 holds its size. data is appended to page.records
     * and its index stored in the record; paintRecord and activateRecord read that index back
     * through SCHEMA_RECORD_INDEX.
     */
    public static final byte[] addRecord(Page page, int type, int width, int height, Object data) {
        byte[] record;
        (record = page.newRecord(2, page.fieldOffset))[0] = (byte) type;
        LayoutNode.writePacked(record, 5, width, height);
        // The stored index is the size before the append, so it points at data once data is added.
        int size = page.records.size();
        Page.putRecordIndex(record, page.fieldOffset[0], (short) size);
        page.appendRecord(record);
        page.records.addElement(data);
        return record;
    }

    /**
     * Adds a record of type 51 wrapped in its own node, with no entry in page.records.
     */
    public static final void addSeparator(Page page) {
        byte[] record;
        (record = page.newRecord(0, page.fieldOffset))[0] = 51;
        LayoutNode node = new LayoutNode();
        node.data = record;
        page.appendRecord(node);
    }

    /**
     * Adds the header record once per page; later calls do nothing. The style is kept as a
     * one-byte array in records for paintRecord.
     */
    public static final void addHeader(Page page, int width, int height, int style) {
        if (page.headerRecord != null) {
            return;
        }
        page.headerRecord = addRecord(page, 47, width, height, new byte[]{(byte) style});
    }

    /**
     * Two one-pixel lines in registers 409 and 410, then the rest of the height in 411.
     */
    private static final void fillHeader(Graphics2 g, int x, int y, int width, int height) {
        g.setColor(RecordStorage.registers[409]);
        g.fillRect(x, y, width, 1);
        g.setColor(RecordStorage.registers[410]);
        g.fillRect(x, y + 1, width, 1);
        g.setColor(RecordStorage.registers[411]);
        g.fillRect(x, y + 2, width, height - 2);
    }

    /**
     * Paints custom records by type and returns whether they were handled; types 55 and 56 and
     * unknown types return false. Types 47 and 63 are drawn here between save and restore, the
     * rest delegate.
     */
    public static final boolean paintRecord(Graphics2 g, byte[] record, Page page) {
        int index = LayoutNode.readField(record, SCHEMA_RECORD_INDEX, 0);
        Object data = page.records.elementAt(index);
        boolean result;
        done: {
            switch (record[0]) {
                case 47:
                    {
                        int x = LayoutNode.readHigh12(record, 1);
                        int y = LayoutNode.readLow20(record, 1);
                        int width = LayoutNode.readHigh12(record, 5);
                        int height = LayoutNode.readLow20(record, 5);
                        // With stateCode 0 the header shows one fixed text whatever its style.
                        if (RecordStorage.stateCode == 0) {
                            g.save();
                            fillHeader(g, x, y, width, height);
                            g.setFont(page.fontId);
                            g.setColor(RecordStorage.registers[412]);
                            g.drawText(Strings.get(369), x, y, width, height, 2, 2, true);
                            break;
                        }
                        byte style = ((byte[]) data)[0];
                        g.save();
                        g.setFont(page.fontId);
                        switch (style) {
                            case 0:
                                fillHeader(g, x, y, width, height);
                                g.setColor(RecordStorage.registers[412]);
                                g.drawText(Strings.get(361), x, y, width, height, 2, 2, true);
                                break;
                            case 1:
                                fillHeader(g, x, y, width, height);
                                g.setColor(RecordStorage.registers[412]);
                                g.drawText(Strings.get(362), x, y, width, height, 2, 2, true);
                                break;
                            case 2:
                                // Style 2 draws a 7-pixel strip and paints the next page's section
                                // below it, only in stateCode 1.
                                if (RecordStorage.stateCode == 1 && page.nextPage != null) {
                                    fillHeader(g, x, y, width, 7);
                                    g.pushTranslate();
                                    g.setOrigin(0, y + g.translateY + 7);
                                    Vector clips = new Vector(1);
                                    clips.addElement(new int[]{0, 0, width, height - 7});
                                    page.nextPage.paintSection(g, clips, false, false);
                                    g.popTranslate();
                                }
                                break;
                            case 3:
                                fillHeader(g, x, y, width, height);
                                g.setColor(RecordStorage.registers[412]);
                                g.drawText(Strings.get(363), x, y, width, height, 2, 2, true);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 52:
                case 61:
                    result = drawShortcutRecord(g, record, page);
                    break done;
                case 55:
                case 56:
                    DownloadScreen.paintEntry(g, page, record, data);
                    return false;
                case 57:
                    result = FileBrowser.paintItem(g, page, record, data);
                    break done;
                case 59:
                    result = FavorPanel.paintRecord(g, page, record, data);
                    break done;
                case 60:
                    result = BrowserScreen.getInstance().getSettings().paintRecord(g, page, record, data);
                    break done;
                case 62:
                    result = drawToggleRecord(g, record, page, data);
                    break done;
                case 63:
                    {
                        g.save();
                        int x = LayoutNode.readHigh12(record, 1);
                        int y = LayoutNode.readLow20(record, 1) + 2;
                        int width = LayoutNode.readHigh12(record, 5);
                        int height = LayoutNode.readLow20(record, 5);
                        Object[] item;
                        int[] checked = (int[]) (item = (Object[]) data)[2];
                        String label = (String) item[0];
                        boolean multiple;
                        // With option 5 the list allows several choices and each row gets an
                        // 18-pixel checkbox image; otherwise the label starts 4 pixels in.
                        int boxWidth = (multiple = page.hasOption(5)) ? 18 : 0;
                        int boxY = y + (height - (multiple ? 18 : 0) >> 1);
                        if (multiple) {
                            g.drawImage(RecordStorage.getImage(checked[0] == 1 ? 18 : 17), x, boxY, Graphics.TOP | Graphics.LEFT);
                        }
                        g.setColor(RecordStorage.registers[222]);
                        g.drawText(label, x + boxWidth + 4, y, width - boxWidth - 6, height, 1, 2, true);
                        break;
                    }
                default:
                    return false;
            }
            g.restore();
            result = true;
        }
        return result;
    }

    /**
     * Paints a section toggle. data holds the section's parent node, its child position and a
     * label. The section counts as collapsed when its target is a type 25 record whose flags bit 0
     * is clear, which picks image 34 instead of 36.
     */
    private static boolean drawToggleRecord(Graphics2 g, byte[] record, Page page, Object data) {
        if (record != null && g != null) {
            g.save();
            try {
                int x = LayoutNode.readHigh12(record, 1);
                int y = LayoutNode.readLow20(record, 1);
                int width = LayoutNode.readHigh12(record, 5);
                int height = LayoutNode.readLow20(record, 5);
                String label = (String) ((Object[]) data)[2];
                LayoutNode node = (LayoutNode) ((Object[]) data)[0];
                int position = (Integer) ((Object[]) data)[1];
                boolean collapsed = false;
                byte[] target;
                if ((target = Page.itemAt(node, position)) != null && target[0] == 25) {
                    collapsed = (LayoutNode.readField(((LayoutNode) node.children[position]).data, Page.SCHEMA_FLAGS, 1) & 1) == 0;
                }
                int topColor = RecordStorage.registers[251];
                int bottomColor = RecordStorage.registers[252];
                Image image = RecordStorage.getImage(collapsed ? 34 : 36);
                byte font = page.fontId;
                int textWidth = width - StringUtil.textWidth(font, "  ..");
                if (image != null) {
                    textWidth -= image.getWidth();
                }
                g.fillGradient(RecordStorage.registers, x, y, width, height, true, 253, 7);
                g.setColor(topColor);
                g.drawLine(x, y, x + width - 1, y);
                g.setColor(bottomColor);
                g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
                g.setColor(RecordStorage.registers[267]);
                if (label != null) {
                    g.fillCircle(x + 4, y + (height - 2 >> 1), 2, 2);
                    g.setFont(font);
                    g.drawText(label, x + 10, y, textWidth, height, 1, "...", true, 0);
                }
                if (image != null) {
                    g.drawImage(image, x + width - 4, y + (height - image.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
                }
            } catch (Exception e) {
                return true;
            } finally {
                g.restore();
            }
            return true;
        }
        return false;
    }

    /**
     * Activates a custom record and returns the repaint mask the caller should apply.
     */
    public static int activateRecord(byte[] record, Page page) {
        int index = LayoutNode.readField(record, SCHEMA_RECORD_INDEX, 0);
        Object data = page.records.elementAt(index);
        int repaint = 0;
        switch (record[0]) {
            case 52:
            case 61:
                repaint = activateShortcut(record);
                break;
            case 60:
                repaint = BrowserScreen.getInstance().getSettings().applyRecord(page, record, data);
                break;
            case 62:
                {
                    // Type 62 toggles the target section's flag; a section of zero size is marked
                    // and invalidated first so it gets laid out when expanded.
                    BrowserScreen.getInstance().contentRenderer.reset();
                    LayoutNode node = (LayoutNode) ((Object[]) data)[0];
                    int position = (Integer) ((Object[]) data)[1];
                    byte[] target;
                    if ((target = Page.itemAt(node, position)) != null && target[0] == 25) {
                        LayoutNode child = (LayoutNode) node.children[position];
                        byte[] childData = child.data;
                        int width = LayoutNode.readHigh12(childData, 5);
                        int height = LayoutNode.readLow20(childData, 5);
                        if (width == 0 || height == 0) {
                            child.propagateMark(0);
                            child.invalidate(null);
                        }
                        // 1 - expanded flips between 0 and 1. Collapsing marks the focused node
                        // again; expanding calls scrollBy(0, 0).
                        int expanded = LayoutNode.readField(childData, Page.SCHEMA_FLAGS, 1);
                        LayoutNode.writeValue(childData, Page.SCHEMA_FLAGS, 1, 1 - expanded);
                        node.propagateMark(position);
                        page.setDirty(false);
                        page.setLayoutDirty(false);
                        if (expanded == 1) {
                            page.markNode(page.focusNode, page.focusIndex, 1);
                        } else {
                            page.scrollBy(0, 0);
                        }
                        page.version++;
                        repaint = 2;
                    } else {
                        repaint = 0;
                    }
                    break;
                }
            case 63:
                {
                    // With option 5 the row's checked state flips; otherwise the focused row is
                    // applied at once.
                    if (page.hasOption(5)) {
                        int[] checked;
                        (checked = (int[]) ((Object[]) data)[2])[0] = checked[0] == 1 ? 0 : 1;
                        page.version++;
                        repaint = 32;
                    } else {
                        applyChoice(page);
                        repaint = 62;
                    }
                    break;
                }
            default:
                break;
        }
        return repaint;
    }

    /**
     * Opens a type 9 window listing choices, each {label, link, int[1] checked}, as one type 63
     * record per row, font height plus 8 tall. The first checked row is marked. Any exception
     * abandons the list silently.
     */
    public static final void showChoiceList(Vector choices, int selection) {
        try {
            BrowserScreen browser = BrowserScreen.getInstance();
            Window window = new Window(browser, (byte) 9);
            Page page;
            (page = Page.create()).setTitle(Strings.get(41));
            page.flags |= 8;
            LayoutNode checkedNode = null;
            int checkedIndex = -1;
            page.begin();
            page.clear();
            page.setIndex(selection);
            for (int i = 0; i < choices.size(); i++) {
                Object[] choice = (Object[]) choices.elementAt(i);
                int rowHeight = StringUtil.fontHeight(BrowserScreen.uiFont) + 8;
                addRecord(page, 63, page.contentWidth - 6, rowHeight, choice);
                if (checkedNode == null && checkedIndex == -1 && ((int[]) choice[2])[0] == 1) {
                    checkedNode = page.lastNode;
                    checkedIndex = page.lastNode.childCount - 1;
                }
            }
            page.finish();
            page.layout();
            page.markNode(checkedNode, checkedIndex, 2);
            window.appendPage(page);
            browser.dispatch(window);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Applies a choice list page. The list window, the app's current one, is destroyed first, and
     * the target page is then read from whichever window the app reports as current.
     */
    private static void applyChoice(Page page) {
        BrowserScreen browser = BrowserScreen.getInstance();
        Vector choices = page.records;
        browser.currentItem().destroy();
        if (choices != null && !choices.isEmpty()) {
            // With flag 6, the choice either browses for a file or opens a command URL built
            // from the encoded current URL. An empty encoding stops here.
            if (page.hasOption(6)) {
                // With option 6 the row labelled Strings.get(105) opens a file browser; any other
                // row opens a command URL that carries the current page's encoded URL.
                if (((Object[]) choices.elementAt(page.focusIndex))[0].equals(Strings.get(105))) {
                    BrowserScreen.getInstance().browseForFile();
                    return;
                }
                String id;
                if (StringUtil.isEmpty(id = IdCodec.encodeId(BrowserScreen.getInstance().currentItem().activeEntry().getUrl()))) {
                    return;
                }
                String url = StringUtil.concat3("http://command/command=", "lookfileList?upload_ucfly_id=", id);
                BrowserScreen.getInstance().openUrl(url);
                return;
            }
            Page target = browser.currentItem().activeEntry();
            boolean multiple;
            // Selected row indexes are passed as chars: with rows 1 and 3 of four checked,
            // selected becomes {1, 3}.
            char[] selected = new char[(multiple = page.hasOption(5)) ? choices.size() : 1];
            String url = null;
            if (multiple) {
                int count = 0;
                for (int i = 0; i < choices.size(); i++) {
                    if (((int[]) ((Object[]) choices.elementAt(i))[2])[0] == 1) {
                        selected[count++] = (char) i;
                    }
                }
                if (multiple) {
                    char[] trimmed = new char[count];
                    System.arraycopy(selected, 0, trimmed, 0, count);
                    selected = trimmed;
                }
            } else {
                int focus = page.focusIndex;
                Object[] choice = (Object[]) choices.elementAt(focus);
                selected[0] = (char) focus;
                String link;
                // A single choice with a link opens it, resolved against the target's base URL,
                // with mode 1; otherwise the target page reloads its own URL with the new
                // selection.
                if (StringUtil.hasText(link = (String) choice[1])) {
                    url = Url.resolve(target.baseUrl, link);
                }
            }
            target.setChars(selected);
            if (StringUtil.hasText(url)) {
                browser.openUrlWithMode(url, 1);
                return;
            }
            target.loadUrl(target.getUrl());
            return;
        }
    }

    /*
     * 不声明地抛出受检异常
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable leave without a throws clause, and the return type
        // lets callers write throw sneakyThrow(thrown).
        throw (T) thrown;
    }
}
