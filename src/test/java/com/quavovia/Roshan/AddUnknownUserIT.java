package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J11, rule: adding a username nobody has shows the gateway's error, and Back returns to the filled-in form. */
public class AddUnknownUserIT {

	@Test
	public void showsTheGatewaysErrorAndKeepsTheForm() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		Emulator.logIn("alice", "secret1");

		Emulator.softKey("Options");
		Emulator.choose("Add contact");
		Emulator.waitForForm(23);
		Emulator.option("By username");
		Emulator.fill("Username", "dave");
		Emulator.select("Add");
		Emulator.softKey("OK");
		Emulator.waitForOverlay();
		assertEquals("Error: There is no user dave.", Emulator.overlay());
		Emulator.softKey("Back");
		Emulator.waitForForm(23);
		assertNull(Emulator.overlay());
		assertEquals("dave", Emulator.value("Username"));
		assertNull(Emulator.rosterRow("dave"));
	}
}
