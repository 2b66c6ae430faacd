/*
 * Logs alice in and adds carol through form 23. It then checks three things: the client's new
 * roster row, carol's pending request on the gateway, and the contact the gateway stores for alice
 * under that row's contactId.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.junit.Test;

/** J11: Options, Add contact, By username: 405 adds carol to alice's list, and carol is asked to accept alice. */
public class AddContactIT {

	@Test
	public void addsAUserByUsername() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		Emulator.gatewayUser("carol", "secret3");
		Emulator.logIn("alice", "secret1");

		Emulator.softKey("Options");
		Emulator.choose("Add contact");
		Emulator.waitForForm(23);
		Emulator.option("By username");
		Emulator.fill("Username", "carol");
		// The sender name is prefilled with the logged-in user's name.
		assertEquals("alice", Emulator.value("Sender name"));
		Emulator.select("Add");
		Emulator.softKey("OK");
		Emulator.waitForScreen(10);
		// The row appears only after the gateway answers, so the test polls for it instead of
		// checking at once.
		Emulator.waitFor("carol in the contact list", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.rosterRow("carol") != null;
			}
		});
		assertEquals("carol", Emulator.field(Emulator.rosterRow("carol"), "username"));
		Object carol = ((Map<?, ?>) Emulator.gatewayState("store.accounts")).get("carol");
		assertEquals("alice", ((Map<?, ?>) Emulator.field(carol, "requests")).get("alice"));
		// The row's contactId has to match a contact stored on the gateway for alice.
		assertNotNull(Emulator.gatewayContact("alice", (Integer) Emulator.field(Emulator.rosterRow("carol"), "contactId")));
	}
}
