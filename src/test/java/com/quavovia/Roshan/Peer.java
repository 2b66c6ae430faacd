package com.quavovia.Roshan;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import unnamed.DataPacket;
import unnamed.TypedValue;

/**
 * A second user for the emulator tests (two MIDlets cannot share one JVM): a client of the
 * in-process stand-in's socket transport that speaks DataPackets as the MIDlet does. It signs in
 * (200, 202 with the same password hash, 400) and then sends requests; what the stand-in pushes
 * meanwhile is kept in pushes.
 */
final class Peer implements AutoCloseable {
	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private short flags = 0;
	final List<DataPacket> pushes = new ArrayList<DataPacket>();

	/** Signs in on the stand-in started by Emulator.startGateway and loads the contact list. */
	Peer(String user, String password) throws Exception {
		socket = new Socket("127.0.0.1", Emulator.gatewayTcpPort);
		socket.setSoTimeout((int) Emulator.WAIT);
		in = new BufferedInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		DataPacket login = packet(200);
		login.putEntry(new TypedValue((short) 5, user));
		login.putEntry(new TypedValue((short) 9, (byte) 1));
		DataPacket challenge = expect(request(login), 201);
		DataPacket hash = packet(202);
		hash.putEntry(new TypedValue((short) 1, (challenge.getStringValue((short) 1) + password.toLowerCase()).hashCode()));
		expect(request(hash), 203);
		// groups (401) and contacts (402) come with the request's flags before 403
		for (DataPacket p = request(packet(400)); p.packetId != 403; p = read()) {
			expect(p, p.packetId == 401 ? 401 : 402);
		}
	}

	static DataPacket packet(int id) {
		return new DataPacket((short) id);
	}

	static DataPacket packet(int id, int key, String value) {
		DataPacket p = packet(id);
		p.putEntry(new TypedValue((short) key, value));
		return p;
	}

	/** Sends a request and returns its answer: the first packet with its flags (or an error 0). */
	DataPacket request(DataPacket q) throws Exception {
		q.setFlags(++flags);
		out.write(q.toBytes());
		out.flush();
		while (true) {
			DataPacket p = read();
			if (p.getFlags() == flags || p.packetId == 0) {
				return p;
			}
			pushes.add(p);
		}
	}

	private DataPacket read() {
		DataPacket p = new DataPacket();
		p.readFrom(in);
		return p;
	}

	private static DataPacket expect(DataPacket p, int id) {
		if (p.packetId != id) {
			throw new IllegalStateException("expected packet " + id + ", got " + p.packetId + " " + p.getStringValue((short) 2));
		}
		return p;
	}

	public void close() throws Exception {
		socket.close();
	}
}
