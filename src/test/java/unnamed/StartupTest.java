package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import app.core.MainMidlet;

/**
 * The real start: startApp, the service, launch, the status screen, then the main screen with its start page.
 */
public class StartupTest {
    @Test
    public void startsOnTheStartPageAndOpensTheMainMenu() throws Exception {
        final BrowserScreen app = Emulator.startMain("proxy: http://127.0.0.1:1");
        assertEquals(1, app.windows.size());
        // the start page shows its first tab, the navigation page
        assertSame(((Object[]) app.startTabs.elementAt(0))[2], app.currentItem().activeEntry());
        assertEquals("ext:lp:lp_navi", app.currentItem().activeEntry().url);

        // the left soft key opens the main menu
        Emulator.key(-6);
        Emulator.until("the main menu opens", () -> app.menuMain.openState == 1);

        // the status screen has ended (startMain waited for it): a pause and a resume bring the main screen back
        final MainMidlet midlet = MainMidlet.instance;
        midlet.pauseApp();
        midlet.startApp();
        assertSame(app, Emulator.waitFor(BrowserScreen.class, 20000));
    }
}
