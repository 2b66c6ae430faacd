package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.UiGraphics;

// Class: TabHeader
// Description: Represents a tab header with a key and label, and provides functionality to draw the tab on the screen.
public final class TabHeader {

	// The key identifier for the tab
	String key;

	// The label displayed for the tab
	String label;

	// Constructor initializes the tab header with a key and label
	public TabHeader(String key, String label) {
		this.key = key;
		this.label = label;
	}

	// Draws the tab on the screen
	public final void drawTab(
		Graphics g, int startX, int startY, 
		int right, int endY, boolean isActive) {

		// Calculate the end X based on the label's width, in the font it is drawn with, and padding
		int endX = startX + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(label) + 10;

		// Draw a bevel (border) for the tab
		UiGraphics.drawBevel(
			g, startX, endX, startY, endY, 
			UiGraphics.getResourceValue(52), // Get resource value for bevel color
			UiGraphics.getResourceValue(53)  // Get resource value for bevel color
		);

		// Get a gradient color array for the tab background
		int[] gradient = UiGraphics.createGradient(
			UiGraphics.getResourceValue(18), // Top gradient color
			UiGraphics.getResourceValue(19), // Bottom gradient color
			endY - startY - 1 // Height of the gradient
		);

		// The loop covers rows startY + 1 to endY - 1, which is endY - startY - 1 rows, exactly
		// the gradient length, so i stays in range.
		int y = startY + 1; // Start drawing below the bevel
		int i = 0; // Index for the gradient array

		// Draw the background gradient for the tab
		while (true) {
			if (y > endY - 1) {
				break; // Exit the loop when done drawing
			}

			g.setColor(gradient[i++]); // Set the color from the gradient array
			g.drawLine(startX + 1, y, endX - 1, y); // Draw a horizontal line
			y++;
		}

		// If the tab is active, draw an inset box and update the status message
		if (isActive) {
			UiGraphics.drawInsetBox(g, startX, endX, startY, endY);
			// Every draw of the active tab overwrites HtmlView.statusMessage.
			HtmlView.statusMessage = UiGraphics.getStringResource(129);
		}

		// Set the font color and draw the label text
		g.setColor(UiGraphics.getResourceValue(20));
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)); // Set the font style and size
		// The 6-pixel offset leaves 4 pixels of the 10-pixel padding on the right.
		g.drawString(label, startX + 6, startY + 1, Graphics.TOP | Graphics.LEFT); // Draw the label
	}
}
