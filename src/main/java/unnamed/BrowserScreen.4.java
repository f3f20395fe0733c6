package unnamed;

import app.core.MainMidlet;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Top-level browser screen. It routes command codes to tab, page, history and settings actions and
 * builds the small generated pages and dialogs.
 */
public final class BrowserScreen extends BaseScreen implements CommandListener{

    public MainMidlet midlet = null;
    public Display display = null;
    
    public Vector history2 = new Vector(4);
    public Window currentPage2 = null;
    public int activeIndex = -1;
    
    private int flags = 0;
    public byte dirtyFlag;
    public static byte screenMode = 0;
    public static int[] palette = null;
    public String title = Strings.get(134);
    public Panel primaryPanel = null;
    public Panel secondaryPanel = null;
    public Vector pendingItems = null;
    public byte[] imageBuffer = null;
    private static boolean started = false;
    public static Page sharedPage = null;
    public static Vector openPages = new Vector(8);
    private static Vector urlHistory = new Vector(10);
    private static Vector accessHistory = new Vector(10);
    private static Vector inputHistory = new Vector(6);
    private static String lastUrl = "";
    private String searchText = "";
    private static long lastActionTime = 0L;
    public Stack pageStack = new Stack();
    private static long lastCheckTime = 0L;
    private static boolean textBoxShown = false;
    private static byte ratingShown = 0;
    public Hashtable cache = null;
    public Image[] icons = new Image[21];
    int scrollX = 0;
    int scrollY = 0;
    public static boolean autoInput = false;
    private static Worker worker = null;
    public static long deadline = Long.MAX_VALUE;
    public static boolean busy = false;
    private static long startTime;
    public Command2 cmdOpen = new Command2(Strings.get(4), (short) -1);
    public Command2 cmdCancel = new Command2(Strings.get(86), (short) -1);
    public Command2 cmdForward;
    public Command2 cmdSelect;
    public Command2 cmdMark;
    public Command2 cmdBack;
    public Command2 cmdMenu;
    private Command cmdGo;
    private Command cmdStop;
    private Command cmdReload2;
    private Command cmdPaste;
    public Command cmdHistory;
    public Command cmdBookmark;
    public Command cmdClear;
    private Command cmdExit;
    public Command cmdOk;
    private Command cmdSave;
    private Command cmdSend;
    private static byte[] levels = {100, 65, 45, 25, 5};
    public byte displayMode = 0;
    private static byte minLevel = 2;
    private static byte maxLevel = 8;
    private static byte levelIndex = 0;
    public static byte inputState = 0;
    public static int screenWidth = 0;
    public static int contentHeight = 0;
    public static int progress = 0;
    public static String statusText = "";
    private static byte retryLimit = 20;

    /**
     * Commands arrive as signed byte codes. Codes with no case, and -101 and -102, do nothing.
     */
    public final void handleCommand(byte command, byte arg, Object payload) {
        switch (command){
            case -127:
                quit();
                break;
            case 1:
                resumeStartPage();
                break;
            case 2: {
                String url = lastUrl;
                // The URL box is pre-filled with the last URL, or left empty when that is blank.
                // Input is capped at 2048 characters.
                String text = StringUtil.isBlank(url) ? "" : url;
                TextBox box;
                (box = new TextBox("URL", text, 2048, TextField.URL)).addCommand(cmdGo);
                box.addCommand(cmdClear);
                box.addCommand(cmdBookmark);
                box.addCommand(cmdPaste);
                box.addCommand(cmdHistory);
                box.addCommand(cmdOk);
                box.setCommandListener(this);
                display.setCurrent(box);
                break;
            }
            case 4: {
                Page page;
                if ((page = findLocalPage("lp_favor")) != null) {
                    selectedItem().openEntry(page);
                    selectedItem().refreshKeys();
                    updateScreen();
                }
                break;
            }
            case 5:
                showTabList();
                break;
            case 6: {
                Window current = currentItem();
                current.openEntry(RecordStorage.buildThemePage());
                current.refreshKeys();
                updateScreen();
                break;
            }
            case 7:
                openUrlWithMode("ext:lp:lp_help", 0);
                break;
            case 8:
                openUrlWithMode("ext:lp:lp_history", 0);
                break;
            case 11:
                // If the window does not consume key 1, the page script is run instead.
                if(!currentItem().handleKey((byte)1))
                   runPageScript();
                break;
            case 12:
                currentItem().handleKey((byte)-1);
            break;
            case 13:
                addFavorite();
                break;
            case 14:
                refreshPage();
                break;
            case 15:
                // For codes 15 and 16 the payload must be a String holding the theme number.
                setColorScheme(StringUtil.toInt( (String) payload), 31);	
                break;
            case 16:
                // The window may claim the command first. Only when it declines is the theme
                // deleted and the theme page rebuilt.
                if (currentItem().prepareMenu(command, (byte) -1, payload)) {
                    updateScreen();
                    break;
                }
                RecordStorage.deleteTheme(StringUtil.toInt( (String) payload));
                RecordStorage.buildThemePage();
                updateScreen();
                break;
            case 21:
                switchMode((byte)4, false);
                moveSelection((byte)1);
                updateScreen();
                break;
            case 22:
                switchMode((byte)4, false);
                moveSelection((byte)-1);
                updateScreen();
                break;
            case 23:
                insertItem((byte)1, null, (byte)0);
                updateScreen();
                break;
            case 24:
                // Modes 2 and 4 are left before the current item is removed. Any other mode is
                // left as is.
                if(displayMode == 2) {
                    switchMode((byte) 2, false);
                } else if (displayMode == 4){
                    switchMode((byte) 4, false);
                }
                removeCurrent();
                updateScreen();
                break;
            case 25:
                closeOtherTabs();
                break;
            case 28:
                applyDefaults((byte) 1);
                updateScreen();
                break;
            case 29:
                applyDefaults((byte) 0);
                updateScreen();
                break;
            case 31:
                showPageInfo();
                break;
            case 32:
                if (!currentItem().hasParent()){
                    bookmarks().addRequest(null, null, TextEditor.getInstance().getText(), 15);
                }
                break;
            case 33:
                showPageAttributes();
                break;
            case 34:
                showStartPage();
                break;
            case 35:
                showTextBox();
                break;
            case 36:
                showZoomMenu();
                break;
            case 38:
                showBookmarkList(1);
                break;
            case 39:
                showSaveForm();
                break;
            case 45:
                switchMode((byte)4, false);
                switchMenu(0);
                break;
            case 46:
                if (!currentItem().prepareMenu(command, (byte) -1, (Object) null)) {
                    applyChoice(false);
                }
                break;
            case 47:
                downloadCurrent();
                break;
            case 48:
                shareLink();
                break;
            case 50:
                dispatchDownload(currentItem(), (String[])payload, (byte)0);
                break;
            case 52:
                if (!currentItem().prepareMenu(command, (byte) -1, (Object) null)) {
                    applyChoice(true);
                }
                break;
            case 54:
               markActive(0);
               break;
            case 55:
                display.setCurrent(null);
                break;
            case 56:
                selectLevel(2);
                break;
            case 57:
                selectLevel(1);
                break;
            case 58:
                selectLevel(0);
                break;
            case 61:
                downloadPage();
                break;
            case 62:
                runPageScript();
                break;
            case 66:
                if (StringUtil.hasText(RecordStorage.homeUrl)) {
                    openUrlWithMode(RecordStorage.homeUrl, 0);
                }
                break;
            case 74:
                if (!currentItem().prepareMenu(command, (byte) -1, payload)) {
                    ((DownloadScreen) currentPage2.host).openUctFile((FileEntry) payload);
                }
                break;
            case 75:
                setStyle(0);
                break;
            case 76:
                setStyle(1);
                break;
            case 77:
                setStyle(2);
                break;
            case 78:
                setStyle(3);
                break;
            case 79:
                setStyle(4); 
                break;
            case 81:
                showPhoneDialog("");
                break;
            case 89:
                toggleNetworkMode();
                break;
            case 94:
                jumpTo(4);
                break;
            case 95:
                if (StringUtil.hasText(HostFilter.targetUrl)) {
                    openUrlWithMode(HostFilter.targetUrl, 0);
                }
                break;
            case 100:
                applySettings(payload);
            break;
            case 102:
                currentItem().showOptions(-1, -1);
                break;
            case 103:
                saveDownload((Page) payload);
                break;
            case 105:
                sendDownload((Page) payload);
                break;
            case 106:
                showInputBox();
            break;
            case 120:
                buildSettingsMenu(currentItem());
                break;
            case 121:
                restoreTab(payload);
                break;
            case 122:
                currentItem().activeEntry().resetView();
                updateScreen();
                break;
            case 123:
                if (currentItem().canActOnActive()) {
                    toggleSkin();
                }
                break;
            case 124:
                if (currentItem().canActOnActive()) {
                    togglePreference();
                }
                break;
            case -56:
                midlet.listScreen = new StatusScreen(midlet, 3);
                display.setCurrent(midlet.listScreen);
                // falls through to the layout toggle
            case 125:
                MainMidlet.mainScreen.toggleLayout();
                break;
            case -124:
                currentItem().selectEntry(currentItem().currentEntry(), arg);
            break;
            case -121:
                currentItem().host.sendKey(arg);
                break;
            case -122:
                // Key forwarding is ignored while no currentPage2 exists.
                if (currentPage2 == null) {
                    break;
                }
                currentPage2.host.sendKey(arg);
            break;
            case -120:
                forwardToPage(arg, payload);
                break;
            case -100:
                showMainMenu();
                break;
            case -54:
                currentItem().destroy();
                updateScreen();
                break;
            case -53:
            case -52: {
                Window selected = currentItem();
                // equals(null) is false for any String, so the selected window is always destroyed
                // before a new one is opened.
                if (!"ext:close_window".equals(null)) {
                    selected.destroy();
                }
                openUrlWithMode(null, 0);
                updateScreen();
            break;
            }
            case 111:
                AppService.instance.update();
            break;
            case -102:
                return;
            case -101:
                return;
            default:
                break;
        }

    }

    public static void fitPage(Page page, int listMode) {
        // A page that already has a cached layout is left untouched. Callers that need a fresh fit
        // must clear the layout first, as toggleLayout does.
        if (page.cachedLayout != null) {
            return;
        }
        int focusState;
        
        int textHeight = 7 + StringUtil.measureText(page.titleText) + 16; 
        focusState = 0;
         // Pages without style bit 32 lose focus for the fit. focusState records this so the page
         // is collapsed again afterwards.
         if (!StringUtil.hasBit(page.styleFlags, 32)) {
             page.setFocus(false);
             focusState = 1;
         }
        // Layout runs before attaching only while a quarter of the scroll position still fits in
        // the space left under the title. Otherwise the title-based height is kept.
        if(page.scrollPos/4 <= contentHeight-textHeight){
           page.layout();
           // Worked example: a 12-pixel title gives textHeight 7 + 12 + 16 = 35. With
           // contentHeight 200 and scrollPos 100, 100/4 = 25 fits under 165, and 100 + 35 < 200,
           // so textHeight becomes 200 - 100 = 100.
           if(page.scrollPos + textHeight < contentHeight) 	/* 滚动量过大时，按滚动量算出的页尾会小于屏幕高度，需要纠正 */
		textHeight = contentHeight - page.scrollPos;
        }
        // The render source is exposed as the target only while the record is attached. It is
        // nulled again before the final layout pass.
        page.renderTarget = page.renderSource;
        Window.attachRecord(page, screenWidth, textHeight, listMode);
        page.renderTarget =null;
        page.layout();
        
        if(focusState!=0)
            page.setExpanded(false);
        
        page.setOffset(0, 0);
    }
    
    public final void toggleLayout(){
        Window current;
        Page active;
        // stateCode flips between 0 and 1. Entering 1 fits the active page first, since fitPage
        // does nothing when a layout is already cached.
        if(RecordStorage.stateCode == 0){
           RecordStorage.stateCode = 1;
           current = currentItem();
           active = current.activeEntry();
           // Resetting the document before fitPage means the fit starts from a clean document
           // rather than stale content.
           if (active.cachedLayout == null) {
                active.document.reset();
                fitPage(active, 0);
           }
           showMessageIfIdle(Strings.get(367), (Displayable) null);
           dispatchWindow(current, active, false);
           Window.refreshMenu();
           RecordStorage.resetAndSave();
           updateScreen();
        }else{
           RecordStorage.stateCode = 0;
           MainMidlet.mainScreen.refreshPage();
           showMessageIfIdle(Strings.get(368), (Displayable) null);
           Window.refreshMenu();
           RecordStorage.resetAndSave();
        }
       updateScreen();
    }
    
    public final void showRatingPrompt(Window window){
           Page active;
           // The prompt appears only on the front window with a ready page, outside state 1, and
           // when memory is not low. It is limited to one showing per run through ratingShown and
           // to five in total through checksum.
           if(RecordStorage.stateCode != 0 || Device.isLowMemory() ||
                   window == null || window != MainMidlet.mainScreen.currentItem()
                  || (active = window.activeEntry()) == null || !active.isReady() || ratingShown != 0
                  || RecordStorage.checksum >= 5){
               return;
           }
           showMessageIfIdle(Strings.get(370), (Displayable) null);
           // The counter is raised before save(), so the stored count already includes this
           // showing.
           RecordStorage.checksum++;
           ratingShown = 1;
           RecordStorage.save();
    }
    
    private void toggleNetworkMode(){
        showMessageIfIdle(Strings.get(TextEditor.getInstance().isPending()?
            110: 111), (Displayable) null);
        TextEditor.getInstance().setup();
    }
    
    private void restoreTab(Object payload) {
        Object[] temp;
        if ((temp = (Object[]) payload) != null) {
            // The payload is an Object array: [0] page data, [1] record data, and an optional [2]
            // string used to attach pageData[13].
            Object[] pageData = (Object[]) temp[0];
            if (temp.length > 2 && temp[2] != null) {
               PageFactory.attach((Object[])pageData[13], (String) temp[2]);
               // The slot is nulled after attaching, so the same object is not attached again when
               // this data is reused.
               pageData[13] = null;
            }
            // A tab is restored only when its first field, pageData[0], has text.
            if (StringUtil.hasText((String) pageData[0])) {
                setRecord(pageData, (Object[]) temp[1]);
            }
        }
    }
    
    private void applySettings(Object payload) {
        Window currentItem = currentItem();
        // A non-null payload must be a Page. Otherwise the settings come from the current window's
        // active entry.
        Page activeEntry = (payload == null)? currentItem.activeEntry(): (Page)payload;
        if (activeEntry != null) {
            byte radioCode;
            String[][] properties = activeEntry.document.getProperties();
            // properties[0] holds keys and properties[1] holds the matching values at the same
            // index. A non-numeric value for any key parsed with Byte.parseByte throws before the
            // save below runs.
            for(int i = 0; i < properties[0].length; ++i) {
                if ("1".equals(properties[0][i])) {
                    if ((radioCode = Byte.parseByte(properties[1][i])) != RecordStorage.themeMode) {
                            RecordStorage.themeMode = radioCode;
                    }
                    continue;
                }
                if ("3".equals(properties[0][i])) {
                    // A zero value leaves sizeLevel unchanged, but layoutMode takes the value
                    // whatever it is, zero included.
                    if (Byte.parseByte(properties[1][i]) != 0 && RecordStorage.sizeLevel != Byte.parseByte(properties[1][i])) {
                        RecordStorage.sizeLevel = (byte) Byte.parseByte(properties[1][i]);
                    }
                    RecordStorage.layoutMode = (byte) Byte.parseByte(properties[1][i]);
                    continue;
                }

                if ("12".equals(properties[0][i])) {
                    RecordStorage.colorScheme = (byte)Byte.parseByte(properties[1][i]);
                    continue;
                }

                if ("13".equals(properties[0][i])) {
                    RecordStorage.startupState = (byte)Byte.parseByte(properties[1][i]);
                    continue;
                }

                if ("2".equals(properties[0][i])) {
                    RecordStorage.volumeLevel = (byte)Byte.parseByte(properties[1][i]);
                    continue;
                }

                if ("21".equals(properties[0][i])) {
                    // For these flag keys an empty value clears the bit and any other text sets
                    // it.
                    if("".equals(properties[1][i]))
                        RecordStorage.clearFlag(0);
                    else
                        RecordStorage.setFlag(0);
                    continue;
                }

                if ("22".equals(properties[0][i])) {
                    if("".equals(properties[1][i]))
                        RecordStorage.clearFlag(1);
                    else
                        RecordStorage.setFlag(1);
                    continue;
                }

                if ("24".equals(properties[0][i])) {
                    RecordStorage.autoSave = !properties[1][i].equals("");
                    continue;
                }

                if ("6".equals(properties[0][i])) {
                    RecordStorage.debugMode = !properties[1][i].equals("");
                    continue;
                }

                if ("ext:bh_bt".equals(properties[0][i])) {
                    RecordStorage.sortOrder = (byte)Byte.parseByte(properties[1][i]);
                    continue;
                }

                if ("14".equals(properties[0][i])) {
                    RecordStorage.orientation = (byte)Byte.parseByte(properties[1][i]);
                    continue;
                }

                if ("12".equals(properties[0][i])) {
                    RecordStorage.colorScheme = (byte)Byte.parseByte(properties[1][i]);
                    continue;
                }
                if ("20".equals(properties[0][i])) {
                    RecordStorage.difficulty = (byte) (properties[1][i].equals("")? 0: 1);
                    continue;
                }
                if ("25".equals(properties[0][i])) {
                    // The sense here is the reverse of keys 24 and 6: an empty value turns
                    // notifications on.
                    RecordStorage.notifications = properties[1][i].equals("");
                    continue;
                }
                if ("ext:bh_uz".equals(properties[0][i])) {
                    RecordStorage.musicOn = !properties[1][i].equals("");
                    continue;
                }
                if ("18".equals(properties[0][i])) {
                    RecordStorage.vibrateLevel = (byte)Byte.parseByte(properties[1][i]);
                    continue;
                }
            }

            // Settings are saved and the commands rebuilt only when a page supplied properties.
            // The window below is destroyed in either case.
            RecordStorage.resetAndSave();
            resetState();
            rebuildCommands();
            StringUtil.clearCache();
            
        }
        Window.refreshMenu();
        showMessageIfIdle(Strings.get(206), (Displayable) null);
        currentItem.destroy();
        updateScreen();
    }
    
    private void showZoomMenu() {
        Window current = selectedItem();
        Page temp = current.activeEntry();
        if (current == null || temp == null) {
            return;
        }
        // Image pages get a five-entry zoom list with the first entry preselected. Any other page
        // is reopened as an image page built from its bytes.
        if (temp.isImage()) {
            ChoiceList list = new ChoiceList(Strings.get(40));
            list.append("100%", null);
            list.append("300%", null);
            list.append("500%", null);
            list.append(Strings.get(83), null);
            list.append(Strings.get(82), null);
            list.setSelectedIndex(0, true);
            list.addCommand(cmdReload2);
            list.addCommand(cmdOk);
            list.setCommandListener(this);
            display.setCurrent(list);
            updateScreen();
        } else {
            openPageInWindow(current, temp.getImageBytes(), temp.getUrl());
        }
    }

    private void showPageInfo() {
        Window selectedItem = currentItem();
        Page entry = selectedItem.activeEntry();
        if (!selectedItem.hasParent() && entry != null) {
            bookmarks().addRequest(entry.getName(), entry.label, null, 8);
        }

    }
    
    private void closeOtherTabs() {
        BrowserScreen screenLocal = this;
        Window selectedItem = currentItem();
        // With one tab or fewer, or when the selection is currentPage2 itself, nothing is closed.
        // Only the screen is redrawn.
        if (screenLocal.history2.size() <= 1 || selectedItem == screenLocal.currentPage2) {
            updateScreen();
            return;
        } else {
            // Removal runs from the last index down, so deleting an entry never shifts the indices
            // still to be visited.
            for (int i = screenLocal.history2.size() - 1; i >= 0; i--) {
                if (i != screenLocal.activeIndex) {
                    screenLocal.removeItemAt(i);
                }
            }
            selectedItem.refreshKeys();
            updateScreen();
            return;
        }
    }

    private void downloadPage() {

        try {

            Page activeEntry;
            byte[] bytes = (activeEntry = currentItem().activeEntry()).getImageBytes();
            // Pages with no image bytes, or an empty array, produce no download.
            if (bytes == null || bytes.length == 0) {
                return;
            }

            String url;
            int index;
            if ((url = activeEntry.getUrl()) != null && (index = (url = url.substring(url.lastIndexOf(47) + 1)).indexOf(63)) != -1) {
                url = url.substring(0, index);
            }
            byte[] itemName = StringUtil.toBytes(url);

            byte[] label;
            // The image bytes are put on the selected window before openImage, which runs against
            // the current window.
            selectedItem().payload = bytes;
            label = StringUtil.toBytes(Strings.get(19));
            openImage(currentItem(), label, itemName, "ext:ds", false);

        } catch (Exception ignored) {
        }
    }
    
    private void runPageScript(){
        Window parent;
        if ((parent = currentItem()) == null) {
            return;
        }
        Page target;
        // The script runs only on a settled page: it needs image data, must not be loading, and
        // must not have flag 18 set. setData comes before load so the document holds the bytes
        // when load reads them.
        if ((target = parent.activeEntry()) != null && target.imageData != null && !target.isLoading() && !target.hasFlag(18)) {
            target.document.setData(target.imageData, (byte)1);
            target.document.load(target.imageData, this, parent);
        }
    }
    
    private final void forwardToPage(int uctForm, Object payload) {
        Window parent = currentItem();
        // Only the low eight bits of uctForm survive this cast.
        byte temp = (byte)uctForm;
        Page target;
        // A busy window takes the event through its host. Otherwise only an open active page
        // receives it, and for a closed page the event is dropped.
        if (parent.checkBusy()) {
            parent.host.handleEvent(temp, payload);
            return;
        }
        if ((target = parent.activeEntry()).isOpen()) {
            target.handler.handleEvent(temp, payload);
        }
    }
    
    private void moveToActiveTab() {
        Window currentItem = currentItem();
        if (currentItem == currentPage2) {
            return;
        }
        if (currentItem.checkBusy()) {
            return;
        }
        currentItem.addEntry(topPage());
        currentItem.refreshKeys();
        updateScreen();
    }

    private final void showPageAttributes() {
        Device.refreshInfo();
        BrowserScreen currentScreen = this;
        Page newEntry = newInfoPage();
        Page activeEntry = currentScreen.selectedItem().activeEntry();
        newEntry.addTag("ext:pg_attribute");
        newEntry.startTag(Strings.get(56));
        int defaultColor = RecordStorage.registers[150];
        newEntry.addStyle("color:#" + Integer.toHexString(defaultColor) + ";");
        newEntry.addChars(Strings.get(65).toCharArray());
        newEntry.addStyle("color:#" + Integer.toHexString(defaultColor) + ";");
        String titleText;
        newEntry.addChars(((titleText = activeEntry.getName()) == null) ? " ".toCharArray() : titleText.toCharArray());
        newEntry.endLine();
        String sourcePath;
        // Source and target paths that Url.isTrivial accepts are dropped, so only meaningful
        // locations get a row.
        if ((sourcePath = activeEntry.label) != null && Url.isTrivial(sourcePath)) {
            sourcePath = null;
        }
        if (StringUtil.hasText(sourcePath)) {
            addAttributeRow(newEntry, Strings.get(62), sourcePath, defaultColor);
        }
        String imageUrl;
        if (StringUtil.hasText(imageUrl = activeEntry.getUrl())) {
            addAttributeRow(newEntry, Strings.get(63), imageUrl, defaultColor);
        }
        String targetPath;
        if ((targetPath = activeEntry.getDescription()) != null && Url.isTrivial(targetPath)) {
            targetPath = null;
        }
        if (StringUtil.hasText(targetPath)) {
            addAttributeRow(newEntry, Strings.get(64), targetPath, defaultColor);
        }
        appendColorRow(newEntry, Strings.get(66), String.valueOf(activeEntry.getSize()), defaultColor);
        appendColorRow(newEntry, Strings.get(68), StringUtil.formatSize(Device.getFreeMemory()), defaultColor);
        appendColorRow(newEntry, Strings.get(69), StringUtil.formatSize(Device.getTotalMemory()), defaultColor);
        finishPage(newEntry);
        currentItem().showEntry(newEntry, 1);
        updateScreen();
    }
    
    public final void openPageInWindow(Window owner, byte[] imageData, String url) {
        if (imageData == null) {
            return;
        }
        try {
            byte[] imageSource = StringUtil.toBytes(url);
            int[] imageSize;
            // Images whose decoded width or height is zero or negative are ignored and leave the
            // screen unchanged.
            if ((imageSize = StringUtil.getImageSize(imageData))[0] <= 0 || imageSize[1] <= 0) {
                return;
            }
            Page openTarget;
            (openTarget = Page.create()).setType(3);
            openTarget.width = (short) imageSize[0];
            // An image wider than the page limit is given limitHeight. Narrower images pass 0 as
            // the height.
            openTarget.resize(openTarget.width, openTarget.width > openTarget.limitWidth ? (int) openTarget.limitHeight : 0);
            openTarget.clear();
            openTarget.begin();
            openTarget.beginTag("img", null);
            openTarget.setImage(imageSource, null, imageData);
            openTarget.endTag();
            openTarget.finish();
            openTarget.flush();
            owner.openEntry(openTarget);
            owner.refreshKeys();
            updateScreen();
        } catch (Exception ignored) {
        }
    }
    
    private final void showStartPage(){
       Window newItem = new Window(this, (byte) -1);
       newItem.setKeys(cmdBack, cmdMenu);
       Page page;
       
       (page = Page.create()).setKind(2);
       newItem.openEntry(page);
       // The window is dispatched before its page is filled. The content becomes visible only with
       // updateScreen after flush.
       dispatch(newItem);
      
       Page startPage = page;
       byte[] key0;
       
       page.startTag(Strings.get(239));
       startPage.clear();
       startPage.addStyle("padding-left:4px;padding-top:4px;");
       startPage.begin();

       key0 = StringUtil.toBytes("ext:page_cache");
       // Each row passes the same key three times. The enabledSlots index must stay in step with
       // the row order, 0 through 5.
       startPage.addIconItem(0, key0, key0, key0, 18, 18, RecordStorage.enabledSlots[0], false, false, false);
       startPage.addLabel(Strings.get(72));
       startPage.endLine();       
       
       byte[] key1 = StringUtil.toBytes("ext:input_history");
       startPage.addIconItem(0, key1, key1, key1, 18, 18, RecordStorage.enabledSlots[1], false, false, false);
       startPage.addLabel(Strings.get(73));
       startPage.endLine();
      
       byte[] key2 = StringUtil.toBytes("ext:access_history");
       startPage.addIconItem(0, key2, key2, key2, 18, 18, RecordStorage.enabledSlots[2], false, false, false);
       startPage.addLabel(Strings.get(74));
       startPage.endLine();
       
       byte[] key3 = StringUtil.toBytes("ext:access_flow_rate");
       startPage.addIconItem(0, key3, key3, key3, 18, 18, RecordStorage.enabledSlots[3], false, false, false);
       startPage.addLabel(Strings.get(75));
       startPage.endLine();

       byte[] key4 = StringUtil.toBytes("ext:cookies");
       startPage.addIconItem(0, key4, key4, key4, 18, 18, RecordStorage.enabledSlots[4], false, false, false);
       startPage.addLabel(Strings.get(76));
       startPage.endLine();
       
       byte[] key5 = StringUtil.toBytes("ext:form_password");
       startPage.addIconItem(0, key5, key5, key5, 18, 18, RecordStorage.enabledSlots[5], false, false, false);
       startPage.addLabel(Strings.get(212));
       startPage.endLine();
       
       startPage.finish();
       startPage.flush();
       updateScreen();
    } 
    
    private final void showPhoneDialog(String number){
        String normalized;
        // A number that cannot be normalized starts the dialog empty rather than null.
        normalized = (normalized = StringUtil.normalizePhone(number)) == null? "": normalized;
        TextBox phoneDialog;
        (phoneDialog = new TextBox("PHONE NUMBER", normalized, 512, TextField.PHONENUMBER)).addCommand(new Command2(Strings.get(242), (short)800));
        phoneDialog.addCommand(cmdOk);
        phoneDialog.setCommandListener(this);
        display.setCurrent(phoneDialog);
    }

    private final void showInputHistoryList(){
        if(inputHistory.size() == 0){
           showMessageIfIdle(Strings.get(61), (Displayable) null);
           return;
        }
        BrowserScreen currentScreen = this;
        ChoiceList list2 = new ChoiceList(Strings.get(73));
        for (int index = 0; index < inputHistory.size(); ++index) {
            String entry;
            // History entries longer than 100 characters are cut to 100 for display only. The
            // stored entry keeps its full text.
            if ((entry = (String) inputHistory.elementAt(index)).length() > 100) {
                entry = entry.substring(0, 100);
            }
            list2.append(entry, null);
        }
        list2.setSelectedIndex(0, true);
        // Command id 700 marks selection from the input history list, and 900 below marks the
        // access history list. Id 603 is shared by both lists.
        list2.addCommand(new Command2(Strings.get(22), (short)700, 4, 1));
        list2.addCommand(new Command2(Strings.get(5), (short)603, 3, 4));
        list2.setCommandListener(currentScreen);
        currentScreen.display.setCurrent(list2);
    }
    
    private final void showAccessHistoryList(){
        if(accessHistory.size() == 0){
           showMessageIfIdle(Strings.get(61), (Displayable) null);
           return;
        }
        BrowserScreen currentScreen = this;
        ChoiceList list2 = new ChoiceList(Strings.get(73));
        for (int index = 0; index < accessHistory.size(); ++index) {
            String entry;
            if ((entry = (String) accessHistory.elementAt(index)).length() > 100) {
                entry = entry.substring(0, 100);
            }
            list2.append(entry, null);
        }
        list2.setSelectedIndex(0, true);
        list2.addCommand(new Command2(Strings.get(22), (short)900, 4, 1));
        list2.addCommand(new Command2(Strings.get(5), (short)603, 3, 4));
        list2.setCommandListener(currentScreen);
        currentScreen.display.setCurrent(list2);
    }    

    private final void showFirstPage() {
        showBookmarkList(0);
    }
    
}
