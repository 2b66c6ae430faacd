package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * J27: bob, in alice's contact list, changes his status message; the gateway pushes the news (422)
 * to alice. Her News tab (screen 50) shows it with its age, bob's picture (999, kept in the image
 * cache: store "40" and a store "i..."), and its link, which opens bob's profile.
 */
public class FeedIT {

	@Test
	public void pushedNewsIsShownWithAgePictureAndLink() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("alice", "secret", "+4915112345678");
		Emulator.activate("alice");
		Emulator.gatewayAccount("bob", "secret9", "+4915112345679");
		Emulator.gatewayContact("alice", "bob");
		Emulator.select("Log in");
		Emulator.softKey("OK");
		Emulator.waitForForm(15);
		SocketSettingsIT.logIn();
		Peer bob = new Peer("bob", "secret9");
		assertEquals(1, bob.request(601, 1, "Off to the beach").packetId);
		bob.close();
		// Right moves to the News tab, once the sign-in's progress box is gone
		Emulator.waitFor("the News tab", () -> {
			if (Emulator.screen() == 10) {
				PageIT.press(Canvas.RIGHT);
			}
			return Emulator.screen() == 50;
		});
		final Object board = Emulator.current().getClass().getField("board").get(Emulator.current());
		final Vector<?> records = (Vector<?>) Emulator.field(board, "records");
		Emulator.waitFor("the news", () -> !records.isEmpty());
		Object news = records.elementAt(0);
		// the age label: "< 1 min ago:" when added, without the colon once the labels are refreshed (each minute)
		assertTrue((String) Emulator.field(news, "title"), ((String) Emulator.field(news, "title")).matches("< 1 min ago:?"));
		StringBuilder text = new StringBuilder();
		for (Object part : (Vector<?>) Emulator.field(news, "attachments")) {
			text.append(Emulator.field(part, "name")).append(' ');
		}
		assertTrue(text.toString(), text.toString().matches("< 1 min ago:? bob changed the status message: Off to the beach ?"));

		final String picture = Emulator.gatewayUrl() + "img/avatar/bob.png?s=24";
		assertEquals(picture, Emulator.field(news, "name"));
		Emulator.waitFor("bob's picture in the cache", () -> Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "loadCachedImage", picture, false) != null);
		String store = (String) ((java.util.Hashtable<?, ?>) Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "imageCache")).get(picture);
		assertTrue(store, store.matches("i\\d+"));
		assertNotNull(javax.microedition.rms.RecordStore.openRecordStore("40", false));

		PageIT.press(Canvas.DOWN);
		PageIT.press(Canvas.FIRE);
		PageIT.waitForPage("Profile of bob");
		assertTrue(PageIT.pageText(), PageIT.pageText().contains("Off to the beach"));
	}
}
