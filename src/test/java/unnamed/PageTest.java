/*
 * Tests a page model built by calls in document order. Each builder call appends a byte record
 * under the root node. Styles live in a shared table that is looked up by a record's style index.
 * Layout places records inside a given width, and focus and hit tests walk the same records. Each
 * test builds a fresh page and calls finish before it inspects or lays out anything, so the record
 * indexes below follow the exact order of the builder calls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Page: records made by the builder calls, their layout in a width, and focus over links. */
public class PageTest {

    /**
     * Layout and text measurement use the emulated device's fonts, so the device is started once
     * before any test runs.
     */
    @BeforeClass
    public static void fonts() {
        Emulator.device();
    }

    /**
     * Returns the raw record at the given position among the root node's children.
     */
    private static byte[] child(Page page, int index) {
        return Page.itemAt(page.rootNode, index);
    }

    /**
     * Reads one attribute of the record's style entry from the page's style table; attribute 4 is
     * compared with colour values below.
     */
    private static int style(Page page, byte[] record, int attr) {
        return page.styles.get(LayoutNode.styleOf(record), attr);
    }

    @Test
    public void builderCallsMakeRecords() {
        Page page = Page.create();
        page.begin();
        page.setStyle("color:#f00");
        page.appendText("Hello".toCharArray());
        page.newLine();
        page.beginLink("ext:lp:lp_help", null);
        page.appendText("help".toCharArray());
        page.endLink();
        page.setStyle("color:#0000ff; padding-left:4px");
        page.beginBlock();
        page.appendText("inside".toCharArray());
        page.endElement();
        page.finish();

        LayoutNode root = page.rootNode;
        // Six records: the text, the line break, the link start, the link's text, the link end and
        // the block node.
        assertEquals(6, root.childCount);
        byte[] text = child(page, 0);
        assertEquals(0, text[0]);
        assertEquals("Hello", new String(LayoutNode.resolveCharArray(text, page)));
        assertEquals(0xffff0000, style(page, text, 4));
        assertEquals(2, child(page, 1)[0]);
        assertEquals(14, child(page, 2)[0]);
        assertEquals("ext:lp:lp_help", LayoutNode.toText(child(page, 2), Page.SCHEMA_LINK, 0));
        // The style set before "Hello" was used up by that record, so the link's text that follows
        // has no style index (-1).
        assertEquals(-1, LayoutNode.styleOf(child(page, 3)));
        assertEquals(15, child(page, 4)[0]);

        // the block keeps its own style and its text inherits the colour, not the padding
        LayoutNode block = (LayoutNode) root.children[5];
        assertEquals(4, page.styles.pixelLength(LayoutNode.styleOf(block.data), 41, 0));
        byte[] inner = Page.itemAt(block, 0);
        assertEquals(0xff0000ff, style(page, inner, 4));
        assertEquals(0, page.styles.pixelLength(LayoutNode.styleOf(inner), 41, 0));
        // After finish the page is no longer loading and reports layout state 1; the wrap test
        // shows state 0 once layout has run.
        assertTrue(page.isLoading() == false && page.layoutState() == 1);
    }

    @Test
    public void formFieldsGiveNamesAndValues() {
        Page page = Page.create();
        byte[] name = StringUtil.toBytes("1");
        // The select and its options use parent 0, and the option flagged true is the chosen one,
        // so the select's value is "1" and its chosen label is "b".
        page.addSelect(0, name, name, 100, 20, false, false, false);
        page.addOption(0, StringUtil.toBytes("a"), StringUtil.toBytes("0"), null, false);
        page.addOption(0, StringUtil.toBytes("b"), StringUtil.toBytes("1"), null, true);
        page.endSelect(0);
        byte[] box = StringUtil.toBytes("ext:cookies");
        page.addCheckbox(0, box, box, box, 18, 18, false, false, false, false);
        page.finish();

        String[][] fields = page.getFields();
        assertEquals("1", fields[0][0]);
        assertEquals("1", fields[1][0]);
        assertEquals("ext:cookies", fields[0][1]);
        // An unticked check box contributes its name with an empty value.
        assertEquals("", fields[1][1]);
        assertEquals("b", page.chosenLabels(child(page, 0)).elementAt(0));

        // Marking child 1, the check box, and then activating the focus ticks it, so its value
        // becomes its own value string.
        page.markNode(page.rootNode, 1, 0);
        page.activateFocus();
        assertEquals("ext:cookies", page.getFields()[1][1]);
    }

    @Test
    public void textWrapsInTheWidthAndLinksFollowOnTheLine() {
        Page page = Page.create();
        page.appendText("one two three four five six seven eight nine ten eleven twelve".toCharArray());
        page.newLine();
        page.appendText("go ".toCharArray());
        page.beginLink("http://a.example/", null);
        page.appendText("there".toCharArray());
        page.endLink();
        page.finish();
        // Lays out in a width of 80, the bound that the row checks below use.
        page.layout(0, 80, 300);

        byte[] text = child(page, 0);
        // The long text's laid-out rows are kept in the page's blocks vector, at the index stored
        // in the record's id field.
        byte[][] rows = (byte[][]) page.blocks.elementAt(LayoutNode.readField(text, Page.SCHEMA_ID, 1));
        assertTrue(rows.length > 1);
        int y = -1;
        for (int i = 0; i < rows.length; i++) {
            // For each row, the high 12 bits at offset 1 plus those at offset 5 stay within 80.
            // The low 20 bits at offset 1 rise strictly, so the rows go downward without passing
            // the width.
            assertTrue(LayoutNode.readHigh12(rows[i], 1) + LayoutNode.readHigh12(rows[i], 5) <= 80);
            assertTrue(LayoutNode.readLow20(rows[i], 1) > y);
            y = LayoutNode.readLow20(rows[i], 1);
        }
        byte[] go = child(page, 2);
        byte[] there = child(page, 4);
        assertTrue(LayoutNode.readLow20(go, 1) > y);
        // "go " and the link's text share one row below the wrapped text, and the link's text
        // begins at or after the end of "go ".
        assertEquals(LayoutNode.readLow20(go, 1), LayoutNode.readLow20(there, 1));
        assertTrue(LayoutNode.readHigh12(there, 1) >= LayoutNode.readHigh12(go, 1) + LayoutNode.readHigh12(go, 5));
        assertEquals(0, page.layoutState());
        assertTrue(page.contentHeight >= LayoutNode.readLow20(there, 1) + LayoutNode.readLow20(there, 5));
    }

    @Test
    public void focusMovesOverLinks() {
        Page page = Page.create();
        for (int i = 0; i < 3; i++) {
            page.appendText("text ".toCharArray());
            page.beginLink("ext:l" + i, null);
            page.appendText(("link " + i).toCharArray());
            page.endLink();
            page.newLine();
        }
        page.finish();
        page.layout(0, 200, 300);

        int[] result = {0};
        // The first forward move lands on the first link and sets bit 32 in the returned flags.
        assertTrue((page.moveFocus(1, 0, result) & 32) != 0);
        assertEquals("ext:l0", page.getLinkUrl());
        page.moveFocus(1, 0, result);
        assertEquals("ext:l1", page.getLinkUrl());
        page.moveFocus(1, 0, result);
        page.moveFocus(-1, 0, result);
        assertEquals("ext:l1", page.getLinkUrl());

        // a tap on the last link's text finds that link
        int[] box = new int[2];
        // Each loop pass makes five records (text, link start, link text, link end, line break),
        // which puts the third link's text at 12.
        byte[] last = child(page, 12);
        page.getItemBounds(page.rootNode, last, box);
        LayoutNode[] node = {page.rootNode};
        int[] index = {-1};
        // A one-pixel box just inside that text is searched with bit 14 set, the kind asserted for
        // a link start record, so the hit reports index 11, the link start.
        assertNotNull(page.find(page.rootNode, 1L << 14, new int[]{box[0] + 1, box[1] + 1, 1, 1}, node, index, 1));
        assertEquals(11, index[0]);

        page.moveFocus(1, 0, result);
        result[0] = 0;
        // Focus already rests on the last link, so one more move finds nothing and returns 0. The
        // result is cleared first so that only this call's bits remain.
        assertEquals(0, page.moveFocus(1, 0, result));
        // at the end: the key goes on (4), and the edge is reached (2) for a tab bar or the strip
        assertEquals(6, result[0]);
    }
}
