package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.DataPacket;

/**
 * J20: in a chat, a line with an emoticon's keyword is drawn with its picture, which the client
 * fetches by the keyword (913 -> 914); the picker on the compose box inserts an emoticon, and the
 * line sent goes to the other user, the emoticon among the recent ones. With graphic emoticons off
 * (setting 11), a line shows its keywords as text.
 */
public class EmoticonIT {

	@Test
	public void emoticonFetchedByKeywordPickedAndSent() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("alice", "secret1", "+4915100000001");
		Emulator.gatewayAccount("bob", "secret2", "+4915100000002");
		Peer.friends("alice", "bob");
		Peer bob = new Peer("bob", "secret2");
		Emulator.logIn("alice", "secret1");
		Emulator.selectContact("bob");
		Emulator.softKey("Options");
		Emulator.choose("Chat");
		Emulator.waitForScreen(6);

		bob.say("alice", "hi (y)");
		waitForLine("¤bob: ¤hi ±(y)±");
		waitForPicture("(y)");
		// an alias record whose full entry was never saved (the phone went off between the two):
		// the line still shows, and the picture is fetched again
		RecordStore alias = RecordStore.openRecordStore("e:)", true);
		java.io.ByteArrayOutputStream record = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(record);
		out.writeInt(0);
		out.writeUTF(":-)");
		out.writeUTF(":)");
		alias.addRecord(record.toByteArray(), 0, record.size());
		alias.closeRecordStore();
		bob.say("alice", "so :)");
		waitForLine("¤bob: ¤so ±:)±");
		waitForPicture(":)");

		Emulator.softKey("Write");
		Emulator.softKey("Smileys");
		Emulator.waitForScreen(7);
		waitForPicture(":-)");
		Emulator.softKey("Insert"); // the first cell, in the recent row, is empty yet
		assertEquals(" ", Emulator.textBox("Your message").getString());
		Emulator.softKey("Smileys");
		Emulator.waitFor("the picker again", new Emulator.Check() {
			public boolean holds() {
				return !(Emulator.current() instanceof javax.microedition.lcdui.TextBox);
			}
		});
		final Object picker = Emulator.current().getClass().getField("emoticonPicker").get(Emulator.current());
		Emulator.action(Canvas.DOWN); // from the (empty) recent row to the first of all emoticons
		Emulator.waitFor("the first of all emoticons", new Emulator.Check() {
			public boolean holds() throws Exception {
				return ((Integer) Emulator.field(picker, "listIndex")).intValue() == 1;
			}
		});
		Emulator.action(Canvas.LEFT); // back to the recent row: with none filled, its first cell
		Emulator.waitFor("the first recent cell", new Emulator.Check() {
			public boolean holds() throws Exception {
				return ((Integer) Emulator.field(picker, "recentIndex")).intValue() == 1 && ((Integer) Emulator.field(picker, "cursor")).intValue() == 1;
			}
		});
		Emulator.action(Canvas.DOWN);
		Emulator.waitFor("the first of all emoticons again", new Emulator.Check() {
			public boolean holds() throws Exception {
				return ((Integer) Emulator.field(picker, "listIndex")).intValue() == 1;
			}
		});
		Emulator.softKey("Insert");
		assertEquals(" :-) ", Emulator.textBox("Your message").getString());
		Emulator.textBox("Your message").setString(":-) see you");
		Emulator.softKey("Send");
		DataPacket line = bob.next(500);
		assertNotNull(line);
		assertEquals(":-) see you", line.getStringValue((short) 8));
		assertEquals(":-)", line.getStringValue((short) 11));
		waitForLine("¤alice: ¤±:-)± see you");
		RecordStore recent = RecordStore.openRecordStore("35", false);
		assertEquals(1, recent.getNumRecords());
		assertEquals(":-)", new String(recent.getRecord(1)));
		recent.closeRecordStore();

		Emulator.softKey("Options");
		Emulator.choose("Close chat");
		Emulator.waitForScreen(10);
		Emulator.softKey("Options");
		Emulator.choose("More");
		Emulator.choose("Settings...");
		Emulator.choose("Graphic smileys");
		while (Emulator.menu() != null) {
			Emulator.softKey("Back");
		}
		Emulator.softKey("Options");
		Emulator.choose("Chat");
		Emulator.waitForScreen(6);
		assertEquals(0, ((Integer) Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "readIntSetting", 11)).intValue());
		bob.say("alice", "bye :(");
		waitForLine("¤bob: ¤bye :(");
	}

	/** Waits for the newest line of the chat tab selected (markers: ¤ colour runs, ± emoticons). */
	static void waitForLine(final String text) throws Exception {
		Emulator.waitFor("the line " + text, new Emulator.Check() {
			public boolean holds() throws Exception {
				Object tabBar = Emulator.current().getClass().getField("tabBar").get(Emulator.current());
				java.util.Vector<?> lines = (java.util.Vector<?>) Emulator.field(Emulator.call(tabBar, "getItem", Emulator.field(tabBar, "selectedIndex")), "lines");
				return !lines.isEmpty() && String.valueOf(lines.lastElement()).endsWith(text);
			}
		});
	}

	/** Waits until the emoticon cache holds the picture of this keyword (a CacheEntry). */
	static void waitForPicture(final String keyword) throws Exception {
		Emulator.waitFor("the picture of " + keyword, new Emulator.Check() {
			public boolean holds() throws Exception {
				Object entry = Emulator.callStatic("unnamed.ThumbnailGrid", "getEntry", keyword);
				return entry != null && Emulator.field(entry, "image") != null && !"not found".equals(Emulator.field(entry, "label"));
			}
		});
	}
}
