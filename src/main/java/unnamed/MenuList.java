/*
 * Draws a centred popup box on a ChatCanvas: a coloured title band above either selectable list
 * rows or word-wrapped text lines, plus scroll arrows. The canvas calls keyUp and keyDown to move
 * the visible window, then paint to draw it. Painting also writes the window bounds back: drawing
 * down from topIndex fixes bottomIndex, and drawing up from bottomIndex fixes topIndex, so key
 * handling depends on the last paint. Styles 20, 21 and 22 hold wrapped String lines that scroll
 * without a selection. Style 23 does not scroll and shows an animated row of dots, which start()
 * repaints once a second. All other styles hold ListItem rows with a moving highlight.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuList
implements Runnable{

    public MenuList(ChatCanvas nscreen, int nstyle, String ntitle, int nmenuId)
    {
        selectedIndex = 0;
        topIndex = 0;
        bottomIndex = 0;
        scrollDirection = 0;
        dotPage = 1;
        dotForward = true;
        refreshThread = null;
        screen = nscreen;
        style = nstyle;
        title = ntitle;
        menuId = nmenuId;
        // itemHeight and titleHeight are static, so every new menu resets them for all instances,
        // using the canvas font's baseline plus 6 px of padding.
        itemHeight = screen.canvasGraphics.getFont().getBaselinePosition() + 6;
        titleHeight = itemHeight;
        // The sizes divide before they multiply. On a 240x320 screen, style 25 gives a box of
        // 192x140 (320/16=20, times 7), and other styles give 210x300 (240/8=30, times 7, and 20
        // times 15).
        if(style == 25)
        {
            width = (ChatCanvas.screenWidth * 4) / 5;
            height = ((ChatCanvas.screenHeight / 16) * 7);
        } else
        {
            width = (ChatCanvas.screenWidth / 8) * 7;
            height = (ChatCanvas.screenHeight / 16) * 15;
        }
        items = new Vector();
    }
    
    

    /**
     * Moves the selection back to the first row. bottomIndex is rebuilt by the next paint.
     */
    public final void reset()
    {
        synchronized (this)
        {
            topIndex = 0;
            bottomIndex = 0;
            scrollTo(0);
        }
    }
    
    public final void addItem(int nid, String ntext, byte state, String subtext, int value)
    {
        synchronized (items)
        {
            items.addElement(new ListItem(this, nid, ntext, state, subtext, value, null));
        }
    }
    
    /**
     * Inserted rows have no subtext and value -1.
     */
    public final void insertItem(int nid, int position, String text, byte state)
    {
        synchronized (items)
        {
            // position must be within 0..getCount(), or Vector throws.
            items.insertElementAt(new ListItem(this, nid, text, state, "", -1, null), position);
        }
    }
    
    public final String getText(int index)
    {
        // Only valid for ListItem rows: on a wrapped-text menu the elements are Strings and this
        // cast fails. A null text marks a separator row.
        return ((ListItem)items.elementAt(index)).text;
    }
    
    public final boolean isMarked(int index)
    {
        // State 2 is drawn in grey by the painters.
        return ((ListItem)items.elementAt(index)).state == 2;
    }
    
    public final int getValue(int index)
    {
        return ((ListItem)items.elementAt(index)).value;
    }
    
    private String getSubtext(int index)
    {
        return ((ListItem)items.elementAt(index)).subtext;
    }
    
    /**
     * Replaces every row with the wrapped lines of text and sets the window to as many lines as
     * fit below the title.
     */
    public final void setText(String text)
    {
        synchronized (items)
        {
            items.removeAllElements();
            wrapText(text);
        }
    }
    
    /**
     * Assumes moves of one row at a time. Stepping below bottomIndex slides the window down one
     * row, and stepping above topIndex slides it up one row.
     */
    private void scrollTo(int index)
    {
        synchronized(this)
        {
            if(index > bottomIndex)
            {
                topIndex++;
                bottomIndex = index;
            } else
            if(index < topIndex)
            {
                topIndex = index;
                bottomIndex--;
            }
            selectedIndex = index;
        }
    }
    
    public final void setItem(int index, int nid, String text, byte state, String subtext, int value)
    {
        synchronized (items)
        {
            items.setElementAt(new ListItem(this, nid, text, state, subtext, value, null), index);
        }
    }
    
    public final int getId(int index)
    {
        return ((ListItem)items.elementAt(index)).id;
    }
    
    public final int getCount()
    {
        return items.size();
    }
    
    public final void keyDown() {
        synchronized (items)
        {
            // Style 23 ignores keys. Text styles only scroll when the title plus every line is
            // taller than the box: with height 300 and itemHeight 20 that needs at least 14 lines.
            if(style != 23)
                if(style == 21 || style == 20 || style == 22)
                {
                    if(bottomIndex <= items.size() - 1 && (height - itemHeight * (items.size() + 1)) <= 0)
                    {
                        if(bottomIndex != items.size() - 1)
                        {
                            bottomIndex++;
                            topIndex++;
                        }
                        // scrollDirection 1 makes paint anchor the text at bottomIndex and draw
                        // upward.
                        scrollDirection = 1;
                    }
                } else
                if(selectedIndex < items.size() - 1 && selectedIndex < bottomIndex)
                {
                    // A second step skips a separator row (null text), so the selection never
                    // rests on one.
                    scrollTo(selectedIndex + 1);
                    if(getText(selectedIndex) == null)
                        scrollTo(selectedIndex + 1);
                    // scrollTo has already moved bottomIndex; this extends it once more after a
                    // separator was skipped.
                    if(selectedIndex <= items.size() - 1 && selectedIndex > bottomIndex)
                        bottomIndex++;
                } else
                if(selectedIndex < items.size() - 1 && selectedIndex == bottomIndex)
                {
                    // At the bottom edge of the window, the window grows by one row before the
                    // selection moves, and again after a separator.
                    scrollTo(++bottomIndex);
                    if(getText(selectedIndex) == null)
                        scrollTo(++bottomIndex);
                } else
                {
                    // From the last row the selection wraps to the first.
                    topIndex = 0;
                    scrollTo(0);
                }
        }
    }
    
    public final void keyUp() {
        synchronized (items)
        {
            if(style != 23)
                if(style == 21 || style == 20 || style == 22)
                {
                    // For text styles, upward scroll stops at topIndex 0. scrollDirection 0 draws
                    // down from topIndex.
                    if(topIndex >= 0 && (height - itemHeight * (items.size() + 1)) <= 0)
                    {
                        if(topIndex > 0)
                        {
                            bottomIndex--;
                            topIndex--;
                        }
                        scrollDirection = 0;
                    }
                } else
                if(selectedIndex > 0 && selectedIndex > topIndex)
                {
                    scrollTo(selectedIndex - 1);
                    if(getText(selectedIndex) == null)
                        scrollTo(selectedIndex - 1);
                    if(selectedIndex >= 0 && selectedIndex < topIndex)
                        topIndex--;
                } else
                if(selectedIndex > 0 && selectedIndex == topIndex)
                {
                    // At the top edge of the window, the window's lower bound shrinks along with
                    // the selection. Each skipped separator costs one more row.
                    scrollTo(selectedIndex - 1);
                    bottomIndex--;
                    if(getText(selectedIndex) == null)
                    {
                        scrollTo(selectedIndex - 1);
                        bottomIndex--;
                    }
                } else
                {
                    // From the first row the selection wraps to the last row, and paint then
                    // anchors the window at the bottom.
                    scrollTo(items.size() - 1);
                    bottomIndex = items.size() - 1;
                }
        }
    }
    
    public final void wrapText(String text)
    {
        synchronized (items)
        {
            int spaceIndex = 0;
            int wordCount = 0;
            String word = null;
            String currentLine = "";
            // Counts the spaces plus one: "a b c" gives 3 words. Empty text gives 0 words and no
            // lines.
            if(text.length() > 0)
                do
                {
                    wordCount++;
                } while((spaceIndex = text.indexOf(" ", spaceIndex) + 1) > 0);
            int startIndex = 0;
            for(int i = 0; i < wordCount; i++)
            {
                if(i < wordCount - 1)
                {
                    // Every word but the last ends at the next space. Double spaces therefore give
                    // empty words, which still join the line with a space.
                    word = text.substring(startIndex, text.indexOf(" ", startIndex));
                    startIndex = text.indexOf(" ", startIndex) + 1;
                } else
                {
                    word = text.substring(startIndex, text.length());
                }
                // A word joins the line while the line stays within width-4 pixels. A word too
                // wide to fit on an empty line is still added alone, on the next pass, after an
                // empty line is pushed.
                if(currentLine.length() > 0 && screen.canvasGraphics.getFont().stringWidth((new StringBuffer(String.valueOf(currentLine))).append(" ").append(word).toString()) <= width - 4)
                    currentLine = currentLine.concat((new StringBuffer(" ")).append(word).toString());
                else
                if(currentLine.length() == 0 && screen.canvasGraphics.getFont().stringWidth(word) <= width - 4)
                    currentLine = currentLine.concat(word);
                else
                {
                    items.addElement(currentLine);
                    currentLine = word;
                }
                // After the last word, the line in progress is flushed.
                if(i + 1 == wordCount)
                    items.addElement(currentLine);
            }
            
            topIndex = 0;
            // Counts how many lines fit below the title. With height 300 and itemHeight 20, hspace
            // is 280, so up to 14 lines are shown and bottomIndex becomes 13. If only 5 lines
            // exist, bottomIndex is 4.
            int hspace = height - itemHeight;
            int count = 0;
            for(count = 0; hspace > 0 && count < items.size(); count++)
                hspace -= itemHeight;
            
            bottomIndex = count - 1;
        }
    }
    
    public final void paint(Graphics g)
    {
        synchronized (items)
        {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // The box is centred horizontally and vertically below ChatCanvas.topOffset.
            int x = (ChatCanvas.screenWidth - width) / 2;
            int y = ChatCanvas.topOffset + (ChatCanvas.screenHeight - height) / 2;
            if(style == 21 || style == 22 || style == 20)
            {
                if(scrollDirection == 0)
                    paintItems(g, x, y);
                else
                    paintItemsUpward(g, x, y);
            } else
            if(style == 23)
                paintItems(g, x, y);
            else
            if(selectedIndex == topIndex)
            {
                scrollDirection = 0;
                paintItems(g, x, y);
            } else
            if(selectedIndex == bottomIndex)
            {
                // Selection is on the last visible row. Heights are added from the end of the list
                // back to the start, title included. If they exceed the box, the list is drawn
                // anchored at the bottom so the selection stays visible. Otherwise the whole list
                // fits and is drawn from the top.
                int hspace = itemHeight;
                int z = items.size() - 1;
                while(z >= 0 && hspace <= height) 
                {
                    hspace += getText(z) == null ? separatorHeight : itemHeight;
                    z--;
                }
                if(hspace > height)
                {
                    scrollDirection = 1;
                    paintItemsUpward(g, x, y);
                } else
                {
                    scrollDirection = 0;
                    paintItems(g, x, y);
                }
            } else
            if(scrollDirection == 0)
                paintItems(g, x, y);
            else
                paintItemsUpward(g, x, y);
        }
    }
    
    private void paintItems(Graphics g, int x, int y)
    {
        g.setColor(255, 255, 255);
        g.fillRect(x, y, width, height);
        if(style == 21)
            g.setColor(255, 128, 128);
        else
            g.setColor(170, 204, 238);
        g.fillRect(x + 2, y + 2, width - 3, titleHeight - 2);
        g.setColor(0, 0, 0);
        // The baseline offset centres the title in its band.
        g.drawString(title, x + width / 2, y + titleHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.HCENTER|Graphics.TOP);
        int iy = titleHeight;
        int i = topIndex;
        if(style == 21 || style == 20 || style == 22 || style == 23)
        {
            // Text styles center one String per row and stop at the box bottom or the last line.
            while(iy < height && i <= items.size() - 1) 
            {
                g.drawString((String)items.elementAt(i), x + width / 2, y + iy + itemHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.HCENTER|Graphics.TOP);
                iy += itemHeight;
                i++;
            }
            
            // The dots are advanced on each paint, so the 1-second refresh thread drives the
            // animation.
            if(style == 23)
                paintDots(g, x, y);
        } else
        {
            while(iy < height && i <= items.size() - 1) 
            {
                if(i == selectedIndex)
                {
                    int highlightX = (x + indent * 2) - 3;
                    // Icons are treated as 12 px wide, so the highlight frame shifts right past
                    // the icon.
                    if(getId(i) != -1 && screen.getImage(getId(i)) != null)
                        highlightX += 12;
                    g.setColor(242, 245, 251);
                    // The highlight box is sized to the text width only, so subtext is not
                    // covered.
                    g.fillRect(highlightX + 1, y + iy + 2, g.getFont().stringWidth(getText(i)) + 3, itemHeight - 3);
                    g.setColor(51, 85, 153);
                    g.drawRect(highlightX, y + iy + 1, g.getFont().stringWidth(getText(i)) + 4, itemHeight - 2);
                }
                g.setColor(0, 0, 0);
                // A row with an image for its id is drawn with the icon at the left. The text is
                // indented by 12 px more and the subtext is right-aligned at the box edge.
                if(screen.getImage(getId(i)) != null)
                {
                    g.drawImage(screen.getImage(getId(i)), x + indent, y + iy + (itemHeight - 12) / 2, Graphics.LEFT|Graphics.TOP);
                    if(isMarked(i))
                        g.setColor(192, 192, 192);
                    g.drawString(getText(i), x + indent * 2 + 12, y + iy + itemHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.LEFT|Graphics.TOP);
                    if(getSubtext(i) != null && getSubtext(i).length() > 0)
                        g.drawString(getSubtext(i), (x +  width) - 8, y + iy + itemHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.RIGHT|Graphics.TOP);
                    iy += itemHeight;
                } else
                if(getText(i) == null)
                {
                    g.setColor(160, 160, 160);
                    // A null-text row is drawn as a grey rule 3 px tall (separatorHeight), not a
                    // full row.
                    g.drawLine(x + 4, y + iy + 1, (x + width) - 4, y + iy + 1);
                    iy += separatorHeight;
                } else
                {
                    if(isMarked(i))
                        g.setColor(192, 192, 192);
                    g.drawString(getText(i), x + indent * 2, y + iy + itemHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.LEFT|Graphics.TOP);
                    if(getSubtext(i) != null && getSubtext(i).length() > 0)
                        g.drawString(getSubtext(i), (x +  width) - 8, y + iy + itemHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.RIGHT|Graphics.TOP);
                    iy += itemHeight;
                }
                i++;
            }
            // Records the last row that was drawn. keyDown uses it as the window's lower bound.
            bottomIndex = i - 1;
        }
        if(style != 23)
        {
            if(topIndex > 0)
                ChatCanvas.drawUpArrow(g, (x +  width) - 8, y + itemHeight + 3);
            // The down arrow is shown only when the box is full and rows remain below, and not
            // when one row fills the window.
            if(iy >= height && bottomIndex < items.size() - 1 && bottomIndex != topIndex)
                ChatCanvas.drawDownArrow(g, (x +  width) - 11, (y + height) - 7);
        }
        g.setColor(0, 0, 0);
        g.drawRect(x, y,  width - 1,  height - 1);
        g.drawRect(x, y,  width, titleHeight);
    }
    
    private void paintItemsUpward(Graphics g, int x, int y)
    {
        g.setColor(255, 255, 255);
        g.fillRect(x, y, width, height);
        // Works from the bottom of the box up, starting at bottomIndex, until it reaches the title
        // band.
        int upwardY = height - 2;
        int upwardIndex = bottomIndex;
        g.setColor(0, 0, 0);
        if(style == 21 || style == 20 || style == 22)
        {
            while(upwardY > itemHeight && upwardIndex >= 0) 
            {
                g.drawString((String)items.elementAt(upwardIndex), x + width / 2, y + (upwardY - itemHeight) + itemHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.HCENTER|Graphics.TOP);
                upwardY -= itemHeight;
                upwardIndex--;
            }
            
        } else
        if(style != 23)
        {
            while(upwardY > itemHeight && upwardIndex >= 0) 
            {
                if(upwardIndex == selectedIndex)
                {
                    int highlightX = (x + indent * 2) - 3;
                    if(getId(upwardIndex) != -1 && screen.getImage(getId(upwardIndex)) != null)
                        highlightX += 12;
                    g.setColor(242, 245, 251);
                    g.fillRect(highlightX + 1, (y + upwardY + 2) - itemHeight, g.getFont().stringWidth(getText(upwardIndex)) + 3, itemHeight - 3);
                    g.setColor(51, 85, 153);
                    g.drawRect(highlightX, (y + upwardY + 1) - itemHeight, g.getFont().stringWidth(getText(upwardIndex)) + 4, itemHeight - 2);
                }
                g.setColor(0, 0, 0);
                if(getId(upwardIndex) != -1 && screen.getImage(getId(upwardIndex)) != null)
                {
                    // Each branch subtracts its own row height before drawing, so it draws at the
                    // new upper y.
                    upwardY -= itemHeight;
                    g.drawImage(screen.getImage(getId(upwardIndex)), x + indent, y + upwardY + (itemHeight - 12) / 2, Graphics.LEFT|Graphics.TOP);
                    g.drawString(getText(upwardIndex), x + indent * 2 + 12, y + upwardY + itemHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.LEFT|Graphics.TOP);
                    if(getSubtext(upwardIndex) != null && getSubtext(upwardIndex).length() > 0)
                        g.drawString(getSubtext(upwardIndex), (x +  width) - 8, y + upwardY + itemHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.RIGHT|Graphics.TOP);
                } else
                if(getText(upwardIndex) == null)
                {
                    g.setColor(160, 160, 160);
                    upwardY -= separatorHeight;
                    g.drawLine(x + 4, y + upwardY + 1, (x + width) - 4, y + upwardY + 1);
                } else
                {
                    upwardY -= itemHeight;
                    if(isMarked(upwardIndex))
                        g.setColor(192, 192, 192);
                    g.drawString(getText(upwardIndex), x + indent * 2, y + upwardY + itemHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.LEFT|Graphics.TOP);
                    if(getSubtext(upwardIndex) != null && getSubtext(upwardIndex).length() > 0)
                        g.drawString(getSubtext(upwardIndex), (x +  width) - 8, y + upwardY + itemHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.RIGHT|Graphics.TOP);
                }
                upwardIndex--;
            }
            
        }
        // The first row that was drawn becomes topIndex, so the up arrow and later upward moves
        // match what is shown.
        topIndex = upwardIndex + 1;
        if(style == 21)
            g.setColor(255, 128, 128);
        else
            g.setColor(170, 204, 238);
        // The title is painted after the rows so that it covers any row drawn partly into the
        // title band.
        g.fillRect(x + 2, y + 2, width - 3, itemHeight - 2);
        g.setColor(0, 0, 0);
        g.drawString(title, x + width / 2, y + itemHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.HCENTER|Graphics.TOP);
        if(style != 23)
        {
            if(topIndex > 0)
                ChatCanvas.drawUpArrow(g, (x +  width) - 8, y + itemHeight + 3);
            if(bottomIndex < items.size() - 1)
                ChatCanvas.drawDownArrow(g, (x + width) - 11, (y + height) - 7);
        }
        g.setColor(0, 0, 0);
        g.drawRect(x, y,  width - 1, height - 1);
        g.drawRect(x, y,  width, itemHeight);
    }
    
    private void paintDots(Graphics g, int x, int y)
    {
        // One 16 px dot per slot, centred. With width 210 there are (200/16)=12 dots starting 9 px
        // in. Going forward, the first dotPage dots use image 7 and the rest image 8. After 12
        // paints the direction flips, so the fill then recedes from the left.
        int dotCount = ( width - 10) / 16;
        int dotX = x + ((width - dotCount * 16) / 2);
        int dotY = (y +  height) - 20;
        for(int i = 0; i < dotCount; i++)
        {
            if(dotForward && i < dotPage || !dotForward && i >= dotPage)
                g.drawImage(screen.getImage(7), dotX + 16 * i, dotY, Graphics.LEFT|Graphics.TOP);
            else
                g.drawImage(screen.getImage(8), dotX + 16 * i, dotY, Graphics.LEFT|Graphics.TOP);
        }
        
        dotPage++;
        if(dotPage > dotCount)
        {
            dotForward = !dotForward;
            dotPage = 1;
        }
    }
    
    public final synchronized void start()
    {
        // A new thread replaces the field. Any earlier thread sees the mismatch after its current
        // sleep and ends.
        refreshThread = new Thread(this);
        refreshThread.start();
    }
    
    public final synchronized void stop()
    {
        // Stops the refresh loop at its next check, up to one second later. The thread is not
        // interrupted.
        refreshThread = null;
    }
    
    public final void run()
    {
        Thread currentThread = Thread.currentThread();
        try
        {
            while(currentThread == refreshThread)
            {
                // Exceptions, including an interrupt during sleep, end the loop without a message.
                screen.repaint();
                Thread.sleep(1000L);
            }
        }
        catch(Exception e) { }
    }
    
    public int menuId;
    public int selectedIndex;
    /**
     * First row drawn. It is set by scrollTo, the key methods and paintItemsUpward.
     */
    private int topIndex;
    /**
     * Last row drawn. It is set by wrapText, the key methods and paintItems.
     */
    private int bottomIndex;
    /**
     * 0 draws down from topIndex, and 1 draws up from bottomIndex.
     */
    private int scrollDirection;
    /**
     * Holds ListItem objects for list styles and plain String lines for styles 20 to 23. It is
     * also used as the lock for most changes.
     */
    private Vector items;
    private ChatCanvas screen;
    private int dotPage;
    private boolean dotForward;
    /**
     * volatile so that the refresh thread sees stop() clear it.
     */
    private volatile Thread refreshThread;
    public int style;
    public String title;
    public int width;
    public int height;
    public static int titleHeight = 0;
    public static int separatorHeight = 3;
    public static int itemHeight = 0;
    public static int indent = 4;
    
}
