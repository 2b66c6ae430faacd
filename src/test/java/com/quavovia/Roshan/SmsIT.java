/*
 * One test sends an SMS from bob's contact menu and checks the prefilled number box, the
 * confirmation overlay and the message the gateway recorded.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J23: from a contact's menu, an SMS goes to the contact's phone number, which the number box
 * offers (500 type 2, the own number as sender).
 */
public class SmsIT {

	@Test
	public void smsSentToTheContactsPhone() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("alice", "secret1", "+4915100000001");
		Emulator.gatewayAccount("bob", "secret2", "+4915100000002");
		Peer.friends("alice", "bob");
		// Every contact in alice's stored account gets a phone number written by reflection,
		// before alice signs in, so the number the client offers is the contact's and not bob's
		// account number.
		for (Object contact : ((java.util.Map<?, ?>) Emulator.field(((java.util.Map<?, ?>) Emulator.gatewayState("store.accounts")).get("alice"), "contacts")).values()) {
			Emulator.accessible(contact.getClass().getDeclaredField("phone")).set(contact, "+4917012345678");
		}
		Emulator.logIn("alice", "secret1");
		Emulator.selectContact("bob");
		Emulator.softKey("Options");
		Emulator.choose("Send SMS");
		Emulator.textBox("SMS text").setString("See you at eight");
		Emulator.softKey("OK");
		assertEquals("+4917012345678", Emulator.textBox("Mobile number").getString());
		Emulator.softKey("OK");
		Emulator.waitForOverlay();
		assertEquals("Sending SMS...: Your SMS has been sent.", Emulator.overlay());
		String sms = Emulator.lastSms();
		// Only the suffix is compared: recipient, then alice's own account number as sender, then
		// the text.
		assertTrue(sms, sms.endsWith("to +4917012345678: From +4915100000001: See you at eight"));
	}
}
