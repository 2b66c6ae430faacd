package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J9: what another user changes shows in the contact list at once, without a new sign-in: its
 * presence (404, the row moves among the online or offline contacts) and its status message (421).
 * The list keeps working, and its selection stays put, after the user has added a group, which the
 * client selects at the end of the list.
 */
public class RosterLiveIT {

	@Test
	public void changesOfAContactShowLive() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		Emulator.gatewayUser("bob", "secret2");
		Emulator.gatewayUser("amy", "secret3");
		Emulator.gatewayUser("carl", "secret4");
		Emulator.gatewayContact("alice", "bob", "Bob", -1);
		Emulator.gatewayContact("alice", "amy", "amy", -1);
		Emulator.gatewayContact("alice", "carl", "Carl", Emulator.gatewayGroup("alice", "Friends"));
		Peer bob = new Peer("bob", "secret2");
		Emulator.logIn("alice", "secret1");
		Emulator.waitForRoster("#8", "#6", "#7", "Bob 1", "amy 99", "[Friends]", "Carl 99");

		Emulator.softKey("Options");
		Emulator.choose("Add new");
		Emulator.choose("Group");
		Emulator.type("Zoo");
		Emulator.waitForRoster("#8", "#6", "#7", "Bob 1", "amy 99", "[Friends]", "Carl 99", "[Zoo]");

		bob.request(600, 1, (byte) 4);
		Emulator.waitForRoster("#8", "#6", "#7", "Bob 4", "amy 99", "[Friends]", "Carl 99", "[Zoo]");
		bob.request(601, 1, "Back at six");
		Emulator.waitForRoster("#8", "#6", "#7", "Bob 4 Back at six", "amy 99", "[Friends]", "Carl 99", "[Zoo]");
		bob.request(300);
		Emulator.waitForRoster("#8", "#6", "#7", "amy 99", "Bob 99 Back at six", "[Friends]", "Carl 99", "[Zoo]");
		assertEquals("the selection stays on the new group", "[Zoo]", Emulator.rosterSelected());
	}
}
