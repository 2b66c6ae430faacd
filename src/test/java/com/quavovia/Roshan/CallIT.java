package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * J24: a call-back between the own number and a typed one (screen 17, 800 and its confirmation),
 * and a dial-in call, for which the gateway gives a number (805 -> 804) that the phone dials
 * through MIDlet.platformRequest("tel:...").
 */
public class CallIT {

	@Test
	public void callBackRequestedAndDialInDialled() throws Exception {
		// A thread-safe list, because the listener adds to it while waitFor polls it from the test
		// thread.
		final List<String> requests = new CopyOnWriteArrayList<String>();
		// Registered before the emulator starts, so that no message shown later is missed.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.add(text);
			}
		});
		Emulator.startWithGateway();
		// The account is activated so that logIn reaches the contact list. Its mobile number is
		// what form 17 shows as "Your number".
		Emulator.gatewayActivated("alice", "secret1", "+4915100000001");
		Emulator.logIn("alice", "secret1");
		Emulator.softKey("Options");
		Emulator.choose("Make a call");
		Emulator.waitForForm(17);
		assertEquals("+4915100000001", Emulator.value("Your number"));
		Emulator.select("Number to call");
		Emulator.softKey("Edit");
		Emulator.choose("Type a number");
		Emulator.type("+4930123456");
		Emulator.select("Call now");
		Emulator.softKey("OK");
		Emulator.waitForOverlay();
		assertEquals("Please confirm: Call +4915100000001 first and then connect it to +4930123456?", Emulator.overlay());
		Emulator.softKey("OK");
		// The answer comes asynchronously. String.valueOf turns a missing overlay into "null"
		// rather than throwing.
		Emulator.waitFor("the call's confirmation", new Emulator.Check() {
			public boolean holds() throws Exception {
				return String.valueOf(Emulator.overlay()).startsWith("Success");
			}
		});
		assertEquals("Success: The call between +4915100000001 and +4930123456 has been requested.", Emulator.overlay());
		Emulator.softKey("OK");
		assertNull(Emulator.overlay()); // the confirmation went with the answer

		// Back on the contact list (screen 10) before the second flow reopens the menu.
		Emulator.waitForScreen(10);
		Emulator.softKey("Options");
		Emulator.choose("Make a call");
		Emulator.waitForForm(17);
		Emulator.select("Number to call");
		Emulator.softKey("Edit");
		Emulator.choose("Type a number");
		Emulator.type("+4930123456");
		Emulator.select("Dial-in call");
		Emulator.softKey("OK");
		Emulator.waitForOverlay();
		assertEquals("Please confirm: Dial +4980055501 to be put through to +4930123456?", Emulator.overlay());
		Emulator.softKey("OK");
		// The test passes once this exact URL text has been seen, and fails after Emulator.WAIT
		// (20 s).
		Emulator.waitFor("the tel: request", new Emulator.Check() {
			public boolean holds() {
				return requests.contains("MIDlet requests that the device handle the following URL: tel:+4980055501");
			}
		});
	}
}
