package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The favourites: the start page's favourites tab, a page host listing them as rows of type 59
 * with a menu (style -120) to open, edit, move and delete them and to send the list to the
 * command server or fetch it back; and the editor a window of type 5 hosts to add or change one.
 * The list is kept in record store B.
 */
public final class FavorPanel extends BaseCanvas implements CommandListener {
    /**
     * Each favourite is a MenuEntry: title, target (its address) and kind (the level it opens
     * with).
     */
    public static Vector entries = new Vector();

    // Menu ids; each item's label is the string of its id.
    private static final byte OPEN = 11;
    private static final byte EDIT = 6;
    private static final byte DELETE = 12;
    private static final byte UP = 2;
    private static final byte DOWN = 3;
    private static final byte DELETE_ALL = 4;
    private static final byte UPLOAD = 33;
    private static final byte DOWNLOAD = 34;
    // The share key (command -1022) on the list; not a menu item.
    private static final byte SHARE = 8;

    private Page page = null;

    // The editor's form, and the favourite it changes (null while adding).
    private Form form = null;
    private MenuEntry editing = null;
    private int level = 0;
    private Command saveCommand = null;
    private Command cancelCommand = null;

    static {
        reload();
    }

    /**
     * The editor hosted in window.
     */
    public FavorPanel(BrowserScreen app, Window window) {
        super(app, window);
    }

    /**
     * The list shown on a page (attach); kind 4 is the start page's tab.
     */
    public FavorPanel(BrowserScreen app, Window window, int kind) {
        super(app, window);
        this.leftCommand = new Command2(Strings.get(4), (short) -1);
        this.rightCommand = new Command2(Strings.get(5), (short) -1);
        this.setKeys(this.leftCommand, this.rightCommand);
        this.menu = new MenuController(8, -120, app);
        byte[] ids = {OPEN, EDIT, DELETE, UP, DOWN, DELETE_ALL, UPLOAD, DOWNLOAD};
        for (int i = 0; i < ids.length; i++) {
            this.menu.addItem(Strings.get(ids[i]), ids[i], null);
        }
    }

    /**
     * Builds the editor's form: a title and an address field.
     */
    public final void init() {
        this.form = new Form(Strings.get(235));
        this.form.append(new TextField(Strings.get(84), "", 256, TextField.ANY));
        this.form.append(new TextField(Strings.get(262), "", 1024, TextField.URL));
        this.saveCommand = new Command(Strings.get(22), Command.OK, 1);
        this.cancelCommand = new Command(Strings.get(261), Command.CANCEL, 1);
        this.form.addCommand(this.saveCommand);
        this.form.addCommand(this.cancelCommand);
        this.form.setCommandListener(this);
    }

    /**
     * Shows the editor filled with a new favourite's level, title and address.
     */
    public final void fill(int level, String title, String url) {
        this.level = level;
        ((TextField) this.form.get(0)).setString(StringUtil.orEmpty(title));
        ((TextField) this.form.get(1)).setString(StringUtil.orEmpty(url));
        this.app.display.setCurrent(this.form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.saveCommand) {
            String url = ((TextField) this.form.get(1)).getString();
            // A favourite without an address is not kept.
            if (StringUtil.isEmpty(url)) {
                return;
            }
            MenuEntry entry = this.editing;
            if (entry == null) {
                entry = new MenuEntry();
                entry.kind = (byte) this.level;
                entries.addElement(entry);
            }
            entry.title = ((TextField) this.form.get(0)).getString();
            entry.target = url;
            save();
            this.app.updateFavorites(false);
        }
        this.app.display.setCurrent(this.app);
        // The list edits in place; the editor's own window goes with it.
        if (this.editing == null && this.parent != null) {
            this.parent.destroy();
        }
        this.editing = null;
    }

    /**
     * Makes this list the host of page and fills it.
     */
    public final void attach(Page page) {
        this.page = page;
        page.host = this;
        this.load(page);
    }

    public final void load(Page page) {
        // The editor (no menu) shows its form instead of rows.
        if (this.menu == null) {
            return;
        }
        page.clear();
        int width = BrowserScreen.pageWidth - (page.padding << 1);
        int height = StringUtil.fontHeight(page.fontId) + 6;
        for (int i = 0; i < entries.size(); i++) {
            Window.addRecord(page, 59, width, height, entries.elementAt(i));
        }
        page.finish();
    }

    public final void refresh() {
        if (this.page != null) {
            // The focused row keeps the focus (the last row when the list got shorter).
            int row = Math.min(this.page.focusIndex, entries.size() - 1);
            this.load(this.page);
            if (row >= 0) {
                this.page.markNode(null, row, 1);
            }
            this.app.repaint();
        }
    }

    /**
     * Reads the list from store B; an empty or unreadable store leaves it empty.
     */
    public static void reload() {
        entries.removeAllElements();
        byte[] data = RecordStorage.loadSlotB();
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                MenuEntry entry = new MenuEntry();
                entry.kind = in.readByte();
                entry.title = in.readUTF();
                entry.target = in.readUTF();
                entry.flags = in.readInt();
                entries.addElement(entry);
            }
        } catch (Exception e) {
            // The entries read before the damage are kept.
        }
    }

    private static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                MenuEntry entry = (MenuEntry) entries.elementAt(i);
                out.writeByte(entry.kind);
                out.writeUTF(StringUtil.orEmpty(entry.title));
                out.writeUTF(entry.target);
                out.writeInt(entry.flags);
            }
            RecordStorage.saveSlotB(bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * One value per favourite for the upload (favoData, favoData2, ...): "level|address|title".
     * The address comes before the title, so only the title may hold a '|'. An empty list sends
     * one empty value: the upload always carries favoData, and the server's copy empties too.
     */
    public static String[] exportData() {
        String[] values = new String[Math.max(entries.size(), 1)];
        values[0] = "";
        for (int i = 0; i < entries.size(); i++) {
            MenuEntry entry = (MenuEntry) entries.elementAt(i);
            values[i] = new StringBuffer().append(entry.kind).append('|').append(entry.target).append('|').append(StringUtil.orEmpty(entry.title)).toString();
        }
        return values;
    }

    /**
     * Takes back the list the command server keeps (the values exportData sent, in order) in
     * place of the current one; values not in that form are skipped.
     */
    public static void importData(String[] values) {
        entries.removeAllElements();
        for (int i = 0; i < values.length; i++) {
            int first = values[i].indexOf('|');
            int second = values[i].indexOf('|', first + 1);
            if (first > 0 && second > first) {
                MenuEntry entry = new MenuEntry();
                entry.kind = (byte) StringUtil.toInt(values[i].substring(0, first));
                entry.target = values[i].substring(first + 1, second);
                entry.title = values[i].substring(second + 1);
                entries.addElement(entry);
            }
        }
        save();
        BrowserScreen.getInstance().updateFavorites(false);
    }

    /**
     * The favourite step places after entry (-1 before), or null past either end.
     */
    public static MenuEntry neighbor(MenuEntry entry, int step) {
        int i = entries.indexOf(entry) + step;
        return entry == null || i < 0 || i >= entries.size() || !entries.contains(entry) ? null : (MenuEntry) entries.elementAt(i);
    }

    /**
     * The favourite on the focused row, or null.
     */
    public final MenuEntry selectedEntry() {
        if (this.page == null) {
            return null;
        }
        byte[] record = Page.itemAt(this.page.rootNode, this.page.focusIndex);
        if (record == null || record[0] != 59) {
            return null;
        }
        return (MenuEntry) this.page.records.elementAt(LayoutNode.readField(record, Window.SCHEMA_RECORD_INDEX, 0));
    }

    public static boolean paintRecord(Graphics2 g, Page page, byte[] record, Object data) {
        MenuEntry entry = (MenuEntry) data;
        return paintRow(g, page, record, StringUtil.isEmpty(entry.title) ? entry.target : entry.title);
    }

    /**
     * One row of text in the record's bounds, cut with "..." to fit; the link rows of HostFilter
     * use it too.
     */
    static boolean paintRow(Graphics2 g, Page page, byte[] record, String text) {
        int x = LayoutNode.readHigh12(record, 1);
        int y = LayoutNode.readLow20(record, 1);
        int w = LayoutNode.readHigh12(record, 5);
        int h = LayoutNode.readLow20(record, 5);
        g.save();
        g.setColor(RecordStorage.registers[250]);
        g.setFont(page.fontId);
        g.drawText(text, x + 2, y, w - 4, h, 1, "...", true, 0);
        g.restore();
        return true;
    }

    /**
     * The window showing this panel: its own, or the current one for a list on a page.
     */
    private Window window() {
        return this.parent != null ? this.parent : this.app.currentItem();
    }

    public final void handleKey(int key, int[] result) {
        if (this.menu != null && this.menu.openState == 1) {
            this.menu.onKey(key);
            return;
        }
        // FIRE opens the focused favourite; other keys move and scroll as on any page.
        if ((key == Canvas.FIRE || key == Canvas.KEY_NUM5) && this.selectedEntry() != null) {
            this.runAction(OPEN);
            return;
        }
        this.window().dispatchKey(key, result);
    }

    public final void handleCommand(Command2 command) {
        Window window = this.window();
        if (command == this.leftCommand) {
            this.menu.open(window);
            window.refreshRepaint();
        } else if (command == this.rightCommand && this.menu.openState == 1) {
            this.menu.close();
            window.refreshRepaint();
        } else if (command == this.rightCommand) {
            this.app.navigateTo((byte) 12);
        } else {
            window.handleWindowCommand(command);
        }
    }

    public final void handleEvent(byte action, Object data) {
        this.runAction(action);
    }

    /**
     * Runs a menu id on the focused favourite. Deleting and replacing the list ask first
     * (Window.confirm), then run again from the answer.
     */
    public final void runAction(byte action) {
        MenuEntry entry = this.selectedEntry();
        if ((action == DELETE || action == DELETE_ALL || action == UPLOAD || action == DOWNLOAD) && this.window().confirm((byte) -120, action, null)) {
            return;
        }
        switch (action) {
            case OPEN:
                if (entry != null) {
                    this.app.openUrlWithMode(entry.target, entry.kind);
                }
                return;
            case EDIT:
                if (entry != null) {
                    this.init();
                    this.editing = entry;
                    this.fill(entry.kind, entry.title, entry.target);
                }
                return;
            case DELETE:
                entries.removeElement(entry);
                break;
            case UP:
            case DOWN:
                MenuEntry other = neighbor(entry, action == UP ? -1 : 1);
                if (other == null) {
                    return;
                }
                int i = entries.indexOf(entry);
                int j = entries.indexOf(other);
                entries.setElementAt(other, i);
                entries.setElementAt(entry, j);
                // The focus moves with the favourite.
                this.page.focusIndex = j;
                break;
            case DELETE_ALL:
                entries.removeAllElements();
                break;
            case SHARE:
                if (entry != null) {
                    this.app.getSettings().addRequest(entry.title, entry.target, null, 8);
                }
                return;
            case UPLOAD:
                this.app.openUrl("u:bsu");
                return;
            case DOWNLOAD:
                this.app.openUrl("u:bsd");
                return;
            default:
                return;
        }
        save();
        this.refresh();
    }
}
