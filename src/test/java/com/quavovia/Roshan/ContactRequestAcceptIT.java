package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.Map;

import org.junit.Test;

import unnamed.DataPacket;

/**
 * J15 with two users: alice (a second client of the stand-in) adds bob by his username (405);
 * bob, signed in, gets the request (412, screen 8), accepts it, adds alice back into a group
 * he makes from the group chooser, shares his mobile number (413); each then sees the other.
 */
public class ContactRequestAcceptIT {

	@Test
	public void requestIsAcceptedAndTheRequesterAddedBackIntoANewGroup() throws Exception {
		Emulator.startWithGateway();
		Emulator.signIn("bob", "secret2");
		Emulator.gatewayAccount("alice", "secret1", "+4915199999999");
		Peer alice = new Peer("alice", "secret1");
		DataPacket added = alice.request(405, 12, "bob", 26, "Hi, this is alice");
		assertEquals(402, added.packetId);
		assertEquals(99, added.getByteValue((short) 13).byteValue());

		Emulator.waitForForm(8);
		assertEquals("alice wants to add you to their", Emulator.call(Emulator.form(), "getItemText", 0));
		Emulator.select("Accept request");
		Emulator.softKey("OK");
		Emulator.choose("New group...");
		Emulator.type("Friends");
		GroupsIT.waitForRows("[Friends]");
		Emulator.waitForForm(8); // the request is still waiting
		Emulator.select("Share my mobile number with");
		Emulator.softKey("Edit");
		Emulator.select("Accept request");
		Emulator.softKey("OK");
		Emulator.choose("Friends");
		GroupsIT.waitForRows("[Friends]", "alice");
		Emulator.waitForScreen(10);

		synchronized (Emulator.gateway) {
			Object bob = Emulator.gatewayAccount("bob");
			assertTrue(((Map<?, ?>) Emulator.field(bob, "requests")).isEmpty());
			Collection<?> contacts = ((Map<?, ?>) Emulator.field(bob, "contacts")).values();
			assertEquals(1, contacts.size());
			Object contact = contacts.iterator().next();
			assertEquals("alice", Emulator.field(contact, "user"));
			assertEquals(Boolean.TRUE, Emulator.field(contact, "shareMobile"));
			Object group = ((Map<?, ?>) Emulator.field(bob, "groups")).get(Emulator.field(contact, "group"));
			assertEquals("Friends", Emulator.field(group, "name"));
		}
		// bob sees alice online, and alice sees bob online (404 for her contact bob)
		assertEquals(1, ((Byte) Emulator.field(rosterRow("alice"), "presence")).intValue());
		DataPacket presence = alice.next(404);
		assertEquals(added.getIntValue((short) 1), presence.getIntValue((short) 1));
		assertEquals(1, presence.getByteValue((short) 2).byteValue());
		alice.close();
	}

	static Object rosterRow(String title) throws Exception {
		Class<?> list = Emulator.midletClass("unnamed.ListView");
		for (Object item : (java.util.Vector<?>) Emulator.accessible(list.getDeclaredField("items")).get(null)) {
			if (title.equals(Emulator.field(item, "title"))) {
				return item;
			}
		}
		return null;
	}
}
