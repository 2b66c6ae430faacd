/*
 * Drives the client's sign-in form through the emulator against a gateway started once for the
 * class. The tests cover a plain sign-in and Exit, a wrong password, a remembered password with
 * automatic sign-in across restarts, and an invisible sign-in as a contact sees it. Each test uses
 * its own accounts on that shared gateway. The helpers walk from the first start to the form, fill
 * it, flip a checkbox and press Log in, and rows reads the contact list the client laid out.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Signing in on screen 15 against the stand-in gateway, which the client's built-in gateway name reaches
 * here (socket, on the client's own second port 9119), and leaving with Exit from the contact list.
 */
public class LoginIT {

	@BeforeClass
	public static void gateway() throws Exception {
		Emulator.startNamedGateway("127.0.0.2");
	}

	@Test
	public void signInShowsContactListAndExitSignsOut() throws Exception {
		Emulator.gatewayAccount("alice", "Secret1", "+4915100000000");
		Emulator.activate("alice");
		firstStart();
		fillIn("alice", "Secret1");
		logIn();
		Emulator.waitForScreen(10);
		// With no contacts, the list holds only the three fixed rows.
		assertEquals("own profile, inbox and balance rows", 3, rows().size());
		// A normal sign-in leaves the gateway session's presence at 1, where an invisible one
		// gives 99.
		assertEquals(1, Emulator.field(Emulator.online("alice"), "presence"));
		Emulator.exit();
		assertNull("signed out", Emulator.online("alice"));
	}

	@Test
	public void wrongPasswordShowsTheGatewaysError() throws Exception {
		Emulator.gatewayAccount("carol", "Secret1", "+4915100000000");
		Emulator.activate("carol");
		firstStart();
		fillIn("carol", "Secret2");
		logIn();
		Emulator.waitFor("the error", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.overlay() != null;
			}
		});
		assertEquals("Error: Wrong username or password.", Emulator.overlay());
		assertEquals(15, Emulator.screen());
		assertNull(Emulator.online("carol"));
		Emulator.softKey("Back");
		// The running MIDlet is captured before Exit so that waitForQuit can watch that instance
		// end.
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Emulator.softKey("Exit");
		Emulator.waitForQuit(midlet);
	}

	@Test
	public void rememberedPasswordFillsTheFormAndAutoLoginSkipsIt() throws Exception {
		Emulator.gatewayAccount("erin", "Secret1", "+4915100000000");
		Emulator.activate("erin");
		Emulator.gatewayAccount("frank", "Secret1", "+4915100000000");
		Emulator.activate("frank");
		Emulator.addContact("erin", "Friends", "frank");
		firstStart();
		fillIn("erin", "Secret1");
		// The option is toggled here and again after the restart. After the first sign-in, the
		// next start still shows the filled form; after the second, it signs in by itself.
		toggle("Log in automatically");
		logIn();
		Emulator.waitForScreen(10);
		Emulator.exit();
		Emulator.restart();
		Emulator.waitForScreen(15);
		assertEquals("erin", Emulator.value("Username"));
		assertEquals("Secret1", Emulator.value("Password"));
		toggle("Log in automatically");
		logIn();
		Emulator.waitForScreen(10);
		Emulator.exit();
		// auto-login; the contact list comes from the client's copy (419), its version being unchanged
		Emulator.restart();
		Emulator.waitFor("erin signed in", new Emulator.Check() {
			public boolean holds() throws Exception {
				// The null check comes first, so field is never asked about a missing session.
				return Emulator.online("erin") != null && Emulator.field(Emulator.online("erin"), "ready").equals(Boolean.TRUE);
			}
		});
		Emulator.waitForScreen(10);
		assertEquals("frank", Emulator.field(rows().lastElement(), "username"));
		Emulator.exit();
	}

	@Test
	public void invisibleSignInShowsOfflineToOthers() throws Exception {
		Emulator.gatewayAccount("dave", "Secret1", "+4915100000000");
		Emulator.activate("dave");
		Emulator.gatewayAccount("bob", "Secret1", "+4915100000000");
		Emulator.activate("bob");
		Emulator.addContact("dave", "Friends", "bob");
		firstStart();
		fillIn("dave", "Secret1");
		toggle("Sign in invisible");
		logIn();
		Emulator.waitForScreen(10);
		assertEquals("presence from 200 key 9", 99, Emulator.field(Emulator.online("dave"), "presence"));
		Object bob = ((Map<?, ?>) Emulator.gatewayState("store.accounts")).get("bob");
		// The gateway handler's seenPresence gives dave's presence as bob's account sees it, here
		// the same 99.
		assertEquals("dave as bob sees him", 99, Emulator.call(Emulator.gatewayState("handler"), "seenPresence", bob, "dave"));
		Emulator.exit();
	}

	/** The first start up to the login form. */
	private static void firstStart() throws Exception {
		Emulator.start();
		Emulator.waitForScreen(49);
		// On a first start, screen 49 and form 43 come before the login form: OK moves past the
		// first, and Log in is picked on the second.
		Emulator.softKey("OK");
		Emulator.waitForForm(43);
		Emulator.select("Log in");
		Emulator.softKey("OK");
		Emulator.waitForForm(15);
	}

	private static void fillIn(String user, String password) throws Exception {
		Emulator.fill("Username", user);
		Emulator.fill("Password", password);
	}

	/**
	 * Selecting the item and pressing Edit flips that checkbox on the form.
	 */
	private static void toggle(String caption) throws Exception {
		Emulator.select(caption);
		Emulator.softKey("Edit");
	}

	private static void logIn() throws Exception {
		Emulator.select("Log in");
		Emulator.fire();
	}

	/** The rows of the contact list. */
	private static Vector<?> rows() throws Exception {
		// items is a static field, so it is read from the ListView class the MIDlet runs.
		return (Vector<?>) Emulator.field(Emulator.midletClass("unnamed.ListView"), "items");
	}
}
