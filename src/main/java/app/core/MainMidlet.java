/*
 * The app's MIDlet: startApp creates the shared AppService the first time and afterwards calls its
 * launchOnThread, while launch does the real work. The first launch runs a fixed order of setup
 * steps: the static resource check, device and string setup, font measuring, BrowserScreen
 * creation, settings load, colour scheme, StatusScreen display, then mainScreen setup and init.
 * Later launches either restore the screen that was current before pauseApp or show mainScreen.
 * The static instance, mainScreen and service fields give other classes access to the running
 * midlet.
 */
package app.core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BrowserScreen;
import unnamed.Lifecycle;
import unnamed.StatusScreen;
import unnamed.z;

public class MainMidlet extends MIDlet implements Lifecycle {
	public Display display = Display.getDisplay(this);
	private boolean paused = false;
        private boolean firstStart = true;

        public boolean statusScreenEnded = false;
        public boolean refererSet = false;
	public static BrowserScreen mainScreen = null;
        public StatusScreen statusScreen = null;
        /**
         * Set by the constructor, so it refers to the midlet the platform created.
         */
        public static MainMidlet instance = null;
        private static boolean validated = false;
        // checks the bundled /uc.bin resource before the application may start
        static {
            java.io.InputStream input = (z.classCache == null ? (z.classCache = z.classFor("unnamed.z")) : z.classCache).getResourceAsStream("/uc.bin");
            validated = z.checkStream(input);
        }
        public static unnamed.AppService service;

	public MainMidlet(){
            instance = this;
            
        }
	public void launch(){
            // firstStart is cleared before the try, so a launch that fails part way is never
            // repeated.
            if (firstStart){
                firstStart = false;
                try{
                    // mainScreen is still null on this path, so the finally block below does
                    // nothing.
                    if (!validated){
                        notifyDestroyed();
                        return;
                    }
                    unnamed.Device.init();
                    unnamed.StringUtil.reset();
		boolean settingsMissing;
                    unnamed.Bootstrap.measureFonts();

                    mainScreen = new BrowserScreen(this);

                    // A failed settings load makes settingsMissing true, and that value is later
                    // passed to mainScreen.init.
                    unnamed.StringUtil.setSettingsMissing(settingsMissing = !unnamed.RecordStorage.loadSettings());

                    // A negative result ends the app. The finally block still runs, and because
                    // mainScreen now exists it may bump its current window's count.
                    if (mainScreen.setColorScheme(unnamed.RecordStorage.activeThemeIndex,1)<0){
                        notifyDestroyed();
                        return;
                    }

                    statusScreen = new StatusScreen(this);
                    // The chained assignment gives hasUser and refererSet the same value: true
                    // only when BrowserScreen.referer has text.
                    statusScreen.hasUser = refererSet = unnamed.StringUtil.hasText(BrowserScreen.referer);
                    // statusScreen is shown while mainScreen is being set up. If setup throws,
                    // mainScreen is shown instead.
                    display.setCurrent(statusScreen);

                    statusScreen.setState(1);

                    mainScreen.setup();
                    mainScreen.init(refererSet,settingsMissing);
                }catch (Throwable e){
                    display.setCurrent(mainScreen);
                }finally{
                    // On every first launch, whatever the outcome, the active entry of the current
                    // window gets one more pending count and the screen is redrawn. Failures here
                    // are swallowed.
                    unnamed.Window window = null;
                    if(mainScreen!=null && (window = mainScreen.currentItem())!=null){
                        try{
                            window.activeEntry().pendingCount++;
                            mainScreen.updateScreen();
                        }catch(Exception e){}
                    }
                }
            }else
            if (paused){
                // resuming after pauseApp()
                if(statusScreenEnded){
                    if (statusScreen!=null && statusScreen.mode ==1){
                            display.setCurrent(statusScreen);
                    }else{
                        // Any current screen other than the status screen is set again. If there
                        // is none, or it is the status screen, mainScreen is used.
                        if (display.getCurrent() != null && !(display.getCurrent() instanceof StatusScreen)){
                            display.setCurrent(display.getCurrent());
                        }else{
                            display.setCurrent(mainScreen);
                        }
                    }
                }else{
                    if (statusScreen!=null){
                        display.setCurrent(statusScreen);
                    }
                }
                // Cleared only after a screen is chosen, so the next call without a pause takes
                // the final branch.
                paused = false;
            }else
                display.setCurrent(mainScreen);
        }
	public void pauseApp(){paused = true;}
	/**
	 * Skipped when launch never got as far as building mainScreen.
	 */
	public void destroyApp(boolean unconditional){ if (mainScreen != null) mainScreen.saveIfRunning(); }
	public void startApp(){
            if (service == null)
                service = new unnamed.AppService(this);            
            else
                // a resume: launch() runs its resume branch
                service.launchOnThread();
        }
	public void onCleanup() {
        }
}
