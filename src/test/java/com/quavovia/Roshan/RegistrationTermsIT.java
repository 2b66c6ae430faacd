package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** Screen 30: with the terms box left unticked the form gives message 337 and sends nothing. */
public class RegistrationTermsIT {

	@Test
	public void untickedTermsBoxStopsTheRegistration() throws Exception {
		RegistrationIT.openAndFill();
		String token = RegistrationIT.captchaToken();
		Emulator.fill("Characters in picture", RegistrationIT.captchaAnswer());
		Object form = Emulator.form();
		int terms = 0;
		while (!"TC".equals(Emulator.call(form, "getItemLabel", terms))) {
			terms++;
		}
		Emulator.select((String) Emulator.call(form, "getItemText", terms));
		Emulator.softKey("Edit");
		RegistrationIT.submit();
		Emulator.waitForOverlay();
		assertEquals("Error: You must accept the terms of use to register.", Emulator.overlay());
		assertEquals(30, Emulator.screen());
		// no 103 went out: the captcha is unused and there is no account
		assertTrue(((Map<?, ?>) Emulator.gatewayState("handler.captchas")).containsKey(token));
		assertTrue(((Map<?, ?>) Emulator.gatewayState("store.accounts")).isEmpty());
	}
}
