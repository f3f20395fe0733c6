/*
 * Implements text selection over the active Page. A caret and an anchor, each a position in the
 * page's layout tree, are moved by keys or by pointer drags on their handles. The items between
 * them are gathered into a path, which can be returned as text or acted on through a context menu.
 * Every input goes through processEvent, whose mode runs 0 (inactive), 1 (placing the caret), 2
 * (moving the anchor) and 3 (moving the caret); command 0 starts and command 1 resets. After each
 * move, updateSelection rebuilds pathItems and pathLength, which the painting, range and text
 * methods then read. paint snapshots the ends into paintedCaret and paintedAnchor, and a drag held
 * in the top or bottom fifth of the screen hands stepping to runScrollLoop, which blocks on this
 * object's monitor between uses.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single shared controller: the on* callbacks feed input, setup and stop enter and leave
 * selection, and paint, paintText and collectRects draw it, all against BrowserScreen's current
 * window and its active page.
 */
public final class TextEditor
{
    /**
     * Position record used by every state field: slot 0 holds the LayoutNode and slot 1 an int[]
     * of {record index, char index}. Char index -1 puts the caret before the item, and n puts it
     * after character n. A state whose node is null counts as unset (isNull).
     */
    private Object[] caretState = null;
    /**
     * Other end of the selection. It is copied from the caret when selection begins, by the
     * confirm key or the first drag in mode 1, and is the end moved in mode 2.
     */
    private Object[] anchorState = null;
    /**
     * Copy of caretState as last drawn by paint. updateSelection skips rebuilding while both live
     * ends still equal their painted copies, and collectRects uses the old copy to cover what must
     * be erased.
     */
    private Object[] paintedCaret = null;
    /**
     * Copy of anchorState as last drawn by paint, used the same way as paintedCaret.
     */
    private Object[] paintedAnchor = null;
    /**
     * Item arrays from the earlier end to the later one, rebuilt by updateSelection. containsItem,
     * getSelectedRange, buildLine and getText compare them by identity.
     */
    private Vector   pathItems   = null;
    /**
     * Selection size used as a character count: selected characters of text items plus one per
     * break item kept by addPathItem. It is checked against maxLength and shown as the counter.
     */
    private int      pathLength  = 0;
    /**
     * 0 inactive, 1 placing the caret, 2 moving the anchor, 3 moving the caret; isActive is simply
     * mode != 0.
     */
    private byte mode = 0;
    /**
     * Set from outside by setPending. If set when command 0 starts a session, the caret is not
     * placed and only the cancel key is shown. processEvent clears it after each event it handles.
     */
    private boolean pending = false;
    /**
     * Default 16 is replaced by image 53's size in the constructor. Used for handle hit boxes and
     * caret repaint rects.
     */
    private byte iconWidth = 16;
    private byte iconHeight = 16;
    /**
     * Anchor counterpart of iconWidth/iconHeight, used only by getBounds for the anchor's rect.
     */
    private byte handleWidth = 16;
    private byte handleHeight = 16;
    private BrowserScreen app;
    private static final TextEditor instance;
    /**
     * Soft-key commands: mark acts as the confirm key, menu confirms and then opens the selection
     * menu, and cancel resets.
     */
    private Command2                markCommand;
    private Command2                menuCommand;
    private Command2                cancelCommand;
    /**
     * Whether the last press hit that end's handle. A later drag moves an end only while its flag
     * is set.
     */
    private boolean caretInside  = false;
    private boolean anchorInside = false;
    /**
     * True while a drag sits in an edge band and runScrollLoop should keep stepping. stop,
     * stopScroll and any drag handled directly clear it.
     */
    private boolean scrollPending;
    /**
     * Set by runScrollLoop before it blocks; stop, the cancel command and startScroll send notify
     * only while it is set.
     */
    private boolean waiting;
    private Task    scrollThread;
    /**
     * Last pointer position. onRelease reuses it, and runScrollLoop moves pointerY one lineHeight
     * per step.
     */
    private int     pointerX;
    private int     pointerY;
    /**
     * The end (caretState or anchorState) that the auto-scroll loop moves.
     */
    private Object[] scrollState;
    private int lineHeight;
    /**
     * One fifth of the screen height, the size of the top and bottom auto-scroll bands. Example: a
     * 320 px screen gives 64 px bands.
     */
    private final static int edgeMargin;
    /**
     * Touch point tested by isInTopEdge and isInBottomEdge; this class only reads it after the
     * static initializer zeroes it.
     */
    public static int touchX;
    public static int touchY;
    /**
     * Largest allowed pathLength. It is Integer.MAX_VALUE until setup bounds it by the app's
     * remaining capacity, and by 2048 on low-memory devices.
     */
    private int  maxLength;
    /**
     * Set when the rebuilt path exceeds maxLength. It withholds the menu key, ends runScrollLoop,
     * and makes selectAt refuse drags that would lengthen the selection further.
     */
    private boolean overflow;
    /**
     * Number of kind-30 items turned into spaces by the last getText; reset on each call.
     */
    private int charCount;

    static
    {
        // The constructor runs here, before edgeMargin is assigned. It needs BrowserScreen's
        // current window and its active page, so those must exist when this class is first loaded.
        instance = new TextEditor();
        edgeMargin = BrowserScreen.screenHeight / 5;
        TextEditor.touchX = 0;
        TextEditor.touchY = 0;
    }

    private TextEditor() {
        this.caretState = null;
        this.anchorState = null;
        this.paintedCaret = null;
        this.paintedAnchor = null;
        this.pathItems = null;
        this.pathLength = 0;
        this.mode = 0;
        this.pending = false;
        this.iconWidth = 16;
        this.iconHeight = 16;
        this.handleWidth = 16;
        this.handleHeight = 16;
        this.app = null;
        this.markCommand = new Command2(Strings.get(257), (short)(-1));
        this.menuCommand = new Command2(Strings.get(258), (short)(-1));
        this.cancelCommand = new Command2(Strings.get(86), (short)(-1));
        this.caretInside = false;
        this.anchorInside = false;
        this.scrollPending = false;
        this.waiting = false;
        this.scrollThread = null;
        this.pointerX = 0;
        this.pointerY = 0;
        this.scrollState = null;
        this.lineHeight = 0;
        this.maxLength = Integer.MAX_VALUE;
        this.overflow = false;
        this.charCount = 0;
        this.app = BrowserScreen.getInstance();
        final Image image;
        // Handle sizes follow image 53 when RecordStorage has it. The same image is read again
        // below for the anchor sizes, so both pairs match unless it is missing.
        if ((image = RecordStorage.getImage(53)) != null) {
            this.iconWidth = (byte)image.getWidth();
            this.iconHeight = (byte)image.getHeight();
        }
        final Image image2;
        if ((image2 = RecordStorage.getImage(53)) != null) {
            this.handleWidth = (byte)image2.getWidth();
            this.handleHeight = (byte)image2.getHeight();
        }
        // This menu is not kept; showSelectionMenu builds a fresh one each time.
        this.createMenu();
        final Page activeEntry = this.app.currentItem().activeEntry();
        // Fixed here from the page active at construction; runScrollLoop steps pointerY by this
        // many pixels.
        this.lineHeight = StringUtil.fontHeight(activeEntry.fontId) + activeEntry.spacing;
    }

    /**
     * Empties a state in place, so every reference to the same array reads as unset. reset nulls
     * the fields afterwards.
     */
    private static void clearState(final Object[] state) {
        if (state != null) {
            state[0] = null;
            state[1] = null;
        }
    }

    /**
     * Returns {x, y, height} of the caret box for a state in page coordinates, or null when the
     * record resolves to no item. For text items (kind 0), x is the left of the screen line
     * holding the character plus the width of that line's characters up to and including
     * charIndex, so the caret sits after it. Other items put x at their left for index -1, and at
     * their left plus the readHigh12 value at offset 5 otherwise.
     */
    private static int[] computeBounds(final Object[] state, final Page page) {
        int[] result = null;
        final LayoutNode node = getNode(state);
        final int record = getRecord(state);
        final int charIndex = getCharIndex(state);
        byte[] item = Page.itemAt(node, record);
        final int[] itemBounds = new int[2];
        if (item != null) {
            result = new int[3];
            int x;
            if (item[0] == 0) {
                int tableIndex;
                // Field 1 of the item indexes page.blocks for a line table. With -1 there is none,
                // so lineStart stays 0 and the item itself supplies the bounds.
                final byte[][] lines = page != null && item != null
                        ? (tableIndex = LayoutNode.readField(item, Page.SCHEMA_ID, 1)) == -1 ? null : (byte[][]) page.blocks.elementAt(tableIndex)
                        : null;
                final char[] chars = LayoutNode.resolveCharArray(item, page);
                final int fontId = LayoutNode.resolveFontId(item, page);
                int lineStart = 0;
                if (lines != null) {
                    // Each line entry stores its exclusive end offset at byte 9, and the line
                    // holding charIndex replaces item, so its bounds and height are used. Example:
                    // line ends 12 and 30 with charIndex 15 selects the second line, with
                    // lineStart 12. Index -1 takes the first line.
                    for (int i = 0; i < lines.length; i++) {
                        final int lineEnd = Page.readShort(lines[i], 9);
                        if (charIndex == -1 || (charIndex >= lineStart && charIndex < lineEnd)) {
                            item = lines[i];
                            break;
                        }
                        lineStart = lineEnd;
                    }
                }
                // Width of characters lineStart through charIndex inclusive. For index -1 on the
                // first line the count is 0, putting x at the line's left. Example: lineStart 12
                // and charIndex 15 measure four characters.
                final int width = StringUtil.rangeWidth(fontId, chars, lineStart, charIndex - lineStart + 1);
                page.getItemBounds(node, item, itemBounds);
                x = itemBounds[0] + width;
            }
            else {
                page.getItemBounds(node, item, itemBounds);
                x = charIndex == -1 ? itemBounds[0] : itemBounds[0] + LayoutNode.readHigh12(item, 5);
            }
            final int y = itemBounds[1];
            // The readLow20 value at offset 5 serves as the box height; it sizes the painted bar
            // and feeds the tall-item check below.
            result[2] = LayoutNode.readLow20(item, 5);
            result[0] = x;
            result[1] = y;
            // tall items are reduced to a 20 pixel caret at their bottom
            if (result[2] >= page.viewHeight) {
                result[1] += result[2] - 20;
                result[2] = 20;
            }
        }
        return result;
    }

    /**
     * Fresh unset state with record and char index -1. Each state gets its own int[], so copies
     * never share one.
     */
    private static Object[] newState() {
        return new Object[] { null, new int[] { -1, -1 } };
    }

    /**
     * Copies by value: the node reference and both ints, not the int[]. A null source yields an
     * unset state, because the getters return null and -1 for it.
     */
    private static Object[] copyState(final Object[] source) {
        final Object[] state;
        copyStateFrom(state = newState(), source);
        return state;
    }

    private static void copyStateFrom(final Object[] target, final Object[] source) {
        setState(target, getNode(source), getRecord(source), getCharIndex(source));
    }

    private static void setState(final Object[] state, final LayoutNode layoutNode, final int record, final int charIndex) {
        state[0] = layoutNode;
        setRecord(state, record);
        setChar(state, charIndex);
    }

    private static void setRecord(final Object[] state, final int record) {
        ((int[])state[1])[0] = record;
    }

    private static void setChar(final Object[] state, final int charIndex) {
        ((int[])state[1])[1] = charIndex;
    }

    /**
     * Back to mode 0: drops both ends, their painted copies and the path, restores the window's
     * main menu and soft keys, and hides any popup. It runs on command 1 and whenever processEvent
     * catches an exception.
     */
    private void reset() {
        this.mode = 0;
        clearState(this.caretState);
        clearState(this.anchorState);
        clearState(this.paintedCaret);
        clearState(this.paintedAnchor);
        this.caretState = null;
        this.anchorState = null;
        this.paintedCaret = null;
        this.paintedAnchor = null;
        if (this.pathItems != null) {
            this.pathItems.removeAllElements();
            this.pathItems = null;
        }
        this.pathLength = 0;
        this.app.currentItem().setMenu(this.app.menuMain);
        this.app.currentItem().setKeys(this.app.cmdOpenMenu, null);
        this.caretInside = false;
        this.anchorInside = false;
        this.pending = false;
        this.app.hidePopup();
    }

    /**
     * onPress passes inputEvent 2, onDrag 3 and onRelease 4, with no key or command. lastY is the
     * previous drag y, which selectAt uses for the scroll direction.
     */
    private boolean handlePointer(final int inputEvent, final int x, final int y, final int lastY) {
        return this.processEvent(-1, 0, inputEvent, x, y, lastY, -1);
    }

    /**
     * Key and command path: keyAction 1 with a key code, or command 0 to start, 1 to reset and -1
     * for none.
     */
    private void dispatch(final int keyAction, final int keyCode, final int command) {
        this.processEvent(keyAction, keyCode, -1, 0, 0, 0, command);
    }

    /**
     * Central state machine. It returns false when no window or page is current, or when a drag in
     * mode 2 or 3 did not start on the grabbed handle, so the caller can use that drag. Command 1
     * resets from any mode, and command 0 acts only in mode 0.
     */
    private boolean processEvent(final int keyAction, final int keyCode, final int inputEvent, final int x, final int y, final int lastY, final int command) {
        // Arrow keys and keypad 2, 4, 6 and 8 count as moves; keypad 5 and FIRE confirm.
        final boolean moveKey = keyAction == 1 && (keyCode == Canvas.UP || keyCode == Canvas.LEFT || keyCode == Canvas.DOWN
                || keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4
                || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM6);
        final boolean confirmKey = keyAction == 1 && (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.FIRE);
        final boolean isKey = keyAction == 1;
        final boolean isPointer = inputEvent == 2 || inputEvent == 3 || inputEvent == 4;
        Window currentItem;
        Page activeEntry;
        // With no current window or active page the event is dropped and false returned, skipping
        // the tail that clears pending and bumps the page version.
        if ((currentItem = this.app.currentItem()) != null && (activeEntry = currentItem.activeEntry()) != null) {
            boolean handled = true;
            if (isPointer) {
                this.pointerX = x;
                this.pointerY = y;
            }
            // Any exception inside the handlers resets the whole selection rather than leaving a
            // half-updated state.
            try {
                if (command == 1) {
                    this.reset();
                } else {
                    switch (this.mode) {
                        case 0: {
                            if (command == 0) {
                                // An existing state array is kept and only its node slot cleared,
                                // which isNull treats as unset.
                                if (this.caretState == null) {
                                    this.caretState = newState();
                                    this.paintedCaret = copyState(this.caretState);
                                }
                                else {
                                    this.caretState[0] = null;
                                    this.paintedCaret[0] = null;
                                }
                                if (this.anchorState == null) {
                                    this.anchorState = newState();
                                    this.paintedAnchor = copyState(this.paintedAnchor);
                                }
                                else {
                                    this.anchorState[0] = null;
                                    this.paintedAnchor[0] = null;
                                }
                                if (this.pathItems == null) {
                                    this.pathItems = new Vector();
                                }
                                // The path is emptied so the new session starts at length 0.
                                this.pathItems.removeAllElements();
                                this.pathLength = 0;
                                this.mode = 1;
                                // While pending, the caret is not placed here. The first key in
                                // mode 1 places it through seekStart, or the first drag through
                                // findNearest.
                                if (this.pending) {
                                    this.setKeys(null, this.cancelCommand);
                                    break;
                                }
                                this.seekStart(activeEntry);
                                this.setKeys(this.markCommand, this.cancelCommand);
                            }
                            break;
                        }
                        // Mode 1 positions the caret alone. Confirming or dragging copies it into
                        // the anchor and enters mode 2, where the anchor becomes the moving end.
                        case 1: {
                            if (isKey) {
                                if (isNull(this.caretState)) {
                                    this.seekStart(activeEntry);
                                    this.setKeys(this.markCommand, this.cancelCommand);
                                }
                                if (confirmKey) {
                                    this.mode = 2;
                                    this.setKeys(null, this.cancelCommand);
                                    copyStateFrom(this.anchorState, this.caretState);
                                    break;
                                }
                                if (moveKey) {
                                    this.moveCaret(activeEntry, this.caretState, keyCode);
                                }
                                break;
                            }
                            if (isPointer) {
                                switch (inputEvent) {
                                    case 2: {
                                        // A press away from the caret's handle clears the caret so
                                        // the next drag places it afresh under the pointer; the
                                        // mark key is hidden until then.
                                        if (!isNull(this.caretState) && !this.isOnHandle(this.caretState, activeEntry, x, y)) {
                                            this.caretState[0] = null;
                                            this.setKeys(null, this.cancelCommand);
                                        }
                                        break;
                                    }
                                    case 3: {
                                        // A drag with no caret places it at the position nearest
                                        // the pointer, then starts the selection there with the
                                        // anchor grabbed.
                                        if (isNull(this.caretState)) {
                                            final Object[] nearest;
                                            if (!isNull(nearest = findNearest(activeEntry, x, y))) {
                                                copyStateFrom(this.caretState, nearest);
                                            }
                                        }
                                        if (!isNull(this.caretState)) {
                                            copyStateFrom(this.anchorState, this.caretState);
                                            this.anchorInside = true;
                                            this.mode = 2;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        // Mode 2 moves the anchor by keys or by dragging its handle; the confirm
                        // key opens the selection menu.
                        case 2: {
                            if (isKey) {
                                if (confirmKey) {
                                    this.showSelectionMenu();
                                    break;
                                }
                                if (moveKey) {
                                    this.moveCaret(activeEntry, this.anchorState, keyCode);
                                    this.updateSelection(activeEntry);
                                }
                                break;
                            }
                            if (isPointer) {
                                switch (inputEvent) {
                                    case 2: {
                                        // Pressing the caret's handle switches to mode 3, so later
                                        // keys and drags move the caret. Otherwise the flag
                                        // records whether the anchor's handle was hit.
                                        if (this.caretInside = this.isOnHandle(this.caretState, activeEntry, x, y)) {
                                            this.mode = 3;
                                            break;
                                        }
                                        this.anchorInside = this.isOnHandle(this.anchorState, activeEntry, x, y);
                                        break;
                                    }
                                    case 3: {
                                        if (this.anchorInside) {
                                            this.startScroll(this.anchorState, activeEntry, x, y, lastY);
                                            break;
                                        }
                                        // A drag that did not start on the anchor's handle is
                                        // reported unhandled.
                                        handled = false;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        // Mirror of mode 2 with the caret as the moving end; pressing the anchor's
                        // handle returns to mode 2.
                        case 3: {
                            if (isKey) {
                                if (confirmKey) {
                                    this.showSelectionMenu();
                                    break;
                                }
                                if (moveKey) {
                                    this.moveCaret(activeEntry, this.caretState, keyCode);
                                    this.updateSelection(activeEntry);
                                }
                                break;
                            }
                            if (isPointer) {
                                switch (inputEvent) {
                                    case 2: {
                                        if (this.anchorInside = this.isOnHandle(this.anchorState, activeEntry, x, y)) {
                                            this.mode = 2;
                                            break;
                                        }
                                        this.caretInside = this.isOnHandle(this.caretState, activeEntry, x, y);
                                        break;
                                    }
                                    case 3: {
                                        if (this.caretInside) {
                                            this.startScroll(this.caretState, activeEntry, x, y, lastY);
                                            break;
                                        }
                                        handled = false;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            catch (Exception ex) {
                this.reset();
            }
            // Tail run for every event while a page is active, release included: pending is
            // cleared, the page's version is incremented and mask 44 is applied.
            this.pending = false;

            ++activeEntry.version;
            this.app.applyMask(44);

            return handled;
        }

        return false;
    }

    /**
     * Places the caret for keyboard selection. It uses the page's focused item when that item's
     * top-left lies in the viewport, else the first matching position in the view below its top
     * eighth. A found position is scrolled into view; if none is found caretState stays unset and
     * mode 1 retries on the next key.
     */
    private void seekStart(final Page page) {
        final Vector itemsOf = page.getRecords(page.focusNode, page.focusIndex, 1);
        boolean found = false;
        final int[] view = { page.scrollX, page.scrollY, page.viewWidth, page.viewHeight };
        search: {
            if (itemsOf != null && itemsOf.size() > 0) {
                final byte[] data = (byte[])itemsOf.elementAt(0);
                final int[] itemBounds = new int[2];
                page.getItemBounds(page.focusNode, data, itemBounds);
                // Only the item's top-left point is tested against the viewport {scrollX, scrollY,
                // viewWidth, viewHeight}.
                if (StringUtil.contains(itemBounds[0], itemBounds[1], view[0], view[1], view[2], view[3])) {
                    final byte[] current = Page.itemAt(page.focusNode, page.focusIndex);
                    int cursor = page.focusIndex;
                    if (current[0] == 14) {
                        // skip forward to the first selectable item of the block
                        byte[] next;
                        // Bit n of the constant selects item kind n, and the loop stops at the
                        // first following item whose kind bit is set. Meeting kind 15 first
                        // abandons the focus path and falls back to the view search.
                        long bit;
                        do {
                            if ((next = Page.itemAt(page.focusNode, ++cursor))[0] == 15) {
                                break search;
                            }
                        } while (((bit = 1L << next[0]) & 0xfb970000210222f9L) != bit);
                        setState(this.caretState, page.focusNode, cursor, -1);
                        found = true;
                    }
                    else {
                        setState(this.caretState, page.focusNode, cursor, -1);
                        found = true;
                    }
                }
            }
        }
        if (!found) {
            // Drops the top eighth of the view: y moves down by viewHeight/8 and the height
            // shrinks by the same amount, so the bottom edge is unchanged. Example: scrollY 200
            // and viewHeight 320 give y 240 and height 280.
            view[1] += page.viewHeight >> 3;
            view[3] -= page.viewHeight >> 3;
            final LayoutNode[] nodes = new LayoutNode[1];
            final int[] records = new int[1];
            final int[] bounds = new int[2];
            nodes[0] = page.rootNode;
            records[0] = -1;
            Object[] first;
            // page.find advances the nodes/records cursor to the next matching item inside the
            // view. That record's entries are checked in order, and the first whose top-left lies
            // in the view, or whose bottom reaches the view's bottom, wins. A null from find
            // leaves first null.
            walk: while (true) {
                if (page.find(page.rootNode, -317785248152542471L, view, nodes, records, 1) == null) {
                    first = null;
                    break;
                }
                final Vector items;
                if ((items = page.getRecords(nodes[0], records[0], 1)) != null) {
                    final int size = items.size();
                    for (int l = 0; l < size; ++l) {
                        final byte[] data = (byte[])items.elementAt(l);
                        page.getItemBounds(nodes[0], data, bounds);
                        final int height = LayoutNode.readLow20(data, 5);
                        if (StringUtil.contains(bounds[0], bounds[1], view[0], view[1], view[2], view[3])
                                || bounds[1] + height >= view[1] + view[3]) {
                            int charIndex = -1;
                            byte[] previous;
                            // When a kind-120 entry follows another in the same record, the caret
                            // starts at the offset stored at byte 9 of the previous entry, the
                            // offset computeBounds treats as a line's end.
                            if (data[0] == 120 && l != 0 && (previous = (byte[])items.elementAt(l - 1))[0] == 120) {
                                charIndex = Page.readShort(previous, 9);
                            }
                            final Object[] state;
                            setState(state = newState(), nodes[0], records[0], charIndex);
                            first = state;
                            break walk;
                        }
                    }
                }
            }
            if (!isNull(first)) {
                copyStateFrom(this.caretState, first);
                found = true;
            }
        }
        if (found) {
            this.scrollIntoView(page, this.caretState);
        }
    }

    /**
     * Moves one end a single step in the key's direction: horizontally by one character or item
     * position, vertically to the nearest position on the adjacent line. A probe walks through
     * characters, then through items from page.find, while tracking the would-be pathLength. The
     * result is scrolled into view and copied into target. When the limit is hit, message 270 is
     * shown and the last allowed position is kept.
     */
    private void moveCaret(final Page page, final Object[] target, final int key) {
        if (isNull(target)) {
            return;
        }
        final int direction;
        // direction is -1 for up, left, 2 and 4, and 1 otherwise; it is also the step passed to
        // page.find.
        final boolean backward = (direction = key != Canvas.UP && key != Canvas.LEFT && key != Canvas.KEY_NUM2 && key != Canvas.KEY_NUM4 ? 1 : -1) == -1;
        final boolean vertical = key == Canvas.UP || key == Canvas.KEY_NUM2 || key == Canvas.DOWN || key == Canvas.KEY_NUM8;
        final byte[] data = Page.itemAt(getNode(target), getRecord(target));
        byte[] firstItem = null;
        boolean limitReached = false;
        int pathLength = this.pathLength;
        // other is the fixed end. head is target when target's item is the first path item, else
        // the fixed end; it decides whether a backward step adds or removes a counted character.
        final Object[] other = (target == this.caretState) ? this.anchorState : this.caretState;
        if (this.pathItems.size() != 0) {
            firstItem = (byte[])this.pathItems.firstElement();
        }
        final Object[] head;
        if (data == firstItem) {
            head = target;
        }
        else {
            head = other;
        }
        // Works on copies: state holds the last accepted position and probe the candidate, so
        // target changes only at the end.
        final Object[] state = copyState(target);
        final Object[] probe = copyState(target);
        final LayoutNode node = getNode(state);
        final int record = getRecord(state);
        int index = getCharIndex(state);
        int[] start = null;
        int[] best = null;
        boolean lineFound = false;
        if (vertical) {
            // For vertical moves, start is the caret box at the outset; best becomes the first box
            // found on the adjacent line.
            best = start = computeBounds(state, page);
        }
        final LayoutNode[] nodes = new LayoutNode[1];
        final int[] records = new int[1];
        byte[] current = Page.itemAt(node, record);
        nodes[0] = node;
        records[0] = record;
        boolean enteredItem = false;
        while (true) {
            int count = 1;
            final boolean isText = current[0] == 0;
            char[] chars = null;
            if (isText) {
                count = (chars = LayoutNode.resolveCharArray(current, page)).length;
            }
            while (true) {
                found: {
                    exhausted: {
                        boolean stepped;
                        // On entering an item, the index starts at its far end: the last character
                        // (text) or 0 going backward, -1 going forward, and this costs no step.
                        // Backward then runs down to -1 and forward up to count-1, after which the
                        // item is exhausted. Non-text items offer positions -1 and 0.
                        if (enteredItem) {
                            index = backward ? (isText ? chars.length - 1 : 0) : -1;
                            enteredItem = false;
                            stepped = false;
                        }
                        else if (backward && index >= 0) {
                            index--;
                            stepped = true;
                        }
                        else {
                            if (backward || index >= count - 1) {
                                break exhausted;
                            }
                            index++;
                            stepped = true;
                        }
                        setState(probe, nodes[0], records[0], index);
                        // keep the selection within maxLength characters
                        if (!isNull(this.caretState) && !isNull(this.anchorState) && !samePosition(other, probe)) {
                            // Within the fixed end's item, length is the index distance, and a
                            // move is refused only if it both exceeds maxLength and lengthens the
                            // current selection. Example: fixed end 3, probe 10 and maxLength 5
                            // give length 7, refused when pathLength is below 7.
                            if (sameItem(other, probe)) {
                                if ((pathLength = Math.abs(getCharIndex(other) - getCharIndex(probe))) > this.maxLength && pathLength > this.pathLength) {
                                    limitReached = true;
                                    break exhausted;
                                }
                            }
                            else if (stepped) {
                                // Across items each real step counts as one character: forward
                                // steps add one, while backward steps add one when the moving end
                                // is head and subtract one otherwise.
                                if (target == head && backward || !backward) {
                                    pathLength++;
                                    if (pathLength > this.maxLength) {
                                        limitReached = true;
                                        break exhausted;
                                    }
                                }
                                else {
                                    pathLength--;
                                }
                            }
                        }
                        setState(state, nodes[0], records[0], index);
                        // Going up, positions are skipped until a box lies wholly above start.
                        // Stepping then continues leftward along that line while x is right of
                        // start's, stopping at the first box at or left of it, or once a box rises
                        // above that line. Going down mirrors this with x at or right of start's.
                        // Example: start x 40 and next-line boxes at 0, 8 … 40 stop at 40.
                        if (vertical) {
                            final int[] bounds = computeBounds(state, page);
                            if (backward) {
                                if (lineFound) {
                                    if (bounds[0] > start[0] && !isAbove(bounds, best)) {
                                        continue;
                                    }
                                    break found;
                                }
                                if (lineFound = isAbove(bounds, start)) {
                                    best = bounds;
                                }
                                continue;
                            }
                            if (!lineFound) {
                                if (lineFound = isAbove(start, bounds)) {
                                    best = bounds;
                                }
                                continue;
                            }
                            if (bounds[0] < start[0] && !isAbove(best, bounds)) {
                                continue;
                            }
                        }
                        break found;
                    }
                    // Item exhausted: unless the limit was hit, find moves to the next item in
                    // direction and the outer loop reloads its characters. With no further item,
                    // the walk ends at the last accepted position.
                    if (!limitReached) {
                        enteredItem = true;
                        if ((current = page.find(page.rootNode, -317785248152542471L, null, nodes, records, direction)) != null) {
                            break;
                        }
                    }
                }
                this.scrollIntoView(page, state);
                copyStateFrom(target, state);
                if (limitReached) {
                    BrowserScreen.getInstance().showMessageIfIdle(Strings.get(270));
                }
                return;
            }
        }
    }

    /**
     * Scrolls vertically so the caret box keeps a margin of viewHeight/8 from the view's top and
     * bottom, with the top checked first. Example: viewHeight 320 (margin 40), scrollY 100 and box
     * y 120 give above -20, so scrollBy(0, -20). When scrollBy reports movement, mask 2 is applied
     * and true returned.
     */
    private boolean scrollIntoView(final Page page, final Object[] state) {
        boolean scrolled = false;
        final int[] itemBounds = computeBounds(state, page);
        final int margin = page.viewHeight >> 3;
        final int above;
        if ((above = itemBounds[1] - (page.scrollY + margin)) < 0) {
            scrolled = page.scrollBy(0, above);
        }
        else {
            final int below;
            if ((below = itemBounds[1] + itemBounds[2] - (page.scrollY + page.viewHeight - margin)) > 0) {
                scrolled = page.scrollBy(0, below);
            }
        }
        if (scrolled) {
            this.app.applyMask(2);
        }
        return scrolled;
    }

    /**
     * True when the first box's bottom (y + height) is at or above the second box's top.
     */
    private static boolean isAbove(final int[] array, final int[] array2) {
        return array[1] + array[2] <= array2[1];
    }

    /**
     * Reading order of two positions: same y with smaller x, or smaller y. False when either is
     * unset.
     */
    private static boolean isBefore(final Page page, final Object[] state, final Object[] other) {
        if (!isNull(state) && !isNull(other)) {
            final int[] bounds = computeBounds(state, page);
            final int[] bounds2 = computeBounds(other, page);
            return bounds[1] == bounds2[1] && bounds[0] < bounds2[0] || bounds[1] < bounds2[1];
        }
        return false;
    }

    private void setKeys(final Command2 left, final Command2 right) {
        this.app.currentItem().setKeys(left, right);
    }

    /**
     * Rebuilds the path only when an end moved since the last paint, then sets overflow (showing
     * message 270) or hides the popup. For ends in one item, the length is their index distance
     * for text and 0 otherwise.
     */
    private void updateSelection(final Page page) {
        if (!isNull(this.caretState) && !isNull(this.anchorState) && (!samePosition(this.caretState, this.paintedCaret) || !samePosition(this.anchorState, this.paintedAnchor))) {
            this.pathItems.removeAllElements();
            this.pathLength = 0;
            if (sameItem(this.caretState, this.anchorState)) {
                final byte[] item;
                if ((item = Page.itemAt(getNode(this.caretState), getRecord(this.caretState)))[0] == 0) {
                    this.pathLength += Math.abs(getCharIndex(this.caretState) - getCharIndex(this.anchorState));
                }
                this.pathItems.addElement(item);
            }
            else {
                final LayoutNode[] nodes = new LayoutNode[1];
                final int[] records = new int[1];
                boolean inside = false;
                boolean caretFirst = false;
                nodes[0] = page.rootNode;
                records[0] = -1;
                long mask = 0L | 1L << getKind(this.caretState) | 1L << getKind(this.anchorState) | 1L;
                boolean done = false;
                LayoutNode lastNode = null;
                byte[] item;
                do {
                    if ((item = page.find(page.rootNode, mask, null, nodes, records, 1)) != null) {
                        boolean atEnd;
                        if (inside) {
                            if (atEnd = matchesNode(caretFirst ? this.anchorState : this.caretState, nodes[0], records[0])) {
                                done = true;
                            }
                        }
                        else {
                            if (atEnd = matchesNode(this.caretState, nodes[0], records[0])) {
                                inside = true;
                                caretFirst = true;
                            }
                            else if (atEnd = matchesNode(this.anchorState, nodes[0], records[0])) {
                                inside = true;
                            }
                            if (inside) {
                                if (lastNode == null) {
                                    lastNode = nodes[0];
                                }
                                mask |= 0x40001006L;
                            }
                        }
                        if (inside) {
                            switch (item[0]) {
                                case 0: {
                                    // When text continues in a different node than the previous
                                    // text item, that node's data goes to addPathItem, which keeps
                                    // it only if it is a break kind.
                                    if (lastNode != nodes[0]) {
                                        this.addPathItem(lastNode.data);
                                    }
                                    lastNode = nodes[0];
                                    final int length = LayoutNode.resolveCharArray(item, page).length;
                                    int count;
                                    // Endpoint items count only their selected part: the start
                                    // item from its index + 1 to its end, the end item from 0
                                    // through its index. Example: length 10 with start index 3
                                    // counts 6; end index 2 counts 3.
                                    if (atEnd) {
                                        if (done) {
                                            count = getCharIndex(caretFirst ? this.anchorState : this.caretState) + 1;
                                        }
                                        else {
                                            count = length - 1 - getCharIndex(caretFirst ? this.caretState : this.anchorState);
                                        }
                                    }
                                    else {
                                        count = length;
                                    }
                                    this.pathLength += count;
                                    this.pathItems.addElement(item);
                                    break;
                                }
                                case 1: {
                                    // Kind 1 makes the cursor descend into child records[0] of the
                                    // current node, restarting its record scan at -1; the item
                                    // also counts as a break.
                                    nodes[0] = (LayoutNode)nodes[0].children[records[0]];
                                    records[0] = -1;
                                    this.addPathItem(item);
                                    break;
                                }
                                case 2:
                                case 12: {
                                    this.addPathItem(item);
                                    break;
                                }
                                default: {
                                    this.pathItems.addElement(item);
                                    break;
                                }
                            }
                        }
                        if (done) {
                            break;
                        }
                    }
                } while (item != null);
            }
            // Example: maxLength 2048 and 2100 counted set overflow and show message 270; the menu
            // key is then withheld below.
            if (pathLength > maxLength) {
                overflow = true;
                BrowserScreen.getInstance().showMessageIfIdle(Strings.get(270));
            }
            else {
                overflow = false;
                BrowserScreen.getInstance().hidePopup();
            }
        }

        // Runs even when nothing moved, keeping the soft keys in step with the current path.
        this.setKeys(this.pathLength != 0 && !this.overflow ? this.menuCommand : null, this.cancelCommand);
    }

    /**
     * Keeps a break item (kind 1, 2 or 12) and counts it as one character, collapsing runs.
     * Nothing is added when the path's last element is the same array or is itself a break.
     * getText renders each kept break as a newline.
     */
    private void addPathItem(final byte[] array) {
        if (array[0] == 2 || array[0] == 1 || array[0] == 12) {
            boolean add = false;
            if (pathItems.size() == 0) {
                add = true;
            }
            else {
                final byte[] last;
                if (array != (last = (byte[]) pathItems.lastElement())) {
                    if (last[0] != 2 && last[0] != 1 && last[0] != 12) {
                        add = true;
                    }
                }
            }
            if (add) {
                ++pathLength;
                pathItems.addElement(array);
            }
        }
    }

    private static boolean matchesNode(final Object[] state, final LayoutNode node, final int record) {
        return getNode(state) == node && getRecord(state) == record;
    }

    /**
     * True when the state resolves to this very item array; getSelectedRange and getText use it to
     * tell which end lies in a given item.
     */
    private static boolean matchesData(final Object[] state, final byte[] item) {
        return Page.itemAt(getNode(state), getRecord(state)) == item;
    }

    /**
     * Compares node identity and record only, ignoring the char index.
     */
    private static boolean sameItem(final Object[] state, final Object[] other) {
        boolean same;
        if (getNode(state) != getNode(other) || getRecord(state) != getRecord(other)) {
            same = false;
        }
        else {
            same = true;
        }
        return same;
    }

    /**
     * Unset means no node; a null array also counts, through getNode.
     */
    private static boolean isNull(final Object[] state) {
        final boolean b = getNode(state) == null;
        return b;
    }

    /**
     * Moves target to the position nearest (x, y) on a drag or auto-scroll step. With overflow set
     * in modes 2 and 3, moves that would lengthen the selection are refused with message 270, and
     * an allowed move to another item clears overflow. Any exception is swallowed.
     */
    private void selectAt(final Page page, final Object[] target, final int x, final int y, final int lastY) {
        try {
            final Object[] nearest;
            if ((nearest = findNearest(page, x, y)) == null) {
                return;
            }
            Object[] other = null;
            if (overflow && (mode == 2 || mode == 3) && this.pathItems.size() != 0) {
                final byte[] data = Page.itemAt(getNode(target), getRecord(target));
                final byte[] first = (byte[])this.pathItems.firstElement();
                final byte[] last = (byte[])this.pathItems.lastElement();
                // Within one item, the fixed end's index shows which way is outward. When the
                // fixed end is earlier, a nearest point after target is refused; otherwise a point
                // before it is.
                if (sameItem(target, nearest)) {
                    if (target == this.anchorState) {
                        other = this.caretState;
                    }
                    else if (target == this.caretState) {
                        other = this.anchorState;
                    }
                    if (getCharIndex(other) < getCharIndex(target)) {
                        if (isBefore(page, target, nearest)) {
                            BrowserScreen.getInstance().showMessageIfIdle(Strings.get(270));
                            return;
                        }
                    }
                    else if (isBefore(page, nearest, target)) {
                        BrowserScreen.getInstance().showMessageIfIdle(Strings.get(270));
                        return;
                    }
                }
                else {
                    // Across items, an end in the first path item may not move earlier and an end
                    // in the last may not move later.
                    if (data == first && isBefore(page, nearest, target)) {
                        BrowserScreen.getInstance().showMessageIfIdle(Strings.get(270));
                        return;
                    }
                    if (data == last && isBefore(page, target, nearest)) {
                        BrowserScreen.getInstance().showMessageIfIdle(Strings.get(270));
                        return;
                    }
                    overflow = false;
                }
            }
            if (isNull(nearest)) {
                page.scrollBy(0, y - lastY);
                this.scrollPending = false;
                return;
            }
            // Target already at the nearest position: for an item at least a viewport tall, the
            // page scrolls an eighth of the view in the drag's direction. Example: viewHeight 320
            // with y below lastY gives scrollBy(0, -40).
            if (samePosition(target, nearest)) {
                if (LayoutNode.readLow20(Page.itemAt(getNode(target), getRecord(target)), 5) >= page.viewHeight) {
                    page.scrollBy(0, (y - lastY < 0) ? (-(page.viewHeight >>> 3)) : (page.viewHeight >>> 3));
                }
                return;
            }
            scrollIntoView(page, nearest);
            copyStateFrom(target, nearest);
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Scans each item crossing a 3-pixel strip at y across the view width, trying each caret index
     * from -1 to its last, and keeps the one whose caret point has the smallest squared distance
     * to (x, y). Ties keep the earlier one. Example: pointer (50, 100) and candidate (48, 96) give
     * 4 + 16 = 20. Returns null when no item crosses the strip.
     */
    private static Object[] findNearest(final Page page, final int x, final int y) {
        final LayoutNode[] nodes = new LayoutNode[1];
        final int[] records = new int[1];
        nodes[0] = page.rootNode;
        records[0] = -1;
        final int[] row = { 0, y, page.viewWidth, 3 };
        Object[] probe = null;
        Object[] nearest = null;
        int minDistance = Integer.MAX_VALUE;
        byte[] item;
        do {
            if ((item = page.find(page.rootNode, -317785248152542471L, row, nodes, records, 1)) != null) {
                if (probe == null) {
                    setState(nearest = newState(), nodes[0], records[0], -1);
                    probe = newState();
                }
                probe[0] = nodes[0];
                setRecord(probe, records[0]);
                int last = 0;
                if (item[0] == 0) {
                    last = LayoutNode.resolveCharArray(item, page).length - 1;
                }
                // Index -1 is included, so a non-text item offers two positions and a text item
                // one more than its length.
                for (int i = -1; i <= last; i++) {
                    setChar(probe, i);
                    final int[] bounds;
                    final int distance;
                    if ((distance = Math.abs(((bounds = computeBounds(probe, page))[0] - x) * (bounds[0] - x) + (bounds[1] - y) * (bounds[1] - y))) < minDistance) {
                        minDistance = distance;
                        copyStateFrom(nearest, probe);
                    }
                }
            }
        } while (item != null);
        return nearest;
    }

    /**
     * The hit box is (2·iconWidth+1) by (2·iconHeight+1), centred horizontally on the caret x. The
     * caret's box sits mostly above its top, where paint draws its image; the anchor's starts just
     * above its bottom. Example: a 16×16 icon and caret box at (100, 200) give a 33×33 box
     * starting at (83, 175).
     */
    private boolean isOnHandle(final Object[] state, final Page page, final int x, final int y) {
        boolean inside = false;
        final int[] bounds = computeBounds(state, page);

        if (state == this.caretState) {
            inside = StringUtil.contains(x, y, bounds[0] - this.iconWidth - 1, bounds[1] - this.iconHeight * 3 / 2 - 1, (this.iconWidth << 1) + 1, (this.iconHeight << 1) + 1);
        }
        else {
            inside = StringUtil.contains(x, y, bounds[0] - this.iconWidth - 1, bounds[1] + bounds[2] - this.iconHeight / 2 - 1, (this.iconWidth << 1) + 1, (this.iconHeight << 1) + 1);
        }
        return inside;
    }

    /**
     * Kind byte (element 0) of the item an end points at; updateSelection puts it into its find
     * mask.
     */
    private static int getKind(final Object[] state) {
        return Page.itemAt(getNode(state), getRecord(state))[0];
    }

    /**
     * Rectangle {x, y, w, h} covering an end's bar plus its image, centred on x and 2 px wider
     * than the image. The caret's rect extends iconHeight above the box; the anchor's extends
     * handleHeight below it.
     */
    private int[] getBounds(final Page page, final Object[] state, final boolean isCaret) {
        final int[] rect = new int[4];
        final int[] bounds = computeBounds(state, page);
        rect[0] = bounds[0] - ((isCaret ? this.iconWidth : this.handleWidth) >> 1);
        rect[1] = bounds[1] - (isCaret ? this.iconHeight : 0);
        rect[2] = (isCaret ? this.iconWidth : this.handleWidth) + 2;
        rect[3] = bounds[2] + (isCaret ? this.iconHeight : this.handleHeight);
        return rect;
    }

    private void showSelectionMenu() {
        // Opens a fresh three-entry menu only for a non-empty path with a positive length, at
        // position -1, -1.
        if (this.pathItems != null && this.pathItems.size() > 0 && this.pathLength > 0) {
            this.app.currentItem().showContextMenu(this.app.currentItem().activeEntry(), -1, -1, this.createMenu());
        }
    }

    /**
     * All three parts equal; false when either array is null. Unset states still compare, through
     * their null nodes and stored ints.
     */
    private static boolean samePosition(final Object[] state, final Object[] other) {
        boolean same;
        if (state != null && other != null && getNode(state) == getNode(other) && getRecord(state) == getRecord(other) && getCharIndex(state) == getCharIndex(other)) {
            same = true;
        }
        else {
            same = false;
        }
        return same;
    }

    public final boolean isPending() {
        return this.pending;
    }

    public static TextEditor getInstance() {
        return TextEditor.instance;
    }

    /**
     * Starts selection with command 0, then caps maxLength at the app's remaining capacity, or at
     * most 2048 on low-memory devices. Example: capacity 5000 on a low-memory device gives 2048.
     */
    public final void setup() {
        this.dispatch(-1, 0, 0);
        final int remainingCapacity = BrowserScreen.remainingCapacity();
        this.maxLength = Device.isLowMemory() ? Math.min(2048, remainingCapacity) : remainingCapacity;
    }

    /**
     * Leaves selection through command 1 when active, switches off auto-scroll, and wakes a
     * blocked runScrollLoop so its loop test sees mode 0 and exits.
     */
    public final void stop() {
        if (this.isActive()) {
            this.dispatch(-1, 0, 1);
        }
        this.scrollPending = false;
        if (this.waiting) {
            synchronized (this) {
                this.notify();
            }
            return;
        }
    }

    /**
     * A null state gives -1, the same as the before-the-item index.
     */
    private static int getCharIndex(final Object[] state) {
        if (state == null || state[1] == null) {
            return -1;
        }
        return ((int[])state[1])[1];
    }

    private static int getRecord(final Object[] state) {
        if (state == null || state[1] == null) {
            return -1;
        }
        return ((int[])state[1])[0];
    }

    private static LayoutNode getNode(final Object[] state) {
        return (state == null) ? null : ((LayoutNode)state[0]);
    }

    public final boolean isActive() {
        return this.mode != 0;
    }

    /**
     * While active, every key is consumed and true returned. Moves and confirms go to processEvent
     * unless the window's overlay has openState 1. With the overlay open, or for key codes -6 and
     * -7, the key goes to the window; any other key is dropped.
     */
    public final boolean onKey(final Window window, final int keyState, final int keyCode) {
        if (window != null && this.isActive()) {
            final boolean menuOpen = window.overlay != null && window.overlay.openState == 1;
            if (!menuOpen && (keyCode == Canvas.UP || keyCode == Canvas.LEFT || keyCode == Canvas.DOWN || keyCode == Canvas.RIGHT ||
                       keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM6 ||
                       keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.FIRE)) {
                this.dispatch(1, keyCode, -1);
            } 
            else if (menuOpen || keyCode == -6 || keyCode == -7) {
                window.processKey(keyCode, keyState, new int[] { 0 }); 
            }
            return true;
        }
        return false;
    }

    public final void onPress(final int x, final int y) {
        this.handlePointer(2, x, y, y);
    }

    /**
     * False when no page is active, or when a drag in mode 2 or 3 missed the grabbed handle.
     */
    public final boolean onDrag(final int x, final int y, final int lastY) {
        return this.handlePointer(3, x, y, lastY);
    }

    /**
     * Pointer event 4 ends the gesture at the last pointer position; it changes no selection
     * mode, and the page is repainted.
     */
    public final void onRelease() {
        // A release reports no position, so the last stored pointer coordinates are passed back.
        this.handlePointer(4, this.pointerX, this.pointerY, this.pointerY);
    }

    /**
     * Drops pending and both handle grabs without touching positions or mode, so drags move
     * nothing until a press hits a handle again.
     */
    public final void clearFlags() {
        this.pending = false;
        this.caretInside = false;
        this.anchorInside = false;
    }

    /**
     * Selection length for paintText's counter; 0 when inactive.
     */
    private int getCount() {
        if (isActive()) {
            return this.pathLength;
        }
        return 0;
    }

    public final void setPending() {
        this.pending = true;
    }

    public final void clearPending() {
        this.pending = false;
    }

    /**
     * Adds rectangles to repaint for the current mode. Mode 1 adds the caret's rect grown one
     * pixel on each side. Modes 2 and 3 add a full-width band spanning the moving end's painted
     * and current rects, plus the fixed end's painted rect. Nothing is added when inactive, when
     * vector is null or when the painted end is unset.
     */
    public final void collectRects(final Vector vector) {
        if (vector != null && this.isActive()) {
            final Page activeEntry = this.app.currentItem().activeEntry();
            switch (this.mode) {
                case 1: {
                    if (!isNull(this.paintedCaret)) {
                        final int[] bounds = this.getBounds(activeEntry, this.paintedCaret, true);
                        --bounds[0];
                        --bounds[1];
                        bounds[2] += 2;
                        bounds[3] += 2;
                        vector.addElement(bounds);
                        return;
                    }
                    break;
                }
                case 2:
                case 3: {
                    if (!isNull(this.paintedAnchor)) {
                        // Mode 3 moves the caret and mode 2 the anchor.
                        final boolean caretMoving = 3 == this.mode;
                        final int[] painted = this.getBounds(activeEntry, caretMoving ? this.paintedCaret : this.paintedAnchor, caretMoving);
                        final int[] current = this.getBounds(activeEntry, caretMoving ? this.caretState : this.anchorState, caretMoving);
                        final int[] bounds = new int[4];
                        bounds[0] = 0;
                        bounds[1] = Math.min(painted[1], current[1]);
                        bounds[2] = activeEntry.viewWidth;
                        // Example: painted rect y 100 h 40 and current y 160 h 40 give a band at y
                        // 100 with height 100.
                        bounds[3] = Math.max(painted[1] + painted[3], current[1] + current[3]) - bounds[1];
                        vector.addElement(bounds);
                        vector.addElement(this.getBounds(activeEntry, caretMoving ? this.paintedAnchor : this.paintedCaret, !caretMoving));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns true for any command while active, so the window does not act on it further. Mark
     * and menu both send a confirm key, which in mode 1 starts moving the anchor.
     */
    public final boolean onCommand(final Command2 command2) {
        if (this.isActive()) {
            if (this.markCommand == command2) {
                this.dispatch(1, Canvas.KEY_NUM5, -1);
            }
            else if (this.menuCommand == command2) {
                this.dispatch(1, Canvas.KEY_NUM5, -1);
                this.showSelectionMenu();
            }
            else if (this.cancelCommand == command2) {
                this.dispatch(-1, 0, 1);
                // Cancel also wakes a blocked auto-scroll loop so it sees mode 0.
                if (this.waiting) {
                    synchronized (this) {
                        this.notify();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Identity membership test against the path; false when inactive, empty, or on any exception.
     */
    public final boolean containsItem(final byte[] array) {
        if (this.isActive() && this.pathItems != null) {
            final int size = this.pathItems.size();
            if (size == 0) {
                return false;
            }
            try {
                for (int i = 0; i < size; ++i) {
                    if (array == this.pathItems.elementAt(i)) {
                        return true;
                    }
                }
            }
            catch (Exception ex) {
                return false;
            }
            return false;
        }
        return false;
    }

    private MenuController createMenu() {
        final MenuController menu;
        (menu = new MenuController(4, 1, this.app)).addItem(Strings.get(236), (byte)94, null);
        menu.addItem(Strings.get(220), (byte)5, null);
        menu.addItem(Strings.get(253), (byte)32, null);
        return menu;
    }

    /**
     * Snapshots the live ends into the painted copies first, so updateSelection and collectRects
     * measure later moves from what is now drawn. Each end is a 2 px bar of its box height, with
     * image 53 above the caret and below the anchor. x is clamped to viewWidth - 2 so a bar at the
     * right edge stays inside the view.
     */
    public final boolean paint(final Graphics2 graphics2, final Page page) {
        if (this.isActive()) {
            copyStateFrom(this.paintedCaret, this.caretState);
            copyStateFrom(this.paintedAnchor, this.anchorState);
            final int[] caret = computeBounds(this.paintedCaret, page);
            graphics2.save();
            graphics2.setColor(40167);
            if (caret != null) {
                final int left = Math.min(caret[0], page.viewWidth - 2);
                graphics2.fillRect(left, caret[1], 2, caret[2]);
                final Image image;
                if ((image = RecordStorage.getImage(53)) != null) {
                    graphics2.drawImage(image, left + 1, caret[1], Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            final int[] anchor;
            if ((anchor = computeBounds(this.paintedAnchor, page)) != null) {
                final int left = Math.min(anchor[0], page.viewWidth - 2);
                graphics2.fillRect(left, anchor[1], 2, anchor[2]);
                final Image image;
                if ((image = RecordStorage.getImage(53)) != null) {
                    graphics2.drawImage(image, left + 1, anchor[1] + anchor[2], Graphics.TOP | Graphics.HCENTER);
                }
            }
            graphics2.restore();
            return true;
        }
        return false;
    }

    /**
     * Returns the selected [from, to) character range of a path item, with to exclusive. For ends
     * in one item the item argument is not consulted: from is the lower index + 1 and to the
     * higher + 1. Example: caret 2 and anchor 6 give {3, 7}, characters 3 to 6. The first item
     * runs from after its end's index to its length, the last from 0 through its end's index, and
     * middle items whole. pathItems must hold at least one item.
     */
    public final int[] getSelectedRange(final byte[] item) {
        final Page activeEntry = this.app.currentItem().activeEntry();
        final int caretIndex = getCharIndex(this.caretState);
        final int anchorIndex = getCharIndex(this.anchorState);
        final byte[] first = (byte[])this.pathItems.elementAt(0);
        final byte[] last = (byte[])this.pathItems.elementAt(this.pathItems.size() - 1);
        if (sameItem(this.caretState, this.anchorState)) {
            if (caretIndex < anchorIndex) {
                return new int[] { caretIndex + 1, anchorIndex + 1 };
            }
            return new int[] { anchorIndex + 1, caretIndex + 1 };
        }
        if (item == first) {
            final char[] chars = LayoutNode.resolveCharArray(item, activeEntry);
            final int index = getCharIndex(matchesData(this.caretState, item) ? this.caretState : this.anchorState);
            final int length = chars.length;
            // An end past the last character gives an empty range at the item's end.
            if (index + 1 > chars.length) {
                return new int[] { length, length };
            }
            return new int[] { index + 1, length };
        }
        if (item == last) {
            LayoutNode.resolveCharArray(item, activeEntry);
            final int index = getCharIndex(matchesData(this.caretState, item) ? this.caretState : this.anchorState);
            return new int[] { 0, index + 1 };
        }
        final char[] chars = LayoutNode.resolveCharArray(item, activeEntry);
        return new int[] { 0, chars.length };
    }

    /**
     * Returns the selected text and ends selection through stop() on every call, even when the
     * result is null (inactive, ends equal, or no path). For one item it takes characters after
     * the lower index through the higher; indices 2 and 6 give characters 3 to 6. Otherwise path
     * items join in order: kind 30 as a space, kinds 1, 2 and 12 as newlines, text clipped at the
     * ends, other kinds as nothing. The multi-item result is trimmed.
     */
    public final String getText() {
        String result;

        if (!this.isActive()) {
            result = null;
        } else {
            this.charCount = 0;
            final Page activeEntry = this.app.currentItem().activeEntry();
            String text = null;
            final StringBuffer buffer = new StringBuffer();
            if (!samePosition(this.caretState, this.anchorState)) {
                if (sameItem(this.caretState, this.anchorState)) {
                    final byte[] item = Page.itemAt(TextEditor.getNode(this.caretState),
                            TextEditor.getRecord(this.caretState));
                    final int from = Math.min(TextEditor.getCharIndex(this.caretState),
                            TextEditor.getCharIndex(this.anchorState)) + 1;
                    final int to = Math.max(TextEditor.getCharIndex(this.caretState),
                            TextEditor.getCharIndex(this.anchorState));
                    buffer.append(LayoutNode.resolveCharArray(item, activeEntry), from, to - from + 1);
                    text = buffer.toString();
                } else if (this.pathItems != null && this.pathItems.size() > 0) {
                    for (int i = 0; i < this.pathItems.size(); ++i) {
                        final byte[] item;
                        if ((item = (byte[]) this.pathItems.elementAt(i))[0] == 30) {
                            buffer.append(' ');
                            ++this.charCount;
                        } else if (item[0] != 2 && item[0] != 1 && item[0] != 12) {
                            if (item[0] == 0) {
                                final char[] chars = LayoutNode.resolveCharArray(item, activeEntry);
                                int start;
                                int end;
                                // The first path item starts after its end's index, and the last
                                // stops at its end's index inclusive. A path of one item takes
                                // only the first rule.
                                if (i == 0) {
                                    start = TextEditor.getCharIndex(TextEditor.matchesData(
                                            caretState, item) ? caretState : anchorState) + 1;
                                    end = chars.length - 1;
                                } else if (i == this.pathItems.size() - 1) {
                                    start = 0;
                                    end = TextEditor.getCharIndex(TextEditor.matchesData(
                                            caretState, item) ? caretState : anchorState);
                                } else {
                                    start = 0;
                                    end = chars.length - 1;
                                }
                                buffer.append(chars, start, end - start + 1);
                            }
                        } else {
                            buffer.append('\n');
                        }
                    }
                    text = buffer.toString().trim();
                }
            }
            result = text;
        }
        this.stop();
        return result;
    }

    /**
     * Selection is offered only on a non-modal window whose page is editable and holds at least
     * one item matching the kind mask used by seekStart and findNearest.
     */
    public final boolean canSelect() {
        final Window currentItem;
        final Page activeEntry = (currentItem = this.app.currentItem()).activeEntry();
        if (!currentItem.isModal() && activeEntry.isEditable()) {
            final LayoutNode[] nodes = new LayoutNode[1];
            final int[] records = new int[1];
            nodes[0] = activeEntry.rootNode;
            records[0] = -1;
            if (activeEntry.find(activeEntry.rootNode, -317785248152542471L, null, nodes, records, 1) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the magnifier contents for one end: four character slots with the caret between slots
     * 1 and 2, and a range {from, to} of slots to highlight. Non-text items give four '\0' slots,
     * and an untouched range stays {0, 0}. shown is the smaller of 2 and the item's length.
     */
    private Object[] buildLine(final Page page, final Object[] state) {
        final char[] line = new char[4];
        final int[] range = new int[2];
        final byte[] item = Page.itemAt(getNode(state), getRecord(state));
        final int charIndex = getCharIndex(state);
        if (item[0] == 0) {
            final byte[] first = (byte[])this.pathItems.firstElement();
            final byte[] last = (byte[])this.pathItems.lastElement();
            final char[] chars;
            final int shown = (chars = LayoutNode.resolveCharArray(item, page)).length > 2 ? 2 : chars.length;
            final int count = getCount();
            boolean handled = false;
            // Caret before the first character: up to two leading characters fill slots 2 and 3.
            // As the first path item they are selected; as the last, none are.
            if (charIndex == -1) {
                System.arraycopy(chars, 0, line, 2, shown);
                if (first == item) {
                    range[0] = 2;
                    range[1] = line.length - 1;
                }
                else if (last == item) {
                    range[0] = -1;
                    range[1] = -1;
                }
            }
            else if (charIndex == chars.length - 1) {
                System.arraycopy(chars, chars.length - shown, line, 2 - shown, shown);
                if (first == item) {
                    range[0] = -1;
                    range[1] = -1;
                }
                else if (last == item) {
                    range[0] = 2 - shown;
                    range[1] = 1;
                }
            }
            else {
                int lineStart = 0;
                int lineEnd = 0;
                final int tableIndex;
                final byte[][] lines;
                if ((lines = (tableIndex = LayoutNode.readField(item, Page.SCHEMA_ID, 1)) == -1 ? null : (byte[][])page.blocks.elementAt(tableIndex)) != null) {
                    int start = 0;
                    for (int i = 0; i < lines.length; i++) {
                        final int end = Page.readShort(lines[i], 9);
                        if (charIndex >= start && charIndex < end) {
                            lineStart = start;
                            lineEnd = end - 1;
                            break;
                        }
                        start = end;
                    }
                }
                else {
                    lineStart = 0;
                    lineEnd = chars.length - 1;
                }
                for (int offset = -1; offset <= 2; offset++) {
                    final int index;
                    if ((index = charIndex + offset) >= lineStart && index <= lineEnd) {
                        line[offset + 1] = chars[index];
                    }
                    else {
                        line[offset + 1] = '\0';
                    }
                }
                final int caretIndex = getCharIndex(this.caretState);
                final int anchorIndex = getCharIndex(this.anchorState);
                // Ends in one item: the later end highlights to its left (slots 0..1, or slot 1
                // alone when count is 1), the earlier end to its right (slots 2..3, or slot 2
                // alone). Example: count 1 and shown 2 give {1, 1} for the later end and {2, 2}
                // for the earlier.
                if (sameItem(this.caretState, this.anchorState) && (caretIndex >= lineStart || caretIndex <= lineEnd) && (anchorIndex >= lineStart || anchorIndex <= lineEnd)) {
                    if (state == ((caretIndex > anchorIndex) ? this.caretState : this.anchorState)) {
                        range[0] = (count < 2) ? count : 0;
                        range[1] = shown - 1;
                    }
                    else {
                        range[0] = 2;
                        range[1] = (count < 2) ? 2 : 3;
                    }
                    handled = true;
                }
                else if (first == item) {
                    range[0] = shown;
                    range[1] = shown + 1;
                }
                else if (last == item) {
                    range[0] = 0;
                    range[1] = shown - 1;
                }
            }
            // Coinciding ends select nothing. The block below reapplies the left/right rule for a
            // one-item selection whose end sits at index -1 or the last index.
            if (samePosition(this.caretState, this.anchorState)) {
                range[0] = -1;
                range[1] = -1;
            }
            else if (sameItem(this.caretState, this.anchorState) && !handled) {
                if (state == ((getCharIndex(this.caretState) > getCharIndex(this.anchorState)) ? this.caretState : this.anchorState)) {
                    if (count < 2) {
                        range[0] = shown - 1;
                        range[1] = shown - 1;
                    }
                    else {
                        range[0] = 0;
                        range[1] = shown - 1;
                    }
                }
                else if (count < 2) {
                    range[0] = shown;
                    range[1] = shown;
                }
                else {
                    range[0] = shown;
                    range[1] = shown + 1;
                }
            }
        }
        return new Object[] { line, range };
    }

    /**
     * Draws the magnifier in modes 2 and 3, clipped to (0, top, width, height) with the origin
     * reset to 0, 0. It draws a framed box four character widths wide, a 2 px divider at its
     * centre for the caret, and buildLine's four slots around the divider with selected slots on a
     * highlight colour. The selection count appears near the right screen edge, and the caller's
     * origin is restored. Returns false only when inactive.
     */
    public final boolean paintText(final Graphics2 graphics2, final Page page, final int top, final int width, final int height) {
        if (!this.isActive()) {
            return false;
        }
        if (this.mode == 2 || this.mode == 3) {
            if (this.pathItems.size() == 0) {
                return true;
            }
            final Object[] lineAndRange;
            // The magnifier follows the moving end: the anchor in mode 2, the caret in mode 3.
            final int[] range = (int[])(lineAndRange = (this.mode == 2) ? this.buildLine(page, this.anchorState) : this.buildLine(page, this.caretState))[1];
            final char[] line = (char[])lineAndRange[0];
            final int textColor = RecordStorage.registers[141];
            final int panelColor = BrowserScreen.panelColor;
            final int originX = graphics2.translateX;
            final int originY = graphics2.translateY;
            graphics2.setOrigin(0, 0);
            graphics2.resetClip();
            graphics2.clipRect(0, top, width, height);
            final int charWidth = StringUtil.charWidth(BrowserScreen.uiFont);
            final int fontHeight = StringUtil.fontHeight(BrowserScreen.uiFont);
            int x = charWidth + 4;
            // Computed as (height - fontHeight) / 2, because the shift binds looser than the
            // subtraction. Example: height 30 and font 14 give 8.
            final int y = height - fontHeight >> 1;
            final int boxWidth = (charWidth << 2) + 4;
            graphics2.setColor(panelColor);
            graphics2.drawRect(x, y - 1, boxWidth + 2, fontHeight + 2);
            graphics2.fillRect(x + 1, y, boxWidth + 1, fontHeight);
            final int middle = x + (boxWidth >> 1);
            graphics2.setColor(1392344);
            graphics2.fillRect(middle, y, 2, fontHeight);
            final int half = line.length >> 1;
            graphics2.setFont(BrowserScreen.uiFont);
            for (int i = 0; i < line.length; ++i) {
                // Left slots end 1 px before the divider: slot 0 starts at middle minus the width
                // of slots 0..1, and slot 1 follows slot 0's width. Right slots start 3 px past
                // it, with slot 3 after slot 2's width. '\0' slots are not drawn but still enter
                // these width sums.
                if (i < half) {
                    x = middle - StringUtil.rangeWidth(BrowserScreen.uiFont, line, 0, half) - 1 + StringUtil.rangeWidth(BrowserScreen.uiFont, line, 0, i % 2);
                }
                else {
                    if (i == half) {
                        x = middle + 3;
                    }
                    x += StringUtil.rangeWidth(BrowserScreen.uiFont, line, 2, i % 2);
                }
                if (i >= range[0] && i <= range[1] && line[i] != '\0') {
                    final int charW = StringUtil.widthOfChar(BrowserScreen.uiFont, line[i]);
                    graphics2.setColor(11388159);
                    graphics2.fillRect(x, y, charW, fontHeight);
                    graphics2.setColor(674484);
                    graphics2.drawChar(line[i], x, y);
                }
                else if (line[i] != '\0') {
                    final int charW = StringUtil.widthOfChar(BrowserScreen.uiFont, line[i]);
                    graphics2.setColor(panelColor);
                    graphics2.fillRect(x, y, charW, fontHeight);
                    graphics2.setColor(textColor);
                    graphics2.drawChar(line[i], x, y);
                }
            }
            // The counter box is four '8' widths plus 10 px wide, ending two character widths from
            // the screen's right edge, and spans the band's full height.
            final int right = BrowserScreen.screenWidth - (charWidth << 1);
            final int counterWidth = (StringUtil.widthOfChar(BrowserScreen.uiFont, '8') << 2) + 10;
            final int counterX = right - counterWidth;
            graphics2.setColor(RecordStorage.registers[4]);
            graphics2.drawText(String.valueOf(this.getCount()), counterX - 1, 0, counterWidth, height, 2, 2);
            graphics2.resetOrigin();
            graphics2.setOrigin(originX, originY);
        }
        return true;
    }

    /**
     * True when the static touch point lies within the bottom edgeMargin pixels of the screen.
     */
    private static boolean isInBottomEdge() {
        return StringUtil.contains(TextEditor.touchX, TextEditor.touchY, 0, BrowserScreen.screenHeight - edgeMargin, BrowserScreen.screenWidth, edgeMargin);
    }

    /**
     * True when the static touch point lies within the top edgeMargin pixels of the screen.
     */
    private static boolean isInTopEdge() {
        return StringUtil.contains(TextEditor.touchX, TextEditor.touchY, 0, 0, BrowserScreen.screenWidth, edgeMargin);
    }

    /**
     * Runs until the selection overflows or mode returns to 0. With nothing pending it blocks on
     * this object's monitor. Otherwise, while the touch point is in the top or bottom band, it
     * moves the dragged end to one lineHeight past the pointer, rebuilds the path, shifts pointerY
     * by the same amount and refreshes the screen. It then sleeps 150 ms. Example: lineHeight 18
     * moves pointerY 18 px per step.
     */
    public final void runScrollLoop() {
        final Page activeEntry = this.app.currentItem().activeEntry();
        while (!this.overflow && this.mode != 0) {
            if (!this.scrollPending) {
                try {
                    this.waiting = true;
                    // Interrupts and other wait failures are ignored; the loop test runs again
                    // after the sleep.
                    this.scrollPending = false;
                    synchronized (this) {
                        this.wait();
                    }
                }
                catch (Exception ex) {}
            }
            else if (isInTopEdge()) {
                // lastY is the unshifted pointerY, so selectAt sees an upward move and scrolls up
                // when the end rests on a tall item.
                this.selectAt(activeEntry, this.scrollState, this.pointerX, this.pointerY - this.lineHeight, this.pointerY);
                this.updateSelection(activeEntry);
                this.pointerY -= this.lineHeight;
                this.app.updateScreen();
            }
            else if (isInBottomEdge()) {
                this.selectAt(activeEntry, this.scrollState, this.pointerX, this.pointerY + this.lineHeight, this.pointerY);
                this.updateSelection(activeEntry);
                this.pointerY += this.lineHeight;
                this.app.updateScreen();
            }
            StringUtil.sleep(150L);
        }
    }

    /**
     * The loop then blocks on its next pass instead of stepping.
     */
    public final void stopScroll() {
        this.scrollPending = false;
    }

    /**
     * Handles a drag of a grabbed end. When pointerY lies between edgeMargin and viewBottom -
     * edgeMargin and the touch point is in a band, auto-scroll takes over: scrollState records the
     * end, and a Task is started if none is alive, or a blocked loop is notified. Otherwise the
     * end moves straight to the pointer, the path is rebuilt and auto-scroll is switched off.
     */
    private void startScroll(final Object[] scrollState, final Page page, final int x, final int y, final int lastY) {
        if (this.pointerY <= page.viewBottom - edgeMargin && this.pointerY >= edgeMargin) {
            if (!isInBottomEdge() && !isInTopEdge()) {
                this.scrollPending = false;
                this.selectAt(page, scrollState, x, y, lastY);
                this.updateSelection(page);
            }
            else {
                this.scrollPending = true;
                this.scrollState = scrollState;
                // A new Task is made only when there is none or the last one has finished. waiting
                // is cleared because nothing is blocked yet.
                if (this.scrollThread == null || !this.scrollThread.isAlive()) {
                    this.scrollThread = new Task(19, null);
                    this.waiting = false;
                    this.scrollThread.start();
                    return;
                }
                if (this.waiting) {
                    synchronized (this) {
                        this.notify();
                    }
                    return;
                }
            }
            return;
        }
        this.scrollPending = false;
        this.selectAt(page, scrollState, x, y, lastY);
        this.updateSelection(page);
    }

    /**
     * Number of kind-30 spaces emitted by the last getText.
     */
    public final int getCharCount() {
        return this.charCount;
    }
}
