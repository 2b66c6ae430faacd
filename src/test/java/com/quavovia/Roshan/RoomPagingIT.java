package com.quavovia.Roshan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * J19, the rule of the room directory's pages (700 page n → 701… 702 page count): the first list
 * has no paging; Refresh lists page 1 of 2 with Next; Next shows page 2 with Previous only;
 * Previous and Back page back, and Previous on page 1 returns to the first list. A search that
 * finds nothing says so, and Back returns to the search form.
 */
public class RoomPagingIT {

	@SuppressWarnings("unchecked")
	@Test
	public void nextAndPreviousWalkThePages() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		List<String> first = new ArrayList<String>(), second = new ArrayList<String>();
		synchronized (Emulator.gateway) {
			java.util.Map<String, Object> rooms = (java.util.Map<String, Object>) Emulator.gatewayState("handler.rooms");
			for (int i = 10; i < 22; i++) {
				rooms.put("room" + i, Emulator.accessible(Emulator.gatewayLoader.loadClass("gateway.Handler$Room").getDeclaredConstructor(String.class, String.class, boolean.class)).newInstance("Room" + i, null, true));
			}
			for (Object room : rooms.values()) { // Help, Lobby, Room10 … Room21: 10 rooms a page
				(first.size() < 10 ? first : second).add(Emulator.field(room, "name") + " (0/25)");
			}
		}
		Emulator.logIn("alice", "secret1");
		RoomsIT.openRooms();
		List<String> rows = new ArrayList<String>(Arrays.asList("Chat room list"));
		rows.addAll(first);
		rows.addAll(Arrays.asList("Refresh", "Search rooms", "Create room"));
		RoomsIT.waitForRoomList(rows);

		RoomsIT.roomListRow("Refresh");
		Emulator.action(Canvas.FIRE);
		List<String> page1 = new ArrayList<String>(Arrays.asList("All chat rooms - page 1/2"));
		page1.addAll(first);
		page1.addAll(Arrays.asList("Next", "Previous"));
		RoomsIT.waitForRoomList(page1);

		RoomsIT.roomListRow("Next");
		Emulator.action(Canvas.FIRE);
		List<String> page2 = new ArrayList<String>(Arrays.asList("All chat rooms - page 2/2"));
		page2.addAll(second);
		page2.add("Previous");
		RoomsIT.waitForRoomList(page2);

		RoomsIT.roomListRow("Previous");
		Emulator.action(Canvas.FIRE);
		RoomsIT.waitForRoomList(page1);
		RoomsIT.roomListRow("Next");
		Emulator.action(Canvas.FIRE);
		RoomsIT.waitForRoomList(page2);
		Emulator.softKey("Back");
		RoomsIT.waitForRoomList(page1);

		RoomsIT.roomListRow("Previous");
		Emulator.action(Canvas.FIRE);
		RoomsIT.waitForRoomList(rows);

		RoomsIT.roomListRow("Search rooms");
		Emulator.action(Canvas.FIRE);
		Emulator.waitForForm(56);
		Emulator.fill("Search", "zzz");
		Emulator.action(Canvas.DOWN);
		Emulator.softKey("OK");
		RoomsIT.waitForRoomList(Arrays.asList("No chat rooms found."));
		Emulator.softKey("Back");
		Emulator.waitForForm(56);
	}
}
