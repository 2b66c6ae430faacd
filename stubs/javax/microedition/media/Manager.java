// Stand-in for the phone's audio device and camera (the JSR-135 Manager), for running the client in MicroEmulator; not part of the MIDlet.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

/**
 * MicroEmulator's own Manager gives no player for a locator (its createPlayer(String) returns
 * null), so the sounds that pages link (SoundPlayer: Manager.createPlayer(url)) could not play.
 * This stand-in comes ahead of MicroEmulator's on the emulator's class path (stubs/ is compiled
 * into target/classes; the MIDlet's JAR leaves javax/** out). For an http, https or file locator
 * it fetches the sound, as a phone does, and hands it to the host's players: sampled audio (WAV,
 * AU, AIFF) to javax.sound.sampled, MIDI to MicroEmulator's MIDI player. The camera,
 * "capture://video" and "capture://image", is played by CapturePlayer where the run declares one
 * (supports.video.capture=true). Other locators (device://) get no player, as from MicroEmulator;
 * tones go to MicroEmulator's tone generator. Each sound started is logged on standard output ("[sound] ..."); a host without an
 * audio output plays it silently, for as long as it lasts.
 */
public final class Manager {
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone TONE = new PCTone();

	public static String[] getSupportedContentTypes(String protocol) {
		return protocol == null || protocol.equals("http") || protocol.equals("https") || protocol.equals("file")
				? new String[] {"audio/x-wav", "audio/basic", "audio/x-aiff", "audio/midi"} : new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return "capture".equals(contentType) ? new String[] {"capture"} : new String[] {"http", "https", "file", "capture"};
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("no locator");
		}
		if (locator.startsWith("capture://")) {
			if (!"true".equals(System.getProperty("supports.video.capture"))) {
				throw new MediaException("no camera: " + locator);
			}
			return new CapturePlayer(locator);
		}
		if (!locator.startsWith("http:") && !locator.startsWith("https:") && !locator.startsWith("file:")) {
			return null;
		}
		URLConnection c = new URL(locator).openConnection();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		InputStream in = c.getInputStream();
		try {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				data.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		String type = c.getContentType();
		if (type == null || !type.startsWith("audio/")) {
			type = typeOf(locator);
		} else if (type.indexOf(';') > 0) {
			type = type.substring(0, type.indexOf(';')).trim();
		}
		return createPlayer(new ByteArrayInputStream(data.toByteArray()), type, locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		return createPlayer(stream, type, "a stream");
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		TONE.play(note, duration, volume);
	}

	private static String typeOf(String locator) {
		String path = locator.indexOf('?') > 0 ? locator.substring(0, locator.indexOf('?')) : locator;
		path = path.toLowerCase();
		return path.endsWith(".wav") ? "audio/x-wav" : path.endsWith(".au") ? "audio/basic" : path.endsWith(".aif") || path.endsWith(".aiff") ? "audio/x-aiff"
				: path.endsWith(".mid") || path.endsWith(".midi") ? "audio/midi" : path.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
	}

	private static Player createPlayer(InputStream stream, String type, String source) throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException("no stream");
		}
		Player player;
		if (type != null && (type.equals("audio/midi") || type.equals("audio/x-midi") || type.equals("audio/sp-midi"))) {
			MidiAudioPlayer midi = new MidiAudioPlayer();
			if (!midi.open(stream, type)) {
				throw new MediaException("cannot read the MIDI data of " + source);
			}
			player = midi;
		} else {
			player = new SampledPlayer(stream, type, source);
		}
		MIDletBridge.addMediaPlayer(player);
		return player;
	}

	/** Sampled audio decoded by javax.sound.sampled and played on a Clip of the host, when it has an audio output. */
	private static final class SampledPlayer implements Player, LineListener {
		private final AudioInputStream audio;
		private final String type;
		private final String source;
		private final Vector listeners = new Vector();
		private int state = UNREALIZED;
		private Clip clip;
		private Thread silent; // plays for the sound's length when the host has no audio output
		private long startedAt;
		private long position; // microseconds played before the last start

		SampledPlayer(InputStream stream, String type, String source) throws IOException, MediaException {
			this.type = type;
			this.source = source;
			try {
				audio = AudioSystem.getAudioInputStream(stream.markSupported() ? stream : new java.io.BufferedInputStream(stream));
			} catch (javax.sound.sampled.UnsupportedAudioFileException e) {
				throw new MediaException("cannot decode " + type + " from " + source);
			}
		}

		public void realize() throws MediaException {
			check();
			if (state == UNREALIZED) {
				state = REALIZED;
			}
		}

		public void prefetch() throws MediaException {
			realize();
			if (state == REALIZED) {
				try {
					clip = AudioSystem.getClip();
					clip.addLineListener(this);
					clip.open(audio);
				} catch (Exception noOutput) { // LineUnavailableException, or IllegalArgumentException on a host without a mixer
					clip = null;
				}
				state = PREFETCHED;
			}
		}

		public synchronized void start() throws MediaException {
			prefetch();
			if (state == STARTED) {
				return;
			}
			if (position >= getDuration()) {
				position = 0;
			}
			AudioFormat f = audio.getFormat();
			System.out.println("[sound] " + source + ": " + type + ", " + (int) f.getSampleRate() + " Hz " + f.getSampleSizeInBits() + " bit "
					+ (f.getChannels() == 1 ? "mono" : f.getChannels() + " channels") + ", " + getDuration() / 1000 + " ms, "
					+ (clip != null ? "playing" : "no audio output on this host, played silently"));
			state = STARTED;
			startedAt = System.currentTimeMillis();
			if (clip != null) {
				clip.setMicrosecondPosition(position);
				clip.start();
			} else {
				final long left = (getDuration() - position) / 1000;
				silent = new Thread() {
					public void run() {
						try {
							Thread.sleep(left);
						} catch (InterruptedException stopped) {
							return;
						}
						ended();
					}
				};
				silent.start();
			}
			notify(PlayerListener.STARTED, Long.valueOf(position));
		}

		private synchronized void ended() {
			if (state == STARTED) {
				state = PREFETCHED;
				position = getDuration();
				notify(PlayerListener.END_OF_MEDIA, Long.valueOf(position));
			}
		}

		public synchronized void stop() throws MediaException {
			check();
			if (state == STARTED) {
				position = getMediaTime();
				state = PREFETCHED;
				if (clip != null) {
					clip.stop();
				} else {
					silent.interrupt();
				}
				notify(PlayerListener.STOPPED, Long.valueOf(position));
			}
		}

		public void update(LineEvent event) {
			if (event.getType() == LineEvent.Type.STOP && clip != null && clip.getMicrosecondPosition() >= clip.getMicrosecondLength()) {
				ended();
			}
		}

		public void deallocate() {
			try {
				stop();
			} catch (MediaException e) {
				return;
			}
			if (state == PREFETCHED) {
				if (clip != null) {
					clip.close();
					clip = null;
				}
				state = REALIZED;
			}
		}

		public void close() {
			if (state != CLOSED) {
				deallocate();
				state = CLOSED;
				MIDletBridge.removeMediaPlayer(this);
				notify(PlayerListener.CLOSED, null);
			}
		}

		public long setMediaTime(long now) throws MediaException {
			check();
			position = Math.max(0, Math.min(now, getDuration()));
			if (clip != null) {
				clip.setMicrosecondPosition(position);
			}
			return position;
		}

		public synchronized long getMediaTime() {
			return state == STARTED ? Math.min(getDuration(), position + (System.currentTimeMillis() - startedAt) * 1000) : position;
		}

		public int getState() {
			return state;
		}

		public long getDuration() {
			AudioFormat f = audio.getFormat();
			return audio.getFrameLength() < 0 ? TIME_UNKNOWN : (long) (audio.getFrameLength() * 1000000L / f.getFrameRate());
		}

		public String getContentType() {
			return type;
		}

		/** Plays once whatever the count: loops are not needed by the client. */
		public void setLoopCount(int count) {
			if (count == 0) {
				throw new IllegalArgumentException("loop count 0");
			}
		}

		public void addPlayerListener(PlayerListener listener) {
			if (listener != null) {
				listeners.addElement(listener);
			}
		}

		public void removePlayerListener(PlayerListener listener) {
			listeners.removeElement(listener);
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public Control getControl(String name) {
			return null;
		}

		private void check() {
			if (state == CLOSED) {
				throw new IllegalStateException("the player is closed");
			}
		}

		private void notify(String event, Object data) {
			for (int i = 0; i < listeners.size(); i++) {
				((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
			}
		}
	}
}
