package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class MenuController {

	/** 所有菜单项 */
	private Vector items = null;

	private BrowserScreen host = null;

	/** 显示菜单的窗口 */
	public Window window = null;

	/** 打开菜单前窗口的左右按键命令 */
	public Command2 savedLeft = null, savedRight = null;

	private static String keyLabels = "0123456789*#";

	/** 样式 */
	private byte menuStyle = 0;

	/** 菜单打开状态 */
	public byte openState = 0;

	/** 菜单根 */
	private MenuEntry rootNode = null;

	/** 当前选中的菜单项 */
	private MenuEntry currentNode = null;

	/** 当前一级没有可用的菜单项 */
	private boolean selectionInvalid = false;

	/** 菜单的起始位置，关闭菜单时重置 */
	public int startX = -1, startY = -1;

	/** 当前绘制的菜单位置 */
	private int drawX = -1, drawY = -1;

	/** 最小宽度 */
	public static int minWidth = 60;

	/** 构造器 */
	public MenuController(int capacity, int style, BrowserScreen host) {
		this(capacity, style, host, (byte) 0);
	}
	public MenuController(int capacity, int style, BrowserScreen host, byte unused) {
		items = new Vector(capacity);
		rootNode = new MenuEntry();
		this.host = host;
		menuStyle = (byte) style;
		rootNode.label = "root";
	}

	public MenuController(BrowserScreen host) {
		this(40, 0, host);
	}

	/**
	 * Siblings form a circular doubly linked list headed by parent.firstChild. A new entry is
	 * appended as the tail, just before the head. A null parent adds a top-level entry. Every
	 * entry is also kept in items so reset can unlink it.
	 */
	public final MenuEntry addItem(String label, byte id, MenuEntry parent) {
		MenuEntry entry = new MenuEntry();
		entry.label = label;
		entry.tag = 0;
		entry.id = id;
		if (parent == null) {
			parent = rootNode;
		}
		entry.parent = parent;
		if (parent.firstChild != null) {
			MenuEntry brother = parent.firstChild;
			while (true) {
				// The tail is the sibling whose next wraps back to the head.
				if (brother.next == brother.parent.firstChild) {
					brother.next = entry;
					parent.firstChild.prev = entry;
					entry.prev = brother;
					entry.next = parent.firstChild;
					break;
				} else {
					brother = brother.next;
				}
			}
		} else {
			parent.firstChild = entry;
			entry.next = entry;
			entry.prev = entry;
		}
		items.addElement(entry);
		return entry;
	}

	/** 绘制当前菜单及其所有上级菜单 */
	public final void render(Graphics2 g) {
		// Every entry's bounds become -1 first. hitTest skips entries with x < 0, so only rows
		// drawn in this pass can be hit.
		clearPositions(rootNode);
		this.drawX = startX;
		this.drawY = startY;
		final Stack levels = new Stack();
		// Falls back to the first top-level entry, which needs at least one added item.
		if (currentNode == null) {
			currentNode = rootNode.firstChild;
		}
		MenuEntry node = currentNode;
		// Pushes the current level and its ancestors, stopping below rootNode. Popping draws the
		// outermost level first, and only the last one popped, the current level, is drawn active.
		do {
			levels.push(node);
		} while ((node = node.parent) != null && node != rootNode);
		while (levels.size() != 0) {
			drawNodes((MenuEntry) levels.pop(), g, levels.size() == 0);
		}
	}

	/**
	 * 绘制单独一级菜单. The variables drawX and drawY are the coordinates
	 * for the menu level being displayed at the moment.
	 */
	private final void drawNodes(MenuEntry m, Graphics2 g, boolean active) {
		if (m == null) {
			return;
		}
		MenuEntry it = m.parent.firstChild;
		Vector menuItems = new Vector(8);
		// Row numbers are drawn as character codes. 49 is '1', or 48 ('0') with style -125 to
		// match keyLabels. Codes 58 and 59 are swapped below for '*' and '#'.
		int index = 49;
		final int font = StringUtil.fontIdOf(g.currentFont());
		final int fontH = StringUtil.fontHeight(font) + 2;
		int maxW = 0;
		int selectI = 99999;

		if (menuStyle == -125) {
			index = 48;
		}

		// Width is reserved for the widest prefix "9." before every label. Entries with children
		// get 7 more for the arrow.
		int digitWidth = StringUtil.textWidth(font, "9.");
		do {
			int w = StringUtil.textWidth(font, it.label) + digitWidth;
			if (it.firstChild != null) {
				w += 7;
			}
			if (maxW < w) {
				maxW = w;
			}
			if (it == m) {
				selectI = menuItems.size();
			}
			menuItems.addElement(it);
		} while ((it = it.next) != m.parent.firstChild);
		// 菜单最小宽度为三个字符宽
		minWidth = StringUtil.charWidth(font) * 3;
		if (maxW < minWidth) {
			maxW = minWidth;
		}

		maxW += 10;
		int itemH = fontH + 1;

		// Calculate all the parameters for the "submenu"
		int list_sum = menuItems.size();
		int h = itemH * list_sum;
		// Free height below the header or title, whichever ends lower.
		int freeHeight = BrowserScreen.bottomBand[0] - Math.max(BrowserScreen.tabStrip[1], BrowserScreen.titleBar[1]);
		boolean scrolls = h > freeHeight;
		int fitRows = freeHeight / itemH;
		int shownRows = list_sum;
		// When the level is taller than the free height, only fitRows - 1 rows are drawn, and one
		// spare row height is split between the up and down arrows. Setting the parent's flags to
		// 1 makes hitTest test the arrow strips. Example: itemH 15 and freeHeight 100 give fitRows 6, 5
		// rows and h 90.
		if (scrolls) {
			shownRows = fitRows - 1;
			h = itemH * (shownRows + 1);
			m.parent.flags = 1;
		}

		if (drawX == -1) {
			drawX = 1;
		}

		// At -1, the box sits at the bottom. In barLayout 2 with a status bar, it also leaves one
		// text line plus 6 pixels. A set position is moved up to stay 4 pixels above the bottom,
		// but not above the header or title.
		if (host.currentItem().isTopOpen() && (BrowserScreen.barLayout == 2) && (drawY == -1)) {
			drawY = BrowserScreen.bottomBand[0] - h - StringUtil.fontHeight(BrowserScreen.uiFont) - 6;
		} else if (drawY == -1) {
			drawY = BrowserScreen.bottomBand[0] - h;
		} else if (drawY + h > BrowserScreen.bottomBand[0] - 4) {
			drawY = BrowserScreen.bottomBand[0] - 4 - h;
			drawY = Math.max(drawY, Math.max(BrowserScreen.tabStrip[1], BrowserScreen.titleBar[1]));
		}
		if (drawX < 0) {
			drawX = 0;
		}
		if (drawX + maxW > BrowserScreen.screenWidth) {
			drawX = BrowserScreen.screenWidth - maxW;
		}
		if (drawY < 0) {
			drawY = 0;
		}

		int y = drawY;
		final int x = drawX;

		final int[] palette = RecordStorage.registers;
		// 菜单框
		g.gfx.setColor(active ? palette[26] : palette[30]); 
		g.gfx.fillRect(x, y, maxW, h); 
		g.gfx.setColor(active ? palette[27] : palette[37]); 
		g.gfx.drawRect(x + 1, y + 1, maxW - 2, h - 2); 
		// 菜单边框
		g.gfx.setColor(active ? palette[28] : palette[38]); 
		g.gfx.drawRect(x, y, maxW, h); 

		int selectedY = y;
		int offset = 0;
		if (scrolls) {
			// Calculate the position of the upper arrow
			final int cx = x + (maxW >> 1);
			final int cy = y + (itemH >> 2);
			// 上箭头
			g.gfx.setColor(active ? palette[33] : palette[34]);
			g.gfx.drawLine(cx, cy, cx, cy); 
			g.gfx.drawLine(cx - 1, cy + 1, cx + 1, cy + 1); 
			g.gfx.drawLine(cx - 2, cy + 2, cx + 2, cy + 2); 
			g.gfx.drawLine(cx - 3, cy + 3, cx + 3, cy + 3); 
			
			y += itemH >> 1;
			
			// Scrolls so the selected row is the last visible one. Example: shownRows 5 and
			// selectI 7 give offset 3, showing rows 3 to 7. index moves by the same amount, so
			// shortcut numbers stay tied to absolute positions.
			if (selectI - (shownRows - 1) > 0) {
				offset = selectI - (shownRows - 1);
			}
		}
		index += offset;

		// Show the menu items one by one in the corresponding positions
		for (int i = offset; i < shownRows + offset; ++i) {
			final MenuEntry item = (MenuEntry) menuItems.elementAt(i);
			// hitTest uses these bounds. Rows outside the visible window keep -1.
			item.x = (short) x;
			item.y = (short) y;
			item.width = (short) maxW;
			item.height = (short) itemH;
			int lineW = 0;

			boolean isSelect = (i == selectI);

			// 高亮选中项
			if (isSelect && item.enabled) {
				selectedY = y;
				g.save();
				g.fillGradient(new int[] {palette[29],palette[53],palette[54],palette[55],palette[56]}, x + 2, y + 2, maxW - 3, itemH - 3, false, 0, 5);
				
				g.restore();
			}
			// 按可用和选中状态设置文字颜色
			if (!item.enabled) {
				g.setColor(active ? palette[31] : palette[39]);
			} else {
				if (isSelect) {
					g.setColor(active ? palette[32] : palette[52]); 
				} else {
					g.setColor(active ? palette[33] : palette[34]); 
				}
			}
			lineW = maxW - 3;
			
			int c = index;
			if (index == 58) {
				// The label should be '*'.
				c = 42;
			} else if (index == 59) {
				// The label should be '#'.
				c = 35;
			}
			// 绘制每行 菜单项
			String str = StringUtil.concat(new String(new byte[] {(byte) c, 46}), item.label);
			g.drawText(str, x + 4, y + 2, lineW, itemH - 3, 1, 2, false);
			index++;
			if (item.firstChild != null) {
				// Draw a right-pointed arrow at the right of the parent menu
				// item.
				final int cx = x + maxW - 6 + 3;
				final int cy = y + (itemH >> 1);
				g.save();
				g.setColor(isSelect ? palette[32] : (active ? palette[33] : palette[34])); 
				g.gfx.fillTriangle(cx, cy, cx - 4, cy - 4, cx - 4, cy + 4); 
				g.restore();
			}
			y += itemH;
		}
		// Draw the lower arrow of the submenu when there are more items than
		// MenuController can show
		if (scrolls) {
			final int cx = x + (maxW >> 1);
			final int cy = y + (itemH >> 2);
			g.setColor(active ? palette[33] : palette[34]); 
			g.gfx.drawLine(cx, cy, cx, cy); 
			g.gfx.drawLine(cx - 1, cy - 1, cx + 1, cy - 1); 
			g.gfx.drawLine(cx - 2, cy - 2, cx + 2, cy - 2); 
			g.gfx.drawLine(cx - 3, cy - 3, cx + 3, cy - 3); 
		}

		// One larger each way because drawRect covers one extra pixel.
		BrowserScreen.getInstance().paintBackground(g, x, drawY, maxW+1, h+1, false);

		// The next, deeper level starts at the selected row's y and overlaps this box by 2 pixels.
		// If the selected row is disabled, selectedY still holds the top of the box.
		drawY = selectedY;
		drawX = drawX + maxW - 2;
		menuItems.removeAllElements();
	}

	/**
	 * 处理触摸屏事件
	 */
	public final void handleSelect(int x, int y, int eventType) {
		switch (eventType) {
		case 0:
		case 1:
		case 2:
			if (currentNode != null)
			{
				Vector itemsList = new Vector();   
				MenuEntry node = currentNode;
				do {
					itemsList.addElement(node);
				} while ((node = node.parent) != null && node != rootNode);
				int selItemIndex = -1;
				boolean missed = false;
				int[] reload = {0, 0};
				// Levels are tested from the current one outwards. A hit on an outer level after a
				// miss sets reload, so 62 is requested instead of 16.
				while (itemsList.size() != 0) {
					selItemIndex = hitTest((MenuEntry) itemsList.elementAt(0), x, y);
					if (missed == false && selItemIndex == -1) {
						missed = true;
					}
					if (selItemIndex < 0) {
						itemsList.removeElementAt(0);
					} else {
						if (missed == true) {
							reload[1] = 1;
						}
						break;
					}
				}
				itemsList.removeAllElements();
				int[] nav = {selItemIndex, reload[1]};
				// Only eventType 2 acts. A miss closes the menu, the arrows move like keys 1 and
				// 6, and an enabled row is activated like key 8. 1001 and 10001 only repaint.
				if (nav[0] == -1 && eventType == 2) {
					// 点在菜单外则关闭菜单
					close();
					nav[1] = 1;
				} else if (nav[0] == 998 && eventType == 2) {
					onKey(Canvas.UP);
				} else if (nav[0] == 999 && eventType == 2) {
					onKey(Canvas.DOWN);
				} else if (nav[0] == 1000 && eventType == 2) {
					onKey(Canvas.FIRE);
				}
				host.applyMask(nav[1] == 0 ? 16 : 62);
			}
			break;
		}
	}

	/**
	 * 触摸屏点击测试 * @param x 屏幕x坐标 * @param y 屏幕y坐标 * @return
	 * -1：点在菜单外 * 998：点在上箭头区域 * 999：点在下箭头区域 *
	 * 10001：点在箭头区域且子菜单已显示 * 1000：点在可用菜单项上（并选中该项） *
	 * 1001：点在不可用菜单项上
	 */
	private final int hitTest(MenuEntry m, int x, int y) {
		if (m == null) {
			return -1;
		}
		int result = -1;
		MenuEntry it = m.parent.firstChild;
		MenuEntry first = it;
		int scrolled = it.parent.flags;
		boolean firstDrawn = true;
		final int arrowHeight = StringUtil.fontHeight(BrowserScreen.uiFont) >> 1;

		do {
			if (it.x < 0) {
				// In a do-while, continue jumps to the loop condition, so undrawn entries are
				// still stepped past.
				continue;
			}

			// For a scrolled level, the up strip (arrowHeight pixels high) is tested only above the first
			// drawn row, and the down strip only below the drawn row whose next sibling was not
			// drawn. If m's own submenu is on screen, 10001 is returned instead.
			if (scrolled == 1) {
				if (firstDrawn) {
					if (y >= it.y - arrowHeight && y < it.y) { // 上箭头
						if (m.firstChild != null && m.firstChild.x >= 0) {
							return 10001;
						} else {
							return 998;
						}
					}
				}
				if (it.next.x < 0
						&& y >= it.y + it.height
						&& y < it.y + it.height + arrowHeight) { // 下箭头
					if (m.firstChild != null && m.firstChild.x >= 0) {
						return 10001;
					} else {
						return 999;
					}
				}
				firstDrawn = false;
			}
			// A hit on an enabled row selects it at once, for every event type, not just 2.
			if (StringUtil.contains(x, y, it.x, it.y, it.width, it.height)) {
				if (it.enabled) {
					result = 1000;
					currentNode = it;
					selectionInvalid = false;
				} else {
					return 1001;
				}
				break;
			}
		} while ((it = it.next) != first);
		return result;
	}

	/**
	 * 处理菜单按键
	 */
	public final void onKey(int keyCode) {
		if (currentNode == null) {
			if (openState == 1) {
				close();
			}
			return;
		}

		// fullRepaint stays true for actions that do not repaint themselves. Sibling moves and
		// entering a submenu already call applyMask(16), so they clear it.
		boolean fullRepaint = true;
		if (!selectionInvalid) {
			boolean isNum = BaseScreen.isNumberKey(keyCode);
			if (isNum) {
				// Shortcuts key processing
				if (menuStyle != -125 && (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR)) {
					// Outside style -125, '*' goes up a level and '#' goes into the submenu. With
					// style -125 they pick the 11th and 12th entries instead.
					boolean up = keyCode == Canvas.KEY_STAR; // '*',left
					navigateLevel(up ? -1 : 1);
				} else {
					final Vector itemVec = collectSiblings(currentNode);
					int itemPosition = -1;
					if (menuStyle == -125) {
						// Style -125 maps '0' to the first entry. Other styles map '1' to the
						// first, and '0' selects nothing.
						itemPosition = keyLabels.indexOf(keyCode);
					} else {
						itemPosition = "123456789".indexOf(keyCode);
					}
					if (itemPosition != -1 && itemPosition < itemVec.size()) {
						final MenuEntry itemNode = (MenuEntry) itemVec.elementAt(itemPosition);
						if (!itemNode.enabled) {
							return;
						}

						currentNode = itemNode;
						// Style -125 always sends the id to the host, even for an entry with
						// children.
						if (menuStyle == -125) {
							close();
							host.navigateTo(currentNode.id);
						} else {
							byte menuID = currentNode.id;

							if (currentNode.firstChild == null) {
								close();
								if (menuID != -128) {
									sendId(menuID);
								}
							} else {
								navigateLevel(1);
							}
						}
						itemVec.removeAllElements();
					} else {
						return;
					}
				}
			} else {
				if (keyCode == -7) {
					close();
				}
				switch (keyCode) {
				case Canvas.KEY_NUM5:
				case -6:
				case Canvas.FIRE:
					if (currentNode != null && currentNode.enabled) {
						if (menuStyle == -125) {
							close();
							host.navigateTo(currentNode.id);
						} else {
							byte menuID = currentNode.id;

							if (currentNode.firstChild == null) {
								close();
								// An id of -128 closes the menu without sending anything.
								if (menuID != -128) {
									sendId(menuID);
								}
							} else {
								navigateLevel(1);
							}
						}
					}
					break;
				case Canvas.DOWN:
				case Canvas.KEY_NUM8:
					moveSibling(1);
					fullRepaint = false;
					break;
				case Canvas.UP:
				case Canvas.KEY_NUM2:
					moveSibling(-1);
					fullRepaint = false;
					break;
				case Canvas.KEY_NUM4:
				case Canvas.LEFT:
					navigateLevel(-1);
					break;
				case Canvas.RIGHT:
				case Canvas.KEY_NUM6:
					navigateLevel(1);
					fullRepaint = false;
					break;
				}
			}
		} else {
			// While no entry on this level is enabled, only key 2 or '*' (back a level) and -7
			// (close) are handled.
			if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_STAR) {
				navigateLevel(-1);
				selectionInvalid = false;
			}
			if (-7 == keyCode) {
				close();
				selectionInvalid = false;
			}
		}

		if (fullRepaint) {
			host.applyMask(62);
		}
		host.updateScreen();
	}

	/**
	 * Sends a menu identifier to the host. With a non-negative menu style
	 * the identifier is handled directly, otherwise it is sent together
	 * with the menu style.
	 */
	private void sendId(byte menuId) {

		if (menuStyle >= 0)
		{
			host.navigateTo(menuId);
		} else {
			// The menu style is negative here and is passed along with the
			// menu ID.
			host.handleCommand(menuStyle, menuId, null);
		}
	}
	/**
	 * 进入子菜单(1)或返回上级菜单(-1)，在第一级返回时关闭菜单
	 */
	private void navigateLevel(int direction) {
		if (direction != -1 && direction != 1 || currentNode == null) {
			return;
		}

		// Entering calls updateEnabled, which moves the selection to the first enabled entry of
		// the new level. With no submenu, this happens on the current level. Going back keeps the
		// parent level's enabled flags as they were.
		if (direction == 1) {
			if (currentNode.firstChild != null) {
				// 进入子菜单
				currentNode = currentNode.firstChild;
			}
			// 更新菜单项的可用状态
			updateEnabled();

			host.applyMask(16);
		} else if (direction == -1 && currentNode.parent != null){ // 返回上级菜单
			// At the first level, going back closes the menu instead of selecting rootNode.
			if (currentNode.parent != rootNode) {				
				currentNode = currentNode.parent;				
			} else {
				close(); // 已在第一级，关闭菜单
				host.applyMask(62);
			}
		}
	}

	/**
	 * 在同级菜单项间移动到下一个可用项
	 */
	private void moveSibling(int direction) {

		// Without this check the loop below would never end on a level where updateEnabled found
		// no enabled entry.
		if (selectionInvalid) {
			return;
		}

		if (direction != -1 && direction != 1 || currentNode == null) {
			return;
		}
		while (true) {
			if (direction == 1) {
				currentNode = currentNode.next;
			} else if (direction == -1) {
				currentNode = currentNode.prev;
			}
			if (currentNode.enabled) {
				break;
			}
		}
		host.applyMask(16);
	}

	public final void close() {
		openState = 0; // 标记关闭
		// window must be non-null here. reset checks openState before calling.
		window.setKeys(savedLeft, savedRight);

		// Only detaches itself, so a window already given another controller keeps it.
		if (window.overlay == this)
			window.overlay = null;

		window = null;
		// -1 makes the next render pick the default position.
		startY = startX = -1;
	}

	public final void open(Window window) {
		// window must be set before updateEnabled, which reads the page from it.
		this.window = window;
		// 从第一级菜单开始
		currentNode = rootNode.firstChild;

		// The window's own keys are saved for close. While open, the right key becomes
		// host.backCommand.
		savedLeft = window.defaultLeftKey();
		savedRight = window.defaultRightKey();

		window.setKeys(savedLeft, host.backCommand);

		// 标记打开
		openState = 1;
		// 更新菜单项的可用状态
		updateEnabled();

	}

	/**
	 * 清除菜单项、其子菜单和后续兄弟菜单项的位置
	 */
	private final void clearPositions(MenuEntry m) {
		if (m == null) {
			return;
		}
		// Clear the positions of its all submenus first.
		if (m.firstChild != null) {
			clearPositions(m.firstChild);
		}
		// Clear the positions of its brothers then.
		if (m.next != null && m.next != m.parent.firstChild) {
			clearPositions(m.next);
		}
		m.width = m.height = m.y = m.x = -1;
	}

	/**
	 * Resets this menu, i.e., closes it and frees its items.
	 */
	public final void reset() {
		if (openState == 1) {
			close();
		}

		// After a menu has been reset we should remove all its items too.
		for (int i = 0; i < items.size(); ++i) {
			final MenuEntry entry = (MenuEntry) items.elementAt(i);
			entry.label = null;
			entry.next = null;
			entry.firstChild = null;
			entry.parent = null;
		}
		items.removeAllElements();
		// With the head cleared, the next addItem starts a fresh top level.
		rootNode.firstChild = null;
		openState = 0;
	}

	/**
	 * Returns node's level in list order from its first sibling. node must have a parent.
	 */
	private static Vector collectSiblings(MenuEntry node) {
		Vector siblings = new Vector(10);
		MenuEntry it = node.parent.firstChild;
		do {
			siblings.addElement(it);
		} while ((it = it.next) != node.parent.firstChild);
		return siblings;
	}

	/**
	 * 根据菜单样式、当前页面和窗口状态设置当前一级菜单项是否可用，
	 * 并选中第一个可用的菜单项
	 */
	private final void updateEnabled() {
		Vector menuList = new Vector(10);
		menuList = collectSiblings(currentNode);
		Page curPage = window.activeEntry();
		for (int i = 0; i < menuList.size(); i++) {
			final MenuEntry m = (MenuEntry) menuList.elementAt(i);
			switch (menuStyle) {
			case -125:
			case 0:
			case 1:
				m.enabled = true;
				byte[] item = Page.itemAt(curPage.focusNode, curPage.focusIndex);
				switch (m.id) {
				// These ids are always enabled.
				case 102:
				case 23:
				case -127:
				case 0:
				case 1:
				case 5:
				case 33:
				case 34:
				case 38:
				case 45:
				case 66:
				case 122:
					break;
				case 8:
					if (BrowserScreen.recentUrls.size() <= 0 || window.isModal())
						m.enabled = false;
					break;
				case 21:
				case 22:
					if (host.windows.size() <= 1)
						m.enabled = false;
					break;
				case 24:
					// Enabled when history has more than one entry. The exception is when it holds
					// exactly two, activeIndex is 0 and entry 1 equals downloadWindow.
					if (host.windows.size() > 1 && (host.windows.size() != 2 || host.activeIndex != 0
									|| !host.windows.elementAt(1).equals(host.downloadWindow)))
						break;
					m.enabled = false;
					break;
				case 25:
					if(host.windows.size() > 1 && host.currentItem() != host.downloadWindow)
						break;
					m.enabled = false;
					break;
				case 11:
					if (window.isLocked() || (curPage.nextPage == null && window.peekSlot(1) == -1) || window.isModal() || curPage.isLoading())
						m.enabled = false;
					break;
				case 12:
					if (window.isLocked() || window.peekSlot(-1) == -1 || window.isModal())
						m.enabled = false;
					break;
				case 14:
					if (window.isLocked() || curPage == null || curPage.request == null || window.isModal())
						m.enabled = false;
					break;
				case 28:
					String url = curPage.getUrl();
					if (url == null || !Url.isValid(url) || url.length() == 0)
						m.enabled = false;
					break;
				case 47:
					if (curPage == null || curPage.focusNode == null || curPage.focusIndex == -1 || item[0] != 14
							|| window.isModal() || curPage.hasOption(14) || window.isModal()
							|| !curPage.isLinkAt(curPage.focusNode, curPage.focusIndex))
						m.enabled = false;
					break;
				case 48:
					if (curPage.baseUrl == null || curPage.focusNode == null || curPage.focusIndex == -1 || Url.isInternal(curPage.baseUrl) || window.isModal())
						m.enabled = false;
					break;
				// Of 56, 57 and 58, the entry matching the current fontSize is disabled. 75 to 79
				// do the same for dimLevel 0 to 4.
				case 56:
					if (RecordStorage.fontSize == 2 || window.isModal())
						m.enabled = false;
					break;
				case 57:
					if (RecordStorage.fontSize == 1 || window.isModal())
						m.enabled = false;
					break;
				case 58:
					if (RecordStorage.fontSize == 0 || window.isModal())
						m.enabled = false;
					break;
				case 61:
				case 65:
					if (RecordStorage.imageMode != 0 && curPage != null	&& curPage.focusNode != null && curPage.focusIndex != -1 && !window.isModal()
							&& curPage.isLinkAt(curPage.focusNode, curPage.focusIndex)) {
						item = Page.itemAt(curPage.focusNode, curPage.focusIndex);
						if ((item[0] == 14) && curPage.isImageAt(curPage.focusNode, curPage.focusIndex)) {
							break;
						}
					}
					m.enabled = false;
					break;
				case 36:
					Vector records; 
					if(curPage == null || curPage.focusNode == null || curPage.focusIndex == -1 || window.isModal() || 
							(records = curPage.getRecords(curPage.focusNode, curPage.focusIndex, 0)) == null  || records.size() <= 0) {
						m.enabled = false;
						break;
					}
					item = (byte[])records.elementAt(0);
					int itemWidth = LayoutNode.readHigh12(item, 5);
					if(Page.isImage(item[ 0 ]) && !curPage.hasOption( 3 ) && RecordStorage.imageMode != 0 && (
							curPage.isWide() || 
							(!window.isModal() && itemWidth > BrowserScreen.pageWidth)))
						break;						
					m.enabled = false;
					break;
				case 89:
					if (!TextEditor.getInstance().canSelect() || window.isModal() || !window.hasCommandsFor(false)) 
						m.enabled = false;
					break;
				case 75:
					if(RecordStorage.dimLevel == 0)
						m.enabled=false;
					break;
				case 76:
					if(RecordStorage.dimLevel == 1)
						m.enabled=false;
					break;
				case 77:
					if(RecordStorage.dimLevel == 2)
						m.enabled=false;
					break;
				case 78:
					if(RecordStorage.dimLevel == 3)
						m.enabled=false;
					break;
				case 79:
					if(RecordStorage.dimLevel == 4)
						m.enabled=false;
					break;
				// Other ids are disabled while the window is modal or hasCommandsFor(false) is false.
				default:
					if (window.isModal() || !window.hasCommandsFor(false)) 
						m.enabled = false;
					break;
				}
				break;
			case -122:
				evaluateEnabled(m);
				break;
			case -121:
				m.enabled = true;
				Page parentPage;
				byte[] data;

				switch (m.id) {
				case 102:
				case 0:
					FileBrowser fileBrowser = (FileBrowser) host.currentItem().host;
					if (!fileBrowser.canOpenSelected()) {
						m.enabled = false;
					}
					break;
				case 103:
					parentPage = host.currentItem().parent.activeEntry();
					data = parentPage.getImageBytes();
					if (data == null)
					{	m.enabled = false;}
					if (PageFactory.create(parentPage.contentType, data, 2) == null) {
						m.enabled = false;
					}
					break;
				default:
				}
				break;
			case -120:
				m.enabled = true;
				MenuEntry favorite = null;
				// A selected favourite for which hasBit(flags, 2) holds counts as no selection.
				if (curPage.host instanceof FavorPanel) {
					favorite = ((FavorPanel) curPage.host).selectedEntry();
					if (favorite != null && StringUtil.hasBit(favorite.flags, 2)) 
						favorite = null;
				}
				switch (m.id) {
				case 13:
				case 2:
					if (favorite == null || FavorPanel.neighbor(favorite, -1) == null) 
						m.enabled = false;
					break;
				case 14:
				case 3:
					if (favorite == null || FavorPanel.neighbor(favorite, 1) == null) {
						m.enabled = false;
					}
					break;
				case 11:
				case 12:
				case 15:
					if (favorite == null)
						m.enabled = false;
					break;
				case 4:
					if (FavorPanel.entries.size() < 2)
						m.enabled = false;
					break;
				case 6:
					if (favorite == null || StringUtil.hasBit(favorite.flags, 1))
						m.enabled = false;
					break;
				case 8:
					if (favorite == null || StringUtil.hasBit(favorite.flags, 1) || Url.isRemote(favorite.target))
						m.enabled = false;
					break;
				case 7:
					if (window.isLocked() || window.peekSlot(-1) == -1) {
						m.enabled = false;
					}
					break;
				}
				break;
			}
		}
		// Selects the first enabled entry. If there is none, currentNode stays put and
		// selectionInvalid blocks moves and selection keys.
		int found = 0;
		for (int i = 0; i < menuList.size(); i++)
			if (((MenuEntry) menuList.elementAt(i)).enabled) {
				currentNode = (MenuEntry) menuList.elementAt(i);
				found = 1;
				break;
			}
		selectionInvalid = found == 0;
		menuList.removeAllElements();
	}

	private final void evaluateEnabled(MenuEntry m) {
		m.enabled = true;
		int state;
		FileEntry item = ((DownloadScreen) host.downloadWindow.host).getSelectedItem();
		// With no selected item, state stays -2, which disables id 34.
		state = -2;
		if (item != null) {
			state = item.state;
		}
		switch (m.id) {
		case 1:
			if (item == null) 
				m.enabled = false;
			break;
		case 3:
			if (item == null) 
				m.enabled = false;
			break;
		case 33:
		case 32:
			if (item == null || state == -1 || state == 0)
				m.enabled = false;
			break;
		case 13:
			if (item == null) 
				m.enabled = false;
			break;
		case 34:
			if (state != 2 || !((DownloadScreen) host.downloadWindow.host).isUctItem(null))
				m.enabled = false;
			break;
		case 10:
			if (item == null || state == 1 || state == 3)
				m.enabled = false;
			break;
		case 11:
			if (item == null || state == -1 || state == 0)
				m.enabled = false;
			break;
		case 14:
			if (!DownloadScreen.hasItemsOfType(2))
				m.enabled = false;
			break;
		case 17:
		case 18:
			if (!DownloadScreen.hasItemsOfType(1))
				m.enabled = false;
			break;
		default:
			break;
		}
	}
}
