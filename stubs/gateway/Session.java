// Part of the stand-in for the messaging gateway, for running and testing the client: one client session.
package gateway;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.DataPacket;

/**
 * One client: a TCP connection, or the HTTP posts that carry its session id. Everything sent to
 * the client goes through the queue "out": a socket session has a writer thread draining it, an
 * HTTP session hands it over in the answer to the next post (poll). Fields other than the queue
 * are guarded by the Gateway's lock.
 */
final class Session {
	private static final DataPacket END = new DataPacket((short) -1);

	final String id;
	final boolean http;
	final String peer;
	final Socket socket;
	private final LinkedBlockingQueue<DataPacket> out = new LinkedBlockingQueue<DataPacket>();
	volatile long lastSeen = System.currentTimeMillis();
	volatile boolean closed;
	int lastFlags; // flags of the last request, pushes must differ from them
	List<DataPacket> deferred; // while this session's request is answered: pushes to send after the answer

	// sign-in
	String pendingUser;
	String challenge;
	int loginPresence = 1;
	Store.Account account; // set once signed in (203)
	boolean ready; // the contact list has been delivered (403 / 1-to-419)
	int presence = 99;
	int screenW, screenH;
	String client = "";
	String language = ""; // of the client (200 key 15)
	int theme; // id of the client's theme (200 key 16)

	// for rooms and group chats
	final Set<String> rooms = new LinkedHashSet<String>();
	final Set<String> chats = new LinkedHashSet<String>();
	final Set<Integer> networks = new LinkedHashSet<Integer>(); // the external IM networks signed in (206, 907)

	Session(String id, boolean http, String peer, Socket socket) {
		this.id = id;
		this.http = http;
		this.peer = peer;
		this.socket = socket;
	}

	String who() {
		return (http ? "http#" : "tcp#") + id.substring(0, 6) + (account != null ? " " + account.user : pendingUser != null ? " (" + pendingUser + ")" : "");
	}

	/** A reply: the caller has set the request's flags. */
	void send(DataPacket p) {
		if (!closed) {
			out.add(p);
		}
	}

	/**
	 * A packet the client did not ask for. Its flags are positive and far from those of the
	 * client's last request, so no handler takes it for the answer to the current request.
	 */
	void push(DataPacket p) {
		int f = lastFlags <= 0 ? 1 : lastFlags;
		p.setFlags((short) ((f - 1 + 16384) % 32767 + 1));
		if (deferred != null) {
			deferred.add(p);
		} else {
			send(p);
		}
	}

	List<DataPacket> drain() {
		List<DataPacket> list = new ArrayList<DataPacket>();
		out.drainTo(list);
		list.remove(END);
		return list;
	}

	/** Ends the session; a socket is closed once what is queued has been written. */
	void close() {
		if (!closed) {
			closed = true;
			out.add(END);
		}
	}

	/** Writer thread of a socket session. */
	void writeLoop() {
		try {
			OutputStream os = new BufferedOutputStream(socket.getOutputStream());
			while (true) {
				DataPacket p = out.take();
				if (p == END) {
					break;
				}
				os.write(p.toBytes());
				if (out.isEmpty()) {
					os.flush();
				}
			}
			os.flush();
		} catch (Exception e) {
			// the reader notices the broken socket
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	/** Reader thread of a socket session: every packet is handed to the gateway. */
	void readLoop(Gateway gw) {
		String why = "closed by the client";
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			DataPacket p;
			while (!closed && (p = Pk.read(in)) != null) {
				for (DataPacket r : gw.handle(this, p)) {
					send(r);
				}
			}
		} catch (Exception e) {
			why = closed ? "closed" : e.toString();
		}
		gw.end(this, why);
	}
}
