package com.quavovia.Roshan;

/** What the picture tests share: a phone with a camera, the snapshot's state, a picture loaded from the stand-in. */
final class Pictures {
	/** The properties a phone with a camera reports (as the README's start command sets them). */
	static void phoneWithCamera() {
		System.setProperty("microedition.media.version", "1.1");
		System.setProperty("supports.video.capture", "true");
		System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
	}

	/** 1 while the snapshot is being taken, 2 once its preview is shown. */
	static int snapshotState() throws Exception {
		Object task = Emulator.field(Emulator.current(), "snapshotThread");
		return task == null ? 0 : (Integer) Emulator.field(task, "state");
	}

	/** Takes the photo in the camera's viewfinder: Capture, then OK once its preview is shown. */
	static void capture() throws Exception {
		Emulator.softKey("Capture");
		Emulator.waitFor("the preview", () -> Emulator.current() instanceof javax.microedition.lcdui.Canvas && snapshotState() == 2);
		Emulator.softKey("OK");
	}

	/** The bytes at an address the stand-in handed out. */
	static byte[] load(String url) throws Exception {
		java.io.InputStream in = new java.net.URL(url).openStream();
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
