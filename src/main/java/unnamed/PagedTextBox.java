/*
 * Shows word-wrapped text in a centred, titled box that shows a window of at most linesPerPage
 * lines. setText wraps the text, appends the lines, grows contentHeight until a page is full and
 * sets the visible window. scrollUp and scrollDown move that window by one line while keeping its
 * size. paint draws the frame, the title band, the visible lines and up or down arrows when more
 * lines lie outside the window.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiGraphics;

public final class PagedTextBox {
    private Vector lines;
    /**
     * firstLine and lastLine are inclusive indexes into lines marking the visible window.
     */
    private int firstLine = 0;
    private int lastLine = 0;
    /**
     * Style 2 selects colour resources 38-40; any other value selects 33-35.
     */
    public int style;
    private String title;
    private static int headerHeight = MainCanvas.fontHeight + 6;
    private static int lineHeight = MainCanvas.fontHeight + 6;
    private int boxWidth;
    /**
     * Height of the text area: it grows by lineHeight per line and is capped at maxContentHeight.
     */
    private int contentHeight;
    /**
     * Example: screenWidth 240 gives 30 * 7 = 210.
     */
    private static int defaultWidth = (MainCanvas.screenWidth / 8) * 7;
    private static int maxContentHeight;
    /**
     * Also sets maxContentHeight as a side effect. Example: contentHeight 300 gives 18*14 = 252; with
     * lineHeight 20 that is 12 lines.
     */
    private static int linesPerPage = (maxContentHeight = (MainCanvas.contentHeight / 16) * 14) / lineHeight;

    public PagedTextBox(int style, String title) {
        this.style = style;
        this.title = title;
        // Rounds maxContentHeight down to whole lines. In the example above, 12 lines * 20 = 240
        // replaces 252.
        maxContentHeight = linesPerPage * lineHeight;
        this.lines = new Vector();
        this.boxWidth = defaultWidth;
    }

    public final void setText(String text) {
        // Text is appended to any existing lines; firstLine is not reset, so repeated calls extend
        // the same list.
        synchronized (this.lines) {
            if (text == null) {
                return;
            }
            // The wrap width is boxWidth - 16 (194 px for a 210 px box), and lines may break at
            // the listed punctuation and space.
            Vector wrapped = UiGraphics.wrapText(text, MainCanvas.measureGraphics.getFont(), (this.boxWidth - 4) - 12, " ,.;?!", 0);
            for (int i = 0; i < wrapped.size(); i++) {
                this.lines.addElement(wrapped.elementAt(i));
                if (this.lines.size() > linesPerPage) {
                    this.contentHeight = maxContentHeight;
                } else {
                    this.contentHeight += lineHeight;
                }
            }
            // Example: 5 lines give lastLine 4; 30 lines with firstLine 0 give lastLine 11.
            if (this.lines.size() <= linesPerPage) {
                this.lastLine = this.lines.size() - 1;
            } else {
                this.lastLine = (this.firstLine + linesPerPage) - 1;
            }
        }
    }

    public final boolean scrollDown() {
        // Scrolling stops once the last line is visible; both ends move together, so the window
        // keeps its size.
        if (this.lastLine != this.lines.size() - 1) {
            this.firstLine++;
            this.lastLine++;
            return true;
        }
        return false;
    }

    public final boolean scrollUp() {
        // Stops at the first line, mirroring scrollDown.
        if (this.firstLine != 0) {
            this.firstLine--;
            this.lastLine--;
            return true;
        }
        return false;
    }

    public final void paint(Graphics g, int yOffset) {
        synchronized (this.lines) {
            int x = (MainCanvas.screenWidth / 2) - (this.boxWidth / 2);
            // Centres the header plus the text area vertically on the whole screen.
            int y = (MainCanvas.screenHeight / 2) - ((this.contentHeight + headerHeight) / 2);
            g.setClip(x - 1, y - 1, this.boxWidth + 2, this.contentHeight + headerHeight + 2);
            if (this.style == 2) {
                g.setColor(UiGraphics.getResourceValue(38));
            } else {
                g.setColor(UiGraphics.getResourceValue(33));
            }
            g.drawLine(x, y, (x + this.boxWidth) - 1, y);
            g.fillRect(x - 1, y + 1, this.boxWidth + 2, (this.contentHeight + headerHeight) - 1);
            g.drawLine(x, (y + this.contentHeight) + headerHeight, (x + this.boxWidth) - 1, (y + this.contentHeight) + headerHeight);
            g.setColor(UiGraphics.getResourceValue(37));
            g.fillRect(x, y + headerHeight, this.boxWidth, this.contentHeight);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (this.style == 2) {
                g.setColor(UiGraphics.getResourceValue(39));
            } else {
                g.setColor(UiGraphics.getResourceValue(34));
            }
            // The title is centred on the box.
            g.drawString(MainCanvas.truncateToWidth(this.title, this.boxWidth - 8, g), x + (this.boxWidth / 2), y + 1, Graphics.HCENTER | Graphics.TOP);
            int yPos = y + headerHeight;
            for (int i = this.firstLine; i <= this.lastLine; i++) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                String msg = this.lines.elementAt(i).toString();
                if (this.style == 2) {
                    g.setColor(UiGraphics.getResourceValue(40));
                } else {
                    g.setColor(UiGraphics.getResourceValue(35));
                }
                g.drawString(msg, x + 4, yPos, Graphics.TOP | Graphics.LEFT);
                yPos += lineHeight;
            }
            if (this.firstLine > 0) {
                // This y value equals the top of the text area plus 1 px, because it repeats the
                // centring formula used for y.
                UiGraphics.drawUpArrow(g, (x + this.boxWidth) - 12, ((MainCanvas.screenHeight / 2) - ((this.contentHeight + headerHeight) / 2)) + headerHeight + 1);
            }
            if (this.lastLine < this.lines.size() - 1) {
                // yPos is now just below the last drawn line, so the arrow is placed 12 px above
                // that point.
                UiGraphics.drawDownArrow(g, (x + this.boxWidth) - 12, yPos - 12);
            }
        }
    }
}
