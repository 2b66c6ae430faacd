package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * J19: alice opens the room directory (tab 8, screen 55), creates a room (screen 11), searches
 * for another one (screen 56) and joins it; the lines reach every member (bob, played by a peer
 * client); she lists the members and leaves. The helpers below serve the other room and group
 * chat tests too.
 */
public class RoomsIT {

	@Test
	public void createSearchJoinTalkListMembersAndLeave() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		Emulator.gatewayUser("bob", "secret1");
		Peer bob = new Peer("bob", "secret1");
		Emulator.logIn("alice", "secret1");
		// '9' and '3' (a page down and up) while the room list is on its way change nothing
		synchronized (Emulator.gateway) {
			Emulator.waitFor("the room directory", new Emulator.Check() {
				public boolean holds() throws Exception {
					if (tab() != 8) {
						Emulator.action(Canvas.RIGHT);
						Thread.sleep(200);
					}
					return tab() == 8 && Emulator.screen() == 55;
				}
			});
			Emulator.key('9');
			Emulator.key('3');
			Thread.sleep(500);
		}
		openRooms();
		waitForRoomList(Arrays.asList("Chat room list", "Help (0/25)", "Lobby (0/25)", "Refresh", "Search rooms", "Create room"));

		createRoom("Tea");

		bob.request(705, 1, "Chess");
		Emulator.softKey("Options");
		Emulator.choose("Search rooms");
		Emulator.waitForForm(56);
		Emulator.fill("Search", "che");
		Emulator.action(Canvas.DOWN);
		Emulator.softKey("OK");
		waitForRoomList(Arrays.asList("Search results - page 1/1", "Chess (1/25)", "Previous"));
		roomListRow("Chess");
		Emulator.action(Canvas.FIRE);
		Emulator.waitForScreen(6);
		assertEquals("Chess", Emulator.field(panel(), "name"));
		assertEquals("Chess", bob.waitForLine("alice joined the room. Members: 2."));

		write("Check!");
		assertEquals("alice", bob.waitForLine("Check!"));
		bob.say(3, "Chess", "Mate in two");
		waitForTabLine("bob: Mate in two");

		participants("bob", "alice");
		closeMenus();

		Emulator.softKey("Options");
		Emulator.choose("Leave room");
		Emulator.waitForScreen(55);
		assertEquals(4, tabCount());
		assertEquals("Chess", bob.waitForLine("alice left the room."));
		assertEquals("[bob]", Emulator.field(((java.util.Map<?, ?>) Emulator.gatewayState("handler.rooms")).get("chess"), "members").toString());
	}

	/** On the room directory: its Create room row, the room name, Create; the new room's tab opens. */
	static void createRoom(String name) throws Exception {
		roomListRow("Create room");
		Emulator.action(Canvas.FIRE);
		Emulator.waitForForm(11);
		Emulator.fill("Room name", name);
		Emulator.select("Create");
		Emulator.softKey("OK");
		Emulator.waitForScreen(6);
		assertEquals(name, Emulator.field(panel(), "name"));
		waitForTabLine("alice joined the room.");
	}

	/** Options, Participants on the room or group chat tab: the member list's names once it shows these. */
	static void participants(final String... names) throws Exception {
		Emulator.softKey("Options");
		Emulator.choose("Participants");
		waitForMenu(names);
	}

	static void waitForMenu(final String... names) throws Exception {
		Emulator.waitFor("the menu " + Arrays.asList(names), new Emulator.Check() {
			public boolean holds() throws Exception {
				return Arrays.asList(names).equals(Emulator.menuLabels());
			}
		});
	}

	/** From the contact list, RIGHT twice: the feed, then the room directory (screen 55), which loads. */
	static void openRooms() throws Exception {
		Emulator.waitFor("the room directory", new Emulator.Check() {
			public boolean holds() throws Exception {
				if (tab() != 8) {
					Emulator.action(Canvas.RIGHT);
					Thread.sleep(200);
				}
				return tab() == 8 && Emulator.screen() == 55 && Emulator.current().getClass().getField("loadingDialog").get(Emulator.current()) == null;
			}
		});
	}

	/** The rows of the room directory (screen 55), as their texts, with a room's counter. */
	static java.util.List<String> roomList() throws Exception {
		Object roomList = Emulator.current().getClass().getField("roomList").get(Emulator.current());
		java.util.List<String> rows = new java.util.ArrayList<String>();
		java.util.Vector<?> items = (java.util.Vector<?>) Emulator.field(roomList, "items");
		synchronized (items) { // read while the room list fills
			for (Object m : items) {
				rows.add(Emulator.field(m, "text") + (Emulator.field(m, "counter") != null ? " " + Emulator.field(m, "counter") : ""));
			}
		}
		return rows;
	}

	/** Waits until the room directory (screen 55) shows these rows, its end handled too. */
	static void waitForRoomList(final java.util.List<String> rows) throws Exception {
		Emulator.waitFor("the room list " + rows, new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.screen() == 55 && rows.equals(roomList());
			}
		});
	}

	/** Moves the room directory's selection to the row whose text starts with this. */
	static void roomListRow(final String text) throws Exception {
		Emulator.waitFor("the room list row " + text, new Emulator.Check() {
			int step = Canvas.DOWN;

			public boolean holds() throws Exception {
				Object roomList = Emulator.current().getClass().getField("roomList").get(Emulator.current());
				java.util.List<String> rows = roomList();
				int selected = (Integer) Emulator.field(roomList, "selected");
				if (selected >= 0 && rows.get(selected).startsWith(text)) {
					return true;
				}
				if (selected == rows.size() - 1) {
					step = Canvas.UP;
				}
				Emulator.action(step);
				Thread.sleep(50);
				return false;
			}
		});
	}

	/** The kind of the selected tab: 1 contacts, 2 feed, 8 rooms, 3 chat, 4 group chat, 5 room. */
	static int tab() throws Exception {
		Object tabBar = Emulator.current().getClass().getField("tabBar").get(Emulator.current());
		return (Integer) Emulator.field(((java.util.Vector<?>) Emulator.field(tabBar, "items")).get((Integer) Emulator.field(tabBar, "selectedIndex")), "type");
	}

	static int tabCount() throws Exception {
		Object tabBar = Emulator.current().getClass().getField("tabBar").get(Emulator.current());
		return ((java.util.Vector<?>) Emulator.field(tabBar, "items")).size();
	}

	/** The conversation (TextPanel) of the selected tab. */
	static Object panel() throws Exception {
		Object tabBar = Emulator.current().getClass().getField("tabBar").get(Emulator.current());
		return Emulator.field(((java.util.Vector<?>) Emulator.field(tabBar, "items")).get((Integer) Emulator.field(tabBar, "selectedIndex")), "panel");
	}

	/** Writes a line into the selected conversation: Options, Write, the text, Send. */
	static void write(String text) throws Exception {
		Emulator.softKey("Options");
		Emulator.choose("Write");
		Emulator.waitFor("the text box", new Emulator.Check() {
			public boolean holds() {
				return Emulator.current() instanceof javax.microedition.lcdui.TextBox;
			}
		});
		((javax.microedition.lcdui.TextBox) Emulator.current()).setString(text);
		Emulator.softKey("Send");
		Emulator.waitForScreen(6);
	}

	/** Waits until the selected conversation shows this text (its wrapped lines joined, colour marks dropped). */
	static void waitForTabLine(final String text) throws Exception {
		Emulator.waitFor("the line " + text, new Emulator.Check() {
			public boolean holds() throws Exception {
				StringBuilder shown = new StringBuilder();
				for (Object line : (java.util.Vector<?>) Emulator.field(panel(), "lines")) {
					shown.append(line);
				}
				return shown.toString().replaceAll("\u00a4\\d*", "").contains(text);
			}
		});
	}

	/** Closes the pop-up menus with Back, down to the screen. */
	static void closeMenus() throws Exception {
		Emulator.waitFor("the screen without menus", new Emulator.Check() {
			public boolean holds() throws Exception {
				if (Emulator.menuLabels() == null) {
					return true;
				}
				Emulator.softKey("Back");
				Thread.sleep(100);
				return false;
			}
		});
	}
}
