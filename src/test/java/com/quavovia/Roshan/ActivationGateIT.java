package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J8/J23/J24: SMS and calls need an activated account. A user who put the activation off is told
 * so (text 3) and taken to the activation screen 41, both for an SMS and for a call.
 */
public class ActivationGateIT {

	@Test
	public void smsAndCallLeadToTheActivation() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("bob", "secret2", "+4915112345678");
		Emulator.select("Log in");
		Emulator.softKey("OK");
		Emulator.waitForForm(15);
		Emulator.fill("Username", "bob");
		Emulator.fill("Password", "secret2");
		Emulator.select("Log in");
		Emulator.softKey("OK");
		Emulator.waitForForm(41);
		for (String item : new String[] {"Send an SMS", "Make a call"}) {
			Emulator.select("Remind me later");
			Emulator.softKey("OK");
			Emulator.waitForScreen(10);
			Emulator.softKey("Options");
			Emulator.choose(item);
			Emulator.waitForOverlay();
			assertEquals("Info: Please activate your account first. SMS and phone calls are available only with an activated account.", Emulator.overlay());
			Emulator.softKey("OK");
			Emulator.waitForForm(41);
			assertNull(Emulator.menu()); // the options menu of the contact list has gone with it
		}
		assertTrue(((java.util.List<?>) Emulator.gatewayState("handler.outbox")).isEmpty());
	}
}
