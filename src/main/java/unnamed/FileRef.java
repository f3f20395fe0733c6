/*
 * Holds a path with a position starting at -1 and an attempts count.
 */
package unnamed;

public final class FileRef {
	public String path;
	public int position = -1;
	public int attempts = 0;

	public FileRef(String value) {
		this.path = value;
	}
}
