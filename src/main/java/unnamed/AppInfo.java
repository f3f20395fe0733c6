package unnamed;

/**
 * The profile strings kept in the settings record. They are never null: the record writes them
 * with writeUTF.
 */
public final class AppInfo {
	public static String profileName = "";
	public static String profileCode = "";
	public static String profileVersion = "";

	private AppInfo() {}

	public static void reset() {
		profileName = "";
		profileCode = "";
		profileVersion = "";
	}
}
