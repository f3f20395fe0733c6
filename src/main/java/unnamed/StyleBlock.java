package unnamed;

import java.util.Vector;

/**
 * Resolved CSS style as numbered attributes, the numbers LayoutNode reads: 0 background, 4 colour,
 * 5 display, 7 font id, 8 weight, 9 font style, 11 font size, 12 line height, 16 text-align,
 * 17 decoration, 22-25 margins, 26-29 border colours, 30-33 border widths, 34-37 border styles,
 * 38-41 padding (sides top, right, bottom, left), 42 width, 43 height, 48/49 background position,
 * 50 repeat, 51 background image, 60 vertical-align. Each value has a kind: 1 percent, 3 em,
 * 4 colour, 9 pixels (lengths are kept times 1000, as CssTokenizer reads them), 16 keyword,
 * 19 image index; 0 is unset. An element's style is a block of one row. The page's style table
 * (Page.styles) is a block of every distinct row its records use; a record's style attribute is
 * its row number there.
 */
public final class StyleBlock {

    private static final int COUNT = 61;

    /**
     * CSS properties and the attribute each sets; a negative number is the first of four sides
     * (top, right, bottom, left) set by a shorthand.
     */
    private static final String[] NAMES = {"background-color", "color", "display", "font-weight", "font-style",
            "font-size", "line-height", "text-align", "text-decoration", "margin-top", "margin-right",
            "margin-bottom", "margin-left", "border-top-color", "border-right-color", "border-bottom-color",
            "border-left-color", "border-top-width", "border-right-width", "border-bottom-width", "border-left-width",
            "border-top-style", "border-right-style", "border-bottom-style", "border-left-style", "padding-top",
            "padding-right", "padding-bottom", "padding-left", "width", "height", "min-height", "background-repeat",
            "background-image", "vertical-align", "margin", "border-color", "border-width", "border-style", "padding"};
    private static final int[] ATTRS = {0, 4, 5, 8, 9, 11, 12, 16, 17, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33,
            34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 43, 50, 51, 60, -22, -26, -30, -34, -38};

    /** Keyword values (kind 16), as LayoutNode and Graphics2.setStyle compare them. */
    private static final String[] KEYWORDS = {"left", "right", "center", "justify", "top", "bottom", "middle", "baseline",
            "text-top", "text-bottom", "underline", "line-through", "none", "hidden", "block", "list-item", "table",
            "table-row", "inline", "inline-block", "table-cell", "repeat-x", "repeat-y", "no-repeat", "xx-small",
            "x-small", "small", "smaller", "medium", "large", "larger", "x-large", "xx-large", "bold", "bolder",
            "italic", "oblique", "normal", "auto", "dotted", "dashed", "solid", "double"};
    private static final int[] KEYWORD_VALUES = {59, 57, 8, 59, 56, 58, 115, 111, 114, 116, 105, 106, 0, 0, 38, 38, 38,
            38, 37, 41, 50, 21, 22, 23, 62, 62, 62, 62, 10, 63, 63, 63, 63, 1, 1, 2, 2, 0, 1, 1, 1, 2, 2};

    /** The basic colour names and their RGB values. */
    private static final String[] COLOR_NAMES = {"black", "white", "red", "green", "blue", "yellow", "gray", "grey",
            "silver", "maroon", "navy", "purple", "orange", "lime", "aqua", "fuchsia", "olive", "teal"};
    private static final int[] COLOR_VALUES = {0, 0xffffff, 0xff0000, 0x008000, 0x0000ff, 0xffff00, 0x808080, 0x808080,
            0xc0c0c0, 0x800000, 0x000080, 0x800080, 0xffa500, 0x00ff00, 0x00ffff, 0xff00ff, 0x808000, 0x008080};

    /** One int[] of values and one byte[] of kinds per row. */
    private Vector values = new Vector();
    private Vector kinds = new Vector();
    /** The background image's address until the renderer registers it (getImageUrl). */
    private String image;

    public StyleBlock() {
        this.values.addElement(new int[COUNT]);
        this.kinds.addElement(new byte[COUNT]);
    }

    public final void set(int attr, int value, byte kind) {
        ((int[]) this.values.elementAt(0))[attr] = value;
        ((byte[]) this.kinds.elementAt(0))[attr] = kind;
    }

    /** Sets an attribute from CSS value text: a colour for 0, 4 and 26-29 ("#rgb", "rrggbb", a name). */
    public final void set(int attr, String text, int kind) {
        if (isColor(attr)) {
            set(attr, color(text.trim()), (byte) 4);
        } else {
            parseValue(attr, new CssTokenizer(text, text), kind);
        }
    }

    public final int getInt(int attr) {
        return get(0, attr);
    }

    public final int getUnit(int attr) {
        return kind(0, attr);
    }

    /** The background image address of this element's style, null without one. */
    public final String getImageUrl() {
        return this.image;
    }

    public final boolean isEmpty() {
        if (this.image != null) {
            return false;
        }
        byte[] k = (byte[]) this.kinds.elementAt(0);
        for (int i = 0; i < COUNT; i++) {
            if (k[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /** Copies every attribute set in `other` over this one (the cascade: later wins). */
    public final void append(StyleBlock other) {
        copy(other, false);
    }

    /** Takes the inherited attributes (colour, font, line height, alignment, decoration) this lacks. */
    public final void merge(StyleBlock parent) {
        copy(parent, true);
    }

    private void copy(StyleBlock from, boolean inheritedOnly) {
        if (from == null) {
            return;
        }
        int[] v = (int[]) from.values.elementAt(0);
        byte[] k = (byte[]) from.kinds.elementAt(0);
        byte[] own = (byte[]) this.kinds.elementAt(0);
        for (int i = 0; i < COUNT; i++) {
            if (k[i] != 0 && (!inheritedOnly || own[i] == 0 && (i == 4 || i >= 7 && i <= 12 || i == 16 || i == 17))) {
                set(i, v[i], k[i]);
            }
        }
        if (!inheritedOnly && from.image != null) {
            this.image = from.image;
        }
    }

    /**
     * Reads declarations ("name: value; ...") into this style. `defaults` gives the values of
     * "inherit".
     */
    public final void parseInto(Object defaults, String css) {
        read(defaults, new CssTokenizer(css, css));
    }

    /** Reads declarations from the tokenizer up to a '}' (left as the current token) or the end. */
    final void read(Object defaults, CssTokenizer t) {
        while (t.tokenType != -1 && t.tokenType != '}') {
            if (t.tokenType != -2) {
                t.nextToken(false);
                continue;
            }
            String name = t.tokenText.toLowerCase();
            if (t.nextToken(false) != ':') {
                continue;
            }
            t.nextToken(false);
            if (t.tokenType == -2 && "inherit".equals(t.tokenText) && defaults instanceof StyleBlock) {
                int a = attrOf(name);
                if (a >= 0) {
                    StyleBlock d = (StyleBlock) defaults;
                    set(a, d.getInt(a), (byte) d.getUnit(a));
                }
            } else {
                declare(name, t);
            }
            while (t.tokenType != -1 && t.tokenType != ';' && t.tokenType != '}') {
                t.nextToken(false);
            }
            if (t.tokenType == ';') {
                t.nextToken(false);
            }
        }
    }

    private static int attrOf(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return ATTRS[i];
            }
        }
        return -1;
    }

    /** One declaration, the tokenizer on its first value token. */
    private void declare(String name, CssTokenizer t) {
        int attr = attrOf(name);
        if (attr >= 0) {
            parseValue(attr, t, 0);
        } else if (attr < -1) {
            box(-attr, t);
        } else if (name.equals("background-position")) {
            parseValue(48, t, 0);
            t.nextToken(false);
            parseValue(49, t, 0);
        } else if (name.equals("background") || name.startsWith("border")) {
            // background: colour, image, repeat and position; border, border-top ... border-left:
            // width, style and colour; each in any order
            int side = name.endsWith("-top") ? 0 : name.endsWith("-right") ? 1 : name.endsWith("-bottom") ? 2
                    : name.endsWith("-left") ? 3 : -1;
            while (t.tokenType != -1 && t.tokenType != ';' && t.tokenType != '}') {
                StyleBlock one = new StyleBlock();
                one.parseValue(0, t, 0);
                int kind = one.kind(0, 0);
                int value = one.get(0, 0);
                if (one.image != null) {
                    this.image = one.image;
                } else if (kind != 0 && name.charAt(1) == 'a') {
                    set(kind == 4 ? 0 : value >= 21 && value <= 23 ? 50 : get(0, 48) == -1 ? 48 : 49, value, (byte) kind);
                } else if (kind != 0) {
                    for (int s = 0; s < 4; s++) {
                        if (side == -1 || side == s) {
                            set((kind == 16 ? 34 : kind == 4 ? 26 : 30) + s, value, (byte) kind);
                        }
                    }
                }
                t.nextToken(false);
            }
        }
    }

    /** A four-side shorthand: one to four values as in CSS. */
    private void box(int first, CssTokenizer t) {
        Vector got = new Vector();
        while (t.tokenType != -1 && t.tokenType != ';' && t.tokenType != '}' && got.size() < 4) {
            StyleBlock one = new StyleBlock();
            one.parseValue(0, t, 0);
            got.addElement(one);
            t.nextToken(false);
        }
        int n = got.size();
        for (int s = 0; s < 4 && n > 0; s++) {
            // top, right, bottom, left from 1 to 4 values: right defaults to top, bottom to top, left to right
            int i = n == 1 ? 0 : n == 2 ? s & 1 : n == 3 ? (s == 3 ? 1 : s) : s;
            StyleBlock one = (StyleBlock) got.elementAt(i);
            set(first + s, one.get(0, 0), (byte) one.kind(0, 0));
        }
    }

    /** The value at the tokenizer into `attr`: a colour, length, keyword or image. */
    private void parseValue(int attr, CssTokenizer t, int kind) {
        switch (t.tokenType) {
            case -6:
                set(attr, color(t.tokenText), (byte) 4);
                return;
            case -7:
                set(attr, t.tokenNumber, (byte) (kind == 0 ? 9 : kind));
                return;
            case -8:
                set(attr, t.tokenNumber, (byte) 1);
                return;
            case -9:
                String unit = t.tokenText.toLowerCase();
                // em and ex scale with the font; pt are taken as pixels
                set(attr, unit.equals("ex") ? t.tokenNumber / 2 : t.tokenNumber, (byte) (unit.startsWith("e") ? 3 : 9));
                return;
            case -10:
                this.image = t.tokenText;
                return;
            case -16:
                // rgb(r, g, b)
                int rgb = 0;
                for (int i = 0; i < 3; i++) {
                    t.nextToken(false);
                    rgb = rgb << 8 | Math.min(255, (t.tokenType == -8 ? t.tokenNumber * 255 / 100 : t.tokenNumber) / 1000);
                    t.nextToken(false);
                }
                set(attr, 0xff000000 | rgb, (byte) 4);
                return;
            case -2:
                int k = keyword(t.tokenText);
                if (k != -1) {
                    set(attr, k, (byte) 16);
                } else if (isColor(attr)) {
                    set(attr, color(t.tokenText), (byte) 4);
                }
                return;
            default:
                return;
        }
    }

    /** Background, text and border colours. */
    private static boolean isColor(int attr) {
        return attr == 0 || attr == 4 || attr >= 26 && attr <= 29;
    }

    private static int keyword(String word) {
        word = word.toLowerCase();
        for (int i = 0; i < KEYWORDS.length; i++) {
            if (KEYWORDS[i].equals(word)) {
                return KEYWORD_VALUES[i];
            }
        }
        return -1;
    }

    /**
     * A colour from "#rgb", "#rrggbb" (a leading '#' is optional) or a basic colour name. The
     * result carries 0xff000000 so black is not 0, which means "none" to the painters;
     * transparent and unknown text give 0.
     */
    private static int color(String text) {
        text = text.toLowerCase();
        if (text.startsWith("#")) {
            text = text.substring(1);
        }
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equals(text)) {
                return 0xff000000 | COLOR_VALUES[i];
            }
        }
        try {
            if (text.length() == 3) {
                text = new StringBuffer().append(text.charAt(0)).append(text.charAt(0)).append(text.charAt(1))
                        .append(text.charAt(1)).append(text.charAt(2)).append(text.charAt(2)).toString();
            }
            return text.length() == 0 || text.length() > 6 ? 0 : 0xff000000 | Integer.parseInt(text, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- the page's style table ----

    /**
     * The raw value of an attribute of a row. Unset attributes give what the painters take for
     * "none": -1 for display, font, background position, repeat and image, and for alignment;
     * 111 (baseline) for vertical-align; 0 otherwise.
     */
    public final int get(int row, int attr) {
        if (((byte[]) this.kinds.elementAt(row))[attr] == 0) {
            return attr == 5 || attr == 7 || attr == 16 || attr >= 48 && attr <= 51 ? -1 : attr == 60 ? 111 : 0;
        }
        return ((int[]) this.values.elementAt(row))[attr];
    }

    public final int kind(int row, int attr) {
        return ((byte[]) this.kinds.elementAt(row))[attr];
    }

    /**
     * A length in pixels: percentages of `base`, em of the row's font size, pixels as they are;
     * 0 when unset.
     */
    public final int pixelLength(int row, int attr, int base) {
        int value = ((int[]) this.values.elementAt(row))[attr];
        switch (kind(row, attr)) {
            case 1:
                return value * base / 100000;
            case 3:
                int size = kind(row, 11) == 9 ? get(row, 11) / 1000 : Bootstrap.baseFontSize(1);
                return value * size / 1000;
            case 9:
                return value / 1000;
            default:
                return 0;
        }
    }

    /**
     * The row number of an element's style in this table, adding it when no equal row exists.
     * The font attribute (7) is resolved here from weight, font style and size.
     */
    final int add(StyleBlock style) {
        int[] v = new int[COUNT];
        byte[] k = new byte[COUNT];
        System.arraycopy(style.values.elementAt(0), 0, v, 0, COUNT);
        System.arraycopy(style.kinds.elementAt(0), 0, k, 0, COUNT);
        if (k[8] != 0 || k[9] != 0 || k[11] != 0) {
            int px = k[11] == 16 ? Bootstrap.toPixels(v[11]) : k[11] == 9 ? v[11] / 1000 : Bootstrap.baseFontSize(1);
            int size = px < Bootstrap.baseFontSize(1) ? 8 : px > Bootstrap.baseFontSize(1) ? 16 : 0;
            v[7] = StringUtil.fontId((k[8] != 0 ? v[8] & 1 : 0) | (k[9] != 0 ? v[9] & 2 : 0), size);
            k[7] = 16;
        }
        rows:
        for (int r = 1; r < this.values.size(); r++) {
            int[] rv = (int[]) this.values.elementAt(r);
            byte[] rk = (byte[]) this.kinds.elementAt(r);
            for (int i = 0; i < COUNT; i++) {
                if (rk[i] != k[i] || rv[i] != v[i]) {
                    continue rows;
                }
            }
            return r;
        }
        this.values.addElement(v);
        this.kinds.addElement(k);
        return this.values.size() - 1;
    }
}
