package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J13: contact menu, Delete contact, confirmed: 406 removes the contact here and at the gateway. */
public class DeleteContactIT {

	@Test
	public void deletesAContact() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		// The returned store id is the key used later to check that the gateway dropped it.
		int dan = Emulator.gatewayPhoneContact("alice", "Dan", "+4915100000009", -1);
		Emulator.logIn("alice", "secret1");

		Emulator.fireOn("Dan");
		Emulator.choose("Delete contact");
		Emulator.waitForOverlay();
		assertEquals("Delete contact: Delete Dan from your contact list?", Emulator.overlay());
		Emulator.softKey("OK");
		Emulator.waitFor("Dan to leave the contact list", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.rosterRow("Dan") == null;
			}
		});
		assertNull(Emulator.gatewayContact("alice", dan));
		// Removing the row and closing the overlay need not happen together, so the test waits for
		// screen 10 with no overlay.
		Emulator.waitFor("the contact list", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.screen() == 10 && Emulator.overlay() == null;
			}
		});
	}
}
