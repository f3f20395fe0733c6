package unnamed;

/**
 * The worker thread for a numbered background job, run once for its target: 3 refreshes and 4
 * renames in a DownloadScreen, 9 blinks the backlight, 13 is the main screen's long-press loop,
 * 19 the text editor's edge scrolling, and 20 lists a directory for a FileBrowser (target
 * {browser, page, path}).
 */
public final class Task extends Thread {

    private final int code;
    private final Object target;

    public Task(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    public void run() {
        switch (this.code) {
            case 3:
                ((DownloadScreen) this.target).refresh();
                break;
            case 4:
                ((DownloadScreen) this.target).applyRename();
                break;
            case 9:
                BrowserScreen.blinkLights();
                break;
            case 13:
                BrowserScreen.runInputLoop();
                break;
            case 19:
                // Started with no target: the editor is the single shared instance.
                TextEditor.getInstance().runScrollLoop();
                break;
            case 20:
                Object[] args = (Object[]) this.target;
                ((FileBrowser) args[0]).loadDirectory((Page) args[1], (String) args[2]);
                break;
            default:
                break;
        }
    }
}
