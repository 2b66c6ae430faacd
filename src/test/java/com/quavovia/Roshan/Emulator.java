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

	// The stand-in gateway, text boxes, forms, overlays, statics and a second start.

	static int gatewayTcpPort;
	static int gatewayHttpPort;
	/** What this JVM printed since the stand-in started: the stand-in logs one line per request (see its report). */
	static final java.io.ByteArrayOutputStream gatewayLog = new java.io.ByteArrayOutputStream();
	/** The running stand-in (gateway.Gateway), for tests that read or seed its state. */
	static Object gateway;
	static ClassLoader gatewayClasses;

	/** Starts the stand-in gateway of stubs/gateway in this JVM, on free loopback ports. */
	static void startGateway() throws Exception {
		final java.io.PrintStream out = System.out;
		if (gateway == null) {
			System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
				public void write(int b) {
					out.write(b);
					gatewayLog.write(b);
				}
			}, true));
		}
		java.net.InetAddress loopback = java.net.InetAddress.getByName("127.0.0.1");
		java.net.ServerSocket tcp = new java.net.ServerSocket(0, 50, loopback);
		com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(loopback, 0), 50);
		gatewayTcpPort = tcp.getLocalPort();
		gatewayHttpPort = http.getAddress().getPort();
		// failsafe puts the MIDlet's JAR on the class path, and the JAR leaves the stand-in out
		gatewayClasses = new java.net.URLClassLoader(new java.net.URL[] { new File(System.getProperty("gateway.classes", "target/classes")).toURI().toURL() },
				Emulator.class.getClassLoader());
		Class<?> store = gatewayClasses.loadClass("gateway.Store");
		java.lang.reflect.Constructor<?> make = gatewayClasses.loadClass("gateway.Gateway").getDeclaredConstructor(store, String.class);
		make.setAccessible(true);
		gateway = make.newInstance(invoke(store, null, "open", new Class<?>[] { File.class }, (Object) null), "http://127.0.0.1:" + gatewayHttpPort);
		invoke(gateway.getClass(), gateway, "listenTcp", new Class<?>[] { java.net.ServerSocket.class }, tcp);
		invoke(gateway.getClass(), gateway, "listenHttp", new Class<?>[] { com.sun.net.httpserver.HttpServer.class }, http);
	}

	/** Adds an activated account to the running stand-in, as if it had been registered and activated. */
	@SuppressWarnings("unchecked")
	static void gatewayAccount(String user, String password, String mobile) throws Exception {
		java.lang.reflect.Constructor<?> make = gatewayClasses.loadClass("gateway.Store$Account").getDeclaredConstructor();
		make.setAccessible(true);
		Object account = make.newInstance();
		for (String[] value : new String[][] { { "user", user }, { "password", password }, { "mobile", mobile } }) {
			gatewayField(account, value[0]).set(account, value[1]);
		}
		gatewayField(account, "activated").setBoolean(account, true);
		synchronized (gateway) {
			Object store = gatewayField(gateway, "store").get(gateway);
			((java.util.Map<String, Object>) gatewayField(store, "accounts").get(store)).put(user.toLowerCase(), account);
		}
	}

	private static java.lang.reflect.Field gatewayField(Object target, String name) throws Exception {
		java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** The URL of the stand-in's HTTP transport, as the client posts to it in HTTP mode. */
	static String gatewayUrl() {
		return "http://127.0.0.1:" + gatewayHttpPort + "/";
	}

	/**
	 * Calls a method through a method handle: Method.invoke would, after some calls, define an
	 * accessor class that the MIDlet's class loader cannot see.
	 */
	private static Object invoke(Class<?> type, Object target, String name, Class<?>[] types, Object... args) throws Exception {
		java.lang.reflect.Method method = type.getDeclaredMethod(name, types);
		method.setAccessible(true);
		java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().unreflect(method);
		java.util.List<Object> all = new java.util.ArrayList<Object>();
		if (target != null) {
			all.add(target);
		}
		all.addAll(java.util.Arrays.asList(args));
		try {
			return handle.invokeWithArguments(all);
		} catch (Throwable e) {
			throw e instanceof Exception ? (Exception) e : new RuntimeException(e);
		}
	}

	/** Sets a static field of a MIDlet class, as the MIDlet's own class loader holds it. */
	static void setStatic(String className, String field, Object value) throws Exception {
		MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className).getField(field).set(null, value);
	}

	/** Calls a public static method of a MIDlet class, e.g. MainCanvas.readStringSetting(1). */
	static Object callStatic(String className, String method, Class<?>[] types, Object... args) throws Exception {
		return invoke(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className), null, method, types, args);
	}

	/** Types the text into the text box the MIDlet shows, replacing its content, and confirms with OK. */
	static void type(String text) throws Exception {
		waitFor("a text box", () -> current() instanceof javax.microedition.lcdui.TextBox);
		final Displayable box = current();
		((javax.microedition.lcdui.TextBox) box).setString(text);
		softKey("OK");
		waitFor("the text box to close", () -> current() != box);
	}

	/** waitFor with a longer limit, for a path through the client's own delays (15 s before its HTTP fallback). */
	static void waitLongFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 3 * WAIT;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (screen " + screen() + ")");
			}
			Thread.sleep(50);
		}
	}

	/** Moves the selection of the form on the screen to the row with this caption, as the up and down keys do. */
	static void select(final String caption) throws Exception {
		final java.lang.reflect.Field field = current().getClass().getField("currentAlert");
		waitFor("the form of screen " + screen(), () -> field.get(current()) != null
				&& field.get(current()).getClass().getField("screenType").getInt(field.get(current())) == screen());
		final Object form = field.get(current());
		int target = -1;
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < ((Integer) invoke(form.getClass(), form, "size", new Class<?>[0])).intValue(); i++) {
			Object text = invoke(form.getClass(), form, "getItemText", new Class<?>[] { int.class }, i);
			Object type = invoke(form.getClass(), form, "getItemType", new Class<?>[] { int.class }, i);
			rows.append(" | ").append(type).append(' ').append(text);
			// rows of type 2 (a field's caption) and 4 (a gap) cannot be selected
			if (target < 0 && caption.equals(text) && !type.equals(2) && !type.equals(4)) {
				target = i;
			}
		}
		if (target < 0) {
			fail("no row " + caption + " on screen " + screen() + ":" + rows);
		}
		for (int presses = 0; presses < 40; presses++) {
			final Object row = invoke(form.getClass(), form, "getSelectedIndex", new Class<?>[0]);
			if (((Integer) row).intValue() == target) {
				return;
			}
			key(((javax.microedition.lcdui.Canvas) current()).getKeyCode(((Integer) row).intValue() < target
					? javax.microedition.lcdui.Canvas.DOWN : javax.microedition.lcdui.Canvas.UP));
			waitFor("the selection to move", () -> !row.equals(invoke(form.getClass(), form, "getSelectedIndex", new Class<?>[0])));
		}
		fail("row " + caption + " cannot be selected on screen " + screen());
	}

	/** Moves the selection of the pop-up menu on top down to the entry with this label, and selects it. */
	static void menu(final String label) throws Exception {
		final java.util.Vector<?> stack = (java.util.Vector<?>) current().getClass().getField("formStack").get(current());
		waitFor("a menu", () -> !stack.isEmpty());
		final Object menu = stack.lastElement();
		final java.lang.reflect.Field selected = menu.getClass().getField("selected");
		for (int presses = 0; presses < 40; presses++) {
			final int row = selected.getInt(menu);
			if (label.equals(invoke(menu.getClass(), menu, "getItemText", new Class<?>[] { int.class }, row))) {
				softKey("Select");
				return;
			}
			key(((javax.microedition.lcdui.Canvas) current()).getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
			waitFor("the selection to move", () -> selected.getInt(menu) != row);
		}
		fail("no entry " + label + " in the menu");
	}

	/** The text of the message box on top of the screen, or null when none is open. */
	static String overlay() throws Exception {
		java.util.Vector<?> boxes = (java.util.Vector<?>) current().getClass().getField("failedItems").get(current());
		if (boxes == null || boxes.isEmpty()) {
			return null;
		}
		Object box = boxes.lastElement();
		java.lang.reflect.Field lines = box.getClass().getDeclaredField("lines");
		lines.setAccessible(true);
		StringBuffer text = new StringBuffer();
		for (Object line : (java.util.Vector<?>) lines.get(box)) {
			text.append(line).append(' ');
		}
		return text.toString().replaceAll("\\s+", " ").trim();
	}

	/** Starts the MIDlet from its JAR again, on the record stores of the start before (as a phone keeps them). */
	static void restart() throws Exception {
		final Object before = MIDletBridge.getCurrentMIDlet();
		org.microemu.RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
		java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		org.microemu.app.Common emulator = (org.microemu.app.Common) field.get(new Headless());
		emulator.initParams(new java.util.ArrayList<String>(java.util.Arrays.asList("--rms", "memory",
				new File(System.getProperty("midlet.jar", "target/roshan-1.0.jar")).getAbsolutePath())),
				new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				org.microemu.device.j2se.J2SEDevice.class);
		emulator.setRecordStoreManager(stores);
		emulator.initMIDlet(true);
		waitFor("the MIDlet's canvas", () -> MIDletBridge.getCurrentMIDlet() != before && current() != null
				&& current().getClass().getClassLoader() == MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
				&& "com.quavovia.Roshan.MainCanvas".equals(current().getClass().getName()));
	}
}
