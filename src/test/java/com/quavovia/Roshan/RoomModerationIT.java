/*
 * alice creates the room Tea, and the peer client bob joins it with request 703. alice then opens
 * the participant menu on bob three times: first to give voice, then to remove it, then to kick
 * him out. After each step the test reads the gateway's room object, polling its voiced set and
 * finally checking its member set, to confirm the change.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J19, the member menu of a room: the room's creator (an administrator) gives a member voice,
 * takes it again and removes him from the room.
 */
public class RoomModerationIT {

	@Test
	public void creatorGivesAndTakesVoiceAndKicksAMember() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		Emulator.gatewayUser("bob", "secret1");
		Peer bob = new Peer("bob", "secret1");
		Emulator.logIn("alice", "secret1");
		RoomsIT.openRooms();
		RoomsIT.createRoom("Tea");
		bob.request(703, 1, "Tea");
		RoomsIT.waitForTabLine("bob joined the room.");
		// The gateway stores rooms under the lower-case name, so "Tea" is found as "tea".
		Object room = ((java.util.Map<?, ?>) Emulator.gatewayState("handler.rooms")).get("tea");

		RoomsIT.participants("alice", "bob");
		Emulator.choose("bob");
		// A member without voice offers Give voice. Once voiced, the same menu offers Remove voice
		// instead, as chosen below.
		RoomsIT.waitForMenu("Show profile", "Add to contacts", "Chat", "Kick out", "Give voice");
		Emulator.choose("Give voice");
		// The check needs both the closed menu and the gateway's voiced set printing as [bob]. The
		// toString form means exactly one voiced member.
		Emulator.waitFor("bob's voice", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.menuLabels() == null && Emulator.field(room, "voiced").toString().equals("[bob]");
			}
		});

		RoomsIT.participants("alice", "bob");
		Emulator.choose("bob");
		Emulator.choose("Remove voice");
		Emulator.waitFor("bob without voice", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.menuLabels() == null && Emulator.field(room, "voiced").toString().equals("[]");
			}
		});

		RoomsIT.participants("alice", "bob");
		Emulator.choose("bob");
		Emulator.choose("Kick out");
		// bob's peer must receive the removal line, and waitForLine returns the room it came from,
		// here "Tea".
		assertEquals("Tea", bob.waitForLine("bob was removed from the room by alice."));
		RoomsIT.waitForTabLine("bob was removed from the room by alice.");
		assertEquals("[alice]", Emulator.field(room, "members").toString());
	}
}
