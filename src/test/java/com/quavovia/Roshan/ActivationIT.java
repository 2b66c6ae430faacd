/*
 * Drives the emulated client against the test gateway through login, a code resend to a new number
 * and the code entry. After the steps it checks the client's static fields, the SMS the gateway
 * sent and the gateway's stored account.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/**
 * J8: a user whose account is not activated logs in and is sent to screen 41; there he has the
 * code sent again to a corrected number (screen 40, 205) and enters it (204).
 */
public class ActivationIT {

	@Test
	public void notActivatedUserGetsANewCodeAndActivates() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("bob", "secret2", "+4915112345678");
		Emulator.select("Log in");
		Emulator.softKey("OK");
		Emulator.waitForForm(15);
		Emulator.fill("Username", "bob");
		Emulator.fill("Password", "secret2");
		Emulator.select("Log in");
		Emulator.softKey("OK");
		// Form 41 rather than screen 10 shows that login stopped at activation.
		Emulator.waitForForm(41);

		Emulator.select("Resend code");
		Emulator.softKey("OK");
		Emulator.waitForForm(40);
		// The resend form is prefilled with the number the account was created with.
		assertEquals("+4915112345678", Emulator.value("Mobile number"));
		Emulator.fill("Mobile number", "+4917099887766");
		Emulator.select("OK");
		Emulator.softKey("OK");
		Emulator.waitForForm(41);
		assertEquals("+4917099887766", Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "mobileNumber"));
		// The gateway's outgoing SMS must name the corrected number, not the original one.
		String sms = Emulator.lastSms();
		assertTrue(sms, sms.contains("to +4917099887766: Your activation code for bob is "));

		Emulator.select("Enter activation code");
		Emulator.softKey("OK");
		// The regex keeps only the digits between " is " and the final period of the SMS text.
		Emulator.type(sms.replaceAll(".* is (\\d+)\\.$", "$1"));
		Emulator.waitForOverlay();
		assertEquals("Success: Thank you! Your account bob is activated.", Emulator.overlay());
		assertEquals(Boolean.TRUE, Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "accountActivated"));
		Emulator.softKey("OK");
		Emulator.waitForScreen(10);
		// The activation must also be recorded on the gateway's account, not only in the client's
		// static flag.
		assertEquals(Boolean.TRUE, Emulator.field(((Map<?, ?>) Emulator.gatewayState("store.accounts")).get("bob"), "activated"));
	}
}
