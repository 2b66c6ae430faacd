/*
 * Two tests drive the MIDlet in the emulator against one gateway started for the whole class, on a
 * phone that reports a camera. Each test creates and activates its own account, signs in on the
 * login form, changes entries of the Settings menu, exits and restarts the MIDlet, then checks
 * what the record stores kept across the restart. The second test ends by deleting all saved data
 * and waits for the first-start screen again.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J29: the Settings menu (Options, More, Settings..., menu 3): its toggles are kept in the record
 * stores and hold after a restart; clearing the smiley cache, the camera probe and resolution, and
 * deleting the saved data.
 */
public class SettingsIT {

	/**
	 * The gateway runs once for both tests; each test adds its own account (carol, dave), so they
	 * do not depend on which runs first.
	 */
	@BeforeClass
	public static void gateway() throws Exception {
		Emulator.startNamedGateway("127.0.0.5");
		// a phone with a camera (MicroEmulator has none, so every snapshot size fails)
		Pictures.phoneWithCamera();
	}

	@Test
	public void togglesHoldAfterARestart() throws Exception {
		Emulator.gatewayAccount("carol", "Secret1", "+4915100000000");
		Emulator.activate("carol");
		Emulator.start();
		Emulator.toLoginForm();
		Emulator.logInOnForm("carol", "Secret1");
		Emulator.openSettings();
		// Each toggle is flipped from whatever it shows, so the check holds for any default: "On"
		// before must read "Off" after, and the reverse.
		for (String toggle : new String[] {"Auto login", "Sign in invisible", "Graphic smileys", "Alert sound"}) {
			String before = Emulator.menuValue(toggle);
			Emulator.choose(toggle);
			assertEquals(toggle, before.equals("On") ? "Off" : "On", Emulator.menuValue(toggle));
		}
		assertEquals("Direct (TCP)", Emulator.menuValue("Connection"));
		Emulator.closeMenus();
		Emulator.exit();

		// The restart must reach the login form rather than the contact list, because automatic
		// login was turned off above.
		Emulator.restart();
		Emulator.waitForForm(15);
		assertEquals("no auto-login; the password is remembered", "Secret1", Emulator.value("Password"));
		Emulator.logInOnForm("carol", "Secret1");
		// Presence 99 is the value the test reads as invisible: the stored toggle is applied at
		// sign-in.
		assertEquals("invisible", 99, Emulator.field(Emulator.online("carol"), "presence"));
		assertEquals("graphic smileys off", 0, Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "graphicSmileys"));
		Emulator.openSettings();
		// These expected values pin the defaults the loop flipped: Auto login, Graphic smileys and
		// Alert sound started On, Sign in invisible started Off.
		assertEquals("Off", Emulator.menuValue("Auto login"));
		assertEquals("On", Emulator.menuValue("Sign in invisible"));
		assertEquals("Off", Emulator.menuValue("Graphic smileys"));
		assertEquals("Off", Emulator.menuValue("Alert sound"));
		// Remember password is checked only after the next restart, where both form fields must
		// come back null.
		Emulator.choose("Remember password");
		assertEquals("Off", Emulator.menuValue("Remember password"));
		Emulator.closeMenus();
		Emulator.exit();

		Emulator.restart();
		Emulator.waitForForm(15);
		assertNull("nothing remembered", Emulator.value("Username"));
		assertNull(Emulator.value("Password"));
	}

	@Test
	public void smileyCacheCameraProbeAndDeletingTheSavedData() throws Exception {
		Emulator.gatewayAccount("dave", "Secret1", "+4915100000000");
		Emulator.activate("dave");
		Emulator.start();
		Emulator.toLoginForm();
		Emulator.logInOnForm("dave", "Secret1");
		Emulator.openSettings();
		// The info overlay has to be dismissed with OK before the menu can be opened again.
		Emulator.choose("Clear smiley cache");
		Emulator.waitForOverlay();
		assertEquals("Info: The smiley cache has been cleared.", Emulator.overlay());
		Emulator.softKey("OK");

		Emulator.openSettings();
		Emulator.choose("Camera resolution");
		// The camera probe fills the size list in the background; the test waits until "Default
		// size" shows "*", and setting 9 then records that the probe ran.
		Emulator.waitFor("the probed sizes", () -> "*".equals(Emulator.menuValue("Default size")));
		assertEquals("sizes probed", 1, setting(9));
		Emulator.choose("Default size");
		assertEquals(0, setting(8));
		Emulator.closeMenus();
		Emulator.exit();

		Emulator.restart();
		// This test never turned Auto login off, so the restart signs dave in without the form;
		// the wait ends once the gateway lists him online.
		Emulator.waitFor("auto-login", () -> Emulator.online("dave") != null);
		Emulator.waitForScreen(10);
		Emulator.openSettings();
		Emulator.choose("Camera resolution");
		// The size list comes from the record store kept by the previous run, not from a new
		// probe.
		assertEquals("the sizes from the last probe, without probing again", "*", Emulator.menuValue("Default size"));
		Emulator.softKey("Back");
		Emulator.choose("Delete saved data");
		assertEquals("Delete saved data: All data saved by this application on your phone will be deleted, including settings and saved passwords. Continue?", Emulator.overlay());
		Emulator.softKey("OK");
		// RecordStore.listRecordStores returns null when no store exists, which is how the
		// deletion of every store is checked.
		assertNull("no record stores left", Emulator.callStatic("javax.microedition.rms.RecordStore", "listRecordStores"));
		Emulator.exit();

		Emulator.restart();
		Emulator.waitForScreen(49);
	}

	/**
	 * Reads an int setting through MainCanvas.readIntSetting by reflection; the result is unboxed
	 * from Integer.
	 */
	private static int setting(int key) throws Exception {
		return ((Integer) Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "readIntSetting", key)).intValue();
	}
}
