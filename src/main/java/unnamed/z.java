package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Start-up check of the bundled /uc.bin resource, and the class-literal helper the check
 * is reached through.
 */
public final class z {
	/** cache of the Class whose loader finds the bundled resources */
	public static Class classCache;

	public static Class classFor(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Passes when the resource is there and can be read to its end. The content is not
	 * interpreted. The stream is closed.
	 */
	public static boolean checkStream(InputStream in) {
		if (in == null) {
			return false;
		}
		try {
			byte[] buffer = new byte[256];
			while (in.read(buffer) != -1) {
			}
			return true;
		} catch (IOException ex) {
			return false;
		} finally {
			StringUtil.closeQuietly(in);
		}
	}
}
