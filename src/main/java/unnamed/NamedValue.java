package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiGraphics;

/**
 * A <textarea> of an HtmlView form. name and value are sent with the form; defaultValue (the alt
 * text) titles the edit box and the status line. rows and width (pixels) size the box; without
 * rows and cols it is 2 rows of nearly the full content width.
 */
final class NamedValue {
	public String name;
	public String value;
	public String defaultValue;
	public int rows = 2;
	public int width = MainCanvas.screenWidth - 12;

	/**
	 * Draws the box like a text input and the value wrapped at spaces over at most rows lines.
	 */
	public final void draw(Graphics g, int left, int top, int right, int bottom, boolean selected) {
		UiGraphics.drawBevel(g, left, right, top, bottom, UiGraphics.getResourceValue(52), UiGraphics.getResourceValue(53));
		if (selected) {
			UiGraphics.drawInsetBox(g, left, right, top, bottom);
			HtmlView.statusMessage = defaultValue;
		}
		g.setColor(0);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		Vector lines = UiGraphics.wrapText(value, g.getFont(), right - left - 4, " ", 0);
		for (int i = 0; i < rows && i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), left + 2, top + 1 + i * HtmlView.lineSpacing, Graphics.TOP | Graphics.LEFT);
		}
	}
}
