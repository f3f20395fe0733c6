package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The user's account strings kept in the settings record (never null: the record writes them
 * with writeUTF), and the images already made, by name ("ext:li:<n>" for the numbered ones).
 */
public final class AppData {
	public static String userName = "";
	public static String userToken = "";
	public static String userCode = "";
	public static String userInfo = "";
	public static String userNote = "";

	private static final AppData instance = new AppData();
	private final Hashtable images = new Hashtable();

	private AppData() {}

	public static AppData getInstance() {
		return instance;
	}

	public static Image getImage(String name) {
		return (Image) instance.images.get(name);
	}

	// A missing image is not kept, so a later call looks for it again.
	public static void putImage(String name, Image image) {
		if (image != null) {
			instance.images.put(name, image);
		}
	}

	/** Drops the images, so those of a new theme are made on the next request. */
	public final void reset() {
		images.clear();
	}
}
