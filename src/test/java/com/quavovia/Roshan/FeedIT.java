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
		logIn();
		Peer bob = new Peer("bob", "secret9");
		assertEquals(1, bob.request(601, 1, "Off to the beach").packetId);
		bob.close();
		final Object newsFeed = newsTab();
		final Vector<?> records = (Vector<?>) Emulator.field(newsFeed, "records");
		Emulator.waitFor("the news", () -> !records.isEmpty());
		Object news = records.elementAt(0);
		// the age label, "< 1 min ago:"
		assertTrue((String) Emulator.field(news, "ageLabel"), ((String) Emulator.field(news, "ageLabel")).matches("< 1 min ago:?"));
		StringBuilder text = new StringBuilder();
		for (Object part : (Vector<?>) Emulator.field(news, "parts")) {
			text.append(Emulator.field(part, "text")).append(' ');
		}
		assertTrue(text.toString(), text.toString().matches("< 1 min ago:? bob changed the status message: Off to the beach ?"));

		final String picture = Emulator.gatewayUrl() + "img/avatar/bob.png?s=24";
		assertEquals(picture, Emulator.field(news, "picture"));
		Emulator.waitFor("bob's picture in the cache", () -> Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "loadCachedImage", picture, false) != null);
		String store = (String) ((java.util.Hashtable<?, ?>) Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "imageCache")).get(picture);
		assertTrue(store, store.matches("i\\d+"));
		assertNotNull(javax.microedition.rms.RecordStore.openRecordStore("40", false));

		PageIT.press(Canvas.DOWN);
		PageIT.press(Canvas.FIRE);
		PageIT.waitForPage("Profile of bob");
		assertTrue(PageIT.pageText(), PageIT.pageText().contains("Off to the beach"));
	}

	/**
	 * News the gateway sends later than newer news: each goes in by its age, the selection stays on
	 * the news it was on, and a line's words follow its age label one space apart, also once the
	 * labels are refreshed.
	 */
	@Test
	public void laterOlderNewsKeepTheSelectionAndTheLayout() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("alice", "secret", "+4915112345678");
		Emulator.activate("alice");
		Emulator.gatewayAccount("carol", "secret9", "+4915112345670");
		Emulator.gatewayAccount("dave", "secret9", "+4915112345671");
		logIn();
		push("alice", 422, "i", 1, 0, "b", 2, 1, "s", 4, news("bob", "changed the status message: Off to the beach"));
		push("alice", 422, "i", 1, 3599, "b", 2, 1, "s", 4, news("carol", "changed the status message: Reading"));
		final Object newsFeed = newsTab();
		final Vector<?> records = (Vector<?>) Emulator.field(newsFeed, "records");
		Emulator.waitFor("the news", () -> records.size() == 2);
		assertSpaced(records.elementAt(0));
		assertSpaced(records.elementAt(1));

		PageIT.press(Canvas.DOWN);
		PageIT.press(Canvas.DOWN);
		Emulator.waitFor("carol's news selected", () -> Integer.valueOf(1).equals(Emulator.field(newsFeed, "selectedIndex")));
		// carol's news is an hour old by now; the labels are refreshed when dave's comes in
		Thread.sleep(1500);
		Emulator.accessible(newsFeed.getClass().getDeclaredField("lastRefresh")).setLong(newsFeed, 0);
		push("alice", 422, "i", 1, 1800, "b", 2, 1, "s", 4, news("dave", "changed the status message: Away"));
		Emulator.waitFor("dave's news", () -> records.size() == 3);
		Object carol = records.elementAt(2);
		assertTrue((String) Emulator.field(carol, "ageLabel"), ((String) Emulator.field(carol, "ageLabel")).startsWith("1 hours ago"));
		assertSpaced(carol);
		PageIT.press(Canvas.FIRE);
		PageIT.waitForPage("Profile of carol");
	}

	/** Log in on the first screen, then alice's sign-in. */
	static void logIn() throws Exception {
		Emulator.select("Log in");
		Emulator.softKey("OK");
		Emulator.waitForForm(15);
		SocketSettingsIT.logIn();
	}

	/** Right moves to the News tab, once the sign-in's progress box is gone; its list of news. */
	static Object newsTab() throws Exception {
		Emulator.waitFor("the News tab", () -> {
			if (Emulator.screen() == 10) {
				PageIT.press(Canvas.RIGHT);
			}
			return Emulator.screen() == 50;
		});
		return Emulator.current().getClass().getField("newsFeed").get(Emulator.current());
	}

	/** A line of news as the gateway writes it: a link to the user's profile and what the user did. */
	static String news(String user, String what) {
		return "<a href=\"" + Emulator.gatewayUrl() + "page/profile?u=" + user + "&\">" + user + "</a> " + what;
	}

	/** The parts of a line of news that share a row start one space after the one before. */
	static void assertSpaced(Object news) throws Exception {
		Object font = Emulator.getStatic("unnamed.Player2", "font");
		int space = (Integer) Emulator.call(font, "stringWidth", " ");
		Vector<?> parts = (Vector<?>) Emulator.field(news, "parts");
		for (int i = 1; i < parts.size(); i++) {
			Object before = parts.elementAt(i - 1), part = parts.elementAt(i);
			if (Emulator.field(part, "y").equals(Emulator.field(before, "y"))) {
				int after = (Integer) Emulator.field(before, "x") + (Integer) Emulator.call(font, "stringWidth", Emulator.field(before, "text")) + space;
				assertEquals(Emulator.field(before, "text") + " | " + Emulator.field(part, "text"), after, Emulator.field(part, "x"));
			}
		}
	}

	/**
	 * The stand-in sends a signed-in user this packet, as it sends its own: for each value the
	 * builder of its size (b, sh, i or s), its key and the value.
	 */
	static void push(String user, int id, Object... values) throws Exception {
		synchronized (Emulator.gateway) {
			Object packet = Emulator.accessible(Emulator.gatewayLoader.loadClass("gateway.Pk").getDeclaredConstructor(int.class)).newInstance(id);
			for (int i = 0; i < values.length; i += 3) {
				Emulator.call(packet, (String) values[i], values[i + 1], values[i + 2]);
			}
			Emulator.call(((java.util.Map<?, ?>) Emulator.gatewayState("handler.online")).get(user), "push", Emulator.field(packet, "p"));
		}
	}
}
