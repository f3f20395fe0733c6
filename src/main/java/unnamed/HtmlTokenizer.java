package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Splits an HTML or WML document into the tokens HtmlRenderer reads, one per advance. Types: 0
 * nothing read yet, 1 end of document, 2 start tag, 3 end tag, 4 text, 5 comment or declaration,
 * 6 raw text of a script, style, textarea, title or xmp element (tagName names the element), 998
 * an end tag that closes no open element. It keeps the stack of open elements, so every start
 * tag gets exactly one end token: self-closed and void tags get theirs on the next advance, a
 * missing end tag is made up when an outer one arrives or a sibling of the same kind starts.
 */
public final class HtmlTokenizer {
    public int tokenType = 0;
    public String tagName = null;
    public int attributeCount = 0;
    /** The start tag just read has no content: its end token follows at once. */
    public boolean ended = false;

    private char[] buf = null;
    private int pos = 0;
    private int end = 0;
    private String text = null;
    private String[] attrNames = new String[8];
    private String[] attrValues = new String[8];
    private final Vector open = new Vector();
    /** An end tag whose inner elements are being closed first. */
    private String pendingEnd = null;
    /** A start tag held back while the element it implies closed gets its end token. */
    private boolean pendingStart = false;
    private String pendingName = null;
    private boolean pendingEnded = false;
    private int pendingCount = 0;
    /** The raw-text element whose content comes next, read up to its end tag. */
    private String rawElement = null;
    private int preDepth = 0;

    private static final String VOID_TAGS = ",br,img,input,hr,meta,link,base,area,col,param,frame,embed,source,wbr,keygen,postfield,setvar,timer,";
    private static final String RAW_TAGS = ",script,style,textarea,title,xmp,";
    /** For each tag that closes an open sibling, the tags it closes. */
    private static final String[][] AUTO_CLOSE = {
        {"li", ",li,"}, {"option", ",option,"}, {"p", ",p,"}, {"tr", ",tr,td,th,"}, {"td", ",td,th,"},
        {"th", ",td,th,"}, {"dt", ",dt,dd,"}, {"dd", ",dt,dd,"}, {"div", ",p,"}, {"table", ",p,"},
        {"ul", ",p,"}, {"ol", ",p,"}, {"form", ",p,"}, {"h1", ",p,"}, {"h2", ",p,"}, {"h3", ",p,"}
    };
    private static final String[] ENTITIES = {
        "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0", "copy", "\u00a9",
        "reg", "\u00ae", "middot", "\u00b7", "laquo", "\u00ab", "raquo", "\u00bb", "hellip", "\u2026",
        "mdash", "\u2014", "ndash", "\u2013", "bull", "\u2022", "times", "\u00d7", "euro", "\u20ac"
    };

    /**
     * Reads the whole document and decodes it with the given charset or, without one, the charset
     * its meta tag or XML declaration names, else UTF-8. An unknown charset throws
     * UnsupportedEncodingException, which HtmlRenderer lets through to the loader.
     */
    public final void start(InputStream in, Object charsetName) throws IOException {
        byte[] data = StringUtil.readBytes(in, -1, 2048);
        String cs = (String) charsetName;
        if (StringUtil.isEmpty(cs)) {
            cs = declaredCharset(data);
        }
        this.buf = new String(data, cs == null ? "UTF-8" : cs).toCharArray();
        this.end = this.buf.length;
        // A byte order mark is not text.
        this.pos = this.end > 0 && this.buf[0] == '\ufeff' ? 1 : 0;
    }

    /** Finds charset= or encoding= in the first kilobyte, as a meta tag or XML declaration. */
    private static String declaredCharset(byte[] data) {
        String head = new String(data, 0, Math.min(data.length, 1024)).toLowerCase();
        int i = head.indexOf("charset=");
        int skip = 8;
        if (i == -1) {
            i = head.indexOf("encoding=");
            skip = 9;
        }
        if (i == -1) {
            return null;
        }
        i += skip;
        while (i < head.length() && (head.charAt(i) == '"' || head.charAt(i) == '\'' || head.charAt(i) == ' ')) {
            i++;
        }
        int j = i;
        while (j < head.length() && (Character.isDigit(head.charAt(j)) || Character.isLowerCase(head.charAt(j)) || head.charAt(j) == '-' || head.charAt(j) == '_')) {
            j++;
        }
        return j > i ? head.substring(i, j) : null;
    }

    /**
     * Mode 0 starts the document afresh; mode 3 tells that the reader has taken the current end
     * token, so its element leaves the open stack.
     */
    public final void setMode(int mode) {
        if (mode == 0) {
            this.open.removeAllElements();
            this.pendingEnd = null;
            this.pendingStart = false;
            this.preDepth = 0;
        } else if (mode == 3 && this.tokenType == 3 && !this.open.isEmpty()) {
            String closed = (String) this.open.lastElement();
            this.open.removeElementAt(this.open.size() - 1);
            if ("pre".equals(closed)) {
                this.preDepth--;
            }
        }
    }

    public final void advance() {
        this.text = null;
        this.attributeCount = 0;
        if (this.tokenType == 2 && this.ended) {
            // The end token of a self-closed or void element.
            this.tokenType = 3;
            this.ended = false;
            return;
        }
        this.ended = false;
        if (this.pendingEnd != null) {
            String top = (String) this.open.lastElement();
            this.tokenType = 3;
            this.tagName = top;
            if (top.equals(this.pendingEnd)) {
                this.pendingEnd = null;
            }
            return;
        }
        if (this.pendingStart) {
            if (closesOpen(this.pendingName)) {
                this.tokenType = 3;
                this.tagName = (String) this.open.lastElement();
                return;
            }
            this.pendingStart = false;
            emitStart(this.pendingName, this.pendingCount, this.pendingEnded);
            return;
        }
        if (this.rawElement != null) {
            readRaw();
            return;
        }
        if (this.buf == null || this.pos >= this.end) {
            this.tokenType = 1;
            this.tagName = null;
            return;
        }
        if (this.buf[this.pos] == '<' && this.pos + 1 < this.end) {
            char c = this.buf[this.pos + 1];
            if (c == '!' || c == '?') {
                readDeclaration();
                return;
            }
            if (c == '/' || isNameChar(c)) {
                readTag();
                return;
            }
        }
        readText();
    }

    private void readText() {
        int start = this.pos;
        // A '<' that starts no tag is text.
        int i = start + 1;
        while (i < this.end && !(this.buf[i] == '<' && i + 1 < this.end
                && (isNameChar(this.buf[i + 1]) || this.buf[i + 1] == '/' || this.buf[i + 1] == '!' || this.buf[i + 1] == '?'))) {
            i++;
        }
        this.pos = i;
        this.tokenType = 4;
        this.tagName = null;
        this.text = decode(start, i, this.preDepth == 0);
    }

    private void readDeclaration() {
        int start = this.pos;
        if (regionMatches(start, "<![CDATA[", false)) {
            int close = indexOf("]]>", start + 9);
            close = close == -1 ? this.end : close;
            this.pos = Math.min(close + 3, this.end);
            this.tokenType = 4;
            this.tagName = null;
            this.text = new String(this.buf, start + 9, Math.max(close - start - 9, 0));
            return;
        }
        String closer = regionMatches(start, "<!--", false) ? "-->" : ">";
        int close = indexOf(closer, start + 2);
        close = close == -1 ? this.end : close + closer.length();
        this.pos = close;
        this.tokenType = 5;
        this.tagName = null;
        this.text = new String(this.buf, start, close - start);
    }

    private void readTag() {
        boolean closing = this.buf[this.pos + 1] == '/';
        int i = this.pos + (closing ? 2 : 1);
        int nameStart = i;
        while (i < this.end && isNameChar(this.buf[i])) {
            i++;
        }
        String name = new String(this.buf, nameStart, i - nameStart).toLowerCase();
        int count = 0;
        boolean selfClosed = false;
        while (i < this.end && this.buf[i] != '>') {
            char c = this.buf[i];
            if (c == '/') {
                selfClosed = true;
                i++;
            } else if (c <= ' ') {
                i++;
            } else {
                selfClosed = false;
                int a = i;
                while (i < this.end && this.buf[i] > ' ' && this.buf[i] != '=' && this.buf[i] != '>' && !(this.buf[i] == '/' && i + 1 < this.end && this.buf[i + 1] == '>')) {
                    i++;
                }
                String attr = new String(this.buf, a, i - a).toLowerCase();
                while (i < this.end && this.buf[i] <= ' ') {
                    i++;
                }
                String value = "";
                if (i < this.end && this.buf[i] == '=') {
                    i++;
                    while (i < this.end && this.buf[i] <= ' ') {
                        i++;
                    }
                    int v;
                    if (i < this.end && (this.buf[i] == '"' || this.buf[i] == '\'')) {
                        char q = this.buf[i++];
                        v = i;
                        while (i < this.end && this.buf[i] != q) {
                            i++;
                        }
                        value = decode(v, i, false);
                        i++;
                    } else {
                        v = i;
                        while (i < this.end && this.buf[i] > ' ' && this.buf[i] != '>') {
                            i++;
                        }
                        value = decode(v, i, false);
                    }
                }
                if (!closing) {
                    addAttribute(count++, attr, value);
                }
            }
        }
        this.pos = Math.min(i + 1, this.end);
        if (closing) {
            this.tagName = name;
            if (this.open.contains(name)) {
                // Inner elements left open get their end tokens first.
                this.pendingEnd = name;
                this.tokenType = 3;
                this.tagName = (String) this.open.lastElement();
                if (this.tagName.equals(name)) {
                    this.pendingEnd = null;
                }
            } else {
                this.tokenType = 998;
            }
            return;
        }
        boolean ended = selfClosed || VOID_TAGS.indexOf("," + name + ",") != -1;
        if (closesOpen(name)) {
            this.pendingStart = true;
            this.pendingName = name;
            this.pendingEnded = ended;
            this.pendingCount = count;
            this.tokenType = 3;
            this.tagName = (String) this.open.lastElement();
            return;
        }
        emitStart(name, count, ended);
    }

    private void emitStart(String name, int count, boolean ended) {
        this.tokenType = 2;
        this.tagName = name;
        this.attributeCount = count;
        this.ended = ended;
        // Every start tag is pushed; an ended one leaves with its end token on the next advance.
        this.open.addElement(name);
        if ("pre".equals(name)) {
            this.preDepth++;
        }
        if (!ended && RAW_TAGS.indexOf("," + name + ",") != -1) {
            this.rawElement = name;
        }
    }

    /** True when the start of name implies that the innermost open element ends. */
    private boolean closesOpen(String name) {
        if (this.open.isEmpty()) {
            return false;
        }
        String top = (String) this.open.lastElement();
        for (int i = 0; i < AUTO_CLOSE.length; i++) {
            if (AUTO_CLOSE[i][0].equals(name)) {
                return AUTO_CLOSE[i][1].indexOf("," + top + ",") != -1;
            }
        }
        return false;
    }

    private void readRaw() {
        String name = this.rawElement;
        this.rawElement = null;
        int start = this.pos;
        int i = start;
        while (i < this.end && !(this.buf[i] == '<' && i + 1 < this.end && this.buf[i + 1] == '/'
                && regionMatches(i + 2, name, true))) {
            i++;
        }
        this.pos = i;
        this.tokenType = 6;
        this.tagName = name;
        // Only textarea and title content holds entities; scripts and styles are taken as they are.
        boolean entities = "textarea".equals(name) || "title".equals(name);
        this.text = entities ? decode(start, i, "title".equals(name)) : new String(this.buf, start, i - start);
    }

    private void addAttribute(int index, String name, String value) {
        if (index == this.attrNames.length) {
            String[] names = new String[index * 2];
            String[] values = new String[index * 2];
            System.arraycopy(this.attrNames, 0, names, 0, index);
            System.arraycopy(this.attrValues, 0, values, 0, index);
            this.attrNames = names;
            this.attrValues = values;
        }
        this.attrNames[index] = name;
        this.attrValues[index] = value;
    }

    /** Resolves character references; collapse turns each run of white space into one space. */
    private String decode(int from, int to, boolean collapse) {
        StringBuffer sb = new StringBuffer(to - from);
        boolean space = false;
        for (int i = from; i < to; i++) {
            char c = this.buf[i];
            if (collapse && (c == ' ' || c == '\n' || c == '\r' || c == '\t')) {
                if (!space) {
                    sb.append(' ');
                }
                space = true;
                continue;
            }
            space = false;
            if (c == '&') {
                int semi = i + 1;
                while (semi < to && semi - i < 10 && this.buf[semi] != ';' && this.buf[semi] != '&' && this.buf[semi] > ' ') {
                    semi++;
                }
                String ref = semi < to && this.buf[semi] == ';' ? new String(this.buf, i + 1, semi - i - 1) : null;
                String value = ref == null ? null : entity(ref);
                if (value != null) {
                    sb.append(value);
                    i = semi;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String entity(String ref) {
        try {
            if (ref.startsWith("#x") || ref.startsWith("#X")) {
                return String.valueOf((char) Integer.parseInt(ref.substring(2), 16));
            }
            if (ref.startsWith("#")) {
                return String.valueOf((char) Integer.parseInt(ref.substring(1)));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        for (int i = 0; i < ENTITIES.length; i += 2) {
            if (ENTITIES[i].equals(ref)) {
                return ENTITIES[i + 1];
            }
        }
        return null;
    }

    private static boolean isNameChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == ':' || c == '_';
    }

    private boolean regionMatches(int at, String s, boolean ignoreCase) {
        if (at + s.length() > this.end) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = this.buf[at + i];
            if (c != s.charAt(i) && !(ignoreCase && Character.toLowerCase(c) == s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private int indexOf(String s, int from) {
        for (int i = from; i + s.length() <= this.end; i++) {
            if (regionMatches(i, s, false)) {
                return i;
            }
        }
        return -1;
    }

    public final String attributeName(int i) {
        return this.attrNames[i];
    }

    public final String attributeValue(int i) {
        return this.attrValues[i];
    }

    public final String textValue() {
        return this.text;
    }

    public final void close() {
        this.buf = null;
        this.open.removeAllElements();
    }

    /** The renderer and the tokens are out of step, so the rest of the document can't be read. */
    public static void reportError(String message) {
        throw new IllegalStateException(message);
    }
}
