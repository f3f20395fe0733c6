package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The current values of a page's form controls (Page.text): a Hashtable from a control's
 * record to the char[] the user has entered or chosen.
 */
public final class TextStore {
    /** The control's value, or null when none is stored. */
    public static char[] charsOf(Object store, byte[] record) {
        return store instanceof Hashtable ? (char[]) ((Hashtable) store).get(record) : null;
    }

    public static String textOf(Object store, byte[] record) {
        char[] chars = charsOf(store, record);
        return chars == null ? null : new String(chars);
    }

    /**
     * What a choice box shows: the first selected entry (a String or char[]), else its stored
     * value (for a page's choice that is the chosen option numbers, so the selection goes first);
     * null when neither exists.
     */
    public static String getText(Object store, Vector selection, byte[] record) {
        if (selection != null && !selection.isEmpty()) {
            Object first = selection.elementAt(0);
            return first instanceof char[] ? new String((char[]) first) : (String) first;
        }
        return textOf(store, record);
    }
}
