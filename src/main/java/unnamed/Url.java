package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A URL split into scheme, host, port, path, query and fragment, and the URL rules the
 * screens share: resolving a link against its page, form encoding, and the scheme checks.
 */
public final class Url {
    public String host;
    private String scheme;
    private int port = -1;
    public String path = "";
    private String query;
    private String fragment;
    private final boolean keepFragment;

    public Url(String text) {
        this(text, true);
    }

    /** keepFragment false leaves the "#..." part out of normalized(). */
    public Url(String text, boolean keepFragment) {
        this.keepFragment = keepFragment;
        String s = text == null ? "" : text.trim();
        int at;
        if ((at = s.indexOf('#')) != -1) {
            fragment = s.substring(at + 1);
            s = s.substring(0, at);
        }
        if ((at = schemeEnd(s)) != -1) {
            scheme = s.substring(0, at).toLowerCase();
            s = s.substring(at + 1);
        }
        if (s.startsWith("//")) {
            int end = 2;
            while (end < s.length() && s.charAt(end) != '/' && s.charAt(end) != '?') {
                end++;
            }
            String authority = s.substring(2, end);
            authority = authority.substring(authority.lastIndexOf('@') + 1);
            int colon = authority.lastIndexOf(':');
            if (colon != -1 && StringUtil.isNumeric(authority.substring(colon + 1))) {
                port = Integer.parseInt(authority.substring(colon + 1));
                authority = authority.substring(0, colon);
            }
            host = authority.toLowerCase();
            s = s.substring(end);
        }
        if ((at = s.indexOf('?')) != -1) {
            query = s.substring(at + 1);
            s = s.substring(0, at);
        }
        path = s;
    }

    /** The URL rebuilt with lower-case scheme and host, no default port, and "/" for an empty path. */
    public final String normalized() {
        StringBuffer sb = new StringBuffer();
        if (scheme != null) {
            sb.append(scheme).append(':');
        }
        if (host != null) {
            sb.append("//").append(host);
            if (port != -1 && !(port == 80 && "http".equals(scheme)) && !(port == 443 && "https".equals(scheme))) {
                sb.append(':').append(port);
            }
            if (path.length() == 0) {
                sb.append('/');
            }
        }
        sb.append(path);
        if (query != null) {
            sb.append('?').append(query);
        }
        if (keepFragment && fragment != null) {
            sb.append('#').append(fragment);
        }
        return sb.toString();
    }

    /** Index of the ':' ending a scheme (a letter, then letters, digits, '+' or '-'), or -1. */
    private static int schemeEnd(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ':') {
                return i > 0 ? i : -1;
            }
            boolean letter = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
            if (!letter && (i == 0 || !(c >= '0' && c <= '9' || c == '+' || c == '-'))) {
                return -1;
            }
            i++;
        }
        return -1;
    }

    /**
     * The absolute form of `link` on the page at `base`: "b.htm" on "http://h/a/x.htm" gives
     * "http://h/a/b.htm", "../c" gives "http://h/c", "/d" gives "http://h/d".
     */
    public static String resolve(String base, String link) {
        if (base == null || link == null || schemeEnd(link) != -1) {
            return link;
        }
        Url b = new Url(base, false);
        if (link.length() == 0) {
            return b.normalized();
        }
        if (link.startsWith("#")) {
            return b.normalized() + link;
        }
        if (link.startsWith("//")) {
            return b.scheme == null ? link : b.scheme + ":" + link;
        }
        StringBuffer sb = new StringBuffer();
        if (b.scheme != null) {
            sb.append(b.scheme).append(':');
        }
        if (b.host != null) {
            sb.append("//").append(b.host);
            if (b.port != -1) {
                sb.append(':').append(b.port);
            }
        }
        if (link.startsWith("?")) {
            return sb.append(b.path.length() == 0 && b.host != null ? "/" : b.path).append(link).toString();
        }
        String merged = link.startsWith("/") ? link : b.path.substring(0, b.path.lastIndexOf('/') + 1) + link;
        if (b.host != null && !merged.startsWith("/")) {
            merged = "/" + merged;
        }
        return sb.append(removeDots(merged)).toString();
    }

    /** Drops "." segments and a ".." with the segment before it; the query is left as it is. */
    private static String removeDots(String path) {
        int q = path.indexOf('?');
        String tail = q == -1 ? "" : path.substring(q);
        String[] parts = StringUtil.split(q == -1 ? path : path.substring(0, q), "/");
        String[] out = new String[parts.length];
        int n = 0;
        for (int i = 0; i < parts.length; i++) {
            boolean last = i == parts.length - 1;
            if (parts[i].equals(".") || parts[i].equals("..")) {
                if (parts[i].equals("..") && n > 1) {
                    n--;
                }
                if (last) {
                    out[n++] = "";
                }
            } else {
                out[n++] = parts[i];
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append(i > 0 ? "/" : "").append(out[i]);
        }
        return sb.append(tail).toString();
    }

    /** Form encoding of the UTF-8 bytes: letters, digits and "-_.*" stay, space becomes '+'. */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        byte[] b = StringUtil.toBytes(s);
        StringBuffer sb = new StringBuffer(b.length + 8);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** The reverse of encode; "" (what encode makes of null) gives null. */
    public static String decode(String s) {
        if (StringUtil.isEmpty(s)) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = StringUtil.toBytes(String.valueOf(c == '+' ? ' ' : c));
                out.write(b, 0, b.length);
            }
        }
        return StringUtil.bytesToString(out.toByteArray());
    }

    /** The last path segment of a URL, without query or fragment; null when there is none. */
    private static String fileName(String url) {
        if (url == null) {
            return null;
        }
        Url u = new Url(url, false);
        String name = u.path.substring(u.path.lastIndexOf('/') + 1);
        return name.length() == 0 ? null : name;
    }

    /**
     * Download fields {0 url, 1 referrer, 2 size, 3 file name, 4, 5 content type, 6} of a
     * plain link: the name comes from the URL, the other fields are not known yet.
     */
    public static String[] fromLink(String url, String referrer) {
        return new String[]{url, referrer, null, fileName(url), null, null};
    }

    /** The download fields as given; a missing file name is taken from the URL, else the default name. */
    public static String[] buildDownloadInfo(String url, String referrer, String size, String name,
            String f4, String type, String f6) {
        if (StringUtil.isEmpty(name) && (name = fileName(url)) == null) {
            name = Strings.get(319);
        }
        return new String[]{url, referrer, size, name, f4, type, f6};
    }

    public static boolean hasScheme(String s) {
        return s != null && schemeEnd(s) != -1;
    }

    /** The browser's own pages and actions ("ext:..."). */
    public static boolean isInternal(String s) {
        return s != null && s.startsWith("ext:");
    }

    public static boolean isLocalFile(String s) {
        return s != null && s.toLowerCase().startsWith("file:");
    }

    public static boolean isRemote(Object target) {
        if (!(target instanceof String)) {
            return false;
        }
        String s = ((String) target).toLowerCase();
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /** Links the browser can open in a tab: relative ones and http, https, file and ext. */
    public static boolean isSupported(String s) {
        if (s == null) {
            return false;
        }
        if (!hasScheme(s)) {
            return true;
        }
        String scheme = new Url(s).scheme;
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("file") || scheme.equals("ext");
    }

    /** Text that says nowhere: empty, an anchor on the same page, a script or a browser page. */
    public static boolean isTrivial(String s) {
        return !isValid(s) || s.trim().length() == 0 || s.trim().startsWith("#") || isInternal(s);
    }

    /** Typed text that is an address rather than words: a scheme, or a dotted host with no spaces. */
    public static boolean isUrl(String s) {
        if (s == null || (s = s.trim()).length() == 0 || s.indexOf(' ') != -1) {
            return false;
        }
        if (hasScheme(s)) {
            return true;
        }
        int end = s.indexOf('/');
        String h = end == -1 ? s : s.substring(0, end);
        int dot = h.indexOf('.');
        return dot > 0 && dot < h.length() - 1;
    }

    /** A request that can be made: any text but a script; "" is the command request's URL. */
    public static boolean isValid(String s) {
        return s != null && !s.trim().toLowerCase().startsWith("javascript:");
    }
}
