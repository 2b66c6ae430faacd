package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
		// contacts known only by their handles (402 key 14: IM network 1, key 16: another network)
		handles(Emulator.gatewayPhoneContact("alice", "Ann", null, -1)).put(14, "ann@im1.example");
		Map<Object, Object> ben = handles(Emulator.gatewayPhoneContact("alice", "Ben", null, -1));
		ben.put(14, "ben@im1.example");
		ben.put(16, "ben@im4.example");
		Emulator.logIn("alice", "secret1");
		Emulator.waitFor("Ann and Ben", () -> Emulator.rosterRow("Ann") != null && Emulator.rosterRow("Ben") != null);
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
		// Ann, there only on IM network 1, leaves the contact list; Ben, on another network as well, stays
		assertNull(Emulator.rosterRow("Ann"));
		assertNotNull(Emulator.rosterRow("Ben"));
		assertEquals(Boolean.FALSE, Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "hasImAccount1"));
		assertEquals("", new String((byte[]) profile.get(15), "UTF-8"));
	}

	/** The handles of a contact of alice at the stand-in, by 402 key. */
	@SuppressWarnings("unchecked")
	static Map<Object, Object> handles(int contact) throws Exception {
		return (Map<Object, Object>) Emulator.field(Emulator.gatewayContact("alice", contact), "handles");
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
				return Boolean.valueOf(on).equals(Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "imSignedIn1"));
			}
		});
	}
}
