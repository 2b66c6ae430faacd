package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J13: contact menu, Move to group, Work: 411 files the contact under the group here and at the gateway. */
public class MoveContactIT {

	@Test
	public void movesAContactToAGroup() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		final int work = Emulator.gatewayGroup("alice", "Work");
		int dan = Emulator.gatewayPhoneContact("alice", "Dan", "+4915100000009", -1);
		Emulator.logIn("alice", "secret1");

		Emulator.fireOn("Dan");
		Emulator.choose("Move to group");
		Emulator.choose("Work");
		Emulator.waitFor("Dan under Work", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.field(Emulator.rosterRow("Dan"), "groupId").equals(work);
			}
		});
		assertEquals(work, Emulator.field(Emulator.gatewayContact("alice", dan), "group"));
	}
}
