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
		long end = System.currentTimeMillis() + WAIT;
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

	/**
	 * Starts the stand-in gateway on free loopback ports: the socket transport and HTTP. Its
	 * classes come from target/classes: the project's JAR, which failsafe puts on the class path,
	 * leaves them out.
	 */
	static void startGateway() throws Exception {
		gatewayLoader = new java.net.URLClassLoader(new java.net.URL[] { new File(System.getProperty("gateway.classes", "target/classes")).toURI().toURL() });
		Class<?> gw = gatewayLoader.loadClass("gateway.Gateway"), store = gatewayLoader.loadClass("gateway.Store");
		java.net.InetAddress loopback = java.net.InetAddress.getByName("127.0.0.1");
		com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(loopback, 0), 50);
		java.net.ServerSocket tcp = new java.net.ServerSocket(0, 50, loopback);
		gatewayBase = "http://127.0.0.1:" + http.getAddress().getPort();
		gatewayTcpPort = tcp.getLocalPort();
		gateway = accessible(gw.getDeclaredConstructor(store, String.class)).newInstance(accessible(store.getDeclaredMethod("open", File.class)).invoke(null, (Object) null), gatewayBase);
		accessible(gw.getDeclaredMethod("listenHttp", com.sun.net.httpserver.HttpServer.class)).invoke(gateway, http);
		accessible(gw.getDeclaredMethod("listenTcp", java.net.ServerSocket.class)).invoke(gateway, tcp);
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

	/** A field of an object, whatever its access. */
	static Object field(Object target, String name) throws Exception {
		return accessible(target.getClass().getDeclaredField(name)).get(target);
	}

	/** A class of the MIDlet, as its own class loader holds it. */
	static Class<?> midletClass(String name) throws Exception {
		return Class.forName(name, true, current().getClass().getClassLoader());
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
		setStatic("com.quavovia.Roshan.Main", "connectionMode", getStatic("com.quavovia.Roshan.Main", "MODE_OFFLINE"));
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

	/** The form the canvas shows (its currentAlert; on screens 1, 8 and 49 its activeForm). */
	static Object form() throws Exception {
		return current().getClass().getField(screen() == 1 || screen() == 8 || screen() == 49 ? "activeForm" : "currentAlert").get(current());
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
		for (java.lang.reflect.Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				try {
					return java.lang.invoke.MethodHandles.publicLookup().unreflect(m).bindTo(target).invokeWithArguments(args);
				} catch (Exception e) {
					throw e;
				} catch (Throwable e) {
					throw new RuntimeException(e);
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

	/** The title and text of the message box on top (failedItems), or null when none is shown. */
	static String overlay() throws Exception {
		java.util.Vector<?> boxes = (java.util.Vector<?>) current().getClass().getField("failedItems").get(current());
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

	// ---- signed in, pop-up menus ----

	/** Puts an activated account into the stand-in (unless it is there) and signs in with it from screen 43, up to the contact list (screen 10). */
	static void signIn(String user, String password) throws Exception {
		if (gatewayAccount(user) == null) {
			gatewayAccount(user, password, "+4915112345678");
		}
		synchronized (gateway) {
			Object account = gatewayAccount(user);
			accessible(account.getClass().getDeclaredField("activated")).set(account, true);
		}
		select("Log in");
		softKey("OK");
		waitForForm(15);
		fill("Username", user);
		fill("Password", password);
		select("Log in");
		softKey("OK");
		waitForScreen(10);
	}

	/** The pop-up menu on top (a ScrollMenu of formStack), or null. */
	static Object menu() throws Exception {
		java.util.Vector<?> stack = (java.util.Vector<?>) current().getClass().getField("formStack").get(current());
		return stack.isEmpty() ? null : stack.lastElement();
	}

	/** Moves the top pop-up menu's selection to the entry with this caption, as the joystick does, and presses Select. */
	static void choose(final String caption) throws Exception {
		waitFor("the menu entry " + caption, new Check() {
			public boolean holds() throws Exception {
				Object menu = menu();
				if (menu == null) {
					return false;
				}
				int selected = ((Integer) field(menu, "selected")).intValue(), count = ((Integer) call(menu, "getCount")).intValue(), row = 0;
				while (row < count && !caption.equals(call(menu, "getItemText", row))) {
					row++;
				}
				if (row == count) {
					return false;
				}
				if (row != selected) {
					key(((javax.microedition.lcdui.Canvas) current()).getKeyCode(row < selected ? javax.microedition.lcdui.Canvas.UP : javax.microedition.lcdui.Canvas.DOWN));
					Thread.sleep(20);
				}
				return row == ((Integer) field(menu, "selected")).intValue();
			}
		});
		softKey("Select");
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
			int size = (Integer) lookup.findStatic(list, "size", java.lang.invoke.MethodType.methodType(int.class)).invoke();
			for (int i = 0; i < size; i++) {
				Object item = lookup.findStatic(list, "itemAt", java.lang.invoke.MethodType.methodType(row, int.class)).invoke(i);
				int type = ((Integer) field(item, "type")).intValue();
				if (type == 0 || type == 1 || all) {
					rows.add(type == 0 ? "[" + field(item, "text") + "]" : type == 1 ? (String) field(item, "title") : null);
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
}
