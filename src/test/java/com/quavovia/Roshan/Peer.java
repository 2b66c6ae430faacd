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
 * A second user beside the MIDlet: a small client of the stand-in gateway's socket transport
 * (Emulator.startGateway), speaking DataPackets as the MIDlet does. What the stand-in pushes is
 * kept in order.
 */
final class Peer {
	private final Socket socket;
	private final OutputStream out;
	private final List<DataPacket> received = new ArrayList<DataPacket>();
	private short flags;

	/** Signs in as this user (the account must be in the stand-in) and fetches the contact list (400). */
	Peer(String user, String password) throws Exception {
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
		String challenge = request(packet(200).put(5, user).p).getStringValue((short) 1);
		assertEquals("sign-in of " + user, 203, request(packet(202).put(1, (challenge + password.toLowerCase()).hashCode()).p).packetId);
		DataPacket list = request(packet(400).p);
		while (list.packetId != 403) { // the groups (401) and contacts (402) come first
			list = await(flags, -1);
		}
	}

	/** A packet being built: put(key, String/int/byte). */
	static final class Builder {
		final DataPacket p;

		Builder(int id) {
			p = new DataPacket((short) id);
		}

		Builder put(int key, Object value) {
			p.putEntry(value instanceof String ? new TypedValue((short) key, (String) value)
					: value instanceof Byte ? new TypedValue((short) key, ((Byte) value).byteValue()) : new TypedValue((short) key, ((Integer) value).intValue()));
			return this;
		}
	}

	static Builder packet(int id) {
		return new Builder(id);
	}

	/** Sends a request and waits for its first answer (the packet with its flags). */
	DataPacket request(DataPacket q) throws Exception {
		q.setFlags(++flags);
		out.write(q.toBytes());
		out.flush();
		return await(q.getFlags(), -1);
	}

	/** Waits for a packet pushed with this id; the pushes before it stay to be read. */
	DataPacket push(int id) throws Exception {
		return await(-1, id);
	}

	private DataPacket await(int flags, int id) throws Exception {
		long end = System.currentTimeMillis() + Emulator.WAIT;
		synchronized (received) {
			while (true) {
				for (DataPacket p : received) {
					if (flags != -1 ? p.getFlags() == flags : p.packetId == id) {
						received.remove(p);
						return p;
					}
				}
				if (System.currentTimeMillis() > end) {
					fail("the stand-in sent no " + (flags != -1 ? "answer with flags " + flags : "packet " + id));
				}
				received.wait(100);
			}
		}
	}

	void close() throws Exception {
		socket.close();
	}
}
