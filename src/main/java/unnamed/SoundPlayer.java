package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
	private Player player;

	private String url;
	private HtmlView page;
	
	/**
	 * Cleared at the end of run(), so launch() can start playback again once the previous worker
	 * is done.
	 */
	private volatile Thread worker = null;

	public SoundPlayer(String url, HtmlView page) {
		this.url = url;
		this.page = page;
				
		if (url.endsWith(".mid")) {
		} else if (url.endsWith(".mp3")) {
		}
	}
	
	public final void launch() {
		if (worker == null) {
			worker = new Thread(this);
			worker.start();
		}
						
	}

	/**
	 * Creates the player on first use (or after it became unrealized)
	 * and starts playback.
	 */
	public final void run() {
		// Does work only on the thread started by launch(); a direct call just clears worker.
		if (Thread.currentThread() == worker) {
			try {
				// A realized player is reused; a new one is created after a 5 second wait with the
				// refresh indicator shown.
				if (player == null || player.getState() == Player.UNREALIZED) {										
					page.startRefresh(true);
					Thread.sleep(5000);		
					player = Manager.createPlayer(url);												
					page.stopRefresh();
				}								
				player.start();								
			} catch (Exception ex) {
				// The sound is not played, and the refresh indicator stops.
				page.stopRefresh();
			}
		}		
		//close thread
		worker = null;
	}
}
