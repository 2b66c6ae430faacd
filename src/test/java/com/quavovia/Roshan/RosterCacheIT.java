package com.quavovia.Roshan;

import java.util.Map;

import org.junit.Test;

/**
 * J9: the contact list is kept in record stores "30"/"31" with its version in "32"; at the next
 * start the client signs in again and, while the gateway's version (203 key 20) is the stored
 * one, shows the stored list and asks only for the news (419). A list changed elsewhere in the
 * meantime is fetched anew (400).
 */
public class RosterCacheIT {

	static void quit() throws Exception {
		Emulator.softKey("Options");
		Emulator.choose("Exit");
	}

	@Test
	public void storedListIsUsedWhileCurrentAndFetchedWhenStale() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		Emulator.gatewayUser("bob", "secret2");
		Emulator.gatewayUser("carol", "secret3");
		int bob = Emulator.gatewayContact("alice", "bob", "Bob", Emulator.gatewayGroup("alice", "Friends"));
		Emulator.gatewayContact("alice", "carol", "Carol", -1);
		Emulator.gatewayPhoneContact("alice", "Pat", "+4917012345678", -1);
		new Peer("carol", "secret3").request(601, 1, "At work");
		Emulator.logIn("alice", "secret1");
		Emulator.waitForRoster("#8", "#6", "#7", "Carol 1 At work", "Pat 99", "[Friends]", "Bob 99");
		quit();

		// The gateway's copy changes without a new version: the client keeps showing its own.
		Object account = ((Map<?, ?>) Emulator.gatewayState("store.accounts")).get("alice");
		Object contact = ((Map<?, ?>) Emulator.field(account, "contacts")).get(bob);
		Emulator.accessible(contact.getClass().getDeclaredField("name")).set(contact, "Robert");
		Emulator.restart();
		Emulator.waitForRoster("#8", "#6", "#7", "Carol 1 At work", "Pat 99", "[Friends]", "Bob 99");
		quit();

		// Signed in elsewhere, the user adds a group: the new version makes the client fetch the list.
		Peer elsewhere = new Peer("alice", "secret1");
		elsewhere.request(408, 2, "Club");
		Emulator.restart();
		Emulator.waitForRoster("#8", "#6", "#7", "Carol 1 At work", "Pat 99", "[Friends]", "Robert 99", "[Club]");
	}
}
