package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A style sheet: CSS rules read with CssTokenizer, each a selector and the StyleBlock it sets.
 * Selectors are compounds of tag, class and id; a descendant selector ("div p") matches through
 * the rules handed down to the elements inside a matching one.
 */
public final class StyleRule {

    /** Per rule: the compounds still to match, outermost first, each {tag, class, id} (null = any). */
    private final Vector selectors = new Vector();
    private final Vector blocks = new Vector();
    /** Set on rules handed down: they keep waiting for a deeper element that matches. */
    private boolean handedDown;

    /** Reads the rules of a style sheet (the text of a style element or a style file). */
    public final void create(Object parent, String text, byte id) {
        CssTokenizer t = new CssTokenizer(text, text);
        Vector group = new Vector();
        Vector compounds = new Vector();
        String[] compound = null;
        while (t.tokenType != -1) {
            switch (t.tokenType) {
                case -3:
                    // an @-rule: skipped with its block
                    int depth = 0;
                    while (t.nextToken(false) != -1 && (depth > 0 || t.tokenType != ';')) {
                        if (t.tokenType == '{') {
                            depth++;
                        } else if (t.tokenType == '}' && --depth <= 0) {
                            break;
                        }
                    }
                    break;
                case '{':
                    if (compound != null) {
                        compounds.addElement(compound);
                    }
                    if (!compounds.isEmpty()) {
                        group.addElement(compounds);
                    }
                    StyleBlock block = new StyleBlock();
                    block.read(null, t);
                    for (int i = 0; i < group.size(); i++) {
                        Vector c = (Vector) group.elementAt(i);
                        String[][] selector = new String[c.size()][];
                        c.copyInto(selector);
                        this.selectors.addElement(selector);
                        this.blocks.addElement(block);
                    }
                    group = new Vector();
                    compounds = new Vector();
                    compound = null;
                    break;
                case -14:
                case '>':
                case '+':
                case '~':
                    // combinators all count as "inside"
                    if (compound != null) {
                        compounds.addElement(compound);
                        compound = null;
                    }
                    break;
                case ',':
                    if (compound != null) {
                        compounds.addElement(compound);
                    }
                    if (!compounds.isEmpty()) {
                        group.addElement(compounds);
                    }
                    compounds = new Vector();
                    compound = null;
                    break;
                case ':':
                    // a pseudo-class: the rule keeps its tag, class and id
                    t.nextToken(true);
                    break;
                case '[':
                    // attribute conditions are not told apart either
                    while (t.nextToken(true) != -1 && t.tokenType != ']') {
                    }
                    break;
                case '.':
                case -6:
                case -2:
                case '*':
                    if (compound == null) {
                        compound = new String[3];
                    }
                    if (t.tokenType == '.') {
                        if (t.nextToken(true) != -2) {
                            continue;
                        }
                        compound[1] = t.tokenText;
                    } else if (t.tokenType == -6) {
                        compound[2] = t.tokenText;
                    } else if (t.tokenType == -2) {
                        compound[0] = t.tokenText.toLowerCase();
                    }
                    break;
                default:
                    break;
            }
            t.nextToken(true);
        }
    }

    /**
     * Adds to `matched` the blocks of the rules whose selector ends at this element, and to
     * `handedDown` the rest of the selectors whose outer compound it matches, for the elements
     * inside it. `containers` is the caller's list of whole sheets and is left alone.
     */
    public final void apply(String tag, Object element, Hashtable attributes, Vector matched, Vector handedDown,
            Vector containers) {
        StyleRule inner = null;
        String classes = attributes == null ? null : (String) attributes.get("class");
        String elementId = attributes == null ? null : (String) attributes.get("id");
        for (int i = 0; i < this.selectors.size(); i++) {
            String[][] selector = (String[][]) this.selectors.elementAt(i);
            StyleBlock block = (StyleBlock) this.blocks.elementAt(i);
            boolean match = matches(selector[0], tag, classes, elementId);
            if (match && selector.length == 1) {
                matched.addElement(block);
            }
            boolean down = match && selector.length > 1;
            if (down || this.handedDown) {
                if (inner == null) {
                    inner = new StyleRule();
                    inner.handedDown = true;
                    handedDown.addElement(inner);
                }
                if (down) {
                    String[][] rest = new String[selector.length - 1][];
                    System.arraycopy(selector, 1, rest, 0, rest.length);
                    inner.selectors.addElement(rest);
                    inner.blocks.addElement(block);
                }
                if (this.handedDown) {
                    inner.selectors.addElement(selector);
                    inner.blocks.addElement(block);
                }
            }
        }
    }

    private static boolean matches(String[] compound, String tag, String classes, String id) {
        if (compound[0] != null && !compound[0].equals(tag)) {
            return false;
        }
        if (compound[2] != null && !compound[2].equals(id)) {
            return false;
        }
        if (compound[1] != null) {
            // class="a b" lists several classes
            if (classes == null) {
                return false;
            }
            String padded = " " + classes + " ";
            return padded.indexOf(" " + compound[1] + " ") != -1;
        }
        return true;
    }
}
