package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * J26 sound links: the gallery (Settings, Gallery: 910 code 14) links the stand-in's sounds; a
 * link to a .wav plays through SoundPlayer, which asks the audio device (the stand-in Manager of
 * stubs/) for a player of the URL: it fetches the WAV and decodes it with javax.sound.sampled.
 */
public class SoundIT {

	@Test
	public void soundLinkPlaysTheFetchedSound() throws Exception {
		PageIT.logIn();
		Emulator.softKey("Options");
		Emulator.choose("More");
		Emulator.choose("Settings...");
		Emulator.choose("Gallery");
		PageIT.waitForPage("Gallery");
		PageIT.selectLink("Beep (contact online)");
		PageIT.press(Canvas.FIRE);
		// SoundPlayer shows its spinner for 5 s before it asks for the player
		Emulator.waitLongFor("the sound", () -> SocketSettingsIT.log().contains("[sound] "));
		String played = SocketSettingsIT.log().replaceAll("(?s).*\\[sound\\] ([^\n]*).*", "$1");
		assertTrue(played, played.startsWith(Emulator.gatewayUrl() + "sound/beep.wav: audio/x-wav, 8000 Hz 16 bit mono, 300 ms, "));
		assertEquals(48, Emulator.screen());

		// the gateway no longer has the ring: its link leads to a missing file, nothing plays and the spinner stops.
		// The link's player starts here, not through FIRE: the repaint that FIRE causes can meet the
		// player's spinner half set up and stop it at once.
		((String[][]) Emulator.field(Emulator.gatewayLoader.loadClass("gateway.Sounds"), "LIST"))[2][0] = "gone";
		final Object view = Emulator.current().getClass().getField("browser").get(Emulator.current());
		PageIT.selectLink("Ring (call)");
		Object link = ((java.util.Vector<?>) Emulator.getStatic("unnamed.HtmlView", "links")).elementAt((Integer) Emulator.getStatic("unnamed.HtmlView", "selectedLink"));
		Emulator.call(Emulator.field(link, "sound"), "launch");
		Emulator.waitFor("the spinner", () -> (Boolean) Emulator.field(view, "loading"));
		Emulator.waitLongFor("the spinner to stop", () -> !(Boolean) Emulator.field(view, "loading"));
		assertEquals(48, Emulator.screen());
	}
}
