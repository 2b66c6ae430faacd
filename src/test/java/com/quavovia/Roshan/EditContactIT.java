/*
 * Tests renaming a contact through "Edit details" (form 9). The store is seeded with a phone
 * contact "Dan", the form shows his name and mobile, and "Daniel" is entered and saved. The test
 * then checks both the client's contact list and the gateway's copy.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J13: contact menu, Edit details (screen 9) shows the contact; Save changes sends 407 and the 402 answer replaces the row. */
public class EditContactIT {

	@Test
	public void renamesAContact() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		// Group -1 puts Dan in no group. The id is kept to look up the same contact in the store
		// later.
		int dan = Emulator.gatewayPhoneContact("alice", "Dan", "+4915100000009", -1);
		Emulator.logIn("alice", "secret1");

		Emulator.fireOn("Dan");
		Emulator.choose("Edit details");
		Emulator.waitForForm(9);
		assertEquals("Dan", Emulator.value("Display name"));
		assertEquals("+4915100000009", Emulator.value("Mobile number"));
		// fill selects the row, presses Edit, types into the text box and confirms it with OK.
		Emulator.fill("Display name", "Daniel");
		Emulator.select("Save changes");
		Emulator.softKey("OK");
		Emulator.waitFor("Daniel in the contact list", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.rosterRow("Daniel") != null;
			}
		});
		assertNull(Emulator.rosterRow("Dan"));
		assertEquals(10, Emulator.screen());
		// The store keeps the contact under the same id, so the lookup by dan finds the new name.
		assertEquals("Daniel", Emulator.field(Emulator.gatewayContact("alice", dan), "name"));
	}
}
