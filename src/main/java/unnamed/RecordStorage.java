/*
 * Keeps the app's settings, several opaque byte blobs, a table of stored entries and up to five
 * themes in MIDP record stores named by storeNames. The settings live in public static fields.
 * encodeSettings writes them to storeNames[0] in one fixed order, and load reads them back in that
 * same order. Blob slots go through writeStore and readStore, which treat the record with the
 * highest id as the store's content; storeNames[2] instead holds one record per StoredEntry.
 * Themes 0 and 1 come from resources and themes 2 to 4 from stores. loadThemes fills themeTable,
 * parseData loads registers, headerText and imageCache from a theme, and buildThemePage renders
 * the theme manager page.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import app.core.MainMidlet;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All store helpers are static synchronized and share the class lock. The theme methods and
 * cleanupStores are not synchronized themselves, but they take that lock whenever they reach
 * readStore, writeStore or deleteStore.
 */
public final class RecordStorage {
	/**
	 * Index roles as used below: 0 holds the settings, 1, 3, 4 and 5 are blob slots, 2 holds
	 * entries, 6 to 8 hold themes 2 to 4 (slot + 4), and 17 holds cookies. cleanupStores deletes
	 * every record store whose name is not in this array.
	 */
	public static final String[] storeNames;
	public static byte fontSize;
	public static byte imageMode;
	public static byte lastImageMode;
	public static byte colorScheme;
	public static byte startupState;
	public static boolean themeChanged;
	public static byte pageSizeLimit;
	public static byte languageId;
	public static byte selectedTheme;
	public static byte vibrateLevel;
	/**
	 * Bit field persisted with the settings; it defaults to 1, so bit 0 starts set.
	 */
	public static byte flags;
	public static boolean animations;
	public static boolean fullScreen;
	public static byte activeThemeIndex;
	public static byte brightness;
	public static byte dimLevel;
	public static byte userAgentIndex;
	public static byte sortOrder;
	public static boolean notifications;
	public static boolean musicOn;
	public static byte difficulty;
	public static byte gameLevel;
	public static long lastSaveTime;
	public static long ONE_DAY_MILLIS;
	/**
	 * Default true, true, true, false, false, false; it is neither read nor written anywhere in
	 * this class.
	 */
	public static boolean[] clearChoices;
	private static byte fontStyle;
	public static byte inputMode;
	/**
	 * Header text of the last theme parsed with full true, searched by getHeaderValue.
	 */
	private static String headerText;
	/**
	 * isActive is true only while this is 1; the value is persisted with the settings.
	 */
	public static byte stateCode;
	public static byte checksum;
	/**
	 * Five rows, one per theme slot. Column 0 is the store name (set only for slots 2 to 4), 1 is
	 * the display name (empty or null marks a free slot), 2 is byte[]{valid, complete} and 3 is
	 * the preview bytes. The table is built lazily by loadThemes.
	 */
	private static Object[][] themeTable;
	/**
	 * A single Page that buildThemePage clears and refills on every call instead of creating a new
	 * one.
	 */
	private static Page themePage;
	public static String menuLink;
	/**
	 * Number of occupied theme slots. addTheme refuses new themes once it reaches 5, loadThemes
	 * and insertTheme raise it, and deleteTheme lowers it.
	 */
	private static int themeCount;
	/**
	 * 413 ints filled from a theme by readSettings.
	 */
	public static int[] registers;

	/**
	 * One entry per image number 0 to 75. Null means no load has been tried, an empty array means
	 * the load failed, and anything else is encoded image data. readImages replaces the whole
	 * array with a new one of the same length.
	 */
	private static byte[][] imageCache;
	/**
	 * Cached Class passed to the resource reader so loadClass runs at most once.
	 */
	private static Class objectClass;

	private RecordStorage() {}

	/**
	 * Turns the checked ClassNotFoundException into an Error so callers need no throws clause.
	 */
	private static Class loadClass(final String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	static {
		storeNames = new String[]{"A", "B", "G1", "D", "E", "F", "t0", "t1", "t2", "M", "GL", "GI", "GI2", "GI3", "GD", "TMP", "P", "CK", "V"};
		fontSize = 0;
		imageMode = 3;
		lastImageMode = 3;
		colorScheme = 0;
		startupState = 1;
		themeChanged = false;
		pageSizeLimit = 4;
		languageId = 0;
		selectedTheme = -1;
		vibrateLevel = 1;
		flags = 1;
		animations = true;
		fullScreen = false;
		activeThemeIndex = 0;
		brightness = 0;
		dimLevel = 0;
		// The default depends on the screen: 1 on wide screens, 0 otherwise. resetState repeats
		// the same rule.
		userAgentIndex = (byte)(Device.isWideScreen() ? 1 : 0);
		sortOrder = 1;
		notifications = true;
		musicOn = true;
		difficulty = 0;
		gameLevel = 0;
		lastSaveTime = 0L;
		// 24 × 60 × 60 × 1000 = 86400000 milliseconds.
		ONE_DAY_MILLIS = 86400000L;
		clearChoices = new boolean[]{true, true, true, false, false, false};
		RecordStorage.fontStyle = 0;
		inputMode = 0;
		RecordStorage.headerText = null;
		stateCode = 0;
		checksum = 0;
		RecordStorage.registers = new int[413];
		RecordStorage.imageCache = new byte[76][];
	}

	/**
	 * Bits 8 and above are lost in the byte cast. isFlagOne and isReadAhead test bits 0 and 1.
	 */
	public static final byte setFlag(final int bit) {
		// Returns the new flags value. For example, flags 1 with bit 1 gives 1 | 2 = 3.
		return RecordStorage.flags |= (byte)(1 << bit);
	}

	public static final void clearFlag(final int bit) {
		RecordStorage.flags = (byte)StringUtil.clearFlag(RecordStorage.flags, 1 << bit);
	}

	public static final boolean isFlagOne() {
		return StringUtil.hasBit(RecordStorage.flags, 1);
	}

	public static final boolean isReadAhead() {
		return StringUtil.hasBit(RecordStorage.flags, 2);
	}

	public static boolean isActive() {
		// Any stateCode other than 1 counts as inactive, including the default 0.
		return (RecordStorage.stateCode == 1) ? true : false;
	}

	public static synchronized boolean save() {
		// The store is deleted and rewritten, so it ends up holding a single record. If
		// encodeSettings returned null, writeStore refuses the null array and nothing is written.
		return writeStore(RecordStorage.storeNames[0], encodeSettings(), true, -1);
	}

	/**
	 * Success is decided partway through the record. Once the block up to musicOn has been read,
	 * the result is true even if a later read fails, so a shorter record still loads and the
	 * remaining fields keep their current values.
	 */
	private static synchronized boolean load() {
		final byte[] data = readStore(RecordStorage.storeNames[0]);
		boolean loaded = false;
		if (data != null) {
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
			final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			try {
				try {
					AppData.userName = dataInputStream.readUTF();
					AppData.userToken = dataInputStream.readUTF();
					RecordStorage.fontSize = dataInputStream.readByte();
					RecordStorage.imageMode = dataInputStream.readByte();
					RecordStorage.colorScheme = dataInputStream.readByte();
					RecordStorage.pageSizeLimit = dataInputStream.readByte();
					RecordStorage.languageId = dataInputStream.readByte();
					RecordStorage.flags = dataInputStream.readByte();
					RecordStorage.activeThemeIndex = dataInputStream.readByte();
					RecordStorage.brightness = dataInputStream.readByte();
					RecordStorage.dimLevel = dataInputStream.readByte();
					RecordStorage.userAgentIndex = dataInputStream.readByte();
					RecordStorage.sortOrder = dataInputStream.readByte();
					RecordStorage.difficulty = dataInputStream.readByte();
					RecordStorage.gameLevel = dataInputStream.readByte();
					RecordStorage.vibrateLevel = dataInputStream.readByte();
					RecordStorage.animations = dataInputStream.readBoolean();
					RecordStorage.fullScreen = dataInputStream.readBoolean();
					RecordStorage.notifications = dataInputStream.readBoolean();
					RecordStorage.musicOn = dataInputStream.readBoolean();
					loaded = true;
					AppInfo.profileName = dataInputStream.readUTF();
					AppData.userCode = dataInputStream.readUTF();
					AppInfo.profileCode = dataInputStream.readUTF();
					RecordStorage.fontStyle = dataInputStream.readByte();
					RecordStorage.lastImageMode = dataInputStream.readByte();
					RecordStorage.startupState = dataInputStream.readByte();
					AppInfo.profileVersion = dataInputStream.readUTF();
					// Consumes the constant false that encodeSettings writes at this position,
					// which keeps the following fields aligned.
					dataInputStream.readBoolean();
					RecordStorage.selectedTheme = dataInputStream.readByte();
					RecordStorage.inputMode = dataInputStream.readByte();
					// This byte comes from Device.isTouchSeen in encodeSettings; only a stored 1
					// calls enableFeature(18).
					if (1 == dataInputStream.readByte()) {
						Device.getInstance().enableFeature(18);
					}
					RecordStorage.stateCode = dataInputStream.readByte();
					ActionHandler.actionMode = dataInputStream.readByte();
					RecordStorage.checksum = dataInputStream.readByte();
				}
				finally {
					StringUtil.closeQuietly(dataInputStream);
					StringUtil.closeQuietly(byteArrayInputStream);
				}
			}
			catch (Exception ex) {}
		}
		return loaded;
	}

	/**
	 * The field order here must match load exactly. Any write failure returns null; for example,
	 * DataOutputStream.writeUTF throws on a null string. The 200 is only the buffer's starting
	 * capacity.
	 */
	private static byte[] encodeSettings() {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(200);
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		byte[] array = null;
		try {
			try {
				dataOutputStream.writeUTF(AppData.userName);
				dataOutputStream.writeUTF(AppData.userToken);
				dataOutputStream.writeByte(RecordStorage.fontSize);
				dataOutputStream.writeByte(RecordStorage.imageMode);
				dataOutputStream.writeByte(RecordStorage.colorScheme);
				dataOutputStream.writeByte(RecordStorage.pageSizeLimit);
				dataOutputStream.writeByte(RecordStorage.languageId);
				dataOutputStream.writeByte(RecordStorage.flags);
				dataOutputStream.writeByte(RecordStorage.activeThemeIndex);
				dataOutputStream.writeByte(RecordStorage.brightness);
				dataOutputStream.writeByte(RecordStorage.dimLevel);
				dataOutputStream.writeByte(RecordStorage.userAgentIndex);
				dataOutputStream.writeByte(RecordStorage.sortOrder);
				dataOutputStream.writeByte(RecordStorage.difficulty);
				dataOutputStream.writeByte(RecordStorage.gameLevel);
				dataOutputStream.writeByte(RecordStorage.vibrateLevel);
				dataOutputStream.writeBoolean(RecordStorage.animations);
				dataOutputStream.writeBoolean(RecordStorage.fullScreen);
				dataOutputStream.writeBoolean(RecordStorage.notifications);
				dataOutputStream.writeBoolean(RecordStorage.musicOn);
				dataOutputStream.writeUTF(AppInfo.profileName);
				dataOutputStream.writeUTF(AppData.userCode);
				dataOutputStream.writeUTF(AppInfo.profileCode);
				dataOutputStream.writeByte(RecordStorage.fontStyle);
				dataOutputStream.writeByte(RecordStorage.lastImageMode);
				dataOutputStream.writeByte(RecordStorage.startupState);
				dataOutputStream.writeUTF(AppInfo.profileVersion);
				dataOutputStream.writeBoolean(false);
				dataOutputStream.writeByte(RecordStorage.selectedTheme);
				dataOutputStream.writeByte(RecordStorage.inputMode);
				dataOutputStream.writeByte(Device.isTouchSeen() ? 1 : 0);
				dataOutputStream.writeByte(RecordStorage.stateCode);
				dataOutputStream.writeByte(ActionHandler.actionMode);
				dataOutputStream.writeByte(RecordStorage.checksum);
				array = byteArrayOutputStream.toByteArray();
			}
			finally {
				StringUtil.closeQuietly(dataOutputStream);
				StringUtil.closeQuietly(byteArrayOutputStream);
			}
		}
		catch (Exception ex) {}
		return array;
	}

	public static synchronized boolean resetAndSave() {
		// Clears the pending action before saving. actionMode is persisted but pendingAction is
		// not, so the clear only affects the running session.
		ActionHandler.pendingAction = 0;
		return save();
	}

	public static synchronized boolean saveSettings() {
		return save();
	}

	public static synchronized boolean loadSettings() {
		return load();
	}

	public static synchronized boolean commit() {
		return save();
	}

	/**
	 * Each save deletes the store first, so the slot keeps only the latest array.
	 */
	public static synchronized boolean saveSlotB(final byte[] array) {
		return writeStore(RecordStorage.storeNames[1], array, true, -1);
	}

	public static synchronized byte[] loadSlotB() {
		return readStore(RecordStorage.storeNames[1]);
	}

	/**
	 * replace true deletes the store first; false overwrites the highest-id record in place.
	 */
	public static synchronized boolean saveSlotD(final byte[] array, final boolean replace) {
		return writeStore(RecordStorage.storeNames[3], array, replace, -1);
	}

	/**
	 * Returns the highest-id record, which after a non-replacing save is the one that was
	 * overwritten in place.
	 */
	public static synchronized byte[] loadSlotD() {
		return readStore(RecordStorage.storeNames[3]);
	}

	public static synchronized boolean saveSlotE(final byte[] array, final boolean replace) {
		return writeStore(RecordStorage.storeNames[4], array, replace, -1);
	}

	public static synchronized byte[] loadSlotE() {
		return readStore(RecordStorage.storeNames[4]);
	}

	public static synchronized boolean saveSlotF(final byte[] array, final boolean replace) {
		return writeStore(RecordStorage.storeNames[5], array, replace, -1);
	}

	public static synchronized byte[] loadSlotF() {
		return readStore(RecordStorage.storeNames[5]);
	}

	/**
	 * Full reset: it clears the user identity as well as the display state.
	 */
	public static synchronized void reset() {
		resetDefaults();
	}

	/**
	 * Resets display and behaviour settings but keeps userName, userToken, userCode, languageId,
	 * musicOn, sortOrder, gameLevel and selectedTheme. It saves at the end, so the defaults are
	 * also persisted.
	 */
	public static synchronized void resetState() {
		RecordStorage.fontSize = 0;
		RecordStorage.pageSizeLimit = 4;
		RecordStorage.imageMode = 3;
		RecordStorage.lastImageMode = 3;
		RecordStorage.brightness = 0;
		RecordStorage.fullScreen = false;
		RecordStorage.fontStyle = 0;
		RecordStorage.colorScheme = 0;
		// themeChanged is raised only when startupState actually moves back to its default of 1.
		if (RecordStorage.startupState != 1) {
			RecordStorage.themeChanged = true;
		}
		RecordStorage.startupState = 1;
		RecordStorage.userAgentIndex = (byte)(Device.isWideScreen() ? 1 : 0);
		RecordStorage.vibrateLevel = 1;
		RecordStorage.flags = 1;
		RecordStorage.difficulty = 0;
		RecordStorage.dimLevel = 0;
		AppData.getInstance().reset();
		RecordStorage.animations = true;
		RecordStorage.notifications = true;
		RecordStorage.inputMode = 0;
		ActionHandler.pendingAction = 0;
		RecordStorage.stateCode = 0;
		RecordStorage.activeThemeIndex = 0;
		StringUtil.reset();
		save();
	}

	/**
	 * resetState saves before AppInfo.reset runs, so the record written at that point still holds
	 * the AppInfo strings from before this reset.
	 */
	private static synchronized void resetDefaults() {
		AppData.userName = "";
		AppData.userToken = "";
		AppData.userCode = "";
		AppData.userInfo = "";
		AppData.userNote = "";
		RecordStorage.musicOn = true;
		RecordStorage.sortOrder = 1;
		RecordStorage.gameLevel = 0;
		RecordStorage.selectedTheme = -1;
		resetState();
		AppInfo.reset();
	}

	/**
	 * Deletes the entries store; writeEntries and readEntriesFrom are the only other code that
	 * touches it.
	 */
	public static synchronized boolean clearSlotG() {
		return deleteStore(RecordStorage.storeNames[2]);
	}

	/**
	 * Returns -1 when the store cannot be opened. Because openStore creates missing stores, asking
	 * about a new name creates that store.
	 */
	public static synchronized int getAvailableSize(final String storeName) throws RecordStoreException {
		int sizeAvailable = -1;
		RecordStore store = null;
		try {
			store = openStore(storeName);
			if (store != null) {
				sizeAvailable = store.getSizeAvailable();
			}
		}
		catch (Exception ex) {}
		finally {
			if (store != null) {
				closeStore(store);
			}
		}
		return sizeAvailable;
	}

	/**
	 * Returns -1 on any failure. A name that does not exist yet is created empty and reports 0.
	 */
	public static synchronized int getRecordCount(final String storeName) {
		int numRecords = -1;
		RecordStore store = null;
		try {
			store = openStore(storeName);
			if (store != null) {
				numRecords = store.getNumRecords();
			}
		}
		catch (Exception ex) {}
		finally {
			if (store != null) {
				try {
					closeStore(store);
				}
				catch (RecordStoreNotOpenException ex5) {}
				catch (RecordStoreException ex6) {}
				catch (IllegalArgumentException ex7) {}
			}
		}
		return numRecords;
	}

	/**
	 * True for every name except storeNames[2]. Blob methods require true and entry methods
	 * require false, so the two record formats never mix in one store.
	 */
	private static boolean isOtherStore(final String storeName) {
		return RecordStorage.storeNames[2].equals(storeName) ? false : true;
	}

	/**
	 * Opens the store, creating it if needed, in private mode and without write access for other
	 * suites. A null name or any open failure ends in an exception naming the store. That
	 * exception escapes through rethrow without a throws clause, and callers that catch Exception
	 * turn it into their failure result.
	 */
	private static synchronized RecordStore openStore(final String storeName) {
		try {
			if (storeName == null) {
				throw new IllegalArgumentException("openRMSStore(null)");
			}
			RecordStore recordStore = null;
			String failure = null;
			try {
				recordStore = RecordStore.openRecordStore(storeName, true, RecordStore.AUTHMODE_PRIVATE, false);
			}
			catch (Exception ex) {
				failure = ex.toString();
			}
			if (failure != null) {
				throw new Exception(new StringBuffer().append("openRecordStore[table:").append(storeName).append("] fail>>").append(failure).toString());
			}
			return recordStore;
		}
		catch (Throwable thrown) {
			// Rethrows the checked Exception built above as is; rethrow only hides it from the
			// compiler.
			throw rethrow(thrown);
		}
	}

	private static synchronized void closeStore(final RecordStore recordStore) throws RecordStoreException {
		if (recordStore == null) {
			throw new IllegalArgumentException("closeRMS(null)");
		}
		recordStore.closeRecordStore();
	}

	/**
	 * The comparison is strict, and a negative margin means 3072. For example, size 1000 with
	 * margin -1 needs more than 4072 bytes free.
	 */
	private static synchronized boolean hasAvailableSpace(final RecordStore recordStore, final int size, final int requestedMargin) throws RecordStoreException {
		if (recordStore == null) {
			throw new IllegalArgumentException("checkRMSAvailableSize(aRS=null)");
		}
		final int margin = (requestedMargin >= 0) ? requestedMargin : 3072;
		return recordStore.getSizeAvailable() > size + margin;
	}

	private static synchronized byte[] readRecord(final RecordStore recordStore, final int recordId) throws RecordStoreException {
		return recordStore.getRecord(recordId);
	}

	private static synchronized int addRecord(final RecordStore recordStore, final byte[] array) throws RecordStoreException {
		return recordStore.addRecord(array, 0, array.length);
	}

	private static synchronized void writeRecord(final RecordStore recordStore, final byte[] array, final int recordId) throws RecordStoreException {
		// setRecord replaces the whole record with the array's contents.
		recordStore.setRecord(recordId, array, 0, array.length);
	}

	/**
	 * Returns true only when deleteRecordStore itself succeeds; emptying the records first is best
	 * effort. A store that did not exist is created by openStore and then deleted, which also
	 * returns true. The store must be closed before deleteRecordStore, which fails while it is
	 * still open.
	 */
	public static synchronized boolean deleteStore(final String storeName) {
		if (storeName == null) {
			return false;
		}
		RecordStore store = null;
		try {
			try {
				store = openStore(storeName);
				if (store != null) {
					final RecordEnumeration enumerateRecords = store.enumerateRecords(null, null, false);
					if (enumerateRecords != null) {
						// The record count is taken once before deleting, so the ids come from the
						// enumeration as it stood when opened.
						for (int numRecords = enumerateRecords.numRecords(), i = 0; i < numRecords; ++i) {
							store.deleteRecord(enumerateRecords.nextRecordId());
						}
					}
				}
			}
			catch (Exception ex) {}
		}
		finally {
			if (store != null) {
				try {
					closeStore(store);
				}
				catch (Exception ex2) {}
			}
		}
		try {
			RecordStore.deleteRecordStore(storeName);
			return true;
		}
		catch (Exception ex3) {
			return false;
		}
	}

	/**
	 * Never writes to storeNames[2]; those entries go through writeEntries. With replace true the whole
	 * store is deleted first, and nothing is written unless that delete succeeded. margin is the
	 * free-space margin in bytes; negative means 3072.
	 */
	private static synchronized boolean writeStore(final String storeName, final byte[] array, final boolean replace, final int margin) {
		if (isOtherStore(storeName) && array != null) {
			boolean written = false;
			boolean deleted = false;
			if (replace) {
				deleted = deleteStore(storeName);
			}
			// With replace true and a failed delete, the method writes nothing and returns false.
			if (!replace || (replace && deleted)) {
				RecordStore store = null;
				try {
					store = openStore(storeName);
					// After a successful replace the store is new and empty, so the add branch
					// below runs. Without replace, an existing store is rewritten in place.
					if (store != null && hasAvailableSpace(store, array.length, margin)) {
						final RecordEnumeration enumerateRecords = store.enumerateRecords(null, null, false);
						if (enumerateRecords != null) {
							final int numRecords = enumerateRecords.numRecords();
							// An empty store gets a new record; otherwise the highest-id record is
							// overwritten, so the store never grows past what it already holds.
							if (numRecords == 0) {
								addRecord(store, array);
							}
							else {
								// overwrite the record with the highest id
								int max = 0;
								for (int i = 0; i < numRecords; ++i) {
									max = Math.max(max, enumerateRecords.nextRecordId());
								}
								writeRecord(store, array, max);
							}
						}
						written = true;
					}
				}
				catch (Exception ex) {}
				finally {
					if (store != null) {
						try {
							closeStore(store);
						}
						catch (RecordStoreNotOpenException ex5) {}
						catch (RecordStoreException ex6) {}
						catch (IllegalArgumentException ex7) {}
					}
				}
			}
			return written;
		}
		return false;
	}

	/**
	 * Public entry point that always replaces the store. storeNames[2] and null arrays are refused
	 * with false.
	 */
	public static boolean saveToStore(final String storeName, final byte[] array) {
		return writeStore(storeName, array, true, -1);
	}

	/**
	 * Returns the record with the highest id, or null when the store is empty, cannot be read or
	 * is storeNames[2]. For example, ids 1, 3 and 2 give max 3. A missing store is created empty
	 * and yields null.
	 */
	public static synchronized byte[] readStore(final String storeName) {
		if (!isOtherStore(storeName)) {
			return null;
		}
		byte[] record = null;
		RecordStore store = null;
		try {
			store = openStore(storeName);
			if (store != null) {
				final RecordEnumeration enumerateRecords = store.enumerateRecords(null, null, false);
				if (enumerateRecords != null) {
					final int numRecords = enumerateRecords.numRecords();
					int max = -1;
					for (int i = 0; i < numRecords; ++i) {
						max = Math.max(max, enumerateRecords.nextRecordId());
					}
					if (max != -1) {
						record = readRecord(store, max);
					}
				}
			}
		}
		catch (Exception ex) {}
		finally {
			if (store != null) {
				try {
					closeStore(store);
				}
				catch (RecordStoreNotOpenException ex5) {}
				catch (RecordStoreException ex6) {}
				catch (IllegalArgumentException ex7) {}
			}
		}
		return record;
	}

	public static synchronized boolean saveEntries(final Hashtable hashtable) {
		return writeEntries(RecordStorage.storeNames[2], hashtable);
	}

	/**
	 * The store is deleted before the space check, so if space runs short the previous records are
	 * already gone and false is returned. Only byte[] payloads count toward the needed size, with
	 * the 3072 margin covering the rest. Keys must be Strings and values StoredEntry; anything
	 * else throws and ends in false.
	 */
	private static synchronized boolean writeEntries(final String storeName, final Hashtable hashtable) {
		if (isOtherStore(storeName) || hashtable == null || hashtable.size() == 0) {
			return false;
		}
		boolean written = false;
		if (deleteStore(storeName)) {
			RecordStore store = null;
			try {
				store = openStore(storeName);
				if (store != null) {
					int payloadBytes = 0;
					final Enumeration elements = hashtable.elements();
					if (elements != null) {
						while (elements.hasMoreElements()) {
							final StoredEntry storedEntry = (StoredEntry)elements.nextElement();
							if (storedEntry.data instanceof byte[]) {
								payloadBytes += ((byte[])storedEntry.data).length;
							}
						}
					}
					if (hasAvailableSpace(store, payloadBytes, -1)) {
						final Enumeration keys = hashtable.keys();
						if (keys != null) {
							while (keys.hasMoreElements()) {
								final String key = (String)keys.nextElement();
								addRecord(store, serializeEntry((StoredEntry)hashtable.get(key), key));
							}
							// This is set only after every entry has been added. A failing
							// addRecord jumps to the catch, leaving the records written so far and
							// returning false.
							written = true;
						}
					}
				}
			}
			catch (Exception ex) {}
			finally {
				if (store != null) {
					try {
						closeStore(store);
					}
					catch (RecordStoreNotOpenException ex5) {}
					catch (RecordStoreException ex6) {}
					catch (IllegalArgumentException ex7) {}
				}
			}
		}
		return written;
	}

	/**
	 * Record layout: key, name, label, meta[0] (String), meta[1] (Long), meta[2] (String), size,
	 * kind, marked, state, then a payload length and the payload bytes. deserializeEntry reads the
	 * fields back in this order. It returns null if any write throws.
	 */
	private static byte[] serializeEntry(final StoredEntry storedEntry, final String key) {
		byte[] toByteArray = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeUTF(key);
			dataOutputStream.writeUTF(storedEntry.name);
			dataOutputStream.writeUTF(storedEntry.label);
			dataOutputStream.writeUTF((String)storedEntry.meta[0]);
			dataOutputStream.writeLong((Long)storedEntry.meta[1]);
			dataOutputStream.writeUTF((String)storedEntry.meta[2]);
			dataOutputStream.writeInt(storedEntry.size);
			dataOutputStream.writeByte(storedEntry.kind);
			dataOutputStream.writeBoolean(storedEntry.marked);
			dataOutputStream.writeByte(storedEntry.state);
			byte[] payload;
			// Entries of kind 1, or entries without byte[] data, are stored with a one-byte
			// placeholder. In that case the entry passed in also has its data set to null.
			if (storedEntry.data != null && storedEntry.data instanceof byte[] && storedEntry.kind != 1) {
				payload = (byte[])storedEntry.data;
			}
			else {
				storedEntry.data = null;
				payload = new byte[1];
			}
			dataOutputStream.writeInt(payload.length);
			dataOutputStream.write(payload, 0, payload.length);
			toByteArray = byteArrayOutputStream.toByteArray();
		}
		catch (Exception ex) {}
		finally {
			StringUtil.closeQuietly(dataOutputStream);
			StringUtil.closeQuietly(byteArrayOutputStream);
		}
		return toByteArray;
	}

	public static synchronized StoredEntry findEntry(final String s) {
		return findEntryIn(RecordStorage.storeNames[2], s);
	}

	/**
	 * Scans every record and compares the key against the first field StringUtil.decodeFields
	 * returns. The loop does not stop at a match, so the last matching record wins. The entry is
	 * decoded with a null table, so no table is changed.
	 */
	private static synchronized StoredEntry findEntryIn(final String storeName, final String key) {
		if (isOtherStore(storeName) || StringUtil.isEmpty(key)) {
			return null;
		}
		StoredEntry found = null;
		RecordStore store = null;
		try {
			store = openStore(storeName);
			if (store != null) {
				final RecordEnumeration enumerateRecords = store.enumerateRecords(null, null, false);
				if (enumerateRecords != null) {
					while (enumerateRecords.hasNextElement()) {
						final byte[] nextRecord = enumerateRecords.nextRecord();
						if (key.equals((String)StringUtil.decodeFields(nextRecord)[0])) {
							found = deserializeEntry(nextRecord, null);
						}
					}
				}
			}
		}
		catch (Exception ex) {}
		finally {
			if (store != null) {
				try {
					closeStore(store);
				}
				catch (RecordStoreNotOpenException ex5) {}
				catch (RecordStoreException ex6) {}
				catch (IllegalArgumentException ex7) {}
			}
		}
		return found;
	}

	public static synchronized boolean readEntries(final Hashtable hashtable) {
		return readEntriesFrom(RecordStorage.storeNames[2], hashtable);
	}

	/**
	 * Merges every record into the given table. The result is true once the enumeration has been
	 * walked, even if single records failed to decode.
	 */
	private static synchronized boolean readEntriesFrom(final String storeName, final Hashtable hashtable) {
		if (isOtherStore(storeName) || hashtable == null) {
			return false;
		}
		RecordStore store = null;
		boolean read = false;
		try {
			store = openStore(storeName);
			if (store != null) {
				final RecordEnumeration enumerateRecords = store.enumerateRecords(null, null, false);
				if (enumerateRecords != null) {
					while (enumerateRecords.hasNextElement()) {
						deserializeEntry(enumerateRecords.nextRecord(), hashtable);
					}
					read = true;
				}
			}
		}
		catch (Exception ex) {}
		finally {
			if (store != null) {
				try {
					closeStore(store);
				}
				catch (RecordStoreNotOpenException ex5) {}
				catch (RecordStoreException ex6) {}
				catch (IllegalArgumentException ex7) {}
			}
		}
		return read;
	}

	/**
	 * Returns null if the record cannot be decoded. With a null table a new entry is always built
	 * and returned without being stored anywhere.
	 */
	private static StoredEntry deserializeEntry(final byte[] array, final Hashtable hashtable) {
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream dataInputStream = null;
		StoredEntry storedEntry = null;
		try {
			byteArrayInputStream = new ByteArrayInputStream(array);
			dataInputStream = new DataInputStream(byteArrayInputStream);
			final String key = dataInputStream.readUTF();
			final String name = dataInputStream.readUTF();
			final String label = dataInputStream.readUTF();
			final String meta0 = dataInputStream.readUTF();
			final long meta1 = dataInputStream.readLong();
			final String meta2 = dataInputStream.readUTF();
			final int size = dataInputStream.readInt();
			final byte kind = dataInputStream.readByte();
			final boolean marked = dataInputStream.readBoolean();
			final byte state = dataInputStream.readByte();
			// The stored length sizes the buffer, so a placeholder payload comes back as one zero
			// byte.
			final byte[] payload = new byte[dataInputStream.readInt()];
			dataInputStream.read(payload);
			if (hashtable != null && hashtable.containsKey(key)) {
				// an already known entry only gets its payload refreshed
				storedEntry = (StoredEntry)hashtable.get(key);
				// The name, label, meta and flags read from the record are ignored for known keys.
				storedEntry.data = payload;
			}
			else {
				storedEntry = new StoredEntry();
				storedEntry.name = name;
				storedEntry.label = label;
				storedEntry.meta = new Object[]{meta0, new Long(meta1), meta2};
				storedEntry.size = size;
				storedEntry.kind = kind;
				storedEntry.marked = marked;
				storedEntry.state = state;
				storedEntry.data = payload;
				if (hashtable != null) {
					hashtable.put(key, storedEntry);
				}
			}
		}
		catch (Exception ex) {}
		finally {
			StringUtil.closeQuietly(dataInputStream);
			StringUtil.closeQuietly(byteArrayInputStream);
		}
		return storedEntry;
	}

	// Deletes every record store whose name is not in storeNames.
	public static void cleanupStores() {
		try {
			final String[] listRecordStores = RecordStore.listRecordStores();
			if (listRecordStores != null) {
				int i = 0;
			nextStore:
				while (i < listRecordStores.length) {
					for (int j = 0; j < RecordStorage.storeNames.length; ++j) {
						// A matching name skips the deletion through the labelled continue. Errors
						// from listing or deleting are swallowed.
						if (listRecordStores[i].equals(RecordStorage.storeNames[j])) {
							++i;
							continue nextStore;
						}
					}
					deleteStore(listRecordStores[i]);
					++i;
				}
			}
		}
		catch (Throwable t) {}
	}

	/**
	 * Rebuilds the manager page: a back link, one table row per occupied slot, a second back link
	 * and an optional notice. It returns the page even if an exception stops the build partway.
	 */
	public static Page buildThemePage() {
		try {
			if (RecordStorage.themePage == null) {
				RecordStorage.themePage = Page.create();
				RecordStorage.themePage.setType(9);
			}
			else {
				RecordStorage.themePage.setDirty(true);
				RecordStorage.themePage.clear();
				RecordStorage.themePage.setType(9);
			}
			RecordStorage.themePage.setEnabled(true);
			RecordStorage.themePage.url = "ext_manager_page";
			RecordStorage.themePage.setTitle(Strings.get(281));
			RecordStorage.themePage.beginLink(RecordStorage.menuLink, null);
			RecordStorage.themePage.setStyle(Page.linkStyle);
			RecordStorage.themePage.appendText(Strings.get(282).toCharArray());
			RecordStorage.themePage.endLink();

			if (RecordStorage.themeTable == null) {
				loadThemes();
			}

			int count = 0;
			RecordStorage.themePage.beginTable();
			int showNotice = 0;
			for (int i = 0; i < RecordStorage.themeTable.length; ++i) {
				if (!StringUtil.isEmpty((String)RecordStorage.themeTable[i][1])) {
					++count;
					// count only rises for occupied slots, so the 1st, 3rd and 5th shown rows get
					// this style whatever their slot numbers.
					if ((count & 0x1) == 0x1) {
						RecordStorage.themePage.setStyle("background-color:#7f5ff;border-bottom-color:#cde9fd;border-top-color:#cde9fd;border-style:1px 0;border-width:1px 0;");
					}
					RecordStorage.themePage.beginRow();
					RecordStorage.themePage.beginCell();
					RecordStorage.themePage.appendImage(StringUtil.toBytes("img" + i), null, (byte[])RecordStorage.themeTable[i][3]);
					RecordStorage.themePage.endElement();
					RecordStorage.themePage.beginCell();
					RecordStorage.themePage.appendText(((String)RecordStorage.themeTable[i][1]).toCharArray());
					// Column 2 byte 1 is the stored-completeness flag. A 0 adds a red asterisk and
					// turns on the notice block after the table.
					if (((byte[])RecordStorage.themeTable[i][2])[1] == 0) {
						RecordStorage.themePage.setStyle("color:#F00");
						RecordStorage.themePage.appendText("*".toCharArray());
						showNotice = 1;
					}
					RecordStorage.themePage.newLine();
					// Theme state, in order of priority: invalid themes show Strings.get(286);
					// otherwise the active slot shows Strings.get(289); otherwise a valid slot
					// gets an "ext:use_theme:<slot>" link.
					final byte valid = ((byte[])RecordStorage.themeTable[i][2])[0];
					if (valid == 0) {
						RecordStorage.themePage.setStyle("color:#959595");
						RecordStorage.themePage.appendText(Strings.get(286).toCharArray());
					}
					else if (i == RecordStorage.activeThemeIndex) {
						RecordStorage.themePage.setStyle("color:#959595");
						RecordStorage.themePage.appendText(Strings.get(289).toCharArray());
					}
					else if (valid == 1) {
						RecordStorage.themePage.beginLink("ext:use_theme:" + i, null);
						RecordStorage.themePage.setStyle(Page.linkStyle);
						RecordStorage.themePage.appendText(Strings.get(258).toCharArray());
						RecordStorage.themePage.endLink();
					}
					// The bundled themes 0 and 1 and the active theme get no delete link.
					if (i > 1 && i != RecordStorage.activeThemeIndex) {
						RecordStorage.themePage.beginLink("ext:delete_theme:" + i, null);
						RecordStorage.themePage.setStyle(Page.linkStyle);
						RecordStorage.themePage.appendText(Strings.get(13).toCharArray());
						RecordStorage.themePage.endLink();
					}
					RecordStorage.themePage.endElement();
					RecordStorage.themePage.endElement();
				}
			}
			RecordStorage.themePage.endElement();
			RecordStorage.themePage.beginLink(RecordStorage.menuLink, null);
			RecordStorage.themePage.setStyle(Page.linkStyle);
			RecordStorage.themePage.appendText(Strings.get(282).toCharArray());
			RecordStorage.themePage.endLink();
			if (showNotice != 0) {
				RecordStorage.themePage.newLine();
				RecordStorage.themePage.setStyle("background-color:#fdf3d6");
				RecordStorage.themePage.beginBlock();
				RecordStorage.themePage.setStyle("color:#000");
				RecordStorage.themePage.appendText(Strings.get(288).toCharArray());
				RecordStorage.themePage.endElement();
			}
			RecordStorage.themePage.finish();
		}
		catch (Exception ex) {}
		return RecordStorage.themePage;
	}

	/**
	 * Maps slot to storeNames[slot + 4], so slots 2 to 4 use stores 6 to 8; the page offers delete
	 * links only for slots above 1. Clearing columns 1 to 3 frees the slot for insertTheme. Column
	 * 0 keeps the store name.
	 */
	public static boolean deleteTheme(final int slot) {
		try {
			if (!deleteStore(RecordStorage.storeNames[slot + 4])) {
				return false;
			}
			--RecordStorage.themeCount;
			RecordStorage.themeTable[slot][1] = null;
			RecordStorage.themeTable[slot][2] = null;
			RecordStorage.themeTable[slot][3] = null;
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}

	// Applies theme slot; falls back to theme 0 if it cannot be parsed.
	public static int resolveTheme(final int slot) {
		// Slots 0 to 4 are accepted, and success returns the slot. On failure it returns whatever
		// resolving theme 0 gives, or theme 0's own error code. For example, a broken slot 3 with
		// a good theme 0 gives 0. The recursion stops because slot 0 never recurses.
		if (slot < 0 || slot > 4) {
			return -1;
		}
		int result = parseData(inflate(readThemeBytes(slot)), true);
		if (result == 1) {
			result = slot;
		}
		else if (slot != 0) {
			result = resolveTheme(0);
		}
		return result;
	}

	/**
	 * Result codes: the slot number (2 to 4) on success. -1 for a null array, an empty name or a
	 * failed insert. -2 for a bad header. -3 when five themes already exist. Every negative result
	 * shows Strings.get(284) plus a reason after a full-width comma; only the empty-name case adds
	 * no reason.
	 */
	public static int addTheme(final byte[] array, final String path) {
		String reason = "";
		int result;
		if (array == null) {
			result = -1;
		}
		else if (!isValidHeader(array)) {
			reason = new StringBuffer().append("，").append(Strings.get(48)).toString();
			result = -2;
		}
		else {
			if (RecordStorage.themeTable == null) {
				loadThemes();
			}
			if (RecordStorage.themeCount >= 5) {
				reason = new StringBuffer().append("，").append(Strings.get(283)).toString();
				result = -3;
			}
			else if (StringUtil.isEmpty(readThemeName(array))) {
				result = -1;
			}
			else {
				result = insertTheme(array, path);
				if (result == -1) {
					reason = new StringBuffer().append("，").append(Strings.get(287)).toString();
				}
			}
		}
		if (result < 0) {
			MainMidlet.mainScreen.showMessage(new StringBuffer().append(Strings.get(284)).append(reason).toString());
		}
		return result;
	}

	/**
	 * Uses the first free slot from 2 to 4 and returns it, or -1 if none is free or storing fails.
	 * Name, header flag and preview are read from the array in memory, even when only the path
	 * could be stored.
	 */
	private static int insertTheme(final byte[] array, final String path) {
		byte slot = -1;
		try {
			if (RecordStorage.themeTable == null) {
				loadThemes();
			}
			for (byte candidate = 2; candidate < RecordStorage.themeTable.length; ++candidate) {
				if (StringUtil.isEmpty((String)RecordStorage.themeTable[candidate][1])) {
					slot = candidate;
					break;
				}
			}
			if (slot == -1) {
				return slot;
			}
			// store the full theme, or only the given text if there is no room for it
			byte complete = 1;
			// Needs more than 20480 bytes free beyond the theme itself. Failing that, only the
			// path text is stored with a 10240 margin, and the entry is marked incomplete.
			if (!writeStore((String)RecordStorage.themeTable[slot][0], array, false, 20480)) {
				if (!writeStore((String)RecordStorage.themeTable[slot][0], StringUtil.toBytes(path), false, 10240)) {
					return -1;
				}
				complete = 0;
			}
			++RecordStorage.themeCount;
			RecordStorage.themeTable[slot][1] = readThemeName(array);
			RecordStorage.themeTable[slot][2] = new byte[]{isValidHeader(array) ? (byte)1 : 0, complete};
			RecordStorage.themeTable[slot][3] = readPreview(array);
			return slot;
		}
		catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Built only when themeTable is null, and it adds to themeCount rather than resetting it.
	 * Slots with no data or at most 4 bytes stay free. Column 2 byte 1 is 1 only when the raw
	 * stored bytes already begin with the header marker, so compressed themes also get the page's
	 * asterisk.
	 */
	private static void loadThemes() {
		RecordStorage.themeTable = new Object[5][4];
		for (int i = 0; i < RecordStorage.themeTable.length; ++i) {
			final byte[] data = readThemeBytes(i);
			if (i >= 2) {
				RecordStorage.themeTable[i][0] = RecordStorage.storeNames[i + 4];
			}
			if (data != null && data.length > 4) {
				final int unpacked = (StringUtil.readInt(data, 0) == 64700) ? 1 : 0;
				byte[] inflated;
				if ((inflated = inflate(data)) == null) {
					++RecordStorage.themeCount;
					// Data that cannot be inflated still takes the slot under the name
					// Strings.get(290), marked invalid and without a preview.
					RecordStorage.themeTable[i][1] = Strings.get(290);
					RecordStorage.themeTable[i][2] = new byte[]{0, (byte)unpacked};
					RecordStorage.themeTable[i][3] = null;
				}
				else {
					++RecordStorage.themeCount;
					RecordStorage.themeTable[i][1] = readThemeName(inflated);
					RecordStorage.themeTable[i][2] = new byte[]{isValidHeader(inflated) ? (byte)1 : 0, (byte)unpacked};
					RecordStorage.themeTable[i][3] = readPreview(inflated);
				}
			}
		}
	}

	// Themes 0 and 1 are bundled resources, the others live in record stores.
	private static byte[] readThemeBytes(final int slot) {
		if (slot < 2) {
			try {
				// Resource names become "/0.uct" and "/1.uct", read through the cached Object
				// class.
				return StringUtil.readResource(StringUtil.concat("/", new StringBuffer().append(slot).append(".uct").toString()), (RecordStorage.objectClass == null) ? (RecordStorage.objectClass = loadClass("java.lang.Object")) : RecordStorage.objectClass);
			}
			catch (Exception ex) {
				return null;
			}
		}
		return readStore(RecordStorage.storeNames[slot + 4]);
	}

	private static byte[] inflate(final byte[] array) {
		// Data that is null, 4 bytes or shorter, or already starts with the header marker is
		// returned as is. Anything else goes through StringUtil.decode and then
		// Compressor.decompress.
		return (array == null || array.length <= 4 || StringUtil.readInt(array, 0) == 64700) ? array : Compressor.decompress(StringUtil.decode(array));
	}

	/**
	 * AppData's cache is checked first under "ext:li:<n>". For an untried number, numbers outside
	 * 39 to 44 are loaded by name; a failure is remembered as an empty array so it is not retried.
	 * Cached bytes are decoded with createImage. The result, null included, is put back into
	 * AppData. n must be 0 to 75.
	 */
	public static final Image getImage(final int n) {
		final String key = StringUtil.concat("ext:li:", String.valueOf(n));
		Image image = AppData.getImage(key);
		if (image == null) {
			if (RecordStorage.imageCache[n] == null) {
				if (n < 39 || n > 44) {
					image = StringUtil.loadImage(String.valueOf(n));
				}
				if (image == null) {
					RecordStorage.imageCache[n] = new byte[0];
				}
			}
			else if (RecordStorage.imageCache[n].length != 0) {
				image = StringUtil.createImage(RecordStorage.imageCache[n], RecordStorage.imageCache[n].length);
			}
			AppData.putImage(key, image);
		}
		return image;
	}

	/**
	 * Skips the three header ints that isValidHeader checks and two UTF strings, keeps the third
	 * string, then skips a block whose length is a short. This leaves the stream at the register
	 * count.
	 */
	private static final String readHeader(final DataInputStream dataInputStream) throws IOException {
		dataInputStream.readInt();
		dataInputStream.readInt();
		dataInputStream.readInt();
		dataInputStream.readUTF();
		dataInputStream.readUTF();
		final String text = dataInputStream.readUTF();
		dataInputStream.skip(dataInputStream.readShort());
		return text;
	}

	/**
	 * A theme with fewer than 413 ints first loads theme 0's registers. Only the first count
	 * entries are then copied over, so the rest keep theme 0's values. Ints beyond 413 are read
	 * and dropped so the images that follow stay aligned. For example, count 300 copies registers
	 * 0 to 299 from this theme and then sets 389 to 396 to registers[17].
	 */
	private static final void readSettings(final DataInputStream dataInputStream) throws IOException {
		final short count = dataInputStream.readShort();
		final int length = RecordStorage.registers.length;
		if (count < length) {
			parseData(readThemeBytes(0), false);
		}
		final int[] values = new int[length];
		for (int i = 0; i < count; ++i) {
			final int value = dataInputStream.readInt();
			if (i < length) {
				values[i] = value;
			}
		}
		System.arraycopy(values, 0, RecordStorage.registers, 0, Math.min(length, count));
		if (count < length) {
			for (int j = 0; j < 8; ++j) {
				RecordStorage.registers[j + 389] = RecordStorage.registers[17];
			}
		}
	}

	/**
	 * Each image is preceded by a flag byte: 0 means absent and 1 means a short length followed by
	 * the bytes. Any other flag returns -3 and leaves imageCache unchanged. Images past index 75
	 * end the loop. The new array replaces the old one wholesale, which also drops getImage's
	 * empty-array failure markers.
	 */
	private static final int readImages(final DataInputStream dataInputStream) throws IOException {
		final byte count = dataInputStream.readByte();
		final int length = RecordStorage.imageCache.length;
		final byte[][] images = new byte[length][];
		for (int i = 0; i < count; ++i) {
			final byte present;
			if ((present = dataInputStream.readByte()) > 1 || present < 0) {
				return -3;
			}
			if (present == 1) {
				final byte[] image = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(image);
				if (i >= length) {
					break;
				}
				images[i] = image;
			}
		}
		RecordStorage.imageCache = images;
		return 1;
	}

	/**
	 * Returns 1 on success, -1 for null, empty or bad header, -3 for a bad image flag and -2 for
	 * any throwable. With full false only the registers are read; headerText and imageCache stay as
	 * they are.
	 */
	private static int parseData(final byte[] array, final boolean full) {
		if (array == null || array.length <= 0 || !isValidHeader(array)) {
			return -1;
		}
		DataInputStream dataInputStream = null;
		ByteArrayInputStream byteArrayInputStream = null;
		LimitedInputStream in = null;
		try {
			try {
				byteArrayInputStream = new ByteArrayInputStream(array);
				dataInputStream = new DataInputStream(byteArrayInputStream);
				if (full) {
					RecordStorage.headerText = readHeader(dataInputStream);
				}
				else {
					readHeader(dataInputStream);
				}
				// The second reader continues where readHeader stopped, because both wrap the same
				// ByteArrayInputStream. The first wrapper is dropped rather than closed.
				dataInputStream = null;
				(in = new LimitedInputStream(byteArrayInputStream)).limit = Integer.MAX_VALUE;
				readSettings(dataInputStream = new DataInputStream(in));
				if (full) {
					// A -3 here comes after registers and headerText have already been updated;
					// only imageCache is left unchanged.
					final int result = readImages(dataInputStream);
					if (result == -3) {
						return result;
					}
				}
			}
			finally {
				StringUtil.closeQuietly(dataInputStream);
				StringUtil.closeQuietly(byteArrayInputStream);
				StringUtil.closeQuietly(in);
			}
		}
		catch (Throwable t) {
			return -2;
		}
		return 1;
	}

	private static final boolean isValidHeader(final byte[] array) {
		// The three ints at offsets 0, 4 and 8 are the same ones readHeader skips first.
		return StringUtil.readInt(array, 0) == 64700 && StringUtil.readInt(array, 4) == 1 && StringUtil.readInt(array, 8) == 1;
	}

	private static final String readThemeName(final byte[] array) {
		try {
			// The name is the string that starts right after the three header ints. Any read error
			// gives null, which addTheme treats as an empty name.
			return StringUtil.readString(array, 12);
		}
		catch (Exception ex) {
			return null;
		}
	}

	// Skips three length-prefixed fields after the 12-byte header and returns the fourth.
	private static byte[] readPreview(final byte[] array) {
		int offset = 12;
		for (int i = 0; i < 3; ++i) {
			offset += StringUtil.readLength(array, offset) + 2;
		}
		// Example: lengths 5, 3 and 0 give offset = 12+7+5+2 = 26; the preview length is at 26 and its
		// bytes start at 28.
		final byte[] preview = new byte[StringUtil.readLength(array, offset)];
		// The preview bytes become themeTable column 3 and are what buildThemePage passes to
		// appendImage.
		System.arraycopy(array, offset + 2, preview, 0, preview.length);
		return preview;
	}

	/**
	 * Finds the first occurrence of key anywhere in headerText, skips the key and one separator
	 * character, and takes the text up to the next '%'. For example, "a=1%b=22%" with key "b"
	 * gives index 4, end 8 and substring(6, 8) = "22". It returns null when there is no text, no
	 * match or no '%', or when the bounds cross.
	 */
	public static String getHeaderValue(final String key) {
		String value = null;
		try {
			if (StringUtil.hasText(RecordStorage.headerText)) {
				final int index = RecordStorage.headerText.indexOf(key);
				if (index != -1) {
					final int end = RecordStorage.headerText.indexOf("%", index);
					if (end != -1) {
						value = RecordStorage.headerText.substring(index + key.length() + 1, end);
					}
				}
			}
		}
		catch (Exception ex) {}
		return value;
	}

	public static final byte[] loadCookies() {
		return readStore(RecordStorage.storeNames[17]);
	}

	public static boolean saveCookies(final byte[] array) {
		// The cookie store is replaced on each save, so it holds one record.
		return writeStore(RecordStorage.storeNames[17], array, true, -1);
	}

	public static String getModeCode() {
		// Returns colorScheme as decimal text on colour devices and "99" on all others.
		return Device.isColor() ? String.valueOf(RecordStorage.colorScheme) : "99";
	}

	/**
	 * The unchecked cast to T is erased, so the original throwable is thrown unchanged. The
	 * RuntimeException return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T)thrown;
	}
}
