/*
 * Turns HTML-like messages into positioned text parts and link ranges, keeps the records in a
 * vector ordered newest first, and paints the part of that vector that is on screen. addMessage
 * splits the text into tokens, wraps the words and inserts the record, then fixes the visible
 * window through updateBottomIndex. selectNext and selectPrevious move the selection link by link
 * and record by record, scrolling with updateTopIndex and updateBottomIndex. Once a minute, paint
 * or addMessage refreshes the age labels through recalculateHeights. Static sizes are copied from
 * MainCanvas when the class is initialized and when it is constructed. paint and getSelectedUrl
 * lock the records vector, but addMessage and the selection methods do not.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiGraphics;

/**
 * Scrollable list of timed messages, newest first. Rows topIndex to bottomIndex are on screen, and
 * scrollOffset pixels of the top row are hidden above. selectedIndex and linkIndex pick one link.
 * A record's height is in pixels.
 */
public final class Player2 {
   /**
    * Holds MessageRecord objects ordered by timestamp, newest first. A new record goes before the
    * first older one, so records with equal timestamps keep their arrival order.
    */
   private Vector records;
   /**
    * Holds -1 while nothing is selected. Otherwise it is an index into records.
    */
   public int selectedIndex;
   /**
    * Indexes into the selected record's links vector. It is reset to 0 when the selection moves
    * forward and set to the last link when it moves back.
    */
   private int linkIndex;
   /**
    * Stays -1 until the first record is added. paint checks this before it refreshes labels.
    */
   private int topIndex;
   private int bottomIndex;
   private int scrollOffset;
   private static int contentWidth;
   /**
    * Holds the screen height below contentTop, less a 4-pixel border. The updateTopIndex and
    * updateBottomIndex walks fill up to this height.
    */
   private static int viewportHeight;
   private static int lineHeight;
   /**
    * Holds the width available to a line of text after the thumbnail and padding.
    */
   private static int wrapWidth;
   /**
    * Holds the x position where every text line starts, 4 pixels past the thumbnail that paint
    * draws at x 6.
    */
   private static int leftMargin;
   private static String yesterdayLabel;
   /**
    * Supplies the font used for every width measurement in layout and for the link highlight box.
    */
   private static Font font;
   /**
    * Records when ages were last recomputed. isRefreshDue compares against it, and
    * recalculateHeights resets it.
    */
   private long lastRefresh;
   private MainCanvas canvas;

   /**
    * Starts with no records, no visible rows and no selection. Each construction also recomputes
    * the shared static metrics from MainCanvas.fontHeight and MainCanvas.thumbSize.
    */
   public Player2(MainCanvas canvas) {
      this.records = new Vector();
      this.topIndex = -1;
      this.bottomIndex = -1;
      this.lastRefresh = System.currentTimeMillis();
      this.canvas = canvas;
      this.selectedIndex = -1;
      this.linkIndex = 0;
      this.scrollOffset = 0;
      // Adds 6 pixels of leading, so a fontHeight of 12 gives 18-pixel lines.
      lineHeight = MainCanvas.fontHeight + 6;
      // Takes 12 pixels of padding and the thumbnail off contentWidth: with contentWidth 236 and
      // thumbSize 32 this gives 192.
      wrapWidth = contentWidth - 12 - MainCanvas.thumbSize;
      leftMargin = 10 + MainCanvas.thumbSize;
      this.records = new Vector();
   }

   /**
    * Turns an age in seconds into an absolute epoch-millisecond time, so 90 gives the current time
    * minus 90000.
    */
   public static long timestampSecondsAgo(int seconds) {
      return System.currentTimeMillis() - seconds * 1000;
   }

   // Builds the relative age label (minutes, hours, yesterday or days) for a timestamp.
   private static String formatAge(long timestamp) {
      int unit = 0;
      int amount = 0;
      // Casts the millisecond difference to int before dividing, giving whole elapsed seconds.
      int seconds = (int)(System.currentTimeMillis() - timestamp) / 1000;
      // Sends anything under a minute to unit 0, including a timestamp in the future, which has
      // negative seconds.
      if (seconds > 0 && seconds >= 60) {
         if (seconds < 3600) {
            unit = 1;
            amount = seconds / 60;
         } else if (seconds < 86400) {
            unit = 2;
            amount = seconds / 3600;
         } else if (seconds < 172800) {
            unit = 3;
            amount = seconds / 86400;
         } else {
            unit = 4;
            amount = seconds / 86400;
         }
      } else {
         unit = 0;
         amount = 1;
      }

      // Formats string resource 186 for both unit 0 and unit 1; unit 0 fills its placeholder with
      // the literal text "< 1".
      if (unit == 0) {
         return UiGraphics.formatPlaceholder(UiGraphics.getStringResource(186), "< 1");
      } else if (unit == 1) {
         return UiGraphics.formatPlaceholder(UiGraphics.getStringResource(186), "" + amount);
      } else if (unit == 2) {
         return UiGraphics.formatPlaceholder(UiGraphics.getStringResource(142), "" + amount);
      } else if (unit == 3) {
         return yesterdayLabel;
      } else {
         return unit == 4 ? UiGraphics.formatPlaceholder(UiGraphics.getStringResource(89), "" + amount) : "-";
      }
   }

   /**
    * Returns true once more than 60 seconds have passed since the last recalculateHeights call.
    */
   private boolean isRefreshDue() {
      long elapsed = System.currentTimeMillis() - this.lastRefresh;
      if (elapsed > 60000L) {
         return true;
      } else {
         return false;
      }
   }

   // Wraps the message text into positioned parts, collects its links and inserts it ordered by time.
   public final void addMessage(int secondsAgo, byte type, String picture, String html) {
      // Parts are NamedEntry items: type 3 is the age label, 1 is plain text and 2 is link text.
      // x and y are relative to the record top, and y starts at 4.
      MessageRecord record = new MessageRecord(picture, secondsAgo, type);
      // Stores an absolute time, so later age labels and the newest-first ordering both measure
      // from it.
      record.timestamp = timestampSecondsAgo(secondsAgo);
      Vector links = new Vector();
      LinkRegion link = null;
      // Sets where x returns each time the text wraps to a new line.
      int margin = leftMargin;
      int y = 4;
      int recordHeight = 0;
      boolean inLink = false;
      // Holds the most recent href value, which is cleared when the link closes.
      String href = null;
      // Collects text for the current line that has not yet been emitted as a part.
      String line = "";
      // Splits the html into tokens. Any token that neither starts with "<a" nor equals "</a>" is
      // laid out as text.
      Vector tokens = HtmlTokenizer.tokenize(html);
      Vector parts = new Vector();
      String ageLabel = "" + formatAge(record.timestamp) + ":";
      record.ageLabel = ageLabel;
      NamedEntry agePart = new NamedEntry(3, ageLabel);
      agePart.y = 4;
      agePart.x = margin;
      parts.addElement(agePart);
      // Puts the message text right after the age label on the first line. lineWidth counts the
      // pixels already used on that line.
      int lineWidth = font.stringWidth(ageLabel);
      int x = margin + lineWidth;

      nextToken:
      for (int tokenIndex = 0; tokenIndex < tokens.size(); tokenIndex++) {
         String token = tokens.elementAt(tokenIndex).toString();
         String segment;
         int index;
         NamedEntry entry;
         if (token.startsWith("<a")) {
            inLink = true;
            entry = new NamedEntry(2, null);
            Vector attributes = HtmlView.splitAttributes(token);

            for (index = 0; index < attributes.size(); index++) {
               segment = (String)attributes.elementAt(index);
               // Cuts off "href=" plus one quote character and the last character, so href="page"
               // yields page. If several href attributes appear, the last one wins.
               if (segment.toLowerCase().startsWith("href=")) {
                  href = segment.substring(6, segment.length() - 1);
               }
            }

            // Starts the link at the index the next part will take. Its end is set when "</a>"
            // arrives.
            link = new LinkRegion(parts.size(), parts.size());
            link.url = href;
         } else {
            if (token.equals("</a>")) {
               // Sets end to the last part added, because each text token emits its pending text
               // as a part before the next token. paint highlights parts start to end inclusive.
               link.end = parts.size() - 1;
               links.addElement(link);
               link = null;
               inLink = false;
               href = null;
               continue;
            }

            // Trims the token, so a space is never found at index 0. That keeps the inner search
            // loop moving forward.
            segment = token.trim();
            Vector words = new Vector();
            int position = 0;

            while (true) {
               // Adds the text before each space as a word. When no space is left, the remainder
               // becomes the last word and the whole word list is laid out. Two spaces in a row
               // produce an empty word.
               while ((index = segment.indexOf(" ", position)) <= 0) {
                  if (index == -1) {
                     words.addElement(segment.substring(position, segment.length()));

                     for (position = 0; position < words.size(); position++) {
                        int wordWidth = font.stringWidth(words.elementAt(position).toString());
                        // Wraps when the word plus a space no longer fits after lineWidth. On an
                        // empty line it wraps only when the word alone is wider than wrapWidth.
                        if ((lineWidth <= 0 || wordWidth + font.stringWidth(" ") > wrapWidth - lineWidth) && (lineWidth != 0 || font.stringWidth(words.elementAt(position).toString()) > wrapWidth)) {
                           if (font.stringWidth(words.elementAt(position).toString()) > wrapWidth) {
                              // A word wider than a line is split over several lines.
                              segment = words.elementAt(position).toString();

                              do {
                                 int fit = 0;
                                 wordWidth = font.stringWidth(line);

                                 // Grows fit one character at a time while the prefix still fits.
                                 // When text is already on the line, the prefix and a leading
                                 // space are measured beside the pending line; otherwise they are
                                 // measured against the full wrapWidth.
                                 while (segment.length() >= fit + 1 && (lineWidth > 0 && wordWidth + font.stringWidth(" " + segment.substring(0, fit + 1)) <= wrapWidth - lineWidth || lineWidth == 0 && font.stringWidth(segment.substring(0, fit + 1)) <= wrapWidth)) {
                                    ++fit;
                                 }

                                 NamedEntry piece;
                                 if (lineWidth > 0) {
                                    x += font.stringWidth(" ");
                                    // Joins the pending line, a space and the prefix into a single
                                    // part.
                                    piece = new NamedEntry(inLink ? 2 : 1, line + " " + segment.substring(0, fit));
                                 } else {
                                    piece = new NamedEntry(inLink ? 2 : 1, segment.substring(0, fit));
                                 }

                                 piece.x = x;
                                 piece.y = y;
                                 parts.addElement(piece);
                                 // Starts a fresh line at the margin, one lineHeight lower, after
                                 // each piece.
                                 line = "";
                                 segment = segment.substring(fit, segment.length());
                                 x = margin;
                                 lineWidth = 0;
                                 y += lineHeight;
                              } while (font.stringWidth(segment) > wrapWidth);

                              // Keeps the tail that now fits as pending text, to be joined by the
                              // next word or emitted at the end of the token.
                              line = segment;
                           } else {
                              NamedEntry piece;
                              // Skips the flush for the first word of a token, because the
                              // previous token ended by emitting its text and clearing line.
                              if (position != 0) {
                                 piece = new NamedEntry(inLink ? 2 : 1, line);
                                 piece.x = x;
                                 piece.y = y;
                                 parts.addElement(piece);
                              }

                              // Starts a new line at the margin with the word that did not fit.
                              line = words.elementAt(position).toString();
                              y += lineHeight;
                              x = margin;
                              lineWidth = font.stringWidth(line);
                           }
                        } else if (lineWidth > 0) {
                           // Only the first word of the pending text moves x, one space past
                           // what is already on the line; later words join it in one string.
                           if (x == lineWidth + margin) {
                              line = line + words.elementAt(position).toString();
                              x += font.stringWidth(" ");
                           } else {
                              line = line + " " + words.elementAt(position).toString();
                           }

                           // Grows the line by a space plus the word, for example 100 + 4 + 30 =
                           // 134.
                           lineWidth = lineWidth + font.stringWidth(" ") + wordWidth;
                        } else {
                           // Starts an empty line with the word and no leading space.
                           line = words.elementAt(position).toString();
                           lineWidth += wordWidth;
                        }

                        // Turns the pending text into one part at the last word of a token. x then
                        // moves to where the next token continues on the same line, so margin 42
                        // and lineWidth 100 give x 142.
                        if (line != null && line.length() > 0 && position == words.size() - 1) {
                           entry = new NamedEntry(inLink ? 2 : 1, line);
                           entry.x = x;
                           entry.y = y;
                           parts.addElement(entry);
                           line = "";
                           x = margin + lineWidth;
                        }
                     }
                  }
                  continue nextToken;
               }

               words.addElement(segment.substring(position, index));
               position = index + 1;
            }
         }
      }

      record.parts = parts;
      record.links = links;
      // Makes the height cover the text lines plus padding, but never less than thumbSize + 8.
      // With y 4, lineHeight 18 and thumbSize 32, the sum 4 + 18 + 8 = 30 does not exceed 40, so
      // the height is 40; with y 40 it is 40 + 18 + 4 = 62.
      if (y + lineHeight + 8 > 8 + MainCanvas.thumbSize) {
         record.height = y + lineHeight + 4;
      } else {
         record.height = 8 + MainCanvas.thumbSize;
      }

      // Inserts the record before the first older record, which keeps the list newest first. If no
      // record is older, it is appended.
      if (this.records.size() != 0) {
         for (int slot = 0; slot < this.records.size(); slot++) {
            if (record.timestamp > ((MessageRecord)this.records.elementAt(slot)).timestamp) {
               // Handles a record that is not newer than the top visible row. It lands below that
               // row, so topIndex stays, and selectedIndex shifts only when the insert is at or
               // above it.
               if (record.timestamp <= ((MessageRecord)this.records.elementAt(this.topIndex)).timestamp) {
                  this.records.insertElementAt(record, slot);
                  if (slot <= this.selectedIndex) {
                     ++this.selectedIndex;
                  }
               } else {
                  // Handles a record that lands at or above the top row. A scrollOffset of at
                  // least the new height drops by it, so offset 50 with height 40 gives 10.
                  // Otherwise overlap and height cancel and the offset is left as it was.
                  this.records.insertElementAt(record, slot);
                  ++this.selectedIndex;
                  recordHeight = record.height;
                  if (this.scrollOffset >= recordHeight) {
                     this.scrollOffset -= recordHeight;
                  } else {
                     int overlap = recordHeight - this.scrollOffset;
                     this.scrollOffset = record.height - overlap;
                  }
               }
               break;
            }

            if (slot == this.records.size() - 1) {
               this.records.addElement(record);
               break;
            }
         }
      } else {
         // Makes the first record the whole view, unscrolled.
         this.records.addElement(record);
         this.scrollOffset = 0;
         this.topIndex = 0;
         this.bottomIndex = 0;
      }

      // Recomputes the bottom row from topIndex now that heights above it may have shifted.
      this.updateBottomIndex();
      if (this.isRefreshDue()) {
         this.recalculateHeights();
      }

      // Uses 10 as the cap when MainCanvas.maxMessages is not positive. At most one record is
      // removed per call.
      int maxCount = MainCanvas.maxMessages > 0 ? MainCanvas.maxMessages : 10;
      if (this.records.size() > maxCount) {
         // Moves a selection on the oldest record up one record and back to its first link.
         if (this.selectedIndex == this.records.size() - 1) {
            --this.selectedIndex;
            this.linkIndex = 0;
         }

         // Handles the case where the oldest record is the bottom visible row. Nothing is removed;
         // the view is re-anchored so that bottomIndex is selectedIndex.
         if (this.bottomIndex == this.records.size() - 1) {
            this.bottomIndex = this.selectedIndex;
            this.updateTopIndex();
         } else {
            this.records.removeElementAt(this.records.size() - 1);
         }
      }

   }

   /**
    * Walks down from topIndex, summing heights with scrollOffset taken off once, and stops at the
    * first row that reaches viewportHeight. With viewport 200, offset 10 and rows of 80, the sums
    * are 70, 150 and 230, so bottomIndex lands two rows below the top. If the rows end first, the
    * last row is the bottom.
    */
   private void updateBottomIndex() {
      int height = 0;

      for (int row = this.topIndex; row < this.records.size(); row++) {
         MessageRecord record = (MessageRecord)this.records.elementAt(row);
         if (record.height - this.scrollOffset + height >= viewportHeight) {
            this.bottomIndex = row;
            return;
         }

         height += ((MessageRecord)this.records.elementAt(row)).height;
         if (row == this.records.size() - 1) {
            this.bottomIndex = row;
         }
      }

   }

   /**
    * Walks up from bottomIndex, summing heights until they reach viewportHeight. The crossing row
    * becomes topIndex and the excess becomes scrollOffset, so the bottom row ends at the
    * viewport's lower edge. Rows of 80 in a 200-pixel viewport give 80, 160 and 240, which is an
    * offset of 40. If row 0 is reached first, the view starts there unscrolled.
    */
   private void updateTopIndex() {
      int height = 0;

      for (int row = this.bottomIndex; row >= 0; row--) {
         MessageRecord record = (MessageRecord)this.records.elementAt(row);
         if (record.height + height >= viewportHeight) {
            this.scrollOffset = record.height + height - viewportHeight;
            this.topIndex = row;
            return;
         }

         height += ((MessageRecord)this.records.elementAt(row)).height;
         if (row == 0) {
            this.scrollOffset = 0;
            this.topIndex = row;
            return;
         }
      }

   }

   /**
    * Recomputes each record's age label and moves its parts only when the label text changed. It
    * then recomputes bottomIndex and restarts the one-minute timer.
    */
   private void recalculateHeights() {
      for (int row = 0; row < this.records.size(); row++) {
         MessageRecord record = (MessageRecord)this.records.elementAt(row);
         Vector parts = record.parts;
         String age = formatAge(record.timestamp) + ":";
         if (!age.equals(record.ageLabel)) {
            int ageWidth = font.stringWidth(age);
            int totalWidth = ageWidth + font.stringWidth(" ");
            record.ageLabel = age;
            ((NamedEntry)parts.elementAt(0)).text = record.ageLabel;

            int cursor;
            for (cursor = 1; cursor < parts.size(); cursor++) {
               NamedEntry item = (NamedEntry)parts.elementAt(cursor);
               if (item.y != 0) {
                  break;
               }

               totalWidth += font.stringWidth(item.text);
            }

            cursor = leftMargin;
            int y = 0;
            if (totalWidth > wrapWidth) {
               int rowWidth = 0;

               for (int partIndex = 1; partIndex < parts.size(); partIndex++) {
                  NamedEntry part = (NamedEntry)parts.elementAt(partIndex);
                  if (font.stringWidth(part.text) + rowWidth > wrapWidth) {
                     rowWidth = font.stringWidth(part.text);
                     part.x += wrapWidth;
                     y += lineHeight;
                     part.y = y;
                  } else {
                     rowWidth += font.stringWidth(part.text);
                  }
               }

               record.height = y;
            } else {
               for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
                  NamedEntry part = (NamedEntry)parts.elementAt(partIndex);
                  if (part.y != 4) {
                     break;
                  }

                  part.x = cursor;
                  cursor += font.stringWidth(part.text) + font.stringWidth(" ");
               }
            }
         }
      }

      this.updateBottomIndex();
      this.lastRefresh = System.currentTimeMillis();
   }

   /**
    * Reports whether a record is fully on screen. Rows strictly between top and bottom always are,
    * the top row only when unscrolled, and the bottom row only when the summed heights minus
    * scrollOffset fit in contentHeight - 4. It returns false for -1 or when there are no records.
    */
   private boolean isIndexVisible(int index) {
      if (this.records.size() > 0) {
         if (index == -1) {
            return false;
         }

         if (index > this.topIndex && index < this.bottomIndex) {
            return true;
         }

         if (index == this.topIndex && this.scrollOffset == 0) {
            return true;
         }

         if (index == this.bottomIndex) {
            int height = -this.scrollOffset;

            for (int row = this.topIndex; row <= this.bottomIndex; row++) {
               height += ((MessageRecord)this.records.elementAt(row)).height;
            }

            if (height > MainCanvas.contentHeight - 4) {
               return false;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Moves the selection forward. The first call selects record 0 and scrolls to the top. After
    * that it steps through the selected record's links, then to the next record, scrolling that
    * record to the bottom if it is not fully visible. It returns false only with no records or at
    * the last link of the last record.
    */
   public final boolean selectNext() {
      if (this.records.size() > 0) {
         if (this.selectedIndex == -1) {
            this.scrollOffset = 0;
            this.topIndex = 0;
            this.selectedIndex = 0;
            this.linkIndex = 0;
            this.updateBottomIndex();
            return true;
         } else if (this.isIndexVisible(this.selectedIndex)) {
            // Treats a record without links like one with a single link (links.size() - 1 is -1),
            // so the next press moves straight to the following record.
            if (this.linkIndex < ((MessageRecord)this.records.elementAt(this.selectedIndex)).links.size() - 1) {
               ++this.linkIndex;
               return true;
            } else if (this.selectedIndex == this.records.size() - 1) {
               return false;
            } else {
               ++this.selectedIndex;
               this.linkIndex = 0;
               if (!this.isIndexVisible(this.selectedIndex)) {
                  this.bottomIndex = this.selectedIndex;
                  this.updateTopIndex();
               }

               return true;
            }
         } else {
            // Pulls an off-screen selection back into view, with it as the bottom row, instead of
            // moving it.
            this.bottomIndex = this.selectedIndex;
            this.updateTopIndex();
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Moves the selection backward through links, then to the previous record with its last link
    * selected; that record becomes the unscrolled top row if it is not fully visible. It returns
    * false with no records, no selection, or at the first link of record 0.
    */
   public final boolean selectPrevious() {
      if (this.records.size() > 0 && this.selectedIndex != -1) {
         if (this.isIndexVisible(this.selectedIndex)) {
            if (this.linkIndex > 0) {
               --this.linkIndex;
               return true;
            } else if (this.selectedIndex == 0) {
               return false;
            } else {
               --this.selectedIndex;
               this.linkIndex = ((MessageRecord)this.records.elementAt(this.selectedIndex)).links.size() - 1;
               if (!this.isIndexVisible(this.selectedIndex)) {
                  this.topIndex = this.selectedIndex;
                  this.scrollOffset = 0;
                  this.updateBottomIndex();
               }

               return true;
            }
         } else {
            // Scrolls so the selected record sits at the bottom, leaving the selection unchanged.
            this.bottomIndex = this.selectedIndex;
            this.updateTopIndex();
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Needs a selected record with at least one link, because selectedIndex and linkIndex go
    * straight into elementAt. It locks records against a concurrent paint.
    */
   public final String getSelectedUrl() {
      String url;
      synchronized(this.records) {
         MessageRecord record = (MessageRecord)this.records.elementAt(this.selectedIndex);
         LinkRegion linkRegion = (LinkRegion)record.links.elementAt(this.linkIndex);
         url = linkRegion.url;
      }

      return url;
   }

   public final void paint(Graphics graphics) {
      synchronized(this.records) {
         drawRecords: {
            // Runs only after at least one record has set topIndex, and at most once a minute.
            if (this.isRefreshDue() && this.topIndex >= 0) {
               String previousLabel = ((MessageRecord)this.records.elementAt(this.topIndex)).ageLabel;
               this.recalculateHeights();
               // Compares the labels by length only, so a count going from 9 to 10 triggers the
               // full reflow and a same-length change does not.
               boolean ageChanged = this.records.size() > 0 && previousLabel.length() != ((MessageRecord)this.records.elementAt(this.topIndex)).ageLabel.length();
               if (ageChanged) {
                  // The age label changed its length, so every record is laid out again.
                  for (int row = 0; row < this.records.size(); row++) {
                     Vector parts = ((MessageRecord)this.records.elementAt(row)).parts;
                     int rowWidth = 0;

                     for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
                        NamedEntry part = (NamedEntry)parts.elementAt(partIndex);
                        // Packs parts left to right from leftMargin plus a space. A part that does
                        // not fit in what is left of wrapWidth starts a new line one lineHeight
                        // below the previous part.
                        if (font.stringWidth(part.text) > wrapWidth - rowWidth) {
                           rowWidth = 0;
                           part.x = leftMargin + font.stringWidth(" ");
                           part.y = ((NamedEntry)parts.elementAt(partIndex - 1)).y + lineHeight;
                        } else {
                           part.x = leftMargin + rowWidth + font.stringWidth(" ");
                           if (partIndex > 0) {
                              part.y = ((NamedEntry)parts.elementAt(partIndex - 1)).y;
                           }
                        }

                        rowWidth += font.stringWidth(part.text + " ");
                     }

                     // Derives the height from the y span between the first and last parts. Parts
                     // from y 4 to y 40 with lineHeight 18 give 36 + 8 + 18 = 62, which is kept
                     // only if it exceeds thumbSize + 8.
                     int textHeight = ((NamedEntry)parts.elementAt(parts.size() - 1)).y - ((NamedEntry)parts.elementAt(0)).y;
                     if (textHeight + 8 + lineHeight > 8 + MainCanvas.thumbSize) {
                        ((MessageRecord)this.records.elementAt(row)).height = textHeight + 8 + lineHeight;
                     } else {
                        ((MessageRecord)this.records.elementAt(row)).height = 8 + MainCanvas.thumbSize;
                     }
                  }
               }
            }

            UiGraphics.drawPanelBackground(graphics, 0, MainCanvas.contentTop, 2, MainCanvas.screenWidth, MainCanvas.contentHeight);
            // Clips drawing inside the 2-pixel border, so the hidden top of a scrolled row is not
            // drawn.
            graphics.setClip(2, MainCanvas.contentTop + 2, MainCanvas.screenWidth - 4, MainCanvas.contentHeight - 4);
            int totalHeight = 0;
            // Starts the top row scrollOffset pixels above the content top.
            int rowY = MainCanvas.contentTop + 2 - this.scrollOffset;
            if (this.records.size() > 0) {
               for (int row = this.topIndex; row <= this.bottomIndex; row++) {
                  MessageRecord record = (MessageRecord)this.records.elementAt(row);
                  Vector parts = record.parts;
                  String picture = record.picture;
                  int imageX = 6;
                  int imageY = rowY + 4;
                  Image image;
                  // Draws the cached photo only for a record with a picture while the message
                  // thread is logged in. If no cached image is found, the picture goes to
                  // canvas.queueRequest and nothing is drawn for it on this frame.
                  if (picture != null && this.canvas.messageThread.loggedIn) {
                     String photoUrl = MainCanvas.buildPhotoUrl(picture);
                     if ((image = MainCanvas.loadCachedImage(photoUrl, true)) != null) {
                        graphics.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                     } else {
                        this.canvas.queueRequest(picture, -1, false);
                     }
                  } else {
                     image = UiGraphics.loadImage(132);
                     // Centres image resource 132 in the thumbnail box, so thumbSize 32 and a
                     // 16-pixel image give x 6 + 16 - 8 = 14.
                     imageX += MainCanvas.thumbSize / 2 - image.getWidth() / 2;
                     imageY += MainCanvas.thumbSize / 2 - image.getHeight() / 2;
                     graphics.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                  }

                  for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
                     NamedEntry part = (NamedEntry)parts.elementAt(partIndex);
                     switch(part.type) {
                     case 1:
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.setColor(UiGraphics.getResourceValue(108));
                        graphics.drawString(part.text, part.x, rowY + part.y, Graphics.TOP | Graphics.LEFT);
                        break;
                     case 2:
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
                        graphics.setColor(UiGraphics.getResourceValue(109));
                        // Fills a highlight behind the parts of the selected record that fall
                        // inside the current link's start-to-end range and redraws them in another
                        // colour.
                        if (row == this.selectedIndex) {
                           LinkRegion linkRegion = (LinkRegion)record.links.elementAt(this.linkIndex);
                           if (partIndex >= linkRegion.start && partIndex <= linkRegion.end) {
                              graphics.setColor(UiGraphics.getResourceValue(111));
                              graphics.fillRect(part.x, rowY + part.y, font.stringWidth(part.text), lineHeight);
                              graphics.setColor(UiGraphics.getResourceValue(110));
                           }
                        }

                        graphics.drawString(part.text, part.x, rowY + part.y, Graphics.TOP | Graphics.LEFT);
                        break;
                     case 3:
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.setColor(UiGraphics.getResourceValue(107));
                        graphics.drawString(part.text, part.x, rowY + part.y, Graphics.TOP | Graphics.LEFT);
                     }
                  }

                  // Adds up the full heights of the drawn rows for the down-arrow test.
                  totalHeight += record.height;
                  rowY += record.height;
                  // Draws a dotted separator one pixel above the row's bottom, then short solid
                  // ticks at both side edges.
                  graphics.setStrokeStyle(Graphics.DOTTED);
                  graphics.setColor(UiGraphics.getResourceValue(125));
                  graphics.drawLine(2, rowY - 1, MainCanvas.screenWidth - 4, rowY - 1);
                  graphics.setStrokeStyle(Graphics.SOLID);
                  graphics.setColor(UiGraphics.getResourceValue(124));
                  graphics.drawLine(2, rowY - 2, 2, rowY);
                  graphics.drawLine(MainCanvas.screenWidth - 2 - 1, rowY - 2, MainCanvas.screenWidth - 2 - 1, rowY);
               }

               // Shows the up arrow whenever anything is hidden above, either rows before topIndex
               // or a scrolled top row.
               if (this.topIndex != 0 || this.topIndex == 0 && this.scrollOffset != 0) {
                  UiGraphics.drawUpArrow(graphics, MainCanvas.screenWidth - 2 - 12, MainCanvas.contentTop + 2);
               }

               // Shows the down arrow when rows lie past bottomIndex or when the last row runs
               // beyond viewportHeight.
               if (this.bottomIndex < this.records.size() - 1 || this.bottomIndex == this.records.size() - 1 && totalHeight - this.scrollOffset > viewportHeight) {
                  UiGraphics.drawDownArrow(graphics, MainCanvas.screenWidth - 2 - 12, MainCanvas.screenHeight - 2 - 12);
               }
               break drawRecords;
            }

            // Reached only when there are no records; it draws string resource 209 at the top.
            graphics.setColor(UiGraphics.getResourceValue(48));
            graphics.drawString(UiGraphics.getStringResource(209), 4, MainCanvas.contentTop + 2 - this.scrollOffset, Graphics.TOP | Graphics.LEFT);
         }

         // Draws the frame corners last, so they sit over the rows.
         UiGraphics.drawFrameCorners(graphics, 0, MainCanvas.contentTop, 2, MainCanvas.screenWidth, MainCanvas.contentHeight);
      }
   }

   static {
      // Copies these sizes once, when the class is initialized, so later changes to MainCanvas
      // screen fields are not seen here.
      contentWidth = MainCanvas.screenWidth - 4;
      viewportHeight = MainCanvas.screenHeight - MainCanvas.contentTop - 4;
      // Discards the results of these lookups; only yesterdayLabel and font are stored.
      UiGraphics.getStringResource(186);
      UiGraphics.getStringResource(142);
      yesterdayLabel = UiGraphics.getStringResource(335);
      UiGraphics.getStringResource(89);
      font = MainCanvas.measureGraphics.getFont();
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
   }
}
