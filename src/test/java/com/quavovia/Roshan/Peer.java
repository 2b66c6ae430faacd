package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.DataPacket;
import unnamed.TypedValue;

/**
 * A second user for the emulator tests: a small client that speaks the DataPacket protocol to the
 * in-process stand-in gateway over its socket port, as GatewayThread does (200, 202, 400 …).
 */
final class Peer {
	private final Socket socket;
	private final OutputStream out;
	private final LinkedBlockingQueue<DataPacket> in = new LinkedBlockingQueue<DataPacket>();
	private short flags = 1;
	private final String user;

	/** Signs in as this user and fetches the contact list, as the client does after login. */
	Peer(String user, String password) throws Exception {
		this.user = user;
		socket = new Socket("127.0.0.1", Emulator.gatewayTcpPort);
		out = socket.getOutputStream();
		final DataInputStream data = new DataInputStream(socket.getInputStream());
		Thread reader = new Thread() {
			public void run() {
				try {
					while (true) {
						DataPacket p = new DataPacket();
						p.readFrom(data);
						in.add(p);
					}
				} catch (RuntimeException end) {
					// the socket was closed
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		DataPacket challenge = request(packet(200).put(5, user));
		assertEquals(201, challenge.packetId);
		String answer = challenge.getStringValue((short) 1) + password.toLowerCase();
		assertEquals(203, request(packet(202).put(1, answer.hashCode())).packetId);
		if (request(packet(400)).packetId != 403 && next(403) == null) {
			fail("no contact list for " + user);
		}
	}

	static Packet packet(int id) {
		return new Packet(id);
	}

	/** A request packet built key by key. */
	static final class Packet {
		final DataPacket p;

		Packet(int id) {
			p = new DataPacket((short) id);
		}

		Packet put(int key, Object value) {
			short k = (short) key;
			p.putEntry(value instanceof String ? new TypedValue(k, (String) value) : value instanceof Byte ? new TypedValue(k, ((Byte) value).byteValue())
					: value instanceof Short ? new TypedValue(k, ((Short) value).shortValue()) : new TypedValue(k, ((Integer) value).intValue()));
			return this;
		}
	}

	/** Sends a request and returns its answer (the first packet with the request's flags). */
	DataPacket request(Packet q) throws Exception {
		short f = flags++;
		q.p.setFlags(f);
		synchronized (out) {
			out.write(q.p.toBytes());
			out.flush();
		}
		DataPacket answer = take(-1, f);
		if (answer == null) {
			fail("no answer to request " + q.p.packetId);
		}
		return answer;
	}

	/** Sends a private chat line (500 type 1, kind 1, text) to a user, as GatewayThread.sendMessage does. */
	DataPacket say(String to, String text) throws Exception {
		return request(packet(500).put(1, (byte) 1).put(2, user).put(3, (byte) 1).put(4, to).put(6, (short) 1).put(8, text));
	}

	/** Takes the next packet with this id that has come in, or returns null when none comes. */
	DataPacket next(int id) throws Exception {
		return take(id, 0);
	}

	/** Takes the first packet that came in with this id (or any, -1) and these flags (or any, 0). */
	private DataPacket take(int id, int f) throws Exception {
		long end = System.currentTimeMillis() + Emulator.WAIT;
		while (System.currentTimeMillis() < end) {
			for (Object o : in.toArray()) {
				DataPacket p = (DataPacket) o;
				if ((id == -1 || p.packetId == id) && (f == 0 || p.getFlags() == f)) {
					in.remove(p);
					return p;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	void close() throws Exception {
		socket.close();
	}

	/**
	 * Makes two accounts of the stand-in each other's contacts, each seeing the other's presence,
	 * as an accepted contact request (405/413) leaves them; the accounts are activated.
	 */
	static void friends(String a, String b) throws Exception {
		synchronized (Emulator.gateway) {
			java.util.Map<?, ?> accounts = (java.util.Map<?, ?>) Emulator.gatewayState("store.accounts");
			Object x = accounts.get(a), y = accounts.get(b);
			for (Object[] pair : new Object[][] { { x, b }, { y, a } }) {
				Object account = pair[0];
				Emulator.accessible(account.getClass().getDeclaredField("activated")).set(account, true);
				int id = (Integer) Emulator.field(account, "nextId");
				Emulator.accessible(account.getClass().getDeclaredField("nextId")).set(account, id + 1);
				Object contact = Emulator.accessible(Emulator.gatewayLoader.loadClass("gateway.Store$Contact").getDeclaredConstructor(int.class)).newInstance(id);
				Emulator.accessible(contact.getClass().getDeclaredField("user")).set(contact, pair[1]);
				Emulator.accessible(contact.getClass().getDeclaredField("name")).set(contact, pair[1]);
				@SuppressWarnings("unchecked")
				java.util.Map<Integer, Object> contacts = (java.util.Map<Integer, Object>) Emulator.field(account, "contacts");
				contacts.put(id, contact);
				@SuppressWarnings("unchecked")
				java.util.Set<String> allowed = (java.util.Set<String>) Emulator.field(account, "allowed");
				allowed.add((String) pair[1]);
			}
		}
	}
}
