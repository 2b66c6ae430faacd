package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * First start where the built-in gateway name cannot be reached: the connection-problem screen
 * leads to the manual network settings; the socket settings typed there reach the stand-in, are
 * saved and are used at the next start. Exit after signing in logs out (300) and quits.
 */
public class SocketSettingsIT {

	static Object setting(String kind, int key) throws Exception {
		return Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "read" + kind + "Setting", key);
	}

	static void edit(String caption, String text) throws Exception {
		Emulator.select(caption);
		Emulator.softKey("Edit");
		Emulator.type(text);
	}

	/** From screen 54 to screen 13, host 127.0.0.1 and this port (null: as they are), this mode, then Connect. */
	static void manualSettings(String port, String mode) throws Exception {
		Emulator.waitForScreen(54);
		Emulator.select("Enter settings manually");
		Emulator.softKey("OK");
		Emulator.waitForScreen(13);
		if (port != null) {
			edit("Server address", "127.0.0.1");
			edit("Port", port);
		}
		Emulator.select(mode);
		Emulator.softKey("Edit");
		Emulator.select("Connect");
		Emulator.softKey("OK");
	}

	/** Signs in on screen 15 and waits for the contact list. */
	static void logIn() throws Exception {
		edit("Username", "alice");
		edit("Password", "secret");
		Emulator.select("Log in");
		Emulator.softKey("OK");
		Emulator.waitForScreen(10);
	}

	static String log() {
		return Emulator.gatewayLog.toString();
	}

	@Test
	public void socketSettingsReachTheGatewayAreSavedAndUsedAtTheNextStart() throws Exception {
		Emulator.startGateway();
		Emulator.gatewayAccount("alice", "secret", "+4915112345678");
		Emulator.activate("alice");
		Emulator.start();
		Emulator.waitForScreen(49);
		long started = System.currentTimeMillis();
		Emulator.softKey("OK");
		// socket 25 and 9119, the retry after the retry delay, then HTTP fail at the built-in name:
		// the error box over screen 54
		Emulator.waitLongFor("the connection error", () -> Emulator.overlay() != null);
		long waited = System.currentTimeMillis() - started;
		assertTrue(waited + " ms", waited >= 1000L * (Integer) Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "retryDelay"));
		assertEquals(54, Emulator.screen());
		assertTrue(Emulator.overlay(), Emulator.overlay().startsWith("Error: Could not connect to the"));
		Emulator.softKey("OK");

		// a port nobody listens on: the manual settings' own error, and screen 13 stays
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		manualSettings(String.valueOf(closed.getLocalPort()), "Direct (TCP)");
		Emulator.waitFor("the settings error", () -> Emulator.overlay() != null);
		assertTrue(Emulator.overlay(), Emulator.overlay().contains(": Cannot reach the server with the manual"));
		assertEquals(13, Emulator.screen());
		Emulator.softKey("Back");

		edit("Port", String.valueOf(Emulator.gatewayTcpPort));
		Emulator.select("Connect");
		Emulator.softKey("OK");
		Emulator.waitForScreen(15);
		assertEquals("127.0.0.1", setting("String", 1));
		assertEquals(String.valueOf(Emulator.gatewayTcpPort), setting("String", 2));
		assertEquals(2, setting("Int", 10)); // socket

		logIn();
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		Emulator.softKey("Options");
		Emulator.choose("Exit");
		Emulator.waitFor("the MIDlet to quit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertTrue(log(), log().matches("(?s).*tcp#\\w+ <- 300/.*"));

		final int signIns = log().split("sign-in of alice").length;
		Emulator.restart();
		// signed in automatically, through the saved host and port
		Emulator.waitFor("a second sign-in", () -> log().split("sign-in of alice").length > signIns);
		Emulator.waitForScreen(10);
		assertTrue(log(), log().matches("(?s).*<- 300/.*tcp#\\w+ \\(alice\\) sign-in of alice.*"));
	}
}
