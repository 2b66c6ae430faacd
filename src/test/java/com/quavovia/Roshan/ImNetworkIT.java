package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * J17: the account of an external IM network is set (905 -> 906, screen 22, 907) and signed in
 * with it; the network is signed out (302) and in again (206); removing the account (907 with empty
 * strings) signs it out, which the gateway reports (207).
 */
public class ImNetworkIT {

	@Test
	public void accountSetSignedOutInAndRemoved() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayActivated("alice", "secret1", "+4915100000001");
		Emulator.logIn("alice", "secret1");
		network();
		Emulator.waitForForm(22);
		Emulator.fill("Username", "alice@im1.example");
		Emulator.fill("Password", "pw1");
		Emulator.select("Save and sign in");
		Emulator.softKey("OK");
		waitForSignedIn(true);
		Map<?, ?> profile = (Map<?, ?>) Emulator.field(((Map<?, ?>) Emulator.gatewayState("store.accounts")).get("alice"), "im");
		assertEquals("alice@im1.example", new String((byte[]) profile.get(15), "UTF-8"));

		network();
		Emulator.choose("Sign out");
		waitForSignedIn(false);
		network();
		Emulator.choose("Sign in");
		waitForSignedIn(true);

		network();
		Emulator.choose("Remove account");
		Emulator.waitForOverlay();
		assertEquals("Remove account: Remove your IM network 1 account from this phone?", Emulator.overlay());
		Emulator.softKey("OK");
		waitForSignedIn(false);
		Emulator.waitForOverlay();
		assertEquals("IM network 1: Your account has been removed, so you are signed out of this network.", Emulator.overlay());
		assertEquals(Boolean.FALSE, Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "hasCanvasData"));
		assertEquals("", new String((byte[]) profile.get(15), "UTF-8"));
	}

	/** Options, other messengers, the first network. */
	static void network() throws Exception {
		Emulator.waitForScreen(10);
		Emulator.softKey("Options");
		Emulator.choose("Other messengers");
		Emulator.choose("IM network 1");
	}

	static void waitForSignedIn(final boolean on) throws Exception {
		Emulator.waitFor("signed " + (on ? "in" : "out"), new Emulator.Check() {
			public boolean holds() throws Exception {
				return Boolean.valueOf(on).equals(Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "hasCanvasFlag"));
			}
		});
	}
}
