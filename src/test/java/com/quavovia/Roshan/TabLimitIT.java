package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The limit of open tabs: lines from 24 senders wait for alice; at her login 23 chat tabs open
 * beside the three fixed ones, then the client says that too many windows are open, and the 24th
 * line goes into no other sender's tab; a room she joins after that message is joined. Once she
 * closes a tab, a new sender gets one again.
 */
public class TabLimitIT {

	@Test
	public void tooManyTabsGiveTheirMessage() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("alice", "secret1", "+4915100000001");
		Peer[] users = new Peer[25];
		for (int i = 1; i <= 24; i++) {
			Emulator.gatewayAccount("user" + i, "secret", "+491510000010" + i);
			users[i] = new Peer("user" + i, "secret");
			users[i].say("alice", "line " + i);
		}
		Peer.friends("alice", "user1");
		Emulator.logIn("alice", "secret1");
		Emulator.waitForOverlay();
		assertEquals("Error: Too many windows are open. Please close one first.", Emulator.overlay());
		Emulator.waitForTab("user23: line 23");
		assertEquals(26, Emulator.tabs().size());
		assertEquals(java.util.Arrays.asList("user23: line 23"), Emulator.lines(25));
		Emulator.softKey("Back");

		// after the message a room can still be joined
		RoomsIT.openRooms();
		RoomsIT.roomListRow("Lobby");
		Emulator.action(Canvas.FIRE);
		Emulator.waitFor("alice in the Lobby", () -> ((java.util.Set<?>) Emulator.field(((java.util.Map<?, ?>) Emulator.gatewayState("handler.rooms")).get("lobby"), "members")).contains("alice"));
		Emulator.waitFor("the contact list", () -> {
			if (RoomsIT.tab() != 1) {
				Emulator.action(Canvas.LEFT);
				Thread.sleep(200);
			}
			return RoomsIT.tab() == 1 && Emulator.screen() == 10;
		});

		Emulator.fireOn("user1");
		Emulator.choose("Chat");
		Emulator.waitForScreen(6);
		assertEquals(java.util.Arrays.asList("user1: line 1"), Emulator.lines(Emulator.selectedTab()));
		// '#' to the last tab, then back to user1's, left of the tabs shown: the bar shows it
		Emulator.key('#');
		Emulator.choose("user23");
		Emulator.waitFor("user23's tab", () -> Emulator.selectedTab() == 25);
		Emulator.key('#');
		Emulator.choose("user1");
		Emulator.waitFor("user1's tab", () -> Emulator.selectedTab() == 3);
		Object bar = Emulator.field(Emulator.current(), "tabBar");
		synchronized (bar) {
			assertEquals(3, Emulator.field(bar, "firstVisible"));
		}
		Emulator.softKey("Options");
		Emulator.choose("Close chat");
		Emulator.waitForScreen(10);
		assertEquals(25, Emulator.tabs().size());
		users[24].say("alice", "line 24 again");
		Emulator.waitForTab("user24: line 24 again");
		assertEquals(26, Emulator.tabs().size());
	}
}
