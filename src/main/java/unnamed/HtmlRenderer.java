/*
 * Runs a recursive pass over tokenizer output that resolves a style for each start tag and hands
 * text and tag events to the hooks. parse starts a tokenizer when none was given, then parseTokens
 * handles one element level per call. A start tag's attributes are stored, applyAttributes
 * resolves and pushes its style, a nested call handles the children, and popStyle removes the
 * entry at the tag's end. Styling happens only after init, because isTagAllowed rejects every tag
 * until then. A resolved style whose getInt(5) is zero starts a suppressed subtree, counted by
 * nestDepth, in which no hooks run and no text is emitted.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Walks the tokenizer's tags and text, keeping a stack of resolved styles with one entry per
 * allowed open tag. Text goes to onText, and tag boundaries go to onStartTag and onEndTag;
 * all three are hooks for subclasses to override.
 */
public class HtmlRenderer {
    public HtmlTokenizer tokenizer = null;
    public PageLoader pageContext = null;
    public FrameListener listener = null;
    Page targetPage = null;
    /**
     * Holds the attributes of the most recent start tag only and is replaced on each one, so
     * getAttribute reflects the current tag during applyAttributes and onStartTag.
     */
    private Hashtable attributes;
    private StringBuffer textBuffer = null;
    /**
     * Set once by token type 1; it stops the current level and every enclosing recursive level.
     */
    protected boolean finished = false;
    byte nextId = 1;
    protected StyleBlock currentStyle = null;
    /**
     * Rules produced for the children of the latest tag; they are stored in that tag's stack
     * entry.
     */
    private Vector childHandedDownRules = null;
    private Vector childContainerRules = null;
    private StyleBlock parentStyle = null;
    /**
     * The enclosing tag's rules, loaded from the stack top by loadStackTop.
     */
    private Vector handedDownRules = null;
    private Vector containerRules = null;
    /**
     * Each entry is {StyleBlock, handed-down Vector, container Vector}, one per allowed open tag.
     */
    private Stack styleStack = null;
    StyleRule defaultRule = null;
    private StyleRule rootRule = null;
    /**
     * Until init sets this, isTagAllowed returns false for every tag, so no style is resolved or
     * pushed.
     */
    boolean filterActive = false;
    private int[] skipTags = null;
    /**
     * When non-null, only text directly inside these tag ids gets the recomputed copy of the
     * parent style in emitText.
     */
    int[] keepTags = null;
    /**
     * -1 means normal processing. A value of 0 or more is the depth of nested tags inside a
     * suppressed subtree.
     */
    private int nestDepth = -1;
    private int limit = 999;
    public byte[] pendingData = null;

    public HtmlRenderer(Page targetPage,
            PageLoader pageContext,
            HtmlTokenizer tokenizer,
            FrameListener listener) {
        this.targetPage = targetPage;
        this.pageContext = pageContext;
        this.tokenizer = tokenizer;
        this.listener = listener;
    }

    /**
     * Parses an HTML document from the given stream.
     */
    public final void parse(InputStream stream) {
        try {
            this.attributes = new Hashtable();
            this.textBuffer = new StringBuffer();
            // A tokenizer passed to the constructor is used from its current token without being
            // started. A new one is started with the page charset and moved to its first token.
            if (this.tokenizer == null) {
                this.tokenizer = new HtmlTokenizer();
                this.tokenizer.start(stream, this.pageContext == null ? null : this.pageContext.contentCharset);
                this.tokenizer.setMode(0);
                this.tokenizer.advance();
            }
            // -1 stands for no enclosing tag; isTagAllowed treats it like any other id.
            parseTokens(-1);
        } catch (Throwable e) {
            // encoding and runtime failures propagate, anything else ends parsing quietly
            if (e instanceof UnsupportedEncodingException) {
                // rethrowUnchecked never returns; the throw only satisfies the compiler.
                throw HtmlRenderer.<RuntimeException>rethrowUnchecked(e);
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
        }
    }

    /**
     * Core token processing loop. Iterates through tokenizer symbols one
     * at a time, dispatching text content and tag boundaries.
     */
    private void parseTokens(int enclosingTagId) {
        // loopDone ends only this recursion level, while finished ends all of them.
        boolean loopDone = false;
        this.textBuffer.setLength(0);
        do {
            try {
                // Drops the buffered text and leaves this level when the page context reports it
                // is not ready.
                if (this.pageContext != null && !this.pageContext.isReady()) {
                    this.textBuffer = null;
                    return;
                }
                int tokenType = this.tokenizer.tokenType;
                switch (tokenType) {
                    case 1:
                        this.finished = true;
                        loopDone = true;
                        break;
                    case 2: {
                        // Buffered text is flushed with the enclosing tag's id before the new
                        // tag's hooks, so document order is kept.
                        if (this.textBuffer != null && this.textBuffer.length() > 0) {
                            emitText(this.textBuffer.toString(), enclosingTagId);
                            this.textBuffer.setLength(0);
                        }
                        String tagName = this.tokenizer.tagName.toLowerCase();
                        int tagId = StringUtil.tagId(tagName);
                        if (this.nestDepth == -1) {
                            if (this.attributes == null) {
                                this.attributes = new Hashtable();
                            }
                            this.attributes.clear();
                            int n = this.tokenizer.attributeCount;
                            // Hashtable.put overwrites, so with duplicate attribute names the last
                            // one wins.
                            for (int i = 0; i < n; i++) {
                                this.attributes.put(this.tokenizer.attributeName(i), this.tokenizer.attributeValue(i));
                            }
                            if (this.isTagAllowed(tagId)) {
                                this.applyAttributes(tagName);
                            }
                            // Checked again because applyAttributes may have just set nestDepth to
                            // 0. A tag whose own style suppresses gets no onStartTag, and at its
                            // end it takes the nestDepth == 0 branch.
                            if (this.nestDepth == -1) {
                                this.onStartTag(tagName, tagId);
                            }
                        } else {
                            // Inside a suppressed subtree only the depth is counted; no attributes
                            // are read and no style is pushed.
                            this.nestDepth++;
                        }
                        if (this.tokenizer.tokenType != 2) {
                            HtmlTokenizer.reportError("");
                        }
                        // When tokenizer.ended is set, the tag has no child pass, so no recursive
                        // call is made.
                        if (this.tokenizer.ended) {
                            this.tokenizer.advance();
                        } else {
                            this.tokenizer.advance();
                            // The nested call handles the children with this tag's id and returns
                            // on token type 3 or when finished.
                            this.parseTokens(tagId);
                        }
                        // For example, a suppressing div starts at 0, a child span raises the
                        // depth to 1 and its end lowers it to 0, and the div's end restores -1 and
                        // pops the div's entry. Nested suppressed tags pushed nothing, so they pop
                        // nothing.
                        if (this.nestDepth == -1) {
                            this.onEndTag(tagName, tagId);
                            this.popStyle(tagId);
                        } else if (this.nestDepth == 0) {
                            this.nestDepth = -1;
                            this.popStyle(tagId);
                        } else {
                            this.nestDepth--;
                        }
                        // The tokenizer is switched to mode 3 before moving past the end of the
                        // tag.
                        if (!this.finished) {
                            this.tokenizer.setMode(3);
                            this.tokenizer.advance();
                        }
                        break;
                    }
                    // Token type 3 flushes the remaining text and ends this level.
                    case 3:
                        if (this.textBuffer != null && this.textBuffer.length() > 0) {
                            String text = this.textBuffer.toString();
                            this.textBuffer.setLength(0);
                            emitText(text, enclosingTagId);
                        }
                        loopDone = true;
                        break;
                    case 998:
                        this.tokenizer.advance();
                        break;
                    default: {
                        String textChunk = this.tokenizer.textValue();
                        // && binds tighter than ||, so type 6 text is kept only while
                        // tokenizer.tagName is non-null. Other chunks are dropped, but the
                        // tokenizer still advances.
                        if (StringUtil.hasText(textChunk) && (tokenType == 4 || tokenType == 6 && this.tokenizer.tagName != null)) {
                            this.textBuffer.append(textChunk);
                        }
                        this.tokenizer.advance();
                        break;
                    }
                }
            } catch (OutOfMemoryError E) {
                // After memory is freed, the loop continues from the tokenizer's current token.
                BrowserScreen.getInstance().ensureFreeMemory();
            }
        } while (!loopDone && !this.finished);
    }

    protected void onStartTag(String tagName, int tagId) {
    }

    protected void onEndTag(String tagName, int tagId) {
    }

    /**
     * Uses the same isTagAllowed test that decided whether applyAttributes ran, so pushes and pops
     * pair up. The rule vectors are emptied before the entry is popped.
     */
    private void popStyle(int tagId) {
        if (this.isTagAllowed(tagId) && this.styleStack != null && !this.styleStack.empty()) {
            // Entries are {style, handed-down rules, container rules}, as pushed by applyAttributes.
            Object[] entry = (Object[]) this.styleStack.peek();
            ((Vector) entry[1]).removeAllElements();
            entry[1] = null;
            ((Vector) entry[2]).removeAllElements();
            entry[2] = null;
            this.styleStack.pop();
            // When the stack becomes empty, currentStyle keeps the popped style.
            if (this.styleStack.size() > 0) {
                entry = (Object[]) this.styleStack.peek();
                this.currentStyle = (StyleBlock) entry[0];
            }
        }
    }

    /**
     * Text inside a suppressed subtree is dropped entirely.
     */
    private void emitText(String text, int tagId) {
        if (this.nestDepth != -1) {
            return;
        }
        // currentStyle is swapped only for the onText call and restored afterwards.
        StyleBlock styleSnapshot = this.currentStyle;
        // For allowed tags, the style shown to onText is the stack top's style, which belongs to
        // the innermost open tag.
        if (this.isTagAllowed(tagId)) {
            this.loadStackTop();
            this.currentStyle = this.parentStyle;
            boolean applyParent = false;
            if (this.keepTags != null) {
                int k = 0;
                while (k < this.keepTags.length) {
                    if (this.keepTags[k] == tagId) {
                        applyParent = true;
                        break;
                    }
                    ++k;
                }
            } else {
                applyParent = true;
            }
            // A copy is recomputed so that applyFontSize does not change the style object stored
            // in the stack.
            if (applyParent && this.parentStyle != null) {
                StyleBlock parentSnap = new StyleBlock();
                parentSnap.merge(this.parentStyle);
                applyFontSize(this.parentStyle, parentSnap);
                this.currentStyle = parentSnap;
            }
        }
        onText(text);
        this.currentStyle = styleSnapshot;
    }

    protected void onText(String text) {
    }

    /**
     * Never returns null: a missing or empty value gives "".
     */
    public final String getAttribute(String name) {
        String value;
        if (this.attributes == null) {
            value = "";
        } else {
            value = (String) this.attributes.get(name);
            if (StringUtil.isEmpty(value)) {
                value = "";
            }
        }
        return value;
    }

    /**
     * Counts the current tag's stored attributes, or 0 before any tag.
     */
    public final int getAttributeCount() {
        int count;
        if (this.attributes == null) {
            count = 0;
        } else {
            count = this.attributes.size();
        }
        return count;
    }

    public final boolean hasAttribute(String attr) {
        boolean result;
        if (this.attributes == null) {
            result = false;
        } else {
            result = this.attributes.containsKey(attr);
        }
        return result;
    }

    /**
     * Releases the tokenizer, the stack and all rule vectors; the renderer is not meant to parse
     * again after this.
     */
    protected void close() {
        if (this.tokenizer != null) {
            this.tokenizer.close();
            this.tokenizer = null;
        }
        this.textBuffer = null;
        this.listener = null;
        if (this.styleStack != null) {
            this.styleStack.removeAllElements();
            this.styleStack = null;
        }
        if (this.handedDownRules != null) {
            this.handedDownRules.removeAllElements();
            this.handedDownRules = null;
        }
        if (this.containerRules != null) {
            this.containerRules.removeAllElements();
            this.containerRules = null;
        }
        if (this.childHandedDownRules != null) {
            this.childHandedDownRules.removeAllElements();
            this.childHandedDownRules = null;
        }
        if (this.childContainerRules != null) {
            this.childContainerRules.removeAllElements();
            this.childContainerRules = null;
        }
        this.defaultRule = null;
        this.parentStyle = null;
        this.currentStyle = null;
        this.skipTags = null;
    }

    /**
     * Must run before parse for any styling to happen. The default rule always exists, even with
     * no text, and joins rootRule in the root container group built by loadStackTop.
     */
    protected final void init(StyleRule root, int[] skipList, String defStyleText) {
        this.rootRule = root;
        this.defaultRule = new StyleRule();
        if (StringUtil.hasText(defStyleText)) {
            this.defaultRule.create(null, defStyleText, this.nextId++);
        }
        this.filterActive = true;
        this.skipTags = skipList;
    }

    /**
     * Resolves all visual attributes (color, font, size, align, etc.) from
     * HTML attributes and CSS rules, then pushes the resulting style onto
     * the context stack.
     */
    private final void applyAttributes(String tagName) {
        // Sources are applied in this order: stacked handed-down rules, container rules, the inline style
        // attribute, the parent style, then presentational attributes.
        this.loadStackTop();
        StyleBlock styleBlock = new StyleBlock();
        Vector matchedBlocks = new Vector();
        Vector handedDown = new Vector();
        Vector containers = new Vector();
        // Each inherited handed-down rule is matched against the tag name and attributes. Matches
        // go into matchedBlocks, and rules for the children go into handedDown and containers.
        int count = this.handedDownRules.size();
        int idx = 0;
        while (idx < count) {
            ((StyleRule) this.handedDownRules.elementAt(idx)).apply(tagName, null, this.attributes, matchedBlocks, handedDown, containers);
            ++idx;
        }
        count = this.containerRules.size();
        idx = 0;
        while (idx < count) {
            // Container rules are carried unchanged into the children's container list before
            // being applied here.
            StyleRule rule = (StyleRule) this.containerRules.elementAt(idx);
            containers.addElement(rule);
            rule.apply(tagName, null, this.attributes, matchedBlocks, handedDown, containers);
            ++idx;
        }
        idx = 0;
        while (idx < matchedBlocks.size()) {
            styleBlock.append((StyleBlock) matchedBlocks.elementAt(idx));
            ++idx;
        }
        String inlineStyle = this.getAttribute("style");
        if (StringUtil.hasText(inlineStyle)) {
            // Inline declarations are parsed against the page's default style.
            styleBlock.parseInto(targetPage.defaultStyle, inlineStyle);
        }
        if (this.parentStyle != null) {
            styleBlock.merge(this.parentStyle);
        }
        // align attribute check
        String alignVal = this.getAttribute("align");
        // halign is read only when align is empty.
        if (StringUtil.isEmpty(alignVal)) {
            alignVal = this.getAttribute("halign");
        }
        if (StringUtil.hasText(alignVal)) {
            // Compared after lowercasing and trimming, so " Center " selects the center code.
            // Other values set nothing.
            alignVal = alignVal.toLowerCase().trim();
            if ("left".equals(alignVal)) {
                styleBlock.set(16, 59, (byte) 16);
            } else if ("right".equals(alignVal)) {
                styleBlock.set(16, 57, (byte) 16);
            } else if ("center".equals(alignVal)) {
                styleBlock.set(16, 8, (byte) 16);
            }
        }
        // width check
        String widthVal = this.getAttribute("width");
        // A missing width comes back as "", whose parse throws and is ignored by the catch.
        if (widthVal != null) {
            try {
                if (widthVal.endsWith("%")) {
                    // Values are stored in thousandths. "50%" gives 50000 with unit 1, and "120px"
                    // or "120" gives 120000 with unit 9. "12.5" fails to parse and sets nothing.
                    styleBlock.set(42, 1000 * Integer.parseInt(widthVal.substring(0, widthVal.length() - 1)), (byte) 1);
                } else {
                    if (widthVal.endsWith("px")) {
                        widthVal = widthVal.substring(0, widthVal.length() - 2);
                    }
                    styleBlock.set(42, 1000 * Integer.parseInt(widthVal), (byte) 9);
                }
            } catch (NumberFormatException E) {
            }
        }
        // height check
        String heightVal = this.getAttribute("height");
        if (StringUtil.hasText(heightVal)) {
            try {
                if (heightVal.endsWith("%")) {
                    styleBlock.set(43, 1000 * Integer.parseInt(heightVal.substring(0, heightVal.length() - 1)), (byte) 1);
                } else {
                    if (heightVal.endsWith("px")) {
                        heightVal = heightVal.substring(0, heightVal.length() - 2);
                    }
                    styleBlock.set(43, 1000 * Integer.parseInt(heightVal), (byte) 9);
                }
            } catch (NumberFormatException E) {
            }
        }
        // bgcolor check
        String bgcolorVal = this.getAttribute("bgcolor");
        if (StringUtil.hasText(bgcolorVal)) {
            // The color is stored as the raw attribute string.
            styleBlock.set(0, bgcolorVal, 0);
        }
        if ("font".equals(tagName)) {
            String colorVal = this.getAttribute("color");
            if (StringUtil.hasText(colorVal)) {
                styleBlock.set(4, colorVal, 0);
            }
            String sizeVal = this.getAttribute("size");
            if (StringUtil.hasText(sizeVal)) {
                int fontSize = StringUtil.toInt(sizeVal);
                // Sizes 1-3, 4-5 and 6-7 map to three fixed codes. For example, size="5" takes the
                // middle code. Any other number leaves the font size unset.
                if (fontSize > 0 && fontSize <= 3) {
                    styleBlock.set(11, 62, (byte) 16);
                } else if (fontSize >= 4 && fontSize <= 5) {
                    styleBlock.set(11, 10, (byte) 16);
                } else if (fontSize >= 6 && fontSize <= 7) {
                    styleBlock.set(11, 63, (byte) 16);
                }
            }
        }
        // The new style and the children's rule vectors become this tag's stack entry.
        this.currentStyle = styleBlock;
        this.childHandedDownRules = handedDown;
        this.childContainerRules = containers;
        if (this.styleStack == null) {
            this.styleStack = new Stack();
        }
        // This entry becomes the parent for the tag's children through loadStackTop.
        this.styleStack.push(new Object[]{this.currentStyle, this.childHandedDownRules, this.childContainerRules});
        // Runs after the push, but the entry holds the same StyleBlock object, so the updated size
        // is seen through the stack.
        this.applyFontSize(this.parentStyle, this.currentStyle);
        String imageUrl;
        // Only when imageMode is non-zero, the style's image URL is resolved against the base
        // URL and then the page URL, and registered in the image cache. Its index is stored in the
        // style, and the fetch is submitted only if the page is not dropped.
        if (RecordStorage.imageMode != 0 && this.currentStyle != null && !this.currentStyle.isEmpty() && StringUtil.hasText(imageUrl = this.currentStyle.getImageUrl())) {
            int imgIdx;
            String resolvedUrl = Url.resolve(this.targetPage.baseUrl, imageUrl);
            String combined = Url.resolve(this.targetPage.url, resolvedUrl);
            imgIdx = this.targetPage.registerImage(StringUtil.normalize(combined), null);
            this.currentStyle.set(51, imgIdx, (byte) 19);
            if (this.pageContext != null && !this.targetPage.isDropped()) {
                // The request carries the base-resolved URL, while the cache key is the normalized
                // URL resolved against the page URL as well.
                this.pageContext.submit(new Object[]{new int[]{1, imgIdx}, resolvedUrl}, this);
            }
        }
        // Suppression starts only from normal processing (nestDepth -1) and only for a non-empty
        // style.
        if (this.currentStyle != null && !this.currentStyle.isEmpty() && this.nestDepth == -1 && this.currentStyle.getInt(5) == 0) {
            this.nestDepth = 0;
        }
    }

    /**
     * Linear search of skipTags; the loop ends through its breaks. For example, with {3, 7}, id 7
     * gives false and id 5 gives true.
     */
    private boolean isTagAllowed(int tagId) {
        boolean allowed = true;
        if (!this.filterActive) {
            allowed = false;
        } else if (this.skipTags == null) {
            allowed = true;
        } else {
            int idx = 0;
            do {
                if (idx >= this.skipTags.length) {
                    allowed = true;
                    break;
                }
                if (this.skipTags[idx] == tagId) {
                    allowed = false;
                    break;
                }
            } while (++idx != 0);
        }
        return allowed;
    }

    /**
     * With an empty stack the context is the root: no parent style, no handed-down rules, and
     * containers [rootRule, defaultRule], in new vectors each time.
     */
    private void loadStackTop() {
        if (this.styleStack == null || this.styleStack.empty()) {
            this.parentStyle = null;
            this.handedDownRules = new Vector();
            Vector rootGroup;
            (rootGroup = new Vector()).addElement(this.rootRule);
            rootGroup.addElement(this.defaultRule);
            this.containerRules = rootGroup;
            return;
        }
        Object[] stacked = (Object[]) this.styleStack.peek();
        this.parentStyle = (StyleBlock) stacked[0];
        this.handedDownRules = (Vector) stacked[1];
        this.containerRules = (Vector) stacked[2];
    }

    /**
     * The base size comes from the page size level, the parent's size is computed against it, and
     * the target's size against the parent's. The result is stored as pixels times 1000. Property
     * 12 is then rescaled: with a 16 px font, 1500 at unit 3 or 150000 at unit 1 both become 24000
     * at unit 9. Other units are left unchanged.
     */
    private void applyFontSize(StyleBlock parentStyle, StyleBlock targetStyle) {
        if (targetStyle == null) {
            return;
        }
        int fontPx = Bootstrap.computeFontSize(targetStyle, Bootstrap.computeFontSize(parentStyle, Bootstrap.baseFontSize(this.targetPage.sizeLevel)));
        targetStyle.set(11, fontPx * 1000, (byte) 9);
        int unit = targetStyle.getUnit(12);
        int value = targetStyle.getInt(12);
        if (unit == 3) {
            targetStyle.set(12, value * fontPx, (byte) 9);
            return;
        }
        if (unit == 1) {
            targetStyle.set(12, value * fontPx / 100, (byte) 9);
        }
    }

    /**
     * For example, with the limit at 999, "5" sets it to 5, a later "7" is ignored, and another
     * "5" is accepted and swaps the page data again. Nothing happens without pending data or for
     * non-numeric input.
     */
    public final void setLimit(String limitStr) {
        // The limit can only fall from its starting 999. With a page context, the page's data
        // and base switch to the pending image and new base, and the previous ones are kept.
        if (this.pendingData != null && StringUtil.isNumeric(limitStr)) {
            int newLimit;
            if ((newLimit = StringUtil.toInt(limitStr)) <= this.limit) {
                this.limit = newLimit;
                if (this.pageContext != null) {
                    this.targetPage.prevBase = this.targetPage.base;
                    this.targetPage.prevData = this.targetPage.data;
                    this.targetPage.data = this.pendingData;
                    this.targetPage.base = this.targetPage.newBase;
                }
            }
        }
    }

    /**
     * T is inferred as RuntimeException at the call site. The cast is erased, so the original
     * throwable, checked or not, is thrown unchanged without being declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
