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
}
