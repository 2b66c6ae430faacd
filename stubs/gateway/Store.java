// Part of the stand-in for the messaging gateway, for running and testing the client: accounts and what persists.
package gateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything that outlives a connection: accounts (with their contact lists, offline queues and
 * external-network profiles) and uploaded pictures. Kept in memory; with a file it is saved after
 * each change and loaded at start. Callers hold the Gateway's lock.
 */
final class Store implements Serializable {
	private static final long serialVersionUID = 1L;

	/** One registered user. The key of the map is the lower-cased username. */
	static final class Account implements Serializable {
		private static final long serialVersionUID = 1L;
		String user;
		String password;
		String mobile;
		long created = System.currentTimeMillis();
		boolean activated;
		String code; // activation code sent "by SMS", null once used
		int codeTries;
		int failedLogins;
		long lockedUntil;
		String status = ""; // status message (601, push 421)
		String picture; // display picture URL (602/504, push 423)
		String about; // "about me" of the profile page (account settings page); null in data files of before
		boolean showMobile; // the profile page shows the mobile number (account settings page)
		int nextId = 1; // ids of groups and contacts
		int version = 1; // roster version (203 key 20, push 420)
		long versionTime = System.currentTimeMillis();
		final LinkedHashMap<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
		final LinkedHashMap<Integer, Contact> contacts = new LinkedHashMap<Integer, Contact>();
		final Set<String> allowed = new LinkedHashSet<String>(); // users who may see my presence
		final Set<String> blocked = new LinkedHashSet<String>();
		final LinkedHashMap<String, String> requests = new LinkedHashMap<String, String>(); // contact requests to me: user -> intro
		final List<byte[]> offline = new ArrayList<byte[]>(); // packets kept until the next sign-in
		final List<String[]> inbox = new ArrayList<String[]>(); // last messages received: time, from, text
		final Map<Integer, byte[]> im = new HashMap<Integer, byte[]>(); // external IM profile, 906/907 keys 15..26
		byte[] theme; // the theme the gateway sent this user (1000), sent again at sign-in; null: the client's own
		int emoticonSet; // the version of the emoticon set last given (915 when it differs)

		Contact contactByUser(String u) {
			for (Contact c : contacts.values()) {
				if (u.equals(c.user)) {
					return c;
				}
			}
			return null;
		}

		void touchRoster() {
			version++;
			versionTime = System.currentTimeMillis();
		}
	}

	static final class Group implements Serializable {
		private static final long serialVersionUID = 1L;
		final int id;
		String name;

		Group(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** A contact-list entry: a messenger user (user != null) and/or a phone number. */
	static final class Contact implements Serializable {
		private static final long serialVersionUID = 1L;
		final int id;
		int group = -1;
		String name;
		String phone;
		String user;
		boolean shareMobile;
		final Map<Integer, String> handles = new HashMap<Integer, String>(); // 402 keys 14/16/18/22

		Contact(int id) {
			this.id = id;
		}
	}

	static final class Picture implements Serializable {
		private static final long serialVersionUID = 1L;
		final int id;
		final String owner;
		final byte[] data;
		final long time = System.currentTimeMillis();

		Picture(int id, String owner, byte[] data) {
			this.id = id;
			this.owner = owner;
			this.data = data;
		}
	}

	final LinkedHashMap<String, Account> accounts = new LinkedHashMap<String, Account>();
	final LinkedHashMap<Integer, Picture> pictures = new LinkedHashMap<Integer, Picture>();
	int nextPicture = 1;
	private transient File file;

	Account get(String user) {
		return user == null ? null : accounts.get(user.trim().toLowerCase());
	}

	List<Account> byMobile(String mobile) {
		List<Account> list = new ArrayList<Account>();
		for (Account a : accounts.values()) {
			if (a.mobile != null && a.mobile.equals(mobile)) {
				list.add(a);
			}
		}
		return list;
	}

	Picture addPicture(String owner, byte[] data) {
		Picture p = new Picture(nextPicture++, owner, data);
		pictures.put(p.id, p);
		return p;
	}

	static Store open(File f) {
		Store s = null;
		if (f != null && f.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
				s = (Store) in.readObject();
				Gateway.log("loaded %d account(s) from %s", s.accounts.size(), f);
			} catch (Exception e) {
				Gateway.log("cannot read %s (%s); starting empty", f, e);
			}
		}
		if (s == null) {
			s = new Store();
		}
		s.file = f;
		return s;
	}

	/** Writes a new file and renames it over the old one, so a crash leaves one whole copy. */
	void save() {
		if (file == null) {
			return;
		}
		File tmp = new File(file.getPath() + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
			out.writeObject(this);
		} catch (Exception e) {
			Gateway.log("cannot save %s: %s", tmp, e);
			return;
		}
		if (!tmp.renameTo(file)) {
			file.delete();
			tmp.renameTo(file);
		}
	}
}
