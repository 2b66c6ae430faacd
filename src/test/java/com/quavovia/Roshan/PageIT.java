package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * J26: roster row 2 asks the gateway for the account page (910 code 4) and the browser (screen 48)
 * shows it; the page's own menu (a relative link) leads home, a link to the profile with its
 * picture (999), Back returns, and a link of the client's own scheme joins a chat room.
 */
public class PageIT {

	/** Signs alice in (HTTP mode) and waits for the contact list. */
	static void logIn() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("alice", "secret", "+4915112345678");
		Emulator.activate("alice");
		Emulator.select("Log in");
		Emulator.softKey("OK");
		Emulator.waitForForm(15);
		SocketSettingsIT.logIn();
	}

	static void press(int gameAction) throws Exception {
		Emulator.key(((Canvas) Emulator.current()).getKeyCode(gameAction));
		Thread.sleep(200);
	}

	/** Waits until the browser has laid out the page with this title. */
	static void waitForPage(final String title) throws Exception {
		Emulator.waitFor("the page " + title, () -> Emulator.screen() == 48 && title.equals(Emulator.getStatic("unnamed.HtmlView", "title"))
				&& ((Integer) Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "pageState")).intValue() == 3);
	}

	/** The elements the browser laid out (HtmlView.items). */
	static Vector<?> items() throws Exception {
		return (Vector<?>) Emulator.getStatic("unnamed.HtmlView", "items");
	}

	/** The text of the page as laid out, one space between the pieces. */
	static String pageText() throws Exception {
		StringBuilder text = new StringBuilder();
		for (Object item : items()) {
			Object drawn = Emulator.field(item, "text");
			if (drawn != null) {
				text.append(Emulator.field(drawn, "text")).append(' ');
			}
		}
		return text.toString();
	}

	/** Moves the page's selection down to the link whose text this is. */
	static void selectLink(String text) throws Exception {
		for (int i = 0; i < 20 && !linkText().equals(text); i++) {
			press(Canvas.DOWN);
		}
		assertEquals(text, linkText());
	}

	/** Moves the page's selection down to the link with this index (HtmlView.selectedLink). */
	static void selectLink(int index) throws Exception {
		for (int i = 0; i < 20 && ((Integer) Emulator.getStatic("unnamed.HtmlView", "selectedLink")).intValue() != index; i++) {
			press(Canvas.DOWN);
		}
		assertEquals(index, Emulator.getStatic("unnamed.HtmlView", "selectedLink"));
	}

	static String linkText() throws Exception {
		int link = ((Integer) Emulator.getStatic("unnamed.HtmlView", "selectedLink")).intValue();
		Object region = ((Vector<?>) Emulator.getStatic("unnamed.HtmlView", "links")).elementAt(link);
		Object drawn = Emulator.field(items().elementAt(((Integer) Emulator.field(region, "start")).intValue()), "text");
		return drawn == null ? "" : (String) Emulator.field(drawn, "text");
	}

	@Test
	public void pageOpensFollowsLinksShowsItsPictureAndGoesBack() throws Exception {
		logIn();
		// down to row 2, once the sign-in's progress box is gone
		Emulator.waitFor("roster row 2", () -> {
			if (((Integer) Emulator.callStatic("unnamed.ListView", "getSelectedIndex")).intValue() < 2) {
				press(Canvas.DOWN);
			}
			return ((Integer) Emulator.callStatic("unnamed.ListView", "getSelectedIndex")).intValue() == 2;
		});
		press(Canvas.FIRE);
		waitForPage("Account of alice");
		assertTrue(SocketSettingsIT.log(), SocketSettingsIT.log().contains("alice <- 910/"));
		assertEquals(Emulator.gatewayUrl() + "page/account?u=alice&", Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "friendLink"));
		assertTrue(pageText(), pageText().contains("Mobile number: +4915112345678"));

		Emulator.softKey("Options");
		Emulator.choose("Home");
		waitForPage("Messages of alice");
		selectLink("My profile");
		press(Canvas.FIRE);
		waitForPage("Profile of alice");
		Emulator.waitFor("the picture", () -> {
			for (Object item : items()) {
				if (((Integer) Emulator.field(item, "type")).intValue() == 5 && Emulator.field(item, "image") != null) {
					return true;
				}
			}
			return false;
		});

		Emulator.softKey("Back");
		waitForPage("Messages of alice");
		selectLink("Chat rooms");
		press(Canvas.FIRE);
		waitForPage("Chat rooms");
		selectLink("Lobby (0/25)");
		press(Canvas.FIRE);
		Emulator.waitForScreen(6);
		assertTrue(SocketSettingsIT.log(), SocketSettingsIT.log().contains("alice <- 703/"));
		assertNotNull(((java.util.Map<?, ?>) Emulator.gatewayState("handler.rooms")).get("lobby"));
		assertTrue(((java.util.Set<?>) Emulator.field(((java.util.Map<?, ?>) Emulator.gatewayState("handler.rooms")).get("lobby"), "members")).contains("alice"));
	}

	/** A page's stretched background picture (body "stretched") fills the page's panel inside its 2-pixel border. */
	@Test
	public void stretchedBackgroundFillsThePanel() throws Exception {
		Emulator.start();
		int[] red = new int[4 * 4];
		java.util.Arrays.fill(red, 0xffff0000);
		javax.microedition.lcdui.Image panel = javax.microedition.lcdui.Image.createImage(40, 24);
		Emulator.callStatic("com.quavovia.Roshan.UiGraphics", "drawImagePanel", panel.getGraphics(), 0, 0, 2, 40, 24,
				javax.microedition.lcdui.Image.createRGBImage(red, 4, 4, false), 0x0000ff, true);
		int[] pixel = new int[1];
		for (int[] at : new int[][] {{3, 3}, {20, 12}, {36, 20}}) {
			panel.getRGB(pixel, 0, 1, at[0], at[1], 1, 1);
			assertEquals(at[0] + "," + at[1], 0xff0000, pixel[0] & 0xffffff);
		}
	}
}
