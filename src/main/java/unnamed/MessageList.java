/*
 * Keeps a horizontal strip of tabs at the top of the canvas, one ItemState per tab, each with a
 * type and, except for the fixed tabs, a TextPanel. Incoming lines and presence changes are routed
 * to the matching conversation tab, or a new tab is created for them, and unseen tabs are flagged
 * unread so the owner can make them blink. Selection and a scrolling window of visibleCount tabs
 * are kept in step, and every selection change goes through updateState, which sets
 * MainCanvas.screenId from the tab type. Most mutating methods lock items, this, or both, taking
 * this first when they take both; paint locks this and draws the strip from the shared static
 * widths and gradients.
 */
package unnamed;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiGraphics;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageList {
    /**
     * Horizontal inset in pixels on each side of the strip; listWidth is the screen width less
     * both insets, computed from MainCanvas.screenWidth when the class loads.
     */
    private static int margin = 7;
    private static int listWidth = MainCanvas.screenWidth - 2 * margin;
    /**
     * selectedWidth starts as the minimum wanted width of the selected tab. The constructor raises
     * it so that it plus the 21-pixel tabs fill listWidth exactly. maxSelectedWidth is that plus
     * 30, and currentSelectedWidth is the width paint uses at present.
     */
    private static int selectedWidth = 61;
    private static int maxSelectedWidth = 61;
    private static int currentSelectedWidth = selectedWidth;
    private MainCanvas owner;
    private ListView roster;
    /**
     * One ItemState per tab, in display order; indices 0 to 2 are the fixed tabs the constructor
     * adds.
     */
    public Vector items;
    /**
     * Inclusive index range of the tabs on screen; stays -1 until the constructor's first addItem.
     */
    private int firstVisible = -1;
    private int lastVisible = -1;
    public int selectedIndex = -1;
    /**
     * How many tabs fit at once: the selected one plus unselected 21-pixel tabs. Being static, it
     * is shared by every instance.
     */
    private static int visibleCount;
    /**
     * addItem refuses a tab once there are more than maxItems, so at most 26 exist: at 25 tabs the
     * test 25 > 25 fails and a 26th is added, while at 26 it stops. limitReached is static and
     * only removeItem clears it.
     */
    public static int maxItems = 25;
    public static boolean limitReached = false;
    /**
     * Per-row gradient colors built by initColors. Three arrays of contentTop - 3 rows are tab
     * fills (selected, plain and unread), and lineColors has contentTop rows for the strip
     * background.
     */
    private static int[] selectedColors;
    private static int[] normalColors;
    private static int[] activeColors;
    private static int[] lineColors;

    public MessageList(MainCanvas owner, ListView roster) {
        this.owner = owner;
        this.roster = roster;
        this.items = new Vector();
        // unselected tabs are 21 pixels wide; the selected tab takes the remaining width
        visibleCount = (listWidth - selectedWidth) / 21 + 1;
        // Example with a screenWidth of 176: listWidth is 162, visibleCount is (162 - 61) / 21 + 1
        // = 5, selectedWidth is 162 - 4 * 21 = 78 and maxSelectedWidth is 108.
        selectedWidth = listWidth - (visibleCount - 1) * 21;
        maxSelectedWidth = selectedWidth + 30;
        // Three fixed tabs of types 1, 2 and 8, with no panel; type 1 at index 0 is selected, so
        // the window starts there and screenId follows through updateState. The scans in
        // indexOfBrowserTab and indexOfContact start at 2, past the first two.
        this.addItem(1, null, true);
        this.addItem(2, null, false);
        this.addItem(8, null, false);
        // paint and drawItem index these arrays on every draw, so they must exist before the first
        // paint.
        initColors();
    }

    public static void initColors() {
        // Each gradient has one color per pixel row it fills, so its length must match the loops
        // in paint and drawItem, which run to contentTop and contentTop - 3.
        selectedColors = UiGraphics.createGradient(UiGraphics.getResourceValue(5), UiGraphics.getResourceValue(6), MainCanvas.contentTop - 3);
        normalColors = UiGraphics.createGradient(UiGraphics.getResourceValue(8), UiGraphics.getResourceValue(9), MainCanvas.contentTop - 3);
        activeColors = UiGraphics.createGradient(UiGraphics.getResourceValue(11), UiGraphics.getResourceValue(12), MainCanvas.contentTop - 3);
        lineColors = UiGraphics.createGradient(UiGraphics.getResourceValue(3), UiGraphics.getResourceValue(4), MainCanvas.contentTop);
    }

    /**
     * Places the window so it ends at lastVisible, or starts it at 0 when every tab fits. Example:
     * 8 tabs, visibleCount 5 and lastVisible 7 give firstVisible 3.
     */
    private void updateFirstVisible() {
        if (this.items.size() > visibleCount) {
            this.firstVisible = this.lastVisible - visibleCount + 1;
        } else {
            this.firstVisible = 0;
        }

    }

    /**
     * Counterpart of updateFirstVisible: keeps firstVisible and stretches the window over
     * visibleCount tabs, or over every tab when they all fit.
     */
    private void updateLastVisible() {
        if (this.items.size() > visibleCount) {
            this.lastVisible = this.firstVisible + visibleCount - 1;
        } else {
            this.lastVisible = this.items.size() - 1;
        }

    }

    /**
     * Chooses the width for the selected tab. Once the row is full it uses the fitted
     * selectedWidth. Otherwise it uses the wider maxSelectedWidth if that fits beside visibleCount
     * - 1 narrow tabs, and failing that whatever width is left over.
     */
    private void updateSelectedWidth() {
        if (this.items.size() >= visibleCount) {
            currentSelectedWidth = selectedWidth;
        } else if (maxSelectedWidth + (visibleCount - 1) * 21 <= listWidth) {
            currentSelectedWidth = maxSelectedWidth;
        } else {
            currentSelectedWidth = listWidth - (visibleCount - 1) * 21;
        }

    }

    /**
     * Appends a tab of the given type while holding the items lock. With select, the window is
     * moved to end at the new tab, which becomes selected and sets the screen through updateState.
     * Without it, the window keeps its start, so once the row is full the new tab lands off to the
     * right.
     */
    public final void addItem(int type, TextPanel panel, boolean select) {
        ItemState item;
        synchronized (this.items) {
            // The first refusal posts a task through the owner and sets limitReached; later
            // refusals while it stays set return without any notice.
            if (this.items.size() > maxItems && !limitReached) {
                this.owner.addTask(UiGraphics.getStringResource(325), 43, UiGraphics.getStringResource(113), MainCanvas.screenId, 2);
                limitReached = true;
                return;
            }

            if (this.items.size() <= maxItems || !limitReached) {
                item = new ItemState(type, panel);
                this.items.addElement(item);
                // The width is recalculated after the add because it depends on the tab count.
                this.updateSelectedWidth();
                if (select) {
                    this.lastVisible = this.items.size() - 1;
                    this.selectedIndex = this.lastVisible;
                    this.updateFirstVisible();
                } else {
                    this.updateLastVisible();
                }

                // updateState runs only after the window and selection are settled, since it reads
                // the selected tab's type.
                if (select) {
                    this.updateState(this.selectedIndex);
                }
                return;
            }
        }

    }

    /**
     * Returns the tab's panel, which is null for the fixed tabs.
     */
    public final TextPanel getItem(int index) {
        return ((ItemState) this.items.elementAt(index)).panel;
    }

    /**
     * Reports a presence change for the contact whose panel id equals id. Only type 3 and 6 tabs
     * are searched, and nothing happens when no tab matches or the panel already shows that
     * status.
     */
    public final void updateStatus(int id, int status) {
        synchronized (this.items) {
            ItemState item = null;
            int found = -1;

            int i;
            for (i = 0; i < this.items.size(); ++i) {
                if (((ItemState) this.items.elementAt(i)).type == 3 || ((ItemState) this.items.elementAt(i)).type == 6) {
                    item = (ItemState) this.items.elementAt(i);
                    if (item.panel.getId() == id) {
                        found = i;
                        break;
                    }
                }
            }

            if (found != -1 && item.panel.getPresence() != status) {
                String title = UiGraphics.getStringResource(144);
                String message;
                // The status picks one of four message templates: 1, 3 and 4 each have their own,
                // and any other value shares the last. Each template is filled with the panel
                // text.
                if (status == 1) {
                    message = UiGraphics.formatPlaceholder(UiGraphics.getStringResource(157), item.panel.getText());
                } else if (status == 3) {
                    message = UiGraphics.formatPlaceholder(UiGraphics.getStringResource(155), item.panel.getText());
                } else if (status == 4) {
                    message = UiGraphics.formatPlaceholder(UiGraphics.getStringResource(154), item.panel.getText());
                } else {
                    message = UiGraphics.formatPlaceholder(UiGraphics.getStringResource(156), item.panel.getText());
                }

                item.panel.addMessage(3, title, message, null, (short) 1);
                // A tab that is not on screen is flagged unread once; a second change while it is
                // still unread does not call onTabActivity again.
                if (this.selectedIndex != found && !item.isUnread()) {
                    item.setUnread(true);
                    this.owner.onTabActivity();
                }

                // Setting 2 equal to 1 turns on the alert sound, here and in addOrUpdate.
                if (MainCanvas.readIntSetting(2) == 1) {
                    AlertType.INFO.playSound(this.owner.display);
                }
            }

        }
    }

    /**
     * Drops the type 7 tab after clearing HtmlView history, then resets selection and window to
     * the first tab; screenId and limitReached are left as they are.
     */
    public final void removeBrowserTab() {
        HtmlView.clearHistory();
        synchronized (this.items) {
            int index = this.indexOfBrowserTab();
            this.items.removeElementAt(index);
            this.firstVisible = 0;
            this.selectedIndex = 0;
            this.updateLastVisible();
        }
    }

    /**
     * Locks this and then items, the same order updateOrAdd and addOrUpdate use.
     */
    public final void removeItem(int index) {
        synchronized (this) {
            synchronized (this.items) {
                this.items.removeElementAt(index);
                // Screen 48 is the one updateState sets for a type 7 tab; leaving it replaces
                // HtmlView.history with an empty Vector.
                if (MainCanvas.screenId == 48) {
                    HtmlView.history = new Vector();
                }

                // Freeing a slot lets addItem add tabs again, and warn again at the next limit.
                limitReached = false;
                this.updateSelectedWidth();
                this.selectedIndex = 0;
                this.firstVisible = 0;
                this.updateLastVisible();
            }

            // Selection is back on index 0, the type 1 tab, and 10 is the screen updateState gives
            // that type.
            MainCanvas.screenId = 10;
        }
    }

    /**
     * Opens the tab for a form. It looks for a tab whose panel matches the form's id for
     * fieldType: username for 1, or one of the network ids for 4, 6, 5 and 8. A matching tab is
     * selected; otherwise a new tab is added and selected.
     */
    public final void updateOrAdd(FormState form, int fieldType, int mode) {
        synchronized (this) {
            synchronized (this.items) {
                ItemState item = null;
                int found = -1;

                int i;
                for (i = 0; i < this.items.size(); ++i) {
                    item = (ItemState) this.items.elementAt(i);
                    // Fixed tabs have no panel and are skipped.
                    if (item.panel != null) {
                        if (fieldType == 1 && item.panel.matchesField(1, form.username)) {
                            found = i;
                            break;
                        }

                        if (fieldType == 4 && item.panel.matchesField(4, form.network1Id)) {
                            found = i;
                            break;
                        }

                        if (fieldType == 6 && item.panel.matchesField(6, form.network2Id)) {
                            found = i;
                            break;
                        }

                        if (fieldType == 5 && item.panel.matchesField(5, form.network4Id)) {
                            found = i;
                            break;
                        }

                        if (fieldType == 8 && item.panel.matchesField(8, form.network3Id)) {
                            found = i;
                            break;
                        }
                    }
                }

                // On a break, item still holds the matching tab, which the code below relies on.
                if (found != -1) {
                    item.panel.setType(fieldType);
                    this.setSelected(found);
                    if (item.isUnread()) {
                        item.setUnread(false);
                        --this.owner.activeTabCount;
                        if (this.owner.activeTabCount <= 0) {
                            MainCanvas.tabsBlinking = false;
                        }
                    }
                } else {
                    // The new tab's type comes out as 3 for fieldType 1 and 6 for any other value.
                    i = 1;
                    if (fieldType == 1) {
                        if (i == 1) {
                            i = 3;
                        } else if (i == 2) {
                            i = 4;
                        } else if (i == 3) {
                            i = 5;
                        } else {
                            i = -1;
                        }
                    } else {
                        i = 6;
                    }

                    // addItem takes the items lock again; Java monitors are reentrant, so this
                    // thread does not block on it.
                    this.addItem(i, new TextPanel(form, fieldType, null, 1, this.owner), true);
                }
            }

        }
    }

    /**
     * Returns the index of the first type 7 tab from index 2 on, or -1.
     */
    public final int indexOfBrowserTab() {
        for (int i = 2; i < this.items.size(); ++i) {
            if (((ItemState) this.items.elementAt(i)).type == 7) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Selects a tab and scrolls the window only as far as needed: a tab right of the window
     * becomes its last, one left of it becomes its first. Example: visibleCount 5, window 3 to 7;
     * selecting 1 sets lastVisible to 5, then updateFirstVisible gives 1 and updateLastVisible
     * keeps 5.
     */
    public final void setSelected(int index) {
        synchronized (this) {
            this.selectedIndex = index;
            if (this.selectedIndex > this.lastVisible) {
                this.lastVisible = this.selectedIndex;
            } else if (this.selectedIndex < this.firstVisible) {
                // a tab left of the window becomes its first one
                this.lastVisible = this.selectedIndex + visibleCount - 1;
            }

            // The window is rebuilt from the new lastVisible first, then reset to the whole list
            // when every tab fits.
            this.updateFirstVisible();
            this.updateLastVisible();
            this.updateState(this.selectedIndex);
            // Viewing a tab clears its unread flag and tells the owner once.
            if (((ItemState) this.items.elementAt(this.selectedIndex)).isUnread()) {
                ((ItemState) this.items.elementAt(this.selectedIndex)).setUnread(false);
                this.owner.onTabActivityCleared();
            }
        }
    }

    /**
     * Returns the first type 3 tab from index 2 on whose panel label equals label, or -1.
     */
    public final int indexOfContact(String label) {
        for (int i = 2; i < this.items.size(); ++i) {
            if (((ItemState) this.items.elementAt(i)).type == 3 && ((ItemState) this.items.elementAt(i)).panel.getLabel().equals(label)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Renames a tab's panel and turns it into a type 4 tab. With a key, the tab is the first whose
     * panel matches key as field 1; without one, it is the selected tab. As type 4 it is later
     * found in addOrUpdate by panel name, and drawItem shows the fixed label for that type.
     */
    public final void replaceLabel(String name, String key) {
        synchronized (this) {
            int found = -1;
            int i;
            if (key != null) {
                for (i = 0; i < this.items.size(); ++i) {
                    if (((ItemState) this.items.elementAt(i)).panel != null && ((ItemState) this.items.elementAt(i)).panel.matchesField(1, key)) {
                        found = i;
                        break;
                    }
                }
            } else {
                found = this.selectedIndex;
            }

            if (found != -1) {
                TextPanel panel;
                (panel = ((ItemState) this.items.elementAt(found)).panel).setName(name);
                panel.form = null;
                panel.setState(2);
                ((ItemState) this.items.elementAt(found)).type = 4;
            }

        }
    }

    /**
     * Routes one incoming line to its tab, creating the tab when none exists. A chatType above 1
     * means a named chat, matched by chatName against type 4 and 5 tabs; otherwise key is matched
     * against type 3 tabs for fieldType 1, or against any type 6 tab. text is trimmed, so it must
     * not be null.
     */
    public final void addOrUpdate(int kind, int contactId, String text, int fieldType, String key, String sender, int chatType, String chatName, String emoticons, short style) {
        synchronized (this) {
            synchronized (this.items) {
                ItemState item = null;
                int found = -1;

                int i;
                for (i = 0; i < this.items.size(); ++i) {
                    item = (ItemState) this.items.elementAt(i);
                    // Tabs of types 1, 2, 7 and 8 hold no conversation and are skipped.
                    if (item.type != 2 && item.type != 1 && item.type != 7 && item.type != 8) {
                        if (chatType > 1) {
                            if ((item.type == 4 || item.type == 5) && item.panel.name.equals(chatName)) {
                                found = i;
                                break;
                            }
                        } else {
                            boolean matches;
                            if (item.panel.matchesField(fieldType, key)) {
                                matches = true;
                            } else {
                                matches = false;
                            }

                            if (matches) {
                                if (fieldType == 1 && item.type == 3) {
                                    found = i;
                                    break;
                                }

                                if (item.type == 6) {
                                    found = i;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (found != -1) {
                    if (chatType > 1) {
                        // A line whose sender is the chat name itself is posted as kind 3, and in
                        // a type 2 chat its sender becomes a fixed resource string.
                        if (chatName.equals(sender)) {
                            kind = 3;
                            if (chatType == 2) {
                                sender = UiGraphics.getStringResource(131);
                            }
                        }

                        item.panel.addMessage(kind, sender, text.trim(), emoticons, style);
                    } else {
                        // key.equals is called here, so key must not be null on this path; a line
                        // sent by the key itself shows the panel's text instead.
                        if (key.equals(sender)) {
                            sender = item.panel.getText();
                        }

                        item.panel.addMessage(kind, sender, text.trim(), emoticons, style);
                    }
                } else {
                    TextPanel panel;
                    if (chatType > 1) {
                        // New named chats are added unselected, as type 4 for chatType 2 and type
                        // 5 otherwise.
                        panel = new TextPanel(null, fieldType, chatName, chatType, this.owner);
                        if (chatName.equals(sender)) {
                            kind = 3;
                            if (chatType == 2) {
                                sender = UiGraphics.getStringResource(131);
                            }
                        }

                        if (chatType == 2) {
                            this.addItem(4, panel, false);
                        } else {
                            this.addItem(5, panel, false);
                        }
                    } else if (contactId != -1) {
                        // A contactId found in the roster builds the panel from that roster entry.
                        // Otherwise a FormState is made from key, with the attribute character
                        // chosen by fieldType.
                        if ((i = this.roster.indexOfId(contactId)) != -1) {
                            panel = new TextPanel(ListView.itemAt(this.roster.indexOfId(contactId)), fieldType, null, chatType, this.owner);
                            if (fieldType == 1) {
                                this.addItem(3, panel, false);
                            } else {
                                this.addItem(6, panel, false);
                            }
                        } else {
                            FormState form = new FormState(key, -1, -1, 0);
                            if (fieldType == 1) {
                                form.setAttribute('9', key);
                                panel = new TextPanel(form, fieldType, null, chatType, this.owner);
                                this.addItem(3, panel, false);
                            } else {
                                if (fieldType == 4) {
                                    form.setAttribute(';', key);
                                } else if (fieldType == 6) {
                                    form.setAttribute('K', key);
                                } else if (fieldType == 8) {
                                    form.setAttribute('O', key);
                                } else if (fieldType == 5) {
                                    form.setAttribute('M', key);
                                }

                                panel = new TextPanel(form, fieldType, null, chatType, this.owner);
                                this.addItem(6, panel, false);
                            }
                        }
                    } else {
                        // Without a contactId, the same FormState path as for an id missing from
                        // the roster is used.
                        FormState form = new FormState(key, -1, -1, 0);
                        if (fieldType == 1) {
                            form.setAttribute('9', key);
                            panel = new TextPanel(form, fieldType, null, chatType, this.owner);
                            this.addItem(3, panel, false);
                        } else {
                            if (fieldType == 4) {
                                form.setAttribute(';', key);
                            } else if (fieldType == 6) {
                                form.setAttribute('K', key);
                            } else if (fieldType == 8) {
                                form.setAttribute('O', key);
                            } else if (fieldType == 5) {
                                form.setAttribute('M', key);
                            }

                            panel = new TextPanel(form, fieldType, null, chatType, this.owner);
                            this.addItem(6, panel, false);
                        }
                    }

                    // addItem appends, so the new tab, if one was added, is the last element.
                    found = this.items.size() - 1;
                    // At the limit addItem adds no tab: the line must not go into the last one.
                    if (((ItemState) this.items.elementAt(found)).panel != panel) {
                        return;
                    }
                    (panel = ((ItemState) this.items.elementAt(found)).panel).addMessage(kind, panel.getText() != null ? panel.getText() : (kind == 3 && panel.getState() == 2 ? UiGraphics.getStringResource(131) : sender), text.trim(), emoticons, style);
                    // Only chatType 3 brings the new tab into view at once; other new tabs stay
                    // unselected and are flagged unread below.
                    if (chatType == 3) {
                        this.setSelected(found);
                    }
                }

                // A tab that is not selected is flagged unread once, with onTabActivity; the
                // selected tab has any flag cleared, with onTabActivityCleared.
                if (this.selectedIndex != found) {
                    if (!((ItemState) this.items.elementAt(found)).isUnread()) {
                        ((ItemState) this.items.elementAt(found)).setUnread(true);
                        this.owner.onTabActivity();
                    }
                } else if (((ItemState) this.items.elementAt(found)).isUnread()) {
                    ((ItemState) this.items.elementAt(found)).setUnread(false);
                    this.owner.onTabActivityCleared();
                }

            }

            // The sound plays after the items lock is released, but still inside the lock on this.
            if (MainCanvas.readIntSetting(2) == 1) {
                AlertType.INFO.playSound(this.owner.display);
            }

        }
    }

    /**
     * Draws the strip under the lock on this: background rows, scroll markers, the unselected
     * tabs, then the selected one. It relies on selectedIndex lying between firstVisible and
     * lastVisible.
     */
    public final void paint(Graphics graphics) {
        synchronized (this) {
            boolean flagDrawn = false;

            int y;
            // lineColors has contentTop entries, one per row of the strip.
            for (y = 0; y < MainCanvas.contentTop; ++y) {
                graphics.setColor(lineColors[y]);
                graphics.drawLine(0, y, MainCanvas.screenWidth, y);
            }

            int index;
            // Tabs hidden on the left get a marker. It is highlighted only while blinkOn is set
            // and one of them is unread and not selected, so it flashes with blinkOn.
            if (this.firstVisible > 0) {
                index = 0;

                // highlighted marker when an active tab is scrolled off to the left
                while (true) {
                    if (index >= this.firstVisible) {
                        break;
                    }

                    if (((ItemState) this.items.elementAt(index)).isUnread() && this.selectedIndex != index) {
                        if (this.owner.blinkOn) {
                            UiGraphics.drawLeftArrow(graphics, true, 0, MainCanvas.contentTop / 2 - 6);
                            flagDrawn = true;
                        }
                        break;
                    }

                    ++index;
                }

                if (!flagDrawn) {
                    UiGraphics.drawLeftArrow(graphics, false, 0, MainCanvas.contentTop / 2 - 6);
                }
                // Cleared so that the right-hand marker decides for itself.
                flagDrawn = false;
            }

            if (this.lastVisible < this.items.size() - 1) {
                // Scanned from the end downward to the first tab past the window.
                index = this.items.size() - 1;

                // highlighted marker when an active tab is scrolled off to the right
                while (true) {
                    if (index <= this.lastVisible) {
                        break;
                    }

                    if (((ItemState) this.items.elementAt(index)).isUnread() && this.selectedIndex != index) {
                        if (this.owner.blinkOn) {
                            UiGraphics.drawRightArrow(graphics, true, MainCanvas.screenWidth - 12, MainCanvas.contentTop / 2 - 6);
                            flagDrawn = true;
                        }
                        break;
                    }

                    --index;
                }

                if (!flagDrawn) {
                    UiGraphics.drawRightArrow(graphics, false, MainCanvas.screenWidth - 12, MainCanvas.contentTop / 2 - 6);
                }
            }

            int x = margin;
            // Every tab before the selected one in the window is 21 pixels wide, so its slot is
            // known up front. Example: firstVisible 3 and selectedIndex 5 give 7 + 2 * 21 = 49.
            int selectedX = margin + (this.selectedIndex - this.firstVisible) * 21;
            for (int tab = this.firstVisible; tab <= this.lastVisible; tab++) {
                if (tab == this.selectedIndex) {
                    // The selected slot is only skipped here, so the tabs after it start past its
                    // full width.
                    x += currentSelectedWidth;
                } else {
                    x += this.drawItem(x, tab, false, graphics);
                }
            }

            // the selected tab is drawn last so it overlaps its neighbours
            this.drawItem(selectedX, this.selectedIndex, true, graphics);
        }
    }

    /**
     * Draws one tab at x and returns its width so paint can advance: currentSelectedWidth for the
     * selected tab, 21 otherwise.
     */
    private int drawItem(int x, int index, boolean selected, Graphics graphics) {
        int width = selected ? currentSelectedWidth : 21;
        if (selected) {
            graphics.setColor(UiGraphics.getResourceValue(14));
        } else {
            graphics.setColor(UiGraphics.getResourceValue(15));
        }

        // Outline: left edge, top edge, and right edge one pixel inside the width.
        graphics.drawLine(x, 2, x, MainCanvas.contentTop - 1);
        graphics.drawLine(x + 1, 1, x + width - 1 - 2, 1);
        graphics.drawLine(x + width - 1 - 1, 2, x + width - 1 - 1, MainCanvas.contentTop - 1);
        int row;
        if (selected) {
            graphics.setColor(UiGraphics.getResourceValue(7));
        } else {
            graphics.setColor(UiGraphics.getResourceValue(10));
        }

        graphics.drawLine(x + 1, 2, x + width - 1 - 1, 2);
        if (selected) {
            // Rows 3 to contentTop - 1 are filled from a gradient of contentTop - 3 colors: the
            // selected one, the unread one while blinkOn is set, or the plain one.
            for (row = 0; row < MainCanvas.contentTop - 3; ++row) {
                graphics.setColor(selectedColors[row]);
                graphics.drawLine(x + 1, row + 3, x + width - 1 - 2, row + 3);
            }
        } else if (((ItemState) this.items.elementAt(index)).isUnread() && this.owner.blinkOn) {
            for (row = 0; row < MainCanvas.contentTop - 3; ++row) {
                graphics.setColor(activeColors[row]);
                graphics.drawLine(x + 1, row + 3, x + width - 1 - 2, row + 3);
            }
        } else {
            for (row = 0; row < MainCanvas.contentTop - 3; ++row) {
                graphics.setColor(normalColors[row]);
                graphics.drawLine(x + 1, row + 3, x + width - 1 - 2, row + 3);
            }
        }

        // The selected tab redraws the bottom line on both sides of itself but not under it, so it
        // looks joined to the content below.
        if (selected) {
            graphics.setColor(UiGraphics.getResourceValue(14));
            graphics.drawLine(0, MainCanvas.contentTop - 1, x, MainCanvas.contentTop - 1);
            graphics.drawLine(x + width - 1, MainCanvas.contentTop - 1, MainCanvas.screenWidth, MainCanvas.contentTop - 1);
        }

        // Label and icon are chosen by tab type. Tabs of types 3 and 6 show the panel text, type 7
        // prefers a non-empty HtmlView.title, and types 5 and 8 use the panel name, or a fallback
        // string when there is no panel.
        String label = UiGraphics.getStringResource(125);
        int icon = 0;
        switch (((ItemState) this.items.elementAt(index)).type) {
            case 1:
                label = UiGraphics.getStringResource(125);
                icon = 52;
                break;
            case 2:
                label = UiGraphics.getStringResource(313);
                icon = 53;
                break;
            case 3:
            case 6:
                label = ((ItemState) this.items.elementAt(index)).panel.getText();
                icon = 54;
                break;
            case 4:
                label = UiGraphics.getStringResource(131);
                icon = 54;
                break;
            case 5:
                label = ((ItemState) this.items.elementAt(index)).panel != null ? ((ItemState) this.items.elementAt(index)).panel.name : UiGraphics.getStringResource(59);
                icon = 54;
                break;
            case 7:
                label = UiGraphics.getStringResource(181);
                if (HtmlView.title != null && !HtmlView.title.equals("")) {
                    label = HtmlView.title;
                }

                icon = 56;
                break;
            case 8:
                label = ((ItemState) this.items.elementAt(index)).panel == null ? UiGraphics.getStringResource(59) : ((ItemState) this.items.elementAt(index)).panel.name;
                icon = 54;
                break;
            default:
                break;
        }

        UiGraphics.drawIconSprite(graphics, icon, x + 1 + 3, 4, Graphics.TOP | Graphics.LEFT);
        // Only the selected tab shows its label, in small bold text cut to width - 24 pixels, so a
        // 78-pixel tab leaves 54. Unselected tabs show the icon alone.
        if (selected) {
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            label = MainCanvas.truncateToWidth(label, width - 12 - 1 - 2 - 9, graphics);
            graphics.setColor(UiGraphics.getResourceValue(17));
            graphics.drawString(label, x + 1 + 6 + 12, 3, Graphics.TOP | Graphics.LEFT);
        }

        return width;
    }

    public final int getType(int index) {
        return ((ItemState) this.items.elementAt(index)).type;
    }

    /**
     * Sets MainCanvas.screenId from the tab's type. All four conversation types share screen 6,
     * and type 8 also calls openRoomList on the owner; any other type leaves screenId unchanged.
     */
    public final void updateState(int index) {
        switch (((ItemState) this.items.elementAt(index)).type) {
            case 1:
                MainCanvas.screenId = 10;
                break;
            case 2:
                MainCanvas.screenId = 50;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                MainCanvas.screenId = 6;
                break;
            case 7:
                MainCanvas.screenId = 48;
                break;
            case 8:
                MainCanvas.screenId = 55;
                this.owner.openRoomList();
        }

    }

    /**
     * Moves the selection one tab left for direction 1 or right for 2, scrolling the window by one
     * when it crosses an edge. At either end it returns before any state change or redraw. Any
     * other direction keeps the selection but still re-runs updateState and redraws.
     */
    public final void moveSelection(int direction) {
        synchronized (this) {
            if (direction == 1) {
                if (this.selectedIndex == 0) {
                    return;
                }

                --this.selectedIndex;
                if (this.selectedIndex < this.firstVisible) {
                    this.firstVisible = this.selectedIndex;
                    this.updateLastVisible();
                }
            } else if (direction == 2) {
                if (this.selectedIndex == this.items.size() - 1) {
                    return;
                }

                ++this.selectedIndex;
                if (this.selectedIndex > this.lastVisible) {
                    this.lastVisible = this.selectedIndex;
                    this.updateFirstVisible();
                }
            }

            this.updateState(this.selectedIndex);
            if (((ItemState) this.items.elementAt(this.selectedIndex)).isUnread()) {
                ((ItemState) this.items.elementAt(this.selectedIndex)).setUnread(false);
                this.owner.onTabActivityCleared();
            }
        }

        // The redraw is requested after the lock on this is released.
        this.owner.scheduleRedraw(Integer.MAX_VALUE);
    }
}
