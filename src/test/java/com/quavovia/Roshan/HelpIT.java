package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J30: Help on the registration form asks the gateway for its help text (7 with code 5) and shows the answer (6) as screen 36. */
public class HelpIT {

	@Test
	public void helpShowsTheGatewaysText() throws Exception {
		Emulator.startWithGateway();
		Emulator.select("Register");
		Emulator.softKey("OK");
		Emulator.waitForForm(30);
		Emulator.select("Help");
		Emulator.softKey("OK");
		Emulator.waitForScreen(36);
		Object help = Emulator.current().getClass().getField("infoPanel").get(Emulator.current());
		assertEquals(36, Emulator.field(help, "screenType"));
		StringBuilder text = new StringBuilder();
		for (int row = 0; row < ((Integer) Emulator.call(help, "size")).intValue(); row++) {
			text.append(Emulator.call(help, "getItemText", row)).append(' ');
		}
		assertTrue(text.toString(), text.toString().startsWith("Terms of use of this test gateway. A username has 3 to 20 characters"));
		assertTrue(SocketSettingsIT.log(), SocketSettingsIT.log().matches("(?s).*<- 7/\\d+\\{1\\} -> 6.*"));
	}
}
