package com.quavovia.Roshan;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J7: from the login form, "Forgot your password?" (screen 14) has the password sent to the mobile (904), then back to login. */
public class ForgotPasswordIT {

	@Test
	public void passwordIsSentToTheMobileAndTheLoginFormReturns() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("carol", "secret3", "+4915112345678");
		Emulator.select("Log in");
		Emulator.softKey("OK");
		Emulator.waitForForm(15);
		Emulator.select("Forgot your password?");
		Emulator.softKey("OK");
		Emulator.waitForForm(14);
		Emulator.fill("Mobile number", "+4915112345678");
		Emulator.select("OK");
		Emulator.softKey("OK");
		Emulator.waitForForm(15);
		String sms = Emulator.lastSms();
		assertTrue(sms, sms.endsWith("to +4915112345678: Your username is carol and your password is secret3."));
	}
}
