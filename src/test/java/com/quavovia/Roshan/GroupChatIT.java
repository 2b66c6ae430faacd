/*
 * Creates four gateway users that share one password, makes bob, carol and dave alice's contacts
 * and connects the three as peers. Alice opens a chat with bob and invites carol, which turns it
 * into a group chat on tab 4. The panel's name is the group id, and the test checks it against the
 * invitation packets and lines each peer receives. Alice then sends a line naming carol, gets
 * carol's answer, invites dave, lists the participants and leaves. Finally the client is down to
 * three tabs and the gateway still holds the other three members.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * J18: alice invites carol into her chat with bob (conversation menu, Invite contact: 751), the
 * chat becomes a group chat whose lines reach every member (a member's name goes into a line with
 * Add name); she invites dave into it (752), lists the participants and leaves.
 */
public class GroupChatIT {

	@Test
	public void inviteTalkListParticipantsAndLeave() throws Exception {
		Emulator.startWithGateway();
		for (String u : new String[] {"alice", "bob", "carol", "dave"}) {
			Emulator.gatewayUser(u, "secret1");
		}
		Emulator.gatewayContact("alice", "bob");
		Emulator.gatewayContact("alice", "carol");
		Emulator.gatewayContact("alice", "dave");
		Peer bob = new Peer("bob", "secret1"), carol = new Peer("carol", "secret1"), dave = new Peer("dave", "secret1");
		Emulator.logIn("alice", "secret1");
		Emulator.fireOn("bob");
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
		// The 750 packet bob receives carries this id under key 1.
		String id = (String) Emulator.field(RoomsIT.panel(), "name");
		assertEquals(id, bob.await(750).getStringValue((short) 1));
		assertEquals(id, carol.waitForLine("alice invited carol"));

		Emulator.softKey("Options");
		Emulator.choose("Write");
		Emulator.waitFor("the text box", new Emulator.Check() {
			public boolean holds() {
				return Emulator.current() instanceof TextBox;
			}
		});
		((TextBox) Emulator.current()).setString("Hello");
		Emulator.softKey("Add name");
		// The Add name menu offers every member, alice included.
		RoomsIT.waitForMenu("alice", "bob", "carol");
		Emulator.choose("carol");
		Emulator.waitFor("the name in the text box", new Emulator.Check() {
			public boolean holds() {
				// Add name appends the chosen name after one space.
				return Emulator.current() instanceof TextBox && "Hello carol".equals(((TextBox) Emulator.current()).getString());
			}
		});
		Emulator.softKey("Send");
		assertEquals("alice", bob.waitForLine("Hello carol"));
		assertEquals("alice", carol.waitForLine("Hello carol"));
		// Carol's line is sent to the group id, so it lands on alice's group tab.
		carol.say(2, id, "Hi alice");
		RoomsIT.waitForTabLine("Hi alice");

		Emulator.softKey("Options");
		Emulator.choose("Invite contact");
		Emulator.choose("dave");
		assertEquals(id, dave.waitForLine("alice invited dave"));
		RoomsIT.participants("alice", "bob", "carol", "dave");
		RoomsIT.closeMenus();

		Emulator.softKey("Options");
		Emulator.choose("Leave group chat");
		Emulator.waitForScreen(10);
		// Leaving removes the group chat's tab.
		assertEquals(3, RoomsIT.tabCount());
		assertEquals(id, bob.waitForLine("alice left the group chat."));
		// The gateway keeps the chat for the remaining three.
		assertTrue(((java.util.Map<?, ?>) Emulator.gatewayState("handler.chats")).get(id).toString().equals("[bob, carol, dave]"));
	}
}
