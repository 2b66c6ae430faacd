package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the settings and the theme cache rest on, through the MIDlet's own code on its record
 * stores: the default each setting gets on its first read, and the theme cache ("33"/"37") that
 * belongs to the user it was saved for (hasValidKey).
 */
public class SettingRulesIT {
	private static final String CANVAS = "com.quavovia.Roshan.MainCanvas";

	@BeforeClass
	public static void firstStart() throws Exception {
		Emulator.start();
		Emulator.waitForScreen(49);
	}

	@Test
	public void settingsGetTheirDefaultsOnTheFirstRead() throws Exception {
		int[][] defaults = {{1, 1}, {2, 1}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {8, 0}, {9, 0}, {11, 1}, {12, 12}, {13, 0}, {14, 1}, {15, 2}, {16, 1}};
		for (int[] d : defaults) {
			assertEquals("setting " + d[0], d[1], setting(d[0]));
			assertEquals("setting " + d[0] + " read again", d[1], setting(d[0]));
		}
		// the working transport has no default: it stays unset until a connection has worked
		assertEquals(-1, setting(10));
		assertEquals(-1, setting(10));
		Emulator.callStatic(CANVAS, "writeIntSetting", 10, 2);
		assertEquals(2, setting(10));
	}

	@Test
	public void aCachedThemeBelongsToTheUserItWasSavedFor() throws Throwable {
		Object theme = Emulator.callStatic(CANVAS, "loadResource", "default_theme");
		Class<?> value = Emulator.midletClass("unnamed.TypedValue");
		Emulator.call(theme, "putEntry", MethodHandles.publicLookup().findConstructor(value, MethodType.methodType(void.class, short.class, int.class)).invoke((short) 1, 9));

		signIn("alice");
		Emulator.callStatic(CANVAS, "saveTheme", theme);
		assertEquals(Boolean.TRUE, Emulator.callStatic(CANVAS, "hasValidKey"));
		assertEquals(9, themeId(Emulator.callStatic(CANVAS, "loadTheme", false)));

		signIn("bob");
		assertEquals(Boolean.FALSE, Emulator.callStatic(CANVAS, "hasValidKey"));
		assertEquals("bob gets the bundled theme", 1, themeId(Emulator.callStatic(CANVAS, "loadTheme", false)));
		assertFalse("and alice's cache is gone", stores().contains("33") || stores().contains("37"));

		signIn("alice");
		assertEquals(Boolean.FALSE, Emulator.callStatic(CANVAS, "hasValidKey"));
		Emulator.callStatic(CANVAS, "saveTheme", theme);
		assertTrue(stores().containsAll(Arrays.asList("33", "37")));
		assertEquals("a reset drops the cache", 1, themeId(Emulator.callStatic(CANVAS, "loadTheme", true)));
		assertFalse(stores().contains("33"));
	}

	/** What login() does with the credentials before it asks hasValidKey: saves them, and they are loaded. */
	private static void signIn(String user) throws Exception {
		Emulator.callStatic("com.quavovia.Roshan.GatewayThread", "saveCredentials", user, "pw");
		Emulator.callStatic("com.quavovia.Roshan.GatewayThread", "loadCredentials");
	}

	private static int setting(int key) throws Exception {
		return ((Integer) Emulator.callStatic(CANVAS, "readIntSetting", key)).intValue();
	}

	private static int themeId(Object theme) throws Exception {
		return ((Integer) Emulator.call(theme, "getIntValue", (short) 1)).intValue();
	}

	private static java.util.List<String> stores() throws Exception {
		String[] names = (String[]) Emulator.callStatic("javax.microedition.rms.RecordStore", "listRecordStores");
		return names == null ? java.util.Collections.<String>emptyList() : Arrays.asList(names);
	}
}
