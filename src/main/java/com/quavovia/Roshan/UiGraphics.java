package com.quavovia.Roshan;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing and string helpers for the UI. Images are read from MainCanvas.themeData, and a
 * few are cached in static fields until resetImageCache.
 */
public final class UiGraphics {

	private static int splitCursor = -1;
	private static Image iconSheet = null;
	private static Image loadingIcon = null;
	private static Image panelTile = null;
	private static Image cornerImage = null;
	private static Image placeholderImage = null;
	private static Image gridTile = null;
	private static Image stripeTile = null;
	
	public static int getMessageColor(int type) {
		
		switch (type) {
		case 0:
			return UiGraphics.getResourceValue(114);
		case 1:
			return UiGraphics.getResourceValue(117);
		case 2:
			return UiGraphics.getResourceValue(118);
		case 3:
			return UiGraphics.getResourceValue(115);
		case 4:
			return UiGraphics.getResourceValue(116);
		case 5:
			return UiGraphics.getResourceValue(119);
		default:
			// Types outside 0 to 5 fall back to the same key as type 2.
			return UiGraphics.getResourceValue(118);
		}
	}
	
	public static String formatPlaceholder(String text, String value) {

        if (value == null) return text;
        
        int place;
        
        // Only the first "%s" is replaced: "Hi %s!" with "Bo" gives "Hi Bo!". A null value returns
        // text unchanged.
        if ((place = text.indexOf("%s", 0)) >= 0) return new StringBuffer(String.valueOf(text.substring(0, place))).append(value).append(text.substring(place+2, text.length())).toString();
	    else return text;	
	}
	
	/**
	 * Draw framed background with the skin texture
	 * @param g
	 * @param x
	 * @param y
	 * @param border
	 * @param w
	 * @param h
	 */
    public static void drawPanelBackground(Graphics g, int x, int y, int border, int w, int h)
    {	
    	Image texture = UiGraphics.loadImage(126);
        // x and border are not used, so the panel always starts at the left edge. The outer fill
        // in colour 124 leaves a 2-pixel frame around the inner fill in colour 123.
        g.setClip(0, y, w, h);
        g.setColor(UiGraphics.getResourceValue(124));
        g.fillRect(0, y, w, h);
        g.setClip(0+2, y+2, w-4, h-4);
        g.setColor(UiGraphics.getResourceValue(123));
        g.fillRect(0+2, y+2, w-4, h-4);
        if (texture != null)
        {
            // Resource 127 selects a single placed image when it is 0, and tiling otherwise.
            // Resource 128 is the anchor for the single image, and an anchor not listed here draws
            // nothing.
            if (UiGraphics.getResourceValue(127) == 0)
            {
                // Single image at the skin's position
                switch (UiGraphics.getResourceValue(128))
                {
                    case Graphics.VCENTER | Graphics.HCENTER:
                        // With a centre anchor, the point is offset by half the image so that its
                        // top-left corner lands on the inner corner, as in the TOP|LEFT case.
                        g.drawImage(texture, 0 + 2 + (texture.getWidth()/2), y + 2 + (texture.getHeight()/2), UiGraphics.getResourceValue(128));
                        break;
                    case Graphics.TOP | Graphics.LEFT:
                        g.drawImage(texture, 0 + 2, y + 2, UiGraphics.getResourceValue(128));
                        break;
                    case Graphics.TOP | Graphics.RIGHT:
                        g.drawImage(texture, 0 + w - 2, y + 2, UiGraphics.getResourceValue(128));
                        break;
                    case Graphics.BOTTOM | Graphics.LEFT:
                        g.drawImage(texture, 0 + 2, y + h - 2, UiGraphics.getResourceValue(128));
                        break;
                    case Graphics.BOTTOM | Graphics.RIGHT:
                        g.drawImage(texture, 0 + w - 2, y + h - 2, UiGraphics.getResourceValue(128));
                        break;
                }
            } else {
                try {  
                    // At most 100 tiles are drawn in a single row
                    for (int i = 0, j = 0; i < 100; ++i)
                    {
                        // Resetting i to -1 starts a new row, so the 100 limit applies per row.
                        // The last tile in each row overhangs and is trimmed by the clip.
                        g.drawImage(texture, 0 + 2 + (i*texture.getWidth()), y + 2 + (j*texture.getHeight()), Graphics.TOP | Graphics.LEFT);                         
                        if ((i*texture.getWidth()) > (w -4)){
                        	i = -1;
                            ++j;
                        }
                        if ((j * texture.getHeight()) > h - 4) {
                            break;
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static void drawFrameCorners(Graphics g, int x, int y, int border, int w, int h){
    	
        // Each zero-length line paints one pixel at an inner corner in the frame colour, which
        // rounds the inner fill.
        g.setColor(UiGraphics.getResourceValue(124));
    	
    	// Top left
    	g.drawLine(2, y+2, 2, y+2);
    	// Bottom left
    	g.drawLine(2, y+h-4+1, 2, y+h-4+1);
    	// Top right
    	g.drawLine(w+0-4+1, y+2, w+0-4+1, y+2);
    	// Bottom right
    	g.drawLine(w+0-4+1, y+h-4+1, w+0-4+1, y+h-4+1);
    }
    
    public static void drawImagePanel(Graphics g, int x, int y, int border, int w, int h, Image image, int frameColour, boolean resize)
    {
        g.setClip(0, y, w, h);
        g.setColor(UiGraphics.getResourceValue(124));
        g.fillRect(0, y, w, h);
        g.setClip(0+2, y+2, w-4, h-4);
        g.setColor(frameColour);
        g.fillRect(0+2, y+2, w-4, h-4);

        if (image != null) {
        	
        	if (resize) {
        		
        		// With resize set, w and h must exceed 4 so that the scaled size is positive.
        		int sH = h-4;
        		int sW = w-4;
        		
        		int scanLength = image.getWidth();
        		int srcWidth = image.getWidth();
        		int srcHeight = image.getHeight();
        		int srcPixels[] = new int[srcWidth * srcHeight];
        		image.getRGB(srcPixels, 0, scanLength, 0, 0, srcWidth, srcHeight);
        		int scaledPixels[] = new int[sW * sH];

        		for (int i = 0; i < sH; i++)
        		{

        			int destRowOffset = i * sW;
        			int srcRowOffset = (i * srcHeight / sH) * scanLength;

        			for (int j = 0; j < sW; j++)
        			{
        				// This is a nearest-neighbour scale: each destination pixel takes the
        				// source pixel at the proportional row and column. E.g. scaling 40x20 to
        				// 80x40 repeats every source pixel in a 2x2 block.
        				scaledPixels[destRowOffset + j] = srcPixels[srcRowOffset + j * srcWidth / sW];
        			}

        		}

        		Image scaleImage = Image.createRGBImage(scaledPixels, sW, sH, false);
        		
        		g.drawImage(scaleImage, 0+2+(sW/2), y+2+(sH/2), Graphics.VCENTER | Graphics.HCENTER);	
        	}
        	else {
        		g.drawImage(image, 0+2+(image.getWidth()/2), y+2+(image.getHeight()/2), Graphics.VCENTER | Graphics.HCENTER);
        	}
        	
        }
        
        // Paint over rounded border
        g.setColor(UiGraphics.getResourceValue(124));
        // These are the same corner pixels as in drawFrameCorners, repainted after the image so
        // the image does not cover them.
        g.drawLine(2, y+2, 2, y+2);
        g.drawLine(2, y+h-4+1, 2, y+h-4+1);
    	g.drawLine(w+0-4+1, y+2, w+0-4+1, y+2);
    	g.drawLine(w+0-4+1, y+h-4+1, w+0-4+1, y+h-4+1);
    }
    
    public static void drawIconSprite(Graphics g, int iconID, int x, int y, int alignment)
    {
    	// The sheet is decoded once and kept until resetImageCache. If resource 129 is missing it
    	// stays null and drawRegion throws NullPointerException.
    	if (iconSheet == null) iconSheet = UiGraphics.loadImage(129);

        // The sheet is laid out in 12x12 cells, four per column, so iconID / 4 picks the column
        // and iconID % 4 picks the row. E.g. icon 68 sits at (204, 0) and icon 69 at (204, 12).
        int iconX = (iconID/4) * 12;
        int iconY = (iconID%4) * 12;
        int w = 12;
        int h = 12;
        
        // The alignment argument is not used; icons are always anchored top-left.
        g.drawRegion(iconSheet, iconX, iconY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawUpArrow(Graphics g, int x, int y)
    {	
		UiGraphics.drawIconSprite(g, 68, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawDownArrow(Graphics g, int x, int y)
    {
		UiGraphics.drawIconSprite(g, 69, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawLeftArrow(Graphics g, boolean highlighted, int x, int y)
    {
    	if (highlighted) UiGraphics.drawIconSprite(g, 61, x, y, Graphics.TOP | Graphics.LEFT);
    	else UiGraphics.drawIconSprite(g, 60, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawRightArrow(Graphics g, boolean highlighted, int x, int y)
    {
    	if (highlighted) UiGraphics.drawIconSprite(g, 63, x, y, Graphics.TOP | Graphics.LEFT);
    	else UiGraphics.drawIconSprite(g, 62, x, y, Graphics.TOP | Graphics.LEFT);    	
    }
    
	public static void tileGridImage(Graphics g, int startX, int startY, int width, int height) {
		
	    Image texture = UiGraphics.loadImage(130);
	    
	    // At most 100 tiles are drawn in a single row
	    for (int i = 0, j = 0; i < 100; ++i)
	    {
	        // Tiles step by 6 pixels. width and height bound the offsets from startX and startY, not
	        // absolute coordinates. Image 130 must exist, or drawImage throws.
	        g.drawImage(texture, (i*6)+startX, (j*6)+startY, Graphics.TOP | Graphics.LEFT);                         
	        if (( (i*6) > width)){
	        	i = -1;
	        	++j;
	        }
	        if ((j * 6) > height) {
	        	break;
	        }
	    }
		
	}
	
    public static void drawScrollIndicator(Graphics g, int x, int y, int w, int h, int direction)
    {
        g.setClip(x, y, w, h);
        Image image = UiGraphics.loadImage(133);
        // At most 1000 tiles are drawn in a single row
        for (int i = 0, j = 0; i < 1000; ++i)
        {
            // The clip is the strip, so tiles that overhang w or h are trimmed.
            g.drawImage(image, x + (i*image.getWidth()), y + (j * image.getHeight()), Graphics.TOP | Graphics.LEFT);
            if (i*image.getWidth() > w){
                i = -1;
                ++j;
            }
            if ((j * image.getHeight()) > h) {
                break;
            }
        }        
        
        // Icons are 12 pixels wide, so x + w/2 - 6 centres them. y - (12 - h) equals y + h - 12,
        // which aligns icon 71 with the bottom edge. direction values other than 0 and 1 draw no
        // icon.
        if (direction == 0) UiGraphics.drawIconSprite(g, 70, x +(w/2)-6, y, Graphics.TOP | Graphics.LEFT);
        else if (direction == 1) UiGraphics.drawIconSprite(g, 71, x +(w/2)-6, y - (12-h), Graphics.TOP | Graphics.LEFT);
    }
	
	/**
	 * Builds an array of colours fading from fromColor to toColor.
	 */
	public static final int[] createGradient(final int fromColor, final int toColor, int segments)
	{
		// The array is allocated before validation, so a negative segments count throws
		// NegativeArraySizeException instead of returning null.
		final int result[] = new int[segments];

		// Validate input
		if (fromColor == -1)
		{
			// A fromColor of -1 and a segments count of zero both return null, so callers must
			// check the result.
			return null;
		}
		else if (segments == 0)
		{
			return null;
		}
		else if (segments == 1)
		{
			result[0] = fromColor;
			return result;
		}

		final int from = fromColor;
		final int fa = from >>>24;
		final int fr = (from >>>16) & 0xFF;
		final int fg = (from >>> 8) & 0xFF;
		final int fb = (from       ) & 0xFF;

		final int to = toColor;
		final int ta = to >>> 24;
		final int tr = (to >>> 16) & 0xFF;
		final int tg = (to >>>  8) & 0xFF;
		final int tb = (to        ) & 0xFF;

		//calculate colour steps for each component
		final int stepa = ((ta - fa) << 8) / (segments-1);
		final int stepr = ((tr - fr) << 8) / (segments-1);
		final int stepg = ((tg - fg) << 8) / (segments-1);
		final int stepb = ((tb - fb) << 8) / (segments-1);

		// values * 256
		int a = fa <<8;
		int r = fr <<8;
		int g = fg <<8;
		int b = fb <<8;

		result[0]=from;
		for (int i=1; i<segments; i++)
		{
			a += stepa; r += stepr; g += stepg; b += stepb;
			// Only the integer byte of each channel is kept. (a << 16) & 0xFF000000 moves bits 8
			// to 15 of a into the alpha byte, and b >>> 8 drops the fraction.
			result[i] = ((a << 16) & 0xFF000000 )|((r << 8) & 0xFF0000 )|(g &0xFF00)|(b >>> 8);
		}
		return result;
	}

	/**
	 * @return quotient rounded up
	 */
	public static final int ceilDivide(final int num, final int denom)
	{
		// Only a positive remainder rounds up, so negative quotients round toward zero: 7 and 2
		// give 4, while -7 and 2 give -3. A zero denominator throws ArithmeticException.
		if ((num % denom) > 0) return (num / denom) + 1;
		else return (num / denom);
	}

	
	/**
	   * Paints a rectangle of nice bevelled corners
	   * @param g
	   * @param left x of the left
	   * @param right x of right
	   * @param top y of top
	   * @param bottom y of bottom
	   * @param color The color of it
	   * @param lightcolor The top and left bevel color
	   * @param darkcolor The right and bottom bevel color
	   */
	  public static void drawBeveledRect(Graphics g, int left, int right, int top, int bottom,int color, int lightcolor, int darkcolor)
	  {
	    g.setColor(color);
	    // The fill spans top+1 to bottom-1 and left to right-1. drawBevel then draws the edges.
	    g.fillRect(left, top + 1, right - left, bottom - top - 1);

	    drawBevel(g, left, right, top, bottom, lightcolor, darkcolor);
	  }
	  
	  public static void drawBevel(Graphics g, int left, int right, int top, int bottom, int lightcolor, int darkcolor)
	  {
	    //draw the light top/left and dark right/bottom bevel edges
	    g.setColor(lightcolor);
	    // Each edge stops one pixel short of the corners, so the corners look bevelled.
	    g.drawLine(left, bottom - 1, left, top + 1);
	    g.drawLine(left +1, top, right - 1, top);
	    
	    g.setColor(darkcolor);
	    g.drawLine(right, top + 1, right, bottom - 1);
	    g.drawLine(right - 1, bottom, left + 1, bottom);
	  }
	  
	  public static void drawInsetBox(Graphics g, int left, int right, int top, int bottom)
	  {
	    //draw the box
	    g.setColor(UiGraphics.getResourceValue(51));
	    // Two nested rectangles in colour 51 form a 2-pixel border, and the outer top edge is then
	    // redrawn in colour 50.
	    g.drawRect(left + 1, top +1, right-left-2, bottom-top-2);

	    g.drawRect(left + 2, top +2, right-left-4, bottom-top-4);
	    g.setColor(UiGraphics.getResourceValue(50));
	    g.drawLine(left +1,top+1, right-1, top+1);
	  }
	  
	  /** If true then the FileConnection API is available */
	  public static boolean supportsFileConnection()
	  {
	    boolean retval;
	    try{
	      retval = (System.getProperty
	          ("microedition.io.file.FileConnection.version") != null);
	    } catch (Exception e){
	      retval = false;
	    }
	    return retval;
	  }
	  
	  public static boolean supportsVideoCapture() {
	    
	    boolean retval;
	    
	    try {
	      // Check that the media API is supported at all,
	      // then check for video capture on the media API
	      retval = (System.getProperty("microedition.media.version") != null)
	              && "true".equals(System.getProperty("supports.video.capture") == null ? ""
	                      : System.getProperty("supports.video.capture"));
	      
	    } catch (Exception e) {
	      retval = false;
	    }
	    
	    return retval;
	  }
	  
	  public static String getNthWord(String inString, int word, char separator, boolean allowRepeatedSeparators) {
	    
	    int count = 0, cursor;
	    int wordEnd;
	    
	    String retString;
	    
	    retString = null;
	    
	    if(word > 1) {
	      // Word numbers above 1 resume from splitCursor, which holds the position just before the
	      // word last returned. Word n+1 is only correct right after word n was fetched from the
	      // same string, so ask for word 1 first. E.g. on "a b c", word 1 gives "a" and then word
	      // 2 gives "b".
	      cursor = splitCursor;
	      count = word - 1;
	    }
	    else {
	      cursor = -1;
	      count = 1;
	    }
	    
	    for(;;) {
	      splitCursor = cursor;
	      // Words are always split at space characters
	      wordEnd = inString.indexOf(' ', cursor + 1);
	      
	      // If we've reached the correct word
	      if(word == count) {
	        // If the word was terminated by a space char
	        if(wordEnd != -1) {
	          retString = inString.substring(cursor + 1, wordEnd);
	        }
	        else {
	          retString = inString.substring(cursor + 1, inString.length());
	        }
	        break;
	      }
	      // Else if we're not at the end of the string
	      else if(wordEnd != -1) {
	        cursor = wordEnd;
	        ++count;
	      }
	      // Else we've hit the end of the string and not found the correct word
	      else {
	        retString = null;
	        break;
	      }
	    }
	    
	    return retString;
	  }
	  
	  /*
	   * Returns a string where every occurance of substring within the source
	   * string has been replaced with replacement text
	   */
	  public static String replaceAll(String source, String substring, String replacement) {
	    
	    String finalString;
	    String remaining;
	    String beforeMatch;
	    
	    int     place;
	    
	    remaining = source;
	    finalString = "";
	    
	    // If any argument is null, source is returned unchanged.
	    if((remaining != null) && (substring != null) && (replacement != null)) {
	      while((place = remaining.indexOf(substring)) != -1) {
	        beforeMatch = remaining.substring(0, place);
	        remaining  = remaining.substring(place + substring.length());
	        finalString = new StringBuffer(String.valueOf(finalString)).append(beforeMatch).append(replacement).toString();
	      }
	      
	      finalString = new StringBuffer(String.valueOf(finalString)).append(remaining).toString();
	    }
	    else {
	      finalString = source;
	    }
	    
	    return finalString;
	  }
	  
	  /**
	   * The number of quotes in a string
	   */
	  public static int countQuotes(String inString) {
	    
	    int count, place;
	    
	    place = 0;
	    count = 0;
	    
	    while((place = inString.indexOf("\"", place)) != -1) {
	      ++count;
	      ++place;
	      if(place == inString.length()) {
	        break;
	      }
	    }
	    
	    return count;
	  }
	  
	  /**
	   * Check for empty strings (including nulls)
	   */
	  public static boolean isEmpty(String aString)
	  {
	    return (aString == null || aString.length() == 0);
	  }
	  
	  /**
	   * Has Elements (checking for nullness and containing elements)
	   */
	  public static boolean hasElements(Vector aVector)
	  {
	    return (null != aVector && aVector.size() > 0);
	  }
	  
	  //-----------------------------------------------------------------------
	  //    Word wrap ... accepts string, font & width and returns a Vector of the wrapped lines
	  //-----------------------------------------------------------------------
	  public static Vector wrapText(String inString, Font inFont, int width, String breakString, int firstLineIndent) {
	    
	    Vector wrappedStrings = new Vector();
	    String remaining     = inString;
	    // endPos carries over from one line to the next as the starting guess for the width
	    // search.
	    int endPos = 1, newLinePos;
	    
	    // Any exception, including one from a null inString or breakString, ends wrapping silently
	    // and returns the lines gathered so far.
	    try {
	      while (!remaining.equals(""))
	      {
	        // Allow for differing max line widths (eg. for indent on first line)
	        
	        int lineWidth = wrappedStrings.size() == 0? width - firstLineIndent : width;
	        
	        // Check if there is a carriage return character before the calculated position
	        if ( (newLinePos = remaining.indexOf("\n")) > 0 ) {
	          // Only use newline char if string is shorter than size of line
	          if ( inFont.stringWidth(remaining.substring(0, newLinePos - 1)) >= lineWidth) {
	            newLinePos = -1;
	          }
	        }
	        
	        // End the line at an accepted newline
	        if ( newLinePos != -1 ) {
	          endPos = newLinePos;
	        }
	        else {
	          if ( endPos > remaining.length() ) {
	            endPos = remaining.length();
	          }
	          // Otherwise find the position where a wrapping should occur
	          else {
	            // Determine the increment direction
	            int incval = inFont.stringWidth(remaining.substring(0, endPos)) > lineWidth ? -1 : 1;
	            
	            // Search through the string for the widest loop where the string is
	            // still smaller or equal to lineWidth
	            if ( endPos < remaining.length() )
	            {
	              while(true) {
	                // endPos moves one character at a time until the prefix fits in lineWidth and
	                // one more character would not.
	                if((inFont.stringWidth(remaining.substring(0, endPos)) > lineWidth) ||
	                   (inFont.stringWidth(remaining.substring(0, endPos+1)) <= lineWidth)) {
	                  endPos += incval;
	                  if(endPos == remaining.length()) {
	                    break;
	                  }
	                }
	                else {
	                  break;
	                }
	              }
	            }
	          }
	          
	          // If we've been passed wrap characters, then try and wrap at those
	          if(!breakString.equals("")) {
	            int originalEnd = endPos;
	            if(endPos < remaining.length()) {
	              while(true) {
	                // This backs up to the last character found in breakString, and that character
	                // stays at the end of the current line. If none is found before the start, the
	                // width-based position is kept.
	                if(breakString.indexOf(remaining.substring(endPos - 1, endPos)) != -1) {
	                  // We have found a suitable wrapping character
	                  break;
	                }
	                else {
	                  // Keep iterating back through the string
	                  --endPos;
	                  
	                  if(endPos == 0) {
	                    // We've gone too far, so we'll just go back to the original end position
	                    endPos = originalEnd;
	                    break;
	                  }
	                }
	              }
	            }
	          }
	        }
	        
	        wrappedStrings.addElement(remaining.substring(0, endPos));
	        
	        // Skip to the start which is one past the end unless there is a carriage return
	        // character which we need to eat up..!
	        if ( endPos == remaining.length() )
	        {
	          remaining = "";
	        }
	        else
	        {
	          // Get next bit of text and check if it is a carriage return
	          remaining = remaining.substring(endPos);
	          // A single newline right after the split is consumed so it does not start the next
	          // line.
	          if ( remaining.substring(0,1).equals("\n"))
	          {
	            remaining = remaining.substring(1);
	          }
	        }
	      }
	    }
	    catch (Exception e) {
	      
	    }
	    return wrappedStrings;
	  }
	  
	  public static int parseColor(String color) {
	    
	    int paintColor;
	    
	    paintColor = 0x00ffffff;
	    
	    // A null name gives white.
	    if (color == null) {
	      return paintColor;
	    }
	    color = color.toLowerCase();
	    
	    if (color.equals("black")) {
	      paintColor = 0x0;
	    }
	    else if (color.equals("blue")) {
	      paintColor = 0x0000FF;
	    }
	    else if (color.equals("cyan")) {
	      paintColor = 0xFFFF;
	    }
	    else if (color.equals("gray") || color.equals("grey")) {
	      paintColor = 0x00808080;
	    }
	    else if (color.equals("green")) {
	      paintColor = 0x00FF00;
	    }
	    else if (color.equals("magenta")) {
	      paintColor = 0x00FF00FF;
	    }
	    else if (color.equals("red")) {
	      paintColor = 0x00FF0000;
	    }
	    else if (color.equals("white")) {
	      paintColor = 0x00FFFFFF;
	    }
	    else if (color.equals("yellow")) {
	      paintColor = 0x00FFFF00;
	    }
	    else {
	      // Other input is read as hex with an optional "#" or "0x" prefix. Text that is not hex
	      // makes parseInt throw NumberFormatException to the caller.
	      if (color.startsWith("#") && color.length() > 1) {
	        color = color.substring(1);
	      }
	      if (color.startsWith("0x") && color.length() > 2) {
	        color = color.substring(2);
	      }
	      paintColor = Integer.parseInt(color,16);
	    }
	    
	    return paintColor;
	  }
	  
	  /** Given a url, and a base url return an absolute url */
	  public static String resolveUrl(String url, String baseUrl) {
	    String result = "";
	    if ( url.startsWith("http")) result = url;
	    else if ( url.startsWith("/")) result = new StringBuffer(String.valueOf(baseUrl)).append(url.substring(1, url.length())).toString();
	    else result = new StringBuffer(String.valueOf(baseUrl)).append(url).toString();
	    return result;
	  }
	  
	  /**
	   * @param url String containing the url to take the base from
	   * @return The url without its last element
	   */
	  public static String getBaseUrl(String url) {
	    // Remove protocol
	    boolean secure = false;
	    if (url == null) return "";
	    if (url.startsWith("http://")) {
	      url = url.substring(7);
	    } else if (url.startsWith("https://")) {
	      url = url.substring(8);
	      secure = true;
	    }
	    if (url.length() == 0) return "";
	    int lastSlash = url.lastIndexOf('/');
	    String urlBase;
	    if (lastSlash != -1) {
	      // Remove last element of URL
	      urlBase = url.substring(0, lastSlash + 1);
	    } else {
	      // No slashes at all, just use the entire
	      // url
	      urlBase = new StringBuffer(String.valueOf(url)).append("/").toString();
	    }
	    if (secure) urlBase = new StringBuffer("https://").append(urlBase).toString();
	    else urlBase = new StringBuffer("http://").append(urlBase).toString();
	    return urlBase;
	  }
	  
	  /**
	   * Wrapper method for obtaining integer resources, 0 if missing
	   */
	  public static int getResourceValue(int resourceKey)
	  {
	    int retVal = 0;
	    // Missing keys give 0, so callers cannot tell a missing value from a stored 0.
	    if (MainCanvas.themeData.getEntry((short)resourceKey) != null ) retVal = MainCanvas.themeData.getIntValue((short)resourceKey).intValue();

	    return retVal;
	  }
	  
	  public static void resetImageCache() {
		  // The next draw decodes these images again from the current resources.
		  iconSheet = null;
		    loadingIcon = null;
		    panelTile = null;
		    cornerImage = null;
		    placeholderImage = null;
		    gridTile = null;
		    stripeTile = null;
	  }

	  /**
	   * Wrapper method for obtaining image resources, caching some of them
	   */
	  public static Image loadImage(int imageID)
	  {
		  Image image = null;
		  
		  // A missing resource returns null without touching the cache.
		  if (MainCanvas.themeData.getEntry((short)imageID) != null) {
			  
			  // Only these IDs are cached in static fields; any other ID is decoded again on every
			  // call.
			  switch (imageID) {
			  case 126:
				  if (panelTile != null) {
					  return panelTile;
				  }
				  break;
			  case 130:
				  if (gridTile != null) {
					  return gridTile;
				  }
				  break;
			  case 131:
				  if (loadingIcon != null) {
					  return loadingIcon;
				  }
				  break;			
			  case 132:
				  if (placeholderImage != null) {
					  return placeholderImage;
				  }
				  break;
			  case 133:
				  if (stripeTile != null) {
					  return stripeTile;
				  }
				  break;
			  case 74:
				  if (cornerImage != null) {
					  return cornerImage;
				  }
				  break;
			  }
			  
			  byte[] data = MainCanvas.themeData.getBytesValue((short)imageID);            	  
			  
			  try {
				  // A failed decode leaves image null, and that null is stored, so the next call
				  // tries to decode again.
				  image = Image.createImage(data, 0, data.length);
			  } catch (Exception e) {
				  
			  }
			  
			  switch (imageID) {
			  case 126:
				  panelTile = image;
				  break;
			  case 130:
				  gridTile = image;
				  break;
			  case 131:
				  loadingIcon = image;
				  break;			
			  case 132:
				  placeholderImage = image;
				  break;
			  case 133:
				  stripeTile = image;
				  break;
			  case 74:
				  cornerImage = image;
				  break;
			  }
			  
		  }
	    
	    return image;
	  }
	  
	  public static String getStringResource(int stringID) {
	    
	    String retVal = null;
	    
	    // Returns null when no record is selected.
	    if (MainCanvas.strings != null)
	       retVal =  MainCanvas.strings.getStringValue((short)stringID);
	    
	    return retVal;
	  }
	
}
