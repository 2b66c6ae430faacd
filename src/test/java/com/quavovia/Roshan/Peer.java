package com.quavovia.Roshan;

import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import unnamed.DataPacket;
import unnamed.TypedValue;

/**
 * A second user for the emulator tests: signs in to the in-process stand-in gateway over its
 * socket transport and speaks the client's DataPackets, so the MIDlet under test has someone to
 * talk to.
 */
final class Peer {
	final String user;
	private final Socket socket;
	private final OutputStream out;
	private final List<DataPacket> received = new ArrayList<DataPacket>();
	private short flags = 100;

	/** Signs in (200, 202) and takes the contact list (400). */
	Peer(String user, String password) throws Exception {
		this.user = user;
		socket = new Socket("127.0.0.1", Emulator.gatewayTcpPort);
		out = socket.getOutputStream();
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread reader = new Thread() {
			public void run() {
				try {
					while (true) {
						DataPacket p = new DataPacket();
						p.readFrom(in);
						synchronized (received) {
							received.add(p);
							received.notifyAll();
						}
					}
				} catch (RuntimeException closed) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		String challenge = request(packet(200, 5, user)).getStringValue((short) 1);
		if (request(packet(202, 1, (challenge + password.toLowerCase()).hashCode())).packetId != 203) {
			fail(user + " cannot sign in");
		}
		send(packet(400));
		await(403);
	}

	/** A packet with these keys and values (String, Integer, Short or Byte). */
	static DataPacket packet(int id, Object... keysAndValues) {
		DataPacket p = new DataPacket((short) id);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			short key = ((Integer) keysAndValues[i]).shortValue();
			Object v = keysAndValues[i + 1];
			p.putEntry(v instanceof String ? new TypedValue(key, (String) v) : v instanceof Short ? new TypedValue(key, ((Short) v).shortValue())
					: v instanceof Byte ? new TypedValue(key, ((Byte) v).byteValue()) : new TypedValue(key, ((Integer) v).intValue()));
		}
		return p;
	}

	void send(DataPacket p) throws Exception {
		p.setFlags(++flags);
		out.write(p.toBytes());
		out.flush();
	}

	/** Sends a request and returns its answer (the packet with its flags). */
	DataPacket request(DataPacket p) throws Exception {
		send(p);
		return await(-1);
	}

	/** A private chat line to a user, as the client sends it (500). */
	void say(String to, String text) throws Exception {
		request(packet(500, 1, (byte) 1, 2, user, 3, (byte) 1, 4, to, 6, (short) 1, 8, text));
	}

	/** Takes the next packet with this id (-1: the answer to the last request) that has come or comes within Emulator.WAIT. */
	DataPacket await(int id) throws Exception {
		long end = System.currentTimeMillis() + Emulator.WAIT;
		synchronized (received) {
			while (true) {
				for (DataPacket p : received) {
					if (id == -1 ? p.getFlags() == flags : p.packetId == id) {
						received.remove(p);
						return p;
					}
				}
				if (System.currentTimeMillis() > end) {
					fail(user + " got no packet " + id);
				}
				received.wait(100);
			}
		}
	}

	void close() throws Exception {
		socket.close();
	}
}
