package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.CapturePlayer;

import org.junit.Test;

import unnamed.DataPacket;

/**
 * J21 from the camera: alice sends bob a snapshot from her conversation menu (Send picture → Camera):
 * the viewfinder form, Capture, the preview, OK; bob gets the picture's address and loads the very bytes.
 */
public class CameraPictureIT {

	@Test
	public void snapshotSentToPeer() throws Exception {
		Pictures.phoneWithCamera();
		Emulator.startWithGateway();
		Emulator.gatewayAccount("alice", "secret1", "+4915100000001");
		Emulator.gatewayAccount("bob", "secret2", "+4915100000002");
		Peer.friends("alice", "bob");
		Peer bob = new Peer("bob", "secret2");
		Emulator.logIn("alice", "secret1");

		Emulator.fireOn("bob");
		Emulator.choose("Chat");
		Emulator.waitForScreen(6);
		Emulator.softKey("Options");
		Emulator.choose("Send picture");
		Emulator.choose("Camera");
		Emulator.waitFor("the viewfinder", () -> Emulator.current() instanceof Form && ((Form) Emulator.current()).size() == 1);
		assertEquals(45, Emulator.getStatic("com.quavovia.Roshan.MainCanvas", "screenId"));
		Pictures.capture();

		DataPacket line = bob.next(500);
		assertEquals("alice", line.getStringValue((short) 2));
		assertEquals(5, line.getShortValue((short) 6).intValue());
		byte[] sent = Pictures.load(line.getStringValue((short) 8));
		assertArrayEquals(CapturePlayer.lastSnapshot, sent);
		assertTrue(Emulator.tabWith("alice: [Picture]") >= 0);
	}
}
