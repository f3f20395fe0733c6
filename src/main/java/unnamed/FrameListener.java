package unnamed;

/**
 * The party an HtmlRenderer reports a page's frames to. The renderer only keeps it; nothing is
 * called on it yet, so it declares nothing.
 */
public interface FrameListener {
}
