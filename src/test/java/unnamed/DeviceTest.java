package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Device's feature table as the real MIDlet's start probes it on the emulator, its switches, and
 * the bundled theme /0.uct that RecordStorage loads and falls back to.
 */
public class DeviceTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.startProbed();
    }

    @Test
    public void probesTheEmulatedDevice() {
        assertTrue(Device.isReady());
        // --impl FileSystem sets the JSR-75 version property, so JSR-75 wins over the Motorola stand-in.
        assertEquals(0, Device.mode);
        assertTrue(Device.hasFileApi());
        // the Nokia DeviceControl stand-in is on the classpath
        assertTrue(Device.supportsLights());
        // the default device: a 176x220 portrait screen with pointer events
        assertFalse(Device.isWideScreen());
        assertTrue(Device.usesCommands());
        assertTrue(Device.getInstance().maxTextSize > 0);
    }

    @Test
    public void switchesFeaturesOffAndOnAndKeepsFeature18WithTheSettings() {
        final Device device = Device.getInstance();
        device.disableFeature(3);
        assertFalse(Device.supportsTransparency());
        device.disableFeature(18);
        assertFalse(Device.isTouchSeen());
        device.enableFeature(18);
        assertTrue(Device.isTouchSeen());
        // saved with the settings, read back over a switch made since
        assertTrue(RecordStorage.save());
        device.disableFeature(18);
        assertTrue(RecordStorage.loadSettings());
        assertTrue(Device.isTouchSeen());
    }

    @Test
    public void bundledThemeLoadsWithTextReadableOnItsBackground() {
        assertEquals(0, RecordStorage.resolveTheme(0));
        // {text, background}: bar, page, message, menu, selected menu row, header, download row, button
        final int[][] pairs = {{4, 3}, {141, 149}, {150, 149}, {33, 26}, {32, 29}, {412, 411}, {219, 217}, {242, 236}};
        for (int i = 0; i < pairs.length; i++) {
            final int difference = Math.abs(brightness(RecordStorage.registers[pairs[i][0]])
                    - brightness(RecordStorage.registers[pairs[i][1]]));
            assertTrue("registers " + pairs[i][0] + " on " + pairs[i][1], difference >= 125);
        }
    }

    @Test
    public void brokenStoredThemeFallsBackToTheBundledOne() throws Exception {
        assertEquals(0, RecordStorage.resolveTheme(0));
        final int[] bundled = (int[]) RecordStorage.registers.clone();
        // slot 2 lives in store t0: a valid header, then the registers end early
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(64700);
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF("Broken");
        out.writeUTF("");
        out.writeUTF("");
        out.writeShort(0);
        out.writeShort(413);
        out.writeInt(0x123456);
        final RecordStore store = RecordStore.openRecordStore(RecordStorage.storeNames[6], true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        java.util.Arrays.fill(RecordStorage.registers, 0);
        assertEquals(0, RecordStorage.resolveTheme(2));
        assertArrayEquals(bundled, RecordStorage.registers);
    }

    // Perceived brightness, 0..255 (the W3C colour-visibility formula).
    private static int brightness(final int rgb) {
        return (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
    }
}
