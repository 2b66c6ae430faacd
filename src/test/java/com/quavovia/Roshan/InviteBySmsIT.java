/*
 * Walks the add-contact form by mobile number in the emulator, and checks the confirmation prompt,
 * the gateway's success message and the SMS text the gateway recorded.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11: Options, Add contact, By mobile number: after the confirmation (150) 900 sends an SMS invitation. */
public class InviteBySmsIT {

	@Test
	public void invitesAMobileNumberBySms() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		Emulator.logIn("alice", "secret1");

		Emulator.softKey("Options");
		Emulator.choose("Add contact");
		Emulator.waitForForm(23);
		Emulator.option("By mobile number");
		Emulator.fill("Mobile number", "+4915100000009");
		Emulator.select("Add");
		Emulator.softKey("OK");
		// The confirmation overlay is awaited and checked first, so the next OK answers it rather
		// than the form.
		Emulator.waitForOverlay();
		assertEquals("Add contact: An SMS invitation will be sent to this number. Your operator may charge you for it. Continue?", Emulator.overlay());
		Emulator.softKey("OK");
		// String.valueOf turns a null overlay into "null", so the check keeps waiting instead of
		// throwing while no answer is shown.
		Emulator.waitFor("the answer", new Emulator.Check() {
			public boolean holds() throws Exception {
				return String.valueOf(Emulator.overlay()).startsWith("Success");
			}
		});
		assertEquals("Success: An invitation has been sent to +4915100000009.", Emulator.overlay());
		// The SMS text itself is the failure message, and only its end is compared.
		assertTrue(Emulator.lastSms(), Emulator.lastSms().endsWith("to +4915100000009: alice invites you to the messenger. alice"));
		Emulator.softKey("OK");
		Emulator.waitForScreen(10);
	}
}
