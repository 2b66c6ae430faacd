package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * J10: the user sets a presence (own row, menu 51 "Set presence", menu 9 → 600) and a status
 * message (FIRE on the own row → status box → 601). The own row shows both; another user who has
 * this user as a contact sees them change (404, 421).
 */
public class PresenceIT {

	@Test
	public void ownPresenceAndStatusReachAContact() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		Emulator.gatewayUser("bob", "secret2");
		Emulator.gatewayContact("alice", "bob", "Bob", -1);
		Emulator.gatewayContact("bob", "alice", "Alice", -1);
		Peer bob = new Peer("bob", "secret2");
		Emulator.logIn("alice", "secret1");
		Emulator.waitForRoster("#8", "#6", "#7", "Bob 1");
		assertEquals(1, bob.next(404).getByteValue((short) 2).byteValue());

		Emulator.softKey("Options");
		Emulator.choose("Set presence");
		Emulator.choose("Busy");
		assertEquals(4, bob.next(404).getByteValue((short) 2).byteValue());
		Emulator.waitFor("the own presence busy", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Integer.valueOf(4).equals(Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "presence"));
			}
		});

		Emulator.key(((Canvas) Emulator.current()).getKeyCode(Canvas.FIRE));
		Emulator.type("In a meeting");
		assertEquals("In a meeting", bob.next(421).getStringValue((short) 2));
		Emulator.waitFor("the status message in the own row", new Emulator.Check() {
			public boolean holds() throws Exception {
				return "In a meeting".equals(Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "statusText"));
			}
		});
		assertEquals("In a meeting", Emulator.field(((Map<?, ?>) Emulator.gatewayState("store.accounts")).get("alice"), "status"));
	}
}
