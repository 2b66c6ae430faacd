package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * J15: four users asked for bob while he was away; the requests come at his sign-in and wait
 * in turn (contactRequests). He accepts the first without adding her back, leaves the second for
 * later and ignores the rest; those stay with the gateway for a later sign-in.
 */
public class ContactRequestsWaitingIT {

	@Test
	public void waitingRequestsComeAtSignInOneAfterTheOther() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("bob", "secret2", "+4915112345678");
		for (String user : new String[] {"alice", "carol", "dave", "erin"}) {
			Emulator.gatewayAccount(user, "secret1", "+4915199999999");
			Peer peer = new Peer(user, "secret1");
			peer.request(405, 12, "bob");
			peer.close();
		}
		Emulator.signIn("bob", "secret2");

		Emulator.waitForForm(8);
		assertEquals("alice wants to add you to their", Emulator.call(Emulator.form(), "getItemText", 0));
		Emulator.select("Add alice to my contacts");
		Emulator.softKey("Edit");
		Emulator.select("Accept request");
		Emulator.softKey("OK");
		waitForRequestOf("carol");
		Emulator.select("Decide later");
		Emulator.softKey("OK");
		waitForRequestOf("dave");
		Emulator.select("Ignore all requests");
		Emulator.softKey("OK");
		Emulator.waitForScreen(10);
		Thread.sleep(500);
		assertEquals(10, Emulator.screen());
		synchronized (Emulator.gateway) {
			Object bob = Emulator.gatewayAccount("bob");
			assertEquals(Arrays.asList("carol", "dave", "erin"), Arrays.asList(((Map<?, ?>) Emulator.field(bob, "requests")).keySet().toArray()));
			assertEquals(Arrays.asList("alice"), Arrays.asList(((java.util.Collection<?>) Emulator.field(bob, "allowed")).toArray()));
			assertTrue(((Map<?, ?>) Emulator.field(bob, "contacts")).isEmpty());
		}
		assertTrue(Emulator.rows().isEmpty());
	}

	static void waitForRequestOf(final String user) throws Exception {
		Emulator.waitFor(user + "'s request", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.screen() == 8 && Emulator.form() != null && (user + " wants to add you to their").equals(Emulator.call(Emulator.form(), "getItemText", 0));
			}
		});
	}
}
