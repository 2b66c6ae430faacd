package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * J18: alice invites carol into her chat with bob (conversation menu, Invite contact), the chat
 * becomes a group chat whose lines reach every member; she lists the participants and leaves.
 */
public class GroupChatIT {

	@Test
	public void inviteTalkListParticipantsAndLeave() throws Exception {
		Emulator.startWithGateway();
		for (String u : new String[] {"alice", "bob", "carol"}) {
			Emulator.gatewayUser(u, "secret1");
		}
		Emulator.gatewayContact("alice", "bob");
		Emulator.gatewayContact("alice", "carol");
		Peer bob = new Peer("bob", "secret1"), carol = new Peer("carol", "secret1");
		Emulator.login("alice", "secret1");
		Emulator.rosterRow("bob");
		Emulator.action(javax.microedition.lcdui.Canvas.FIRE);
		Emulator.choose("Chat");
		Emulator.waitForScreen(6);

		Emulator.softKey("Options");
		Emulator.choose("Invite contact");
		Emulator.choose("carol");
		Emulator.waitFor("the group chat tab", new Emulator.Check() {
			public boolean holds() throws Exception {
				return RoomsIT.tab() == 4;
			}
		});
		String id = (String) Emulator.field(RoomsIT.panel(), "name");
		assertEquals(id, bob.last(750).getStringValue((short) 1));
		assertEquals(id, carol.waitForLine("alice invited carol"));

		RoomsIT.write("Hello both");
		assertEquals("alice", bob.waitForLine("Hello both"));
		assertEquals("alice", carol.waitForLine("Hello both"));
		carol.say(2, id, "Hi alice");
		RoomsIT.waitForTabLine("Hi alice");

		Emulator.softKey("Options");
		Emulator.choose("Participants");
		Emulator.waitFor("the participants", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Arrays.asList("alice", "bob", "carol").equals(Emulator.menu());
			}
		});
		RoomsIT.closeMenus();

		Emulator.softKey("Options");
		Emulator.choose("Leave group chat");
		Emulator.waitForScreen(10);
		assertEquals(3, RoomsIT.tabCount());
		assertEquals(id, bob.waitForLine("alice left the group chat."));
		assertTrue(((java.util.Map<?, ?>) Emulator.gatewayState("handler.chats")).get(id).toString().equals("[bob, carol]"));
	}
}
