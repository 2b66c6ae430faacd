// Part of the stand-in for the messaging gateway, for running and testing the client: the requests and their answers.
package gateway;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import unnamed.DataPacket;

import static gateway.Pk.num;
import static gateway.Pk.str;
import static gateway.Pk.text;

/**
 * Answers the client's requests: every request gets an answer with
 * its flags; pushes go to the other sessions. Runs under the Gateway's lock.
 */
final class Handler {
	static final int CAPTCHA_LIFE = 10 * 60000, MAX_OFFLINE = 200, ROOM_PAGE = 10, ROOM_SIZE = 25, NEWS_KEPT = 200, NEWS_SHOWN = 10;
	static final long NEWS_AGE = 7 * 86400000L;
	static final String DIAL_IN = "+4980055501"; // the access number of dial-in calls (805 -> 804)
	static final String USER_RULE = "3 to 20 characters: letters a-z, digits, '.', '_' or '-', starting with a letter";

	static final class Captcha {
		final String answer;
		final byte[] png;
		final long expires = System.currentTimeMillis() + CAPTCHA_LIFE;

		Captcha(String answer, byte[] png) {
			this.answer = answer;
			this.png = png;
		}
	}

	static final class Room {
		final String name;
		final String creator;
		final boolean permanent;
		final Set<String> members = new LinkedHashSet<String>(), admins = new LinkedHashSet<String>(), voiced = new LinkedHashSet<String>();

		Room(String name, String creator, boolean permanent) {
			this.name = name;
			this.creator = creator;
			this.permanent = permanent;
		}
	}

	private final Gateway gw;
	private final Store st;
	final Map<String, Session> online = new HashMap<String, Session>(); // username -> its signed-in session
	final Map<String, Captcha> captchas = new HashMap<String, Captcha>(); // token -> answer
	final LinkedList<String> outbox = new LinkedList<String>(); // the "SMS" sent, newest first
	final Map<String, Room> rooms = new TreeMap<String, Room>(); // lower-cased name -> room
	final Map<String, Set<String>> chats = new HashMap<String, Set<String>>(); // group chat id -> members
	final LinkedList<News> news = new LinkedList<News>(); // what users did, newest first (push 422)
	private int nextChat = 1;

	/** One line of the contacts' news (422): who did what, when. Types: 1 status message, 2 display picture, 3 photo. */
	static final class News {
		final long time = System.currentTimeMillis();
		final String user;
		final int type;
		final String html;

		News(String user, int type, String html) {
			this.user = user;
			this.type = type;
			this.html = html;
		}
	}

	Handler(Gateway gw) {
		this.gw = gw;
		this.st = gw.store;
		for (String name : new String[] {"Lobby", "Help"}) {
			rooms.put(name.toLowerCase(), new Room(name, null, true));
		}
	}

	/** Requests that need no signed-in session. */
	static boolean anonymous(int id) {
		return id == 2 || id == 7 || id == 101 || id == 103 || id == 200 || id == 202 || id == 904 || id == 913 || id == 998 || id == 999;
	}

	private static List<DataPacket> one(Pk p) {
		List<DataPacket> l = new ArrayList<DataPacket>();
		l.add(p.p);
		return l;
	}

	private static List<DataPacket> ok() {
		return one(new Pk(1));
	}

	private static List<DataPacket> ok(String message) {
		return one(new Pk(1).s(1, message));
	}

	private static List<DataPacket> error(String message) {
		return one(new Pk(0).s(2, message));
	}

	String url(String path) {
		return gw.baseUrl + path;
	}

	void sms(String to, String text) {
		String line = new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()) + "  to " + to + ": " + text;
		outbox.addFirst(line);
		if (outbox.size() > 200) {
			outbox.removeLast();
		}
		Gateway.log("[SMS] to %s: %s", to, text);
	}

	void expire(long now) {
		for (Iterator<Captcha> it = captchas.values().iterator(); it.hasNext();) {
			if (it.next().expires < now) {
				it.remove();
			}
		}
	}

	List<DataPacket> handle(Session s, DataPacket q) {
		s.deferred = new ArrayList<DataPacket>();
		try {
			List<DataPacket> replies = dispatch(s, q);
			for (DataPacket r : replies) {
				r.setFlags(q.getFlags());
			}
			// pushes to this session made while answering come after the answer
			List<DataPacket> all = new ArrayList<DataPacket>(replies);
			all.addAll(s.deferred);
			return all;
		} finally {
			s.deferred = null;
		}
	}

	private List<DataPacket> dispatch(Session s, DataPacket q) {
		switch (q.packetId) {
		case 2: // connection test and keep-alive
			return one(new Pk(3));
		case 101:
			s.screenW = num(q, 1, 0);
			s.screenH = num(q, 2, 0);
			return one(captcha(s, 102, null));
		case 103:
			return register(s, q);
		case 7:
			return one(new Pk(6).s(1, info(num(q, 1, 0))));
		case 904:
			return forgotPassword(text(q, 2));
		case 200:
			return loginStart(s, q);
		case 202:
			return loginFinish(s, q);
		case 913:
			return emoticon(text(q, 1));
		case 998:
		case 999:
			return fetch(q);
		}
		if (s.account == null) {
			return error("Please sign in first.");
		}
		Store.Account a = s.account;
		switch (q.packetId) {
		case 300:
			signOut(s, "signed out");
			return ok();
		case 400:
			return roster(s);
		case 419:
			s.ready = true;
			afterRoster(s, true);
			return ok();
		case 204:
			return activate(a, text(q, 1));
		case 205:
			return resendCode(a, text(q, 1));
		case 405:
			return addContact(s, q);
		case 406:
			if (a.contacts.remove(num(q, 1, -1)) == null) {
				return error("This contact is not in your list.");
			}
			rosterChanged(a);
			return ok();
		case 407:
			return editContact(a, q);
		case 408: {
			String name = text(q, 2);
			if (name.isEmpty()) {
				return error("Type a name for the group.");
			}
			for (Store.Group g : a.groups.values()) {
				if (g.name.equalsIgnoreCase(name)) {
					return error("You already have a group named " + g.name + ".");
				}
			}
			Store.Group g = new Store.Group(a.nextId++, name);
			a.groups.put(g.id, g);
			rosterChanged(a);
			return one(new Pk(401).i(1, g.id).s(2, g.name));
		}
		case 409: {
			int id = num(q, 1, -1);
			for (Store.Contact c : a.contacts.values()) {
				if (c.group == id) {
					return error("Move or delete the contacts of this group first.");
				}
			}
			if (a.groups.remove(id) == null) {
				return error("This group does not exist.");
			}
			rosterChanged(a);
			return ok();
		}
		case 410: {
			Store.Group g = a.groups.get(num(q, 1, -1));
			if (g == null || text(q, 2).isEmpty()) {
				return error(g == null ? "This group does not exist." : "Type a name for the group.");
			}
			g.name = text(q, 2);
			rosterChanged(a);
			return ok();
		}
		case 411: {
			Store.Contact c = a.contacts.get(num(q, 1, -1));
			int g = num(q, 2, -1);
			if (c == null || (g != -1 && !a.groups.containsKey(g))) {
				return error(c == null ? "This contact is not in your list." : "This group does not exist.");
			}
			c.group = g;
			rosterChanged(a);
			return ok();
		}
		case 413:
			return acceptRequest(s, q);
		case 414:
			a.requests.remove(text(q, 1).toLowerCase());
			gw.changed();
			return ok();
		case 417: {
			String u = text(q, 1).toLowerCase();
			a.requests.remove(u);
			a.blocked.add(u);
			a.allowed.remove(u);
			showPresence(a);
			gw.changed();
			return ok();
		}
		case 600:
			s.presence = num(q, 1, 1);
			showPresence(a);
			return ok();
		case 601:
			setStatus(a, text(q, 1), true);
			return ok();
		case 602:
			setPicture(a, text(q, 1));
			return ok();
		case 504:
			return upload(a, q);
		case 500:
			return message(s, q);
		case 700:
			return roomList(q);
		case 703:
			return joinRoom(s, text(q, 1));
		case 704:
			return leaveRoom(s, text(q, 1), " left the room.");
		case 705:
			return createRoom(s, text(q, 1));
		case 707: {
			Room r = rooms.get(text(q, 1).toLowerCase());
			if (r == null) {
				return error("There is no room " + text(q, 1) + ".");
			}
			return one(new Pk(708).s(2, list(r.members)).s(3, list(r.admins)).s(4, list(r.voiced)));
		}
		case 706:
		case 709:
		case 710:
			return moderate(s, q.packetId, text(q, 1), text(q, 2).toLowerCase());
		case 751:
		case 752:
			return invite(s, q);
		case 753:
			return leaveChat(s, text(q, 1));
		case 754: {
			Set<String> members = chats.get(text(q, 1));
			if (members == null || !members.contains(a.user)) {
				return error("You are not in this group chat.");
			}
			return one(new Pk(755).s(2, list(members)));
		}
		case 910:
			return one(new Pk(1).s(1, pageUrl(a, num(q, 1, 0))));
		case 905: {
			Pk p = new Pk(906);
			for (Map.Entry<Integer, byte[]> e : a.im.entrySet()) {
				p.raw(e.getKey(), e.getValue());
			}
			return one(p);
		}
		case 907: { // the external accounts: a network whose account is set anew is signed in, one whose account is removed is signed out
			Map<Integer, byte[]> before = new HashMap<Integer, byte[]>(a.im);
			for (int k = 15; k <= 26; k++) {
				byte[] v = Pk.raw(q, k);
				if (v != null) {
					a.im.put(k, v);
				}
			}
			gw.changed();
			boolean handlesChanged = false;
			for (int net : NETWORKS) {
				int k = imKey(net);
				boolean changed = !Arrays.equals(before.get(k), a.im.get(k)) || !Arrays.equals(before.get(k + 1), a.im.get(k + 1));
				String old = before.get(k) == null ? "" : new String(before.get(k), java.nio.charset.StandardCharsets.UTF_8).trim();
				if (imText(a, k).isEmpty() && s.networks.remove(net)) {
					s.push(new Pk(207).b(1, net).b(2, 0).s(3, "Your account has been removed, so you are signed out of this network.").p);
				} else if (!imText(a, k).isEmpty() && changed) {
					s.networks.add(net);
					Gateway.log("%s external network %d: signed in as %s", s.who(), net, imText(a, k));
					s.push(new Pk(207).b(1, net).b(2, 1).p);
				}
				if (!old.equals(imText(a, k))) {
					handlesChanged = true;
					showHandle(net, old);
				}
				if (changed) {
					showHandle(net, imText(a, k));
				}
			}
			if (handlesChanged) { // the contacts who see a get a's rows with the new handles
				for (Object[] w : watchers(a)) {
					((Session) w[0]).push(contact(((Session) w[0]).account, ((Session) w[0]).account.contacts.get((Integer) w[1])).p);
				}
			}
			return ok();
		}
		case 206: // sign-in to an external IM network: the stand-in plays it, any account set for it signs in
			if (imText(a, imKey(num(q, 1, 0))).isEmpty()) {
				return error("Please set your account for this network first.");
			}
			s.networks.add(num(q, 1, 0));
			Gateway.log("%s external network %d: signed in as %s", s.who(), num(q, 1, 0), imText(a, imKey(num(q, 1, 0))));
			showHandle(num(q, 1, 0), imText(a, imKey(num(q, 1, 0))));
			return ok();
		case 302:
			s.networks.remove(num(q, 1, 0));
			showHandle(num(q, 1, 0), imText(a, imKey(num(q, 1, 0))));
			return ok();
		case 800: {
			String from = text(q, 1), to = text(q, 2);
			if (num(q, 4, 0) == 1) { // key 5: 2 = call me first
				return ok(num(q, 5, 1) == 2 ? "Call " + from + " first and then connect it to " + to + "?" : "Call " + to + " and connect it to " + from + "?");
			}
			Gateway.log("[CALL] %s asks to connect %s with %s (no telephone network on the stand-in)", a.user, from, to);
			return ok("The call between " + from + " and " + to + " has been requested.");
		}
		case 805: // dial-in: the phone dials the gateway's access number (804), which puts it through
			Gateway.log("[CALL] %s dials in from %s to %s via %s", a.user, text(q, 1), text(q, 2), DIAL_IN);
			return one(new Pk(804).s(1, DIAL_IN).s(2, "Dial " + DIAL_IN + " to be put through to " + text(q, 2) + "?"));
		case 900: {
			String to = mobile(text(q, 1));
			if (to == null) {
				return error("Type the mobile number with its country code, e.g. +4915112345678.");
			}
			sms(to, a.user + " invites you to the messenger. " + text(q, 2));
			return ok("An invitation has been sent to " + to + ".");
		}
		case 9:
		case 807:
			return answered(s, q);
		default:
			return error("Request " + q.packetId + " is not supported by this gateway.");
		}
	}

	// ---- registration, activation, password ------------------------------------------------------

	private Pk captcha(Session s, int id, String error) {
		String answer = "";
		for (int i = 0; i < 5; i++) {
			answer += (char) ('0' + Gateway.RANDOM.nextInt(10));
		}
		int side = s.screenW > 0 && s.screenH > 0 ? Math.min(s.screenW, s.screenH) : Math.max(s.screenW, 160);
		int w = Math.max(90, Math.min(150, side - 40)), h = Math.max(28, w * 3 / 10);
		byte[] png = Images.captcha(answer, w, h);
		String token = Gateway.randomId(12);
		captchas.put(token, new Captcha(answer, png));
		Gateway.log("[captcha] %s shows %s  (%s/captcha/%s.png)", token, answer, gw.baseUrl, token);
		return new Pk(id).s(1, error != null ? error : "+").s(2, token).raw(3, png);
	}

	private List<DataPacket> register(Session s, DataPacket q) {
		String user = text(q, 1).toLowerCase(Locale.ROOT), password = text(q, 2), mobile = mobile(text(q, 3));
		Captcha c = captchas.remove(text(q, 4));
		String err;
		if (c == null || c.expires < System.currentTimeMillis()) {
			err = "The picture has expired. Please type the characters of the new picture.";
		} else if (!c.answer.equals(text(q, 5).replace(" ", ""))) {
			err = "The characters you typed do not match the picture. Please try again.";
		} else if (!user.matches("[a-z][a-z0-9._-]{2,19}")) {
			err = "A username has " + USER_RULE + ".";
		} else if (st.get(user) != null) {
			err = "The username " + user + " is taken. Please choose another one.";
		} else if (password.length() < 4 || password.length() > 20) {
			err = "A password has 4 to 20 characters.";
		} else if (password.equalsIgnoreCase(user)) {
			err = "The password must differ from the username.";
		} else if (mobile == null) {
			err = "Type your mobile number with its country code, e.g. +4915112345678.";
		} else {
			err = null;
		}
		if (err != null) {
			Gateway.log("%s registration of '%s' refused: %s", s.who(), user, err);
			return one(captcha(s, 104, err));
		}
		Store.Account a = new Store.Account();
		a.user = user;
		a.password = password;
		a.mobile = mobile;
		st.accounts.put(user, a);
		sendCode(a);
		gw.changed();
		return ok("Welcome, " + user + "! Your account has been created. An activation code has been sent to " + mobile
				+ " by SMS; enter it after you sign in.");
	}

	/** "+" and 7 to 15 digits ("00" counts as "+"; spaces, dots, dashes and brackets are dropped), or null. */
	static String mobile(String typed) {
		String m = typed.replaceAll("[\\s.()/-]", "");
		if (m.startsWith("00")) {
			m = "+" + m.substring(2);
		}
		return m.matches("\\+?[1-9][0-9]{6,14}") ? (m.startsWith("+") ? m : "+" + m) : null;
	}

	private void sendCode(Store.Account a) {
		a.code = String.valueOf(100000 + Gateway.RANDOM.nextInt(900000));
		a.codeTries = 0;
		sms(a.mobile, "Your activation code for " + a.user + " is " + a.code + ".");
	}

	private List<DataPacket> activate(Store.Account a, String code) {
		if (a.activated) {
			return ok("Your account is already activated.");
		}
		if (a.code == null) {
			return error("Please ask for a new activation code.");
		}
		if (!a.code.equals(code.replace(" ", ""))) {
			if (++a.codeTries >= 5) {
				a.code = null;
				gw.changed();
				return error("Wrong activation code. Too many tries: please ask for a new code.");
			}
			return error("Wrong activation code. Please check the SMS and try again.");
		}
		a.activated = true;
		a.code = null;
		gw.changed();
		return ok("Thank you! Your account " + a.user + " is activated.");
	}

	private List<DataPacket> resendCode(Store.Account a, String typed) {
		String m = mobile(typed);
		if (m == null) {
			return error("Type your mobile number with its country code, e.g. +4915112345678.");
		}
		a.mobile = m;
		sendCode(a);
		gw.changed();
		return ok();
	}

	private List<DataPacket> forgotPassword(String typed) {
		String m = mobile(typed);
		List<Store.Account> list = m == null ? Collections.<Store.Account>emptyList() : st.byMobile(m);
		if (list.isEmpty()) {
			return error(m == null ? "Type your mobile number with its country code, e.g. +4915112345678." : "No account uses the mobile number " + m + ".");
		}
		for (Store.Account a : list) {
			sms(m, "Your username is " + a.user + " and your password is " + a.password + ".");
		}
		return ok();
	}

	private String info(int which) {
		switch (which) {
		case 1:
			return "Type a part of a room name to find the rooms whose names contain it.\nLeave the field empty to list every room.\nRooms are listed "
					+ ROOM_PAGE + " to a page.";
		case 2:
			return "A room name has 3 to 20 characters and must not be in use.\nYou become the room's administrator: you can remove members and give or take their voice.\n"
					+ "A room is closed when its last member leaves.\nA room holds " + ROOM_SIZE + " members at most.";
		case 4:
			return "A call connects two telephone numbers: the gateway calls the first number and then connects the second one.\n"
					+ "This test gateway has no telephone network: calls are accepted and written to its log only.";
		case 5:
			return "Terms of use of this test gateway.\nA username has " + USER_RULE + ". A password has 4 to 20 characters and is not case-sensitive.\n"
					+ "Your mobile number receives your activation code and, when you ask for it, your password. On this test gateway an SMS is not sent: it is written to the gateway's log and listed at "
					+ url("/outbox") + ".\nAccounts, contacts and messages are kept by the test gateway only while it runs, unless it keeps them in a data file.";
		default:
			return "No help is available for this item.";
		}
	}

	// ---- sign-in -------------------------------------------------------------------------------------

	private List<DataPacket> loginStart(Session s, DataPacket q) {
		if (s.account != null) {
			signOut(s, "signs in again");
		}
		String user = text(q, 5).toLowerCase(Locale.ROOT);
		if (user.isEmpty()) {
			return error("Please type your username.");
		}
		s.pendingUser = user;
		s.challenge = Gateway.randomId(12);
		s.loginPresence = num(q, 9, 1) == 99 ? 99 : 1;
		s.client = text(q, 7) + " on " + text(q, 8) + ", " + num(q, 12, 0) + "x" + num(q, 13, 0) + ", " + text(q, 15);
		s.language = text(q, 15);
		s.theme = num(q, 16, 0);
		Gateway.log("%s sign-in of %s%s, client %s (version %d, theme %d)", s.who(), user, s.loginPresence == 99 ? " (invisible)" : "", s.client,
				num(q, 3, 0), num(q, 16, 0));
		return one(new Pk(201).s(1, s.challenge).s(2, s.id));
	}

	/** What the client sends in 202: (challenge + lower-cased password).hashCode(). */
	static boolean passwordMatches(String challenge, String password, int answer) {
		StringBuilder latin = new StringBuilder(); // CLDC lower-cases only the first 256 characters
		for (char c : password.toCharArray()) {
			latin.append(c < 256 ? Character.toLowerCase(c) : c);
		}
		return (challenge + password.toLowerCase(Locale.ROOT)).hashCode() == answer || (challenge + latin).hashCode() == answer;
	}

	private List<DataPacket> loginFinish(Session s, DataPacket q) {
		String challenge = s.challenge;
		s.challenge = null;
		if (challenge == null || s.pendingUser == null) {
			return error("Please sign in again.");
		}
		Store.Account a = st.get(s.pendingUser);
		long now = System.currentTimeMillis();
		if (a != null && a.lockedUntil > now) {
			return error("Too many failed sign-ins. Please try again in " + ((a.lockedUntil - now) / 60000 + 1) + " minutes.");
		}
		if (a == null || !passwordMatches(challenge, a.password, num(q, 1, 0))) {
			Gateway.log("%s sign-in refused: %s", s.who(), a == null ? "no such user" : "wrong password");
			if (a != null && ++a.failedLogins >= 5) {
				a.failedLogins = 0;
				a.lockedUntil = now + 5 * 60000;
			}
			s.pendingUser = null;
			return error("Wrong username or password.");
		}
		a.failedLogins = 0;
		s.pendingUser = null;
		Session old = online.get(a.user);
		if (old != null && old != s) {
			old.push(new Pk(301).s(1, "You have signed in from another place.").p);
			gw.end(old, "signed in from another place");
		}
		s.account = a;
		s.presence = s.loginPresence;
		online.put(a.user, s);
		showPresence(a);
		Pk p = new Pk(203).s(1, a.mobile).b(2, a.activated ? 1 : 0).i(20, a.version);
		p.b(6, slot(a, 15)).b(8, slot(a, 18)).b(17, slot(a, 24)).b(7, slot(a, 21));
		p.b(18, 1); // calls: "call me first" and dial-in are offered
		p.s(13, url("/page/inbox?u=" + a.user + "&")).i(14, a.offline.size()).i(16, EMOTICON_SIZE);
		if (announcement != null) {
			p.s(3, announcement).b(4, announcementPage ? 0 : 1);
		}
		if (a.theme != null && themeId(a.theme) != s.theme) {
			s.push(themePacket(a.theme));
		}
		return one(p);
	}

	/** The external IM networks (206/302/207 key 1). */
	static final int[] NETWORKS = {2, 4, 6, 3};

	/** The 906/907 key of a network's username; its password and flag follow it. */
	static int imKey(int net) {
		return net == 2 ? 15 : net == 4 ? 18 : net == 6 ? 24 : 21;
	}

	/** The tab type (500 key 1) of a network's chats; a contact's handle there is 402 key 2 * type + 6, its presence the key after it and 404 key type - 1. */
	static int imType(int net) {
		return net == 2 ? 4 : net == 4 ? 6 : net == 6 ? 8 : 5;
	}

	/** A contact's handle on a network: the one its owner typed (407), else the contact's own account there when the contact shows itself to the owner. */
	String handle(Store.Account owner, Store.Contact c, int net) {
		String h = c.handles.get(2 * imType(net) + 6);
		Store.Account t = c.user != null ? st.get(c.user) : null;
		if (h != null || t == null || !t.allowed.contains(owner.user) || t.blocked.contains(owner.user)) {
			return h;
		}
		return imText(t, imKey(net)).isEmpty() ? null : imText(t, imKey(net));
	}

	/** The session signed in to a network with this handle, or null. */
	Session onNetwork(int net, String handle) {
		for (Session o : online.values()) {
			if (handle != null && o.networks.contains(net) && imText(o.account, imKey(net)).equalsIgnoreCase(handle)) {
				return o;
			}
		}
		return null;
	}

	/** Tells everyone whose list has this handle on a network whether it is signed in there (404). */
	void showHandle(int net, String handle) {
		if (handle.isEmpty()) {
			return;
		}
		int seen = onNetwork(net, handle) != null ? 1 : 99;
		for (Session w : online.values()) {
			for (Store.Contact c : w.ready ? w.account.contacts.values() : new ArrayList<Store.Contact>()) {
				if (handle.equalsIgnoreCase(handle(w.account, c, net))) {
					w.push(new Pk(404).i(1, c.id).b(imType(net) - 1, seen).p);
				}
			}
		}
	}

	private static String imText(Store.Account a, int key) {
		byte[] v = a.im.get(key);
		return v == null ? "" : new String(v, java.nio.charset.StandardCharsets.UTF_8).trim();
	}

	/** 203 keys 6/8/17/7: 1 when the external account whose username is under key k is set. */
	private static int slot(Store.Account a, int key) {
		byte[] v = a.im.get(key);
		return v != null && v.length > 0 ? 1 : 0;
	}

	void signOut(Session s, String why) {
		Store.Account a = s.account;
		if (a == null) {
			return;
		}
		for (String room : new ArrayList<String>(s.rooms)) {
			leaveRoom(s, room, " left the room.");
		}
		for (String chat : new ArrayList<String>(s.chats)) {
			leaveChat(s, chat);
		}
		if (online.get(a.user) == s) {
			online.remove(a.user);
			s.presence = 99;
			showPresence(a);
			for (int net : new ArrayList<Integer>(s.networks)) { // the external networks sign out with it
				s.networks.remove(net);
				showHandle(net, imText(a, imKey(net)));
			}
		}
		s.account = null;
		s.ready = false;
		Gateway.log("%s %s signed out (%s)", s.who(), a.user, why);
	}

	// ---- contact list and presence --------------------------------------------------------------------

	private List<DataPacket> roster(Session s) {
		Store.Account a = s.account;
		List<DataPacket> l = new ArrayList<DataPacket>();
		for (Store.Group g : a.groups.values()) {
			l.add(new Pk(401).i(1, g.id).s(2, g.name).p);
		}
		for (Store.Contact c : a.contacts.values()) {
			l.add(contact(a, c).p);
		}
		l.add(new Pk(403).p);
		s.ready = true;
		afterRoster(s, false);
		return l;
	}

	/** Once the client has its list: its own row, presence (for a cached list), contact requests, offline messages. */
	private void afterRoster(Session s, boolean cached) {
		Store.Account a = s.account;
		showOwn(a);
		if (a.emoticonSet != EMOTICON_SET) { // pictures the phone keeps from another set are dropped
			s.push(new Pk(915).p);
			a.emoticonSet = EMOTICON_SET;
			gw.changed();
		}
		s.push(new Pk(916).s(1, keywords(0)).s(2, keywords(1)).p);
		if (cached) { // the client's copy has no presence and may hold old status messages
			for (Store.Contact c : a.contacts.values()) {
				for (int net : NETWORKS) {
					if (onNetwork(net, handle(a, c, net)) != null) {
						s.push(new Pk(404).i(1, c.id).b(imType(net) - 1, 1).p);
					}
				}
				Store.Account t = st.get(c.user);
				if (t == null || !t.allowed.contains(a.user) || t.blocked.contains(a.user)) {
					continue;
				}
				if (seenPresence(a, c.user) != 99) {
					s.push(new Pk(404).i(1, c.id).b(2, seenPresence(a, c.user)).p);
				}
				if (!t.status.isEmpty()) { // the client shows an empty one as "name - "
					s.push(new Pk(421).i(1, c.id).s(2, t.status).p);
				}
				if (t.picture != null) {
					s.push(new Pk(423).i(1, c.id).s(2, t.picture).p);
				}
			}
		}
		int shown = 0;
		for (News n : news) {
			Store.Account t = st.get(n.user);
			if (shown < NEWS_SHOWN && t != null && a.contactByUser(n.user) != null && t.allowed.contains(a.user) && !t.blocked.contains(a.user)) {
				s.push(news(n));
				shown++;
			}
		}
		for (String from : a.requests.keySet()) {
			s.push(new Pk(412).s(1, from).s(2, url("/page/profile?u=" + from + "&from=1")).p);
		}
		for (byte[] b : a.offline) {
			try {
				s.push(Pk.read(new ByteArrayInputStream(b)));
			} catch (Exception e) {
				Gateway.log("dropped a stored message: %s", e);
			}
		}
		if (!a.offline.isEmpty()) {
			a.offline.clear();
			gw.changed();
		}
	}

	/** What viewer sees of user: its presence when signed in and viewer may see it, else 99 (offline). */
	int seenPresence(Store.Account viewer, String user) {
		Store.Account t = st.get(user);
		Session ts = online.get(user);
		if (t == null || ts == null || !t.allowed.contains(viewer.user) || t.blocked.contains(viewer.user)) {
			return 99;
		}
		return ts.presence;
	}

	private Pk contact(Store.Account owner, Store.Contact c) {
		Pk p = new Pk(402).i(1, c.id).s(3, c.name != null ? c.name : c.user != null ? c.user : c.phone != null ? c.phone : "?");
		if (c.group != -1 && owner.groups.containsKey(c.group)) {
			p.i(2, c.group);
		}
		if (c.phone != null && !c.phone.isEmpty()) {
			p.s(8, c.phone);
		}
		if (c.user != null) {
			p.s(12, c.user).b(13, seenPresence(owner, c.user));
			Store.Account t = st.get(c.user);
			if (t != null && t.allowed.contains(owner.user) && !t.blocked.contains(owner.user)) {
				if (!t.status.isEmpty()) {
					p.s(27, t.status);
				}
				p.s(28, t.picture);
			}
		}
		for (int net : NETWORKS) { // the handles on external networks, online while signed in there
			String h = handle(owner, c, net);
			if (h != null) {
				p.s(2 * imType(net) + 6, h).b(2 * imType(net) + 7, onNetwork(net, h) != null ? 1 : 99);
			}
		}
		return p;
	}

	/** The signed-in sessions that show a's presence, each with a's contact id in its list. */
	List<Object[]> watchers(Store.Account a) {
		List<Object[]> l = new ArrayList<Object[]>();
		for (Session w : online.values()) {
			Store.Contact c = w.account.contactByUser(a.user);
			if (w.ready && c != null && a.allowed.contains(w.account.user)) {
				l.add(new Object[] {w, c.id});
			}
		}
		return l;
	}

	/** Tells everyone who has a in the list what they may now see of a (404). */
	private void showPresence(Store.Account a) {
		for (Session w : online.values()) {
			Store.Contact c = w.account.contactByUser(a.user);
			if (w.ready && c != null) {
				w.push(new Pk(404).i(1, c.id).b(2, seenPresence(w.account, a.user)).p);
			}
		}
	}

	private void setPicture(Store.Account a, String pictureUrl) {
		a.picture = pictureUrl;
		gw.changed();
		for (Object[] w : watchers(a)) {
			((Session) w[0]).push(new Pk(423).i(1, (Integer) w[1]).s(2, pictureUrl).p);
		}
		showOwn(a);
		addNews(a, 2, "has a new display picture.");
	}

	/** A new status message (601, or the account settings page): 421 to the watchers, and a line of news when asked. */
	void setStatus(Store.Account a, String status, boolean tell) {
		if (status.equals(a.status)) {
			return;
		}
		a.status = status;
		gw.changed();
		for (Object[] w : watchers(a)) {
			((Session) w[0]).push(new Pk(421).i(1, (Integer) w[1]).s(2, a.status).p);
		}
		showOwn(a);
		if (tell && !status.isEmpty()) {
			addNews(a, 1, "changed the status message: " + status.replace("<", "").replace(">", ""));
		}
	}

	/**
	 * Something a did, for the news of everyone who may see a (watchers, now as 422 with age 0,
	 * and at their next sign-ins with its age). The text starts with a link to a's profile. The
	 * client's news reads no entities, so callers leave '<' and '>' out of what a typed.
	 */
	private void addNews(Store.Account a, int type, String what) {
		News n = new News(a.user, type, "<a href=\"" + url("/page/profile?u=" + a.user + "&") + "\">" + a.user + "</a> " + what);
		news.addFirst(n);
		while (news.size() > NEWS_KEPT || news.getLast().time < n.time - NEWS_AGE) {
			news.removeLast();
		}
		for (Object[] w : watchers(a)) {
			((Session) w[0]).push(news(n));
		}
	}

	/** 422 {1: seconds ago, 2: type, 3: picture of the user, 4: the text}. */
	private DataPacket news(News n) {
		Store.Account a = st.get(n.user);
		String picture = a != null && a.picture != null ? a.picture : url("/img/avatar/" + n.user + ".png?s=24");
		return new Pk(422).i(1, (int) ((System.currentTimeMillis() - n.time) / 1000)).b(2, n.type).s(3, picture).s(4, n.html).p;
	}

	/** The user's own row at the top of its list: status message and picture (603). */
	private void showOwn(Store.Account a) {
		Session s = online.get(a.user);
		if (s != null && s.ready) {
			s.push(new Pk(603).s(1, a.status).s(2, a.picture).p);
		}
	}

	/** The list changed: the client learns the new version (420) and keeps its cache. */
	private void rosterChanged(Store.Account a) {
		a.touchRoster();
		gw.changed();
		Session s = online.get(a.user);
		if (s != null) {
			s.push(new Pk(420).i(1, a.version).l(2, a.versionTime).p);
		}
	}

	private List<DataPacket> addContact(Session s, DataPacket q) {
		Store.Account a = s.account;
		String user = text(q, 12).toLowerCase(Locale.ROOT), phone = text(q, 8), name = text(q, 3);
		int group = num(q, 2, -1);
		if (group != -1 && !a.groups.containsKey(group)) {
			group = -1;
		}
		Store.Contact c = new Store.Contact(0);
		if (!user.isEmpty()) {
			Store.Account t = st.get(user);
			if (t == null) {
				return error("There is no user " + user + ".");
			}
			if (t == a) {
				return error("You cannot add yourself.");
			}
			if (a.contactByUser(user) != null) {
				return error(user + " is already in your contact list.");
			}
			c = new Store.Contact(a.nextId++);
			c.user = user;
			c.name = name.isEmpty() ? user : name;
			c.shareMobile = num(q, 24, 0) == 1;
			if (!t.allowed.contains(a.user) && !t.blocked.contains(a.user)) {
				String intro = text(q, 26);
				t.requests.put(a.user, intro);
				Session ts = online.get(t.user);
				if (ts != null && ts.ready) {
					ts.push(new Pk(412).s(1, a.user).s(2, url("/page/profile?u=" + a.user + "&from=1")).p);
				}
			}
		} else {
			String m = mobile(phone);
			if (m == null || name.isEmpty()) {
				return error(name.isEmpty() ? "Type a name for the contact." : "Type the mobile number with its country code, e.g. +4915112345678.");
			}
			c = new Store.Contact(a.nextId++);
			c.phone = m;
			c.name = name;
		}
		c.group = group;
		a.contacts.put(c.id, c);
		rosterChanged(a);
		return one(contact(a, c));
	}

	private List<DataPacket> editContact(Store.Account a, DataPacket q) {
		Store.Contact c = a.contacts.get(num(q, 1, -1));
		if (c == null) {
			return error("This contact is not in your list.");
		}
		int group = num(q, 2, -1);
		c.group = a.groups.containsKey(group) ? group : -1;
		if (!text(q, 3).isEmpty()) {
			c.name = text(q, 3);
		}
		if (Pk.raw(q, 8) != null) {
			String m = mobile(text(q, 8));
			if (m == null && !text(q, 8).isEmpty()) {
				return error("Type the mobile number with its country code, e.g. +4915112345678.");
			}
			c.phone = m;
		}
		for (int k : new int[] {14, 16, 18, 22}) {
			if (text(q, k).isEmpty()) {
				c.handles.remove(k);
			} else {
				c.handles.put(k, text(q, k));
			}
		}
		rosterChanged(a);
		return one(contact(a, c));
	}

	private List<DataPacket> acceptRequest(Session s, DataPacket q) {
		Store.Account a = s.account;
		String from = text(q, 1).toLowerCase(Locale.ROOT);
		Store.Account f = st.get(from);
		a.requests.remove(from);
		gw.changed();
		if (f == null) {
			return error("There is no user " + from + " any more.");
		}
		a.allowed.add(from);
		a.blocked.remove(from);
		showPresence(a);
		if (num(q, 2, 0) == 1 && a.contactByUser(from) == null) {
			Store.Contact c = new Store.Contact(a.nextId++);
			c.user = from;
			c.name = from;
			c.shareMobile = num(q, 4, 0) == 1;
			int group = num(q, 3, -1);
			c.group = a.groups.containsKey(group) ? group : -1;
			a.contacts.put(c.id, c);
			f.allowed.add(a.user); // f asked for a, so a sees f too
			showPresence(f);
			rosterChanged(a);
			return one(contact(a, c));
		}
		return ok();
	}

	// ---- messages ---------------------------------------------------------------------------------------

	private List<DataPacket> message(Session s, DataPacket q) {
		Store.Account a = s.account;
		int type = num(q, 1, 1), kind = num(q, 3, 1), content = num(q, 6, 1);
		String to = text(q, 4), body;
		if (content == 2) { // a picture from the camera or a file: the others get its URL
			byte[] data = Pk.raw(q, 8);
			if (data == null || data.length == 0) {
				return error("The picture is empty.");
			}
			body = url("/img/pic/" + st.addPicture(a.user, data).id);
			content = 5;
			gw.changed();
		} else {
			body = str(q, 8);
			if (body == null || body.isEmpty()) {
				return error("The message is empty.");
			}
		}
		String icons = content == 1 ? emoticonsIn(body) : null; // key 11: the emoticon keywords in the text
		if (type == 2) { // SMS to a phone number
			if (!a.activated) {
				return error("Please activate your account to send SMS.");
			}
			String m = mobile(to);
			if (m == null) {
				return error("Type the mobile number with its country code, e.g. +4915112345678.");
			}
			sms(m, "From " + a.mobile + ": " + body);
			return ok();
		}
		if (type != 1 && type != 9) { // external IM networks: to whoever is signed in there with that handle
			int net = type == 4 ? 2 : type == 6 ? 4 : type == 8 ? 6 : type == 5 ? 3 : -1;
			if (!s.networks.contains(net)) {
				return error("You are not signed in to this network.");
			}
			Session ts = onNetwork(net, to);
			if (ts == null) {
				return error(to + " is not online on this network.");
			}
			String from = imText(a, imKey(net));
			Pk m = new Pk(500).b(1, type).s(2, from).b(3, 1).sh(6, content).s(8, body).s(11, icons);
			for (Store.Contact c : ts.account.contacts.values()) {
				if (from.equalsIgnoreCase(handle(ts.account, c, net))) {
					m.i(5, c.id);
					break;
				}
			}
			Gateway.log("%s external network %d: %s to %s", s.who(), net, from, to);
			ts.push(m.p);
			return ok();
		}
		if (kind == 3) {
			Room r = rooms.get(to.toLowerCase());
			if (r == null || !r.members.contains(a.user)) {
				return error("You are not in the room " + to + ".");
			}
			return toMembers(r.members, a.user, new Pk(500).b(1, 1).s(2, a.user).b(3, 3).s(4, r.name).sh(6, content).s(8, body).s(11, icons));
		}
		if (kind == 2) {
			Set<String> members = chats.get(to);
			if (members == null || !members.contains(a.user)) {
				return error("You are not in this group chat.");
			}
			return toMembers(members, a.user, new Pk(500).b(1, 1).s(2, a.user).b(3, 2).s(4, to).sh(6, content).s(8, body).s(11, icons));
		}
		Store.Account t = st.get(to);
		if (t == null) {
			return error("There is no user " + to + ".");
		}
		Session ts = online.get(t.user);
		boolean delivered = ts != null && ts.ready;
		if (!t.blocked.contains(a.user)) {
			Pk m = new Pk(500).b(1, 1).s(2, a.user).b(3, 1).sh(6, content).s(8, body).s(11, icons);
			Store.Contact c = t.contactByUser(a.user);
			if (c != null) {
				m.i(5, c.id);
			}
			t.inbox.add(0, new String[] {new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()), a.user, body});
			while (t.inbox.size() > 20) {
				t.inbox.remove(20);
			}
			if (delivered) {
				ts.push(m.p);
			} else if (t.offline.size() < MAX_OFFLINE) {
				t.offline.add(Pk.bytes(m.p));
			}
			gw.changed();
		}
		if (type == 9) {
			return ok(delivered ? "Your message has been delivered to " + t.user + "." : t.user + " will get your message at the next sign-in.");
		}
		return ok();
	}

	/** Sends a chat line to the other members that are signed in. */
	private List<DataPacket> toMembers(Set<String> members, String sender, Pk line) {
		for (String m : members) {
			Session ms = online.get(m);
			if (ms != null && !m.equals(sender)) {
				ms.push(copy(line.p));
			}
		}
		return ok();
	}

	private static DataPacket copy(DataPacket p) {
		try {
			return Pk.read(new ByteArrayInputStream(Pk.bytes(p)));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A line of the room or group chat itself: its sender is the chat's name (content 6). */
	private void systemLine(Set<String> members, int kind, String chat, String text) {
		for (String m : members) {
			Session ms = online.get(m);
			if (ms != null) {
				ms.push(new Pk(500).b(1, 1).s(2, chat).b(3, kind).s(4, chat).sh(6, 6).s(8, text).p);
			}
		}
	}

	// ---- emoticons ---------------------------------------------------------------------------------

	/**
	 * The emoticon set: its name (the keyword the picker shows), its other keywords, its label.
	 * The client gets the keywords with 916 after sign-in, fetches each picture with 913 -> 914,
	 * and finds the keywords of a received line in 500 key 11.
	 */
	static final String[][] EMOTICONS = {{":-)", ":)", "smile"}, {":-(", ":(", "sad"}, {";-)", ";)", "wink"},
			{":-D", ":D", "laugh"}, {":-P", ":P :p", "tongue"}, {":-O", ":O :o", "surprise"}, {"8-)", "", "cool"},
			{":'(", "", "cry"}, {":-*", ":*", "kiss"}, {"<3", "", "heart"}, {"(*)", "", "star"}, {"(y)", "", "thumbs up"}};
	static final int EMOTICON_SIZE = 12, EMOTICON_SET = 1; // the pictures' size (203 key 16), the version of the set

	/** The names (column 0) or the other keywords (column 1) of the set, space-separated. */
	static String keywords(int column) {
		StringBuilder sb = new StringBuilder();
		for (String[] e : EMOTICONS) {
			if (!e[column].isEmpty()) {
				sb.append(sb.length() > 0 ? " " : "").append(e[column]);
			}
		}
		return sb.toString();
	}

	/** 913 {1: a keyword} -> 914 {1: name, 2: other keywords, 3: label, 4: PNG}, or 0 for a keyword of no emoticon. */
	private List<DataPacket> emoticon(String keyword) {
		for (String[] e : EMOTICONS) {
			if (e[0].equals(keyword) || Arrays.asList(e[1].split(" ")).contains(keyword)) {
				return one(new Pk(914).s(1, e[0]).s(2, e[1]).s(3, e[2]).raw(4, Images.emoticon(e[2], EMOTICON_SIZE)));
			}
		}
		return error("No emoticon " + keyword + ".");
	}

	/**
	 * The keywords in a line, each once, space-separated (500 key 11), or null: scanning left to
	 * right, the first name that starts at a place wins, else the first other keyword, as the
	 * client marks its own lines.
	 */
	static String emoticonsIn(String text) {
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < text.length(); i++) {
			String hit = null;
			for (int column = 0; column < 2 && hit == null; column++) {
				for (String[] e : EMOTICONS) {
					for (String k : e[column].split(" ")) {
						if (hit == null && !k.isEmpty() && text.startsWith(k, i)) {
							hit = k;
						}
					}
				}
			}
			if (hit != null) {
				if (!found.contains(hit)) {
					found.add(hit);
				}
				i += hit.length() - 1;
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String k : found) {
			sb.append(sb.length() > 0 ? " " : "").append(k);
		}
		return found.isEmpty() ? null : sb.toString();
	}

	private static String list(Set<String> names) {
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			sb.append(n).append(';');
		}
		return sb.toString();
	}

	// ---- rooms and group chats ----------------------------------------------------------------------------

	private List<DataPacket> roomList(DataPacket q) {
		String search = text(q, 1).toLowerCase();
		List<Room> found = new ArrayList<Room>();
		for (Room r : rooms.values()) {
			if (r.name.toLowerCase().contains(search)) {
				found.add(r);
			}
		}
		// nothing found: 702 alone (0 pages), which the client shows as "no rooms found"; 0 would say the list failed
		int pages = (found.size() + ROOM_PAGE - 1) / ROOM_PAGE, page = Math.max(1, Math.min(pages, num(q, 2, 1)));
		List<DataPacket> l = new ArrayList<DataPacket>();
		for (Room r : found.subList((page - 1) * ROOM_PAGE, Math.min(found.size(), page * ROOM_PAGE))) {
			l.add(new Pk(701).s(1, r.name).i(3, ROOM_SIZE).i(4, r.members.size()).p);
		}
		l.add(new Pk(702).b(1, pages).p);
		return l;
	}

	private List<DataPacket> joinRoom(Session s, String name) {
		Room r = rooms.get(name.toLowerCase());
		if (r == null) {
			return error("There is no room " + name + ".");
		}
		if (!r.members.contains(s.account.user)) {
			if (r.members.size() >= ROOM_SIZE) {
				return error("The room " + r.name + " is full.");
			}
			r.members.add(s.account.user);
			s.rooms.add(r.name);
		}
		systemLine(r.members, 3, r.name, s.account.user + " joined the room. Members: " + r.members.size() + ".");
		return ok();
	}

	private List<DataPacket> leaveRoom(Session s, String name, String why) {
		Room r = rooms.get(name.toLowerCase());
		if (r == null || !r.members.remove(s.account.user)) {
			return error("You are not in the room " + name + ".");
		}
		s.rooms.remove(r.name);
		r.voiced.remove(s.account.user);
		systemLine(r.members, 3, r.name, s.account.user + why);
		if (r.members.isEmpty() && !r.permanent) {
			rooms.remove(r.name.toLowerCase());
		}
		return ok();
	}

	private List<DataPacket> createRoom(Session s, String name) {
		if (name.length() < 3 || name.length() > 20) {
			return error("A room name has 3 to 20 characters.");
		}
		if (rooms.containsKey(name.toLowerCase())) {
			return error("The room " + name + " already exists.");
		}
		Room r = new Room(name, s.account.user, false);
		r.admins.add(s.account.user);
		rooms.put(name.toLowerCase(), r);
		return joinRoom(s, name);
	}

	/** 706 removes a member; 709 gives a member voice, 710 takes it (room admins only). */
	private List<DataPacket> moderate(Session s, int id, String room, String member) {
		Room r = rooms.get(room.toLowerCase());
		if (r == null || !r.admins.contains(s.account.user)) {
			return error("Only the room's administrators can do this.");
		}
		if (!r.members.contains(member)) {
			return error(member + " is not in the room.");
		}
		if (id == 706) {
			Session ms = online.get(member);
			if (ms != null) {
				String why = " was removed from the room by " + s.account.user + ".";
				leaveRoom(ms, r.name, why);
				systemLine(Collections.singleton(member), 3, r.name, member + why); // the removed member learns it in the room's tab
			}
		} else if (id == 709) {
			r.voiced.add(member);
		} else {
			r.voiced.remove(member);
		}
		return ok();
	}

	private List<DataPacket> invite(Session s, DataPacket q) {
		String me = s.account.user, who = text(q, 2).toLowerCase();
		Session ws = online.get(who);
		if (ws == null || !ws.ready || seenPresence(s.account, who) == 99) {
			return error(who + " is not online.");
		}
		if (q.packetId == 752) {
			String id = text(q, 1);
			Set<String> members = chats.get(id);
			if (members == null || !members.contains(me)) {
				return error("You are not in this group chat.");
			}
			if (members.add(who)) {
				ws.chats.add(id);
				systemLine(members, 2, id, me + " invited " + who + ". Members: " + list(members).replace(";", " ").trim());
			}
			return ok();
		}
		String partner = text(q, 1).toLowerCase();
		if (st.get(partner) == null || partner.equals(who) || who.equals(me)) {
			return error("A group chat needs two other users.");
		}
		String id = "Group chat " + nextChat++;
		Set<String> members = new LinkedHashSet<String>(Arrays.asList(me, partner, who));
		chats.put(id, members);
		for (String m : members) {
			Session ms = online.get(m);
			if (ms != null) {
				ms.chats.add(id);
			}
		}
		Session ps = online.get(partner);
		if (ps != null) {
			ps.push(new Pk(750).s(1, id).s(2, me).p); // the partner's private chat with me becomes the group chat
		}
		systemLine(members, 2, id, me + " invited " + who + ". Members: " + list(members).replace(";", " ").trim());
		return one(new Pk(750).s(1, id));
	}

	private List<DataPacket> leaveChat(Session s, String id) {
		Set<String> members = chats.get(id);
		if (members == null || !members.remove(s.account.user)) {
			return error("You are not in this group chat.");
		}
		s.chats.remove(id);
		systemLine(members, 2, id, s.account.user + " left the group chat.");
		if (members.isEmpty()) {
			chats.remove(id);
		}
		return ok();
	}

	// ---- pages and pictures --------------------------------------------------------------------------------

	private static final String[] PAGES = {null, "photos", "profile", "email", "account", "forum", "profile", "help", "settings", "notes", "contact",
			"invite", "blog", "mail", "gallery", "chat", "visits"};

	/** 910: the address of a page type. Every address ends with '?' or '&' because the client appends to it. */
	private String pageUrl(Store.Account a, int type) {
		if (type == 2) {
			return url("/page/profile?u="); // the client appends the username
		}
		String name = type > 0 && type < PAGES.length ? PAGES[type] : "home";
		return url("/page/" + name + "?u=" + a.user + "&");
	}

	private List<DataPacket> upload(Store.Account a, DataPacket q) {
		byte[] data = Pk.raw(q, 2);
		if (data == null || data.length == 0 || !Images.isImage(data)) {
			return error("This is not a picture.");
		}
		Store.Picture p = st.addPicture(a.user, data);
		gw.changed();
		if (num(q, 5, 0) == 1) {
			setPicture(a, url("/img/pic/" + p.id + "?w=32&h=32"));
			return ok();
		}
		addNews(a, 3, "added a photo: <a href=\"" + url("/page/photos?u=" + a.user + "&") + "\">Photos</a>");
		return ok(url("/page/photos?u=" + a.user + "&"));
	}

	/** 998/999 sent to the gateway instead of fetched by the client: answered from the gateway's own pages. */
	private List<DataPacket> fetch(DataPacket q) {
		String u = text(q, q.packetId == 999 ? 4 : 1);
		byte[] body = u.startsWith(gw.baseUrl + "/") ? gw.web.render(u.substring(gw.baseUrl.length()), str(q, 2)) : null;
		if (body == null) {
			return q.packetId == 999 ? ok() : error("The page " + u + " cannot be loaded.");
		}
		return one(new Pk(1).i(1, body.length).raw(2, body));
	}

	// ---- notices a tester sends to a user (Web: /notice) and the answers ----------------------------

	String announcement; // sent after each sign-in (203 key 3), null for none
	boolean announcementPage; // true: the announcement is the URL of a start page (203 key 4 = 0)
	final LinkedList<String> answers = new LinkedList<String>(); // answers to events (9) and prompts (807), newest first
	private final Map<String, String> asked = new HashMap<String, String>(); // "user 9 id" (events) / "user 807" (the open prompt) -> the question
	private int nextNotice = 1;
	static final String BALANCE = "0.00"; // there is no credit here

	static final String[] NOTICES = {"announce", "info", "event", "link", "prompt", "disconnect", "command", "theme"};

	/**
	 * Sends a notice of this kind to a user: the announcement after sign-in (for everyone, from the
	 * next sign-in on), an info or warning box (5), an event with a Yes/No or Accept/Cancel answer (8,
	 * answered by 9), a link offer (502), a consent prompt (806 with the balance, answered by 807), a forced
	 * disconnect (301), a command (920: 1 first tab, 2 default theme, 3 clear smileys, 4 English and
	 * sign in again, 5 quit) or a theme (1000, kept for the user and sent again at sign-in).
	 * Fields: text, title, url, warning, seconds, retries, code, id, c&lt;key&gt; (theme colours as rrggbb).
	 * Returns what was done, or why not.
	 */
	String notice(String user, String kind, Map<String, String> f) {
		String text = f.get("text") == null ? "" : f.get("text").trim(), title = blank(f.get("title")), link = blank(f.get("url"));
		if (kind.equals("announce")) {
			announcement = link != null ? link : text.isEmpty() ? null : text;
			announcementPage = link != null;
			Gateway.log("[notice] announcement %s", announcement == null ? "removed" : (announcementPage ? "page " : "") + announcement);
			return announcement == null ? "No announcement from now on." : "Announcement set: it is sent at each sign-in.";
		}
		Store.Account a = st.get(user);
		Session s = a == null ? null : online.get(a.user);
		if (a == null) {
			return "There is no user " + user + ".";
		}
		if (s == null && !kind.equals("theme")) {
			return a.user + " is not signed in.";
		}
		Pk p;
		if (kind.equals("info")) {
			p = new Pk(5).b(1, 1).s(2, text).b(3, f.containsKey("warning") ? 1 : 0).s(4, title);
		} else if (kind.equals("event")) {
			int id = nextNotice++;
			p = new Pk(8).b(1, link == null ? 1 : 2).s(2, text).s(3, link).s(4, title);
			if (number(f.get("seconds")) > 0) {
				p.i(5, number(f.get("seconds")));
			}
			// the event's id is the packet's flags: the client answers with them (9 key 2)
			int flags = (s.lastFlags <= 0 ? 1 : s.lastFlags) - 1 + 16384 + id;
			p.p.setFlags((short) (flags % 32767 + 1));
			asked.put(a.user + " 9 " + p.p.getFlags(), text);
			s.send(p.p);
			Gateway.log("[notice] event %d to %s: %s", p.p.getFlags(), a.user, text);
			return "Event " + p.p.getFlags() + " sent to " + a.user + ".";
		} else if (kind.equals("link")) {
			if (link == null) {
				return "A link offer needs a URL.";
			}
			p = new Pk(502).s(4, text.isEmpty() ? link : text).s(5, link);
		} else if (kind.equals("prompt")) {
			// key 2 is the balance the client shows in its contact list and sends back with the answer
			p = new Pk(806).s(1, text).s(2, BALANCE);
			asked.put(a.user + " 807", text);
		} else if (kind.equals("disconnect")) {
			p = new Pk(301).s(1, text.isEmpty() ? "You have been disconnected." : text).i(2, Math.max(1, number(f.get("seconds")))).i(4, Math.max(0, number(f.get("retries"))));
		} else if (kind.equals("command")) {
			int code = number(f.get("code"));
			if (code < 1 || code > 5) {
				return "Commands are 1 to 5.";
			}
			p = new Pk(920).i(1, code);
			if (code == 2 && a.theme != null) {
				a.theme = null;
				gw.changed();
			}
		} else if (kind.equals("theme")) {
			DataPacket t = theme(f);
			if (t == null) {
				return "The bundled theme default_theme cannot be read.";
			}
			a.theme = Pk.bytes(t);
			gw.changed();
			if (s == null) {
				return "Theme " + themeId(a.theme) + " kept for " + a.user + ": it is sent at the next sign-in.";
			}
			s.push(t);
			Gateway.log("[notice] theme %d to %s", themeId(a.theme), a.user);
			return "Theme " + themeId(a.theme) + " sent to " + a.user + ".";
		} else {
			return "Unknown kind " + kind + ".";
		}
		s.push(p.p);
		Gateway.log("[notice] %s to %s: %s", kind, a.user, Pk.describe(p.p));
		if (kind.equals("disconnect")) {
			gw.end(s, "disconnected by the gateway");
		}
		return kind.substring(0, 1).toUpperCase(Locale.ROOT) + kind.substring(1) + " sent to " + a.user + ".";
	}

	/** 9 {1: 1 yes / 0 no, 2: event id} and 807 {1: the balance from 806 key 2, 2: 1 agreed, 3: remember, 4: do not ask again}. */
	private List<DataPacket> answered(Session s, DataPacket q) {
		String line;
		if (q.packetId == 9) {
			int id = num(q, 2, 0);
			String question = asked.remove(s.account.user + " 9 " + id);
			line = s.account.user + " answered " + (num(q, 1, 0) == 1 ? "yes" : "no") + " to event " + id + (question == null ? " (not sent by this gateway)" : ": " + question);
		} else {
			String question = asked.remove(s.account.user + " 807");
			line = s.account.user + (num(q, 2, 0) == 1 ? " agreed" : " declined") + " to the prompt" + (question == null ? " (not sent by this gateway)" : ": " + question)
					+ (num(q, 3, 0) == 1 ? "; remember the answer" : "") + (num(q, 4, 0) == 1 ? "; do not ask again" : "");
		}
		answers.addFirst(line);
		if (answers.size() > 200) {
			answers.removeLast();
		}
		Gateway.log("[answer] %s", line);
		return ok();
	}

	private static String blank(String v) {
		return v == null || v.trim().isEmpty() ? null : v.trim();
	}

	private static int number(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The bundled theme with id f.id (default 2) and the colours c<key>=rrggbb of the form. */
	private static DataPacket theme(Map<String, String> f) {
		DataPacket t = new DataPacket();
		try (java.io.InputStream in = Handler.class.getResourceAsStream("/default_theme")) {
			if (in == null) {
				return null;
			}
			t.readFrom(in);
		} catch (Exception e) {
			return null;
		}
		t.packetId = 1000;
		t.putEntry(new unnamed.TypedValue((short) 1, number(f.get("id")) > 0 ? number(f.get("id")) : 2));
		for (Map.Entry<String, String> e : f.entrySet()) {
			if (e.getKey().matches("c[0-9]+") && e.getValue().trim().matches("#?[0-9a-fA-F]{6}")) {
				t.putEntry(new unnamed.TypedValue(Short.parseShort(e.getKey().substring(1)), Integer.parseInt(e.getValue().trim().replace("#", ""), 16)));
			}
		}
		return t;
	}

	static int themeId(byte[] theme) {
		try {
			return num(Pk.read(new ByteArrayInputStream(theme)), 1, 0);
		} catch (Exception e) {
			return 0;
		}
	}

	private static DataPacket themePacket(byte[] theme) {
		try {
			return Pk.read(new ByteArrayInputStream(theme));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
