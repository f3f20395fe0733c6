/*
 * Checks text and URL helpers one rule at a time: wrapping text to a pixel width with device
 * fonts, resolving and normalizing links, and form encoding. It also covers splitting, size
 * formatting, reading image dimensions from file headers and reading length-prefixed strings from
 * records. Each assertion pairs an input with its exact expected output, so the cases serve as
 * worked examples of the helpers' rules.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class StringUtilTest {
    /** Fonts need an emulated device (the wrapping test): start the device alone. */
    @BeforeClass
    public static void startDevice() {
        Emulator.device();
    }

    /**
     * Joins the wrapped lines with "|" so that a whole wrap result compares as one string.
     */
    private static String lines(char[][] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            sb.append(i > 0 ? "|" : "").append(lines[i]);
        }
        return sb.toString();
    }

    @Test
    public void textWrapsAtSpacesAndBreaksLongWords() {
        Font f = StringUtil.fontFor(0);
        assertEquals("aa bb|cc", lines(StringUtil.wrapText("aa bb cc", f.stringWidth("aa bb"), f, -1)));
        // With a null font and a last argument of 0, a six-letter word is still cut at the width
        // of "abc".
        assertEquals("abc|def", lines(StringUtil.wrapText("abcdef", f.stringWidth("abc"), null, 0)));
        // Each newline ends a line, so two in a row give an empty line between them.
        assertEquals("a||b", lines(StringUtil.wrapText("a\n\nb", 100, f, -1)));
        // On a started line a word that does not fit moves whole to the next line.
        int[] state = {0, 0, f.stringWidth("wordy") * 2};
        // The same five-letter word in a three-letter width returns 0, a break before the word,
        // when the third state entry is twice the word's width. It returns 3, a cut inside the
        // word, when that entry equals the available width.
        assertEquals(0, StringUtil.breakLine("wordy".toCharArray(), 0, f.stringWidth("wor"), 0, state));
        assertEquals(3, StringUtil.breakLine("wordy".toCharArray(), 0, f.stringWidth("wor"), 0, new int[]{0, 0, f.stringWidth("wor")}));
        // A start offset at the end of the text gives -1.
        assertEquals(-1, StringUtil.breakLine("ab".toCharArray(), 2, 50, 0, state));
    }

    @Test
    public void linksResolveAgainstTheirPage() {
        String page = "http://h.example/a/b/page.htm?q=1";
        assertEquals("http://h.example/a/b/c.htm", Url.resolve(page, "c.htm"));
        assertEquals("http://h.example/a/d.htm", Url.resolve(page, "../d.htm"));
        // A leading slash replaces the whole path and "/./" collapses, while "../" inside the
        // query stays as it is.
        assertEquals("http://h.example/e?x=../y", Url.resolve(page, "/./e?x=../y"));
        assertEquals("http://h.example/a/b/page.htm?p=2", Url.resolve(page, "?p=2"));
        // A bare query replaces the old one, while a bare fragment keeps the query and is appended
        // after it.
        assertEquals("http://h.example/a/b/page.htm?q=1#top", Url.resolve(page, "#top"));
        // A reference starting with "//" takes the base's scheme, https here.
        assertEquals("https://o.example/z", Url.resolve("https://h.example/x", "//o.example/z"));
        assertEquals("ext:lp:lp_help", Url.resolve(page, "ext:lp:lp_help"));
        // A base with no path gains a slash before the relative name.
        assertEquals("http://h.example/c", Url.resolve("http://h.example", "c"));
    }

    @Test
    public void urlsSplitAndNormalize() {
        // The host is lower-cased and loses the user part and the port.
        assertEquals("h.example", new Url("HTTP://user@H.Example:8080/p").host);
        // The default port 80 is dropped and an empty path becomes "/"; in the next case port 81
        // stays and the fragment goes.
        assertEquals("http://h.example/", new Url("http://H.example:80", false).normalized());
        assertEquals("http://h.example:81/p?q", new Url("http://h.example:81/p?q#f", false).normalized());
        assertTrue(Url.hasScheme("tel:123"));
        // A colon after a dotted host does not count as a scheme.
        assertFalse(Url.hasScheme("www.x.com:8080/a"));
        assertTrue(Url.isUrl("www.example.com/a"));
        assertFalse(Url.isUrl("two words.x"));
        assertTrue(Url.isValid(""));
        assertFalse(Url.isValid(" JavaScript:go()"));
        assertTrue(Url.isTrivial("#top"));
        assertFalse(Url.isTrivial("http://h.example/"));
    }

    @Test
    public void formValuesAreEncodedAsUtf8() {
        // Spaces become "+" and other reserved characters become upper-case percent escapes.
        assertEquals("a+b%26c%3D%2F%7C%7C", Url.encode("a b&c=/||"));
        // A non-ASCII character becomes its three UTF-8 bytes, each escaped, while "-_.*" stay as
        // they are.
        assertEquals("%E5%9B%BD-_.*", Url.encode("\u56fd-_.*"));
        assertEquals("", Url.encode(null));
    }

    @Test
    public void downloadFieldsTakeTheNameFromTheUrl() {
        // Field 3 of the seven is the file name, the last path segment without its query.
        String[] f = Url.buildDownloadInfo("http://h/d/file.jar?v=2", "ref", null, null, null, null, null);
        assertEquals("file.jar", f[3]);
        assertEquals(7, f.length);
        // With an empty name given and no file in the path, the name falls back to string 319.
        assertEquals(Strings.get(319), Url.buildDownloadInfo("http://h/", null, null, "", null, null, null)[3]);
        assertEquals(null, Url.fromLink("http://h/", "r")[3]);
    }

    @Test
    public void splittingKeepsEmptyFieldsUnlessAsked() {
        assertArrayEquals(new String[]{"a", "", "b"}, StringUtil.split("a||b", "|"));
        assertArrayEquals(new String[]{"x", "7", "h,80,/up"}, StringUtil.split("x|7|h,80,/up", "|"));
        assertArrayEquals(new String[]{"a", "b"}, StringUtil.split("a||b", "||"));
        assertArrayEquals(new String[]{"a", "b"}, StringUtil.tokenize("^a^^b^", "^", false));
        // Matching ignores case and the space and dot before an item, and returns the item's
        // position, 1. A whole item must match, so "jpeg" matches neither "jpg" nor "png".
        assertEquals(1, StringUtil.find("jpg, .PNG;gif", "png"));
        assertEquals(-1, StringUtil.find("jpg,png", "jpeg"));
    }

    @Test
    public void sizesFormatAndParse() {
        assertEquals("512B", StringUtil.formatSize(512));
        assertEquals("1.5K", StringUtil.formatSize(1536));
        assertEquals("3.0M", StringUtil.formatSize(3 * 1048576));
        // Sizes below 1024 print in bytes, larger ones with one decimal in K or M (1536 is 1.5K),
        // and a negative size prints as 0B.
        assertEquals("0B", StringUtil.formatSize(-1));
        assertEquals(42, StringUtil.toInt(" 42 "));
        assertEquals(-1, StringUtil.toInt("+x"));
        assertEquals("S112 1.5K", StringUtil.format(Strings.get(112), "1.5K"));
        // The argument replaces the %s placeholder in the format string.
        assertEquals("max 2K!", StringUtil.format("max %s!", "2K"));
    }

    @Test
    public void imageSizesComeFromTheHeaders() {
        byte[] png = new byte[24];
        png[0] = (byte) 0x89; png[1] = 'P'; png[2] = 'N'; png[3] = 'G';
        png[19] = 40; png[23] = 30;
        // PNG width and height are big-endian ints at offsets 16 and 20, so bytes 19 and 23 give
        // 40 by 30.
        assertArrayEquals(new int[]{40, 30}, StringUtil.decodeSize(png));
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 1, 2, 0};
        // GIF stores little-endian shorts from offset 6: bytes 1,1 give 257 and bytes 2,0 give 2.
        assertArrayEquals(new int[]{257, 2}, StringUtil.decodeSize(gif));
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 4, 0, 0,
                (byte) 0xff, (byte) 0xc0, 0, 17, 8, 0, 20, 0, 10, 3};
        // After the 4-byte APP0 segment is skipped, the SOF0 marker gives height 20 and then width
        // 10, and the result lists width first.
        assertArrayEquals(new int[]{10, 20}, StringUtil.decodeSize(jpeg));
        // Header bytes of no known format give 0 by 0.
        assertArrayEquals(new int[]{0, 0}, StringUtil.decodeSize(new byte[12]));
    }

    @Test
    public void recordStringsAreLengthPrefixedUtf8() {
        // At offset 1, a two-byte length of 4 precedes the UTF-8 bytes, where é takes two of them.
        byte[] rec = {9, 0, 4, 'a', (byte) 0xc3, (byte) 0xa9, 'b'};
        assertEquals("a\u00e9b", StringUtil.readString(rec, 1));
        // A negative offset reads as absent: a null string and a length of 0.
        assertEquals(null, StringUtil.readString(rec, -1));
        assertEquals(0, StringUtil.readLength(rec, -1));
        // toBytes gives the bare UTF-8 bytes, without a length prefix.
        assertArrayEquals(new byte[]{'a', (byte) 0xc3, (byte) 0xa9, 'b'}, StringUtil.toBytes("a\u00e9b"));
    }
}
