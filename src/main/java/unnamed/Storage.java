/*
 * A single instance, created and filled on first use, holds cookies as {domain, path, name, value,
 * expiry} arrays. load and save turn the live cookies into a stored form: a count, then four UTF
 * strings and an expiry long per cookie. setCookie parses a Set-Cookie header, replaces any cookie
 * with the same domain, path and name, and adds the new one unless it has already expired.
 * getCookie joins the cookies matching a URL's host and path into one header value. All the
 * methods use the instance as their lock, so the shown methods never read and write the list at
 * the same time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The cookie jar: the cookies servers set, sent back to the hosts and paths they belong to.
 * Cookies with an expiry date are kept in the CK record store; session cookies live until exit.
 */
public final class Storage {
    /**
     * Set by getInstance and never cleared; load runs once, when it is created.
     */
    private static Storage instance = null;
    /** Each cookie is {domain, path, name, value, Long expiry (0 for the session)}. */
    private final Vector cookies = new Vector();

    /**
     * Three letters per month, so the index of a match divided by 3 is Calendar's zero-based
     * month: "jun" sits at 15, giving 5.
     */
    private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";

    public static synchronized Storage getInstance() {
        if (instance == null) {
            instance = new Storage();
            instance.load();
        }
        return instance;
    }

    private void load() {
        DataInputStream in = null;
        try {
            byte[] data = RecordStorage.loadCookies();
            if (data == null) {
                return;
            }
            in = new DataInputStream(new ByteArrayInputStream(data));
            // The layout save writes: the count, then domain, path, name and value as UTF strings
            // and the expiry as a long.
            int count = in.readInt();
            long now = System.currentTimeMillis();
            for (int i = 0; i < count; i++) {
                Object[] cookie = {in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), new Long(in.readLong())};
                // Cookies already past their expiry are not read back; session cookies were never
                // written.
                if (((Long) cookie[4]).longValue() > now) {
                    this.cookies.addElement(cookie);
                }
            }
        } catch (Exception e) {
            // A damaged store leaves the jar with what was read.
        } finally {
            StringUtil.closeQuietly(in);
        }
    }

    /** Writes the cookies that outlive the session. */
    public final synchronized void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            long now = System.currentTimeMillis();
            Vector kept = new Vector();
            for (int i = 0; i < this.cookies.size(); i++) {
                Object[] cookie = (Object[]) this.cookies.elementAt(i);
                // An expiry of 0 fails this test, so session cookies, and cookies marked -1 for
                // removal, stay out of the store.
                if (((Long) cookie[4]).longValue() > now) {
                    kept.addElement(cookie);
                }
            }
            out.writeInt(kept.size());
            for (int i = 0; i < kept.size(); i++) {
                Object[] cookie = (Object[]) kept.elementAt(i);
                for (int j = 0; j < 4; j++) {
                    out.writeUTF((String) cookie[j]);
                }
                out.writeLong(((Long) cookie[4]).longValue());
            }
            out.close();
            RecordStorage.saveCookies(bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public final synchronized void clearCookies() {
        this.cookies.removeAllElements();
        // The store is rewritten at once, so the cleared jar also survives a restart.
        save();
    }

    /**
     * Takes one Set-Cookie header of an answer from url. A cookie without a domain belongs to the
     * answering host, one without a path to the directory of the URL's path; an expiry in the
     * past, or Max-Age 0, removes it.
     */
    public final synchronized void setCookie(String url, String header) {
        String[] parts = StringUtil.split(header, ";");
        int eq = parts[0].indexOf('=');
        // The first part must be name=value with a non-empty name; otherwise the whole header is
        // ignored.
        if (eq <= 0) {
            return;
        }
        String host = hostOf(url);
        String path = pathOf(url);
        int slash = path.lastIndexOf('/');
        // The default path is the directory of the URL's path: "/a/b/c.html" gives "/a/b", and
        // "/index.html" (slash at 0) gives "/".
        path = slash > 0 ? path.substring(0, slash) : "/";
        String domain = host;
        long expiry = 0;
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int at = part.indexOf('=');
            String key = (at == -1 ? part : part.substring(0, at)).trim().toLowerCase();
            String value = at == -1 ? "" : part.substring(at + 1).trim();
            if (key.equals("domain") && value.length() > 0) {
                // ".example.com" becomes "example.com", and it is accepted only when the host is
                // that domain or one of its subdomains; otherwise the answering host stays the
                // domain.
                value = value.startsWith(".") ? value.substring(1) : value;
                // A server may only set cookies for its own domain.
                if (domainMatches(host, value.toLowerCase())) {
                    domain = value.toLowerCase();
                }
            } else if (key.equals("path") && value.startsWith("/")) {
                path = value;
            } else if (key.equals("max-age")) {
                try {
                    long seconds = Long.parseLong(value);
                    // Max-Age 0 or below gives -1, an expiry in the past, so the cookie is removed
                    // and not added again; an unreadable number is ignored.
                    expiry = seconds <= 0 ? -1 : System.currentTimeMillis() + seconds * 1000;
                } catch (NumberFormatException e) {
                }
            } else if (key.equals("expires") && expiry == 0) {
                expiry = parseDate(value);
            }
        }
        String name = parts[0].substring(0, eq).trim();
        String value = parts[0].substring(eq + 1).trim();
        // Walking backwards keeps the indices of cookies not yet checked valid after a removal.
        for (int i = this.cookies.size() - 1; i >= 0; i--) {
            Object[] c = (Object[]) this.cookies.elementAt(i);
            if (c[0].equals(domain) && c[1].equals(path) && c[2].equals(name)) {
                this.cookies.removeElementAt(i);
            }
        }
        // Session cookies (0) and future expiries are added; removals (-1) and past dates only
        // delete.
        if (expiry == 0 || expiry > System.currentTimeMillis()) {
            this.cookies.addElement(new Object[]{domain, path, name, value, new Long(expiry)});
        }
    }

    /** The Cookie header value for url: "a=1; b=2", or "" when no cookie matches. */
    public static String getCookie(String url) {
        Storage jar = getInstance();
        if (url == null) {
            return "";
        }
        String host = hostOf(url);
        String path = pathOf(url);
        StringBuffer sb = new StringBuffer();
        long now = System.currentTimeMillis();
        synchronized (jar) {
            for (int i = 0; i < jar.cookies.size(); i++) {
                Object[] c = (Object[]) jar.cookies.elementAt(i);
                long expiry = ((Long) c[4]).longValue();
                // The path test is a plain prefix: cookie path "/a" matches "/a/b" and also "/ab".
                if ((expiry == 0 || expiry > now) && domainMatches(host, (String) c[0]) && path.startsWith((String) c[1])) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append((String) c[2]).append('=').append((String) c[3]);
                }
            }
        }
        return sb.toString();
    }

    private static boolean domainMatches(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private static String hostOf(String url) {
        String host = new Url(url).host;
        return host == null ? "" : host;
    }

    /** The path of an absolute URL, "/" when it has none. */
    private static String pathOf(String url) {
        String path = new Url(url).path;
        return path.length() == 0 ? "/" : path;
    }

    /** Reads an HTTP date such as "Wed, 09 Jun 2021 10:18:14 GMT"; 0 (the session) when it can't be read. */
    private static long parseDate(String date) {
        try {
            // Dashes and commas become spaces, so "Wed, 09-Jun-2021 10:18:14 GMT" splits into
            // words the loop can classify.
            String[] words = StringUtil.split(StringUtil.replace(StringUtil.replace(date.trim(), "-", " "), ",", " "), " ");
            int day = -1;
            int month = -1;
            int year = -1;
            String time = null;
            for (int i = 0; i < words.length; i++) {
                String w = words[i].trim().toLowerCase();
                if (w.length() == 0) {
                    continue;
                }
                if (w.indexOf(':') != -1) {
                    time = w;
                } else if (Character.isDigit(w.charAt(0))) {
                    int n = Integer.parseInt(w);
                    // The first number of at most two digits and no more than 31 is the day; any
                    // other number is the year, with two digits read as 2000 plus the number.
                    if (day == -1 && n <= 31 && w.length() <= 2) {
                        day = n;
                    } else {
                        year = n < 100 ? 2000 + n : n;
                    }
                } else if (w.length() >= 3 && MONTHS.indexOf(w.substring(0, 3)) % 3 == 0) {
                    month = MONTHS.indexOf(w.substring(0, 3)) / 3;
                }
            }
            // A date missing its day, month, year or time gives 0, and the cookie then lasts for
            // the session.
            if (day == -1 || month == -1 || year == -1 || time == null) {
                return 0;
            }
            String[] hms = StringUtil.split(time, ":");
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
            // A time without seconds throws here, and the catch returns 0.
            cal.set(Calendar.SECOND, Integer.parseInt(hms[2]));
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime().getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
