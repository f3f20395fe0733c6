package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * The characters of a UTF-8 byte stream, handed to PageLoader's stream constructor.
 */
public final class ByteReader extends InputStreamReader {
    public ByteReader(InputStream in) throws UnsupportedEncodingException {
        super(in, "UTF-8");
    }
}
