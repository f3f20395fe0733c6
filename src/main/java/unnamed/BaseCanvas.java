package unnamed;

/**
 * A screen hosted in a Window or attached to a page (the download list, the file browser, the
 * favourites panel). The window hands it keys and soft commands before acting on them itself,
 * and shows its menu.
 */
public abstract class BaseCanvas {
    public BrowserScreen app = null;
    /**
     * The hosting window; null for a screen only attached to a page.
     */
    public Window parent = null;
    public MenuController menu = null;
    /**
     * The screen's own soft commands. handleCommand tells them apart by reference.
     */
    public Command2 leftCommand = null;
    public Command2 rightCommand = null;
    /**
     * The soft keys a window shows while its active page is hosted here; setKeys stores them.
     */
    public Command2 previewLeft = null;
    public Command2 previewRight = null;

    public BaseCanvas(BrowserScreen app, Window parent) {
        this.app = app;
        this.parent = parent;
    }

    /**
     * Keys set on a window whose active page is hosted here land on the host, so the host's own
     * commands stay as they are.
     */
    public final void setKeys(Command2 left, Command2 right) {
        previewLeft = left;
        previewRight = right;
    }

    /**
     * result[0] carries the flags Window.onKey passes between its routing steps.
     */
    public abstract void handleKey(int key, int[] result);

    public abstract void handleCommand(Command2 command);

    /**
     * Fills the page with the screen's content.
     */
    public abstract void load(Page page);

    /**
     * Runs an id of the screen's own menu, which BrowserScreen.handleCommand passes on.
     */
    public abstract void runAction(byte action);

    /**
     * Actions of the favourites menu (style -120) reach the host of a busy window here. Hosts
     * without that menu have nothing to do with them.
     */
    public void handleEvent(byte action, Object data) {
    }

    /**
     * False while the screen still builds its content in the background; no long press is timed
     * meanwhile. Only the file browser fills its page in the background (FileBrowser.isFinished);
     * the other screens build theirs before they are shown.
     */
    public boolean isFinished() {
        return true;
    }

    /**
     * True while the screen's own menu is open; a long press or key 1 then closes it (close)
     * instead of opening the context menu.
     */
    public boolean isMenuOpen() {
        return menu != null && menu.openState == 1;
    }

    public void close() {
        menu.close();
    }
}
