package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The main screen's image thread. BrowserScreen.loadItemImage queues decode jobs (page, node,
 * cache key, {record index, image index}, target size) and wakeImageThread notifies lock; the thread
 * then decodes every queued image into the image cache and has the page repainted.
 */
public final class Dispatcher extends Thread {

    public final Object lock = new Object();
    public final Vector queue = new Vector();

    private final BrowserScreen screen;

    public Dispatcher(BrowserScreen screen) {
        this.screen = screen;
    }

    public void run() {
        for (;;) {
            synchronized (this.lock) {
                if (this.queue.isEmpty()) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            Object[] job = (Object[]) this.queue.elementAt(0);
            this.queue.removeElementAt(0);
            // Each paint that misses the cache queues the image again, so a key may already be done.
            if (BrowserScreen.getCachedImage(job[2]) != null) {
                continue;
            }
            Page page = (Page) job[0];
            Image image = BrowserScreen.loadScaledImage(page, ((int[]) job[3])[1], (int[]) job[4]);
            BrowserScreen.putCached(job[2], image);
            // A new version makes the buffered page paint repaint instead of reusing its buffer.
            page.version++;
            this.screen.repaint();
        }
    }
}
