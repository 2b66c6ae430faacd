/*
 * Shows KeyValue entries as a popup box of at most HtmlView.linesPerPage rows. cursor marks the
 * chosen entry, which HttpRequest submits, while highlighted follows moveUp and moveDown.
 * resetToCursor brings the highlight back to the choice. The window from firstVisible to
 * lastVisible is kept one page long by adjustFirstVisible and adjustLastVisible. entries is null
 * after construction, and paint and the movement code read entries.size().
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiGraphics;

final class ScrollableList
{

    /**
     * x and startX are not stored, and penColour is kept as colour.
     */
    ScrollableList(String label, int x, int y, int startX, int width, Vector items, int penColour)
    {
        cursor = 0;
        highlighted = 0;
        firstVisible = 0;
        lastVisible = 0;
        name = label;
        yOffset = y;
        cursor = 0;
        entries = null;
        this.width = width;
        colour = penColour;
    }

    public final void paint(Graphics g)
    {
        int listHeight = HtmlView.linesPerPage * HtmlView.lineSpacing;
        int xPos;
        int boxX = xPos = (MainCanvas.screenWidth - width) - 4;
        int shift = 0;
        int yPos;
        // A list shorter than the screen is raised by whole rows from yOffset until its bottom is
        // above screenHeight + contentTop - lineSpacing. For example, with lineSpacing 20, 5
        // entries, yOffset 180, screenHeight 208 and contentTop 20, the limit is 208. shift then
        // ends at 4, so the list starts at 100.
        if(entries.size() * HtmlView.lineSpacing < MainCanvas.screenHeight)
        {
            // move the list up row by row until its bottom fits on screen
            for(shift = 0; (yOffset + entries.size() * HtmlView.lineSpacing) - shift * HtmlView.lineSpacing >= (MainCanvas.screenHeight + MainCanvas.contentTop) - HtmlView.lineSpacing; shift++);
            yPos = yOffset - shift * HtmlView.lineSpacing;
        } else
        {
            // Otherwise one page, linesPerPage rows tall, is centred vertically with 2 extra
            // pixels.
            yPos = MainCanvas.screenHeight / 2 - listHeight / 2 + 2;
        }
        int boxY = yPos;
        int topY = yPos;
        for(int i = firstVisible; i <= lastVisible; i++)
        {
            if(i == highlighted)
                g.setColor(UiGraphics.getResourceValue(55));
            else
                g.setColor(UiGraphics.getResourceValue(54));
            g.fillRect(xPos, yPos, width, HtmlView.lineSpacing);
            if(i == highlighted)
                g.setColor(UiGraphics.getResourceValue(56));
            else
                g.setColor(UiGraphics.getResourceValue(57));
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(MainCanvas.truncateToWidth(((KeyValue)entries.elementAt(i)).key, width - 4 - HtmlView.lineSpacing, g), xPos + 4 + 12, yPos, Graphics.TOP | Graphics.LEFT);
            // The icon marks the cursor entry, which can differ from the highlighted row.
            if(i == cursor)
                UiGraphics.drawIconSprite(g, 1, xPos + HtmlView.lineSpacing / 2 - 6, yPos + (HtmlView.lineSpacing - 12) / 2, Graphics.TOP | Graphics.LEFT);
            yPos += HtmlView.lineSpacing;
        }

        System.out.println((new StringBuffer("firstVisible = ")).append(firstVisible).append(" lastVisible = ").append(lastVisible).toString());
        if(firstVisible != 0)
            UiGraphics.drawUpArrow(g, (MainCanvas.screenWidth - 2) - 13, topY);
        // yPos is now just below the last drawn row, so yPos - 11 puts the arrow near the box
        // bottom.
        if(lastVisible != entries.size() - 1)
            UiGraphics.drawDownArrow(g, (MainCanvas.screenWidth - 2) - 13, yPos - 11);
        g.setColor(UiGraphics.getResourceValue(58));
        g.drawRect(boxX, boxY, width, (lastVisible - firstVisible + 1) * HtmlView.lineSpacing);
    }

    /**
     * At the window bottom, the highlight either wraps from the last entry back to entry 0 with
     * the window refilled from the top, or steps on with the window scrolled down one. With
     * linesPerPage 4 and 10 entries, moving down from row 3 in window 0 to 3 gives window 1 to 4.
     */
    public final void moveDown()
    {
        if(highlighted == lastVisible)
        {
            if(lastVisible == entries.size() - 1)
            {
                firstVisible = 0;
                highlighted = 0;
                adjustLastVisible();
            } else
            {
                highlighted++;
                lastVisible++;
                adjustFirstVisible();
            }
        } else
        {
            highlighted++;
        }
    }

    /**
     * From the window top, the highlight wraps from entry 0 to the last entry with the window
     * ending there, or the window scrolls up one row.
     */
    public final void moveUp()
    {
        if(highlighted == firstVisible)
        {
            if(firstVisible == 0)
            {
                highlighted = entries.size() - 1;
                lastVisible = entries.size() - 1;
                adjustFirstVisible();
            } else
            {
                highlighted--;
                firstVisible--;
                adjustLastVisible();
            }
        } else
        {
            highlighted--;
        }
    }

    /**
     * A cursor on the first page gives a window from 0; otherwise the cursor becomes the bottom
     * row. With linesPerPage 4 and cursor 6, the window is 3 to 6.
     */
    public final void resetToCursor()
    {
        highlighted = cursor;
        if(highlighted < HtmlView.linesPerPage)
        {
            firstVisible = 0;
            adjustLastVisible();
        } else
        {
            lastVisible = highlighted;
            adjustFirstVisible();
        }
    }

    /**
     * Clamps at 0, so a window ending at row 2 with linesPerPage 4 starts at 0.
     */
    private void adjustFirstVisible()
    {
        if(lastVisible - (HtmlView.linesPerPage - 1) <= 0)
            firstVisible = 0;
        else
            firstVisible = lastVisible - (HtmlView.linesPerPage - 1);
    }

    /**
     * Clamps to the last entry; an empty list gives lastVisible -1.
     */
    private void adjustLastVisible()
    {
        if(firstVisible + (HtmlView.linesPerPage - 1) >= entries.size() - 1)
            lastVisible = entries.size() - 1;
        else
            lastVisible = firstVisible + (HtmlView.linesPerPage - 1);
    }

    String name;
    int yOffset;
    Vector entries;
    int cursor;
    int highlighted;
    int width;
    private int firstVisible;
    private int lastVisible;
    int colour;
}
