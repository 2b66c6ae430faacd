// Compile-time stand-in of the JSR-135 platform interface VideoControl for MicroEmulator 2.0.4, which lacks it; the device supplies the real one.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Only the members the program calls. USE_GUI_PRIMITIVE and initDisplayMode belong to GUIControl in JSR-135,
 * which VideoControl extends there.
 */
public interface VideoControl extends Control {
	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);

	void setDisplaySize(int width, int height) throws MediaException;

	byte[] getSnapshot(String imageType) throws MediaException;
}
