package unnamed;
import java.util.Stack;
import java.util.Vector;

import app.core.MainMidlet;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Main browser screen. It turns touch, key and LCDUI command events into actions on the current
 * window, and keeps screens to return to on the history stack.
 */
public final class BrowserScreen extends BaseScreen implements CommandListener {
    public static final int TYPE_LIST = 600;
    public static final int TYPE_HISTORY = 900;
    public Display display = null;
    public Vector history2 = new Vector(4); // tab list
    public int activeIndex = -1; // index of active tab in history2 list
    public static byte lastState2 = 0;
    public static int[] palette = null;
    public static int[] keyMap = null;
    public String caption = Strings.get(134);
    public MenuController activeMenu = null;
    public static Page lastPage = null;

    private static Vector bookmarks = new Vector(10);
    private static Vector accessHistory = new Vector(10);
    private static Vector inputHistory = new Vector(6);
    private static String lastErrorText = "";
    private String lastText = "";
    private static long lastTime = 0;
    public Stack history = new Stack();

    int frameTime = 0;
    public short stateFlags = 0;
    public static long totalBytes = 0;
    public static boolean paused = false;
    public static boolean fullscreen = false;
    private static Task cacheStore = null;
    /**
     * Start time of a held press. It is Long.MAX_VALUE while no hold is being timed.
     */
    public static long deadline = Long.MAX_VALUE;
    public static boolean closing = false;

    public Command2 cmdSearch, cmdMenu, cmdGo;
    private Command cmdBack2;
    public Command2 backButton, backCommand;
    public Command backCommand2;
    private Command cmdClose2, cmdHome, cmdSave, cmdReload2, cmdBookmark, checkCommand, addCommand;
    public Command cmdAbout, clearCommand, cmdCancel;
    private Command cancelCommand;
    public Command cmdOk;
    private Command closeCommand, helpCommand, cmdClose;
    public Command cmdNext, cmdPrev;

    private int pendingKey = 0;
    /**
     * 0 means no key is pending, 2 a press not yet handled, and 1 a release that arrived while a
     * press was pending.
     */
    private byte pendingState = 0;

    public byte displayMode = 0;

    public static int screenWidth = 0, pageWidth = 0;
    public static int contentHeight = 0, listTop = 0, count = 0, contentWidth = 0;

    // --- Touch Event Handlers ---

    public final void onPointerPressed(int px, int py) {

        // The long-press task is created and started on the first press only. Later presses reuse
        // it.
        if (cacheStore == null) {
            cacheStore = new Task(13, this);
            cacheStore.start();
        }

        try {
            TextEditor editor = TextEditor.getInstance();
            editor.setPending();

            hidePopup();

            currentItem().onPress(px, py);

            editor.clearPending();
            // Both flags are reset on every press, before deciding whether a new long-press timing
            // starts.
            fullscreen = false;
            paused = false;

            // wake the long-press thread only for a press on plain page content
            boolean triggerThread = false;

            if (cacheStore != null) {
                Window win = currentItem();
                if (win != null) {
                    MenuController contextMenu = win.currentMenu();
                    boolean isMenuOpen = (contextMenu != null && contextMenu.openState == 1);
                    boolean isSystemModal = (win.mode == 1);
                    boolean isOverlayOpen = (win.overlay != null && win.overlay.openState == 1);

                    if (!isMenuOpen && !isSystemModal && !isOverlayOpen) {
                        Page page2 = currentItem().activeEntry();

                        boolean isStaticContent = page2.isStatic();
                        // Bounds are strict. A press exactly on listTop, on listTop +
                        // contentHeight, or at x = 0 does not count as page content.
                        boolean isContentArea = (win.pressY > listTop) && (win.pressY < (listTop + contentHeight));
                        boolean isPageArea = (win.pressX > 0) && (win.pressX < (0 + pageWidth));

                        // No long-press timing starts while the text editor is active, the window
                        // host is unfinished, or the page media is unfinished.
                        if (!isStaticContent && isContentArea && isPageArea) {
                            if (editor.isActive()) {
                                triggerThread = false;
                            } else if (win.host != null && !win.host.isFinished()) {
                                triggerThread = false;
                            } else if (page2.media != null && !page2.media.isFinished()) {
                                triggerThread = false;
                            } else {
                                triggerThread = true;
                            }
                        }
                    }
                }
            }

            if (triggerThread) {
                synchronized (Window.LOCK) {
                    Window.LOCK.notify();
                }
            }

            if (!paused) return;

        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            // Memory exhaustion in any pointer handler goes to isActionAllowed with the same flag
            // 131072. Other exceptions are dropped.
            isActionAllowed(131072);
        }
    }

    public final void onPointerReleased(int px, int py) {

        TextEditor editor = TextEditor.getInstance();

        if (editor.isActive())
            editor.stopScroll();

        try {

            editor.setPending();

            currentItem().onRelease(px, py);

            editor.clearPending();

            // Without multi-touch, the release also stops the editor, refreshes the device and
            // flushes record storage.
            if (!Device.isMultiTouch()) {
                if (editor.isActive())
                    editor.stop();

                Device.getInstance().refresh(18);
                RecordStorage.flush();
            }

        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            isActionAllowed(131072);
        }
    }

    public final void onPointerDragged(int px, int py) {

        try {
            long now;
            // Drags closer than 40 ms to the last handled one are dropped, not queued, which caps
            // onDrag at about 25 calls a second.
            if ((now = System.currentTimeMillis()) - lastTime > 40L) {
                lastTime = now;

                currentItem().onDrag(px, py);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            isActionAllowed(131072);
        }
    }

    // --- Tab/Frameset Support ---
    public final void selectTab(int pos) {
        // In state 4 with display mode 0, the touch switches to mode 8 instead of picking a tab.
        if (lastState2 == 4 && displayMode == 0) {
            setMode((byte) 8, true);
            return;
        }

        // Check if multiple tabs/windows exist
        if (history2.size() <= 1) {
            return;
        }

        this.currentItem();

        // The active tab takes the width left over by the others
        int tabCount = history2.size();
        // The active tab gets what the others leave over. With screenWidth 242 and 3 tabs,
        // unitWidth is 2400/33 = 72 and the active tab gets 240 - 2*72 = 96. With 2 tabs both get
        // 120. Any truncation remainder always lands on the active tab.
        int unitWidth = (tabCount == 2) ? (screenWidth - 2) / 2 : 10 * (screenWidth - 2) / (tabCount * 10 + 3);
        int activeTabWidth = screenWidth - 2 - (tabCount - 1) * unitWidth;

        // Find which tab was touched
        int clickedTabIndex = -1;
        int cumulativeWidth = 0;

        for (int i = 0; i < tabCount; i++) {
            int currentTabWidth = (activeIndex == i) ? activeTabWidth : unitWidth;
            cumulativeWidth += currentTabWidth;

            // Widths are summed from x = 0, so a pos past the last tab's right edge leaves
            // clickedTabIndex at -1 and nothing changes.
            if (pos <= cumulativeWidth) {
                clickedTabIndex = i;
                break;
            }
        }

        // Switch to the selected tab
        if (clickedTabIndex >= 0 && clickedTabIndex < tabCount) {
            // pruneImageCache runs only on a real switch. Touching the tab that is already active
            // just refreshes.
            if (activeIndex != clickedTabIndex) {
                pruneImageCache(1, (Page) null);
            }
            activeIndex = clickedTabIndex;
            refreshScreen();
            currentItem();
        }
    }

    public static void runInputLoop() {
        for (;;) {
            // Blocks until a press on plain page content notifies. A notify sent while this thread
            // is still polling below is not queued, so that press starts no new timing.
            synchronized (Window.LOCK) {
                try {
                    Window.LOCK.wait(); // Wait for notification
                } catch (InterruptedException e) {}
            }

            // Marks the start of the hold. Elapsed time below is measured from here.
            deadline = System.currentTimeMillis();
            long diff;
            while (true) {
                diff = System.currentTimeMillis() - deadline; // Calculate elapsed time
                // This check runs before each sleep, so once past 200 ms event 64 is posted again
                // on every 60 ms poll, not just once.
                if (diff > 200) {
                    paused = true;
                    MainMidlet.mainScreen.postEvent(64);
                }

                StringUtil.sleep(60L); // Poll interval
                // When fullscreen is set, the hold is abandoned without options and the input
                // state is reset.
                if (fullscreen) {
                    resetInputState();
                    break;
                }
                // Options appear at the press point only after at least 900 ms of holding, which
                // is about 15 polls of 60 ms.
                if (diff < 900L) {continue;}

                MainMidlet.mainScreen.currentItem().showOptions(MainMidlet.mainScreen.currentItem().pressX, MainMidlet.mainScreen.currentItem().pressY);
                resetInputState();
                closing = true;
                break;
            }
        }
    }

    private static void resetInputState() {
        paused = false;
        deadline = Long.MAX_VALUE;
        MainMidlet.mainScreen.postEvent(62);
    }

    private boolean isPendingState() {
        if (pendingState == 2)
            return true;
        return false;
    }

    private void setPendingKey(int keyCode, int state) {
        pendingKey = keyCode;
        pendingState = (byte) state;
    }

    public final void handleKeyAction(int keyCode) {
        setPendingKey(keyCode, 0);

        // Only code -11 is dispatched at once, with state 2. Any other action key is just stored
        // with state 0.
        if (keyCode == -11)
            currentItem().dispatchKey(keyCode, 2, new int[]{0});
    }

    public final void handleKeyPressed(int keyCode) {

        try {

            // Key codes 42, 48, 53, 55 and 57 (the MIDP '*', '0', '5', '7' and '9' keys) and code
            // 8 are ignored outright.
            if (keyCode == 8 || keyCode == 48 || keyCode == 53 || keyCode == 55 || keyCode == 57 || keyCode == 42) {
                return;
            }
            else if (Device.isTouchUi() && keyCode != 1 && keyCode != 6 && keyCode != 2 && keyCode != 5
                    && keyCode != 50 && keyCode != 52 && keyCode != 54 && keyCode != 56) {
                // On a touch UI, only codes 1, 2, 5 and 6 and the keys '2', '4', '6' and '8' (50,
                // 52, 54, 56) get past here.
                return;
            }

            // Only the first press refreshes the screen. A further press while one is pending just
            // replaces the stored key.
            if (!isPendingState()) {

                setPendingKey(keyCode, 2);

                refreshScreen();

            } else setPendingKey(keyCode, 2);

        } catch (Exception e) {}
    }

    private void handleKeyRepeat(int keyCode) {
        try {
            dispatchKey(keyCode, 1);
        }
        catch (Exception e) {}
    }

    public final void handleKeyReleased(int keyCode) {

        try {

            // While a press is pending, the release is only recorded with state 1. It is
            // dispatched directly only when nothing is pending.
            if ((this.pendingState != 0))
                setPendingKey(keyCode, 1);
            else dispatchKey(keyCode, 0);
        }
        catch (Exception e) {
        } catch (OutOfMemoryError e) {
            isActionAllowed(131072);
        }
    }

    private void dispatchKey(int keyCode, int state) {
        int[] resultState = new int[1];
        Window win = currentItem();
        // ---------------------------------------
        // Check if the edit is active and consumes the event
        // ---------------------------------------
        if (TextEditor.getInstance().onKey(win, state, keyCode)) {
            return;
        }

        // In window mode 1 the browser binding is skipped and only the window binding runs.
        if (win.mode != 1)
            this.handleKey(keyCode, resultState); // browser key binding

        // resultState is shared between both bindings. Flag 4 from the browser binding keeps the
        // key from the window, and flag 4 set by the window hands the key back to the browser
        // binding once more.
        if (!StringUtil.hasFlag(resultState[0], 4)) {
            win.dispatchKey(keyCode, state, resultState);  // Window key binding

            if (StringUtil.hasFlag(resultState[0], 4)) {
                if (win.mode != 1)
                    this.handleKey(keyCode, resultState);  // browser key binding
            }
        }
    }

    public final void commandAction(Command cmd, Displayable scr) {
        try {

            // convert a clicked item on a popup list into the list's command
            if ((cmd.getLabel().length() == 0) && (cmd.getCommandType() == Command.SCREEN) && (scr instanceof ChoiceList)
                    && (((ChoiceList) scr).choiceType != ChoiceGroup.MULTIPLE))
                cmd = ((ChoiceList) scr).selectCommand;

            if (cmd instanceof Command2) {
                Command2 cmd2 = (Command2) cmd;
                Displayable aScreen = scr;
                Command2 command = cmd2;
                BrowserScreen browserInstance = this;
                switch (command.code) {
                case TYPE_LIST:
                    int selectedIndex = ((List) aScreen).getSelectedIndex();
                    if (selectedIndex == -1) {

                        this.display.setCurrent((Displayable) browserInstance.history.pop());
                        return;
                    } else {
                        String aUrl = (String) bookmarks.elementAt(selectedIndex);

                        final Displayable nextCommand2_s = (Displayable) browserInstance.history.pop();
                        try {
                            if (nextCommand2_s instanceof TextBox) {
                                final TextBox textBox = (TextBox) nextCommand2_s;
                                // Free capacity is getMaxSize minus the current length. For
                                // example, max 256 with 200 chars leaves room for 56 more, so a
                                // 60-char bookmark is refused.
                                if (aUrl.length() > (textBox.getMaxSize() - textBox.size())) {

                                    this.showText(Strings.get(100), (Displayable) null);
                                    // The popped screen is pushed back so the history stack stays
                                    // as it was.
                                    browserInstance.history.push(textBox);
                                    return;
                                }
                                try {

                                    // Inserts at the caret. If that throws, the bookmark is
                                    // appended instead.
                                    textBox.insert(aUrl, textBox.getCaretPosition());
                                } catch (Exception e) { textBox.setString((textBox.getString() + aUrl)); }

                            } else if (nextCommand2_s instanceof Form) {
                                final Form form = (Form) nextCommand2_s;
                                for (int i = 0; i < form.size(); i++) {
                                    final Item get;
                                    if ((get = form.get(i)) instanceof TextField) {
                                        final TextField textField = (TextField) get;
                                        if (aUrl.length() > (textField.getMaxSize() - textField.size())) {

                                            this.showText(Strings.get(100), (Displayable) null);
                                            browserInstance.history.push(form);
                                            return;
                                        }
                                        try {
                                            textField.insert(aUrl, textField.getCaretPosition());
                                        }
                                        catch (Exception e) { textField.setString((textField.getString() + aUrl)); }
                                        // Only the first TextField of the form receives the
                                        // bookmark.
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {browserInstance.showNotice(); return;}
                        browserInstance.display.setCurrent(nextCommand2_s);
                        return;
                    }
                case 601:
                    final int selectedIndex3 = ((List) aScreen).getSelectedIndex();
                    if (selectedIndex3 != -1) {
                        final Vector list;
                        ((list = bookmarks)).removeElementAt(selectedIndex3);
                        ((List) aScreen).delete(selectedIndex3);
                        return;
                    }
                    break;

                case TYPE_HISTORY:
                    int select = ((List) aScreen).getSelectedIndex();
                    if (select != -1) {
                        try {
                            String txt = (String) accessHistory.elementAt(select);
                            Form form = (Form) browserInstance.history.pop();
                            TextField urlItem = (TextField) form.get(0);
                            urlItem.setString(txt);
                            browserInstance.display.setCurrent(form);
                            return;
                        } catch (Exception e) {}
                    }
                    break;

                case 602:
                    if (!bookmarks.isEmpty())
                    {
                        browserInstance.history.push((List) aScreen);

                        // The list is pushed before the confirmation so a later pop returns to it.
                        // With no bookmarks, nothing is shown.
                        StringUtil.showConfirm(browserInstance.display, Strings.get(104), aScreen, 0, browserInstance.cmdClose);
                    }
                    break;
                case 604: //edit
                    int selectedIndex4 = ((List) aScreen).getSelectedIndex();
                    if (selectedIndex4 == -1) {

                        showText(Strings.get(53), (Displayable) null);
                        return;
                    }
                    browserInstance.history.push(aScreen);
                    final String aUrl2 = (String) bookmarks.elementAt(selectedIndex4);
                    // The title carries the index as "[n]", which case 605 reads back. Capacity is
                    // the bookmark length plus 512, capped at maxTextSize. For example, 40 chars
                    // with maxTextSize 1000 gives 552.
                    final TextBox quickView = new TextBox("[" + selectedIndex4 + "]", aUrl2, Math.min(aUrl2.length() + 512, Device.getInstance().maxTextSize), 0);
                    quickView.addCommand(new Command2(Strings.get(22), (short) 605));
                    quickView.addCommand(new Command2(Strings.get(5), (short) 606, 3, 3));
                    quickView.setCommandListener(browserInstance);
                    browserInstance.display.setCurrent(quickView);
                    return;
                case 605:
                    final TextBox quickView2 = (TextBox) aScreen;

                    String title = (String) quickView2.getTitle();
                    final String nextText = (String) quickView2.getString();
                    // Strips the brackets, so the title "[3]" gives 3.
                    final int itemNumber = Integer.parseInt(title.substring(1, title.length() - 1));
                    final List previous = (List) browserInstance.history.pop();
                    // Emptied text deletes the bookmark and its list row instead of storing an
                    // empty entry.
                    if (StringUtil.isEmpty(nextText)) {
                        bookmarks.removeElementAt(itemNumber);
                        previous.delete(itemNumber);
                    }
                    else {
                        bookmarks.setElementAt(nextText, itemNumber);
                        title = nextText;
                        // The list row shows at most 100 characters, while the bookmark keeps the
                        // full text.
                        if (nextText.length() > 100) title = nextText.substring(0, 100);
                        previous.set(itemNumber, title, null);
                    }
                    browserInstance.display.setCurrent(previous);
                    return;
                case 606: //-go back from edit
                    browserInstance.display.setCurrent((List) browserInstance.history.pop());
                    return;
                case 603: //go back
                    browserInstance.display.setCurrent((Displayable) browserInstance.history.pop());
                    return;
                case 607:
                    browserInstance.pushHistory(((TextBox) aScreen).getString(), browserInstance);
                    return;
                case 700: //input recall
                    int index = ((List) aScreen).getSelectedIndex();
                    if (index != -1) {
                        String recall = (String) inputHistory.elementAt(index);
                        TextBox tx = (TextBox) browserInstance.history.pop();
                        tx.setString(recall);
                        browserInstance.display.setCurrent(tx);
                        return;
                    }
                    break;
                case 800:
                    String num = ((TextBox) aScreen).getString();
                    if (num != null && num.length() != 0) {
                        String dest = num;
                        BrowserScreen scr2 = browserInstance;
                        browserInstance.showMain();
                        // The entered number is passed on as a "tel:" request. Empty input shows a
                        // notice instead.
                        scr2.platformRequestStatus("tel:" + dest);
                        return;
                    }
                    browserInstance.showNotice();
                    return;
                case 608:
                    browserInstance.showMain();
                    return;
                default:
                    break;
                }// end switch
                // A Command2 never reaches the generic handling below unless it threw. In that
                // case showMain runs and the same command falls through to that handling.
                return;
            }//end if is instanceof Command2

        } catch (Exception e) {showMain();}

        try {
            Window currentWindow = currentItem();

            if (scr instanceof TextBox) {
                TextBox textBox = (TextBox) scr;
                final String text = textBox.getString();

                if ((cmd == cmdBack2)) {
                    // Blank or whitespace-only text opens nothing and just returns to the main
                    // screen.
                    if (text != null && text.trim().length() > 0) {
                        String urlInfor = text;
                        BrowserScreen browserInstance = this;
                        Page page = Page.create();
                        browserInstance.renderDownloadPage(page, Url.build(urlInfor, null, null, null, null, null, null), (byte) 1);
                        browserInstance.insertItem((byte) 2, page, (byte) 0);
                    }
                    showMain();
                    return;

                } else if (cmd == backCommand2) {
                    Window win = currentItem();

                    // In window mode 1 the text goes to the preview rather than to the active
                    // page.
                    if (win.mode == 1) {
                        win.preview.setText(text.toCharArray());
                    }
                    else {
                        currentWindow.activeEntry().setText(text.toCharArray());
                    }
                    this.showMain();
                }
                else if (cmd == this.cmdClose2) {
                    this.addUrl(text);
                    showMain();
                }
                else if (cmd == this.cmdSave) {
                    lastText = text;
                    boolean ok = false;

                    if (StringUtil.isValid(text))
                        ok = currentItem().containsText(text);

                    this.showMain();
                    if (!ok) MainMidlet.mainScreen.showPopup(Strings.get(125));

                }

                else if (cmd == this.cmdOk || cmd == closeCommand) {
                    showMain();
                }

                else if (cmd == clearCommand) {
                    textBox.setString("");
                }
                else if (cmd == this.cmdCancel || cmd == cancelCommand) {
                    // The current screen goes onto the history stack before the first page is
                    // shown.
                    this.history.push(this.display.getCurrent());

                    this.showFirstPage();

                }
                else if (cmd == this.addCommand) {

                    this.history.push(this.display.getCurrent()); // save current input box
                    showInputHistoryList();
                }

                else if (cmd == cmdAbout) {
                    pushHistory(textBox.getString(), (Displayable) null);

                }
                refreshScreen();
            }
            else if (scr instanceof List) {

                if (((cmd == this.cmdOk || cmd == closeCommand))) {

                    if (history != null) history.removeAllElements();
                    showMain();
                }
                else if (cmd == checkCommand) {
                    ((List) scr).getSelectedFlags(RecordStorage.enabledSlots);
                    resetCaches(RecordStorage.enabledSlots);
                }
                else if (cmd == cmdReload2) {
                    int itemNumber = ((List) scr).getSelectedIndex();
                    BrowserScreen scr2 = this;

                    scr2.openFullImage(itemNumber);
                }
                else if (cmd == cmdBookmark) {
                    int itemNumber = ((List) scr).getSelectedIndex();
                    handleCommand(itemNumber);
                }
                refreshScreen();
            }
            // Handle Form input
            else if (scr instanceof Form) {
                Form SecForm = (Form) scr;
                if (cmd == this.helpCommand || cmd == this.cmdOk || cmd == closeCommand) {
                    showMain();
                    return;
                }
                // The form must hold its TextField at index 0. cmdHome also requires a ChoiceGroup
                // at index 1.
                TextField TextForm = (TextField) SecForm.get(0);

                if (cmd == this.cmdHome) {
                    ChoiceGroup choiceGroup = (ChoiceGroup) SecForm.get(1);
                    String aURL = TextForm.getString();

                    addRecent(aURL, accessHistory);

                    // The engine choice is read before the choice group is deleted from the form
                    // below.
                    getSettings().setSearchEngine(choiceGroup.getSelectedIndex());

                    showMain();
                    SecForm.delete(1);
                    String s = aURL;
                    BrowserScreen scr2 = this;

                    String s3;
                    // "%s" in the search URL is replaced by the encoded query. With no search URL,
                    // nothing opens.
                    if ((s3 = scr2.getSettings().getSearchUrl()) != null) {
                        scr2.openUrlInWindow(StringUtil.replace(s3, "%s", Url.encode(s)), 0, 9, scr2.insertItem((byte) 0, null, (byte) 4));
                    }

                } else if (cmd == cmdCancel) {
                    this.history.push(SecForm);
                    this.showFirstPage();
                }
                else if (cmd == clearCommand) {
                    TextForm.setString("");
                }
                else if (cmd == this.cmdAbout)
                    this.pushHistory(TextForm.getString(), (Displayable) null);
                else if (cmd == this.addCommand) {
                    this.history.push(SecForm);
                    showAccessHistoryList();
                }

            }
            else {
                if ((cmd == this.cmdOk) || (cmd == closeCommand)) {
                    showMain();
                }
                else if (cmd == cmdClose) {
                    // Clears every bookmark, returns to this screen and drops the top of the
                    // history stack.
                    bookmarks.removeAllElements();
                    display.setCurrent(this);
                    this.history.pop();
                }
                else if (cmd == cmdPrev || cmd == cmdNext) {
                    display.setCurrent((Displayable) this.history.pop());
                }
            }

        } catch (Exception x)
        { showMain();}

    }

    private final void addUrl(String aUrl) {
        String s5;
        // Blank input is ignored. Otherwise the trimmed text is what gets opened.
        if (StringUtil.isEmpty(s5 = aUrl.trim())) {
            return;
        }
        String s6;
        aUrl = (s6 = s5);
        {
            if (!StringUtil.isEmpty(s5 = aUrl)) {
                if (s5.startsWith("http://")) {
                    s5 = s5.substring(7);
                }
                if (s5.startsWith("https://")) {
                    s5 = s5.substring(8);
                }
                if (StringUtil.isValid(s5)) {
                    addRecent(s5, inputHistory);
                }
            }
            final Window currentItem = this.currentItem();
            // Mode 1 when the text has a scheme, 0 otherwise.
            openUrlInWindow(s6, Url.hasScheme(s6) ? 1 : 0, -1, currentItem);
        }
    }

    public final void showMain() {
        this.display.setCurrent(this);

        Window win = currentItem();

        if (win != null) {
            Page page = win.activeEntry();
            // Every return to the main screen counts one more view of the active page.
            if (page != null) page.viewCount++;
        }
    }

    public final void navigateTo(byte index) {
        this.executeAction(index, (byte) -128, (char[]) null);

    }

}
