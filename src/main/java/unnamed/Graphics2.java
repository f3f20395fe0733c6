package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The drawing wrapper the screens paint through. It keeps its own origin (translateX, translateY)
 * and adds it to the coordinates of its drawing calls, while `gfx` itself stays untranslated:
 * calls made on `gfx` directly and calls passed relative = false use screen coordinates.
 * The state (clip, origin, colour, font, line style), the clip alone and the origin alone can be
 * saved on three stacks.
 */
public final class Graphics2 {

    /** The MIDP Graphics drawn on; drawBuffered points it at an offscreen buffer for a while. */
    public Graphics gfx;

    /** The origin added to the coordinates of the drawing calls. */
    public int translateX = 0, translateY = 0;

    /** The clip the Graphics had when wrapped, which resetClip goes back to. */
    private final int[] fullClip;

    private final Vector states = new Vector(4);
    private final Vector clips = new Vector(4);
    private final Vector origins = new Vector(2);

    public Graphics2(Graphics graphics) {
        this.gfx = graphics;
        this.fullClip = new int[] {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
    }

    // --- state, clip and origin stacks ---

    /** Saves clip, origin, colour, font and line style; restore takes back the last saved. */
    public final void save() {
        Graphics g = this.gfx;
        this.states.addElement(new Object[] {new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(),
                this.translateX, this.translateY, g.getColor(), g.getStrokeStyle()}, g.getFont()});
    }

    /** A restore with nothing saved changes nothing. */
    public final void restore() {
        int n = this.states.size();
        if (n == 0) {
            return;
        }
        Object[] state = (Object[]) this.states.elementAt(n - 1);
        this.states.removeElementAt(n - 1);
        int[] v = (int[]) state[0];
        Graphics g = this.gfx;
        g.setClip(v[0], v[1], v[2], v[3]);
        this.translateX = v[4];
        this.translateY = v[5];
        g.setColor(v[6]);
        g.setStrokeStyle(v[7]);
        g.setFont((Font) state[1]);
    }

    public final void saveClip() {
        Graphics g = this.gfx;
        this.clips.addElement(new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }

    /** A restoreClip with nothing saved leaves the clip as it is. */
    public final void restoreClip() {
        int n = this.clips.size();
        if (n == 0) {
            return;
        }
        int[] c = (int[]) this.clips.elementAt(n - 1);
        this.clips.removeElementAt(n - 1);
        this.gfx.setClip(c[0], c[1], c[2], c[3]);
    }

    public final void pushTranslate() {
        this.origins.addElement(new int[] {this.translateX, this.translateY});
    }

    public final void popTranslate() {
        int n = this.origins.size();
        if (n == 0) {
            return;
        }
        int[] o = (int[]) this.origins.elementAt(n - 1);
        this.origins.removeElementAt(n - 1);
        this.translateX = o[0];
        this.translateY = o[1];
    }

    /** Moves the origin by dx, dy (nested layout nodes add up their positions). */
    public final void translate(int dx, int dy) {
        this.translateX += dx;
        this.translateY += dy;
    }

    /** Puts the origin at x, y in screen coordinates. */
    public final void setOrigin(int x, int y) {
        this.translateX = x;
        this.translateY = y;
    }

    /** Puts the origin back where a new wrapper has it, at the screen's top left. */
    public final void resetOrigin() {
        this.translateX = 0;
        this.translateY = 0;
    }

    // --- clip ---

    /** Narrows the clip to the rectangle, in origin coordinates. */
    public final void clipRect(int x, int y, int w, int h) {
        this.gfx.clipRect(x + this.translateX, y + this.translateY, w, h);
    }

    /** Widens the clip back to the one the Graphics had when wrapped. */
    public final void resetClip() {
        this.gfx.setClip(this.fullClip[0], this.fullClip[1], this.fullClip[2], this.fullClip[3]);
    }

    public final int clipX() {
        return this.gfx.getClipX() - this.translateX;
    }

    public final int clipY() {
        return this.gfx.getClipY() - this.translateY;
    }

    public final int clipWidth() {
        return this.gfx.getClipWidth();
    }

    public final int clipHeight() {
        return this.gfx.getClipHeight();
    }

    // --- colour, font and line style ---

    public final void setColor(int color) {
        this.gfx.setColor(color);
    }

    /** Sets the font by the application's font id. */
    public final void setFont(int fontId) {
        this.gfx.setFont(StringUtil.fontFor(fontId));
    }

    /** Sets the plain font of a page size level: 0 small, 1 medium, 2 large. */
    public final void setFontSize(int level) {
        int size = level == 0 ? Font.SIZE_SMALL : level == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
        this.gfx.setFont(StringUtil.fontFor(StringUtil.fontId(Font.STYLE_PLAIN, size)));
    }

    public final void setFont(Font font) {
        this.gfx.setFont(font);
    }

    public final Font currentFont() {
        return this.gfx.getFont();
    }

    /**
     * Sets the line style of the lines drawn next: a style equal to Graphics.DOTTED draws dotted
     * lines, every other style solid ones.
     */
    public final void setStyle(int style) {
        this.gfx.setStrokeStyle(style == Graphics.DOTTED ? Graphics.DOTTED : Graphics.SOLID);
    }

    // --- shapes ---

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.gfx.drawLine(x1 + this.translateX, y1 + this.translateY, x2 + this.translateX, y2 + this.translateY);
    }

    public final void fillRect(int x, int y, int w, int h) {
        this.gfx.fillRect(x + this.translateX, y + this.translateY, w, h);
    }

    /** With round set and a positive arc the corners are rounded by arc pixels. */
    public final void fillRect(int x, int y, int w, int h, int arc, boolean round) {
        if (round && arc > 0) {
            this.gfx.fillRoundRect(x + this.translateX, y + this.translateY, w, h, arc, arc);
        } else {
            this.gfx.fillRect(x + this.translateX, y + this.translateY, w, h);
        }
    }

    /** As Graphics.drawRect: the outline covers w + 1 by h + 1 pixels. */
    public final void drawRect(int x, int y, int w, int h) {
        this.gfx.drawRect(x + this.translateX, y + this.translateY, w, h);
    }

    /** Outlines exactly the w by h box, the one fillRect(x, y, w, h) would fill. */
    public final void outlineRect(int x, int y, int w, int h) {
        this.gfx.drawRect(x + this.translateX, y + this.translateY, w - 1, h - 1);
    }

    public final void fillCircle(int x, int y, int w, int h) {
        this.gfx.fillArc(x + this.translateX, y + this.translateY, w, h, 0, 360);
    }

    /**
     * Fills the box with a top-to-bottom gradient through colors[offset] .. colors[offset + count
     * - 1], evenly spaced; one colour fills it plain. relative = false takes x, y as screen
     * coordinates.
     */
    public final void fillGradient(int[] colors, int x, int y, int w, int h, boolean relative, int offset, int count) {
        if (w <= 0 || h <= 0 || count <= 0) {
            return;
        }
        if (relative) {
            x += this.translateX;
            y += this.translateY;
        }
        Graphics g = this.gfx;
        int color = g.getColor();
        if (count == 1 || h == 1) {
            g.setColor(colors[offset]);
            g.fillRect(x, y, w, h);
        } else {
            int steps = count - 1;
            for (int row = 0; row < h; row++) {
                // Position along the gradient in 1/256 steps of one colour stop.
                int pos = row * steps * 256 / (h - 1);
                int stop = Math.min(pos >> 8, steps - 1);
                int t = pos - (stop << 8);
                int from = colors[offset + stop];
                int to = colors[offset + stop + 1];
                int r = ((from >> 16) & 0xff) + ((((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * t >> 8);
                int gr = ((from >> 8) & 0xff) + ((((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * t >> 8);
                int b = (from & 0xff) + (((to & 0xff) - (from & 0xff)) * t >> 8);
                g.setColor((r << 16) | (gr << 8) | b);
                g.drawLine(x, y + row, x + w - 1, y + row);
            }
        }
        g.setColor(color);
    }

    /**
     * The frame around a button whose face fills (x + 1, y + 2, w - 2, h - 4): registers 295 for
     * the outline with open corners, 296 for the highlight row under the top, 297 for the shade
     * row over the bottom.
     */
    public final void drawFrame(int x, int y, int w, int h, int[] colors) {
        Graphics g = this.gfx;
        int color = g.getColor();
        int left = x + this.translateX;
        int top = y + this.translateY;
        int right = left + w - 1;
        int bottom = top + h - 1;
        g.setColor(colors[295]);
        g.drawLine(left + 1, top, right - 1, top);
        g.drawLine(left + 1, bottom, right - 1, bottom);
        g.drawLine(left, top + 1, left, bottom - 1);
        g.drawLine(right, top + 1, right, bottom - 1);
        g.setColor(colors[296]);
        g.drawLine(left + 1, top + 1, right - 1, top + 1);
        g.setColor(colors[297]);
        g.drawLine(left + 1, bottom - 1, right - 1, bottom - 1);
        g.setColor(color);
    }

    // --- images ---

    public final void drawImage(Image image, int x, int y, int anchor) {
        this.gfx.drawImage(image, x + this.translateX, y + this.translateY, anchor);
    }

    /**
     * Draws the image in the box, centred vertically and placed across by the anchor's
     * Graphics.LEFT, HCENTER or RIGHT bit.
     */
    public final void drawImage(Image image, int x, int y, int w, int h, int anchor) {
        int left = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            left = x + (w - image.getWidth() >> 1);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left = x + w - image.getWidth();
        }
        this.gfx.drawImage(image, left + this.translateX, y + (h - image.getHeight() >> 1) + this.translateY,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies the w by h area at sx, sy to dx, dy in the image drawn on (source). Without a spare
     * image the Graphics copies in place; with one, the area goes through it.
     */
    public final void copyArea(int sx, int sy, int w, int h, int dx, int dy, Image source, Image spare) {
        sx += this.translateX;
        sy += this.translateY;
        dx += this.translateX;
        dy += this.translateY;
        if (spare == null) {
            this.gfx.copyArea(sx, sy, w, h, dx, dy, Graphics.TOP | Graphics.LEFT);
            return;
        }
        Graphics tmp = spare.getGraphics();
        tmp.setClip(0, 0, w, h);
        tmp.drawImage(source, -sx, -sy, Graphics.TOP | Graphics.LEFT);
        this.gfx.drawRegion(spare, 0, 0, w, h, Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    // --- text ---

    /** Text with its top left at x, y. */
    public final void drawString(String text, int x, int y) {
        this.gfx.drawString(text, x + this.translateX, y + this.translateY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawChar(char c, int x, int y) {
        this.gfx.drawChar(c, x + this.translateX, y + this.translateY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawCharRun(char[] chars, int offset, int length, int x, int y) {
        if (length > 0) {
            this.gfx.drawChars(chars, offset, length, x + this.translateX, y + this.translateY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The text wrapped to the box width, one font height per line, lines past the box's bottom left out. */
    public final void drawWrapped(char[] chars, int x, int y, int w, int h) {
        Font font = this.gfx.getFont();
        char[][] lines = StringUtil.wrapText(new String(chars), w, font, -1);
        int lineHeight = font.getHeight();
        for (int i = 0; i < lines.length && (i + 1) * lineHeight <= h; i++) {
            drawCharRun(lines[i], 0, lines[i].length, x, y + i * lineHeight);
        }
    }

    /**
     * Text in the box (origin coordinates), placed by hAlign and vAlign: 1 left or top, 2 centre,
     * 3 right or bottom.
     */
    public final void drawText(String text, int x, int y, int w, int h, int hAlign, int vAlign) {
        drawBoxed(text, x + this.translateX, y + this.translateY, w, h, hAlign, vAlign);
    }

    /** As above; relative = false takes x, y as screen coordinates. */
    public final void drawText(String text, int x, int y, int w, int h, int hAlign, int vAlign, boolean relative) {
        if (relative) {
            x += this.translateX;
            y += this.translateY;
        }
        drawBoxed(text, x, y, w, h, hAlign, vAlign);
    }

    /** As above, drawn shift pixels lower. */
    public final void drawAlignedText(String text, int x, int y, int w, int h, int hAlign, int vAlign, boolean relative,
            int shift) {
        drawText(text, x, y + shift, w, h, hAlign, vAlign, relative);
    }

    /**
     * One line centred in the box's height. Text wider than the box is cut and ended with tail
     * ("..." or the kept end of a file name), then drawn shift pixels lower.
     */
    public final void drawText(String text, int x, int y, int w, int h, int hAlign, String tail, boolean relative,
            int shift) {
        if (text == null) {
            return;
        }
        Font font = this.gfx.getFont();
        if (font.stringWidth(text) > w && tail != null) {
            int room = w - font.stringWidth(tail);
            int n = text.length();
            while (n > 0 && font.substringWidth(text, 0, n) > room) {
                n--;
            }
            text = text.substring(0, n) + tail;
        }
        drawText(text, x, y + shift, w, h, hAlign, 2, relative);
    }

    private void drawBoxed(String text, int x, int y, int w, int h, int hAlign, int vAlign) {
        if (text == null) {
            return;
        }
        Font font = this.gfx.getFont();
        if (hAlign == 2) {
            x += w - font.stringWidth(text) >> 1;
        } else if (hAlign == 3) {
            x += w - font.stringWidth(text);
        }
        if (vAlign == 2) {
            y += h - font.getHeight() >> 1;
        } else if (vAlign == 3) {
            y += h - font.getHeight();
        }
        this.gfx.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
