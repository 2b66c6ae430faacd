package com.quavovia.Roshan;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet installed from its JAR opens the first-start screen, and Exit quits it. */
public class StartIT {

	@Test
	public void firstStartShowsScreen49AndExitQuits() throws Exception {
		Emulator.start();
		Emulator.waitForScreen(49);
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		Emulator.softKey("Exit");
		Emulator.waitFor("the MIDlet to quit", new Emulator.Check() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
