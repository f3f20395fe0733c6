package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The page behind a window entry: its records as a LayoutNode tree, in the format LayoutNode reads
 * (type byte, packed position and size, attributes sized by attrSizes, fields laid out by the
 * schemas below), the tables the records point into (chars, images, styles, list payloads, form
 * values), the view on it (scroll, focus, tabs) and the builder calls that local pages and the
 * HTML front end fill it with. Built records are laid out when the window shows the page.
 */
public final class Page {

    /** Size of each attribute by its type; attribute 0, the record's style row, is 2 bytes. */
    public static final int[] attrSizes = {2};
    /** Type 0 text: char table index, row array index (-1 while the text is one piece). */
    public static final byte[] SCHEMA_ID = {2, 2};
    /** Type 3 image: image index, alt text, image flags (1 stored image, 2 shown as loaded, 64 size fixed). */
    public static final byte[] SCHEMA_SRC = {2, 5, 1};
    /** Type 17 linked image: as type 3, then the link. */
    public static final byte[] SCHEMA_HREF = {2, 5, 1, 5};
    /** Type 14 link start: address, request level, new window, colour mode (1 visited, 2 marked, -1 none). */
    public static final byte[] SCHEMA_LINK = {5, 1, 1, 1};
    /** Type 25 collapsible section: kind, flags (bit 0 open). */
    public static final byte[] SCHEMA_FLAGS = {1, 1};
    /** Type 27 anchor: name. */
    public static final byte[] SCHEMA_ANCHOR = {5};
    /** Type 7 text input: form, mode (1 one line, 2 several), type (3 password), placeholder, name, maximum length. */
    public static final byte[] SCHEMA_INPUT = {1, 1, 1, 5, 5, 2};
    /** Type 6 file field: form, size limit in bytes (-1 none), caption, name, accepted extensions, mode (2 a folder). */
    public static final byte[] SCHEMA_FILE = {1, 4, 5, 5, 5, 1};
    /** Type 13 button: button type (3 image), form, name. */
    public static final byte[] SCHEMA_BUTTON = {1, 1, 5};
    /** Types 4 and 5 (check box, radio button) and 8 (hidden field): form, name, value. */
    private static final byte[] SCHEMA_CHECK = {1, 5, 5};
    /** Type 9 choice: form, name, several choices, option list index. */
    private static final byte[] SCHEMA_SELECT = {1, 5, 1, 2};

    /** Types focus moves over and taps hit: form controls, links, list rows. */
    private static final long FOCUSABLE = -317785248152526096L;
    private static final long CONTROLS = 1L << 4 | 1L << 5 | 1L << 6 | 1L << 7 | 1L << 8 | 1L << 9 | 1L << 13;
    /** Option bit (setOption) of pages fetched straight from their own server. */
    public static final int DIRECT = 15;

    /** Style of links on local pages; the theme sets it. */
    public static String linkStyle = null;
    /** Parsed style texts by their text, shared by all pages; cleared when memory runs low. */
    public static Hashtable styleCache = new Hashtable();

    public String url;
    public String title;
    public String baseUrl;
    public String label;
    public String contentType;
    public int type;
    public int level;
    /** 1 tab container, 4 shown inside a tab, 8 list page, 32 expanded. */
    public int flags;
    /** Option bits by number (setOption, hasOption). */
    private int options;
    /** Negative for a page that is dropped. */
    public int state;
    /** Bit 2: load again when shown. */
    public int loadFlags;
    /** Release steps (Window.scanEntries) this page is exempt from, as a mask of the step numbers. */
    public int skipFlags;
    public int visits;
    public int pendingCount;
    /** Bumped on every change that needs a repaint. */
    public int version;
    public Object[] request;
    public Object[] stats;
    public byte[] data;
    public Object base;
    public Object prevBase;
    public byte[] prevData;
    public Object newBase;
    public StyleBlock defaultStyle = new StyleBlock();
    public int sizeLevel = 1;
    public byte fontId;
    public int spacing;
    public int padding;
    /** Width the page is laid out in. */
    public short width = (short) BrowserScreen.pageWidth;
    public short limitWidth = (short) BrowserScreen.pageWidth;
    public short limitHeight = (short) BrowserScreen.contentHeight;
    public int layoutMode;
    public boolean isDialog;
    public boolean temporary;
    public Object cachedLayout;
    public Object renderSource;
    public Object renderTarget;
    public Object nextLink;
    public Object nextKey;
    public Page nextPage;
    public Page previousPage;
    public Window window;
    public BaseCanvas host;
    /** Queues the files picked for this page's file fields for the upload server; sent with the form. */
    public DownloadScreen upload;
    public int iconId = -1;
    public Vector slideUrls;
    public Vector tabs;
    public byte selectedTab;
    /**
     * The tab in the tab bar's first slot; the slots then follow BrowserScreen.tabOrder, so 3
     * puts tab 0 in the middle slot with tab 1 at its left.
     */
    public byte firstVisibleTab = 3;
    public int tabFocus;

    public LayoutNode rootNode;
    /** The open element new records go into. */
    public LayoutNode lastNode;
    /** The node holding the focused element, and its child index there. */
    public LayoutNode focusNode;
    public int focusIndex = -1;
    public LayoutNode paintedFocusNode;
    public int paintedFocusIndex = -1;

    public short scrollX;
    public int scrollY;
    public short targetScrollX;
    public int targetScrollY;
    public int savedScrollX;
    public int savedScrollY = -1;
    /** Top of the view on the screen (inside a tab container: below the container's top). */
    public int top;
    public short viewWidth;
    public short viewHeight;
    public int viewBottom;
    /** The content area (top << 16 | height) the view was last set in. */
    private int viewArea;
    /** 2 while the page paints into its view, 1 while a section of it paints elsewhere. */
    public int viewState;
    public int contentWidth;
    public int contentHeight;
    public int headerHeight;
    public byte[] headerRecord;
    /** 1/256 units. */
    public int zoom = 256;
    private int background = 0xffffff;

    // scratch state of LayoutNode.layoutChildren and paintNode
    public byte colorBits;
    public Vector items = new Vector();
    public Vector rowBuf = new Vector();
    public int[] breakState = new int[3];

    public Vector blocks;
    public Vector charTable;
    /** Current values of the form controls: record -> char[] (TextStore). */
    public Hashtable text;
    /** The values the controls were built with, for a form sent from the page. */
    private Hashtable builtValues;
    public Vector imageData;
    public Vector imageNames;
    /** A non-null entry marks an image that is expected but not loaded. */
    public Vector pendingImages;
    public StyleBlock styles;
    /** Payloads of list records, by the index the record carries (Window.SCHEMA_RECORD_INDEX). */
    public Vector records;
    /** fieldOffset[0]: field offset of the record newRecord made last. */
    public Object[] fieldOffset = new Object[1];

    /** Open elements, innermost last, and the resolved style of each. */
    private Vector open = new Vector();
    private Vector openStyles = new Vector();
    private StyleBlock pending;
    private Vector forms;
    /** Option lists of the choices: Object[]{label, value} each. */
    private Vector choiceLists;
    private byte[] select;
    private boolean dirty = true;
    private boolean loading;
    private boolean revealFocus;
    private int laidWidth = -1;

    private Page() {
        clear();
    }

    public static Page create() {
        return new Page();
    }

    public static Page create(int type, int flags) {
        Page page = new Page();
        page.type = type;
        page.flags = flags;
        return page;
    }

    // ---- record bytes ----

    public static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    public static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    /** Unsigned, as offsets and lengths are; readField casts field values back to short. */
    public static int readShort(byte[] b, int off) {
        return (b[off] & 0xff) << 8 | b[off + 1] & 0xff;
    }

    public static void writeShort(byte[] b, int off, short v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    /** Stores a list record's payload index at the field offset newRecord gave. */
    public static void putRecordIndex(byte[] record, Object offset, short index) {
        writeShort(record, ((Integer) offset).intValue(), index);
    }

    /** The record of child `index` of `node`: the child itself or a nested node's own record. */
    public static byte[] itemAt(LayoutNode node, int index) {
        if (node == null || index < 0 || index >= node.childCount) {
            return null;
        }
        Object child = node.children[index];
        return child instanceof LayoutNode ? ((LayoutNode) child).data : (byte[]) child;
    }

    public static int flagsOf(byte[] image) {
        return LayoutNode.readField(image, image[0] == 3 ? SCHEMA_SRC : SCHEMA_HREF, 2);
    }

    /** Images whose size is known and kept; other records never are. */
    public static boolean isFixed(byte[] record) {
        return isImage(record[0]) && (flagsOf(record) & 64) != 0;
    }

    public static void markFixed(byte[] image) {
        LayoutNode.writeValue(image, image[0] == 3 ? SCHEMA_SRC : SCHEMA_HREF, 2, flagsOf(image) | 64);
    }

    /** Every record takes part in layout except hidden form fields. */
    public static boolean isRenderable(byte type) {
        return type != 8;
    }

    /** Records with something to paint: not line breaks, link ends, anchors or hidden fields. */
    public static boolean isDrawable(byte type) {
        return type != 2 && type != 8 && type != 14 && type != 15 && type != 27;
    }

    /** Controls and list rows draw their own frame, so their focus box is not widened. */
    public static boolean isDecor(byte type) {
        return type >= 4 && type <= 9 || type == 13 || type >= 47;
    }

    /** Records that keep the size they were built with: text, links, anchors and list rows. */
    public static boolean isInlineType(byte type) {
        return type == 0 || type == 14 || type == 15 || type == 27 || type >= 47;
    }

    public static boolean isImage(byte type) {
        return type == 3 || type == 17;
    }

    /** Records that open a page of their own: links and settings rows. */
    public static boolean opensPage(byte type) {
        return type == 14 || type == 60;
    }

    // ---- building ----

    /** Drops the content and opens an empty root to build into; url, title, type and view stay. */
    public final void clear() {
        this.rootNode = newNode(null);
        this.lastNode = this.rootNode;
        this.open.removeAllElements();
        this.openStyles.removeAllElements();
        this.open.addElement(this.rootNode);
        this.openStyles.addElement(new StyleBlock());
        this.pending = null;
        this.blocks = new Vector();
        this.charTable = new Vector();
        this.text = new Hashtable();
        this.builtValues = new Hashtable();
        this.imageData = new Vector();
        this.imageNames = new Vector();
        this.pendingImages = new Vector();
        this.styles = new StyleBlock();
        this.records = new Vector();
        this.forms = new Vector();
        this.choiceLists = new Vector();
        this.select = null;
        this.headerRecord = null;
        this.focusNode = null;
        this.focusIndex = -1;
        this.paintedFocusNode = null;
        this.scrollX = this.targetScrollX = 0;
        this.scrollY = this.targetScrollY = 0;
        // until laid out, the width a page offers its content (a choice list sizes its rows by it)
        this.contentWidth = BrowserScreen.pageWidth;
        this.contentHeight = 0;
        this.dirty = true;
        this.version++;
    }

    /** Starts building at the root. */
    public final void begin() {
        if (this.rootNode == null) {
            clear();
        }
        while (this.open.size() > 1) {
            endElement();
        }
        this.loading = true;
    }

    /** Closes every open element; the page is laid out when next shown. */
    public final void finish() {
        while (this.open.size() > 1) {
            endElement();
        }
        this.loading = false;
        this.dirty = true;
        this.version++;
    }

    /** Finishes building and lays the page out. */
    public final void complete() {
        finish();
        layout();
    }

    /** The style of the next element (CSS declarations); null for none. */
    public final void setStyle(String css) {
        if (css == null) {
            this.pending = null;
            return;
        }
        StyleBlock style = (StyleBlock) styleCache.get(css);
        if (style == null) {
            style = new StyleBlock();
            style.parseInto(this.defaultStyle, css);
            styleCache.put(css, style);
        }
        this.pending = style;
    }

    public final void setStyle(StyleBlock style) {
        this.pending = style;
    }

    public final void appendText(char[] chars) {
        if (chars != null && chars.length > 0) {
            byte[] r = record(0, fields(SCHEMA_ID, new Object[]{new Integer(this.charTable.size()), new Integer(-1)}), true, -1);
            this.charTable.addElement(chars);
            append(r);
        }
    }

    public final void addLabel(String label) {
        if (label != null) {
            appendText(label.toCharArray());
        }
    }

    public final void newLine() {
        append(record(2, new byte[0], false, -1));
    }

    public final void beginLink(String link, Object style) {
        if (style instanceof StyleBlock) {
            this.pending = (StyleBlock) style;
        }
        append(record(14, fields(SCHEMA_LINK, new Object[]{link, new Integer(this.level), new Integer(0), new Integer(-1)}),
                false, -1));
    }

    public final void endLink() {
        append(record(15, new byte[0], false, -1));
    }

    public final void beginBlock() {
        openNode(-1);
    }

    public final void beginTable() {
        openNode(-1);
    }

    public final void beginRow() {
        openNode(-1);
    }

    /** Cells flow side by side, each as wide as its content. */
    public final void beginCell() {
        openNode(41);
    }

    /** An element by tag name, for the content of that tag; `style` may be a StyleBlock. */
    public final void beginTag(String tag, Object style) {
        if (style instanceof StyleBlock) {
            this.pending = (StyleBlock) style;
        }
        openNode(-1);
    }

    /** Closes the innermost open element; the root stays open. */
    public final void endElement() {
        if (this.open.size() > 1) {
            this.open.removeElementAt(this.open.size() - 1);
            this.openStyles.removeElementAt(this.openStyles.size() - 1);
            this.lastNode = (LayoutNode) this.open.lastElement();
        }
    }

    /**
     * An image: its name (address, or "ext:li:N" for a stored image), alt text and bytes. Without
     * bytes it stays pending until a loader puts them into imageData.
     */
    public final void appendImage(byte[] name, Object alt, byte[] bytes) {
        int index = registerImage(name == null ? null : StringUtil.bytesToString(name), bytes);
        String altText = alt instanceof byte[] ? StringUtil.bytesToString((byte[]) alt) : (String) alt;
        String nameText = name == null ? "" : StringUtil.bytesToString(name);
        int imageFlags = (bytes != null ? 2 : 0) | (nameText.startsWith("ext:li:") ? 1 : 0);
        // an image page's image is its focusable picture: type 17 without a link
        byte[] r = record(isImage() ? 17 : 3, fields(isImage() ? SCHEMA_HREF : SCHEMA_SRC,
                new Object[]{new Integer(index), altText, new Integer(imageFlags), null}), true, -1);
        if (bytes != null) {
            int[] size = StringUtil.decodeSize(bytes);
            LayoutNode.setPairs(r, 0, 0, size[0], size[1]);
        }
        append(r);
    }

    /**
     * An image the loader fetched after the page is drawn like one that came with the page (flag
     * 2 and its size, as appendImage keeps them), also on a page not fetched straight from its
     * own server.
     */
    public static void markLoaded(LayoutNode node, int index, byte[] bytes) {
        for (int i = 0; i < node.childCount; i++) {
            Object child = node.children[i];
            if (child instanceof LayoutNode) {
                markLoaded((LayoutNode) child, index, bytes);
            } else if (((byte[]) child)[0] == 3 && LayoutNode.readField((byte[]) child, SCHEMA_SRC, 0) == index) {
                byte[] r = (byte[]) child;
                LayoutNode.writeValue(r, SCHEMA_SRC, 2, flagsOf(r) | 2);
                int[] size = StringUtil.decodeSize(bytes);
                LayoutNode.setPairs(r, 0, 0, size[0], size[1]);
            }
        }
    }

    /** Adds an image to the image table and returns its index. */
    public final int registerImage(String name, Object bytes) {
        this.imageData.addElement(bytes);
        this.imageNames.addElement(name == null ? null : StringUtil.toBytes(name));
        this.pendingImages.addElement(bytes == null ? name : null);
        return this.imageData.size() - 1;
    }

    /** A form (an element of its own); returns its index, which its controls name. */
    public final int beginForm(byte[] action, int method, int encoding, Object target, Object name) {
        this.forms.addElement(new Object[]{action, new Integer(method), new Integer(encoding)});
        openNode(-1);
        return this.forms.size() - 1;
    }

    public final void endForm() {
        endElement();
    }

    public final void addInput(int form, byte[] name, Object placeholder, byte[] value, int w, int h, int maxLength,
            int mode, int inputType, boolean readOnly, boolean b2, boolean b3, boolean b4) {
        String hint = placeholder instanceof byte[] ? StringUtil.bytesToString((byte[]) placeholder) : (String) placeholder;
        control(7, fields(SCHEMA_INPUT, new Object[]{new Integer(form), new Integer(mode), new Integer(inputType), hint, name,
                new Integer(maxLength)}), w, h, value == null ? new char[0] : StringUtil.bytesToString(value).toCharArray());
    }

    /** A file field: value, caption shown while it is empty, accepted extensions and size limit. */
    public final void addTextField(int form, byte[] name, byte[] id, byte[] value, byte[] caption, Object accept,
            int sizeLimit, int w, int h, int mode, int fieldType) {
        String extensions = accept instanceof byte[] ? StringUtil.bytesToString((byte[]) accept) : (String) accept;
        control(6, fields(SCHEMA_FILE, new Object[]{new Integer(form), new Integer(sizeLimit), caption, name, extensions,
                new Integer(mode)}), w, h,
                value == null ? new char[0] : StringUtil.bytesToString(value).toCharArray());
    }

    public final void addCheckbox(int form, byte[] name, byte[] id, byte[] value, int w, int h, boolean checked,
            boolean radio, boolean b3, boolean b4) {
        control(radio ? 5 : 4, fields(SCHEMA_CHECK, new Object[]{new Integer(form), name, value}), w, h,
                new char[]{checked ? '1' : '0'});
    }

    public final void addCheckbox(int form, String name, String id, String value) {
        addCheckbox(form, StringUtil.toBytes(name), StringUtil.toBytes(id), StringUtil.toBytes(value), 18, 18, false, false,
                false, false);
    }

    /** A button sending its form; type 3 is an image button. */
    public final void addSubmitButton(int form, byte[] name, byte[] label, int buttonType, int w, int h) {
        control(13, fields(SCHEMA_BUTTON, new Object[]{new Integer(buttonType), new Integer(form), name}), w, h,
                StringUtil.bytesToString(label).toCharArray());
    }

    public final void addHidden(int form, String name, String value, byte encoding) {
        append(record(8, fields(SCHEMA_CHECK, new Object[]{new Integer(form), name, value}), false, -1));
    }

    public final void addSelect(int form, byte[] name, byte[] id, int w, int h, boolean multiple, boolean b2, boolean b3) {
        this.choiceLists.addElement(new Vector());
        this.select = control(9, fields(SCHEMA_SELECT, new Object[]{new Integer(form), name, new Integer(multiple ? 1 : 0),
                new Integer(this.choiceLists.size() - 1)}), w, h, null);
    }

    public final void addOption(int form, byte[] label, byte[] value, Object style, boolean selected) {
        if (this.select != null) {
            Vector list = (Vector) this.choiceLists.lastElement();
            list.addElement(new Object[]{StringUtil.bytesToString(label), StringUtil.bytesToString(value)});
            if (selected) {
                char[] old = (char[]) this.text.get(this.select);
                boolean multiple = LayoutNode.readField(this.select, SCHEMA_SELECT, 2) == 1;
                char[] chosen = new char[multiple && old != null ? old.length + 1 : 1];
                if (chosen.length > 1) {
                    System.arraycopy(old, 0, chosen, 0, old.length);
                }
                chosen[chosen.length - 1] = (char) (list.size() - 1);
                this.text.put(this.select, chosen);
            }
        }
    }

    /** Ends a choice; with nothing selected its first option is. */
    public final void endSelect(int form) {
        if (this.select != null) {
            if (this.text.get(this.select) == null) {
                this.text.put(this.select, new char[]{0});
            }
            this.builtValues.put(this.select, this.text.get(this.select));
        }
        this.select = null;
    }

    /** A list record made by Window.addRecord, or a node (a separator), into the open element. */
    public final void appendRecord(Object item) {
        if (item instanceof LayoutNode) {
            ((LayoutNode) item).cachedMark = 0;
        }
        append(item);
    }

    /**
     * A record with the pending style and `size` bytes of fields, which the caller fills;
     * out[0] gets the fields' offset. The type byte is left to the caller.
     */
    public final byte[] newRecord(int size, Object[] out) {
        byte[] r = record(0, new byte[size], true, -1);
        out[0] = new Integer(r.length - size);
        return r;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    /** Sets option bit `n`. */
    public final void setOption(int n) {
        this.options |= 1 << n;
    }

    public final boolean hasOption(int n) {
        return (this.options & 1 << n) != 0;
    }

    public final void setId(byte[] id) {
        this.label = id == null ? null : StringUtil.bytesToString(id);
    }

    /** A page that is not enabled counts as dropped: windows do not take it. */
    public final void setEnabled(boolean enabled) {
        this.state = enabled ? 0 : -1;
    }

    /** Marks the page changed; `layout` asks for a new layout too. */
    public final void setDirty(boolean layout) {
        this.version++;
        if (layout) {
            this.dirty = true;
        }
    }

    /** Asks for a new layout: of the whole tree, or only of the nodes whose mark was lowered. */
    public final void setLayoutDirty(boolean whole) {
        this.dirty = true;
        if (whole && this.rootNode != null) {
            this.rootNode.invalidate(null);
        }
    }

    /** A pinned page is never suspended or unloaded. */
    public final void setPinned(boolean pinned) {
        this.skipFlags = pinned ? 7 : 0;
    }

    /** Height of the tab row above a tab page. */
    public final void setHeaderHeight(byte height) {
        this.headerHeight = height;
    }

    public final void setBackground(int color) {
        this.background = color;
    }

    public final void setWidth(int width) {
        this.width = (short) width;
    }

    /** Largest size the page's content may take; -1 for no limit. */
    public final void setLimits(int maxWidth, int maxHeight) {
        this.limitWidth = (short) maxWidth;
        this.limitHeight = (short) maxHeight;
    }

    public final void setPanel(BaseCanvas host) {
        this.host = host;
    }

    // ---- layout ----

    /**
     * 1 while the page needs a layout, or a view: a page laid out before it was shown has none yet,
     * and one viewed in another content area (full screen switched since) needs it again.
     */
    public final int layoutState() {
        return this.dirty || this.viewHeight == 0 || this.viewArea != (BrowserScreen.contentTop << 16 | BrowserScreen.contentHeight) ? 1 : 0;
    }

    public final void layout() {
        layOut(this.width > 0 ? this.width : this.viewWidth > 0 ? this.viewWidth : BrowserScreen.pageWidth);
    }

    /** Places the page's view at `top` with the given size; the page is laid out for its own width (setSize), else that one. */
    public final void layout(int top, int width, int height) {
        this.top = top;
        if (this.width <= 0) {
            this.width = (short) width;
        }
        setViewport(this.viewWidth > 0 ? this.viewWidth : width, height);
        if (this.dirty || this.width != this.laidWidth) {
            layOut(this.width);
        }
    }

    /** The width and height to lay the page out in; a page not shown yet gets its view when it is placed (layout). */
    public final void setSize(int width, int height) {
        this.width = (short) width;
        if (height > 0 && this.viewHeight > 0) {
            setViewport(this.viewWidth > 0 ? this.viewWidth : width, height);
        }
        if (this.dirty || width != this.laidWidth) {
            layOut(width);
        }
    }

    /** The part of the page shown; a negative width keeps the current one. */
    public final void setViewport(int width, int height) {
        if (width >= 0) {
            this.viewWidth = (short) width;
        }
        this.viewHeight = (short) height;
        this.viewBottom = height;
        this.viewArea = BrowserScreen.contentTop << 16 | BrowserScreen.contentHeight;
        scrollBy(0, 0);
    }

    /** Synchronized: a loader lays the page out again when its images arrive, while paint may be laying it out. */
    private synchronized void layOut(int width) {
        if (this.rootNode == null || width <= 0) {
            return;
        }
        if (width != this.laidWidth || this.rootNode.cachedMark == 32767) {
            this.rootNode.invalidate(null);
        }
        this.items.removeAllElements();
        this.rowBuf.removeAllElements();
        this.rootNode.layoutChildren(width, 0, this);
        this.items.removeAllElements();
        this.contentHeight = LayoutNode.readLow20(this.rootNode.data, 5);
        this.contentWidth = width;
        this.laidWidth = width;
        this.dirty = false;
        this.version++;
        if (this.revealFocus) {
            this.revealFocus = false;
            reveal(this.focusNode, this.focusIndex);
        }
        scrollBy(0, 0);
    }

    // ---- scrolling ----

    /** Moves the view by dx, dy within the content (kept as asked until a due layout); true when it moved. */
    public final boolean scrollBy(int dx, int dy) {
        int x = this.targetScrollX + dx;
        int y = this.targetScrollY + dy;
        if (!this.dirty) {
            x = clamp(x, this.contentWidth - view(this.viewWidth, this.width));
            y = clamp(y, this.contentHeight - view(this.viewHeight, this.contentHeight));
        }
        boolean moved = x != this.targetScrollX || y != this.targetScrollY;
        this.targetScrollX = (short) x;
        this.targetScrollY = y;
        return moved;
    }

    /** Shows the view at x, y at once. */
    public final void scrollTo(int x, int y) {
        this.targetScrollX = 0;
        this.targetScrollY = 0;
        scrollBy(x, y);
        this.scrollX = this.targetScrollX;
        this.scrollY = this.targetScrollY;
    }

    /** Half a view sideways when the content is wider than the view. */
    public final boolean scrollHorizontally(int direction) {
        return isWide() && scrollBy(direction * (this.viewWidth >> 1), 0);
    }

    /** Back to the top, at normal size. */
    public final void resetView() {
        this.zoom = 256;
        this.dirty = true;
        scrollTo(0, 0);
    }

    private static int view(int size, int fallback) {
        return size > 0 ? size : fallback;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }

    // ---- painting ----

    /** Paints the page into the clip rectangles (page coordinates, int[]{x, y, w, h}). */
    public final boolean paint(Graphics2 g, Vector clips) {
        return paintSection(g, clips, true, true);
    }

    /**
     * Paints the clip rectangles of the page; `inView` for its own view (rather than a preview
     * elsewhere), `images` to draw images (not only their places).
     */
    public final boolean paintSection(Graphics2 g, Vector clips, boolean inView, boolean images) {
        if (clips == null || this.rootNode == null) {
            return false;
        }
        this.viewState = inView ? 2 : 1;
        boolean painted = false;
        for (int i = 0; i < clips.size(); i++) {
            int[] c = (int[]) clips.elementAt(i);
            if (c == null || c[2] <= 0 || c[3] <= 0) {
                continue;
            }
            g.saveClip();
            g.clipRect(c[0], c[1], c[2], c[3]);
            g.setColor(this.background);
            g.fillRect(c[0], c[1], c[2], c[3]);
            this.colorBits = 0;
            this.rootNode.paintNode(g, this, c[0], c[1], c[2], c[3], images ? 2 : 0);
            g.restoreClip();
            painted = true;
        }
        this.viewState = 0;
        return painted;
    }

    /** The outline of the focused element. */
    public final void paintOverlay(Graphics2 g) {
        if (hasFocusRecord(this.focusNode, this.focusIndex)) {
            this.viewState = 2;
            LayoutNode.paintFocusOutline(g, this, getRecords(this.focusNode, this.focusIndex, 1), 0);
            this.viewState = 0;
        }
    }

    public final boolean isInViewport() {
        return this.viewState != 0;
    }

    // ---- walking the records ----

    /**
     * The next record in document order (dir 1) or the previous one (dir -1) under `root` whose
     * type is in `typeMask` (bit n for type n) and, with a rectangle, meets it. The walk goes on
     * from node[0], index[0] (index -1 starts at the node's first child) and leaves the found
     * place there; a nested node is passed as its own record and then walked into. Null at the
     * end.
     */
    public final byte[] find(LayoutNode root, long typeMask, int[] rect, LayoutNode[] node, int[] index, int dir) {
        LayoutNode n = node[0];
        int i = index[0];
        if (n == null) {
            return null;
        }
        while (true) {
            if (dir > 0) {
                if (i >= 0 && i < n.childCount && n.children[i] instanceof LayoutNode && enters((LayoutNode) n.children[i], rect)) {
                    n = (LayoutNode) n.children[i];
                    i = 0;
                } else {
                    i++;
                }
                while (i >= n.childCount) {
                    if (n == root || n.parent == null) {
                        return null;
                    }
                    i = n.parent.indexOfChild(n) + 1;
                    n = n.parent;
                }
            } else {
                i = Math.min(i, n.childCount) - 1;
                while (true) {
                    if (i < 0) {
                        if (n == root || n.parent == null) {
                            return null;
                        }
                        i = n.parent.indexOfChild(n);
                        n = n.parent;
                        break;
                    }
                    if (n.children[i] instanceof LayoutNode && enters((LayoutNode) n.children[i], rect)) {
                        n = (LayoutNode) n.children[i];
                        i = n.childCount - 1;
                        continue;
                    }
                    break;
                }
            }
            node[0] = n;
            index[0] = i;
            byte[] r = itemAt(n, i);
            int t = r[0] & 0xff;
            if (t < 64 && (typeMask >>> t & 1) != 0) {
                if (rect == null) {
                    return r;
                }
                int[] b = new int[4];
                bounds(n, i, b);
                if (StringUtil.overlaps(b[0], b[1], b[2], b[3], rect[0], rect[1], rect[2], rect[3])) {
                    return r;
                }
            }
        }
    }

    /** Whether a walk goes into a nested node: not into closed sections or nodes outside rect. */
    private boolean enters(LayoutNode child, int[] rect) {
        if (child.data[0] == 25 && (LayoutNode.readField(child.data, SCHEMA_FLAGS, 1) & 1) != 0) {
            return false;
        }
        if (rect == null) {
            return true;
        }
        int[] p = new int[2];
        getItemBounds(child.parent, child.data, p);
        return StringUtil.overlaps(p[0], p[1], LayoutNode.readHigh12(child.data, 5), LayoutNode.readLow20(child.data, 5),
                rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * The records of the element at `index` of `node`: a link's content up to its end, else the
     * record itself. With mode 1 text comes as its placed rows.
     */
    public final Vector getRecords(LayoutNode node, int index, int mode) {
        byte[] r = itemAt(node, index);
        if (r == null) {
            return null;
        }
        Vector v = new Vector();
        if (r[0] == 14) {
            for (int i = index + 1; i < node.childCount; i++) {
                byte[] inner = itemAt(node, i);
                if (inner[0] == 15) {
                    break;
                }
                addRecord(v, inner, mode);
            }
        }
        if (v.isEmpty()) {
            addRecord(v, r, mode);
        }
        return v;
    }

    private void addRecord(Vector v, byte[] r, int mode) {
        byte[][] rows = null;
        int block;
        if (mode == 1 && r[0] == 0 && (block = LayoutNode.readField(r, SCHEMA_ID, 1)) != -1 && block < this.blocks.size()) {
            rows = (byte[][]) this.blocks.elementAt(block);
        }
        if (rows == null) {
            if (r[0] != 2) {
                v.addElement(r);
            }
        } else {
            for (int i = 0; i < rows.length; i++) {
                v.addElement(rows[i]);
            }
        }
    }

    /** Position of `record` (a record or row placed in `node`) in page coordinates, into out[0], out[1]. */
    public final void getItemBounds(LayoutNode node, byte[] record, int[] out) {
        int x = LayoutNode.readHigh12(record, 1);
        int y = LayoutNode.readLow20(record, 1);
        for (LayoutNode n = node; n != null; n = n.parent) {
            x += LayoutNode.readHigh12(n.data, 1);
            y += LayoutNode.readLow20(n.data, 1);
        }
        out[0] = x;
        out[1] = y;
    }

    /** Box of the element at `index` of `node` in page coordinates: the union of its records. */
    private void bounds(LayoutNode node, int index, int[] out) {
        Vector v = getRecords(node, index, 1);
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int x1 = 0;
        int y1 = 0;
        int[] p = new int[2];
        for (int i = 0; v != null && i < v.size(); i++) {
            byte[] r = (byte[]) v.elementAt(i);
            getItemBounds(node, r, p);
            x0 = Math.min(x0, p[0]);
            y0 = Math.min(y0, p[1]);
            x1 = Math.max(x1, p[0] + LayoutNode.readHigh12(r, 5));
            y1 = Math.max(y1, p[1] + LayoutNode.readLow20(r, 5));
        }
        out[0] = x0 == Integer.MAX_VALUE ? 0 : x0;
        out[1] = y0 == Integer.MAX_VALUE ? 0 : y0;
        out[2] = Math.max(0, x1 - out[0]);
        out[3] = Math.max(0, y1 - out[1]);
    }

    // ---- focus ----

    public final boolean hasFocusRecord(LayoutNode node, int index) {
        return itemAt(node, index) != null;
    }

    /** The focused element's record. */
    public final byte[] getFocusRecord() {
        return itemAt(this.focusNode, this.focusIndex);
    }

    /**
     * Moves the focus to the next (1) or previous (-1) focusable element that is in view or comes
     * into view within half a view; otherwise scrolls by half a view. Returns the repaint the
     * window needs: 32 for a new focus, 2 when the view moved, 0 with bits 2 and 4 set in result[0]
     * when the page is at its end.
     */
    public final int moveFocus(int dir, int repeat, int[] result) {
        if (this.rootNode == null) {
            return 0;
        }
        int height = view(this.viewHeight, this.contentHeight);
        int step = Math.max(height >> 1, 1);
        int viewTop = this.targetScrollY;
        int viewEnd = viewTop + height;
        int[] b = new int[4];
        LayoutNode[] n = {this.rootNode};
        int[] i = {dir > 0 ? -1 : this.rootNode.childCount};
        if (hasFocusRecord(this.focusNode, this.focusIndex)) {
            bounds(this.focusNode, this.focusIndex, b);
            // a focus scrolled out of view is left behind: the search starts at the view
            if (b[1] < viewEnd && b[1] + b[3] > viewTop) {
                n[0] = this.focusNode;
                i[0] = this.focusIndex;
            }
        }
        while (find(this.rootNode, FOCUSABLE, null, n, i, dir) != null) {
            bounds(n[0], i[0], b);
            if (b[2] == 0 && b[3] == 0 || (dir > 0 ? b[1] + b[3] <= viewTop : b[1] >= viewEnd)) {
                continue;
            }
            if (dir > 0 ? b[1] >= viewEnd + step : b[1] + b[3] <= viewTop - step) {
                break;
            }
            this.focusNode = n[0];
            this.focusIndex = i[0];
            this.version++;
            return 32 | (reveal(n[0], i[0]) ? 2 : 0);
        }
        if (scrollBy(0, dir * step)) {
            return 2;
        }
        // bit 2: the edge is reached, so the tab bar (Window.handleTabBarKey) or the window
        // strip (BrowserScreen.handleKey) may take the key
        result[0] |= 6;
        return 0;
    }

    /** With `move`, focus to the previous or next element, as up and down do. */
    public final int moveFocusHorizontally(boolean move, int dir) {
        return move ? moveFocus(dir, 0, new int[1]) & ~4 : 0;
    }

    /**
     * Focuses the element at `index` of `node` (the first focusable one under it for -1, null
     * node for the root); mode 0 only sets the focus, other modes also bring it into view (after
     * the next layout when one is due).
     */
    public final void markNode(LayoutNode node, int index, int mode) {
        if (node == null) {
            node = this.rootNode;
        }
        if (index == -1) {
            LayoutNode[] n = {node};
            int[] i = {-1};
            if (find(node, FOCUSABLE, null, n, i, 1) == null) {
                return;
            }
            node = n[0];
            index = i[0];
        }
        if (!hasFocusRecord(node, index)) {
            return;
        }
        this.focusNode = node;
        this.focusIndex = index;
        this.version++;
        if (mode != 0) {
            if (this.dirty) {
                this.revealFocus = true;
            } else {
                reveal(node, index);
            }
        }
    }

    /** Scrolls so the element shows whole, or its top when it is taller than the view. */
    private boolean reveal(LayoutNode node, int index) {
        if (!hasFocusRecord(node, index)) {
            return false;
        }
        int[] b = new int[4];
        bounds(node, index, b);
        int height = view(this.viewHeight, this.contentHeight);
        int dy = b[1] < this.targetScrollY ? b[1] - this.targetScrollY - 2
                : b[1] + b[3] > this.targetScrollY + height ? Math.min(b[1] - 2, b[1] + b[3] + 2 - height) - this.targetScrollY : 0;
        int width = view(this.viewWidth, this.width);
        int dx = b[0] < this.targetScrollX ? b[0] - this.targetScrollX
                : b[0] + b[2] > this.targetScrollX + width ? Math.min(b[0], b[0] + b[2] - width) - this.targetScrollX : 0;
        return scrollBy(dx, dy);
    }

    /** Without focus the page's elements show unfocused; with it the first one takes it. */
    public final void setFocus(boolean focus) {
        if (focus) {
            markNode(this.rootNode, -1, 1);
        } else {
            this.focusNode = null;
            this.focusIndex = -1;
        }
    }

    public final void setExpanded(boolean expanded) {
        this.flags = expanded ? this.flags | 32 : this.flags & ~32;
    }

    /** The focus row of a list that is being built. */
    public final void setIndex(int index) {
        this.focusNode = this.rootNode;
        this.focusIndex = index;
    }

    /**
     * Acts on the focused element: follows a link, ticks a box, edits a field, opens a choice or
     * file list, or lets the window act on a list row. Returns the repaint needed.
     */
    public final int activateFocus() {
        byte[] r = getFocusRecord();
        if (r == null) {
            return 0;
        }
        BrowserScreen app = BrowserScreen.getInstance();
        switch (r[0]) {
            case 14:
            case 17:
                return applyRecord(this.window, r) ? 2 : 0;
            case 4:
            case 5:
                boolean on = ((char[]) this.text.get(r))[0] != '1';
                if (r[0] == 5) {
                    // one radio button of a name is on
                    LayoutNode[] n = {this.rootNode};
                    int[] i = {-1};
                    byte[] other;
                    while ((other = find(this.rootNode, 1L << 5, null, n, i, 1)) != null) {
                        if (LayoutNode.toText(other, SCHEMA_CHECK, 1).equals(LayoutNode.toText(r, SCHEMA_CHECK, 1))) {
                            this.text.put(other, new char[]{'0'});
                        }
                    }
                    on = true;
                }
                this.text.put(r, new char[]{on ? '1' : '0'});
                this.version++;
                return 32;
            case 6:
                // the file list in its picking mode sets the chosen path with setChars; a folder field (the download
                // folder) opens it in its folder mode
                if (isFolderField(r)) {
                    app.browseForFolder();
                } else {
                    app.browseForFile();
                }
                return 0;
            case 7:
                char[] value = (char[]) this.text.get(r);
                int max = LayoutNode.readField(r, SCHEMA_INPUT, 5);
                TextBox box = new TextBox(LayoutNode.toText(r, SCHEMA_INPUT, 4), value == null ? "" : new String(value),
                        Math.max(max > 0 ? max : 1024, value == null ? 0 : value.length),
                        LayoutNode.readField(r, SCHEMA_INPUT, 2) == 3 ? TextField.PASSWORD : TextField.ANY);
                box.addCommand(app.cmdSetFieldText);
                box.addCommand(app.cmdOk);
                box.setCommandListener(app);
                app.display.setCurrent(box);
                return 0;
            case 13:
                submitForm(LayoutNode.readField(r, SCHEMA_BUTTON, 1), r);
                return 0;
            case 9:
                Vector list = (Vector) this.choiceLists.elementAt(LayoutNode.readField(r, SCHEMA_SELECT, 3));
                char[] chosen = (char[]) this.text.get(r);
                Vector choices = new Vector();
                for (int i = 0; i < list.size(); i++) {
                    boolean isChosen = false;
                    for (int k = 0; chosen != null && k < chosen.length; k++) {
                        isChosen |= chosen[k] == i;
                    }
                    choices.addElement(new Object[]{((Object[]) list.elementAt(i))[0], null, new int[]{isChosen ? 1 : 0}});
                }
                Window.showChoiceList(choices, chosen == null || chosen.length == 0 ? 0 : chosen[0]);
                return 0;
            default:
                return r[0] >= 47 ? Window.activateRecord(r, this) : 0;
        }
    }

    /** Opens the link of a link or linked image record in `window` (a new tab, say); false for other records. */
    public final boolean applyRecord(Window window, byte[] record) {
        String link = linkOf(record);
        if (StringUtil.isEmpty(link)) {
            return false;
        }
        send(lookup(link, this.level), window);
        return true;
    }

    /** The address of a link or linked image record, null for other records. */
    private static String linkOf(byte[] record) {
        return record[0] == 14 ? LayoutNode.toText(record, SCHEMA_LINK, 0)
                : record[0] == 17 ? LayoutNode.toText(record, SCHEMA_HREF, 3) : null;
    }

    /** Submits a request of this page into a new page of `window` (null: the current window). */
    private void send(Object[] req, Window window) {
        BrowserScreen app = BrowserScreen.getInstance();
        app.submitRequest(req, PageFactory.linkedTarget(window != null ? window : app.currentItem(), this, 0,
                PageFactory.newPage(this.level)));
    }

    /** The request for a link of this page (the key is its address) at the given level. */
    public final Object[] lookup(Object key, int level) {
        return PageFactory.urlRequest(Url.resolve(getLinkBase(), (String) key), level, 0);
    }

    public final boolean isLinkAt(LayoutNode node, int index) {
        byte[] r = itemAt(node, index);
        return r != null && (r[0] == 14 && StringUtil.hasText(LayoutNode.toText(r, SCHEMA_LINK, 0)) || r[0] == 17);
    }

    /** Whether the element is or holds an image. */
    public final boolean isImageAt(LayoutNode node, int index) {
        Vector v = getRecords(node, index, 0);
        for (int i = 0; v != null && i < v.size(); i++) {
            if (isImage(((byte[]) v.elementAt(i))[0])) {
                return true;
            }
        }
        return false;
    }

    /** The address the focused link leads to, resolved against the page. */
    public final String getLinkUrl() {
        byte[] r = getFocusRecord();
        String link = r == null ? null : linkOf(r);
        return StringUtil.isEmpty(link) ? null : Url.resolve(getLinkBase(), link);
    }

    /** The address of the focused image, or of the first image in the focused link; an image page's own image. */
    public final String getImageUrl() {
        int index = focusedImage();
        byte[] name = index == -1 ? null : (byte[]) this.imageNames.elementAt(index);
        return name == null ? null : Url.resolve(getLinkBase(), StringUtil.bytesToString(name));
    }

    /** The image table index of the focused image (or the first in the focused link), 0 on an image page, else -1. */
    private int focusedImage() {
        Vector v = getRecords(this.focusNode, this.focusIndex, 0);
        for (int i = 0; v != null && i < v.size(); i++) {
            byte[] r = (byte[]) v.elementAt(i);
            if (isImage(r[0])) {
                return LayoutNode.readField(r, r[0] == 3 ? SCHEMA_SRC : SCHEMA_HREF, 0);
            }
        }
        return isImage() && this.imageNames.size() > 0 ? 0 : -1;
    }

    /** The extensions the focused file field accepts. */
    public final String getAcceptedExtensions() {
        byte[] r = getFocusRecord();
        return r != null && r[0] == 6 ? LayoutNode.toText(r, SCHEMA_FILE, 4) : null;
    }

    private static boolean isFolderField(byte[] r) {
        return LayoutNode.readField(r, SCHEMA_FILE, 5) == 2;
    }

    /** The size limit of the focused file field, -1 for none. */
    public final int getSizeLimit() {
        byte[] r = getFocusRecord();
        return r != null && r[0] == 6 ? LayoutNode.readField(r, SCHEMA_FILE, 1) : -1;
    }

    /** The value of the focused field; for a choice, the chosen option numbers as chars. */
    public final void setChars(char[] value) {
        byte[] r = getFocusRecord();
        if (r != null && r[0] == 6 && !isFolderField(r) && value.length > 0 && !isDirect() && PageLoader.serverConfig != null) {
            // a page of the command server takes its files through the upload server: the field keeps the reference
            value = (this.upload != null ? this.upload : new DownloadScreen(BrowserScreen.getInstance(), this))
                    .prepareUpload(new String(value)).toCharArray();
        }
        if (r != null && r[0] >= 4 && r[0] <= 9) {
            this.text.put(r, value);
            this.version++;
        }
    }

    /** The labels of a choice's chosen options. */
    public final Vector chosenLabels(byte[] choice) {
        Vector chosen = new Vector();
        int list = LayoutNode.readField(choice, SCHEMA_SELECT, 3);
        char[] value = (char[]) this.text.get(choice);
        if (list >= 0 && list < this.choiceLists.size() && value != null) {
            Vector options = (Vector) this.choiceLists.elementAt(list);
            for (int i = 0; i < value.length; i++) {
                if (value[i] < options.size()) {
                    chosen.addElement(((Object[]) options.elementAt(value[i]))[0]);
                }
            }
        }
        return chosen;
    }

    /**
     * Names and values of the page's form fields in page order: {names, values}. An unticked box
     * gives "", a choice the value of its first chosen option.
     */
    public final String[][] getFields() {
        return fields(-1, this.text);
    }

    /** The fields of form `form` (-1: all) with their values from `values` (text or builtValues). */
    private String[][] fields(int form, Hashtable values) {
        Vector names = new Vector();
        Vector texts = new Vector();
        LayoutNode[] n = {this.rootNode};
        int[] i = {-1};
        byte[] r;
        while (this.rootNode != null && (r = find(this.rootNode, CONTROLS & ~(1L << 13), null, n, i, 1)) != null) {
            char[] value = (char[]) values.get(r);
            byte[] schema = r[0] == 9 ? SCHEMA_SELECT : r[0] == 6 ? SCHEMA_FILE : r[0] == 7 ? SCHEMA_INPUT : SCHEMA_CHECK;
            // a form sends the boxes that are ticked; the settings pages read "" for the others
            if (form != -1 && (LayoutNode.readField(r, schema, 0) != form
                    || (r[0] == 4 || r[0] == 5) && (value == null || value[0] != '1'))) {
                continue;
            }
            names.addElement(LayoutNode.toText(r, schema, r[0] == 6 ? 3 : r[0] == 7 ? 4 : 1));
            if (r[0] == 8 || (r[0] == 4 || r[0] == 5) && value != null && value[0] == '1') {
                texts.addElement(LayoutNode.toText(r, SCHEMA_CHECK, 2));
            } else if (r[0] == 9) {
                Vector options = (Vector) this.choiceLists.elementAt(LayoutNode.readField(r, SCHEMA_SELECT, 3));
                texts.addElement(value == null || value.length == 0 || value[0] >= options.size() ? ""
                        : ((Object[]) options.elementAt(value[0]))[1]);
            } else if (r[0] == 6 && !isFolderField(r) && values == this.text && value != null && value.length > 0
                    && !new String(value).startsWith(HostFilter.prefix)) {
                // a picked file goes as a file part (PageLoader.writeMultipart)
                texts.addElement("file://" + new String(value));
            } else {
                texts.addElement(value == null || r[0] == 4 || r[0] == 5 ? "" : new String(value));
            }
        }
        String[][] fields = new String[2][names.size()];
        names.copyInto(fields[0]);
        texts.copyInto(fields[1]);
        return fields;
    }

    /**
     * Sends a form: its fields and the pressed button's name and value (none for Go on a dialog) to the form's
     * action; false when the page has no such form.
     */
    public final boolean submitForm(int form, byte[] button) {
        if (form < 0 || form >= this.forms.size()) {
            return false;
        }
        Object[] f = (Object[]) this.forms.elementAt(form);
        String[][] now = fields(form, this.text);
        String[][] before = fields(form, this.builtValues);
        String name = button == null ? null : LayoutNode.toText(button, SCHEMA_BUTTON, 2);
        if (StringUtil.hasText(name)) {
            String[][] all = new String[2][now[0].length + 1];
            for (int k = 0; k < 2; k++) {
                System.arraycopy(now[k], 0, all[k], 0, now[k].length);
            }
            all[0][now[0].length] = name;
            all[1][now[0].length] = TextStore.textOf(this.text, button);
            now = all;
        }
        String action = Url.resolve(getLinkBase(), StringUtil.bytesToString((byte[]) f[0]));
        Object[] req = PageFactory.formRequest(action, ((Integer) f[1]).intValue() == 1 ? "post" : "get",
                ((Integer) f[2]).intValue() == 1, now[0], now[1], before[0], before[1], this.level);
        req[11] = this.upload;
        send(req, this.window);
        return true;
    }

    /** Finds text after the focus (case ignored), focuses and shows it; false when absent. */
    public final boolean findText(String find) {
        if (this.rootNode == null || StringUtil.isEmpty(find)) {
            return false;
        }
        String lower = find.toLowerCase();
        LayoutNode[] n = {this.focusNode != null ? this.focusNode : this.rootNode};
        int[] i = {this.focusNode != null ? this.focusIndex : -1};
        byte[] r;
        while ((r = find(this.rootNode, 1L, null, n, i, 1)) != null) {
            if (new String(LayoutNode.resolveCharArray(r, this)).toLowerCase().indexOf(lower) != -1) {
                this.focusNode = n[0];
                this.focusIndex = i[0];
                this.version++;
                reveal(n[0], i[0]);
                return true;
            }
        }
        return false;
    }

    // ---- the page as a whole ----

    public final String getTitle() {
        return this.title;
    }

    public final String getUrl() {
        return this.url;
    }

    /** The address to show in the address box: none for local pages. */
    public final String getDisplayUrl() {
        return this.url == null || isSpecial() ? "" : this.url;
    }

    /** The address the page's links resolve against. */
    public final String getLinkBase() {
        return this.baseUrl != null ? this.baseUrl : this.url;
    }

    public final int getLevel() {
        return this.level;
    }

    /** Size of the page's data in bytes. */
    public final int getSize() {
        return this.data != null ? this.data.length : 0;
    }

    /** The page's data; for an image page, its image; on another page the focused image's (to view or save it). */
    public final byte[] getImageBytes() {
        int index = isImage() ? -1 : focusedImage();
        if (index != -1 && this.imageData.elementAt(index) != null) {
            return (byte[]) this.imageData.elementAt(index);
        }
        if (this.data == null && isImage() && this.imageData.size() > 0) {
            return (byte[]) this.imageData.elementAt(0);
        }
        return this.data;
    }

    /** An image of the page's image table, null when it has no bytes. */
    public final Image getImage(int index) {
        if (index < 0 || index >= this.imageData.size() || this.imageData.elementAt(index) == null) {
            return null;
        }
        return BrowserScreen.loadScaledImage(this, index, null);
    }

    /** Takes a new image table (mode 1: every image counts as loaded). */
    public final void setImages(Vector images, byte mode) {
        this.imageData = images;
        if (mode == 1) {
            cancelPending();
        }
        setLayoutDirty(true);
    }

    /**
     * Renders the page again from the answer it keeps, with the images it has (`images`, the table
     * before the render): nothing is fetched. The view stays where it was.
     */
    public final void load(Vector images, BrowserScreen app, Window window) {
        Object[] kept = this.stats;
        Window.saveScroll(this);
        if (this.data == null || !PageLoader.fill(this, this.contentType, this.data, null)) {
            return;
        }
        this.stats = kept;
        for (int i = 0; i < this.imageData.size() && i < images.size(); i++) {
            this.imageData.setElementAt(images.elementAt(i), i);
            this.pendingImages.setElementAt(null, i);
        }
        setLayoutDirty(true);
        layout();
        if (window != null) {
            window.restoreScroll(this);
        }
        app.updateScreen();
    }

    /**
     * Loads `link` in the page's window; the page's own address just shows the page again with
     * the values its fields now have.
     */
    public final void loadUrl(String link) {
        if (link == null || link.equals(this.url)) {
            setLayoutDirty(true);
            this.version++;
            return;
        }
        BrowserScreen app = BrowserScreen.getInstance();
        app.openUrlInWindow(link, this.level, 0, this.window != null ? this.window : app.currentItem());
    }

    /** Stops waiting for the page's images. */
    public final void cancelPending() {
        for (int i = 0; i < this.pendingImages.size(); i++) {
            this.pendingImages.setElementAt(null, i);
        }
    }

    public final boolean isImage() {
        return this.type == 3;
    }

    public final boolean isLoading() {
        return this.loading;
    }

    /** A dialog page holds its window: no going back, no commands. */
    public final boolean isLocked() {
        return this.isDialog;
    }

    public final boolean isReady() {
        return !this.loading && this.rootNode != null && this.state >= 0;
    }

    /** A dropped page fetches nothing more. */
    public final boolean isDropped() {
        return this.state < 0;
    }

    /** Local pages (ext: addresses). */
    public final boolean isSpecial() {
        return this.url != null && this.url.startsWith("ext:");
    }

    /** List pages and hosted pages have no free text to press on. */
    public final boolean isStatic() {
        return (this.flags & 8) != 0 || this.host != null;
    }

    /** Whether text of the page can be selected. */
    public final boolean isEditable() {
        return !isStatic() && this.rootNode != null;
    }

    public final boolean isDirect() {
        return hasOption(DIRECT);
    }

    public final boolean isWide() {
        return this.contentWidth > this.viewWidth;
    }

    public final boolean isHidden() {
        return this.temporary;
    }

    /** The start page, or one of its tab pages (what the window's activeEntry gives there). */
    public final boolean isHomePage() {
        BrowserScreen app = BrowserScreen.getInstance();
        for (int i = 0; app != null && app.startTabs != null && i < app.startTabs.size(); i++) {
            if (((Object[]) app.startTabs.elementAt(i))[2] == this) {
                return true;
            }
        }
        return "ext:startpage".equals(this.url);
    }

    /** The placeholder shown while waiting has nothing to offer a menu for. */
    public final boolean hasNoMenu() {
        return this.type == 9 && this.tabs == null;
    }

    public final boolean hasHost() {
        return this.host != null;
    }

    /** A page shown inside a tab takes the whole view below the tab row. */
    public final boolean fillsView() {
        return (this.flags & 4) != 0;
    }

    public final boolean showsTabBar() {
        return this.tabs != null && (this.flags & 1) != 0;
    }

    public final boolean tabsEnabled() {
        return this.tabs != null && this.tabs.size() > 1;
    }

    public final boolean hideScrollBar() {
        return this.contentHeight <= this.viewHeight;
    }

    /** Part of a chain of pages read one after another. */
    public final boolean isContinuous() {
        return this.previousPage != null || this.nextPage != null;
    }

    public final void clearLoadFlag(int bit) {
        this.loadFlags &= ~bit;
    }

    /** Frees the layout rows, made again by the next layout; true when there were any. */
    public final boolean suspend() {
        boolean freed = false;
        for (int i = 0; i < this.blocks.size(); i++) {
            freed |= this.blocks.elementAt(i) != null;
            this.blocks.setElementAt(null, i);
        }
        if (freed) {
            setLayoutDirty(true);
        }
        return freed;
    }

    /** Drops the content of a page that can be loaded again; true when it did. */
    public final boolean unload() {
        if (this.request == null || this.rootNode == null) {
            return false;
        }
        clear();
        this.rootNode = null;
        return true;
    }

    /** Releases the page for good; the focus stays readable (a choice list is read after its window closes). */
    public final void dispose() {
        int focus = this.focusIndex;
        clear();
        this.focusIndex = focus;
        this.rootNode = null;
        this.host = null;
        this.tabs = null;
        this.nextPage = null;
        this.previousPage = null;
        this.state = -1;
    }

    // ---- helpers ----

    private LayoutNode newNode(StyleBlock style) {
        LayoutNode node = new LayoutNode();
        node.cachedMark = 0;
        node.data = styled(1, new byte[0], style);
        return node;
    }

    /** Opens an element; `display` is its display kind unless its style sets one. */
    private void openNode(int display) {
        StyleBlock style = resolve(display);
        LayoutNode node = newNode(style);
        append(node);
        this.open.addElement(node);
        this.openStyles.addElement(style);
        this.lastNode = node;
    }

    /** A control record of the given size whose value goes into the text table. */
    private byte[] control(int type, byte[] fields, int w, int h, char[] value) {
        byte[] r = record(type, fields, true, -1);
        LayoutNode.setPairs(r, 0, 0, w, h);
        if (value != null) {
            this.text.put(r, value);
            this.builtValues.put(r, value);
        }
        append(r);
        return r;
    }

    /** The pending style with what it inherits from the open element; the pending style is used up. */
    private StyleBlock resolve(int display) {
        StyleBlock style = new StyleBlock();
        style.append(this.pending);
        style.merge((StyleBlock) this.openStyles.lastElement());
        if (display != -1 && style.getUnit(5) == 0) {
            style.set(5, display, (byte) 16);
        }
        this.pending = null;
        return style;
    }

    private byte[] record(int type, byte[] fields, boolean styled, int display) {
        return styled(type, fields, styled ? resolve(display) : null);
    }

    /** Header (type, position, size), the style attribute when there is a style, then the fields. */
    private byte[] styled(int type, byte[] fields, StyleBlock style) {
        int row = style == null || style.isEmpty() ? -1 : this.styles.add(style);
        int attrs = row == -1 ? 0 : 3;
        byte[] r = new byte[11 + attrs + fields.length];
        r[0] = (byte) type;
        writeShort(r, 9, (short) attrs);
        if (row != -1) {
            r[11] = 0;
            writeShort(r, 12, (short) row);
        }
        System.arraycopy(fields, 0, r, 11 + attrs, fields.length);
        return r;
    }

    /** Field bytes laid out by `schema` from Integers and Strings or byte[]s (UTF-8 with a 2-byte length). */
    private static byte[] fields(byte[] schema, Object[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < schema.length; i++) {
                switch (schema[i]) {
                    case 1:
                        out.writeByte(((Integer) values[i]).intValue());
                        break;
                    case 2:
                        out.writeShort(((Integer) values[i]).intValue());
                        break;
                    case 4:
                        out.writeInt(((Integer) values[i]).intValue());
                        break;
                    default:
                        byte[] s = values[i] instanceof byte[] ? (byte[]) values[i] : StringUtil.toBytes((String) values[i]);
                        out.writeShort(s == null ? 0 : s.length);
                        if (s != null) {
                            out.write(s);
                        }
                        break;
                }
            }
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    /** Adds a record or node to the open element. */
    private void append(Object item) {
        LayoutNode node = this.lastNode;
        if (node.childCount == node.children.length) {
            Object[] grown = new Object[node.childCount * 2 + 4];
            System.arraycopy(node.children, 0, grown, 0, node.childCount);
            node.children = grown;
        }
        node.children[node.childCount++] = item;
        if (item instanceof LayoutNode) {
            ((LayoutNode) item).parent = node;
        }
        node.propagateMark(0);
        this.dirty = true;
    }
}
