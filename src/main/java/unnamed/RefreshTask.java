package unnamed;

import java.util.TimerTask;

import com.quavovia.Roshan.MainCanvas;

/**
 * Drives HtmlView's page spinner: HtmlView schedules it once with no delay, and run() then asks
 * for a spinner-only repaint (flag 128) every 200 ms until the task is cancelled.
 */
public final class RefreshTask extends TimerTask {
	private MainCanvas owner;
	private volatile boolean stopped = false;

	public RefreshTask(MainCanvas owner) {
		this.owner = owner;
	}

	public final void run() {
		while (!stopped) {
			owner.scheduleRedraw(128);
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * TimerTask.cancel does not stop a run() that is already looping, so the flag ends it.
	 */
	public final boolean cancel() {
		stopped = true;
		return super.cancel();
	}
}
