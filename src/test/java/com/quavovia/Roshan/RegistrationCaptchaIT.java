/*
 * Fills the registration form, enters a captcha answer that cannot match, and submits. It checks
 * that the gateway's error appears and that Back returns to form 30 with the entered fields kept.
 * It also checks that a different captcha token is shown, with the gateway's stored image for that
 * token.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

/** Screen 30: a wrong captcha answer gives the gateway's error (104) and a new captcha; the fields stay. */
public class RegistrationCaptchaIT {

	@Test
	public void wrongCaptchaGivesTheErrorAndANewCaptcha() throws Exception {
		RegistrationIT.openAndFill();
		String token = RegistrationIT.captchaToken(), answer = RegistrationIT.captchaAnswer(), wrong = "";
		// Each digit is shifted up by one modulo 10, so every character differs, e.g. "4709"
		// becomes "5810".
		for (char digit : answer.toCharArray()) {
			wrong += (char) ('0' + (digit - '0' + 1) % 10);
		}
		Emulator.fill("Characters in picture", wrong);
		RegistrationIT.submit();
		Emulator.waitForOverlay();
		assertEquals("Error: The characters you typed do not match the picture. Please try again.", Emulator.overlay());
		Emulator.softKey("Back");
		// Back must close the error overlay before the form is checked.
		assertNull(Emulator.overlay());
		Emulator.waitForForm(30);
		assertEquals("alice", Emulator.value("Username"));
		assertEquals("secret1", Emulator.value("Password"));
		assertEquals("+4915112345678", Emulator.value("Mobile number"));
		String newToken = RegistrationIT.captchaToken();
		assertFalse(newToken.equals(token));
		// The gateway keeps captchas by token, so the new token yields the entry whose image bytes
		// must equal key 3 of the client's stored registration object.
		Object captcha = ((Map<?, ?>) Emulator.gatewayState("handler.captchas")).get(newToken);
		assertArrayEquals((byte[]) Emulator.field(captcha, "png"), (byte[]) Emulator.call(Emulator.getStatic("unnamed.MenuPanel", "registration"), "getBytesValue", (short) 3));
	}
}
