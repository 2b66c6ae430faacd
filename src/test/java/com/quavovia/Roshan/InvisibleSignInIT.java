package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J10: "Sign in invisible" on the login form (setting 13, 200 key 9 = 99) shows the user offline to
 * its contacts and sets the own presence to invisible, until the user chooses another presence.
 */
public class InvisibleSignInIT {

	@Test
	public void invisibleSignInStaysHiddenUntilOnline() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		Emulator.gatewayUser("bob", "secret2");
		Emulator.gatewayContact("alice", "bob", "Bob", -1);
		Emulator.gatewayContact("bob", "alice", "Alice", -1);
		Peer bob = new Peer("bob", "secret2");
		Emulator.select("Log in");
		Emulator.softKey("OK");
		Emulator.waitForForm(15);
		Emulator.fill("Username", "alice");
		Emulator.fill("Password", "secret1");
		Object form = Emulator.form();
		int invisible = 0;
		while (!"Sign in invisible".equals(Emulator.call(form, "getItemLabel", invisible))) {
			invisible++;
		}
		Emulator.select((String) Emulator.call(form, "getItemText", invisible));
		Emulator.softKey("Edit");
		Emulator.select("Log in");
		Emulator.softKey("OK");
		Emulator.waitForRoster("#8", "#6", "#7", "Bob 1");
		assertEquals(99, bob.next(404).getByteValue((short) 2).byteValue());
		assertEquals(99, Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "presence"));

		Emulator.softKey("Options");
		Emulator.choose("Set presence");
		Emulator.choose("Online");
		assertEquals(1, bob.next(404).getByteValue((short) 2).byteValue());
	}
}
