// Part of the stand-in for the messaging gateway, for running and testing the client: the sounds its gallery offers.
package gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Short alert sounds synthesised as WAV files (8 kHz, 16 bit, mono): notes that fade out. */
final class Sounds {
	static final int RATE = 8000;
	/** Name, title on the gallery page, and the notes: frequency in Hz and length in ms, one pair after the other. */
	static final String[][] LIST = {{"chime", "Chime (new message)", "1319,250,1047,400"}, {"beep", "Beep (contact online)", "988,120,0,60,988,120"},
			{"ring", "Ring (call)", "440,400,0,200,440,400"}};

	/** The WAV file of a sound of LIST, or null. */
	static byte[] wav(String name) {
		for (String[] s : LIST) {
			if (s[0].equals(name)) {
				return wav(notes(s[2]));
			}
		}
		return null;
	}

	private static short[] notes(String spec) {
		String[] v = spec.split(",");
		int total = 0;
		for (int i = 1; i < v.length; i += 2) {
			total += Integer.parseInt(v[i]) * RATE / 1000;
		}
		short[] pcm = new short[total];
		int at = 0;
		for (int i = 0; i < v.length; i += 2) {
			double hz = Integer.parseInt(v[i]);
			int n = Integer.parseInt(v[i + 1]) * RATE / 1000;
			for (int k = 0; k < n; k++, at++) {
				// a short attack, then an exponential fade, so that notes do not click
				double envelope = Math.min(1.0, k / (RATE * 0.005)) * Math.exp(-3.0 * k / n);
				pcm[at] = (short) (hz == 0 ? 0 : 12000 * envelope * Math.sin(2 * Math.PI * hz * k / RATE));
			}
		}
		return pcm;
	}

	static byte[] wav(short[] pcm) {
		byte[] data = new byte[pcm.length * 2];
		for (int i = 0; i < pcm.length; i++) {
			data[2 * i] = (byte) pcm[i];
			data[2 * i + 1] = (byte) (pcm[i] >> 8);
		}
		AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, pcm.length), AudioFileFormat.Type.WAVE, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
