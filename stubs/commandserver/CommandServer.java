/*
 * Stand-in for the browser's command server, which can't be had here (Java SE, com.sun.net.httpserver).
 * It does the work for each command the client sends (start page and search, favourites store and sync,
 * download resolution, share of pages, links and texts, full image, cookie deletion, uploads and their
 * file list, update check, slides)
 * and answers with ordinary HTML pages carrying the ext: links the client acts on.
 * Start: java -cp target/classes commandserver.CommandServer [port [version]]   (binds 127.0.0.1)
 */
package commandserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class CommandServer {
    private final String version;
    private final int port;
    /** Favourite data as the client last uploaded it (favoData, favoData2, ...). */
    private final List<String> favourites = new ArrayList<>();
    /** Shared links: {page, link or image}. */
    private final List<String[]> shared = new ArrayList<>();
    /** Shared texts: selections the client sent. */
    private final List<String> texts = new ArrayList<>();
    /** Cookies held for the client: name=value by host. */
    private final Map<String, String> cookies = new LinkedHashMap<>();
    /** Finished uploads: sn -> {name, size}; uploads in progress by sn + session. */
    private final Map<String, List<String[]>> uploads = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> partial = new LinkedHashMap<>();

    CommandServer(final int port, final String version) {
        this.port = port;
        this.version = version;
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        final CommandServer server = new CommandServer(port, args.length > 1 ? args[1] : "8.0.3.99");
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("command server on http://127.0.0.1:" + port);
    }

    private synchronized void handle(final HttpExchange ex) throws IOException {
        try {
            final byte[] body = readAll(ex.getRequestBody());
            final String path = ex.getRequestURI().getRawPath();
            final Map<String, String> params = new LinkedHashMap<>();
            parseParams(ex.getRequestURI().getRawQuery(), params);
            if (path.startsWith("/command=")) {
                // http://command/command=NAME[&name=value...][?more] arrives as /command=NAME[&name=value...]
                parseParams(path.substring(1), params);
            }
            ex.getResponseHeaders().add("server_config", "x|1|127.0.0.1," + port + ",/upload");
            if (path.equals("/upload")) {
                upload(ex, params, body);
                return;
            }
            if ("POST".equals(ex.getRequestMethod())) {
                parseParams(new String(body, StandardCharsets.ISO_8859_1), params);
            }
            if (path.equals("/t")) {
                tCommand(ex, params.get("q"), params.get("ver"));
            } else if (path.equals("/portal")) {
                startPage(ex, null);
            } else {
                command(ex, params);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void command(final HttpExchange ex, final Map<String, String> p) throws IOException {
        final String cmd = String.valueOf(p.get("command"));
        if (cmd.startsWith("startpage") || cmd.equals("null")) {
            startPage(ex, p.get("q"));
        } else if (cmd.equals("uploadFavo")) {
            favourites.clear();
            for (int i = 1; p.containsKey(i == 1 ? "favoData" : "favoData" + i); i++) {
                // an emptied list arrives as one empty favoData
                final String data = p.get(i == 1 ? "favoData" : "favoData" + i);
                if (!data.isEmpty()) {
                    favourites.add(data);
                }
            }
            page(ex, "favourites", "<p>" + favourites.size() + "</p><a href=\"u:bsd\">u:bsd</a>");
        } else if (cmd.equals("favo") || cmd.equals("downloadFavo")) {
            final StringBuilder sb = new StringBuilder();
            for (final String data : favourites) {
                sb.append("<p>").append(esc(data)).append("</p>");
            }
            page(ex, "favourites", sb.toString());
        } else if (cmd.equals("download")) {
            download(ex, p.get("url"), p.get("ref"));
        } else if (cmd.equals("uclx")) {
            share(ex, p);
        } else if (cmd.equals("fullimg")) {
            fullImage(ex, p.get("url"), Integer.parseInt(p.get("zoom")));
        } else if (cmd.equals("delck")) {
            final int n = cookies.size();
            cookies.clear();
            page(ex, "cookies", "<p>" + n + "</p>");
        } else if (cmd.startsWith("lookfileList")) {
            // the client's uploaded files (it uploads under the one sn it was given), and a form to upload one more:
            // its file field goes through the upload endpoint and the form carries the file|upload:// reference
            final StringBuilder sb = new StringBuilder();
            for (final List<String[]> files : uploads.values()) {
                for (final String[] f : files) {
                    sb.append("<p>").append(esc(f[0])).append(' ').append(f[1]).append("</p>");
                }
            }
            sb.append("<form action=\"http://command/command=lookfileList\" method=\"post\" enctype=\"multipart/form-data\">")
                    .append("<input type=\"file\" name=\"file\"/><input type=\"submit\" value=\"^\"/></form>");
            page(ex, "files", sb.toString());
        } else {
            send(ex, 404, "text/plain", cmd.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The start page: a search box over what the server holds, the shared links and texts and the client's own pages. */
    private void startPage(final HttpExchange ex, final String query) throws IOException {
        final StringBuilder sb = new StringBuilder();
        sb.append("<form action=\"http://command/command=startpage_search\" method=\"get\">")
                .append("<input type=\"text\" name=\"q\" value=\"").append(query == null ? "" : esc(query))
                .append("\"/><input type=\"submit\" value=\"?\"/></form>");
        for (final String[] s : shared) {
            if (query == null || (s[0] + s[1]).contains(query)) {
                sb.append("<a href=\"").append(esc(s[1])).append("\">").append(esc(s[1])).append("</a><br/>");
            }
        }
        for (final String text : texts) {
            if (query == null || text.contains(query)) {
                sb.append("<p>").append(esc(text)).append("</p>");
            }
        }
        for (final String data : favourites) {
            if (query == null || data.contains(query)) {
                sb.append("<p>").append(esc(data)).append("</p>");
            }
        }
        sb.append("<a href=\"ext:bmk\">ext:bmk</a><br/><a href=\"ext:lp:lp_history\">ext:lp:lp_history</a><br/>")
                .append("<a href=\"ext:upload_favo\">ext:upload_favo</a><br/><a href=\"u:bsd\">u:bsd</a>");
        page(ex, "start", sb.toString());
    }

    /** Looks the file up at its URL and answers the ext:uc_dw: link the client turns into a download. */
    private void download(final HttpExchange ex, final String url, final String ref) throws IOException {
        final HttpURLConnection c = open(url, ref, "HEAD");
        String name = c.getHeaderField("Content-Disposition");
        if (name != null && name.contains("filename=")) {
            name = name.substring(name.indexOf("filename=") + 9).replace("\"", "").trim();
        } else {
            final String path = new URL(url).getPath();
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        final long size = c.getContentLengthLong();
        final String type = c.getContentType();
        c.disconnect();
        final String spec = url + "|" + name + "|" + size + "|" + (ref == null ? "" : ref);
        page(ex, "download", "<p>" + esc(name) + " " + esc(String.valueOf(type)) + " " + size + "</p><a href=\"ext:uc_dw:"
                + esc(spec) + "\">" + esc(name) + "</a>");
    }

    private void share(final HttpExchange ex, final Map<String, String> p) throws IOException {
        final String text = p.get("text");
        if (text != null) {
            texts.add(text);
            page(ex, "share", "<p>" + esc(text) + "</p>");
            return;
        }
        final String link = p.containsKey("img_url") ? p.get("img_url") : p.get("link_url");
        final String page = p.get("page_url");
        shared.add(new String[] {page == null ? "" : page, link == null ? page : link});
        for (final String k : new String[] {"img", "link", "page"}) {
            final String cookie = p.get(k + "_cookie");
            final String url = k.equals("page") ? page : link;
            if (cookie != null && cookie.length() > 0 && url != null) {
                cookies.put(host(url), cookie);
            }
        }
        final String[] s = shared.get(shared.size() - 1);
        page(ex, "share", "<a href=\"" + esc(s[1]) + "\">" + esc(s[1]) + "</a><br/><a href=\"" + esc(s[0]) + "\">"
                + esc(s[0]) + "</a>");
    }

    /** Fetches the image and answers it scaled: zoom 999 is the original size, 99 fits a phone screen, else zoom times (1, 3, 5: the zoom list's 100%, 300%, 500%). */
    private void fullImage(final HttpExchange ex, final String url, final int zoom) throws IOException {
        final HttpURLConnection c = open(url, null, "GET");
        final BufferedImage src = ImageIO.read(c.getInputStream());
        if (src == null) {
            send(ex, 415, "text/plain", url.getBytes(StandardCharsets.UTF_8));
            return;
        }
        double scale = zoom == 999 ? 1 : zoom == 99 ? Math.min(1, Math.min(240.0 / src.getWidth(), 320.0 / src.getHeight()))
                : zoom;
        final int w = Math.max(1, (int) (src.getWidth() * scale));
        final int h = Math.max(1, (int) (src.getHeight() * scale));
        final BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    /** t:cp: and t:acp: compare the client's version with this one; t:slp: shows a slide; t:asb: opens its target. */
    private void tCommand(final HttpExchange ex, final String q, final String clientVersion) throws IOException {
        if (q.startsWith("t:cp:") || q.startsWith("t:acp:")) {
            final boolean newer = clientVersion != null && compareVersions(version, clientVersion) > 0;
            page(ex, "update", "<p>" + esc(String.valueOf(clientVersion)) + (newer ? " &lt; " : " = ") + esc(version) + "</p>");
        } else if (q.startsWith("t:slp:")) {
            final String url = q.substring(6);
            page(ex, "slide", "<img src=\"" + esc(url) + "\"/><br/><a href=\"" + esc(url) + "\">" + esc(url) + "</a>");
        } else if (q.startsWith("t:asb:")) {
            final String target = q.substring(6);
            page(ex, "asb", "<a href=\"" + esc(target) + "\">" + esc(target) + "</a>");
        } else {
            send(ex, 404, "text/plain", q.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One chunk of DownloadScreen.uploadAll: the first carries the file header, the last the closing boundary. */
    private void upload(final HttpExchange ex, final Map<String, String> p, byte[] chunk) throws IOException {
        final String key = p.get("sn") + "/" + p.get("session");
        final byte[] boundary = ("\r\n" + p.get("boundary") + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream file = partial.get(key);
        if ("0".equals(p.get("seq")) || file == null) {
            file = new ByteArrayOutputStream();
            partial.put(key, file);
        }
        file.write(chunk);
        if ("1".equals(p.get("end"))) {
            partial.remove(key);
            final byte[] all = file.toByteArray();
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(all, boundary.length, all.length));
            final int header = in.readUnsignedShort();
            in.readByte();
            in.readUTF();
            final String name = in.readUTF();
            final int size = all.length - boundary.length - header - boundary.length;
            uploads.computeIfAbsent(p.get("sn"), k -> new ArrayList<>()).add(new String[] {name, String.valueOf(size)});
        }
        ex.getResponseHeaders().add("upload_rst", "0");
        send(ex, 200, "text/plain", new byte[0]);
    }

    private HttpURLConnection open(final String url, final String ref, final String method) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (ref != null && ref.length() > 0) {
            c.setRequestProperty("Referer", ref);
        }
        final String cookie = cookies.get(host(url));
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        final String set = c.getHeaderField("Set-Cookie");
        if (set != null) {
            cookies.put(host(url), set.split(";")[0]);
        }
        return c;
    }

    private static int compareVersions(final String a, final String b) {
        final String[] x = a.split("\\.");
        final String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            final int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static String host(final String url) {
        try {
            return new URL(url).getHost();
        } catch (IOException e) {
            return url;
        }
    }

    private static void parseParams(final String query, final Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (final String pair : query.split("&")) {
            final int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(final String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String esc(final String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void page(final HttpExchange ex, final String title, final String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final HttpExchange ex, final int status, final String type, final byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
