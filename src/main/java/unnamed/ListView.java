package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.quavovia.Roshan.GatewayThread;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiGraphics;

/**
 * Scrolling list drawn on the MainCanvas. resetItems puts a PROFILE, an INBOX and a BALANCE
 * row at indices 0, 1 and 2, and prevSelectable and paint rely on those positions; groups and
 * items follow them. The list, the window indices and the scroll offset are static, so all
 * instances share them and building a new instance starts a fresh list. The thread itself only
 * schedules the marquee of the selected row (see run).
 */
public final class ListView extends Thread {

    // row types
    private static final int GROUP = 0;
    private static final int ITEM = 1;
    private static final int INBOX = 6;
    private static final int BALANCE = 7;
    private static final int PROFILE = 8;

    private MainCanvas host;

    private static int rowHeight;
    private static int profileHeight;
    private static int balanceHeight;
    private static int inboxHeight;
    private static int selectedHeight;
    private static int totalHeight;

    /**
     * Pixels by which the top row is pushed above the view; set by layoutUpward when the rows up
     * from bottomIndex overflow.
     */
    private static int scrollOffset = 0;
    /**
     * Evaluated once when the class loads, so later changes to MainCanvas.contentHeight or screenWidth
     * are not seen here.
     */
    private static int viewHeight = (MainCanvas.contentHeight - 4);
    private static int viewWidth = (MainCanvas.screenWidth - 4);
    /**
     * topIndex to bottomIndex is the range paint draws; bottomIndex is the last row whose top edge
     * is inside the view and may be cut off.
     */
    private static int bottomIndex = 0;
    private static int topIndex = 0;
    private static int selectedIndex;

    // the rows of the list
    private static Vector items;

    private String caption = null;
    private static FormState updatedItem = null;
    
    public static Vector groupList = null;

   private int indent = 0;
   private int drawY = 0;

    //for persistence.
    private static ByteArrayInputStream inBuffer = null;
    private static DataInputStream inStream = null;
    private static ByteArrayOutputStream outBuffer = null;
    private static DataOutputStream outStream = null;
    private static RecordStore recordStore = null;
    private static RecordEnumeration recordEnum = null;
    private static int[] fixedRowColors;
    private static int[] selectedGroupColors;
    private static int[] groupColors;
    private static int iconInset;

    // marquee scrolling of the selected row
    private Timer timer = null;
    private ScrollTask scrollTask = null;
    public boolean scrolling = false;
    /**
     * Pixels the selected row's second line is shifted left; drawRow advances it by 3 per overlay
     * pass and stopScroll resets it.
     */
    public static int marqueeOffset = 0;
    public static boolean marqueeDone = false;
    /**
     * Width of the selected row's second line, leaving the thumbnail at the right edge clear;
     * fixed at class load like viewWidth.
     */
    private static int marqueeWidth = viewWidth - MainCanvas.thumbSize - 12;

    /**
     * Sizes derive from the font: fontHeight 14 gives rowHeight 20, profileHeight 43,
     * selectedHeight 39, balanceHeight 24 and totalHeight 87, the height of the three fixed rows.
     * Gradients are built after the sizes because their lengths come from them.
     */
    public ListView(MainCanvas canvas) {

        if (caption == null) {
            caption = UiGraphics.getStringResource(181);
        }

        host = canvas;
        items = new Vector();
        this.selectedIndex = 0;
        rowHeight = (MainCanvas.fontHeight + 6);
        // The floor of 13 leaves room for the 12-pixel icons, which are centred with rowHeight / 2
        // - 6 and iconInset.
        if (rowHeight < 13) {
            rowHeight = 13;
        }
        profileHeight = (2 * rowHeight - 1) + 4;
        inboxHeight = rowHeight;
        selectedHeight = 2 * rowHeight - 1;
        balanceHeight = rowHeight + 4;
        totalHeight = inboxHeight + profileHeight + balanceHeight;
        loadGradients();
        // Centres a 12-pixel icon: rowHeight 20 gives 4, the minimum rowHeight 13 gives 0.
        iconInset = (rowHeight - 12) / 2;
    }

    // gradient creation
    public static void loadGradients() {
        // Lengths must match the loops that read them: fixedRowColors up to totalHeight lines,
        // the other two rowHeight lines. Call this again whenever those heights change.
        fixedRowColors = UiGraphics.createGradient(UiGraphics.getResourceValue(72),
                UiGraphics.getResourceValue(73), totalHeight);
        selectedGroupColors = UiGraphics.createGradient(UiGraphics.getResourceValue(94),
                UiGraphics.getResourceValue(95), rowHeight);
        groupColors = UiGraphics.createGradient(UiGraphics.getResourceValue(97),
                UiGraphics.getResourceValue(98), rowHeight);
    }

    public static int size() { //just a wrapper
        return items.size();
    }

    /**
     * Replaces any running marquee with a one-shot ScrollTask scheduled without delay.
     */
    private void startScroll(boolean enabled) {
        stopScroll();
        scrolling = true;
        timer = new Timer();
        scrollTask = new ScrollTask(this, host, enabled);
        timer.schedule(scrollTask, 0);
    }

    /**
     * Resets the marquee to its start; the timer and task are cancelled and dropped only when both
     * exist.
     */
    public final void stopScroll() {
        scrolling = false;
        marqueeOffset = 0;
        marqueeDone = false;
        if (timer != null && scrollTask != null) {
            timer.cancel();
            scrollTask.cancel();
            timer = null;
            scrollTask = null;
        }
    }

    /**
     * Selects the last row, or the row above it when that row is a hidden item, and anchors
     * it at the bottom of the view.
     */
    public final void selectLast() {
        synchronized (items) {
            int ix = items.size() - 1;
            if (itemAt(ix).type == ITEM) {
                if (itemAt(ix).hidden == 1) {
                    ix = prevSelectable(ix);
                }
            }
            // Zeroed first because layoutUpward sets scrollOffset only when the rows overflow.
            scrollOffset = 0;
            bottomIndex = ix;
            selectedIndex = ix;
            layoutUpward(false); //we are using 'selectedIndex'
        }
        host.scheduleRedraw(Integer.MAX_VALUE);
    }

    public final void selectTop() {
        synchronized (items) {
            topIndex = 0;
            selectedIndex = 0;
            layoutDownward(false); //we are using 'selectedIndex'
            scrollOffset = 0;
        }
        host.scheduleRedraw(Integer.MAX_VALUE);
    }

    /**
     * A first press moves the selection to the bottom row of the view. A further press makes that
     * row the new top, lays out downward to find the row that now ends the page, then selects it
     * and anchors it at the bottom.
     */
    public final void pageDown() {
        synchronized (items) {
            if (selectedIndex != bottomIndex) {
                selectedIndex = bottomIndex;
                layoutUpward(false); //we are using 'selectedIndex'
            } else {
                topIndex = bottomIndex;
                selectedIndex = bottomIndex;
                layoutDownward(false); //we are using 'selectedIndex'
                scrollOffset = 0;
                selectedIndex = bottomIndex;
                layoutUpward(false); //we are using 'selectedIndex'
            }
        }
        host.scheduleRedraw(Integer.MAX_VALUE);
    }

    /**
     * Mirror of pageDown: at the very top with row 0 selected nothing happens; otherwise the
     * selection first jumps to topIndex, and once it is there the current top becomes the bottom
     * anchor so layoutUpward finds the row a page above.
     */
    public final void pageUp() {
        synchronized (items) {
            if (topIndex == 0) {
                if (selectedIndex != 0) {
                    selectedIndex = topIndex;
                    layoutDownward(false); //we are using 'selectedIndex'
                } else {
                    return;
                }
            } else if (selectedIndex != topIndex) {
                scrollOffset = 0;
                selectedIndex = topIndex;
                layoutDownward(false); //we are using 'selectedIndex'
            } else {
                selectedIndex = topIndex;
                bottomIndex = topIndex;
                layoutUpward(false); //we are using 'selectedIndex'
                scrollOffset = 0;
                selectedIndex = topIndex;
                layoutDownward(false); //we are using 'selectedIndex'
            }
        }
        host.scheduleRedraw(Integer.MAX_VALUE);
    }

    public final void moveUp() {
        synchronized (items) {
            int target;
            target = prevSelectable(selectedIndex);
            // The same index comes back only when the selection is the INBOX or PROFILE row at
            // index 0.
            if (target == selectedIndex) {
                return;
            } else {
                selectedIndex = target;
                if (selectedIndex <= topIndex) {
                    topIndex = selectedIndex;
                    scrollOffset = 0;
                }
                // Passing true counts the selected item at rowHeight: wakeScroller stops the
                // marquee, and paint gives the selected row selectedHeight only while scrolling.
                layoutDownward(true); //we are using 'selectedIndex'
                wakeScroller();
            }
        }
    }

    /**
     * Measures from topIndex down to the new selection, counting it at selectedHeight. If its
     * lower edge still fits in the view the window keeps its top; otherwise the new selection
     * becomes the bottom anchor and the window is laid out upward from it.
     */
    public final void moveDown() {
        synchronized (items) {
            int y = 0;
            int target;
            target = nextSelectable(selectedIndex);
            boolean fits;
            if (target == selectedIndex) {
                return;
            }
            selectedIndex = target;
            int i = topIndex;
            while (true) {
                if (i >= items.size()) {
                    fits = false;
                    break;
                }
                if (itemAt(i).type == GROUP) {
                    y += rowHeight;
                } else if (itemAt(i).type == ITEM) {
                    if (i == selectedIndex) {
                        y += selectedHeight;
                    } else {
                        y += rowHeight;
                    }
                } else if (itemAt(i).type == PROFILE) {
                    y += profileHeight;
                } else if (itemAt(i).type == INBOX) {
                    y += inboxHeight;
                } else if (itemAt(i).type == BALANCE) {
                    y += balanceHeight;
                }
                if (selectedIndex == i) {
                    // false when the new selection ends off screen
                    fits = (y - scrollOffset) <= viewHeight;
                    break;
                }
                // nextSelectable skips the hidden children of a group with its flag set, so they
                // add no height.
                int following = nextSelectable(i);
                // A stalled nextSelectable means the last row was reached without meeting the
                // selection; the current top is kept.
                if (i == following) {
                    fits = true;
                    break;
                }
                i = following;
            }
            if (fits) {
                layoutDownward(true); //we are using 'selectedIndex'
            } else {
                bottomIndex = selectedIndex;
                layoutUpward(true); //we are using 'selectedIndex'
            }
            wakeScroller();
        }
    }

    /**
     * Synchronized because notify needs this object's monitor, the one run waits on. The marquee
     * is always stopped; the thread is woken only for an ITEM selection while MainCanvas.screenId
     * is 10. A notify that arrives while run is not waiting is lost, but run's 500 ms loop rereads
     * selectedIndex anyway.
     */
    private synchronized void wakeScroller() {
        stopScroll();
        if (itemAt(selectedIndex).type == ITEM && MainCanvas.screenId == 10) {
            try {
                notify();
            } //if the thread is sleeping
            catch (Exception ex) {
            }
        }
    }

    /**
     * Re-lays out around the current anchor: from the bottom when the selection is the bottom row,
     * otherwise from the top; the selected item counts at selectedHeight.
     */
    public final void relayout() {
        if (selectedIndex == bottomIndex) {
            layoutUpward(false);
        } else {
            layoutDownward(false);
        }
    }

    /**
     * As relayout, but the selected item counts at rowHeight.
     */
    public final void relayoutCompact() {
        if (selectedIndex == bottomIndex) {
            layoutUpward(true);
        } else {
            layoutDownward(true);
        }
    }

    /**
     * Walks up from bottomIndex through prevSelectable, summing row heights and moving topIndex
     * along, until the rows overflow the view. The overflow becomes scrollOffset, the part of the
     * top row hidden above the view: viewHeight 90 and five 20-pixel rows give 100, so
     * scrollOffset is 10. If everything fits, scrollOffset is left as it was, so callers that need
     * a fresh value zero it first. With up true the selected item counts at rowHeight instead of
     * selectedHeight.
     */
    private void layoutUpward(boolean compact) {
        // This local shadows the static totalHeight, which stays the height of the three fixed
        // rows.
        int totalHeight = 0;
        int prevItem;
        int ix = bottomIndex;
        while (ix >= 0 && totalHeight <= viewHeight) {
            if (itemAt(ix).type == GROUP) {
                totalHeight += rowHeight;
            } else if (itemAt(ix).type == ITEM) {
                if (ix == selectedIndex && !compact) {
                    totalHeight += selectedHeight;
                } else {
                    totalHeight += rowHeight;
                }
            } else if (itemAt(ix).type == PROFILE) {
                totalHeight += profileHeight;
            } else if (itemAt(ix).type == INBOX) {
                totalHeight += inboxHeight;
            } else if (itemAt(ix).type == BALANCE) {
                totalHeight += balanceHeight;
            }

            topIndex = ix;

            if (totalHeight > viewHeight) {
                scrollOffset = totalHeight - viewHeight;
                return;
            }
            prevItem = prevSelectable(ix);
            // prevSelectable only stalls at index 0, which ends the walk.
            if (ix == prevItem) {
                break;
            } else {
                ix = prevItem;
                continue;
            }
        }
    }

    /**
     * Walks down from topIndex while the next row's top edge is still inside the view, making each
     * row it starts the new bottomIndex, so the last row may be cut off. With down true the
     * selected item counts at rowHeight instead of selectedHeight.
     */
    private void layoutDownward(boolean compact) {
        int h = 0;
        int ix = topIndex;
        while (ix < items.size() && (h - scrollOffset) <= viewHeight) {
            if (itemAt(ix).type == GROUP) {
                h += rowHeight;
                int next = nextSelectable(ix);
                // A group whose nextSelectable is itself ends the list: it is the last row, or its
                // hidden children run to the end. So it becomes the bottom.
                if (ix == next) {
                    if ((h - scrollOffset) <= viewHeight) {
                        bottomIndex = ix;
                        return;
                    }
                } else {
                    // next - 1 plus the ix++ below lands on next, skipping the hidden children of
                    // a group with its flag set; for other groups next is ix + 1 and nothing is
                    // skipped.
                    ix = (next - 1);
                }
            } else if (itemAt(ix).type == ITEM) {
                if (ix == selectedIndex && !compact) {
                    h += selectedHeight;
                } else {
                    h += rowHeight;
                }
            } else if (itemAt(ix).type == PROFILE) {
                h += profileHeight;
            } else if (itemAt(ix).type == INBOX) {
                h += inboxHeight;
            } else if (itemAt(ix).type == BALANCE) {
                h += balanceHeight;
            }
            bottomIndex = ix;
            ix++;
        }

        // A selection on the top row must be fully visible, so any partial scroll is dropped.
        if (selectedIndex == topIndex) {
            scrollOffset = 0;
        }
    }

    /**
     * Index of the row above ix that can take the selection. The fixed rows are answered by type:
     * PROFILE and INBOX give 0, BALANCE gives 1, which holds only with the order resetItems
     * creates. For other rows, hidden items directly above are skipped, so the result is the
     * first row above that is not such an item. For these rows ix must be at least 1.
     */
    private int prevSelectable(int ix) {
        if (itemAt(ix).type == INBOX || itemAt(ix).type == PROFILE) {
            return 0;
        }
        if (itemAt(ix).type == BALANCE) {
            return 1;
        }
        if (itemAt(ix - 1).type == ITEM) {
            while (itemAt(ix - 1).type == ITEM && itemAt(ix - 1).hidden == 1) {
                ix--;
            }
        }
        return ix - 1;
    }

    // index of the next row; a group with its flag set skips its children
    private int nextSelectable(int index) {
        // Returns index itself when there is nowhere to go: at the last row, or at a group with
        // its flag set whose memberCount children run to the end. Example: a flagged group at 5
        // with memberCount 3 in a list of 9 rows returns 5; with 10 rows it returns 9.
        synchronized (items) {
            if (index == (items.size() - 1)) {
                return index;
            }
            if (itemAt(index).type == GROUP) {
                int start = index;
                if (itemAt(index).collapsed) {
                    index += itemAt(index).memberCount;
                    if (index == (items.size() - 1)) {
                        return start;
                    }
                }
            }
            return index + 1;
        }
    }

    // removes an item from the list
    public final void removeItem(FormState row) {
        // A row that findIndex cannot find is ignored.
        synchronized (items) {
            int ix = this.findIndex(row);
            if (ix != -1) {
                // An item in a group also adjusts the parent group's memberCount, which
                // nextSelectable, applyToChildren and paint read as the number of child rows after
                // the group. The probe carries only the groupId for the lookup.
                if (row.type == ITEM) {
                    if (row.groupId > 0) {
                        int parentIx = findIndex(new FormState("", row.groupId, false, 0));
                        itemAt(parentIx).adjustMemberCount(1, 1);
                    }
                }
                items.removeElementAt(ix);
                // Rows after the removed one shift down by one, so top and selection are moved up
                // to follow.
                if (ix < topIndex) {
                    topIndex -= 1;
                }
                // Removing the selected last row, or a row above it, leaves the selection past the
                // end; one step back follows it.
                if (selectedIndex > items.size() - 1) {
                    selectedIndex -= 1;
                } else if (ix < selectedIndex) {
                    selectedIndex = prevSelectable(selectedIndex);
                }

                if (topIndex >= items.size() - 1) {
                    topIndex -= 1;
                }
                layoutDownward(false);
            }
        }
    }

    /**
     * Inserts p at its sorted place. Groups: the group named by string resource 183 goes first,
     * the rest by case-insensitive text. Items without a group (groupId -1) go ahead of the first
     * group, items in a group go after their group row; in both places entries with presence 99
     * follow the others, and each part is sorted by case-insensitive title. An existing row with
     * the same contactId is dropped only when it is found at the insertion point. selected true makes
     * the new row the top and the selection; otherwise top and selection move down one selectable
     * row when the insertion is at or before them.
     */
    public final void insertItem(FormState row, boolean selected, boolean collapsed) {
        synchronized (items) {
            int ix = 0;
            if (row.type == GROUP) {
                while (ix < items.size()) {
                    if (itemAt(ix).type == GROUP) {
                        // Stops at the first group when row is the resource-183 group, otherwise at
                        // the first group whose text is not smaller and which is not the
                        // resource-183 group; with equal names the new group goes first.
                        if (row.text.toLowerCase().equals(UiGraphics.getStringResource(183).toLowerCase()) || !(itemAt(ix).text.toLowerCase().compareTo(row.text.toLowerCase()) < 0 || itemAt(ix).text.toLowerCase().equals(UiGraphics.getStringResource(183).toLowerCase()))) {
                            break;
                        }
                    }
                    ix++;
                }
            } else if (row.type == ITEM) {
                // Index -1 marks an item outside any group.
                if (row.groupId == -1) {
                    if (row.presence != 99) {
                        while (ix < items.size()) {
                            if (itemAt(ix).type == ITEM && itemAt(ix).title.toLowerCase().compareTo(row.title.toLowerCase()) >= 0) {
                                if (itemAt(ix).contactId == row.contactId) { //remove old instance
                                    items.removeElementAt(ix);
                                }
                                break;
                            }
                            if (itemAt(ix).type == GROUP || itemAt(ix).presence == 99) {
                                break;
                            }
                            ix++;
                        }
                    } else {
                        //scroll to the entries with presence 99, then search down
                        while (!(ix > items.size() - 1 || (itemAt(ix).type == GROUP || (itemAt(ix).type == ITEM && itemAt(ix).presence == 99)))) {
                            ix++;
                        }
                        while (ix < items.size() && !(itemAt(ix).type == GROUP)) {
                            if (itemAt(ix).type == ITEM) {
                                if (itemAt(ix).title.toLowerCase().compareTo(row.title.toLowerCase()) >= 0) {
                                    if (itemAt(ix).contactId == row.contactId) { //remove old instance
                                        items.removeElementAt(ix);
                                    }
                                    break;
                                }
                            }
                            ix++;
                        }
                    }
                } else {
                    // When no group has row's groupId the loop runs to the end, so the item is
                    // appended last with no memberCount change.
                    while (ix < items.size()) {
                        if (itemAt(ix).type == GROUP) {
                            if (itemAt(ix).groupId == row.groupId) {
                                int group = ix;
                                // Inserting with collapsed false clears the group's flag and sets
                                // attribute 70 of its existing children to 0 before the new child
                                // is counted.
                                if (!collapsed) {
                                    itemAt(ix).collapsed = false;
                                    applyToChildren(0, ix);
                                }
                                itemAt(ix).adjustMemberCount(0, 1);
                                // The first child goes straight after the group row.
                                if (itemAt(ix).memberCount == 1) {
                                    ix++;
                                    break;
                                }
                                ix++;
                                if (row.presence != 99) {
                                    while (ix <= items.size() - 1 && itemAt(ix).type == ITEM && itemAt(ix).presence != 99) {
                                        if (itemAt(ix).title.toLowerCase().compareTo(row.title.toLowerCase()) < 0) {
                                            ix++;
                                            continue;
                                        } else if (itemAt(ix).contactId == row.contactId) {//remove old instance
                                            items.removeElementAt(ix);
                                            // Pairs with the adjustMemberCount(0, 1) above, since the
                                            // old copy is replaced rather than added to.
                                            itemAt(group).adjustMemberCount(1, 1);
                                        }
                                        break;
                                    }
                                } else {
                                    //scroll to the entries with presence 99, then search down
                                    while (ix <= items.size() - 1 && (itemAt(ix).type == ITEM && itemAt(ix).presence != 99)) {
                                        ix++;
                                    }
                                    while (ix <= items.size() - 1 && itemAt(ix).type == ITEM) {
                                        if (itemAt(ix).title.toLowerCase().compareTo(row.title.toLowerCase()) < 0) {
                                            ix++;
                                            continue;
                                        } else if (itemAt(ix).contactId == row.contactId) {//remove old instance
                                            items.removeElementAt(ix);
                                            itemAt(group).adjustMemberCount(1, 1);
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        ix++;
                    }
                }
            }
            items.insertElementAt(row, ix);
            if (!selected) {
                if (ix <= topIndex) {
                    topIndex = nextSelectable(topIndex);
                }
                if (ix <= selectedIndex) {
                    selectedIndex = nextSelectable(selectedIndex);
                }
                layoutDownward(false);
            } else {
                topIndex = ix;
                selectedIndex = ix;
                layoutDownward(false);
            }
        }
    }

    // renames the edited group and re-sorts it together with its children
    public final void renameGroup(String name) {
        // The children are copied out first and removed from the last one back, so each index
        // still points at an unremoved child. Everything goes back in through insertItem, which
        // puts the group at its new sorted place and each child under it; every child insert moves
        // the selection, so the group is selected again at the end.
        synchronized (items) {
            host.selectedGroup.setAttribute(55, name);
            int i = findIndex(host.selectedGroup);
            int groupIx = i;
            Vector members = new Vector();
            if (host.selectedGroup.memberCount > 0) {
                while (++i <= groupIx + host.selectedGroup.memberCount) {
                    members.addElement(itemAt(i));
                }
                for (i = groupIx + host.selectedGroup.memberCount; i > groupIx; i--) {
                    removeItem(itemAt(i));
                }
            }
            removeItem(host.selectedGroup);
            insertItem(host.selectedGroup, true, host.selectedGroup.collapsed);
            for (int n = 0; n < members.size(); n++) {
                insertItem((FormState) members.elementAt(n), true, host.selectedGroup.collapsed);
            }
            topIndex = selectedIndex = indexOfGroup(host.selectedGroup.groupId);
            layoutDownward(false);
            return;
        }
    }

    // updates the fields of the item with the given id
    public final void updatePresence(int contactId, int userPresence, int network1Presence, int network2Presence, int network4Presence, int network3Presence) {
        // Parameters of -1 leave the matching attribute unchanged. presence is the byte of the
        // first field among username, network1Id, network2Id, network3Id and network4Id that is
        // set and whose byte is not 99; failing that the byte of the first one that is set;
        // otherwise 99. It is passed to host.updateTabStatus and kept as attribute 69. The row is
        // then removed and, unless it has no phoneNumber, no username, presence 99 and one of
        // network1Id, network2Id, network4Id or network3Id set, reinserted so it is sorted again.
        // Only the first item with the id is handled.
        synchronized (items) {
            updatedItem = null;
            for (int i = 0; i < items.size(); i++) {
                if (itemAt(i).type == ITEM) {
                    if (itemAt(i).contactId == contactId) {
                        boolean selected = false;
                        updatedItem = itemAt(i);
                        if (userPresence != -1) {
                            updatedItem.setAttribute(58, userPresence + "");
                        }
                        if (network1Presence != -1) {
                            updatedItem.setAttribute(60, network1Presence + "");
                        }
                        if (network2Presence != -1) {
                            updatedItem.setAttribute(76, network2Presence + "");
                        }
                        if (network4Presence != -1) {
                            updatedItem.setAttribute(78, network4Presence + "");
                        }
                        if (network3Presence != -1) {
                            updatedItem.setAttribute(80, network3Presence + "");
                        }
                        byte presence = 99;
                        if (updatedItem.username != null && updatedItem.userPresence != 99) {
                            presence = updatedItem.userPresence;
                        } else if (updatedItem.network1Id != null && updatedItem.network1Presence != 99) {
                            presence = updatedItem.network1Presence;
                        } else if (updatedItem.network2Id != null && updatedItem.network2Presence != 99) {
                            presence = updatedItem.network2Presence;
                        } else if (updatedItem.network3Id != null && updatedItem.network3Presence != 99) {
                            presence = updatedItem.network3Presence;
                        } else if (updatedItem.network4Id != null && updatedItem.network4Presence != 99) {
                            presence = updatedItem.network4Presence;
                        } else if (updatedItem.username != null) {
                            presence = updatedItem.userPresence;
                        } else if (updatedItem.network1Id != null) {
                            presence = updatedItem.network1Presence;
                        } else if (updatedItem.network2Id != null) {
                            presence = updatedItem.network2Presence;
                        } else if (updatedItem.network3Id != null) {
                            presence = updatedItem.network3Presence;
                        } else if (updatedItem.network4Id != null) {
                            presence = updatedItem.network4Presence;
                        } //else leave as 99
                        host.updateTabStatus(contactId, presence);
                        updatedItem.setAttribute(69, presence + "");
                        // Read before removeItem, which shifts selectedIndex, so a selected row
                        // stays selected after reinsertion.
                        if (i == selectedIndex) {
                            selected = true;
                        }
                        if (updatedItem.phoneNumber == null && updatedItem.username == null && presence == 99 && (updatedItem.network1Id != null || updatedItem.network2Id != null || updatedItem.network4Id != null || updatedItem.network3Id != null)) {//nothing left to show, so drop the item
                            removeItem(itemAt(i));
                        } else {
                            //reinsert updated item
                            removeItem(itemAt(i));
                            insertItem(updatedItem, selected, (updatedItem.hidden == 1));
                        }
                        break;
                    }
                }
            }
            return;
        }
    }

    /**
     * Changes the attribute in place and saves the whole item through saveItem; the row keeps its
     * position.
     */
    public final void setStatusText(int contactId, String text) {
        synchronized (items) {
            updatedItem = null;
            for (int i = 0; i < items.size(); i++) {
                if (itemAt(i).type == ITEM) {
                    if (itemAt(i).contactId == contactId) {
                        updatedItem = itemAt(i);
                        updatedItem.setAttribute(2, text + "");
                        saveItem(updatedItem);
                        break;
                    }
                }
            }
            return;
        }
    }

    /**
     * Like setStatusText, for attribute 90.
     */
    public final void setAvatarUrl(int contactId, String avatarUrl) {
        synchronized (items) {
            updatedItem = null;
            for (int i = 0; i < items.size(); i++) {
                if (itemAt(i).type == ITEM) {
                    if (itemAt(i).contactId == contactId) {
                        updatedItem = itemAt(i);
                        updatedItem.setAttribute(90, avatarUrl + "");
                        saveItem(updatedItem);
                        break;
                    }
                }
            }
            return;
        }
    }

    /**
     * Leaves only the three fixed rows at 0, 1 and 2. items must already exist, so a ListView has
     * to be built first. scrollOffset is not reset here.
     */
    public static void resetItems() {
        synchronized (items) {
            items.removeAllElements();
            FormState row;
            row = new FormState();
            row.type = PROFILE;
            items.addElement(row);
            row = new FormState();
            row.type = INBOX;
            items.addElement(row);
            row = new FormState();
            row.type = BALANCE;
            items.addElement(row);
            topIndex = selectedIndex = 0;

            bottomIndex = 2;
        }
    }

    // sets attribute 70 of every child of the group; the group row itself is left alone
    private void applyToChildren(int hidden, int groupIndex) {
        // Precondition: memberCount rows follow the group, otherwise Vector.elementAt throws.
        synchronized (items) {
            int remaining = itemAt(groupIndex).memberCount;
            groupIndex++;
            for (; remaining > 0; remaining--) {
                itemAt(groupIndex).setAttribute(70, hidden + "");
                groupIndex++;
            }
        }
    }

    // marks one IM network offline on the items with an id there and re-sorts them
    public final void setNetworkOffline(int network) {
        // network 1 to 4 picks the items with network1Id, network2Id, network3Id or network4Id
        // set and sets attribute 60, 76, 80 or 78 on them to 99, the ids updatePresence writes
        // for network1Presence, network2Presence, network3Presence and network4Presence. Items
        // are gathered first because removing and reinserting them shifts the indices of items.
        synchronized (items) {
            Vector onNetwork = new Vector();
            FormState row;
            //first transfer all of the items of interest
            for (int n = 0; n < items.size(); n++) {
                if (itemAt(n).type == ITEM) {
                    if (network == 1 && itemAt(n).network1Id != null) {
                        onNetwork.addElement(itemAt(n));
                        continue;
                    }
                    if (network == 2 && itemAt(n).network2Id != null) {
                        onNetwork.addElement(itemAt(n));
                        continue;
                    }
                    if (network == 4 && itemAt(n).network4Id != null) {
                        onNetwork.addElement(itemAt(n));
                        continue;
                    }
                    if (network == 3 && itemAt(n).network3Id != null) {
                        onNetwork.addElement(itemAt(n));
                    }
                }
            }
            int onlyThisNetwork = 0;
            int presenceAttribute = 0;
            row = null;
            //loop through the collected items and reinsert them
            for (int n = 0; n < onNetwork.size(); n++) {
                row = (FormState) onNetwork.elementAt(n);
                onlyThisNetwork = 0;
                if (network == 1) {
                    presenceAttribute = 60;
                    if (row.network4Id == null && row.network2Id == null && row.network3Id == null) {
                        onlyThisNetwork = 1;
                    }
                } else if (network == 2) {
                    presenceAttribute = 76;
                    if (row.network4Id == null && row.network1Id == null && row.network3Id == null) {
                        onlyThisNetwork = 1;
                    }
                } else if (network == 4) {
                    presenceAttribute = 78;
                    if (row.network2Id == null && row.network1Id == null && row.network3Id == null) {
                        onlyThisNetwork = 1;
                    }
                } else if (network == 3) {
                    presenceAttribute = 80;
                    if (row.network2Id == null && row.network1Id == null && row.network4Id == null) {
                        onlyThisNetwork = 1;
                    }
                }
                row.setAttribute(presenceAttribute, "99");
                if (row.username == null && row.phoneNumber == null && onlyThisNetwork != 0) {
                    removeItem(row);
                } else {
                    removeItem(row);
                    // Attribute 69 starts at 99 and is overwritten in turn from presence and from
                    // the presence byte of each network whose id is set, under the conditions
                    // below; the last match wins.
                    row.setAttribute(69, "99");
                    if (row.username != null) {
                        row.setAttribute(69, row.presence + "");
                    }
                    if (row.network1Id != null && row.presence == 99) {
                        row.setAttribute(69, row.network1Presence + "");
                    }
                    if (row.network2Id != null && row.presence == 99) {
                        row.setAttribute(69, row.network2Presence + "");
                    }
                    if (row.network3Id != null && row.presence == 99) {
                        row.setAttribute(69, row.network3Presence + "");
                    }
                    if (row.network4Id != null && row.presence == 99) {
                        row.setAttribute(69, row.network4Presence + "");
                    }
                    insertItem(row, false, row.hidden == 1);
                }
            }
            // The list was reordered, so the view restarts at row 0.
            selectedIndex = 0;
            topIndex = 0;
            layoutDownward(false);
        }
    }

    public final int indexOfId(int id) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (itemAt(i).type == ITEM) {
                    if (itemAt(i).contactId == id) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * Case-sensitive exact match, unlike the case-insensitive ordering in insertItem; items
     * without a title are skipped.
     */
    public final int indexOfName(String title) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (itemAt(i).type == ITEM) {
                    if (itemAt(i).title != null) {
                        if (itemAt(i).title.compareTo(title) == 0) {
                            return i;
                        }
                    }
                }
            }
            return -1;
        }
    }

    public final int indexOfGroup(int id) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (itemAt(i).type == GROUP && itemAt(i).groupId == id) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Index -1 searches only the ungrouped items, stopping at the first group. Otherwise an item
     * is searched among the rows after its own group up to the next non-item row, and a group is
     * matched by groupId. Anything else gives -1.
     */
    private int findIndex(FormState contact) {
        synchronized (items) {
            if (contact.groupId == -1) { //find it by ID
                for (int n = 0; n < items.size(); n++) {
                    if (itemAt(n).type == ITEM && itemAt(n).contactId == contact.contactId) {
                        return n;
                    } else if (itemAt(n).type == GROUP) {
                        break;
                    }
                }
                return -1;
            } else { //find it by Group, and ID
                for (int n = 0; n < items.size(); n++) {
                    if (itemAt(n).type == GROUP) {
                        if (contact.type == ITEM) {
                            if (itemAt(n).groupId == contact.groupId) {
                                for (n++; n < items.size() && itemAt(n).type == ITEM; n++) {
                                    if (itemAt(n).contactId == contact.contactId) {
                                        return n;
                                    }
                                }
                            }
                        } else if (contact.type == GROUP) {
                            if (itemAt(n).groupId == contact.groupId) {
                                return n;
                            }
                        }
                    }
                }
            }
            return -1;
        }
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Rebuilds the public static groupList on each call and returns it; the scan starts at row 1,
     * after where resetItems puts the PROFILE row.
     */
    public final Vector collectGroups() {
        synchronized (items) {
            groupList = new Vector();
            for (int i = 1; i < items.size(); i++) {
                if (itemAt(i).type == GROUP) {
                    groupList.addElement(itemAt(i));
                }
            }
            return groupList;
        }
    }

    /**
     * No bounds check; an index outside the list makes Vector.elementAt throw.
     */
    public static FormState itemAt(int index) {
        return (FormState) items.elementAt(index);
    }

    /**
     * The flag goes on the selected row even when false is returned; attribute 70 of the children
     * of parentIndex gets 1 or 0 to match. It locks this object rather than items.
     */
    public final boolean setSelectedCollapsed(boolean collapsed, int parentIndex) { //returns false when no row follows parentIndex

        synchronized (this) {
            itemAt(selectedIndex).collapsed = collapsed;
            if (items.size() > parentIndex + 1) {
                applyToChildren(collapsed ? 1 : 0, parentIndex);
                layoutDownward(false);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * overlay true is the marquee pass: only the selected ITEM's second line is redrawn, and y is
     * still accumulated over the rows above so it lands where the normal pass drew it. A normal
     * pass with no marquee running nudges the scroller thread.
     */
    public final void paint(Graphics g, boolean overlay) {
        synchronized (items) {
            if (overlay) {
                if (itemAt(selectedIndex).type != ITEM) {
                    return;
                }
            } else {
                if (scrolling == false && timer == null) {
                    wakeScroller();
                }
            }

            FormState row;
            int i = topIndex;
            int y = 0;

            indent = 2;
            // drawY is the top of topIndex's row; a positive scrollOffset pushes it above the list
            // area, where the clip hides it.
            drawY = (MainCanvas.contentTop + 2) - scrollOffset;

            if (!overlay) {
                UiGraphics.drawPanelBackground(g, 0, MainCanvas.contentTop, indent, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.contentTop);

                // background behind the first three rows
                if (i < 3) {
                    // The fixed rows share one gradient of totalHeight lines. When the top is row
                    // 1 or 2 the gradient starts at that row's offset, so the colours stay with
                    // their rows.
                    g.setClip(indent, (MainCanvas.contentTop + 2), MainCanvas.screenWidth - 4, (totalHeight + scrollOffset));
                    if (fixedRowColors != null) {
                        if (i == 0) {
                            for (int line = 0; line < totalHeight; line++) {
                                g.setColor(fixedRowColors[line]);
                                g.drawLine(indent, drawY, MainCanvas.screenWidth - 4 + 1, drawY);
                                drawY++;
                            }
                        } else if (i == 1) {
                            for (int line = profileHeight; line < totalHeight; line++) {
                                g.setColor(fixedRowColors[line]);
                                g.drawLine(indent, drawY, MainCanvas.screenWidth - 4 + 1, drawY);
                                drawY++;
                            }
                        } else if (i == 2) {
                            for (int line = (profileHeight + inboxHeight); line < (totalHeight); line++) {
                                g.setColor(fixedRowColors[line]);
                                g.drawLine(indent, drawY, MainCanvas.screenWidth - 4 + 1, drawY);
                                drawY++;
                            }
                        }
                    }

                    //draw corner graphic
                    int offset = 0;
                    Image corner = null;
                    // The corner image sits at the bottom or top edge of the visible part of the
                    // fixed block, or its middle, following the anchor in resource 75. With
                    // totalHeight 87, profileHeight 43 and row 1 at the top, a bottom anchor uses
                    // offset 44 and a centre anchor 22.
                    if ((corner = UiGraphics.loadImage(74)) != null) {
                        if (i == 0) {
                            offset = totalHeight;
                        } else if (i == 1) {
                            offset = (totalHeight - profileHeight);
                        } else if (i == 2) {
                            offset = totalHeight - (profileHeight + inboxHeight);
                        }
                        if (UiGraphics.getResourceValue(75) == (Graphics.BOTTOM | Graphics.RIGHT)) { // right side
                            if (i == 0) {
                                offset = totalHeight;
                            } else if (i == 1) {
                                offset = (totalHeight - profileHeight);
                            } else if (i == 2) {
                                offset = totalHeight - (profileHeight + inboxHeight);
                            }
                            g.drawImage(corner, MainCanvas.screenWidth - 2, (MainCanvas.contentTop + 2) - scrollOffset + offset, UiGraphics.getResourceValue(75));
                        } else if (UiGraphics.getResourceValue(75) == (Graphics.BOTTOM | Graphics.LEFT)) { // left side
                            if (i == 0) {
                                offset = totalHeight;
                            } else if (i == 1) {
                                offset = (totalHeight - profileHeight);
                            } else if (i == 2) {
                                offset = totalHeight - (profileHeight + inboxHeight);
                            }
                            g.drawImage(corner, 2, (MainCanvas.contentTop + 2) - scrollOffset + offset, UiGraphics.getResourceValue(75));
                        } else if (UiGraphics.getResourceValue(75) == (Graphics.TOP | Graphics.RIGHT)) { // right side
                            if (i == 0) {
                                offset = 0;
                            } else if (i == 1) {
                                offset = (profileHeight);
                            } else if (i == 2) {
                                offset = (profileHeight + inboxHeight);
                            }
                            g.drawImage(corner, MainCanvas.screenWidth - 2, (MainCanvas.contentTop + 2) - scrollOffset + offset, UiGraphics.getResourceValue(75));
                        } else if (UiGraphics.getResourceValue(75) == (Graphics.TOP | Graphics.LEFT)) { // left side
                            if (i == 0) {
                                offset = 0;
                            } else if (i == 1) {
                                offset = (profileHeight);
                            } else if (i == 2) {
                                offset = (profileHeight + inboxHeight);
                            }
                            g.drawImage(corner, 2, (MainCanvas.contentTop + 2) - scrollOffset + offset, UiGraphics.getResourceValue(75));
                        } else if (UiGraphics.getResourceValue(75) == (Graphics.VCENTER | Graphics.HCENTER)) { // center
                            if (i == 0) {
                                offset = totalHeight / 2;
                            } else if (i == 1) {
                                offset = (totalHeight - profileHeight) / 2;
                            } else if (i == 2) {
                                offset = balanceHeight / 2;
                            }
                            g.drawImage(corner, ((MainCanvas.screenWidth / 2) + 2), (MainCanvas.contentTop + 2) - scrollOffset + offset, UiGraphics.getResourceValue(75));
                        }
                    }
                }//end of first 3 items

                // Back to the whole list area, and drawY back to the first row, since the gradient
                // loop advanced it.
                g.setClip(indent, (MainCanvas.contentTop + 2), MainCanvas.screenWidth - 4, (MainCanvas.screenHeight - MainCanvas.contentTop - 4));
                drawY = (MainCanvas.contentTop + 2) - scrollOffset;
            }
            int rowY = 0;
            // bottomIndex is inclusive.
            for (; i <= bottomIndex; i++) {
                if (itemAt(i).type == GROUP) {
                    if (!overlay) {
                        int j = i + 1;
                        int count = 0;
                        // count is the number of consecutive child items with this group's groupId
                        // and a presence other than 99, shown against memberCount as
                        // count/memberCount.
                        if (itemAt(i).memberCount != 0) {
                            while (j < items.size() && itemAt(j).type == ITEM) {
                                FormState child = itemAt(j);
                                if (itemAt(i).groupId == child.groupId && child.presence != 99) {
                                    count++;
                                } else {
                                    break;
                                }
                                j++;
                            }
                        }
                        drawGroupRow(indent, drawY + y, i == selectedIndex, itemAt(i).text, itemAt(i).collapsed, itemAt(i).memberCount, g, count);
                    }
                    // A group with its flag set hides its children; the loop jumps past them and
                    // they add no height.
                    if (itemAt(i).memberCount > 0 && itemAt(i).collapsed) {
                        i += itemAt(i).memberCount;
                    }
                    y += rowHeight;
                    continue;
                }
                if (itemAt(i).type == ITEM) {
                    row = itemAt(i);
                    caption = UiGraphics.getStringResource(181);
                    // The caption follows the order of presence in updatePresence: a field
                    // whose byte is not 99 wins, then any field that is set, then the phoneNumber;
                    // otherwise the resource-181 default stays. It also picks the icon through
                    // iconCodeFor.
                    if ((row.username == null || row.userPresence == 99)) {
                        if ((row.network1Id != null && row.network1Presence != 99)) {
                            caption = UiGraphics.getStringResource(195);
                        } else if ((row.network2Id != null && row.network2Presence != 99)) {
                            caption = UiGraphics.getStringResource(331);
                        } else if ((row.network3Id != null && row.network3Presence != 99)) {
                            caption = UiGraphics.getStringResource(136);
                        } else if ((row.network4Id != null && row.network4Presence != 99)) {
                            caption = UiGraphics.getStringResource(17);
                        } else if (row.username == null) {
                            if (row.network1Id != null) {
                                caption = UiGraphics.getStringResource(195);
                            } else if (row.network2Id != null) {
                                caption = UiGraphics.getStringResource(331);
                            } else if (row.network3Id != null) {
                                caption = UiGraphics.getStringResource(136);
                            } else if (row.network4Id != null) {
                                caption = UiGraphics.getStringResource(17);
                            } else if (row.phoneNumber != null) {
                                caption = UiGraphics.getStringResource(187);
                            }
                        }
                    }
                    if (i == selectedIndex) {
                        drawRow(indent, drawY + y, true, row.title, row.statusText, row.presence, g, caption, row.avatarUrl, overlay);
                        // The selected row is two lines tall only while the marquee runs.
                        if (scrolling) {
                            y += selectedHeight; //full height if we're scrolling
                        } else {
                            y += rowHeight;
                        }
                    } else {
                        if (!overlay) {
                            drawRow(indent, drawY + y, false, row.title, row.statusText, row.presence, g, caption, row.avatarUrl, false); //not overlay, we're just not selected
                            g.setColor(UiGraphics.getResourceValue(125));
                            g.setStrokeStyle(Graphics.DOTTED);
                            g.drawLine(indent, drawY + y + rowHeight, MainCanvas.screenWidth - 4, drawY + y + rowHeight);
                            g.setStrokeStyle(Graphics.SOLID);
                        }
                        y += rowHeight;
                    }
                    continue;
                }
                if (itemAt(i).type == PROFILE) {
                    if (!overlay) {
                        int x = indent;
                        rowY = drawY + 4 + y;
                        // Row 0 is highlighted by index, not by type.
                        if (selectedIndex == 0) {
                            g.setColor(UiGraphics.getResourceValue(76));
                            g.fillRect(x, rowY - 1 - 4, MainCanvas.screenWidth - 4, profileHeight + 1);
                        }
                        // draw avatar
                        drawIcon(g, MainCanvas.avatarUrl, x + 4, rowY);

                        // MainCanvas.presence picks the sprite: 1 gives 8, 3 gives 10, 4 gives
                        // 9, 99 gives 11, anything else keeps 8.
                        int mediaFilterIconIndex = 8;
                        switch (MainCanvas.presence) {
                            case 1:
                                mediaFilterIconIndex = 8;
                                break;
                            case 3:
                                mediaFilterIconIndex = 10;
                                break;
                            case 4:
                                mediaFilterIconIndex = 9;
                                break;
                            case 99:
                                mediaFilterIconIndex = 11;
                                break;
                            default:
                                break;
                        }

                        UiGraphics.drawIconSprite(g, mediaFilterIconIndex,
                                x + 4 + MainCanvas.thumbSize + 4, rowY,
                                Graphics.TOP | Graphics.LEFT);

                        // font: bold
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

                        if (selectedIndex == 0) {
                            g.setColor(UiGraphics.getResourceValue(77));
                        } else {
                            g.setColor(UiGraphics.getResourceValue(78));
                        }
                        g.drawString(MainCanvas.truncateToWidth(
                                    GatewayThread.credentials[0] + "...",
                                    MainCanvas.screenWidth - 16 - MainCanvas.thumbSize - 12, g),
                                x + 16 + MainCanvas.thumbSize + 12, rowY,
                                Graphics.TOP | Graphics.LEFT);

                        // font: plain
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                        if (selectedIndex == 0) {
                            g.setColor(UiGraphics.getResourceValue(77));
                        } else if (UiGraphics.isEmpty(MainCanvas.statusText)) {
                            g.setColor(UiGraphics.getResourceValue(80));
                        } else {
                            g.setColor(UiGraphics.getResourceValue(79));
                        }
                        // status
                        g.drawString(
                                MainCanvas.truncateToWidth((UiGraphics.isEmpty(MainCanvas.statusText) ? UiGraphics.getStringResource(208) : MainCanvas.statusText),
                                MainCanvas.screenWidth - 4 - (4 + 4) - MainCanvas.thumbSize, g),
                                x + 4 + 4 + MainCanvas.thumbSize, rowY + rowHeight - 1,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    y += profileHeight;
                } else {
                    // Rows that are none of GROUP, ITEM or PROFILE: index 1 is drawn as the
                    // INBOX row and any other index as the BALANCE row, again relying on the
                    // order from resetItems.
                    int x = indent;
                    if (!overlay) {
                        if (i == 1) {
                            rowY = drawY + y;
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            if (selectedIndex == 1) {
                                g.setColor(UiGraphics.getResourceValue(76));
                                g.fillRect(x, rowY, MainCanvas.screenWidth - 4, 1 + inboxHeight);
                            }
                            UiGraphics.drawIconSprite(g, 38,
                                    x + 4, rowY + iconInset,
                                    Graphics.TOP | Graphics.LEFT);
                            if (selectedIndex == 1) {
                                g.setColor(UiGraphics.getResourceValue(77));
                            } else {
                                g.setColor(UiGraphics.getResourceValue(81));
                            }
                            g.drawString(
                                    UiGraphics.formatPlaceholder(UiGraphics.getStringResource(105), String.valueOf(MainCanvas.inboxUnread)),
                                    x + 4 + 4 + 12, rowY + (inboxHeight / 2) - MainCanvas.measureLineHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                        } else {
                            rowY = drawY + y;
                            if (selectedIndex == 2) {
                                g.setColor(UiGraphics.getResourceValue(76));
                                g.fillRect(x, rowY, MainCanvas.screenWidth - 4, 1 + balanceHeight);
                            }
                            UiGraphics.drawIconSprite(g, 40,
                                    x + 4, rowY + iconInset,
                                    Graphics.TOP | Graphics.LEFT);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            if (selectedIndex == 2) {
                                g.setColor(UiGraphics.getResourceValue(77));
                            } else {
                                g.setColor(UiGraphics.getResourceValue(81));
                            }
                            // A missing balance is shown as 0.00.
                            String balanceLabel = MainCanvas.balance != null ? MainCanvas.balance : "0.00";
                            g.drawString(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(87), balanceLabel),
                                    x + 4 + 4 + 12, rowY + (rowHeight / 2) - MainCanvas.measureLineHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                        }
                        g.setColor(UiGraphics.getResourceValue(125));
                        g.setStrokeStyle(Graphics.DOTTED);
                        g.drawLine(indent, drawY + y, MainCanvas.screenWidth - 4, drawY + y);
                        g.setStrokeStyle(Graphics.SOLID);
                    }
                    if (i == 2) {
                        y += balanceHeight;
                    } else {
                        y += inboxHeight;
                    }
                }
            }

            if (!overlay) {
                // scroll indicators
                int next = nextSelectable(bottomIndex);
                // Down arrow when a row follows bottomIndex, or when the last row is cut off with
                // no scroll yet; up arrow when rows lie above topIndex or the top row is partly
                // scrolled away.
                if ((next != bottomIndex) || (next == bottomIndex && scrollOffset == 0 && (y - scrollOffset) > viewHeight)) {
                    UiGraphics.drawDownArrow(g, (MainCanvas.screenWidth - 2 - 8) - 4, (MainCanvas.screenHeight - 2) - 8 - 4);
                }
                if ((topIndex != 0) || ((topIndex == 0) && (scrollOffset != 0))) {
                    UiGraphics.drawUpArrow(g, (MainCanvas.screenWidth - 2 - 8) - 4, MainCanvas.contentTop + 2);
                }
                UiGraphics.drawFrameCorners(g, 0, MainCanvas.contentTop, indent, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.contentTop);
            }
        }
    }

    // draws a group header with its "(shown/total)" counter
    private void drawGroupRow(int x, int y, boolean selected, String text, boolean collapsed, int memberCount, Graphics g, int count) {
        // The background is the selected or normal gradient, one entry per pixel line over
        // rowHeight. Sprite 5 marks a group with its flag set, 4 one without.
        int lineY = y;
        if (selected) {
            for (int n = 0; n < rowHeight; n++) {
                g.setColor(selectedGroupColors[n]);
                g.drawLine(indent, lineY, MainCanvas.screenWidth - 4 + 1, lineY);
                lineY++;
            }
            g.setColor(UiGraphics.getResourceValue(96));
            g.drawLine(x, y, MainCanvas.screenWidth - 4 + 1, y);
            g.drawLine(x, y + rowHeight - 1, MainCanvas.screenWidth - 4 + 1, y + rowHeight - 1);
        } else {
            for (int n = 0; n < rowHeight; n++) {
                g.setColor(groupColors[n]);
                g.drawLine(indent, lineY, MainCanvas.screenWidth - 4 + 1, lineY);
                lineY++;
            }
            g.setColor(UiGraphics.getResourceValue(99));
            g.drawLine(x, y, MainCanvas.screenWidth - 4 + 1, y);
            g.drawLine(x, y + rowHeight - 1, MainCanvas.screenWidth - 4 + 1, y + rowHeight - 1);
        }
        UiGraphics.drawIconSprite(g, collapsed ? 5 : 4, x + 4, y + rowHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The counter is measured before the name is truncated so it keeps its room: count 2 and
        // memberCount 5 give " (2/5)".
        String counter = " (" + count + "/" + memberCount + ")";
        String name = MainCanvas.truncateToWidth(text, viewWidth - 8 - 12 - g.getFont().stringWidth(counter), g);
        if (selected) {
            g.setColor(UiGraphics.getResourceValue(92));
        } else {
            g.setColor(UiGraphics.getResourceValue(93));
        }
        g.drawString(name, x + 8 + 12, y + rowHeight / 2 - MainCanvas.measureLineHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(counter, x + 8 + 12 + g.getFont().stringWidth(name),
                y + rowHeight / 2 - MainCanvas.measureLineHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sprite index from the caption and presence: the caption gives a base (resource 181 gives 8,
     * 195 gives 12, 331 gives 20, 17 gives 24, 136 gives 16, anything else 0), then presence 4
     * adds 1, 3 adds 2 and 99 adds 3. Caption 195 with presence 3 gives 14. Caption 187 always
     * gives 7. Captions are compared with equals, so they must be the exact resource strings.
     */
    private static int iconCodeFor(String caption, int presence) {
        int index = 0;
        if (caption.equals(UiGraphics.getStringResource(181))) {
            index = 8;
        } else if (caption.equals(UiGraphics.getStringResource(195))) {
            index = 12;
        } else if (caption.equals(UiGraphics.getStringResource(331))) {
            index = 20;
        } else if (caption.equals(UiGraphics.getStringResource(17))) {
            index = 24;
        } else if (caption.equals(UiGraphics.getStringResource(136))) {
            index = 16;
        }
        if (presence == 4) {
            index++;
        } else if (presence == 3) {
            index += 2;
        } else if (presence == 99) {
            index += 3;
        }
        if (caption.equals(UiGraphics.getStringResource(187))) {
            index = 7;
        }
        return index;
    }

    /**
     * paint passes the item's title as label, its statusText as description, its presence and its
     * avatarUrl as imageUrl.
     */
    private void drawRow(int x, int y, boolean selected, String label,
            String description, int presence, Graphics g,
            String caption, String imageUrl, boolean overlay) {
        String text = null;

        // If selected and scrolling, use full row height and marquee the second line
        if (selected && scrolling) {
            // While the marquee runs the selected row is two lines tall: title on the first,
            // description on the second, clipped to marqueeWidth and shifted left by
            // marqueeOffset.
            if (!overlay) {
                g.setColor(UiGraphics.getResourceValue(87));
                g.fillRect(x, y, viewWidth, selectedHeight);
                g.setColor(UiGraphics.getResourceValue(88));
                g.drawLine(x, y, x + viewWidth, y);
                g.drawLine(x, y + selectedHeight, x + viewWidth, y + selectedHeight);

                UiGraphics.drawIconSprite(g, iconCodeFor(caption, presence),
                        x + 4, y + rowHeight / 2 - 6,
                        Graphics.TOP | Graphics.LEFT);

                // font: bold
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

                g.setColor(UiGraphics.getResourceValue(83));
                text = MainCanvas.truncateToWidth(label, viewWidth - (4 + 4 + 4) - 12 - MainCanvas.thumbSize, g);

                g.drawString(text, x + 8 + 12, y + (rowHeight / 2) - MainCanvas.measureLineHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);

                // font: plain
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                g.setColor(UiGraphics.getResourceValue(85));
                if (description != null) {
                    //clip at second line
                    g.setClip(x + 4, y + rowHeight, marqueeWidth, rowHeight);
                    g.drawString(description, x + 4 - marqueeOffset, y + rowHeight, Graphics.TOP | Graphics.LEFT);
                    g.setClip(indent, (MainCanvas.contentTop + 2), MainCanvas.screenWidth - 4, (MainCanvas.screenHeight - MainCanvas.contentTop - 4));
                }

                // nudge thumbnail down one pixel
                drawIcon(g, imageUrl, (MainCanvas.screenWidth - 2 - 4 - MainCanvas.thumbSize), y + 1);
            } else {
                // Overlay pass: only the second line is cleared and redrawn, then the offset moves
                // 3 pixels. marqueeDone is set once the text's right end is within 3 pixels of the
                // window: a 200-pixel description in a 150-pixel window finishes at offset 48.
                g.setClip(x + 4, y + rowHeight, marqueeWidth, rowHeight - 1);
                g.setColor(UiGraphics.getResourceValue(87));
                g.fillRect(x + 4, y + rowHeight, marqueeWidth, rowHeight);
                if (description != null) {
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setColor(UiGraphics.getResourceValue(85));
                    g.drawString(description, x + 4 - marqueeOffset, y + rowHeight, Graphics.TOP | Graphics.LEFT);
                    if (marqueeOffset > g.getFont().stringWidth(description) - marqueeWidth - 3) {
                        marqueeDone = true;
                        return;
                    }
                    marqueeOffset += 3;
                }
            }
            return;
        }

        if (selected) {
            // draw the row's background
            g.setColor(UiGraphics.getResourceValue(87));
            g.fillRect(x, y, viewWidth, rowHeight);
            g.setColor(UiGraphics.getResourceValue(88));
            g.drawLine(x, y, x + viewWidth, y);
            g.drawLine(x, y + rowHeight, x + viewWidth, y + rowHeight);
        }

        // draw the appropriate icon for the item
        UiGraphics.drawIconSprite(g, iconCodeFor(caption, presence),
                x + 4, y + rowHeight / 2 - 6,
                Graphics.TOP | Graphics.LEFT);

        // font: plain
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        int maxWidth;
        if (description == null) {
            maxWidth = viewWidth - (4 + 4 + 4) - 8;
            text = MainCanvas.truncateToWidth(label, maxWidth, g);
        } else {
            maxWidth = viewWidth - (4 + 4 + 4) - 8;
            // Title and details are truncated as one string and split at the first " - " to colour
            // the parts; a title containing " - " is split there instead, and text cut before the
            // separator is drawn in one colour.
            text = MainCanvas.truncateToWidth(label + " - " + description, maxWidth, g);
        }

        int separator = text.indexOf(" - ");

        if (selected) {
            g.setColor(UiGraphics.getResourceValue(83));
        } else {
            g.setColor(UiGraphics.getResourceValue(84));
        }

        //no description part
        if (separator == -1) {
            g.drawString(text, x + 8 + 12, y + (rowHeight / 2) - MainCanvas.measureLineHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
        } else {
            int leftWidth = g.getFont().stringWidth(text.substring(0, separator));
            g.drawString(
                text.substring(0, separator),
                x + 8 + 12,
                y + (rowHeight / 2) - MainCanvas.measureLineHeight(g) / 2 - 1,
                Graphics.TOP | Graphics.LEFT);
            if (selected) {
                g.setColor(UiGraphics.getResourceValue(85));
            } else {
                g.setColor(UiGraphics.getResourceValue(86));
            }
            g.drawString(
                    text.substring(separator, text.length()),
                    x + 8 + 12 + leftWidth,
                    y + (rowHeight / 2) - MainCanvas.measureLineHeight(g) / 2 - 1,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    // draws the cached image for the url, or requests it; without a url or with images off draws the placeholder
    private void drawIcon(Graphics g, String imageUrl, int x, int y) {
        Image buddyImage = null;
        // test, see if we have images on or not.
        if (imageUrl != null && host.messageThread.loggedIn) {

            // test, is the image available in the local cache.
            String fullImageUrl = MainCanvas.buildPhotoUrl(imageUrl);
            buddyImage = MainCanvas.loadCachedImage(fullImageUrl, true);
            if (buddyImage != null) {
                // Centred in a thumbSize square: thumbSize 40 and a 32-pixel image give an inset
                // of 4.
                g.drawImage(buddyImage, x + MainCanvas.thumbSize / 2
                        - buddyImage.getWidth() / 2, y + MainCanvas.thumbSize / 2
                        - buddyImage.getHeight() / 2,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                // Nothing is drawn for this image in this pass; the url is queued on the host.
                host.queueRequest(imageUrl, -1, false);
            }
        } else {
            Image placeholder = UiGraphics.loadImage(132);

            g.drawImage(placeholder, x + MainCanvas.thumbSize / 2 - placeholder.getWidth() / 2,
                    y + MainCanvas.thumbSize / 2 - placeholder.getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * FormState serialization methods
     */
    // Serializing
    private static byte[] toBytes(FormState item) throws IOException {
        // Record layout: contactId and groupId as ints, then title, phoneNumber, username,
        // network1Id, network2Id, network4Id, network3Id, avatarUrl and statusText as UTF strings, nulls written as empty. fromBytes reads
        // the same order and turns empty strings back into null, so the two must change together.
        // Returns null on any write failure, such as a string whose encoding exceeds the
        // 65535-byte limit of writeUTF.
        try {
            outBuffer = new ByteArrayOutputStream();
            outStream = new DataOutputStream(outBuffer);

            outStream.writeInt(item.contactId);
            outStream.writeInt(item.groupId);
            outStream.writeUTF(item.title == null ? "" : item.title);
            outStream.writeUTF(item.phoneNumber == null ? "" : item.phoneNumber);
            outStream.writeUTF(item.username == null ? "" : item.username);
            outStream.writeUTF(item.network1Id == null ? "" : item.network1Id);
            outStream.writeUTF(item.network2Id == null ? "" : item.network2Id);
            outStream.writeUTF(item.network4Id == null ? "" : item.network4Id);
            outStream.writeUTF(item.network3Id == null ? "" : item.network3Id);
            outStream.writeUTF(item.avatarUrl == null ? "" : item.avatarUrl);
            outStream.writeUTF(item.statusText == null ? "" : item.statusText);

            outStream.flush();
            return outBuffer.toByteArray();
        } catch (Exception ex) {
            return null;
        } finally {
            if (outBuffer != null) {
                outBuffer.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        }
    }

    // Parsing
    public static FormState fromBytes(byte[] data) throws IOException {
        // Returns null when the data is short or malformed.
        try {
            inBuffer = new ByteArrayInputStream(data);
            inStream = new DataInputStream(inBuffer);
            FormState item = new FormState(null, 99, -1, 0);

            item.setAttribute(53, inStream.readInt() + ""); //contactId
            item.setAttribute(54, inStream.readInt() + ""); //groupId
            String s = inStream.readUTF();
            item.setAttribute(4, s.equals("") ? null : s); //title
            s = inStream.readUTF();
            item.setAttribute(1, s.equals("") ? null : s); //phoneNumber
            s = inStream.readUTF();
            item.setAttribute(57, s.equals("") ? null : s); //username
            s = inStream.readUTF();
            item.setAttribute(59, s.equals("") ? null : s); //network1Id
            s = inStream.readUTF();
            item.setAttribute(75, s.equals("") ? null : s); //network2Id
            s = inStream.readUTF();
            item.setAttribute(77, s.equals("") ? null : s); //network4Id
            s = inStream.readUTF();
            item.setAttribute(79, s.equals("") ? null : s); //network3Id
            s = inStream.readUTF();
            item.setAttribute(90, s.equals("") ? null : s); //avatarUrl
            s = inStream.readUTF();
            item.setAttribute(2, s.equals("") ? null : s); //statusText

            return item;
        } catch (Exception ex) {
            return null;
        } finally {
            if (inBuffer != null) {
                inBuffer.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    // Restoring
    public final boolean loadFromStore() {
        // Returns false when store "31" does not exist, since it is opened without creating. Each
        // record is inserted unselected with collapsed false; an item whose group row is not yet in
        // the list is appended at the end rather than under it, so groups should be loaded first.
        recordStore = null;
        recordEnum = null;
        try {
            recordStore = RecordStore.openRecordStore("31", false);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement()) {
                int id = recordEnum.nextRecordId();
                FormState item = fromBytes(recordStore.getRecord(id));
                if (item != null) {
                    insertItem(item, false, false);
                }
            }
            recordEnum.rebuild();
            recordEnum.reset();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            MainCanvas.closeStore(recordStore);
        }
    }

    // Saving
    private static boolean saveNew(FormState item) {

        // Any failure deletes all three record stores and returns false.
        recordStore = null;
        // create a new record store or open it
        try {
            byte[] b = toBytes(item);
            recordStore = RecordStore.openRecordStore("31", true);
            recordStore.addRecord(b, 0, b.length);
        } catch (Exception ex) {
            deleteStores();
            return false;
        } finally {
            MainCanvas.closeStore(recordStore);
        }
        return true;
    }

    // record id of the stored item with the same id, or -1
    private static int findRecordId(FormState item) {
        // PacketFilter is configured through static fields, so they are set right before the
        // matcher is built. Gives the first matching record, or -1 when there is none or the store
        // cannot be opened.
        int recordId = -1;
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("31", false);
            PacketFilter.matchContacts = true;
            PacketFilter.contactId = item.contactId;
            PacketFilter matcher = new PacketFilter();
            RecordEnumeration recordsFound = recordStore.enumerateRecords(matcher, null, false);
            if (recordsFound.hasNextElement()) {
                recordId = recordsFound.nextRecordId();
            }
            return recordId;
        } catch (Exception ex) {
            return -1;
        } finally {
            MainCanvas.closeStore(recordStore);
        }
    }

    // updates the stored item, or adds it
    public static void saveItem(FormState item) {
        // Records are keyed by the item's contactId: an existing one is overwritten, otherwise a new
        // one is added. A failed overwrite deletes all stores.
        int recordId = findRecordId(item);
        if (recordId != -1) {
            try {
                recordStore = RecordStore.openRecordStore("31", false);
                byte[] b = toBytes(item);
                recordStore.setRecord(recordId, b, 0, b.length);
            } catch (Exception ex) {
                deleteStores();
            } finally {
                MainCanvas.closeStore(recordStore);
            }
        } else { //item was never saved previously/doesn't exist
            saveNew(item);
        }
    }

    /**
     * Does nothing when no record has the item's contactId; a failed delete removes all stores.
     */
    public static void deleteItem(FormState item) {
        int recordId = findRecordId(item);
        if (recordId != -1) {
            try {
                recordStore = RecordStore.openRecordStore("31", false);
                recordStore.deleteRecord(recordId);
            } catch (Exception ex) {
                deleteStores();
            } finally {
                MainCanvas.closeStore(recordStore);
            }
        }
    }

    // Serializing
    private static synchronized byte[] groupToBytes(FormState item)
            throws IOException {
        // Layout: groupId as int, then text as UTF; groupFromBytes reads the same order. Returns
        // null on failure.
        try {
            outBuffer = new ByteArrayOutputStream();
            outStream = new DataOutputStream(outBuffer);
            outStream.writeInt(item.groupId); //groupId
            outStream.writeUTF(item.text);
            outStream.flush();
            return outBuffer.toByteArray();
        } catch (Exception ex) {
            return null;
        } finally {
            if (outBuffer != null) {
                outBuffer.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        }
    }

    // Parsing
    public static synchronized FormState groupFromBytes(byte[] data) throws IOException {
        // Builds the row from the stored groupId and text; null on short or malformed data.
        try {
            inBuffer = new ByteArrayInputStream(data);
            inStream = new DataInputStream(inBuffer);
            int index = inStream.readInt();
            String s = inStream.readUTF();
            FormState item = new FormState(s, index, false, 0);
            return item;
        } catch (Exception ex) {
            return null;
        } finally {
            if (inBuffer != null) {
                inBuffer.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    // Restoring
    public final boolean loadGroups() {
        // As loadFromStore, for store "30", whose records are read by groupFromBytes.
        recordStore = null;
        recordEnum = null;
        try {
            recordStore = RecordStore.openRecordStore("30", false);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement()) {
                int id = recordEnum.nextRecordId();
                FormState group = groupFromBytes(recordStore.getRecord(id));
                if (group != null) {
                    insertItem(group, false, false);
                }
            }
            recordEnum.rebuild();
            recordEnum.reset();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            MainCanvas.closeStore(recordStore);
        }
    }

    // Saving
    private static boolean saveNewGroup(FormState item) {
        // The result is always true; a failed add deletes all stores.
        recordStore = null;
        // create a new record store or open it
        try {
            byte[] b = groupToBytes(item);
            recordStore = RecordStore.openRecordStore("30", true);
            recordStore.addRecord(b, 0, b.length);
        } catch (Exception ex) {
            deleteStores();
        } finally {
            MainCanvas.closeStore(recordStore);
        }
        return true;
    }

    /**
     * Matches on the item's groupId; -1 when nothing matches or the store cannot be opened.
     */
    private static int findGroupRecord(FormState item) {
        int recordId = -1;
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(
                    "30", false);
            PacketFilter.matchContacts = false;
            PacketFilter.groupId = item.groupId;
            PacketFilter matcher = new PacketFilter();
            RecordEnumeration recordsFound = recordStore.enumerateRecords(
                    matcher, null, false);
            if (recordsFound.hasNextElement()) {
                recordId = recordsFound.nextRecordId();
            }
        } catch (Exception ex) {
        } finally {
            MainCanvas.closeStore(recordStore);
        }
        return recordId;
    }

    // updates the stored group, or adds it
    public static void saveGroup(FormState item) {
        // Keyed by the item's groupId; overwrites the existing record or adds one.
        int recordId = findGroupRecord(item);
        if (recordId != -1) {
            try {
                recordStore = RecordStore.openRecordStore("30", false);
                byte[] b = groupToBytes(item);
                recordStore.setRecord(recordId, b, 0, b.length);
            } catch (Exception ex) {
                deleteStores();
            } finally {
                MainCanvas.closeStore(recordStore);
            }
        } else { //item was never saved previously/doesn't exist
            saveNewGroup(item);
        }
    }

    // removes the stored group
    public static void deleteGroup(FormState item) {
        // Keyed by the item's groupId, as saveGroup; does nothing when no record has it.
        int recordId = findGroupRecord(item);
        if (recordId != -1) {
            try {
                recordStore = RecordStore.openRecordStore("30", false);
                recordStore.deleteRecord(recordId);
            } catch (Exception ex) {
                deleteStores();
            } finally {
                MainCanvas.closeStore(recordStore);
            }
        }
    }

    /**
     * Each store is deleted in its own try, so a missing store does not stop the others.
     */
    public static void deleteStores() {
        try {
            RecordStore.deleteRecordStore("32");
        } catch (Exception ex) {
        }
        try {
            RecordStore.deleteRecordStore("30");
        } catch (Exception ex) {
        }
        try {
            RecordStore.deleteRecordStore("31");
        } catch (Exception ex) {
        }
    }

    /**
     * Loops for the life of the thread; every exception is swallowed so the loop keeps going.
     */
    public final void run() {
        while (true) {
            try {
                synchronized (this) { // woken by wakeScroller()
                    wait();
                }
                // Debounce: the marquee starts only after selectedIndex stays the same across one
                // whole 500 ms sleep, so holding a key to move through rows does not start it on
                // each one.
                int index = selectedIndex;

                stopScroll();
                // wait until the selection stays put for 0.5 seconds
                while (true) {
                    Thread.sleep(500);
                    if (selectedIndex != index) {
                        index = selectedIndex;
                    } else {
                        break;
                    }
                }

                // The task is told to scroll only when the statusText is wider than marqueeWidth
                // in MainCanvas.font; missing or shorter text gets a task with false.
                if (itemAt(selectedIndex).statusText == null) {
                    startScroll(false);
                } else if (MainCanvas.font.stringWidth(itemAt(selectedIndex).statusText) <= marqueeWidth) {
                    startScroll(false);
                } else {
                    startScroll(true);
                }
            } catch (Exception ex) {
            }
        }

    }
}
