/*
 * Sends each kind of gateway notice to a signed-in client through the tester form, and checks what
 * the client shows and what answers reach the gateway handler. The first test runs the kinds in
 * one fixed sequence. It waits for each overlay to close or a screen to change before the next
 * notice, so every check reads the newest state. The second test forces a disconnect and signs in
 * again from the login form the client falls back to.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * J28: what the gateway sends of itself, sent here through the stand-in's tester form /notice: the
 * announcement after sign-in (203 keys 3/4), info boxes (5), events with their answer (8 → 9), a
 * consent prompt (806, screen 53 → 807), a link offer (502), commands (920) and a forced disconnect (301).
 */
public class NoticesIT {

	@BeforeClass
	public static void gateway() throws Exception {
		Emulator.startNamedGateway("127.0.0.5");
	}

	@Test
	public void noticesShowAndTheAnswersReachTheGateway() throws Exception {
		Emulator.gatewayAccount("alice", "Secret1", "+4915100000000");
		Emulator.activate("alice");
		// The announcement is set before the client starts, so it appears right after sign-in; an
		// empty text later withdraws it, and the box closes without a key.
		Emulator.notice("", "announce", "text", "Welcome to the test gateway.");
		Emulator.start();
		Emulator.toLoginForm();
		Emulator.logInOnForm("alice", "Secret1");
		Emulator.waitForOverlay();
		assertEquals("Announcement: Welcome to the test gateway.", Emulator.overlay());
		Emulator.notice("", "announce", "text", "");
		Emulator.waitFor("the announcement to close by itself", () -> Emulator.overlay() == null);

		Emulator.notice("alice", "info", "text", "The gateway restarts at midnight.", "warning", "on");
		Emulator.waitForOverlay();
		assertEquals("Warning: The gateway restarts at midnight.", Emulator.overlay());
		Emulator.softKey("Dismiss");
		Emulator.waitFor("the box to close", () -> Emulator.overlay() == null);

		// one line more than the box holds: Down scrolls to the last line
		int page = (Integer) Emulator.getStatic("unnamed.PagedTextBox", "linesPerPage");
		StringBuilder lines = new StringBuilder("Line 1");
		for (int i = 2; i <= page + 1; i++) {
			lines.append("\nLine ").append(i);
		}
		Emulator.notice("alice", "info", "text", lines.toString());
		Emulator.waitForOverlay();
		// The box is the last element of the current screen's public overlays vector, fetched by
		// reflection.
		Object box = ((java.util.Vector<?>) Emulator.current().getClass().getField("overlays").get(Emulator.current())).lastElement();
		PageIT.press(Canvas.DOWN);
		Emulator.waitFor("the box to scroll", () -> Integer.valueOf(1).equals(Emulator.field(box, "firstLine")));
		assertEquals(page, Emulator.field(box, "lastLine"));
		Emulator.softKey("Dismiss");
		Emulator.waitFor("the box to close", () -> Emulator.overlay() == null);

		Emulator.notice("alice", "event", "text", "Closes by itself.", "seconds", "1");
		Emulator.waitForOverlay();
		assertEquals("Notification: Closes by itself.", Emulator.overlay());
		Emulator.waitFor("the event to close by itself", () -> Emulator.overlay() == null);

		// notice answers with text holding the event's number; dropping every non-digit leaves
		// that number for the expected answer.
		String yes = Emulator.notice("alice", "event", "text", "Join the quiz?").replaceAll("\\D", "");
		Emulator.waitForOverlay();
		assertEquals("Notification: Join the quiz?", Emulator.overlay());
		Emulator.softKey("Yes");
		Emulator.waitFor("the answer", () -> answers().size() == 1 && Emulator.overlay() == null);
		assertEquals("alice answered yes to event " + yes + ": Join the quiz?", answers().get(0));

		String no = Emulator.notice("alice", "event", "text", "Read the rules?", "title", "Rules", "url", Emulator.gatewayBase + "/page/help?").replaceAll("\\D", "");
		Emulator.waitForOverlay();
		assertEquals("Rules: Read the rules?", Emulator.overlay());
		Emulator.softKey("Cancel");
		Emulator.waitFor("the answer", () -> answers().size() == 2 && Emulator.overlay() == null);
		// The newest answer sits at index 0, so get(0) reads this one although two are kept.
		assertEquals("alice answered no to event " + no + ": Read the rules?", answers().get(0));

		String prompt = "May we send you offers by SMS now and then? You can change this on your account page.";
		Emulator.notice("alice", "prompt", "text", prompt);
		Emulator.waitForForm(53);
		// Ticking Remember my answer adds the remember clause to the recorded answer.
		Emulator.select("Remember my answer");
		Emulator.softKey("Edit");
		Emulator.select("Agree");
		Emulator.softKey("OK");
		Emulator.waitFor("the answer", () -> answers().size() == 3);
		assertEquals("alice agreed to the prompt: " + prompt + "; remember the answer", answers().get(0));
		Emulator.waitForScreen(10);

		Emulator.notice("alice", "link", "text", "Help pages", "url", Emulator.gatewayBase + "/page/help?");
		Emulator.waitForOverlay();
		assertEquals("Open link?: Help pages", Emulator.overlay());
		Emulator.softKey("Yes");
		Emulator.waitForScreen(48);
		Emulator.waitFor("the page", () -> "Help".equals(Emulator.getStatic("unnamed.HtmlView", "title")));

		Emulator.notice("alice", "command", "code", "1");
		Emulator.waitForScreen(10);
		// The MIDlet is captured before command 5, which ends it, so that waitForQuit has the
		// instance to watch.
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Emulator.notice("alice", "command", "code", "5");
		Emulator.waitForQuit(midlet);
		assertNull("signed out", Emulator.online("alice"));
	}

	@Test
	public void forcedDisconnectShowsTheGatewaysTextOnTheLoginForm() throws Exception {
		Emulator.gatewayAccount("bob", "Secret1", "+4915100000000");
		Emulator.activate("bob");
		Emulator.start();
		Emulator.toLoginForm();
		Emulator.logInOnForm("bob", "Secret1");
		assertEquals("Disconnect sent to bob.", Emulator.notice("bob", "disconnect", "text", "The gateway restarts now."));
		Emulator.waitForOverlay();
		assertEquals("Error: The gateway restarts now.", Emulator.overlay());
		assertEquals(15, Emulator.screen());
		assertNull(Emulator.online("bob"));
		// Back closes the error box. The form still holds bob's entries, so Log in alone signs him
		// in again.
		Emulator.softKey("Back");
		Emulator.select("Log in");
		Emulator.fire();
		Emulator.waitForScreen(10);
		Emulator.waitFor("bob signed in again", () -> Emulator.online("bob") != null);
		Emulator.exit();
	}

	/**
	 * gatewayState returns Object, hence the unchecked cast to the handler's list of answer texts.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> answers() throws Exception {
		return (List<String>) Emulator.gatewayState("handler.answers");
	}
}
