package unnamed;

/**
 * The UI string table. The texts are not part of this build: each index hands out a fixed
 * marker made from the index ("S" and the number), the same on every call, so labels compare
 * equal, a template keeps its length and a default name is a legal file name.
 */
public final class Strings {
	public static String get(int index) {
		return "S" + index;
	}
}
