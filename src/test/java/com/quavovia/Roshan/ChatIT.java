package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import unnamed.DataPacket;

/**
 * J16: alice chats with bob, who is signed in elsewhere (a peer client): his line opens a blinking
 * tab with the alert sound; she opens the chat from his contact menu, writes and sends; carol's
 * line comes in while the sound is switched off; '#' switches to her tab, which is then closed.
 */
public class ChatIT {

	/**
	 * Stands in for AlertType.INFO, the sound the client plays for a new line, and counts it
	 * (MicroEmulator's own playSound does nothing).
	 */
	static final class Sounds extends AlertType {
		volatile int played;

		public boolean playSound(Display display) {
			played++;
			return true;
		}
	}

	static Sounds countSounds() throws Exception {
		assertSame(AlertType.class, Emulator.midletClass("javax.microedition.lcdui.AlertType"));
		Sounds sounds = new Sounds();
		Field info = AlertType.class.getField("INFO");
		Class<?> unsafe = Class.forName("sun.misc.Unsafe");
		Object u = Emulator.accessible(unsafe.getDeclaredField("theUnsafe")).get(null);
		Object base = unsafe.getMethod("staticFieldBase", Field.class).invoke(u, info);
		Object offset = unsafe.getMethod("staticFieldOffset", Field.class).invoke(u, info);
		unsafe.getMethod("putObject", Object.class, long.class, Object.class).invoke(u, base, offset, sounds);
		return sounds;
	}

	/** Unread tabs blink while tabsBlinking is set: the canvas's run loop then toggles blinkOn. */
	static boolean blinking() throws Exception {
		return (Boolean) Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "tabsBlinking");
	}

	@Test
	public void chatBothWaysInTabs() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("alice", "secret1", "+4915100000001");
		Emulator.gatewayAccount("bob", "secret2", "+4915100000002");
		Emulator.gatewayAccount("carol", "secret3", "+4915100000003");
		Peer.friends("alice", "bob");
		Peer.friends("alice", "carol");
		Peer bob = new Peer("bob", "secret2");
		Peer carol = new Peer("carol", "secret3");
		Emulator.logIn("alice", "secret1");
		Sounds sounds = countSounds();

		assertEquals(1, bob.say("alice", "Hello Alice").packetId);
		int bobTab = Emulator.waitForTab("bob: Hello Alice");
		assertTrue(Emulator.unread(bobTab));
		assertTrue(blinking());
		assertEquals(1, sounds.played);
		Emulator.softKey("Options");
		Emulator.choose("More");
		Emulator.choose("Settings...");
		Emulator.choose("Alert sound");
		assertEquals(0, Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "readIntSetting", 2));
		while (Emulator.menu() != null) {
			Emulator.softKey("Back");
		}

		Emulator.fireOn("bob");
		Emulator.choose("Chat");
		Emulator.waitForScreen(6);
		assertEquals(bobTab, Emulator.selectedTab());
		assertFalse(Emulator.unread(bobTab));
		assertFalse(blinking());
		Emulator.softKey("Write");
		Emulator.waitFor("the compose box", new Emulator.Check() {
			public boolean holds() {
				return Emulator.current() instanceof javax.microedition.lcdui.TextBox;
			}
		});
		assertEquals("Your message", ((javax.microedition.lcdui.TextBox) Emulator.current()).getTitle());
		((javax.microedition.lcdui.TextBox) Emulator.current()).setString("Hi Bob");
		Emulator.softKey("Send");
		DataPacket line = bob.await(500);
		assertEquals("alice", line.getStringValue((short) 2));
		assertEquals("Hi Bob", line.getStringValue((short) 8));
		assertEquals(Arrays.asList("bob: Hello Alice", "alice: Hi Bob"), Emulator.lines(bobTab));
		assertEquals(6, Emulator.screen());
		// a line whose list of emoticons has two spaces in a row: each emoticon is marked once
		FeedIT.push("alice", 500, "b", 1, 1, "s", 2, "bob", "b", 3, 1, "sh", 6, 1, "s", 8, "Hi :) ;)", "s", 11, ":)  ;)");
		// read aside: a tab that takes in a line holds its lines until it is done
		java.util.concurrent.FutureTask<java.util.List<String>> shown = new java.util.concurrent.FutureTask<java.util.List<String>>(() -> {
			Emulator.waitFor("bob's line", () -> Emulator.lines(bobTab).size() == 3);
			return Emulator.lines(bobTab);
		});
		Thread reader = new Thread(shown);
		reader.setDaemon(true);
		reader.start();
		assertEquals("bob: Hi \u00b1:)\u00b1 \u00b1;)\u00b1", shown.get(Emulator.WAIT, java.util.concurrent.TimeUnit.MILLISECONDS).get(2));

		assertEquals(1, carol.say("alice", "Psst").packetId);
		int carolTab = Emulator.waitForTab("carol: Psst");
		assertTrue(Emulator.unread(carolTab));
		assertTrue(blinking());
		assertEquals(1, sounds.played);
		Emulator.key('#');
		assertEquals(Arrays.asList("bob", "carol"), Emulator.menuItems());
		Emulator.choose("carol");
		Emulator.waitForScreen(6);
		assertEquals(carolTab, Emulator.selectedTab());
		assertFalse(Emulator.unread(carolTab));
		assertFalse(blinking());
		Emulator.softKey("Options");
		Emulator.choose("Close chat");
		Emulator.waitForScreen(10);
		assertEquals(-1, Emulator.tabWith("carol: Psst"));
		assertEquals(bobTab, Emulator.tabWith("bob: Hello Alice"));
	}
}
