package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.core.MainMidlet;

/**
 * The device's feature table, one bit per feature. init() probes what the device has (screen
 * size and touch, backlight control, memory, file API, colour); the rest start from a default.
 * A feature found missing later is switched off with disableFeature, one seen in use is turned on
 * with enableFeature, and the queries answer from the table. It describes the hardware only.
 */
public final class Device {
	// Feature numbers. 1, 3, 15 and 18 are also passed in by the callers.
	private static final int LIGHTS = 0, KEYPAD = 1, FILES = 2, ALPHA = 3, DOWNLOADS = 4, INSTALL = 5,
			NETWORK = 6, BACKGROUND = 7, MONITOR = 8, PRELOAD = 9, PROBE_ALPHA = 10, COPY_AREA = 11,
			BUFFERED = 12, MIRROR_TAB = 13, LEFT_SPINNER = 14, BLEND = 15, SLOW = 16, NO_SECOND_BUFFER = 17,
			TOUCH_SEEN = 18, SAFE_NAMES = 19, MULTI_TOUCH = 20, LOW_MEMORY = 21, WIDE = 22, COMPACT = 23,
			COLOR = 24, READY = 25, FULL_SCREEN = 26, TOUCH_UI = 27;

	// What a MIDP 2 device is taken to have until a probe or a caller says otherwise.
	private static final int DEFAULTS = 1 << KEYPAD | 1 << ALPHA | 1 << BLEND | 1 << INSTALL | 1 << NETWORK
			| 1 << BACKGROUND | 1 << MONITOR | 1 << PROBE_ALPHA | 1 << COPY_AREA | 1 << BUFFERED
			| 1 << MIRROR_TAB | 1 << FULL_SCREEN;

	// A heap smaller than this (2 MiB) counts as low memory.
	private static final long LOW_HEAP = 2097152L;

	/** File API: 0 JSR-75 FileConnection, 1 Motorola FileConnection, 2 none. */
	public static int mode = 2;

	private static final Device instance = new Device();
	private int features = 0;
	/** The largest text a TextBox on this device takes. */
	public int maxTextSize = 2048;

	private Device() {}

	public static Device getInstance() {
		return instance;
	}

	public static void init() {
		int found = DEFAULTS;
		// Size and touch as a full-screen canvas sees them.
		Canvas probe = new Canvas() {
			protected void paint(Graphics g) {}
		};
		probe.setFullScreenMode(true);
		int width = probe.getWidth();
		int height = probe.getHeight();
		if (width > height) {
			found |= 1 << WIDE;
		}
		if (width < 176) {
			found |= 1 << COMPACT;
		}
		// On a touch screen the status screen offers commands instead of keypad soft keys.
		if (probe.hasPointerEvents()) {
			found &= ~(1 << KEYPAD);
		}
		String pointers = System.getProperty("com.nokia.pointer.number");
		if (pointers != null && StringUtil.toInt(pointers) > 1) {
			found |= 1 << MULTI_TOUCH;
		}
		if (isPresent("com.nokia.mid.ui.DeviceControl")) {
			found |= 1 << LIGHTS;
		}
		found |= Runtime.getRuntime().totalMemory() < LOW_HEAP ? 1 << LOW_MEMORY : 1 << PRELOAD;
		// JSR-75 first; its version property is set only where the API works.
		if (System.getProperty("microedition.io.file.FileConnection.version") != null
				&& isPresent("javax.microedition.io.file.FileConnection")) {
			mode = 0;
		} else if (isPresent("com.motorola.io.FileConnection")) {
			mode = 1;
		} else {
			mode = 2;
		}
		if (mode != 2) {
			found |= 1 << FILES | 1 << DOWNLOADS;
		}
		if (Display.getDisplay(MainMidlet.instance).isColor()) {
			found |= 1 << COLOR;
		}
		try {
			instance.maxTextSize = new TextBox(null, null, 65536, TextField.ANY).getMaxSize();
		} catch (Exception e) {
		}
		instance.features |= found | 1 << READY;
	}

	private static boolean isPresent(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private static boolean has(int feature) {
		return (instance.features & 1 << feature) != 0;
	}

	public final void disableFeature(int feature) {
		features &= ~(1 << feature);
	}

	/** Turns a feature on once the device is seen using it (18: a single-touch release). */
	public final void enableFeature(int feature) {
		features |= 1 << feature;
	}

	/** Lets the collector take what the caller just released, so the memory figures are current. */
	public static void collectGarbage() {
		System.gc();
	}

	public static long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	public static long getTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	/** True while fewer than the given number of bytes are free. */
	public static boolean isFreeMemoryBelow(int bytes) {
		return getFreeMemory() < bytes;
	}

	public static boolean isReady() {
		return has(READY);
	}

	public static boolean isLowMemory() {
		return has(LOW_MEMORY);
	}

	public static boolean isWideScreen() {
		return has(WIDE);
	}

	public static boolean isCompactMode() {
		return has(COMPACT);
	}

	public static boolean isColor() {
		return has(COLOR);
	}

	public static boolean useFullScreen() {
		return has(FULL_SCREEN);
	}

	public static boolean usesCommands() {
		return !has(KEYPAD);
	}

	/** A touch-only phone. MIDP cannot tell that a keypad is missing, so this starts off. */
	public static boolean isTouchUi() {
		return has(TOUCH_UI);
	}

	/** Feature 18, touch input seen in use; the settings record keeps it. */
	public static boolean isTouchSeen() {
		return has(TOUCH_SEEN);
	}

	public static boolean isMultiTouch() {
		return has(MULTI_TOUCH);
	}

	/** Backlight control (Nokia DeviceControl), also used to dim the screen. */
	public static boolean supportsLights() {
		return has(LIGHTS);
	}

	/** The dimming levels: by backlight or by a translucent tile. */
	public static boolean hasAdvancedSettings() {
		return has(LIGHTS) || has(BLEND);
	}

	public static boolean supportsTransparency() {
		return has(ALPHA);
	}

	public static boolean shouldProbeAlpha() {
		return has(PROBE_ALPHA);
	}

	/** Translucent pixels really blend, so tinted tiles can be drawn over the screen. */
	public static boolean supportsTiledBackground() {
		return has(BLEND);
	}

	/** A file API is there. */
	public static boolean hasFileApi() {
		return has(FILES);
	}

	/** The download list and image saving, which write files. */
	public static boolean isFullVersion() {
		return has(DOWNLOADS);
	}

	public static boolean canInstall() {
		return has(INSTALL);
	}

	public static boolean needsSafeNames() {
		return has(SAFE_NAMES);
	}

	public static boolean hasNetwork() {
		return has(NETWORK);
	}

	/** The platform keeps the MIDlet running in the background. */
	public static boolean hasUpgradeCheck() {
		return has(BACKGROUND);
	}

	public static boolean hasMonitorOption() {
		return has(MONITOR);
	}

	public static boolean shouldPreload() {
		return has(PRELOAD);
	}

	public static boolean isLeftSpinner() {
		return has(LEFT_SPINNER);
	}

	public static boolean isSlowDevice() {
		return has(SLOW);
	}

	public static boolean mirrorTabImage() {
		return has(MIRROR_TAB);
	}

	public static boolean noSecondBuffer() {
		return has(NO_SECOND_BUFFER);
	}

	public static boolean supportsCopyArea() {
		return has(COPY_AREA);
	}

	public static boolean useBufferedPaint() {
		return has(BUFFERED);
	}
}
