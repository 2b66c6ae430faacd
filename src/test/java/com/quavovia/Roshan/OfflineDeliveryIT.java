package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * Routing to an offline user: bob's lines wait while alice is offline and come in at her login.
 * Sent with his contact id in her list, they open the tab of that contact, titled with the name
 * she gave him, and the chat she opens from the contact list is that same tab.
 */
public class OfflineDeliveryIT {

	@Test
	public void linesForAnOfflineUserComeInAtLoginInTheContactsTab() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("alice", "secret1", "+4915100000001");
		Emulator.gatewayAccount("bob", "secret2", "+4915100000002");
		Peer.friends("alice", "bob");
		synchronized (Emulator.gateway) {
			Object alice = ((Map<?, ?>) Emulator.gatewayState("store.accounts")).get("alice");
			Object contact = ((Map<?, ?>) Emulator.field(alice, "contacts")).values().iterator().next();
			Emulator.accessible(contact.getClass().getDeclaredField("name")).set(contact, "Bobby");
		}
		Peer bob = new Peer("bob", "secret2");
		assertEquals("alice will get your message at the next sign-in.", bob.request(500, 1, (byte) 9, 2, "bob", 3, (byte) 1, 4, "alice", 6, (short) 1, 8, "Call me").getStringValue((short) 1));
		bob.say("alice", "Please");

		Emulator.logIn("alice", "secret1");
		final int tab = Emulator.waitForTab("Bobby: Call me");
		Emulator.waitFor("the second line", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.lines(tab).size() == 2;
			}
		});
		assertEquals(Arrays.asList("Bobby: Call me", "Bobby: Please"), Emulator.lines(tab));
		assertTrue(Emulator.unread(tab));
		Emulator.fireOn("Bobby");
		Emulator.choose("Chat");
		Emulator.waitForScreen(6);
		assertEquals(tab, Emulator.selectedTab());
		assertEquals(4, Emulator.tabs().size());
	}
}
