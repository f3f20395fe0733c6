package unnamed;

/**
 * Unpacking of stored themes. The packed form is hidden and not decoded here: the bytes are
 * handed on as they are, and the theme header check that follows refuses them.
 */
public final class Compressor {
    public static byte[] decompress(byte[] data) {
        return data;
    }
}
