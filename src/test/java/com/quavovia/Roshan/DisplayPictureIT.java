package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.media.CapturePlayer;

import org.junit.Test;

import unnamed.DataPacket;

/**
 * J22: alice takes her display picture with the camera from her own row's menu (Options → Display picture →
 * Camera); the stand-in keeps the photo (504, status 1) and tells bob, who watches her, its address (423).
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
		Emulator.softKey("Capture");
		Emulator.waitFor("the preview", () -> Emulator.current() instanceof javax.microedition.lcdui.Canvas && Pictures.snapshotState() == 2);
		Emulator.softKey("OK");

		DataPacket picture = bob.next(423);
		String url = picture.getStringValue((short) 2);
		assertEquals(url, Emulator.field(((java.util.Map<?, ?>) Emulator.gatewayState("store.accounts")).get("alice"), "picture"));
		assertArrayEquals(CapturePlayer.lastSnapshot, Pictures.load(url.substring(0, url.indexOf('?'))));
		Emulator.waitForScreen(10);
	}
}
