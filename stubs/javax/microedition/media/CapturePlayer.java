// Stand-in of a phone camera for the emulator runs (no camera exists here): a Player for "capture://…" whose
// VideoControl shows a viewfinder item and takes a snapshot, a generated picture of the requested size
// ("encoding=jpeg&width=…&height=…", default 320x240) with a colour band and the time it was taken.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.VideoControl;

/**
 * Moves the state through realize, prefetch and start but keeps no media clock and sends no
 * listener events, unlike a JSR-135 player, and draws each snapshot at the requested width and
 * height.
 */
public final class CapturePlayer implements Player, VideoControl {
	/** The last snapshot taken, for a tester to compare with what was sent. */
	public static byte[] lastSnapshot;

	private final String locator;
	private int state = UNREALIZED;

	CapturePlayer(String locator) {
		this.locator = locator;
	}

	public void realize() {
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() {
		prefetch();
		// Unlike JSR-135, whose start throws IllegalStateException on a closed player, this moves
		// even a closed player to STARTED.
		state = STARTED;
	}

	public void stop() {
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		if (state != CLOSED) {
			state = REALIZED;
		}
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return 0;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/x-raw";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
	}

	public Object initDisplayMode(int mode, Object arg) {
		return new StringItem(null, "[" + locator + "]");
	}

	public void setDisplaySize(int width, int height) {
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		if (state == CLOSED || state == UNREALIZED) {
			throw new MediaException("camera not started");
		}
		int width = param(imageType, "width", 320), height = param(imageType, "height", 240);
		String format = imageType != null && imageType.indexOf("encoding=png") >= 0 ? "png" : "jpeg";
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int y = 0; y < height; y++) {
			g.setColor(Color.getHSBColor((float) y / height, 0.6f, 0.9f));
			g.drawLine(0, y, width, y);
		}
		g.setColor(Color.BLACK);
		g.drawString("snapshot " + new java.util.Date(), 4, height / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, format, out);
		} catch (java.io.IOException ex) {
			throw new MediaException(ex.getMessage());
		}
		return lastSnapshot = out.toByteArray();
	}

	private static int param(String type, String name, int otherwise) {
		int at = type == null ? -1 : type.indexOf(name + "=");
		if (at < 0) {
			return otherwise;
		}
		int end = type.indexOf('&', at);
		return Integer.parseInt(type.substring(at + name.length() + 1, end < 0 ? type.length() : end));
	}
}
