package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.media.CapturePlayer;

import org.junit.Test;

/**
 * Upload a photo: from her album ("Upload a photo", the client's uploadPhotoToScrapbook) alice takes a photo with
 * the camera; the client sends it (504, status 0), the stand-in keeps it in her album and answers with the album's
 * address, which the client opens: the new photo is on it. Close page then goes back to the contact list, where
 * the keys still move the selection.
 */
public class UploadPhotoIT {

	@Test
	public void photoUploadedToAlbum() throws Exception {
		Pictures.phoneWithCamera();
		Emulator.startWithGateway();
		Emulator.gatewayAccount("alice", "secret1", "+4915100000001");
		Emulator.gatewayAccount("bob", "secret2", "+4915100000002");
		Peer.friends("alice", "bob");
		Emulator.logIn("alice", "secret1");

		Emulator.waitFor("alice's own row", () -> Integer.valueOf(8).equals(Emulator.field(((java.util.Vector<?>) Emulator.getStatic("unnamed.ListView", "items"))
				.elementAt((Integer) Emulator.getStatic("unnamed.ListView", "selectedIndex")), "type")));
		Emulator.softKey("Options");
		Emulator.choose("Display picture");
		Emulator.choose("Online album");
		AlbumPictureIT.followLink("mig33:uploadPhotoToScrapbook()");
		Emulator.choose("Camera");
		Pictures.capture();

		final Object[] photo = new Object[1];
		Emulator.waitFor("the photo in alice's album", () -> {
			synchronized (Emulator.gateway) {
				for (Object p : ((java.util.Map<?, ?>) Emulator.gatewayState("store.pictures")).values()) {
					if ("alice".equals(Emulator.field(p, "owner"))) {
						photo[0] = p;
					}
				}
			}
			return photo[0] != null;
		});
		assertArrayEquals(CapturePlayer.lastSnapshot, (byte[]) Emulator.field(photo[0], "data"));
		final String link = "mig33:sendScrapbookPhoto(" + Emulator.gatewayBase + "/img/pic/" + Emulator.field(photo[0], "id") + ")";
		Emulator.waitForScreen(48);
		Emulator.waitFor("the album with the new photo", () -> {
			for (Object l : (java.util.Vector<?>) Emulator.getStatic("unnamed.HtmlView", "links")) {
				if (link.equals(Emulator.field(l, "url"))) {
					return true;
				}
			}
			return false;
		});

		Emulator.softKey("Options");
		Emulator.choose("Close page");
		Emulator.waitForScreen(10);
		assertEquals(0, Emulator.selectedTab());
		final Object row = Emulator.getStatic("unnamed.ListView", "selectedIndex");
		Emulator.action(javax.microedition.lcdui.Canvas.DOWN);
		Emulator.waitFor("a key moving the selection", () -> !row.equals(Emulator.getStatic("unnamed.ListView", "selectedIndex")));
	}
}
