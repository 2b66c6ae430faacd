package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J22 from the online album: alice opens her album for the display picture (own row → Options → Display picture →
 * Online album: 910 code 1, her photos page with pagetype=8) and chooses a photo: its link is of kind 2, so the client
 * sends its address (602); the stand-in makes it her picture and tells bob, who watches her (423).
 */
public class AlbumDisplayPictureIT {

	@Test
	public void displayPictureFromAlbum() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("alice", "secret1", "+4915100000001");
		Emulator.gatewayAccount("bob", "secret2", "+4915100000002");
		Peer.friends("alice", "bob");
		Object photo;
		byte[] png = Pictures.load(Emulator.gatewayBase + "/img/avatar/alice.png");
		synchronized (Emulator.gateway) {
			Object store = Emulator.gatewayState("store");
			photo = Emulator.accessible(store.getClass().getDeclaredMethod("addPicture", String.class, byte[].class)).invoke(store, "alice", png);
		}
		String url = Emulator.gatewayBase + "/img/pic/" + Emulator.field(photo, "id") + "?w=32&h=32";
		Peer bob = new Peer("bob", "secret2");
		Emulator.logIn("alice", "secret1");

		Emulator.waitFor("alice's own row", () -> Integer.valueOf(8).equals(Emulator.field(((java.util.Vector<?>) Emulator.getStatic("unnamed.ListView", "items"))
				.elementAt((Integer) Emulator.getStatic("unnamed.ListView", "selectedIndex")), "type")));
		Emulator.softKey("Options");
		Emulator.choose("Display picture");
		Emulator.choose("Online album");
		AlbumPictureIT.followLink(url);

		assertEquals(url, bob.next(423).getStringValue((short) 2));
		assertEquals(url, Emulator.field(((java.util.Map<?, ?>) Emulator.gatewayState("store.accounts")).get("alice"), "picture"));
		Emulator.waitForScreen(10);
	}
}
