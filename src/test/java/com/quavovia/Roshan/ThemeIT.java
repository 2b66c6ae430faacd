/*
 * One test follows a pushed theme through three runs of the MIDlet with two accounts, alice and
 * bob. After each step it reads the active theme id (entry 1 of MainCanvas.themeData) and the
 * names of the record stores. The gateway is started once for the class; every restart stops at
 * the login form, so a different user can sign in on the same phone.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J4: a theme the gateway pushes (1000) is used at once and kept (stores "33"/"37") for the user who
 * got it; another user signing in on the phone gets the bundled default_theme; 920 command 2 resets it.
 */
public class ThemeIT {

	@BeforeClass
	public static void gateway() throws Exception {
		Emulator.startNamedGateway("127.0.0.5");
	}

	@Test
	public void pushedThemeIsUsedAndKeptForItsUserOnly() throws Exception {
		for (String user : new String[] {"alice", "bob"}) {
			Emulator.gatewayAccount(user, "Secret1", "+4915100000000");
			Emulator.activate(user);
		}
		Emulator.start();
		Emulator.toLoginForm();
		// The automatic-login field is edited before signing in, so each restart below waits at
		// the login form instead of signing alice in.
		Emulator.select("Log in automatically");
		Emulator.softKey("Edit");
		Emulator.logInOnForm("alice", "Secret1");
		assertEquals("the bundled theme", 1, themeId());

		// The pushed resource 123 with value "102030" comes back from UiGraphics as 0x102030, so
		// the value is read as hexadecimal.
		assertEquals("Theme 7 sent to alice.", Emulator.notice("alice", "theme", "id", "7", "c123", "102030"));
		Emulator.waitFor("the pushed theme", () -> themeId() == 7);
		assertEquals(0x102030, Emulator.callStatic("com.quavovia.Roshan.UiGraphics", "getResourceValue", 123));
		assertEquals(Boolean.TRUE, Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "hasValidKey"));
		assertTrue(stores().containsAll(Arrays.asList("33", "37")));
		Emulator.exit();

		Emulator.restart();
		Emulator.waitForForm(15);
		// Before anyone signs in, the cache of the last user who had a theme is loaded.
		assertEquals("alice's theme from the cache", 7, themeId());
		Emulator.logInOnForm("bob", "Secret1");
		assertEquals("bob gets the bundled theme", 1, themeId());
		// Bob's sign-in drops alice's cache from both stores.
		assertFalse(stores().contains("33") || stores().contains("37"));
		// The gateway's record of bob's session holds theme 1, the bundled one.
		assertEquals(1, Emulator.field(Emulator.online("bob"), "theme"));
		Emulator.exit();

		Emulator.restart();
		Emulator.waitForForm(15);
		assertEquals(1, themeId());
		Emulator.logInOnForm("alice", "Secret1");
		// the gateway keeps alice's theme and sends it again to a client that has another one
		Emulator.waitFor("alice's theme again", () -> themeId() == 7);

		// Command code 2 resets to the bundled theme, removes store "33" and clears the theme the
		// gateway kept for alice.
		assertEquals("Command sent to alice.", Emulator.notice("alice", "command", "code", "2"));
		Emulator.waitFor("the bundled theme again", () -> themeId() == 1);
		assertFalse(stores().contains("33"));
		assertNull(Emulator.field(((Map<?, ?>) Emulator.gatewayState("store.accounts")).get("alice"), "theme"));
		Emulator.exit();
	}

	/**
	 * Entry 1 of the active theme data is its id: 1 for the bundled theme, 7 for the pushed one.
	 */
	private static int themeId() throws Exception {
		return ((Integer) Emulator.call(Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "themeData"), "getIntValue", (short) 1)).intValue();
	}

	/**
	 * A null from listRecordStores means no stores, and becomes an empty list so contains() can be
	 * called.
	 */
	private static java.util.List<String> stores() throws Exception {
		String[] names = (String[]) Emulator.callStatic("javax.microedition.rms.RecordStore", "listRecordStores");
		return names == null ? java.util.Collections.<String>emptyList() : Arrays.asList(names);
	}
}
