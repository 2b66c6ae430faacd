// Part of the stand-in for the messaging gateway, for running and testing the client: its web pages and images.
package gateway;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * The pages the client opens (910 page types, the profile page of a contact request, the inbox of
 * 203 key 13) and the pictures it loads, all made from the gateway's state. Pages are written one
 * tag per line with lower-case tags, as the client's browser reads them. For a tester: "/" (who is
 * online), "/outbox" (the SMS the gateway sent and the open captchas) and /captcha/TOKEN.png.
 */
final class Web {
	private final Gateway gw;

	Web(Gateway gw) {
		this.gw = gw;
	}

	void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
		String form = ex.getRequestMethod().equals("POST") ? new String(Gateway.readBody(ex.getRequestBody(), 65536), StandardCharsets.UTF_8) : null;
		byte[] body;
		String type;
		synchronized (gw) {
			body = path.equals("/") ? index() : path.equals("/outbox") ? outbox() : render(path + (raw == null ? "" : "?" + raw), form);
		}
		if (body == null) {
			body = page("Not found", "There is no page " + path + " on this gateway.").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			send(ex, 404, body);
			return;
		}
		type = path.equals("/outbox") ? "text/plain; charset=utf-8" : path.startsWith("/page/") || path.equals("/") ? "text/html; charset=utf-8"
				: body.length > 1 && (body[0] & 0xff) == 0xff ? "image/jpeg" : "image/png";
		ex.getResponseHeaders().set("Content-Type", type);
		send(ex, 200, body);
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	/** A page or image by path and query, or null. The caller holds the gateway's lock. */
	byte[] render(String target, String form) {
		int qm = target.indexOf('?');
		String path = qm < 0 ? target : target.substring(0, qm);
		Map<String, String> q = Gateway.query(qm < 0 ? null : target.substring(qm + 1));
		if (path.startsWith("/captcha/")) {
			Handler.Captcha c = gw.handler.captchas.get(path.substring(9).replace(".png", ""));
			return c == null ? null : c.png;
		}
		if (path.startsWith("/img/avatar/")) {
			String name = path.substring(12).replace(".png", "");
			return Images.avatar(name, size(q.get("s"), size(q.get("w"), 32)));
		}
		if (path.startsWith("/img/pic/")) {
			Store.Picture p;
			try {
				p = gw.store.pictures.get(Integer.valueOf(path.substring(9)));
			} catch (NumberFormatException e) {
				return null;
			}
			if (p == null) {
				return null;
			}
			return q.containsKey("w") || q.containsKey("h") ? Images.fit(p.data, size(q.get("w"), 176), size(q.get("h"), 176)) : p.data;
		}
		if (!path.startsWith("/page/")) {
			return null;
		}
		String html = page(path.substring(6), q);
		return html == null ? null : html.getBytes(StandardCharsets.UTF_8);
	}

	private static int size(String v, int def) {
		try {
			return Math.max(8, Math.min(640, Integer.parseInt(v)));
		} catch (Exception e) {
			return def;
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The client's browser does not decode entities in attribute values. */
	private static String attr(String url) {
		return url.replace("\"", "%22").replace(" ", "%20");
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** A page: a title and paragraphs; a paragraph starting with "@url " is a link, "!url" a picture. */
	static String page(String title, String... paragraphs) {
		StringBuilder sb = new StringBuilder("<html>\n<head>\n<title>\n").append(esc(title)).append("\n</title>\n</head>\n<body>\n");
		for (String p : paragraphs) {
			if (p.startsWith("@")) {
				int sp = p.indexOf(' ');
				sb.append("<p>\n<a href=\"").append(attr(p.substring(1, sp))).append("\">\n").append(esc(p.substring(sp + 1))).append("\n</a>\n</p>\n");
			} else if (p.startsWith("!")) {
				sb.append("<p>\n<img src=\"").append(attr(p.substring(1))).append("\">\n</p>\n");
			} else {
				sb.append("<p>\n");
				String[] lines = p.split("\n");
				for (int i = 0; i < lines.length; i++) {
					sb.append(i > 0 ? "<br>\n" : "").append(esc(lines[i])).append('\n');
				}
				sb.append("</p>\n");
			}
		}
		return sb.append("</body>\n</html>\n").toString();
	}

	private String date(long t) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t));
	}

	private String page(String name, Map<String, String> q) {
		Store.Account a = gw.store.get(q.get("u"));
		String base = gw.baseUrl, u = a == null ? "" : enc(a.user);
		String home = "@" + base + "/page/inbox?u=" + u + " Home";
		if (name.equals("help")) {
			return page("Help", "Sign in with your username and password. The password is not case-sensitive.",
					"After registering, enter the activation code from the SMS sent to your mobile number (Activate). You can have the code sent again, also to a new number.",
					"Forgotten your password? Ask for it on the sign-in screen: it is sent by SMS to the mobile number of your account.",
					"Add contacts by username: they are asked to accept you, and you see whether they are online once they have.",
					"Rooms: " + gw.handler.rooms.size() + " open now. Group chats: invite contacts into a private chat.", home);
		}
		if (a == null) {
			return page("Unknown user", "There is no user " + (q.get("u") == null ? "" : q.get("u")) + ".");
		}
		Session online = gw.handler.online.get(a.user);
		if (name.equals("inbox") || name.equals("home")) {
			StringBuilder sb = new StringBuilder();
			for (String[] m : a.inbox) {
				sb.append(sb.length() == 0 ? "" : "\n").append(m[0]).append("  ").append(m[1]).append(": ").append(m[2]);
			}
			return page("Messages of " + a.user, a.inbox.isEmpty() ? "No messages yet." : "Last messages received:\n" + sb,
					"@" + base + "/page/profile?u=" + u + " My profile", "@" + base + "/page/account?u=" + u + " My account", "@" + base + "/page/help? Help");
		}
		if (name.equals("profile")) {
			boolean shown = online != null && online.presence != 99;
			return page("Profile of " + a.user, "!" + (a.picture != null ? a.picture : base + "/img/avatar/" + u + ".png?s=48"),
					a.user + "\n" + (shown ? "online" : "offline") + (a.status.isEmpty() ? "" : "\n" + a.status) + "\nMember since " + date(a.created),
					"@" + base + "/page/photos?u=" + u + " Photos (" + photos(a).size() + ")", home);
		}
		if (name.equals("photos")) {
			List<String> parts = new ArrayList<String>();
			for (Store.Picture p : photos(a)) {
				parts.add("!" + base + "/img/pic/" + p.id + "?w=96&h=96");
				// the client sends the address to the contact the album was opened for (500, content 5)
				parts.add("@mig33:sendScrapbookPhoto(" + base + "/img/pic/" + p.id + ") Send this photo");
			}
			if (parts.isEmpty()) {
				parts.add("No photos yet.");
			}
			parts.add("@mig33:uploadPhotoToScrapbook() Upload a photo");
			parts.add("@mig33:setDisplayPicture() Change the display picture");
			parts.add(home);
			return page("Photos of " + a.user, parts.toArray(new String[parts.size()]));
		}
		if (name.equals("account") || name.equals("settings")) {
			int slots = 0;
			for (int k : new int[] {15, 18, 21, 24}) {
				slots += a.im.containsKey(k) && a.im.get(k).length > 0 ? 1 : 0;
			}
			return page("Account of " + a.user, "Username: " + a.user + "\nMobile number: " + a.mobile + "\nActivated: " + (a.activated ? "yes" : "no")
					+ "\nRegistered: " + date(a.created), "Contacts: " + a.contacts.size() + "\nGroups: " + a.groups.size() + "\nContact requests waiting: "
					+ a.requests.size() + "\nExternal accounts set: " + slots, "Presence: " + presence(online) + "\nStatus message: " + a.status, home);
		}
		if (name.equals("contact") || name.equals("invite")) {
			Store.Contact c = null;
			try {
				c = a.contacts.get(Integer.valueOf(q.get("cid")));
			} catch (Exception e) {
				// no or bad cid
			}
			if (c == null) {
				return page("Contact", "This contact is not in the list of " + a.user + ".", home);
			}
			String what = c.name + (c.user != null ? "\nUsername: " + c.user : "") + (c.phone != null ? "\nMobile number: " + c.phone : "");
			if (name.equals("invite")) {
				return page("Invite " + c.name, what, c.phone != null ? "@mig33:inviteFriend(" + c.phone + ") Send an SMS invitation to " + c.phone
						: "Add a mobile number to the contact to invite it by SMS.", home);
			}
			return page(c.name, what, c.user != null ? "@" + base + "/page/profile?u=" + enc(c.user) + " Profile" : "No messenger account.", home);
		}
		if (name.equals("chat")) {
			StringBuilder sb = new StringBuilder();
			for (Handler.Room r : gw.handler.rooms.values()) {
				sb.append(sb.length() == 0 ? "" : "\n").append(r.name).append(" (").append(r.members.size()).append('/').append(Handler.ROOM_SIZE).append(')');
			}
			return page("Chat rooms", sb.length() == 0 ? "No rooms are open." : sb.toString(), home);
		}
		String title = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		return page(title, title + " is not offered by this test gateway.", home);
	}

	private String presence(Session s) {
		return s == null ? "offline" : s.presence == 1 ? "online" : s.presence == 99 ? "invisible" : s.presence == 3 ? "busy" : s.presence == 4 ? "away" : "online (" + s.presence + ")";
	}

	private List<Store.Picture> photos(Store.Account a) {
		List<Store.Picture> list = new ArrayList<Store.Picture>();
		for (Store.Picture p : gw.store.pictures.values()) {
			if (p.owner.equals(a.user)) {
				list.add(p);
			}
		}
		return list;
	}

	private byte[] index() {
		StringBuilder sb = new StringBuilder();
		for (Session s : gw.sessions.values()) {
			sb.append(sb.length() == 0 ? "" : "\n").append(s.who()).append(s.account != null ? " - " + presence(s) : "").append(" from ").append(s.peer);
		}
		return page("Test gateway", "Accounts: " + gw.store.accounts.size() + "\nSessions: " + gw.sessions.size(), sb.length() == 0 ? "No sessions." : sb.toString(),
				"@" + gw.baseUrl + "/outbox SMS sent and open captchas", "@" + gw.baseUrl + "/page/help? Help").getBytes(StandardCharsets.UTF_8);
	}

	private byte[] outbox() {
		StringBuilder sb = new StringBuilder("Open captchas (token: digits):\n");
		for (Map.Entry<String, Handler.Captcha> e : gw.handler.captchas.entrySet()) {
			sb.append("  ").append(e.getKey()).append(": ").append(e.getValue().answer).append("   ").append(gw.baseUrl).append("/captcha/").append(e.getKey()).append(".png\n");
		}
		sb.append("\nSMS sent, newest first:\n");
		for (String line : gw.handler.outbox) {
			sb.append("  ").append(line).append('\n');
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}
}
