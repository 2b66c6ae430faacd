/*
 * Breaks chat messages into display lines and paints a scrollable window of those lines, with
 * smileys drawn as images. addMessage splits a sender name and text into strings stored in the
 * shared lines vector. It sizes each line so that its drawn width (its measured text, less the
 * undrawn name marker and smiley text, plus 12 px per smiley image) stays within innerWidth-17,
 * then calls scrollToEnd. firstVisible and lastVisible bound the window, and direction tells paint
 * whether to anchor at the top and draw downward or anchor at the bottom and draw upward. The
 * scroll methods move that window, and every method that reads or changes it locks lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBox{
    /**
     * Static layout values, copied from MainCanvas when this class is initialised; all instances
     * share them, and paint and the arrow helpers position everything against them.
     */
    public static int top=MainCanvas.contentTop;
    public static int padding=3;
    
    /**
     * Content area less padding on both sides; for example, a 176 px contentWidth with padding 3
     * gives an innerWidth of 170.
     */
    public static int innerHeight=MainCanvas.contentHeight-2*padding;
    public static int innerWidth=MainCanvas.contentWidth-2*padding;
    private MainCanvas owner;
    /**
     * One string per display line. A name line begins with a two-character colour marker and ends
     * its name with a colon. The vector is also the lock for paint, addMessage and the scroll
     * methods.
     */
    private Vector lines;
    /**
     * Inclusive indices into lines for the window; paint starts from one of them, chosen by
     * direction, and stops at the other.
     */
    private int firstVisible=0;
    private int lastVisible=0;
    public boolean dirty=false;

    public int type;
    public String text=null;
    public ChatMessage entry=null;
    
    /**
     * Font height plus 3 px of gap; paint steps y by it and the scroll methods count it against
     * innerHeight.
     */
    private int lineHeight;
    
    /**
     * UP draws from firstVisible downward from the top edge, and DOWN draws from lastVisible
     * upward from the bottom edge, so the newest line sits at the bottom.
     */
    public static int DIRECTION_UP=0;
    public static int DIRECTION_DOWN=1;
    public int direction=DIRECTION_UP;
    /**
     * Entries are lower case because they are compared with lower-cased text; findSmileyAt returns
     * the first entry that matches at a position.
     */
    private static final String[] smileys = { ":)", ":-)", ":|", ":-|", ":(", ":-(", ":d", ":-d", ":s", ":-s", ":p", ":-p", ";)", ";-)", ":o", ":-o", ":-*", ":*", ":x" };
    
    public MessageBox(MainCanvas caller,ChatMessage info,int aType,String aText){
        this.entry=info;
        this.type=aType;
        this.text=aText;
        owner=caller;
        lines = new Vector();
        // Measured from the same owner font that addMessage uses for wrapping, so line spacing
        // follows the wrapped lines.
        lineHeight=owner.fontSource.getFont().getHeight()+3;
    }
    
    public final void paint(Graphics g){
        synchronized(lines){
            if (lines.size()>0){
                // The name width and text offsets below are measured with g.getFont(), so they use
                // this small proportional font.
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
                // Example for DOWN with top 20, padding 3, innerHeight 150 and lineHeight 15:
                // y=20+3+150-15+3=161 for lastVisible, then each earlier line is drawn 15 px
                // higher.
                int lineNo=(direction==DIRECTION_UP)?firstVisible:lastVisible;
                int y=(direction==DIRECTION_UP)?(top+padding+2):(top+padding+innerHeight-lineHeight+3);
                int lineStart,i,x;
                String smiley;
                x=padding+3;
                while ((direction==DIRECTION_UP)?(lineNo<=lastVisible):(lineNo>=firstVisible)){
                    String currentLine=(String)lines.elementAt(lineNo);
                    lineStart=0;
                    i=0;
                    int lineLen=currentLine.length();
                    int tempX=x;
                    // the two-character marker in front of the name selects its colour
                    if (currentLine.indexOf("\\~")!=-1){
                        g.setColor(8,104,52);
                        // i and lineStart both point at the colon, so only the name is coloured
                        // and the colon is drawn in black as the start of the text.
                        i=currentLine.indexOf(":");
                        lineStart=i;
                    }else if (currentLine.indexOf("\\`")!=-1){
                        g.setColor(64,106,192);
                        i=currentLine.indexOf(":");
                        lineStart=i;
                    }else if (currentLine.indexOf("\\>")!=-1){
                        g.setColor(255,0,0);
                        i=currentLine.indexOf(":");
                        lineStart=i;
                   }else if (currentLine.indexOf("\\<")!=-1){
                        g.setColor(255,115,0);
                        i=currentLine.indexOf(":");
                        lineStart=i;                        
                    }
                    // a continuation line can hold a marker in its text but no colon: drawn as one
                    if (i<0){
                        i=lineStart=0;
                    }
                    // The name starts at index 2, skipping the marker, which is never drawn; tempX
                    // moves past the name so the text follows it.
                    if (i>0){
                        String name=currentLine.substring(2,i);
                        g.drawString(name,x,y,Graphics.LEFT|Graphics.TOP);
                        tempX+=g.getFont().stringWidth(name);
                    }
                    g.setColor(0,0,0);
                    // This must stay equal to the 12 px per smiley that addMessage reserves in
                    // imageWidth, or drawn lines overrun or fall short of the wrap width.
                    int smileyWidth=12;
                    // Text between smileys is drawn in runs: when a smiley starts at i, the run
                    // from lineStart to i is drawn, then the image, and scanning resumes after the
                    // smiley's characters.
                    while (i<lineLen){
                        if ((smiley=findSmileyAt(currentLine,i)).length()>0){
                            String toDo=currentLine.substring(lineStart,i);
                            g.drawString(toDo,tempX,y,Graphics.LEFT|Graphics.TOP);
                            tempX+=g.getFont().stringWidth(toDo);
                            
                            // findSmileyAt returns a lower-case entry, which smileyCode turns into
                            // the index passed to getSmileyImage.
                            g.drawImage(owner.getSmileyImage(smileyCode(smiley)),tempX,y,Graphics.LEFT|Graphics.TOP);
                            tempX+=smileyWidth;
                            i+=smiley.length();
                            lineStart=i;
                        }else{
                            ++i;
                        }
                    }
                    
                    // The text after the last smiley is drawn, then y and lineNo step toward the
                    // other end of the window.
                    if (direction==DIRECTION_UP){
                        g.drawString(currentLine.substring(lineStart),tempX,y,Graphics.LEFT|Graphics.TOP);
                        y+=lineHeight;
                        lineNo++;
                    }else{
                        g.drawString(currentLine.substring(lineStart),tempX,y,Graphics.LEFT|Graphics.TOP);
                        y-=lineHeight;
                        lineNo--;
                    }
                }
                
                // Both branches use the same tests. The up arrow shows when lines exist above
                // firstVisible, and the down arrow when lines exist below lastVisible. The y
                // clauses also add an arrow when the end line of the window itself was drawn past
                // the box edge: above the top while drawing upward, or below the bottom while
                // drawing downward.
                if (direction==DIRECTION_UP){
                    if (firstVisible>0 || (firstVisible==0 && direction!=DIRECTION_UP && y<(top+padding)))
                        drawUpArrow(g,padding,top+padding);
                    if (lastVisible<lines.size()-1 || (lastVisible==lines.size()-1 && direction!=DIRECTION_DOWN && y>(top+innerHeight+padding)))
                        drawDownArrow(g,padding,top+padding);
                }else{                
                    if (firstVisible>0 || (firstVisible==0 && direction!=DIRECTION_UP && y<(top+padding)))
                        drawUpArrow(g,padding,top+padding);
                    if (lastVisible<lines.size()-1 || (lastVisible==lines.size()-1 && direction!=DIRECTION_DOWN && y>(top+innerHeight+padding)))
                        drawDownArrow(g,padding,top+padding);
                }
            }
        }
    }
    
    /**
     * These getters read the entry given to the constructor and return null or -1 when it is null.
     */
    public final String getName(){
        if (entry!=null)
            return entry.name;
        else
            return null;
    }
    
    public final int getType(){
        if (entry!=null)
            return entry.type;
        else
            return -1;
    }
    
    public final int getIndex(){
        if (entry!=null)
            return entry.index;
        else
            return -1;
    }
    
    public final String getTarget(){
        if (entry!=null)
            return entry.target;
        else
            return null;
    }
    
    public final String getUrl(){
        if (entry!=null)
            return entry.url;
        else
            return null;
    }
    
    
    /**
     * Locks both this object and lines. It first builds the name line, then places words one at a
     * time onto currentLine, adding a line to lines each time a line is closed, and finally moves
     * the window to the end.
     */
    public final synchronized void addMessage(int messageType,String name,String text){
        synchronized(lines){
            int semicolonPos;
            String toDo=text.trim();
            int textLen=toDo.length();
            // Every stored line must have a drawn width no greater than usableWidth, in the sense
            // described at the width test below.
            int usableWidth=innerWidth-17;
            int wordCount=0;
            int startPos=0;
            int startPos2=0;
            String smiley;
            String currentLine="";
            int imageWidth=0;
            int wordImageWidth=0;
            // wordHiddenWidth and wordImageWidth hold the smiley widths of the current word only,
            // while hiddenWidth and imageWidth hold them for the whole of currentLine.
            int wordHiddenWidth=0;
            String temp;
            Font F=owner.fontSource.getFont();
            int hiddenWidth=0;
            //полное имя
            
            if (F.stringWidth(name)<=(usableWidth-F.stringWidth(":"))){
                // не надо разбивать
                if (messageType==0){
                    // When the name fits, it becomes currentLine, so the first words of the text
                    // join it. Its marker's width goes into hiddenWidth because paint does not
                    // draw the marker.
                    currentLine="\\~"+name+":";
                    hiddenWidth+=F.stringWidth("\\~");
                } else if (messageType==1){
                    currentLine="\\`"+name+":";
                    hiddenWidth+=F.stringWidth("\\`");
                } else if (messageType==2){
                    currentLine="\\>"+name+":";
                    hiddenWidth+=F.stringWidth("\\>");
                } else if (messageType==3){
                    currentLine="\\<"+name+":";
                    hiddenWidth+=F.stringWidth("\\<");
                }
            }else{
                // нужно разбить
                temp=MainCanvas.fitToWidth(name,usableWidth-F.stringWidth(":"),owner.fontSource);
                if (messageType==0){
                    lines.addElement("\\~"+(temp)+":");
                } else if (messageType==1){
                    lines.addElement("\\`"+(temp)+":");
                } else if (messageType==2){
                    lines.addElement("\\>"+(temp)+":");
                } else if (messageType==3){
                    lines.addElement("\\<"+(temp)+":");
                }            }

            if (textLen>0){
                // Counts spaces plus one. Example: "a b  c" has spaces at 1, 3 and 4, giving 4
                // words: "a", "b", an empty word and "c". Empty text gives 0 words, so the loop
                // below does not run.
                do{    ++wordCount;}while((startPos2=toDo.indexOf(" ",startPos2)+1)>0);
            }
            
            for(int i=0;i<wordCount;i++){
                if (i<wordCount-1){    //если не конечное слово
                    // Each word but the last ends at the next space, and startPos moves past that
                    // space; the last word runs to the end of the text.
                    temp = toDo.substring(startPos,toDo.indexOf(" ", startPos));
                    startPos = toDo.indexOf(" ", startPos) + 1; //следующее слово
                } else{
                    temp = toDo.substring(startPos, textLen);
                }
                // startPos2 is reused here as the position of the next colon in the word.
                startPos2=temp.indexOf(":");
                semicolonPos=temp.indexOf(";");
                
                String lowerCase=temp.toLowerCase();
                // Each ':' or ';' is tested as a smiley start on the lower-cased word, so ":D"
                // matches ":d". A match adds its text width to hiddenWidth and 12 to imageWidth for
                // the current line, and the same amounts to wordHiddenWidth and wordImageWidth for
                // this word alone.
                while (startPos2>=0 || semicolonPos>=0) {
                    boolean found = false;
                    if (startPos2 == semicolonPos) {
                        break;
                    }

                    // current is the earlier of the colon and semicolon positions, skipping one
                    // that is -1.
                    int current = startPos2 >= 0 && (semicolonPos < 0 || startPos2 < semicolonPos) ? startPos2 : semicolonPos;
                    int code = 0;
                    for (code = 0; code < smileys.length; code++) {
                        if (lowerCase.startsWith(smileys[code], current)) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        wordImageWidth+=12;
                        wordHiddenWidth+=F.stringWidth(smileys[code]);

                        hiddenWidth+=F.stringWidth(smileys[code]);
                        imageWidth+=12;

                        // After a match, both searches resume past the smiley's characters, so
                        // ":-)" is counted once and not rescanned.
                        startPos2 = temp.indexOf(":", current + smileys[code].length());
                        semicolonPos = temp.indexOf(";", current + smileys[code].length());
                    } else {
                        // Without a match the scan moves one character on, and it stops at the end
                        // of the word.
                        if ((current + 1) >= temp.length()) {
                            break;
                        }
                        ++current;
                        startPos2 = temp.indexOf(":", current);
                        semicolonPos = temp.indexOf(";", current);
                    }
                }

                // The width test measures the whole string, including the undrawn marker and the
                // smiley text. So hiddenWidth is subtracted, and imageWidth adds 12 px for each
                // smiley image. Example: a line measuring 80 px, with an 8 px marker and a 6 px ":)",
                // gives 80-8-6+12=78, which is compared with usableWidth.
                if (currentLine.length()>0 && F.stringWidth(currentLine+" "+temp)-hiddenWidth+imageWidth<=usableWidth){
                    // The word fits after a space. If it is the last word, the line is stored now,
                    // because no later pass will store it.
                    currentLine=currentLine.concat(" "+temp);
                    if ((i+1)==wordCount){
                        lines.addElement(currentLine);
                        hiddenWidth=0; imageWidth=0;
                    }
                }else if (currentLine.length()==0 && F.stringWidth(temp)-hiddenWidth+imageWidth<=usableWidth){    //если текущая строка пуста
                    currentLine=currentLine.concat(temp);
                    if ((i+1)==wordCount){
                        lines.addElement(currentLine);
                        hiddenWidth=0; imageWidth=0;
                    }
                } else if (F.stringWidth(temp) - wordHiddenWidth + wordImageWidth>usableWidth) {  // the word alone is wider than usableWidth
                    do {
                        // fitLength counts how many leading characters of temp go onto this line.
                        // It grows by one plain character or by a whole smiley while the adjusted
                        // width stays within usableWidth.
                        int fitLength = 0;
                            
                        while (temp.length() >= fitLength+1) {
                            if ((smiley = findSmileyAt(temp, fitLength)).length() == 0) {
                                // no smiley here: take one more character if it still fits
                                if (currentLine.length()>0){
                                    if (F.stringWidth(currentLine+" "+temp.substring(0,fitLength+1))-hiddenWidth+imageWidth<=usableWidth)
                                        fitLength++;
                                    else
                                        break;
                                }else{
                                    if (F.stringWidth(temp.substring(0,fitLength+1)) - hiddenWidth + imageWidth <=usableWidth)
                                        fitLength++;
                                    else
                                        break;
                                }
                            } else {
                                // a smiley starts here: take it whole if its image still fits
                                if (currentLine.length()>0){
                                    if (F.stringWidth(currentLine+" "+temp.substring(0,fitLength+1))-hiddenWidth+imageWidth+12<=usableWidth){
                                      imageWidth += 12;
                                      hiddenWidth += F.stringWidth(smiley);
                                      fitLength+=smiley.length();
                                    } else
                                        break;
                                }else{
                                    if (F.stringWidth(temp.substring(0,fitLength+1))-hiddenWidth+imageWidth+12<=usableWidth){
                                      imageWidth += 12;
                                      hiddenWidth += F.stringWidth(smiley);
                                      fitLength+=smiley.length();
                                      
                                    } else
                                        break;
                                }
                            }
                        }
                        // If nothing fits after a non-empty currentLine, fitLength stays 0, so
                        // only currentLine (with a trailing space) is stored and the next pass
                        // starts on an empty line.
                        if (currentLine.length()>0){
                            lines.addElement(currentLine+" "+temp.substring(0,fitLength));
                        }else{
                            lines.addElement(temp.substring(0,fitLength));
                        }
                        hiddenWidth=0;                                    
                        imageWidth=0;
                        currentLine="";
                        // The remainder of the word is split again while its raw measured width
                        // still exceeds usableWidth, then it becomes currentLine for the following
                        // words.
                        temp=temp.substring(fitLength,temp.length());
                        //loop while parsing long word
                    } while (F.stringWidth(temp)>usableWidth);
                    currentLine=temp;
                    if ((i+1)==wordCount){
                        lines.addElement(temp);
                        hiddenWidth=0;
                        imageWidth=0;
                    }
                } else{
                    // store the current line and start a new one with this word
                    lines.addElement(currentLine);
                    // This word's smileys were already added to the old line's counters, so the
                    // new line starts with only this word's share of hiddenWidth and imageWidth.
                    imageWidth=wordImageWidth;
                    hiddenWidth=wordHiddenWidth;
                    currentLine="";
                    currentLine=currentLine.concat(temp);
                    if ((i+1)==wordCount){
                        lines.addElement(currentLine);
                        imageWidth=0;
                        hiddenWidth=0;
                    }
                }
                
                // Per-word counters restart for the next word; the line counters carry over until
                // a line is stored.
                wordImageWidth = 0;
                wordHiddenWidth = 0;
            }
            // Moves the window to the newest lines after each message.
            scrollToEnd();
        }
    }

    /**
     * Draws four rows 1, 3, 5 and 7 px wide, each starting 1 px further left and 1 px lower,
     * forming an upward triangle near the right edge at the top of the box.
     */
    private static void drawUpArrow(Graphics g,int left,int top){
        int y=top+2;
        int x=left+innerWidth-6;
        g.setColor(0,0,0);
        for(int i=0;i<4;i++){
            g.drawLine(x,y,x+1+2*i,y);
            --x; ++y;
        }
    }
    /**
     * Mirror of drawUpArrow: rows 7, 5, 3 and 1 px wide, each starting 1 px further right and 1 px
     * lower, near the right edge at the bottom of the box.
     */
    private static void drawDownArrow(Graphics g, int left, int top){
        int x=left+innerWidth-10;
        int y=top+innerHeight-6;
        g.setColor(0,0,0);
        for (int i=3;i>=0;i--) {
            g.drawLine(x,y,x+1+2*i,y);
            ++x; ++y;
        }
    }
    /**
     * If lines exist above, a call made while direction is DOWN only switches to UP, so paint
     * re-anchors at the top, and returns true; later calls shift both bounds up by one. The return
     * value then reports whether the window's lines need more than innerHeight.
     */
    public final boolean scrollUp(){
        synchronized(lines){
            if (lines.size()>0){
                if (firstVisible>0){
                    if (direction!=DIRECTION_UP){
                        direction=DIRECTION_UP;
                        return true;
                    }else{
                        firstVisible--;
                        lastVisible--;
                    }
                }
                int i=firstVisible;
                int remainingHeight=innerHeight;
                // Subtracts lineHeight per window line and stops once remainingHeight reaches 0 or
                // less. With innerHeight 150, remainingHeight goes negative only when lineHeight
                // does not divide 150 evenly: with lineHeight 16 it is 6 after 9 lines and -10
                // after 10, giving true.
                while (i<=lastVisible && remainingHeight>0){
                    remainingHeight-=lineHeight;
                    i++;
                }
                if (remainingHeight<0){
                    direction=DIRECTION_UP;
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }
    }
    public final void scrollToEnd(){
        synchronized(lines){
            lastVisible=lines.size()-1;
            // Example: innerHeight 150 and lineHeight 15 give 148/15=9, a window of 10 lines. With
            // fewer lines, firstVisible clamps to 0 and drawing anchors at the top; otherwise it
            // anchors at the bottom so the newest line is flush with it.
            firstVisible=lastVisible-(innerHeight-2)/(lineHeight);
            if (firstVisible<0){
                firstVisible=0;
                direction=DIRECTION_UP;
            }else{
                direction=DIRECTION_DOWN;
            }
        }
    }
    public final void scrollToStart(){
        synchronized(lines){
            firstVisible=0;
            int i=0;
            int remainingHeight=innerHeight;
            while ((i+1)<=lines.size()-1 && remainingHeight>0){
                remainingHeight-=lineHeight;
                i++;
            }
            lastVisible=i;
            direction=DIRECTION_UP;
        }
    }
    /**
     * Mirror of scrollUp: the first call while direction is UP only switches to DOWN, and later
     * calls shift both bounds down by one until lastVisible reaches the final line.
     */
    public final boolean scrollDown(){
        synchronized(lines){
            if (lines.size()>0){
                if (lastVisible<lines.size()-1){
                    if (direction!=DIRECTION_DOWN){
                        direction=DIRECTION_DOWN;
                        return true;
                    }else{
                        firstVisible++;
                        lastVisible++;
                    }
                }
                int i=firstVisible;
                int remainingHeight=innerHeight;
                while (i<=lastVisible && remainingHeight>0){
                    remainingHeight-=lineHeight;
                    i++;
                }
                if (remainingHeight<0){
                    direction=DIRECTION_DOWN;
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }
    }
    /**
     * The empty string means no smiley starts at startPos, and callers test its length. Matching
     * is done on a lower-cased copy, so ":P" matches ":p".
     */
    private static String findSmileyAt(String msg, int startPos) {
        msg = msg.toLowerCase();
        for (int i = 0; i < smileys.length; i++) {
            if (msg.startsWith(smileys[i], startPos))
                return smileys[i];
        }
        return "";
    }
    /**
     * Both forms of each smiley, with and without "-", map to one code, and ":x" shares the code
     * of ":*". Every entry of smileys has a code; any other string gives 0.
     */
    private static int smileyCode(String smiley){
        int result=0;
        for (int i=0;i<smileys.length;i++){
            if (smiley.compareTo(":)")==0 || smiley.compareTo(":-)")==0){
                result=44; break;
            }else if (smiley.compareTo(":|")==0 || smiley.compareTo(":-|")==0){
                result=45; break;
            }else if (smiley.compareTo(":(")==0 || smiley.compareTo(":-(")==0){
                result=46; break;
            }else if (smiley.compareTo(":d")==0 || smiley.compareTo(":-d")==0){
                result=47; break;
            }else if (smiley.compareTo(";)")==0 || smiley.compareTo(";-)")==0){
                result=48; break;
            }else if (smiley.compareTo(":p")==0 || smiley.compareTo(":-p")==0){
                result=49; break;
            }else if (smiley.compareTo(":s")==0 || smiley.compareTo(":-s")==0){
                result=50; break;
            }else if (smiley.compareTo(":o")==0 || smiley.compareTo(":-o")==0){
                result=51; break;
            }else if (smiley.compareTo(":*")==0 || smiley.compareTo(":-*")==0 || smiley.compareTo(":x")==0){
                result=52; break;
            }
        }
        return result;
    }
}
