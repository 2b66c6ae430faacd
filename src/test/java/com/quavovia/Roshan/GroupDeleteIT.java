package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * J14, deleting groups: a group that holds contacts is not deleted (message 133, nothing sent);
 * an empty one is (409), and the contacts the client keeps for the next sign-in stay as they
 * were, also the one the last contact action was about.
 */
public class GroupDeleteIT {

	@Test
	public void onlyAnEmptyGroupIsDeletedAndTheKeptContactsStay() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("bob", "secret2", "+4915112345678");
		for (String user : new String[] {"alice", "carol"}) {
			Emulator.gatewayAccount(user, "secret1", "+4915199999999");
		}
		Emulator.gatewayList("bob", new Object[] {1, "Friends"}, new Object[] {2, "alice", 1}, new Object[] {3, "carol", -1});
		Emulator.gatewayList("bob", new Object[] {4, "Work"});
		Emulator.signIn("bob", "secret2");
		GroupsIT.waitForRows("carol", "[Friends]", "alice", "[Work]");

		Emulator.selectRow("[Friends]");
		Emulator.softKey("Options");
		Emulator.choose("Delete group");
		Emulator.waitForOverlay();
		assertEquals("Warning: This group cannot be deleted because it is not empty.", Emulator.overlay());
		backToList();
		assertEquals(Arrays.asList("Friends", "Work"), GroupsIT.groups("bob"));

		Emulator.selectRow("carol"); // asked about, and kept
		Emulator.softKey("Options");
		Emulator.choose("More options");
		Emulator.choose("Delete contact");
		Emulator.waitForOverlay();
		backToList();

		Emulator.selectRow("[Work]");
		Emulator.softKey("Options");
		Emulator.choose("Delete group");
		Emulator.waitForOverlay();
		Emulator.softKey("OK");
		GroupsIT.waitForRows("carol", "[Friends]", "alice");
		assertEquals(Arrays.asList("Friends"), GroupsIT.groups("bob"));

		GroupsIT.signInAgain("bob", "secret2");
		GroupsIT.waitForRows("carol", "[Friends]", "alice");
	}

	/** Back closes the message box, then the menus under it. */
	static void backToList() throws Exception {
		Emulator.waitFor("the contact list", new Emulator.Check() {
			public boolean holds() throws Exception {
				if (Emulator.overlay() == null && Emulator.menu() == null) {
					return true;
				}
				Emulator.softKey("Back");
				Thread.sleep(200);
				return false;
			}
		});
	}
}
