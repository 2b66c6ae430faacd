package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * J14: groups are created (Options, Add new, Group: 408 → 401), renamed (group menu: 410) and
 * deleted (group menu: 409), and the list the client keeps for the next sign-in follows them.
 */
public class GroupsIT {

	@Test
	public void groupIsCreatedRenamedAndDeletedAndStaysSoAfterSigningInAgain() throws Exception {
		Emulator.startWithGateway();
		Emulator.signIn("bob", "secret2");
		newGroup("Friends");
		assertEquals(Arrays.asList("[Friends]"), Emulator.rows());
		assertEquals(Arrays.asList("Friends"), groups("bob"));

		Emulator.softKey("Options");
		Emulator.choose("Rename group");
		Emulator.type("Family");
		waitForRows("[Family]");
		assertEquals(Arrays.asList("Family"), groups("bob"));

		newGroup("Work");
		Emulator.softKey("Options");
		Emulator.choose("Delete group");
		Emulator.waitForOverlay();
		assertEquals("Remove group: Delete the group Work?", Emulator.overlay());
		Emulator.softKey("OK");
		waitForRows("[Family]");
		assertEquals(Arrays.asList("Family"), groups("bob"));

		signInAgain("bob", "secret2");
		waitForRows("[Family]");
		Thread.sleep(1000);
		assertEquals(Arrays.asList("[Family]"), Emulator.rows());
	}

	static void newGroup(final String name) throws Exception {
		Emulator.softKey("Options");
		Emulator.choose("Add new");
		Emulator.choose("Group");
		Emulator.type(name);
		Emulator.waitFor("the group " + name, new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.rows().contains("[" + name + "]") && Emulator.menu() == null && Emulator.screen() == 10;
			}
		});
	}

	/** Signed in elsewhere (the stand-in ends this session) and again here: the client rebuilds its list from what it kept. */
	static void signInAgain(String user, String password) throws Exception {
		new Peer(user, password).close();
		Emulator.waitForOverlay();
		Emulator.softKey("Back");
		Emulator.waitForForm(15);
		Emulator.select("Log in");
		Emulator.softKey("OK");
		Emulator.waitForScreen(10);
	}

	static void waitForRows(final String... rows) throws Exception {
		Emulator.waitFor("the rows " + Arrays.asList(rows), new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.rows().equals(Arrays.asList(rows));
			}
		});
	}

	/** The names of the user's groups at the stand-in. */
	static List<String> groups(String user) throws Exception {
		List<String> names = new ArrayList<String>();
		synchronized (Emulator.gateway) {
			for (Object group : ((Map<?, ?>) Emulator.field(Emulator.gatewayAccount(user), "groups")).values()) {
				names.add((String) Emulator.field(group, "name"));
			}
		}
		return names;
	}
}
