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

	/**
	 * A contact deleted here (Ann, known only on an IM network and so never stored) does not keep
	 * the stored list from being replaced: after Erin is removed elsewhere, the next start fetches
	 * the list and stores it, and the start after that shows it without Erin.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void storedListIsReplacedAfterAContactWasDeletedHere() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("dave", "secret4");
		Emulator.gatewayUser("erin", "secret5");
		int erin = Emulator.gatewayContact("dave", "erin", "Erin", Emulator.gatewayGroup("dave", "Friends"));
		Emulator.gatewayPhoneContact("dave", "Pat", "+4917012345678", -1);
		// Ann is known only by her handle on IM network 1 (402 key 14)
		int ann = Emulator.gatewayPhoneContact("dave", "Ann", null, -1);
		((Map<Integer, String>) Emulator.field(Emulator.gatewayContact("dave", ann), "handles")).put(14, "ann@im1.example");
		Emulator.logIn("dave", "secret4");
		Emulator.waitForRoster("#8", "#6", "#7", "Ann 99", "Pat 99", "[Friends]", "Erin 99");
		Emulator.fireOn("Ann");
		Emulator.choose("Delete contact");
		Emulator.waitForOverlay();
		Emulator.softKey("OK");
		Emulator.waitForRoster("#8", "#6", "#7", "Pat 99", "[Friends]", "Erin 99");
		quit();

		// Signed in elsewhere, the user removes Erin: the new version makes the client fetch the list.
		new Peer("dave", "secret4").request(406, 1, erin);
		Emulator.restart();
		Emulator.waitForRoster("#8", "#6", "#7", "Pat 99", "[Friends]");
		quit();
		// Unchanged since: the client shows its stored list.
		Emulator.restart();
		Emulator.waitForRoster("#8", "#6", "#7", "Pat 99", "[Friends]");
	}
}
