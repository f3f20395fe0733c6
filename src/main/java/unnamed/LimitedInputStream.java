package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most `limit` more bytes of the stream it wraps, then reports the end.
 */
public final class LimitedInputStream extends InputStream {
    public int limit;
    private final InputStream in;

    public LimitedInputStream(InputStream in) {
        this.in = in;
    }

    public final int read() throws IOException {
        if (limit <= 0) {
            return -1;
        }
        limit--;
        return in.read();
    }
}
