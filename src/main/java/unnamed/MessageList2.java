/*
 * Shows a scrolling list of message rows on the canvas, with one selected row and keyboard paging.
 * addEntry appends ChatMessage rows, splitting kind 2 text into one row per wrapped line. The
 * navigation methods keep a window from firstVisible to lastVisible, plus scrollOffset for the
 * pixels of the top row hidden above the panel. computeLastVisible fills the window downward from
 * its top, and computeFirstVisible fills it upward from its bottom. paint draws that window under
 * the same items lock as pageDown and pageUp.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiGraphics;

public final class MessageList2
{

    /**
     * Set once in the static initializer from MainCanvas.measureGraphics and used only to wrap
     * kind 2 text.
     */
    private static Font font;
    private static int wrapWidth;
    private static int labelWidth;
    private static int counterWidth;
    /**
     * Index of the top row in the window, or -1 before anything has been selected or laid out.
     */
    public int firstVisible;
    private static int lineHeight;

    public MessageList2()
    {
        topLevel = false;
        firstVisible = -1;
        lastVisible = -1;
        selected = -1;
        groupStart = -1;
        inGroup = false;
        scrollOffset = 0;
        // This and the width fields are static, so constructing another list changes them for
        // existing lists too.
        lineHeight = MainCanvas.fontHeight + 6;
        items = new Vector();
        // For example, screenWidth 176 gives wrapWidth 176 - 4 - 4 = 168 and labelWidth 168 - 20 =
        // 148, less the counter width.
        wrapWidth = MainCanvas.screenWidth - 4;
        wrapWidth -= 2 + 2;
        labelWidth = wrapWidth - (8 + 12);
        // Reserves the width of the text (25/25) for the right-aligned counter drawn on kind 1
        // rows.
        counterWidth = MainCanvas.font.stringWidth("(25/25)");
        labelWidth -= counterWidth;
    }

    /**
     * Kind 2 text is wrapped at wrapWidth with font, breaking at the listed punctuation, and each
     * line becomes its own row without a counter. Any other kind adds one row with text and
     * counter unchanged. Every row is lineHeight + 4 tall. selected and the window fields are not
     * changed.
     */
    public final void addEntry(int kind, String text, String counter)
    {
        if(kind == 2)
        {
            Vector lines = UiGraphics.wrapText(text, font, wrapWidth, " ,.!?:;", 5);
            for(int index = 0; index < lines.size(); index++)
            {
                ChatMessage msg = new ChatMessage(kind, String.valueOf(lines.elementAt(index)), null);
                msg.height = lineHeight + 4;
                items.addElement(msg);
            }

            return;
        } else
        {
            ChatMessage msg = new ChatMessage(kind, text, counter);
            msg.height = lineHeight + 4;
            items.addElement(msg);
            return;
        }
    }

    /**
     * Walks down from firstVisible. The first row whose bottom reaches viewHeight becomes
     * lastVisible, even though it is cut off. If every remaining row fits, the last item is used.
     * Nothing is laid out while firstVisible is negative, so lastVisible is then left unchanged,
     * as it is when firstVisible is past the end. scrollOffset is ignored.
     */
    public final void computeLastVisible()
    {
        int yPos = 0;
        for(int i = firstVisible; i >= 0 && i < items.size(); i++)
        {
            // For example, with contentHeight 100 and 30 pixel rows from firstVisible 2, rows 2 to
            // 4 fill 90 pixels and row 5 reaches 120, so lastVisible becomes 5.
            if(((ChatMessage)items.elementAt(i)).height + yPos >= MainCanvas.contentHeight)
            {
                lastVisible = i;
                break;
            }
            yPos += ((ChatMessage)items.elementAt(i)).height;
            if(i == items.size() - 1)
            {
                lastVisible = i;
                return;
            }
        }

    }

    /**
     * Adds row heights upward from lastVisible. The row at which the total reaches contentHeight
     * becomes firstVisible, and scrollOffset is the overflow plus 4; if row 0 is reached first,
     * the window starts at 0 with no offset. For example, with contentHeight 100, 30 pixel rows
     * and lastVisible 5, rows 5 to 3 total 90 and row 2 brings it to 120, giving firstVisible 2
     * and scrollOffset 120 - 100 + 4 = 24. Nothing changes while lastVisible is -1.
     */
    private void computeFirstVisible()
    {
        int yPos = 0;
        for(int i = lastVisible; i >= 0; i--)
        {
            if(((ChatMessage)items.elementAt(i)).height + yPos >= MainCanvas.contentHeight)
            {
                scrollOffset = (((ChatMessage)items.elementAt(i)).height + yPos) - MainCanvas.contentHeight + 4;
                firstVisible = i;
                break;
            }
            yPos += ((ChatMessage)items.elementAt(i)).height;
            if(i == 0)
            {
                scrollOffset = 0;
                firstVisible = i;
                return;
            }
        }

    }

    /**
     * Rows strictly inside the window count as fully shown. The top row counts only with
     * scrollOffset 0, and the bottom row only if the window's heights less scrollOffset fit in
     * contentHeight. With the computeFirstVisible example, 4 rows of 30 less 24 gives 96, which
     * fits. Rows outside the window, -1 and any index of an empty list give false.
     */
    private boolean isFullyVisible(int index)
    {
        if(items.size() <= 0)
            return false;
        if(index == -1)
            return false;
        if(index > firstVisible && index < lastVisible)
            return true;
        if(index == firstVisible && scrollOffset == 0)
            return true;
        if(index == lastVisible)
        {
            int totalHeight = -scrollOffset;
            for(int i = firstVisible; i <= lastVisible; i++)
                totalHeight += ((ChatMessage)items.elementAt(i)).height;

            if(totalHeight > MainCanvas.contentHeight)
                return false;
            return true;
        } else
        {
            return false;
        }
    }

    public final ChatMessage getItem(int i)
    {
        // No bounds check: an index outside items makes Vector.elementAt throw
        // ArrayIndexOutOfBoundsException.
        return (ChatMessage)items.elementAt(i);
    }

    /**
     * Selects the first row whose kind is not 2. With no such row, selected keeps its value; the
     * window is not moved in either case.
     */
    public final void selectFirstEntry()
    {
        if(items.size() > 0)
        {
            for(int i = 0; i < items.size(); i++)
            {
                ChatMessage msg = (ChatMessage)items.elementAt(i);
                if(msg.kind == 2)
                    continue;
                selected = i;
                break;
            }

        }
    }

    /**
     * Returns false for an empty list or when the last row is already selected and fully shown,
     * and true otherwise. Unlike selectFirstEntry, stepping forward selects kind 2 rows too.
     */
    public final boolean selectNext()
    {
        if(items.size() > 0)
        {
            if(selected == -1)
            {
                // With no selection, row 0 is selected and the window is laid out from the top.
                scrollOffset = 0;
                firstVisible = 0;
                selected = 0;
                computeLastVisible();
                return true;
            }
            if(isFullyVisible(selected))
            {
                // Any group mode entered by selectPrevious ends once the selection is fully shown
                // again.
                if(inGroup)
                {
                    inGroup = false;
                    groupStart = -1;
                }
                if(selected == items.size() - 1)
                    return false;
                selected++;
                // A newly selected row that is cut off is pinned to the bottom of the panel.
                if(!isFullyVisible(selected))
                {
                    lastVisible = selected;
                    computeFirstVisible();
                }
                return true;
            }
            // A partly hidden selection is scrolled into view instead of moving. It ends as the
            // top row with scrollOffset 0 and lastVisible refilled below it, and selected stays
            // the same.
            lastVisible = selected;
            computeFirstVisible();
            scrollOffset = 0;
            firstVisible = selected;
            computeLastVisible();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns false with an empty list or no selection, when row 0 is selected, or in group mode
     * once groupStart is 0; otherwise true.
     */
    public final boolean selectPrevious()
    {
        if(items.size() > 0 && selected != -1)
            if(isFullyVisible(selected))
            {
                if(selected > 0)
                {
                    if(inGroup)
                    {
                        if(groupStart > 0)
                        {
                            // While in group mode each press moves groupStart and the window top
                            // up one row, and selected stays put.
                            groupStart--;
                            firstVisible = groupStart;
                            scrollOffset = 0;
                            computeLastVisible();
                        } else
                        {
                            return false;
                        }
                    } else
                    if(getItem(selected - 1).kind == 2)
                    {
                        // When the row above is kind 2, the selection does not move onto it. Group
                        // mode starts instead, with groupStart at that row.
                        inGroup = true;
                        groupStart = selected - 1;
                        // If the group row is already inside the window, the top stays where it is
                        // and only the offset is cleared.
                        if(firstVisible > groupStart)
                            firstVisible = groupStart;
                        scrollOffset = 0;
                        computeLastVisible();
                    } else
                    {
                        inGroup = false;
                        groupStart = -1;
                        selected--;
                        // Stepping back onto a row that is cut off makes it the top row.
                        if(!isFullyVisible(selected))
                        {
                            firstVisible = selected;
                            scrollOffset = 0;
                            computeLastVisible();
                        }
                    }
                } else
                {
                    return false;
                }
            } else
            {
                // A partly hidden selection stays selected and is pinned to the panel bottom.
                lastVisible = selected;
                computeFirstVisible();
            }
        else
            return false;
        return true;
    }

    /**
     * The first press selects the window's bottom row and lays the window out upward so that row
     * is fully shown. When the bottom row is already selected, it becomes the top row and the
     * window is refilled downward. The new bottom row is then selected and pinned to the panel
     * bottom. paint takes the same lock, so it never draws between these steps.
     */
    public final void pageDown()
    {
        synchronized(items)
        {
            if(selected != lastVisible)
            {
                selected = lastVisible;
                computeFirstVisible();
            } else
            {
                firstVisible = lastVisible;
                selected = lastVisible;
                computeLastVisible();
                selected = lastVisible;
                computeFirstVisible();
            }
        }
    }

    /**
     * When the window already starts at row 0, row 1 is selected, and a press with row 1 already
     * selected returns without layout. Otherwise the first press selects the window's top row. A
     * later press uses that top row as the bottom of the previous page and selects the new top
     * row, or row 1 if the page reaches row 0. It then refills the window downward.
     */
    public final void pageUp()
    {
        synchronized(items)
        {
            if(firstVisible == 0)
            {
                scrollOffset = 0;
                if(selected != 1)
                    selected = 1;
                else
                    return;
            } else
            if(selected != firstVisible)
            {
                scrollOffset = 0;
                if(firstVisible != 0)
                    selected = firstVisible;
                else
                    selected = 1;
                computeLastVisible();
                return;
            } else
            {
                scrollOffset = 0;
                selected = firstVisible;
                lastVisible = firstVisible;
                computeFirstVisible();
                if(firstVisible != 0)
                    selected = firstVisible;
                else
                    selected = 1;
            }
            computeLastVisible();
        }
    }

    /**
     * Holds the items lock, as pageDown and pageUp do. The background is drawn first,
     * rows over it, and the frame corners last. Rows start scrollOffset pixels above the panel top
     * plus 2. Kinds other than 1 to 3 only advance yPos.
     */
    public final void paint(Graphics g)
    {
        synchronized(items)
        {
            int listTop = MainCanvas.contentTop;
            // The panel covers contentTop to the screen bottom; rows begin 2 pixels below its top.
            UiGraphics.drawPanelBackground(g, 0, listTop, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - listTop);
            listTop += 2;
            int yPos = listTop - scrollOffset;
            // With no rows or no layout yet, only the background and corners are drawn.
            if(items.size() > 0 && firstVisible >= 0)
            {
                for(int i = firstVisible; i <= lastVisible; i++)
                {
                    ChatMessage msg = (ChatMessage)items.elementAt(i);
                    switch(msg.kind)
                    {
                    // A kind 1 row has an icon, a label truncated to labelWidth, a right-aligned
                    // counter and a separator line below.
                    case 1:
                        if(i == selected)
                        {
                            g.setColor(UiGraphics.getResourceValue(106));
                            g.fillRect(0, yPos, MainCanvas.screenWidth, msg.height);
                        }
                        UiGraphics.drawIconSprite(g, 57, 4, yPos + msg.height / 2 - 6, Graphics.TOP | Graphics.LEFT);
                        if(i == selected)
                        {
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            g.setColor(UiGraphics.getResourceValue(104));
                        } else
                        {
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.setColor(UiGraphics.getResourceValue(103));
                        }
                        // Text starts at x 18, right of the icon at x 4, and is centred on the row
                        // middle less half the measured line height and 1.
                        g.drawString(MainCanvas.truncateToWidth(msg.text, labelWidth, g), 18, (yPos + msg.height / 2) - MainCanvas.measureLineHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                        g.setColor(UiGraphics.getResourceValue(105));
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.drawString(msg.counter, (MainCanvas.screenWidth - 2) - 2, (yPos + msg.height / 2) - MainCanvas.measureLineHeight(g) / 2 - 1, Graphics.TOP | Graphics.RIGHT);
                        g.setColor(UiGraphics.getResourceValue(125));
                        g.setStrokeStyle(Graphics.DOTTED);
                        // Rows are lineHeight + 4 tall, so this dotted line lies on the row's
                        // bottom edge; with lineHeight 18, a row at yPos 40 gets its line at 62.
                        g.drawLine(2, yPos + 4 + lineHeight, 2 + MainCanvas.screenWidth, yPos + 4 + lineHeight);
                        g.setStrokeStyle(Graphics.SOLID);
                        break;

                    // A kind 2 row is a filled band with its text at x 4 and never shows the
                    // selection highlight.
                    case 2:
                        g.setColor(UiGraphics.getResourceValue(100));
                        g.fillRect(0, yPos, MainCanvas.screenWidth, msg.height);
                        g.setColor(UiGraphics.getResourceValue(101));
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.drawString(msg.text, 4, (yPos + msg.height / 2) - MainCanvas.measureLineHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                        break;

                    // A kind 3 row draws content only when its text equals string resource 193,
                    // 259, 85, 205, 229 or 304, each with its own icon and placement. Other text
                    // leaves at most the selection fill, and null text draws nothing.
                    case 3:
                        if(msg.text != null)
                        {
                            if(i == selected)
                            {
                                g.setColor(UiGraphics.getResourceValue(106));
                                g.fillRect(0, yPos, MainCanvas.screenWidth, msg.height);
                                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            } else
                            {
                                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            }
                            if(msg.text.equals(UiGraphics.getStringResource(193)))
                            {
                                g.setColor(UiGraphics.getResourceValue(102));
                                // Right-aligned text ends 12 pixels left of the right margin,
                                // leaving room for the icon drawn in that gap.
                                g.drawString(UiGraphics.getStringResource(193), ((MainCanvas.screenWidth - 2) - 2) - 12, (yPos + msg.height / 2) - lineHeight / 2, Graphics.TOP | Graphics.RIGHT);
                                UiGraphics.drawIconSprite(g, 48, ((MainCanvas.screenWidth - 2) - 2) - 12, yPos + msg.height / 2 - 6, Graphics.TOP | Graphics.LEFT);
                                g.setColor(UiGraphics.getResourceValue(125));
                                g.setStrokeStyle(Graphics.DOTTED);
                                g.drawLine(2, yPos + 4 + lineHeight, MainCanvas.screenWidth, yPos + 4 + lineHeight);
                                g.setStrokeStyle(Graphics.SOLID);
                            } else
                            if(msg.text.equals(UiGraphics.getStringResource(259)))
                            {
                                UiGraphics.drawIconSprite(g, 51, 4, yPos + msg.height / 2 - 6, Graphics.TOP | Graphics.LEFT);
                                g.setColor(UiGraphics.getResourceValue(102));
                                g.drawString(UiGraphics.getStringResource(259), 18, (yPos + msg.height / 2) - lineHeight / 2 - 1, Graphics.TOP | Graphics.LEFT);
                                g.setColor(UiGraphics.getResourceValue(125));
                                g.setStrokeStyle(Graphics.DOTTED);
                                g.drawLine(2, yPos + 4 + lineHeight, MainCanvas.screenWidth, yPos + 4 + lineHeight);
                                g.setStrokeStyle(Graphics.SOLID);
                            } else
                            if(msg.text.equals(UiGraphics.getStringResource(85)))
                            {
                                UiGraphics.drawIconSprite(g, 50, 4, yPos + msg.height / 2 - 6, Graphics.TOP | Graphics.LEFT);
                                g.setColor(UiGraphics.getResourceValue(102));
                                g.drawString(UiGraphics.getStringResource(85), 18, (yPos + msg.height / 2) - lineHeight / 2 - 1, Graphics.TOP | Graphics.LEFT);
                            } else
                            if(msg.text.equals(UiGraphics.getStringResource(205)))
                            {
                                UiGraphics.drawIconSprite(g, 48, ((MainCanvas.screenWidth - 2) - 2) - 12, (yPos + msg.height / 2) - 6, Graphics.TOP | Graphics.LEFT);
                                g.setColor(UiGraphics.getResourceValue(102));
                                g.drawString(UiGraphics.getStringResource(205), ((MainCanvas.screenWidth - 2) - 4) - 12, (yPos + msg.height / 2) - lineHeight / 2 - 1, Graphics.TOP | Graphics.RIGHT);
                            } else
                            if(msg.text.equals(UiGraphics.getStringResource(229)))
                            {
                                UiGraphics.drawIconSprite(g, 49, ((MainCanvas.screenWidth - 2) - 2) - 12, (yPos + msg.height / 2) - 6, Graphics.TOP | Graphics.LEFT);
                                g.setColor(UiGraphics.getResourceValue(102));
                                g.drawString(UiGraphics.getStringResource(229), ((MainCanvas.screenWidth - 2) - 4) - 12, (yPos + msg.height / 2) - lineHeight / 2 - 1, Graphics.TOP | Graphics.RIGHT);
                            } else
                            if(msg.text.equals(UiGraphics.getStringResource(304)))
                            {
                                g.setColor(UiGraphics.getResourceValue(102));
                                g.drawString(UiGraphics.getStringResource(304), ((MainCanvas.screenWidth - 2) - 2) - 12, (yPos + msg.height / 2) - lineHeight / 2, Graphics.TOP | Graphics.RIGHT);
                                UiGraphics.drawIconSprite(g, 48, ((MainCanvas.screenWidth - 2) - 2) - 12, yPos + msg.height / 2 - 6, Graphics.TOP | Graphics.LEFT);
                                g.setColor(UiGraphics.getResourceValue(125));
                                g.setStrokeStyle(Graphics.DOTTED);
                                g.drawLine(2, yPos + 4 + lineHeight, MainCanvas.screenWidth, yPos + 4 + lineHeight);
                                g.setStrokeStyle(Graphics.SOLID);
                            }
                        }
                        break;

                    default:
                        break;
                    }
                    yPos += msg.height;
                }

                // The up arrow shows whenever content lies above: the window starts after row 0,
                // or row 0 is partly scrolled off.
                if(firstVisible != 0 || firstVisible == 0 && scrollOffset != 0)
                    UiGraphics.drawUpArrow(g, (MainCanvas.screenWidth - 2) - 12, MainCanvas.contentTop + 2);
                // The down arrow shows while rows follow lastVisible or the last row is cut off at
                // the bottom.
                if(lastVisible < items.size() - 1 || lastVisible == items.size() - 1 && !isFullyVisible(lastVisible))
                    UiGraphics.drawDownArrow(g, (MainCanvas.screenWidth - 2) - 12, (MainCanvas.screenHeight - 2) - 12);
            }
            // Corners are drawn last, over the rows, even for an empty list.
            UiGraphics.drawFrameCorners(g, 0, MainCanvas.contentTop, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.contentTop);
        }
    }

    /**
     * ChatMessage rows in display order; also the lock shared by paint, pageDown and pageUp.
     */
    public Vector items;
    public boolean topLevel;
    /**
     * Index of the selected row, -1 when none.
     */
    public int selected;
    private int lastVisible;
    /**
     * Row that group mode in selectPrevious has scrolled to, -1 outside group mode.
     */
    private int groupStart;
    private boolean inGroup;
    /**
     * Pixels of the firstVisible row hidden above the panel top; 0 means it starts at the top.
     */
    private int scrollOffset;

    /**
     * Runs once before any instance exists; the constructor then recomputes wrapWidth, labelWidth
     * and counterWidth.
     */
    static 
    {
        font = MainCanvas.measureGraphics.getFont();
        wrapWidth = MainCanvas.screenWidth - 4;
        labelWidth = 0;
        counterWidth = 0;
    }
}
