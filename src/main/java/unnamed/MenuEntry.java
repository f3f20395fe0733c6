package unnamed;

/**
 * A node of MenuController's menu tree: siblings form a circular list (next, prev) headed by
 * parent.firstChild. The same class holds the entries of the recent-URL list (kind, title, url)
 * and the favourites (kind, title, target, flags).
 */
public final class MenuEntry {

    public String label;

    /** The command id sent when the entry is chosen. */
    public byte id;

    public int tag;

    /**
     * On a parent, 1 when its level is taller than the screen and shows scroll arrows; on a
     * favourite, the stored flag bits the favourites menu tests.
     */
    public int flags;

    /** Cleared by the menu's checks for entries that do not apply now. */
    public boolean enabled = true;

    public MenuEntry parent, firstChild, next, prev;

    /** Bounds drawn in the last render; x below 0 means not drawn, so not hit. */
    public short x = -1, y = -1, width = -1, height = -1;

    /** A favourite's link. */
    public String target;

    /** The recent-URL entry's page kind, title and address; favourites use kind and title too. */
    public byte kind;
    public String title;
    public String url;
}
