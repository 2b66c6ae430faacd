/*
 * Writes a blank 40×30 PNG into a temporary folder's subfolder c, points MicroEmulator's file
 * connection at that folder, then drives alice's conversation with bob through Send picture, File
 * on phone. The test reads the file picker's state from the current screen through reflective
 * paths such as "filePicker.entries". It ends by checking that bob receives exactly the file's
 * bytes and that alice is back on the conversation screen.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.DataPacket;

/**
 * J21 from a file: alice picks a picture from the phone's file system (MicroEmulator's JSR-75 FileConnection on a
 * host folder, root c/) in her conversation menu (Send picture → File on phone) and sends it; bob loads the file's bytes.
 */
public class FilePictureIT {

	@Test
	public void fileSentToPeer() throws Exception {
		File root = Files.createTempDirectory("fs").toFile();
		// The picker shows this subfolder as the root "c/".
		new File(root, "c").mkdir();
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
		File photo = new File(root, "c/photo.png");
		javax.imageio.ImageIO.write(image, "png", photo);

		Emulator.startWithGateway();
		java.util.Map<String, String> config = new java.util.HashMap<String, String>();
		config.put("fsRoot", root.getPath());
		// what "--impl org.microemu.cldc.file.FileSystem" does on MicroEmulator's command line
		new org.microemu.cldc.file.FileSystem().registerImplementation(config);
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
		Emulator.choose("File on phone");
		Emulator.waitForScreen(47);
		// The list can still be empty while the roots load, so the guard keeps get(0) from
		// failing.
		Emulator.waitFor("the roots", () -> "c/".equals(entries().isEmpty() ? null : entries().get(0)));
		Emulator.softKey("OK");
		Emulator.waitFor("the folder c/", () -> entries().contains("photo.png"));
		Emulator.action(Canvas.DOWN);
		// Down moves the highlight from index 0 to 1, where photo.png is expected.
		Emulator.waitFor("photo.png highlighted", () -> (Integer) Emulator.field(Emulator.current(), "filePicker.selected") == 1);
		Emulator.softKey("OK");
		// Status stays 0 until the read ends, and a failed read also changes it, so the error is
		// checked next.
		Emulator.waitFor("the file read", () -> (Integer) Emulator.field(Emulator.current(), "filePicker.status") != 0);
		assertEquals(null, Emulator.field(Emulator.current(), "filePicker.error"));
		assertEquals("photo.png", Emulator.field(Emulator.current(), "filePicker.selection"));
		Emulator.softKey("OK");

		DataPacket line = bob.next(500);
		assertEquals("alice", line.getStringValue((short) 2));
		// Key 8 holds a reference that Pictures.load turns back into bytes, which must match the
		// file on disk.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Pictures.load(line.getStringValue((short) 8)));
		Emulator.waitForScreen(6);
	}

	/**
	 * Re-read on each poll of a wait, so it always shows the picker's current list.
	 */
	static java.util.List<?> entries() throws Exception {
		return (java.util.List<?>) Emulator.field(Emulator.current(), "filePicker.entries");
	}
}
