package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.DataPacket;

/**
 * J25: bob is offline; alice leaves him a message from his contact menu (272, box 330, 500 type
 * 9). The gateway says it waits for his next sign-in, and he gets it when he logs in.
 */
public class OfflineMessageIT {

	@Test
	public void messageToOfflineContactArrivesAtNextLogin() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayAccount("alice", "secret1", "+4915100000001");
		Emulator.gatewayAccount("bob", "secret2", "+4915100000002");
		Peer.friends("alice", "bob");
		Emulator.logIn("alice", "secret1");
		Emulator.fireOn("bob");
		Emulator.choose("Leave a message");
		Emulator.type("See you tomorrow");
		Emulator.waitForOverlay();
		assertEquals("Leave a message: bob will get your message at the next sign-in.", Emulator.overlay());

		DataPacket line = new Peer("bob", "secret2").await(500);
		assertEquals("alice", line.getStringValue((short) 2));
		assertEquals("See you tomorrow", line.getStringValue((short) 8));
	}
}
