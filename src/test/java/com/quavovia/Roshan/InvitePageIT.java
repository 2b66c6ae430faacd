package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J11, rule: the invite link of a contact's Invite page opens the add-contact form with the contact's number in the mobile field. */
public class InvitePageIT {

	@Test
	public void inviteLinkFillsInTheNumber() throws Exception {
		logInWithDan();

		Emulator.fireOn("Dan");
		Emulator.choose("Invite");
		Emulator.waitFor("the invite page", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.screen() == 48 && "Invite Dan".equals(Emulator.getStatic("unnamed.HtmlView", "title"));
			}
		});
		Emulator.key(((javax.microedition.lcdui.Canvas) Emulator.current()).getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
		Emulator.waitForForm(23);
		assertEquals("4915100000009", Emulator.value("Mobile number"));
	}

	/** An entry the gateway adds to the contact menu (911, menu 3) opens its page for the contact (cid, pres). */
	@Test
	public void gatewaysContactMenuEntryOpensThePageOfTheContact() throws Exception {
		logInWithDan();
		FeedIT.push("alice", 911, "i", 1, 3, "i", 2, 1, "s", 3, "Invite again", "s", 4, Emulator.gatewayUrl() + "page/invite?u=alice&");
		Emulator.waitFor("the entry", () -> ((java.util.Vector<?>) Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "contactMenuItems")).size() == 1);

		Emulator.fireOn("Dan");
		Emulator.choose("Invite again");
		Emulator.waitFor("the invite page", () -> Emulator.screen() == 48 && "Invite Dan".equals(Emulator.getStatic("unnamed.HtmlView", "title")));
	}

	/** alice signs in with Dan, known by his phone number, in her contact list. */
	static void logInWithDan() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayUser("alice", "secret1");
		Emulator.gatewayPhoneContact("alice", "Dan", "+4915100000009", -1);
		Emulator.logIn("alice", "secret1");
	}
}
