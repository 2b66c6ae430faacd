/*
 * Shows a busy indicator: a bordered box (modes 2 and 3) or a full-screen panel (modes 1 and 4)
 * with a message, an icon or image, and a row of 16 px dot sprites whose highlight sweeps left to
 * right. The constructor computes all geometry once from MainCanvas screen metrics. start() runs a
 * thread that asks the owner for a redraw every 150 ms until stop() clears the thread field. Each
 * paint call advances the animation one frame in paintDots, so the dots move only as fast as paint
 * is called.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiGraphics;

public final class LoadingDialog implements Runnable {
    private String message;
    /**
     * 1-based index of the leading highlighted dot. It runs up to dotCount + 2 so the two trailing
     * dots can sweep off the end.
     */
    private int frame = 1;
    /**
     * volatile so run() sees stop() clearing it; run() exits once this no longer refers to its own
     * thread.
     */
    private volatile Thread thread = null;
    private int boxWidth;
    private int boxHeight;
    /**
     * Static, so it is taken from MainCanvas.fontHeight once at class load.
     */
    private static int lineHeight = MainCanvas.fontHeight + 6;
    private MainCanvas owner;
    private int boxX = 0;
    private int boxY = 0;
    private int centerY = 0;
    /**
     * Modes 2 and 3 draw a box and modes 1 and 4 a full panel; paint draws nothing for any other
     * value.
     */
    public int mode;
    private int dotCount;
    private int dotsStartX;

    public LoadingDialog(MainCanvas owner, int mode, String message) {
        this.owner = owner;
        this.message = message;
        this.mode = mode;
        // Modes 1, 2 and 4 fill the area minus a 2 px margin. Other modes use 7/8 of screenWidth for
        // width and 15/16 of contentHeight for height.
        if (this.mode != 2 && this.mode != 1 && this.mode != 4) {
            this.boxWidth = (MainCanvas.screenWidth / 8) * 7;
            this.boxHeight = (MainCanvas.contentHeight / 16) * 15;
        } else {
            this.boxWidth = MainCanvas.screenWidth - 4;
            this.boxHeight = (MainCanvas.screenHeight - MainCanvas.contentTop) - 4;
        }
        // Must follow the boxWidth assignment, because setMessage truncates against boxWidth.
        setMessage(message);
        // Example: screenWidth 240 and boxWidth 236 give boxX = 120 - 118 = 2.
        this.boxX = (MainCanvas.screenWidth / 2) - (this.boxWidth / 2);
        this.boxY = (MainCanvas.contentTop + (MainCanvas.contentHeight / 2)) - (this.boxHeight / 2);
        this.centerY = this.boxY + (this.boxHeight / 2);
        // Example: boxWidth 236 gives (236 - 10) / 16 = 14 dots.
        this.dotCount = (this.boxWidth - 10) / 16;
        // Centres the dot row in the box. Example: 14 dots take 224 px, so with boxWidth 236 the
        // row starts at boxX + 6.
        this.dotsStartX = this.boxX + ((this.boxWidth - (this.dotCount << 4)) / 2);
    }

    public final void setMessage(String message) {
        // Leaves 36 px for the icon span and 12 px of padding. Example: boxWidth 236 allows 188 px
        // of text.
        this.message = MainCanvas.truncateToWidth(message, (this.boxWidth - 36) - 12, MainCanvas.measureGraphics);
    }

    public final void paint(Graphics g, boolean eraseBackground) {
        synchronized (this) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (this.mode == 3 || this.mode == 2) {
                if (eraseBackground) {
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    UiGraphics.tileGridImage(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                }
                // The clip extends 1 px past the box so the border lines at boxY - 1 and boxY +
                // boxHeight stay visible.
                g.setClip(this.boxX - 1, this.boxY - 1, this.boxWidth + 2, this.boxHeight + 2);
                g.setColor(UiGraphics.getResourceValue(44));
                g.drawLine(this.boxX, this.boxY - 1, (this.boxX + this.boxWidth) - 1, this.boxY - 1);
                // The border colour is filled 1 px wider than the box; the fill in colour 45 then
                // covers the interior and leaves a 1 px edge. The corner pixels are never drawn.
                g.fillRect(this.boxX - 1, this.boxY, this.boxWidth + 2, this.boxHeight);
                g.drawLine(this.boxX, this.boxY + this.boxHeight, (this.boxX + this.boxWidth) - 1, this.boxY + this.boxHeight);
                g.setColor(UiGraphics.getResourceValue(45));
                g.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
                int msgWidth = g.getFont().stringWidth(this.message);
                int totalWidth = 36 + msgWidth;
                // Centres message plus icon across the full width, not the box. Example: screenWidth
                // 240 with a 100 px message gives (236-136-4)/2 = 48.
                int originX = (((MainCanvas.screenWidth - 4) - totalWidth) - 4) / 2;
                g.setColor(UiGraphics.getResourceValue(46));
                g.drawString(this.message, originX + 4, (this.centerY - 19) - (lineHeight / 2), Graphics.TOP | Graphics.LEFT);
                // The icon sits 2 px right of the text's end (originX + 4 + width + 2) with its
                // top at centerY - 39.
                g.drawImage(UiGraphics.loadImage(131), (originX + g.getFont().stringWidth(this.message)) + 6, this.centerY - 39, Graphics.TOP | Graphics.LEFT);
                paintDots(g, this.centerY);
            } else if (this.mode == 1 || this.mode == 4) {
                // The panel covers the whole screen, and later drawing is clipped to a 2 px inset
                // inside it.
                UiGraphics.drawPanelBackground(g, 0, 0, 2, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setClip(2, 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - 4);
                int dotsY = this.centerY;
                if (this.mode == 4) {
                    Image image = UiGraphics.loadImage(122);
                    // A tall image is pinned to the top with the dots below it. Otherwise the
                    // BOTTOM|LEFT anchor puts the image's bottom edge on centerY.
                    if (image.getHeight() > (MainCanvas.screenHeight / 2) - 4) {
                        g.drawImage(image, (MainCanvas.screenWidth / 2) - (image.getWidth() / 2), 2, Graphics.TOP | Graphics.LEFT);
                        dotsY = 2 + image.getHeight();
                    } else {
                        g.drawImage(image, (MainCanvas.screenWidth / 2) - (image.getWidth() / 2), this.centerY, Graphics.BOTTOM | Graphics.LEFT);
                        dotsY = this.centerY;
                    }
                } else {
                    int msgWidth = g.getFont().stringWidth(this.message);
                    int totalWidth = 36 + msgWidth;
                    int originX = (((MainCanvas.screenWidth - 4) - totalWidth) - 4) / 2;
                    g.setColor(UiGraphics.getResourceValue(46));
                    g.drawString(this.message, originX + 4, (this.centerY - 19) - (lineHeight / 2), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(UiGraphics.loadImage(131), (originX + g.getFont().stringWidth(this.message)) + 6, this.centerY - 39, Graphics.TOP | Graphics.LEFT);
                }
                paintDots(g, dotsY);
                // The corners are drawn after the contents so they overlay anything drawn near the
                // edges.
                UiGraphics.drawFrameCorners(g, 0, 0, 2, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
        }
    }

    private void paintDots(Graphics g, int y) {
        for (int i = 1; i <= this.dotCount; i++) {
            // Up to three dots are highlighted: frame uses sprite 67, frame - 1 uses 66 and frame
            // - 2 uses 65; every other dot uses 64.
            if (this.frame - 2 == i || this.frame - 1 == i || this.frame == i) {
                int dot = 67;
                if (this.frame - 2 == i) {
                    dot = 65;
                } else if (this.frame - 1 == i) {
                    dot = 66;
                }
                UiGraphics.drawIconSprite(g, dot, this.dotsStartX + ((i - 1) << 4), y, Graphics.TOP | Graphics.LEFT);
            } else {
                UiGraphics.drawIconSprite(g, 64, this.dotsStartX + ((i - 1) << 4), y, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Example with 14 dots: frame 16 lights only dot 14 (as frame - 2). Then frame becomes 17,
        // and since 15 > 14 it resets to 1.
        this.frame++;
        if (this.frame - 2 > this.dotCount) {
            this.frame = 1;
        }
    }

    public final synchronized void start() {
        // Each call makes a new thread. An earlier thread exits after its current sleep, because
        // the field no longer refers to it.
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final synchronized void stop() {
        // stop() does not interrupt the thread. A thread that is sleeping still requests one more
        // redraw before its loop check fails.
        this.thread = null;
    }

    public final void run() {
        Thread thisThread = Thread.currentThread();
        while (thisThread == this.thread) {
            try {
                Thread.sleep(150L);
                this.owner.scheduleRedraw(16);
            } catch (Exception e) {
                return;
            }
        }
    }
}
