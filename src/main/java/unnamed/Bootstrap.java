package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Font sizes for layout. measureFonts() measures the device's small, medium and large fonts; CSS font
 * sizes resolve against those heights.
 */
public final class Bootstrap {
	private static final int[] SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
	// Pixel heights of the small, medium and large system fonts.
	private static final int[] heights = new int[3];

	public static void measureFonts() {
		for (int i = 0; i < SIZES.length; i++) {
			heights[i] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, SIZES[i]).getHeight();
		}
	}

	/** The base font size in pixels for a page's size level: 0 small, 1 medium, 2 large. */
	public static int baseFontSize(int level) {
		return heights[level < 0 ? 0 : level > 2 ? 2 : level];
	}

	/**
	 * Keyword values (kind 16) of a size: 62 small, 10 medium and 63 large, as HtmlRenderer sets
	 * them for font size="1..7". Other keywords have no size in pixels.
	 */
	public static int toPixels(int keyword) {
		switch (keyword) {
		case 62:
			return heights[0];
		case 10:
			return heights[1];
		case 63:
			return heights[2];
		default:
			return 0;
		}
	}

	/**
	 * The style's font size (attribute 11) in pixels, resolved against the parent's size. Values
	 * are kept times 1000: unit 9 is pixels, 3 em and 1 percent, 16 a keyword. Without a style or
	 * a size the parent's size is kept.
	 */
	public static int computeFontSize(StyleBlock style, int parentSize) {
		if (style == null) {
			return parentSize;
		}
		int value = style.getInt(11);
		switch (style.getUnit(11)) {
		case 9:
			return value / 1000;
		case 3:
			return value * parentSize / 1000;
		case 1:
			return value * parentSize / 100000;
		case 16:
			return toPixels(value);
		default:
			return parentSize;
		}
	}
}
