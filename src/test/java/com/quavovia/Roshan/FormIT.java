package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * J26 forms: Options, Account settings (910 code 8) shows the stand-in's form; a text field, a
 * select list and a text area are filled in, the form is posted (998 with the form body) and the
 * answer page shows what the gateway saved.
 */
public class FormIT {

	@Test
	public void formIsFilledInPostedAndTheAnswerShown() throws Exception {
		PageIT.logIn();
		Emulator.softKey("Options");
		Emulator.choose("Account settings");
		PageIT.waitForPage("Account settings");

		// the form's links: 0 status message, 1 select list, 2 text area, 3 check box (ticked), 4 Save
		PageIT.press(Canvas.FIRE);
		Emulator.type("Off to the beach");
		// the select list opens on Fire; Down and Fire pick "Shown"
		PageIT.selectLink(1);
		PageIT.press(Canvas.FIRE);
		PageIT.press(Canvas.DOWN);
		PageIT.press(Canvas.FIRE);
		PageIT.selectLink(2);
		PageIT.press(Canvas.FIRE);
		Emulator.type("Sailing + sun");
		PageIT.selectLink(4);
		PageIT.press(Canvas.FIRE);

		Emulator.waitFor("the answer", () -> PageIT.pageText().startsWith("Saved."));
		String answer = PageIT.pageText();
		assertTrue(answer, answer.contains("Status message: Off to the beach Mobile number on my profile: shown About me: Sailing + sun"));
		Object alice = ((java.util.Map<?, ?>) Emulator.gatewayState("store.accounts")).get("alice");
		assertEquals("Off to the beach", Emulator.field(alice, "status"));
		assertEquals(Boolean.TRUE, Emulator.field(alice, "showMobile"));
		assertTrue(SocketSettingsIT.log(), SocketSettingsIT.log().contains("alice saved the account settings [u, status, mobile, about, news, save]"));
	}
}
