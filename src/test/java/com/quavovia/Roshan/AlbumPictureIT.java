package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.DataPacket;

/**
 * J21 from the online album: alice opens her album from the conversation menu (Send picture → Online album,
 * her profile page through 910), goes to her photos and sends one with its link; bob gets its address (500, content 5).
 */
public class AlbumPictureIT {

	@Test
	public void albumPhotoSentToPeer() throws Exception {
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
		String url = Emulator.gatewayBase + "/img/pic/" + Emulator.field(photo, "id");
		Peer bob = new Peer("bob", "secret2");
		Emulator.logIn("alice", "secret1");

		Emulator.fireOn("bob");
		Emulator.choose("Chat");
		Emulator.waitForScreen(6);
		Emulator.softKey("Options");
		Emulator.choose("Send picture");
		Emulator.choose("Online album");
		followLink("/page/photos?u=alice");
		followLink("mig33:sendScrapbookPhoto(" + url + ")");

		DataPacket line = bob.next(500);
		assertEquals("alice", line.getStringValue((short) 2));
		assertEquals(5, line.getShortValue((short) 6).intValue());
		assertEquals(url, line.getStringValue((short) 8));
	}

	/** Moves the page's selection down to the link whose address ends with this, and follows it. */
	static void followLink(final String end) throws Exception {
		// the page laid out (stage 3), so its links stay as they are while the keys move through them
		Emulator.waitFor("the page", () -> Emulator.screen() == 48 && ((Integer) Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "pageState")).intValue() == 3);
		Emulator.waitFor("the link " + end, () -> {
			java.util.Vector<?> links = (java.util.Vector<?>) Emulator.getStatic("unnamed.HtmlView", "links");
			int selected = (Integer) Emulator.getStatic("unnamed.HtmlView", "selectedLink");
			if (selected >= 0 && selected < links.size() && String.valueOf(Emulator.field(links.elementAt(selected), "url")).endsWith(end)) {
				return true;
			}
			if (links.size() > 0) {
				// one key at a time: the next only once this one has moved the selection
				Emulator.action(Canvas.DOWN);
				long moved = System.currentTimeMillis() + 1000;
				while ((Integer) Emulator.getStatic("unnamed.HtmlView", "selectedLink") == selected && System.currentTimeMillis() < moved) {
					Thread.sleep(20);
				}
			}
			return false;
		});
		Emulator.action(Canvas.FIRE);
	}
}
