package com.quavovia.Roshan;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import unnamed.DataPacket;
import unnamed.TypedValue;

/**
 * Another user, played by a small client that speaks the DataPacket protocol to the in-process
 * stand-in gateway over its socket port, as GatewayThread does: it signs in (200, 202, 400),
 * sends requests and keeps every packet it receives.
 */
final class Peer {
	final String user;
	private final Socket socket;
	private final OutputStream out;
	private final List<DataPacket> received = new ArrayList<DataPacket>();
	private short flags;

	/** Signs the user in (the account must exist in the stand-in) and fetches the contact list. */
	Peer(String user, String password) throws Exception {
		this.user = user;
		socket = new Socket("127.0.0.1", Emulator.gatewayTcpPort);
		out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		Thread reader = new Thread(new Runnable() {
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
				} catch (RuntimeException e) {
					// the connection is closed
				}
			}
		}, "peer-" + user);
		reader.setDaemon(true);
		reader.start();
		DataPacket challenge = request(200, 5, user, 9, (byte) 1);
		request(202, 1, (challenge.getStringValue((short) 1) + password.toLowerCase()).hashCode());
		request(400);
	}

	/**
	 * Sends a request of this id with key/value pairs (String, byte, short, int) and returns its answer:
	 * the last packet with the request's flags (for the lists of 400 and 700, the one that ends them).
	 */
	DataPacket request(int id, Object... entries) throws Exception {
		DataPacket p = new DataPacket((short) id);
		for (int i = 0; i < entries.length; i += 2) {
			short key = ((Integer) entries[i]).shortValue();
			Object v = entries[i + 1];
			p.putEntry(v instanceof String ? new TypedValue(key, (String) v) : v instanceof Byte ? new TypedValue(key, ((Byte) v).byteValue())
					: v instanceof Short ? new TypedValue(key, ((Short) v).shortValue()) : new TypedValue(key, ((Integer) v).intValue()));
		}
		final short f = ++flags;
		p.setFlags(f);
		int from;
		synchronized (received) {
			from = received.size();
		}
		out.write(p.toBytes());
		out.flush();
		final int start = from;
		final DataPacket[] answer = new DataPacket[1];
		Emulator.waitFor("the answer to " + id, new Emulator.Check() {
			public boolean holds() {
				synchronized (received) {
					for (DataPacket r : received.subList(start, received.size())) {
						if (r.getFlags() == f && (id != 400 && id != 700 || r.packetId != 401 && r.packetId != 402 && r.packetId != 701)) {
							answer[0] = r;
						}
					}
				}
				return answer[0] != null;
			}
		});
		if (answer[0].packetId == 0) {
			fail(user + ": " + id + " refused: " + answer[0].getStringValue((short) 2));
		}
		return answer[0];
	}

	/** Sends a chat line (500) to a user (kind 1), a group chat (2) or a room (3). */
	DataPacket say(int kind, String to, String text) throws Exception {
		return request(500, 1, (byte) 1, 2, user, 3, (byte) kind, 4, to, 8, text);
	}

	/** Sends a private chat line to a user. */
	DataPacket say(String to, String text) throws Exception {
		return say(1, to, text);
	}

	/** Waits for a chat line (push 500) whose text contains this, and returns its sender. */
	String waitForLine(final String text) throws Exception {
		final String[] sender = new String[1];
		Emulator.waitFor(user + "'s line " + text, new Emulator.Check() {
			public boolean holds() {
				synchronized (received) {
					for (DataPacket r : received) {
						if (r.packetId == 500 && r.getStringValue((short) 8).contains(text)) {
							sender[0] = r.getStringValue((short) 2);
						}
					}
				}
				return sender[0] != null;
			}
		});
		return sender[0];
	}

	/** Waits for a packet of this id and returns the newest. */
	DataPacket await(int id) throws Exception {
		return find(id, false);
	}

	/** Takes the oldest packet of this id that the gateway sent (answers and pushes alike) from those kept. */
	DataPacket next(int id) throws Exception {
		return find(id, true);
	}

	private DataPacket find(final int id, final boolean oldest) throws Exception {
		final DataPacket[] found = new DataPacket[1];
		Emulator.waitFor(user + "'s packet " + id, new Emulator.Check() {
			public boolean holds() {
				synchronized (received) {
					for (DataPacket r : received) {
						if (r.packetId == id) {
							found[0] = r;
							if (oldest) {
								received.remove(r);
								return true;
							}
						}
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	void close() throws Exception {
		socket.close();
	}

	/**
	 * Makes two accounts of the stand-in each other's contacts, each seeing the other's presence,
	 * as an accepted contact request (405/413) leaves them; the accounts are activated.
	 */
	static void friends(String a, String b) throws Exception {
		Emulator.activate(a);
		Emulator.activate(b);
		Emulator.gatewayContact(a, b);
		Emulator.gatewayContact(b, a);
	}
}
