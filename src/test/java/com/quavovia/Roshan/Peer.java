package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import unnamed.DataPacket;
import unnamed.TypedValue;

/**
 * A second user beside the MIDlet: a small client that speaks the DataPacket protocol to the
 * in-process stand-in gateway over its socket port, signs in as the MIDlet does and sends requests.
 */
final class Peer {
	private final Socket socket;
	private final OutputStream out;
	private final List<DataPacket> received = new ArrayList<DataPacket>();
	private short flags = 0;

	/** Signs in (200, 202) and fetches the contact list (400), as the client does. */
	Peer(String user, String password) throws Exception {
		socket = new Socket("127.0.0.1", Emulator.gatewayTcpPort);
		out = socket.getOutputStream();
		Thread reader = new Thread() {
			public void run() {
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (true) {
						DataPacket p = new DataPacket();
						p.readFrom(in);
						synchronized (received) {
							received.add(p);
							received.notifyAll();
						}
					}
				} catch (Exception e) {
					// closed
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		DataPacket challenge = request(200, 5, user);
		assertEquals(201, challenge.packetId);
		assertEquals(203, request(202, 1, (challenge.getStringValue((short) 1) + password.toLowerCase()).hashCode()).packetId);
		request(400);
	}

	/** Sends a request with these key/value pairs (Integer, Byte or String) and returns its last answer. */
	DataPacket request(int id, Object... keysAndValues) throws Exception {
		DataPacket p = new DataPacket((short) id);
		for (int k = 0; k < keysAndValues.length; k += 2) {
			short key = ((Integer) keysAndValues[k]).shortValue();
			Object v = keysAndValues[k + 1];
			p.putEntry(v instanceof Byte ? new TypedValue(key, ((Byte) v).byteValue()) : v instanceof Integer ? new TypedValue(key, ((Integer) v).intValue()) : new TypedValue(key, (String) v));
		}
		p.setFlags(++flags);
		out.write(p.toBytes());
		out.flush();
		long end = System.currentTimeMillis() + Emulator.WAIT;
		synchronized (received) {
			while (true) {
				for (int n = received.size() - 1; n >= 0; n--) {
					// the answer ends its batch: for 400 that is 403, else the only packet
					if (received.get(n).getFlags() == flags && (id != 400 || received.get(n).packetId == 403)) {
						return received.get(n);
					}
				}
				if (System.currentTimeMillis() > end) {
					fail("no answer to " + id);
				}
				received.wait(100);
			}
		}
	}

	/** The next packet of this id that the gateway sent (answers and pushes alike); it is taken from the list. */
	DataPacket next(int id) throws Exception {
		long end = System.currentTimeMillis() + Emulator.WAIT;
		synchronized (received) {
			while (true) {
				for (DataPacket p : received) {
					if (p.packetId == id) {
						received.remove(p);
						return p;
					}
				}
				if (System.currentTimeMillis() > end) {
					fail("no packet " + id + " came");
				}
				received.wait(100);
			}
		}
	}

	/** Forgets what came so far. */
	void clear() {
		synchronized (received) {
			received.clear();
		}
	}

	void close() throws Exception {
		socket.close();
	}
}
