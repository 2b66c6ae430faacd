/*
 * Keeps a picker of keyword images: an in-memory imageCache backed by one record store per name or
 * alias, a recent list persisted in store "35", and a two-section grid with a movable selection.
 * addImage and getEntry fill imageCache, where a name maps to its CacheEntry and each alias maps
 * to that name as a String. saveEntry and loadEntry move entries through serializeEntry and
 * deserializeEntry, sharing the static recordStore under storeLock. paint draws the recent section
 * and then the keyword section via drawSection, which fetches images through getEntry. The move
 * and page methods change cursor, recentIndex, listIndex and topRow, and getSelectedText reads the
 * selection from the index fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiGraphics;

/**
 * Thumbnail picker with a recent section on top and the keyword list below. cursor is a 1-based
 * index that runs across all recent cells first (recentRows * gridColumns of them) and then across
 * the keyword cells. Whichever of recentIndex or listIndex is not in use holds -1.
 */
public final class ThumbnailGrid {
    /**
     * Cells per row, computed from the screen width; static, so every instance shares the value
     * set by the latest constructor call or updateLayout.
     */
    private static int gridColumns;
    /**
     * Rows of cells that fit the screen height; drawSection splits them between the recent rows,
     * the two heading rows and the keyword rows.
     */
    private static int gridRows;
    private int cursor = 1;
    private int recentIndex = 1;
    private int listIndex = 1;
    /**
     * 1-based first keyword row of the view; the move and page methods scroll by changing it, and
     * paint passes it to drawSection.
     */
    private int topRow = 1;
    /**
     * Keyed by name or alias: a name maps to its CacheEntry, and an alias maps to its entry's name
     * as a String. It is also the lock that addImage, addPlaceholder and getEntry hold.
     */
    public static Hashtable imageCache = new Hashtable();
    private MainCanvas canvas;
    /**
     * Keywords shown in the grid, in display order; matchKeywords tries these before extraKeywords
     * at each position.
     */
    public static Vector keywords = new Vector(); 
    public static Vector extraKeywords = new Vector();
    public String text = null;
    
    /**
     * Pixel pitch of a cell: the icon plus 3 pixels of spacing.
     */
    private static int cellSize = MainCanvas.iconSize + 3;

    /**
     * Stream fields shared by serializeEntry and deserializeEntry; both methods are static
     * synchronized, so only one call uses them at a time.
     */
    private static ByteArrayInputStream readBuffer = null;
    private static DataInputStream reader = null;
    private static ByteArrayOutputStream writeBuffer = null;
    private static DataOutputStream writer = null;
    /**
     * Store handle shared by the storage methods; each method sets it to null before opening, so a
     * failed open leaves null for its finally block to pass to closeStore.
     */
    private static RecordStore recordStore = null;
    /**
     * Serializes saveEntry and loadEntry, which both open and close stores through recordStore.
     */
    private static final Object storeLock = new Object();
    private static CacheEntry loadedEntry = null;

    /**
     * Cell counter shared between paint and drawSection: a 0-based position in recentItems during
     * the recent pass, and a 1-based keyword number during the keyword pass.
     */
    private static int drawCount = 0;
    /**
     * True unless the current cell drew an image; it is set back to true after each cell, so the
     * next empty cell gets its dotted frame.
     */
    private static boolean drawBorder = true;
    /**
     * Rows given to the recent section; refreshed by each countRecentRows call.
     */
    private int recentRows = 1;
    /**
     * Recent names, oldest first; addRecent appends at the end and drops from the front.
     */
    private static Vector recentItems;

    /**
     * Sets the shared static grid size and loads the recent list from store "35"; because both are
     * static, a new instance resets them for all instances.
     */
    public ThumbnailGrid(MainCanvas mainCanvas) {
        canvas = mainCanvas;
        // screenWidth is divided here as a pixel width, with two columns kept free, e.g. 176 / 19 =
        // 9, minus 2 gives 7 columns. Rows come from screenHeight the same way.
        gridColumns = MainCanvas.screenWidth / cellSize - 2;
        gridRows = MainCanvas.screenHeight / cellSize - 2;
        recentItems = loadRecent();
    }

    /**
     * Recomputes the cell size and grid dimensions from the current icon and screen sizes with the
     * constructor's formulas; recentItems is left as it is.
     */
    public static void updateLayout() {
        cellSize = MainCanvas.iconSize + 3;
        gridColumns = MainCanvas.screenWidth / cellSize - 2;
        gridRows = MainCanvas.screenHeight / cellSize - 2;
    }

    /**
     * Scans input left to right and, at each position, takes the first keyword in keywords order
     * that starts there, else the first in extraKeywords, then jumps past it. Returns the matched
     * keywords joined by single spaces in order of first match, or null when nothing matches or
     * input is empty. A keyword already contained in the result text, even inside a longer one, is
     * not added again. E.g. with keywords ":)" and ":(", input "a:)b:(:)" gives ":) :(".
     */
    public static String matchKeywords(String input) {
        // Takes the keywords lock before the extraKeywords lock; paint and drawSection also take
        // the keywords lock.
        synchronized(keywords) {
            synchronized(extraKeywords) {
                String result = null;
                int i = 0;

                for (i = 0; i < input.length(); i++) {
                    boolean found = false;

                    for (int j = 0; j < keywords.size(); j++) {
                        String kw = keywords.elementAt(j).toString();
                        if (!input.startsWith(kw, i)) continue;

                        if (result == null) {
                            result = kw;
                        } else if (result.indexOf(kw) < 0) {
                            result = result.concat(new StringBuffer(" ").append(kw).toString());
                        }

                        // Minus one because the for loop adds one, which leaves i on the character
                        // after the match.
                        i += (kw.length() - 1);
                        found = true;
                        break;
                    }

                    if (!found) {
                        for (int j = 0; j < extraKeywords.size(); j++) {
                            String kw = extraKeywords.elementAt(j).toString();
                            if (!input.startsWith(kw, i)) continue;

                            if (result == null) {
                                result = kw;
                            } else if (result.indexOf(kw) < 0) {
                                result = result.concat(new StringBuffer(" ").append(kw).toString());
                            }

                            i += (kw.length() - 1);
                            break;
                        }
                    }
                }

                return result;
            }
        }
    }

    /**
     * listIndex -1 means the cursor is in the recent section. That section is drawn newest first,
     * so recentIndex 1 maps to the last element. An empty cell gives "".
     */
    public final synchronized String getSelectedText() {
        if (listIndex == -1) {
            return recentIndex <= recentItems.size() 
                   ? recentItems.elementAt(recentItems.size() - recentIndex).toString() 
                   : "";
        }
        return listIndex <= keywords.size() 
               ? keywords.elementAt(listIndex - 1).toString() 
               : "";
    }

    /**
     * Deletes every record store whose name starts with "e", which covers each saved entry and
     * alias record; the recent store "35" is kept. A store that fails to delete is skipped.
     * Returns false when listing fails; with no stores at all, listRecordStores returns null and
     * the length access throws, which also gives false.
     */
    public static boolean clearRecordStores() {
        try {
            String[] stores = RecordStore.listRecordStores();

            for (int x = 0; x < stores.length; x++) {
                if (stores[x].startsWith("e")) {
                    try {
                        RecordStore.deleteRecordStore(stores[x]);
                    } catch (Exception ex) {
                    }
                }
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // Record layout: flag (1 = full entry with image, 0 = alias entry), name, aliases[, label, image length, image bytes]
    private static synchronized byte[] serializeEntry(CacheEntry entry, byte[] imageData) throws IOException {
        // Synchronized because writer and writeBuffer are shared static fields. entry.image only
        // chooses the flag; the bytes written are imageData, so it must be non-null for a
        // full entry. Returns null on any write failure.
        try {
            writeBuffer = new ByteArrayOutputStream();
            writer = new DataOutputStream(writeBuffer);

            if (entry.image != null) {
                writer.writeInt(1);
                writer.writeUTF(entry.name);
                writer.writeUTF(entry.aliases);
                writer.writeUTF(entry.label);
                // The length prefix lets deserializeEntry size its buffer before it reads the
                // image bytes.
                writer.writeInt(imageData.length);
                writer.write(imageData);
            } else {
                writer.writeInt(0);
                writer.writeUTF(entry.name);
                writer.writeUTF(entry.aliases);
            }

            writer.flush();
        } catch (Exception ex) {
            return null;
        } finally {
            if (writeBuffer != null) {
                writeBuffer.close();
            }
            if (writer != null) {
                writer.close();
            }
        }

        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read here.
        return writeBuffer.toByteArray();
    }

    /**
     * Reads the layout serializeEntry writes: flag 0 gives an alias entry with only name and
     * aliases, and any other flag gives a full entry whose bytes are decoded into an Image.
     * Returns null if reading or image decoding throws.
     */
    private static synchronized CacheEntry deserializeEntry(byte[] data) throws IOException {
        loadedEntry = null;

        try {
            readBuffer = new ByteArrayInputStream(data);
            reader = new DataInputStream(readBuffer);
            loadedEntry = new CacheEntry();

            int hasImage = reader.readInt();

            if (hasImage == 0) {
                loadedEntry.name = reader.readUTF();
                loadedEntry.aliases = reader.readUTF();
            } else {
                loadedEntry.name = reader.readUTF();
                loadedEntry.aliases = reader.readUTF();
                loadedEntry.label = reader.readUTF();
                byte[] imgData = new byte[reader.readInt()];
                reader.read(imgData, 0, imgData.length);
                loadedEntry.image = Image.createImage(imgData, 0, imgData.length);
            }
        } catch (Exception ex) {
            return null;
        } finally {
            if (readBuffer != null) {
                readBuffer.close();
            }
            if (reader != null) {
                reader.close();
            }
        }

        return loadedEntry;
    }

    /**
     * Writes one entry into its own store, named "e" plus the name for a full entry or "e" plus
     * the alias for an alias entry, kept as record 1: added when the store is empty, overwritten
     * otherwise. A full store triggers clearRecordStores and returns false; any other exception is
     * swallowed and the method still returns true.
     */
    private static boolean saveEntry(String name, String aliases, String label, byte[] imgData) {
        synchronized(storeLock) {
            recordStore = null;

            Image image = null;

            try {
                // Alias entries carry no image data
                if (imgData != null) {
                    // The image is decoded only so that serializeEntry writes the full-entry flag;
                    // the bytes stored are imgData itself.
                    image = Image.createImage(imgData, 0, imgData.length);
                }
                CacheEntry entry = new CacheEntry(name, aliases, label, image);
                byte[] serialized = serializeEntry(entry, imgData);

                recordStore = RecordStore.openRecordStore(
                    new StringBuffer("e").append(imgData != null ? name : aliases).toString(), 
                    true
                );

                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(serialized, 0, serialized.length);
                } else {
                    recordStore.setRecord(1, serialized, 0, serialized.length);
                }
            } catch (RecordStoreFullException rsfe) {
                clearRecordStores();
                return false;
            } catch (Exception ex) {
            } finally {
                MainCanvas.closeStore(recordStore);
            }

            return true;
        }
    }

    /**
     * Registers an entry under name and under each space-separated alias, both in imageCache and
     * in storage. Nothing happens if getEntry already finds name in memory or in storage. Each
     * alias is mapped to name and saved as its own alias record before the full entry is decoded,
     * cached and saved. A save that meets a full store ends the method, and mappings already put
     * into imageCache stay. E.g. aliases " smile happy " trims to "smile happy" and gives alias
     * records for "smile" and "happy".
     */
    public static void addImage(String name, String aliases, String label, byte[] imgData) {
        synchronized(imageCache) {
            int idx = 0;
            int nextIdx = 0;
            Image image = null;
            
            if (aliases != null) {
                aliases = aliases.trim();
            }
            
            if (getEntry(name) != null) {
                return;
            }
            
            if (aliases != null) {
                while (idx < aliases.length()) {
                    nextIdx = aliases.indexOf(" ", idx);
                    if (nextIdx == -1) {
                        nextIdx = aliases.length();
                    }
                    String alias = aliases.substring(idx, nextIdx);
                    imageCache.put(alias, name);
                    
                    if (!saveEntry(name, alias, null, null)) {
                        return;
                    }
                    
                    // Step over the space; an idx past the end ends the loop.
                    idx = nextIdx + 1;
                }
            }
            
            image = Image.createImage(imgData, 0, imgData.length);
            imageCache.put(name, new CacheEntry(name, aliases, label, image));
            
            if (!saveEntry(name, aliases, label, imgData)) {
                return;
            }
        }
    }

    /**
     * Caches an entry in memory only, with label "not found" and no aliases. It is not saved, so
     * it lasts only while the program runs, and addImage for the same name returns early while it
     * is cached.
     */
    public static void addPlaceholder(String name, Image placeholder) {
        synchronized(imageCache) {
            imageCache.put(name, new CacheEntry(name, null, "not found", placeholder));
        }
    }

    /**
     * Opens store "e" plus name without creating it and decodes record 1; a missing store, a
     * missing record or bad data all give null.
     */
    private static CacheEntry loadEntry(String name) {
        synchronized(storeLock) {
            recordStore = null;

            try {
                recordStore = RecordStore.openRecordStore(new StringBuffer("e").append(name).toString(), false);
                byte[] entryData = recordStore.getRecord(1);
                return deserializeEntry(entryData);
            } catch (Exception ex) {
                return null;
            } finally {
                MainCanvas.closeStore(recordStore);
            }
        }
    }

    /**
     * Looks in imageCache first, then in storage. A loaded alias record leads to a second load of
     * its full entry by name. After a load, the full entry and all its aliases go back into
     * imageCache, so later lookups stay in memory. Returns null when neither place holds the name,
     * or when an alias record's full entry cannot be loaded.
     */
    public static CacheEntry getEntry(String name) {
        synchronized(imageCache) {
            CacheEntry cached = null;

            if (imageCache.containsKey(name)) {
                // Aliases map to the name of the full entry
                if (imageCache.get(name) instanceof String) {
                    name = imageCache.get(name).toString();
                }
                return (CacheEntry) imageCache.get(name);
            }

            cached = loadEntry(name);

            if (cached != null) {
                // A full entry, loaded under its own name.
                if (cached.image != null) {
                    imageCache.put(name, cached);
                    // With no aliases there is nothing more to register.
                    if (cached.aliases == null || cached.aliases.length() == 0) {
                        return cached;
                    }
                } else {
                    // An alias record: its name field holds the full entry's name, which is loaded
                    // next.
                    cached = loadEntry(cached.name);
                    // The full entry may be missing or unreadable while its alias record exists.
                    if (cached == null) {
                        return null;
                    }
                    imageCache.put(cached.name, cached);
                }

                // Registers each space-separated alias of the full entry, e.g. "smile happy" puts
                // "smile" and "happy" into imageCache, both mapping to the entry's name.
                int idx = 0;

                while (idx < cached.aliases.length()) {
                    int nextIdx = cached.aliases.indexOf(" ", idx);
                    if (nextIdx == -1) {
                        nextIdx = cached.aliases.length();
                    }
                    imageCache.put(cached.aliases.substring(idx, nextIdx), cached.name);
                    idx = nextIdx + 1;
                }

                // Read back from imageCache, which now holds the full entry under its name.
                return (CacheEntry) imageCache.get(cached.name);
            }

            return null;
        }
    }

    /**
     * Draws one section. With drawRecent, cells start at column 0 and drawCount counts up from 0
     * over recentItems, newest first. Otherwise cells use columns 1 to gridColumns, and each cell
     * shows the 1-based keyword (keywordRow - 1) * gridColumns + col, with one row per
     * keywordRow.
     */
    private void drawSection(Graphics g, int startX, int startY, int keywordRow, boolean drawRecent) {
        synchronized(keywords) {
            CacheEntry entry;
            Image img = null;
            String caption = null;
            int origX = startX;

            // Scrolls the keyword view by listIndex once it passes the first (gridRows - 3) *
            // gridColumns keywords. E.g. 8 rows and 7 columns give a threshold of 35, and
            // listIndex 36 starts the view at keyword row 2. Below the threshold, including
            // listIndex -1, the view starts at row 1; in the other cases the passed keywordRow
            // stays.
            if (!drawRecent && listIndex > (gridRows - 3) * gridColumns 
                    && keywords.size() > (gridRows - 3) * gridColumns) {
                keywordRow = (listIndex - 1 - (gridRows - 3) * gridColumns) / gridColumns + 2;
            } else if (!drawRecent && listIndex < (gridRows - 3) * gridColumns) {
                keywordRow = 1;
            }

            // Recent rows run from 0 to recentRows - 1, and keyword rows from 1 to gridRows -
            // recentRows - 2. E.g. 8 grid rows and one recent row give 5 keyword rows, which
            // leaves room for the two headings. Each row moves startY down one cell.
            for (int row = (drawRecent ? 0 : 1); 
                 drawRecent ? (row < recentRows) : (row < gridRows - recentRows - 1); 
                 row++, startY += cellSize) {
                // Both ranges give gridColumns cells; the keyword range is 1-based because col
                // feeds the keyword number below.
                for (int col = (drawRecent ? 0 : 1); 
                     drawRecent ? (col < gridColumns) : (col <= gridColumns); 
                     col++, startX += cellSize) {
                    
                    entry = null;

                    if (drawRecent) {
                        // Cells past the end of recentItems stay empty.
                        if (drawCount < recentItems.size()) {
                            entry = getEntry(
                                (String) recentItems.elementAt(recentItems.size() - drawCount - 1)
                            );
                        }
                    } else {
                        // E.g. keywordRow 2 with 7 columns and col 3 gives keyword 10.
                        drawCount = (keywordRow - 1) * gridColumns + col;
                        if (drawCount <= keywords.size()) {
                            entry = getEntry(
                                keywords.elementAt(drawCount - 1).toString()
                            );
                        }
                    }

                    if (entry != null) {
                        img = entry.image;
                    }

                    if (img != null) {
                        g.drawImage(img, startX, startY, Graphics.TOP | Graphics.LEFT);
                        drawBorder = false;
                    } else if (drawCount <= keywords.size() && !drawRecent) {
                        canvas.requestEmoticon(keywords.elementAt(drawCount - 1).toString());
                    }

                    if (drawBorder) {
                        g.setColor(UiGraphics.getResourceValue(70));
                        g.setStrokeStyle(Graphics.DOTTED);
                        g.drawRect(startX, startY, MainCanvas.iconSize, MainCanvas.iconSize);
                        g.setStrokeStyle(Graphics.SOLID);
                    }

                    drawBorder = true;

                    // recentIndex is 1-based while the recent drawCount is 0-based, hence the + 1;
                    // in the keyword pass both are 1-based. Only the section in use can match,
                    // since the other index holds -1.
                    if ((drawRecent && recentIndex == drawCount + 1) 
                        || (!drawRecent && listIndex == drawCount)) {
                        
                        g.setColor(UiGraphics.getResourceValue(71));
                        g.drawRect(startX - 2, startY - 2, cellSize, cellSize);
                        g.drawRect(startX - 3, startY - 3, cellSize + 2, cellSize + 2);

                        if (img != null) {
                            // The selected image is repeated at the left of the caption line below
                            // the grid.
                            g.drawImage(img, origX, gridRows * cellSize + 12, Graphics.TOP | Graphics.LEFT);
                        }

                        if (entry != null) {
                            // The caption reads "[label] name", with the label cut to half the
                            // screen width.
                            caption = new StringBuffer("[")
                                .append(MainCanvas.truncateToWidth(
                                    entry.label, 
                                    MainCanvas.screenWidth / 2, 
                                    g
                                ))
                                .append("] ")
                                .append(entry.name)
                                .toString();
                        }
                    }

                    // Cleared for each cell, so an image never carries into a later empty cell.
                    img = null;

                    // The keyword pass recomputes drawCount for each cell, so only the recent pass
                    // counts here, empty cells included.
                    if (drawRecent) {
                        drawCount++;
                    }
                }

                // Next row: advance the keyword row and return to the left edge.
                keywordRow++;
                startX = origX;
            }

            // The caption is drawn once, after all cells, to the right of the preview image and
            // cut to the remaining width.
            if (caption != null) {
                g.setColor(UiGraphics.getResourceValue(69));
                g.drawString(
                    MainCanvas.truncateToWidth(
                        caption, 
                        MainCanvas.screenWidth - origX - cellSize - 2, 
                        g
                    ), 
                    origX + cellSize, 
                    gridRows * cellSize + 12, 
                    Graphics.TOP | Graphics.LEFT
                );
            }

            // Arrows appear only when there are more keywords than the (gridRows - 3) *
            // gridColumns threshold. For positive listIndex, (listIndex / gridColumns + 1) *
            // gridColumns is the smallest multiple of gridColumns above it, e.g. 36 with 7 columns
            // gives 42. The down arrow shows while keywords extend past that value, and the up
            // arrow once it exceeds the threshold.
            if (!drawRecent) {
                if ((gridRows - 3) * gridColumns < keywords.size() 
                    && (listIndex / gridColumns + 1) * gridColumns < keywords.size()) {
                    UiGraphics.drawDownArrow(g, startX + gridColumns * cellSize, cellSize * gridRows);
                }

                if ((gridRows - 3) * gridColumns < keywords.size() 
                    && (listIndex / gridColumns + 1) * gridColumns > (gridRows - 3) * gridColumns) {
                    UiGraphics.drawUpArrow(
                        g, 
                        startX + gridColumns * cellSize, 
                        (MainCanvas.contentHeight - gridRows * cellSize) / 2 + cellSize * 3
                    );
                }
            }
        }
    }

    /**
     * Draws the headings and both sections under the keywords lock, which drawSection takes again;
     * Java monitors are reentrant.
     */
    public final void paint(Graphics g) {
        synchronized(keywords) {
            UiGraphics.drawPanelBackground(
                g, 
                0, 
                0, 
                2, 
                MainCanvas.screenWidth, 
                MainCanvas.screenHeight
            );

            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // The recent pass in drawSection counts up from this shared static counter.
            drawCount = 0;

            // When all three are still 1, as at construction, the selection is placed on the first
            // recent cell by switching listIndex to -1.
            if (cursor == 1 && listIndex == 1 && recentIndex == 1) {
                recentIndex = 1;
                listIndex = -1;
            }

            g.setColor(UiGraphics.getResourceValue(69));
            g.setStrokeStyle(Graphics.SOLID);
            // Each heading sits one row above its section; the keyword section starts recentRows +
            // 2 rows down. contentHeight is used for vertical centering, while gridRows comes from
            // screenHeight.
            g.drawString(
                UiGraphics.getStringResource(236), 
                (MainCanvas.screenWidth - gridColumns * cellSize) / 2, 
                (MainCanvas.contentHeight - gridRows * cellSize) / 2 + cellSize - cellSize, 
                Graphics.TOP | Graphics.LEFT
            );

            // The recent section starts one row below its heading.
            drawSection(
                g, 
                (MainCanvas.screenWidth - gridColumns * cellSize) / 2, 
                (MainCanvas.contentHeight - gridRows * cellSize) / 2 + cellSize, 
                topRow, 
                true
            );

            g.setColor(UiGraphics.getResourceValue(69));
            g.drawString(
                UiGraphics.getStringResource(20), 
                (MainCanvas.screenWidth - gridColumns * cellSize) / 2, 
                (MainCanvas.contentHeight - gridRows * cellSize) / 2 + (recentRows + 2) * cellSize - cellSize + 1, 
                Graphics.TOP | Graphics.LEFT
            );

            drawSection(
                g, 
                (MainCanvas.screenWidth - gridColumns * cellSize) / 2, 
                (MainCanvas.contentHeight - gridRows * cellSize) / 2 + (recentRows + 2) * cellSize, 
                topRow, 
                false
            );

            // Drawn last, so the corners sit over both sections.
            UiGraphics.drawFrameCorners(
                g, 
                0, 
                0, 
                2, 
                MainCanvas.screenWidth, 
                MainCanvas.screenHeight
            );
        }
    }

    /**
     * Rows needed for recentItems, rounded up and at least 1. With 7 columns: 0 items give 1, 7
     * give 1, 8 give 2. The result is also stored in recentRows, which drawSection and the cursor
     * moves read.
     */
    private int countRecentRows() {
        if (recentItems.size() % gridColumns == 0) {
            recentRows = recentItems.size() / gridColumns;
            if (recentItems.size() == 0) {
                recentRows = 1;
            }
        } else {
            recentRows = recentItems.size() / gridColumns + 1;
        }

        return recentRows == 0 ? 1 : recentRows;
    }

    /**
     * Moves the selection up one row (gridColumns cells). When cursor lies within topRow *
     * gridColumns, the view also scrolls up a row, and at topRow 1 the move is refused with false.
     * In both branches the new cursor is then mapped to recentIndex or listIndex.
     */
    public final boolean movePrevious() {
        synchronized(this) {
            if (topRow * gridColumns >= cursor) {
                if (topRow == 1) {
                    return false;
                }

                topRow--;
                cursor -= gridColumns;

                // Cells up to countRecentRows() * gridColumns belong to the recent section, and
                // landing on an empty one snaps to the first recent item. Past that point,
                // listIndex is the offset into keywords, e.g. 7 columns, one recent row and cursor
                // 10 give listIndex 3.
                if (cursor <= countRecentRows() * gridColumns) {
                    recentIndex = cursor;
                    listIndex = -1;

                    if (recentIndex > recentItems.size()) {
                        recentIndex = 1;
                        cursor = 1;
                    }
                } else {
                    listIndex = cursor - countRecentRows() * gridColumns;
                    recentIndex = -1;
                }
            } else {
                cursor -= gridColumns;

                if (cursor <= countRecentRows() * gridColumns) {
                    recentIndex = cursor;
                    listIndex = -1;

                    if (recentIndex > recentItems.size()) {
                        recentIndex = 1;
                        cursor = 1;
                    }
                } else {
                    listIndex = cursor - countRecentRows() * gridColumns;
                    recentIndex = -1;
                }
            }

            return true;
        }
    }

    /**
     * Moves the selection down one row. While cursor is within (topRow + gridRows - 3) *
     * gridColumns cells the view stays; past that, the view scrolls down a row unless that bound
     * already exceeds the keyword count, in which case the move is refused.
     */
    public final boolean moveNext() {
        synchronized(this) {
            if ((topRow + gridRows - 3) * gridColumns >= cursor) {
                cursor += gridColumns;

                if (cursor < countRecentRows() * gridColumns) {
                    recentIndex = cursor;
                    listIndex = -1;
                } else {
                    // The row step is undone when the whole keyword list is shorter than the
                    // (gridRows - 3) * gridColumns threshold and the old listIndex plus one row
                    // passes that threshold.
                    if (listIndex + gridColumns > (gridRows - 3) * gridColumns 
                        && (gridRows - 3) * gridColumns > keywords.size()) {
                        cursor -= gridColumns;
                    }
                    listIndex = cursor - countRecentRows() * gridColumns;
                    recentIndex = -1;
                }
            } else if ((topRow + gridRows - 3) * gridColumns > keywords.size()) {
                return false;
            } else {
                topRow++;
                cursor += gridColumns;

                if (cursor < countRecentRows() * gridColumns) {
                    recentIndex = cursor;
                    listIndex = -1;
                } else {
                    listIndex = cursor - countRecentRows() * gridColumns;
                    recentIndex = -1;
                }
            }

            return true;
        }
    }

    /**
     * Moves the selection one cell right. From the last column (cursor a multiple of gridColumns)
     * it wraps to the first cell of the next row. That wrap is refused when cursor is at least the
     * keyword count plus all recent cells, e.g. 30 keywords and one recent row of 7 give 37. The
     * view scrolls when the cursor passes its last row.
     */
    public final boolean moveForward() {
        synchronized(this) {
            if (cursor % gridColumns == 0) {
                if (cursor >= keywords.size() + countRecentRows() * gridColumns) {
                    return false;
                }

                cursor++;

                // recentRows here is the value countRecentRows stored just above, so that call has
                // to come first.
                if (cursor < recentRows * gridColumns) {
                    recentIndex = cursor;
                    listIndex = -1;
                } else {
                    listIndex = cursor - countRecentRows() * gridColumns;
                    recentIndex = -1;
                }

                if ((topRow + gridRows - 1) * gridColumns < cursor) {
                    topRow++;
                }
            } else if (cursor < recentRows * gridColumns) {
                cursor++;
                recentIndex = cursor;
                listIndex = -1;
            } else {
                cursor++;
                listIndex = cursor - countRecentRows() * gridColumns;
                recentIndex = -1;
            }

            return true;
        }
    }

    /**
     * Moves the selection one cell left. From the first column (cursor % gridColumns == 1) it
     * wraps to the last cell of the previous row, is refused at cursor 1, and scrolls the view up
     * a row when (topRow - 1) * gridColumns exceeds the new cursor.
     */
    public final boolean moveBackward() {
        synchronized(this) {
            if (cursor % gridColumns == 1) {
                if (cursor <= 1) {
                    return false;
                }

                cursor--;

                if (cursor <= countRecentRows() * gridColumns) {
                    recentIndex = cursor;
                    listIndex = -1;

                    // Landing on an empty recent cell snaps to the last filled one, or to the
                    // first cell when none is filled.
                    if (recentIndex > recentItems.size()) {
                        recentIndex = recentItems.size() > 0 ? recentItems.size() : 1;
                        cursor = recentIndex;
                    }
                } else {
                    listIndex = cursor - countRecentRows() * gridColumns;
                    recentIndex = -1;
                }

                if ((topRow - 1) * gridColumns > cursor) {
                    topRow--;
                }
            } else if (cursor <= countRecentRows() * gridColumns) {
                cursor--;
                recentIndex = cursor;
                listIndex = -1;
            } else {
                cursor--;
                listIndex = cursor - countRecentRows() * gridColumns;
                recentIndex = -1;
            }

            return true;
        }
    }

    /**
     * Advances the view by gridRows - 1 rows, so one row overlaps. Near the end it aligns the view
     * so the last keyword row is at the bottom, e.g. 50 keywords in 7 columns make 8 rows, and
     * with 5 rows topRow becomes 8 - 5 + 1 = 4. The cursor moves to the first cell of the top
     * row. Returns false when the view already reaches past the end of the list.
     */
    public final boolean pageDown() {
        synchronized(this) {
            if ((topRow + gridRows - 1) * gridColumns > keywords.size()) {
                return false;
            }

            // If a further full page still ends before the last keyword, step by gridRows - 1
            // rows; otherwise align the view to the end.
            if ((topRow + 2 * gridRows - 1) * gridColumns < keywords.size()) {
                topRow += gridRows - 1;
                cursor = (topRow - 1) * gridColumns + 1;
            } else {
                topRow = UiGraphics.ceilDivide(keywords.size(), gridColumns) - gridRows + 1;
                cursor = (topRow - 1) * gridColumns + 1;
            }

            return true;
        }
    }

    /**
     * Moves the view back gridRows - 1 rows, clamped at the top, where the cursor returns to 1.
     * E.g. topRow 10 with 5 rows gives 6 and, with 7 columns, cursor 36. Refused at topRow 1. Like
     * pageDown, it changes only topRow and cursor, and recentIndex and listIndex keep their
     * values.
     */
    public final boolean pageUp() {
        synchronized(this) {
            if (topRow == 1) {
                return false;
            }

            if (topRow - gridRows + 1 <= 1) {
                topRow = 1;
                cursor = 1;
            } else {
                topRow = topRow - gridRows + 1;
                cursor = (topRow - 1) * gridColumns + 1;
            }

            return true;
        }
    }

    /**
     * Appends each name not already present, ignoring case, and drops the oldest first once
     * gridColumns names are held. It then rewrites store "35" with one record per name, oldest
     * first. A name repeated within recent is added once, since each one is checked against the
     * updated list. E.g. with 7 columns and 7 names held, adding a new name removes the first.
     * Storage errors are ignored.
     */
    public static void addRecent(Vector recent) {
        boolean exists = false;

        for (int i = 0; i < recent.size(); i++) {
            exists = false;
            for (int j = 0; j < recentItems.size(); j++) {
                if (recent.elementAt(i).toString().toUpperCase()
                        .equals(recentItems.elementAt(j).toString().toUpperCase())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // The size test keeps firstElement from throwing on an empty list when gridColumns
                // is 0 or less.
                if (recentItems.size() >= gridColumns && recentItems.size() > 0) {
                    recentItems.removeElement(recentItems.firstElement());
                }
                recentItems.addElement(recent.elementAt(i).toString());
            }
        }

        recordStore = null;

        try {
            // Deleting before reopening means the new store starts with no records, so record ids
            // run from 1 to n in list order, as loadRecent reads them.
            RecordStore.deleteRecordStore("35");
        } catch (Exception e) {
        }

        try {
            recordStore = RecordStore.openRecordStore("35", true);

            for (int i = 0; i < recentItems.size(); i++) {
                byte[] data = ((String) recentItems.elementAt(i)).getBytes();
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            MainCanvas.closeStore(recordStore);
        }
    }

    /**
     * Reads store "35", creating it empty if absent, and takes records 1 to getNumRecords() in
     * order, oldest name first. On an error the stack trace is printed and the names read so far
     * are returned.
     */
    private static Vector loadRecent() {
        Vector result = new Vector();
        recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("35", true);
            if (recordStore != null && recordStore.getNumRecords() > 0) {
                for (int i = 0; i < recordStore.getNumRecords(); i++) {
                    result.addElement(new String(recordStore.getRecord(i + 1)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MainCanvas.closeStore(recordStore);
        }

        return result;
    }
}
