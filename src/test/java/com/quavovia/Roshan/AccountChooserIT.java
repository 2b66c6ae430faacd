package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import unnamed.DataPacket;

/**
 * J16 with the account chooser: bob's handle on IM network 1 comes with his row (402 key 14) and
 * goes online when he signs that network in (404 key 3). alice, signed in there too, picks Chat on
 * bob: the chooser (menu 25) offers the messenger and the network; the network's tab sends 500 type
 * 4 to his handle, which the gateway delivers to bob from alice's handle; his answer comes back
 * into that tab, and his sign-out from the network shows him offline there (404 key 3 = 99).
 */
public class AccountChooserIT {

	@SuppressWarnings("unchecked")
	static void imAccount(String user, String handle) throws Exception {
		Map<Integer, byte[]> profile = (Map<Integer, byte[]>) Emulator.field(((Map<?, ?>) Emulator.gatewayState("store.accounts")).get(user), "im");
		profile.put(15, handle.getBytes("UTF-8"));
		profile.put(16, "pw".getBytes("UTF-8"));
	}

	@Test
	public void chatThroughTheContactsNetwork() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayActivated("alice", "secret1", "+4915100000001");
		Emulator.gatewayAccount("bob", "secret2", "+4915100000002");
		Peer.friends("alice", "bob");
		imAccount("alice", "alice@im1.example");
		imAccount("bob", "bob@im1.example");
		Peer bob = new Peer("bob", "secret2");
		Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "readIntSetting", 4);
		Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "writeIntSetting", 4, 1);
		Emulator.logIn("alice", "secret1");
		ImNetworkIT.waitForSignedIn(true);
		final Object row = Emulator.rosterRow("bob");
		assertEquals("bob@im1.example", Emulator.field(row, "network1Id"));
		assertEquals((byte) 99, Emulator.field(row, "network1Presence"));

		bob.request(206, 1, (byte) 2, 2, (byte) 1, 3, (byte) 0);
		Emulator.waitFor("bob online on IM network 1", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Byte.valueOf((byte) 1).equals(Emulator.field(Emulator.rosterRow("bob"), "network1Presence"));
			}
		});
		Emulator.waitForScreen(10);
		Emulator.fireOn("bob");
		Emulator.choose("Chat");
		assertEquals(Arrays.asList("Chat via Roshan", "Chat via IM network 1"), Emulator.menuItems());
		Emulator.choose("Chat via IM network 1");
		Emulator.waitForScreen(6);
		Emulator.softKey("Write");
		Emulator.textBox("Your message").setString("Hi via IM");
		Emulator.softKey("Send");
		DataPacket line = bob.await(500);
		assertEquals(4, line.getByteValue((short) 1).byteValue());
		assertEquals("alice@im1.example", line.getStringValue((short) 2));
		assertEquals("Hi via IM", line.getStringValue((short) 8));
		int tab = Emulator.selectedTab();
		bob.request(500, 1, (byte) 4, 2, "bob@im1.example", 3, (byte) 1, 4, "alice@im1.example", 8, "Hi back");
		Emulator.waitFor("bob's answer in the same tab", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.lines(tab).size() == 2;
			}
		});
		assertEquals(Arrays.asList("alice: Hi via IM", "bob: Hi back"), Emulator.lines(tab));

		bob.request(302, 1, (byte) 2);
		Emulator.waitFor("bob offline on IM network 1", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Byte.valueOf((byte) 99).equals(Emulator.field(Emulator.rosterRow("bob"), "network1Presence"));
			}
		});
	}
}
