package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import app.core.MainMidlet;

// Browser screen: layout of the tab bar, the tab stack, the paint pass and the image cache helpers.
public final class BrowserScreen extends BaseScreen implements CommandListener {
    public Display display = null;
    public Vector history2 = new Vector(4);
    public Window currentPage2 = null;
    public byte lastState = -1;
    public int activeIndex = -1;
    public static byte encoding = -1;
    private int flags = 0;
    public static byte lastState2 = 0;
    public static int[] palette = null;
    private boolean fullScreen = false;
    public static Page activeScreen = null;
    public static Vector recentUrls = new Vector(8);
    private static Vector bookmarks = new Vector(10);
    public static Hashtable imageCache;
    public short frameTime = 0;
    public static long totalBytes = 0L;
    public static boolean paused = false;
    public static boolean fullscreen = false;
    private static long lastTick;
    public Command2 backCommand;
    public Command2 cmdMenu;
    public Command backCommand2;
    private Command cancelCommand;
    private static byte[] lightBrightness = {100, 65, 45, 25, 5};
    private Dispatcher animator = null;
    private int pendingKey = 0;
    private byte pendingState = 0;
    public byte displayMode = 0;
    private int menuScroll = -2;
    private static byte bhMode = 0;
    public HostFilter contentRenderer = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int pageWidth = 0;
    public static int contentHeight = 0;
    public static int listTop = 0;
    public static int[] rectBuf = {0, 0};
    public static int[] menuBounds = {0, 0};
    private static int counterA = 0;
    public static int[] bottomBand = {0, 0};
    public static int contentTop = 0;
    public static int count = 0;
    private static int holdCount = 0;
    public static int contentWidth = 0;

    /**
     * Example: font height 12 on a 240x320 screen with 2 tabs gives line height 14, plus 4 = 18.
     * That makes the tab bar 23, the bottom band start at 302, the top bar span 0..21, and the
     * content 21..302 (281 px).
     */
    public final void layout() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        int lineHeight = StringUtil.fontHeight(encoding);
        StringUtil.fontHeight(flags);
        lineHeight += 2;
        // Screens under 150 px get one extra pixel per line.
        if (screenHeight < 150) {
            lineHeight++;
        }
        // n keeps the height before the tab padding; the bottom band is sized from it.
        int n = lineHeight;
        fullScreen = history2.size() > 1;
        if (fullScreen && (screenHeight >= 320 || screenWidth >= 320)) {
            lineHeight += 4;
        }
        counterA = lineHeight + 5;
        // States 0 and 4 show both the top bar and the bottom band. State 1 drops the top bar and
        // leaves a 5 px strip when there are tabs. State 2 also drops the bottom band. Other
        // states keep the previous geometry.
        switch (lastState2) {
            case 0:
            case 4:
                bottomBand[0] = screenHeight - n - 4;
                bottomBand[1] = screenHeight;
                rectBuf[0] = 0;
                rectBuf[1] = fullScreen ? lineHeight + 3 : lineHeight + 2;
                menuBounds[0] = 0;
                menuBounds[1] = fullScreen ? rectBuf[1] : 0;
                listTop = rectBuf[1];
                contentHeight = bottomBand[0] - listTop;
                break;
            case 1:
                rectBuf[1] = 0;
                rectBuf[0] = 0;
                menuBounds[0] = 0;
                menuBounds[1] = fullScreen ? 5 : 0;
                bottomBand[0] = screenHeight - n - 4;
                bottomBand[1] = screenHeight;
                listTop = menuBounds[1];
                contentHeight = bottomBand[0] - listTop;
                break;
            case 2:
                rectBuf[1] = 0;
                rectBuf[0] = 0;
                menuBounds[0] = 0;
                menuBounds[1] = fullScreen ? 5 : 0;
                bottomBand[0] = bottomBand[1] = screenHeight;
                listTop = menuBounds[1];
                contentHeight = bottomBand[0] - listTop;
                break;
            default:
                break;
        }
        pageWidth = screenWidth;
        if (history2.size() == 1 || displayMode == 0) {
            setMode((byte) 0, false);
        }
        count = screenWidth;
        // Above 220 px this is two fifths of the height, otherwise half: 320 gives 128, 200 gives
        // 100.
        holdCount = screenHeight > 220 ? (screenHeight << 1) / 5 : screenHeight >> 1;
        contentWidth = bottomBand[0] - menuBounds[0];
        contentTop = lineHeight + 2;
    }

    private Window insertItem(byte b, Page currentMIDlet, byte b2) {
        if (history2 == null) {
            return null;
        }
        Window currentItem;
        // A current item in mode 1 replaces all of the caller's flags with 1.
        if ((currentItem = currentItem()) != null && currentItem.mode == 1) {
            b2 = 1;
        }
        int size2 = history2.size();
        int size;
        // The count leaves out currentPage2 when it is the last element. So it never counts toward
        // the limit of 14, and new tabs are inserted just before it.
        if ((size = size2 - (size2 > 0 && history2.elementAt(size2 - 1).equals(currentPage2) ? 1 : 0)) >= 14 && !StringUtil.hasBit(b2, 4)) {
            if (b != 2) {
                // Shown only when b is not 2; with b == 2 the limit is hit silently. The text is
                // string 80 followed by the limit.
                String text = new StringBuffer().append(Strings.get(80)).append(14).toString();
                selectedItem().showInfo(new String[]{text});
            }
            return null;
        }
        int n = size;
        // Reads elementAt(activeIndex), so activeIndex must be valid whenever the list is
        // non-empty. When the active tab is currentPage2, flag 1 is inverted. With flag 1 clear,
        // the new tab becomes active.
        if (size > 0 && history2.elementAt(activeIndex).equals(currentPage2)) {
            b2 = (byte) StringUtil.toggleBit(b2, 1);
        }
        Window window;
        // At the limit with flag 4 set, the last regular tab is reused and activated. Nothing is
        // created or inserted.
        if (size >= 14 && StringUtil.hasBit(b2, 4)) {
            window = (Window) history2.elementAt(size - 1);
            activeIndex = n = size - 1;
        } else {
            window = new Window(this);
            switch (b) {
                case 0:
                case 3:
                    window.openEntry(activeScreen);
                    break;
                case 1:
                    window.openEntry(createStartPage());
                    break;
                case 2:
                    window.openEntry(currentMIDlet);
                    break;
                default:
                    break;
            }
            history2.insertElementAt(window, n);
        }
        if (!StringUtil.hasBit(b2, 1)) {
            activeIndex = n;
        }
        window.setKeys(window.defaultLeftKey(), window.defaultRightKey());
        setMode((byte) 4, false);
        return window;
    }

    private Window addTextItem(String text) {
        Window window = insertItem((byte) 0, activeScreen, (byte) 0);
        int n = 0;
        if (text != null && Url.isUrl(text)) {
            n = 1;
        }
        openUrlInWindow(text, n, 11, window);
        return window;
    }

    public final Window addItem(byte b, byte b2) {
        return insertItem(b, null, b2);
    }

    private void followLink(byte b) {
        Window currentItem;
        if ((currentItem = currentItem()) == null) {
            return;
        }
        Page activePage;
        if ((activePage = currentItem.activeEntry()) == null) {
            return;
        }
        byte[] rawData;
        // Only block-start records open a new tab. Tag 14 records also need a supported URL.
        if ((rawData = activePage.getRawData()) != null && Page.isBlockStart(rawData[0])) {
            if (rawData[0] == 14 && !Url.isSupported(LayoutNode.toText(rawData, Page.TAG_ER, 0))) {
                return;
            }
            Window addItem;
            if ((addItem = insertItem((byte) 0, null, b)) == null) {
                return;
            }
            // If the builder cannot apply the record, a tag 60 record opens the URL from the
            // second element of describe's result.
            if (!activePage.builder.applyRecord(addItem, rawData) && rawData[0] == 60) {
                openUrlInWindow((String) contentRenderer.describe(false, activePage, rawData, null)[1], -1, 10, addItem);
            }
        }
    }

    public final void removeCurrent() {
        int size;
        // Always keeps at least one tab. Tab 0 is also kept when the only other tab is
        // currentPage2.
        if ((size = history2.size()) > 1 && (size != 2 || activeIndex != 0 || !history2.elementAt(1).equals(currentPage2))) {
            removeItemAt(activeIndex);
            currentItem().refreshKeys();
        }
    }

    private void removeItemAt(int i) {
        if (i >= 0 && i < history2.size() && history2.size() != 1) {
            Window window;
            // currentPage2 is never destroyed here. It is only unlinked, and only when lastState
            // is not -1, which then becomes 1. Any other window is destroyed before it is removed.
            if ((window = (Window) history2.elementAt(i)) == currentPage2) {
                if (lastState != -1) {
                    lastState = 1;
                    int indexOf;
                    if (currentPage2 != null && (indexOf = history2.indexOf(currentPage2)) >= 0) {
                        history2.removeElementAt(indexOf);
                    }
                }
            } else {
                window.destroy();
                history2.removeElementAt(i);
            }
            // With fewer than two tabs there is no strip, so displayMode returns to 0.
            if (history2.size() < 2) {
                displayMode = 0;
            }
            // Keeps activeIndex in range after the last element is removed.
            if (activeIndex >= history2.size()) {
                activeIndex = history2.size() - 1;
            }
        }
    }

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
        if (activeIndex >= 0 && activeIndex < history2.size() && history2 != null) {
            return (Window) history2.elementAt(activeIndex);
        }
        return null;
    }

    private void moveSelection(byte b) {
        if (history2.size() == 1) {
            return;
        }
        currentItem();
        contentRenderer.reset();
        int index;
        // Steps by b, wrapping around at both ends.
        if ((index = activeIndex + b) < 0) {
            index = history2.size() - 1;
        }
        if (index > history2.size() - 1) {
            index = 0;
        }
        // Switching tabs keeps no decoded images. Mode 1 with no page drops every cached key that
        // does not start with "ext:li:".
        if (activeIndex != index) {
            pruneImageCache(1, (Page) null);
        }
        activeIndex = index;
        try {
            Window currentItem = currentItem();
            currentItem.tryOpenEntry(currentItem.activeEntry());
            showRatingPrompt(currentItem);
        } catch (Exception ex) {
        }
    }

    private void handleCommand(int n) {
        try {
            String text = TextEditor.getInstance().getText();
            if ((n == 2 || n == 3) && text != null && text.length() <= 2048) {
                if (StringUtil.isEmpty(text)) {
                    showText(Strings.get(52), this);
                    return;
                }
                // Capacity is at least 1024 characters above the current text. For example, 1500
                // characters with a setting of 2000 gives 2524.
                int max = Math.max(text.length() + 1024, Device.settings().maxTextLength);
                TextBox textBox;
                (textBox = new TextBox(Strings.get(54), text, max, 0)).addCommand(new Command2(Strings.get(22), (short) 607));
                textBox.addCommand(new Command2(Strings.get(5), (short) 608, 3, 3));
                textBox.setCommandListener(this);
                display.setCurrent(textBox);
                return;
            }
            // For n == 1, a valid local file path gets the error message. Everything else goes to
            // pushHistory, including texts over 2048 characters for n 2 or 3.
            if (n != 1 || !StringUtil.isValid(text) || !Url.isLocalFile(text)) {
                pushHistory(text, this);
                return;
            }
        } catch (Throwable t) {
            showText(Strings.get(52), this);
            return;
        }
        showText(Strings.get(52), this);
    }

    private final void pushHistory(String s, Displayable displayable) {
        if (StringUtil.isEmpty(s)) {
            showText(Strings.get(52), displayable);
            return;
        }
        // The counted size leaves out the editor's char count. Low-memory devices accept at most
        // 2048.
        int length = s.length() - TextEditor.getInstance().getCharCount();
        if (Device.isLowMemory() && length > 2048) {
            showText(Strings.get(99), displayable);
            return;
        }
        // The store holds at most 5000 normalized characters in total: 4800 stored plus 300 new is
        // rejected. Entries are kept newest first.
        if (totalLength(bookmarks) + length > 5000) {
            showText(Strings.get(270), displayable);
            return;
        }
        bookmarks.insertElementAt(s, 0);
        showText(Strings.get(98), displayable);
    }

    private static int totalLength(Vector vector) {
        int n = 0;
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            n += StringUtil.normalize((String) vector.elementAt(i)).length();
        }
        return n;
    }

    public static int remainingCapacity() {
        return 5000 - totalLength(bookmarks);
    }

    public final void wakeAnimator() {
        if (this.animator != null && this.animator.queue != null && this.animator.queue.size() > 0) {
            Dispatcher dispatcher = this.animator;
            // notify requires holding the monitor. The dispatcher is woken only when its queue has
            // work.
            synchronized (dispatcher.lock) {
                dispatcher.lock.notify();
            }
        }
    }

    public static int[] imageSize(Page page, byte[] array, int n, int intValue, int intValue2) {
        // For image-type pages, style sizes 42 and 43 replace the passed size. If either is
        // missing or not positive, the size decoded from the image data is used instead. Other
        // pages get the passed size back unchanged.
        if (page.isImageType()) {
            int nodeType = LayoutNode.getNodeType(array);
            intValue = 0;
            if (nodeType != -1) {
                intValue = LayoutNode.resolveStyle(42, nodeType, page, 0);
                intValue2 = LayoutNode.resolveStyle(43, nodeType, page, 0);
            }
            if (intValue <= 0 || intValue2 <= 0) {
                return StringUtil.decodeSize((byte[]) page.imageData.elementAt(n));
            }
        }
        return new int[]{intValue, intValue2};
    }

    /**
     * Returns a cached image at once. On a miss it queues a decode job for the dispatcher and
     * returns null; the image later appears under cacheKey.
     */
    public final Image loadItemImage(Page page, LayoutNode layoutNode, int n, int n2, int n3, int[] array) {
        Long cacheKey;
        Image cachedImage = getCachedImage(cacheKey = StringUtil.cacheKey((byte[]) page.imageData.elementAt(n3), n3, array[0], array[1]));
        byte[] imageBytes;
        try {
            if (cachedImage != null) {
                return cachedImage;
            }
            imageBytes = (byte[]) page.imageData.elementAt(n3);
            // With flag 1 set, the image comes from record storage, by the number after "ext:li:"
            // in the image's name. Any other name yields null.
            if (StringUtil.hasBit(n2, 1)) {
                String bytesToString;
                if (StringUtil.isEmpty(bytesToString = StringUtil.bytesToString((byte[]) page.imageNames.elementAt(n3))) || !bytesToString.startsWith("ext:li:")) {
                    return null;
                }
                return RecordStorage.getImage(StringUtil.parseInt(bytesToString.substring("ext:li:".length())));
            }
        } catch (Exception ex) {
            return cachedImage;
        }
        if (imageBytes == null) {
            return null;
        }
        try {
            if (cacheKey != null) {
                // The image is decoded in the background by the dispatcher thread.
                try {
                    // The thread is started on first need and restarted if it has ended. Priority
                    // 3 is below Thread.NORM_PRIORITY (5).
                    if (this.animator == null || !this.animator.isAlive()) {
                        this.animator = new Dispatcher(this);
                        this.animator.setPriority(3);
                        this.animator.start();
                    }
                } catch (Exception ex) {
                }
                // Job layout: page, node, cache key, {n, image index}, target size.
                this.animator.queue.addElement(new Object[]{page, layoutNode, cacheKey, new int[]{n, n3}, array});
            }
        } catch (Exception ex) {
        }
        return cachedImage;
    }

    public static Image loadScaledImage(Page page, int n, int[] array) {
        Image image = null;
        try {
            // On OutOfMemoryError, cached images not visible on this page are dropped and the
            // decode is tried once more. A failed load returns the shared placeholder instead of
            // null.
            image = decodeImage(page, n, array);
        } catch (OutOfMemoryError outOfMemoryError) {
            // Drop images the page no longer shows and try once more.
            try {
                pruneImageCache(1, page);
            } catch (Throwable t) {
            }
            try {
                image = decodeImage(page, n, array);
            } catch (Throwable t) {
            }
        } catch (Throwable t) {
        }
        if (image == null) {
            return StringUtil.placeholderImage;
        }
        return image;
    }

    private static Image decodeImage(Page page, int n, int[] array) {
        Image image = null;
        try {
            byte[] data;
            if ((data = (byte[]) page.imageData.elementAt(n)) != null) {
                try {
                    int width = (image = StringUtil.createImage(data, data.length)).getWidth();
                    int height = image.getHeight();
                    // Scales only when a target size is given and it differs from the decoded
                    // size.
                    if (array != null && (height != array[1] || width != array[0])) {
                        image = StringUtil.scaleImage(image, array[0], array[1]);
                    }
                } catch (Exception ex) {
                    // Clearing the slot makes later calls skip an image that failed to decode.
                    page.imageData.setElementAt(null, n);
                }
            }
        } catch (Exception ex) {
        }
        return image;
    }

    public static void pruneUnusedImages() {
        pruneImageCache(1, (Page) null);
    }

    /**
     * n selects what is dropped. Mode 1 drops entries not starting with "ext:li:", keeping only
     * those visible on page when a keep set can be built. Mode 2 drops only "ext:li:" string
     * entries. Mode 3 drops everything.
     */
    public static void pruneImageCache(int n, Page page) {
        if (imageCache != null && !imageCache.isEmpty()) {
            Hashtable keep = null;
            if (n == 1) {
                Hashtable found;
                // The keep set is built only when the page has a builder and render flag 1 is
                // clear. Otherwise keep stays null and mode 1 drops every non-external entry.
                if (page != null && page.builder != null && !StringUtil.hasBit(page.renderFlags, 1) && imageCache != null) {
                    Hashtable table = new Hashtable(32);
                    int imageIndex = -1;
                    int[] view;
                    (view = new int[4])[0] = page.viewX;
                    view[1] = page.viewY;
                    view[2] = page.viewWidth;
                    view[3] = page.viewHeight;
                    LayoutNode[] node = {page.root};
                    int[] childIndex = {-1};
                    int width = -1;
                    int height = -1;
                    byte[] record;
                    while ((record = page.builder.nextRecord(page.root, -315392708715531525L, view, node, childIndex, 1)) != null) {
                        int nodeType = LayoutNode.getNodeType(record);
                        if (Page.isInlineTag(record[0])) {
                            imageIndex = LayoutNode.findTextOffset(record, record[0] == 3 ? Page.TAG_EQ : Page.TAG_EX, 0);
                            width = LayoutNode.readHigh12(record, 5);
                            height = LayoutNode.readLow20(record, 5);
                        } else if (nodeType != -1 && (imageIndex = page.attrTable.lookup(nodeType, 51)) != -1) {
                            int[] decodeSize;
                            width = (decodeSize = StringUtil.decodeSize((byte[]) page.imageData.elementAt(imageIndex)))[0];
                            height = decodeSize[1];
                            // scalePercent is in 1/256 units and is applied only to enlarge:
                            // 100x40 at 384 becomes 150x60.
                            if (page.scalePercent > 256) {
                                width = decodeSize[0] * page.scalePercent >> 8;
                                height = decodeSize[1] * page.scalePercent >> 8;
                            }
                        }
                        // Traversal state lives in one-element arrays shared with nextRecord.
                        // Descending into a child node restarts its child index at -1.
                        if (node[0].children[childIndex[0]] instanceof LayoutNode) {
                            node[0] = (LayoutNode) node[0].children[childIndex[0]];
                            childIndex[0] = -1;
                        }
                        if (imageIndex != -1 && page.imageData.elementAt(imageIndex) != null) {
                            byte[] data = (byte[]) page.imageData.elementAt(imageIndex);
                            int[] dims = imageSize(page, record, imageIndex, width, height);
                            // Keys are built as in loadItemImage, from data, index and size, so
                            // visible images match their cache entries.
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
                if (n == 1 && !external) {
                    if (keep == null || !keep.containsKey(nextElement)) {
                        imageCache.remove(nextElement);
                    }
                    continue;
                }
                if (n == 2 && external) {
                    imageCache.remove(nextElement);
                    continue;
                }
                if (n == 3) {
                    imageCache.remove(nextElement);
                }
            }
            if (keep != null) {
                keep.clear();
            }
        }
    }

    public static Image getCachedImage(Object o) {
        if (o == null) {
            return null;
        }
        return (Image) getCachedValue(o);
    }

    public static Object putCached(Object obj, Object o) {
        // Hashtable rejects null keys and values, so such pairs are skipped; the value is returned
        // either way. The table is created on the first store.
        if (obj != null && o != null) {
            if (imageCache == null) {
                imageCache = new Hashtable();
            }
            imageCache.put(obj, o);
            return o;
        }
        return o;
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
        // The mask is read and cleared before drawing. Redraws requested while painting therefore
        // land in the next frame and trigger the pacing in the finally block.
        int bitField = this.redrawMask;
        this.redrawMask = 0;
        // Unless flag 64 is set, every part is redrawn: 0x3e adds flags 2, 4, 8, 16 and 32.
        if (!StringUtil.hasBit(bitField, 64)) {
            bitField |= 0x3e;
        }
        // Taken after the widening above so the finally block can stamp totalBytes with the
        // frame's end time.
        boolean hasBit = StringUtil.hasBit(bitField, 2);
        try {
            // Layout is redone when the height changed or the tab count crossed between one and
            // several, because fullScreen depends on the count.
            if (getHeight() != screenHeight || fullScreen && history2.size() == 1 || !fullScreen && history2.size() > 1) {
                layout();
            }
            if ((window = currentItem()) == null) {
                return;
            }
            Page activeEntry = window.activeEntry();
            if (paused) {
                return;
            }
            if ((!StringUtil.hasBit(bitField, 16) || StringUtil.hasBit(bitField, 62)) && (StringUtil.hasBit(bitField, 2) || StringUtil.hasBit(bitField, 32) || bitField == 0) || window.hasScrollPending()) {
                graphics2.save();
                // Page content is clipped to the list area between the bars.
                graphics2.graphics.setClip(0, listTop, screenWidth, contentHeight);
                if (window.isSliding() && RecordStorage.autoSave) {
                    window.drawSlide(graphics2);
                } else {
                    boolean drawEntry = window.drawEntry(graphics2, bitField);
                    if (activeEntry != null) {
                        TextEditor.getInstance().paint(graphics2, activeEntry);
                    }
                    if (drawEntry) {
                        window.drawProgress(graphics2);
                    }
                    window.drawTabBar(graphics2);
                    window.drawProgress(graphics2);
                }
                graphics2.restore();
                frameTime = (short) (int) (System.currentTimeMillis() - lastTick);
            }
            if (bitField == 0 || StringUtil.hasBit(bitField, 62) || StringUtil.hasBit(bitField, 4)) {
                int n;
                if ((n = rectBuf[1] - rectBuf[0]) == 0 && TextEditor.getInstance().isActive()) {
                    n = StringUtil.fontHeight(encoding) + 4;
                }
                window.drawTopBar(graphics2, rectBuf[0], screenWidth, n);
                TextEditor.getInstance().paintText(graphics2, activeEntry, rectBuf[0], screenWidth, n);
                window.drawStatusBar(graphics2, rectBuf[0], screenWidth, n);
                if (!TextEditor.getInstance().isActive()) {
                    int i;
                    if ((i = history2.size()) >= 2) {
                        // Tab strip: the selected tab takes the width left over by the others.
                        int tabBarHeight = counterA;
                        int size = history2.size();
                        // With two tabs the width is split evenly. Otherwise each unselected tab
                        // gets 10*(W-4)/(10i+3) and the selected tab takes the rest, so the row
                        // always fills W-4. For example, W=240 with 4 tabs gives 54 px to each
                        // other tab and 236-162=74 px to the selected one.
                        int n2 = i == 2 ? (screenWidth - 4) / 2 : 10 * (screenWidth - 4) / (i * 10 + 3);
                        int n3 = screenWidth - 4 - n2 * (i - 1);
                        int n4 = 2;
                        int n5 = menuScroll + 2;
                        int width = screenWidth;
                        int n6 = menuBounds[1] - menuBounds[0];
                        String s2 = null;
                        graphics2.setOrigin(0, 0);
                        int[] activePalette;
                        int activeColor;
                        if (displayMode != 4) {
                            activePalette = RecordStorage.palette;
                            activeColor = 79;
                        } else {
                            activePalette = RecordStorage.palette;
                            activeColor = 93;
                        }
                        int[] normalPalette = RecordStorage.palette;
                        int[] modalPalette = RecordStorage.palette;
                        graphics2.beginLayer();
                        graphics2.save();
                        graphics2.graphics.setColor(RecordStorage.palette[131]);
                        if (lastState2 == 2 || lastState2 == 1) {
                            graphics2.graphics.setClip(0, 0, width, n6);
                            graphics2.graphics.fillRect(0, 0, width, n6);
                        }
                        graphics2.graphics.setClip(0, 0, width, n6);
                        boolean b = displayMode != 0 && lastState2 != 2 && lastState2 != 1;
                        for (int j = 0; j < size; j++) {
                            graphics2.save();
                            boolean equals = j == activeIndex;
                            Window window2;
                            Page page;
                            if ((window2 = (Window) history2.elementAt(j)) != null && (page = window2.activeEntry()) != null) {
                                s2 = page.getTitle();
                            }
                            // A tab narrower than one character plus "..." plus 4 px shows its
                            // number. Otherwise, the last tab, when it is currentPage2, always
                            // shows string 238 instead of a title.
                            String s3 = n2 <= StringUtil.charWidth(encoding) + StringUtil.textWidth(encoding, "...") + 4 ? String.valueOf(j + 1)
                                    : j == size - 1 && history2.elementAt(size - 1).equals(currentPage2) ? Strings.get(238)
                                    : StringUtil.isEmpty(s2) ? Strings.get(120) : s2;
                            int n11 = equals ? n3 : n2;
                            boolean modal = ((Window) history2.elementAt(j)).isModal();
                            if (equals) {
                                // Once displayMode leaves 0, the selected tab is drawn one pixel
                                // higher.
                                drawTab(graphics2, n4, displayMode == 0 ? n5 : n5 - 1, s3, n3, tabBarHeight, activePalette, b, equals, activeColor);
                            } else if (modal) {
                                drawTab(graphics2, n4, n5, s3, n2, tabBarHeight, modalPalette, b, equals, 119);
                            } else {
                                drawTab(graphics2, n4, n5, s3, n2, tabBarHeight, normalPalette, b, equals, 107);
                            }
                            n4 += n11;
                            graphics2.restore();
                        }
                        graphics2.graphics.setColor(activePalette[activeColor + 13]);
                        graphics2.graphics.drawLine(0, tabBarHeight - 3, screenWidth, tabBarHeight - 3);
                        // Each frame moves menuScroll by a third of the strip height until it
                        // reaches -2, then switches to mode 2. scheduleTick keeps frames coming
                        // while the slide runs.
                        if (displayMode == 8) {
                            menuScroll -= n6 / 3;
                            if (menuScroll <= -2) {
                                setMode((byte) 2, false);
                            }
                            scheduleTick(4);
                        }
                        // The reverse slide ends in mode 0 once menuScroll reaches n6-4.
                        if (displayMode == 16) {
                            menuScroll += n6 / 3;
                            if (menuScroll >= n6 - 4) {
                                setMode((byte) 0, false);
                            }
                            scheduleTick(4);
                        }
                        if (lastState2 == 2 || lastState2 == 1) {
                            MainMidlet.mainScreen.drawBanner(graphics2, 0, 0, width, n6, false);
                        }
                        graphics2.endLayer();
                        graphics2.restore();
                    }
                }
                paintBackground(graphics2, 0, rectBuf[0], screenWidth, n, false);
            }
            if (bitField == 0 || StringUtil.hasBit(bitField, 2) || StringUtil.hasBit(bitField, 62) || StringUtil.hasBit(bitField, 4) || StringUtil.hasBit(bitField, 16)) {
                window.drawOverlayIfVisible(graphics2);
            }
            if (bitField == 0 || StringUtil.hasBit(bitField, 2) || StringUtil.hasBit(bitField, 62) || StringUtil.hasBit(bitField, 16)) {
                window.drawOverlay(graphics2);
            }
            if (window.mode == 1) {
                window.drawSidePanel(graphics2);
            }
            if (bhMode != 0) {
                paintPopup(graphics2);
            }
            // The drawAll pass runs only for a full redraw (mask 0), flags 8 or 62, or state 2.
            if (bitField != 0 && !StringUtil.hasBit(bitField, 8) && !StringUtil.hasBit(bitField, 62) && lastState2 != 2) {
                return;
            }
            window.drawAll(graphics2);
        } catch (OutOfMemoryError outOfMemoryError) {
            isActionAllowed(131072);
        } catch (Throwable t) {
        } finally {
            int elapsed;
            // Pads a frame to at least 30 ms when more work is waiting (a pending key state or a
            // redraw requested during this pass), so back-to-back frames don't spin. For example,
            // 12 ms spent means an 18 ms sleep. This also runs after the early returns above.
            if ((window != null && pendingState != 0 || this.redrawMask != 0) && (elapsed = (int) (System.currentTimeMillis() - lastTick)) < 30) {
                StringUtil.sleepMs(30 - elapsed);
            }
            // A key held during painting is replayed after the frame, either as a repeat or as a
            // fresh dispatch. Without one, the hold ends.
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
            if (hasBit) {
                totalBytes = System.currentTimeMillis();
            }
        }
    }
}
