package unnamed;

import app.core.MainMidlet;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserScreen extends BaseScreen implements CommandListener {

	public MainMidlet midlet = null;
	public Display display = null;
	public Vector history2 = new Vector(4);
	public Window currentPage2 = null;
	public static byte encoding = -1;
	private int flags = 0;
	public String homeUrl = Strings.get(134);
	// entries are Object[] whose first element is the url
	public Vector historyList = null;
	private static boolean busy = false;
	public static Vector recentUrls = new Vector(8);
	private static Vector bookmarks = new Vector(10);
	private static Vector accessHistory = new Vector(10);
	private static Vector inputHistory = new Vector(6);
	public Hashtable attributes = null;

	public Image[] icons = new Image[21];
	int scrollX = 0;
	int scrollY = 0;
	int[] scrollPos = new int[2];
	public static Hashtable imageCache;
	public static long totalBytes = 0L;
	private boolean destroyed = false;
	public static boolean paused = false;
	public static long deadline = Long.MAX_VALUE;
	public Command2 cmdBack = new Command2(Strings.get(4), (short) -1);
	public Command2 cmdGo;
	public Command2 cmdMenu;
	public Command2 closeButton;

	// tint values selectable for the tiled background
	private static int[] levelValues = {0, 51, 102, 153, 204};
	private static byte colorIndex = 0;
	private static int[] colorCache = new int[4];

	public HostFilter contentRenderer = null;

	public static short baseline = -1;
	public static int screenWidth = 0;
	public static int pageWidth = 0;
	public static int contentHeight = 0;
	public static byte iconWidth = 0;
	public static int[] bottomBand = {0, 0};
	public static int count = 0;
	public static int contentWidth = 0;
	public static int dataVersion = 0;
	public static String currentUrl = "";

	/** scrolls the page of the given window to the anchor named after '#' in the url */
	public final boolean jumpToAnchor(String url, Window window) {
		boolean found = false;
		int hashIndex;
		// lastIndexOf makes the last '#' split the url, e.g. "a#b#c" gives anchor "c" and base
		// "a#b".
		if (url != null && window != null && (hashIndex = url.lastIndexOf('#')) != -1) {
			String anchor = url.substring(hashIndex + 1, url.length());
			String base = url.substring(0, hashIndex);
			Page page;
			int pageHashIndex;
			String pageBase;
			// The page's own fragment is dropped so "p.htm#x" compares as "p.htm".
			if ((page = window.selectedType()).url != null && (pageHashIndex = page.url.lastIndexOf('#')) != -1) {
				pageBase = page.url.substring(0, pageHashIndex);
			} else {
				pageBase = page.url;
			}
			if (StringUtil.isEmpty(pageBase)) {
				return false;
			}
			String current = new UrlParser(pageBase, false).normalized();
			if (anchor != null && anchor.length() != 0) {
				if (base.length() == 0 || base.equals(current)) {
					boolean jumped = false;
					LayoutNode[] elements = new LayoutNode[1];
					elements[0] = page.formRoot;
					// The cursor starts at -1 so the first find begins at the first element.
					int[] cursor = new int[1];
					cursor[0] = -1;
					while (true) {
						byte[] value;
						// find advances elements[0] and cursor across calls, so each value that
						// does not match the anchor continues the search from there. A null result
						// ends the loop.
						if ((value = page.document.find(page.formRoot, 134217728L, null, elements, cursor, 1)) != null
								&& anchor.equals(LayoutNode.toText(value, Page.textEncoding, 0))) {
							byte[] target = value;
							// Pages that are not direct take the scroll target from a second
							// lookup that continues at the same cursor.
							if (!page.isDirect()) {
								target = page.document.find(page.formRoot, -315392708715531525L, null, elements, cursor, 1);
							}
							if (target != null) {
								int[] position = new int[2];
								// A target whose first byte is 0 is resolved to the first value
								// collected from its element. If nothing is collected, no scroll
								// happens, but the jump still counts.
								if (target[0] == 0) {
									Vector values;
									if ((values = page.collect(elements[0], elements[0].offsetOf(target), 1)) != null
											&& values.size() != 0) {
										target = (byte[]) values.elementAt(0);
									} else {
										target = null;
									}
								}
								if (target != null) {
									page.locate(elements[0], target, position);
									// Scrolls so the element sits two units below the top edge.
									page.scrollTo(position[0], position[1] - 2);
								}
								jumped = true;
								refresh();
							}
						} else if (value != null) {
							continue;
						}
						// With an empty base ("#name"), the result is true even when no anchor
						// matched, so the caller stays on the current page.
						found = jumped || base.length() == 0;
						break;
					}
				}
				// Local pages always count as found, whether or not the anchor was located.
				if (base.startsWith("ext:lp:")) {
					found = true;
				}
			} else {
				// A url ending in a bare '#' counts as found only when its base equals the current
				// page.
				found = base.equals(current);
			}
		}
		return found;
	}

	/** opens the history entry that holds the given local page, if any */
	public final Page findLocalPage(String name) {
		Page page = null;
		if (StringUtil.isEmpty(name)) {
			return null;
		}
		String prefix = "ext:lp:";
		// A null history list is treated as empty.
		int size = historyList == null ? 0 : historyList.size();
		for (int i = 0; i < size; i++) {
			String entryUrl;
			if ((entryUrl = (String) ((Object[]) historyList.elementAt(i))[0]).startsWith(prefix)
					&& name.equals(entryUrl.substring(prefix.length(), entryUrl.length()))) {
				// The first matching entry wins.
				page = createPage();
				selectedItem().openAt(page, i);
				break;
			}
		}
		return page;
	}

	/** builds a local page, falling back to the built-in help and history pages */
	public final Page loadLocalPage(String name) {
		ContentSource source = null;
		Page page = null;
		try {
			name = name.startsWith("ext:lp:") ? name.substring(7) : name;
			source = HostFilter.openSource();
			Vector results = PageLoader.search(getSettings().index, name, source, this);
			// From here on, source refers to the search result, and only that one is closed in
			// finally.
			source = null;
			if (results != null && results.size() > 0) {
				source = (ContentSource) results.elementAt(0);
			}
			if (source != null) {
				Page loaded;
				(loaded = Page.create(2, 4)).setLocation("ext:lp:" + name);
				loaded.styleFlags |= 4;
				loaded.setOption(9);
				loaded.setOption(14);
				// The frame height excludes the icon row, e.g. 300 - 20 = 280.
				loaded.setFrame(iconWidth, screenWidth, contentHeight - iconWidth);
				loaded.setSize(pageWidth, contentHeight - loaded.headerHeight);
				contentRenderer.render(loaded, source);
				page = loaded;
			}
		} catch (Exception e) {
		} finally {
			StringUtil.close(source);
		}
		if (page == null) {
			page = Page.blank();
			// The prefixed comparison means only "lp_help" and "lp_history" get content. Any other
			// name, including a null one that became "ext:lp:null", stays blank.
			if ("ext:lp:lp_help".equals("ext:lp:" + name)) {
				page.setLocation("ext:lp:lp_help");
				String resource = "/h.htm";
				try {
					page.setLocation("ext:lp:lp_help");
					byte[] data = StringUtil.readResource(resource, this);
					ByteArrayInputStream stream = new ByteArrayInputStream(data);
					DataInputStream input = new DataInputStream(stream);
					ByteReader reader = new ByteReader(stream);
					PageLoader loader;
					(loader = new PageLoader(this, this.selectedItem(), page, input, reader)).parse();
					loader.layout();
					loader.complete();
				} catch (Exception e) {
				}
			} else if ("ext:lp:lp_history".equals("ext:lp:" + name)) {
				try {
					page.setTitle(Strings.get(44));
					page.setOption(13);
					this.getSettings();
					HostFilter.fillHistory(page);
				} catch (Exception e) {
				}
			}
		}
		return page;
	}

	/** opens the check page when mode is 0, otherwise once per interval automatically */
	public final boolean checkUpdate(int mode) {
		boolean started = false;
		// A manual check always opens and leaves busy and the timestamp untouched.
		if (mode == 0) {
			openUrl("t:cp:", 0, 12, currentItem());
			return true;
		}
		// The automatic check runs at most once while busy stays set, and only after more than
		// ONE_DAY_MILLIS since lastSaveTime. An interval of 0 disables it.
		if (!busy && System.currentTimeMillis() - RecordStorage.lastSaveTime > RecordStorage.ONE_DAY_MILLIS
				&& RecordStorage.ONE_DAY_MILLIS != 0L) {
			// The timestamp is stored before opening, so a failed check waits for the next
			// interval.
			RecordStorage.lastSaveTime = System.currentTimeMillis();
			busy = true;
			started = true;
			openUrl("t:acp:", 0, 12, currentItem());
		}
		return started;
	}

	private void showProgress() {
		midlet.currentScreen = new StatusScreen(midlet, 1);
		display.setCurrent(midlet.currentScreen);
	}

	private void resetState() {
		for (int i = 0; i < icons.length; i++) {
			icons[i] = null;
		}
		scrollY = 0;
		scrollX = 0;
		scrollPos[0] = 0;
		scrollPos[1] = 0;
	}

	private final void applyDefaults(boolean full) {
		// The theme is captured before reset or restore so the scheme is reapplied only when it
		// changed.
		byte previousTheme = RecordStorage.activeThemeIndex;
		if (full) {
			RecordStorage.deleteStore(RecordStorage.storeNames[0]);
			RecordStorage.deleteStore(RecordStorage.storeNames[3]);
			RecordStorage.deleteStore(RecordStorage.storeNames[5]);
			this.getSettings().lastUrl = null;
			this.getSettings().pageIndex = 0;
			dataVersion = 0;
			RecordStorage.lastSaveTime = 0;
			// 24 * 60 * 60 * 1000 ms, one day between automatic checks.
			RecordStorage.ONE_DAY_MILLIS = 86400000;
			FileBrowser.savedPath = "/";
			DownloadScreen.pathSeparator = "/";
			recentUrls.removeAllElements();
			inputHistory.removeAllElements();
			bookmarks.removeAllElements();
			accessHistory.removeAllElements();
			// Only the first three slots start enabled.
			RecordStorage.enabledSlots = new boolean[] {true, true, true, false, false, false};
			RecordStorage.reset();
			resetState();
		} else {
			resetState();
			RecordStorage.restore();
		}

		if (previousTheme != RecordStorage.activeThemeIndex) {
			// Flag 4 prunes the image cache and refreshes the menu without saving the theme.
			this.setColorScheme(RecordStorage.activeThemeIndex, 4);
		}
		this.reinitialize();
		this.showText(Strings.get(57), (Displayable) null);
		StringUtil.clearCache();
		Window.refreshMenu();
		this.currentItem().destroy();
		this.buildSettingsPage();
	}

	/** builds the settings page */
	private final void buildSettingsPage() {
		Window wnd = new Window(this, (byte) 1);
		MenuController menu = new MenuController(4, 2, this);
		menu.addItem(Strings.get(224), (byte) 100, null);
		menu.addItem(Strings.get(225), (byte) 46, null);
		menu.addItem(Strings.get(226), (byte) 52, null);
		wnd.setMenu(menu);
		Page dc = Page.blank();
		dc.setType(2);
		wnd.openEntry(dc);
		this.dispatch(wnd);

		final Page page = dc;
		try {
			// Row height is the font height plus 4, e.g. 16 gives 20.
			final int MWIDTH = StringUtil.fontHeight(page.font) + 4;
			final int YPOSITION = page.width - 6;
			page.clear();
			page.begin();
			page.setTitle(Strings.get(205));

			int BACKGROUND = RecordStorage.registers[3];
			int FOREGROUND = RecordStorage.registers[4];
			String css = "background-color:#" + Integer.toHexString(
					BACKGROUND) + ";";
			page.setStyle(css);
			page.openBlock();
			css = "color:#" + Integer.toHexString(FOREGROUND) + ";";
			page.setStyle(css);
			page.appendText(Strings.get(227).toCharArray());
			page.closeBlock();
			page.newLine();
			page.addLabel(Strings.get(186));
			page.newLine();

			// Each field is named by a numeric string, and each option's value is its index, so
			// the selected value equals the stored setting.
			byte[] formValue = StringUtil.toBytes("1");
			byte[] formVar = formValue;
			page.addSelect(0, formValue, formVar, YPOSITION, MWIDTH, false, false, false);
			String[] tmp = {Strings.get(187), Strings.get(188), Strings.get(189)};
			for (int i = 0; i < 3; i++) {
				page.addOption(0, StringUtil.toBytes(tmp[i]), String.valueOf(i).getBytes(), null,
						RecordStorage.themeMode == i);
			}
			page.endSelect(0);
			page.newLine();
			page.addLabel(Strings.get(199));
			page.newLine();
			formValue = StringUtil.toBytes("2");
			formVar = formValue;
			page.addSelect(0, formValue, formVar, YPOSITION, MWIDTH, false, false, false);
			String[] sizes = {Strings.get(209), "3K", "8K", "15K", "25K", "50K", "100K", "200K", "350K", "500K", "650K"
			};
			for (int i = 0; i < sizes.length; i++) {
				page.addOption(0, StringUtil.toBytes(sizes[i]), String.valueOf(i).getBytes(), null,
						RecordStorage.volumeLevel == i);
			}
			page.endSelect(0);
			page.newLine();
			page.addLabel(Strings.get(190));
			page.newLine();
			formValue = StringUtil.toBytes("3");
			formVar = formValue;
			page.addSelect(0, formValue, formVar, YPOSITION, MWIDTH, false, false, false);
			String[] strings = {Strings.get(191), Strings.get(192), Strings.get(193), Strings.get(194), Strings.get(195)};
			for (int i = 0; i < strings.length; i++) {
				page.addOption(0, StringUtil.toBytes(strings[i]), String.valueOf(i).getBytes(), null,
						RecordStorage.displayMode == i);
			}
			page.endSelect(0);
			page.newLine();

			formValue = StringUtil.toBytes("6");
			formVar = formValue;
			page.addCheckbox(0, formValue, formVar, formValue, 18, 18, RecordStorage.debugMode, false, false, false);
			page.addLabel(Strings.get(204));
			page.newLine();

			css = "background-color:#" + Integer.toHexString(BACKGROUND) + ";";
			page.setStyle(css);
			page.openBlock();
			css = "color:#" + Integer.toHexString(FOREGROUND) + ";";
			page.setStyle(css);
			page.appendText(Strings.get(228).toCharArray());
			page.closeBlock();
			page.newLine();

			page.addLabel(Strings.get(207));
			page.newLine();
			formValue = StringUtil.toBytes("14");
			formVar = formValue;
			page.addSelect(0, formValue, formVar, YPOSITION, MWIDTH, false, false, false);
			String[] types = {Strings.get(210), "PHONE UA", "OPENWAVE", "OPERA", "BOLT", "SKYFIRE", "TEASHARK", "IPHONE", "BLACKBERRY", "GOOGLEBOT", "FIREFOX"};
			for (int i = 0; i < types.length; i++) {
				page.addOption(0, StringUtil.toBytes(types[i]), String.valueOf(i).getBytes(), null, RecordStorage.orientation == i);
			}
			page.endSelect(0);
			page.newLine();

			if (Device.hasMonitorOption()) {
				page.addLabel(Strings.get(200));
				page.newLine();
				formValue = StringUtil.toBytes("18");
				formVar = formValue;
				page.addSelect(0, formValue, formVar, YPOSITION, MWIDTH, false, false, false);
				String[] values = {"None", "10K", "50K", "100K", "300K", "600K", "1M", "5M", "10M", "30M", "50M", "70M", "100M", "Handler Block"
				};
				// out-of-range stored values fall back to the second entry
				byte tmpVal = (byte) ((RecordStorage.vibrateLevel % values.length) == RecordStorage.vibrateLevel ? RecordStorage.vibrateLevel : 1);
				for (int i = 0; i < values.length; i++) {
					page.addOption(0, StringUtil.toBytes(values[i]), String.valueOf(i).getBytes(), null, tmpVal == i);
				}
				page.endSelect(0);
				page.newLine();
			}
			formValue = StringUtil.toBytes("20");
			formVar = formValue;
			// Checked only when difficulty is exactly 1.
			page.addCheckbox(0, formValue, formVar, formValue, 18, 18, RecordStorage.difficulty == 1, false, false, false);
			page.addLabel(Strings.get(211));
			page.newLine();

			css = "background-color:#" + Integer.toHexString(BACKGROUND) + ";";
			page.setStyle(css);
			page.openBlock();
			css = "color:#" + Integer.toHexString(FOREGROUND) + ";";
			page.setStyle(css);
			page.appendText(Strings.get(229).toCharArray());
			page.closeBlock();
			page.newLine();

			formValue = StringUtil.toBytes("21");
			formVar = formValue;
			page.addCheckbox(0, formValue, formVar, formValue, 18, 18, RecordStorage.isFlagOne(), false, false, false);
			page.addLabel(Strings.get(201));
			page.newLine();
			formValue = StringUtil.toBytes("22");
			formVar = formValue;
			page.addCheckbox(0, formValue, formVar, formValue, 18, 18, RecordStorage.isFlagTwo(), false, false, false);
			page.addLabel(Strings.get(202));
			page.newLine();

			formValue = StringUtil.toBytes("24");
			formVar = formValue;
			page.addCheckbox(0, formValue, formVar, formValue, 18, 18, RecordStorage.autoSave, false, false, false);
			page.addLabel(Strings.get(203));
			page.newLine();
			formValue = StringUtil.toBytes("25");
			formVar = formValue;
			// The checkbox shows the inverse of notifications.
			page.addCheckbox(0, formValue, formVar, formValue, 18, 18, RecordStorage.notifications == false, false, false, false);
			page.addLabel(Strings.get(208));
			page.newLine();
			page.closeBlock();
			page.finish();
		} catch (Exception re) {
		}
		refresh();
	}

	private final void setMode(int command) {
		RecordStorage.themeMode = (byte) command;
		RecordStorage.resetAndSave();
		this.reinitialize();
		refresh();
	}

	private void setStyle(int command) {
		// Out-of-range commands fall back to 0, which paintBackground treats as no background.
		byte speed = command < levelValues.length && command >= 0 ? (byte) command : 0;
		// Returning when unchanged avoids a needless save and repaint.
		if (RecordStorage.speedLevel == speed) {
			return;
		}
		RecordStorage.speedLevel = speed;
		RecordStorage.resetAndSave();
		if (Device.usesNativeBackground()) {
			this.startTask();
		} else if (Device.supportsTiledBackground()) {
			// Dropping the cached tiles forces them to be rebuilt with the new tint.
			icons[20] = null;
			icons[16] = null;
			refresh();
		}
	}

	/** tiles a tinted background image over the given area */
	public final void paintBackground(Graphics2 g2, int x, int y, int w, int h, boolean fast) {
		// Level 0 means no painted background.
		if (RecordStorage.speedLevel == 0 || Device.usesNativeBackground()) {
			return;
		}
		if (Device.supportsTiledBackground()) {
			// The tile is built once: a 16x16 black square tinted by the level's value, e.g. level
			// 2 gives 102.
			if (icons[20] == null) {
				try {
					Image newImage = Image.createImage(16, 16);
					Image tmp = newImage;
					Graphics gc = tmp.getGraphics();
					gc.setColor(0);
					gc.fillRect(0, 0, 16, 16);
					icons[20] = StringUtil.tint(levelValues[RecordStorage.speedLevel], tmp);
				} catch (Exception ex) {
				}
			}
			g2.save();
			// The fast path clips through g2; otherwise the underlying Graphics clip is replaced
			// by the area.
			if (fast) {
				g2.clip(x, y, w, h);
			} else {
				g2.graphics.setClip(x, y, w, h);
			}
			final int iw = icons[20].getWidth();
			final int ih = icons[20].getHeight();
			// Tiles step by the tile size from x,y, and the last row and column may overhang the
			// area, where the clip trims them.
			for (int i = x; i < x + w; i += iw) {
				for (int j = y; j < y + h; j += ih) {
					if (fast) {
						g2.drawImage(icons[20], i, j, Graphics.LEFT | Graphics.TOP);
					} else {
						g2.graphics.drawImage(icons[20], i, j, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
			// Pairs with save() above so the caller's clip is back in place.
			g2.restore();
		}
	}

	/** applies a color scheme; bits of refresh select which caches and views get rebuilt
	 * @return the resolved theme index, negative if none */
	public final int setColorScheme(int styleCode, int refresh) {
		int theme = RecordStorage.resolveTheme(styleCode);
		if (theme >= 0) {
			// Bit 0x1 persists the theme, and only when it differs from the active one.
			if ((refresh & 0x1) == 0x1 && RecordStorage.activeThemeIndex != theme) {
				RecordStorage.activeThemeIndex = (byte) theme;
				RecordStorage.resetAndSave();
			}
			Page.linkStyle = "color:#" + Integer.toHexString(RecordStorage.registers[142]) + ";";
			if (StringUtil.hasFlag(refresh, 0x2)) {
				this.resetState();
			}
			if (StringUtil.hasFlag(refresh, 0x4)) {
				this.pruneImageCache(2, (Page) null);
				Window.refreshMenu();
			}
			if (StringUtil.hasFlag(refresh, 0x8)) {
				refresh();
			}
			if (StringUtil.hasFlag(refresh, 0x10)) {
				RecordStorage.buildThemePage();
			}
		}
		return theme;
	}

	public final int applyColorScheme(int styleCode) {
		// 31 sets all five refresh bits.
		return this.setColorScheme(styleCode, 31);
	}

	/** builds up the options menu
	 * @param wnd */
	private final void buildSettingsMenu(Window wnd) {
		// Centres on the width of a sample label, e.g. (240 - 120) / 2 = 60.
		int x = (int) ((pageWidth - StringUtil.textWidth(encoding, "1.国国国国国国国")) / 2);
		// Five pixels above the top of the bottom band.
		int y = (int) bottomBand[0] - 5;
		MenuController menu = new MenuController(12, -125, this);
		menu.addItem(Strings.get(262), (byte) 2, null);
		menu.addItem(Strings.get(28), (byte) 28, null);
		menu.addItem(Strings.get(2), (byte) 4, null);
		menu.addItem(Strings.get(232), (byte) 22, null);
		menu.addItem(Strings.get(235), (byte) 13, null);
		menu.addItem(Strings.get(219), (byte) 5, null);
		menu.addItem(Strings.get(234), (byte) 24, null);
		menu.addItem(Strings.get(239), (byte) 34, null);
		menu.addItem(Strings.get(236), (byte) 89, null);
		menu.addItem(Strings.get(263), (byte) 122, null);
		menu.addItem(Strings.get(264), (byte) 123, null);
		menu.addItem(Strings.get(265), (byte) 124, null);
		wnd.openTooltip(null, x, y, menu);
		refresh();
	}

	/** returns true if a file name contains '.jar' or '.jad' */
	private static boolean isArchive(String fileName) {
		String[] fileExtensions = {".jar", ".jad"};
		boolean file = false;
		// An empty name returns false.
		for (int n = 0; !StringUtil.isEmpty(fileName) && n < fileExtensions.length; n++) {

			// Substring match, case-insensitive, so "a.JAR.txt" also counts as an archive.
			if (fileName.toLowerCase().indexOf(fileExtensions[n]) != -1) {

				file = true;
				break;
			}

		}

		return file;
	}

	/** returns true if a content-type is for a jar/jad
	 * @param type
	 * @return */
	private static boolean isDescriptor(String type) {
		String t = type;
		// Exact match, so a type carrying parameters such as "; charset=..." is not recognised.
		if (StringUtil.hasText(type) && (t.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor") || t.toLowerCase().equals("application/java-archive"))) {
			return true;
		}

		return false;
	}

	/** replaces the dots in jar/jad file names on devices that need it
	 * @param fileName
	 * @return */
	public static String fixName(String fileName) {
		String value = fileName;
		if (Device.needsSafeNames() && isArchive(fileName)) {
			try {
				// Every dot is replaced, e.g. "app.jar" becomes "app_jar".
				value = value.replace('.', '_');
			} catch (Exception e) {
			}
			return value;
		}

		return value;
	}

	public final void showPageIndex() {
		this.openPageAt(2);
	}

	private void buildDownloadPage(Window controller, byte[] fileTag, byte[] fileSize, String fileUrl, boolean deleteDisallowed) {
		Window cntr = new Window(this);
		Page content = Page.blank();
		content.isDialog = true;
		content.setType(7);
		cntr.openEntry(content);
		try {
			// A failed attach is ignored and the page is still built.
			controller.attach(cntr);
		} catch (Exception e) {
		}
		final Page page = content;
		// Any failure inside leaves the page partly built, but it is still shown.
		try {
			page.url = fileUrl;
			page.clear();
			page.begin();
			page.setId(fileTag);
			page.appendText(Strings.get(84).toCharArray());
			byte[] downloadSource = StringUtil.toBytes("dwfn");
			final int MWIDTH = StringUtil.fontHeight(encoding) + 4;
			page.addInput(0, downloadSource, null, fileSize, pageWidth, MWIDTH, 1024, 1, 0, false, false, false, false);

			page.appendText(Strings.get(320).toCharArray());
			int formIndex = page.openForm(StringUtil.toBytes(fileUrl), 1, 0, null, null);
			byte[] funcName = StringUtil.toBytes("dwurl");
			String download = DownloadScreen.pathSeparator;
			byte[] pathBytes = StringUtil.toBytes((download == "/") ? Strings.get(321) : download);
			page.addButton(formIndex, funcName, funcName, pathBytes, pathBytes, null, -1, pageWidth, MWIDTH, 2, 0);
			page.addHidden(formIndex, "down", new String(fileTag, "UTF-8"), encoding);
			String fontApply = "color:#f00;";
			page.setStyle(fontApply);
			page.newLine();
			page.newLine();
			page.appendText(StringUtil.join("  ", Strings.get(337)).toCharArray());

			page.newLine();
			if (deleteDisallowed) {
				page.setStyle(fontApply);
				page.appendText(StringUtil.join(Strings.get(327), Strings.get(328)).toCharArray());
				page.newLine();
			}
			page.setStyle(fontApply);
			page.appendText(Strings.get(341).toCharArray());
			page.newLine();
			page.setStyle(fontApply);
			page.appendText(Strings.get(338).toCharArray());
			page.newLine();
			page.setStyle(fontApply);
			page.appendText(Strings.get(339).toCharArray());
			page.newLine();
			page.setStyle(fontApply);
			page.appendText(Strings.get(340).toCharArray());
			page.newLine();
			page.endForm();
			page.finish();
		} catch (Exception e) {
		}
		cntr.setKeys(null, cmdGo);
		refresh();
	}

	public final void showHistory() {
		this.openPageAt(1);
	}

	private final void saveDownload(Page dc) {
		Page content = this.currentItem().selectedType();
		if (content.url == "ext:dwsave") {
			try {
				boolean saved = this.saveFiles(this.selectedItem().userData, dc);
				if (saved) {
					this.resetPage();
					this.switchMenu(2);
					((DownloadScreen) this.currentPage2.host).persistAll();
				}
				return;
			} catch (Exception e) {
				// A duplicate is signalled by a plain Exception with message "exist". A subclass
				// has a different toString and falls through to the general error.
				if (e.toString().trim().equals("java.lang.Exception: exist")) {
					this.showText(Strings.get(324), (Displayable) null);
					return;
				}
				this.showError();
				return;
			}
		}
	}

	public final void showError() {
		String[] list = new String[] {
			Strings.get(322),
			Strings.get(323)
		};
		this.currentItem().showList(list, 1, Strings.get(325));
		refresh();
	}

	/** stores downloaded file entries
	 * @return */
	private boolean saveFiles(Object responseMessage, Page dc) {
		// The menu is switched before any checks, even when nothing is saved.
		this.switchMenu(1);
		if (this.currentPage2 != null) {
			// String[] carries one file and String[][] carries several.
			if (responseMessage instanceof String[]) {
				if (dc != null) {
					String[][] headers = dc.document.getFields();
					String s = PageFactory.findValue(headers[0], headers[1], "dwfn");
					responseMessage = tagFileName(s, responseMessage);
				}
				DownloadScreen.addItem((String[]) responseMessage, DownloadScreen.pathSeparator);
				return true;
			} else if (responseMessage instanceof String[][]) {
				if (dc != null) {
					String[][] headers = dc.document.getFields();
					boolean downloaded = false;
					Exception ie = null;
					for (int i = 0; i < ((String[][]) responseMessage).length; i++) {
						try {
							// Only items whose "file" + i field is non-empty are added, e.g.
							// file0, file2.
							if (!PageFactory.findValue(headers[0], headers[1], StringUtil.join("file", "" + i)).equals("")) {
								DownloadScreen.addItem(((String[][]) responseMessage)[i], DownloadScreen.pathSeparator);
								downloaded = true;
							}
						} catch (Exception ee) {
							// only the first failure is reported
							if (ie == null) {
								ie = ee;
							}
						}
					}
					if (ie != null) {
						if (ie.toString().trim().equals("java.lang.Exception: exist")) {
							this.showText(Strings.get(271), (Displayable) null);
						} else {
							this.showError();
						}

					} else if (!downloaded) {
						this.showText(Strings.get(272), (Displayable) null);
					}
					// True when at least one item was added, even if another failed.
					return downloaded;
				}
				return false;
			} else {
				return false;
			}
		}
		return false;
	}

	private static Object tagFileName(String source, Object responseMessage) {
		// An empty or null name leaves the entry unchanged.
		if (source != null && source.length() > 0) {
			String[] file = (String[]) responseMessage;
			if (file.length < 3) {
				return responseMessage;
			}
			try {
				if (file[3] != source) {
					file[3] = source;
				}
			} catch (Exception iioob) {
			}
			return responseMessage;
		}
		return responseMessage;
	}
}
