package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds the arrays BrowserScreen.submitRequest takes and the pages loads go into, and keeps the
 * form cache: the values typed into each page's forms, filled in again when the page loads next.
 * A request is {0 URL, 1 -, 2 scheme for a URL without one, 3 label, 4 -, 5/6 parameter names
 * and values, 7/8 the form's original names and values, 9 int[]{level, form, urlType, encType},
 * 10 method, 11 upload screen, 12 -, 13 the request that attached text extends}. Form is 0 for a
 * link, 1 for a form sent with GET and 2 with POST; encType -1 none, 0 URL-encoded, 1 multipart.
 * A target is {0 window, 1 source page, 2 int[]{request type}, 3 destination page}.
 */
public final class PageFactory {
    /** Page URL -> {String[] names, String[] values} typed into its forms. */
    private static Hashtable formCache = new Hashtable();

    private static Object[] request(String url, int level, int form, int urlType, int encType, String method) {
        Object[] r = new Object[14];
        r[0] = url;
        r[9] = new int[]{level, form, urlType, encType};
        r[10] = method;
        r[13] = r;
        return r;
    }

    /** A request for url at the given level; source tells who asks (6: the status screen). */
    public static Object[] urlRequest(String url, int level, int source) {
        return request(url, level, 0, source, -1, "GET");
    }

    /** A command for the command server: no URL, only the named parameters. */
    public static Object[] buildParams(String[] names, String[] values) {
        Object[] r = request("", 0, 2, 0, 0, "POST");
        r[5] = names;
        r[6] = values;
        return r;
    }

    /** A form submission from its fields as sent and as the page had them. */
    public static Object[] formRequest(String action, String method, boolean multipart, String[] names, String[] values,
            String[] oriNames, String[] oriValues, int level) {
        boolean post = "post".equalsIgnoreCase(method);
        Object[] r = request(action, level, post ? 2 : 1, 0, post ? (multipart ? 1 : 0) : -1, post ? "POST" : "GET");
        r[5] = names;
        r[6] = values;
        r[7] = oriNames;
        r[8] = oriValues;
        return r;
    }

    /** Adds the parameters of a query-like text ("a=1&b=2") to a request. */
    public static void attach(Object[] request, String text) {
        if (request == null || StringUtil.isEmpty(text)) {
            return;
        }
        String[] pairs = StringUtil.split(text, "&");
        String[] names = (String[]) request[5];
        String[] values = (String[]) request[6];
        int n = names == null ? 0 : names.length;
        String[] newNames = new String[n + pairs.length];
        String[] newValues = new String[n + pairs.length];
        if (n > 0) {
            System.arraycopy(names, 0, newNames, 0, n);
            System.arraycopy(values, 0, newValues, 0, n);
        }
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            newNames[n + i] = eq == -1 ? pairs[i] : pairs[i].substring(0, eq);
            newValues[n + i] = eq == -1 ? "" : pairs[i].substring(eq + 1);
        }
        request[5] = newNames;
        request[6] = newValues;
    }

    public static Page newPage(int level) {
        Page page = Page.create();
        page.level = level;
        return page;
    }

    /** A target whose source is the window's page. */
    public static Object[] buildTarget(Window window, int requestType, Page page) {
        return linkedTarget(window, window == null ? null : window.activeEntry(), requestType, page);
    }

    public static Object[] linkedTarget(Window window, Page srcPage, int requestType, Page page) {
        return new Object[]{window, srcPage, new int[]{requestType}, page};
    }

    /**
     * The level a request loads at: command requests 0; -1 takes 0 from a special source page and
     * 1 otherwise; level 1 for a favourite (URL type 1) becomes 4.
     */
    public static int resolveLevel(int level, String url, boolean srcSpecial, byte urlType) {
        if (PageLoader.isCommand(url)) {
            return 0;
        }
        if (level == -1) {
            level = srcSpecial ? 0 : 1;
        }
        return level == 1 && urlType == 1 ? 4 : level;
    }

    /** The value of the named field, "" when the field is missing. */
    public static String findValue(String[] names, String[] values, String name) {
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (name.equals(names[i]) && values[i] != null) {
                    return values[i];
                }
            }
        }
        return "";
    }

    /**
     * A page made of raw bytes: an image page for images, a rendered page for HTML and text, null
     * for any other content.
     */
    public static Object create(Object contentType, byte[] data, int level) {
        if (data == null) {
            return null;
        }
        Page page = newPage(level);
        return PageLoader.fill(page, (String) contentType, data, null) ? page : null;
    }

    /** Keeps the fields the user changed on a form of pageUrl, to fill them in next time. */
    static synchronized void remember(String pageUrl, String[] names, String[] values, String[] oriNames,
            String[] oriValues) {
        if (pageUrl == null || names == null || values == null) {
            return;
        }
        String[][] kept = cachedFields(pageUrl);
        Hashtable fields = new Hashtable();
        if (kept != null) {
            for (int i = 0; i < kept[0].length; i++) {
                fields.put(kept[0][i], kept[1][i]);
            }
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null && values[i] != null && !values[i].equals(findValue(oriNames, oriValues, names[i]))
                    && !values[i].startsWith("file|")) {
                fields.put(names[i], values[i]);
            }
        }
        if (fields.isEmpty()) {
            return;
        }
        String[][] pairs = new String[2][fields.size()];
        int i = 0;
        for (Enumeration e = fields.keys(); e.hasMoreElements(); i++) {
            pairs[0][i] = (String) e.nextElement();
            pairs[1][i] = (String) fields.get(pairs[0][i]);
        }
        formCache.put(pageUrl, pairs);
    }

    /** The {names, values} kept for pageUrl, or null. */
    static synchronized String[][] cachedFields(String pageUrl) {
        return pageUrl == null ? null : (String[][]) formCache.get(pageUrl);
    }

    public static synchronized void clearSession() {
        formCache.clear();
    }

    /** The form cache as bytes, null when it is empty. */
    public static synchronized byte[] serializeCache() {
        if (formCache.isEmpty()) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(formCache.size());
            for (Enumeration e = formCache.keys(); e.hasMoreElements();) {
                String url = (String) e.nextElement();
                String[][] pairs = (String[][]) formCache.get(url);
                out.writeUTF(url);
                out.writeInt(pairs[0].length);
                for (int i = 0; i < pairs[0].length; i++) {
                    out.writeUTF(pairs[0][i]);
                    out.writeUTF(pairs[1][i]);
                }
            }
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized void restore(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Hashtable cache = new Hashtable();
            int count = in.readInt();
            for (int c = 0; c < count; c++) {
                String url = in.readUTF();
                String[][] pairs = new String[2][in.readInt()];
                for (int i = 0; i < pairs[0].length; i++) {
                    pairs[0][i] = in.readUTF();
                    pairs[1][i] = in.readUTF();
                }
                cache.put(url, pairs);
            }
            formCache = cache;
        } catch (Exception e) {
            // A damaged blob leaves the cache as it was.
        }
    }
}
