// A stand-in for the messaging gateway, for running and testing the client (socket and HTTP transports, pages, images).
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.DataPacket;

/**
 * Usage: java -cp target/classes gateway.Gateway SOCKET_PORT HTTP_PORT [--host ADDR] [--url BASE]
 * [--data FILE]
 *
 * SOCKET_PORT: the client's socket mode, DataPackets back to back both ways (the client falls back
 * to 9119 when its configured port fails). HTTP_PORT: the client's HTTP mode (POST a packet, or
 * nothing to poll, to any path with ?sid=SESSION; the answer body holds the reply packets and the
 * queued pushes) plus the generated pages and images (GET /page/..., /img/..., /captcha/...) and,
 * for a tester, /outbox (the "SMS" the gateway sent: activation codes, passwords). "-" leaves a
 * transport out. Both listen on 127.0.0.1 unless --host says otherwise; --url is the base of the
 * URLs handed to the client (default http://HOST:HTTP_PORT). --data keeps the accounts in a file.
 */
public final class Gateway {
	static final long HTTP_IDLE = 120000, TCP_IDLE = 180000, ANON_IDLE = 600000;
	private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss.SSS");
	static final SecureRandom RANDOM = new SecureRandom();

	final Store store;
	final Handler handler;
	final Web web;
	final String baseUrl;
	final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	// for posts without a session id: per address, the latest HTTP session not signed in / signed in
	private final Map<String, Session> anonHttp = new HashMap<String, Session>(), signedHttp = new HashMap<String, Session>();
	private boolean dirty;
	// what was queued for an HTTP session that the gateway ended with a 301 (disconnected, signed in elsewhere): handed to its next post
	private final Map<String, List<DataPacket>> leftovers = new HashMap<String, List<DataPacket>>();

	Gateway(Store store, String baseUrl) {
		this.store = store;
		this.baseUrl = baseUrl;
		this.handler = new Handler(this);
		this.web = new Web(this);
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		if (args.length < 2) {
			System.err.println("usage: java -cp target/classes gateway.Gateway SOCKET_PORT|- HTTP_PORT|- [--host ADDR] [--url BASE] [--data FILE]");
			System.exit(2);
		}
		String host = "127.0.0.1", url = null;
		File data = null;
		for (int i = 2; i + 1 < args.length; i += 2) {
			if (args[i].equals("--host")) {
				host = args[i + 1];
			} else if (args[i].equals("--url")) {
				url = args[i + 1];
			} else if (args[i].equals("--data")) {
				data = new File(args[i + 1]);
			} else {
				System.err.println("unknown option " + args[i]);
				System.exit(2);
			}
		}
		int tcp = args[0].equals("-") ? -1 : Integer.parseInt(args[0]);
		int http = args[1].equals("-") ? -1 : Integer.parseInt(args[1]);
		if (url == null) {
			url = "http://" + host + ":" + (http < 0 ? 80 : http);
		}
		Gateway gw = new Gateway(Store.open(data), url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
		InetAddress addr = InetAddress.getByName(host);
		if (tcp >= 0) {
			gw.listenTcp(new ServerSocket(tcp, 50, addr));
		}
		if (http >= 0) {
			gw.listenHttp(HttpServer.create(new InetSocketAddress(addr, http), 50));
		}
		gw.startReaper();
	}

	static synchronized void log(String fmt, Object... args) {
		System.out.println(TIME.format(new Date()) + " " + String.format(fmt, args));
		System.out.flush();
	}

	static String randomId(int len) {
		String chars = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/** A new session, under the id asked for when that is free (an HTTP client's stale session id). */
	private Session newSession(boolean http, String peer, Socket socket, String wanted) {
		synchronized (this) {
			String id = wanted != null && wanted.matches("[a-z0-9]{16}") && !sessions.containsKey(wanted) ? wanted : null;
			while (id == null || sessions.containsKey(id)) {
				id = randomId(16);
			}
			Session s = new Session(id, http, peer, socket);
			sessions.put(id, s);
			return s;
		}
	}

	void listenTcp(final ServerSocket server) {
		log("socket transport on %s:%d", server.getInetAddress().getHostAddress(), server.getLocalPort());
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Socket socket = server.accept();
						socket.setTcpNoDelay(true);
						final Session s = newSession(false, socket.getInetAddress().getHostAddress() + ":" + socket.getPort(), socket, null);
						log("%s connected from %s", s.who(), s.peer);
						new Thread(new Runnable() {
							public void run() {
								s.writeLoop();
							}
						}, "out-" + s.id).start();
						new Thread(new Runnable() {
							public void run() {
								s.readLoop(Gateway.this);
							}
						}, "in-" + s.id).start();
					} catch (IOException e) {
						log("accept failed: %s", e);
					}
				}
			}
		}, "tcp-accept");
		t.start();
	}

	void listenHttp(HttpServer server) {
		server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					String path = ex.getRequestURI().getPath();
					if (ex.getRequestMethod().equals("POST") && !path.startsWith("/page/") && !path.equals("/notice")) {
						post(ex);
					} else {
						web.serve(ex);
					}
				} catch (Exception e) {
					log("HTTP %s %s failed: %s", ex.getRequestMethod(), ex.getRequestURI(), e);
					try {
						ex.sendResponseHeaders(500, -1);
					} catch (Exception ignored) {
					}
				} finally {
					ex.close();
				}
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		log("HTTP transport and pages on %s:%d, URLs handed out start with %s", server.getAddress().getAddress().getHostAddress(), server.getAddress().getPort(), baseUrl);
	}

	static byte[] readBody(InputStream in, int max) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			body.write(buf, 0, n);
			if (body.size() > max) {
				throw new IOException("body too large");
			}
		}
		return body.toByteArray();
	}

	static Map<String, String> query(String q) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (q != null) {
			for (String part : q.split("&")) {
				int eq = part.indexOf('=');
				try {
					m.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
				} catch (Exception e) {
					// a malformed escape: skip the parameter
				}
			}
		}
		return m;
	}

	/**
	 * The HTTP mode: one post carries one request (or none: a poll). The session is the one named
	 * by ?sid= (201 key 2). A post without one (the client has no id before its first 201) goes to
	 * the latest HTTP session of that address that is not signed in, or, for a poll or a request
	 * that needs a signed-in session, to the latest signed-in one. A
	 * request other than the pre-login ones (or a poll) with a session id that is not signed in is
	 * answered with 301, which sends the client back to its sign-in screen.
	 */
	private void post(HttpExchange ex) throws IOException {
		List<DataPacket> in = Pk.readAll(readBody(ex.getRequestBody(), Pk.MAX_DATA + 9));
		String sid = query(ex.getRequestURI().getRawQuery()).get("sid");
		String peer = ex.getRemoteAddress().getAddress().getHostAddress();
		List<DataPacket> reply = new ArrayList<DataPacket>();
		boolean signedIn = in.isEmpty() || !Handler.anonymous(in.get(0).packetId);
		Session s;
		synchronized (this) {
			s = sid == null ? null : sessions.get(sid);
			if (s != null && (!s.http || s.closed)) {
				s = null;
			}
			if (s == null && sid == null) {
				s = (signedIn ? signedHttp : anonHttp).get(peer);
				if (s != null && (s.closed || (s.account != null) != signedIn)) {
					s = null;
				}
			}
			if (s == null) {
				s = newSession(true, peer, null, sid);
				log("%s first post from %s", s.who(), peer);
			}
			s.lastSeen = System.currentTimeMillis();
		}
		// A session id the gateway no longer knows (expired, or the gateway was restarted).
		boolean stale = sid != null && s.account == null;
		List<DataPacket> left;
		synchronized (this) {
			left = sid == null ? null : leftovers.remove(sid);
		}
		if (left != null) {
			reply.addAll(left);
		}
		for (DataPacket p : in) {
			if (stale && !Handler.anonymous(p.packetId)) {
				DataPacket gone = new Pk(301).s(1, "Your session has ended. Please sign in again.").p;
				gone.setFlags(p.getFlags());
				reply.add(gone);
				log("%s <- %s without a session -> 301", s.who(), Pk.describe(p));
				continue;
			}
			reply.addAll(handle(s, p));
		}
		if (in.isEmpty() && stale && left == null) {
			reply.add(new Pk(301).s(1, "Your session has ended. Please sign in again.").p);
		}
		reply.addAll(s.drain());
		synchronized (this) {
			if (sid != null) {
				// the fallback is only for clients that do not send the id
			} else if (s.account != null) {
				signedHttp.put(peer, s);
				anonHttp.remove(peer, s);
			} else {
				anonHttp.put(peer, s);
			}
		}
		byte[] body = Pk.bytes(reply);
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	/** Handles one request under the lock; returns the replies (with its flags) and then the pushes they caused to this session. */
	List<DataPacket> handle(Session s, DataPacket p) {
		synchronized (this) {
			s.lastSeen = System.currentTimeMillis();
			s.lastFlags = p.getFlags();
			List<DataPacket> replies;
			try {
				replies = handler.handle(s, p);
			} catch (RuntimeException e) {
				log("%s request %s failed: %s", s.who(), Pk.describe(p), e);
				e.printStackTrace(System.out);
				replies = new ArrayList<DataPacket>();
				replies.add(new Pk(0).s(2, "The gateway could not handle this request.").p);
				replies.get(0).setFlags(p.getFlags());
			}
			StringBuilder ids = new StringBuilder();
			for (DataPacket r : replies) {
				ids.append(ids.length() == 0 ? "" : ",").append(r.packetId);
			}
			if (p.packetId != 2) {
				log("%s <- %s -> %s", s.who(), Pk.describe(p), ids);
			}
			if (dirty) {
				dirty = false;
				store.save();
			}
			return replies;
		}
	}

	void changed() {
		dirty = true;
	}

	/** The session is over: sign it out and forget it. */
	void end(Session s, String why) {
		synchronized (this) {
			if (sessions.remove(s.id) == null) {
				return;
			}
			handler.signOut(s, why);
			if (s.http) {
				List<DataPacket> queued = s.drain();
				if (!queued.isEmpty() && queued.get(queued.size() - 1).packetId == 301) {
					leftovers.put(s.id, queued);
				}
			}
			s.close();
			if (dirty) {
				dirty = false;
				store.save();
			}
		}
		log("%s ended: %s", s.who(), why);
	}

	/** Ends signed-in sessions that went quiet (the client pings every 60 s on a socket and polls every 5 s over HTTP) and forgotten HTTP sessions. */
	void startReaper() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						return;
					}
					List<Session> idle = new ArrayList<Session>();
					long now = System.currentTimeMillis();
					synchronized (Gateway.this) {
						for (Session s : sessions.values()) {
							// a socket that is not signed in is left open: the client sends nothing before it signs in
							long quiet = now - s.lastSeen;
							if (s.account != null ? quiet > (s.http ? HTTP_IDLE : TCP_IDLE) : s.http && quiet > ANON_IDLE) {
								idle.add(s);
							}
						}
						handler.expire(now);
					}
					for (Session s : idle) {
						end(s, "idle");
					}
				}
			}
		}, "reaper");
		t.setDaemon(true);
		t.start();
	}
}
