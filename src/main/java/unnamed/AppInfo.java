package unnamed;

/**
 * The profile strings kept in the settings record. They are never null: the record writes them
 * with writeUTF.
 */
public final class AppInfo {
	public static String profileName = "";
	public static String profileCode = "";
	public static String profileVersion = "";

	public static void reset() {
		profileName = "";
		profileCode = "";
		profileVersion = "";
	}
}
