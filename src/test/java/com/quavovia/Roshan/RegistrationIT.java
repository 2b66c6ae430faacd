package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** J5: a new user registers on screen 30 (from the welcome screen 43) and is led to the login form. */
public class RegistrationIT {

	/** The token of the captcha the client shows (key 2 of the 102/104 it keeps). */
	static String captchaToken() throws Exception {
		return (String) Emulator.call(Emulator.getStatic("unnamed.MenuPanel", "registration"), "getStringValue", (short) 2);
	}

	/** The answer of the captcha the client shows, as the stand-in logs it. */
	static String captchaAnswer() throws Exception {
		return (String) Emulator.field(((Map<?, ?>) Emulator.gatewayState("handler.captchas")).get(captchaToken()), "answer");
	}

	/** From the welcome screen to the registration form, filled in but for the captcha. */
	static void openAndFill() throws Exception {
		Emulator.startWithGateway();
		Emulator.select("Register");
		Emulator.softKey("OK");
		Emulator.waitForForm(30);
		Emulator.fill("Username", "alice");
		Emulator.fill("Password", "secret1");
		Emulator.fill("Mobile number", "+4915112345678");
	}

	static void submit() throws Exception {
		Emulator.select("Create account");
		Emulator.softKey("OK");
	}

	@Test
	public void newUserRegistersAndIsLedToLogin() throws Exception {
		openAndFill();
		Emulator.fill("Characters in picture", captchaAnswer());
		submit();
		Emulator.waitForOverlay();
		assertTrue(Emulator.overlay(), Emulator.overlay().startsWith("Success: Welcome, alice!"));
		Emulator.softKey("OK");
		Emulator.waitForForm(15);
		assertArrayEquals(new String[] { "alice", "secret1" }, (String[]) Emulator.getStatic("com.quavovia.Roshan.GatewayThread", "credentials"));
		assertEquals("alice", Emulator.value("Username"));
		Object account = ((Map<?, ?>) Emulator.gatewayState("store.accounts")).get("alice");
		assertEquals("+4915112345678", Emulator.field(account, "mobile"));
	}
}
