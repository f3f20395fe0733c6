package unnamed;

import app.core.MainMidlet;

/**
 * Runs the MIDlet's launch() on a thread of its own, so the status screen can animate while
 * the start-up works. MainMidlet creates it once; each launchOnThread() runs launch() again, which after
 * the first start only brings back the right screen (a resume after pauseApp, the menu entry).
 */
public final class AppService implements Runnable {
	public static AppService instance = null;
	private final Lifecycle lifecycle;

	public AppService(MainMidlet midlet) {
		this.lifecycle = midlet;
		instance = this;
		launchOnThread();
	}

	public final void launchOnThread() {
		new Thread(this).start();
	}

	public final void run() {
		lifecycle.launch();
	}

	/**
	 * platformRequest needs a scheme: surrounding blanks are dropped and a bare address such as
	 * "www.example.com/a.jad" becomes "http://www.example.com/a.jad". "tel:" and other schemes stay.
	 */
	public static String normalizeUrl(String url) {
		String trimmed = url.trim();
		return Url.hasScheme(trimmed) ? trimmed : "http://" + trimmed;
	}
}
