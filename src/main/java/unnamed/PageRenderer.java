/*
 * Turns the tag and text events HtmlRenderer delivers through onStartTag, onEndTag and onText into
 * calls on the target Page. Start tags open page elements, and end tags close them with
 * endElement. Text inside title, style, option or textarea is gathered in one shared buffer and
 * used only when that element's end tag arrives. Other fields carry state between the three hooks:
 * the open form, a stack of list counters, the depth of pre, the current select and textarea, the
 * paragraph being recorded, and whether the current line is still empty.
 */
package unnamed;

import java.util.Vector;

/**
 * The HTML and WML front end: HtmlRenderer's hooks filled with the Page builder calls the local
 * pages use. Block elements, list items, tables and forms become elements of the page; text,
 * links, anchors, images, line breaks and form controls become its records. The title, base
 * address and style sheets go to the page; scripts go nowhere.
 */
final class PageRenderer extends HtmlRenderer {
    /** The styles every document starts from, below its own style sheets. */
    private static final String DEFAULT_STYLE = "b,strong,th,h1,h2,h3,h4,h5,h6{font-weight:bold}i,em,cite{font-style:italic}"
            + "h1,h2{font-size:large}small{font-size:small}a{color:#0000ee;text-decoration:underline}"
            + "center{text-align:center}ul,ol,dd,blockquote{padding-left:12px}p,h1,h2,h3,ul,ol{margin-bottom:4px}"
            + "script{display:none}";
    /**
     * Both the leading and the trailing comma matter: lookups search for ",tag,", so only whole
     * names match, and ",h1," is found while ",h," is not.
     */
    private static final String BLOCKS = ",p,div,h1,h2,h3,h4,h5,h6,ul,ol,dl,dt,dd,blockquote,center,pre,address,caption,"
            + "fieldset,card,section,article,header,footer,nav,main,aside,figure,";

    /**
     * The rule set handed to init; the default styles and then each style element's body are added
     * to it with rising ids.
     */
    private final StyleRule sheets = new StyleRule();
    /** The element whose text is collected rather than shown (title, style, option, textarea), or null. */
    private String collecting = null;
    private final StringBuffer collected = new StringBuffer();
    /**
     * The index beginForm returned for the open form, which every control is added to; -1 outside
     * a form.
     */
    private int form = -1;
    /** Per open list: the next item number, 0 for a list without numbers. */
    private final Vector lists = new Vector();
    /**
     * The value attribute of the open option, or null so that the end tag falls back to the
     * option's label.
     */
    private String optionValue = null;
    private boolean optionSelected = false;
    /**
     * The open select's name, used at each option's end tag to look up the value the user picked
     * before.
     */
    private String selectName = null;
    private String textareaName = null;
    /**
     * Rows of the open textarea, already clamped to 1-5.
     */
    private int textareaRows = 1;
    /**
     * Depth of open pre elements; while above 0, text keeps its line breaks and its leading white
     * space.
     */
    private int pre = 0;
    /** The text of each paragraph, in order (the command server lists favourites that way). */
    final Vector paragraphs = new Vector();
    /**
     * Non-null only between a p start and end tag; it gathers the raw text of the paragraph,
     * including text inside nested inline tags.
     */
    private StringBuffer paragraph = null;
    /** Nothing shown yet on the current line, so white space there is dropped. */
    private boolean lineStart = true;

    PageRenderer(Page page, PageLoader loader) {
        super(page, loader, null, null);
        // The defaults come first in the page's own sheet, so the document's rules, read later, win.
        this.sheets.create(null, DEFAULT_STYLE, this.nextId++);
        init(this.sheets, null, null);
    }

    /**
     * A base element, once read, takes precedence over the page's own URL for every later link,
     * form action and image.
     */
    private String resolve(String link) {
        return Url.resolve(this.targetPage.baseUrl != null ? this.targetPage.baseUrl : this.targetPage.url, link);
    }

    /**
     * Four pixels above the font height, so a field's border and text both fit.
     */
    private int fieldHeight() {
        return StringUtil.fontHeight(this.targetPage.fontId) + 4;
    }

    /**
     * A size of "20" with 8-pixel characters on a 240-pixel page gives min(234, 166) = 166. A
     * missing or non-numeric size makes toInt return -1, so the field takes two thirds of the
     * room: 156.
     */
    private int fieldWidth(String size) {
        int room = Math.max(BrowserScreen.pageWidth - 6, 40);
        int chars = StringUtil.toInt(size);
        return chars > 0 ? Math.min(room, chars * StringUtil.charWidth(this.targetPage.fontId) + 6) : room * 2 / 3;
    }

    /** The value the user typed into the named field when the page was last sent, or the page's own. */
    private String initialValue(String name, String value) {
        // Values kept from the last time this URL was sent; only a non-empty kept value replaces
        // the one the page gives.
        String[][] kept = PageFactory.cachedFields(this.targetPage.url);
        if (kept != null) {
            String cached = PageFactory.findValue(kept[0], kept[1], name);
            if (cached.length() > 0) {
                return cached;
            }
        }
        return value;
    }

    protected final void onStartTag(String tag, int id) {
        Page page = this.targetPage;
        // These four elements gather their text instead of showing it; their end tag decides what
        // the text becomes.
        if (tag.equals("title") || tag.equals("style") || tag.equals("option") || tag.equals("textarea")) {
            this.collecting = tag;
            this.collected.setLength(0);
            if (tag.equals("option")) {
                this.optionValue = hasAttribute("value") ? getAttribute("value") : null;
                this.optionSelected = hasAttribute("selected");
            } else if (tag.equals("textarea")) {
                this.textareaName = getAttribute("name");
                // Clamped to 1-5 rows: rows="10" gives 5, and a missing value gives toInt's -1,
                // which becomes 1.
                this.textareaRows = Math.max(1, Math.min(StringUtil.toInt(getAttribute("rows")), 5));
            }
        } else if (tag.equals("base")) {
            // Resolved against the previous base or the page URL, so a relative href still yields
            // an absolute base.
            page.baseUrl = resolve(getAttribute("href"));
        } else if (tag.equals("card")) {
            if (StringUtil.hasText(getAttribute("title"))) {
                page.setTitle(getAttribute("title"));
            }
            block();
        } else if (tag.equals("br") || tag.equals("hr")) {
            page.newLine();
        } else if (tag.equals("ul") || tag.equals("ol")) {
            // Each list pushes a one-element array, so li can advance the count in place; ol
            // starts at 1, and ul uses 0 for bullets.
            this.lists.addElement(new int[]{tag.equals("ol") ? 1 : 0});
            block();
        } else if (tag.equals("li")) {
            block();
            // An li outside any list gets a fresh zero counter and so a bullet.
            int[] number = this.lists.isEmpty() ? new int[1] : (int[]) this.lists.lastElement();
            page.setStyle(this.currentStyle);
            // Post-increment: in an ol, the first item prints "1. " and leaves 2 for the next one.
            page.appendText((number[0] > 0 ? (number[0]++) + ". " : "\u2022 ").toCharArray());
        } else if (tag.equals("table")) {
            page.setStyle(this.currentStyle);
            page.beginTable();
        } else if (tag.equals("tr")) {
            page.setStyle(this.currentStyle);
            page.beginRow();
        } else if (tag.equals("td") || tag.equals("th")) {
            page.setStyle(this.currentStyle);
            page.beginCell();
        } else if (BLOCKS.indexOf("," + tag + ",") != -1) {
            if (tag.equals("pre")) {
                this.pre++;
            } else if (tag.equals("p")) {
                this.paragraph = new StringBuffer();
            }
            block();
        } else if (tag.equals("a")) {
            // The name becomes an anchor, and a link is opened only when href is present; onEndTag
            // checks the same condition before endLink, so the two stay paired.
            anchor(getAttribute("name"));
            if (hasAttribute("href")) {
                page.beginLink(getAttribute("href"), this.currentStyle);
            }
        } else if (tag.equals("img")) {
            image();
        } else if (tag.equals("form")) {
            page.setStyle(this.currentStyle);
            // The action is made absolute. A method of "post" in any case gives 1, anything else
            // 0; an enctype starting with "multipart" gives 1.
            this.form = page.beginForm(StringUtil.toBytes(resolve(getAttribute("action"))),
                    "post".equalsIgnoreCase(getAttribute("method")) ? 1 : 0,
                    getAttribute("enctype").toLowerCase().startsWith("multipart") ? 1 : 0, null, null);
        } else if (tag.equals("input")) {
            input();
        } else if (tag.equals("select")) {
            this.selectName = getAttribute("name");
            page.setStyle(this.currentStyle);
            page.addSelect(this.form, StringUtil.toBytes(this.selectName), StringUtil.toBytes(getAttribute("id")),
                    fieldWidth(null), fieldHeight(), hasAttribute("multiple"), false, false);
        }
        // Checked after the switch, so both a and link elements with rel="next" and an href can
        // set the page to read ahead.
        if ((tag.equals("a") || tag.equals("link")) && "next".equalsIgnoreCase(getAttribute("rel")) && hasAttribute("href")
                && RecordStorage.isReadAhead()) {
            // With reading ahead switched on (settings flag 1), the window loads the next page behind.
            page.nextLink = getAttribute("href");
            page.nextKey = page.nextLink;
        }
        // An a element is skipped here because its name attribute was already turned into an
        // anchor above.
        if (hasAttribute("id") && !tag.equals("a")) {
            anchor(getAttribute("id"));
        }
        // This is an or-assignment, so an earlier empty line stays marked. After a line-breaking
        // tag, white space at the start of the next text is dropped.
        this.lineStart |= breaksLine(tag);
    }

    private static boolean breaksLine(String tag) {
        // Rows, cells, list items, breaks and forms also start a fresh line, though they are not
        // in BLOCKS.
        return BLOCKS.indexOf("," + tag + ",") != -1 || ",br,hr,li,ul,ol,table,tr,td,th,card,form,".indexOf("," + tag + ",") != -1;
    }

    private void block() {
        this.targetPage.setStyle(this.currentStyle);
        this.targetPage.beginBlock();
    }

    /** An anchor record (type 27) that links ending in "#name" scroll to. */
    private void anchor(String name) {
        if (StringUtil.isEmpty(name)) {
            return;
        }
        byte[] bytes = StringUtil.toBytes(name);
        Object[] at = new Object[1];
        // newRecord returns the record and writes, into at[0], the offset where the payload
        // starts: a 2-byte length followed by the name's UTF-8 bytes.
        byte[] r = this.targetPage.newRecord(2 + bytes.length, at);
        int offset = ((Integer) at[0]).intValue();
        r[0] = 27;
        Page.writeShort(r, offset, (short) bytes.length);
        System.arraycopy(bytes, 0, r, offset + 2, bytes.length);
        this.targetPage.appendRecord(r);
    }

    /** An image, its bytes asked of the loader; with images switched off, its alt text. */
    private void image() {
        Page page = this.targetPage;
        String src = getAttribute("src");
        String alt = getAttribute("alt");
        // With image mode 0, or with no src, only a non-empty alt text is shown, and nothing is
        // fetched.
        if (RecordStorage.imageMode == 0 || StringUtil.isEmpty(src)) {
            if (StringUtil.hasText(alt)) {
                page.setStyle(this.currentStyle);
                page.appendText(alt.toCharArray());
            }
            return;
        }
        String url = resolve(src);
        page.setStyle(this.currentStyle);
        page.appendImage(StringUtil.toBytes(url), alt, null);
        if (this.pageContext != null && !page.isDropped()) {
            // The request names the image by its index, the last entry of page.imageData, along
            // with the absolute URL. It is only handed over when there is a context and the page
            // has not been dropped.
            this.pageContext.submit(new Object[]{new int[]{1, page.imageData.size() - 1}, url}, this);
        }
    }

    private void input() {
        Page page = this.targetPage;
        String type = getAttribute("type").toLowerCase();
        String name = getAttribute("name");
        String value = getAttribute("value");
        byte[] nameBytes = StringUtil.toBytes(name);
        byte[] idBytes = StringUtil.toBytes(getAttribute("id"));
        page.setStyle(this.currentStyle);
        if (type.equals("hidden")) {
            page.addHidden(this.form, name, value, (byte) 0);
        } else if (type.equals("checkbox") || type.equals("radio")) {
            // A checkbox or radio without a value sends "on" when checked.
            String on = value.length() == 0 ? "on" : value;
            page.addCheckbox(this.form, nameBytes, idBytes, StringUtil.toBytes(on), 18, 18, hasAttribute("checked"),
                    type.equals("radio"), false, false);
        } else if (type.equals("submit") || type.equals("image") || type.equals("button")) {
            // A button without a value is labelled "Submit" and takes half the default field
            // width.
            page.addSubmitButton(this.form, nameBytes, StringUtil.toBytes(value.length() == 0 ? "Submit" : value),
                    type.equals("image") ? 3 : 0, fieldWidth(null) / 2, fieldHeight());
        } else if (type.equals("file")) {
            page.addTextField(this.form, nameBytes, idBytes, new byte[0], nameBytes, getAttribute("accept"), -1,
                    fieldWidth(getAttribute("size")), fieldHeight(), 1, 0);
        } else if (!type.equals("reset")) {
            page.addInput(this.form, nameBytes, getAttribute("placeholder"), StringUtil.toBytes(initialValue(name, value)),
                    fieldWidth(getAttribute("size")), fieldHeight(), StringUtil.toInt(getAttribute("maxlength")), 1,
                    type.equals("password") ? 3 : 0, hasAttribute("readonly"), false, false, false);
        }
    }

    protected final void onEndTag(String tag, int id) {
        Page page = this.targetPage;
        // Closing a line-breaking tag also empties the line, before any element is closed.
        this.lineStart |= breaksLine(tag);
        if (tag.equals(this.collecting)) {
            this.collecting = null;
            String text = this.collected.toString();
            if (tag.equals("title")) {
                page.setTitle(text.trim());
            } else if (tag.equals("style")) {
                // Created after the defaults with a higher id, so the document's rules follow
                // them.
                this.sheets.create(null, text, this.nextId++);
            } else if (tag.equals("option")) {
                String label = text.trim();
                String value = this.optionValue != null ? this.optionValue : label;
                // The default is null, so kept is non-null only when a non-empty value was kept.
                // In that case, only the option whose value equals it is selected, and the
                // selected attribute is ignored. Without a kept value, the attribute decides.
                String kept = initialValue(this.selectName, null);
                page.addOption(this.form, StringUtil.toBytes(label), StringUtil.toBytes(value), null,
                        kept != null ? kept.equals(value) : this.optionSelected);
            } else {
                // Reached only for textarea, the one collected element left: its text is the
                // initial value, and its height is the row count times the field height.
                page.addInput(this.form, StringUtil.toBytes(this.textareaName), null,
                        StringUtil.toBytes(initialValue(this.textareaName, text)), fieldWidth(null),
                        fieldHeight() * this.textareaRows, 0, 2, 0, false, false, false, false);
            }
        } else if (tag.equals("select")) {
            page.endSelect(this.form);
        } else if (tag.equals("form")) {
            page.endForm();
            this.form = -1;
        } else if (tag.equals("a")) {
            if (hasAttribute("href")) {
                page.endLink();
            }
        } else if (tag.equals("ul") || tag.equals("ol")) {
            // Guarded so a stray closing list tag cannot empty the stack twice; the page element
            // is closed either way.
            if (!this.lists.isEmpty()) {
                this.lists.removeElementAt(this.lists.size() - 1);
            }
            page.endElement();
        } else if (tag.equals("li") || tag.equals("table") || tag.equals("tr") || tag.equals("td") || tag.equals("th")
                || BLOCKS.indexOf("," + tag + ",") != -1) {
            if (tag.equals("pre")) {
                this.pre--;
            } else if (tag.equals("p") && this.paragraph != null) {
                // Only paragraphs closed by their own end tag are recorded, trimmed, in document
                // order.
                this.paragraphs.addElement(this.paragraph.toString().trim());
                this.paragraph = null;
            }
            page.endElement();
        }
    }

    protected final void onText(String text) {
        if (this.collecting != null) {
            // Collected text is kept whole, so the end tag receives it untrimmed.
            this.collected.append(text);
            return;
        }
        Page page = this.targetPage;
        if (this.paragraph != null) {
            // The paragraph receives the text before leading white space is dropped; the trim at
            // the end tag removes it there.
            this.paragraph.append(text);
        }
        // At the start of a line outside pre, leading spaces, tabs and newlines go. Text that is
        // only white space, such as "\n  ", is dropped whole and leaves lineStart set.
        if (this.lineStart && this.pre == 0) {
            int i = 0;
            while (i < text.length() && text.charAt(i) <= ' ') {
                i++;
            }
            if (i == text.length()) {
                return;
            }
            text = text.substring(i);
        }
        this.lineStart = false;
        if (this.pre > 0) {
            // Preformatted text keeps its lines.
            String[] lines = StringUtil.split(text, "\n");
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    page.newLine();
                }
                if (lines[i].length() > 0) {
                    page.setStyle(this.currentStyle);
                    page.appendText(lines[i].toCharArray());
                }
            }
            return;
        }
        page.setStyle(this.currentStyle);
        page.appendText(text.toCharArray());
    }
}
