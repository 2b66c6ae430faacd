/*
 * Checks through the emulator that a language chosen in Settings is confirmed, saved and sent with
 * a fresh sign-in, and that the gateway's command 4 repeats that logout and sign-in. A second test
 * turns Remember password off first and expects the change to end on an empty login form, after
 * which signing in by hand still sends the language. Both tests share one gateway started for the
 * class, so each test uses its own account.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J3: Settings, Language (161) lists the languages of /l (menu 57); the choice is confirmed (52),
 * saved in store "39", and the client logs out (300) and signs in again with it (200 key 15). The
 * gateway's command 920/4 takes the same way back to English.
 */
public class LanguageIT {

	@BeforeClass
	public static void gateway() throws Exception {
		Emulator.startNamedGateway("127.0.0.5");
	}

	@Test
	public void chosenLanguageIsSavedAndSentWithTheNewSignIn() throws Exception {
		Emulator.gatewayAccount("alice", "Secret1", "+4915100000000");
		Emulator.activate("alice");
		Emulator.start();
		Emulator.toLoginForm();
		Emulator.logInOnForm("alice", "Secret1");
		assertNull("nothing saved yet", loadLanguage());
		Emulator.openSettings();
		assertEquals("the part of en-US after the '-'", "US", Emulator.menuValue("Language"));
		Emulator.choose("Language");
		Emulator.choose("English");
		assertEquals("Language: Switch the language to English? You will be logged out and need to log in again.", Emulator.overlay());
		// The current session object is kept so the wait below can tell a new sign-in from the old
		// one by identity.
		Object first = Emulator.online("alice");
		Emulator.softKey("Accept");
		// A new sign-in counts only once a different session exists and its ready field is true.
		Emulator.waitFor("alice signed in again", () -> Emulator.online("alice") != null && Emulator.online("alice") != first && Boolean.TRUE.equals(Emulator.field(Emulator.online("alice"), "ready")));
		Emulator.waitForScreen(10);
		assertEquals("en-US", loadLanguage());
		assertEquals("en-US", Emulator.field(Emulator.online("alice"), "language"));

		// the gateway forces English: the same logout and sign-in
		Object second = Emulator.online("alice");
		// notice returns the gateway's reply text, which names the command and the user.
		assertEquals("Command sent to alice.", Emulator.notice("alice", "command", "code", "4"));
		Emulator.waitFor("alice signed in once more", () -> Emulator.online("alice") != null && Emulator.online("alice") != second && Boolean.TRUE.equals(Emulator.field(Emulator.online("alice"), "ready")));
		assertEquals("en-US", Emulator.field(Emulator.online("alice"), "language"));
		Emulator.exit();
	}

	@Test
	public void withoutARememberedPasswordTheChangeEndsOnTheLoginForm() throws Exception {
		Emulator.gatewayAccount("bob", "Secret1", "+4915100000000");
		Emulator.activate("bob");
		Emulator.start();
		Emulator.toLoginForm();
		Emulator.logInOnForm("bob", "Secret1");
		Emulator.openSettings();
		Emulator.choose("Remember password");
		assertEquals("Off", Emulator.menuValue("Remember password"));
		Emulator.choose("Language");
		Emulator.choose("English");
		Emulator.softKey("Accept");
		// The sign-out is done when screen 15 shows a form with an empty Username and the current
		// screen has no loadingDialog left.
		Emulator.waitFor("the empty login form", () -> Emulator.screen() == 15 && Emulator.form() != null && Emulator.value("Username") == null
				&& Emulator.field(Emulator.current(), "loadingDialog") == null);
		assertNull("bob signed out", Emulator.online("bob"));
		Emulator.logInOnForm("bob", "Secret1");
		assertEquals("en-US", Emulator.field(Emulator.online("bob"), "language"));
		Emulator.exit();
	}

	/**
	 * Reads the saved language by calling MainCanvas.loadLanguage reflectively; it is null before
	 * any choice.
	 */
	private static Object loadLanguage() throws Exception {
		return Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "loadLanguage");
	}
}
