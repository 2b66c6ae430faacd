/*
 * Keeps and draws a scrollable list of chat-room categories and rooms for a MIDP canvas. One
 * static Vector of ListEntry objects holds a fixed entry at index 0, then category entries (kind
 * 0), each followed directly by its rooms (kind 1). The static cursor, topIndex and bottomIndex
 * fields hold the selection and the visible window, so every instance shares them. The navigation
 * methods move these indices through findNext and findPrevious, which step over rooms of depth 1,
 * and most changes end with layoutFrom, which recomputes bottomIndex. insertItem and removeItem
 * keep categories in name order and rooms ordered inside their category while updating the
 * category's roomCount, and paint draws either downward from topIndex or upward from bottomIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatRoomList {
    private ChatApp                mApp;                  // owning application
    public static int              bottomIndex   = 0;  // index of the last visible entry
    public static int              topIndex      = 0;  // index of the first visible entry
    private static Vector          items;     // the vector of rooms and categories
    /**
     * Index of the highlighted entry; like the other view fields it is static and shared, and
     * getCursorIndex reads it under the items lock.
     */
    private static int             cursor;    
    
    /**
     * Row height in pixels, set by the constructor from the canvas font and kept at least
     * iconWidth + 1; all layout and scroll steps count space in multiples of it.
     */
    public static int rowHeight;
    public static int margin        = 2;
    /**
     * Spacing unit for category and header rows: the icon sits at gap and the label at 2 * gap +
     * iconWidth.
     */
    public static int gap           = 3;
    /**
     * Evaluated once at class initialization from ChatApp's screen size at that moment; margin
     * must stay declared above, since static fields initialize in textual order.
     */
    public static int listWidth     = ChatApp.screenWidth  - 2 * margin;
    public static int listHeight    = ChatApp.screenHeight - 2 * margin;
    /**
     * Spacing unit for room rows: the icon sits at 2 * iconGap and the name at 3 * iconGap +
     * iconWidth.
     */
    public static int iconGap       = 4;
    private static int scrollDirection          = 0;        // the last direction of one-line scrolling
    private static int iconWidth                = 12;        // the width of icons.
    private static boolean redraw	      = false; // a flag indicating whether a complete redraw is required.
    
    public ChatRoomList( ChatApp app) {
        mApp = app;
        // items is static, so building a second list replaces the shared Vector. The entry added
        // below makes index 0 always exist, and getCategories skips it.
        items = new Vector();
        cursor = 0;
        // A font baseline of 14 gives 20; a baseline of 5 gives 11, which the next check raises to
        // 13.
        rowHeight = mApp.canvas.getFont().getBaselinePosition() + 6;
        if( rowHeight < iconWidth + 1)
            rowHeight = iconWidth + 1;
        items.addElement( new ListEntry());
    }
    
    /**
     * Sets the flag that makes the next paint draw downward from topIndex instead of choosing a
     * direction; paint clears it.
     */
    public static void setRedraw(boolean status){
    	redraw = status;
    }
    
    /**
     * Jumps to the end of the list: the cursor and bottomIndex go to the last entry the cursor may
     * rest on, and topIndex is found by counting rows upward from it.
     */
    public final void recalcViewport() {
    	synchronized( items) {
            int index = items.size() - 1;
            // When the list ends in depth-1 rooms, the do-while walks back over every trailing
            // room to the entry before them, so the cursor never lands on one.
            if( getItem( index).getKind() == 1 && getItem( index).getRoom().depth == 1) {
                do 
                    index--;
                while( getItem( index).getKind() == 1);
            }
            int freeSpace = listHeight;           
            bottomIndex = index;
            cursor = index;
            while( freeSpace >= 0 && index >= 0) {
                // Runs of rooms met inside the window are stepped over the same way, and only the
                // entry before them uses a row.
                if( getItem( index).getKind() == 1 && getItem( index).getRoom().depth == 1) {
                    do 
                        index--;
                    while( getItem( index).getKind() == 1);                    
                }
                // With listHeight 100 and rowHeight 20, the loop still runs at freeSpace 0, so it
                // steps over six entries and topIndex ends five above bottomIndex.
                freeSpace -= rowHeight;
                index--;
            }
            topIndex = index + 1;
    	}
    }
    
    /**
     * Pages down: the first press only moves the cursor to bottomIndex, and a press while already
     * there starts a new page at bottomIndex.
     */
    public final void moveDown() {
    	synchronized( items) {
	        if( getCursorIndex() != bottomIndex)
	            cursor = bottomIndex;
	        else {
	            topIndex = bottomIndex;
	            int spaceUsed = 0;   
	            int index = bottomIndex;
	            // Rows are counted from the old bottom entry, jumping over the rooms of collapsed
	            // categories; with listHeight 100, rowHeight 20 and no jumps, five entries fit and
	            // the new bottomIndex is the old one plus 4.
	            while( spaceUsed < listHeight && index <= items.size() - 1) {
	            	spaceUsed += rowHeight;
	            	if( getItem( index).getKind() == 0 && ( getItem( index).getScroll().collapsed == true))
	            		index += getItem( index).getScroll().roomCount;
	            	
	                index++;
	            }
	            // The entries ran out before the page filled, so the view snaps to the end
	            // instead.
	            if( spaceUsed < listHeight)
	            	recalcViewport();
	            else {
	            		bottomIndex = index - 1;
	            		cursor = index - 1;
	            }
	        }
    	}
    }
    
    /**
     * Puts entry 0 at the top and under the cursor; layoutFrom then sets bottomIndex to match.
     */
    public final void scrollToTop() {
    	synchronized( items) {
	        topIndex = 0;
	        cursor = 0;
	        layoutFrom( topIndex); 
    	}
    }
    
    /**
     * Pages up, mirroring moveDown: the first press moves the cursor to topIndex, and the next one
     * builds a page that ends at the old topIndex.
     */
    public final void moveUp() {
    	synchronized( items){
	        if( getCursorIndex() != topIndex)
	            cursor = topIndex;
	        else {
	            // bottomIndex is set to the old topIndex here and is not recomputed by layoutFrom.
	            bottomIndex = topIndex;
	            int spaceUsed = listHeight;         
	            int index = topIndex;
	            // With listHeight 100, rowHeight 20 and no skipped rooms, the loop passes six
	            // entries, from spaceUsed 100 down to -20, and the new topIndex is five above the
	            // old one.
	            while( spaceUsed >= 0 && index >= 0) {
	                // Depth-1 rooms use no space, matching how findPrevious steps over them.
	                if( getItem( index).getKind() == 1 && getItem( index).getRoom().depth == 1) 
	                	{}
	                else 
	                    spaceUsed -= rowHeight;
	                
	                index--;
	            }
	            // spaceUsed still at or above zero means index passed entry 0 before the page
	            // filled, so the view goes to the top.
	            if( spaceUsed >= 0) 
	                scrollToTop();
	            else {
	                topIndex = index + 1;
	                cursor = index + 1;
	            }
	        }
    	}
    }
        
    /**
     * Moves the cursor one reachable entry down and scrolls by one entry when it already sits on
     * bottomIndex.
     */
    public final void selectNext() {
    	synchronized( items) {
	        if( getCursorIndex() < bottomIndex)
	            cursor = findNext( getCursorIndex());
	        else if( findNext( bottomIndex) == bottomIndex) { // nothing below the last visible entry: wrap to the top
	            scrollToTop();
	            return;
	        }
	        else {
	            // topIndex and the cursor each advance by one reachable entry, and layoutFrom
	            // below recomputes bottomIndex.
	            topIndex = findNext( topIndex);
	            cursor = findNext( getCursorIndex());
	        }
	        layoutFrom( topIndex); 
    	}
    }
    
    public final void selectPrevious() {
    	synchronized( items) {
	        // On entry 0 the cursor wraps to the end of the list through recalcViewport.
	        if( getCursorIndex() > 0) {
	            // At the top of the window the view scrolls back one entry, and the redraw flag
	            // makes paint draw downward from the new top.
	            if( getCursorIndex() == topIndex) {
	            	topIndex = findPrevious( topIndex);
	            	cursor = topIndex;	                
	            	setRedraw( true);
	            }
	            else
	            	cursor = findPrevious( getCursorIndex());
	            layoutFrom( topIndex);
	        }
	        else
	            recalcViewport();
    	}
    }
    
    /**
     * Returns the entry above index that the cursor may rest on. For a category at 5, depth-1
     * rooms at 6 to 8 and index 9, the loop lowers index to 6 and 5 is returned. A depth-0 room
     * directly above is returned as it is. When the entry above is not a room and the entry at
     * index has kind 3, index itself is returned.
     */
    private int findPrevious( int index) {
    	synchronized( items) {
	        // An index past the end, as left by a removal, just steps back by one without reading
	        // the list.
	        if( index > items.size() - 1)
	        	return --index;
	        else if( getItem( index - 1).getKind() == 1) {
	            while( getItem( index - 1).getKind() == 1 && getItem( index - 1).getRoom().depth == 1)
	            	index--;
	        }
	        else if( getItem( index).getKind() == 3)
	        	return index;
	        
	        return --index;
    	}
    }
    
    /**
     * Returns the next entry the cursor may rest on, stepping over depth-1 rooms. With a category
     * at 5, depth-1 rooms at 6 and 7 and a category at 8, findNext(5) returns 8; if those rooms
     * ended the list it would return 5.
     */
    private int findNext( int index) {
    	synchronized( items) {
	        if( index + 1 <= items.size() - 1) {
	            int rememberIndex = index;
	            if( getItem( index + 1).getKind() == 1) {
	                while( (index + 1 <= items.size() - 1) && getItem( index + 1).getKind() == 1 && (getItem( index + 1).getRoom().depth == 1))
	                	index++;
	            }
	            // Every following entry is a skipped room, so the original index comes back;
	            // selectNext treats this as the end of the list and wraps to the top.
	            if( (index + 1 > items.size() - 1) )
	            	return rememberIndex;
	        	else
	        		return ++index;
	        }
	        else
	            return index;
    	}
    }
    
    /**
     * After a removal the cursor can point past the last entry; such an index is pulled back
     * with findPrevious.
     */
    private int adjustIndex( int index) {
    	synchronized( items) {
	        if( index > items.size() - 1)
	            return findPrevious( index);
	        return index;
    	}
    }
    
    /**
     * Removes a category or room entry found by its id fields, then repairs topIndex and the
     * cursor.
     */
    public final void removeItem( ListEntry item) {
    	synchronized( items) {
	        int index = 0;
	        // For a room, the parent category's roomCount is also adjusted, and layoutFrom and
	        // paint rely on that count to skip collapsed rooms.
	        if( item.getKind() == 1) {
	            index = findPosition( item);
	            // findPosition matches a category only by categoryId, so this probe carries just the
	            // room's category and locates its parent.
	            int parentIndex = findPosition( new ListEntry( new ScrollEntry( "", item.getRoom().category, false, 0)));
	            getItem( parentIndex).getScroll().adjustRoomCount( 1, 1);
	        }
	        else if( item.getKind() == 0)
	            index = findPosition( item);
	        
	        // For an entry of any other kind index stays 0, so the entry at index 0 is removed.
	        items.removeElementAt( index);
	        // Removing an entry above topIndex or the cursor moves that index back through
	        // findPrevious; when the cursor's own entry goes, the cursor keeps its index, which
	        // now holds the following entry, and adjustIndex pulls it back if it fell off the end.
	        if( index < topIndex)
	            topIndex = findPrevious( topIndex);
	        if( index < getCursorIndex())
	            cursor = findPrevious( getCursorIndex());
	        cursor = adjustIndex( getCursorIndex());
	        layoutFrom( topIndex);   
    	}
    }
    
    /**
     * Inserts a category or room at its ordered place, then either keeps the view on the same
     * entries or, with retainSelect, scrolls so the new entry is at the top and under the cursor.
     */
    public final void insertItem(ListEntry item, boolean retainSelect, boolean collapsed) {
    	synchronized( items) {
	        int index = 0;
	        if( item.getKind() == 0) {
	            // A category goes before the first category whose text compares equal or greater,
	            // ignoring case; if there is none, index ends at items.size() and the entry is
	            // appended.
	            for( ; index < items.size(); index++)
	            	if( ( getItem( index).getKind() == 0) && (getItem( index).getScroll().text.toLowerCase().compareTo( item.getScroll().text.toLowerCase()) >= 0))
	                    break;
	        }
	        else if( item.getKind() == 1) {
	            // A room goes into the block of the category whose categoryId matches its
	            // category; if none matches, index reaches items.size() and the room is appended.
	            for( ; index < items.size(); index++) {
	                if( (getItem( index).getKind() == 0) && (getItem( index).getScroll().categoryId == item.getRoom().category)) {
	                    getItem( index).getScroll().adjustRoomCount( 0, 1);
	                    // When collapsed is false, the category is opened here, and tagChildren
	                    // below sets field 70 to 0 on its existing rooms.
	                    if( ! collapsed)
	                        getItem( index).getScroll().collapsed = false;

	                    // A roomCount of 1 after the adjustRoomCount call puts the room straight after its
	                    // category. Past this break at least one room follows.
	                    if( getItem( index).getScroll().roomCount == 1) {
	                        index++;
	                    	break;
	                    }	                    
	                    index++;
	                    if( ! collapsed)
	                        tagChildren( 0, index);
	                    
	                    // Rooms whose iconType is not 99 come first, in case-insensitive name
	                    // order, and rooms of iconType 99 follow, also in name order. For example,
	                    // with rooms a and c of type 1 and b of type 99, a new room d of type 99
	                    // passes a and c in the second loop and b in the third, so it lands last.
	                    if( item.getRoom().iconType != 99)
	                        for( ; index <= items.size() - 1 && (getItem( index).getKind() == 1) && (getItem( index).getRoom().iconType != 99) && (getItem( index).getRoom().name.toLowerCase().compareTo( item.getRoom().name.toLowerCase()) < 0); index++);
	                    else
	                        for( ; index <= items.size() - 1 && (getItem( index).getKind() == 1) && (getItem( index).getRoom().iconType != 99); index++);
	                        
	                    if( item.getRoom().iconType == 99)
	                        for( ; index <= items.size() - 1 && (getItem( index).getKind() == 1) && (getItem( index).getRoom().name.toLowerCase().compareTo( item.getRoom().name.toLowerCase()) < 0); index++);
	                    
	                    break;
	                }
	            }
	        }
	        
	        items.insertElementAt( item, index);
	        // Without retainSelect the view keeps the same entries: a top or cursor at or after
	        // the insertion point moves one reachable entry down through findNext.
	        if( ! retainSelect) {
	            if( index <= topIndex)
	                topIndex = findNext( topIndex);
	            if( index <= getCursorIndex())
	                cursor = findNext( getCursorIndex());
	            layoutFrom( topIndex);
	            // If that shift put the cursor below the last visible entry, the window scrolls
	            // one more entry so the cursor stays on screen.
	            if( bottomIndex < getCursorIndex()) {
	                topIndex = findNext( topIndex);
	                layoutFrom( topIndex);
	            }
	        }
	        else 
	        {
	            // With retainSelect the new entry becomes both the top row and the cursor.
	            topIndex = index;
	            cursor = index;
	            layoutFrom( topIndex);
	            redraw = true;
	        }
    	}
    }
    
    /**
     * Puts the given entry at the top of the window and under the cursor, and the redraw flag
     * makes paint draw downward from it.
     */
    public final void selectIndex(int index) {
    	synchronized( items) {
	        topIndex = index;
	        cursor = index;
	        layoutFrom( topIndex);
	        redraw = true;    
    	}
    }
    
    /**
     * Sets bottomIndex to the last entry visible when the view starts at index. Returns true, and
     * forces a redraw, when the entries end before the view fills. With listHeight 100 and
     * rowHeight 20 and no skips, bottomIndex is index + 4.
     */
    private boolean layoutFrom( int index) {
    	synchronized( items) {
	        int offset = listHeight;
	        int i = index;
	        for( ; (offset > 0) && (i <= items.size() - 1); offset -= rowHeight) {
	            if( getItem( i).getKind() == 0){
	            	// A collapsed category with a positive roomCount takes one row, and the
	            	// roomCount entries after it are stepped over. When they end the list, one more
	            	// row is counted and the scan stops.
	            	if( getItem( i).getScroll().roomCount > 0 && getItem( i).getScroll().collapsed)
	            		if( i + getItem( i).getScroll().roomCount == items.size() - 1){
	            			offset -= rowHeight;
	            			i++;
	            			break;
	            		}
	            		else if( offset - rowHeight > 0)
	            			i += getItem( i).getScroll().roomCount + 1;
	            		else
	            			i++;
	            	else
	            		i++;
	            }
		        else {
		            i++;
		        }
		    }
            
            // i is one past the last entry counted. A collapsed category's rooms are jumped over
            // only when another row still fits, so on the last row i++ alone keeps bottomIndex on
            // the category and not on its last hidden room.
            bottomIndex = i - 1;
            // Space left over means the entries ended before the window filled, so the redraw flag
            // makes paint draw downward from topIndex.
            if( offset > 0) {
            	redraw = true;
            	return true;
            }
            else                	
            	return false;
    	}
    }

    /**
     * Re-sorts a renamed category by removing and reinserting it with its rooms. findPosition
     * matches categories by categoryId, so the new text does not break the lookups.
     */
    public final void renameCategory(String name) {
    	synchronized( items) {
	        // mApp.contact is the category being renamed; its text changes before anything moves
	        // so that the reinserted entry sorts under the new name.
	        mApp.contact.text = name;
	
	        int parentIndex = findPosition( new ListEntry( mApp.contact));
	
	        Vector v = new Vector();
	        if( mApp.contact.roomCount > 0) {	        	
	        	// The category's roomCount rooms directly follow it and are wrapped in new
	        	// ListEntry objects before they are removed.
	        	for( int i = parentIndex + 1; i <= parentIndex + mApp.contact.roomCount; i++)
	                v.addElement( new ListEntry( getItem( i).getRoom()));
	            
	            // Removal runs from the last room back to the first so that the indices still to
	            // be removed do not shift; the start value is read once, so removeItem changing a
	            // roomCount does not affect the loop.
	            for( int i = parentIndex + mApp.contact.roomCount; i > parentIndex; i--)
	                removeItem( getItem( i));
	        }
	
	        removeItem( new ListEntry( mApp.contact));
	        // The rooms are reinserted after the category so that insertItem can find their
	        // parent. The category's collapsed flag is passed along.
	        insertItem( new ListEntry( mApp.contact), true, mApp.contact.collapsed);
	
	        for( int i = 0; i < v.size(); i++)
	            insertItem( (ListEntry)v.elementAt( i), true, mApp.contact.collapsed);
	
	        // The category is selected at its new place, which also sets the redraw flag.
	        selectIndex(findPosition( new ListEntry( mApp.contact)));	
    	}
    }
 
    /**
     * Updates the stored fields of the first room with the given id, then removes it and in most
     * cases reinserts it so that insertItem places it again.
     */
    public final void updateRoomItem(int roomNode, int roomId, int groupId, int roomVersion) {
    	synchronized( items) {
	        int index = 0;	
	        for( int i = index; i < items.size(); i++) {
	        	if( (getItem( i).getKind() == 1) && (getItem( i).getRoom().id == roomId)) {
	                ContactInfo room = getItem( i).getRoom();
	                
	                // The room is recorded with mApp.markRoom and field 69 gets roomNode; fields
	                // 58 and 60 change only when groupId or roomVersion is not -1, so -1 means no
	                // change.
	                mApp.markRoom( roomId, roomNode);
	                room.setField( 69, roomNode + "");
	                
	                if( groupId != -1)
	                    room.setField( 58, groupId + "");
	                
	                if( roomVersion != -1)
	                    room.setField( 60, roomVersion + "");
	                
	                // Taken before removal because the reinsert passes it as retainSelect, which
	                // puts a previously selected room at the top under the cursor.
	                boolean wasSelected = false;
	                
	                if( i == getCursorIndex()) 
	                    wasSelected = true;
	               
	                // A room with extra set, status 99 and no members is dropped and not
	                // reinserted.
	                if( room.extra != null && room.status == 99 && room.members == null) {
	                    index = i;
	                    removeItem( getItem( index));
	                }
	                else {
	                    removeItem( getItem( i));                        
	                    // depth 1 is passed as collapsed, so reinserting such a room does not open
	                    // its category.
	                    insertItem( new ListEntry( room), wasSelected, room.depth == 1);
	                }
	                break;
	        	}
	        }
    	}
    }

    /**
     * Empties the list back to its single entry at index 0; cursor, topIndex and bottomIndex keep
     * their values.
     */
    public static void clearItems(){
    	synchronized( items){
	        items.removeAllElements();
	        items.addElement( new ListEntry());
    	}
    }

    /**
     * Sets field 70 on consecutive rooms starting at offset, and stops at the first entry that is
     * not a room or at the end of the list.
     */
    private void tagChildren( int collapsed, int offset) {
    	synchronized( items) {
	        while( offset <= items.size() - 1 && getItem( offset).getKind() == 1) {
	            getItem( offset).getRoom().setField( 70, collapsed + "");
	            offset++;
	        }
    	}
    }

    /**
     * Resets each room that has extra set and a status other than 99: field 60 becomes 99 and the
     * room is removed; unless it has neither groupName nor members, it is reinserted with field 69
     * set to its groupId or to 99.
     */
    public final void refreshItems() {
    	synchronized( items) {
	        // Matches are gathered first because removeItem and insertItem change items while this
	        // loop would still be indexing it.
	        Vector needRefresh = new Vector();
	
	        for( int i = 0; i < items.size(); i++) {
	            if( (getItem( i).getKind() == 1) && (getItem( i).getRoom().extra != null) && (getItem( i).getRoom().status != 99))
	                needRefresh.addElement( getItem( i));
	        }       
	
	        for( int i = 0; i < needRefresh.size(); i++) {
	            ListEntry item = (ListEntry)needRefresh.elementAt( i);
	            item.getRoom().setField( 60, "99");
	            if( (item.getRoom().groupName == null) && (item.getRoom().members == null))
	                removeItem(item);
	            else {
	                removeItem( item);
	                item.getRoom().setField( 69, (item.getRoom().groupName != null) ? item.getRoom().groupId + "" : 99 + "");
	                insertItem( item, false, item.getRoom().depth == 1);
	            }
	        }
	        // Afterwards the view returns to the top, wherever the cursor was.
	        cursor = 0;
	        topIndex = 0;
	        layoutFrom( 0);
    	}
    }
   
    /**
     * Returns the index of the first room with the given id, or items.size() when none exists,
     * unlike findCategoryIndex, which returns -1.
     */
    public final int findItemIndex( int id) {
    	synchronized( items) {
	        int i = 0;
	        for( i = 0; i < items.size(); i++)
	            if( (getItem( i).getKind() == 1) && (getItem( i).getRoom().id == id))
	                return i;
	
	        return i;
    	}
    }
   
    public final int findCategoryIndex( int id) {
    	synchronized( items) {
	        int i = 0;
	        for( i = 0; i < items.size(); i++)
	            if( (getItem( i).getKind() == 0) && (getItem( i).getScroll().categoryId == id))
	                return i;
	        return -1;
    	}
    }

    /**
     * Finds an entry by its id fields, not by reference: a category by categoryId, a room by id
     * among the rooms directly after its own category. Returns items.size() when nothing matches.
     */
    private int findPosition( ListEntry item) {
    	synchronized( items) {
	        int i = 0;
	        for( i = 0; i < items.size(); i++) {
	            if( (getItem( i).getKind() == 0)) {
	                if( item.getKind() == 1) {
	                    if( getItem( i).getScroll().categoryId == item.getRoom().category) {
	                        // The inner scan stops at the first entry that is not a room, so a
	                        // room sitting under another category is not found.
	                        for( i++; getItem( i).getKind() == 1; i++)
	                            if( getItem( i).getRoom().id == item.getRoom().id)
	                                return i;
	                    }
	                }
	                else if( (item.getKind() == 0) && (getItem( i).getScroll().categoryId == item.getScroll().categoryId))
	                    return i;
	            }
	        }
	        return i;
    	}
    }
    
    public static int getCursorIndex() {
    	synchronized( items) {
    		return cursor;
    	}
    }
    
    /**
     * Returns the categories' getScroll() values in list order, which is the case-insensitive name
     * order that insertItem keeps.
     */
    public final Vector getCategories() {
    	synchronized( items) {
	        Vector v = new Vector();
	        for( int i = 1; i < items.size(); i++) {
	            if( getItem( i).getKind() == 0)
	                v.addElement( getItem( i).getScroll());
	        }
	        return v;
    	}
    }

    /**
     * Declared static synchronized and also locked on items, so it takes both the class lock and
     * the list lock; Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0
     * to size - 1.
     */
    public static synchronized ListEntry getItem( int index){
    	synchronized( items) {
    		return (ListEntry)items.elementAt( index);
    	}
    }
  
    /**
     * Sets the collapsed flag of the entry under the cursor but tags the rooms after index, so
     * callers pass the cursor's index; the rooms get field 70 set to 1 when collapsing and 0 when
     * opening.
     */
    public final void setCollapsed( boolean collapse, int index) {
    	synchronized( items) {
	        getItem( cursor).getScroll().collapsed = collapse;
	        tagChildren( ( collapse ? 1 : 0 ), index + 1);
	        layoutFrom( topIndex);
    	}
    }
    
    /**
     * Direction 0 draws downward from topIndex. Direction 1 draws upward from bottomIndex, so the
     * last entry sits flush with the bottom.
     */
    public final void paint( Graphics g) {
    	synchronized( items) {
    		int dX = margin;
	        int dY = ChatApp.headerHeight + margin + 2;

	        // Image 100 is drawn centered in the list area first, so the rows are painted over it.
	        g.drawImage( mApp.getImage( 100), dX + listWidth / 2, dY + listHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	        
	        int direction = 0;
	
	        // A pending redraw forces downward drawing from topIndex and is consumed here.
	        if( redraw){
	        	redraw = false;
	        }
	        else if( (topIndex != bottomIndex)) {
	        	// With the cursor on the last visible entry, the rows from topIndex to bottomIndex
	        	// are counted, and upward drawing is chosen when they fill the height; with
	        	// listHeight 100 and rowHeight 20, five rows leave 0 and give direction 1, while
	        	// four leave 20 and give direction 0.
	        	if( getCursorIndex() == bottomIndex) {
	        		int spaceUsed = listHeight;
	        		int i = topIndex;
	        		for( ; spaceUsed > 0 && i <= bottomIndex;) {
	        			if( getItem( i).getKind() == 0 && getItem( i).getScroll().roomCount > 0 && getItem( i).getScroll().collapsed)
	        				i += getItem( i).getScroll().roomCount;
	        			
	        			spaceUsed -= rowHeight;
	        			i++;
	        		}
	        		direction = (spaceUsed > 0)?(0):(1);
	        	}
	        	else if( getCursorIndex() != topIndex)
	        		direction = ((scrollDirection == 0)?(0):(1));	
	        }
	        
	        // Stored so that a later paint with the cursor strictly inside the window reuses it,
	        // keeping the rows where they were while the cursor moves.
	        scrollDirection = direction;
	        // Upward drawing starts at the bottom edge less margin + 2, and each row is drawn one
	        // rowHeight above the current offset.
	        int offsetY = (direction == 0)?(0):(listHeight - margin - 2);
	        int index = (direction == 0)?(topIndex):(bottomIndex);
	        
	        if( direction == 0) {	// lay out from the first visible entry downwards
	            while( offsetY < listHeight && index <= items.size() - 1) {
	                if( getItem( index).getKind() == 0) 
	                    drawCategoryRow( dX, dY + offsetY, (index == getCursorIndex()), getItem( index).getScroll().text, getItem( index).getScroll().collapsed, g);
	                else if( getItem( index).getKind() == 1) {
	                    ContactInfo room = getItem( index).getRoom();
	                    drawEntry( dX, dY + offsetY, (index == getCursorIndex()), room.name, room.iconType, g, (room.groupName == null || room.groupId == 99) && (room.extra != null) && (room.status != 99));
	                }
	                else if( getItem( index).getKind() == 3)
	                    drawHeader( dX, dY + offsetY, (index == getCursorIndex()), g);
	
	            	// Downward drawing hides a collapsed category's rooms by skipping roomCount
	            	// entries after it.
	            	if( getItem( index).getKind() == 0)
	        			if( getItem( index).getScroll().roomCount > 0 && getItem( index).getScroll().collapsed)
	        				index += getItem( index).getScroll().roomCount;
	        			
	        		index++;
	        		offsetY += rowHeight;
	            }  
	            
	            // Only a last row that crosses listHeight brings the down arrow; with listHeight
	            // 110 and rowHeight 20, six rows end at 120 and show it, while an exact fit at 100
	            // does not.
	            if( offsetY > listHeight) 
	                ChatApp.drawDownArrow( g, dX + listWidth - 10, dY + listHeight - 8);
	
	            if( topIndex != 0)
	                ChatApp.drawUpArrow( g, dX + listWidth - 6, dY + 2);
	        }
	        else {	// lay out from the last visible entry upwards
	            while( offsetY > 0 && index >= 0) {
	                if( getItem( index).getKind() == 0) 
	                    drawCategoryRow( dX, dY + offsetY - rowHeight, (index == cursor),  getItem( index).getScroll().text,  getItem( index).getScroll().collapsed, g);
	                else if( getItem( index).getKind() == 1) {
	                	ContactInfo room;
	                    // Upward drawing hides rooms by depth instead: a depth-0 room takes a row,
	                    // and a depth-1 room is passed without using space.
	                    if( ( room = getItem( index).getRoom()).depth == 0) {
	                        drawEntry( dX, dY + offsetY - rowHeight, (index == getCursorIndex()), room.name, room.iconType, g, (room.groupName == null || room.groupId == 99) && (room.extra != null) && (room.status != 99));
	                        offsetY -= rowHeight;
	                    }
	                    index--;
	                    continue;
	                }
	                else if( getItem( index).getKind() == 3) 
	                    drawHeader( dX, dY + offsetY - rowHeight, (index == getCursorIndex()), g);
	                else {
	                    index--;
	                    continue;
	                }
	                
		            offsetY -=  rowHeight;
	                index--;
	            }
	            
	            // A negative offset means the top row was drawn partly above the list area.
	            if( offsetY < 0) 
	                ChatApp.drawUpArrow( g, dX + listWidth - 6, dY + 2);
	            
	            // The down arrow shows when entries follow bottomIndex, except when bottomIndex is
	            // a collapsed category whose rooms run to the end of the list.
	            if( ( bottomIndex + 1 <= items.size() - 1) && ( getItem( bottomIndex + 1).getKind() == 0 || getItem( bottomIndex).getKind() == 1 || 
            		! getItem( bottomIndex).getScroll().collapsed || getItem( bottomIndex).getScroll().roomCount + bottomIndex != items.size() - 1))
	                ChatApp.drawDownArrow( g, dX + listWidth - 10, dY + listHeight - 8);
	        }
    	}  
    }

    /**
     * Draws one category row: the label is bold inside a framed light box when highlighted, and
     * image 5 (collapsed) or image 6 (open) is drawn at the left.
     */
    private void drawCategoryRow( int x, int y, boolean highlight, String text, boolean collapsed, Graphics g) {
        boolean bold = false;
        if( highlight)
            bold = true;
        g.setFont( Font.getFont( Font.FACE_PROPORTIONAL,  bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The label gets the width left after the icon column, less 10 more pixels.
        String name = truncate( text, listWidth - 2*gap - iconWidth - 10, g);
        if (highlight) {
            g.setColor( 242,245,251);
            g.fillRect( x + 2 * gap + iconWidth,y+1,g.getFont().stringWidth( name) + 3, rowHeight - 2);
            g.setColor( 51,85,153);
            g.drawRect( x + 2 * gap + iconWidth,y+1,g.getFont().stringWidth( name) + 3, rowHeight - 2);
        }
        g.setColor( 51,85,153);
        // Half the row height minus half the baseline centers the text; with rowHeight 20 and
        // baseline 12 the text starts 4 pixels below y.
        g.drawString( name, x + 2 * gap + iconWidth + 2, y + rowHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.LEFT | Graphics.TOP);
        g.drawImage( ( collapsed ? mApp.getImage( 5) : mApp.getImage( 6) ), x + gap, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
    }
   
    /**
     * Draws the kind-3 row: the fixed label Chat Rooms in black with image 2, using the same
     * highlight box as category rows.
     */
    private void drawHeader( int x, int y, boolean highlight, Graphics g) {
        boolean bold = false;
        if( highlight)
            bold = true;
        g.setFont( Font.getFont( Font.FACE_PROPORTIONAL,  bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String name = truncate( "Chat Rooms", listWidth - 2*gap - iconWidth - 4, g);
        if( highlight) {
            g.setColor( 242,245,251);
            g.fillRect( x + 2 * gap + iconWidth, y + 1, g.getFont().stringWidth( name) + 3, rowHeight - 2);
            g.setColor( 51,85,153);
            g.drawRect( x + 2 * gap + iconWidth, y + 1, g.getFont().stringWidth( name) + 3, rowHeight - 2);
        }
        g.setColor( 0,0,0);
        g.drawString( name, x + 2 * gap + iconWidth + 2, y + rowHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.LEFT | Graphics.TOP);
        g.drawImage( mApp.getImage( 2), x + gap, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);	
    }

    /**
     * Draws a room row; type picks the icon pair for iconType 1, 3, 4 or 99, and checkRoom picks
     * the second image of each pair. Any other type draws no icon.
     */
    private void drawEntry( int x, int y, boolean highlight, String text, int type, Graphics g, boolean checkRoom) {
        boolean bold = false;
        if( highlight)
            bold = true;
        g.setFont( Font.getFont( Font.FACE_PROPORTIONAL,  bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String name = truncate( text, listWidth - iconWidth - 3 * iconGap - 10, g);
        if( highlight) {
            g.setColor(242,245,251);
            g.fillRect( x + 3 * iconGap + iconWidth,y+1,g.getFont().stringWidth( name) + 3, rowHeight - 2);
            g.setColor(51,85,153);
            g.drawRect( x + 3 * iconGap + iconWidth,y+1,g.getFont().stringWidth( name) + 3, rowHeight - 2);
        }	       
        switch( type) {
        case 1:
            g.drawImage( checkRoom ? mApp.getImage( 15) : mApp.getImage( 10), x + 2 * iconGap, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            break;
        case 3:
            g.drawImage( (checkRoom ? mApp.getImage( 17) : mApp.getImage( 12) ), x + 2 * iconGap, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            break;
        case 4: 
            g.drawImage( (checkRoom ? mApp.getImage( 16) : mApp.getImage( 11) ), x + 2 * iconGap, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            break;
        case 99:
            g.drawImage( (checkRoom ? mApp.getImage( 14) : mApp.getImage( 9) ), x + 2 * iconGap, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            break;
        }
        g.setColor( 0,0,0);
        g.drawString( name, x + 3 * iconGap + iconWidth + 2, y + rowHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Returns text unchanged if it fits. Otherwise it keeps the first prefix whose width reaches
     * width minus the width of "...", then appends "...".
     */
    private static String truncate( String text, int width, Graphics g) {
        if( g.getFont().stringWidth( text) <= width)
            return text;

        // For example, a width of 60 with "..." 9 pixels wide gives a limit of 51, and the loop
        // stops at the first prefix at least 51 wide, keeping that prefix's last character. If no
        // prefix reaches the limit, index ends at text.length() and the whole text gets "...".
        int index = 1;
        for( ; index < text.length(); index++) 
            if(g.getFont().stringWidth( text.substring( 0, index)) < width - g.getFont().stringWidth( "...")) {}
            else
                break;

        return text.substring( 0, index).concat( "...");
    }
}
