/*
 * Keeps a bounded list of wrapped text lines and paints a scrolling window of them; it also
 * exposes fields of an attached FormState. addMessage trims old lines, builds a message with
 * inline markers, wraps it to maxWidth, appends the pieces and points the window at the newest
 * lines. paint reads two markers in each line: ¤number¤ starts a coloured run and a lone ¤ ends
 * it, while ±name± stands for an icon. firstLine, lastLine and scrollMode define the window, and
 * scrollUp and scrollDown shift it and switch between top-anchored and bottom-anchored drawing.
 * paint, addMessage and the scroll methods all lock this instance, but the static scratch fields
 * are shared by every instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPanel {
        /**
         * Receives requestEmoticon calls from paint when an icon is not yet in the cache.
         */
        private com.quavovia.Roshan.MainCanvas screen;
        public FormState form;
        /**
         * Wrapped lines as strings with colour and icon markers, oldest first; addMessage keeps at
         * most 100.
         */
        private Vector lines;
        /**
         * Inclusive indices of the visible window into lines; the scroll methods move both
         * together.
         */
        private int firstLine;
        private int lastLine;
        /**
         * Static, so taken once from MainCanvas sizes when this class is loaded; the 4 pixels
         * match the 2-pixel inset on each side of paint's clip.
         */
        private static int viewHeight = com.quavovia.Roshan.MainCanvas.contentHeight - 4;
        private static int viewWidth = com.quavovia.Roshan.MainCanvas.screenWidth - 4;
        private int lineHeight;
        /**
         * Values of scrollMode, set in the static block: 0 draws downward from firstLine at the
         * top of the view, and 1 draws upward from lastLine at the bottom.
         */
        private static int MODE_IDLE;
        private static int MODE_SCROLL;
        private int scrollMode;
        /**
         * Field code that getValueByType uses to pick a FormState field.
         */
        private int type;
        public String name;
        private int state;
        /**
         * Set in the static block to viewWidth minus 13. For example, screenWidth 180 gives viewWidth
         * 176 and maxWidth 163.
         */
        private static final int maxWidth;
        private static final int spaceWidth = com.quavovia.Roshan.MainCanvas.font.stringWidth(" ");

        /**
         * Scratch indices shared by every instance. Both paint and addMessage overwrite them, so
         * they carry nothing from one call to the next.
         */
        private static int pos;
        private static int nextPos;

        /**
         * Shared by all instances; after paint's line loop it holds the y of the slot past the
         * last line drawn, which the arrow checks read.
         */
        private static int drawY;
        /**
         * Emoticon tokens split from the latest addMessage call; each call creates a new Vector.
         */
        private static Vector tokens;
        /**
         * Working state of paint (drawIndex, drawX, currentColor, inColorRun) and of addMessage
         * (wrapMode, spaceIndex, segmentWidth, lineWidth), kept in fields but reset at the start
         * of each use.
         */
        private int drawIndex;
        private int wrapMode;
        private int spaceIndex;
        private int segmentWidth;
        private int drawX;
        private int currentColor;
        private boolean inColorRun;
        private int lineWidth;
        public static int savedTab;


        /**
         * The window starts empty in top-down mode; lineHeight is copied from MainCanvas per
         * instance, unlike the static view sizes.
         */
        public TextPanel(FormState form, int type, String name, int state, com.quavovia.Roshan.MainCanvas screen) {
                this.firstLine = 0;
                this.name = null;
                this.lastLine = 0;
                this.state = 0;
                this.form = null;
                this.scrollMode = 0;
                this.drawIndex = 0;
                this.wrapMode = 0;
                this.spaceIndex = -1;
                this.segmentWidth = 0;
                this.drawX = 0;
                this.currentColor = 0;
                this.inColorRun = false;
                this.lineWidth = 0;
                this.form = form;
                this.type = type;
                this.screen = screen;
                this.name = name;
                this.state = state;
                this.lines = new Vector();
                this.lineHeight = com.quavovia.Roshan.MainCanvas.lineHeight;
        }

        /**
         * Draws the frame, then the window of lines with their colour runs and icons, then up and
         * down arrows where lines lie outside the view. The lock on this keeps addMessage and the
         * scroll methods from changing the lines or the window during the draw.
         */
        public final void paint(Graphics g) {
                synchronized (this) {
                        com.quavovia.Roshan.UiGraphics.drawPanelBackground(g, 0, com.quavovia.Roshan.MainCanvas.contentTop, 2, com.quavovia.Roshan.MainCanvas.screenWidth, com.quavovia.Roshan.MainCanvas.screenHeight - com.quavovia.Roshan.MainCanvas.contentTop);
                        g.setClip(2, com.quavovia.Roshan.MainCanvas.contentTop + 2, com.quavovia.Roshan.MainCanvas.screenWidth - 4, com.quavovia.Roshan.MainCanvas.screenHeight - 4);
                        if (this.lines.size() > 0) {

                                g.setFont(com.quavovia.Roshan.MainCanvas.font);
                                // In mode 1 drawing starts at the bottom row and walks up. With
                                // contentTop 20, viewHeight 196 and lineHeight 14, the bottom row
                                // is at y 20 + 2 + 196 - 14 = 204.
                                this.drawIndex = this.scrollMode == 0 ? this.firstLine : this.lastLine;
                                drawY = this.scrollMode == 0
                                                ? com.quavovia.Roshan.MainCanvas.contentTop + 2
                                                : com.quavovia.Roshan.MainCanvas.contentTop + 2 + viewHeight - this.lineHeight;
                                String line = null;
                                drawX = 0;
                                // inColorRun is reset only here and not per line, so every line
                                // addMessage builds has to close each run it opens.
                                this.inColorRun = false;
                                // The colour from resource 112 is also the one every closing
                                // marker restores.
                                g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(112));

                                this.currentColor = g.getColor();
                                while (true) {
                                        if (!(this.scrollMode == 0 ? this.drawIndex <= this.lastLine : this.drawIndex >= this.firstLine)) {
                                                break;
                                        }

                                        line = this.lines.elementAt(this.drawIndex).toString();
                                        pos = 0;
                                        nextPos = 0;

                                        // Every line starts 5 pixels in; addMessage budgets maxWidth
                                        // with this margin taken off.
                                        drawX = 5;

                                        String segment = null;
                                        int colorIndex = line.indexOf("¤", pos);
                                        int iconIndex = line.indexOf("±", pos);

                                        // Each pass draws the plain text up to the nearer marker
                                        // and then handles that marker. For ¤3¤Al: ¤hi, an empty
                                        // segment is drawn, colour 3 is set and start becomes 3;
                                        // Al: is drawn in colour 3; the lone ¤ at 7 resets the
                                        // colour and start becomes 8; hi is drawn as plain text.
                                        int start = 0;
                                        while (start < line.length()) {
                                                // 0: colour marker comes next, 1: icon marker comes next, 2: plain text to the end
                                                int segmentKind;
                                                if (colorIndex < 0) {
                                                        if (iconIndex >= 0) {
                                                                segmentKind = 1;
                                                        } else {
                                                                segmentKind = 2;
                                                        }
                                                } else if (iconIndex < 0) {
                                                        segmentKind = 0;
                                                } else if (colorIndex > iconIndex) {
                                                        segmentKind = 1;
                                                } else if (iconIndex > colorIndex) {
                                                        segmentKind = 0;
                                                } else {
                                                        segmentKind = 2;
                                                }

                                                pos = segmentKind == 0 ? colorIndex : (segmentKind == 1 ? iconIndex : line.length());
                                                segment = line.substring(start, pos);
                                                start = pos;

                                                g.drawString(segment, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                                drawX += com.quavovia.Roshan.MainCanvas.font.stringWidth(segment);
                                                if (segmentKind == 0) {
                                                        // A colour marker seen while a run is open closes
                                                        // it; pos stays on that marker, so start skips just
                                                        // that one character.
                                                        if (this.inColorRun) {
                                                                currentColor = com.quavovia.Roshan.UiGraphics.getResourceValue(112);
                                                                g.setColor(this.currentColor);

                                                                this.inColorRun = false;
                                                        } else {
                                                                // An opening marker's number runs to the next ¤, and
                                                                // pos moves there so start resumes after it. A value
                                                                // that is not a number makes parseInt throw
                                                                // NumberFormatException.
                                                                pos = line.indexOf("¤", colorIndex + 1);
                                                                currentColor = Integer.parseInt(line.substring(colorIndex + 1, pos));
                                                                g.setColor(this.currentColor);

                                                                this.inColorRun = true;
                                                        }
                                                        start = pos + 1;
                                                } else if (segmentKind == 1) {
                                                        nextPos = line.indexOf("±", pos + 1);
                                                        String name = line.substring(pos + 1, nextPos);
                                                        // With graphicSmileys 1 the icon is drawn from the
                                                        // ThumbnailGrid cache. On a cache miss it draws an
                                                        // iconSize square outline and passes the name to
                                                        // screen.requestEmoticon. In any other mode the name is
                                                        // drawn as plain text.
                                                        if (com.quavovia.Roshan.MainCanvas.graphicSmileys == 1) {
                                                                CacheEntry icon = null;
                                                                if ((icon = ThumbnailGrid.getEntry(name)) != null) {
                                                                        g.drawImage(icon.image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                                                } else {
                                                                        g.setColor(com.quavovia.Roshan.UiGraphics.getResourceValue(113));
                                                                        g.setStrokeStyle(Graphics.DOTTED);
                                                                        g.drawRect(drawX, drawY, com.quavovia.Roshan.MainCanvas.iconSize,
                                                                                        com.quavovia.Roshan.MainCanvas.iconSize);
                                                                        g.setColor(this.currentColor);
                                                                        g.setStrokeStyle(Graphics.SOLID);

                                                                        screen.requestEmoticon(name);
                                                                }

                                                                // Each icon advances by iconSize + 1, the same width
                                                                // addMessage reserves for it.
                                                                drawX += com.quavovia.Roshan.MainCanvas.iconSize + 1;
                                                        } else {
                                                                g.drawString(name, drawX, drawY, Graphics.TOP | Graphics.LEFT);

                                                                drawX += com.quavovia.Roshan.MainCanvas.font.stringWidth(name);
                                                        }

                                                        start = nextPos + 1;
                                                }

                                                // Both marker positions are searched again from
                                                // start, because the old ones point at markers
                                                // already consumed.
                                                if (start >= line.length()) {
                                                        break;
                                                }
                                                iconIndex = line.indexOf("±", start);

                                                colorIndex = line.indexOf("¤", start);

                                        }
                                        if (this.scrollMode == 0) {
                                                drawY += this.lineHeight;
                                                ++this.drawIndex;
                                        } else {
                                                drawY -= this.lineHeight;
                                                --this.drawIndex;
                                        }
                                }

                                // Up arrow when lines lie above the window, or in mode 1 when
                                // drawing went past the top. With 15 lines of 14 pixels, a
                                // 196-pixel view and contentTop 20, the top line lands at y 8,
                                // above the clip top of 22, so it is hidden; drawY ends at -6,
                                // below 22, so the arrow shows.
                                if (this.firstLine > 0 || this.firstLine == 0 && this.scrollMode != 0
                                                && drawY < com.quavovia.Roshan.MainCanvas.contentTop + 2) {
                                        com.quavovia.Roshan.UiGraphics.drawUpArrow(g, com.quavovia.Roshan.MainCanvas.screenWidth - 2 - 12,
                                                        com.quavovia.Roshan.MainCanvas.contentTop + 2);
                                }

                                // Down arrow when lines follow the window, or in mode 0 when the
                                // last row runs past the view bottom: 15 rows from y 22 leave
                                // drawY at 22 + 210 = 232, beyond 20 + 196 + 2 = 218.
                                if (this.lastLine < this.lines.size() - 1 || this.lastLine == this.lines.size() - 1
                                                && this.scrollMode != MODE_SCROLL
                                                && drawY > com.quavovia.Roshan.MainCanvas.contentTop + viewHeight + 2) {
                                        com.quavovia.Roshan.UiGraphics.drawDownArrow(g, com.quavovia.Roshan.MainCanvas.screenWidth - 2 - 12,
                                                        com.quavovia.Roshan.MainCanvas.screenHeight - 2 - 12);
                                }
                        }
                        com.quavovia.Roshan.UiGraphics.drawFrameCorners(g, 0, com.quavovia.Roshan.MainCanvas.contentTop, 2,
                                        com.quavovia.Roshan.MainCanvas.screenWidth,
                                        com.quavovia.Roshan.MainCanvas.screenHeight - com.quavovia.Roshan.MainCanvas.contentTop);


                }
        }

        /**
         * Each getter returns a FormState field, or null (-1 for numbers) when no form is
         * attached.
         */
        public final String getText() {
                return this.form != null ? this.form.title : null;
        }

        public final int getPresence() {
                return this.form != null ? this.form.presence : -1;
        }

        public final int getState() {
                return state;
        }

        public final void setState(int state) {
                this.state = state;
        }

        public final int getId() {
                return this.form != null ? this.form.contactId : -1;
        }

        /**
         * getLabel, getSubtitle, getDescription, getDetail and getExtra read username, network1Id,
         * network4Id, network2Id and network3Id, in that order.
         */
        public final String getLabel() {
                return this.form != null ? this.form.username : null;
        }

        public final String getDescription() {
                return this.form != null ? this.form.network4Id : null;
        }

        public final String getSubtitle() {
                return this.form != null ? this.form.network1Id : null;
        }

        public final String getDetail() {
                return this.form != null ? this.form.network2Id : null;
        }

        public final String getExtra() {
                return this.form != null ? this.form.network3Id : null;
        }

        /**
         * True only when the form exists, the field chosen by the code is set, and it equals
         * targetValue exactly. The codes are those of getValueByType: 1 username, 4 network1Id, 5
         * network4Id, 6 network2Id, 8 network3Id; any other code gives false.
         */
        public final boolean matchesField(int fieldType, String targetValue) {
                if (this.form != null && targetValue != null) {
                        switch (fieldType) {
                                case 1:
                                        return this.form.username != null ? targetValue.equals(this.form.username) : false;
                                case 4:
                                        return this.form.network1Id != null ? targetValue.equals(this.form.network1Id) : false;
                                case 5:
                                        return this.form.network4Id != null ? targetValue.equals(this.form.network4Id) : false;
                                case 6:
                                        return this.form.network2Id != null ? targetValue.equals(this.form.network2Id) : false;
                                case 8:
                                        return this.form.network3Id != null ? targetValue.equals(this.form.network3Id) : false;
                                default:
                                        return false;
                        }
                } else {
                        return false;
                }
        }

        public final int getType() {
                return type;
        }

        public final void setType(int type) {
                this.type = type;
        }

        public final void setName(String name) {
                this.name = name;
        }

        /**
         * Goes through the getters, so a missing form gives null; unknown codes give null too.
         */
        public final String getValueByType() {
                switch (this.type) {
                        case 1:
                                return this.getLabel();
                        case 4:
                                return this.getSubtitle();
                        case 5:
                                return this.getDescription();
                        case 6:
                                return this.getDetail();
                        case 8:
                                return this.getExtra();
                        default:
                                return null;
                }
        }

        /**
         * Wraps one message into lines and appends them. It holds both the instance lock and the
         * lock on lines, so paint never sees a half-built message. text must not be null, since it
         * is trimmed. An empty message, or a sender with empty text, adds no line, because
         * wrapping would start at the end of the message.
         */
        public final synchronized void addMessage(int kind, String sender, String text, String emoticons, short style) {
                synchronized (this.lines) {
                        // Above 50 lines, drops the oldest until 50 remain, but at most 20 per
                        // call: 75 lines become 55, and 55 become 50.
                        if (this.lines.size() > 50) {
                                for (int removed = 0; removed < 20; ++removed) {
                                        this.lines.removeElementAt(0);
                                        if (this.lines.size() <= 50) {
                                                break;
                                        }
                                }
                        }
                        int lineStart = 0;
                        // With graphicSmileys 0 the emoticon list is ignored, so no icon markers are
                        // inserted.
                        if (com.quavovia.Roshan.MainCanvas.graphicSmileys == 0) {
                                emoticons = null;
                        }

                        text = text.trim();
                        this.lineWidth = 0;
                        int prefixLength = 0;
                        pos = 0;
                        nextPos = 0;
                        TextPanel.tokens = new Vector();

                        int lineColor = -1;
                        // Markers already in the text become spaces, so the only markers that
                        // reach paint are the ones built here.
                        String message = text.replace('¤', ' ');
                        message = message.replace('±', ' ');
                        // Style 6 colours the whole message with getMessageColor(5) and adds no sender
                        // prefix.
                        if (style == 6) {
                                lineColor = com.quavovia.Roshan.UiGraphics.getMessageColor(5);
                        } else if (sender != null) {
                                // The sender name is cut to half the line width and then followed
                                // by ": ".
                                sender = com.quavovia.Roshan.MainCanvas.truncateToWidth(sender, maxWidth / 2, com.quavovia.Roshan.MainCanvas.measureGraphics);
                                sender = new StringBuffer(String.valueOf(sender)).append(": ").toString();
                                String plainMessage = message;
                                // The prefix is ¤id¤sender: ¤, so the colour run covers only the
                                // sender. prefixLength skips the prefix when wrapping, and
                                // lineWidth starts at the pixel width of the sender text alone.
                                // For sender "Al: " and id 3, the prefix is 8 characters.
                                message = new StringBuffer("¤").append(com.quavovia.Roshan.UiGraphics.getMessageColor(kind)).append("¤").append(sender).append("¤").append(message).toString();
                                prefixLength = message.length() - plainMessage.length();
                                this.lineWidth = com.quavovia.Roshan.MainCanvas.font.stringWidth(sender);
                        }

                        if ((emoticons != null) && (emoticons.length() > 0)) {
                                emoticons = emoticons.trim();

                                // Splits the emoticon list on single spaces into tokens.
                                String token;
                                do {
                                        nextPos = emoticons.indexOf(" ", pos);
                                        if (nextPos > 0) {
                                                token = emoticons.substring(pos, nextPos);
                                                TextPanel.tokens.addElement(token);
                                                pos = nextPos + 1;
                                        } else {
                                                token = emoticons.substring(pos, emoticons.length());
                                                TextPanel.tokens.addElement(token);
                                                break;
                                        }

                                } while (nextPos > 0);

                                // Tokens are passed to ThumbnailGrid.addRecent only for kind 0.
                                if (kind == 0) {
                                        ThumbnailGrid.addRecent(TextPanel.tokens);
                                }

                                // mark every known icon token in the message with icon markers
                                for (int i = 0; i < message.length(); ++i) {

                                        for (int k = 0; k < TextPanel.tokens.size(); ++k) {
                                                token = TextPanel.tokens.elementAt(k).toString();

                                                // Only the first token, in list order, that matches
                                                // at i is wrapped. Matching is by plain substring,
                                                // not by whole word. After the jump, the loop's ++i
                                                // lands on the closing marker, so the wrapped text
                                                // is not scanned again. An empty token, from
                                                // repeated spaces in the list, matches nothing.
                                                if (token.length() > 0 && message.startsWith(token, i)) {
                                                        message = new StringBuffer(String.valueOf(message.substring(0, i))).append("±").append(token).append("±").append(message.substring(i + token.length(), message.length())).toString();

                                                        i += token.length();

                                                        break;
                                                }
                                        }
                                }
                        }

                        pos = 0;
                        nextPos = 0;
                        // Wrapping starts after the sender prefix, which therefore stays whole on
                        // the first line; its width is already counted in lineWidth.
                        int index = prefixLength;
                        spaceIndex = message.indexOf(" ", index);
                        int iconIndex = message.indexOf("±", index);

                        // wrapMode picks the next boundary: 0 for a space, 1 for an icon marker, 2
                        // when neither is left, so the rest of the message is one segment.
                        this.wrapMode = 0;
                        this.segmentWidth = 0;
                        String segment;
                        String line;
                        while (true) {
                                if (index >= message.length()) {
                                        break;
                                }

                                if (this.spaceIndex < 0) {
                                        if (iconIndex >= 0) {
                                                this.wrapMode = 1;
                                        } else {
                                                this.wrapMode = 2;
                                        }
                                } else if (iconIndex < 0) {
                                        this.wrapMode = 0;
                                } else if (this.spaceIndex > iconIndex) {
                                        this.wrapMode = 1;
                                } else if (iconIndex > this.spaceIndex) {
                                        this.wrapMode = 0;
                                } else {
                                        this.wrapMode = 2;
                                }

                                pos = this.wrapMode == 0 ? this.spaceIndex : (this.wrapMode == 1 ? iconIndex : message.length());

                                // A segment that fits is added to the current line. One that fits
                                // only on a fresh line closes the current line at index and starts
                                // the next line with it. One wider than maxWidth is split by
                                // characters.
                                if (index < pos) {
                                        segment = message.substring(index, pos);
                                        this.segmentWidth = com.quavovia.Roshan.MainCanvas.font.stringWidth(segment);
                                        if (this.lineWidth + this.segmentWidth <= maxWidth) {
                                                this.lineWidth += this.segmentWidth;
                                                index = pos;
                                        } else if (this.segmentWidth <= maxWidth) {
                                                // With a whole-message colour, each emitted line
                                                // gets its own ¤colour¤ … ¤ run, so paint's colour
                                                // state closes at every line end.
                                                if (lineColor != -1) {
                                                        line = new StringBuffer("¤").append(lineColor).append("¤").append(message.substring(lineStart, index)).append("¤").toString();
                                                } else {
                                                        line = message.substring(lineStart, index);
                                                }

                                                this.lines.addElement(line);
                                                lineStart = index;
                                                index = pos;
                                                this.lineWidth = this.segmentWidth;
                                        } else {
                                                // the word is wider than a line: break it up character by character
                                                do {
                                                        int end;
                                                        // end stops before the first character that would
                                                        // bring the line to maxWidth or beyond. With
                                                        // lineWidth 0, characters 6 pixels wide and maxWidth
                                                        // 163, 27 characters fit, for 162 pixels.
                                                        for (end = index; end < pos && com.quavovia.Roshan.MainCanvas.font.stringWidth(message.substring(index, end + 1)) + this.lineWidth < maxWidth; ++end) {
                                                        }

                                                        if (lineColor != -1) {
                                                                line = new StringBuffer("¤").append(lineColor).append("¤").append(message.substring(lineStart, end)).append("¤").toString();
                                                        } else {
                                                                line = message.substring(lineStart, end);
                                                        }

                                                        this.lines.addElement(line);
                                                        lineStart = end;
                                                        index = end;
                                                        this.lineWidth = 0;
                                                } while (com.quavovia.Roshan.MainCanvas.font.stringWidth(message.substring(index, pos)) > maxWidth);

                                                this.lineWidth = com.quavovia.Roshan.MainCanvas.font.stringWidth(message.substring(index, pos));
                                                lineStart = index;
                                                index = pos;
                                        }
                                }

                                // An icon counts iconSize + 1 pixels, the same as paint; if it
                                // does not fit, the current line is closed before the icon.
                                if (this.wrapMode == 1) {
                                        if (this.lineWidth + com.quavovia.Roshan.MainCanvas.iconSize + 1 < maxWidth) {
                                                this.lineWidth += com.quavovia.Roshan.MainCanvas.iconSize + 1;
                                        } else {
                                                if (lineColor != -1) {
                                                        line = new StringBuffer("¤").append(lineColor).append("¤").append(message.substring(lineStart, index)).append("¤").toString();
                                                } else {
                                                        line = message.substring(lineStart, index);
                                                }

                                                this.lines.addElement(line);
                                                lineStart = index;
                                                this.lineWidth = com.quavovia.Roshan.MainCanvas.iconSize + 1;
                                        }

                                        // Jumps past the closing marker so the icon name is never
                                        // wrapped: in go ±x± now, the icon at 3 finds its closing
                                        // ± at 5 and index becomes 6.
                                        index = message.indexOf("±", pos + 1) + 1;
                                } else if (this.wrapMode == 0) {
                                        // A space adds spaceWidth and is skipped, so it stays at
                                        // the end of the line it followed.
                                        this.lineWidth += spaceWidth;
                                        ++index;
                                }

                                // The last piece, from lineStart to the end, is emitted here, so a
                                // message with text after the prefix adds at least one line.
                                if ((this.wrapMode == 2) || (index >= message.length())) {
                                        if (lineColor != -1) {
                                                line = new StringBuffer("¤").append(lineColor).append("¤").append(message.substring(lineStart, message.length())).append("¤").toString();
                                        } else {
                                                line = message.substring(lineStart, message.length());
                                        }

                                        this.lines.addElement(line);
                                        break;
                                }

                                this.spaceIndex = message.indexOf(" ", index);
                                iconIndex = message.indexOf("±", index);

                        }

                        // Caps the history at 100 lines even when one long message outgrew the
                        // earlier trim to 50.
                        while (this.lines.size() > 100) {
                                this.lines.removeElementAt(0);
                        }

                        // Points the window at the newest lines, showing viewHeight / lineHeight +
                        // 1 of them. With 196 / 14 = 14 and 20 lines, lastLine is 19 and firstLine
                        // 5 in mode 1, with the top row clipped; with 10 lines, firstLine clamps
                        // to 0 in mode 0.
                        this.lastLine = this.lines.size() - 1;
                        this.firstLine = this.lastLine - viewHeight / this.lineHeight;
                        if (this.firstLine < 0) {
                                this.firstLine = 0;
                                this.scrollMode = 0;
                        } else {
                                this.scrollMode = MODE_SCROLL;
                        }
                }
        }

        /**
         * In mode 0 moves the window up one line unless it is already at the top. In mode 1 the
         * first press only switches to mode 0, which redraws the same window from the top so its
         * first line comes into view. Returns false only when there are no lines.
         */
        public final boolean scrollUp() {
                synchronized (this) {
                        if (this.lines.size() > 0) {
                                if (this.firstLine > 0 && this.scrollMode == 0) {
                                        --this.firstLine;
                                        --this.lastLine;
                                }
                                this.scrollMode = 0;

                                return true;
                        } else {
                                return false;
                        }
                }
        }

        /**
         * In mode 1 moves the window down one line unless lastLine is the newest. It then switches
         * to mode 1 if the window fills viewHeight: 15 lines of 14 pixels give 210, at least 196,
         * so a press in mode 0 only flips to bottom-anchored drawing. Returns false only when
         * there are no lines.
         */
        public final boolean scrollDown() {
                synchronized (this) {
                        if (this.lines.size() > 0) {
                                if (this.lastLine < this.lines.size() - 1 && this.scrollMode == MODE_SCROLL) {
                                        ++this.firstLine;
                                        ++this.lastLine;
                                }

                                // The loop counts lastLine - firstLine + 1 rows, and always at
                                // least one.
                                int totalHeight = 0;
                                int line = this.firstLine;
                                do {
                                        totalHeight += this.lineHeight;
                                } while (++line <= this.lastLine);

                                if (totalHeight >= viewHeight) {
                                        this.scrollMode = MODE_SCROLL;
                                }

                                return true;
                        }

                        return false;
                }
        }

        static {
                MODE_IDLE = 0;
                MODE_SCROLL = 1;
                // Static initialisers run in textual order, so viewWidth is already set when this
                // line runs.
                maxWidth = viewWidth - 2 - 3 - 5 - 3;
                pos = 0;
                nextPos = 0;
                drawY = 0;
                TextPanel.tokens = new Vector();
                TextPanel.savedTab = 0;
        }
}
