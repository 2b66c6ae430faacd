/*
 * Signs alice in through the gateway, opens the phone contact form via Options and Add new, fills
 * number and name, creates the group "Family" through the (New group) option, and saves. It then
 * checks that the client's contact list row and the gateway's stored contact agree on number and
 * group.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J12: Options, Add new, Phone contact (screen 52), into a group made on the way ((New group), 408 → 401):
 * 405 with name, number and group adds the contact.
 */
public class PhoneContactIT {

	@Test
	public void addsAPhoneContactToANewGroup() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		Emulator.logIn("alice", "secret1");

		Emulator.softKey("Options");
		Emulator.choose("Add new");
		Emulator.choose("Phone contact");
		Emulator.waitForForm(52);
		Emulator.fill("Mobile number", "+4915100000009");
		Emulator.fill("Name", "Dan");
		Emulator.option("(New group)");
		Emulator.type("Family");
		// Typing the group name returns to form 52, and Save is only selected once the form is
		// back.
		Emulator.waitForForm(52);
		Emulator.select("Save");
		Emulator.softKey("OK");
		Emulator.waitForScreen(10);
		// The new row arrives asynchronously after the OK, so this polls instead of reading the
		// roster at once.
		Emulator.waitFor("Dan in the contact list", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.rosterRow("Dan") != null;
			}
		});
		// The row's contactId is the key used to fetch the same contact from alice's account on
		// the gateway.
		Object row = Emulator.rosterRow("Dan"), dan = Emulator.gatewayContact("alice", (Integer) Emulator.field(row, "contactId"));
		assertEquals("+4915100000009", Emulator.field(row, "phoneNumber"));
		assertEquals("+4915100000009", Emulator.field(dan, "phone"));
		assertEquals(Emulator.field(dan, "group"), Emulator.field(row, "groupId"));
		// The contact's group id must resolve in the gateway's group map to the group created on
		// the way.
		assertEquals("Family", Emulator.field(Emulator.gatewayGroups("alice").get(Emulator.field(dan, "group")), "name"));
	}
}
