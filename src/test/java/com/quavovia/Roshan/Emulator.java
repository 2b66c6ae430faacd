package com.quavovia.Roshan;

import static org.junit.Assert.fail;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Installs the MIDlet from its JAR in MicroEmulator's headless mode, in this JVM, and drives it as a user
 * would: keys, soft keys, and a look at the screen it shows.
 */
final class Emulator {
	static final long WAIT = 20000;

	/** Starts the MIDlet from the built JAR and waits for its first screen. */
	static void start() throws Exception {
		File jar = new File(System.getProperty("midlet.jar", "target/roshan-1.0.jar"));
		if (!jar.isFile()) {
			fail("the MIDlet's JAR is missing: " + jar);
		}
		Headless.main(new String[] { jar.getAbsolutePath() });
		waitFor("the MIDlet's canvas", new Check() {
			public boolean holds() {
				return current() != null && "com.quavovia.Roshan.MainCanvas".equals(current().getClass().getName());
			}
		});
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display() == null ? null : display().getCurrent();
	}

	/** A static field of the canvas, as the MIDlet's own class loader holds it. */
	static Object canvasField(String name) throws Exception {
		return current().getClass().getField(name).get(null);
	}

	static int screen() {
		try {
			return ((Integer) canvasField("screenId")).intValue();
		} catch (Exception e) {
			return -1;
		}
	}

	static void waitForScreen(final int id) throws Exception {
		waitFor("screen " + id, new Check() {
			public boolean holds() {
				return screen() == id;
			}
		});
	}

	/** Presses the soft key whose command carries this label, once the current screen offers it. */
	static void softKey(final String label) throws Exception {
		final Command[] found = new Command[1];
		waitFor("soft key " + label, new Check() {
			public boolean holds() throws Exception {
				java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
				commands.setAccessible(true);
				for (Object command : (java.util.Vector<?>) commands.invoke(current())) {
					if (label.equals(((Command) command).getLabel())) {
						found[0] = (Command) command;
					}
				}
				return found[0] != null;
			}
		});
		display().commandAction(found[0], current());
	}

	static void key(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		waitFor(what, check, WAIT);
	}

	static void waitFor(String what, Check check, long limit) throws Exception {
		long end = System.currentTimeMillis() + limit;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (screen " + screen() + ")");
			}
			Thread.sleep(50);
		}
	}

	// ---- the stand-in gateway in this JVM, and the MIDlet's statics ----

	/** The stand-in gateway (stubs/gateway) started by startGateway, and the base of its HTTP side. */
	static Object gateway;
	static ClassLoader gatewayLoader;
	static String gatewayBase;
	static int gatewayTcpPort;
	/** What this JVM printed since the stand-in started: the stand-in logs one line per request. */
	static final java.io.ByteArrayOutputStream gatewayLog = new java.io.ByteArrayOutputStream();

	/**
	 * Starts the stand-in gateway on free loopback ports: the socket transport and HTTP. Its
	 * classes come from target/classes: the project's JAR, which failsafe puts on the class path,
	 * leaves them out.
	 */
	static void startGateway() throws Exception {
		startGateway("127.0.0.1", 0);
	}

	/**
	 * The stand-in on this loopback address with the socket port the client has built in (9119), its
	 * built-in name mapped to it (mapGatewayName). MicroEmulator stops the threads of a MIDlet that quit
	 * at once, not 5 s later.
	 */
	static void startNamedGateway(String address) throws Exception {
		mapGatewayName(address);
		startGateway(address, 9119);
		org.microemu.app.util.MIDletThread.graceTerminationPeriod = 0;
	}

	/** The stand-in on this loopback address: its socket side on tcpPort (0: a free port), HTTP on a free port. */
	static void startGateway(String address, int tcpPort) throws Exception {
		final java.io.PrintStream out = System.out;
		System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				out.write(b);
				gatewayLog.write(b);
			}
		}, true));
		gatewayLoader = new java.net.URLClassLoader(new java.net.URL[] { new File(System.getProperty("gateway.classes", "target/classes")).toURI().toURL() });
		Class<?> gw = gatewayLoader.loadClass("gateway.Gateway"), store = gatewayLoader.loadClass("gateway.Store");
		java.net.InetAddress loopback = java.net.InetAddress.getByName(address);
		com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(loopback, 0), 50);
		java.net.ServerSocket tcp = new java.net.ServerSocket(tcpPort, 50, loopback);
		gatewayBase = "http://" + address + ":" + http.getAddress().getPort();
		gatewayTcpPort = tcp.getLocalPort();
		gateway = accessible(gw.getDeclaredConstructor(store, String.class)).newInstance(accessible(store.getDeclaredMethod("open", File.class)).invoke(null, (Object) null), gatewayBase);
		accessible(gw.getDeclaredMethod("listenHttp", com.sun.net.httpserver.HttpServer.class)).invoke(gateway, http);
		accessible(gw.getDeclaredMethod("listenTcp", java.net.ServerSocket.class)).invoke(gateway, tcp);
	}

	/**
	 * Lets the client's built-in gateway name resolve to this loopback address, as the README's hosts-file
	 * line does. It must come before anything in this JVM resolves a name.
	 */
	static void mapGatewayName(String address) throws Exception {
		File hosts = File.createTempFile("hosts", ".txt");
		hosts.deleteOnExit();
		java.nio.file.Files.write(hosts.toPath(), (address + " gateway.messenger.example\n").getBytes("US-ASCII"));
		System.setProperty("jdk.net.hosts.file", hosts.getPath());
	}

	static <T extends java.lang.reflect.AccessibleObject> T accessible(T member) {
		member.setAccessible(true);
		return member;
	}

	/** A field of the stand-in gateway's state, read under its lock: path "handler.outbox" etc. */
	static Object gatewayState(String path) throws Exception {
		synchronized (gateway) {
			Object o = gateway;
			for (String name : path.split("\\.")) {
				o = field(o, name);
			}
			return o;
		}
	}

	/** The stand-in's signed-in session of this user, or null. */
	static Object online(String user) throws Exception {
		return ((java.util.Map<?, ?>) gatewayState("handler.online")).get(user);
	}

	/** A field path (a.b.c) of an object, whatever its access, or of a class for a static first field. */
	static Object field(Object from, String path) throws Exception {
		for (String name : path.split("\\.")) {
			java.lang.reflect.Field f = null;
			for (Class<?> c = from instanceof Class ? (Class<?>) from : from.getClass(); f == null; c = c.getSuperclass()) {
				if (c == null) {
					throw new NoSuchFieldException(name + " in " + from);
				}
				for (java.lang.reflect.Field d : c.getDeclaredFields()) {
					f = d.getName().equals(name) ? d : f;
				}
			}
			from = accessible(f).get(from instanceof Class ? null : from);
		}
		return from;
	}

	/** A class of the MIDlet, as its own class loader holds it. */
	static Class<?> midletClass(String name) throws Exception {
		return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	static Object getStatic(String className, String field) throws Exception {
		return accessible(midletClass(className).getDeclaredField(field)).get(null);
	}

	static void setStatic(String className, String field, Object value) throws Exception {
		accessible(midletClass(className).getDeclaredField(field)).set(null, value);
	}

	/**
	 * Starts the stand-in gateway and the MIDlet, points the client at the stand-in and confirms
	 * the first-start screen; the client connects and shows its welcome screen 43. The client's
	 * HTTP mode is pointed at the stand-in (gatewayUrl), as the README's hosts-file entry does for
	 * the built-in gateway name: on the first start the client replaces gatewayHost/gatewayPort
	 * by the built-in name, and reaches HTTP only after its socket attempts have failed.
	 */
	static void startWithGateway() throws Exception {
		startGateway();
		start();
		waitForScreen(49);
		setStatic("com.quavovia.Roshan.GatewayThread", "gatewayUrl", gatewayBase + "/");
		setStatic("com.quavovia.Roshan.Main", "connectionMode", getStatic("com.quavovia.Roshan.Main", "MODE_HTTP"));
		softKey("OK");
		waitForForm(43);
	}

	/** Puts an account into the stand-in's store, as a registration leaves it (not activated). */
	static void gatewayAccount(String user, String password, String mobile) throws Exception {
		Object account = accessible(gatewayLoader.loadClass("gateway.Store$Account").getDeclaredConstructor()).newInstance();
		accessible(account.getClass().getDeclaredField("user")).set(account, user);
		accessible(account.getClass().getDeclaredField("password")).set(account, password);
		accessible(account.getClass().getDeclaredField("mobile")).set(account, mobile);
		synchronized (gateway) {
			@SuppressWarnings("unchecked")
			java.util.Map<String, Object> accounts = (java.util.Map<String, Object>) gatewayState("store.accounts");
			accounts.put(user, account);
		}
	}

	/** The text of the newest "SMS" the stand-in sent. */
	static String lastSms() throws Exception {
		return (String) ((java.util.List<?>) gatewayState("handler.outbox")).get(0);
	}

	/** The form the canvas shows (its formPanel; on screens 1, 8 and 49 its infoPanel). */
	static Object form() throws Exception {
		return current().getClass().getField(screen() == 1 || screen() == 8 || screen() == 49 ? "infoPanel" : "formPanel").get(current());
	}

	static String selectedRow() throws Exception {
		Object form = form();
		return (String) call(form, "getItemText", call(form, "getSelectedIndex"));
	}

	/**
	 * Calls a public method of one of the MIDlet's objects. Through a method handle: core
	 * reflection would define its accessor classes under the MIDlet's class loader, which
	 * cannot see them.
	 */
	static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						return java.lang.invoke.MethodHandles.lookup().unreflect(accessible(m)).bindTo(target).invokeWithArguments(args);
					} catch (Exception e) {
						throw e;
					} catch (Throwable e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Waits until the canvas shows the form of this screen. */
	static void waitForForm(final int id) throws Exception {
		waitFor("the form of screen " + id, new Check() {
			public boolean holds() throws Exception {
				return screen() == id && form() != null && ((Integer) field(form(), "screenType")).intValue() == id;
			}
		});
	}

	/** The index of the first row of the form with this caption that is not a heading. */
	static int row(String caption) throws Exception {
		Object form = form();
		int row = 0;
		while (row < ((Integer) call(form, "size")).intValue() && (!caption.equals(call(form, "getItemText", row)) || ((Integer) call(form, "getItemType", row)).intValue() == 2)) {
			row++;
		}
		return row;
	}

	/** What the form's row with this caption holds (a field's text). */
	static String value(String caption) throws Exception {
		return (String) call(form(), "getItemLabel", row(caption));
	}

	/** Moves the focus up or down the form, as the joystick does, to the first row with this caption. */
	static void select(final String caption) throws Exception {
		waitFor("the row " + caption, new Check() {
			public boolean holds() throws Exception {
				int selected = ((Integer) call(form(), "getSelectedIndex")).intValue(), row = row(caption);
				if (row != selected) {
					key(((javax.microedition.lcdui.Canvas) current()).getKeyCode(row < selected ? javax.microedition.lcdui.Canvas.UP : javax.microedition.lcdui.Canvas.DOWN));
					Thread.sleep(20);
				}
				return caption.equals(selectedRow());
			}
		});
	}

	/** Edits the form row with this caption: Edit opens the text box, the text goes in, OK takes it back. */
	static void fill(String caption, String text) throws Exception {
		select(caption);
		softKey("Edit");
		type(text);
	}

	/** Types into the text box the MIDlet opens, and confirms it with OK. */
	static void type(String text) throws Exception {
		waitFor("the text box", new Check() {
			public boolean holds() {
				return current() instanceof javax.microedition.lcdui.TextBox;
			}
		});
		((javax.microedition.lcdui.TextBox) current()).setString(text);
		softKey("OK");
		waitFor("the canvas again", new Check() {
			public boolean holds() {
				return !(current() instanceof javax.microedition.lcdui.TextBox);
			}
		});
	}

	/** The title and text of the message box on top (overlays), or null when none is shown. */
	static String overlay() throws Exception {
		if (!(current() instanceof javax.microedition.lcdui.Canvas)) {
			return null;
		}
		java.util.Vector<?> boxes = (java.util.Vector<?>) current().getClass().getField("overlays").get(current());
		if (boxes.isEmpty()) {
			return null;
		}
		Object box = boxes.lastElement();
		StringBuilder text = new StringBuilder((String) accessible(box.getClass().getDeclaredField("title")).get(box)).append(':');
		for (Object line : (java.util.Vector<?>) accessible(box.getClass().getDeclaredField("lines")).get(box)) {
			text.append(' ').append(String.valueOf(line).trim());
		}
		return text.toString();
	}

	static void waitForOverlay() throws Exception {
		waitFor("a message box", new Check() {
			public boolean holds() throws Exception {
				return overlay() != null;
			}
		});
	}
	/** Marks an account of the stand-in as activated, as the activation code would. */
	static void activate(String user) throws Exception {
		synchronized (gateway) {
			Object account = ((java.util.Map<?, ?>) gatewayState("store.accounts")).get(user);
			accessible(account.getClass().getDeclaredField("activated")).setBoolean(account, true);
		}
	}

	/** The URL of the stand-in's HTTP transport, as the client posts to it in HTTP mode. */
	static String gatewayUrl() {
		return gatewayBase + "/";
	}

	/** Calls a public static method of a MIDlet class, e.g. MainCanvas.readStringSetting(1). */
	static Object callStatic(String className, String name, Object... args) throws Exception {
		for (java.lang.reflect.Method m : midletClass(className).getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				try {
					return java.lang.invoke.MethodHandles.publicLookup().unreflect(m).invokeWithArguments(args);
				} catch (Exception e) {
					throw e;
				} catch (Throwable e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** waitFor with a longer limit, for a path through the client's own delays (15 s before its HTTP fallback). */
	static void waitLongFor(String what, Check check) throws Exception {
		waitFor(what, check, 3 * WAIT);
	}

	/** Puts user into owner's contact list in the stand-in's store, in a new group of that name; owner lets user watch. */
	@SuppressWarnings("unchecked")
	static void addContact(String owner, String group, String user) throws Exception {
		synchronized (gateway) {
			gatewayContact(owner, user, user, gatewayGroup(owner, group));
			((java.util.Set<String>) field(((java.util.Map<?, ?>) gatewayState("store.accounts")).get(owner), "allowed")).add(user);
		}
	}

	static void fire() {
		key(((javax.microedition.lcdui.Canvas) current()).getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
	}

	/**
	 * Waits for the MIDlet to quit and for MicroEmulator to stop the threads it left behind: it interrupts them
	 * (after MIDletThread.graceTerminationPeriod), and one that wakes up may still act, e.g. quit once more,
	 * which would stop a MIDlet started in the meantime.
	 */
	static void waitForQuit(final Object midlet) throws Exception {
		waitFor("the MIDlet to quit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		waitFor("the MIDlet's threads to stop", () -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().equals("MIDletThreadsTerminator")) {
					return false;
				}
			}
			return true;
		});
		Thread.sleep(500);
	}

	/** Options, Exit on the signed-in client, then waitForQuit. */
	static void exit() throws Exception {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		softKey("Options");
		choose("Exit");
		waitForQuit(midlet);
	}

	// ---- a signed-in user, pop-up menus ----

	/** Logs in from the welcome screen 43 as an activated user: the client shows its contact list (screen 10). */
	static void logIn(String user, String password) throws Exception {
		select("Log in");
		softKey("OK");
		waitForForm(15);
		logInOnForm(user, password);
	}

	/** The pop-up menu on top (formStack), or null. */
	static Object menu() throws Exception {
		java.util.Vector<?> menus = (java.util.Vector<?>) current().getClass().getField("formStack").get(current());
		return menus.isEmpty() ? null : menus.lastElement();
	}

	/** Moves through the pop-up menu on top, as the joystick does, to the item with this label, and picks it with Select. */
	static void choose(final String label) throws Exception {
		waitFor("the menu item " + label, new Check() {
			public boolean holds() throws Exception {
				Object menu = menu();
				if (menu == null) {
					return false;
				}
				if (label.equals(call(menu, "getItemText", field(menu, "selected")))) {
					return true;
				}
				key(((javax.microedition.lcdui.Canvas) current()).getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
				Thread.sleep(20);
				return false;
			}
		});
		softKey("Select");
	}

	/** Sets the choice row that offers this option to it: the row gets the focus, Select opens its list, the joystick moves to the option and Select takes it. */
	static void option(final String choice) throws Exception {
		final Object form = form();
		int row = 0, index = -1;
		for (; index < 0; row++) {
			if (((Integer) call(form, "getItemType", row)).intValue() == 12) {
				Object[] items = (Object[]) field(((java.util.Vector<?>) field(form, "items")).elementAt(row), "items");
				for (int i = 0; i < items.length; i++) {
					index = choice.equals(field(items[i], "key")) ? i : index;
				}
			}
		}
		final int target = row - 1, wanted = index;
		final Object record = ((java.util.Vector<?>) field(form, "items")).elementAt(target);
		final int down = ((javax.microedition.lcdui.Canvas) current()).getKeyCode(javax.microedition.lcdui.Canvas.DOWN), up = ((javax.microedition.lcdui.Canvas) current()).getKeyCode(javax.microedition.lcdui.Canvas.UP);
		waitFor("the choice row", new Check() {
			public boolean holds() throws Exception {
				int selected = ((Integer) call(form, "getSelectedIndex")).intValue();
				if (selected != target) {
					key(selected < target ? down : up);
					Thread.sleep(20);
				}
				return selected == target;
			}
		});
		softKey("Select");
		waitFor("the option " + choice, new Check() {
			public boolean holds() throws Exception {
				int count = ((Integer) field(record, "count")).intValue();
				if (count != wanted) {
					key(count < wanted ? down : up);
					Thread.sleep(20);
				}
				return count == wanted;
			}
		});
		softKey("Select");
	}

	/** Gives a user of the stand-in a group, as 408 does; returns its id. */
	static int gatewayGroup(String user, String name) throws Exception {
		synchronized (gateway) {
			Object account = ((java.util.Map<?, ?>) gatewayState("store.accounts")).get(user);
			int id = (Integer) field(account, "nextId");
			accessible(account.getClass().getDeclaredField("nextId")).set(account, id + 1);
			@SuppressWarnings("unchecked")
			java.util.Map<Integer, Object> groups = (java.util.Map<Integer, Object>) field(account, "groups");
			groups.put(id, accessible(gatewayLoader.loadClass("gateway.Store$Group").getDeclaredConstructor(int.class, String.class)).newInstance(id, name));
			return id;
		}
	}

	/** Gives a user of the stand-in a phone contact, as 405 does; returns its id. */
	static int gatewayPhoneContact(String user, String name, String phone, int group) throws Exception {
		synchronized (gateway) {
			Object account = ((java.util.Map<?, ?>) gatewayState("store.accounts")).get(user);
			int id = (Integer) field(account, "nextId");
			accessible(account.getClass().getDeclaredField("nextId")).set(account, id + 1);
			Object contact = accessible(gatewayLoader.loadClass("gateway.Store$Contact").getDeclaredConstructor(int.class)).newInstance(id);
			accessible(contact.getClass().getDeclaredField("name")).set(contact, name);
			accessible(contact.getClass().getDeclaredField("phone")).set(contact, phone);
			accessible(contact.getClass().getDeclaredField("group")).set(contact, group);
			@SuppressWarnings("unchecked")
			java.util.Map<Integer, Object> contacts = (java.util.Map<Integer, Object>) field(account, "contacts");
			contacts.put(id, contact);
			return id;
		}
	}

	/** The groups of a stand-in user, by id. */
	static java.util.Map<?, ?> gatewayGroups(String user) throws Exception {
		synchronized (gateway) {
			return (java.util.Map<?, ?>) field(((java.util.Map<?, ?>) gatewayState("store.accounts")).get(user), "groups");
		}
	}

	/** A contact of the stand-in user's list, by id (null when there is none). */
	static Object gatewayContact(String user, int id) throws Exception {
		synchronized (gateway) {
			return ((java.util.Map<?, ?>) field(((java.util.Map<?, ?>) gatewayState("store.accounts")).get(user), "contacts")).get(id);
		}
	}

	/** The row of the client's contact list (ListView) with this title, or null. */
	static Object rosterRow(String title) throws Exception {
		java.util.Vector<?> items = (java.util.Vector<?>) getStatic("unnamed.ListView", "items");
		// the Vector's own lock: the MIDlet changes the list while the test reads it
		synchronized (items) {
			for (Object row : items) {
				if (title.equals(field(row, "title"))) {
					return row;
				}
			}
		}
		return null;
	}

	/** Moves the contact list's selection, as the joystick does, to the row with this title, and presses FIRE there. */
	static void fireOn(final String title) throws Exception {
		selectContact(title);
		fire();
	}

	// ---- signed in: the contact list, pop-up menus and the tabs ----

	/** Moves the contact list's selection, as the joystick does, to the row with this title. */
	static void selectContact(final String title) throws Exception {
		final javax.microedition.lcdui.Canvas canvas = (javax.microedition.lcdui.Canvas) current();
		waitFor("the contact list row " + title, new Check() {
			public boolean holds() throws Exception {
				java.util.Vector<?> rows = (java.util.Vector<?>) getStatic("unnamed.ListView", "items");
				int selected = (Integer) getStatic("unnamed.ListView", "selectedIndex"), row = rows.indexOf(rosterRow(title));
				if (row >= 0 && row != selected) {
					key(canvas.getKeyCode(row < selected ? javax.microedition.lcdui.Canvas.UP : javax.microedition.lcdui.Canvas.DOWN));
					Thread.sleep(20);
				}
				return row >= 0 && row == selected;
			}
		});
	}

	/** The entries of the pop-up menu on top, once there is one. */
	static java.util.List<String> menuItems() throws Exception {
		waitFor("a menu", () -> menuLabels() != null);
		return menuLabels();
	}

	/** The tabs (MainCanvas.tabBar): ItemState objects. */
	static java.util.Vector<?> tabs() throws Exception {
		return (java.util.Vector<?>) field(field(current(), "tabBar"), "items");
	}

	static int selectedTab() throws Exception {
		return (Integer) field(field(current(), "tabBar"), "selectedIndex");
	}

	/** The lines of the conversation in this tab, without their colour marks. */
	static java.util.List<String> lines(int tab) throws Exception {
		java.util.List<String> lines = new java.util.ArrayList<String>();
		for (Object line : (java.util.Vector<?>) field(field(tabs().elementAt(tab), "panel"), "lines")) {
			lines.add(line.toString().replaceAll("\u00a4\\d+\u00a4", "").replace("\u00a4", ""));
		}
		return lines;
	}

	/** The index of the conversation tab whose lines start with this one, or -1. */
	static int tabWith(String firstLine) throws Exception {
		for (int i = 0; i < tabs().size(); i++) {
			if (field(tabs().elementAt(i), "panel") != null && !lines(i).isEmpty() && lines(i).get(0).equals(firstLine)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Waits for the conversation tab whose lines start with this one. The tabs are read under the
	 * lock MessageList holds while it takes in a line, so its marks and sound are done by then.
	 */
	static int waitForTab(final String firstLine) throws Exception {
		final int[] tab = new int[1];
		waitFor("a tab with " + firstLine, new Check() {
			public boolean holds() throws Exception {
				synchronized (field(current(), "tabBar")) {
					return (tab[0] = tabWith(firstLine)) != -1;
				}
			}
		});
		return tab[0];
	}

	/** Whether the tab is marked unread (ItemState.isUnread). */
	static boolean unread(int tab) throws Exception {
		return (Boolean) call(tabs().elementAt(tab), "isUnread");
	}

	// ---- signed-in users, contacts and pop-up menus ----

	/** Puts user into owner's contact list in the stand-in's store, and lets owner see user's presence. */
	static void gatewayContact(String owner, String user) throws Exception {
		gatewayContact(owner, user, user, -1);
	}

	/** Presses a key by its game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
	static void action(int gameAction) {
		key(((javax.microedition.lcdui.Canvas) current()).getKeyCode(gameAction));
	}

	/** The labels of the pop-up menu on top (formStack), or null when none is shown. */
	static java.util.List<String> menuLabels() throws Exception {
		if (!(current() instanceof javax.microedition.lcdui.Canvas)) {
			return null;
		}
		java.util.Vector<?> menus = (java.util.Vector<?>) current().getClass().getField("formStack").get(current());
		if (menus.isEmpty()) {
			return null;
		}
		java.util.List<String> labels = new java.util.ArrayList<String>();
		for (Object item : (java.util.Vector<?>) field(menus.lastElement(), "items")) {
			labels.add((String) field(item, "label"));
		}
		return labels;
	}

	// ---- contact lists in the stand-in, and the client's list (ListView) ----

	/** The stand-in's account of this user, activated. */
	static Object gatewayUser(String user, String password) throws Exception {
		gatewayActivated(user, password, "+49151" + Math.abs(user.hashCode() % 100000000));
		return gatewayAccount(user);
	}

	/**
	 * User as a contact (under this name, in this group or -1) in the stand-in's list of owner, as
	 * an accepted contact request leaves it: the user lets owner see its presence. Its id.
	 */
	static int gatewayContact(String owner, String user, String name, int group) throws Exception {
		synchronized (gateway) {
			java.util.Map<?, ?> accounts = (java.util.Map<?, ?>) gatewayState("store.accounts");
			Object account = accounts.get(owner);
			int id = (Integer) field(account, "nextId");
			accessible(account.getClass().getDeclaredField("nextId")).set(account, id + 1);
			Object contact = accessible(gatewayLoader.loadClass("gateway.Store$Contact").getDeclaredConstructor(int.class)).newInstance(id);
			accessible(contact.getClass().getDeclaredField("user")).set(contact, user);
			accessible(contact.getClass().getDeclaredField("name")).set(contact, name);
			accessible(contact.getClass().getDeclaredField("group")).setInt(contact, group);
			@SuppressWarnings("unchecked")
			java.util.Map<Integer, Object> contacts = (java.util.Map<Integer, Object>) field(account, "contacts");
			contacts.put(id, contact);
			@SuppressWarnings("unchecked")
			java.util.Set<String> allowed = (java.util.Set<String>) field(accounts.get(user), "allowed");
			allowed.add(owner);
			return id;
		}
	}

	/**
	 * The rows of the client's contact list (ListView): "#8", "#6", "#7" for the three fixed rows,
	 * "[group]" ("[group]+" while its members are hidden), "name presence[ status]" for a contact.
	 */
	static java.util.List<String> rosterRows() throws Exception {
		java.util.List<String> rows = new java.util.ArrayList<String>();
		java.util.Vector<?> items = (java.util.Vector<?>) getStatic("unnamed.ListView", "items");
		synchronized (items) {
			for (Object item : items) {
				rows.add(rosterRow(item));
			}
		}
		return rows;
	}

	static String rosterRow(Object item) throws Exception {
		int type = (Integer) field(item, "type");
		Object status = field(item, "statusText");
		return type == 0 ? "[" + field(item, "text") + "]" + ((Boolean) field(item, "collapsed") ? "+" : "")
				: type == 1 ? field(item, "title") + " " + field(item, "presence") + (status == null || "".equals(status) ? "" : " " + status) : "#" + type;
	}

	/** The selected row of the contact list, as rosterRows shows it. */
	static String rosterSelected() throws Exception {
		return rosterRow(((java.util.Vector<?>) getStatic("unnamed.ListView", "items")).get((Integer) getStatic("unnamed.ListView", "selectedIndex")));
	}

	/** Waits until the contact list shows these rows. */
	static void waitForRoster(final String... rows) throws Exception {
		waitFor("the contact list " + java.util.Arrays.asList(rows), new Check() {
			public boolean holds() throws Exception {
				return screen() == 10 && rosterRows().equals(java.util.Arrays.asList(rows));
			}
		});
	}

	/**
	 * Starts the MIDlet again, after it has quit, in the same emulator: its record stores are kept,
	 * as on a phone. The client is pointed at the stand-in again, as startWithGateway does.
	 */
	static void restart() throws Exception {
		waitFor("the MIDlet's end", new Check() {
			public boolean holds() {
				return current() == null || !"com.quavovia.Roshan.MainCanvas".equals(current().getClass().getName());
			}
		});
		final Object old = MIDletBridge.getCurrentMIDlet();
		final java.util.Map<?, ?> contexts = (java.util.Map<?, ?>) accessible(MIDletBridge.class.getDeclaredField("midletContexts")).get(null);
		// The restarted client signs in at once (auto-login): its gateway URL is set as soon as its
		// class loader exists, before its gateway thread starts.
		Thread pointer = new Thread() {
			public void run() {
				long end = System.currentTimeMillis() + WAIT;
				while (System.currentTimeMillis() < end) {
					try {
						for (Object context : contexts.values().toArray()) {
							Object midlet = ((org.microemu.MIDletContext) context).getMIDlet();
							if (midlet != null && midlet != old && midlet.getClass().getName().equals("com.quavovia.Roshan.Main")) {
								accessible(Class.forName("com.quavovia.Roshan.GatewayThread", true, midlet.getClass().getClassLoader()).getDeclaredField("gatewayUrl")).set(null, gatewayBase + "/");
								return;
							}
						}
					} catch (Exception e) {
						// the map changed under us: look again
					}
					Thread.yield();
				}
			}
		};
		pointer.start();
		((org.microemu.app.Common) accessible(org.microemu.app.Common.class.getDeclaredField("instance")).get(null)).initMIDlet(true);
		pointer.join();
		waitFor("the MIDlet's canvas", new Check() {
			public boolean holds() {
				return current() != null && "com.quavovia.Roshan.MainCanvas".equals(current().getClass().getName());
			}
		});
	}

	// ---- signed in, pop-up menus ----

	/** Puts an activated account into the stand-in (unless it is there) and signs in with it from screen 43, up to the contact list (screen 10). */
	static void signIn(String user, String password) throws Exception {
		if (gatewayAccount(user) == null) {
			gatewayAccount(user, password, "+4915112345678");
		}
		activate(user);
		logIn(user, password);
	}

	/** The rows of the contact list (ListView): a group as "[name]", a contact by its title. */
	static java.util.List<String> rows() throws Exception {
		return rows(false);
	}

	/** Moves the contact list's selection, as the joystick does, to the row rows() names so. */
	static void selectRow(final String row) throws Exception {
		waitFor("the row " + row, new Check() {
			public boolean holds() throws Exception {
				java.util.List<String> rows = rows(true);
				int at = rows.indexOf(row), selected = ((Integer) getStatic("unnamed.ListView", "selectedIndex")).intValue();
				if (at != -1 && at != selected) {
					key(((javax.microedition.lcdui.Canvas) current()).getKeyCode(at < selected ? javax.microedition.lcdui.Canvas.UP : javax.microedition.lcdui.Canvas.DOWN));
					Thread.sleep(20);
				}
				return at != -1 && at == ((Integer) getStatic("unnamed.ListView", "selectedIndex")).intValue();
			}
		});
	}

	/** With all, every row of ListView, the others as null. */
	private static java.util.List<String> rows(boolean all) throws Exception {
		java.util.List<String> rows = new java.util.ArrayList<String>();
		java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.publicLookup();
		Class<?> list = midletClass("unnamed.ListView"), row = midletClass("unnamed.FormState");
		try {
			synchronized (getStatic("unnamed.ListView", "items")) { // the client changes its rows under this lock
				int size = (Integer) lookup.findStatic(list, "size", java.lang.invoke.MethodType.methodType(int.class)).invoke();
				for (int i = 0; i < size; i++) {
					Object item = lookup.findStatic(list, "itemAt", java.lang.invoke.MethodType.methodType(row, int.class)).invoke(i);
					int type = ((Integer) field(item, "type")).intValue();
					if (type == 0 || type == 1 || all) {
						rows.add(type == 0 ? "[" + field(item, "text") + "]" : type == 1 ? (String) field(item, "title") : null);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		return rows;
	}

	/** The stand-in's account of this user (a Store.Account), or null. */
	static Object gatewayAccount(String user) throws Exception {
		return ((java.util.Map<?, ?>) gatewayState("store.accounts")).get(user);
	}

	/** Puts a group (id, name) and contacts (id, username, group id or -1) into the user's list at the stand-in. */
	@SuppressWarnings("unchecked")
	static void gatewayList(String user, Object[] group, Object[]... contacts) throws Exception {
		synchronized (gateway) {
			Object account = gatewayAccount(user);
			Object g = accessible(gatewayLoader.loadClass("gateway.Store$Group").getDeclaredConstructor(int.class, String.class)).newInstance(group);
			((java.util.Map<Object, Object>) field(account, "groups")).put(group[0], g);
			int next = Math.max((Integer) field(account, "nextId"), (Integer) group[0] + 1);
			for (Object[] contact : contacts) {
				Object c = accessible(gatewayLoader.loadClass("gateway.Store$Contact").getDeclaredConstructor(int.class)).newInstance(contact[0]);
				accessible(c.getClass().getDeclaredField("user")).set(c, contact[1]);
				accessible(c.getClass().getDeclaredField("name")).set(c, contact[1]);
				accessible(c.getClass().getDeclaredField("group")).set(c, contact[2]);
				((java.util.Map<Object, Object>) field(account, "contacts")).put(contact[0], c);
				next = Math.max(next, (Integer) contact[0] + 1);
			}
			accessible(account.getClass().getDeclaredField("nextId")).set(account, next);
		}
	}

	/** Sends a notice through the stand-in's tester form (/notice): user, kind, then field/value pairs; returns the result line. */
	static String notice(String user, String kind, String... fields) throws Exception {
		StringBuilder form = new StringBuilder("user=").append(java.net.URLEncoder.encode(user, "UTF-8")).append("&kind=").append(kind);
		for (int i = 0; i + 1 < fields.length; i += 2) {
			form.append('&').append(fields[i]).append('=').append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(gatewayBase + "/notice").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		String page = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<p id=\"result\">\n(.*)\n").matcher(page);
		return m.find() ? m.group(1) : page;
	}

	/** On the first start: from screen 49 through the welcome screen to the login form 15. */
	static void toLoginForm() throws Exception {
		waitForScreen(49);
		softKey("OK");
		waitForForm(43);
		select("Log in");
		softKey("OK");
		waitForForm(15);
	}

	/** Fills in the login form 15 and logs in; waits for the contact list. */
	static void logInOnForm(String user, String password) throws Exception {
		fill("Username", user);
		fill("Password", password);
		select("Log in");
		softKey("OK");
		// a waiting contact request (screen 8) comes over the contact list at once
		waitFor("the contact list", () -> screen() == 10 || screen() == 8);
	}

	/** Opens the Settings menu (3) from the contact list: Options, More, Settings... */
	static void openSettings() throws Exception {
		softKey("Options");
		choose("More");
		choose("Settings...");
	}

	/** The value shown beside an entry of the pop-up menu on top (On/Off etc.); null also when there is no such entry. */
	static String menuValue(String label) throws Exception {
		java.util.Vector<?> stack = (java.util.Vector<?>) current().getClass().getField("formStack").get(current());
		for (Object row : stack.isEmpty() ? new java.util.Vector<Object>() : (java.util.Vector<?>) field(stack.lastElement(), "items")) {
			if (label.equals(field(row, "label"))) {
				return (String) field(row, "subText");
			}
		}
		return null;
	}

	/** Closes the pop-up menus with Back, one after the other. */
	static void closeMenus() throws Exception {
		final java.util.Vector<?> stack = (java.util.Vector<?>) current().getClass().getField("formStack").get(current());
		while (!stack.isEmpty()) {
			final int open = stack.size();
			softKey("Back");
			waitFor("the menu to close", () -> stack.size() < open);
		}
	}

	// ---- activated users of the stand-in, text boxes ----

	/** An activated account in the stand-in, as gatewayAccount leaves it once its code was entered. */
	static void gatewayActivated(String user, String password, String mobile) throws Exception {
		gatewayAccount(user, password, mobile);
		activate(user);
	}

	/** Waits for the text box with this title that the MIDlet opens. */
	static javax.microedition.lcdui.TextBox textBox(final String title) throws Exception {
		waitFor("the text box " + title, new Check() {
			public boolean holds() {
				return current() instanceof javax.microedition.lcdui.TextBox && title.equals(current().getTitle());
			}
		});
		return (javax.microedition.lcdui.TextBox) current();
	}
}
