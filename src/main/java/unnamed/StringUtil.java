package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: text measuring on MIDP fonts named by small font ids, wrapping, bit masks,
 * UTF-8 conversion, stream and resource reading, sizes, splitting, images, and the few
 * settings values the screens read.
 *
 * A font id is a MIDP style (bits 0-2) or'ed with a MIDP size (8 small, 0 medium, 16 large),
 * always on the system face; a negative id means the device's default font.
 */
public final class StringUtil {
    /** id of the UI font the screens copy into BrowserScreen.uiFont */
    public static byte uiFontId = 0;
    /** bit 0 (value 1): the stored settings could not be loaded at start */
    public static int settingsFlags = 0;
    /** returned by image loaders when decoding failed; painters treat it as no image */
    public static Image missingImage;
    /** status bar clock, refreshed by Window once a minute */
    public static String clockText = "";
    public static long lastClockUpdate;

    private static Font[] fonts = new Font[24];

    // ---- settings state ----

    /** Back to the defaults: the UI font of the font-size setting, no flags, no cached fonts. */
    public static void reset() {
        applyFontSetting();
        settingsFlags = 0;
        clearCache();
    }

    public static void setSettingsMissing(boolean settingsMissing) {
        settingsFlags = settingsMissing ? settingsFlags | 1 : settingsFlags & ~1;
    }

    /** Drops the fonts made so far, so a changed setting is seen on the next use. */
    public static void clearCache() {
        fonts = new Font[24];
    }

    /** Nothing to prepare here before the status screen: fonts are made on first use. */
    public static void init() {
    }

    /** Makes the sentinel image the image loaders hand back for data that failed to decode. */
    public static void loadResources() {
        if (missingImage == null) {
            missingImage = Image.createImage(1, 1);
        }
    }

    /** The UI font's size is the font-size setting (RecordStorage.fontSize): 0 medium, 1 small, 2 large, MIDP's size bits. */
    public static void applyFontSetting() {
        uiFontId = (byte) (RecordStorage.fontSize << 3 & 24);
    }

    /** The helpers need nothing from the main screen once it is set up. */
    public static void attach(BrowserScreen screen, boolean settingsMissing) {
    }

    /** History length of a window: fewer pages are kept on a device short of memory. */
    public static int maxHistory() {
        return Device.isLowMemory() ? 4 : 9;
    }

    // ---- fonts ----

    public static Font fontFor(int id) {
        if (id < 0 || id >= fonts.length || (id & 24) == 24) {
            return Font.getDefaultFont();
        }
        Font font = fonts[id];
        if (font == null) {
            fonts[id] = font = Font.getFont(Font.FACE_SYSTEM, id & 7, id & 24);
        }
        return font;
    }

    public static byte fontId(int style, int size) {
        return (byte) ((style & 7) | (size & 24));
    }

    public static int fontIdOf(Font font) {
        return font == null ? -1 : font.getStyle() | font.getSize();
    }

    public static int fontHeight(int id) {
        return fontFor(id).getHeight();
    }

    /** Height of a title line in the UI font; 0 with no title. */
    public static int titleHeight(Object text) {
        return text == null ? 0 : fontHeight(uiFontId);
    }

    public static int textWidth(int id, String text) {
        return text == null ? 0 : fontFor(id).stringWidth(text);
    }

    public static int widthOfChar(int id, char c) {
        return fontFor(id).charWidth(c);
    }

    /** Width of one wide character, the unit for minimum widths. */
    public static int charWidth(int id) {
        return fontFor(id).charWidth('W');
    }

    public static int rangeWidth(int id, char[] chars, int start, int length) {
        return chars == null || length <= 0 ? 0 : fontFor(id).charsWidth(chars, start, length);
    }

    public static int charsWidth(int id, char[] chars) {
        return chars == null ? 0 : fontFor(id).charsWidth(chars, 0, chars.length);
    }

    /**
     * Finds where the piece of text from `from` ends on a line with `room` pixels left.
     * state[2] holds the full line width on entry and the piece's width on return. Returns
     * -1 when no text is left, `from` when nothing fits on a started line.
     */
    public static int breakLine(char[] text, int from, int room, int id, int[] state) {
        if (text == null || from >= text.length) {
            return -1;
        }
        Font font = fontFor(id);
        int end = lineEnd(font, text, from, text.length, room, room >= state[2]);
        state[2] = font.charsWidth(text, from, end - from);
        return end;
    }

    /** Lines of at most `width` pixels; breaks at '\n' and after spaces. */
    public static char[][] wrapText(String text, int width, Font font, int id) {
        if (font == null) {
            font = fontFor(id);
        }
        char[] t = text == null ? new char[0] : text.toCharArray();
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int nl = start;
            while (nl < t.length && t[nl] != '\n') {
                nl++;
            }
            int pos = start;
            do {
                int end = lineEnd(font, t, pos, nl, width, true);
                int cut = end;
                while (cut > pos && t[cut - 1] == ' ') {
                    cut--;
                }
                char[] line = new char[cut - pos];
                System.arraycopy(t, pos, line, 0, line.length);
                lines.addElement(line);
                pos = end;
                while (pos < nl && t[pos] == ' ') {
                    pos++;
                }
            } while (pos < nl);
            if (nl >= t.length) {
                break;
            }
            start = nl + 1;
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * End of the longest run from `from` (before `to`) that fits `width`, cut after the last
     * space when one fits. A fresh line always takes at least one character; a started line
     * takes none when not even a word fits, so the caller moves to a new line.
     */
    private static int lineEnd(Font font, char[] t, int from, int to, int width, boolean fresh) {
        int used = 0;
        int end = from;
        int lastBreak = -1;
        while (end < to) {
            int w = font.charWidth(t[end]);
            if (used + w > width) {
                break;
            }
            used += w;
            if (t[end++] == ' ') {
                lastBreak = end;
            }
        }
        if (end >= to) {
            return to;
        }
        if (t[end] == ' ' && end > from) {
            return end;
        }
        if (lastBreak > from) {
            return lastBreak;
        }
        return fresh ? Math.max(end, from + 1) : from;
    }

    // ---- bit masks ----

    public static boolean hasBit(int value, int mask) {
        return (value & mask) != 0;
    }

    public static int setBit(int value, int mask) {
        return value | mask;
    }

    public static int clearFlag(int value, int mask) {
        return value & ~mask;
    }

    public static int toggleBit(int value, int mask) {
        return value ^ mask;
    }

    // ---- geometry ----

    /** Whether point (px, py) lies in the rectangle x, y, w, h. */
    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }

    /** A release within 20 pixels of its press is a tap; Window counts more as moving far. */
    public static boolean isTap(int x, int y, int pressX, int pressY) {
        return Math.abs(x - pressX) <= 20 && Math.abs(y - pressY) <= 20;
    }

    /** Empties a recorded rectangle so it clips nothing the next time. */
    public static void clearRegion(int[] rect) {
        if (rect != null) {
            for (int i = 0; i < rect.length; i++) {
                rect[i] = 0;
            }
        }
    }

    // ---- strings ----

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean hasText(String s) {
        return s != null && s.length() > 0;
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    /** One list line: control characters such as line breaks become spaces. */
    public static String toDisplay(String s) {
        if (s == null) {
            return "";
        }
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] < ' ') {
                c[i] = ' ';
            }
        }
        return new String(c);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /** Decimal value of the trimmed text, -1 when it is not a number. */
    public static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception ex) {
            return -1;
        }
    }

    public static String concat(String a, String b) {
        return new StringBuffer(orEmpty(a)).append(b).toString();
    }

    public static String concat3(String a, String b, String c) {
        return new StringBuffer(orEmpty(a)).append(b).append(c).toString();
    }

    public static String concatAll(String a, String b, String c, String d) {
        return new StringBuffer(orEmpty(a)).append(b).append(c).append(d).toString();
    }

    public static String concat(Object a, String b, String c, String d, Object e) {
        return new StringBuffer().append(a).append(b).append(c).append(d).append(e).toString();
    }

    public static String replace(String s, String what, String with) {
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int at;
        while ((at = s.indexOf(what, from)) != -1) {
            sb.append(s.substring(from, at)).append(with);
            from = at + what.length();
        }
        return sb.append(s.substring(from)).toString();
    }

    /** Puts the value in place of "%s"; a template without one gets the value after a space. */
    public static String format(String template, String value) {
        return template.indexOf("%s") != -1 ? replace(template, "%s", value) : template + " " + value;
    }

    /**
     * Position of `item` in a list separated by ',', ';', '|' or spaces, ignoring case and a
     * leading dot; -1 when absent.
     */
    public static int find(String list, String item) {
        String[] entries = tokenize(list.replace(';', ',').replace('|', ',').replace(' ', ','), ",", false);
        for (int i = 0; i < entries.length; i++) {
            String e = entries[i].startsWith(".") ? entries[i].substring(1) : entries[i];
            if (e.equalsIgnoreCase(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Fields between occurrences of `sep`, empty ones kept: "a||b" on "|" gives a, "", b. */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return null;
        }
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(sep, from)) != -1) {
            parts.addElement(s.substring(from, at));
            from = at + sep.length();
        }
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Like split; without keepEmpty the empty fields are left out. */
    public static String[] tokenize(String s, String sep, boolean keepEmpty) {
        String[] parts = split(s, sep);
        if (parts == null || keepEmpty) {
            return parts;
        }
        Vector kept = new Vector();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                kept.addElement(parts[i]);
            }
        }
        String[] result = new String[kept.size()];
        kept.copyInto(result);
        return result;
    }

    /** The dialable part of a number: digits and + * #, up to any ';' or '?' parameters; null if none. */
    public static String normalizePhone(String number) {
        if (number == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c == ';' || c == '?') {
                break;
            }
            if (c >= '0' && c <= '9' || c == '+' || c == '*' || c == '#') {
                sb.append(c);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** Id of a lower-case tag name, equal for equal names; -1 for none. */
    public static int tagId(String name) {
        return name == null ? -1 : name.hashCode();
    }

    /** "HH:MM" of the current local time. */
    public static String currentTimeText() {
        Calendar now = Calendar.getInstance();
        int h = now.get(Calendar.HOUR_OF_DAY);
        int m = now.get(Calendar.MINUTE);
        return new StringBuffer().append(h < 10 ? "0" : "").append(h).append(m < 10 ? ":0" : ":").append(m).toString();
    }

    /** 512 gives "512B", 1536 "1.5K", 3145728 "3.0M"; a negative size counts as 0. */
    public static String formatSize(long size) {
        if (size < 1024) {
            return (size < 0 ? 0 : size) + "B";
        }
        long tenths = size < 1048576 ? size * 10 / 1024 : size * 10 / 1048576;
        return new StringBuffer().append(tenths / 10).append('.').append(tenths % 10)
                .append(size < 1048576 ? 'K' : 'M').toString();
    }

    // ---- bytes ----

    public static byte[] toBytes(String s) {
        if (s == null) {
            return new byte[0];
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return s.getBytes();
        }
    }

    public static byte[] toBytes(char[] chars) {
        return toBytes(new String(chars));
    }

    public static String bytesToString(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return new String(data, offset, length);
        }
    }

    public static String bytesToString(byte[] data) {
        return data == null ? null : bytesToString(data, 0, data.length);
    }

    public static void appendChars(byte[] data, int offset, int length, StringBuffer buffer) {
        buffer.append(bytesToString(data, offset, length));
    }

    /** The unsigned 2-byte length at offset; 0 for a missing field (offset -1). */
    public static int readLength(byte[] data, int offset) {
        return offset < 0 ? 0 : (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    /** The length-prefixed UTF-8 string at offset; null for a missing field (offset -1). */
    public static String readString(byte[] data, int offset) {
        return offset < 0 ? null : bytesToString(data, offset + 2, readLength(data, offset));
    }

    /** The text fields a stored entry record starts with: key, name, label and first meta value. */
    public static Object[] decodeFields(byte[] record) {
        Object[] fields = new Object[4];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        try {
            for (int i = 0; i < fields.length; i++) {
                fields[i] = in.readUTF();
            }
        } catch (IOException ex) {
        }
        return fields;
    }

    /** Themes not in the plain form use a hidden encoding that is not decoded: the bytes pass unchanged. */
    public static byte[] decode(byte[] data) {
        return data;
    }

    public static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    // ---- streams ----

    /** Reads `length` bytes, or to the end with length -1, in chunks of `chunk` bytes. */
    public static byte[] readBytes(InputStream in, int length, int chunk) throws IOException {
        if (length >= 0) {
            byte[] data = new byte[length];
            int n = 0;
            int r;
            while (n < length && (r = in.read(data, n, length - n)) != -1) {
                n += r;
            }
            if (n < length) {
                byte[] shorter = new byte[n];
                System.arraycopy(data, 0, shorter, 0, n);
                return shorter;
            }
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buffer = new byte[chunk];
        int r;
        while ((r = in.read(buffer)) != -1) {
            out.write(buffer, 0, r);
        }
        return out.toByteArray();
    }

    /**
     * A bundled resource, looked up through the owner's class (the owner may be a Class). A
     * system class may not see the application's resources, so the application's own class is
     * asked next.
     */
    public static byte[] readResource(String name, Object owner) throws IOException {
        InputStream in = (owner instanceof Class ? (Class) owner : owner.getClass()).getResourceAsStream(name);
        if (in == null) {
            in = StringUtil.class.getResourceAsStream(name);
        }
        if (in == null) {
            throw new IOException(name);
        }
        try {
            return readBytes(in, -1, 1024);
        } finally {
            closeQuietly(in);
        }
    }

    /** Closes a stream, connection or page source, ignoring failures; anything else is left alone. */
    public static void closeQuietly(Object o) {
        try {
            if (o instanceof InputStream) {
                ((InputStream) o).close();
            } else if (o instanceof OutputStream) {
                ((OutputStream) o).close();
            } else if (o instanceof Connection) {
                ((Connection) o).close();
            } else if (o instanceof ContentSource) {
                ((ContentSource) o).stream.close();
            }
        } catch (IOException ex) {
        }
    }

    public static void sleep(long ms) {
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ex) {
            }
        }
    }

    // ---- images ----

    public static Image createImage(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    /** The bundled image "/name.png", or null when there is none. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception ex) {
            return null;
        }
    }

    /** Nearest-neighbour copy at width x height, keeping transparency. */
    public static Image scaleImage(Image image, int width, int height) {
        int sw = image.getWidth();
        int sh = image.getHeight();
        if (width <= 0 || height <= 0) {
            return image;
        }
        int[] src = new int[sw * sh];
        image.getRGB(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * sh / height * sw;
            for (int x = 0; x < width; x++) {
                dst[y * width + x] = src[row + x * sw / width];
            }
        }
        return Image.createRGBImage(dst, width, height, true);
    }

    /** A copy whose every pixel has the given alpha (0-255), for translucent overlays. */
    public static Image tint(int alpha, Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = alpha << 24 | rgb[i] & 0xffffff;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** {width, height} read from PNG, GIF or JPEG bytes; {0, 0} when not known. */
    public static int[] decodeSize(byte[] d) {
        int[] size = new int[2];
        if (d == null || d.length < 10) {
            return size;
        }
        if (d.length >= 24 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            size[0] = readInt(d, 16);
            size[1] = readInt(d, 20);
        } else if (d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            size[0] = (d[6] & 0xff) | (d[7] & 0xff) << 8;
            size[1] = (d[8] & 0xff) | (d[9] & 0xff) << 8;
        } else if ((d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            int i = 2;
            while (i + 9 < d.length && (d[i] & 0xff) == 0xff) {
                int marker = d[i + 1] & 0xff;
                // SOF0-SOF15 carry the frame size; C4, C8 and CC are other tables.
                if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                    size[1] = readLength(d, i + 5);
                    size[0] = readLength(d, i + 7);
                    break;
                }
                i += 2 + readLength(d, i + 2);
            }
        }
        return size;
    }

    /** Key of a decoded image: the data it came from, its index and its size. */
    public static Long cacheKey(byte[] data, int index, int width, int height) {
        long hash = data == null ? 0 : data.hashCode();
        return new Long(hash << 32 ^ (long) index << 24 ^ (width & 0xfff) << 12 ^ height & 0xfff);
    }

    // ---- screens ----

    /** Shows a message, then returns to `next` (the current screen when next is an Alert or null). */
    public static void showMessage(Display display, String text, Displayable next) {
        Alert alert = new Alert(null, text, null, AlertType.INFO);
        if (next == null || next instanceof Alert) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, next);
        }
    }

    /**
     * A question that stays up (or `timeout` ms when positive) until `command` is chosen; the
     * main screen's commandAction acts on it (with no command the Alert returns to `next`).
     */
    public static void showConfirm(Display display, String text, Displayable next, int timeout, Command command) {
        Alert alert = new Alert(null, text, null, AlertType.CONFIRMATION);
        alert.setTimeout(timeout > 0 ? timeout : Alert.FOREVER);
        if (command != null) {
            alert.addCommand(command);
            alert.setCommandListener(BrowserScreen.getInstance());
        }
        display.setCurrent(alert, next);
    }

    /**
     * Orders the columns of {ids, counts} by count, largest first, so the windows holding the
     * most pages are freed first.
     */
    public static int[][] sortRows(int[][] rows) {
        int n = rows[1].length;
        for (int i = 1; i < n; i++) {
            for (int j = i; j > 0 && rows[1][j - 1] < rows[1][j]; j--) {
                for (int r = 0; r < rows.length; r++) {
                    int t = rows[r][j];
                    rows[r][j] = rows[r][j - 1];
                    rows[r][j - 1] = t;
                }
            }
        }
        return rows;
    }
}
