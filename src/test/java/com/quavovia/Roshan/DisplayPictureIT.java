package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.media.CapturePlayer;

import org.junit.Test;

import unnamed.DataPacket;

/**
 * J22: alice takes her display picture with the camera from her own row's menu (Options → Display picture →
 * Camera); the stand-in keeps the photo (504, status 1) and tells bob, who watches her, its address (423). Taken
 * again from her album's "Change the display picture", it brings her back to the contact list, and the album's tab
 * still closes.
 */
public class DisplayPictureIT {

	@Test
	public void displayPictureFromCamera() throws Exception {
		Pictures.phoneWithCamera();
		Emulator.startWithGateway();
		Emulator.gatewayAccount("alice", "secret1", "+4915100000001");
		Emulator.gatewayAccount("bob", "secret2", "+4915100000002");
		Peer.friends("alice", "bob");
		Peer bob = new Peer("bob", "secret2");
		Emulator.logIn("alice", "secret1");

		Emulator.waitFor("alice's own row", () -> Integer.valueOf(8).equals(Emulator.field(((java.util.Vector<?>) Emulator.getStatic("unnamed.ListView", "items"))
				.elementAt((Integer) Emulator.getStatic("unnamed.ListView", "selectedIndex")), "type")));
		Emulator.softKey("Options");
		Emulator.choose("Display picture");
		Emulator.choose("Camera");
		Pictures.capture();

		DataPacket picture = bob.next(423);
		String url = picture.getStringValue((short) 2);
		assertEquals(url, Emulator.field(((java.util.Map<?, ?>) Emulator.gatewayState("store.accounts")).get("alice"), "picture"));
		assertArrayEquals(CapturePlayer.lastSnapshot, Pictures.load(url.substring(0, url.indexOf('?'))));
		Emulator.waitForScreen(10);

		Emulator.softKey("Options");
		Emulator.choose("Display picture");
		Emulator.choose("Online album");
		AlbumPictureIT.followLink("mig33:setDisplayPicture()");
		Emulator.choose("Camera");
		Pictures.capture();
		bob.next(423);
		Emulator.waitForScreen(10);
		assertEquals(0, Emulator.selectedTab());
		Emulator.waitFor("the album's tab", () -> {
			Emulator.action(javax.microedition.lcdui.Canvas.RIGHT);
			return Emulator.screen() == 48;
		});
		Emulator.softKey("Options");
		Emulator.choose("Close page");
		Emulator.waitForScreen(10);
	}
}
