/*
 * Snapshots a Graphics object's current font style, font size and color together with a text
 * string, as public fields set at construction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsState {
    public int style;
    public String text;
    public int color;
    public int size;

    GraphicsState(Graphics graphics, String text) {
        this.style = graphics.getFont().getStyle();
        this.text = text;
        this.color = graphics.getColor();
        this.size = graphics.getFont().getSize();
    }
}
