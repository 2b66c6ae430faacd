// Part of the stand-in for the messaging gateway, for running and testing the client: packet helpers.
package gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.DataPacket;
import unnamed.TypedValue;

/**
 * Builds and reads the client's DataPackets. No type goes on the wire, so every value is written
 * with exactly the size the client reads (byte 1, short 2, int 4, long 8 bytes) and read back from
 * its raw bytes by length. Longs are written as raw bytes because TypedValue's long constructor
 * does not keep its key.
 */
final class Pk {
	static final int MAX_DATA = 4 << 20;

	final DataPacket p;

	Pk(int id) {
		p = new DataPacket((short) id);
	}

	Pk b(int key, int v) {
		p.putEntry(new TypedValue((short) key, (byte) v));
		return this;
	}

	Pk sh(int key, int v) {
		p.putEntry(new TypedValue((short) key, (short) v));
		return this;
	}

	Pk i(int key, int v) {
		p.putEntry(new TypedValue((short) key, v));
		return this;
	}

	Pk l(int key, long v) {
		byte[] b = new byte[8];
		for (int n = 0; n < 8; n++) {
			b[n] = (byte) (v >>> (56 - 8 * n));
		}
		return raw(key, b);
	}

	/** Null strings are left out: the client tells "absent" from "empty". */
	Pk s(int key, String v) {
		if (v != null) {
			p.putEntry(new TypedValue((short) key, v));
		}
		return this;
	}

	Pk raw(int key, byte[] v) {
		if (v != null) {
			p.putEntry(new TypedValue((short) key, v));
		}
		return this;
	}

	static byte[] raw(DataPacket q, int key) {
		TypedValue v = q.getEntry((short) key);
		return v == null ? null : v.toBytes();
	}

	/** A number of whatever size the sender used (1, 2, 4 or 8 bytes), or def when absent. */
	static long num(DataPacket q, int key, long def) {
		byte[] b = raw(q, key);
		if (b == null || b.length == 0) {
			return def;
		}
		int n = b.length >= 8 ? 8 : b.length >= 4 ? 4 : b.length >= 2 ? 2 : 1;
		long v = b[0]; // sign-extended
		for (int k = 1; k < n; k++) {
			v = (v << 8) | (b[k] & 0xff);
		}
		return v;
	}

	static int num(DataPacket q, int key, int def) {
		return (int) num(q, key, (long) def);
	}

	static String str(DataPacket q, int key) {
		byte[] b = raw(q, key);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	/** Trimmed string, or "" when absent. */
	static String text(DataPacket q, int key) {
		String s = str(q, key);
		return s == null ? "" : s.trim();
	}

	/**
	 * Reads one packet, or returns null at a clean end of stream. The header is checked before the
	 * body is read, so a bad length cannot make it allocate or wait for gigabytes.
	 */
	static DataPacket read(InputStream in) throws IOException {
		int marker = in.read();
		if (marker < 0) {
			return null;
		}
		if (marker != 2) {
			throw new IOException("bad packet marker " + marker);
		}
		byte[] frame = new byte[9];
		DataInputStream d = new DataInputStream(in);
		d.readFully(frame, 1, 8);
		int len = ((frame[5] & 0xff) << 24) | ((frame[6] & 0xff) << 16) | ((frame[7] & 0xff) << 8) | (frame[8] & 0xff);
		if (len < 0 || len > MAX_DATA) {
			throw new IOException("bad packet length " + len);
		}
		byte[] all = new byte[9 + len];
		System.arraycopy(frame, 0, all, 0, 9);
		all[0] = 2;
		d.readFully(all, 9, len);
		DataPacket p = new DataPacket();
		try {
			p.readFrom(new ByteArrayInputStream(all));
		} catch (Exception e) {
			throw new IOException("malformed packet: " + e);
		}
		return p;
	}

	static List<DataPacket> readAll(byte[] body) throws IOException {
		List<DataPacket> list = new ArrayList<DataPacket>();
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		DataPacket p;
		while ((p = read(in)) != null) {
			list.add(p);
		}
		return list;
	}

	static byte[] bytes(List<DataPacket> packets) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (DataPacket p : packets) {
			out.write(bytes(p));
		}
		return out.toByteArray();
	}

	static byte[] bytes(DataPacket p) {
		try {
			return p.toBytes();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** "500/12{1,2,3,4,6,8}" for the log. */
	static String describe(DataPacket q) {
		StringBuilder sb = new StringBuilder().append(q.packetId).append('/').append(q.getFlags()).append('{');
		boolean first = true;
		for (int k = 0; k <= 40; k++) {
			if (q.getEntry((short) k) != null) {
				sb.append(first ? "" : ",").append(k);
				first = false;
			}
		}
		return sb.append('}').toString();
	}
}
