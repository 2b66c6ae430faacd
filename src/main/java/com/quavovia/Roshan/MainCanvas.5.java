package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import unnamed.Player2;
import unnamed.DataPacket;
import unnamed.MessageList;
import unnamed.ThumbnailGrid;
import unnamed.HtmlView;
import unnamed.MessageList2;
import unnamed.FormField;
import unnamed.FormState;
import unnamed.PagedTextBox;
import unnamed.LoadingDialog;
import unnamed.ListView;
import unnamed.MenuPanel;
import unnamed.InventoryList;
import unnamed.ScrollMenu;

/**
 * Canvas that routes every key to the view for the current screenId and also holds the static
 * record-store helpers. The key handlers check, in order: the loading dialog (currentForm),
 * failedItems, the overlay, and formStack. Only after those does a screen-specific view get the
 * key.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static int screenWidth;
    public static int screenHeight;
    public static int lineHeight;
    public Vector pendingItems = new Vector();
    public MessageList contacts = null;
    public ListView battleView = null;
    public GatewayThread messageThread = null;
    public HtmlView chatView = null;
    public Player2 board;
    public MessageList2 bank = new MessageList2();
    private InventoryList auctionView = null;
    public MenuPanel currentAlert = null;
    public MenuPanel activeForm = null;
    public ThumbnailGrid chatSession = null;
    public FormState lastRequest;
    private Vector handlers;
    public int lastIndex;
    public static int currentCount = 0;
    public static boolean paused = false;
    public int lastKey;
    public static String playerName;
    public static boolean audioEnabled = true;
    public static boolean loggedIn = false;
    public static boolean hasProfilePic = false;
    public static boolean hasCoverPic = false;
    public static boolean hasAudio = false;
    public static boolean autoFire = false;
    public static int pendingCount = 0;
    public static Hashtable attributeTable = new Hashtable();
    public static int currentType = 0;
    private TextBox inputBox;
    public Display display;
    private static boolean allowRetry = false;
    public static int screenId;
    public static String friendLink = null;
    public static String pendingServer = null;
    /**
     * Shared by all the static store helpers. Each helper sets it, uses it and closes it before
     * returning.
     */
    private static RecordStore cacheStore = null;
    private Command cmdSelect;
    private Command cancelCommand;
    private Command cmdCancel;
    private Command closeCommand;
    private Command cancelCommand2;
    private Command nextCommand;
    private Command cmdDefault;
    private Command cmdEdit;
    private Command addContactCommand;
    public LoadingDialog currentForm;
    /**
     * Stack of ScrollMenus for the key handlers. While it is non-empty, the top menu receives the
     * arrow keys.
     */
    public Vector formStack;
    public Vector failedItems;

    /**
     * Each call builds a new TextBox with close and cancel as its commands. It makes closeCommand
     * the default that fire triggers.
     */
    public final void showTextBox(String title, String hint, int maxSize, int constraints, int formKind) {
        this.inputBox = new TextBox(title, hint, maxSize, constraints);
        this.inputBox.setCommandListener(this);
        this.inputBox.removeCommand(this.nextCommand);
        this.inputBox.removeCommand(this.cancelCommand2);
        this.inputBox.removeCommand(this.cmdEdit);
        this.inputBox.removeCommand(this.addContactCommand);
        this.inputBox.addCommand(this.closeCommand);
        this.inputBox.addCommand(this.cancelCommand);
        // keyPressed reads currentType to decide what fire does while this box is current.
        currentType = formKind;
        this.display.setCurrent(this.inputBox);
        this.cmdDefault = this.closeCommand;
    }
    
    public final void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        int menuIndex;
        // Number keys and fire trigger the page's "NUM" and "FIRE" shortcut menus
        if (screenId == 48 && UiGraphics.hasElements(HtmlView.menus)) {
            // Key codes 48 to 57 are the digit keys '0' to '9', so keyCode - 48 is the digit
            // pressed; key '7' (55) matches a NUM entry whose key is "7". Entry keys are parsed in
            // order until one matches, so each must be a decimal string or parseInt throws. Only
            // the first NUM menu is searched, and the key still goes on to the game-action
            // handling below.
            if (keyCode >= 48 && keyCode <= '9') {
                for (menuIndex = 0; menuIndex < HtmlView.menus.size(); ++menuIndex) {
                    final ScrollMenu form;
                    if ((form = (ScrollMenu)HtmlView.menus.elementAt(menuIndex)).label.compareTo("NUM") == 0 && UiGraphics.hasElements(form.items)) {
                        for (int entryIndex = 0; entryIndex < form.items.size(); ++entryIndex) {
                            FormField entry;
                            if (Integer.parseInt((entry = (FormField)form.items.elementAt(entryIndex)).key) == keyCode - 48) {
                                this.handleUrl(entry.target);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            else if (gameAction == 8) {
                for (menuIndex = 0; menuIndex < HtmlView.menus.size(); ++menuIndex) {
                    final ScrollMenu form;
                    if ((form = (ScrollMenu)HtmlView.menus.elementAt(menuIndex)).label.compareTo("FIRE") == 0) {
                        if (UiGraphics.hasElements(form.items)) {
                            this.handleUrl(((FormField)form.items.elementAt(0)).target);
                            return;
                        }
                        break;
                    }
                }
            }
        }
        final ScrollMenu form2 = this.peekForm();
        final PagedTextBox overlay = this.peekOverlay();
        // Game actions follow the Canvas constants: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE. While a
        // loading dialog (currentForm) is showing, each of these is ignored.
        switch (gameAction) {
            case 1: {
                if (this.currentForm != null) {
                    return;
                }
                // The overlay takes the key ahead of the form stack. When the overlay cannot
                // scroll any further, handling ends instead of passing to the form below.
                if (overlay != null) {
                    if (overlay.scrollUp()) {
                        this.navigateTo(8);
                        return;
                    }
                    break;
                }
                else if (form2 != null) {
                    form2.selectPrevious();
                    this.navigateTo(4);
                    return;
                }
                else {
                    // These screens all scroll activeForm, so activeForm must be non-null whenever
                    // screenId is one of them.
                    switch (screenId) {
                        case 1:
                        case 12:
                        case 18:
                        case 35:
                        case 36:
                        case 49: {
                            this.activeForm.scrollUp();
                            this.navigateTo(Integer.MAX_VALUE);
                            return;
                        }
                        case 48: {
                            if (pendingCount > 1) {
                                this.chatView.moveSelectionUp();
                                this.navigateTo(2);
                                return;
                            }
                            break;
                        }
                        case 6: {
                            if (this.contacts.getItem(this.contacts.selectedIndex).previousLine()) {
                                this.navigateTo(2);
                                return;
                            }
                            break;
                        }
                        case 7: {
                            if (this.chatSession.movePrevious()) {
                                this.navigateTo(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        case 10: {
                            this.battleView.selectPreviousRow();
                            this.navigateTo(2);
                            return;
                        }
                        case 50: {
                            if (this.board.moveLeft()) {
                                this.navigateTo(2);
                                return;
                            }
                            break;
                        }
                        case 47: {
                            this.auctionView.scrollUp();
                            this.navigateTo(Integer.MAX_VALUE);
                            return;
                        }
                        case 55: {
                            if (this.bank.selectPrevious()) {
                                this.navigateTo(2);
                                return;
                            }
                            break;
                        }
                        // Screen 8 moves activeForm; any screen not listed above moves
                        // currentAlert, which must then be non-null.
                        default: {
                            MenuPanel menu;
                            if (screenId == 8) {
                                menu = this.activeForm;
                            }
                            else {
                                menu = this.currentAlert;
                            }
                            menu.moveUp();
                            this.navigateTo(Integer.MAX_VALUE);
                            return;
                        }
                    }
                    break;
                }
            }
            case 6: {
                if (this.currentForm != null) {
                    return;
                }
                if (overlay != null) {
                    if (overlay.scrollDown()) {
                        this.navigateTo(8);
                        return;
                    }
                    break;
                }
                else if (form2 != null) {
                    form2.selectNext();
                    this.navigateTo(4);
                    return;
                }
                else {
                    switch (screenId) {
                        case 1:
                        case 12:
                        case 18:
                        case 35:
                        case 36:
                        case 49: {
                            this.activeForm.scrollDown();
                            this.navigateTo(Integer.MAX_VALUE);
                            return;
                        }
                        case 48: {
                            if (pendingCount > 1) {
                                this.chatView.moveSelectionDown();
                                this.navigateTo(2);
                                return;
                            }
                            break;
                        }
                        case 6: {
                            if (this.contacts.getItem(this.contacts.selectedIndex).nextLine()) {
                                this.navigateTo(2);
                                return;
                            }
                            break;
                        }
                        case 7: {
                            if (this.chatSession.moveNext()) {
                                this.navigateTo(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        case 10: {
                            this.battleView.selectNextRow();
                            this.navigateTo(2);
                            return;
                        }
                        case 50: {
                            if (this.board.moveRight()) {
                                this.navigateTo(2);
                                return;
                            }
                            break;
                        }
                        case 47: {
                            this.auctionView.scrollDown();
                            this.navigateTo(Integer.MAX_VALUE);
                            return;
                        }
                        case 55: {
                            if (this.bank.selectNext()) {
                                this.navigateTo(2);
                                return;
                            }
                            break;
                        }
                        default: {
                            MenuPanel menu2;
                            if (screenId == 8) {
                                menu2 = this.activeForm;
                            }
                            else {
                                menu2 = this.currentAlert;
                            }
                            menu2.moveDown();
                            this.navigateTo(Integer.MAX_VALUE);
                            return;
                        }
                    }
                    break;
                }
            }
            case 8: {
                if (this.currentForm != null) {
                    return;
                }
                // Pending failedItems take priority over stacked forms. Both use cmdDefault and do
                // nothing when it is null.
                if (!this.failedItems.isEmpty()) {
                    if (this.cmdDefault != null) {
                        this.commandAction(this.cmdDefault, this);
                        return;
                    }
                    break;
                }
                else if (!this.formStack.isEmpty()) {
                    if (this.cmdDefault != null) {
                        this.commandAction(this.cmdDefault, this);
                        return;
                    }
                    break;
                }
                else {
                    // Select is sent before cancel. When autoFire is on, select is skipped and
                    // only cancel is sent.
                    if (screenId == 48) {
                        if (!autoFire) {
                            this.commandAction(this.cmdSelect, this);
                        }
                        this.commandAction(this.cmdCancel, this);
                        return;
                    }
                    if (screenId == 10) {
                        final FormState state;
                        // The selected ListView entry's type decides the action. Type 6 opens
                        // pendingServer. Type 7 opens friendLink, or shows a message and sends
                        // status 4 when there is none. Type 1 pushes an entry menu, type 0 toggles
                        // the entry's enabled flag, and type 8 shows the update prompt. Any other
                        // type is ignored.
                        if ((state = ListView.itemAt(ListView.getSelectedIndex())).type == 6) {
                            this.openPage(pendingServer, null, true);
                            HtmlView.addHistory(pendingServer, null);
                            return;
                        }
                        if (state.type == 7) {
                            if (friendLink != null) {
                                this.openPage(friendLink, null, true);
                                HtmlView.addHistory(friendLink, null);
                                return;
                            }
                            this.showMessage(UiGraphics.getStringResource(254));
                            this.messageThread.sendStatusCode((byte)4, null);
                            return;
                        }
                        else if (state.type == 1) {
                            this.formStack.addElement(this.buildEntryMenu(state, true, false));
                            this.navigateTo(Integer.MAX_VALUE);
                            return;
                        }
                        else {
                            if (state.type == 0) {
                                this.battleView.setSelectedFlag(!state.enabled, ListView.getSelectedIndex());
                                this.navigateTo(Integer.MAX_VALUE);
                                return;
                            }
                            if (state.type == 8) {
                                this.showUpdatePrompt();
                                return;
                            }
                            break;
                        }
                    }
                    else if (screenId == 6) {
                        this.commandAction(this.cmdSelect, this);
                        this.commandAction(this.cmdCancel, this);
                        return;
                    }
                    else if (screenId == 55) {
                        this.handleDialogResult();
                        return;
                    }
                    else if (screenId == 50) {
                        // A negative board.selection means nothing is chosen, and fire is ignored.
                        if (this.board.selection >= 0) {
                            this.commandAction(this.cmdDefault, this);
                            this.commandAction(this.cmdCancel, this);
                            return;
                        }
                        break;
                    }
                    else if (this.display.getCurrent() == this.inputBox) {
                        // In the text box, fire acts only for form kind 7, which showTextBox
                        // stored in currentType.
                        if (currentType == 7) {
                            this.commandAction(this.cancelCommand2, this);
                            return;
                        }
                        break;
                    }
                    else {
                        if (this.cmdDefault != null) {
                            this.commandAction(this.cmdDefault, this);
                            return;
                        }
                        break;
                    }
                }
            }
            case 2: {
                if (this.currentForm != null) {
                    return;
                }
                if (!this.failedItems.isEmpty()) {
                    return;
                }
                // With no form stacked, LEFT on screens 50, 55, 6 and 48 calls
                // contacts.moveSelection(1), whatever view is showing; RIGHT uses 2. On screen 48
                // these are skipped while autoFire is on.
                if (this.formStack.isEmpty()) {
                    if (screenId == 10) {
                        return;
                    }
                    if (screenId == 50) {
                        this.contacts.moveSelection(1);
                        return;
                    }
                    if (screenId == 55) {
                        this.contacts.moveSelection(1);
                        return;
                    }
                    else if (screenId == 6) {
                        this.contacts.moveSelection(1);
                        return;
                    }
                    else {
                        if (screenId == 48) {
                            if (!autoFire) {
                                this.contacts.moveSelection(1);
                                return;
                            }
                            break;
                        }
                        else if (screenId == 7) {
                            if (this.chatSession.moveBackward()) {
                                this.navigateTo(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        else if (screenId == 47) {
                            if (this.auctionView.previousPage()) {
                                this.navigateTo(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        else {
                            if (screenId == 7 && this.chatSession.moveBackward()) {
                                this.navigateTo(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                    }
                }
                else {
                    // The bottom form is never popped by LEFT; with only one form on the stack,
                    // LEFT does nothing.
                    if (this.formStack.size() > 1) {
                        this.popForm();
                        this.navigateTo(Integer.MAX_VALUE);
                        return;
                    }
                    break;
                }
            }
            case 5: {
                if (this.currentForm != null) {
                    return;
                }
                if (!this.failedItems.isEmpty()) {
                    return;
                }
                if (this.formStack.isEmpty()) {
                    if (screenId == 10) {
                        this.contacts.moveSelection(2);
                        return;
                    }
                    if (screenId == 50) {
                        this.contacts.moveSelection(2);
                        return;
                    }
                    if (screenId == 55) {
                        this.contacts.moveSelection(2);
                        return;
                    }
                    else if (screenId == 6) {
                        this.contacts.moveSelection(2);
                        return;
                    }
                    else {
                        if (screenId == 48) {
                            if (!autoFire) {
                                this.contacts.moveSelection(2);
                                return;
                            }
                            break;
                        }
                        else if (screenId == 7) {
                            if (this.chatSession.moveForward()) {
                                this.navigateTo(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        else if (screenId == 17) {
                            // RIGHT opens the list menu only when the selected alert item has type
                            // 3.
                            if (this.currentAlert.getItemType(this.currentAlert.getSelectedIndex()) == 3) {
                                this.formStack.addElement(this.buildListMenu());
                                this.navigateTo(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        else if (screenId == 47) {
                            if (this.auctionView.nextPage()) {
                                this.navigateTo(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        else {
                            if (screenId == 7 && this.chatSession.moveForward()) {
                                this.navigateTo(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                    }
                }
                else {
                    // RIGHT on a form whose selection shows an arrow is handled as cancel.
                    if (form2 != null && form2.hasArrowAtSelection()) {
                        this.commandAction(this.cmdCancel, this);
                        return;
                    }
                    break;
                }
            }
            // This branch gets keys whose game action is none of the five above. Digit keys are
            // matched by code here: 49 is '1', 51 is '3', 55 is '7', 57 is '9' and 35 is '#'.
            default: {
                if (this.formStack.isEmpty()) {
                    if (screenId == 10) {
                        // On screen 10, '3' moves up a page, '9' down a page, '1' to the top and
                        // '7' to the last row.
                        if (keyCode == 51) {
                            this.battleView.moveSelectionPageUp();
                            return;
                        }
                        if (keyCode == 57) {
                            this.battleView.pageDown();
                            return;
                        }
                        if (keyCode == 49) {
                            this.battleView.selectTop();
                            return;
                        }
                        if (keyCode == 55) {
                            this.battleView.selectLast();
                            return;
                        }
                        break;
                    }
                    else if (screenId == 48) {
                        if (keyCode == 57) {
                            this.chatView.scrollDown();
                            return;
                        }
                        if (keyCode == 51) {
                            this.chatView.scrollUp();
                            return;
                        }
                        break;
                    }
                    else if (screenId == 7) {
                        if (keyCode == 57) {
                            if (this.chatSession.pageDown()) {
                                this.navigateTo(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        else {
                            if (keyCode == 51 && this.chatSession.pageUp()) {
                                this.navigateTo(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                    }
                    else if (screenId == 6) {
                        if (keyCode == 35) {
                            this.clearForms();
                            this.formStack.addElement(buildMenu());
                            this.navigateTo(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    else if (screenId == 55) {
                        // On screen 55, any key that reaches here calls navigateTo afterwards,
                        // except '#' when the menu would be empty. In that case the stack is left
                        // untouched and nothing else happens.
                        if (keyCode == 51) {
                            this.bank.resetView();
                        }
                        else if (keyCode == 57) {
                            this.bank.restoreSelection();
                        }
                        else if (keyCode == 35) {
                            ScrollMenu nextMenu;
                            if ((nextMenu = buildMenu()).getCount() == 0) {
                                return;
                            }
                            this.clearForms();
                            this.formStack.addElement(buildMenu());
                        }
                        this.navigateTo(Integer.MAX_VALUE);
                        return;
                    }
                    break;
                }
                else {
                    // With forms stacked and no failed items, '9' and '3' page the top form. '#'
                    // clears every form only when the top form's menuId is 47.
                    if (this.failedItems.isEmpty()) {
                        final ScrollMenu form3 = this.peekForm();
                        if (keyCode == 57) {
                            form3.pageDown();
                            this.navigateTo(Integer.MAX_VALUE);
                            return;
                        }
                        if (keyCode == 51) {
                            form3.pageUp();
                            this.navigateTo(Integer.MAX_VALUE);
                            return;
                        }
                        if (keyCode == 35 && form3.menuId == 47) {
                            this.clearForms();
                            this.navigateTo(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    protected final void keyRepeated(int n) {
        final int gameAction = this.getGameAction(n);
        final ScrollMenu form = this.peekForm();
        final PagedTextBox overlay = this.peekOverlay();
        // Only up and down repeat; the page view repeats only when it has more than one entry
        if (gameAction == 1 || gameAction == 6) {
            if (this.currentForm != null) {
                return;
            }
            // When an overlay or form is on top, repeats always go through. Without either, screen
            // 48 repeats only under the same pendingCount > 1 rule that keyPressed uses.
            if (overlay == null && form == null) {
                switch (screenId) {
                    case 48: {
                        if (pendingCount > 1) {
                            break;
                        }
                        return;
                    }
                    default: {
                        break;
                    }
                }
            }
            // A repeat is replayed as a fresh press of the same key code.
            this.keyPressed(n);
        }
    }
    
    /**
     * handlers is used as a stack of DataPackets: push adds on top, and peekHandler reads the top.
     */
    public final void pushHandler(final DataPacket dataPacket) {
        synchronized (this.handlers) {
            this.handlers.addElement(dataPacket);
        }
    }
    
    /**
     * Removes the top entry. On an empty stack, removeElementAt(-1) throws
     * ArrayIndexOutOfBoundsException, so every pop needs an earlier push.
     */
    private void popHandler() {
        synchronized (this) {
            this.handlers.removeElementAt(this.handlers.size() - 1);
        }
    }
    
    /**
     * Returns the top entry, or null when the stack is empty.
     */
    private DataPacket peekHandler() {
        synchronized (this.handlers) {
            if (this.handlers.size() > 0) {
                return (DataPacket)this.handlers.elementAt(this.handlers.size() - 1);
            }
            return null;
        }
    }
    
    // Deletes every record store when the "Server" store holds records
    public static void clearServerStore() {
        RecordStore open = null;
        String[] array = null;
        try {
            // With createIfNecessary false, a missing "Server" store throws; the exception is
            // caught and nothing is deleted.
            if ((open = RecordStore.openRecordStore("Server", false)).getNumRecords() > 0) {
                // The store is closed before the deletes, because deleteRecordStore refuses a
                // store that is still open.
                closeStore(open);
                array = RecordStore.listRecordStores();
                for (int n = 0; n < array.length; ++n) {
                    // Each delete has its own try, so one store that cannot be deleted does not
                    // stop the rest.
                    try {
                        RecordStore.deleteRecordStore(array[n]);
                    }
                    catch (Exception ex) {}
                }
            }
        }
        catch (Exception ex2) {}
        finally {
            closeStore(open);
        }
    }
    
    /**
     * Rebuilds the screen 17 menu when audioEnabled, and otherwise queues a task. Passing true for
     * b skips the final navigateTo. formState is dereferenced once the item for resource 189 is
     * found, so it must be non-null.
     */
    private void updateMenu(final boolean b, final FormState formState) {
        if (audioEnabled) {
            screenId = 17;
            this.clearForms();
            this.currentAlert = new MenuPanel(UiGraphics.getStringResource(176), 17, null);
            boolean b2 = true;
            for (int i = 0; i < this.currentAlert.size(); ++i) {
                if (this.currentAlert.getItemType(i) == 0 || this.currentAlert.getItemType(i) == 3) {
                    if (this.currentAlert.getItemText(i) != null && this.currentAlert.getItemText(i).equals(UiGraphics.getStringResource(189))) {
                        if (formState.type == 1 && formState.description != null) {
                            this.currentAlert.setItemLabel(i, formState.description);
                            if (formState.title != null || formState.iconName != null) {
                                // The icon name is preferred over the title. For example, iconName
                                // "A" with description "B" gives the hint "A (B)".
                                final String s = new StringBuffer(String.valueOf((formState.iconName != null) ? formState.iconName : formState.title)).append(" (").append(formState.description).append(")").toString();
                                this.currentAlert.setItemHint(i, s);
                            }
                        }
                        else if (formState.type == 1) {
                            if (formState.title != null || formState.iconName != null) {
                                String hint;
                                if (formState.iconName != null) {
                                    hint = formState.iconName;
                                }
                                else {
                                    hint = formState.title;
                                }
                                this.currentAlert.setItemHint(i, hint);
                            }
                        }
                        else {
                            // A formState that is not type 1 selects this item. That stops the
                            // later item for resource 190 from moving the selection.
                            this.currentAlert.selectItem(i);
                            b2 = false;
                        }
                    }
                    else if (this.currentAlert.getItemText(i) != null && this.currentAlert.getItemText(i).equals(UiGraphics.getStringResource(190))) {
                        this.currentAlert.setItemLabel(i, MainCanvas.playerName);
                        this.currentAlert.setItemHint(i, MainCanvas.playerName);
                        if (b2) {
                            // Assumes an item of type 5 follows the item for resource 190. With no
                            // such item, i runs past the end of the menu.
                            while (this.currentAlert.getItemType(i) != 5) {
                                ++i;
                            }
                            this.currentAlert.selectItem(i);
                            break;
                        }
                        // The loop ends at the item for resource 190 either way, so items after it
                        // are never examined.
                        break;
                    }
                }
            }
        }
        else {
            allowRetry = true;
            addTask(UiGraphics.getStringResource(3), 23, UiGraphics.getStringResource(144), screenId, 3);
        }
        if (!b) {
            this.navigateTo(Integer.MAX_VALUE);
        }
    }
    
    /**
     * Reads a bundled resource by absolute path, "/" + s. Any failure returns null, and the stream
     * is closed on every path.
     */
    public static DataPacket loadThemeResource(final String s) {
        final DataPacket dataPacket = new DataPacket();
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = new Object().getClass().getResourceAsStream(new StringBuffer("/").append(s).toString());
            dataPacket.readFrom(resourceAsStream);
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            }
            catch (Exception ex2) {}
        }
        return dataPacket;
    }
    
    /**
     * Passing true, or a stored key that no longer matches, discards the cached theme and uses the
     * bundled "default_theme". The result is null only when nothing could be read.
     */
    public static DataPacket loadTheme(final boolean b) {
        DataPacket dataPacket = null;
        cacheStore = null;
        // hasValidKey opens and closes store "37" through the same static cacheStore field. It has
        // to finish before "33" is opened into that field.
        if (!b && hasValidKey()) {
            try {
                cacheStore = RecordStore.openRecordStore("33", false);
                (dataPacket = new DataPacket()).readFrom(new ByteArrayInputStream(cacheStore.getRecord(1)));
            }
            catch (Exception ex) {}
            finally {
                closeStore(cacheStore);
            }
        }
        else {
            try {
                RecordStore.deleteRecordStore("33");
                RecordStore.deleteRecordStore("37");
            }
            catch (Exception ex2) {}
        }
        if (dataPacket == null) {
            dataPacket = loadThemeResource("default_theme");
        }
        return dataPacket;
    }
    
    /**
     * True only when credentials[0] is loaded and equals the text in record 1 of store "37". A
     * missing store or record gives false.
     */
    public static boolean hasValidKey() {
        String s = null;
        GatewayThread.loadCredentials();
        try {
            cacheStore = RecordStore.openRecordStore("37", false);
            s = new String(cacheStore.getRecord(1));
        }
        catch (Exception ex) {}
        finally {
            closeStore(cacheStore);
        }
        return GatewayThread.credentials[0] != null && s != null && GatewayThread.credentials[0].equals(s);
    }
    
    public static void saveTheme(final DataPacket dataPacket) {
        cacheStore = null;
        try {
            RecordStore.deleteRecordStore("33");
            RecordStore.deleteRecordStore("37");
        }
        catch (Exception ex) {}
        try {
            final byte[] bytes = dataPacket.toBytes();
            cacheStore = RecordStore.openRecordStore("33", true);
            // A record added to a freshly created store gets ID 1, which is the ID loadTheme
            // reads. Deleting "33" and "37" first makes each new store number its records from 1
            // again.
            cacheStore.addRecord(bytes, 0, bytes.length);
        }
        catch (Exception ex2) {}
        finally {
            closeStore(cacheStore);
        }
        try {
            cacheStore = RecordStore.openRecordStore("37", true);
            // The key is stored beside the theme so hasValidKey can later check that the cache was
            // written under the same first credential.
            cacheStore.addRecord(GatewayThread.credentials[0].getBytes(), 0, GatewayThread.credentials[0].length());
        }
        catch (Exception ex3) {}
        finally {
            closeStore(cacheStore);
        }
    }
    
    public static String loadSetting(final int n) {
        cacheStore = null;
        try {
            // The store is created when absent, so a first read leaves an empty store and returns
            // null. An ID with no record throws and also returns null.
            if ((cacheStore = RecordStore.openRecordStore("32", true)).getNumRecords() == 0) {
                return null;
            }
            return new String(cacheStore.getRecord(n));
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            closeStore(cacheStore);
        }
    }
    
    public static void saveSetting(final int n, final long n2) {
        cacheStore = null;
        try {
            // Deleting the store first restarts its record IDs, so the two values always land at
            // IDs 1 and 2.
            RecordStore.deleteRecordStore("32");
        }
        catch (Exception ex2) {}
        try {
            cacheStore = RecordStore.openRecordStore("32", true);
            // Setting n goes in as record 1 and n2 as record 2. For example, saveSetting(3,
            // 120000L) stores "3" and "120000", which read back as loadSetting(1) and
            // loadSetting(2).
            final byte[] bytes = String.valueOf(n).getBytes();
            cacheStore.addRecord(bytes, 0, bytes.length);
            final byte[] bytes2 = String.valueOf(n2).getBytes();
            cacheStore.addRecord(bytes2, 0, bytes2.length);
        }
        catch (Exception ex) {}
        finally {
            closeStore(cacheStore);
        }
    }
    
    public static String loadSession() {
        cacheStore = null;
        try {
            // A missing store throws because createIfNecessary is false, and the method returns
            // null.
            if ((cacheStore = RecordStore.openRecordStore("39", false)).getNumRecords() == 0) {
                return null;
            }
            return new String(cacheStore.getRecord(1));
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            closeStore(cacheStore);
        }
    }
    
    public static void saveSession(final String s) {
        cacheStore = null;
        try {
            cacheStore = RecordStore.openRecordStore("39", true);
            final byte[] bytes = s.getBytes();
            // The session lives in record 1. An empty store gets it added; otherwise that record
            // is overwritten in place. A null s throws inside the try, and nothing is stored.
            if (cacheStore.getNumRecords() == 0) {
                cacheStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                cacheStore.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(cacheStore);
        }
    }
    
    /**
     * Local list stores are deleted before request 300 is sent.
     */
    public final void quit() {
        ListView.deleteStores();
        this.showMessage(UiGraphics.getStringResource(172));
        this.messageThread.sendEmptyRequest((short)300);
    }
}
