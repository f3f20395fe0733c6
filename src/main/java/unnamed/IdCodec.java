package unnamed;

/**
 * Turns a page URL into the id the command server's file list is asked with: the lower-case
 * hex of its UTF-8 bytes, which needs no further escaping in a query.
 */
public final class IdCodec {
    /** "" for a missing or empty URL. */
    public static String encodeId(String url) {
        byte[] b = StringUtil.toBytes(url);
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append("0123456789abcdef".charAt(b[i] >> 4 & 15)).append("0123456789abcdef".charAt(b[i] & 15));
        }
        return sb.toString();
    }
}
