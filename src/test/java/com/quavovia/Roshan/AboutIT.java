package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J31: Settings, About shows screen 1 with the MIDlet's version (MIDlet-Version of the JAR's manifest). */
public class AboutIT {

	static Object about() throws Exception {
		return Emulator.current().getClass().getField("infoPanel").get(Emulator.current());
	}

	@Test
	public void aboutShowsTheMidletVersion() throws Exception {
		PageIT.logIn();
		Emulator.softKey("Options");
		Emulator.choose("More");
		Emulator.choose("Settings...");
		Emulator.choose("About");
		// screen 1 draws the canvas's infoPanel, which the next paint builds
		Emulator.waitFor("the About screen", () -> Emulator.screen() == 1 && ((Integer) Emulator.field(about(), "screenType")).intValue() == 1);
		String version = new java.util.jar.JarFile(System.getProperty("midlet.jar", "target/roshan-1.0.jar")).getManifest().getMainAttributes().getValue("MIDlet-Version");
		Object about = about();
		assertEquals("ver: " + version, Emulator.call(about, "getItemText", 0));
		assertEquals("build: " + version + ".168", Emulator.call(about, "getItemText", 1));
		Emulator.softKey("Close");
		Emulator.waitForScreen(10);
	}
}
