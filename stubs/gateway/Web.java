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
 * 203 key 13) and the pictures and sounds it loads, all made from the gateway's state. Pages are
 * written one tag per line with lower-case tags, as the client's browser reads them; an image
 * carries its width and height, which the browser lays out by. The account settings page is a
 * form that posts back. For a tester: "/" (who is online), "/outbox" (the SMS the gateway sent and
 * the open captchas), /captcha/TOKEN.png and "/notice" (a form that sends a user a notice, and the
 * answers users gave).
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
			body = path.equals("/") ? index() : path.equals("/outbox") ? outbox() : path.equals("/notice") ? notice(form) : render(path + (raw == null ? "" : "?" + raw), form);
		}
		if (body == null) {
			body = page("Not found", "There is no page " + path + " on this gateway.").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			send(ex, 404, body);
			return;
		}
		type = path.equals("/outbox") ? "text/plain; charset=utf-8" : path.startsWith("/page/") || path.equals("/") || path.equals("/notice") ? "text/html; charset=utf-8"
				: path.startsWith("/sound/") ? "audio/x-wav" : body.length > 1 && (body[0] & 0xff) == 0xff ? "image/jpeg" : "image/png";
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
		if (path.startsWith("/sound/") && path.endsWith(".wav")) {
			return Sounds.wav(path.substring(7, path.length() - 4));
		}
		if (!path.startsWith("/page/")) {
			return null;
		}
		if (form != null && path.equals("/page/settings")) {
			return saveSettings(form(form)).getBytes(StandardCharsets.UTF_8);
		}
		String html = page(path.substring(6), q);
		Store.Account a = gw.store.get(q.get("u"));
		if (a != null) {
			// the browser's Options offer a menu of type LEFT; its links are relative to the page
			html = html.replace("</body>\n", "<menu type=\"LEFT\" title=\"Go to\">\n<menuitem label=\"Home\" href=\"inbox?u=" + enc(a.user)
					+ "&\">\n<menuitem label=\"Help\" href=\"help?\">\n</menu>\n</body>\n");
		}
		return html == null ? null : html.getBytes(StandardCharsets.UTF_8);
	}

	private static int size(String v, int def) {
		try {
			return Math.max(8, Math.min(640, Integer.parseInt(v)));
		} catch (Exception e) {
			return def;
		}
	}

	/** Text of a page: the browser decodes &amp;, &lt; and &gt; (not &quot;). */
	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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

	/**
	 * The body of a form post: name=value pairs. The client's browser escapes only the spaces in
	 * values (as %20) and sends everything else as typed, so only %XX is decoded and a '+' stays a
	 * '+'.
	 */
	static Map<String, String> form(String body) {
		Map<String, String> m = new java.util.LinkedHashMap<String, String>();
		for (String part : body.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				m.put(unescape(part.substring(0, eq)), unescape(part.substring(eq + 1)));
			}
		}
		return m;
	}

	private static String unescape(String s) {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] u = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				b.write(u, 0, u.length);
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * A page: a title and paragraphs. A paragraph starting with "@url " is a link, "!url" a picture
	 * (with its size when it is one of the gateway's), "@url !picture" a picture that is a link, and
	 * "<" starts lines of HTML put in as they are (one tag per line). Links of the client's own
	 * scheme (mig33:function(argument)) are kept as written.
	 */
	String page(String title, String... paragraphs) {
		StringBuilder sb = new StringBuilder("<html>\n<head>\n<title>\n").append(esc(title)).append("\n</title>\n</head>\n<body>\n");
		for (String p : paragraphs) {
			if (p.startsWith("<")) {
				sb.append(p).append(p.endsWith("\n") ? "" : "\n");
			} else if (p.startsWith("@")) {
				int sp = p.indexOf(' ');
				String href = p.substring(1, sp), text = p.substring(sp + 1), kind = "";
				if (href.matches("[0-9]:.*")) { // "@2:address": the link's kind for the client (type attribute)
					kind = " type=\"" + href.charAt(0) + "\"";
					href = href.substring(2);
				}
				sb.append("<p>\n<a").append(kind).append(" href=\"").append(href.startsWith("mig33:") ? href : attr(href)).append("\">\n");
				sb.append(text.startsWith("!") ? img(text.substring(1)) : esc(text)).append("\n</a>\n</p>\n");
			} else if (p.startsWith("!")) {
				sb.append("<p>\n").append(img(p.substring(1))).append("\n</p>\n");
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

	/** An img tag; a picture of the gateway's own gets its width and height, which the browser needs for its layout. */
	private String img(String url) {
		String tag = "<img src=\"" + attr(url) + "\"";
		if (url.startsWith(gw.baseUrl + "/")) {
			try {
				java.awt.image.BufferedImage im = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(render(url.substring(gw.baseUrl.length()), null)));
				tag += " width=\"" + im.getWidth() + "\" height=\"" + im.getHeight() + "\"";
			} catch (Exception e) {
				// not a picture the gateway has: no size
			}
		}
		return tag + ">";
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
					"@" + base + "/page/profile?u=" + u + " My profile", "@" + base + "/page/account?u=" + u + " My account",
					"@" + base + "/page/settings?u=" + u + " Account settings", "@" + base + "/page/gallery?u=" + u + " Gallery",
					"@" + base + "/page/chat?u=" + u + " Chat rooms", "@" + base + "/page/help? Help");
		}
		if (name.equals("profile")) {
			boolean shown = online != null && online.presence != 99;
			List<String> parts = new ArrayList<String>();
			parts.add("!" + (a.picture != null ? a.picture : base + "/img/avatar/" + u + ".png?s=48"));
			parts.add(a.user + "\n" + (shown ? "online" : "offline") + (a.status.isEmpty() ? "" : "\n" + a.status) + "\nMember since " + date(a.created)
					+ (a.showMobile ? "\nMobile number: " + a.mobile : ""));
			if (a.about != null && !a.about.isEmpty()) {
				parts.add("About me: " + a.about);
			}
			parts.add("@" + base + "/page/photos?u=" + u + " Photos (" + photos(a).size() + ")");
			parts.add(home);
			return page("Profile of " + a.user, parts.toArray(new String[parts.size()]));
		}
		if (name.equals("photos")) {
			List<String> parts = new ArrayList<String>();
			for (Store.Picture p : photos(a)) {
				parts.add("!" + base + "/img/pic/" + p.id + "?w=96&h=96");
				// the client sends the address to the contact the album was opened for (500, content 5)
				if ("8".equals(q.get("pagetype"))) { // opened to choose the display picture: a link of kind 2 makes the client send its address (602)
					parts.add("@2:" + base + "/img/pic/" + p.id + "?w=32&h=32 Make this my display picture");
				} else {
					parts.add("@mig33:sendScrapbookPhoto(" + base + "/img/pic/" + p.id + ") Send this photo");
				}
			}
			if (parts.isEmpty()) {
				parts.add("No photos yet.");
			}
			parts.add("@mig33:uploadPhotoToScrapbook() Upload a photo");
			parts.add("@mig33:setDisplayPicture() Change the display picture");
			parts.add(home);
			return page("Photos of " + a.user, parts.toArray(new String[parts.size()]));
		}
		if (name.equals("settings")) {
			return settings(a, null);
		}
		if (name.equals("gallery")) {
			List<String> parts = new ArrayList<String>();
			parts.add("Latest photos:");
			List<Store.Picture> all = new ArrayList<Store.Picture>(gw.store.pictures.values());
			for (int i = all.size() - 1; i >= 0 && i >= all.size() - 6; i--) {
				Store.Picture p = all.get(i);
				parts.add("@" + base + "/page/profile?u=" + enc(p.owner) + " !" + base + "/img/pic/" + p.id + "?w=64&h=64");
			}
			if (all.isEmpty()) {
				parts.add("No photos yet.");
			}
			parts.add("Sounds for your phone:");
			for (String[] sound : Sounds.LIST) {
				parts.add("@" + base + "/sound/" + sound[0] + ".wav " + sound[1]);
			}
			parts.add(home);
			return page("Gallery", parts.toArray(new String[parts.size()]));
		}
		if (name.equals("account")) {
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
			// each room links to the client's own function that joins it
			List<String> parts = new ArrayList<String>();
			parts.add(gw.handler.rooms.isEmpty() ? "No rooms are open." : "Select a room to join it:");
			for (Handler.Room r : gw.handler.rooms.values()) {
				parts.add("@mig33:joinChatroom(" + r.name + ") " + r.name + " (" + r.members.size() + "/" + Handler.ROOM_SIZE + ")");
			}
			parts.add(home);
			return page("Chat rooms", parts.toArray(new String[parts.size()]));
		}
		String title = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		return page(title, title + " is not offered by this test gateway.", home);
	}

	/**
	 * The account settings page: a form (status message, whether the profile shows the mobile
	 * number, "about me", and whether contacts see a new status message in their news) that posts
	 * back to /page/settings. A message of the last save comes first.
	 */
	private String settings(Store.Account a, String saved) {
		String u = a.user;
		StringBuilder f = new StringBuilder();
		f.append("<form method=\"post\" action=\"").append(gw.baseUrl).append("/page/settings\">\n");
		f.append("<input type=\"hidden\" name=\"u\" value=\"").append(u).append("\">\n");
		f.append("Status message:\n<br>\n");
		f.append("<input type=\"text\" name=\"status\" value=\"").append(value(a.status)).append("\" size=\"10\" alt=\"Status message\">\n");
		f.append("Mobile number on my profile:\n<br>\n<select name=\"mobile\" size=\"10\">\n");
		f.append("<option value=\"0\"").append(a.showMobile ? "" : " selected").append(">\nHidden\n</option>\n");
		f.append("<option value=\"1\"").append(a.showMobile ? " selected" : "").append(">\nShown\n</option>\n</select>\n");
		f.append("About me:\n<br>\n<textarea name=\"about\" rows=\"2\" cols=\"10\" alt=\"About me\">\n").append(value(a.about == null ? "" : a.about)).append("\n</textarea>\n");
		f.append("<input type=\"checkbox\" name=\"news\" checked>\nTell my contacts in their news\n<br>\n");
		f.append("<input type=\"submit\" name=\"save\" value=\"Save\">\n</form>\n");
		String base = gw.baseUrl, e = enc(a.user);
		return page("Account settings", saved == null ? "Change what others see of you:" : saved, "<p>\n" + f + "</p>",
				"@" + base + "/page/profile?u=" + e + " My profile", "@" + base + "/page/inbox?u=" + e + " Home");
	}

	/** A value attribute or the line of a text area: the browser reads it up to the closing quote or the line's end and decodes nothing in it. */
	private static String value(String v) {
		return v.replace("\"", "'").replace("<", "").replace(">", "").replace('\n', ' ').replace('\r', ' ');
	}

	/** A post of the account settings form: saved for a signed-in user, and the form again with what was saved. */
	private String saveSettings(Map<String, String> f) {
		Store.Account a = gw.store.get(f.get("u"));
		if (a == null || !gw.handler.online.containsKey(a.user)) {
			return page("Account settings", "Please sign in first: settings are saved for a signed-in user only.");
		}
		StringBuilder saved = new StringBuilder("Saved.");
		if (f.containsKey("status")) {
			gw.handler.setStatus(a, f.get("status").trim(), f.containsKey("news"));
			saved.append("\nStatus message: ").append(a.status.isEmpty() ? "(none)" : a.status);
		}
		if (f.containsKey("mobile")) {
			a.showMobile = "1".equals(f.get("mobile"));
			saved.append("\nMobile number on my profile: ").append(a.showMobile ? "shown" : "hidden");
		}
		if (f.containsKey("about")) {
			a.about = f.get("about").trim();
			saved.append("\nAbout me: ").append(a.about.isEmpty() ? "(none)" : a.about);
		}
		gw.changed();
		Gateway.log("%s saved the account settings %s", a.user, f.keySet());
		return settings(a, saved.toString());
	}

	private String presence(Session s) {
		return s == null ? "offline" : s.presence == 1 ? "online" : s.presence == 99 ? "invisible" : s.presence == 3 ? "away" : s.presence == 4 ? "busy" : "online (" + s.presence + ")";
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
				"@" + gw.baseUrl + "/outbox SMS sent and open captchas", "@" + gw.baseUrl + "/notice Send a notice", "@" + gw.baseUrl + "/page/help? Help").getBytes(StandardCharsets.UTF_8);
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

	/**
	 * The tester's form for notices (GET), or a notice sent (POST, fields user, kind and those of
	 * Handler.notice): the result, the form again and the answers users gave.
	 */
	private byte[] notice(String form) {
		String result = null;
		if (form != null) {
			Map<String, String> f = Gateway.query(form);
			result = gw.handler.notice(f.get("user") == null ? "" : f.get("user").trim(), f.get("kind") == null ? "" : f.get("kind"), f);
		}
		StringBuilder sb = new StringBuilder("<html>\n<head>\n<title>\nSend a notice\n</title>\n</head>\n<body>\n");
		if (result != null) {
			sb.append("<p id=\"result\">\n").append(esc(result)).append("\n</p>\n");
		}
		sb.append("<form method=\"post\" action=\"/notice\">\n<p>\nUser <input name=\"user\"> Kind <select name=\"kind\">\n");
		for (String k : Handler.NOTICES) {
			sb.append("<option>").append(k).append("</option>\n");
		}
		sb.append("</select>\n</p>\n<p>\nText <input name=\"text\" size=\"60\"> Title <input name=\"title\"> URL <input name=\"url\" size=\"40\">\n</p>\n")
				.append("<p>\n<label><input type=\"checkbox\" name=\"warning\"> warning (info)</label> Seconds (event: closes by itself; disconnect: retry delay) <input name=\"seconds\" size=\"4\">")
				.append(" Retries (disconnect) <input name=\"retries\" size=\"3\"> Command (1 first tab, 2 default theme, 3 clear smileys, 4 English and sign in again, 5 quit) <input name=\"code\" size=\"2\">\n</p>\n")
				.append("<p>\nTheme id <input name=\"id\" size=\"4\"> colours, rrggbb: panel fill (123) <input name=\"c123\" size=\"7\"> frame (124) <input name=\"c124\" size=\"7\">")
				.append(" menu frame (21) <input name=\"c21\" size=\"7\"> overlay (33) <input name=\"c33\" size=\"7\">\n</p>\n<p>\n<input type=\"submit\" value=\"Send\">\n</p>\n</form>\n");
		sb.append("<p>\nAnnouncement after sign-in: ").append(gw.handler.announcement == null ? "none" : esc(gw.handler.announcement)).append("\n</p>\n<p>\nAnswers, newest first:\n");
		for (String a : gw.handler.answers) {
			sb.append("<br>\n").append(esc(a)).append('\n');
		}
		return sb.append("</p>\n</body>\n</html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}
}
