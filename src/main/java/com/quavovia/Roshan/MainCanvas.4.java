package com.quavovia.Roshan;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import unnamed.ChatRecord;
import unnamed.DataPacket;
import unnamed.FormField;
import unnamed.FormState;
import unnamed.HtmlView;
import unnamed.InventoryList;
import unnamed.ItemState;
import unnamed.ListView;
import unnamed.MenuPanel;
import unnamed.MessageInfo;
import unnamed.MessageList;
import unnamed.MessageList2;
import unnamed.PagedTextBox;
import unnamed.Player2;
import unnamed.Popup;
import unnamed.ScrollMenu;
import unnamed.TextPanel;
import unnamed.ThumbnailGrid;
import unnamed.TypedValue;
import unnamed.VideoSnapshotThread;

/**
 * Canvas that routes every soft-key command of the application through commandAction. Most state
 * lives in static fields, so it is shared by every instance of the class.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener
{
    public static int appState;
    public static int deviceSlotA;
    public static int deviceSlotB;
    public static int colOffset;
    /**
     * Shared queue guarded by its own monitor. Each entry is a String[]: element 0 is sent with
     * the chat and 414 requests, and element 1 is opened with startSession.
     */
    public Vector pendingItems = new Vector();
    private Main midlet;
    /**
     * Indexes 1 and 2 are fixed entries. Index 2 leads to screen 55, and entry 1 is deactivated at
     * 2627. Code tests selectedIndex > 2 for the remaining entries.
     */
    public MessageList contacts = null;
    public ListView battleView = null;
    /**
     * Non-null only from entry 127 of menu 28 until cmdSelect leaves screen 45.
     */
    private VideoSnapshotThread connectTask = null;
    public GatewayThread messageThread = null;
    public HtmlView chatView = null;
    public Player2 board;
    public MessageList2 bank = new MessageList2();
    /**
     * Created for screen 47 and cleared when cmdSelect leaves it.
     */
    private InventoryList auctionView = null;
    public static int serverMode = 1;
    public MenuPanel currentAlert = null;
    public MenuPanel activeForm = null;
    public ThumbnailGrid chatSession = null;
    /**
     * Group entry captured from ListView before a request, so groupId refers to the entry selected
     * at that time.
     */
    public FormState lastRequest;
    /**
     * Contact entry captured from ListView before a request or form, so contactId and the handles
     * refer to that entry.
     */
    public FormState secondaryStack;
    public int lastIndex;
    public static int maxCount = 0;
    public static int currentCount = 0;
    public static boolean paused = false;
    private static boolean loadingPhase = false;
    private static boolean quitRequested = false;
    /**
     * Loading progress, shown as loadStep * 10 percent. It is set to 1 before loading and to 9
     * when the style-40 overlay is cancelled.
     */
    private static int loadStep = 1;
    public int lastKey;
    public static String userName;
    public static boolean hasCanvasFlag = false;
    public static boolean extraOn = false;
    public static boolean hasVideo = false;
    public static boolean loggedIn = false;
    public static boolean hasProfilePic = false;
    public static boolean hasCoverPic = false;
    public static boolean hasAudio = false;
    public static boolean hasBanner = false;
    /**
     * Current page of the screen-55 list. Cancel moves it back one page, and a new search resets
     * it to 1.
     */
    public static int pageNumber = 1;
    public static String pendingUrl = null;
    /**
     * Text of the last search, or null for the plain list. Cancel on screen 55 uses it to choose
     * between returning to the search form and reloading.
     */
    private static String cachedTarget;
    public int state;
    public static boolean autoFire = false;
    private static boolean lastRenderResult = false;
    public static int pendingIndex = 0;
    public static Vector chatMenuItems = new Vector();
    public static Vector settingMenuItems = new Vector();
    public static Vector groupMenuItems = new Vector();
    public static Vector contactMenuItems = new Vector();
    public static Vector friendMenuItems = new Vector();
    public static Vector serverMenuItems = new Vector();
    public static Vector roomMenuItems = new Vector();
    public static Vector groupChatMenuItems = new Vector();
    public static Vector contactMenuDefault = new Vector();
    public static Hashtable attributeTable = new Hashtable();
    /**
     * Which input or confirmation is pending. The same text-box and overlay commands branch on it.
     */
    public static int currentType = 0;
    private TextBox inputBox;
    public Display display;
    public static String inputText = "";
    public static String defaultInput = "";
    private static boolean allowRetry = false;
    private static boolean allowOpen = false;
    public static int screenId;
    public DataPacket profileData;
    public static boolean inLoginFlow = false;
    public static String pageTypeLink = null;
    public static String mailLink = null;
    public static String blogLink = null;
    public static String galleryLink = null;
    public static String friendLink = null;
    public static String forumLink = null;
    public static String emailLink = null;
    public static String profileLink = null;
    public static String helpLink = null;
    public static String settingsLink = null;
    public static String notesLink = null;
    public static String inviteLink = null;
    public static String reportLink = null;
    public static String pendingServer = null;
    public static String chatLink = null;
    public static String visitLink = null;
    public static String prefixLink = null;
    public static boolean pendingRetry = false;
    private static String lastInput = null;
    private static TextPanel currentPhoto = null;
    private static FormState secondaryStack2 = null;
    /**
     * Result of chatView.activateSelected(): [0] is a kind code as a string, [1] a link or value,
     * and [2] the second argument to startSession.
     */
    private static String[] commandParams = null;
    private static String[] lastResult = null;
    public static boolean inRoomFlag = false;
    private static boolean validForm = true;
    private static boolean flagSecure = false;
    /**
     * Values collected by the form validation at 2946. All of them are reset before each pass.
     */
    private static String fieldFirst = null;
    private static String fieldLast = null;
    private static String fieldAlias = null;
    private static String fieldTitle = null;
    private static String fieldNote = null;
    private static String fieldMessage = null;
    private static String fieldDetails = null;
    private static String fieldSubject = null;
    private static String fieldCity = null;
    private static String fieldRegion = null;
    private static String fieldCountry = null;
    private static String fieldPhone = null;
    private static String fieldSite = null;
    private static String fieldZip = null;
    private static boolean useDefaultA = false;
    private static boolean useDefaultB = false;
    private static String currentKey = null;
    private static String currentValue = null;
    private static boolean currentValid = false;
    public static int mediaFilter = 1;
    private static String selectedCategory = null;
    public static String statusMessageText = null;
    public static boolean multiSelect = false;
    /**
     * Phone numbers for the rows of the last menu-41 list, read by row index.
     */
    private static Vector contactCache = null;
    private Command cmdSelect;
    private Command optionsCommand;
    private Command cancelCommand;
    private Command cmdCancel;
    private Command closeCommand;
    private Command cancelCommand2;
    private Command editFieldCommand;
    private Command exitCommand;
    private Command lastCommand;
    private Command cmdDefault;
    private Command chatCommand;
    private Command noCommand;
    private Command acceptCommand;
    private Command confirmCommand;
    private Command doneCommand;
    private Command addTextCommand;
    private Command cmdEdit;
    private Command addContactCommand;
    private Command browserBackCommand;
    private Command editCommand;
    private Command newGroupCommand;
    public Popup activePopup;
    /**
     * Stack of ScrollMenu; the last element is the menu shown on top.
     */
    public Vector formStack;
    public Vector overlayStack;
    public static boolean connected = false;
    /**
     * Queue whose head is the MessageInfo shown to the user. doneCommand and overlay type 43
     * remove the head.
     */
    public static Vector pendingEvents = new Vector();
    public Form displayForm;
    /**
     * Contact that a profile link was opened for. Screen-48 results of kind "2" are sent to it.
     */
    private static int lastContactIndex;
    public static String lastSelectedName;
    public static DataPacket selectedRecord;

    /**
     * Single dispatcher for all commands of the canvas, its input box and its forms. Commands are
     * matched by identity against the command fields, so each field must hold a distinct instance.
     * What a command does depends on screenId and currentType.
     */
    public final void commandAction(Command cmd, Displayable displayable)
    {
        // Closes the overlay and drops the head of pendingEvents. The size check keeps an empty
        // queue from throwing.
        if(cmd == doneCommand)
        {
            popOverlay();
            if(pendingEvents.size() > 0)
            {
                pendingEvents.removeElementAt(0);
            }
            scheduleRedraw(0x7fffffff);
            return;
        }
        if(cmd == acceptCommand)
        {
            // Type 51 reads the head of pendingEvents without removing it, so the queue must not
            // be empty.
            if(currentType == 51)
            {
                if(((MessageInfo)pendingEvents.elementAt(0)).body != null)
                {
                    startSession(((MessageInfo)pendingEvents.elementAt(0)).body, null, true);
                }
                messageThread.sendStatusCode((byte)1, ((MessageInfo)pendingEvents.elementAt(0)).size);
            } else
            if(currentType == 67)
            {
                DataPacket themeList = loadThemeResource("l");
                // The theme list packet holds pairs of entries. Key 2k+1 is the name that is
                // loaded and saved, and key 2k+2 is the label listed in menu 57, which is built
                // from the odd i at 2097. For selected entry 2 this reads key 5. The selection is
                // taken from peekForm() before clearForms() empties the stack, so that order must
                // stay.
                selectedRecord = loadThemeResource(lastSelectedName = themeList.getStringValue((short)((peekForm().selected << 1) + 1)));
                saveSession(lastSelectedName);
                clearForms();
                popOverlay();
                scheduleRedraw(0x7fffffff);
                showMessage(UiGraphics.getStringResource(172));
                messageThread.sendEmptyRequest((short)300);
            }
            scheduleRedraw(0x7fffffff);
            return;
        }
        if(cmd == confirmCommand)
        {
            // Screen 56 exits the same way as cancel on screen 11: entry 2 returns to screen 55
            // with cachedTarget cleared, and other entries go to screen 6.
            if(screenId == 56)
            {
                if(contacts.selectedIndex != 2)
                {
                    screenId = 6;
                } else
                {
                    screenId = 55;
                    inRoomFlag = true;
                    cachedTarget = null;
                }
            }
            if(currentType == 51)
            {
                showMessage(UiGraphics.getStringResource(232));
                messageThread.sendStatusCode((byte)0, ((MessageInfo)pendingEvents.elementAt(0)).size);
                scheduleRedraw(0x7fffffff);
                return;
            }
            popOverlay();
            clearForms();
            scheduleRedraw(0x7fffffff);
            return;
        }
        if(cmd == cmdEdit)
        {
            screenId = 7;
            display.setCurrent(this);
            scheduleRedraw(0x7fffffff);
            return;
        }
        if(cmd == addContactCommand)
        {
            screenId = 6;
            // Only state 3 and state 2 entries send: 707 for state 3 and 754 for state 2.
            // currentType 44 makes case 44 of cmdCancel append the picked member to the box.
            if((currentPhoto = contacts.getItem(contacts.selectedIndex)).getState() == 3 || currentPhoto.getState() == 2)
            {
                currentType = 44;
                showMessage(UiGraphics.getStringResource(166));
                if(currentPhoto.getState() == 3)
                {
                    messageThread.sendRequest((short)707, currentPhoto.name);
                } else
                {
                    messageThread.sendRequest((short)754, currentPhoto.name);
                }
            }
            currentPhoto = null;
            return;
        }
        if(cmd == addTextCommand)
        {
            lastInput = inputBox.getString();
            if(hasText())
            {
                // The selection is appended with one trailing space. When hasText reports no text,
                // the box is replaced instead. A box holding "hi " with selection "x" becomes "hi
                // x ".
                lastInput = lastInput.concat((new StringBuffer(String.valueOf(chatSession.getSelectedText()))).append(" ").toString());
            } else
            {
                lastInput = (new StringBuffer(String.valueOf(chatSession.getSelectedText()))).append(" ").toString();
            }
            inputBox.setString(lastInput);
            display.setCurrent(inputBox);
            return;
        }
        if(cmd == chatCommand)
        {
            if(currentType == 51)
            {
                showMessage(UiGraphics.getStringResource(232));
                messageThread.sendStatusCode((byte)1, ((MessageInfo)pendingEvents.elementAt(0)).size);
                scheduleRedraw(0x7fffffff);
                return;
            }
            if(currentType == 62)
            {
                // Execution continues into the checks below after this call.
                midlet.returnToStart();
            }
            // This state is set up by the "4" result at 3526, and commandParams still holds that
            // selection.
            if(screenId == 48 && currentType == 32)
            {
                openExternalUrl(commandParams[1]);
                return;
            }
            pendingIndex = 0;
            contacts.addItem(7, null, true);
            chatView = new HtmlView(this, messageThread);
            screenId = 48;
            // peekHandler() is read for the request before popHandler() below removes it.
            messageThread.sendRequest((short)998, peekHandler().getStringValue((short)5));
            popOverlay();
            popHandler();
            scheduleRedraw(0x7fffffff);
            return;
        }
        if(cmd == noCommand)
        {
            if(currentType == 51)
            {
                showMessage(UiGraphics.getStringResource(232));
                messageThread.sendStatusCode((byte)0, ((MessageInfo)pendingEvents.elementAt(0)).size);
                scheduleRedraw(0x7fffffff);
                return;
            }
            if(screenId == 48 && currentType == 32)
            {
                try
                {
                    // A failure here is reported through addTask, with the exception message
                    // appended to resource 307.
                    midlet.platformRequest(commandParams[1]);
                }
                catch(Exception ex)
                {
                    addTask((new StringBuffer(String.valueOf(UiGraphics.getStringResource(307)))).append(ex.getMessage()).toString(), currentType, UiGraphics.getStringResource(113), screenId, 2);
                }
            } else
            {
                popHandler();
            }
            popOverlay();
            scheduleRedraw(0x7fffffff);
            return;
        }
        if(cmd == cmdDefault)
        {
            // connectTask is created by entry 127 of menu 28. The canvas is made current before
            // start().
            connectTask.state = 1;
            display.setCurrent(this);
            connectTask.start();
            scheduleRedraw(0x7fffffff);
            return;
        }
        if(cmd == editCommand)
        {
            currentType = 7;
            clearForms();
            // 320 is the box's maximum size and 0 is TextField.ANY. This mirrors entry 329 of menu
            // 29. addContactCommand is offered only for state 2 and 3 entries, the only ones it
            // acts on.
            inputBox = new TextBox("", "", 320, 0);
            inputBox.addCommand(cancelCommand2);
            inputBox.addCommand(cancelCommand);
            inputBox.addCommand(cmdEdit);
            if(contacts.getItem(contacts.selectedIndex).getState() == 2 || contacts.getItem(contacts.selectedIndex).getState() == 3)
            {
                inputBox.addCommand(addContactCommand);
            }
            inputBox.setCommandListener(this);
            inputBox.setTitle(UiGraphics.getStringResource(330));
            display.setCurrent(inputBox);
            lastCommand = cancelCommand2;
            return;
        }
        if(cmd == newGroupCommand)
        {
            ScrollMenu menu = new ScrollMenu(45, UiGraphics.getStringResource(329));
            if(UiGraphics.hasElements(HtmlView.menus))
            {
                for(int i = 0; i < HtmlView.menus.size(); i++)
                {
                    ScrollMenu sideMenu;
                    // Only the first RIGHT-side menu with items is copied, and its caption
                    // replaces the title.
                    if((sideMenu = (ScrollMenu)HtmlView.menus.elementAt(i)).side.compareTo("RIGHT") == 0 && UiGraphics.hasElements(sideMenu.items))
                    {
                        for(int j = 0; j < sideMenu.items.size(); j++)
                        {
                            FormField formField = (FormField)sideMenu.items.elementAt(j);
                            menu.addItemWithFlag(formField.label, formField.target, formField.flag);
                        }
                        menu.setCaption(sideMenu.getCaption());
                        break;
                    }
                }
                // Case 38/45 turns this resource-31 entry into a move to the entry returned by
                // HtmlView.splitItemsOrNull().
                if(HtmlView.history.size() > 1)
                {
                    menu.addItem(-1, UiGraphics.getStringResource(31), (byte)1, null, -1, false, null);
                }
            }
            menu.reset();
            formStack.addElement(menu);
            scheduleRedraw(0x7fffffff);
            return;
        }
        if(cmd == cmdSelect)
        {
            switch(screenId)
            {
            case 1:
                screenId = 10;
                break;

            case 7:
                screenId = 6;
                display.setCurrent(inputBox);
                break;

            case 12:
                screenId = 11;
                break;

            case 18:
                // Screen 18 goes back to the screen recorded in currentAlert.
                screenId = currentAlert.screenType;
                break;

            case 35:
                screenId = 56;
                break;

            case 36:
                screenId = 30;
                break;

            case 45:
            case 47:
                if(screenId == 47)
                {
                    // Screen 47 drops auctionView. Screen 45 restores the canvas before stopping
                    // connectTask and dropping it.
                    auctionView = null;
                } else
                if(screenId == 45)
                {
                    display.setCurrent(this);
                    connectTask.stop();
                    connectTask = null;
                }
                // TextPanel.count holds the contact index saved when screen 45 or 47 opened (1077,
                // 1095). It is restored here and reset to 0, which 1350 and 3520 read as "no saved
                // index".
                contacts.selectedIndex = TextPanel.count;
                screenId = 6;
                TextPanel.count = 0;
                contacts.updateState(contacts.selectedIndex);
                break;

            default:
                break;
            }
            scheduleRedraw(0x7fffffff);
            return;
        }
        if(cmd == optionsCommand)
        {
            if(screenId == 6)
            {
                Vector stack = formStack;
                currentPhoto = contacts.getItem(contacts.selectedIndex);
                ScrollMenu menu;
                (menu = new ScrollMenu(29, UiGraphics.getStringResource(180))).addItemWithDivider(-1, UiGraphics.getStringResource(329), (byte)1, null, -1, false, null, true);
                Vector extraItems;
                if(currentPhoto.getState() == 3)
                {
                    menu.setCaption(currentPhoto.name);
                    menu.addItem(-1, UiGraphics.getStringResource(317), (byte)1, null, -1, true, null);
                    menu.addItem(-1, UiGraphics.getStringResource(40), (byte)1, null, -1, false, null);
                    menu.addItemWithDivider(-1, UiGraphics.getStringResource(165), (byte)1, null, -1, false, null, true);
                    extraItems = roomMenuItems;
                } else
                if(currentPhoto.getState() == 2)
                {
                    menu.setCaption(UiGraphics.getStringResource(131));
                    menu.addItem(-1, UiGraphics.getStringResource(317), (byte)1, null, -1, true, null);
                    menu.addItem(-1, UiGraphics.getStringResource(151), (byte)1, null, -1, false, null);
                    menu.addItem(-1, UiGraphics.getStringResource(275), (byte)1, null, -1, true, null);
                    menu.addItem(-1, UiGraphics.getStringResource(40), (byte)1, null, -1, false, null);
                    menu.addItemWithDivider(-1, UiGraphics.getStringResource(163), (byte)1, null, -1, false, null, true);
                    extraItems = groupChatMenuItems;
                } else
                {
                    menu.setCaption(UiGraphics.getStringResource(231));
                    // Entries 321, 151 and 35 use the entry's description, so they appear only
                    // when it is set.
                    if(currentPhoto.getDescription() != null)
                    {
                        menu.addItem(-1, UiGraphics.getStringResource(321), (byte)1, null, -1, false, null);
                        menu.addItem(-1, UiGraphics.getStringResource(151), (byte)1, null, -1, false, null);
                        menu.addItem(-1, UiGraphics.getStringResource(35), (byte)1, null, -1, false, null);
                    }
                    menu.addItem(-1, UiGraphics.getStringResource(275), (byte)1, null, -1, true, null);
                    menu.addItem(-1, UiGraphics.getStringResource(40), (byte)1, null, -1, false, null);
                    menu.addItemWithDivider(-1, UiGraphics.getStringResource(162), (byte)1, null, -1, false, null, true);
                    extraItems = contactMenuDefault;
                }
                if(currentPhoto.getState() == 3)
                {
                    menu.addItemWithDivider(-1, UiGraphics.getStringResource(5), (byte)1, null, -1, false, "#", true);
                    menu.addItem(-1, UiGraphics.getStringResource(259), (byte)1, null, -1, false, null);
                    menu.addItem(-1, UiGraphics.getStringResource(85), (byte)1, null, -1, false, null);
                    menu.addItem(-1, UiGraphics.getStringResource(32), (byte)1, null, -1, false, null);
                } else
                {
                    menu.addItem(-1, UiGraphics.getStringResource(5), (byte)1, null, -1, false, "#");
                }
                // insertSorted merges the extra items into the built menu. reset() runs on the
                // merged result before it is pushed.
                ScrollMenu merged = insertSorted(menu, extraItems);
                currentPhoto = null;
                merged.reset();
                stack.addElement(merged);
            } else
            if(screenId == 10)
            {
                FormState item;
                if((item = ListView.itemAt(ListView.getSelectedIndex())).type == 6)
                {
                    Vector stack = formStack;
                    ScrollMenu menu;
                    (menu = new ScrollMenu(39, UiGraphics.getStringResource(104))).addItemWithDivider(-1, UiGraphics.getStringResource(217), (byte)1, null, -1, false, null, true);
                    buildOptionsMenu(menu, true);
                    ScrollMenu merged;
                    (merged = insertSorted(menu, groupMenuItems)).reset();
                    stack.addElement(merged);
                } else
                if(item.type == 7)
                {
                    Vector stack = formStack;
                    ScrollMenu menu;
                    (menu = new ScrollMenu(26, UiGraphics.getStringResource(86))).addItemWithDivider(-1, UiGraphics.getStringResource(39), (byte)1, null, -1, false, null, true);
                    buildOptionsMenu(menu, true);
                    ScrollMenu merged;
                    (merged = insertSorted(menu, contactMenuItems)).reset();
                    stack.addElement(merged);
                } else
                if(item.type == 0)
                {
                    Vector stack = formStack;
                    ScrollMenu menu;
                    (menu = new ScrollMenu(2, item.groupName)).addItem(-1, item.expanded ? UiGraphics.getStringResource(119) : UiGraphics.getStringResource(68), (byte)1, null, -1, false, null);
                    menu.addItem(-1, UiGraphics.getStringResource(135), (byte)1, null, -1, false, null);
                    menu.addItemWithDivider(-1, UiGraphics.getStringResource(132), (byte)1, null, -1, false, null, true);
                    buildOptionsMenu(menu, true);
                    ScrollMenu merged;
                    (merged = insertSorted(menu, chatMenuItems)).reset();
                    stack.addElement(merged);
                } else
                if(item.type == 1)
                {
                    formStack.addElement(buildContactItem(item, false, false));
                } else
                if(item.type == 8)
                {
                    Vector stack = formStack;
                    ScrollMenu menu;
                    (menu = new ScrollMenu(51, UiGraphics.getStringResource(199))).addItem(-1, UiGraphics.getStringResource(314), (byte)1, null, -1, false, null);
                    menu.addItem(-1, UiGraphics.getStringResource(53), (byte)1, null, -1, true, null);
                    menu.addItem(-1, UiGraphics.getStringResource(278), (byte)1, null, -1, true, null);
                    menu.addItem(-1, UiGraphics.getStringResource(201), (byte)1, null, -1, false, null);
                    menu.addItem(-1, UiGraphics.getStringResource(200), (byte)1, null, -1, false, null);
                    menu.addItemWithDivider(-1, UiGraphics.getStringResource(102), (byte)1, null, -1, false, null, true);
                    buildOptionsMenu(menu, true);
                    ScrollMenu merged;
                    (merged = insertSorted(menu, serverMenuItems)).reset();
                    stack.addElement(merged);
                }
            } else
            if(screenId == 48)
            {
                ScrollMenu menu = new ScrollMenu(38, UiGraphics.getStringResource(180));
                if(contacts.selectedIndex == 1 && HtmlView.lastIndex >= 0)
                {
                    menu.addItem(-1, UiGraphics.getStringResource(129), (byte)1, null, -1, false, null);
                } else
                {
                    if(lastRenderResult)
                    {
                        menu.addItemWithDivider(-1, UiGraphics.getStringResource(65), (byte)1, null, -1, false, null, true);
                    }
                    ScrollMenu sideMenu;
                    // Only the first element of HtmlView.menus is checked for the LEFT side.
                    if(UiGraphics.hasElements(HtmlView.menus) && (sideMenu = (ScrollMenu)HtmlView.menus.elementAt(0)).side.compareTo("LEFT") == 0)
                    {
                        for(int i = 0; i < sideMenu.items.size(); i++)
                        {
                            FormField formField = (FormField)sideMenu.items.elementAt(i);
                            menu.addItemWithFlag(formField.label, formField.target, formField.flag);
                        }
                        menu.setCaption(sideMenu.getCaption());
                    }
                    menu.addItem(-1, UiGraphics.getStringResource(67), (byte)1, null, -1, false, null);
                }
                menu.reset();
                formStack.addElement(menu);
            } else
            if(screenId == 50)
            {
                if(board.selected >= 0)
                {
                    Vector stack = formStack;
                    ScrollMenu menu;
                    (menu = new ScrollMenu(46, UiGraphics.getStringResource(180))).addItem(-1, UiGraphics.getStringResource(129), (byte)1, null, -1, false, null);
                    ScrollMenu merged;
                    (merged = insertSorted(menu, friendMenuItems)).reset();
                    stack.addElement(merged);
                }
            } else
            if(screenId == 55)
            {
                Vector stack = formStack;
                ScrollMenu menu = new ScrollMenu(10, UiGraphics.getStringResource(59));
                // buildMenu() is built here only to test whether it has entries. Entry 5 rebuilds
                // it when chosen.
                if(buildMenu().getCount() != 0)
                {
                    menu.addItem(-1, UiGraphics.getStringResource(129), (byte)1, null, -1, false, null);
                    menu.addItemWithDivider(-1, UiGraphics.getStringResource(5), (byte)1, null, -1, false, "#", true);
                } else
                {
                    menu.addItemWithDivider(-1, UiGraphics.getStringResource(129), (byte)1, null, -1, false, null, true);
                }
                menu.addItem(-1, UiGraphics.getStringResource(259), (byte)1, null, -1, false, null);
                menu.addItem(-1, UiGraphics.getStringResource(85), (byte)1, null, -1, false, null);
                ScrollMenu merged;
                (merged = insertSorted(menu, settingMenuItems)).reset();
                stack.addElement(merged);
            }
            scheduleRedraw(0x7fffffff);
            return;
        }
        if(cmd == cancelCommand)
        {
            ScrollMenu topMenu = peekForm();
            PagedTextBox overlay = peekOverlay();
            // Cancel acts on the innermost layer only, in this order: popup, input box, overlay,
            // top menu, then the current alert panel.
            if(activePopup != null)
            {
                activePopup.close();
                activePopup = null;
                messageThread.signal();
                scheduleRedraw(0x7fffffff);
            } else
            if(display.getCurrent() == inputBox)
            {
                // Some boxes step back instead of closing. Type 2 reopens the type 1 box with
                // inputText, and type 5 reopens an empty type 4 phone box.
                switch(currentType)
                {
                case 0:
                    // Type 0 opened from an entry above index 2 becomes type 66. Cancel on screen
                    // 23 reads type 66 to return to screen 6.
                    if(contacts.selectedIndex > 2)
                    {
                        currentType = 66;
                    }
                    break;

                case 2:
                    showTextBox(UiGraphics.getStringResource(291), inputText != null ? inputText : "", 160, 0, 1);
                    return;

                case 5:
                    showTextBox(UiGraphics.getStringResource(187), "", 320, 3, 4);
                    return;

                case 6:
                    screenId = 17;
                    break;

                case 13:
                    screenId = 41;
                    break;

                case 15:
                    screenId = 40;
                    break;

                default:
                    break;
                }
                if(screenId == 7)
                {
                    screenId = 6;
                }
                display.setCurrent(this);
                scheduleRedraw(0x7fffffff);
            } else
            if(overlay != null)
            {
                switch(overlay.style)
                {
                case 40:
                    loadStep = 9;
                    loadingPhase = false;
                    break;

                default:
                    break;
                }
                if(screenId == 17)
                {
                    popOverlay();
                }
                popOverlay();
                scheduleRedraw(0x7fffffff);
            } else
            if(topMenu != null)
            {
                switch(topMenu.menuId)
                {
                case 24:
                    state = 2;
                    break;

                case 28:
                    if(((ItemState)contacts.items.elementAt(contacts.selectedIndex)).kind == 7)
                    {
                        screenId = 48;
                    }
                    break;

                default:
                    break;
                }
                resetFlow();
                scheduleRedraw(0x7fffffff);
            } else
            {
                // Cancel first closes an open choice: a checked type-12 row is unchecked and
                // reset, and the screen stays where it is.
                if(currentAlert.getItemType(currentAlert.getSelectedIndex()) == 12 && currentAlert.isChecked(currentAlert.getSelectedIndex()))
                {
                    currentAlert.setChecked(currentAlert.getSelectedIndex(), false);
                    currentAlert.resetItemState(currentAlert.getSelectedIndex());
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                // Screens 14, 42 and 30 go to screen 15 and pop the overlay. All other screens
                // step back as listed below.
                if(screenId != 14 && screenId != 42 && screenId != 30)
                {
                    switch(screenId)
                    {
                    case 11:
                        if(contacts.selectedIndex != 2)
                        {
                            screenId = 6;
                        } else
                        {
                            inRoomFlag = true;
                            screenId = 55;
                            cachedTarget = null;
                        }
                        clearForms();
                        break;

                    case 13:
                        if(readStringSetting(1) == null)
                        {
                            screenId = 49;
                            break;
                        }
                        screenId = 54;
                        break;

                    case 22:
                        if(state == 0)
                        {
                            advanceFlow(3);
                            break;
                        }
                        if(state == 2)
                        {
                            state = 4;
                            screenId = 10;
                        }
                        break;

                    case 23:
                    {
                        if(contacts.selectedIndex > 2)
                        {
                            if(currentType == 66)
                            {
                                screenId = 6;
                                break;
                            }
                            screenId = 48;
                            break;
                        }
                        // Variant 0 is the base panel. Cancelling from variant 1 or 2 rebuilds the
                        // panel at variant 0, still on screen 23, instead of leaving it.
                        if(MenuPanel.variant == 0)
                        {
                            screenId = 10;
                            break;
                        }
                        battleView.collectGroups();
                        MenuPanel.variant = 0;
                        currentAlert = new MenuPanel(UiGraphics.getStringResource(149), screenId, null);
                        break;
                    }

                    case 40:
                        screenId = 41;
                        break;

                    case 43:
                        screenId = 49;
                        break;

                    case 47:
                        auctionView.status = 0;
                        auctionView.result = null;
                        auctionView.message = UiGraphics.getStringResource(232);
                        break;

                    case 48:
                        autoFire = false;
                        break;

                    case 52:
                        screenId = 10;
                        break;

                    case 54:
                        screenId = 15;
                        break;

                    case 55:
                    {
                        inRoomFlag = false;
                        // On page 1, a search goes back to its form (screen 56), and anything else
                        // reloads the list. On later pages the previous page is requested: from
                        // page 3 the request asks for page 2, because pageNumber is decremented
                        // before the call.
                        if(pageNumber == 1)
                        {
                            if(cachedTarget != null)
                            {
                                screenId = 56;
                                scheduleRedraw(0x7fffffff);
                                return;
                            }
                            bank.messages.removeAllElements();
                            reloadList();
                            break;
                        }
                        inRoomFlag = false;
                        bank = new MessageList2();
                        bank.changed = false;
                        String title;
                        if(cachedTarget != null)
                        {
                            title = UiGraphics.getStringResource(260);
                        } else
                        {
                            title = UiGraphics.getStringResource(37);
                        }
                        bank.addMessage(2, title, null);
                        showForm(2, UiGraphics.getStringResource(253));
                        messageThread.sendGroupRequest(cachedTarget != null ? cachedTarget : null, --pageNumber, null);
                        break;
                    }

                    default:
                        contacts.updateState(contacts.selectedIndex);
                        break;
                    }
                } else
                {
                    screenId = 15;
                    popOverlay();
                    scheduleRedraw(0x7fffffff);
                }
            }
            scheduleRedraw(0x7fffffff);
            return;
        }
        if(cmd == cmdCancel)
        {
            if(screenId == 23 || screenId == 52)
            {
                if(screenId == 23)
                {
                    // A choice row acts only when it is checked. A count of -1 means nothing was
                    // chosen: choice stays "" and no branch runs. Only screen 23 calls
                    // saveItemState.
                    ChatRecord chatRecord = (ChatRecord)currentAlert.items.elementAt(currentAlert.getSelectedIndex());
                    if(currentAlert.isChecked(currentAlert.getSelectedIndex()))
                    {
                        String choice = "";
                        if(chatRecord.count >= 0)
                        {
                            choice = chatRecord.items[chatRecord.count].subKind;
                            currentAlert.saveItemState(currentAlert.getSelectedIndex());
                        }
                        if(choice.equals(UiGraphics.getStringResource(107)))
                        {
                            currentType = 65;
                            MenuPanel.variant = 1;
                            currentAlert = new MenuPanel(UiGraphics.getStringResource(149), 23, null);
                        } else
                        if(choice.equals(UiGraphics.getStringResource(108)))
                        {
                            MenuPanel.variant = 2;
                            currentAlert = new MenuPanel(UiGraphics.getStringResource(149), 23, null);
                        } else
                        if(choice.equals(UiGraphics.getStringResource(83)))
                        {
                            currentType = 0;
                            showTextBox(UiGraphics.getStringResource(134), "", 320, 0, currentType);
                        }
                    }
                    // The toggle runs on currentAlert as it stands after the branch above, which
                    // may be the panel just built there.
                    currentAlert.setChecked(currentAlert.getSelectedIndex(), !currentAlert.isChecked(currentAlert.getSelectedIndex()));
                } else
                if(screenId == 52)
                {
                    ChatRecord chatRecord = (ChatRecord)currentAlert.items.elementAt(currentAlert.getSelectedIndex());
                    if(currentAlert.isChecked(currentAlert.getSelectedIndex()))
                    {
                        String choice = "";
                        if(chatRecord.count >= 0)
                        {
                            choice = chatRecord.items[chatRecord.count].subKind;
                        }
                        if(choice.equals(UiGraphics.getStringResource(83)))
                        {
                            currentType = 0;
                            showTextBox(UiGraphics.getStringResource(134), "", 320, 0, currentType);
                        }
                    }
                    currentAlert.setChecked(currentAlert.getSelectedIndex(), !currentAlert.isChecked(currentAlert.getSelectedIndex()));
                }
                scheduleRedraw(0x7fffffff);
                return;
            }
            ScrollMenu menu = peekForm();
            // menu may be null here. It is dereferenced only after this check, so an empty stack
            // never reaches menu.isSpecial. While autoFire is set, the key also goes to chatView
            // instead of the menu.
            if(formStack.isEmpty() || autoFire)
            {
                chatView.performDefault();
                autoFire = false;
                scheduleRedraw(0x7fffffff);
                return;
            }
            // Entries that isSpecial reports are ignored, and the method then ends without a
            // redraw.
            if(!menu.isSpecial(menu.selected))
            {
                String label = menu.getItemText(menu.selected);
                switch(menu.menuId)
                {
                case 2:
                case 3:
                case 26:
                case 39:
                {
                    // The hint is a link prefix, and the query is appended to it directly, so the
                    // hint must already end with its separator. A hint of "p?" for group 7 gives
                    // "p?gid=7".
                    String hint;
                    if((hint = menu.getHint(menu.selected)) != null)
                    {
                        if(menu.menuId == 1)
                        {
                            secondaryStack = ListView.itemAt(ListView.getSelectedIndex());
                            startSession((new StringBuffer(String.valueOf(hint))).append("cid=").append(secondaryStack.contactId).append("&pres=").append(secondaryStack.presence).toString(), null, true);
                            return;
                        }
                        if(menu.menuId == 2)
                        {
                            lastRequest = ListView.itemAt(ListView.getSelectedIndex());
                            startSession((new StringBuffer(String.valueOf(hint))).append("gid=").append(lastRequest.groupId).toString(), null, true);
                            return;
                        }
                        startSession(hint, null, true);
                        return;
                    }
                    break;
                }

                case 8:
                    if(currentType == 33)
                    {
                        showMessage(UiGraphics.getStringResource(232));
                        messageThread.sendListChoice(secondaryStack.contactId, menu.getId(menu.selected));
                        break;
                    }
                    if(currentType == 34)
                    {
                        if(menu.getId(menu.selected) == -1 && !menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(211)))
                        {
                            resetFlow();
                            showTextBox(label.equals(UiGraphics.getStringResource(12)) ? UiGraphics.getStringResource(134) : UiGraphics.getStringResource(203), "", 320, 0, 0);
                            return;
                        }
                        showMessage(UiGraphics.getStringResource(232));
                        // pendingItems is shared, so its head is read and sent while holding its
                        // lock. It must not be empty here, or firstElement throws
                        // NoSuchElementException.
                        synchronized(pendingItems)
                        {
                            lastResult = (String[])pendingItems.firstElement();
                            messageThread.sendChatRequest(lastResult[0], allowRetry, allowOpen, menu.getId(menu.selected));
                        }
                    }
                    break;

                case 9:
                    showMessage(UiGraphics.getStringResource(54));
                    messageThread.sendPresence(menu.getId(menu.selected));
                    return;

                case 10:
                    if(label.equals(UiGraphics.getStringResource(5)))
                    {
                        formStack.addElement(buildMenu());
                    } else
                    if(label.equals(UiGraphics.getStringResource(259)))
                    {
                        currentType = 64;
                        screenId = 56;
                        clearForms();
                    } else
                    if(label.equals(UiGraphics.getStringResource(85)))
                    {
                        currentType = 64;
                        cachedTarget = null;
                        screenId = 11;
                        currentAlert = new MenuPanel(UiGraphics.getStringResource(85), screenId, null);
                        clearForms();
                    } else
                    if(label.equals(UiGraphics.getStringResource(140)))
                    {
                        showMessage(UiGraphics.getStringResource(254));
                        messageThread.sendPing(1);
                    } else
                    if(label.equals(UiGraphics.getStringResource(129)))
                    {
                        handleGroupSelect();
                        clearForms();
                    }
                    scheduleRedraw(0x7fffffff);
                    return;

                case 25:
                    contacts.updateOrAdd(secondaryStack, menu.getId(menu.selected), 1);
                    clearForms();
                    scheduleRedraw(0x7fffffff);
                    return;

                case 27:
                    // lastKey is one of the ids 85 to 88 given at 1918-1921, and it selects the
                    // same slot everywhere. 85 uses profile keys 15/16/17 and setting 4. 86 uses
                    // 18/19/20 and setting 5. 87 uses 24/25/26 and setting 3. 88 uses 21/22/23 and
                    // setting 7. The resource-10 label and overlay type 30 read it later, so it is
                    // stored before profileData is checked.
                    lastKey = menu.getId(menu.selected);
                    state = 2;
                    if(profileData == null)
                    {
                        showMessage(UiGraphics.getStringResource(254));
                        messageThread.sendEmptyRequest((short)905);
                    } else
                    if(lastKey == 85)
                    {
                        if(!hasProfilePic)
                        {
                            currentAlert = new MenuPanel(UiGraphics.getStringResource(196), 22, UiGraphics.getStringResource(195));
                            screenId = 22;
                            clearForms();
                        } else
                        {
                            formStack.addElement(buildProfileItem());
                        }
                    } else
                    if(lastKey == 86)
                    {
                        if(!hasCoverPic)
                        {
                            currentAlert = new MenuPanel(UiGraphics.getStringResource(332), 22, UiGraphics.getStringResource(331));
                            screenId = 22;
                            clearForms();
                        } else
                        {
                            formStack.addElement(buildProfileItem());
                        }
                    } else
                    if(lastKey == 87)
                    {
                        if(!hasBanner)
                        {
                            currentAlert = new MenuPanel(UiGraphics.getStringResource(137), 22, UiGraphics.getStringResource(136));
                            screenId = 22;
                            clearForms();
                        } else
                        {
                            formStack.addElement(buildProfileItem());
                        }
                    } else
                    if(lastKey == 88)
                    {
                        if(!hasAudio)
                        {
                            currentAlert = new MenuPanel(UiGraphics.getStringResource(18), 22, UiGraphics.getStringResource(17));
                            screenId = 22;
                            clearForms();
                        } else
                        {
                            formStack.addElement(buildProfileItem());
                        }
                    }
                    scheduleRedraw(0x7fffffff);
                    return;

                case 28:
                    if(menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(127)))
                    {
                        // Creating the VideoSnapshotThread can fail. The catch restores the canvas
                        // and contact state and reports resource 308. TextPanel.count keeps the
                        // contact index for the return through cmdSelect.
                        try
                        {
                            screenId = 45;
                            TextPanel.count = contacts.selectedIndex;
                            clearForms();
                            displayForm.deleteAll();
                            connectTask = new VideoSnapshotThread(this);
                            display.setCurrent(displayForm);
                            return;
                        }
                        catch(Exception ex)
                        {
                            display.setCurrent(this);
                            contacts.updateState(contacts.selectedIndex);
                            addTask(UiGraphics.getStringResource(308), currentType, UiGraphics.getStringResource(113), 6, 2);
                            scheduleRedraw(0x7fffffff);
                            return;
                        }
                    }
                    if(menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(126)))
                    {
                        TextPanel.count = contacts.selectedIndex;
                        screenId = 47;
                        clearForms();
                        auctionView = new InventoryList(this);
                        auctionView.mode = 0;
                        auctionView.start();
                        scheduleRedraw(0x7fffffff);
                        return;
                    }
                    if(menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(128)))
                    {
                        if(currentType == 55)
                        {
                            // If pageTypeLink is not yet known, the server is asked first (status
                            // 1 with pagetype=8). Otherwise the link is opened with "pagetype=8"
                            // appended directly.
                            if(pageTypeLink == null)
                            {
                                showMessage(UiGraphics.getStringResource(254));
                                messageThread.sendStatusWithText((byte)1, "pagetype=8", false);
                                return;
                            }
                            startSession((new StringBuffer(String.valueOf(pageTypeLink))).append("pagetype=8").toString(), null, true);
                            return;
                        }
                        TextPanel.count = contacts.selectedIndex;
                        // lastContactIndex records which contact the profile link was opened for.
                        // A later result of kind "2" on screen 48 is sent to that contact (3501).
                        lastContactIndex = contacts.selectedIndex;
                        if(profileLink == null)
                        {
                            showMessage(UiGraphics.getStringResource(254));
                            messageThread.sendStatusCode((byte)6, null);
                            return;
                        }
                        startSession(profileLink, null, true);
                        HtmlView.addHistory(profileLink, null);
                    }
                    return;

                // Menu 29 is the screen-6 menu. Entries with a hint come from the merged extra
                // items; all others are matched by label.
                case 29:
                {
                    String itemText = menu.getItemText(menu.selected);
                    String hint;
                    if((hint = menu.getHint(menu.selected)) != null)
                    {
                        // The query depends on the entry's state. State 3 gives roomName=<name>,
                        // state 2 gives gcid=<name>, and others give imType=<type>&cid=<id>. The
                        // query is appended to the hint, and the result is also added to the
                        // history.
                        currentPhoto = contacts.getItem(contacts.selectedIndex);
                        String query;
                        if(currentPhoto.getState() == 3)
                        {
                            query = (new StringBuffer("roomName=")).append(currentPhoto.name).toString();
                        } else
                        if(currentPhoto.getState() == 2)
                        {
                            query = (new StringBuffer("gcid=")).append(currentPhoto.name).toString();
                        } else
                        {
                            query = (new StringBuffer("imType=")).append(currentPhoto.getType()).append("&cid=").append(currentPhoto.getId()).toString();
                        }
                        startSession((new StringBuffer(String.valueOf(menu.getHint(menu.selected)))).append(query).toString(), null, true);
                        HtmlView.addHistory((new StringBuffer(String.valueOf(menu.getHint(menu.selected)))).append(query).toString(), null);
                        return;
                    }
                    if(itemText.equals(UiGraphics.getStringResource(40)))
                    {
                        if(chatLink != null)
                        {
                            startSession(chatLink, null, true);
                            HtmlView.addHistory(chatLink, null);
                            return;
                        }
                        showMessage(UiGraphics.getStringResource(254));
                        messageThread.sendStatusCode((byte)15, null);
                        return;
                    }
                    if(itemText.equals(UiGraphics.getStringResource(329)))
                    {
                        currentType = 7;
                        clearForms();
                        inputBox = new TextBox("", "", 320, 0);
                        inputBox.addCommand(cancelCommand2);
                        inputBox.addCommand(cancelCommand);
                        inputBox.addCommand(cmdEdit);
                        if(contacts.getItem(contacts.selectedIndex).getState() == 2 || contacts.getItem(contacts.selectedIndex).getState() == 3)
                        {
                            inputBox.addCommand(addContactCommand);
                        }
                        inputBox.setCommandListener(this);
                        inputBox.setTitle(UiGraphics.getStringResource(330));
                        display.setCurrent(inputBox);
                        lastCommand = cancelCommand2;
                    } else
                    if(itemText.equals(UiGraphics.getStringResource(321)))
                    {
                        if((currentPhoto = contacts.getItem(contacts.selectedIndex)).getDescription() != null)
                        {
                            if(prefixLink == null)
                            {
                                showMessage(UiGraphics.getStringResource(254));
                                messageThread.sendStatusWithText((byte)2, currentPhoto.getDescription(), false);
                            } else
                            {
                                startSession((new StringBuffer(String.valueOf(prefixLink))).append(currentPhoto.getDescription()).toString(), null, true);
                            }
                        }
                        currentPhoto = null;
                    } else
                    if(itemText.equals(UiGraphics.getStringResource(317)))
                    {
                        if((currentPhoto = contacts.getItem(contacts.selectedIndex)).getState() == 3)
                        {
                            showMessage(UiGraphics.getStringResource(166));
                            messageThread.sendRequest((short)707, currentPhoto.name);
                        } else
                        if(currentPhoto.getState() == 2)
                        {
                            showMessage(UiGraphics.getStringResource(254));
                            messageThread.sendRequest((short)754, currentPhoto.name);
                        }
                    } else
                    if(itemText.equals(UiGraphics.getStringResource(151)))
                    {
                        ScrollMenu list = new ScrollMenu(32, UiGraphics.getStringResource(151));
                        synchronized(battleView)
                        {
                            int count = ListView.size();
                            for(int i = 0; i < count; i++)
                            {
                                // Lists contacts of type 1 that have a username and a status other
                                // than 99, excluding credentials[0]. The list is built under the
                                // battleView lock.
                                if(ListView.itemAt(i).type == 1 && ListView.itemAt(i).username != null && ListView.itemAt(i).userStatus != 99
                                        && !ListView.itemAt(i).username.equals(GatewayThread.credentials[0]))
                                {
                                    list.addItem(-1, ListView.itemAt(i).username, (byte)1, null, -1, false, null);
                                }
                            }
                        }
                        if(list.getCount() == 0)
                        {
                            addTask(UiGraphics.getStringResource(212), currentType, UiGraphics.getStringResource(324), screenId, 2);
                        } else
                        {
                            list.reset();
                            formStack.addElement(list);
                        }
                    } else
                    if(itemText.equals(UiGraphics.getStringResource(165)))
                    {
                        showMessage(UiGraphics.getStringResource(232));
                        messageThread.sendRequest((short)704, contacts.getItem(contacts.selectedIndex).name);
                    } else
                    if(itemText.equals(UiGraphics.getStringResource(15)))
                    {
                        if(contacts.getItem(contacts.selectedIndex).getDescription() != null)
                        {
                            currentType = 66;
                            battleView.collectGroups();
                            MenuPanel.variant = 1;
                            currentAlert = new MenuPanel(UiGraphics.getStringResource(11), 23, contacts.getItem(contacts.selectedIndex).getDescription());
                            screenId = 23;
                            clearForms();
                        } else
                        {
                            currentType = 42;
                            showMessage(UiGraphics.getStringResource(254));
                            messageThread.sendRequest((short)754, contacts.getItem(contacts.selectedIndex).name);
                        }
                    } else
                    if(itemText.equals(UiGraphics.getStringResource(35)))
                    {
                        currentType = 35;
                        addTask(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(36), contacts.getItem(contacts.selectedIndex).getDescription()), currentType, UiGraphics.getStringResource(35), screenId, 3);
                    } else
                    if(!itemText.equals(UiGraphics.getStringResource(162)) && !itemText.equals(UiGraphics.getStringResource(163)))
                    {
                        // Entries 162 and 163 are the divider entries of the default and state-2
                        // menus, and they remove the entry. State 2 asks the server with 753;
                        // other entries are removed locally.
                        if(itemText.equals(UiGraphics.getStringResource(275)))
                        {
                            formStack.addElement(buildItem(-1));
                        } else
                        if(itemText.equals(UiGraphics.getStringResource(46)))
                        {
                            TextPanel chat;
                            int chatState;
                            // State 1 opens through openChat directly. States 2 and 3 first send
                            // 754 or 707, with type 59.
                            if((chatState = (chat = contacts.getItem(contacts.selectedIndex)).getState()) == 1)
                            {
                                openChat(true, chat.position);
                            } else
                            {
                                currentType = 59;
                                showMessage(UiGraphics.getStringResource(254));
                                messageThread.sendRequest(chatState == 2 ? (short)754 : (short)707, chat.name);
                            }
                        } else
                        if(itemText.equals(UiGraphics.getStringResource(259)))
                        {
                            currentType = 63;
                            screenId = 56;
                            clearForms();
                        } else
                        if(itemText.equals(UiGraphics.getStringResource(85)))
                        {
                            currentType = 63;
                            cachedTarget = null;
                            screenId = 11;
                            currentAlert = new MenuPanel(UiGraphics.getStringResource(85), screenId, null);
                            clearForms();
                        } else
                        if(itemText.equals(UiGraphics.getStringResource(32)))
                        {
                            inRoomFlag = true;
                            screenId = 55;
                            contacts.setSelected(2);
                            clearForms();
                        } else
                        if(itemText.equals(UiGraphics.getStringResource(5)))
                        {
                            formStack.addElement(buildMenu());
                        }
                    } else
                    if(contacts.getItem(contacts.selectedIndex).getState() == 2)
                    {
                        showMessage(UiGraphics.getStringResource(164));
                        messageThread.sendRequest((short)753, contacts.getItem(contacts.selectedIndex).name);
                    } else
                    {
                        contacts.removeItem(contacts.selectedIndex);
                        clearForms();
                    }
                    scheduleRedraw(0x7fffffff);
                    return;
                }

                case 32:
                    showMessage(UiGraphics.getStringResource(152));
                    // The description is passed only when the entry has no name.
                    messageThread.sendJoinRequest(contacts.getItem(contacts.selectedIndex).name != null ? null : contacts.getItem(contacts.selectedIndex).getDescription(), menu.getItemText(menu.selected), contacts.getItem(contacts.selectedIndex).name);
                    return;

                case 36:
                    // Stores the row index of the choice, so the order of menu 36 defines the
                    // values of setting 8.
                    writeIntSetting(8, menu.selected);
                    resetFlow();
                    scheduleRedraw(0x7fffffff);
                    return;

                case 38:
                case 45:
                    if(menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(65)))
                    {
                        clearForms();
                        // Re-enters commandAction as if closeCommand had been pressed, after the
                        // menus are cleared.
                        commandAction(closeCommand, this);
                    } else
                    if(menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(31)))
                    {
                        String[] entry;
                        if((entry = HtmlView.splitItemsOrNull()) != null)
                        {
                            startSession(entry[0], entry[1], true);
                        }
                    } else
                    if(menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(67)))
                    {
                        contacts.removeItem(contacts.selectedIndex);
                        clearForms();
                        // A saved index of 0 leads to screen 10 instead of screen 6.
                        screenId = TextPanel.count != 0 ? 6 : 10;
                        contacts.selectedIndex = TextPanel.count;
                        TextPanel.count = 0;
                    } else
                    {
                        String link;
                        if((link = menu.getHint(menu.selected)) != null)
                        {
                            handleUrl(link);
                        }
                    }
                    scheduleRedraw(0x7fffffff);
                    return;

                case 41:
                {
                    int fieldIndex = currentAlert.getSelectedIndex();
                    int choice = menu.selected;
                    String entry = menu.getItemText(choice);
                    String entryName = null;
                    String entryNumber = null;
                    // 0: a bare number, 1: a name without number, 2: "name (number)"
                    int entryKind = 0;
                    // An entry starting with "+" or a digit stays kind 0. "Ann (+123)" becomes
                    // kind 2 with name "Ann" and number "+123". The name cut assumes exactly one
                    // character, a space, before "(". The entry must be non-empty, or charAt(0)
                    // throws.
                    if(entry.charAt(0) != '+' && (entry.charAt(0) < '0' || entry.charAt(0) > '9'))
                    {
                        if(entry.endsWith(")"))
                        {
                            entryKind = 2;
                            entryName = entry.substring(0, entry.indexOf("(") - 1);
                            entryNumber = entry.substring(entry.indexOf("(") + 1, entry.length() - 1);
                        } else
                        {
                            entryKind = 1;
                        }
                    }
                    if(multiSelect)
                    {
                        currentAlert.setItemLabel(fieldIndex, entryKind == 2 ? entryName : entry);
                        currentAlert.setItemHint(fieldIndex, entry);
                    } else
                    if(entryKind == 2)
                    {
                        currentAlert.setItemLabel(fieldIndex, entryNumber);
                        currentAlert.setItemHint(fieldIndex, entry);
                    } else
                    if(entryKind == 1)
                    {
                        // Kind 1 looks up the number by the row index of this menu, so
                        // contactCache rows must line up with the menu rows. An empty cache gives
                        // "", and the hint is then the bare name. Otherwise the hint takes the
                        // form "Ann (+123)".
                        String number = UiGraphics.hasElements(contactCache) ? (String)contactCache.elementAt(choice) : "";
                        currentAlert.setItemLabel(fieldIndex, number);
                        currentAlert.setItemHint(fieldIndex, (new StringBuffer(String.valueOf(entry))).append(number.compareTo("") == 0 ? number : (new StringBuffer(" (")).append(number).append(")").toString()).toString());
                    } else
                    {
                        currentAlert.setItemLabel(fieldIndex, entry);
                        currentAlert.setItemHint(fieldIndex, entry);
                    }
                    // Row 1 of the panel feeds fieldTitle and any other row feeds fieldNote. The
                    // same pairing ties row 1 to record store "27" and the other row to "28" (see
                    // 1468 and 3291).
                    if(fieldIndex == 1)
                    {
                        fieldTitle = currentAlert.getItemLabel(fieldIndex);
                    } else
                    {
                        fieldNote = currentAlert.getItemLabel(fieldIndex);
                    }
                    clearForms();
                    scheduleRedraw(0x7fffffff);
                    break;
                }

                case 43:
                {
                    String choice;
                    if((choice = menu.getItemText(menu.selected)).equals(UiGraphics.getStringResource(111)))
                    {
                        clearForms();
                        // Opens a phone-style box prefilled with "+". Its result comes back as
                        // type 6 at 2485, which writes the row label and hint.
                        showTextBox(currentAlert.getSelectedIndex() == 1 ? UiGraphics.getStringResource(189) : UiGraphics.getStringResource(190), "+", 320, 3, 6);
                        return;
                    }
                    if(choice.equals(UiGraphics.getStringResource(112)))
                    {
                        clearForms();
                        showTextBox(currentAlert.getItemText(currentAlert.getSelectedIndex()).compareTo(UiGraphics.getStringResource(189)) == 0 ? UiGraphics.getStringResource(95) : UiGraphics.getStringResource(293), "", 320, 0, 6);
                        return;
                    }
                    if(choice.equals(UiGraphics.getStringResource(269)))
                    {
                        ScrollMenu list = new ScrollMenu(41, UiGraphics.getStringResource(269));
                        // contactCache is rebuilt for each list. Case 41 reads it by row index.
                        contactCache = null;
                        contactCache = new Vector();
                        for(int i = 0; i < ListView.size(); i++)
                        {
                            FormState contact;
                            if((contact = ListView.itemAt(i)).type == 1)
                            {
                                if(multiSelect)
                                {
                                    list.addItem(-1, UiGraphics.isEmpty(contact.username) ? contact.displayName : contact.username, (byte)1, null, -1, false, null);
                                } else
                                if(!UiGraphics.isEmpty(contact.phoneNumber))
                                {
                                    list.addItem(-1, UiGraphics.isEmpty(contact.username) ? contact.displayName : contact.username, (byte)1, null, -1, false, null);
                                    if(contactCache == null)
                                    {
                                        contactCache = new Vector();
                                    } else
                                    {
                                        contactCache.addElement(contact.phoneNumber);
                                    }
                                }
                            }
                        }
                        list.reset();
                        formStack.addElement(list);
                    } else
                    {
                        if(!choice.equals(UiGraphics.getStringResource(237)))
                        {
                            return;
                        }
                        Vector recent;
                        // Row 1 reads records "27" and any other row reads "28"; an empty store
                        // shows a notice instead of a list.
                        if((recent = readAllRecords(currentAlert.getSelectedIndex() == 1 ? "27" : "28")).size() > 0)
                        {
                            ScrollMenu list = new ScrollMenu(41, UiGraphics.getStringResource(237));
                            for(int i = 0; i < recent.size(); i++)
                            {
                                list.addItem(-1, recent.elementAt(i).toString(), (byte)1, null, -1, false, null);
                            }
                            list.reset();
                            formStack.addElement(list);
                        } else
                        {
                            addTask(UiGraphics.getStringResource(336), 58, UiGraphics.getStringResource(237), screenId, 1);
                        }
                    }
                    scheduleRedraw(0x7fffffff);
                    return;
                }

                case 44:
                    currentPhoto = contacts.getItem(contacts.selectedIndex);
                    // Type 44 was set by addContactCommand. The picked name is appended to the box
                    // with a space, and the box is shown again.
                    if(currentType == 44)
                    {
                        inputText = inputBox.getString().trim();
                        inputBox.setString((new StringBuffer(String.valueOf(inputText))).append(" ").append(menu.getItemText(menu.selected)).toString());
                        resetFlow();
                        currentType = 7;
                        display.setCurrent(inputBox);
                    } else
                    if(currentType == 42)
                    {
                        currentType = 66;
                        battleView.collectGroups();
                        MenuPanel.variant = 1;
                        currentAlert = new MenuPanel(UiGraphics.getStringResource(11), 23, menu.getItemText(menu.selected));
                        screenId = 23;
                        clearForms();
                    } else
                    {
                        ScrollMenu actions;
                        (actions = new ScrollMenu(48, menu.getItemText(menu.selected))).addItem(-1, UiGraphics.getStringResource(321), (byte)1, null, -1, false, null);
                        ScrollMenu top;
                        // top is menu 44 itself, because it is the top of formStack while this
                        // case runs. Its selected row is the member that the action menu is built
                        // for.
                        String member = (top = (ScrollMenu)formStack.elementAt(formStack.size() - 1)).getItemText(top.selected);
                        if(currentPhoto.getState() == 3 && battleView.indexOfName(member.trim()) == -1)
                        {
                            actions.addItem(-1, UiGraphics.getStringResource(15), (byte)1, null, -1, false, null);
                        }
                        if(multiSelect)
                        {
                            actions.addItem(-1, UiGraphics.getStringResource(46), (byte)1, null, -1, false, null);
                        }
                        if(currentPhoto.getState() == 3)
                        {
                            actions.addItem(-1, UiGraphics.getStringResource(231), (byte)1, null, -1, false, null);
                            actions.addItem(-1, UiGraphics.getStringResource(160), (byte)1, null, -1, false, null);
                            // Member ids 1 and 3 offer resource 198, and ids 0 and 2 offer 311.
                            // Any other id gets neither.
                            if(menu.getId(menu.selected) != 1 && menu.getId(menu.selected) != 3)
                            {
                                if(menu.getId(menu.selected) == 0 || menu.getId(menu.selected) == 2)
                                {
                                    actions.addItem(-1, UiGraphics.getStringResource(311), (byte)1, null, -1, false, null);
                                }
                            } else
                            {
                                actions.addItem(-1, UiGraphics.getStringResource(198), (byte)1, null, -1, false, null);
                            }
                        } else
                        if(currentPhoto.getState() == 2)
                        {
                            actions.addItem(-1, UiGraphics.getStringResource(231), (byte)1, null, -1, false, null);
                        }
                        actions.reset();
                        formStack.addElement(actions);
                    }
                    scheduleRedraw(0x7fffffff);
                    return;

                case 46:
                    if(menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(129)))
                    {
                        handleUrl(board.getName());
                    }
                    return;

                case 47:
                    contacts.setSelected(menu.getId(menu.selected));
                    clearForms();
                    scheduleRedraw(0x7fffffff);
                    return;

                case 48:
                {
                    String action = menu.getItemText(menu.selected);
                    ScrollMenu parent;
                    // Menu 48 is always pushed on top of menu 44 (1538), so the element just below
                    // the top is the member list. Its selected row names the member. At least two
                    // menus must be on the stack.
                    String member = (parent = (ScrollMenu)formStack.elementAt(formStack.size() - 2)).getItemText(parent.selected);
                    if(action.compareTo(UiGraphics.getStringResource(160)) == 0)
                    {
                        showMessage(UiGraphics.getStringResource(160));
                        messageThread.sendRequestPair((short)706, member, contacts.getItem(contacts.selectedIndex).name);
                        return;
                    }
                    if(action.compareTo(UiGraphics.getStringResource(321)) == 0)
                    {
                        if(member != null)
                        {
                            if(prefixLink == null)
                            {
                                showMessage(UiGraphics.getStringResource(254));
                                messageThread.sendStatusWithText((byte)2, member.trim(), false);
                                return;
                            }
                            startSession((new StringBuffer(String.valueOf(prefixLink))).append(member.trim()).toString(), null, true);
                            return;
                        }
                    } else
                    {
                        if(action.compareTo(UiGraphics.getStringResource(231)) == 0)
                        {
                            deleteItemsByName(member);
                            return;
                        }
                        if(action.compareTo(UiGraphics.getStringResource(198)) == 0)
                        {
                            showMessage(UiGraphics.getStringResource(198));
                            messageThread.sendRequestPair((short)709, member, contacts.getItem(contacts.selectedIndex).name);
                            return;
                        }
                        if(action.compareTo(UiGraphics.getStringResource(311)) == 0)
                        {
                            showMessage(UiGraphics.getStringResource(311));
                            messageThread.sendRequestPair((short)710, member, contacts.getItem(contacts.selectedIndex).name);
                            return;
                        }
                        if(action.compareTo(UiGraphics.getStringResource(46)) == 0)
                        {
                            // The member must be present in battleView for this entry.
                            startCall(member, ListView.itemAt(battleView.indexOfName(member)).phoneNumber);
                            return;
                        }
                        if(action.compareTo(UiGraphics.getStringResource(15)) == 0)
                        {
                            currentType = 66;
                            battleView.collectGroups();
                            MenuPanel.variant = 1;
                            currentAlert = new MenuPanel(UiGraphics.getStringResource(11), 23, member);
                            screenId = 23;
                            clearForms();
                            scheduleRedraw(0x7fffffff);
                        }
                    }
                    return;
                }

                case 57:
                    // Type 67 is the type that acceptCommand handles to load and save the chosen
                    // theme.
                    addTask(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(52), menu.getItemText(menu.selected)), 67, UiGraphics.getStringResource(161), screenId, 8);
                    scheduleRedraw(0x7fffffff);
                    return;

                default:
                    break;
                }
                // Execution reaches this point when the case above ended with break, or when the
                // menu had no case. Dispatch compares the entry text with resource strings, so any
                // menu holding an entry with one of these labels runs the same action. Case 41
                // also ends with break and falls into these checks.
                if(label.compareTo(UiGraphics.getStringResource(231)) == 0 && menu.menuId == 1)
                {
                    secondaryStack = ListView.itemAt(ListView.getSelectedIndex());
                    // Each account row carries its id (1, 4, 6, 8 or 5), which case 25 passes to
                    // updateOrAdd.
                    ScrollMenu accounts = new ScrollMenu(25, UiGraphics.getStringResource(231));
                    if(secondaryStack.username != null && secondaryStack.userStatus != 99)
                    {
                        accounts.addItem(-1, UiGraphics.getStringResource(57), (byte)1, null, 1, false, null);
                    }
                    if(hasCanvasFlag && secondaryStack.imHandle4 != null && secondaryStack.imStatus4 != 99)
                    {
                        accounts.addItem(-1, UiGraphics.getStringResource(58), (byte)1, null, 4, false, null);
                    }
                    if(extraOn && secondaryStack.imHandle6 != null && secondaryStack.imStatus6 != 99)
                    {
                        accounts.addItem(-1, UiGraphics.getStringResource(61), (byte)1, null, 6, false, null);
                    }
                    if(loggedIn && secondaryStack.imHandle8 != null && secondaryStack.imStatus8 != 99)
                    {
                        accounts.addItem(-1, UiGraphics.getStringResource(56), (byte)1, null, 8, false, null);
                    }
                    if(hasVideo && secondaryStack.imHandle5 != null && secondaryStack.imStatus5 != 99)
                    {
                        accounts.addItem(-1, UiGraphics.getStringResource(55), (byte)1, null, 5, false, null);
                    }
                    accounts.reset();
                    // With a single qualifying account, no menu is shown and its id is used
                    // directly.
                    if(accounts.getCount() > 1)
                    {
                        formStack.addElement(accounts);
                    } else
                    {
                        clearForms();
                        contacts.updateOrAdd(secondaryStack, accounts.getId(0), 1);
                    }
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(272)) == 0)
                {
                    secondaryStack = ListView.itemAt(ListView.getSelectedIndex());
                    showTextBox(UiGraphics.getStringResource(330), null, 320, 0, 8);
                    clearForms();
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(104)) == 0)
                {
                    startSession(pendingServer, null, true);
                    HtmlView.addHistory(pendingServer, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(314)) == 0)
                {
                    startMessageEntry();
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(319)) == 0)
                {
                    if(prefixLink == null)
                    {
                        showMessage(UiGraphics.getStringResource(254));
                        messageThread.sendStatusWithText((byte)2, ListView.itemAt(ListView.getSelectedIndex()).username, false);
                        return;
                    }
                    startSession((new StringBuffer(String.valueOf(prefixLink))).append(ListView.itemAt(ListView.getSelectedIndex()).username).toString(), null, true);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(101)) == 0)
                {
                    secondaryStack = ListView.itemAt(ListView.getSelectedIndex());
                    // Prefills form 9 from the selected contact by caption. Edits come back
                    // through type 11, and the form is sent from screen 9 at 3251.
                    currentAlert = new MenuPanel(UiGraphics.getStringResource(78), 9, null);
                    for(int i = 0; i < currentAlert.getItemCount(); i++)
                    {
                        if(currentAlert.getItemType(i) == 0)
                        {
                            if(currentAlert.getItemText(i).compareTo(UiGraphics.getStringResource(98)) == 0)
                            {
                                currentAlert.setItemLabel(i, secondaryStack.displayName);
                            } else
                            if(currentAlert.getItemText(i).compareTo(UiGraphics.getStringResource(185)) == 0 && secondaryStack.username != null)
                            {
                                currentAlert.setItemLabel(i, secondaryStack.username);
                            } else
                            if(currentAlert.getItemText(i).compareTo(UiGraphics.getStringResource(187)) == 0)
                            {
                                currentAlert.setItemLabel(i, secondaryStack.phoneNumber);
                            } else
                            if(currentAlert.getItemText(i).compareTo(UiGraphics.getStringResource(197)) == 0)
                            {
                                currentAlert.setItemLabel(i, secondaryStack.imHandle4);
                            } else
                            if(currentAlert.getItemText(i).compareTo(UiGraphics.getStringResource(333)) == 0)
                            {
                                currentAlert.setItemLabel(i, secondaryStack.imHandle6);
                            } else
                            if(currentAlert.getItemText(i).compareTo(UiGraphics.getStringResource(19)) == 0)
                            {
                                currentAlert.setItemLabel(i, secondaryStack.imHandle5);
                            } else
                            if(currentAlert.getItemText(i).compareTo(UiGraphics.getStringResource(138)) == 0)
                            {
                                currentAlert.setItemLabel(i, secondaryStack.imHandle8);
                            }
                        }
                    }
                    screenId = 9;
                    clearForms();
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(284)) == 0)
                {
                    showMessage(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(75), currentPosition()));
                    messageThread.sendTypedRequest((short)206, menu.getId(menu.selected), 1, false);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(285)) == 0)
                {
                    showMessage(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(96), currentPosition()));
                    messageThread.sendTypedRequest((short)302, menu.getId(menu.selected), -1, false);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(10)) == 0)
                {
                    state = 2;
                    if(profileData == null)
                    {
                        showMessage(UiGraphics.getStringResource(254));
                        messageThread.sendEmptyRequest((short)905);
                        return;
                    }
                    if(lastKey == 85)
                    {
                        currentAlert = new MenuPanel(UiGraphics.getStringResource(196), 22, UiGraphics.getStringResource(195));
                        // Missing profile values become "", so the panel always receives two
                        // strings.
                        currentAlert.updateInputs(profileData.getStringValue((short)15) != null ? profileData.getStringValue((short)15) : "",
                                profileData.getStringValue((short)16) != null ? profileData.getStringValue((short)16) : "");
                    } else
                    if(lastKey == 86)
                    {
                        currentAlert = new MenuPanel(UiGraphics.getStringResource(332), 22, UiGraphics.getStringResource(331));
                        currentAlert.updateInputs(profileData.getStringValue((short)18) != null ? profileData.getStringValue((short)18) : "",
                                profileData.getStringValue((short)19) != null ? profileData.getStringValue((short)19) : "");
                    } else
                    if(lastKey == 87)
                    {
                        currentAlert = new MenuPanel(UiGraphics.getStringResource(137), 22, UiGraphics.getStringResource(136));
                        currentAlert.updateInputs(profileData.getStringValue((short)24) != null ? profileData.getStringValue((short)24) : "",
                                profileData.getStringValue((short)25) != null ? profileData.getStringValue((short)25) : "");
                    } else
                    if(lastKey == 88)
                    {
                        currentAlert = new MenuPanel(UiGraphics.getStringResource(18), 22, UiGraphics.getStringResource(17));
                        currentAlert.updateInputs(profileData.getStringValue((short)21) != null ? profileData.getStringValue((short)21) : "",
                                profileData.getStringValue((short)22) != null ? profileData.getStringValue((short)22) : "");
                    }
                    screenId = 22;
                    clearForms();
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(217)) == 0)
                {
                    startSession(pendingServer, null, true);
                    HtmlView.addHistory(pendingServer, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(119)) == 0)
                {
                    battleView.setSelectedFlag(false, ListView.getSelectedIndex());
                    clearForms();
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(68)) == 0)
                {
                    battleView.setSelectedFlag(true, ListView.getSelectedIndex());
                    clearForms();
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(90)) == 0)
                {
                    currentType = 21;
                    secondaryStack = ListView.itemAt(ListView.getSelectedIndex());
                    addTask((new StringBuffer(String.valueOf(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(91), secondaryStack.displayName))))
                            .append(secondaryStack.imHandle4 == null && secondaryStack.imHandle6 == null && secondaryStack.imHandle5 == null && secondaryStack.imHandle8 == null ? "" : UiGraphics.getStringResource(302)).toString(),
                            currentType, UiGraphics.getStringResource(90), screenId, 3);
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(132)) == 0)
                {
                    lastRequest = ListView.itemAt(ListView.getSelectedIndex());
                    // Only groups at depth 0 can be confirmed. Deeper ones get the resource-133
                    // message.
                    if(lastRequest.depth == 0)
                    {
                        currentType = 22;
                        addTask(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(93), lastRequest.groupName), currentType, UiGraphics.getStringResource(92), screenId, 3);
                    } else
                    {
                        addTask(UiGraphics.getStringResource(133), currentType, UiGraphics.getStringResource(324), screenId, 2);
                    }
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(117)) == 0)
                {
                    currentType = 68;
                    showMessage(UiGraphics.getStringResource(172));
                    messageThread.sendEmptyRequest((short)300);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(0)) == 0)
                {
                    screenId = 1;
                    clearForms();
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(43)) == 0 || label.compareTo(UiGraphics.getStringResource(42)) == 0)
                {
                    openChat(false, ListView.itemAt(ListView.getSelectedIndex()));
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(9)) == 0 || label.compareTo(UiGraphics.getStringResource(13)) == 0)
                {
                    screenId = 52;
                    battleView.collectGroups();
                    currentAlert = new MenuPanel(UiGraphics.getStringResource(14), 52, null);
                    clearForms();
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(149)) == 0)
                {
                    openCreateForm(null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(12)) == 0 || label.compareTo(UiGraphics.getStringResource(135)) == 0)
                {
                    if(label.compareTo(UiGraphics.getStringResource(12)) == 0)
                    {
                        currentType = 0;
                    } else
                    if(label.compareTo(UiGraphics.getStringResource(135)) == 0)
                    {
                        currentType = 10;
                        lastRequest = ListView.itemAt(ListView.getSelectedIndex());
                    }
                    showTextBox(label.equals(UiGraphics.getStringResource(12)) ? UiGraphics.getStringResource(134) : UiGraphics.getStringResource(203), "", 320, 0, currentType);
                    clearForms();
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(84)) == 0)
                {
                    showTextBox(UiGraphics.getStringResource(134), "", 320, 0, 0);
                    clearForms();
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(276)) == 0 || label.compareTo(UiGraphics.getStringResource(290)) == 0 || label.compareTo(UiGraphics.getStringResource(289)) == 0)
                {
                    startMessageBox("");
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(279)) == 0)
                {
                    formStack.addElement(buildStatusItem());
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(194)) == 0)
                {
                    currentType = 33;
                    formStack.addElement(buildTextItem(UiGraphics.getStringResource(194), false));
                    secondaryStack = ListView.itemAt(ListView.getSelectedIndex());
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(278)) == 0)
                {
                    Vector stack = formStack;
                    ScrollMenu presenceMenu;
                    (presenceMenu = new ScrollMenu(9, UiGraphics.getStringResource(228))).addItem(8, UiGraphics.getStringResource(216), (byte)1, mediaFilter == 1 ? "*" : null, 1, false, null);
                    presenceMenu.addItem(9, UiGraphics.getStringResource(30), (byte)1, mediaFilter == 4 ? "*" : null, 4, false, null);
                    presenceMenu.addItem(10, UiGraphics.getStringResource(38), (byte)1, mediaFilter == 3 ? "*" : null, 3, false, null);
                    presenceMenu.addItem(11, UiGraphics.getStringResource(27), (byte)1, mediaFilter == 99 ? "*" : null, 99, false, null);
                    presenceMenu.reset();
                    stack.addElement(presenceMenu);
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(220)) == 0 || label.compareTo(UiGraphics.getStringResource(221)) == 0)
                {
                    Vector stack = formStack;
                    ScrollMenu profileMenu;
                    (profileMenu = new ScrollMenu(27, UiGraphics.getStringResource(220))).addItem(-1, UiGraphics.getStringResource(195), (byte)1, null, 85, true, null);
                    profileMenu.addItem(-1, UiGraphics.getStringResource(331), (byte)1, null, 86, true, null);
                    profileMenu.addItem(-1, UiGraphics.getStringResource(136), (byte)1, null, 87, true, null);
                    profileMenu.addItem(-1, UiGraphics.getStringResource(17), (byte)1, null, 88, true, null);
                    profileMenu.reset();
                    stack.addElement(profileMenu);
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(244)) == 0)
                {
                    // Each toggle maps 1 to 0 and any other stored value to 1, so a stored 2
                    // becomes 1. Changing setting 1 also clears the saved credentials.
                    writeIntSetting(1, readIntSetting(1) == 1 ? 0 : 1);
                    GatewayThread.saveCredentials("", "");
                    setFieldValue(UiGraphics.getStringResource(244), readIntSetting(1) == 1 ? UiGraphics.getStringResource(215) : UiGraphics.getStringResource(213));
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(28)) == 0)
                {
                    if(menu != null && menu.menuId == 24)
                    {
                        if(menu.getCaption().equals(UiGraphics.getStringResource(195)))
                        {
                            writeIntSetting(4, readIntSetting(4) == 1 ? 0 : 1);
                            setFieldValue(UiGraphics.getStringResource(28), readIntSetting(4) == 1 ? UiGraphics.getStringResource(215) : UiGraphics.getStringResource(213));
                        } else
                        if(menu.getCaption().equals(UiGraphics.getStringResource(331)))
                        {
                            writeIntSetting(5, readIntSetting(5) == 1 ? 0 : 1);
                            setFieldValue(UiGraphics.getStringResource(28), readIntSetting(5) == 1 ? UiGraphics.getStringResource(215) : UiGraphics.getStringResource(213));
                        } else
                        if(menu.getCaption().equals(UiGraphics.getStringResource(136)))
                        {
                            writeIntSetting(3, readIntSetting(3) == 1 ? 0 : 1);
                            setFieldValue(UiGraphics.getStringResource(28), readIntSetting(3) == 1 ? UiGraphics.getStringResource(215) : UiGraphics.getStringResource(213));
                        } else
                        if(menu.getCaption().equals(UiGraphics.getStringResource(17)))
                        {
                            writeIntSetting(7, readIntSetting(7) == 1 ? 0 : 1);
                            setFieldValue(UiGraphics.getStringResource(28), readIntSetting(7) == 1 ? UiGraphics.getStringResource(215) : UiGraphics.getStringResource(213));
                        }
                    } else
                    {
                        writeIntSetting(16, readIntSetting(16) == 1 ? 0 : 1);
                        setFieldValue(UiGraphics.getStringResource(28), readIntSetting(16) == 1 ? UiGraphics.getStringResource(215) : UiGraphics.getStringResource(213));
                    }
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(174)) == 0)
                {
                    writeIntSetting(13, readIntSetting(13) == 1 ? 0 : 1);
                    setFieldValue(UiGraphics.getStringResource(174), readIntSetting(13) == 1 ? UiGraphics.getStringResource(215) : UiGraphics.getStringResource(213));
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(299)) == 0)
                {
                    if(visitLink != null)
                    {
                        startSession(visitLink, null, true);
                        HtmlView.addHistory(visitLink, null);
                    } else
                    {
                        showMessage(UiGraphics.getStringResource(254));
                        messageThread.sendStatusCode((byte)16, null);
                    }
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(53)) == 0)
                {
                    formStack.addElement(buildItem(55));
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(292)) == 0)
                {
                    writeIntSetting(2, readIntSetting(2) == 1 ? 0 : 1);
                    setFieldValue(UiGraphics.getStringResource(292), readIntSetting(2) == 1 ? UiGraphics.getStringResource(215) : UiGraphics.getStringResource(213));
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(283)) == 0)
                {
                    serverMode = serverMode == 1 ? 0 : 1;
                    writeIntSetting(11, serverMode);
                    setFieldValue(UiGraphics.getStringResource(283), serverMode == 1 ? UiGraphics.getStringResource(215) : UiGraphics.getStringResource(213));
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(63)) == 0)
                {
                    showMessage(UiGraphics.getStringResource(232));
                    quitRequested = true;
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(247)) == 0)
                {
                    addTask(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(94), currentPosition()), 30, UiGraphics.getStringResource(247), screenId, 3);
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(48)) == 0 || label.compareTo(UiGraphics.getStringResource(49)) == 0)
                {
                    if(label.compareTo(UiGraphics.getStringResource(49)) == 0)
                    {
                        writeIntSetting(9, 0);
                    }
                    loadStep = 1;
                    // Resource 49 forces setting 9 to 0 first, so it always starts loading.
                    // Resource 48 loads only when setting 9 is already 0, and otherwise shows
                    // buildInfoItem. loadStep 1 is shown as "10%".
                    if(readIntSetting(9) == 0)
                    {
                        loadingPhase = true;
                        showMessage(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(70), (new StringBuffer(String.valueOf(loadStep * 10))).append("%").toString()));
                        // wakes the background loader thread
                        synchronized(this)
                        {
                            try
                            {
                                notify();
                            }
                            catch(Exception ex) { }
                        }
                        return;
                    }
                    formStack.addElement(buildInfoItem());
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(240)) == 0)
                {
                    addTask(UiGraphics.getStringResource(239), 61, UiGraphics.getStringResource(240), screenId, 6);
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(178)) == 0)
                {
                    Vector stack = formStack;
                    ScrollMenu submenu;
                    (submenu = new ScrollMenu(52, UiGraphics.getStringResource(178))).addItem(-1, UiGraphics.getStringResource(13), (byte)1, null, -1, false, null);
                    submenu.addItem(-1, UiGraphics.getStringResource(84), (byte)1, null, -1, false, null);
                    submenu.reset();
                    stack.addElement(submenu);
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(192)) == 0)
                {
                    formStack.addElement(buildContactItem(ListView.itemAt(ListView.getSelectedIndex()), false, true));
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(2)) == 0)
                {
                    Vector stack = formStack;
                    ScrollMenu submenu;
                    (submenu = new ScrollMenu(54, UiGraphics.getStringResource(2))).addItem(-1, UiGraphics.getStringResource(177), (byte)1, null, -1, false, null);
                    submenu.addItem(-1, UiGraphics.getStringResource(39), (byte)1, null, -1, false, null);
                    submenu.addItem(-1, UiGraphics.getStringResource(184), (byte)1, null, -1, true, null);
                    submenu.reset();
                    stack.addElement(submenu);
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(184)) == 0)
                {
                    formStack.addElement(buildStatusItem());
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(161)) == 0)
                {
                    ScrollMenu themes = new ScrollMenu(57, UiGraphics.getStringResource(161));
                    DataPacket themeList;
                    if((themeList = loadThemeResource("l")) != null)
                    {
                        int count = themeList.getEntryCount();
                        for(int i = 0; i < count; i++)
                        {
                            // Only odd i are listed, and each shows key i+1. For example, i=1
                            // shows key 2, whose name at key 1 is what acceptCommand loads.
                            if(i % 2 == 1)
                            {
                                themes.addItem(-1, themeList.getStringValue((short)(i + 1)), (byte)1, null, -1, false, null);
                            }
                        }
                    }
                    themes.reset();
                    formStack.addElement(themes);
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(34)) == 0)
                {
                    if(helpLink != null)
                    {
                        startSession(helpLink, null, true);
                        HtmlView.addHistory(helpLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendStatusCode((byte)7, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(182)) == 0)
                {
                    if(forumLink != null)
                    {
                        startSession(forumLink, null, true);
                        HtmlView.addHistory(forumLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendStatusCode((byte)5, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(177)) == 0)
                {
                    if(friendLink != null)
                    {
                        startSession(friendLink, null, true);
                        HtmlView.addHistory(friendLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendStatusCode((byte)4, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(201)) == 0)
                {
                    if(emailLink != null)
                    {
                        startSession(emailLink, null, true);
                        HtmlView.addHistory(emailLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendStatusCode((byte)3, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(230)) == 0)
                {
                    if(galleryLink != null)
                    {
                        startSession(galleryLink, null, true);
                        HtmlView.addHistory(galleryLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendStatusCode((byte)14, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(102)) == 0)
                {
                    if(blogLink != null)
                    {
                        startSession(blogLink, null, true);
                        HtmlView.addHistory(blogLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendStatusCode((byte)12, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(318)) == 0 || label.compareTo(UiGraphics.getStringResource(200)) == 0)
                {
                    if(pageTypeLink != null)
                    {
                        secondaryStack = ListView.itemAt(ListView.getSelectedIndex());
                        startSession((new StringBuffer(String.valueOf(pageTypeLink))).append("cid=").append(secondaryStack.contactId).append("&pres=").append(secondaryStack.presence).toString(), null, true);
                        HtmlView.addHistory((new StringBuffer(String.valueOf(pageTypeLink))).append("cid=").append(secondaryStack.contactId).append("&pres=").append(secondaryStack.presence).toString(), null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendStatusCode((byte)1, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(25)) == 0)
                {
                    if(mailLink != null)
                    {
                        startSession(mailLink, null, true);
                        HtmlView.addHistory(mailLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendStatusCode((byte)13, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(41)) == 0)
                {
                    secondaryStack = ListView.itemAt(ListView.getSelectedIndex());
                    if(reportLink != null)
                    {
                        startSession((new StringBuffer(String.valueOf(reportLink))).append("cid=").append(secondaryStack.contactId).append("&pres=").append(secondaryStack.presence).toString(), null, true);
                        HtmlView.addHistory((new StringBuffer(String.valueOf(reportLink))).append("cid=").append(secondaryStack.contactId).append("&pres=").append(secondaryStack.presence).toString(), null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendStatusCode((byte)10, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(175)) == 0)
                {
                    secondaryStack = ListView.itemAt(ListView.getSelectedIndex());
                    if(inviteLink != null)
                    {
                        startSession((new StringBuffer(String.valueOf(inviteLink))).append("cid=").append(secondaryStack.contactId).append("&pres=").append(secondaryStack.presence).toString(), null, true);
                        HtmlView.addHistory((new StringBuffer(String.valueOf(inviteLink))).append("cid=").append(secondaryStack.contactId).append("&pres=").append(secondaryStack.presence).toString(), null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendStatusCode((byte)11, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(322)) == 0)
                {
                    if(settingsLink != null)
                    {
                        startSession(settingsLink, null, true);
                        HtmlView.addHistory(settingsLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendStatusCode((byte)8, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(39)) == 0)
                {
                    if(notesLink != null)
                    {
                        startSession(notesLink, null, true);
                        HtmlView.addHistory(notesLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendStatusCode((byte)9, null);
                    return;
                }
            }
        } else
        {
            if(cmd == browserBackCommand)
            {
                // While autoFire is set, Back only clears it.
                if(autoFire)
                {
                    autoFire = false;
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                String[] entry;
                if((entry = HtmlView.splitItemsOrNull()) != null)
                {
                    startSession(entry[0], entry[1], true);
                }
                return;
            }
            // closeCommand and cancelCommand2 share the confirm handler in the else branch; the
            // other two commands are handled here.
            if(cmd != closeCommand && cmd != cancelCommand2)
            {
                if(cmd == editFieldCommand)
                {
                    // currentType is set to 50 before the switch. Any path below that opens a text
                    // box without setting its own type therefore ends in case 50 of the confirm
                    // handler at 2586.
                    currentType = 50;
                    switch(screenId)
                    {
                    case 8:
                        activeForm.setChecked(activeForm.getSelectedIndex(), !activeForm.isChecked(activeForm.getSelectedIndex()));
                        scheduleRedraw(0x7fffffff);
                        return;

                    case 9:
                    case 13:
                    case 15:
                    case 22:
                    case 23:
                    case 30:
                    case 52:
                    case 53:
                        // Only types 0, 1, 16 and 9 open a text box. Type 6 toggles. Any other
                        // type does nothing and ends without a redraw.
                        if(currentAlert.getItemType(currentAlert.getSelectedIndex()) != 0 && currentAlert.getItemType(currentAlert.getSelectedIndex()) != 1
                                && currentAlert.getItemType(currentAlert.getSelectedIndex()) != 16 && currentAlert.getItemType(currentAlert.getSelectedIndex()) != 9)
                        {
                            if(currentAlert.getItemType(currentAlert.getSelectedIndex()) == 6)
                            {
                                if(screenId == 13)
                                {
                                    // items 6 and 7 act as a pair of radio buttons
                                    if(currentAlert.getSelectedIndex() == 6)
                                    {
                                        currentAlert.setChecked(6, true);
                                        currentAlert.setChecked(7, false);
                                    } else
                                    if(currentAlert.getSelectedIndex() == 7)
                                    {
                                        currentAlert.setChecked(7, true);
                                        currentAlert.setChecked(6, false);
                                    }
                                } else
                                {
                                    currentAlert.setChecked(currentAlert.getSelectedIndex(), !currentAlert.isChecked(currentAlert.getSelectedIndex()));
                                }
                                scheduleRedraw(0x7fffffff);
                                return;
                            }
                            break;
                        }
                        // The caption-185 text field is not editable on screen 9.
                        if(screenId == 9 && currentAlert.getItemType(currentAlert.getSelectedIndex()) == 0 && currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(185)))
                        {
                            break;
                        }
                        if(screenId == 13 && currentAlert.getItemType(currentAlert.getSelectedIndex()) == 0 && currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(227)))
                        {
                            // Constraint 2 is TextField.NUMERIC.
                            showTextBox(currentAlert.getItemText(currentAlert.getSelectedIndex()), currentAlert.getItemLabel(currentAlert.getSelectedIndex()) != null ? currentAlert.getItemLabel(currentAlert.getSelectedIndex()) : "", 320,
                                    2, currentType);
                            return;
                        }
                        // The box type tells the confirm handler where the text goes. Screens not
                        // listed here keep type 50.
                        if(screenId == 9)
                        {
                            currentType = 11;
                        } else
                        if(screenId == 15)
                        {
                            currentType = 9;
                        } else
                        if(screenId == 22)
                        {
                            currentType = 25;
                        }
                        // Constraint 3 is TextField.PHONENUMBER and is used for the caption-187
                        // field. 65536 is TextField.PASSWORD and is used for the caption-223
                        // field, except on screen 30, where that field stays plain.
                        showTextBox(currentAlert.getItemText(currentAlert.getSelectedIndex()), currentAlert.getItemLabel(currentAlert.getSelectedIndex()) != null ? currentAlert.getItemLabel(currentAlert.getSelectedIndex()) : "", 320,
                                currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(187)) ? 3
                                : currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(223)) && screenId != 30 ? 65536 : 0, currentType);
                        return;

                    case 17:
                        if(currentAlert.getItemType(currentAlert.getSelectedIndex()) == 3)
                        {
                            formStack.addElement(buildSearchItem());
                        } else
                        if(currentAlert.getItemType(currentAlert.getSelectedIndex()) == 6)
                        {
                            ChatRecord chatRecord = (ChatRecord)currentAlert.items.elementAt(currentAlert.getSelectedIndex());
                            currentAlert.setChecked(currentAlert.getSelectedIndex(), !chatRecord.enabled);
                        }
                        scheduleRedraw(0x7fffffff);
                        return;

                    default:
                    {
                        // Type 27 applies unless the screen sets its own. Screens 40 and 14 use
                        // phone boxes.
                        currentType = 27;
                        int constraints = 0;
                        if(screenId == 23)
                        {
                            if(currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(187)))
                            {
                                constraints = 3;
                            }
                        } else
                        if(screenId == 52)
                        {
                            if(currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(187)))
                            {
                                constraints = 3;
                            }
                        } else
                        if(screenId == 17)
                        {
                            if(currentAlert.getItemType(currentAlert.getSelectedIndex()) == 6)
                            {
                                currentAlert.setChecked(currentAlert.getSelectedIndex(), !currentAlert.isChecked(currentAlert.getSelectedIndex()));
                                scheduleRedraw(0x7fffffff);
                                return;
                            }
                            currentType = 6;
                            constraints = 0;
                        } else
                        if(screenId == 40)
                        {
                            currentType = 15;
                            constraints = 3;
                        } else
                        if(screenId == 14)
                        {
                            currentType = 24;
                            constraints = 3;
                        }
                        showTextBox(currentAlert.getItemText(currentAlert.getSelectedIndex()), currentAlert.getItemLabel(currentAlert.getSelectedIndex()) != null ? currentAlert.getItemLabel(currentAlert.getSelectedIndex()) : "", 320,
                                constraints, currentType);
                        return;
                    }
                    }
                } else
                if(cmd == exitCommand)
                {
                    // Screens 15, 42 and 49 return to the start at once. Every other screen sends
                    // request 300 with type 68, the same as resource 117 at 1828.
                    if(screenId != 15 && screenId != 42 && screenId != 49)
                    {
                        currentType = 68;
                        showMessage(UiGraphics.getStringResource(172));
                        messageThread.sendEmptyRequest((short)300);
                        return;
                    }
                    midlet.returnToStart();
                }
            } else
            {
                PagedTextBox overlay = peekOverlay();
                if(display.getCurrent() == inputBox)
                {
                    switch(currentType)
                    {
                    // Types 0, 8 and 10 send a request and return without switching back to the
                    // canvas, so the box stays shown. When hasText reports no text, nothing
                    // happens.
                    case 0:
                    case 8:
                    case 10:
                        if(hasText())
                        {
                            if(currentType == 0)
                            {
                                showMessage(UiGraphics.getStringResource(232));
                                messageThread.sendContactRequest(inputBox.getString());
                                return;
                            }
                            if(currentType == 10)
                            {
                                showMessage(UiGraphics.getStringResource(232));
                                messageThread.sendIdRequest(inputBox.getString(), lastRequest.groupId);
                                return;
                            }
                            if(currentType == 8)
                            {
                                showMessage(UiGraphics.getStringResource(232));
                                messageThread.sendMessage((short)9, secondaryStack.username, secondaryStack.contactId, inputBox.getString(), null, (short)1);
                            }
                        }
                        return;

                    // This is step one of a two-box chain. The first text is kept in inputText,
                    // and a phone box of type 2 opens. The prefill is defaultInput, or else the
                    // selected contact's number.
                    case 1:
                        inputText = inputBox.getString();
                        showTextBox(UiGraphics.getStringResource(187), !UiGraphics.isEmpty(defaultInput) ? defaultInput : secondaryStack != null && secondaryStack.phoneNumber != null ? secondaryStack.phoneNumber : "", 320, 3, 2);
                        return;

                    // Step two sends the number in the box together with the text kept from step
                    // one.
                    case 2:
                        if(hasText())
                        {
                            stripTrailingNul();
                            showMessage(UiGraphics.getStringResource(274));
                            messageThread.sendMessage((short)2, inputBox.getString(), -1, inputText, null, (short)1);
                        }
                        return;

                    // This follows the same two-step pattern. Type 4 keeps its text and opens a
                    // type 5 box, and cancelling type 5 at 643 reopens the type 4 box empty.
                    case 4:
                        if(hasText())
                        {
                            stripTrailingNul();
                            inputText = inputBox.getString();
                            showTextBox(UiGraphics.getStringResource(98), "", 320, 0, 5);
                        }
                        return;

                    // The group choice appears only when buildTextItem offers more than one entry.
                    // Otherwise the method returns and the box stays current.
                    case 5:
                        if(inputBox.getString() != null && !inputBox.getString().trim().equals(""))
                        {
                            ScrollMenu groups;
                            if((groups = buildTextItem(UiGraphics.getStringResource(16), false)).getCount() > 1)
                            {
                                formStack.addElement(groups);
                                scheduleRedraw(0x7fffffff);
                                break;
                            }
                            return;
                        }
                        return;

                    case 6:
                    case 9:
                    case 11:
                    case 15:
                    case 24:
                    case 25:
                    case 27:
                    {
                        // Input whose box title is resource 316 is stored lower-cased, and
                        // stripTrailingNul is not applied to it.
                        String text = inputBox.getString();
                        if(inputBox.getTitle().equals(UiGraphics.getStringResource(316)))
                        {
                            currentAlert.setItemLabel(currentAlert.getSelectedIndex(), inputBox.getString().toLowerCase());
                            break;
                        }
                        stripTrailingNul();
                        currentAlert.setItemLabel(currentAlert.getSelectedIndex(), text);
                        // Type 6 comes from the boxes of menu 43. It also stores the hint, and by
                        // box title it sets fieldTitle (title 95) or fieldNote (title 293), the
                        // same fields that case 41 fills.
                        if(currentType == 6)
                        {
                            currentAlert.setItemHint(currentAlert.getSelectedIndex(), text);
                            if(inputBox.getTitle().equals(UiGraphics.getStringResource(95)))
                            {
                                fieldTitle = text;
                                break;
                            }
                            if(inputBox.getTitle().equals(UiGraphics.getStringResource(293)))
                            {
                                fieldNote = text;
                            }
                        }
                        break;
                    }

                    case 7:
                    {
                        String message;
                        if((message = inputBox.getString().trim()).length() > 0)
                        {
                            // The lock is held while the entry is read and the message sent, so
                            // other code synchronizing on contacts cannot change it in between.
                            synchronized(contacts)
                            {
                                currentPhoto = contacts.getItem(contacts.selectedIndex);
                                // Text starting with "/" is sent but is not passed to wrapText for
                                // the entry.
                                if(!message.startsWith("/"))
                                {
                                    currentPhoto.wrapText(0, GatewayThread.credentials[0], message, ThumbnailGrid.parse(message), (short)1);
                                }
                                // The recipient is the first available of: name, id, description,
                                // then the second to fifth names. If none is set, nothing is sent,
                                // but screen 6 is still shown.
                                if(currentPhoto.name != null)
                                {
                                    messageThread.sendMessageWithSender((short)currentPhoto.getType(), currentPhoto.name, message, currentPhoto.getState(), null, (short)1);
                                } else
                                if(currentPhoto.getId() != -1)
                                {
                                    messageThread.sendMessage((short)currentPhoto.getType(), currentPhoto.getValueByType(), currentPhoto.getId(), message, null, (short)1);
                                } else
                                if(currentPhoto.getDescription() != null)
                                {
                                    messageThread.sendMessage((short)currentPhoto.getType(), currentPhoto.getDescription(), -1, message, null, (short)1);
                                } else
                                if(currentPhoto.getSecondName() != null)
                                {
                                    messageThread.sendMessage((short)currentPhoto.getType(), currentPhoto.getSecondName(), -1, message, null, (short)1);
                                } else
                                if(currentPhoto.getThirdName() != null)
                                {
                                    messageThread.sendMessage((short)currentPhoto.getType(), currentPhoto.getThirdName(), -1, message, null, (short)1);
                                } else
                                if(currentPhoto.getFourthName() != null)
                                {
                                    messageThread.sendMessage((short)currentPhoto.getType(), currentPhoto.getFourthName(), -1, message, null, (short)1);
                                } else
                                if(currentPhoto.getFifthName() != null)
                                {
                                    messageThread.sendMessage((short)currentPhoto.getType(), currentPhoto.getFifthName(), -1, message, null, (short)1);
                                }
                            }
                            screenId = 6;
                            break;
                        }
                        return;
                    }

                    case 13:
                        if(hasText())
                        {
                            showMessage(UiGraphics.getStringResource(232));
                            messageThread.sendRequest((short)204, inputBox.getString());
                        }
                        break;

                    case 38:
                        if(hasText())
                        {
                            clearForms();
                            (secondaryStack2 = new FormState(inputBox.getString().toLowerCase(), 1, 1, 0)).setAttribute(57, inputBox.getString().toLowerCase());
                            contacts.updateOrAdd(secondaryStack2, 1, 1);
                            break;
                        }
                        return;

                    case 47:
                        chatView.submitInput(inputBox.getString());
                        break;

                    case 50:
                        if(currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(185)))
                        {
                            currentAlert.setItemLabel(currentAlert.getSelectedIndex(), inputBox.getString().toLowerCase());
                            break;
                        }
                        currentAlert.setItemLabel(currentAlert.getSelectedIndex(), inputBox.getString());
                        break;

                    case 54:
                        showMessage(UiGraphics.getStringResource(314));
                        messageThread.sendDeleteRequest(inputBox.getString());
                        clearForms();
                        break;

                    default:
                        break;
                    }
                    display.setCurrent(this);
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                if(overlay != null)
                {
                    switch(currentType)
                    {
                    // Each overlay confirmation is selected by the currentType that was set when
                    // the overlay was raised.
                    case 12:
                        if(currentType == 12)
                        {
                            popOverlay();
                            screenId = 15;
                        }
                        break;

                    case 14:
                        pendingUrl = null;
                        connected = false;
                        popOverlay();
                        currentType = 0;
                        advanceFlow(3);
                        // Entry 1 of contacts is marked inactive after the session reset.
                        resetSession();
                        ((ItemState)contacts.items.elementAt(1)).setActive(false);
                        break;

                    case 15:
                        if(hasText())
                        {
                            stripTrailingNul();
                            showMessage(UiGraphics.getStringResource(250));
                            messageThread.sendRequest((short)205, inputBox.getString());
                        }
                        return;

                    // With allowRetry set, the flag is cleared and screen 10 is shown. Otherwise
                    // advanceFlow(1) runs. In both cases the overlay is popped.
                    case 18:
                        if(!allowRetry)
                        {
                            advanceFlow(1);
                        } else
                        {
                            allowRetry = false;
                            screenId = 10;
                        }
                        popOverlay();
                        break;

                    case 20:
                        advanceFlow(1);
                        break;

                    case 21:
                        showMessage(UiGraphics.getStringResource(232));
                        messageThread.sendCodeRequest((short)406, secondaryStack.contactId);
                        return;

                    case 22:
                        showMessage(UiGraphics.getStringResource(232));
                        messageThread.sendCodeRequest((short)409, lastRequest.groupId);
                        return;

                    case 23:
                        popOverlay();
                        screenId = 41;
                        break;

                    case 28:
                        popOverlay();
                        dialPhone(inputText);
                        break;

                    case 29:
                        showMessage(UiGraphics.getStringResource(251));
                        messageThread.sendTransferRequest(inputText, defaultInput, 0, 1);
                        break;

                    // Clears the two profile values for lastKey by storing empty strings.
                    // profileData is created with id 906 when none was loaded.
                    case 30:
                        state = 3;
                        if(profileData == null)
                        {
                            profileData = new DataPacket((short)906);
                        }
                        if(lastKey == 85)
                        {
                            showMessage(UiGraphics.getStringResource(248));
                            profileData.putEntry(new TypedValue((short)15, ""));
                            profileData.putEntry(new TypedValue((short)16, ""));
                        } else
                        if(lastKey == 86)
                        {
                            showMessage(UiGraphics.getStringResource(249));
                            profileData.putEntry(new TypedValue((short)18, ""));
                            profileData.putEntry(new TypedValue((short)19, ""));
                        } else
                        if(lastKey == 88)
                        {
                            showMessage(UiGraphics.getStringResource(245));
                            profileData.putEntry(new TypedValue((short)21, ""));
                            profileData.putEntry(new TypedValue((short)22, ""));
                        } else
                        if(lastKey == 87)
                        {
                            showMessage(UiGraphics.getStringResource(246));
                            profileData.putEntry(new TypedValue((short)24, ""));
                            profileData.putEntry(new TypedValue((short)25, ""));
                        }
                        messageThread.sendProfileRequest();
                        break;

                    case 35:
                        showMessage(UiGraphics.getStringResource(232));
                        messageThread.sendAcknowledge(contacts.getItem(contacts.selectedIndex).getDescription(), true);
                        // falls through to close the overlay

                    default:
                        popOverlay();
                        break;

                    // This case is listed after default. Default ends with break, so only type 43
                    // reaches it.
                    case 43:
                        popOverlay();
                        if(pendingEvents.size() > 0)
                        {
                            pendingEvents.removeElementAt(0);
                        }
                        break;

                    case 60:
                        popOverlay();
                        showMessage(UiGraphics.getStringResource(232));
                        // The category follows the same rule as at 3342: resource 211 becomes -1,
                        // and any other value is parsed as an int.
                        messageThread.sendItemRequest(fieldAlias, fieldSubject, flagSecure ? (byte)1 : (byte)0,
                                selectedCategory != null && !selectedCategory.equals(UiGraphics.getStringResource(211)) ? Integer.parseInt(selectedCategory) : -1);
                        break;

                    case 61:
                        clearForms();
                        popOverlay();
                        clearServerStore();
                        break;
                    }
                    scheduleRedraw(0x7fffffff);
                    return;
                }
                switch(screenId)
                {
                case 8:
                    if(activeForm.getItemText(activeForm.getSelectedIndex()).equals(UiGraphics.getStringResource(21)))
                    {
                        allowRetry = true;
                        allowOpen = true;
                        // allowRetry and allowOpen start true. Each is cleared when its checkbox
                        // (caption 15 or 280) is unchecked.
                        for(int i = 0; i < activeForm.getItemCount(); i++)
                        {
                            if(activeForm.getItemType(i) == 6)
                            {
                                if(activeForm.getItemLabel(i).equals(UiGraphics.getStringResource(15)))
                                {
                                    if(!activeForm.isChecked(i))
                                    {
                                        allowRetry = false;
                                    }
                                } else
                                if(activeForm.getItemLabel(i).equals(UiGraphics.getStringResource(280)) && !activeForm.isChecked(i))
                                {
                                    allowOpen = false;
                                }
                            }
                        }
                        ScrollMenu groups;
                        // With more than one group and allowRetry set, the choice goes through
                        // menu 8 with type 34, handled at 952. Otherwise the first group's id is
                        // sent at once.
                        if((groups = buildTextItem(UiGraphics.getStringResource(16), true)).getCount() > 1 && allowRetry)
                        {
                            currentType = 34;
                            formStack.addElement(groups);
                            display.setCurrent(this);
                            scheduleRedraw(0x7fffffff);
                            return;
                        }
                        showMessage(UiGraphics.getStringResource(232));
                        synchronized(pendingItems)
                        {
                            lastResult = (String[])pendingItems.firstElement();
                            messageThread.sendChatRequest(lastResult[0], allowRetry, allowOpen, groups.getId(0));
                        }
                        return;
                    }
                    if(activeForm.getItemText(activeForm.getSelectedIndex()).equals(UiGraphics.getStringResource(243)))
                    {
                        showMessage(UiGraphics.getStringResource(232));
                        synchronized(pendingItems)
                        {
                            String[] item = (String[])pendingItems.firstElement();
                            messageThread.sendRequest((short)414, item[0]);
                        }
                        return;
                    }
                    if(activeForm.getItemText(activeForm.getSelectedIndex()).equals(UiGraphics.getStringResource(320)))
                    {
                        synchronized(pendingItems)
                        {
                            startSession(((String[])pendingItems.firstElement())[1], null, true);
                        }
                        scheduleRedraw(0x7fffffff);
                        return;
                    }
                    // Resource 286 removes only the head of pendingItems, and 287 removes all of
                    // it. Both refresh the selected contact.
                    if(activeForm.getItemText(activeForm.getSelectedIndex()).equals(UiGraphics.getStringResource(286)))
                    {
                        System.out.println("boo");
                        synchronized(pendingItems)
                        {
                            System.out.println("boo1");
                            pendingItems.removeElementAt(0);
                            contacts.setSelected(contacts.selectedIndex);
                            System.out.println((new StringBuffer("boo:")).append(screenId).toString());
                        }
                        scheduleRedraw(0x7fffffff);
                        return;
                    }
                    if(activeForm.getItemText(activeForm.getSelectedIndex()).equals(UiGraphics.getStringResource(287)))
                    {
                        synchronized(pendingItems)
                        {
                            pendingItems.removeAllElements();
                            contacts.setSelected(contacts.selectedIndex);
                        }
                        System.out.println("boo--");
                        scheduleRedraw(0x7fffffff);
                        return;
                    }
                    break;

                case 9:
                case 11:
                case 13:
                case 14:
                case 15:
                case 17:
                case 22:
                case 23:
                case 30:
                case 40:
                case 41:
                case 52:
                case 54:
                case 56:
                {
                    PagedTextBox errorBox = new PagedTextBox(2, UiGraphics.getStringResource(113));
                    // Resource 140 sends a ping whose code depends on the screen: 17 sends 4, 30
                    // sends 5, 11 sends 2, and 56 sends 1.
                    if(currentAlert.getItemText(currentAlert.getSelectedIndex()).compareTo(UiGraphics.getStringResource(140)) == 0)
                    {
                        if(screenId == 17)
                        {
                            showMessage(UiGraphics.getStringResource(254));
                            messageThread.sendPing(4);
                        } else
                        if(screenId == 30)
                        {
                            showMessage(UiGraphics.getStringResource(254));
                            messageThread.sendPing(5);
                        } else
                        if(screenId == 11)
                        {
                            showMessage(UiGraphics.getStringResource(254));
                            messageThread.sendPing(2);
                        } else
                        if(screenId == 56)
                        {
                            showMessage(UiGraphics.getStringResource(254));
                            messageThread.sendPing(1);
                        }
                    } else
                    {
                        if(currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(77)))
                        {
                            screenId = 54;
                            scheduleRedraw(0x7fffffff);
                            return;
                        }
                        if(currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(179)))
                        {
                            screenId = 13;
                            scheduleRedraw(0x7fffffff);
                            return;
                        }
                        if(currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(303)))
                        {
                            // Drops the connection and the stored strings before requesting 2, the
                            // same start as screen 49 at 3549.
                            inLoginFlow = true;
                            messageThread.connection = null;
                            deleteStringSettings();
                            showForm(1, UiGraphics.getStringResource(298));
                            messageThread.sendEmptyRequest((short)2);
                            scheduleRedraw(0x7fffffff);
                            return;
                        }
                        if(currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(110)))
                        {
                            showTextBox(UiGraphics.getStringResource(110), "", 320, 2, 13);
                            return;
                        }
                        if(currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(252)))
                        {
                            screenId = 40;
                        } else
                        if(currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(288)))
                        {
                            if(!allowRetry)
                            {
                                advanceFlow(2);
                            } else
                            {
                                allowRetry = false;
                            }
                            screenId = 10;
                        } else
                        if(currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(123)))
                        {
                            screenId = 14;
                        } else
                        if(!currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(241)))
                        {
                            // Every collected value is reset before the loop. A field that this
                            // form lacks is therefore sent as null, and nothing carries over from
                            // a form submitted earlier.
                            validForm = true;
                            flagSecure = false;
                            fieldFirst = null;
                            fieldLast = null;
                            fieldAlias = null;
                            fieldTitle = null;
                            fieldNote = null;
                            fieldMessage = null;
                            fieldDetails = null;
                            fieldSubject = null;
                            fieldCity = null;
                            fieldRegion = null;
                            fieldCountry = null;
                            fieldPhone = null;
                            fieldSite = null;
                            fieldZip = null;
                            useDefaultA = false;
                            useDefaultB = false;
                            currentKey = null;
                            currentValue = null;
                            currentValid = false;
                            selectedCategory = null;
                            String password = null;
                            // collect and validate every field of the form
                            for(int i = 0; i < currentAlert.getItemCount(); i++)
                            {
                                // The loop stops at the first failing required field and leaves
                                // that field's message in errorBox. Later rows are not read, so
                                // checkbox settings after the failure are not written. Checkbox
                                // settings before it are already stored even though the form is
                                // rejected.
                                currentKey = currentAlert.getItemText(i);
                                // A value counts as present only when it is non-null, non-empty
                                // and not a lone "+". A phone box left at its "+" prefill from
                                // 1423 therefore fails the required-field checks.
                                currentValid = (currentValue = currentAlert.getItemLabel(i)) != null && currentValue.length() > 0 && currentValue.compareTo("+") != 0;
                                // Item types 0, 16 and 3 are matched by caption in the else
                                // branches. The other types are handled by type: 9 is the phone
                                // field, 1 the caption-223 field, 12 a choice, and 6 a checkbox.
                                if(currentAlert.getItemType(i) != 0 && currentAlert.getItemType(i) != 16 && currentAlert.getItemType(i) != 3)
                                {
                                    if(currentAlert.getItemType(i) == 9)
                                    {
                                        if(currentKey.equals(UiGraphics.getStringResource(187)))
                                        {
                                            // The phone field is optional only on screen 9. On
                                            // other screens an empty one fails.
                                            if(currentValid)
                                            {
                                                fieldAlias = currentValue;
                                            } else
                                            if(screenId != 9)
                                            {
                                                validForm = false;
                                                errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentKey));
                                                break;
                                            }
                                        }
                                    } else
                                    if(currentAlert.getItemType(i) == 1)
                                    {
                                        if(currentKey.equals(UiGraphics.getStringResource(223)))
                                        {
                                            if(!currentValid)
                                            {
                                                validForm = false;
                                                errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentKey));
                                                break;
                                            }
                                            fieldLast = currentValue;
                                            if(screenId == 15)
                                            {
                                                fieldLast = currentValue.toString();
                                            }
                                        }
                                    } else
                                    if(currentAlert.getItemType(i) == 12)
                                    {
                                        // On screen 23, a panel count of 2 is rejected outright. A
                                        // choice with count 1 marks the form invalid without
                                        // stopping the loop, so a later failure replaces its
                                        // message. Any count other than -1 takes the chosen
                                        // sub-kind as the category.
                                        if(screenId == 23)
                                        {
                                            ChatRecord chatRecord = (ChatRecord)currentAlert.items.elementAt(i);
                                            if(currentAlert.count == 2)
                                            {
                                                validForm = false;
                                                errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), UiGraphics.getStringResource(316)));
                                                break;
                                            }
                                            if(chatRecord.count == 1)
                                            {
                                                validForm = false;
                                                errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), UiGraphics.getStringResource(134)));
                                            }
                                            if(chatRecord.count != -1)
                                            {
                                                selectedCategory = chatRecord.items[chatRecord.count].subKind;
                                            }
                                        } else
                                        if(screenId == 52)
                                        {
                                            ChatRecord chatRecord;
                                            if((chatRecord = (ChatRecord)currentAlert.items.elementAt(i)).count == 1)
                                            {
                                                validForm = false;
                                                errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), UiGraphics.getStringResource(134)));
                                            }
                                            if(chatRecord.count != -1)
                                            {
                                                selectedCategory = chatRecord.items[chatRecord.count].subKind;
                                            }
                                        }
                                    } else
                                    if(currentAlert.getItemType(i) == 6)
                                    {
                                        // A "TC" checkbox must be checked, or the form fails with
                                        // resource 337.
                                        if(currentAlert.getItemLabel(i).equals("TC"))
                                        {
                                            if(!currentAlert.isChecked(i))
                                            {
                                                validForm = false;
                                                errorBox.setText(UiGraphics.getStringResource(337));
                                                break;
                                            }
                                        } else
                                        if(currentAlert.getItemLabel(i).equals(UiGraphics.getStringResource(297)))
                                        {
                                            // Resources 297 and 141 choose between useDefaultA and
                                            // useDefaultB. If both are checked, the later row
                                            // wins.
                                            if(currentAlert.isChecked(i))
                                            {
                                                useDefaultA = true;
                                                useDefaultB = false;
                                            }
                                        } else
                                        if(currentAlert.getItemLabel(i).equals(UiGraphics.getStringResource(141)))
                                        {
                                            if(currentAlert.isChecked(i))
                                            {
                                                useDefaultA = false;
                                                useDefaultB = true;
                                            }
                                        } else
                                        if(currentAlert.getItemLabel(i).equals(UiGraphics.getStringResource(280)))
                                        {
                                            flagSecure = currentAlert.isChecked(i);
                                        } else
                                        if(currentAlert.getItemLabel(i).equals(UiGraphics.getStringResource(256)))
                                        {
                                            // The checkboxes from here on are written to settings
                                            // at once, during validation, whatever the final
                                            // outcome.
                                            writeIntSetting(1, currentAlert.isChecked(i) ? 1 : 0);
                                        } else
                                        if(currentAlert.getItemLabel(i).equals(UiGraphics.getStringResource(28)))
                                        {
                                            writeIntSetting(16, currentAlert.isChecked(i) ? 1 : 0);
                                        } else
                                        if(currentAlert.getItemLabel(i).equals(UiGraphics.getStringResource(174)))
                                        {
                                            writeIntSetting(13, currentAlert.isChecked(i) ? 1 : 0);
                                            if(currentAlert.isChecked(i))
                                            {
                                                mediaFilter = 99;
                                            }
                                        } else
                                        if(currentAlert.getItemLabel(i).equals(UiGraphics.getStringResource(44)))
                                        {
                                            // Setting 15 stores 2 when checked and 1 when
                                            // unchecked, unlike the 0/1 checkboxes. Case 17 at
                                            // 3293 reads it when pendingRetry is set.
                                            writeIntSetting(15, currentAlert.isChecked(i) ? 2 : 1);
                                        } else
                                        {
                                            // Any other checkbox is mapped by caption to the same
                                            // settings that the profile toggles use: 195 to 4, 331
                                            // to 5, 17 to 7, 136 to 3. An unmatched caption writes
                                            // setting 6.
                                            int settingId;
                                            if(currentAlert.getItemText(i).equals(UiGraphics.getStringResource(195)))
                                            {
                                                settingId = 4;
                                            } else
                                            if(currentAlert.getItemText(i).equals(UiGraphics.getStringResource(331)))
                                            {
                                                settingId = 5;
                                            } else
                                            if(currentAlert.getItemText(i).equals(UiGraphics.getStringResource(17)))
                                            {
                                                settingId = 7;
                                            } else
                                            if(currentAlert.getItemText(i).equals(UiGraphics.getStringResource(136)))
                                            {
                                                settingId = 3;
                                            } else
                                            {
                                                settingId = 6;
                                            }
                                            writeIntSetting(settingId, currentAlert.isChecked(i) ? 1 : 0);
                                        }
                                    }
                                } else
                                if(currentKey.equals(UiGraphics.getStringResource(316)))
                                {
                                    if(!currentValid)
                                    {
                                        validForm = false;
                                        errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentKey));
                                        break;
                                    }
                                    fieldFirst = currentAlert.getItemLabel(i);
                                    if(screenId == 15)
                                    {
                                        fieldDetails = currentValue;
                                    }
                                } else
                                if(!currentKey.equals(UiGraphics.getStringResource(98)) && !currentKey.equals(UiGraphics.getStringResource(342)) && !currentKey.equals(UiGraphics.getStringResource(202)))
                                {
                                    if(currentKey.equals(UiGraphics.getStringResource(185)))
                                    {
                                        if(currentValid)
                                        {
                                            fieldDetails = currentValue;
                                        } else
                                        if(screenId != 9)
                                        {
                                            validForm = false;
                                            errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentKey));
                                            break;
                                        }
                                    } else
                                    if(currentKey.equals(UiGraphics.getStringResource(197)))
                                    {
                                        if(currentValid)
                                        {
                                            fieldCity = currentValue;
                                        }
                                    } else
                                    if(currentKey.equals(UiGraphics.getStringResource(19)))
                                    {
                                        if(currentValid)
                                        {
                                            fieldRegion = currentValue;
                                        }
                                    } else
                                    if(currentKey.equals(UiGraphics.getStringResource(138)))
                                    {
                                        if(currentValid)
                                        {
                                            fieldPhone = currentValue;
                                        }
                                    } else
                                    if(currentKey.equals(UiGraphics.getStringResource(333)))
                                    {
                                        if(currentValid)
                                        {
                                            fieldCountry = currentValue;
                                        }
                                    } else
                                    if(currentKey.equals(UiGraphics.getStringResource(223)))
                                    {
                                        if(!currentValid)
                                        {
                                            validForm = false;
                                            errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentKey));
                                            break;
                                        }
                                        fieldLast = currentValue;
                                    } else
                                    if(currentKey.equals(UiGraphics.getStringResource(257)))
                                    {
                                        if(!currentValid)
                                        {
                                            validForm = false;
                                            errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentKey));
                                            break;
                                        }
                                        password = currentValue;
                                    } else
                                    if(currentKey.equals(UiGraphics.getStringResource(187)))
                                    {
                                        if(currentValid)
                                        {
                                            fieldAlias = currentValue;
                                        } else
                                        if(screenId != 9)
                                        {
                                            validForm = false;
                                            errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentKey));
                                            break;
                                        }
                                    } else
                                    if(currentKey.equals(UiGraphics.getStringResource(189)))
                                    {
                                        if(!currentValid)
                                        {
                                            validForm = false;
                                            errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentKey));
                                            break;
                                        }
                                        fieldTitle = currentValue;
                                    } else
                                    if(currentKey.equals(UiGraphics.getStringResource(190)))
                                    {
                                        if(!currentValid)
                                        {
                                            validForm = false;
                                            errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentKey));
                                            break;
                                        }
                                        fieldNote = currentValue;
                                    } else
                                    if(!currentKey.equals(UiGraphics.getStringResource(258)) && !currentKey.equals(UiGraphics.getStringResource(204)))
                                    {
                                        if(currentKey.equals(UiGraphics.getStringResource(277)))
                                        {
                                            if(!currentValid)
                                            {
                                                validForm = false;
                                                errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentKey));
                                                break;
                                            }
                                            fieldSite = currentValue;
                                        } else
                                        if(currentKey.equals(UiGraphics.getStringResource(227)))
                                        {
                                            if(!currentValid)
                                            {
                                                validForm = false;
                                                errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentKey));
                                                break;
                                            }
                                            fieldZip = currentValue;
                                        }
                                    } else
                                    {
                                        if(!currentValid)
                                        {
                                            validForm = false;
                                            errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentKey));
                                            break;
                                        }
                                        fieldMessage = currentValue;
                                    }
                                } else
                                {
                                    // Only captions 98, 342 and 202 reach here. The value must
                                    // also hold more than whitespace, and it becomes fieldSubject.
                                    if(!currentValid || currentValue.trim().equals(""))
                                    {
                                        validForm = false;
                                        errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentKey));
                                        break;
                                    }
                                    fieldSubject = currentValue;
                                }
                            }
                            if(validForm)
                            {
                                switch(screenId)
                                {
                                // secondaryStack was set at 1693 when this form was opened.
                                case 9:
                                    showMessage(UiGraphics.getStringResource(232));
                                    messageThread.sendDetailedUpdate(fieldSubject, fieldAlias, fieldDetails, fieldCity, fieldCountry, fieldRegion, fieldPhone, secondaryStack.contactId, secondaryStack.groupId);
                                    break;

                                case 11:
                                    showMessage(UiGraphics.getStringResource(232));
                                    messageThread.sendRequest((short)705, fieldMessage);
                                    break;

                                case 13:
                                    // useDefaultA switches to gateway mode, taking host and port
                                    // from captions 277 and 227 (fieldSite and fieldZip).
                                    // useDefaultB picks modeAlt. With neither set, connectMode is
                                    // left unchanged.
                                    inLoginFlow = true;
                                    if(useDefaultA)
                                    {
                                        Main.connectMode = Main.modeGateway;
                                        GatewayThread.gatewayHost = fieldSite;
                                        GatewayThread.gatewayPort = fieldZip;
                                    } else
                                    if(useDefaultB)
                                    {
                                        Main.connectMode = Main.modeAlt;
                                    }
                                    showForm(1, UiGraphics.getStringResource(298));
                                    messageThread.sendEmptyRequest((short)2);
                                    break;

                                case 14:
                                    showMessage(UiGraphics.getStringResource(253));
                                    messageThread.sendStringRequest(fieldAlias);
                                    break;

                                case 15:
                                    showForm(1, UiGraphics.getStringResource(73));
                                    // fieldDetails comes from caption 316 on screen 15 (3105) or
                                    // from caption 185. fieldLast comes from caption 223.
                                    messageThread.login(fieldDetails, fieldLast);
                                    break;

                                case 17:
                                    showMessage(UiGraphics.getStringResource(254));
                                    if(currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(45)))
                                    {
                                        // The hints of rows 1 and 4 are stored in records "27" and
                                        // "28". These are the stores that the resource-237 list at
                                        // 1468 reads back.
                                        replaceRecord("27", currentAlert.getItemHint(1));
                                        replaceRecord("28", currentAlert.getItemHint(4));
                                        // With pendingRetry the last argument is setting 15 (1 or
                                        // 2), otherwise it is 1. The resource-69 choice always
                                        // sends 0.
                                        messageThread.sendTransferRequest(fieldNote, fieldTitle, 1, pendingRetry ? readIntSetting(15) : 1);
                                        break;
                                    }
                                    if(currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(69)))
                                    {
                                        messageThread.sendTransferRequest(fieldNote, fieldTitle, 1, 0);
                                    }
                                    break;

                                // Each slot stores its two fields plus a byte 0 in its third key,
                                // then sends the whole packet.
                                case 22:
                                    if(profileData == null)
                                    {
                                        profileData = new DataPacket((short)906);
                                    }
                                    if(lastKey == 85)
                                    {
                                        showMessage(UiGraphics.getStringResource(232));
                                        profileData.putEntry(new TypedValue((short)15, fieldFirst));
                                        profileData.putEntry(new TypedValue((short)16, fieldLast));
                                        profileData.putEntry(new TypedValue((short)17, (byte)0));
                                    } else
                                    if(lastKey == 86)
                                    {
                                        showMessage(UiGraphics.getStringResource(232));
                                        profileData.putEntry(new TypedValue((short)18, fieldFirst));
                                        profileData.putEntry(new TypedValue((short)19, fieldLast));
                                        profileData.putEntry(new TypedValue((short)20, (byte)0));
                                    } else
                                    if(lastKey == 87)
                                    {
                                        showMessage(UiGraphics.getStringResource(232));
                                        profileData.putEntry(new TypedValue((short)24, fieldFirst));
                                        profileData.putEntry(new TypedValue((short)25, fieldLast));
                                        profileData.putEntry(new TypedValue((short)26, (byte)0));
                                    } else
                                    if(lastKey == 88)
                                    {
                                        showMessage(UiGraphics.getStringResource(232));
                                        profileData.putEntry(new TypedValue((short)21, fieldFirst));
                                        profileData.putEntry(new TypedValue((short)22, fieldLast));
                                        profileData.putEntry(new TypedValue((short)23, (byte)0));
                                    }
                                    messageThread.sendProfileRequest();
                                    break;

                                case 23:
                                    // Without a phone value, the update is sent at once. With one,
                                    // confirmation type 60 is shown first. Confirming it sends
                                    // sendItemRequest at 2730, using the fields kept here.
                                    if(fieldAlias == null)
                                    {
                                        showMessage(UiGraphics.getStringResource(232));
                                        // selectedCategory is a numeric string unless it equals
                                        // resource 211, which maps to -1. A non-numeric value
                                        // throws NumberFormatException.
                                        messageThread.sendProfileUpdate(null, null, fieldFirst, null, null, null, null,
                                                selectedCategory != null && !selectedCategory.equals(UiGraphics.getStringResource(211)) ? Integer.parseInt(selectedCategory) : -1, flagSecure, fieldSubject);
                                        break;
                                    }
                                    addTask(UiGraphics.getStringResource(150), 60, UiGraphics.getStringResource(149), screenId, 6);
                                    break;

                                case 30:
                                    showMessage(UiGraphics.getStringResource(232));
                                    messageThread.sendRegistration(fieldFirst, fieldLast, fieldAlias, MenuPanel.data.getStringValue((short)2), password);
                                    break;

                                case 40:
                                    showMessage(UiGraphics.getStringResource(232));
                                    messageThread.sendRequest((short)205, fieldAlias);
                                    break;

                                case 52:
                                    showMessage(UiGraphics.getStringResource(232));
                                    messageThread.sendProfileUpdate(fieldSubject, fieldAlias, null, null, null, null, null,
                                            selectedCategory != null && !selectedCategory.equals(UiGraphics.getStringResource(211)) ? Integer.parseInt(selectedCategory) : -1, false, null);
                                    break;

                                case 53:
                                {
                                    showMessage(UiGraphics.getStringResource(232));
                                    // The settings form keeps its checkboxes at fixed rows 3 and
                                    // 4. firstOption is 1 only when the row selected at submit
                                    // time has caption resource 1.
                                    int firstOption = currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(1)) ? 1 : 0;
                                    int thirdOption = currentAlert.isChecked(3) ? 1 : 0;
                                    int fourthOption = currentAlert.isChecked(4) ? 1 : 0;
                                    messageThread.sendSettings(statusMessageText, (byte)firstOption, (byte)thirdOption, (byte)fourthOption);
                                    break;
                                }

                                // A new search starts at page 1 and keeps its text in
                                // cachedTarget. Cancel on screen 55 uses that text to page back or
                                // to return to this form.
                                case 56:
                                    screenId = 55;
                                    contacts.setSelected(2);
                                    bank = new MessageList2();
                                    bank.changed = false;
                                    cachedTarget = fieldMessage;
                                    inRoomFlag = false;
                                    pageNumber = 1;
                                    bank.addMessage(2, UiGraphics.getStringResource(260), null);
                                    showForm(2, UiGraphics.getStringResource(254));
                                    messageThread.sendGroupRequest(fieldMessage, -1, null);
                                    break;

                                default:
                                    break;
                                }
                            } else
                            {
                                overlayStack.addElement(errorBox);
                            }
                        } else
                        {
                            showForm(1, UiGraphics.getStringResource(254));
                            messageThread.sendRegisterRequest();
                            scheduleRedraw(0x7fffffff);
                        }
                    }
                    scheduleRedraw(0x7fffffff);
                    return;
                }

                case 43:
                    if(currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(173)))
                    {
                        screenId = 15;
                    } else
                    if(currentAlert.getItemText(currentAlert.getSelectedIndex()).equals(UiGraphics.getStringResource(242)))
                    {
                        showForm(1, UiGraphics.getStringResource(254));
                        messageThread.sendRegisterRequest();
                    }
                    scheduleRedraw(0x7fffffff);
                    return;

                case 45:
                case 47:
                    if(screenId == 47 && auctionView.status == 0)
                    {
                        // On screen 47, a status of 0 only calls finish() and restores the contact
                        // index. The send paths below need a later press.
                        auctionView.finish();
                        contacts.selectedIndex = TextPanel.count;
                        if(auctionView.error != null && auctionView.status == 1)
                        {
                            screenId = 6;
                        }
                        scheduleRedraw(0x7fffffff);
                        return;
                    }
                    if(currentType == -1)
                    {
                        synchronized(contacts)
                        {
                            (currentPhoto = contacts.getItem(contacts.selectedIndex)).wrapText(0, GatewayThread.credentials[0], UiGraphics.getStringResource(273), null, (short)1);
                            showMessage(UiGraphics.getStringResource(232));
                            if(currentPhoto.getId() != -1)
                            {
                                // On screen 45 the data sent is connectTask.snapshot; on screen 47
                                // it is auctionView.result.
                                messageThread.sendMessage((short)currentPhoto.getType(), currentPhoto.getValueByType(), currentPhoto.getId(), UiGraphics.getStringResource(273), screenId == 45 ? connectTask.snapshot : auctionView.result, (short)2);
                            } else
                            if(currentPhoto.name != null)
                            {
                                messageThread.sendMessageWithSender((short)currentPhoto.getType(), currentPhoto.name, null, currentPhoto.getState(), screenId == 45 ? connectTask.snapshot : auctionView.result, (short)2);
                            } else
                            if(currentPhoto.getId() == -1 && currentPhoto.name == null)
                            {
                                messageThread.sendMessage((short)currentPhoto.getType(), currentPhoto.getValueByType(), currentPhoto.getId(), UiGraphics.getStringResource(273), screenId == 45 ? connectTask.snapshot : auctionView.result, (short)2);
                            }
                        }
                        screenId = 6;
                        return;
                    }
                    if(currentType == 26)
                    {
                        short fileType = 1;
                        if(chatView != null)
                        {
                            String[] selection;
                            if((selection = chatView.activateSelected()) == null)
                            {
                                return;
                            }
                            // A selection type of "3" is sent as 1. Without a chatView the type
                            // stays 1. A null selection returns without sending anything.
                            if((fileType = Short.parseShort(selection[0])) == 3)
                            {
                                fileType = 1;
                            }
                        }
                        showMessage(UiGraphics.getStringResource(232));
                        messageThread.sendBinaryRequest((short)1, screenId == 45 ? connectTask.snapshot : auctionView.result, fileType, (byte)0);
                        screenId = 48;
                        currentType = -1;
                        return;
                    }
                    if(currentType == 55)
                    {
                        showMessage(UiGraphics.getStringResource(232));
                        messageThread.sendBinaryRequest((short)1, screenId == 45 ? connectTask.snapshot : auctionView.result, (short)-1, (byte)1);
                        screenId = 10;
                        currentType = -1;
                        return;
                    }
                    break;

                case 48:
                    if((commandParams = chatView.activateSelected()) != null)
                    {
                        // Result "2" sends commandParams[1] to the contact saved in
                        // lastContactIndex, or, with type 55, adds it instead.
                        if(commandParams[0].equals("2"))
                        {
                            if(currentType == 55)
                            {
                                contacts.removeSystemItem();
                                screenId = 10;
                                showMessage(UiGraphics.getStringResource(232));
                                messageThread.sendAddRequest(commandParams[1]);
                                currentType = -1;
                                return;
                            }
                            synchronized(contacts)
                            {
                                (currentPhoto = contacts.getItem(lastContactIndex)).wrapText(0, GatewayThread.credentials[0], UiGraphics.getStringResource(273), null, (short)1);
                                if(currentPhoto.getId() != -1)
                                {
                                    messageThread.sendMessage((short)currentPhoto.getType(), currentPhoto.getValueByType(), currentPhoto.getId(), commandParams[1], null, (short)5);
                                } else
                                if(currentPhoto.name != null)
                                {
                                    messageThread.sendMessageWithSender((short)currentPhoto.getType(), currentPhoto.name, commandParams[1], currentPhoto.getState(), null, (short)5);
                                } else
                                if(currentPhoto.getId() == -1 && currentPhoto.name == null)
                                {
                                    messageThread.sendMessage((short)currentPhoto.getType(), currentPhoto.getValueByType(), currentPhoto.getId(), commandParams[1], null, (short)5);
                                }
                            }
                            // The saved index is lowered by one when it lies above selectedIndex,
                            // before removeSystemItem runs. For example, a saved 5 with
                            // selectedIndex 3 becomes 4.
                            if(TextPanel.count > contacts.selectedIndex)
                            {
                                TextPanel.count--;
                            }
                            contacts.removeSystemItem();
                            screenId = TextPanel.count != 0 ? 6 : 10;
                            contacts.selectedIndex = TextPanel.count;
                            TextPanel.count = 0;
                        } else
                        if(!commandParams[0].equals("0") && !commandParams[0].equals("1"))
                        {
                            if(commandParams[0].equals("4"))
                            {
                                // Type 32 on screen 48 is the state that chatCommand and noCommand
                                // check before acting on commandParams[1].
                                currentType = 32;
                                addTask(UiGraphics.getStringResource(118), 32, UiGraphics.getStringResource(71), screenId, 5);
                            } else
                            {
                                formStack.addElement(buildItem(26));
                            }
                        } else
                        if(commandParams[1].startsWith("mig33:"))
                        {
                            // Drops any text before the prefix, so handleUrl receives the link
                            // starting at the prefix.
                            commandParams[1] = commandParams[1].substring(commandParams[1].indexOf("mig33:"), commandParams[1].length());
                            handleUrl(commandParams[1]);
                        } else
                        {
                            startSession(commandParams[1], commandParams[2], true);
                            HtmlView.addHistory(commandParams[1], commandParams[2]);
                        }
                    }
                    scheduleRedraw(0x7fffffff);
                    return;

                case 49:
                    deleteStringSettings();
                    showForm(1, UiGraphics.getStringResource(73));
                    messageThread.sendEmptyRequest((short)2);
                    return;

                default:
                    return;
                }
            }
        }
    }
}
