package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen Canvas of the main and status screens. It hands key and pointer events to the
 * screen's handlers, with keys in the codes the screens switch on, paints through a Graphics2,
 * and keeps the mask of screen parts to redraw.
 */
public abstract class BaseScreen extends Canvas {
    /**
     * Parts to redraw in the next paint: bits 2, 4, 8, 16 and 32 each name a part, and 64 limits
     * the paint to the parts set. paint reads and clears it.
     */
    public int redrawMask = 0;

    /**
     * Digits, '*' and '#' keep their character codes; they are the menus' shortcut keys.
     */
    public static boolean isNumberKey(int key) {
        return key >= KEY_NUM0 && key <= KEY_NUM9 || key == KEY_STAR || key == KEY_POUND;
    }

    /**
     * Number keys keep their codes; a key the device names UP, DOWN, LEFT, RIGHT or FIRE becomes
     * that game action (1, 6, 2, 5, 8); any other key (soft keys -6 and -7, clear -8, vendor
     * codes) stays as the device reports it.
     */
    protected final int keyFor(int keyCode) {
        if (isNumberKey(keyCode)) {
            return keyCode;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // Codes the device does not know have no game action.
        }
        switch (action) {
            case UP:
            case DOWN:
            case LEFT:
            case RIGHT:
            case FIRE:
                return action;
            default:
                return keyCode;
        }
    }

    /**
     * A press goes to the screen's key handler. The main screen takes presses, repeats and
     * releases itself.
     */
    protected void keyPressed(int keyCode) {
        handleKeyPressed(keyFor(keyCode));
    }

    protected final void pointerPressed(int x, int y) {
        onPointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        onPointerReleased(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        onPointerDragged(x, y);
    }

    protected final void paint(Graphics g) {
        paint(new Graphics2(g));
    }

    public abstract void paint(Graphics2 g);

    public abstract void handleKeyPressed(int key);

    public abstract void onPointerPressed(int x, int y);

    /**
     * Screens that act on presses alone leave the release and drag handlers as they are.
     */
    public void onPointerReleased(int x, int y) {
    }

    public void onPointerDragged(int x, int y) {
    }

    /**
     * Adds the parts in mask to the next paint.
     */
    public final void applyMask(int mask) {
        redrawMask |= mask;
        repaint();
    }

    /**
     * Asks for the whole screen to be painted again.
     */
    public final void updateScreen() {
        applyMask(62);
    }
}
