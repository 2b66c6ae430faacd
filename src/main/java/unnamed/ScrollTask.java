package unnamed;

import java.util.TimerTask;

import com.quavovia.Roshan.MainCanvas;

/**
 * Marquee of the selected ListView row. It first asks for a full repaint, so the row is drawn two
 * lines tall. When enabled, it then asks for an overlay pass (flag 64) every 150 ms, each moving
 * the second line on; once the text has run through it waits a second and starts again.
 */
public final class ScrollTask extends TimerTask {
    private ListView list;
    private MainCanvas host;
    private boolean enabled;
    private volatile boolean stopped = false;

    public ScrollTask(ListView list, MainCanvas host, boolean enabled) {
        this.list = list;
        this.host = host;
        this.enabled = enabled;
    }

    public final void run() {
        host.scheduleRedraw(Integer.MAX_VALUE);
        try {
            while (enabled && !stopped && list.scrolling) {
                Thread.sleep(150);
                if (ListView.marqueeDone) {
                    Thread.sleep(1000);
                    ListView.marqueeOffset = 0;
                    ListView.marqueeDone = false;
                }
                if (!stopped && list.scrolling) {
                    host.scheduleRedraw(64);
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Also ends a run that is already going, which TimerTask.cancel alone does not.
     */
    public final boolean cancel() {
        stopped = true;
        return super.cancel();
    }
}
