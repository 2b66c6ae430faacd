/*
 * Checks that bob can decline a contact request from alice, sent by a peer client with packet 405.
 * Afterwards the gateway's requests, allowed and contacts for bob are empty. The client shows no
 * contact rows and its canvas keeps no waiting request.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.Map;

import org.junit.Test;

/** J15: bob, signed in, declines alice's contact request (414); she may not see him. */
public class ContactRequestDeclineIT {

	@Test
	public void requestIsDeclined() throws Exception {
		Emulator.startWithGateway();
		Emulator.signIn("bob", "secret2");
		Emulator.gatewayAccount("alice", "secret1", "+4915199999999");
		// Bob signs in before the request is sent, so it arrives live as form 8.
		Peer alice = new Peer("alice", "secret1");
		alice.request(405, 12, "bob");

		Emulator.waitForForm(8);
		Emulator.select("Decline");
		Emulator.softKey("OK");
		Emulator.waitForScreen(10);
		// Read under the gateway's lock, which Emulator's helpers also take when they change the
		// store.
		synchronized (Emulator.gateway) {
			Object bob = Emulator.gatewayAccount("bob");
			assertTrue(((Map<?, ?>) Emulator.field(bob, "requests")).isEmpty());
			assertTrue(((Collection<?>) Emulator.field(bob, "allowed")).isEmpty());
			assertTrue(((Map<?, ?>) Emulator.field(bob, "contacts")).isEmpty());
		}
		assertTrue(Emulator.rows().isEmpty());
		assertEquals(0, ((java.util.Vector<?>) Emulator.current().getClass().getField("contactRequests").get(Emulator.current())).size());
		alice.close();
	}
}
