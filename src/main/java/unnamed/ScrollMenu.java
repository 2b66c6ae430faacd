/*
 * Keeps a list of FormField rows and draws them as a pop-up box anchored to the bottom of the
 * screen, with a caption header, letting the caller move a selection through a window of at most
 * visibleRows rows. Adding or replacing items widens contentWidth and, while the rows still fit,
 * grows contentHeight by one row each; nothing shown here shrinks the box. Navigation methods keep
 * topIndex, bottomIndex and selected consistent, scrolling the window so the selection usually
 * stays one row away from its edge. Item changes, navigation and the row drawing in paint lock the
 * items vector, so a paint sees a consistent list and window.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A vertical pop-up menu.
public final class ScrollMenu {
    /**
     * Holds FormField entries in display order; selected, topIndex and bottomIndex are indexes
     * into it, and the vector is the lock for list and window changes.
     */
    public java.util.Vector items;

    /**
     * Index of the highlighted row; it is 0 on an empty menu, where paint draws no rows.
     */
    public int selected = 0;

    // topIndex is the first menu item shown on screen and
    // bottomIndex is the last one.
    private int topIndex = 0;
    private int bottomIndex = 0;

    public int menuId;

    public String label;

    private String caption;

    /**
     * Header and row heights are one text line plus 6 px, computed once when the class is
     * initialized, so later changes to lineHeight do not reach them.
     */
    private static int headerHeight = com.quavovia.Roshan.MainCanvas.lineHeight + 6;

    private static int rowHeight = com.quavovia.Roshan.MainCanvas.lineHeight + 6;

    private static int padding = 4;

    /**
     * Inner width of the box, grown by measureWidth and setCaption and capped at maxWidth; it
     * never shrinks.
     */
    private int contentWidth;

    /**
     * Height of the row area without the header: one rowHeight per item until the list outgrows
     * visibleRows, then maxHeight.
     */
    private int contentHeight;

    /**
     * Height passed to drawScrollIndicator for both scroll markers, also used to place the lower
     * marker just above the bottom border.
     */
    private int arrowSize = 8;

    /**
     * The integer division runs first, so an screenWidth of 250 gives 62 * 3 = 186.
     */
    private static int maxWidth = com.quavovia.Roshan.MainCanvas.screenWidth/ 4 * 3;

    /**
     * Fourteen sixteenths of contentHeight: 320 gives 20 * 14 = 280.
     */
    private static int maxHeight = ((com.quavovia.Roshan.MainCanvas.contentHeight / 16) * 14);

    /**
     * Number of whole rows that fit in maxHeight; with maxHeight 280 and rowHeight 22 it is 12.
     * Static fields initialize in textual order, so maxHeight and rowHeight are already set here.
     */
    private static int visibleRows = (maxHeight / rowHeight);

    public ScrollMenu(int id, String caption)
    {
        menuId = id;
        setCaption(caption);
        // Rounds the shared maxHeight down to whole rows: 12 rows of 22 px turn 280 into 264. The
        // field is static, so this affects every menu.
        maxHeight = visibleRows * rowHeight;
        items = new Vector();
    }

    /**
     * Stores label and caption without measuring the caption, so contentWidth starts at zero and
     * grows only as items are added.
     */
    public ScrollMenu(String label, String caption, String text)
    {
        this.label = label;
        this.caption = caption;
        items = new Vector();
    }

    /**
     * Returns the selection and window to the first item; updateWindow then sets bottomIndex from
     * the item count, which gives -1 for an empty menu.
     */
    public final void reset()
    {
        synchronized(items) {
        topIndex = 0;
        synchronized(items) {
            if(0 > bottomIndex) {
                bottomIndex = 0;
            } else
                if(0 < topIndex) {
                    topIndex = 0;
                    bottomIndex--;
                }

            selected = 0;
        }
        updateWindow();
        }
    }

    /**
     * Appends a full row, then widens the box for its label and trailing part and grows its height
     * by one row while the list still fits.
     */
    public final void addItem(int iconId, String label, byte type, String subText, int itemId, boolean hasArrow, String trailingText)
    {
        synchronized(items) {
            items.addElement(new FormField(iconId, label, type, subText, itemId, null, trailingText, hasArrow));
            updateLayout(iconId, label, subText, hasArrow, trailingText);
        }
    }

    public final void addItemWithDivider(int iconId, String label, byte type, String subText, int itemId, boolean hasArrow, String trailingText, boolean divider)
    {
        synchronized(items) {
            items.addElement(new FormField(-1, label, (byte)1, null, -1, trailingText, hasArrow, true));
            updateLayout(-1, label, null, hasArrow, trailingText);
        }
    }

    /**
     * Appends a row with no icon, subText, arrow or trailing text, so only the label counts toward
     * the width.
     */
    public final void addLink(String label, String target, boolean divider)
    {
        synchronized(items) {
            items.addElement(new FormField(label, target, divider));
            updateLayout(-1, label, null, false, null);
        }
    }

    /**
     * A null label marks the last item as followed by a separator line. On an empty menu, lastElement
     * throws NoSuchElementException. This method does not resize the menu.
     */
    public final void addEntry(String label, String target)
    {
        synchronized(items) {
            if(label != null)
                items.addElement(new FormField(label, target, false));
            else
                ((FormField)items.lastElement()).divider = true;
        }
    }

    public final void insertItem(int iconId, int index, String label, byte type, String subText, String target, boolean hasArrow, String trailingText, boolean divider)
    {
        synchronized(items) {
            // Inserting before index shifts later rows down without moving selected, topIndex or
            // bottomIndex; Vector throws if index is greater than the size.
            items.insertElementAt(new FormField(-1, label, (byte)1, "", -1, target, false), index);
            updateLayout(-1, label, null, false, null);
        }
    }

    /**
     * Derives bottomIndex from topIndex: with 20 items, 14 visible rows and topIndex 3 it becomes
     * 16; when every item fits it is the last index. Callers must set topIndex first.
     */
    private void updateWindow()
    {
        if(items.size() <= visibleRows)
            bottomIndex = items.size() - 1;
        else
            bottomIndex = topIndex + visibleRows - 1;
    }

    private void updateLayout(int iconId, String label, String subText, boolean hasArrow, String trailingText)
    {
        measureWidth(iconId, label, subText, hasArrow, trailingText);
        // size() already includes the new item, so the fifteenth item on a 14-row menu pins the
        // height at maxHeight instead of adding a row.
        if(items.size() > visibleRows)
            contentHeight = maxHeight;
        else
            contentHeight += rowHeight;
    }

    /**
     * Width only ever grows and is capped at maxWidth. With padding 4, an icon plus 50 px of text
     * gives labelWidth = 8 + 12 + 50 = 70, and 30 px of subText makes width = 70 + 30 + 8 = 108.
     */
    private void measureWidth(int iconId, String label, String subText, boolean hasArrow, String trailingText)
    {
        // Once the cap is reached there is nothing to measure, since the width can only grow.
        if(contentWidth >= maxWidth)
            return;
        int labelWidth;
        if(iconId != -1)
            labelWidth = padding * 2 + 12 + com.quavovia.Roshan.MainCanvas.font.stringWidth(label);
        else
            labelWidth = padding + com.quavovia.Roshan.MainCanvas.font.stringWidth(label);
        int width = 0;
        // Only one trailing part is counted, tried in the order subText, trailingText, then the
        // 12 px arrow.
        if(subText != null)
            width = labelWidth + (com.quavovia.Roshan.MainCanvas.font.stringWidth(subText) + padding * 2);
        else
            if(trailingText != null)
                width = labelWidth + (com.quavovia.Roshan.MainCanvas.font.stringWidth(trailingText) + padding * 2);
            else
                if(hasArrow)
                    width = labelWidth + (12 + padding * 2);
                else
                    width = labelWidth + padding;
        if(width > maxWidth) {
            contentWidth = maxWidth;
            return;
        }
        if(width > contentWidth)
            contentWidth = width;
    }

    public final void setCaption(String text)
    {
        // The caption is stored before the cap check, so the text changes even when the width no
        // longer can.
        caption = text;
        int width = padding * 2 + com.quavovia.Roshan.MainCanvas.fontBold.stringWidth(text);

        if(contentWidth == maxWidth)
            return;
        if(width > maxWidth) {
            contentWidth = maxWidth;
            return;
        }
        if(width > contentWidth)
            contentWidth = width;
    }

    /**
     * This getter and the row getters below throw ArrayIndexOutOfBoundsException from
     * Vector.elementAt when index is outside 0..size-1.
     */
    public final String getItemText(int index)
    {
        return ((FormField)items.elementAt(index)).label;
    }

    public final String getCaption()
    {
        return caption;
    }

    /**
     * In paint, type 2 rows get their own colour, which overrides the selection colours of both
     * the label and the subText.
     */
    public final boolean isSpecial(int index)
    {
        if(((FormField)items.elementAt(index)).type == 2)
            return true;
        else
            return false;
    }

    public final int getId(int index)
    {
        return ((FormField)items.elementAt(index)).position;
    }

    private String getSubText(int index)
    {
        return ((FormField)items.elementAt(index)).subText;
    }

    private boolean hasArrow(int index)
    {
        return ((FormField)items.elementAt(index)).hasArrow;
    }

    public final String getTarget(int index)
    {
        return ((FormField)items.elementAt(index)).target;
    }

    private int getIconId(int index)
    {
        return ((FormField)items.elementAt(index)).iconId;
    }

    private String getTrailingText(int index)
    {
        return ((FormField)items.elementAt(index)).trailingText;
    }

    public final int getCount()
    {
        return items.size();
    }

    /**
     * Replaces a row in place; the count is unchanged, so only the width is re-measured, and a
     * narrower replacement leaves the box as wide as before.
     */
    public final void setItem(int index, int iconId, String label, byte type, String subText, int itemId, String trailingText, boolean hasArrow)
    {
        synchronized(items) {
            items.setElementAt(new FormField(iconId, label, type, subText, itemId, null, trailingText, hasArrow), index);
            measureWidth(iconId, label, subText, hasArrow, trailingText);
        }
    }

    /**
     * Moves down one row, keeping the selection one row above the window's bottom while more rows
     * follow, and wraps from the last item to the first. With 20 items, 14 visible and window
     * 0..13, moving from 12 shifts the window to 1..14 and selects 13. Menus with 0 or 1 items are
     * left alone.
     */
    public final void selectNext()
    {
        synchronized(items) {
            if(items.size() > 1)
                if(selected == items.size() - 1) {
                    topIndex = 0;
                    selected = 0;
                    updateWindow();
                } else
                    if(selected < bottomIndex - 1)
                        selected++;
                    else
                        if(selected == bottomIndex - 1)
                            if(bottomIndex == items.size() - 1)
                                selected++;
                            else {
                                topIndex++;
                                selected++;
                                bottomIndex++;
                            }
        }
    }

    /**
     * Mirrors selectNext: keeps the selection one row below the window's top until the window
     * reaches item 0, and wraps from the first item to the last. Wrapping on 20 items with 14
     * visible gives window 6..19 with 19 selected.
     */
    public final void selectPrevious()
    {
        synchronized(items) {
            if(items.size() > 1)
                if(selected == 0) {
                    bottomIndex = items.size() - 1;
                    selected = bottomIndex;
                    if(items.size() <= visibleRows)
                        topIndex = 0;
                    else
                        topIndex = bottomIndex - visibleRows + 1;
                } else
                    if(selected > topIndex + 1)
                        selected--;
                    else
                        if(selected == topIndex + 1)
                            if(topIndex == 0)
                                selected--;
                            else {
                                topIndex--;
                                selected--;
                                bottomIndex--;
                            }
        }
    }

    /**
     * With fewer items than visibleRows it only selects the last item; otherwise it moves either a
     * whole window or a single row, depending on where the selection sits.
     */
    public final void pageDown()
    {
        synchronized(items) {
            if(items.size() < visibleRows) {
                selected = items.size() - 1;
                return;
            }
            // If the selection is on the look-ahead row or at the end, the next window starts
            // right after the old bottom. With 40 items and 14 visible, window 0..13 with 12
            // selected gives 14..27 with 26 selected; repeating gives 28..41, clamped to 26..39
            // with 39 selected.
            if(selected == bottomIndex - 1 || selected == items.size() - 1 || bottomIndex == items.size() - 1) {
                topIndex = bottomIndex + 1;
                updateWindow();
                selected = bottomIndex - 1;
                if(topIndex + visibleRows > items.size()) {
                    bottomIndex = items.size() - 1;
                    topIndex = bottomIndex - visibleRows + 1;
                    selected = items.size() - 1;
                }
            } else {
                // From mid-window the selection jumps to the old bottom and the window moves down
                // one, so it lands on the new look-ahead row: window 0..13 with 5 selected becomes
                // 1..14 with 13 selected.
                selected = bottomIndex;
                topIndex++;
                updateWindow();
            }
        }
    }

    /**
     * Mirrors pageDown, except that the new window ends on the old top row, so that row stays
     * visible, and the selection goes one below the new top.
     */
    public final void pageUp()
    {
        synchronized(items) {
            if(items.size() < visibleRows) {
                selected = 0;
                return;
            }
            // Window 20..33 with 21 selected becomes 7..20 with 8 selected; the next press
            // computes a top of -6, which is clamped to window 0..13 with item 0 selected.
            if(selected == topIndex + 1 || selected == 0 || topIndex == 0) {
                bottomIndex = topIndex;
                topIndex = bottomIndex - visibleRows + 1;
                selected = topIndex + 1;
                if(topIndex < 0) {
                    topIndex = 0;
                    bottomIndex = visibleRows - 1;
                    selected = 0;
                }
            } else {
                // From mid-window the selection jumps to the old top row and the window moves up
                // one.
                selected = topIndex;
                topIndex--;
                updateWindow();
            }
        }
    }

    /**
     * Draws the border and header, then each row from topIndex to bottomIndex, then the scroll
     * markers and the bottom border; x sets the left edge.
     */
    public final void paint(javax.microedition.lcdui.Graphics g, int x, int y)
    {
        synchronized(items) {
        int subTextWidth = 0;
        int left = x;
        // The menu is anchored to the bottom of screenHeight, not to y. With screenHeight 320,
        // contentHeight 280 and headerHeight 20, the top edge is at 18.
        int top = com.quavovia.Roshan.MainCanvas.screenHeight - contentHeight - headerHeight - 2;
        // The clip adds a 1 px margin on every side for the border.
        g.setClip(left - 1, top - 1, contentWidth + 2, contentHeight + headerHeight + 2);
        g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(31));
        g.drawLine(left, top, (left + contentWidth) - 1, top);
        // Filling the border colour one pixel wider on each side, then the background colour over
        // the inner width, leaves a 1 px border down both sides.
        g.fillRect(left - 1, top + 1, contentWidth + 2, ((contentHeight + headerHeight) - 2));
        g.drawLine(left, ((top + contentHeight) + headerHeight) - 1, (left + contentWidth) - 1, ((top + contentHeight) + headerHeight) - 1);
        g.drawLine(left, (top + headerHeight) - 1, (left + contentWidth) - 1, (top + headerHeight) - 1);

        g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(21));
        g.fillRect(left, top + 1, contentWidth, ((contentHeight + headerHeight) - 2));

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(22));
        // The caption is cut to the inner width less padding on both sides and centred vertically
        // in the header.
        g.drawString(com.quavovia.Roshan.MainCanvas.truncateToWidth(caption, contentWidth - padding * 2, g), left + padding, (top + headerHeight / 2) - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        int rowY = top + headerHeight;
            
        int textX = 0;
        int trailingWidth = 0;
            
        for(int row = topIndex; row <= bottomIndex; row++)
        {
            int usedWidth = 0;
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            if(row == selected)
                g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(24));
            else
                g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(23));
           
            // Each row is filled across the full inner width, in the selection colour for the
            // selected row.
            g.fillRect(left, rowY, contentWidth, rowHeight);

            if(getIconId(row) != -1)
            {
                // The -6 offset centres a 12 px tall icon on the row, matching the 12 px
                // measureWidth allows for it.
                com.quavovia.Roshan.UiGraphics.drawIconSprite(g, getIconId(row), left + padding, rowY + rowHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
                // usedWidth adds up the horizontal space taken by the icon, the padding and the
                // trailing content, so the item text is truncated to fit what remains.
                usedWidth = usedWidth + 12 + padding;
            }
            usedWidth = usedWidth + padding;
            textX = left + usedWidth;
            // Only one trailing part is drawn, in the same order measureWidth uses: subText, then
            // trailingText, then the arrow.
            if(getSubText(row) != null)
            {
                subTextWidth = g.getFont().stringWidth(getSubText(row));

                if(row == selected)
                    g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(25));
                else
                    g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(26));

                if(isSpecial(row))
                    g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(30));

                // subText sits flush with the inner right edge and starts at the row top rather
                // than being centred.
                g.drawString(getSubText(row), x + contentWidth - subTextWidth, rowY, Graphics.TOP | Graphics.LEFT);
                usedWidth += subTextWidth;
            } else 
            if(getTrailingText(row) != null)
            {
                trailingWidth = 0;
                // Trailing text keeps a 4 px gap from the right edge.
                trailingWidth = g.getFont().stringWidth(getTrailingText(row)) + 4;
                if(row == selected)
                    g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(29));
                else
                    g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(28));
                    
                g.drawString(getTrailingText(row), x + contentWidth - trailingWidth, rowY, Graphics.TOP | Graphics.LEFT);
                usedWidth += trailingWidth;
            } else
             if(hasArrow(row)) {
                usedWidth += padding * 2 + 12;
                com.quavovia.Roshan.UiGraphics.drawRightArrow(g, false, (x + contentWidth - padding) - 12, rowY + rowHeight / 2 - 6);
                }
            
            // With padding 4, an icon and 30 px of subText give usedWidth 12 + 4 + 4 + 30 = 50, so
            // in a 108 px box the label gets 58 px, starting 20 px in.
            String text = com.quavovia.Roshan.MainCanvas.truncateToWidth(getItemText(row), contentWidth - usedWidth, g);
            if(isSpecial(row))
                g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(30));
            else
                if(row == selected)
                    g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(25));
                else
                    g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(26));
                    
            g.drawString(text, textX, rowY + rowHeight / 2 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);

            // The divider takes the row's last pixel line, inside the row rather than between
            // rows.
            if(((FormField)items.elementAt(row)).divider) {
                g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(32));
                g.drawLine(x, ((rowY + rowHeight) - 1), x + contentWidth - 1, ((rowY + rowHeight) - 1));
            }

            subTextWidth = 0;
            rowY += rowHeight;
            left = x;
        }
        }

        // An up marker goes just under the header when rows are hidden above; a down marker goes
        // just above the bottom border when rows are hidden below.
        if(topIndex != 0)
            com.quavovia.Roshan.UiGraphics.drawScrollIndicator(g, x, com.quavovia.Roshan.MainCanvas.screenHeight - contentHeight - 2, contentWidth, arrowSize, 0);
        if(bottomIndex != items.size() - 1)
            com.quavovia.Roshan.UiGraphics.drawScrollIndicator(g, x, com.quavovia.Roshan.MainCanvas.screenHeight - arrowSize - 2, contentWidth, arrowSize, 1);
        // Restores a full-screen clip before drawing the bottom border at screenHeight - 3.
        g.setClip(0, 0, com.quavovia.Roshan.MainCanvas.screenWidth, com.quavovia.Roshan.MainCanvas.screenHeight);
        g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(31));
        g.drawLine(x, (com.quavovia.Roshan.MainCanvas.screenHeight - 2) - 1, (x + contentWidth) - 1, (com.quavovia.Roshan.MainCanvas.screenHeight - 2) - 1);
    }

    /**
     * Guards the empty menu, where selected is 0 but there is no row to read.
     */
    public final boolean hasArrowAtSelection()
    {
        if(items.size() == 0)
            return false;
        else
            return hasArrow(selected);
    }

}
