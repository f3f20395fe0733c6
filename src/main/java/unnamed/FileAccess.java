package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public abstract class FileAccess {

	public abstract boolean isUnopened();

	public abstract String[] listEntries() throws IOException;

	public abstract boolean exists();

	public abstract long fileSize() throws IOException;

	public abstract InputStream openInputStream() throws IOException;

	public abstract OutputStream openOutputStream() throws IOException;

	public abstract OutputStream openOutputStreamAt(long offset) throws IOException;

	public abstract void close() throws IOException;

	public abstract void createFile() throws IOException;

	public abstract void delete() throws IOException;

	public abstract boolean isDirectory();

	public abstract void rename(String newName) throws IOException;

	public abstract String[] listRoots();

	public abstract long lastModified();

	/**
	 * Returns the name to use inside dir. If dir+name does not exist, name is returned. If it
	 * exists and keepOld is set, the suffixes [1], [2]… are tried until one is free; for example
	 * "a.txt" becomes "a[1].txt". If create is set, that file is created. If it exists and keepOld
	 * is unset, "exist" is thrown. The last opened connection goes to a FileEntry sink, or is
	 * closed otherwise.
	 */
	public static String resolveName(String dir, String name, boolean create, boolean keepOld, Object sink) throws Exception {
		FileAccess target = null;
		String candidate = name;
		String current = name;
		int errors = 0;
		boolean duplicate = false;
		boolean done;
		do {
			done = false;
			try {
				target = openConnection(new StringBuffer().append(dir).append(current).toString(), Connector.READ_WRITE);
				if (target != null && target.exists()) {
					if (keepOld) {
						target.close();
						target = null;
						int counter = 1;
						// The only exit is a free candidate. An exception here is handled by the
						// retry logic in the catch below.
						while (true) {
							candidate = insertSuffix(current, new StringBuffer().append("[").append(counter++).append("]").toString());
							target = openConnection(new StringBuffer().append(dir).append(candidate).toString(), Connector.READ_WRITE);
							if (!target.exists()) {
								break;
							}
							target.close();
						}
						if (create) {
							target.createFile();
						}
					} else {
						duplicate = true;
					}
				}
				done = true;
			} catch (Exception ignored) {
				// Errors 1 and 2 replace the name with fallbackName. From error 3 on, ".jad" and
				// ".jar" names get an underscore in place of the dot, so "app.jar" becomes
				// "app_jar", and other names get unnamedFileName. Error 4 also ends the loop and
				// returns that last name.
				++errors;
				if (errors > 3) {
					done = true;
				}
				if (errors < 3) {
					candidate = fallbackName(current);
					current = candidate;
				} else {
					String alternative = unnamedFileName();
					String ext = extensionOf(current);
					String result;
					if (ext != null && ext.length() > 0) {
						if (ext.toLowerCase().equals(".jad") || ext.toLowerCase().equals(".jar")) {
							String rest = new StringBuffer().append("_").append(ext.substring(1, ext.length())).toString();
							int offset = current.indexOf(ext);
							result = new StringBuffer().append(current.substring(0, offset)).append(rest).toString();
						} else {
							result = alternative;
						}
					} else {
						result = alternative;
					}
					candidate = result;
					current = result;
				}
			}
			try {
				// An opened connection is handed to a FileEntry sink, otherwise it is
				// closed.
				if (target != null && !target.isUnopened()) {
					if (sink != null && sink instanceof FileEntry) {
						((FileEntry)sink).connection = target;
					} else {
						target.close();
						target = null;
					}
				}
			} catch (Exception t) {
				target = null;
			}
		} while (!duplicate && !done);
		if (duplicate) {
			throw new Exception("exist");
		}
		return candidate;
	}

	/**
	 * The suffix is the clock's low byte plus 255, taken modulo 255, giving 0 to 254. For example,
	 * a byte of -1 gives 254 and a byte of 0 gives 0. It is not unique.
	 */
	public static final String unnamedFileName() {
		return new StringBuffer()
			.append("unknow_file_[")
			.append(((byte)System.currentTimeMillis() + 255) % 255)
			.append(']')
			.toString();
	}

	/**
	 * "a.txt" becomes "name_unknow_file_[N].txt". A name without a dot keeps its whole text as the
	 * "extension", so "readme" becomes "name_unknow_file_[N]readme".
	 */
	public static final String fallbackName(String name) {
		String ext = extensionOf(name);
		return new StringBuffer()
			.append("name_")
			.append(unnamedFileName())
			.append(ext)
			.toString();
	}

	/**
	 * The suffix goes before the last dot, so "a.b.txt" with "[1]" becomes "a.b[1].txt".
	 */
	private static final String insertSuffix(String name, String suffix) {
		if (name.indexOf('.') == -1) {
			return new StringBuffer().append(name).append(suffix).toString();
		} else {
			for (int i = name.length() - 1; i >= 0; --i) {
				if (name.charAt(i) == '.') {
					return new StringBuffer()
						.append(name.substring(0, i))
						.append(suffix)
						.append(name.substring(i, name.length()))
						.toString();
				}
			}
			return new StringBuffer().append(name).append(suffix).toString();
		}
	}

	public static FileAccess openFile(String path) {
		return openConnection(path, Connector.READ_WRITE);
	}

	public static FileAccess openConnection(String relative, int mode) {
		StringBuffer buffer = new StringBuffer();
		String scheme = "file://";
		String path = relative;
		FileAccess result = null;
		if (relative != null) {
			buffer.append(scheme);
			if (!relative.startsWith("/")) {
				buffer.append('/');
			}
			buffer.append(relative);
			path = buffer.toString();
		}
		switch (Device.mode) {
			case 0:
				result = path != null ? new FileConnectionAccess(path, mode) : new FileConnectionAccess();
				break;
			case 1:
				result = path != null ? new FileStore(path, mode) : new FileStore();
				break;
			case 2:
				result = path != null ? new MemoryFileAccess(path, mode) : new MemoryFileAccess();
				break;
		}
		return result;
	}

	/**
	 * Every element must be a String, or copyInto throws ArrayStoreException.
	 */
	public static String[] toArray(Enumeration enumeration) {
		Vector values = new Vector();
		while (enumeration.hasMoreElements()) {
			values.addElement(enumeration.nextElement());
		}
		String[] result = new String[values.size()];
		values.copyInto(result);
		return result;
	}

	/**
	 * Null gives "unknow". A dot at index 0, or no dot at all, leaves the whole string. The result
	 * is then cut at its last non-alphanumeric character after position 0, so ".tar-gz" becomes
	 * ".tar".
	 */
	public static String extensionOf(String path) {
		String result = path;
		if (path == null) {
			return "unknow";
		}
		int index = path.lastIndexOf('.');
		if (index > 0 && index < path.length()) {
			try {
				result = path.substring(index, path.length());
			} catch (Exception t) {
				// ignored
			}
		}
		int end = 0;
		for (int i = 0; i < result.length(); ++i) {
			char ch = result.charAt(i);
			if ((ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')) {
				end = i;
			}
		}
		if (end > 0) {
			result = result.substring(0, end);
		}
		return result;
	}
}
