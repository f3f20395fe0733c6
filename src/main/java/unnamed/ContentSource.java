package unnamed;

/**
 * A source of a local page's content, as HostFilter.openSource and PageLoader.search hand it
 * to HostFilter.render. Nothing is called on it beyond passing it on and closing it quietly.
 */
public class ContentSource {
}
