package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The HTTP mode chosen in the manual network settings reaches the stand-in, is saved and is used at the next start. */
public class HttpSettingsIT {

	@Test
	public void httpModeReachesTheGatewayIsSavedAndUsedAtTheNextStart() throws Exception {
		Emulator.startGateway();
		Emulator.gatewayAccount("alice", "secret", "+4915112345678");
		Emulator.activate("alice");
		Emulator.start();
		Emulator.waitForScreen(49);
		// the server-given retry delay (301 key 2): SocketSettingsIT waits the built-in 15 s
		Emulator.setStatic("com.quavovia.Roshan.MainCanvas", "retryDelay", 1);
		Emulator.softKey("OK");
		Emulator.waitFor("the connection error", () -> Emulator.overlay() != null);
		Emulator.softKey("OK");
		// the built-in name now leads to the stand-in's HTTP side, as the README's hosts-file entry does
		Emulator.setStatic("com.quavovia.Roshan.GatewayThread", "gatewayUrl", Emulator.gatewayUrl());
		SocketSettingsIT.manualSettings(null, "HTTP");
		Emulator.waitForScreen(15);
		assertEquals(1, SocketSettingsIT.setting("Int", 10)); // HTTP
		assertTrue(SocketSettingsIT.log(), SocketSettingsIT.log().contains("http#"));

		// no automatic sign-in at the next start, so the test can point the client at the stand-in first
		Emulator.select("Log in automatically");
		Emulator.softKey("Edit");
		SocketSettingsIT.logIn();
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		Emulator.softKey("Options");
		Emulator.choose("Exit");
		Emulator.waitFor("the MIDlet to quit", () -> MIDletBridge.getCurrentMIDlet() != midlet);

		Emulator.restart();
		Emulator.waitForScreen(15);
		assertEquals(0, SocketSettingsIT.setting("Int", 16));
		Emulator.setStatic("com.quavovia.Roshan.GatewayThread", "gatewayUrl", Emulator.gatewayUrl());
		Emulator.select("Log in");
		Emulator.softKey("OK");
		Emulator.waitForScreen(10);
		assertEquals(3, SocketSettingsIT.log().split("http#\\w+ \\(alice\\) sign-in of alice").length);
		assertFalse(SocketSettingsIT.log(), SocketSettingsIT.log().contains("tcp#"));
	}
}
