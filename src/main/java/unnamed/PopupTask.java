package unnamed;

import java.util.TimerTask;

/** The popup's timer task: 1, scheduled while the text popup is shown, starts its fade-out. */
public final class PopupTask extends TimerTask {

    private final int code;
    private final BrowserScreen screen;

    public PopupTask(int code, BrowserScreen screen) {
        this.code = code;
        this.screen = screen;
    }

    public void run() {
        if (this.code == 1) {
            this.screen.dismissPopup();
        }
    }
}
