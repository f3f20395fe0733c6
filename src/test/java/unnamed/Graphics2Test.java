/*
 * Each test gets a fresh 20x20 image and a Graphics2 wrapping that image's Graphics, so no clip,
 * origin or colour carries over between tests. Results are read back either as pixels through
 * pixel() or as the "x,y,w,h" string that clip() builds from the clip getters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The clip, origin and state stacks the painting code relies on, drawn into a 20x20 image. */
public class Graphics2Test {
    private Image image;
    private Graphics2 g;

    @BeforeClass
    public static void startDevice() {
        Emulator.device();
    }

    @Before
    public void newImage() {
        image = Image.createImage(20, 20);
        g = new Graphics2(image.getGraphics());
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so assertions compare plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    private String clip() {
        return g.clipX() + "," + g.clipY() + "," + g.clipWidth() + "," + g.clipHeight();
    }

    @Test
    public void clipsNestAndComeBackInOrder() {
        g.saveClip();
        g.clipRect(2, 2, 10, 10);
        g.saveClip();
        g.clipRect(5, 0, 20, 4);
        // The clip is intersected: (2,2,10,10) with (5,0,20,4) gives x 5 to 12 and y 2 to 4, so
        // width 7 and height 2.
        assertEquals("5,2,7,2", clip());
        g.restoreClip();
        assertEquals("2,2,10,10", clip());
        g.restoreClip();
        assertEquals("0,0,20,20", clip());
        // One restore too many leaves the clip alone.
        g.restoreClip();
        assertEquals("0,0,20,20", clip());
    }

    @Test
    public void translateAddsUpSetOriginReplaces() {
        g.translate(3, 4);
        g.translate(2, 1);
        g.setColor(0xff0000);
        g.fillRect(0, 0, 1, 1);
        // Translations add up: (3,4) plus (2,1) puts the origin at (5,5).
        assertEquals(0xff0000, pixel(5, 5));
        g.pushTranslate();
        g.setOrigin(10, 10);
        g.fillRect(0, 0, 1, 1);
        // setOrigin replaces the translation instead of adding to it, so (0,0) lands at (10,10),
        // not (15,15).
        assertEquals(0xff0000, pixel(10, 10));
        g.popTranslate();
        assertEquals(5, g.translateX);
        assertEquals(5, g.translateY);
        // The clip is read back in origin coordinates.
        g.clipRect(0, 0, 4, 4);
        assertEquals("0,0,4,4", clip());
    }

    @Test
    public void nonRelativeDrawingIgnoresTheOrigin() {
        g.setOrigin(7, 7);
        g.fillGradient(new int[] {0x00ff00}, 1, 1, 1, 1, false, 0, 1);
        g.fillGradient(new int[] {0x0000ff}, 1, 1, 1, 1, true, 0, 1);
        // With false the gradient ignores the origin (7,7) and fills (1,1); with true it is offset
        // to (8,8).
        assertEquals(0x00ff00, pixel(1, 1));
        assertEquals(0x0000ff, pixel(8, 8));
    }

    @Test
    public void restoreTakesBackClipOriginAndColourTogether() {
        g.setColor(0x123456);
        g.save();
        g.setOrigin(4, 4);
        g.clipRect(0, 0, 2, 2);
        g.setColor(0xffffff);
        g.save();
        g.setOrigin(0, 0);
        g.restore();
        // Only the inner save is undone, so the clip set after the outer save still holds.
        assertEquals("0,0,2,2", clip());
        g.restore();
        assertEquals(0, g.translateX);
        assertEquals("0,0,20,20", clip());
        assertEquals(0x123456, g.gfx.getColor());
    }

    @Test
    public void gradientRunsFromFirstToLastColour() {
        g.fillGradient(new int[] {0, 0xff0000, 0x0000ff}, 0, 0, 20, 11, true, 1, 2);
        assertEquals(0xff0000, pixel(3, 0));
        assertEquals(0x0000ff, pixel(3, 10));
        // Row 0 is red and row 10 is blue, so the 0 at index 0 is not drawn. Row 5 is halfway, and
        // half of 0xff rounds down to 0x7f in both red and blue.
        assertEquals(0x7f007f, pixel(3, 5));
    }
}
