package unnamed;

/**
 * The MIDlet's own start-up, apart from the MIDP life-cycle calls. AppService drives launch().
 */
public interface Lifecycle {
	/** First call: the whole start-up. Later calls bring back a screen, e.g. after a pause. */
	void launch();
}
