package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * J9: the contact list (screen 10) as the gateway sends it: the three fixed rows, then the contacts
 * without a group (online ones first), then the groups ("Friends" first); FIRE on a group, or its
 * menu's Hide/Show members, hides and shows its members; the digit keys scroll; the selected
 * contact's long status message runs as a marquee.
 */
public class RosterIT {

	static void press(int gameAction) throws Exception {
		Emulator.key(((Canvas) Emulator.current()).getKeyCode(gameAction));
	}

	/** Moves the selection down to this row, one key at a time (keys are handled on the emulator's own thread). */
	static void selectRow(String row) throws Exception {
		while (!row.equals(Emulator.rosterSelected())) {
			final String from = Emulator.rosterSelected();
			press(Canvas.DOWN);
			Emulator.waitFor("a move from " + from, new Emulator.Check() {
				public boolean holds() throws Exception {
					return !from.equals(Emulator.rosterSelected());
				}
			});
		}
	}

	static void waitForSelected(final String row) throws Exception {
		Emulator.waitFor("the selection on " + row, new Emulator.Check() {
			public boolean holds() throws Exception {
				return row.equals(Emulator.rosterSelected());
			}
		});
	}

	@Test
	public void contactListShowsGroupsContactsAndPresence() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		int work = Emulator.gatewayGroup("alice", "Work");
		int friends = Emulator.gatewayGroup("alice", "Friends");
		int club = Emulator.gatewayGroup("alice", "Club");
		String[] users = { "amy", "zoe", "bob", "carl", "erin", "finn" };
		for (String user : users) {
			Emulator.gatewayUser(user, "secret");
		}
		Emulator.gatewayContact("alice", "amy", "amy", -1);
		Emulator.gatewayContact("alice", "zoe", "Zoe", -1);
		Emulator.gatewayContact("alice", "carl", "Carl", friends);
		Emulator.gatewayContact("alice", "bob", "Bob", friends);
		Emulator.gatewayContact("alice", "erin", "Erin", work);
		Emulator.gatewayContact("alice", "finn", "Finn", club);
		Peer zoe = new Peer("zoe", "secret");
		zoe.request(601, 1, "Out on the bike all afternoon, back in the evening");
		new Peer("carl", "secret");

		Emulator.logIn("alice", "secret1");
		Emulator.waitForRoster("#8", "#6", "#7", "Zoe 1 Out on the bike all afternoon, back in the evening", "amy 99", "[Friends]", "Carl 1", "Bob 99", "[Club]", "Finn 99",
				"[Work]", "Erin 99");
		waitForSelected("#8");

		selectRow("Zoe 1 Out on the bike all afternoon, back in the evening");
		Emulator.waitFor("the marquee of the status message", new Emulator.Check() {
			public boolean holds() throws Exception {
				return (Integer) Emulator.getStatic("unnamed.ListView", "marqueeOffset") > 0;
			}
		});

		selectRow("[Friends]");
		press(Canvas.FIRE);
		Emulator.waitForRoster("#8", "#6", "#7", "Zoe 1 Out on the bike all afternoon, back in the evening", "amy 99", "[Friends]+", "Carl 1", "Bob 99", "[Club]", "Finn 99",
				"[Work]", "Erin 99");
		press(Canvas.DOWN);
		waitForSelected("[Club]");
		press(Canvas.UP);
		waitForSelected("[Friends]+");
		press(Canvas.FIRE);
		Emulator.waitForRoster("#8", "#6", "#7", "Zoe 1 Out on the bike all afternoon, back in the evening", "amy 99", "[Friends]", "Carl 1", "Bob 99", "[Club]", "Finn 99",
				"[Work]", "Erin 99");
		// the group's menu says what its first item does: an open group's hides the members, a folded group's shows them
		Emulator.softKey("Options");
		Emulator.choose("Hide members");
		waitForSelected("[Friends]+");
		Emulator.softKey("Options");
		Emulator.choose("Show members");
		waitForSelected("[Friends]");
		press(Canvas.DOWN);
		waitForSelected("Carl 1");

		Emulator.key('7');
		waitForSelected("Erin 99");
		assertTrue("the list scrolled", (Integer) Emulator.getStatic("unnamed.ListView", "topIndex") > 0);
		Emulator.key('1');
		waitForSelected("#8");
		assertEquals(0, Emulator.getStatic("unnamed.ListView", "topIndex"));
	}
}
