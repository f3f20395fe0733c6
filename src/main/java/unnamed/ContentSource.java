package unnamed;

import java.io.InputStream;

/**
 * A source of a local page's content: the stream HostFilter.render reads the page from.
 * StringUtil.closeQuietly closes the stream.
 */
public class ContentSource {
    public final InputStream stream;

    public ContentSource(InputStream stream) {
        this.stream = stream;
    }
}
