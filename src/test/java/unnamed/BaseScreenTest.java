/*
 * Tests drive a Recorder, a BaseScreen subclass that only logs its handler calls, through the
 * Canvas entry points and compare the log text with the expected handler sequence. The emulator
 * device is started once for the class, and each test gets a fresh Recorder so logs never carry
 * over. Static key classification and redraw mask accumulation are checked too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Canvas events reach the screen's handlers, keys in the codes Window and the menus switch on. */
public class BaseScreenTest {
    /** Records each handler call as "name:args". */
    static final class Recorder extends BaseScreen {
        /**
         * Each entry is followed by a space, so every expected string ends with a trailing space.
         */
        final StringBuffer calls = new StringBuffer();

        private void log(String s) {
            calls.append(s).append(' ');
        }

        public void paint(Graphics2 g) {
        }

        public void handleKeyPressed(int key) {
            log("pressed:" + key);
        }

        public void onPointerPressed(int x, int y) {
            log("down:" + x + "," + y);
        }

        public void onPointerReleased(int x, int y) {
            log("up:" + x + "," + y);
        }

        public void onPointerDragged(int x, int y) {
            log("drag:" + x + "," + y);
        }
    }

    private Recorder screen;

    @BeforeClass
    public static void startEmulator() {
        // A Canvas needs the emulator's device.
        Emulator.device();
    }

    @Before
    public void newScreen() {
        screen = new Recorder();
    }

    @Test
    public void arrowsAndFireArriveAsGameActionsOtherKeysAsReported() {
        // The emulator's arrows are -1..-4 and its select key -5.
        screen.keyPressed(-1);
        screen.keyPressed(-2);
        screen.keyPressed(-3);
        screen.keyPressed(-4);
        screen.keyPressed(-5);
        // Codes outside -1..-5 pass through unchanged, negative ones like -6 and -11 included.
        screen.keyPressed(50);
        screen.keyPressed(35);
        screen.keyPressed(-6);
        screen.keyPressed(-11);
        assertEquals("pressed:1 pressed:6 pressed:2 pressed:5 pressed:8 pressed:50 pressed:35 pressed:-6 pressed:-11 ",
                screen.calls.toString());
    }

    @Test
    public void pointerEventsReachTheirOwnHandlers() {
        screen.pointerPressed(3, 4);
        screen.pointerDragged(5, 6);
        screen.pointerReleased(7, 8);
        assertEquals("down:3,4 drag:5,6 up:7,8 ", screen.calls.toString());
    }

    @Test
    public void onlyDigitsStarAndPoundAreNumberKeys() {
        // 48–57, 42 and 35 are the character codes of '0'–'9', '*' and '#'; 47 and 58 sit just
        // outside the digit range.
        assertEquals(true, BaseScreen.isNumberKey(48) && BaseScreen.isNumberKey(57) && BaseScreen.isNumberKey(42)
                && BaseScreen.isNumberKey(35));
        assertEquals(false, BaseScreen.isNumberKey(47) || BaseScreen.isNumberKey(58) || BaseScreen.isNumberKey(8)
                || BaseScreen.isNumberKey(-6));
    }

    @Test
    public void maskRequestsAddUpUntilPaintTakesThem() {
        // 4 and 16 share no bits, so whether requests are OR-ed or summed they give 20.
        screen.applyMask(4);
        screen.applyMask(16);
        assertEquals(20, screen.redrawMask);
        screen.updateScreen();
        assertEquals(62, screen.redrawMask);
    }
}
