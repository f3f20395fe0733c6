/*
 * Lays out and paints a tree of page records, where each node holds its own byte record plus
 * children that are either raw records or nested nodes. layoutChildren walks the children in order
 * and sizes leaves through sizeLeaf. It splits text into pieces with StringUtil.breakLine, gathers
 * each line in the shared page.items list and hands it to flushLine, which sets x and y and
 * removes those items again; block children are stacked vertically with collapsed margins.
 * Position and size sit in every record as packed 12/20-bit ints at offsets 1 and 5, attributes
 * start at offset 11, and schema fields follow the attributes. paintNode reads those packed values
 * back, translating to each node's origin and dispatching on the record type, while
 * paintFocusOutline traces the outline of a union of item boxes. cachedMark gates the work: a node
 * is laid out again only after propagateMark or invalidate has lowered it below 32767.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A node of the page layout tree. Children are either raw layout records
 * (byte[]) or nested nodes; {@link #data} holds the node's own record, whose
 * position and size are stored as packed 12/20-bit fields at offsets 1 and 5.
 */
public final class LayoutNode {

    /**
     * Child entries, each a byte[] record or a nested LayoutNode. Allocated
     * with slack; {@link #trimChildren()} shrinks it to {@link #childCount}.
     */
    public Object[] children = null;

    /** Number of live entries in `children`. */
    public short childCount = 0;

    /** Parent node; null for the root. */
    public LayoutNode parent = null;

    /** The node's own layout record. */
    public byte[] data = null;

    /**
     * Layout state: 32767 means the node is laid out; a smaller value marks
     * it as needing layout.
     */
    public short cachedMark = 32767;

    /**
     * Constructs an empty container node with room for 16 children.
     */
    public LayoutNode() {
        // The array starts with 16 empty slots while childCount is 0; every method here reads only
        // the first childCount slots, so the slack is never visited.
        this.children = new Object[16];
    }

    /**
     * Lowers the mark of this node and its ancestors while `mark` is smaller
     * than the stored one. Each ancestor receives the index of the child the
     * walk came from.
     *
     * @param mark the new mark for this node.
     */
    public final void propagateMark(int mark) {
        // Walks upward while the incoming mark is smaller than the stored one, so the walk stops
        // at the first node already marked at least as low. Example: a child at index 3 of its
        // parent, with all marks at 32767, gets propagateMark(5): the child stores 5, the parent
        // stores 3, and the grandparent stores the parent's own index in it.
        LayoutNode n = this;
        while (mark < n.cachedMark) {
            n.cachedMark = (short) mark;
            if (n.parent == null) {
                return;
            }
            LayoutNode p = n.parent;
            // If the node is missing from its parent's list, indexOfChild gives -1, which is still
            // below 32767 and is stored as the parent's mark.
            mark = p.indexOfChild(n);
            n = p;
        }
    }

    /**
     * Marks this node and all nested nodes as needing layout.
     *
     * @param key passed on to the nested nodes.
     */
    public final void invalidate(Object key) {
        // Only positive marks are lowered to 0; a negative mark such as -32768, which
        // layoutChildren reads as a request to place no children, is kept on this node.
        if (this.cachedMark > 0) {
            this.cachedMark = 0;
        }
        for (int i = 0; i < this.childCount; i++) {
            // Nested nodes are set to 0 unconditionally before recursing, so unlike this node
            // their negative marks are overwritten; raw byte[] children carry no mark and are
            // passed over.
            if (this.children[i] instanceof LayoutNode) {
                ((LayoutNode) this.children[i]).cachedMark = 0;
                ((LayoutNode) this.children[i]).invalidate(key);
            }
        }
    }

    /**
     * Searches the children backwards for the given object (by identity).
     *
     * @param child the object to look for.
     * @return the index of the child, or -1 if not found.
     */
    public final int indexOfChild(Object child) {
        // Scans from the last live entry down, comparing references, so with duplicates the
        // highest index wins and slots beyond childCount are never looked at.
        int i = this.childCount - 1;
        while (i >= 0) {
            if (this.children[i] == child) {
                return i;
            }
            i--;
        }
        return -1;
    }

    /**
     * Shrinks the `children` array to exactly childCount slots.
     *
     * @return the number of slots removed (capacity - childCount).
     */
    public final int trimChildren() {
        // Capacity is read before the copy so the return counts the dropped slots; when the array
        // is already exact no copy is made and 0 is returned. Example: capacity 16 with 5 children
        // leaves a 5-slot array and returns 11.
        int capacity = this.children.length;
        if (this.children.length != this.childCount) {
            Object[] tight = new Object[this.childCount];
            System.arraycopy(this.children, 0, tight, 0, this.childCount);
            this.children = null;
            this.children = tight;
        }
        return capacity - this.childCount;
    }

    /**
     * Lays out the children of this node into lines and blocks and stores the
     * resulting width and height in the node's record.
     */
    public final void layoutChildren(int viewWidth, int flags, Page page) {
        // A mark of 32767 means nothing below this node changed since its last layout, so the
        // stored size is kept and nothing is added to page.items.
        if (this.cachedMark == 32767) {
            return;
        }
        // The old mark is saved before the reset; -32768 is the one value that changes the work
        // below. Resetting to 32767 first means a propagateMark made during this pass by the image
        // check near the end of the loop leaves the node marked for another pass.
        short previousMark = this.cachedMark;
        this.cachedMark = 32767;
        // -1 for an unstyled record, which makes every resolveStyle call below return 0 and every
        // margin and inset helper give 0.
        int style = styleOf(this.data);
        int styledWidth = 0;
        // Horizontal margins and insets are resolved against the width the parent offers; insets
        // are padding plus a border width, as leftOffset and rightOffset compute them.
        int marginH = marginLeft(this.data, page, viewWidth) + marginRight(this.data, page, viewWidth);
        int insetH = leftOffset(this.data, page, viewWidth) + rightOffset(this.data, page, viewWidth);
        // Attribute 42 is consulted only while flag bit 1 is clear; with it set the node falls
        // through to the content or full-width branches.
        if (style != -1 && !StringUtil.hasBit(flags, 1)) {
            styledWidth = resolveStyle(42, style, page, viewWidth);
        }
        // Kind comes from style attribute 5 and defaults to 38 for a node, the value the parent's
        // loop treats as a block.
        int display = resolveKind(this, page);
        int width;
        // Inline-like containers shrink to the width of their content.
        if (!StringUtil.hasBit(flags, 1) && display == 50 || display == 41 || display == 37) {
            // As the condition is grouped, kinds 41 and 37 always take this branch and kind 50
            // only while flag bit 1 is clear. The first element of measureChildren is the widest
            // line the content would make.
            width = measureChildren(this, page, viewWidth, true, false)[0];
            flags |= 2;
        } else if (styledWidth > 0) {
            width = styledWidth + insetH;
        } else {
            // With no content or style width the node fills what the parent offers, less its own
            // margins.
            width = viewWidth - marginH;
        }
        // Clamped to the range 0 to viewWidth - marginH. Example: viewWidth 240, margins 10 + 10,
        // styled width 300 and insets 4 give width 304 and boxWidth 220.
        int boxWidth = Math.max(0, Math.min(viewWidth - marginH, width));
        // Read after the shrink-to-content branch may have set bit 2, so the leaf check in this
        // loop and every nested layoutChildren call see it.
        int childFlags = flags;
        // The width is stored now, keeping the old height, because flushLine reads the width back
        // from this.data whenever it raises the stored height.
        writePacked(this.data, 5, boxWidth, readLow20(this.data, 5));
        // Starting at 32767 skips the child loop altogether, since childCount is a short; the node
        // then gets only the final flush and a height made of its padding and border.
        int index = previousMark == -32768 ? 32767 : 0;
        int lineHeight = 0;
        if (style != -1) {
            lineHeight = resolveStyle(12, style, page, 0);
        }
        if (lineHeight <= 0) {
            // Without a positive attribute 12 the line height is the font height times 1.2,
            // rounded up: a 14 px font gives (168 + 9) / 10 = 17.
            lineHeight = (StringUtil.fontHeight(resolveFont(page, style)) * 12 + 9) / 10;
        }
        int charPos = -1;
        // The first line starts below the top padding (attribute 38) plus the top border width
        // (attribute 30) when the top border style (attribute 34) is nonzero, matching what
        // paintBorder draws on that side.
        int cursorY = style != -1
                ? resolveStyle(38, style, page, 0) + (page.styles.get(style, 34) == 0 ? 0 : resolveStyle(30, style, page, 0))
                : 0;
        // left and right are this node's own insets; lineX stays at left for every line, and
        // innerWidth is the space the children are laid out in.
        int left = leftOffset(this.data, page, viewWidth);
        int right = rightOffset(this.data, page, viewWidth);
        int lineX = left;
        int innerWidth = boxWidth - left - right;
        // text, charPos and font carry one text record across several passes: while text is not
        // null the loop is in the middle of that record and index is not advanced.
        char[] text = null;
        int font = 0;
        // Items already in page.items belong to an enclosing line; every flushLine call made here
        // handles only the entries from firstItem on.
        int firstItem = page.items.size();
        // remaining is the width still free on the current line; each flush resets it to
        // innerWidth.
        int remaining = innerWidth;
        while (index < this.childCount) {
            // Page.itemAt gives the record for both kinds of child; non-renderable records are
            // skipped without touching the current line.
            byte[] record = Page.itemAt(this, index);
            if (!Page.isRenderable(record[0])) {
                index++;
                continue;
            }
            int childStyle = styleOf(record);
            // Kind 38 stacks as a block, while 37, 41 and 50 flow inline; raw records without a
            // kind count as 37.
            int kind = resolveKind(this.children[index], page);
            // Inline kinds give up their own horizontal margins from the space left on the line.
            if (kind == 37 || kind == 41 || kind == 50) {
                // This runs on every pass, including each continuation pass of a split text run,
                // so each line the run reaches starts with the record's margins already taken
                // away.
                remaining = remaining - marginLeft(record, page, innerWidth) - marginRight(record, page, innerWidth);
            }
            // Bit 2 is set when this node or an ancestor took its width from measureChildren,
            // which already ran sizeLeaf on every leaf below it. Skipping the call here keeps
            // leaves from being sized twice.
            if (this.children[index] instanceof byte[] && !StringUtil.hasBit(childFlags, 2)) {
                sizeLeaf(record, innerWidth, page);
            }
            // Type 0 is text and type 2 a forced line break; every other type is placed as a
            // single box.
            switch (record[0]) {
                case 0: {
                    // Only the first pass over a text record loads its chars and font; later
                    // passes continue from charPos.
                    if (text == null) {
                        text = resolveCharArray(record, page);
                        charPos = 0;
                        font = resolveFont(page, childStyle);
                    }
                    int insetLeft = leftOffset(record, page, innerWidth);
                    int insetRight = rightOffset(record, page, innerWidth);
                    // If the line, minus the record's insets, cannot hold even the first
                    // character, the line is widened to the full offered width less this node's
                    // insets, which can exceed boxWidth.
                    if (innerWidth - insetLeft - insetRight < StringUtil.widthOfChar(font, text[0])) {
                        remaining = innerWidth = viewWidth - left - right;
                    }
                    // When no more than the insets are left, the current line is flushed first so
                    // the text starts on a fresh one.
                    if (remaining <= insetLeft + insetRight) {
                        cursorY = flushLine(page, cursorY, lineX, innerWidth, lineHeight, remaining, firstItem);
                        remaining = innerWidth;
                    }
                    // breakState[2] goes in as the line width. After breakLine the same slot is
                    // read as the width of the piece it found.
                    page.breakState[2] = innerWidth;
                    int end;
                    // breakLine returns the end offset of the piece that fits in remaining; a
                    // value above charPos means at least one character was placed.
                    if ((end = StringUtil.breakLine(text, charPos, remaining, font, page.breakState)) > charPos) {
                        charPos = end;
                        // The compound assignment also adds the insets to breakState[2], so later
                        // subtractions from remaining use the inset-inclusive width.
                        int pieceWidth = page.breakState[2] += insetLeft + insetRight;
                        // Every piece is one font height tall; the line height is applied later by
                        // flushLine.
                        int pieceHeight = StringUtil.fontHeight(font);
                        // A piece of a text run: end offset at 9, position and size as usual.
                        byte[] piece = new byte[11];
                        // A piece is 11 bytes, one short of what styleOf needs, so it never
                        // has a style of its own. Wherever style or margins matter, the items
                        // list pairs it with its owning record.
                        piece[0] = 120;
                        // Offset 9 keeps the end of this piece in the chars array; paintNode reads
                        // it back to draw each row from the previous row's end to this one.
                        Page.writeShort(piece, 9, (short) charPos);
                        // Both position fields are filled with all ones until flushLine writes the
                        // real x and y.
                        writePacked(piece, 1, 4095, 1048575);
                        writePacked(piece, 5, pieceWidth, pieceHeight);
                        // rowBuf collects the pieces of the current run until the run ends, and is
                        // emptied when it ends or is dropped.
                        page.rowBuf.addElement(piece);
                        // More text is left, so this piece ends the line: it is queued as a pair
                        // with its record, the line is flushed with the space the piece leaves,
                        // and continue keeps index on the same record.
                        if (charPos < text.length) {
                            page.items.addElement(new byte[][]{record, (byte[]) page.rowBuf.lastElement()});
                            cursorY = flushLine(page, cursorY, lineX, innerWidth, lineHeight, remaining - page.breakState[2], firstItem);
                            remaining = innerWidth;
                            continue;
                        }
                        // The run is complete: store its pieces with the record.
                        int blockIndex = readField(record, Page.SCHEMA_ID, 1);
                        int pieceCount;
                        // A run that fits in one piece needs no rows: its size, and its position
                        // unless the record is fixed, is copied into the record itself and any
                        // earlier rows slot is cleared, so paintNode draws it as one box.
                        if ((pieceCount = page.rowBuf.size()) == 1) {
                            byte[] only;
                            if (!Page.isFixed(only = (byte[]) page.rowBuf.elementAt(0))) {
                                System.arraycopy(only, 1, record, 1, 4);
                            }
                            System.arraycopy(only, 5, record, 5, 4);
                            if (blockIndex != -1) {
                                page.blocks.setElementAt(null, blockIndex);
                            }
                        } else {
                            // Several pieces are stored as a row array in page.blocks; a new slot
                            // is appended and its index written into the record, or the existing
                            // slot is replaced.
                            byte[][] rows = new byte[page.rowBuf.size()][];
                            for (int n = 0; n < pieceCount; n++) {
                                rows[n] = (byte[]) page.rowBuf.elementAt(n);
                            }
                            if (blockIndex == -1) {
                                writeValue(record, Page.SCHEMA_ID, 1, page.blocks.size());
                                page.blocks.addElement(rows);
                            } else {
                                page.blocks.setElementAt(null, blockIndex);
                                page.blocks.setElementAt(rows, blockIndex);
                            }
                        }
                        // Only the last piece enters this line, because the earlier pieces were
                        // placed by the flushes above; a single-piece run enters as the record
                        // itself.
                        if (pieceCount > 1) {
                            page.items.addElement(new byte[][]{record, (byte[]) page.rowBuf.lastElement()});
                        } else {
                            page.items.addElement(record);
                        }
                        // Clearing text ends the run so the next pass loads the next record, and
                        // remaining drops by the last piece's inset-inclusive width.
                        text = null;
                        index++;
                        page.rowBuf.removeAllElements();
                        remaining -= page.breakState[2];
                        continue;
                    }
                    // -1 from breakLine drops the rest of the record: the pieces gathered so far
                    // are discarded and no rows are stored for it.
                    if (end == -1) {
                        text = null;
                        page.rowBuf.removeAllElements();
                        index++;
                        continue;
                    }
                    // No character fit on this line; with remaining at 0 the next pass can flush
                    // the line and retry from charPos on a fresh one.
                    remaining = 0;
                    continue;
                }
                case 2:
                    // A break record ends the current line even when it holds nothing; flushLine
                    // then returns cursorY unchanged.
                    cursorY = flushLine(page, cursorY, lineX, innerWidth, lineHeight, remaining, firstItem);
                    remaining = innerWidth;
                    index++;
                    continue;
                default: {
                    // Type 25 records whose SCHEMA_FLAGS field 1 is 1 are left out of layout;
                    // measureChildren skips them as nested nodes, and paintNode skips them when
                    // drawn as nodes.
                    if (record[0] == 25 && readField(record, Page.SCHEMA_FLAGS, 1) == 1) {
                        index++;
                        continue;
                    }
                    // Nested nodes are laid out first, with innerWidth, so their packed width and
                    // height are known before they are placed here.
                    if (this.children[index] instanceof LayoutNode) {
                        // A block child starts on its own line, so any inline items already
                        // gathered are flushed before it.
                        if (kind == 38) {
                            cursorY = flushLine(page, cursorY, lineX, innerWidth, lineHeight, remaining, firstItem);
                            remaining = innerWidth;
                        }
                        ((LayoutNode) this.children[index]).layoutChildren(innerWidth, childFlags, page);
                    }
                    if (kind == 38) {
                        // The top margin is added only at the start or after a leaf; between two
                        // nested nodes the gap is taken once, as the larger of the bottom margin
                        // and the next top margin. Example: bottom 10 and next top 6 give a 10 px
                        // gap, not 16.
                        if (index == 0 || !(this.children[index - 1] instanceof LayoutNode)) {
                            cursorY += marginTop(record, page);
                        }
                        int offsetX = -1;
                        if (childStyle != -1) {
                            int unit = page.styles.kind(childStyle, 25);
                            int value = page.styles.get(childStyle, 25);
                            // Unit 16 with value 1 on attribute 25 centres the block: innerWidth
                            // 200 and width 120 give (200 - 120) >> 1 = 40. Any other value is
                            // resolved as a left offset.
                            if (unit == 16 && value == 1) {
                                // centred block
                                offsetX = innerWidth - readHigh12(record, 5) >> 1;
                            } else {
                                offsetX = resolveStyle(25, childStyle, page, innerWidth);
                            }
                        }
                        // offsetX stays -1 for an unstyled child, which is then placed at lineX.
                        writePacked(record, 1, offsetX == -1 ? lineX : lineX + offsetX, cursorY);
                        // below is the bottom of the child's box; cursorY moves past it plus the
                        // gap.
                        int below = cursorY + readLow20(record, 5);
                        int gap = marginBottom(record, page);
                        if (index + 1 < this.childCount && this.children[index + 1] instanceof LayoutNode) {
                            gap = Math.max(gap, marginTop(((LayoutNode) this.children[index + 1]).data, page));
                        }
                        cursorY = below + gap;
                    } else {
                        int itemWidth;
                        // An inline box wider than the space left starts a new line; one wider
                        // than innerWidth still goes on that new line alone.
                        if ((itemWidth = readHigh12(record, 5)) > remaining) {
                            cursorY = flushLine(page, cursorY, lineX, innerWidth, lineHeight, remaining, firstItem);
                            remaining = innerWidth;
                        }
                        // Added after any flush, so it becomes the first item of the new line.
                        page.items.addElement(record);
                        if (itemWidth > 0) {
                            remaining -= itemWidth;
                        }
                    }
                    index++;
                    int imgFlags;
                    // After index is advanced, an image child with flag bits 1 and 2 clear, while
                    // image mode is on and page flag 32 is set, lowers this node's mark to the new
                    // index. The mark was reset to 32767 at the start, so this leaves the node and
                    // its ancestors marked for another layoutChildren pass.
                    if (Page.isImage(record[0]) && RecordStorage.imageMode != 0
                            && !StringUtil.hasBit(imgFlags = Page.flagsOf(record), 1)
                            && !StringUtil.hasBit(imgFlags, 2) && StringUtil.hasBit(page.flags, 32)) {
                        propagateMark(index);
                    }
                    continue;
                }
            }
        }
        // The last line is flushed with whatever is pending; bottom is the top the next line would
        // have.
        int bottom = flushLine(page, cursorY, lineX, innerWidth, lineHeight, remaining, firstItem);
        // Height adds the bottom padding (attribute 40) and, when the bottom border style
        // (attribute 36) is nonzero, the bottom border width (attribute 32).
        int height = bottom + (style != -1
                ? resolveStyle(40, style, page, 0) + (page.styles.get(style, 36) == 0 ? 0 : resolveStyle(32, style, page, 0))
                : 0);
        if (style != -1) {
            // A style height (attribute 43) is only a minimum; taller content still grows the
            // node.
            height = Math.max(height, page.styles.pixelLength(style, 43, 0));
        }
        // Overwrites any height flushLine stored in this.data while the lines were placed.
        writePacked(this.data, 5, boxWidth, height);
    }

    /**
     * Applies styled or intrinsic sizes to a leaf record before it is placed.
     */
    private static void sizeLeaf(byte[] record, int maxWidth, Page page) {
        // Inline types and break records keep their size. For the rest useStyleSize starts as the
        // record's fixed flag, and the computed size is written back only when it ends up true.
        if (!Page.isInlineType(record[0]) && record[0] != 2) {
            boolean useStyleSize = Page.isFixed(record);
            // The current packed size is the fallback for any dimension the code below does not
            // set.
            int styledW = readHigh12(record, 5);
            int styledH = readLow20(record, 5);
            int style = styleOf(record);
            // Attribute 42 resolves against maxWidth and attribute 43 against 0; a zero from
            // either sends an image down the intrinsic-size path.
            int explicitW = resolveStyle(42, style, page, maxWidth);
            int explicitH = resolveStyle(43, style, page, 0);
            if (Page.isImage(record[0]) && (explicitW == 0 || explicitH == 0)) {
                try {
                    // The image id is field 0 of SCHEMA_SRC for type 3 and of SCHEMA_HREF for
                    // other image types; field 1 of the same schema holds the alt text.
                    int imgId = readField(record, record[0] == 3 ? Page.SCHEMA_SRC : Page.SCHEMA_HREF, 0);
                    int imgFlags;
                    // Flag bit 1 or 2 skips intrinsic sizing, leaving the stored size as it is.
                    if (!StringUtil.hasBit(imgFlags = Page.flagsOf(record), 1)
                            && !StringUtil.hasBit(imgFlags, 2)) {
                        int[] imgSize = null;
                        byte[] payload;
                        // Decoded image data gives the real size and marks the record fixed, so
                        // useStyleSize forces the write below.
                        if ((payload = (byte[]) page.imageData.elementAt(imgId)) != null) {
                            imgSize = StringUtil.decodeSize(payload);
                            useStyleSize = true;
                            Page.markFixed(record);
                        } else if (Page.isFixed(record)) {
                            imgSize = new int[2];
                            String altText;
                            if (StringUtil.isEmpty(altText = StringUtil.readString(record,
                                    readField(record, record[0] == 3 ? Page.SCHEMA_SRC : Page.SCHEMA_HREF, 1)))) {
                                imgSize[0] = 18;
                                imgSize[1] = 14;
                            } else {
                                byte labelFont = StringUtil.fontId(Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                imgSize[0] = Math.min(StringUtil.textWidth(labelFont, altText) + 18, page.viewWidth / 2);
                                imgSize[1] = Math.max(14, StringUtil.fontHeight(labelFont));
                            }
                        }
                        // Non-positive sizes from decodeSize are ignored and the old size stays;
                        // an exception anywhere in the lookup is swallowed the same way.
                        if (imgSize != null && imgSize[0] > 0 && imgSize[1] > 0) {
                            styledW = imgSize[0];
                            styledH = imgSize[1];
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                // A style whose attribute 42 has kind 1 also turns on the styled-size write.
                if (style != -1 && page.styles.kind(style, 42) == 1) {
                    useStyleSize = true;
                }
                // Padding uses attributes 41 and 39 and margins 25 and 23, the same attributes
                // leftOffset, rightOffset, marginLeft and marginRight read.
                int paddingH = resolveStyle(41, style, page, maxWidth) + resolveStyle(39, style, page, maxWidth);
                int marginH = resolveStyle(25, style, page, maxWidth) + resolveStyle(23, style, page, maxWidth);
                if (useStyleSize) {
                    // The styled width includes horizontal padding and is then capped to the space
                    // left after margins. Example: explicit 200, padding 10, maxWidth 180 and
                    // margins 20 give 160.
                    if (explicitW > 0) {
                        styledW = explicitW + paddingH;
                    }
                    styledW = Math.min(styledW, maxWidth - marginH);
                    // The styled height adds vertical padding, attributes 38 and 40.
                    if (explicitH > 0) {
                        styledH = explicitH + resolveStyle(38, style, page, maxWidth) + resolveStyle(40, style, page, maxWidth);
                    }
                }
                // Type 13 with a style and a negative attribute 51 grows to at least its label
                // width plus 10 and its font height plus 6; the result still reaches the record
                // only through the useStyleSize write below.
                if (record[0] == 13) {
                    String label = TextStore.textOf(page.text, record);
                    if (style != -1) {
                        int formFont = resolveFont(page, style);
                        if (page.styles.get(style, 51) < 0) {
                            styledW = Math.max(styledW, StringUtil.textWidth(formFont, label) + 10);
                            styledH = Math.max(styledH, StringUtil.fontHeight(formFont) + 6);
                        }
                    }
                }
                // An image with a positive size from style or record is marked fixed, which later
                // passes read through Page.isFixed.
                if (Page.isImage(record[0]) && styledW > 0 && styledH > 0) {
                    Page.markFixed(record);
                }
            }
            if (useStyleSize) {
                writePacked(record, 5, styledW, styledH);
            }
        }
    }

    /**
     * Places the items collected since `firstItem` as one line: applies the
     * horizontal alignment, sets each item's x, then aligns the items
     * vertically, sets their y and removes them from the page's item list.
     *
     * @param page       the owning Page.
     * @param yCursor    top of the line.
     * @param lineX      starting x position of the line.
     * @param lineWidth  available line width.
     * @param lineHeight the minimal line height.
     * @param remaining  width left unused in this line.
     * @param firstItem  index of the first item of this line.
     * @return the top of the next line.
     */
    private int flushLine(Page page, int yCursor, int lineX, int lineWidth, int lineHeight, int remaining, int firstItem) {
        int count;
        // There is nothing to place when no items were added since firstItem; yCursor is then
        // returned unchanged.
        if ((count = page.items.size()) != 0 && firstItem < count) {
            // Without a node style the alignment is 59, which shifts nothing.
            int align = 59;
            int style;
            if ((style = styleOf(this.data)) != -1) {
                align = page.styles.get(style, 16);
            }
            // Alignment uses only leftover space strictly between 0 and the line width: 57 moves
            // the line by all of it, 8 by half. Example: lineWidth 200, remaining 50 and alignment
            // 8 give lineX + 25.
            if (remaining > 0 && remaining < lineWidth) {
                if (align == 57) {
                    lineX += remaining;
                } else if (align == 8) {
                    lineX += remaining >> 1;
                }
            }
            int valign = 111;
            // offsets holds one vertical offset per item of this line, in item order; a -1 written
            // in this pass means the item keeps offset 0 in the next pass.
            int[] offsets = new int[count - firstItem];
            int slot = 0;
            byte[] tallest = null;
            byte[] owner = null;
            int fontHeight = 0;
            int tallestHeight = 0;
            // First pass: finds the line height and the tallest text item, and assigns every item
            // its x.
            for (int n = firstItem; n < count; n++) {
                byte[] item;
                // Pairs come from split text runs as [owning record, piece]. The owner supplies
                // style and horizontal margins, and the piece is the one positioned.
                if (page.items.elementAt(n) instanceof byte[][]) {
                    byte[][] pair = (byte[][]) page.items.elementAt(n);
                    owner = pair[0];
                    item = pair[1];
                } else {
                    owner = null;
                    item = (byte[]) page.items.elementAt(n);
                }
                int itemStyle = styleOf(owner == null ? item : owner);
                fontHeight = Math.max(fontHeight, StringUtil.fontHeight(resolveFont(page, itemStyle)));
                int itemLineHeight = resolveStyle(12, itemStyle, page, 0);
                if (item[0] != 0 && item[0] != 120) {
                    // When the line holds one entry of type 12 or at most 5 px high, the line
                    // takes exactly that height and the font height is dropped.
                    if (count - firstItem == 1 && (item[0] == 12 || readLow20(item, 5) <= 5)) {
                        lineHeight = readLow20(item, 5);
                        fontHeight = 0;
                    } else if (itemLineHeight > lineHeight) {
                        lineHeight = itemLineHeight;
                    }
                } else {
                    // Text and pieces with valign 111 compete for tallest by their styled line
                    // height (attribute 12); items equal to the tallest, or with none, are pinned
                    // to offset 0.
                    valign = 111;
                    if (itemStyle != -1) {
                        valign = page.styles.get(itemStyle, 60);
                    }
                    if (valign == 111) {
                        if (itemLineHeight > lineHeight) {
                            tallest = item;
                            lineHeight = itemLineHeight;
                            tallestHeight = itemLineHeight;
                        } else if (tallest == null) {
                            tallest = item;
                            tallestHeight = itemLineHeight;
                        } else if (itemLineHeight <= 0 || itemLineHeight == tallestHeight) {
                            offsets[slot] = -1;
                        }
                    }
                }
                // x is assigned in line order here, including each item's left and right margins;
                // y is set in the last pass.
                int itemX = lineX + marginLeft(owner == null ? item : owner, page, lineWidth);
                // Only the x half is rewritten here; y keeps its old value until the last pass.
                // Example: lineX 4, margins 1 and 1 and width 30 give x 5 and a next lineX of 36.
                writePacked(item, 1, itemX, readLow20(item, 1));
                lineX = itemX + readHigh12(item, 5) + marginRight(owner == null ? item : owner, page, lineWidth);
                slot++;
            }
            int top = 0;
            int extra = 0;
            // When a tallest text item exists, its own box height replaces the largest font height
            // for the leading.
            if (tallest != null) {
                fontHeight = readLow20(tallest, 5);
            }
            if (lineHeight < fontHeight) {
                lineHeight = fontHeight;
            }
            // Leading splits evenly with the odd pixel on top: lineHeight 17 and fontHeight 14
            // give halfLeading 2 and baseline 16.
            int halfLeading = (lineHeight - fontHeight + 1) / 2;
            int baseline = halfLeading + fontHeight;
            int slotIndex = 0;
            byte[] owner2 = null;
            // Second pass: offsets from the line top for valign 111, 114 and 116, with top
            // tracking how far any item rises above the line (a negative value) and extra how far
            // any hangs below it.
            for (int n = firstItem; n < count; n++) {
                byte[] item;
                if (page.items.elementAt(n) instanceof byte[][]) {
                    byte[][] pair = (byte[][]) page.items.elementAt(n);
                    owner2 = pair[0];
                    item = pair[1];
                } else {
                    owner2 = null;
                    item = (byte[]) page.items.elementAt(n);
                }
                int itemStyle = styleOf(owner2 == null ? item : owner2);
                int itemHeight = readLow20(item, 5);
                // Boxes count their vertical margins; text uses its styled line height when
                // attribute 12 gives one.
                if (item[0] != 0 && item[0] != 120) {
                    itemHeight = itemHeight + marginTop(item, page) + marginBottom(item, page);
                } else {
                    int styledLineHeight;
                    if ((styledLineHeight = resolveStyle(12, itemStyle, page, 0)) != 0) {
                        itemHeight = styledLineHeight;
                    }
                }
                if (itemStyle != -1) {
                    valign = page.styles.get(itemStyle, 60);
                }
                if (item != tallest && offsets[slotIndex] != -1) {
                    switch (valign) {
                        case 111:
                            // 111 puts the item's bottom on the baseline: height 20 on baseline 16
                            // gives -4, which lowers top to -4.
                            offsets[slotIndex] = baseline - itemHeight;
                            if (offsets[slotIndex] < top) {
                                top = offsets[slotIndex];
                            }
                            break;
                        case 114:
                            // 114 aligns the item at the half-leading and grows extra by any
                            // overflow below the line.
                            offsets[slotIndex] = halfLeading;
                            if (itemHeight + halfLeading > extra + lineHeight) {
                                extra = itemHeight + halfLeading - lineHeight;
                            }
                            break;
                        case 116:
                            // 116 puts the item's bottom halfLeading above the line bottom; a
                            // negative result lowers top.
                            offsets[slotIndex] = -(itemHeight + halfLeading - lineHeight);
                            if (offsets[slotIndex] < top) {
                                top = offsets[slotIndex];
                            }
                            break;
                        default:
                            break;
                    }
                    // span is the line's full height so far, from the highest item to the lowest.
                    int span = -top + lineHeight + extra;
                    switch (valign) {
                        case 58:
                            // A 58 item taller than span pushes top further up by itemHeight -
                            // lineHeight - extra.
                            if (itemHeight > span) {
                                top += lineHeight + extra - itemHeight;
                            }
                            break;
                        case 115:
                            // 115 centres the item at (lineHeight - itemHeight) / 2, widening top
                            // and extra when the item is taller than the line.
                            if (lineHeight - itemHeight < top << 1) {
                                top = (lineHeight - itemHeight + 1) / 2;
                            }
                            if (itemHeight - lineHeight > extra << 1) {
                                extra = itemHeight - lineHeight + top;
                            }
                            offsets[slotIndex] = (lineHeight - itemHeight) / 2;
                            break;
                        default:
                            break;
                    }
                    slotIndex++;
                } else {
                    // The tallest item and pinned items keep offset 0.
                    offsets[slotIndex++] = 0;
                }
            }
            int slot3 = 0;
            byte[] owner3 = null;
            // Third pass: 56 snaps to the current top and grows extra, 58 sits at the line bottom
            // plus extra, then every item is shifted by its top margin, or, for text, centred in
            // its styled line height.
            for (int n = firstItem; n < count; n++) {
                byte[] item;
                if (page.items.elementAt(n) instanceof byte[][]) {
                    byte[][] pair = (byte[][]) page.items.elementAt(n);
                    owner3 = pair[0];
                    item = pair[1];
                } else {
                    owner3 = null;
                    item = (byte[]) page.items.elementAt(n);
                }
                int itemStyle = styleOf(owner3 == null ? item : owner3);
                int itemHeight = readLow20(item, 5);
                int shift;
                int boxHeight;
                if (item[0] != 0 && item[0] != 120) {
                    shift = marginTop(item, page);
                    boxHeight = itemHeight + shift + marginBottom(item, page);
                } else {
                    int styledLineHeight;
                    if ((styledLineHeight = resolveStyle(12, itemStyle, page, 0)) <= 0) {
                        styledLineHeight = lineHeight;
                    }
                    // Example: a styled line height of 20 and an item height of 14 shift the text
                    // down 3.
                    shift = styledLineHeight - itemHeight >> 1;
                    boxHeight = styledLineHeight;
                }
                if (itemStyle != -1) {
                    valign = page.styles.get(itemStyle, 60);
                }
                switch (valign) {
                    case 56:
                        offsets[slot3] = top;
                        if (boxHeight > -top + lineHeight + extra) {
                            extra = boxHeight + top - lineHeight;
                        }
                        break;
                    case 58:
                        offsets[slot3] = lineHeight + extra - boxHeight;
                        break;
                    default:
                        break;
                }
                offsets[slot3++] += shift;
            }
            int slot4 = 0;
            // Last pass writes y: subtracting top moves the whole line down by how far its highest
            // item rose, and max clamps any item above the line top. Example: offsets -3 and 2
            // with top -3 give yCursor and yCursor + 5.
            for (int n = firstItem; n < count; n++) {
                byte[] item;
                if (page.items.elementAt(n) instanceof byte[][]) {
                    item = ((byte[][]) page.items.elementAt(n))[1];
                } else {
                    item = (byte[]) page.items.elementAt(n);
                }
                writePacked(item, 1, readHigh12(item, 1), yCursor + Math.max(0, offsets[slot4] - top));
                slot4++;
            }
            // Removed from the end back to firstItem, so each removeElementAt takes the current
            // last element; entries before firstItem stay for the enclosing line.
            for (int n = count - 1; n >= firstItem; n--) {
                page.items.removeElementAt(n);
            }
            // The node's stored height is raised to at least this line's top, keeping the width
            // field; layoutChildren later overwrites it with the final height.
            if (readLow20(this.data, 5) < yCursor) {
                writePacked(this.data, 5, readHigh12(this.data, 5), yCursor);
            }
            // The next line starts at yCursor + lineHeight + extra - top; with lineHeight 17,
            // extra 0 and top -3 that is 20 below yCursor.
            return yCursor + extra + lineHeight - top;
        }
        return yCursor;
    }

    /** Stores position and size of a record. */
    public static void setPairs(byte[] record, int x, int y, int width, int height) {
        writePacked(record, 1, x, y);
        writePacked(record, 5, width, height);
    }

    /** Writes a 12-bit and a 20-bit value packed into one int. */
    public static void writePacked(byte[] record, int offset, int high, int low) {
        // high is shifted into bits 20 to 31 and low is cut to 20 bits, so x and width wrap above
        // 4095 and y and height above 1048575. Example: high 100 and low 250 give 104857850; a low
        // of -1 is stored as 1048575.
        Page.writeInt(record, offset, high << 20 | low & 0xFFFFF);
    }

    /** Reads the upper 12 bits of a packed int. */
    public static int readHigh12(byte[] record, int offset) {
        // The mask removes the sign extension of >>, so the result is always 0 to 4095.
        return Page.readInt(record, offset) >> 20 & 0xfff;
    }

    /** Reads the lower 20 bits of a packed int. */
    public static int readLow20(byte[] record, int offset) {
        // The result is always 0 to 1048575.
        return Page.readInt(record, offset) & 0xfffff;
    }

    private static int readX(byte[] record) {
        return readHigh12(record, 1);
    }

    /**
     * The same field as readX; paintNode uses this name for row pieces and the images of types 4
     * and 5.
     */
    private static int readLeft(byte[] record) {
        return readHigh12(record, 1);
    }

    private static int readY(byte[] record) {
        return readLow20(record, 1);
    }

    private static int readTop(byte[] record) {
        return readLow20(record, 1);
    }

    private static int readWidth(byte[] record) {
        return readHigh12(record, 5);
    }

    private static int readSpanWidth(byte[] record) {
        return readHigh12(record, 5);
    }

    private static int readHeight(byte[] record) {
        return readLow20(record, 5);
    }

    private static int readSpanHeight(byte[] record) {
        return readLow20(record, 5);
    }

    /**
     * Attribute 25 resolved against base; an unstyled record has no margin.
     */
    private static int marginLeft(byte[] data, Page page, int base) {
        int style;
        if ((style = styleOf(data)) != -1) {
            int value = resolveStyle(25, style, page, base);
            // A text record with no left margin and no left offset on this side gets 1 px, never 0.
            if (data[0] == 0 && value == 0 && leftOffset(data, page, base) == 0) {
                return 1;
            }
            return value;
        }
        return 0;
    }

    /**
     * Attribute 23, with the same 1 px floor for text records as marginLeft.
     */
    private static int marginRight(byte[] data, Page page, int base) {
        int style;
        if ((style = styleOf(data)) != -1) {
            int value = resolveStyle(23, style, page, base);
            if (data[0] == 0 && value == 0 && rightOffset(data, page, base) == 0) {
                return 1;
            }
            return value;
        }
        return 0;
    }

    /**
     * Attribute 22, resolved with base 0; unstyled records give 0.
     */
    private static int marginTop(byte[] data, Page page) {
        int style;
        if ((style = styleOf(data)) != -1) {
            return resolveStyle(22, style, page, 0);
        }
        return 0;
    }

    /**
     * Attribute 24, resolved with base 0; unstyled records give 0.
     */
    private static int marginBottom(byte[] data, Page page) {
        int style;
        if ((style = styleOf(data)) != -1) {
            return resolveStyle(24, style, page, 0);
        }
        return 0;
    }

    /**
     * Left padding (attribute 41) plus the left border width (attribute 33), the latter only when
     * the left border style (attribute 37) is nonzero; paintBorder draws that many 1 px lines on
     * the left side.
     */
    private static int leftOffset(byte[] data, Page page, int base) {
        int style;
        if ((style = styleOf(data)) != -1) {
            return resolveStyle(41, style, page, base) + (page.styles.get(style, 37) == 0 ? 0 : resolveStyle(33, style, page, base));
        }
        return 0;
    }

    /**
     * Right padding (attribute 39) plus the right border width (attribute 31) when the right
     * border style (attribute 35) is nonzero.
     */
    private static int rightOffset(byte[] data, Page page, int base) {
        int style;
        if ((style = styleOf(data)) != -1) {
            return resolveStyle(39, style, page, base) + (page.styles.get(style, 35) == 0 ? 0 : resolveStyle(31, style, page, base));
        }
        return 0;
    }

    /**
     * Resolves a numeric style attribute to pixels; 0 when there is no style.
     */
    public static int resolveStyle(int attr, int style, Page page, int base) {
        // Callers pass the available width as base for horizontal attributes and 0 for vertical
        // ones.
        if (style != -1) {
            // Kind 16 values go through Bootstrap.toPixels without base. Other kinds pass base to
            // pixelLength and are clamped at 0, so they are never negative.
            if (page.styles.kind(style, attr) == 16) {
                return Bootstrap.toPixels(page.styles.get(style, attr));
            }
            return Math.max(0, page.styles.pixelLength(style, attr, base));
        }
        return 0;
    }

    private static int resolveKind(Object o, Page page) {
        // Kind comes from style attribute 5; with no style or -1 it defaults to 38 for nodes and
        // 37 for raw records, the block and inline kinds layoutChildren tests.
        int kind = -1;
        boolean isNode;
        int style;
        if ((style = styleOf((isNode = o instanceof LayoutNode) ? ((LayoutNode) o).data : (byte[]) o)) != -1) {
            kind = page.styles.get(style, 5);
        }
        if (kind == -1) {
            if (isNode) {
                kind = 38;
            } else {
                kind = 37;
            }
        }
        return kind;
    }

    /**
     * Attribute 4; callers read 0 as no colour and then fall back to register colours.
     */
    private static int styleFontColor(int style, Page page) {
        if (style != -1) {
            return page.styles.get(style, 4);
        }
        return 0;
    }

    /**
     * Attribute 0; callers read 0 as no background and skip the fill.
     */
    private static int styleBackColor(int style, Page page) {
        if (style != -1) {
            return page.styles.get(style, 0);
        }
        return 0;
    }

    public static int resolveFontId(byte[] data, Page page) {
        // Gives 0 when either argument is null; otherwise the same fallback to page.fontId as
        // resolveFont.
        if (data != null && page != null) {
            return resolveFont(page, styleOf(data));
        }
        return 0;
    }

    private static int resolveFont(Page page, int style) {
        int font;
        // An unstyled record, or a style whose attribute 7 is -1, uses page.fontId.
        if ((font = style == -1 ? page.fontId : page.styles.get(style, 7)) == -1) {
            return page.fontId;
        }
        return font;
    }

    public static char[] resolveCharArray(byte[] data, Page page) {
        int id;
        // Field 0 of SCHEMA_ID indexes page.charTable; -1 means the record has no text, and null
        // is returned.
        if ((id = readField(data, Page.SCHEMA_ID, 0)) == -1) {
            return null;
        }
        return (char[]) page.charTable.elementAt(id);
    }

    public static final String toText(byte[] data, byte[] schema, int key) {
        StringBuffer buffer = new StringBuffer();
        appendText(data, schema, key, buffer);
        return buffer.toString();
    }

    public static final void appendText(byte[] data, byte[] schema, int key, StringBuffer buffer) {
        // offset points at the 2-byte length prefix, so the chars start two bytes after it.
        int offset = readField(data, schema, key);
        StringUtil.appendChars(data, offset + 2, StringUtil.readLength(data, offset), buffer);
    }

    /**
     * Reads field `key` of a record laid out by `schema` (field sizes 1, 2,
     * 4 or 5 for a length-prefixed string). For strings the offset is
     * returned; -1 if the field is missing.
     */
    public static int readField(byte[] data, byte[] schema, int key) {
        // Fields start past byte 0, the packed pairs at 1 and 5, the list length at 9 and the
        // attribute list itself: at 11 plus that length.
        final int lengthFieldSize = 2;

        int cursor = Page.readShort(data, 9) + 9 + lengthFieldSize;
        int index = 0;

        // Each schema byte gives the size of the field at that index; unknown sizes take up no
        // space.
        while (index < schema.length) {
            switch (schema[index]) {
                case 4: {
                    // A stored 4-byte value of -1 cannot be told apart from a missing field.
                    if (index == key) return Page.readInt(data, cursor);
                    cursor += 4;
                    break;
                }
                case 2: {
                    // Short fields are sign-extended, so a stored 65535 reads as -1, the same as a
                    // missing field.
                    if (index == key) return (short) Page.readShort(data, cursor);
                    cursor += 2;
                    break;
                }
                case 5:
                    // A string field returns its offset, the position of its length prefix; the
                    // cursor then skips 2 plus the length.
                    if (index == key) return cursor;
                    cursor += 2 + Page.readShort(data, cursor);
                    break;
                case 1: {
                    // Byte fields are sign-extended as Java bytes, so 255 reads as -1.
                    if (index == key) return data[cursor];
                    cursor++;
                    break;
                }
                default:
                    break;
            }
            index++;
        }

        // -1 when key lies past the end of the schema.
        return -1;
    }

    public static void writeValue(byte[] data, byte[] schema, int key, int val) {
        int lengthFieldSize = 2;
        // Finds the field the way readField does; only 1- and 2-byte fields are written, string
        // fields are stepped over by their length prefix, and a key that is not reached leaves
        // data unchanged.
        int cursor = Page.readShort(data, 9) + 9 + lengthFieldSize;
        int index = 0;
        while (index < schema.length) {
            switch (schema[index]) {
                case 1:
                    if (index == key) {
                        data[cursor] = (byte) val;
                        return;
                    }
                    cursor++;
                    break;
                case 2:
                    if (index == key) {
                        Page.writeShort(data, cursor, (short) val);
                        return;
                    }
                    cursor += 2;
                    break;
                case 5:
                    cursor += StringUtil.readLength(data, cursor) + 2;
                    break;
                default:
                    break;
            }
            index++;
        }
    }

    /**
     * Looks up attribute `attrType` in the attribute list of a record.
     *
     * @return its value (for strings the offset), or -1 if absent.
     */
    public static int findAttribute(byte[] record, int attrType) {
        // The list runs from offset 11 up to 11 plus the short at 9; each entry is a type byte
        // followed by a value whose size Page.attrSizes gives for that type.
        int end = Page.readShort(record, 9) + 11;
        int result = -1;
        int pos = 11;
        while (pos < end) {
            byte attr;
            // Size 3 is an unsigned 24-bit big-endian value: bytes 1, 2 and 3 give 66051. Size 5
            // returns the offset of the string's length prefix.
            switch (Page.attrSizes[attr = record[pos]]) {
                case 1:
                    if (record[pos] == attrType) {
                        result = record[pos + 1];
                    }
                    pos += 2;
                    break;
                case 2:
                    if (record[pos] == attrType) {
                        result = Page.readShort(record, pos + 1);
                    }
                    pos += 3;
                    break;
                case 3:
                    if (record[pos] == attrType) {
                        result = ((record[pos + 1] & 0xff) << 16)
                                + ((record[pos + 2] & 0xff) << 8) + (record[pos + 3] & 0xff);
                    }
                    pos += 4;
                    break;
                case 4:
                    if (record[pos] == attrType) {
                        result = Page.readInt(record, pos + 1);
                    }
                    pos += 5;
                    break;
                case 5:
                    if (record[pos] == attrType) {
                        result = pos + 1;
                    }
                    pos += Page.readShort(record, pos + 1) + 3;
                    break;
                default:
                    break;
            }
            // The scan stops at the first entry of the requested type, so later duplicates are
            // never read; -1 when there is none.
            if (attr == attrType) {
                break;
            }
        }
        return result;
    }

    /** Returns the style index of a record, or -1. */
    public static int styleOf(byte[] source) {
        // Shorter records have no attribute bytes, so -1 is returned without reading offset 9.
        if (source != null && source.length >= 12) {
            return findAttribute(source, 0);
        }
        return -1;
    }

    /**
     * Returns widest, narrowest and 0: the width on one line and the width it can shrink to, both
     * including its own margins. With layoutFlag the leaf is sized first, so styled sizes are what
     * get measured.
     */
    private static int[] measureNode(byte[] record, Page page, int maxWidth, boolean layoutFlag) {
        int margins;
        int widest = margins = marginLeft(record, page, maxWidth) + marginRight(record, page, maxWidth);
        int narrowest = margins;
        if (layoutFlag) {
            sizeLeaf(record, maxWidth, page);
        }
        // Text: widest is the whole char array on one line and narrowest one char width, or less
        // if the text is narrower, with insets adding both offsets and the margins once more.
        // Example: margins 2, offsets 4, text 90 px and char width 7 give 98 and 15.
        if (record[0] == 0) {
            int insets = leftOffset(record, page, maxWidth) + rightOffset(record, page, maxWidth)
                    + marginLeft(record, page, maxWidth) + marginRight(record, page, maxWidth);
            int fontId = resolveFontId(record, page);
            int fitWidth = StringUtil.charsWidth(fontId, resolveCharArray(record, page));
            int full = margins + fitWidth;
            int shortest = margins + Math.min(fitWidth, StringUtil.charWidth(fontId));
            widest = full + insets;
            narrowest = shortest + insets;
        } else if (record.length > 11) {
            widest = margins + readHigh12(record, 5);
            narrowest = margins + readHigh12(record, 5);
        }
        return new int[]{widest, narrowest, 0};
    }

    /**
     * Returns widest, narrowest and last for a node. Consecutive inline children add up into one
     * run, while a block child or break record ends it; widest is the largest run or block,
     * narrowest the largest narrowest of any child, each plus this node's margins and insets.
     */
    private int[] measureChildren(LayoutNode node, Page page, int maxWidth, boolean layoutFlag, boolean flag) {
        int widest = 0;
        int last = 0;
        int margins = marginLeft(node.data, page, maxWidth) + marginRight(node.data, page, maxWidth);
        int insets = leftOffset(node.data, page, maxWidth) + rightOffset(node.data, page, maxWidth);
        int run = 0;
        int narrowest = 0;
        int width = maxWidth;
        for (int i = 0; i < node.childCount; i++) {
            byte[] record = Page.itemAt(node, i);
            boolean isNode = node.children[i] instanceof LayoutNode;
            if (Page.isRenderable(record[0])) {
                int[] dimensions;
                if (isNode) {
                    // Hidden type-25 nodes take no width, matching how layoutChildren skips them.
                    if (record[0] == 25 && readField(record, Page.SCHEMA_FLAGS, 1) == 1) {
                        continue;
                    }
                    // Children are measured against the same maxWidth, not one reduced by this
                    // node's insets.
                    dimensions = measureChildren((LayoutNode) node.children[i], page, width, layoutFlag, flag);
                } else {
                    dimensions = measureNode((byte[]) node.children[i], page, width, layoutFlag);
                }
                last = dimensions[2];
                int kind;
                // Example: inline widths 30 and 40, then a block of 60, then inline 50: widest
                // becomes 70 at the block, and the trailing run of 50 leaves it at 70.
                if ((kind = resolveKind(node.children[i], page)) != 37 && kind != 41 && kind != 50) {
                    widest = Math.max(widest, Math.max(run, dimensions[0]));
                    run = 0;
                } else if (record[0] == 2) {
                    widest = Math.max(widest, run);
                    run = 0;
                } else {
                    run += dimensions[0];
                }
                narrowest = Math.max(narrowest, dimensions[1]);
            }
        }
        int max = Math.max(widest, run);
        return new int[]{max + margins + insets, narrowest + margins + insets, last};
    }

    /**
     * Paints the outline around a group of records (e.g. a focused link),
     * shading tall areas.
     */
    static void paintFocusOutline(Graphics2 g, Page page, Vector records, int forcedWidth) {
        // box is reused for each record and after the loop still holds the last record's box,
        // which the alt label at the end is drawn inside.
        int[] box = new int[4];
        Vector edges = new Vector();
        int scanY = Integer.MAX_VALUE;
        boolean showAlt = false;
        // A box counts as large for the shade flag when it is wider than 40 and taller than two
        // font heights plus 2.
        int minTall = 2 + (StringUtil.fontHeight(page.fontId) << 1);
        int count;
        int pad;
        // One record gets 2 px of padding around it, a group 3 px.
        if ((count = records.size()) == 1) {
            pad = 2;
        } else {
            pad = 3;
        }
        int n = 0;
        while (n < count) {
            byte[] record = (byte[]) records.elementAt(n);
            // box[2] and box[3] are overwritten right after, from forcedWidth when positive or
            // from the record.
            page.getItemBounds(page.focusNode, record, box);
            box[2] = forcedWidth > 0 ? forcedWidth : readHigh12(record, 5);
            box[3] = readLow20(record, 5);
            // A single type-3 image wider than the content width gets the label drawn at the end
            // when its image data is present.
            if (record[0] == 3 && box[2] > BrowserScreen.contentWidth && count == 1) {
                int imageIndex = readField(record, record[0] == 3 ? Page.SCHEMA_SRC : Page.SCHEMA_HREF, 0);
                showAlt = page.imageData != null && page.imageData.size() > imageIndex && page.imageData.elementAt(imageIndex) != null;
            }
            // Decor records are only moved up and left by 1; others grow by pad on each side less
            // 1. Example: x 10, pad 3 and width 50 give x 7 and width 54; near the origin x 1 with
            // pad 3 gives x 0 and an unchanged width.
            if (Page.isDecor(record[0])) {
                box[0]--;
                box[1]--;
            } else {
                if (box[0] >= pad) {
                    box[0] -= pad;
                    box[2] += (pad << 1) - 2;
                } else {
                    box[2] += 2 * box[0] - 2;
                    box[0] = 0;
                }
                if (box[1] >= pad) {
                    box[1] -= pad;
                    box[3] += (pad << 1) - 2;
                } else {
                    box[3] += 2 * box[1] - 2;
                    box[1] = 0;
                }
                // The right edge is kept pad px inside the visible area given by scrollX and
                // viewWidth.
                if (box[0] + box[2] > page.scrollX + page.viewWidth - pad) {
                    box[2] = page.scrollX + page.viewWidth - pad - box[0];
                }
            }
            scanY = Math.min(scanY, box[1]);
            int left;
            int right = (left = box[0]) + box[2];
            int pos = 0;
            // Edges are kept sorted by x in groups of five values:
            // x, top, bottom, +1/-1 (open/close), shading flag.
            while (true) {
                // 2147483646 marks the end of the list: it is above any right, so the close group
                // is always inserted, and below Integer.MAX_VALUE, so once left is set to
                // MAX_VALUE no second open group is added.
                int edge = 2147483646;
                if (pos < edges.size()) {
                    edge = ((Integer) edges.elementAt(pos)).intValue();
                }
                if (edge >= left) {
                    // The open group goes before the first edge at or right of left, and the close
                    // group before the first edge right of right, keeping the list sorted by x.
                    edges.insertElementAt(new Integer(left), pos++);
                    edges.insertElementAt(new Integer(box[1]), pos++);
                    edges.insertElementAt(new Integer(box[1] + box[3]), pos++);
                    edges.insertElementAt(new Integer(1), pos++);
                    edges.insertElementAt(new Integer(box[2] > 40 && box[3] > minTall ? 1 : 0), pos++);
                    left = Integer.MAX_VALUE;
                }
                if (edge > right) {
                    // Inserted in reverse at one position, so the five values read x, top, bottom,
                    // -1, shade; the close shade negates the open one, so summing shades along x
                    // counts the large boxes still open.
                    edges.insertElementAt(new Integer(box[2] > 40 && box[3] > minTall ? -1 : 0), pos);
                    edges.insertElementAt(new Integer(-1), pos);
                    edges.insertElementAt(new Integer(box[1] + box[3]), pos);
                    edges.insertElementAt(new Integer(box[1]), pos);
                    edges.insertElementAt(new Integer(right), pos);
                    n++;
                    break;
                }
                pos += 5;
            }
        }
        int prevY = scanY;
        int nextY;
        // Sweeps horizontal scan lines from the highest box top down, jumping each time to the
        // nearest top or bottom below the current one; the band from prevY to scanY is the one
        // just passed.
        for (; scanY != Integer.MAX_VALUE; scanY = nextY) {
            nextY = Integer.MAX_VALUE;
            int x = 0;
            int openBelow = 0;
            int openAbove = 0;
            int shaded = 0;
            int pendingShade = 0;
            int pos = 0;
            // Walks the edges left to right; x is the previous stop, and openBelow and openAbove
            // count boxes open right of it in the band ending at scanY and the band starting at
            // scanY.
            while (pos < edges.size()) {
                int wasBelow = openBelow;
                int wasAbove = openAbove;
                // Edges within 1 px of each other are handled as one stop, so touching boxes merge
                // without a seam.
                int edgeX = ((Integer) edges.elementAt(pos)).intValue() + 1;
                // Shade flags from the previous stop are applied here, so shaded describes the
                // interval from x to this stop, the same one wasBelow describes.
                shaded += pendingShade;
                pendingShade = 0;
                do {
                    pos++;
                    int top = ((Integer) edges.elementAt(pos++)).intValue();
                    int bottom = ((Integer) edges.elementAt(pos++)).intValue();
                    int delta = ((Integer) edges.elementAt(pos++)).intValue();
                    int shade = ((Integer) edges.elementAt(pos++)).intValue();
                    if (top > scanY) {
                        nextY = Math.min(nextY, top);
                    }
                    if (bottom > scanY) {
                        nextY = Math.min(nextY, bottom);
                    }
                    // A box counts for the passed band when it starts above scanY and reaches it,
                    // and for the next band when it covers scanY and goes below.
                    if (top < scanY && bottom >= scanY) {
                        openBelow += delta;
                        pendingShade += shade;
                    }
                    if (top <= scanY && bottom > scanY) {
                        openAbove += delta;
                    }
                } while (pos < edges.size() && ((Integer) edges.elementAt(pos)).intValue() <= edgeX);
                edgeX--;
                // An interval inside some box of the passed band but inside no large box is filled
                // with the tile; large boxes are left unfilled.
                if (shaded == 0 && wasBelow > 0) {
                    Image tile = null;
                    // The tile is built once and cached in imageBuffers[15]. Without image support it
                    // stays null and nothing is tiled.
                    if (Device.supportsTiledBackground() && (tile = BrowserScreen.getInstance().imageBuffers[15]) == null) {
                        Image base = Image.createImage(16, 16);
                        Graphics baseGraphics = base.getGraphics();
                        baseGraphics.setColor(RecordStorage.registers[21]);
                        baseGraphics.fillRect(0, 0, base.getWidth(), base.getHeight());
                        tile = StringUtil.tint(20, base);
                        BrowserScreen.getInstance().imageBuffers[15] = tile;
                    }
                    if (tile != null) {
                        g.saveClip();
                        // The clip limits the tiling to the interval x to edgeX of the passed
                        // band, 1 px inside its edges.
                        g.clipRect(x + 1, prevY + 1, edgeX - x, scanY - prevY);
                        for (int ty = prevY; ty <= scanY; ty += tile.getHeight()) {
                            for (int tx = x; tx <= edgeX; tx += tile.getWidth()) {
                                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        g.restoreClip();
                    }
                }
                g.setColor(RecordStorage.registers[25]);
                // A vertical 2 px line marks every x where the passed band changes between covered
                // and uncovered.
                if ((wasBelow == 0) != (openBelow == 0)) {
                    g.fillRect(edgeX, prevY + 1, 2, scanY - prevY);
                }
                // A horizontal 2 px line marks every interval whose coverage differs above and
                // below scanY; together these lines trace the outline of the union of boxes.
                if ((wasBelow == 0) != (wasAbove == 0)) {
                    g.fillRect(x + 1, scanY, edgeX - x, 2);
                }
                x = edgeX;
            }
            prevY = scanY;
        }
        // The label appears only when showAlt was set, page option 3 is off and viewState is 2; it
        // sits 3 px inside the box on a register-298 fill, in white small text.
        if (showAlt && !page.hasOption(3) && page.viewState == 2) {
            g.saveClip();
            g.clipRect(box[0], box[1], box[2], box[3]);
            String label = Strings.get(97);
            g.setColor(RecordStorage.registers[298]);
            g.fillRect(box[0] + 3, box[1] + 3, StringUtil.textWidth(0, label) + 2, StringUtil.fontHeight(0) + 4);
            g.setColor(16777215);
            g.setFont(StringUtil.fontId(Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(label, box[0] + 4, box[1] + 4);
            g.restoreClip();
        }
    }

    /**
     * Paints this node and its children that intersect the given clip area.
     */
    public final void paintNode(Graphics2 g, Page page, int clipX, int clipY, int clipW, int clipH, int flags) {
        // Restored on every way out, so a child draw that throws leaves no origin or clip behind.
        g.save();
        try {
            // Node position and size are in the parent's coordinates; a zero width or height
            // paints nothing, children included.
            int nodeX = readX(this.data);
            int nodeY = readY(this.data);
            int nodeW = readWidth(this.data);
            int nodeH = readHeight(this.data);
            if (nodeW == 0 || nodeH == 0) {
                return;
            }
            // Type 25 with bit 1 of SCHEMA_FLAGS field 1 set is hidden along with all its
            // children.
            if (this.data[0] == 25 && (readField(this.data, Page.SCHEMA_FLAGS, 1) & 1) != 0) {
                return;
            }
            // Children are visited only when the node's box meets the clip; they are drawn from
            // the translated origin, so the clip is moved into node coordinates.
            if (StringUtil.overlaps(nodeX, nodeY, nodeW, nodeH, clipX, clipY, clipW, clipH)) {
                // Type 51 draws through Window.drawBand instead of the styled background and
                // borders.
                if (this.data[0] == 51) {
                    Window.drawBand(g, this.data);
                } else {
                    paintBorder(g, this.data, page, flags);
                }
                // From here on child positions are relative to this node's corner, the coordinates
                // layoutChildren placed them in.
                g.translate(nodeX, nodeY);
                int localX = clipX - nodeX;
                int localY = clipY - nodeY;
                for (int i = 0; i < this.childCount; i++) {
                    if (this.children[i] instanceof byte[]) {
                        byte[] record = (byte[]) this.children[i];
                        // Type 14 starts link colouring and type 15 ends it; page.colorBits
                        // carries that state across the following records, so records are drawn in
                        // list order. A colour from field 3 of SCHEMA_LINK replaces the bits
                        // before they are shifted up one place and flag 1 is set; text drawing
                        // reads colorBits >> 1 as the mode.
                        if (record[0] == 14) {
                            byte color;
                            if ((color = (byte) readField(record, Page.SCHEMA_LINK, 3)) != -1) {
                                page.colorBits = color;
                            }
                            page.colorBits = (byte) StringUtil.setBit(page.colorBits <<= 1, 1);
                        } else if (record[0] == 15) {
                            page.colorBits = 0;
                        }
                        // Only drawable types are painted, and only while the page reports it is
                        // in the viewport.
                        if (Page.isDrawable(record[0]) && page.isInViewport()) {
                            int drawX = readX(record);
                            int drawY = readY(record);
                            int drawW = readWidth(record);
                            int drawH = readHeight(record);
                            // Text always passes this check because its rows can lie outside the
                            // record's own box; other records must meet the clip.
                            if (record[0] == 0 || StringUtil.overlaps(drawX, drawY, drawW, drawH, localX, localY, clipW, clipH)) {
                                // Per-record borders and backgrounds are painted only on pages
                                // that are not direct.
                                if (!page.isDirect()) {
                                    paintBorder(g, record, page, flags);
                                }
                                switch (record[0]) {
                                    case 0: {
                                        g.save();
                                        char[] chars = resolveCharArray(record, page);
                                        int blockIndex = readField(record, Page.SCHEMA_ID, 1);
                                        int style;
                                        int fontColor = styleFontColor(style = styleOf(record), page);
                                        int backColor = styleBackColor(style, page);
                                        // Colour order: the fixed colours of modes 1 and 2, then
                                        // the style colour, then register 142 for links or 141
                                        // otherwise.
                                        if (StringUtil.hasBit(page.colorBits, 1)) {
                                            byte mode;
                                            if ((mode = (byte) (page.colorBits >> 1)) == 1) {
                                                fontColor = 8388736;
                                            } else if (mode == 2) {
                                                fontColor = 46336;
                                            } else if (fontColor == 0) {
                                                fontColor = RecordStorage.registers[142];
                                            }
                                        } else if (fontColor == 0) {
                                            fontColor = RecordStorage.registers[141];
                                        }
                                        int font = resolveFont(page, style);
                                        g.setFont(font);
                                        // Decoration comes from attribute 17; only 105 and 106
                                        // make drawUnderline draw anything.
                                        int decoration = style != -1 && page.styles != null ? page.styles.get(style, 17) : 0;
                                        int padLeft = resolveStyle(41, style, page, 0);
                                        int padRight = resolveStyle(39, style, page, 0);
                                        byte[][] rows;
                                        // Without stored rows the text is one box: its background
                                        // covers the padding, and the text sits inside it.
                                        if ((rows = blockIndex == -1 ? null : (byte[][]) page.blocks.elementAt(blockIndex)) == null) {
                                            int textX = readX(record) + padLeft;
                                            int textY = readY(record);
                                            int textW = readWidth(record) - padLeft - padRight;
                                            int textH = readHeight(record);
                                            if (StringUtil.overlaps(textX, textY, textW, textH, localX, localY, clipW, clipH)) {
                                                if (backColor != 0) {
                                                    g.setColor(backColor);
                                                    g.fillRect(textX - padLeft, textY, textW + padLeft + padRight, textH);
                                                }
                                                drawBackgroundImage(g, record, page, textX - padLeft, textY, textW + padLeft + padRight, textH, flags);
                                                // With a selection the text is drawn in three parts,
                                                // before, selected and after, the selected part on a
                                                // fixed background in a fixed colour; range holds a
                                                // start and an exclusive end in chars.
                                                if (TextEditor.getInstance().containsItem(record)) {
                                                    int[] range = TextEditor.getInstance().getSelectedRange(record);
                                                    int beforeWidth = StringUtil.rangeWidth(font, chars, 0, range[0]);
                                                    int selectedWidth = StringUtil.rangeWidth(font, chars, range[0], range[1] - range[0]);
                                                    int afterWidth = textW - beforeWidth - selectedWidth;
                                                    g.setColor(fontColor);
                                                    g.drawCharRun(chars, 0, range[0], textX, textY);
                                                    drawUnderline(g, textX, textY, beforeWidth, textH, decoration);
                                                    int selectedX = textX + beforeWidth;
                                                    g.setColor(12967415);
                                                    g.fillRect(selectedX, textY, selectedWidth, textH);
                                                    g.setColor(2768725);
                                                    g.drawCharRun(chars, range[0], range[1] - range[0], selectedX, textY);
                                                    drawUnderline(g, selectedX, textY, selectedWidth, textH, decoration);
                                                    int afterX = selectedX + selectedWidth;
                                                    g.setColor(fontColor);
                                                    g.drawCharRun(chars, range[1], chars.length - range[1], afterX, textY);
                                                    drawUnderline(g, afterX, textY, afterWidth, textH, decoration);
                                                } else {
                                                    g.setColor(fontColor);
                                                    g.drawCharRun(chars, 0, chars.length, textX, textY);
                                                    drawUnderline(g, textX, textY, textW, textH, decoration);
                                                }
                                            }
                                        } else {
                                            int start = 0;
                                            // Each row covers the chars from the previous row's
                                            // end to the end stored at offset 9 of the row.
                                            // Example: rows ending at 10 and 25 draw chars 0 to 10
                                            // and 10 to 25.
                                            for (int r = 0; r < rows.length; r++) {
                                                int end = Page.readShort(rows[r], 9);
                                                int rowX = readLeft(rows[r]) + padLeft;
                                                int rowY = readTop(rows[r]);
                                                int rowW = readSpanWidth(rows[r]) - (padRight + padLeft);
                                                int rowH = readSpanHeight(rows[r]);
                                                if (StringUtil.overlaps(rowX, rowY, rowW, rowH, localX, localY, clipW, clipH)) {
                                                    if (backColor != 0) {
                                                        g.setColor(backColor);
                                                        g.fillRect(rowX - padLeft, rowY, rowW + padLeft + padRight, rowH);
                                                    }
                                                    drawBackgroundImage(g, record, page, rowX - padLeft, rowY, rowW + padLeft + padRight, rowH, flags);
                                                    if (TextEditor.getInstance().containsItem(record)) {
                                                        int[] range = TextEditor.getInstance().getSelectedRange(record);
                                                        // The selection is clamped to the row: row 10 to 25
                                                        // with selection 20 to 30 draws 10 to 20 plain, 20
                                                        // to 25 selected, and nothing after.
                                                        if (start <= range[1] && end >= range[0]) {
                                                            int selStart = Math.max(start, range[0]);
                                                            int selEnd = Math.min(range[1], end);
                                                            int beforeWidth = StringUtil.rangeWidth(font, chars, start, selStart - start);
                                                            int selectedWidth = StringUtil.rangeWidth(font, chars, selStart, selEnd - selStart);
                                                            int afterWidth = rowW - beforeWidth - selectedWidth;
                                                            g.setColor(fontColor);
                                                            g.drawCharRun(chars, start, selStart - start, rowX, rowY);
                                                            drawUnderline(g, rowX, rowY, rowW, rowH, decoration);
                                                            drawUnderline(g, rowX, rowY, beforeWidth, rowH, decoration);
                                                            int selectedX = rowX + beforeWidth;
                                                            g.setColor(12967415);
                                                            g.fillRect(selectedX, rowY, selectedWidth, rowH);
                                                            g.setColor(2768725);
                                                            g.drawCharRun(chars, selStart, selEnd - selStart, selectedX, rowY);
                                                            drawUnderline(g, selectedX, rowY, selectedWidth, rowH, decoration);
                                                            int afterX = selectedX + selectedWidth;
                                                            g.setColor(fontColor);
                                                            g.drawCharRun(chars, selEnd, end - selEnd, afterX, rowY);
                                                            drawUnderline(g, afterX, rowY, afterWidth, rowH, decoration);
                                                        } else {
                                                            g.setColor(fontColor);
                                                            g.drawCharRun(chars, start, end - start, rowX, rowY);
                                                            drawUnderline(g, rowX, rowY, rowW, rowH, decoration);
                                                        }
                                                    } else {
                                                        g.setColor(fontColor);
                                                        g.drawCharRun(chars, start, end - start, rowX, rowY);
                                                        drawUnderline(g, rowX, rowY, rowW, rowH, decoration);
                                                    }
                                                }
                                                start = end;
                                            }
                                        }
                                        g.restore();
                                        break;
                                    }
                                    case 3:
                                        drawPicture(g, record, page, flags);
                                        break;
                                    case 4:
                                        // Types 4 and 5 draw one of two register images, chosen by
                                        // whether the first stored char is '1'.
                                        g.drawImage(RecordStorage.getImage(TextStore.charsOf(page.text, record)[0] == '1' ? 18 : 17),
                                                readLeft(record), readTop(record), 0);
                                        break;
                                    case 5:
                                        g.drawImage(RecordStorage.getImage(TextStore.charsOf(page.text, record)[0] == '1' ? 16 : 15),
                                                readLeft(record), readTop(record), 0);
                                        break;
                                    case 6:
                                        drawFileInput(g, record, page);
                                        break;
                                    case 7:
                                        drawInputBox(g, record, page);
                                        break;
                                    case 9:
                                        drawSelectBox(g, record, page);
                                        break;
                                    case 12:
                                        drawRule(g, record);
                                        break;
                                    case 13:
                                        drawFormControl(g, record, page, flags);
                                        break;
                                    case 17:
                                        drawPicture(g, record, page, flags);
                                        break;
                                    case 22:
                                        drawSwatch(g, record, page);
                                        break;
                                    case 31:
                                        drawMarker(g, record);
                                        break;
                                    default:
                                        // Types without a case here are drawn by
                                        // Window.paintRecord.
                                        Window.paintRecord(g, record, page);
                                        break;
                                }
                            }
                        }
                    } else {
                        ((LayoutNode) this.children[i]).paintNode(g, page, localX, localY, clipW, clipH, flags);
                    }
                }
                // Undoes the translation to this node's origin.
                g.translate(-nodeX, -nodeY);
            }
            return;
        } catch (Exception e) {
            // Any exception ends this node's painting quietly; the finally block still restores
            // the graphics state.
            return;
        } finally {
            g.restore();
        }
    }

    /**
     * Draws a select control: a filled box with an outline, a 20 px button on the right with a
     * gradient from register 228 on, a downward arrow, and the chosen label cut with an ellipsis
     * to the space left of the button.
     */
    private static void drawSelectBox(Graphics2 g, byte[] data, Page page) {
        g.save();
        g.setColor(0);
        int style = styleOf(data);
        int x = readHigh12(data, 1);
        int y = readLow20(data, 1);
        int w = readHigh12(data, 5);
        int h = readLow20(data, 5);
        int[] colors = RecordStorage.registers;
        int right = x + w;
        int bottom = y + h;
        int buttonX;
        int buttonInnerX = (buttonX = right - 20) + 1;
        int innerY = y + 1;
        int innerH = h - 2;
        int outlineH = h - 3;
        // The arrow tip is at the button's centre, moved 1 px left and 3 px down; the tip is two
        // columns wide (arrowX and arrowX + 1), and the extra lines thicken the V.
        int arrowX = buttonX + (right - buttonX >> 1);
        int arrowY = y + (bottom - y >> 1);
        arrowX--;
        arrowY += 3;
        g.setColor(colors[226]);
        g.fillRect(x + 1, innerY, w - 2, innerH);
        g.setColor(colors[227]);
        g.outlineRect(x, y, w, h);
        g.drawLine(buttonX, y, buttonX, bottom - 1);
        g.fillGradient(colors, buttonInnerX, innerY, 18, innerH, true, 228, 4);
        g.setColor(colors[232]);
        g.drawRect(buttonInnerX, innerY, 17, outlineH);
        g.setColor(colors[235]);
        g.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY);
        g.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY);
        g.setColor(colors[233]);
        g.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1);
        g.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1);
        g.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2);
        g.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2);
        g.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3);
        g.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3);
        Vector selection = page.chosenLabels(data);
        String text;
        // The label comes from the chosen entries; nothing is drawn when it is null or empty.
        if ((text = TextStore.getText(page.text, selection, data)) != null && text.length() > 0) {
            int font = resolveFont(page, style);
            g.setColor(colors[234]);
            g.setFont(font);
            g.drawText(text, x + 5, y, buttonX - x - 10, h, 1, "...", true, 0);
        }
        g.restore();
    }

    private static void drawInputBox(Graphics2 g, byte[] data, Page page) {
        g.save();
        int x = readHigh12(data, 1);
        int y = readLow20(data, 1);
        int w = readHigh12(data, 5);
        int h = readLow20(data, 5);
        int style = styleOf(data);
        g.saveClip();
        g.clipRect(x, y, w, h);
        int font = resolveFont(page, style);
        // Field 1 of SCHEMA_INPUT chooses one-line drawing with an ellipsis (1) or wrapped drawing
        // (2), field 2 the input type, and field 3 holds the placeholder text.
        int mode = readField(data, Page.SCHEMA_INPUT, 1);
        int type = readField(data, Page.SCHEMA_INPUT, 2);
        char[] chars = TextStore.charsOf(page.text, data);
        boolean placeholder = false;
        // An empty value shows the placeholder instead, in colour register 367 rather than 146.
        if (chars == null || chars.length <= 0) {
            chars = StringUtil.readString(data, readField(data, Page.SCHEMA_INPUT, 3)).toCharArray();
            placeholder = true;
        }
        g.setColor(RecordStorage.registers[147]);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        if (chars != null && chars.length > 0) {
            g.setColor(RecordStorage.registers[placeholder ? 367 : 146]);
            g.setFont(font);
            int textX = x + 5;
            int textW = w - 10;
            // Type 3 with a real value always shows nine asterisks, whatever its length.
            if (type == 3 && !placeholder) {
                g.drawText("*********", textX, y, textW, h, 1, 2);
            } else if (mode == 1) {
                g.drawText(new String(chars), textX, y, textW, h, 1, "...", true, 0);
            } else if (mode == 2) {
                g.drawWrapped(chars, textX, y + 2, textW, h);
            }
        }
        // The outline is drawn after the clip is restored.
        g.restoreClip();
        g.setColor(RecordStorage.registers[148]);
        g.outlineRect(x, y, w, h);
        g.restore();
    }

    private static void drawFileInput(Graphics2 g, byte[] data, Page page) {
        int x = readHigh12(data, 1);
        int y = readLow20(data, 1);
        int w = readHigh12(data, 5);
        int h = readLow20(data, 5);
        byte font = page.fontId;
        // Value and caption share page.fontId; the button width is the caption width plus 4, and a
        // divider line sits just left of it.
        String value = new String(TextStore.charsOf(page.text, data));
        g.save();
        try {
            String caption = Strings.get(60);
            int buttonWidth = StringUtil.textWidth(font, caption) + 4;
            int[] colors = RecordStorage.registers;
            int buttonX;
            int dividerX = (buttonX = x + w - buttonWidth) - 1;
            g.setColor(colors[133]);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(colors[134]);
            g.outlineRect(x, y, w, h);
            g.drawLine(dividerX, y, dividerX, y + h - 1);
            // An empty value, or one starting with HostFilter.prefix, is replaced by field 2 of
            // SCHEMA_FILE for display.
            if (StringUtil.isEmpty(value)) {
                value = toText(data, Page.SCHEMA_FILE, 2);
            } else if (value.startsWith(HostFilter.prefix)) {
                value = toText(data, Page.SCHEMA_FILE, 2);
            }
            if (StringUtil.hasText(value)) {
                g.setColor(colors[140]);
                g.drawText(value, x + 1, y, dividerX - x - 1, h, 1, 2);
            }
            g.fillGradient(colors, buttonX, y + 1, buttonWidth - 2, h - 2, true, 135, 4);
            g.setColor(colors[139]);
            g.drawRect(buttonX, y + 1, buttonWidth - 2, h - 3);
            g.setColor(colors[140]);
            g.drawText(caption, buttonX, y, buttonWidth, h, 2, 2);
        } catch (Exception e) {
            // Exceptions end the drawing; the finally block still restores the state.
            return;
        } finally {
            g.restore();
        }
    }

    private void drawPicture(Graphics2 g, byte[] data, Page owner, int flags) {
        int imgFlags = Page.flagsOf(data);
        int imageIndex = readField(data, data[0] == 3 ? Page.SCHEMA_SRC : Page.SCHEMA_HREF, 0);
        // loaded is true when flag bit 1 is set, or when image data exists for the index and
        // either the page is direct or flag bit 2 is set.
        boolean loaded = !((!owner.isDirect() && !StringUtil.hasBit(imgFlags, 2) || owner.imageData.elementAt(imageIndex) == null)
                && !StringUtil.hasBit(imgFlags, 1));
        int w = readHigh12(data, 5);
        int h = readLow20(data, 5);
        if (w > 0 && h > 0) {
            int x = readHigh12(data, 1);
            int y = readLow20(data, 1);
            g.save();
            Image image = null;
            // Pixels are fetched only in a pass with flag bit 2 and when loaded; otherwise the
            // placeholder branch below runs.
            if (StringUtil.hasBit(flags, 2) && loaded) {
                int[] size = BrowserScreen.imageSize(owner, data, imageIndex, w, h);
                image = BrowserScreen.getInstance().loadItemImage(owner, this, indexOfChild(data), imgFlags, imageIndex, size);
            }
            if (image != null && image != StringUtil.missingImage) {
                // Direct pages tile the image over the box instead of drawing it once.
                if (owner.isDirect()) {
                    Image tile = image;
                    g.saveClip();
                    g.clipRect(x, y, w, h);
                    int tileW = tile.getWidth();
                    int tileH = tile.getHeight();
                    int clipX = g.clipX();
                    int clipY = g.clipY();
                    int clipW = g.clipWidth();
                    int clipH = g.clipHeight();
                    // Small tiles are pre-tiled into a larger image to reduce draw calls.
                    if (clipW * clipH / (tileW * tileH) > 500 && tileW * tileH < 625) {
                        int newW = tileW;
                        int newH = tileH;
                        if (clipW / tileW > clipH / tileH) {
                            newW = tileW << 2;
                        } else {
                            newH = tileH << 2;
                        }
                        // If the larger image cannot be created, the small tile is used as it is.
                        try {
                            Image tiled = Image.createImage(newW, newH);
                            Graphics tiledGraphics = tiled.getGraphics();
                            for (int tx = 0; tx < newW; tx += tileW) {
                                for (int ty = 0; ty < newH; ty += tileH) {
                                    tiledGraphics.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            tile = tiled;
                            tileW = newW;
                            tileH = newH;
                        } catch (Throwable e) {
                        }
                    }
                    // One draw when the tile covers the whole box; otherwise only tiles meeting
                    // the clip are drawn.
                    if (tileW >= w && tileH >= h) {
                        g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        for (int ty = y; ty < y + h; ty += tileH) {
                            for (int tx = x; tx < x + w; tx += tileW) {
                                if (StringUtil.overlaps(clipX, clipY, clipW, clipH, tx, ty, tileW, tileH)) {
                                    g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                    g.restoreClip();
                } else {
                    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                }
            } else if (owner.pendingImages.elementAt(imageIndex) != null && (data[0] != 3 || !StringUtil.hasBit(imgFlags, 4))) {
                if (loaded) {
                    g.setColor(RecordStorage.registers[301]);
                    g.fillRect(x, y, w, h);
                } else {
                    int borderColor = RecordStorage.registers[299];
                    int textColor = RecordStorage.registers[300];
                    g.setColor(borderColor);
                    g.outlineRect(x, y, w, h);
                    g.saveClip();
                    g.clipRect(x + 1, y + 1, w - 1, h - 1);
                    String altText;
                    if (StringUtil.hasText(altText = StringUtil.readString(data,
                            readField(data, data[0] == 3 ? Page.SCHEMA_SRC : Page.SCHEMA_HREF, 1)))) {
                        g.setColor(textColor);
                        g.setFont(0);
                        g.drawText(altText, x + 2, y + 1, w - 3, h - 2, 1, 1);
                    }
                    g.restoreClip();
                }
            }
            g.restore();
        }
    }

    /** Draws an underline (105) or strike-through (106) line. */
    private static void drawUnderline(Graphics2 g, int x, int y, int w, int h, int decoration) {
        // 105 draws along the box's top row y and 106 through its middle, so h 14 puts it at y +
        // 7; other values draw nothing.
        if (decoration == 106 || decoration == 105) {
            int lineY = 0;
            switch (decoration) {
                case 105:
                    lineY = y;
                    break;
                case 106:
                    lineY = y + (h >> 1);
                    break;
                default:
                    break;
            }
            g.drawLine(x, lineY, x + w - 1, lineY);
        }
    }

    /** Paints the background and the borders of a record. */
    private void paintBorder(Graphics2 g, byte[] data, Page page, int flags) {
        // Text records get their background in paintNode, and unstyled records have nothing to
        // draw.
        if (data[0] == 0) {
            return;
        }
        int style;
        if ((style = styleOf(data)) == -1) {
            return;
        }
        int borderStyle = -1;
        if (style != -1) {
            borderStyle = page.styles.get(style, 36);
        }
        // Border style 35 on attribute 36 switches to the tab shape: the box shrinks by 6 px at
        // the top, 2 at the bottom and 1 on each side, gets a one-colour outline, and a notch at x
        // + 23.
        boolean tab = borderStyle == 35;
        g.save();
        int x = readHigh12(data, 1);
        int y = readLow20(data, 1);
        int w = readHigh12(data, 5);
        int h = readLow20(data, 5);
        if (tab) {
            y += 6;
            x++;
            w -= 2;
            h -= 8;
        }
        int background;
        // Attribute 0 fills the background when nonzero, and any background image is drawn over
        // it.
        if ((background = page.styles.get(style, 0)) != 0) {
            g.setColor(background);
            g.fillRect(x, y, w, h);
        }
        drawBackgroundImage(g, data, page, x, y, w, h, flags);
        // rows: line style, color, width; columns: top, left, bottom, right
        int[][] edges = new int[3][4];
        edges[0][0] = page.styles.get(style, 34);
        edges[0][1] = page.styles.get(style, 37);
        edges[0][2] = page.styles.get(style, 36);
        edges[0][3] = page.styles.get(style, 35);
        edges[2][0] = resolveStyle(30, style, page, 0);
        edges[2][1] = resolveStyle(33, style, page, 0);
        edges[2][2] = resolveStyle(32, style, page, 0);
        edges[2][3] = resolveStyle(31, style, page, 0);
        edges[1][0] = page.styles.get(style, 26);
        edges[1][1] = page.styles.get(style, 29);
        edges[1][2] = page.styles.get(style, 28);
        edges[1][3] = page.styles.get(style, 27);
        int edgeX = x;
        int edgeY = y;
        if (!tab) {
            for (int side = 0; side < 4; side++) {
                // A side is drawn only when its style, colour and width are all nonzero, stepping
                // width lines inward from that edge: top width 3 draws rows y, y + 1 and y + 2.
                // The position resets after each side, so corners overlap.
                if (edges[0][side] != 0 && edges[1][side] != 0 && edges[2][side] != 0) {
                    g.setStyle(edges[0][side]);
                    g.setColor(edges[1][side]);
                    for (int n = 0; n < edges[2][side]; n++) {
                        switch (side) {
                            case 0:
                                g.drawLine(edgeX, edgeY, edgeX + w - 1, edgeY);
                                edgeY++;
                                break;
                            case 1:
                                g.drawLine(edgeX, edgeY, edgeX, edgeY + h - 1);
                                edgeX++;
                                break;
                            case 2:
                                g.drawLine(edgeX, edgeY + h - 1, edgeX + w - 1, edgeY + h - 1);
                                edgeY--;
                                break;
                            case 3:
                                g.drawLine(edgeX + w - 1, edgeY, edgeX + w - 1, edgeY + h - 1);
                                edgeX--;
                                break;
                            default:
                                break;
                        }
                    }
                    edgeX = x;
                    edgeY = y;
                }
            }
        } else {
            g.setColor(edges[1][0]);
            g.outlineRect(edgeX - 1, edgeY - 1, w + 2, h + 2);
        }
        if (tab) {
            // The notch: six lines in the background colour clear a wedge above the top edge from
            // x + 23, then two lines in the top colour draw a 5 px peak over it.
            int tabX = edgeX + 23;
            int tabY = edgeY - 1;
            g.setColor(background);
            for (int n = 0; n < 6; n++) {
                g.drawLine(tabX + n, tabY - n, tabX + 10 - n, edgeY - n);
            }
            g.setColor(edges[1][0]);
            g.drawLine(tabX, tabY, tabX + 5, tabY - 5);
            g.drawLine(tabX + 10, tabY, tabX + 5, tabY - 5);
        }
        g.restore();
    }

    /**
     * Draws the styled background image of a record into the given area.
     *
     * @return true if an image was drawn.
     */
    private boolean drawBackgroundImage(Graphics2 g, byte[] data, Page page, int x, int y, int w, int h, int pass) {
        int style = styleOf(data);
        int backgroundImageIdx = -1;
        if (style != -1) {
            backgroundImageIdx = page.styles.get(style, 51);
        }
        try {
            // Runs only in a pass with flag bit 2 and when attribute 51 names an image; any
            // exception, such as missing image data, returns false.
            if (backgroundImageIdx != -1 && StringUtil.hasBit(pass, 2)) {
                int[] dimensions;
                if ((dimensions = StringUtil.decodeSize((byte[]) page.imageData.elementAt(backgroundImageIdx)))[0] > 0
                        && dimensions[1] > 0) {
                    // Above zoom 256 the decoded size scales by zoom / 256, so zoom 384 turns 100
                    // px into 150.
                    if (page.zoom > 256) {
                        dimensions[0] = dimensions[0] * page.zoom >> 8;
                        dimensions[1] = dimensions[1] * page.zoom >> 8;
                    }
                    Image bgImage;
                    // The image is loaded through this node's parent and its index there; on a
                    // node without a parent this throws and false is returned.
                    if ((bgImage = BrowserScreen.getInstance().loadItemImage(page, this.parent,
                            this.parent.indexOfChild(this), 0, backgroundImageIdx, dimensions)) == StringUtil.missingImage) {
                        bgImage = null;
                    }
                    int repeatMode = page.styles.get(style, 50);
                    if (bgImage != null) {
                        g.saveClip();
                        g.clipRect(x, y, w, h);
                        int imgW = bgImage.getWidth();
                        int imgH = bgImage.getHeight();
                        int startX = x;
                        int startY = y;
                        // Small images, under 625 px in area, that would repeat at least 200 times
                        // are pre-tiled: 8 times along the axis for modes 21 and 22, otherwise 4
                        // times along the axis with more repeats.
                        if (repeatMode != 23 && imgW * imgH < 625 && w * h / (imgW * imgH) >= 200) {
                            int newW = imgW;
                            int newH = imgH;
                            if (repeatMode == 21) {
                                newW = imgW << 3;
                            } else if (repeatMode == 22) {
                                newH = imgH << 3;
                            } else if (w / imgW > h / imgH) {
                                newW = imgW << 2;
                            } else {
                                newH = imgH << 2;
                            }
                            try {
                                Image tiledImg = Image.createImage(newW, newH);
                                Graphics tg = tiledImg.getGraphics();
                                for (int tx = 0; tx < newW; tx += imgW) {
                                    for (int ty = 0; ty < newH; ty += imgH) {
                                        tg.drawImage(bgImage, tx, ty, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                bgImage = tiledImg;
                                imgW = newW;
                                imgH = newH;
                            } catch (Throwable t) {
                            }
                        }
                        // Attributes 48 and 49 place the first tile: 8 centres it, 57 and 58 align
                        // it to the right or bottom, -1, 59 and 56 keep x or y, and any other
                        // value is a pixel offset.
                        int posX = page.styles.get(style, 48);
                        int posY = page.styles.get(style, 49);
                        if (posX != -1 && posX != 59) {
                            if (posX == 8) {
                                startX = x + (w - imgW >> 1);
                            } else if (posX == 57) {
                                startX = x + (w - imgW);
                            } else {
                                startX = x + posX;
                            }
                        }
                        if (posY != -1 && posY != 56) {
                            if (posY == 8) {
                                startY = y + (h - imgH >> 1);
                            } else if (posY == 58) {
                                startY = y + (h - imgH);
                            } else {
                                startY = y + posY;
                            }
                        }
                        // 21 repeats horizontally, 22 vertically, 23 draws once.
                        forwardLoop:
                        for (int tx = startX; tx < x + w; tx += imgW) {
                            for (int ty = startY; ty < y + h; ty += imgH) {
                                g.drawImage(bgImage, tx, ty, Graphics.TOP | Graphics.LEFT);
                                if (repeatMode == 23) {
                                    break forwardLoop;
                                }
                                if (repeatMode == 21) {
                                    break;
                                }
                            }
                            if (repeatMode == 22) {
                                break;
                            }
                        }
                        // The forward loops cover tiles from the start rightward and down; this
                        // pass steps left and up from one tile before the start, keeping the start
                        // row for 21 and the start column for 22.
                        if (repeatMode != 23) {
                            for (int tx = repeatMode == 22 ? startX : startX - imgW; tx >= x - imgW; tx -= imgW) {
                                for (int ty = repeatMode == 21 ? startY : startY - imgH; ty >= y - imgH; ty -= imgH) {
                                    g.drawImage(bgImage, tx, ty, Graphics.TOP | Graphics.LEFT);
                                    if (repeatMode == 21) {
                                        break;
                                    }
                                }
                                if (repeatMode == 22) {
                                    break;
                                }
                            }
                        }
                        g.restoreClip();
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private void drawFormControl(Graphics2 g, byte[] data, Page page, int flags) {
        g.save();
        int x = readHigh12(data, 1);
        int y = readLow20(data, 1);
        int w = readHigh12(data, 5);
        int h = readLow20(data, 5);
        int style = styleOf(data);
        int[] colors = RecordStorage.registers;
        // The label comes from page text, and the text colour from the style or, without one,
        // register 242.
        String label = TextStore.textOf(page.text, data);
        int buttonType = readField(data, Page.SCHEMA_BUTTON, 0);
        int textColor = colors[242];
        int styledColor;
        if ((styledColor = styleFontColor(style, page)) != 0) {
            textColor = styledColor;
        }
        // A drawn background image replaces the default look; otherwise the gradient uses
        // registers from 236 on, or the single style colour with a white inner frame.
        if (!drawBackgroundImage(g, data, page, x, y, w, h, flags)) {
            int backColor;
            if ((backColor = styleBackColor(style, page)) == 0) {
                g.fillGradient(colors, x + 1, y + 1, w - 3, h - 2, true, 236, 4);
            } else {
                g.fillGradient(new int[]{backColor}, x + 1, y + 1, w - 3, h - 2, true, 0, 1);
            }
            g.setColor(backColor == 0 ? colors[240] : 16777215);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
            g.setColor(backColor == 0 ? colors[241] : 11382189);
            if (backColor == 0) {
                g.outlineRect(x, y, w, h);
            } else {
                g.drawRect(x, y, w - 1, h - 1);
            }
        }
        // The label is skipped on direct pages for button type 3, field 0 of SCHEMA_BUTTON.
        if (label != null && (!page.isDirect() || buttonType != 3)) {
            int font = resolveFont(page, style);
            g.setFont(font == -1 ? page.fontId : font);
            g.setColor(textColor);
            g.drawText(new String(label), x, y, w, h, 2, 2);
        }
        g.restore();
    }

    private static void drawSwatch(Graphics2 g, byte[] data, Page page) {
        g.save();
        int x = readHigh12(data, 1);
        int y = readLow20(data, 1);
        int w = readHigh12(data, 5);
        int h = readLow20(data, 5);
        int color;
        // Fills the record's box with its style background colour; 0 draws nothing.
        if ((color = styleBackColor(styleOf(data), page)) != 0) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
        g.restore();
    }

    private static void drawRule(Graphics2 g, byte[] data) {
        g.save();
        int x = readHigh12(data, 1);
        int y = readLow20(data, 1);
        int w = readHigh12(data, 5);
        // A line w + 1 px long along the record's top, in register 299 with line style 29.
        g.setColor(RecordStorage.registers[299]);
        g.setStyle(29);
        g.drawLine(x, y, x + w, y);
        g.restore();
    }

    private static void drawMarker(Graphics2 g, byte[] data) {
        g.save();
        int x = readHigh12(data, 1);
        int y = readLow20(data, 1);
        g.setColor(RecordStorage.registers[141]);
        // The two bars form a 4×4 cross centred near (x + 7, y + 5).
        g.fillRect(x + 6, y + 3, 2, 4);
        g.fillRect(x + 5, y + 4, 4, 2);
        g.restore();
    }
}
