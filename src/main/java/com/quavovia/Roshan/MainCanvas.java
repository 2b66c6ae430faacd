package com.quavovia.Roshan;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.ChatMessage;
import unnamed.ChatRecord;
import unnamed.ConnectionHandler;
import unnamed.DataPacket;
import unnamed.FormField;
import unnamed.FormState;
import unnamed.HtmlView;
import unnamed.InventoryList;
import unnamed.ItemState;
import unnamed.ListView;
import unnamed.LoadingDialog;
import unnamed.MenuPanel;
import unnamed.MessageInfo;
import unnamed.MessageList;
import unnamed.MessageList2;
import unnamed.PagedTextBox;
import unnamed.Player2;
import unnamed.ScrollMenu;
import unnamed.TextPanel;
import unnamed.ThumbnailGrid;
import unnamed.TypedValue;
import unnamed.VideoSnapshotThread;

/**
 * The application's single canvas, which also handles commands and runs the worker thread started
 * in the constructor. Much of its state is static and shared across screens.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static int screenWidth;
    public static int screenHeight;
    public static int contentTop;
    public static int contentHeight;
    /**
     * Queued messages as String arrays, where element 0 is the text shown in the message panel.
     */
    /**
     * Shared queue guarded by its own monitor. Each entry is a String[]: element 0 is sent with
     * the chat and 414 requests, and element 1 is opened with openPage.
     */
    public Vector contactRequests = new Vector();
    private Main midlet;
    /**
     * Indexes 1 and 2 are fixed entries. Index 2 leads to screen 55, and entry 1 is deactivated in
     * resetTabActivity. Code tests selectedIndex > 2 for the remaining entries.
     */
    public MessageList tabBar = null;
    public ListView roster = null;
    /**
     * Non-null only from entry 127 of menu 28 until closeCommand leaves screen 45.
     */
    private VideoSnapshotThread snapshotThread = null;
    public GatewayThread messageThread = null;
    public HtmlView browser = null;
    public Player2 newsFeed;
    public MessageList2 roomList = new MessageList2();
    /**
     * Created for screen 47 and cleared when closeCommand leaves it.
     */
    private InventoryList filePicker = null;
    public static int graphicSmileys = 1;
    public MenuPanel formPanel = null;
    public MenuPanel infoPanel = null;
    public ThumbnailGrid emoticonPicker = null;
    /**
     * Group entry captured from ListView before a request, so index refers to the entry selected
     * at that time.
     */
    public FormState selectedGroup;
    /**
     * Contact entry captured from ListView before a request or form, so count and the handles
     * refer to that entry.
     */
    public FormState selectedContact;
    private Vector linkOffers = new Vector();
    public int activeTabCount = 0;
    public static int pageImageCount = 0;
    public static int pageImageIndex = 0;
    public static boolean tabsBlinking = false;
    private static boolean firstRun = true;
    private static boolean detectingCameraSizes = false;
    private static boolean clearCacheRequested = false;
    /**
     * Camera size detection progress, shown as cameraSizeStep * 10 percent. It is set to 1 before
     * detecting and to 9 when the style-40 overlay is cancelled.
     */
    private static int cameraSizeStep = 1;
    public int imNetwork = 1;
    public static String mobileNumber;
    public static boolean accountActivated = true;
    public static boolean imSignedIn1 = false;
    public static boolean imSignedIn2 = false;
    public static boolean imSignedIn4 = false;
    public static boolean imSignedIn3 = false;
    public static boolean hasImAccount1 = false;
    public static boolean hasImAccount2 = false;
    public static boolean hasImAccount4 = false;
    public static boolean hasImAccount3 = false;
    public static boolean cacheFull = false;
    /**
     * Current page of the screen-55 list. Cancel moves it back one page, and a new search resets
     * it to 1.
     */
    public static int pageNumber = 1;
    public static int thumbSize = 25;
    public static String deviceModel = null;
    public static int cameraMode = 0;
    public static String announcementText = null;
    public static byte announcementKind = 1;
    public static int retryDelay = 15;
    public static int retriesLeft = 3;
    /**
     * Text of the last search, or null for the plain list. Cancel on screen 55 uses it to choose
     * between returning to the search form and reloading.
     */
    private static String roomSearch;
    public int imState = 0;
    public static boolean selectListOpen = false;
    private static boolean linkSelected = false;
    public static int inboxUnread = 0;
    public static int pageState = 0;
    public static Vector contactMenuItems = new Vector();
    public static Vector groupMenuItems = new Vector();
    public static Vector settingsMenuItems = new Vector();
    public static Vector roomListMenuItems = new Vector();
    public static Vector inboxMenuItems = new Vector();
    public static Vector balanceMenuItems = new Vector();
    public static Vector newsMenuItems = new Vector();
    public static Vector profileMenuItems = new Vector();
    public static Vector roomMenuItems = new Vector();
    public static Vector groupChatMenuItems = new Vector();
    public static Vector chatMenuItems = new Vector();
    public static Hashtable attributeTable = new Hashtable();
    private static Hashtable imageCache = new Hashtable();
    public boolean blinkOn = false;
    private Thread workerThread;
    /**
     * Which input or confirmation is pending. The same text-box and overlay commands branch on it.
     */
    public static int currentType = 0;
    private TextBox inputBox;
    public Display display;
    public static String inputText = "";
    public static String defaultInput = "";
    private static boolean allowRetry = false;
    private static boolean shareMobileOnAccept = false;
    public static int screenId;
    public static String requestedEmoticon = null;
    public DataPacket imAccounts = null;
    public static boolean inLoginFlow = false;
    public static boolean noSavedLogin = false;
    public static String pageTypeLink = null;
    public static String mailLink = null;
    public static String blogLink = null;
    public static String galleryLink = null;
    public static String announcementUrl = null;
    public static String friendLink = null;
    public static String forumLink = null;
    public static String emailLink = null;
    public static String profileLink = null;
    public static String helpLink = null;
    public static String settingsLink = null;
    public static String notesLink = null;
    public static String inviteLink = null;
    public static String reportLink = null;
    public static String inboxLink = null;
    public static String photoBaseUrl = null;
    public static String baseUrl = null;
    public static String chatLink = null;
    public static String visitLink = null;
    public static String prefixLink = null;
    public static String pendingCode = null;
    public static boolean extraCallModes = false;
    public static int lastError = 0;
    /**
     * Shared by all the static store helpers. Each helper sets it, uses it and closes it before
     * returning.
     */
    private static RecordStore sharedStore = null;
    private static String lastInput = null;
    private static TextPanel currentChat = null;
    private static FormState chatContact = null;
    /**
     * Result of browser.activateSelected(): [0] is a kind code as a string, [1] a link or value,
     * and [2] the second argument to openPage.
     */
    private static String[] pageAction = null;
    private static String[] contactRequest = null;
    private static RecordEnumeration recordEnum = null;
    public static boolean roomListReady = false;
    private static boolean validForm = true;
    private static boolean shareMobile = false;
    /**
     * Values collected by the form validation in commandAction. All of them are reset before each
     * pass.
     */
    private static String fieldUsername = null;
    private static String fieldPassword = null;
    private static String fieldMobile = null;
    private static String fieldNumberToCall = null;
    private static String fieldOwnNumber = null;
    private static String fieldRoomText = null;
    private static String fieldRoshanUsername = null;
    private static String fieldDisplayName = null;
    private static String fieldNetwork1Id = null;
    private static String fieldNetwork4Id = null;
    private static String fieldNetwork2Id = null;
    private static String fieldNetwork3Id = null;
    private static String fieldServerHost = null;
    private static String fieldServerPort = null;
    private static boolean useTcp = false;
    private static boolean useHttp = false;
    private static String currentCaption = null;
    private static String currentValue = null;
    private static boolean currentValid = false;
    public static String draftText = "";
    public static String draftName = "";
    public static int presence = 1;
    private static String chosenGroupId = null;
    public static String statusText = null;
    public static boolean multiSelect = false;
    /**
     * Phone numbers for the rows of the last menu-41 list, read by row index.
     */
    private static Vector listedNumbers = null;
    public static DataPacket pendingPacket = null;
    private Command closeCommand;
    private Command optionsCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command okCommand;
    private Command sendCommand;
    private Command editCommand;
    private Command exitCommand;
    private Command defaultCommand;
    private Command captureCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command acceptCommand;
    private Command cancelCommand;
    private Command dismissCommand;
    private Command insertCommand;
    private Command smileysCommand;
    private Command addNameCommand;
    private Command pageBackCommand;
    private Command writeCommand;
    private Command menuCommand;
    public LoadingDialog loadingDialog;
    /**
     * Stack of ScrollMenu; the last element is the menu shown on top.
     */
    /**
     * Stack of ScrollMenus for the key handlers. While it is non-empty, the top menu receives the
     * arrow keys.
     */
    public Vector formStack;
    public Vector overlays;
    /**
     * Guards paint so one repaint pass reads and clears renderFlags at a time.
     */
    public static final Object renderLock = new Object();
    private static int renderFlags = 0;
    public static boolean announcementOpen = false;
    public static long overlayShownAt;
    public static boolean eventTimeoutSet = false;
    public static int eventTimeout = 0;
    /**
     * Queued MessageInfo events, shown one at a time over an idle screen.
     */
    /**
     * Queue whose head is the MessageInfo shown to the user. dismissCommand and overlay type 43
     * remove the head.
     */
    public static Vector pendingEvents = new Vector();
    public Form cameraForm;
    /**
     * A 1x1 off-screen image supplies a Graphics for font measurement before any paint call has
     * handed one over.
     */
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font fontLarge;
    public static int fontHeight;
    public static int lineHeight;
    public static int iconSize;
    /**
     * Contact that a profile link was opened for. Screen-48 results of kind "2" are sent to it.
     */
    private static int lastContactIndex;
    public static String language = loadLanguage();
    public static DataPacket strings;
    public static DataPacket themeData = loadTheme(false);
    public static String balance;
    public static String avatarUrl = null;
    public static int clientBuild = 168;
    public static String serverNotice;
    public static String serverNoticeLink;
    public static int pendingLevel;
    public static int maxMessages = 0;

    static {
        fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fontHeight = 0;
        lineHeight = 0;
        // 12 is only the default until the constructor replaces it with the value from
        // readIntSetting(12).
        iconSize = 12;
        if(language == null) language = "en-US";
    }

    public MainCanvas(Main midlet) {
        this.cameraForm = new Form(UiGraphics.getStringResource(127));
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        // Screen size is read once here; the layout values below derive from it and from the small
        // font.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        fontHeight = measureLineHeight(measureGraphics);
        // Header height is the font ascent plus 6 + 3 px; with an ascent of 12, contentTop is 21,
        // and on a 320 px screen contentHeight is 299.
        contentTop = fontHeight + 6 + 3;
        contentHeight = screenHeight - contentTop;
        // Some devices report a tiny font height, so anything of 5 or less falls back to the
        // baseline plus 3.
        if(measureGraphics.getFont().getHeight() > 5) {
            lineHeight = measureGraphics.getFont().getHeight();
        } else {
            lineHeight = measureGraphics.getFont().getBaselinePosition() + 3;
        }

        // Twice the header line minus 2; with an ascent of 12 this gives (18 << 1) - 2 = 34, which
        // replaces the default of 25.
        thumbSize = ((measureLineHeight(measureGraphics) + 6) << 1) - 2;
        iconSize = readIntSetting(12);
        this.formStack = new Vector();
        this.overlays = new Vector();
        this.showLoadingDialog(4, null);
        // The worker thread starts last, after every field set above is in place.
        this.workerThread = new Thread(this);
        this.workerThread.start();
    }

    /**
     * Flags are ORed into the shared renderFlags under renderLock, so requests pile up across
     * calls; nothing in this method clears them.
     */
    public final void scheduleRedraw(int flags) {
        synchronized(renderLock) {
            // An open loader always needs its own area redrawn as well
            if(this.loadingDialog != null) {
                renderFlags |= 16;
            }

            renderFlags |= flags;
            this.repaint();
        }
    }

    /**
     * Fonts whose baseline is 4 or less are treated as reporting no useful ascent, and the full
     * height is used instead. A baseline of 3 with a height of 14 yields 14.
     */
    public static int measureLineHeight(Graphics graphics) {
        return graphics.getFont().getBaselinePosition() <= 4?graphics.getFont().getHeight():graphics.getFont().getBaselinePosition();
    }

    /**
     * Stops and drops the loading dialog while holding the dialog's own monitor. With no dialog
     * open, this does nothing.
     */
    public final void dismissDialog() {
        if(this.loadingDialog != null) {
            LoadingDialog loader = this.loadingDialog;
            synchronized(loader) {
                this.loadingDialog.stop();
                this.loadingDialog = null;
            }
        }
    }

    /**
     * Tabs that turn active are counted in activeTabCount. Only the call that finds tabsBlinking
     * false sets it and wakes a thread waiting on this canvas.
     */
    public final void onTabActivity() {
        synchronized(this) {
            ++this.activeTabCount;
            if(!tabsBlinking) {
                tabsBlinking = true;

                try {
                    // notify() needs this object's monitor, which the synchronized block holds.
                    this.notify();
                } catch (Exception ignored) {
                }
            }

        }
    }

    /**
     * tabsBlinking clears only once every onTabActivity has been matched. After two activities and
     * one clear, it is still set.
     */
    public final void onTabActivityCleared() {
        synchronized(this) {
            --this.activeTabCount;
            if(this.activeTabCount <= 0) {
                tabsBlinking = false;
            }

        }
    }

    /**
     * Forces the nesting count to zero whatever its depth, also stops blinking and deactivates
     * tabBar item 1. tabBar must be set and hold at least two items.
     */
    public final void resetTabActivity() {
        synchronized(this) {
            this.activeTabCount = 0;
            tabsBlinking = false;
            this.blinkOn = false;
            ((ItemState)this.tabBar.items.elementAt(1)).setUnread(false);
        }
    }

    /**
     * Like resetTabActivity, but leaves blinking and the tab bar as they are.
     */
    public final void stopTabBlinking() {
        synchronized(this) {
            this.activeTabCount = 0;
            tabsBlinking = false;
        }
    }

    /**
     * Image data is dropped when no chat view exists.
     */
    public final void showImageData(byte[] pixels, int offset, int length) {
        if(this.browser != null) {
            this.browser.setImageData(pixels, offset);
        }
    }

    /**
     * With an empty room list, all room state is reset and a group request is sent. This needs
     * messageThread to be set. Otherwise the list is only marked ready.
     */
    public final void openRoomList() {
        if(this.roomList.items.size() == 0) {
            roomListReady = false;
            pageNumber = 1;
            this.roomList = new MessageList2();
            this.roomList.topLevel = true;
            roomSearch = null;
            this.showLoadingDialog(2, UiGraphics.getStringResource(253));
            this.roomList.addEntry(2, UiGraphics.getStringResource(296), null);
            this.messageThread.sendRoomListRequest(null, -1, "");
            screenId = 55;
            this.clearForms();
        } else {
            roomListReady = true;
        }

        // Integer.MAX_VALUE sets every flag bit except the sign bit, so the whole screen is
        // requested.
        this.scheduleRedraw(Integer.MAX_VALUE);
    }

    /**
     * Only networks 85 to 88 have a title; any other value gives null.
     */
    private String imNetworkName() {
        return this.imNetwork == 85?UiGraphics.getStringResource(195):(this.imNetwork == 86?UiGraphics.getStringResource(331):(this.imNetwork == 87?UiGraphics.getStringResource(136):(this.imNetwork == 88?UiGraphics.getStringResource(17):null)));
    }

    /**
     * Old commands are removed before the fields are replaced, because removal compares object
     * references and could no longer reach the old instances afterwards. removeCommand ignores
     * null, so the first call is harmless. The new commands are created here but not added.
     */
    public final void createCommands() {
        // MicroEmulator's removeCommand throws on null, where MIDP lets it pass: the first call has no commands yet.
        if (this.sendCommand != null) {
        this.removeCommand(this.sendCommand);
        this.removeCommand(this.optionsCommand);
        this.removeCommand(this.selectCommand);
        this.removeCommand(this.editCommand);
        this.removeCommand(this.okCommand);
        this.removeCommand(this.captureCommand);
        this.removeCommand(this.closeCommand);
        this.removeCommand(this.backCommand);
        this.removeCommand(this.exitCommand);
        this.removeCommand(this.yesCommand);
        this.removeCommand(this.noCommand);
        this.removeCommand(this.insertCommand);
        this.removeCommand(this.smileysCommand);
        this.removeCommand(this.addNameCommand);
        this.removeCommand(this.dismissCommand);
        this.removeCommand(this.acceptCommand);
        this.removeCommand(this.cancelCommand);
        this.removeCommand(this.pageBackCommand);
        this.removeCommand(this.writeCommand);
        this.removeCommand(this.menuCommand);
        }
        this.sendCommand = new Command(UiGraphics.getStringResource(271), Command.OK, 1);
        this.optionsCommand = new Command(UiGraphics.getStringResource(180), Command.OK, 1);
        this.selectCommand = new Command(UiGraphics.getStringResource(267), Command.OK, 1);
        this.editCommand = new Command(UiGraphics.getStringResource(100), Command.OK, 1);
        this.okCommand = new Command(UiGraphics.getStringResource(80), Command.OK, 1);
        this.captureCommand = new Command(UiGraphics.getStringResource(51), Command.OK, 1);
        this.closeCommand = new Command(UiGraphics.getStringResource(66), Command.BACK, 1);
        this.backCommand = new Command(UiGraphics.getStringResource(31), Command.BACK, 1);
        this.exitCommand = new Command(UiGraphics.getStringResource(117), Command.BACK, 1);
        this.yesCommand = new Command(UiGraphics.getStringResource(334), Command.OK, 1);
        this.noCommand = new Command(UiGraphics.getStringResource(206), Command.BACK, 1);
        this.insertCommand = new Command(UiGraphics.getStringResource(145), Command.OK, 1);
        this.smileysCommand = new Command(UiGraphics.getStringResource(146), Command.OK, 1);
        this.addNameCommand = new Command(UiGraphics.getStringResource(147), Command.OK, 1);
        this.dismissCommand = new Command(UiGraphics.getStringResource(97), Command.OK, 1);
        this.acceptCommand = new Command(UiGraphics.getStringResource(214), Command.OK, 1);
        this.cancelCommand = new Command(UiGraphics.getStringResource(50), Command.BACK, 1);
        this.pageBackCommand = new Command(UiGraphics.getStringResource(31), Command.BACK, 1);
        this.writeCommand = new Command(UiGraphics.getStringResource(329), Command.BACK, 1);
        this.menuCommand = new Command(UiGraphics.getStringResource(191), Command.BACK, 1);
    }

    private ScrollMenu buildContactMenu(FormState contact, boolean extended, boolean restricted) {
        // Title falls back from the contact's title to its icon name, then to a fixed string.
        String title = !UiGraphics.isEmpty(contact.title)?contact.title:(!UiGraphics.isEmpty(contact.username)?contact.username:UiGraphics.getStringResource(180));
        ScrollMenu menu = new ScrollMenu(1, title);
        if(!restricted) {
            // Level 99 picks a different first entry, which also depends on whether an icon name
            // exists.
            if(contact.presence != 99) {
                menu.addItem(-1, UiGraphics.getStringResource(231), (byte)1, null, -1, false, null);
            } else if(contact.username != null) {
                menu.addItem(-1, UiGraphics.getStringResource(272), (byte)1, null, -1, false, null);
            } else {
                menu.addItem(-1, UiGraphics.getStringResource(231), (byte)2, null, -1, false, null);
            }

            menu.addItem(-1, UiGraphics.getStringResource(42), (byte)1, null, -1, false, null);
            menu.addItem(-1, UiGraphics.getStringResource(289), (byte)1, null, -1, false, null);
            menu.addItem(-1, UiGraphics.getStringResource(319), contact.username == null?(byte)2:(byte)1, null, -1, false, null);
        }

        // The short layout with an options submenu is used only when the menu is neither extended
        // nor restricted.
        if(!extended && !restricted) {
            menu.addItemWithDivider(-1, UiGraphics.getStringResource(192), (byte)1, null, -1, true, null, true);
            buildOptionsMenu(menu, false);
        } else {
            menu.addItem(-1, UiGraphics.getStringResource(175), (byte)1, null, -1, false, null);
            menu.addItem(-1, UiGraphics.getStringResource(41), (byte)1, null, -1, false, null);
            if(contact.username != null) {
                menu.addItem(-1, UiGraphics.getStringResource(104), (byte)1, null, -1, false, null);
            }

            menu.addItem(-1, UiGraphics.getStringResource(318), (byte)1, null, -1, false, null);
            menu.addItem(-1, UiGraphics.getStringResource(194), (byte)1, null, -1, true, null);
            menu.addItem(-1, UiGraphics.getStringResource(101), (byte)1, null, -1, false, null);
            menu.addItem(-1, UiGraphics.getStringResource(90), (byte)1, null, -1, false, null);
        }

        // insertMenuItems returns the same menu it was given.
        menu = insertMenuItems(menu, contactMenuItems);
        menu.reset();
        return menu;
    }

    private ScrollMenu buildSettingsMenu() {
        ScrollMenu menu = new ScrollMenu(3, UiGraphics.getStringResource(279));
        // Toggle rows show string 215 when the setting equals 1 and string 213 for any other
        // value.
        menu.addItem(-1, UiGraphics.getStringResource(28), (byte)1, this.readIntSetting(16) == 1?UiGraphics.getStringResource(215):UiGraphics.getStringResource(213), -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(244), (byte)1, this.readIntSetting(1) == 1?UiGraphics.getStringResource(215):UiGraphics.getStringResource(213), -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(174), (byte)1, this.readIntSetting(13) == 1?UiGraphics.getStringResource(215):UiGraphics.getStringResource(213), -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(230), (byte)1, null, -1, false, null);
        // Shows the text after the last '-' (char 45). "app-1.2" gives "1.2", and a string with no
        // '-' is shown whole, since -1 + 1 is 0. language must be set.
        menu.addItem(-1, UiGraphics.getStringResource(161), (byte)1, language.substring(language.lastIndexOf(45) + 1), -1, true, null);
        menu.addItem(-1, UiGraphics.getStringResource(299), (byte)1, null, -1, false, null);
        // The extra entry appears only while multiSelect is on.
        if(multiSelect) {
            menu.addItem(-1, UiGraphics.getStringResource(25), (byte)1, null, -1, false, null);
        }

        menu.addItem(-1, UiGraphics.getStringResource(283), (byte)1, this.readIntSetting(11) == 1?UiGraphics.getStringResource(215):UiGraphics.getStringResource(213), -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(292), (byte)1, this.readIntSetting(2) == 1?UiGraphics.getStringResource(215):UiGraphics.getStringResource(213), -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(88), (byte)2, Main.connectionMode == Main.MODE_HTTP?UiGraphics.getStringResource(141):UiGraphics.getStringResource(297), -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(63), (byte)1, null, -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(48), UiGraphics.supportsVideoCapture()?(byte)1:(byte)2, null, -1, true, null);
        menu.addItem(-1, UiGraphics.getStringResource(49), UiGraphics.supportsVideoCapture()?(byte)1:(byte)2, null, -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(240), (byte)1, null, -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(0), (byte)1, null, -1, false, null);
        insertMenuItems(menu, settingsMenuItems);
        menu.reset();
        return menu;
    }

    /**
     * Each of networks 85 to 88 picks its own account flag, setting number, label switch and value
     * for the first entry. Any other value keeps the defaults and builds an untitled menu.
     */
    public final ScrollMenu buildImNetworkMenu() {
        int hasAccount = 0;
        boolean autoSignIn = false;
        String label = UiGraphics.getStringResource(284);
        int gatewayType = 0;
        if(this.imNetwork == 85) {
            if(hasImAccount1) {
                hasAccount = 1;
            }

            if(this.readIntSetting(4) == 1) {
                autoSignIn = true;
            }

            if(imSignedIn1) {
                label = UiGraphics.getStringResource(285);
            }

            gatewayType = 2;
        } else if(this.imNetwork == 86) {
            if(hasImAccount2) {
                hasAccount = 1;
            }

            if(this.readIntSetting(5) == 1) {
                autoSignIn = true;
            }

            if(imSignedIn2) {
                label = UiGraphics.getStringResource(285);
            }

            gatewayType = 4;
        } else if(this.imNetwork == 87) {
            if(hasImAccount3) {
                hasAccount = 1;
            }

            if(this.readIntSetting(3) == 1) {
                autoSignIn = true;
            }

            if(imSignedIn3) {
                label = UiGraphics.getStringResource(285);
            }

            gatewayType = 6;
        } else if(this.imNetwork == 88) {
            if(hasImAccount4) {
                hasAccount = 1;
            }

            if(this.readIntSetting(7) == 1) {
                autoSignIn = true;
            }

            if(imSignedIn4) {
                label = UiGraphics.getStringResource(285);
            }

            gatewayType = 3;
        }

        ScrollMenu menu = new ScrollMenu(24, this.imNetworkName());
        menu.addItem(-1, label, (byte)1, null, gatewayType, false, null);
        menu.addItemWithDivider(-1, UiGraphics.getStringResource(10), (byte)1, null, -1, false, null, true);
        menu.addItem(-1, UiGraphics.getStringResource(28), (byte)1, autoSignIn?UiGraphics.getStringResource(215):UiGraphics.getStringResource(213), -1, false, null);
        // The last entry's state depends on whether an account is set.
        menu.addItem(-1, UiGraphics.getStringResource(247), hasAccount != 0?(byte)1:(byte)2, null, -1, false, null);
        menu.reset();
        return menu;
    }

    private ScrollMenu buildGroupChoiceMenu(String title, boolean withExtras) {
        ScrollMenu menu = new ScrollMenu(8, title);
        // Type 33 always gets a single leading entry, whatever withExtras says.
        if(currentType == 33) {
            menu.addItem(-1, UiGraphics.getStringResource(211), (byte)1, null, -1, false, null);
        } else if(withExtras) {
            menu.addItem(-1, UiGraphics.getStringResource(211), (byte)1, null, -1, false, null);
            menu.addItemWithDivider(-1, UiGraphics.getStringResource(12), (byte)1, null, -1, false, null, true);
        }

        // One entry per group, carrying the group's index as its value.
        Vector groups = this.roster.collectGroups();

        for(int i = 0; i < groups.size(); ++i) {
            menu.addItem(-1, ((FormState)groups.elementAt(i)).text, (byte)1, null, ((FormState)groups.elementAt(i)).groupId, false, null);
        }

        menu.reset();
        return menu;
    }

    /**
     * The entry whose index equals setting 8 is starred. Each entry's value is its own index, 0 to
     * 8.
     */
    private static ScrollMenu buildCameraSizeMenu() {
        int selected = readIntSetting(8);
        ScrollMenu menu = new ScrollMenu(36, UiGraphics.getStringResource(48));
        menu.addItem(-1, UiGraphics.getStringResource(47), (byte)1, selected == 0?"*":null, 0, false, null);
        // A size whose record reads 0 gets state 2 instead of 1.
        menu.addItem(-1, "120x160", readCameraSizeRecord(1) == 0?(byte)2:(byte)1, selected == 1?"*":null, 1, false, null);
        menu.addItem(-1, "240x320", readCameraSizeRecord(2) == 0?(byte)2:(byte)1, selected == 2?"*":null, 2, false, null);
        menu.addItem(-1, "288x352", readCameraSizeRecord(3) == 0?(byte)2:(byte)1, selected == 3?"*":null, 3, false, null);
        menu.addItem(-1, "480x640", readCameraSizeRecord(4) == 0?(byte)2:(byte)1, selected == 4?"*":null, 4, false, null);
        menu.addItem(-1, "160x120", readCameraSizeRecord(5) == 0?(byte)2:(byte)1, selected == 5?"*":null, 5, false, null);
        menu.addItem(-1, "320x240", readCameraSizeRecord(6) == 0?(byte)2:(byte)1, selected == 6?"*":null, 6, false, null);
        menu.addItem(-1, "352x288", readCameraSizeRecord(7) == 0?(byte)2:(byte)1, selected == 7?"*":null, 7, false, null);
        menu.addItem(-1, "640x480", readCameraSizeRecord(8) == 0?(byte)2:(byte)1, selected == 8?"*":null, 8, false, null);
        menu.reset();
        return menu;
    }

    /**
     * Side effect: currentType ends up equal to type; the 55 set first is overwritten before
     * returning.
     */
    private static ScrollMenu buildPictureSourceMenu(int type) {
        ScrollMenu menu = null;
        currentType = 55;
        if(type == 55) {
            menu = new ScrollMenu(28, UiGraphics.getStringResource(53));
        } else if(type == 26) {
            menu = new ScrollMenu(28, UiGraphics.getStringResource(315));
        } else {
            menu = new ScrollMenu(28, UiGraphics.getStringResource(275));
        }

        currentType = type;
        menu.addItem(-1, UiGraphics.getStringResource(127), UiGraphics.supportsVideoCapture()?(byte)1:(byte)2, null, -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(126), UiGraphics.supportsFileConnection()?(byte)1:(byte)2, null, -1, false, null);
        // Type 26 omits the third entry.
        if(type != 26) {
            menu.addItem(-1, UiGraphics.getStringResource(128), (byte)1, null, -1, false, null);
        }

        menu.reset();
        return menu;
    }

    // Inserts the extra entries, clamping positions that lie past the end of the list
    private static ScrollMenu insertMenuItems(ScrollMenu menu, Vector choices) {
        if(choices.size() > 0 && choices != null) {
            for(int i = 0; i < choices.size(); ++i) {
                FormField field = (FormField)choices.elementAt(i);
                if(field.position > menu.getCount() - 1) {
                    menu.insertItem(-1, menu.getCount() - 1, field.label, (byte)1, null, field.target, false, null, false);
                } else {
                    menu.insertItem(-1, field.position, field.label, (byte)1, null, field.target, false, null, false);
                }
            }

            return menu;
        } else {
            return menu;
        }
    }

    private ScrollMenu buildNumberSourceMenu() {
        ScrollMenu menu = new ScrollMenu(43, UiGraphics.getStringResource(62));
        menu.addItem(-1, UiGraphics.getStringResource(111), (byte)1, null, -1, false, null);
        if(multiSelect) {
            menu.addItem(-1, UiGraphics.getStringResource(112), (byte)1, null, -1, false, null);
        }

        // Requires formPanel to be set with a valid selection and the selected record's
        // subtitle to be non-null.
        ChatRecord selected = (ChatRecord)this.formPanel.items.elementAt(this.formPanel.getSelectedIndex());
        if(selected.subtitle.compareTo(UiGraphics.getStringResource(189)) == 0) {
            menu.addItem(-1, UiGraphics.getStringResource(269), (byte)1, null, -1, false, null);
        }

        menu.addItem(-1, UiGraphics.getStringResource(237), (byte)1, null, -1, false, null);
        menu.reset();
        return menu;
    }


	/**
	 * Builds the switch menu from the screen's items at position 3 onward. Only items whose index
	 * is 3 to 6 are listed, and each entry stores its position i so a choice can be mapped back.
	 */
	private ScrollMenu buildSwitchWindowMenu() {
		ScrollMenu menu = new ScrollMenu(47, UiGraphics.getStringResource(5));
		
		// Positions 0 to 2 are skipped, so a screen with three or fewer items gives an empty menu.
		for (int i = 3; i < tabBar.items.size(); i++) {
			ItemState item = (ItemState) tabBar.items.elementAt(i);
			if (item.type >= 3 && item.type <= 6) {
				String label = "";
				if (item.type == 3) {
					label = item.panel.getLabel();
				} else if (item.type == 4) {
					label = UiGraphics.getStringResource(131);
				} else if (item.type == 5) {
					label = item.panel.name;
				} else if (item.type == 6) {
					label = item.panel.getLabel();
				}
				menu.addItem(-1, label, (byte) 1, null, i, false, null);
			}
		}
		menu.reset();
		return menu;
	}
	
	/**
	 * Appends the fixed option entries in display order. When withCallAndSms is true, two more
	 * entries are added after the first.
	 */
	private static ScrollMenu buildOptionsMenu(ScrollMenu menu, boolean withCallAndSms) { 

		menu.addItem(-1, UiGraphics.getStringResource(149), (byte) 1, null, -1, false, null);
		if (withCallAndSms) {
			menu.addItem(-1, UiGraphics.getStringResource(43), (byte) 1, null, -1, false, null);
			menu.addItem(-1, UiGraphics.getStringResource(290), (byte) 1, null, -1, false, null);
		}
		
		menu.addItem(-1, UiGraphics.getStringResource(178), (byte) 1, null, -1, true, null);
		menu.addItem(-1, UiGraphics.getStringResource(221), (byte) 1, null, -1, true, null);
		menu.addItem(-1, UiGraphics.getStringResource(182), (byte) 1, null, -1, false, null);
		menu.addItem(-1, UiGraphics.getStringResource(322), (byte) 1, null, -1, false, null);
		menu.addItem(-1, UiGraphics.getStringResource(2), (byte) 1, null, -1, true, null);
		menu.addItem(-1, UiGraphics.getStringResource(117), (byte) 1, null, -1, false, null);
		
		return menu;
	}
	
	/**
	 * Returns the top form, or null when the stack is empty. Reads are synchronized with pushes
	 * and pops on the same vector.
	 */
	private ScrollMenu peekForm() {
		synchronized (formStack) {
			if (formStack.isEmpty()) return null; else
				return (ScrollMenu) formStack.lastElement();
		}
	}
	
	/**
	 * Returns the top overlay, or null when none is open.
	 */
	private PagedTextBox peekOverlay() {
		synchronized (overlays) {
			if (overlays.isEmpty()) return null;
			else return (PagedTextBox) overlays.lastElement();
		}
	}
	
	private void popForm() {
		synchronized (formStack) {
			if (!formStack.isEmpty()) formStack.removeElementAt(formStack.size()-1);
		}
	}	
	
	public final void popOverlay() {
		synchronized (overlays) {
			if (!overlays.isEmpty()) overlays.removeElementAt(overlays.size()-1); 
		}		
	}
	
	public final void clearForms() {
		synchronized (formStack) {
			formStack.removeAllElements();	
		}
	}
	
	/**
	 * Sets the value of the first field in the top form whose key matches; it does nothing when no
	 * key matches. The form stack must not be empty, because elementAt(-1) throws.
	 */
	private void setFieldValue(String key, String value) {
		ScrollMenu menu = (ScrollMenu) formStack.elementAt(formStack.size() - 1);
		
		for (int i = 0; i < menu.getCount(); i++) {
			if (((FormField) menu.items.elementAt(i)).label.equals(key)) {
				((FormField) menu.items.elementAt(i)).subText = value;
				return;
			}
		}
	}
	
	/**
	 * All drawing runs under renderLock and is driven by renderFlags. Zero means nothing to draw,
	 * Integer.MAX_VALUE means a full repaint, and any other value is a set of bits that each
	 * redraw one part and may return early.
	 */
	public final void paint(Graphics g) {
		synchronized (renderLock) {
			if (renderFlags == 0) return;
	
			// The navigator is stopped and scrolled to the bottom unless the repaint is partial
			// with bit 0x40 set, or the screen is 10.
			if ((renderFlags == Integer.MAX_VALUE || (renderFlags & 0x40) <= 0) && screenId != 10 && roster != null && ListView.size() > 0) {
				roster.stopScroll();
				roster.relayoutCompact();
			}
	
			// A partial repaint with bit 0x80 stops the page refresh, except on screen 48.
			if (renderFlags != Integer.MAX_VALUE && (renderFlags & 0x80) > 0 && screenId != 48 && browser != null) {
				browser.stopRefresh();
			}
	
			// queued messages, notifications and requests are only shown over an idle screen
			if ((!contactRequests.isEmpty() || !pendingEvents.isEmpty() || !linkOffers.isEmpty()) && loadingDialog == null && overlays.isEmpty() && formStack.isEmpty()) {
				// A queued entry only opens while the text input box is not current and the screen
				// is 10, 6 or 50.
				if (display.getCurrent() != inputBox && (screenId == 10 || screenId == 6 || screenId == 50)) {
					if (!contactRequests.isEmpty()) {
						synchronized (contactRequests) {
							String[] request = (String[]) contactRequests.firstElement();
							infoPanel = new MenuPanel(UiGraphics.getStringResource(79), 8, request[0]);
							screenId = 8;
						}
						scheduleRedraw(Integer.MAX_VALUE);
					} else if (!pendingEvents.isEmpty()) {
						MessageInfo info = ((MessageInfo) pendingEvents.firstElement());
											
						if (info.kind == 2) {
							if (info.subKind == 1) {
								if (info.code == 0) {
									addTask(info.name, 43, 
										info.label == null ? UiGraphics.getStringResource(144) : info.label, screenId, 7);									
								} else if (info.code == 1)
									addTask(info.name, 43, 
										info.label == null ? UiGraphics.getStringResource(324) : info.label, screenId, 7);
							}
						} else if (info.kind == 1) {
							if (info.type == 1)
								addTask(info.title, 51, 
										info.extra == null ? UiGraphics.getStringResource(234) : info.extra, screenId, 9);
							else if (info.type == 2)
								addTask(info.title, 51, 
										info.extra == null ? UiGraphics.getStringResource(234) : info.extra, screenId, 8);

							// A nonzero index in an event is kept as the seconds after which the
							// gateway thread closes it.
							if (info.index != 0) {
								MainCanvas.eventTimeout = info.index;
								eventTimeoutSet = true;
							}
						}
						scheduleRedraw(Integer.MAX_VALUE);
					} else if (!linkOffers.isEmpty()) {
						synchronized (linkOffers) {
							addTask(peekLinkOffer().getStringValue((short) 4), currentType, 
								UiGraphics.getStringResource(120), screenId, 5);
						}
						scheduleRedraw(Integer.MAX_VALUE);
					}
				}
			}
	
			// The content area is redrawn on a full repaint or when none of bits 4, 0x10 and 8 is
			// set. Those three bits only refresh the form, dialog or overlay layers further down.
			if (renderFlags == Integer.MAX_VALUE || ((renderFlags & 4) <= 0 && (renderFlags & 0x10) <= 0 && (renderFlags & 8) <= 0)) {
				// while an overlay is open a partial repaint only refreshes the scrolling content
				if (renderFlags != Integer.MAX_VALUE && (!overlays.isEmpty() || !formStack.isEmpty() || loadingDialog != null)
						&& (renderFlags & 4) == 0 && (renderFlags & 0x10) == 0 && (renderFlags & 8) == 0) {
					if (roster != null && ListView.size() > 0) {
						roster.stopScroll();
						roster.relayoutCompact();
					} else if (browser != null && browser.loading) {
						browser.stopRefresh();
					}
					return;
				}
	
				if (screenId == 10 || screenId == 6 || screenId == 50 || screenId == 55 || screenId == 48) {
					if ((renderFlags & 1) > 0) {
						tabBar.paint(g);
		
						// A value of exactly 1 redraws only the screen frame, then clears the
						// flags and skips the layers and commands.
						if (renderFlags == 1) {
							renderFlags = 0;
							return;
						}
					}
		
					if ((renderFlags & 2) > 0 || (renderFlags & 0x40) > 0 || (renderFlags & 0x80) > 0) {
						if (tabBar.getType(tabBar.selectedIndex) == 1) {
							// A value of exactly 64 paints only the navigator and returns before
							// the layers and commands are touched.
							if (renderFlags == 64) {
								roster.paint(g, true);
								return;
							}
							roster.paint(g, false);
						} else if (tabBar.getType(tabBar.selectedIndex) == 2) {
							newsFeed.paint(g);
						} else if (tabBar.getType(tabBar.selectedIndex) == 8) {
							if (roomListReady) roomList.paint(g);
						} else if (tabBar.getType(tabBar.selectedIndex) == 7) {
							// Page loading steps pageState from 1 to 2 (progress) or 3 (done).
							// With pageImageIndex 3 and pageImageCount 10, the status reads resource 170
							// followed by "3/10". A layout exception jumps straight to 3 with an
							// error message.
							if (pageState != 0 || HtmlView.pendingLines != null) {
								if (pageState == 1 && HtmlView.pendingLines != null && HtmlView.pendingLines.size() != 0) {
									try {
										browser.layoutPage(g);
										if (pageImageCount > 0) {
											HtmlView.statusMessage = UiGraphics.getStringResource(170) + pageImageIndex + "/" + pageImageCount;
											pageState = 2;
										} else {
											pageState = 3;
										}
									} catch (Exception someException) {
										pageState = 3;
										HtmlView.statusMessage = UiGraphics.getStringResource(114);
									}
								} else if (pageState == 2) {
									// State 2 ends only once pageImageIndex is strictly greater than
									// pageImageCount, so 10 of 10 still shows progress.
									if (pageImageIndex > pageImageCount) {
										HtmlView.statusMessage = UiGraphics.getStringResource(168);
										pageState = 3;
									} else {
										HtmlView.statusMessage = UiGraphics.getStringResource(170) + pageImageIndex + "/" + pageImageCount;
									}
								}
							}
		
							if (pageState == 3) {
								if (browser.animated) {
									linkSelected = browser.paint(g, true);
								} else {
									browser.stopRefresh();
									linkSelected = browser.paint(g, false);
								}
							} else {
								if (renderFlags == 128) {
									linkSelected = browser.paint(g, true);
								} else {
									linkSelected = browser.paint(g, false);
								}
							}
							
							// The clip is reset so the frame is drawn over the whole display,
							// whatever clip the page painting left.
							g.setClip(0, 0, screenWidth, screenHeight);
							tabBar.paint(g);
						} else {
							tabBar.getItem(tabBar.selectedIndex).paint(g);
						}
					}
				} else {
					if (screenId == 45) {
						if (snapshotThread.state >= 1) snapshotThread.drawPreview(g);
					} else if (screenId == 47) {
						filePicker.paint(g);
					} else if (screenId == 7) {
						emoticonPicker.paint(g);
					} else {
						// The alert panel is rebuilt only when the screen changes, so repeated
						// repaints keep the same panel and its selection.
						if (formPanel == null || formPanel.screenType != screenId)
							switch (screenId) {
							case 9:
								formPanel = new MenuPanel(UiGraphics.getStringResource(78), screenId, null);
								break;
							case 11:
								formPanel = new MenuPanel(UiGraphics.getStringResource(85), screenId, null);
								break;
							case 13:
							case 54:
								formPanel = new MenuPanel(UiGraphics.getStringResource(77), screenId, null);
								break;
							case 14:
								formPanel = new MenuPanel(UiGraphics.getStringResource(122), screenId, null);
								break;
							case 15:
								formPanel = new MenuPanel(UiGraphics.getStringResource(173), screenId, null);
								GatewayThread.loadCredentials();

								// The saved place is filled in only when setting 1 equals 1;
								// otherwise both inputs are passed null.
								formPanel.updateInputs(
								readIntSetting(1) == 1 ? GatewayThread.credentials[0] : null,
								readIntSetting(1) == 1 ? GatewayThread.credentials[1] : null
								);

								break;
							case 17:
								formPanel = new MenuPanel(UiGraphics.getStringResource(176), screenId, null);
								break;
							case 22:
								formPanel = new MenuPanel(imNetwork == 85 ? UiGraphics.getStringResource(196)
										: imNetwork == 86 ? UiGraphics.getStringResource(332)
										: imNetwork == 88 ? UiGraphics.getStringResource(18)
										: UiGraphics.getStringResource(137), screenId, imNetworkName());
								break;
							case 23:
								roster.collectGroups();
								MenuPanel.variant = 0;
								formPanel = new MenuPanel(UiGraphics.getStringResource(149), screenId, null);
								break;
							case 30:
								formPanel = new MenuPanel(UiGraphics.getStringResource(242), screenId, null);
								break;
							case 40:
								formPanel = new MenuPanel(UiGraphics.getStringResource(252), screenId, null);
								break;
							case 41:
								formPanel = new MenuPanel(UiGraphics.getStringResource(4), screenId, null);
								break;
							case 43:
								formPanel = new MenuPanel(UiGraphics.getStringResource(327), screenId, null);
								break;
							case 52:
								roster.collectGroups();
								formPanel = new MenuPanel(UiGraphics.getStringResource(14), screenId, null);
								break;
							case 56:
								formPanel = new MenuPanel(UiGraphics.getStringResource(259), screenId, null);
								clearForms();
								break;
							default:
								break;
							}
						// infoPanel is reused the same way and built here only for screens 8, 1
						// and 49.
						if (infoPanel == null || infoPanel.screenType != screenId) {
							if (screenId == 8)
								infoPanel = new MenuPanel(UiGraphics.getStringResource(79), screenId, " ");
							else if (screenId == 1)
								infoPanel = new MenuPanel(UiGraphics.getStringResource(0), screenId, null);
							else if (screenId == 49)
								infoPanel = new MenuPanel(UiGraphics.getStringResource(181), screenId, null);
						}
						// These screens draw whatever infoPanel holds, and every other screen
						// draws formPanel.
						switch (screenId) {
						case 1:
						case 8:
						case 12:
						case 18:
						case 35:
						case 36:
						case 49:
							infoPanel.paint(g);
							break;
						default:
							formPanel.paint(g);
							break;
						}
					}
				}
			}
	
			// Layers take precedence in a fixed order: loadingDialog, then the top overlay in
			// overlays, then the form stack. The command rebuild below follows the same order,
			// so the soft keys always match the topmost layer.
			if (loadingDialog != null) {
				synchronized (loadingDialog) {
					if (renderFlags != Integer.MAX_VALUE && (renderFlags & 0x10) > 0) {
						loadingDialog.paint(g, false);
						renderFlags = 0;
						return;
					}
					loadingDialog.paint(g, true);
				}
			} else if (!overlays.isEmpty()) {
				synchronized (overlays) {
					// Only a full repaint tiles the background under the overlay, and a partial
					// repaint draws over the old pixels.
					if (renderFlags == Integer.MAX_VALUE) {
						g.setClip(0, 0, screenWidth, screenHeight);
						UiGraphics.tileGridImage(g, 0, 0, screenWidth, screenHeight);
					}
					((PagedTextBox) overlays.lastElement()).paint(g, 0);
	
					if (renderFlags != Integer.MAX_VALUE && (renderFlags & 8) > 0) {
						renderFlags = 0;
						return;
					}
				}
			} else if (!formStack.isEmpty()) {
				synchronized (formStack) {
					// Stacked forms cascade 10 pixels apart (y = 3, 13, 23, ...). The top form is
					// always drawn, and lower ones only on a full repaint.
					int y = 3;
					for (int i = 0; i < formStack.size(); i++) {
						if (i == formStack.size() - 1) {
							if (renderFlags == Integer.MAX_VALUE) {
								g.setClip(0, 0, screenWidth, screenHeight);
								UiGraphics.tileGridImage(g, 0, 0, screenWidth, screenHeight);
							}
							((ScrollMenu) formStack.elementAt(i)).paint(g, y, 2);
						}   else if (renderFlags == Integer.MAX_VALUE) {
							((ScrollMenu) formStack.elementAt(i)).paint(g, y, 2);
						}
						y += 10;
					}
					if (renderFlags != Integer.MAX_VALUE && (renderFlags & 4) > 0) {
						renderFlags = 0;
						return;
					}
				}
			}
	
			g.setClip(0, 0, screenWidth, screenHeight);
	
			// A value of exactly 32 only resets the clip, leaving the soft-key commands as they
			// are.
			if (renderFlags == 32) {
				renderFlags = 0;
				return;
			}
				
			// Every command is removed and the right set is added back for the current state. A
			// new command must also be removed here, or it stays on screen after its state ends.
			removeCommand(selectCommand);
			removeCommand(optionsCommand);
			removeCommand(closeCommand);
			removeCommand(editCommand);
			removeCommand(okCommand);
			removeCommand(exitCommand);
			
			removeCommand(backCommand);
			removeCommand(captureCommand);
			removeCommand(yesCommand);
			removeCommand(noCommand);
			removeCommand(insertCommand);
			removeCommand(dismissCommand);
			removeCommand(acceptCommand);
			removeCommand(cancelCommand);
			removeCommand(pageBackCommand);
			removeCommand(writeCommand);
			removeCommand(menuCommand);
	
			ScrollMenu form = peekForm();
			PagedTextBox overlay = peekOverlay();
	
			if (loadingDialog != null) {
				if (loadingDialog.mode != 4) {
					addCommand(backCommand);
					defaultCommand = backCommand;
				}
			} else if (overlay != null) {
				switch (overlay.style) {
				case 1: 
					addCommand(okCommand);
					defaultCommand = okCommand;
					break;
				case 2:
					addCommand(backCommand);
					defaultCommand = backCommand;
					break;
				case 3:
					addCommand(okCommand);
					addCommand(backCommand);
					defaultCommand = okCommand;
					break;
				case 5:
					addCommand(yesCommand);
					addCommand(noCommand);
					defaultCommand = yesCommand;
					break;
				case 6:
					addCommand(okCommand);
					addCommand(cancelCommand);
					defaultCommand = okCommand;
					break;
				case 7:
					addCommand(dismissCommand);
					defaultCommand = dismissCommand;
					break;
				case 8:
					addCommand(acceptCommand);
					addCommand(cancelCommand);
					defaultCommand = acceptCommand;
					break;
				case 9:
					addCommand(yesCommand);
					addCommand(noCommand);
					defaultCommand = yesCommand;
					break;
				default: 
					addCommand(selectCommand);
					addCommand(backCommand);
					defaultCommand = selectCommand;
					break;
				}
			} else if (form != null) {
				addCommand(selectCommand);
				addCommand(backCommand);
				defaultCommand = selectCommand;
			} else {
				switch (screenId) {
				case 1:
				case 12:
				case 18:
				case 35:
				case 36:
					addCommand(closeCommand);
					break;
				case 6:
					addCommand(optionsCommand);
					addCommand(writeCommand);
					defaultCommand = writeCommand;
					break;
				case 7:
					addCommand(insertCommand);
					addCommand(closeCommand); 
					defaultCommand = insertCommand;
					break;
				case 8:
					if (infoPanel.getItemType(infoPanel.getSelectedIndex()) != 5 &&
							infoPanel.getItemType(infoPanel.getSelectedIndex()) != 10) {
						addCommand(editCommand);
						defaultCommand = editCommand;
					} else {
						addCommand(okCommand);
						defaultCommand = okCommand;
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
				case 43:
				case 52:
				case 53:
				case 54:
					if (formPanel.getItemType(formPanel.getSelectedIndex()) == 5 ||
							formPanel.getItemType(formPanel.getSelectedIndex()) == 10) {
						addCommand(okCommand);
						defaultCommand = okCommand;
					} else if (screenId != 9 || formPanel.getItemText(formPanel.getSelectedIndex()).compareTo(UiGraphics.getStringResource(185)) != 0) {
						if ((screenId != 23 && screenId != 52) || formPanel.getItemType(formPanel.getSelectedIndex()) != 12) {
							addCommand(editCommand);
							defaultCommand = editCommand;
						} else {
							addCommand(selectCommand);
							defaultCommand = selectCommand;
						}
					}
				
					// Cancel is offered on every alert screen except 41 and 15.
					if (screenId != 41 && screenId != 15 && screenId != 42)
						addCommand(backCommand);
					if (screenId == 15 || (screenId == 42 && formPanel.title.equals(UiGraphics.getStringResource(185))))
						addCommand(exitCommand);
					if (screenId == 42 && formPanel.title.equals(UiGraphics.getStringResource(77))) 
						addCommand(backCommand);
					break;
				case 10:
					addCommand(optionsCommand);
					defaultCommand = optionsCommand;
					break;
				case 45:
					if (snapshotThread.state == 2) {
						addCommand(okCommand);
						defaultCommand = okCommand;
					}
					addCommand(closeCommand);
					break;
				case 47:
					if (filePicker.mode == 0) {
						addCommand(okCommand);
						addCommand(closeCommand);
						defaultCommand = okCommand;
					} else {
						if (filePicker.selection != null) {
							addCommand(okCommand);
							defaultCommand = okCommand;
						} else {
							defaultCommand = backCommand;
						}
						addCommand(backCommand);
					}
				break;
				case 48:
					boolean right_text_present = false;
				
					if (selectListOpen) {
						addCommand(selectCommand);
						addCommand(backCommand);
						defaultCommand = selectCommand;
					} else {
						if (UiGraphics.hasElements(HtmlView.menus)) {
							for (int i = 0; i < HtmlView.menus.size(); i++) {
								ScrollMenu m = (ScrollMenu) HtmlView.menus.elementAt(i);
								// A menu labelled "RIGHT" adds its own soft key and suppresses the
								// extra command below.
								if (m.label.compareTo("RIGHT") == 0) {
									addCommand(menuCommand);
									right_text_present = true;
									break;
								}
							}
						}
						addCommand(optionsCommand);
						defaultCommand = optionsCommand;
					}
						
					// The extra command needs a page past loading, more than one history entry, no
					// "RIGHT" menu and no auto-fire.
					if (pageState > 1 && HtmlView.history.size() > 1 && !right_text_present && !selectListOpen)
						addCommand(pageBackCommand);
					break;
				case 49:
					addCommand(okCommand);
					addCommand(exitCommand);
					defaultCommand = okCommand;
					break;
				case 50:
					addCommand(optionsCommand);
					defaultCommand = optionsCommand;
					break;
				case 55:
					addCommand(optionsCommand);
					// Cancel is offered only while the room list is absent or not the top-level list.
					if (roomList == null || !roomList.topLevel) 
						addCommand(backCommand);
					defaultCommand = optionsCommand;
					break;
				case 56:
					if (formPanel.getItemType(formPanel.getSelectedIndex()) != 5 &&
							formPanel.getItemType(formPanel.getSelectedIndex()) != 10) {
						addCommand(editCommand);
						defaultCommand = editCommand;
					} else {
						addCommand(okCommand);
						defaultCommand = okCommand;
					}
					addCommand(cancelCommand);
					break;
				default:
					break;
				}
			} 
	
			// The flags are cleared only after a pass that reached the command rebuild.
			renderFlags = 0;
		}
	}

    /**
     * Main screen canvas. Its static helpers keep settings in RMS record stores, one value per store,
     * held in record 1. Every helper reuses the static sharedStore field and closes it before
     * returning.
     */

    /**
     * Clears the pending marker so requestEmoticon can send again.
     */
    public final void clearEmoticonRequest() {
        requestedEmoticon = null;
    }

    /**
     * Clears both keyword lists, then fills each from its string split on single spaces after
     * trimming. Null leaves that list empty. Consecutive spaces give empty tokens, so "a  b"
     * yields "a", "", "b". Each list is filled while holding its own lock, so readers synchronized
     * on it never see it half filled.
     */
    public static void setTokenLists(final String first, final String second) {
        int keywordStart = 0;
        int index = 0;
        synchronized (ThumbnailGrid.keywords) {
            ThumbnailGrid.keywords.removeAllElements();
            if (first != null) {
                final String keywordText = first.trim();
                while (keywordStart < keywordText.length()) {
                    if ((index = keywordText.indexOf(" ", keywordStart)) == -1) {
                        index = keywordText.length();
                    }
                    ThumbnailGrid.keywords.addElement(keywordText.substring(keywordStart, index));
                    keywordStart = index + 1;
                }
            }
        }
        int extraStart = 0;
        synchronized (ThumbnailGrid.extraKeywords) {
            ThumbnailGrid.extraKeywords.removeAllElements();
            if (second != null) {
                final String extraText = second.trim();
                while (extraStart < extraText.length()) {
                    if ((index = extraText.indexOf(" ", extraStart)) == -1) {
                        index = extraText.length();
                    }
                    ThumbnailGrid.extraKeywords.addElement(extraText.substring(extraStart, index));
                    extraStart = index + 1;
                }
            }
        }
    }

    /**
     * Reads a setting stored as decimal text in record 1 of a store. Keys 1 to 13 and 15 use the
     * store with the same name, and key 16 uses store "36". An empty store gets its default
     * written and returned; keys with no listed default get 1. On any exception the method returns
     * whatever value held at that point, which starts at 1.
     */
    public static int readIntSetting(final int key) {
        int value = 1;
        sharedStore = null;
        try {
            switch (key) {
                case 1: {
                    sharedStore = RecordStore.openRecordStore("1", true); break;
                }
                case 2: {
                    sharedStore = RecordStore.openRecordStore("2", true); break;
                }
                case 3: {
                    sharedStore = RecordStore.openRecordStore("3", true); break;
                }
                case 4: {
                    sharedStore = RecordStore.openRecordStore("4", true); break;
                }
                case 5: {
                    sharedStore = RecordStore.openRecordStore("5", true); break;
                }
                case 6: {
                    sharedStore = RecordStore.openRecordStore("6", true); break;
                }
                case 7: {
                    sharedStore = RecordStore.openRecordStore("7", true); break;
                }
                case 8: {
                    sharedStore = RecordStore.openRecordStore("8", true); break;
                }
                case 9: {
                    sharedStore = RecordStore.openRecordStore("9", true); break;
                }
                case 10: {
                    sharedStore = RecordStore.openRecordStore("10", true); break;
                }
                case 11: {
                    sharedStore = RecordStore.openRecordStore("11", true); break;
                }
                case 12: {
                    sharedStore = RecordStore.openRecordStore("12", true); break;
                }
                case 13: {
                    sharedStore = RecordStore.openRecordStore("13", true); break;
                }
                case 15: {
                    sharedStore = RecordStore.openRecordStore("15", true); break;
                }
                case 16: {
                    sharedStore = RecordStore.openRecordStore("36", true);
                    break;
                }
            }
            byte[] bytes = null;
            if (sharedStore.getNumRecords() == 0) {
                // empty store: write and return the default for this key
                if (key == 3) {
                    value = 0;
                }
                else if (key == 4) {
                    value = 0;
                }
                else if (key == 5) {
                    value = 0;
                }
                else if (key == 6 || key == 8 || key == 9 || key == 13 || key == 14) {
                    value = 0;
                }
                else if (key == 7) {
                    value = 0;
                }
                else if (key == 10) {
                    // Key 10 returns -1 without adding a record, so its store stays empty. This is
                    // why writeIntSetting adds a record for key 10 instead of overwriting record
                    // 1. The finally block still closes the store.
                    return -1;
                }
                else if (key == 12) {
                    value = 12;
                }
                else if (key == 15) {
                    value = 2;
                }
                // The default is persisted, so the next read parses it instead of taking this
                // branch again.
                bytes = new StringBuffer().append(value).toString().getBytes();
                sharedStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                // RMS record ids start at 1, so this is the first record ever added. Non-numeric
                // content throws, the exception is swallowed, and 1 is returned.
                value = Integer.parseInt(new String(sharedStore.getRecord(1)));
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(sharedStore);
        }
        return value;
    }

    /**
     * Writes value as decimal text. Only key 10 adds a record to an empty store. For every other
     * key, record 1 must already exist, for example from an earlier readIntSetting. If it does
     * not, setRecord throws, the exception is swallowed and the value is not stored.
     */
    public static void writeIntSetting(final int key, final int value) {
        sharedStore = null;
        try {
            switch (key) {
                case 1: {
                    sharedStore = RecordStore.openRecordStore("1", true); break;
                }
                case 2: {
                    sharedStore = RecordStore.openRecordStore("2", true); break;
                }
                case 3: {
                    sharedStore = RecordStore.openRecordStore("3", true); break;
                }
                case 4: {
                    sharedStore = RecordStore.openRecordStore("4", true); break;
                }
                case 5: {
                    sharedStore = RecordStore.openRecordStore("5", true); break;
                }
                case 6: {
                    sharedStore = RecordStore.openRecordStore("6", true); break;
                }
                case 7: {
                    sharedStore = RecordStore.openRecordStore("7", true); break;
                }
                case 8: {
                    sharedStore = RecordStore.openRecordStore("8", true); break;
                }
                case 9: {
                    sharedStore = RecordStore.openRecordStore("9", true); break;
                }
                case 10: {
                    sharedStore = RecordStore.openRecordStore("10", true); break;
                }
                case 11: {
                    sharedStore = RecordStore.openRecordStore("11", true); break;
                }
                case 12: {
                    sharedStore = RecordStore.openRecordStore("12", true); break;
                }
                case 13: {
                    sharedStore = RecordStore.openRecordStore("13", true); break;
                }
                case 15: {
                    sharedStore = RecordStore.openRecordStore("15", true); break;
                }
                case 16: {
                    sharedStore = RecordStore.openRecordStore("36", true);
                    break;
                }
            }
            final byte[] bytes = new StringBuffer().append(value).toString().getBytes();
            if (key == 10 && sharedStore.getNumRecords() == 0) {
                sharedStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                sharedStore.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(sharedStore);
        }
    }

    /**
     * Keys 1 to 8 map to stores "17" to "24". The value is added to an empty store, otherwise
     * record 1 is overwritten.
     */
    private static void writeCameraSizeRecord(final int key, final int value) {
        MainCanvas.sharedStore = null;
        try {
            switch (key) {
                case 1: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("17", true); break;
                }
                case 2: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("18", true); break;
                }
                case 3: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("19", true); break;
                }
                case 4: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("20", true); break;
                }
                case 5: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("21", true); break;
                }
                case 6: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("22", true); break;
                }
                case 7: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("23", true); break;
                }
                case 8: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("24", true);
                    break;
                }
            }
            final byte[] bytes = new StringBuffer().append(value).toString().getBytes();
            if (MainCanvas.sharedStore.getNumRecords() == 0) {
                MainCanvas.sharedStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                MainCanvas.sharedStore.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex2) {}
        finally {
            closeStore(MainCanvas.sharedStore);
        }
    }

    /**
     * An empty store gets "0" written and 0 returned. Any failure, including a key outside 1 to 8,
     * also returns 0.
     */
    private static int readCameraSizeRecord(final int key) {
        int value = 0;
        MainCanvas.sharedStore = null;
        try {
            switch (key) {
                case 1: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("17", true); break;
                }
                case 2: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("18", true); break;
                }
                case 3: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("19", true); break;
                }
                case 4: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("20", true); break;
                }
                case 5: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("21", true); break;
                }
                case 6: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("22", true); break;
                }
                case 7: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("23", true); break;
                }
                case 8: {
                    MainCanvas.sharedStore = RecordStore.openRecordStore("24", true);
                    break;
                }
            }
            byte[] bytes = null;
            if (MainCanvas.sharedStore.getNumRecords() == 0) {
                bytes = new StringBuffer().append(0).toString().getBytes();
                MainCanvas.sharedStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                value = Integer.parseInt(new String(MainCanvas.sharedStore.getRecord(1)));
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas.sharedStore);
        }
        return value;
    }

    /**
     * Opens the camera, starts it and tries one JPEG snapshot at the size chosen by sizeIndex. It
     * returns true once the player has started, whether or not the snapshot worked. The snapshot
     * result goes into the size store for sizeIndex as 1 or 0. It returns false only when
     * creating, realizing or starting the player throws, which includes a null deviceModel.
     */
    private static boolean captureSnapshot(final int sizeIndex) {
        Player player = null;
        String sizeParams = null;
        try {
            if (MainCanvas.deviceModel.indexOf("Nokia5300") != -1 || MainCanvas.deviceModel.indexOf("Nokia6233") != -1 || MainCanvas.deviceModel.indexOf("Nokia6085") != -1 || MainCanvas.deviceModel.indexOf("Nokia6131") != -1 || MainCanvas.deviceModel.indexOf("Nokia5310") != -1) {
                player = Manager.createPlayer("capture://image");
            }
            else {
                player = Manager.createPlayer("capture://video");
            }
            player.realize();
            final VideoControl videoControl = (VideoControl)((Controllable)player).getControl("VideoControl");
            // Mode 0 is VideoControl.USE_GUI_PRIMITIVE with no container argument. The viewfinder
            // size is set below only when cameraMode is 1.
            videoControl.initDisplayMode(0, null);
            if (MainCanvas.cameraMode == 1) {
                if (MainCanvas.deviceModel.indexOf("EricssonW300c") >= 0) {
                    videoControl.setDisplaySize(116, 108);
                }
                else {
                    videoControl.setDisplaySize(120, 160);
                }
            }
            player.start();
            // sizeIndex from 1 to 8 picks the snapshot size. For example, sizeIndex = 6 requests
            // "encoding=jpeg&width=320&height=240" and records its result in store "22". Any other
            // sizeIndex leaves sizeParams null, so no snapshot is taken, no record is written, and
            // the method still returns true.
            switch (sizeIndex) {
                case 1: {
                    sizeParams = "&width=120&height=160"; break;
                }
                case 2: {
                    sizeParams = "&width=240&height=320"; break;
                }
                case 3: {
                    sizeParams = "&width=288&height=352"; break;
                }
                case 4: {
                    sizeParams = "&width=480&height=640"; break;
                }
                case 5: {
                    sizeParams = "&width=160&height=120"; break;
                }
                case 6: {
                    sizeParams = "&width=320&height=240"; break;
                }
                case 7: {
                    sizeParams = "&width=352&height=288"; break;
                }
                case 8: {
                    sizeParams = "&width=640&height=480"; break;
                }
            }
            try {
                if (sizeParams != null) {
                    videoControl.getSnapshot(new StringBuffer("encoding=jpeg").append(sizeParams).toString());
                    writeCameraSizeRecord(sizeIndex, 1);
                }
            }
            catch (Exception ex) {
                writeCameraSizeRecord(sizeIndex, 0);
            }
            return true;
        }
        catch (Exception ex2) {
            return false;
        }
        finally {
            // The player is stopped and then closed on every path so the camera is released. A
            // failing stop must not prevent the close.
            if (player != null) {
                try {
                    player.stop();
                }
                catch (Exception ex3) {}
                player.close();
            }
            player = null;
        }
    }

    /**
     * Key 1 reads store "25" and key 2 reads "26". It returns null for an empty store, any other
     * key, or any failure. Text is decoded with the platform default encoding, matching
     * writeStringSetting.
     */
    public static String readStringSetting(final int key) {
        sharedStore = null;
        try {
            switch (key) {
                case 1: {
                    sharedStore = RecordStore.openRecordStore("25", true); break;
                }
                case 2: {
                    sharedStore = RecordStore.openRecordStore("26", true);
                    break;
                }
            }
            if (sharedStore.getNumRecords() == 0) {
                return null;
            }
            return new String(sharedStore.getRecord(1));
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            closeStore(sharedStore);
        }
    }

    public static void writeStringSetting(final int key, final String value) {
        sharedStore = null;
        try {
            switch (key) {
                case 1: {
                    sharedStore = RecordStore.openRecordStore("25", true); break;
                }
                case 2: {
                    sharedStore = RecordStore.openRecordStore("26", true);
                    break;
                }
            }
            // A null value throws here, the exception is swallowed, and nothing is written.
            final byte[] bytes = value.getBytes();
            if (sharedStore.getNumRecords() == 0) {
                sharedStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                sharedStore.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(sharedStore);
        }
    }

    /**
     * Each delete has its own try, so a missing "25" does not stop "26" from being deleted.
     */
    private static void deleteStringSettings() {
        try {
            RecordStore.deleteRecordStore("25");
        }
        catch (Exception ex) {}
        try {
            RecordStore.deleteRecordStore("26");
        }
        catch (Exception ex2) {}
    }

    /**
     * Null-safe and never throws, so callers can invoke it unconditionally from finally blocks.
     */
    public static void closeStore(final RecordStore recordStore) {
        try {
            if (recordStore == null) {
                return;
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Deletes every record whose text equals text, then appends text once, so the store never
     * holds duplicates of text. The enumeration is not kept updated, so deleting while iterating
     * does not disturb the ids it hands out. The append runs in its own try, so it still happens if the
     * delete pass fails partway.
     */
    private static void replaceRecord(final String storeName, final String text) {
        MainCanvas.sharedStore = null;
        MainCanvas.recordEnum = null;
        try {
            MainCanvas.sharedStore = RecordStore.openRecordStore(storeName, true);
            MainCanvas.recordEnum = MainCanvas.sharedStore.enumerateRecords(null, null, false);
            while (MainCanvas.recordEnum.hasNextElement()) {
                final int nextRecordId = MainCanvas.recordEnum.nextRecordId();
                if (text.compareTo(new String(MainCanvas.sharedStore.getRecord(nextRecordId))) == 0) {
                    MainCanvas.sharedStore.deleteRecord(nextRecordId);
                }
            }
            MainCanvas.recordEnum.rebuild();
            MainCanvas.recordEnum.reset();
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas.sharedStore);
            if (MainCanvas.recordEnum != null) {
                MainCanvas.recordEnum.destroy();
            }
        }
        try {
            MainCanvas.sharedStore = RecordStore.openRecordStore(storeName, true);
            MainCanvas.sharedStore.addRecord(text.getBytes(), 0, text.getBytes().length);
        }
        catch (Exception ex2) {}
        finally {
            closeStore(MainCanvas.sharedStore);
        }
    }

    /**
     * Opens without creating, so a missing store yields an empty Vector and is not created. On
     * failure the records read so far are returned.
     */
    private static Vector readAllRecords(final String recordStoreName) {
        final Vector records = new Vector();
        MainCanvas.sharedStore = null;
        MainCanvas.recordEnum = null;
        try {
            MainCanvas.sharedStore = RecordStore.openRecordStore(recordStoreName, false);
            MainCanvas.recordEnum = MainCanvas.sharedStore.enumerateRecords(null, null, false);
            while (MainCanvas.recordEnum.hasNextElement()) {
                records.addElement(new String(MainCanvas.recordEnum.nextRecord()));
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas.sharedStore);
            if (MainCanvas.recordEnum != null) {
                MainCanvas.recordEnum.destroy();
            }
        }
        return records;
    }

    /**
     * Sets the static type and screen, then queues the item. overlays has no initializer here,
     * so it must be assigned before the first call.
     */
    public final void addTask(final String text, final int type, final String title, final int screen, final int style) {
        currentType = type;
        screenId = screen;
        final PagedTextBox overlay = new PagedTextBox(style, title);
        overlay.setText(text);
        this.overlays.addElement(overlay);
    }

    /**
     * The display switches to this canvas before the dialog starts. Kind 4 restricts the repaint
     * mask to 16, and every other kind sets all bits.
     */
    public final synchronized void showLoadingDialog(final int mode, final String message) {
        this.loadingDialog = new LoadingDialog(this, mode, message);
        this.display.setCurrent(this);
        if (mode == 4) {
            this.scheduleRedraw(16);
        }
        else {
            this.scheduleRedraw(Integer.MAX_VALUE);
        }
        this.loadingDialog.start();
    }

    public final synchronized void showMessage(final String message) {
        this.loadingDialog = new LoadingDialog(this, 3, message);
        this.display.setCurrent(this);
        this.scheduleRedraw(Integer.MAX_VALUE);
        this.loadingDialog.start();
    }

    /**
     * fromStage picks the first stage to check. Lower stages are tried first, and the first stage
     * that applies ends the call. So fromStage = 0 runs every check, fromStage = 3 only the last,
     * and fromStage above 3 does nothing.
     */
    public final synchronized void advanceFlow(final int fromStage) {
        if (fromStage == 0 && readIntSetting(10) == Main.MODE_TCP && Main.connectionMode == Main.MODE_HTTP) {
            this.addTask(UiGraphics.getStringResource(339), 20, UiGraphics.getStringResource(144), MainCanvas.screenId, 1);
            return;
        }
        if (fromStage <= 1 && !MainCanvas.accountActivated) {
            screenId = 41;
            allowRetry = false;
            return;
        }
        // With announcementKind 1 the announcement text is queued as a task and announcementOpen is
        // set. Otherwise its page is opened directly and recorded in history.
        if (fromStage <= 2 && (MainCanvas.announcementText != null || MainCanvas.announcementUrl != null)) {
            if (MainCanvas.announcementKind == 1) {
                this.addTask(MainCanvas.announcementText, 14, UiGraphics.getStringResource(22), MainCanvas.screenId, 1);
                announcementOpen = true;
            }
            else {
                currentType = 14;
                this.openPage(MainCanvas.announcementUrl, null, false);
                HtmlView.addHistory(MainCanvas.announcementUrl, null);
            }
            return;
        }
        if (fromStage <= 3) {
            this.imNetwork = 85;
            this.imState = 0;
            this.dismissDialog();
            this.imState = 1;
            screenId = 10;
            // imNetwork is set again after dismissDialog so signInImNetworks always starts from 85,
            // whatever dismissDialog leaves.
            this.imNetwork = 85;
            this.signInImNetworks();
        }
    }

    /**
     * Signs in to the IM networks set to auto-login in a fixed order, with imNetwork 85 to 88
     * marking the step reached. Each step runs only when imNetwork is not past its own code, so a
     * later call resumes at the current step or after it. At most one request is sent per call.
     * When no step applies, imState becomes 4 and the screen 10.
     */
    public final synchronized void signInImNetworks() {
        if (readIntSetting(4) == 1 && this.imNetwork == 85 && MainCanvas.hasImAccount1) {
            this.showMessage(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(75), UiGraphics.getStringResource(195)));
            this.messageThread.sendTypedRequest((short)206, 2, 1, false);
            return;
        }
        if (readIntSetting(5) == 1 && this.imNetwork <= 86 && MainCanvas.hasImAccount2) {
            this.imNetwork = 86;
            this.showMessage(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(75), UiGraphics.getStringResource(331)));
            this.messageThread.sendTypedRequest((short)206, 4, 1, false);
            return;
        }
        if (readIntSetting(3) == 1 && this.imNetwork <= 87 && MainCanvas.hasImAccount3) {
            this.imNetwork = 87;
            this.showMessage(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(75), UiGraphics.getStringResource(136)));
            this.messageThread.sendTypedRequest((short)206, 6, 1, false);
            return;
        }
        if (readIntSetting(7) == 1 && this.imNetwork <= 88 && MainCanvas.hasImAccount4) {
            this.imNetwork = 88;
            this.showMessage(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(75), UiGraphics.getStringResource(17)));
            this.messageThread.sendTypedRequest((short)206, 3, 1, false);
            return;
        }
        this.imState = 4;
        screenId = 10;
    }

    /**
     * Returns text unchanged if it fits. Otherwise it returns the longest prefix, stopping at length
     * - 1, whose width stays below width minus the width of "...", followed by "...". For example,
     * with 5 px characters, a 9 px "..." and width 40, six characters (30 px) are kept, for 39 px
     * in total. If even one character is too wide, the result is just "...". graphics must be
     * non-null whenever text is.
     */
    public static final String truncateToWidth(final String text, final int width, final Graphics graphics) {
        if (text == null) {
            return null;
        }
        if (graphics.getFont().stringWidth(text) <= width) {
            return text;
        }
        int i;
        for (i = 0; i + 1 < text.length() && graphics.getFont().stringWidth(text.substring(0, i + 1)) < width - graphics.getFont().stringWidth("..."); ++i) {}
        return text.substring(0, i).concat("...");
    }

    public final void updateTabStatus(final int contactId, final int status) {
        this.tabBar.updateStatus(contactId, status);
    }

    private void stripTrailingNul() {
        // Constraint value 3 is TextField.PHONENUMBER; a value with any modifier flag added does
        // not match. Only one trailing NUL character is removed.
        if (this.inputBox.getConstraints() == 3 && this.inputBox.getString().length() > 0 && this.inputBox.getString().charAt(this.inputBox.getString().length() - 1) == '\0') {
            this.inputBox.setString(this.inputBox.getString().substring(0, this.inputBox.getString().length() - 1));
        }
    }

    /**
     * requestedEmoticon is the pending marker: a request is sent only when none is outstanding.
     * Calls made meanwhile are dropped, not queued, until clearEmoticonRequest resets it.
     */
    public final synchronized void requestEmoticon(final String name) {
        if (requestedEmoticon == null) {
            requestedEmoticon = name;
            this.messageThread.sendRequest((short)913, name);
        }
    }

    private boolean hasText() {
        return this.inputBox.getString() != null && this.inputBox.getString().length() > 0;
    }

    /**
     * Canvas that routes every soft-key command of the application through commandAction. Most state
     * lives in static fields, so it is shared by every instance of the class.
     */

    /**
     * Single dispatcher for all commands of the canvas, its input box and its forms. Commands are
     * matched by identity against the command fields, so each field must hold a distinct instance.
     * What a command does depends on screenId and currentType.
     */
    public final void commandAction(Command cmd, Displayable displayable)
    {
        // Closes the overlay and drops the head of pendingEvents. The size check keeps an empty
        // queue from throwing.
        if(cmd == dismissCommand)
        {
            popOverlay();
            if(pendingEvents.size() > 0)
            {
                pendingEvents.removeElementAt(0);
            }
            scheduleRedraw(Integer.MAX_VALUE);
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
                    openPage(((MessageInfo)pendingEvents.elementAt(0)).body, null, true);
                }
                messageThread.sendEventAnswer((byte)1, ((MessageInfo)pendingEvents.elementAt(0)).size);
            } else
            if(currentType == 67)
            {
                DataPacket languageList = loadResource("l");
                // The language list packet holds pairs of entries. Key 2k+1 is the name that is
                // loaded and saved, and key 2k+2 is the label listed in menu 57, which is built
                // from the odd i. For selected entry 2 this reads key 5. The selection is
                // taken from peekForm() before clearForms() empties the stack, so that order must
                // stay.
                strings = loadResource(language = languageList.getStringValue((short)((peekForm().selected << 1) + 1)));
                saveLanguage(language);
                clearForms();
                popOverlay();
                scheduleRedraw(Integer.MAX_VALUE);
                showMessage(UiGraphics.getStringResource(172));
                messageThread.sendEmptyRequest((short)300);
            }
            scheduleRedraw(Integer.MAX_VALUE);
            return;
        }
        if(cmd == cancelCommand)
        {
            // Screen 56 exits the same way as cancel on screen 11: entry 2 returns to screen 55
            // with roomSearch cleared, and other entries go to screen 6.
            if(screenId == 56)
            {
                if(tabBar.selectedIndex != 2)
                {
                    screenId = 6;
                } else
                {
                    screenId = 55;
                    roomListReady = true;
                    roomSearch = null;
                }
            }
            if(currentType == 51)
            {
                showMessage(UiGraphics.getStringResource(232));
                messageThread.sendEventAnswer((byte)0, ((MessageInfo)pendingEvents.elementAt(0)).size);
                scheduleRedraw(Integer.MAX_VALUE);
                return;
            }
            popOverlay();
            clearForms();
            scheduleRedraw(Integer.MAX_VALUE);
            return;
        }
        if(cmd == smileysCommand)
        {
            screenId = 7;
            display.setCurrent(this);
            scheduleRedraw(Integer.MAX_VALUE);
            return;
        }
        if(cmd == addNameCommand)
        {
            screenId = 6;
            // Only state 3 and state 2 entries send: 707 for state 3 and 754 for state 2.
            // currentType 44 makes case 44 of selectCommand append the picked member to the box.
            if((currentChat = tabBar.getItem(tabBar.selectedIndex)).getState() == 3 || currentChat.getState() == 2)
            {
                currentType = 44;
                showMessage(UiGraphics.getStringResource(166));
                if(currentChat.getState() == 3)
                {
                    messageThread.sendRequest((short)707, currentChat.name);
                } else
                {
                    messageThread.sendRequest((short)754, currentChat.name);
                }
            }
            currentChat = null;
            return;
        }
        if(cmd == insertCommand)
        {
            lastInput = inputBox.getString();
            if(hasText())
            {
                // The selection is appended with one trailing space. When hasText reports no text,
                // the box is replaced instead. A box holding "hi " with selection "x" becomes "hi
                // x ".
                lastInput = lastInput.concat((new StringBuffer(String.valueOf(emoticonPicker.getSelectedText()))).append(" ").toString());
            } else
            {
                lastInput = (new StringBuffer(String.valueOf(emoticonPicker.getSelectedText()))).append(" ").toString();
            }
            inputBox.setString(lastInput);
            display.setCurrent(inputBox);
            return;
        }
        if(cmd == yesCommand)
        {
            if(currentType == 51)
            {
                showMessage(UiGraphics.getStringResource(232));
                messageThread.sendEventAnswer((byte)1, ((MessageInfo)pendingEvents.elementAt(0)).size);
                scheduleRedraw(Integer.MAX_VALUE);
                return;
            }
            if(currentType == 62)
            {
                // Execution continues into the checks below after this call.
                midlet.exitApp();
            }
            // This state is set up by the "4" result of browser.activateSelected(), and pageAction
            // still holds that selection.
            if(screenId == 48 && currentType == 32)
            {
                openExternalUrl(pageAction[1]);
                return;
            }
            pageState = 0;
            tabBar.addItem(7, null, true);
            browser = new HtmlView(this, messageThread);
            screenId = 48;
            // peekLinkOffer() is read for the request before popLinkOffer() below removes it.
            messageThread.sendRequest((short)998, peekLinkOffer().getStringValue((short)5));
            popOverlay();
            popLinkOffer();
            scheduleRedraw(Integer.MAX_VALUE);
            return;
        }
        if(cmd == noCommand)
        {
            if(currentType == 51)
            {
                showMessage(UiGraphics.getStringResource(232));
                messageThread.sendEventAnswer((byte)0, ((MessageInfo)pendingEvents.elementAt(0)).size);
                scheduleRedraw(Integer.MAX_VALUE);
                return;
            }
            if(screenId == 48 && currentType == 32)
            {
                try
                {
                    // A failure here is reported through addTask, with the exception message
                    // appended to resource 307.
                    midlet.platformRequest(pageAction[1]);
                }
                catch(Exception ex)
                {
                    addTask((new StringBuffer(String.valueOf(UiGraphics.getStringResource(307)))).append(ex.getMessage()).toString(), currentType, UiGraphics.getStringResource(113), screenId, 2);
                }
            } else
            {
                popLinkOffer();
            }
            popOverlay();
            scheduleRedraw(Integer.MAX_VALUE);
            return;
        }
        if(cmd == captureCommand)
        {
            // snapshotThread is created by entry 127 of menu 28. The canvas is made current before
            // start().
            snapshotThread.state = 1;
            display.setCurrent(this);
            snapshotThread.start();
            scheduleRedraw(Integer.MAX_VALUE);
            return;
        }
        if(cmd == writeCommand)
        {
            currentType = 7;
            clearForms();
            // 320 is the box's maximum size and 0 is TextField.ANY. This mirrors entry 329 of menu
            // 29. addNameCommand is offered only for state 2 and 3 entries, the only ones it
            // acts on.
            inputBox = new TextBox("", "", 320, 0);
            inputBox.addCommand(sendCommand);
            inputBox.addCommand(backCommand);
            inputBox.addCommand(smileysCommand);
            if(tabBar.getItem(tabBar.selectedIndex).getState() == 2 || tabBar.getItem(tabBar.selectedIndex).getState() == 3)
            {
                inputBox.addCommand(addNameCommand);
            }
            inputBox.setCommandListener(this);
            inputBox.setTitle(UiGraphics.getStringResource(330));
            display.setCurrent(inputBox);
            defaultCommand = sendCommand;
            return;
        }
        if(cmd == menuCommand)
        {
            ScrollMenu menu = new ScrollMenu(45, UiGraphics.getStringResource(329));
            if(UiGraphics.hasElements(HtmlView.menus))
            {
                for(int i = 0; i < HtmlView.menus.size(); i++)
                {
                    ScrollMenu sideMenu;
                    // Only the first RIGHT-side menu with items is copied, and its caption
                    // replaces the title.
                    if((sideMenu = (ScrollMenu)HtmlView.menus.elementAt(i)).label.compareTo("RIGHT") == 0 && UiGraphics.hasElements(sideMenu.items))
                    {
                        for(int j = 0; j < sideMenu.items.size(); j++)
                        {
                            FormField formField = (FormField)sideMenu.items.elementAt(j);
                            menu.addLink(formField.label, formField.target, formField.divider);
                        }
                        menu.setCaption(sideMenu.getCaption());
                        break;
                    }
                }
                // Case 38/45 turns this resource-31 entry into a move to the entry returned by
                // HtmlView.popHistory().
                if(HtmlView.history.size() > 1)
                {
                    menu.addItem(-1, UiGraphics.getStringResource(31), (byte)1, null, -1, false, null);
                }
            }
            menu.reset();
            formStack.addElement(menu);
            scheduleRedraw(Integer.MAX_VALUE);
            return;
        }
        if(cmd == closeCommand)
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
                // Screen 18 goes back to the screen recorded in formPanel.
                screenId = formPanel.screenType;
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
                    // Screen 47 drops filePicker. Screen 45 restores the canvas before stopping
                    // snapshotThread and dropping it.
                    filePicker = null;
                } else
                if(screenId == 45)
                {
                    display.setCurrent(this);
                    snapshotThread.close();
                    snapshotThread = null;
                }
                // TextPanel.savedTab holds the contact index saved when screen 45 or 47 opened. It is
                // restored here and reset to 0, which its other readers take as "no saved
                // index".
                tabBar.selectedIndex = TextPanel.savedTab;
                screenId = 6;
                TextPanel.savedTab = 0;
                tabBar.updateState(tabBar.selectedIndex);
                break;

            default:
                break;
            }
            scheduleRedraw(Integer.MAX_VALUE);
            return;
        }
        if(cmd == optionsCommand)
        {
            if(screenId == 6)
            {
                currentChat = tabBar.getItem(tabBar.selectedIndex);
                ScrollMenu menu;
                (menu = new ScrollMenu(29, UiGraphics.getStringResource(180))).addItemWithDivider(-1, UiGraphics.getStringResource(329), (byte)1, null, -1, false, null, true);
                Vector extraItems;
                if(currentChat.getState() == 3)
                {
                    menu.setCaption(currentChat.name);
                    menu.addItem(-1, UiGraphics.getStringResource(317), (byte)1, null, -1, true, null);
                    menu.addItem(-1, UiGraphics.getStringResource(40), (byte)1, null, -1, false, null);
                    menu.addItemWithDivider(-1, UiGraphics.getStringResource(165), (byte)1, null, -1, false, null, true);
                    extraItems = roomMenuItems;
                } else
                if(currentChat.getState() == 2)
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
                    // Entries 321, 151 and 35 use the entry's username, so they appear only
                    // when it is set.
                    if(currentChat.getLabel() != null)
                    {
                        menu.addItem(-1, UiGraphics.getStringResource(321), (byte)1, null, -1, false, null);
                        menu.addItem(-1, UiGraphics.getStringResource(151), (byte)1, null, -1, false, null);
                        menu.addItem(-1, UiGraphics.getStringResource(35), (byte)1, null, -1, false, null);
                    }
                    menu.addItem(-1, UiGraphics.getStringResource(275), (byte)1, null, -1, true, null);
                    menu.addItem(-1, UiGraphics.getStringResource(40), (byte)1, null, -1, false, null);
                    menu.addItemWithDivider(-1, UiGraphics.getStringResource(162), (byte)1, null, -1, false, null, true);
                    extraItems = chatMenuItems;
                }
                if(currentChat.getState() == 3)
                {
                    menu.addItemWithDivider(-1, UiGraphics.getStringResource(5), (byte)1, null, -1, false, "#", true);
                    menu.addItem(-1, UiGraphics.getStringResource(259), (byte)1, null, -1, false, null);
                    menu.addItem(-1, UiGraphics.getStringResource(85), (byte)1, null, -1, false, null);
                    menu.addItem(-1, UiGraphics.getStringResource(32), (byte)1, null, -1, false, null);
                } else
                {
                    menu.addItem(-1, UiGraphics.getStringResource(5), (byte)1, null, -1, false, "#");
                }
                // insertMenuItems merges the extra items into the built menu. reset() runs on the
                // merged result before it is pushed.
                ScrollMenu merged = insertMenuItems(menu, extraItems);
                currentChat = null;
                merged.reset();
                formStack.addElement(merged);
            } else
            if(screenId == 10)
            {
                FormState item;
                if((item = ListView.itemAt(ListView.getSelectedIndex())).type == 6)
                {
                    ScrollMenu menu;
                    (menu = new ScrollMenu(39, UiGraphics.getStringResource(104))).addItemWithDivider(-1, UiGraphics.getStringResource(217), (byte)1, null, -1, false, null, true);
                    buildOptionsMenu(menu, true);
                    ScrollMenu merged;
                    (merged = insertMenuItems(menu, inboxMenuItems)).reset();
                    formStack.addElement(merged);
                } else
                if(item.type == 7)
                {
                    ScrollMenu menu;
                    (menu = new ScrollMenu(26, UiGraphics.getStringResource(86))).addItemWithDivider(-1, UiGraphics.getStringResource(39), (byte)1, null, -1, false, null, true);
                    buildOptionsMenu(menu, true);
                    ScrollMenu merged;
                    (merged = insertMenuItems(menu, balanceMenuItems)).reset();
                    formStack.addElement(merged);
                } else
                if(item.type == 0)
                {
                    ScrollMenu menu;
                    (menu = new ScrollMenu(2, item.text)).addItem(-1, item.collapsed ? UiGraphics.getStringResource(119) : UiGraphics.getStringResource(68), (byte)1, null, -1, false, null);
                    menu.addItem(-1, UiGraphics.getStringResource(135), (byte)1, null, -1, false, null);
                    menu.addItemWithDivider(-1, UiGraphics.getStringResource(132), (byte)1, null, -1, false, null, true);
                    buildOptionsMenu(menu, true);
                    ScrollMenu merged;
                    (merged = insertMenuItems(menu, groupMenuItems)).reset();
                    formStack.addElement(merged);
                } else
                if(item.type == 1)
                {
                    formStack.addElement(buildContactMenu(item, false, false));
                } else
                if(item.type == 8)
                {
                    ScrollMenu menu;
                    (menu = new ScrollMenu(51, UiGraphics.getStringResource(199))).addItem(-1, UiGraphics.getStringResource(314), (byte)1, null, -1, false, null);
                    menu.addItem(-1, UiGraphics.getStringResource(53), (byte)1, null, -1, true, null);
                    menu.addItem(-1, UiGraphics.getStringResource(278), (byte)1, null, -1, true, null);
                    menu.addItem(-1, UiGraphics.getStringResource(201), (byte)1, null, -1, false, null);
                    menu.addItem(-1, UiGraphics.getStringResource(200), (byte)1, null, -1, false, null);
                    menu.addItemWithDivider(-1, UiGraphics.getStringResource(102), (byte)1, null, -1, false, null, true);
                    buildOptionsMenu(menu, true);
                    ScrollMenu merged;
                    (merged = insertMenuItems(menu, profileMenuItems)).reset();
                    formStack.addElement(merged);
                }
            } else
            if(screenId == 48)
            {
                ScrollMenu menu = new ScrollMenu(38, UiGraphics.getStringResource(180));
                if(tabBar.selectedIndex == 1 && HtmlView.selectedLink >= 0)
                {
                    menu.addItem(-1, UiGraphics.getStringResource(129), (byte)1, null, -1, false, null);
                } else
                {
                    if(linkSelected)
                    {
                        menu.addItemWithDivider(-1, UiGraphics.getStringResource(65), (byte)1, null, -1, false, null, true);
                    }
                    ScrollMenu sideMenu;
                    // Only the first element of HtmlView.menus is checked for the LEFT side.
                    if(UiGraphics.hasElements(HtmlView.menus) && (sideMenu = (ScrollMenu)HtmlView.menus.elementAt(0)).label.compareTo("LEFT") == 0)
                    {
                        for(int i = 0; i < sideMenu.items.size(); i++)
                        {
                            FormField formField = (FormField)sideMenu.items.elementAt(i);
                            menu.addLink(formField.label, formField.target, formField.divider);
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
                if(newsFeed.selectedIndex >= 0)
                {
                    ScrollMenu menu;
                    (menu = new ScrollMenu(46, UiGraphics.getStringResource(180))).addItem(-1, UiGraphics.getStringResource(129), (byte)1, null, -1, false, null);
                    ScrollMenu merged;
                    (merged = insertMenuItems(menu, newsMenuItems)).reset();
                    formStack.addElement(merged);
                }
            } else
            if(screenId == 55)
            {
                ScrollMenu menu = new ScrollMenu(10, UiGraphics.getStringResource(59));
                // buildSwitchWindowMenu() is built here only to test whether it has entries. Entry 5
                // rebuilds it when chosen.
                if(buildSwitchWindowMenu().getCount() != 0)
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
                (merged = insertMenuItems(menu, roomListMenuItems)).reset();
                formStack.addElement(merged);
            }
            scheduleRedraw(Integer.MAX_VALUE);
            return;
        }
        if(cmd == backCommand)
        {
            ScrollMenu topMenu = peekForm();
            PagedTextBox overlay = peekOverlay();
            // Cancel acts on the innermost layer only, in this order: popup, input box, overlay,
            // top menu, then the current alert panel.
            if(loadingDialog != null)
            {
                loadingDialog.stop();
                loadingDialog = null;
                messageThread.signal();
                scheduleRedraw(Integer.MAX_VALUE);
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
                    if(tabBar.selectedIndex > 2)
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
                scheduleRedraw(Integer.MAX_VALUE);
            } else
            if(overlay != null)
            {
                switch(overlay.style)
                {
                case 40:
                    cameraSizeStep = 9;
                    detectingCameraSizes = false;
                    break;

                default:
                    break;
                }
                if(screenId == 17)
                {
                    popOverlay();
                }
                popOverlay();
                scheduleRedraw(Integer.MAX_VALUE);
            } else
            if(topMenu != null)
            {
                switch(topMenu.menuId)
                {
                case 24:
                    imState = 2;
                    break;

                case 28:
                    if(((ItemState)tabBar.items.elementAt(tabBar.selectedIndex)).type == 7)
                    {
                        screenId = 48;
                    }
                    break;

                default:
                    break;
                }
                popForm();
                scheduleRedraw(Integer.MAX_VALUE);
            } else
            {
                // Cancel first closes an open choice: a checked type-12 row is unchecked and
                // reset, and the screen stays where it is.
                if(formPanel.getItemType(formPanel.getSelectedIndex()) == 12 && formPanel.isChecked(formPanel.getSelectedIndex()))
                {
                    formPanel.setChecked(formPanel.getSelectedIndex(), false);
                    formPanel.resetItemState(formPanel.getSelectedIndex());
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                // Screens 14, 42 and 30 go to screen 15 and pop the overlay. All other screens
                // step back as listed below.
                if(screenId != 14 && screenId != 42 && screenId != 30)
                {
                    switch(screenId)
                    {
                    case 11:
                        if(tabBar.selectedIndex != 2)
                        {
                            screenId = 6;
                        } else
                        {
                            roomListReady = true;
                            screenId = 55;
                            roomSearch = null;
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
                        if(imState == 0)
                        {
                            advanceFlow(3);
                            break;
                        }
                        if(imState == 2)
                        {
                            imState = 4;
                            screenId = 10;
                        }
                        break;

                    case 23:
                    {
                        if(tabBar.selectedIndex > 2)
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
                        roster.collectGroups();
                        MenuPanel.variant = 0;
                        formPanel = new MenuPanel(UiGraphics.getStringResource(149), screenId, null);
                        break;
                    }

                    case 40:
                        screenId = 41;
                        break;

                    case 43:
                        screenId = 49;
                        break;

                    case 47:
                        filePicker.status = 0;
                        filePicker.result = null;
                        filePicker.message = UiGraphics.getStringResource(232);
                        break;

                    case 48:
                        selectListOpen = false;
                        break;

                    case 52:
                        screenId = 10;
                        break;

                    case 54:
                        screenId = 15;
                        break;

                    case 55:
                    {
                        roomListReady = false;
                        // On page 1, a search goes back to its form (screen 56), and anything else
                        // reloads the list. On later pages the previous page is requested: from
                        // page 3 the request asks for page 2, because pageNumber is decremented
                        // before the call.
                        if(pageNumber == 1)
                        {
                            if(roomSearch != null)
                            {
                                screenId = 56;
                                scheduleRedraw(Integer.MAX_VALUE);
                                return;
                            }
                            roomList.items.removeAllElements();
                            openRoomList();
                            break;
                        }
                        roomListReady = false;
                        roomList = new MessageList2();
                        roomList.topLevel = false;
                        String title;
                        if(roomSearch != null)
                        {
                            title = UiGraphics.getStringResource(260);
                        } else
                        {
                            title = UiGraphics.getStringResource(37);
                        }
                        roomList.addEntry(2, title, null);
                        showLoadingDialog(2, UiGraphics.getStringResource(253));
                        messageThread.sendRoomListRequest(roomSearch != null ? roomSearch : null, --pageNumber, null);
                        break;
                    }

                    default:
                        tabBar.updateState(tabBar.selectedIndex);
                        break;
                    }
                } else
                {
                    screenId = 15;
                    popOverlay();
                    scheduleRedraw(Integer.MAX_VALUE);
                }
            }
            scheduleRedraw(Integer.MAX_VALUE);
            return;
        }
        if(cmd == selectCommand)
        {
            if(screenId == 23 || screenId == 52)
            {
                if(screenId == 23)
                {
                    // A choice row acts only when it is checked. A count of -1 means nothing was
                    // chosen: choice stays "" and no branch runs. Only screen 23 calls
                    // saveItemState.
                    ChatRecord chatRecord = (ChatRecord)formPanel.items.elementAt(formPanel.getSelectedIndex());
                    if(formPanel.isChecked(formPanel.getSelectedIndex()))
                    {
                        String choice = "";
                        if(chatRecord.count >= 0)
                        {
                            choice = chatRecord.items[chatRecord.count].value;
                            formPanel.saveItemState(formPanel.getSelectedIndex());
                        }
                        if(choice.equals(UiGraphics.getStringResource(107)))
                        {
                            currentType = 65;
                            MenuPanel.variant = 1;
                            formPanel = new MenuPanel(UiGraphics.getStringResource(149), 23, null);
                        } else
                        if(choice.equals(UiGraphics.getStringResource(108)))
                        {
                            MenuPanel.variant = 2;
                            formPanel = new MenuPanel(UiGraphics.getStringResource(149), 23, null);
                        } else
                        if(choice.equals(UiGraphics.getStringResource(83)))
                        {
                            currentType = 0;
                            showTextBox(UiGraphics.getStringResource(134), "", 320, 0, currentType);
                        }
                    }
                    // The toggle runs on formPanel as it stands after the branch above, which
                    // may be the panel just built there.
                    formPanel.setChecked(formPanel.getSelectedIndex(), !formPanel.isChecked(formPanel.getSelectedIndex()));
                } else
                if(screenId == 52)
                {
                    ChatRecord chatRecord = (ChatRecord)formPanel.items.elementAt(formPanel.getSelectedIndex());
                    if(formPanel.isChecked(formPanel.getSelectedIndex()))
                    {
                        String choice = "";
                        if(chatRecord.count >= 0)
                        {
                            choice = chatRecord.items[chatRecord.count].value;
                        }
                        if(choice.equals(UiGraphics.getStringResource(83)))
                        {
                            currentType = 0;
                            showTextBox(UiGraphics.getStringResource(134), "", 320, 0, currentType);
                        }
                    }
                    formPanel.setChecked(formPanel.getSelectedIndex(), !formPanel.isChecked(formPanel.getSelectedIndex()));
                }
                scheduleRedraw(Integer.MAX_VALUE);
                return;
            }
            ScrollMenu menu = peekForm();
            // menu may be null here. It is dereferenced only after this check, so an empty stack
            // never reaches menu.isSpecial. While selectListOpen is set, the key also goes to browser
            // instead of the menu.
            if(formStack.isEmpty() || selectListOpen)
            {
                browser.resetSelectedOption();
                selectListOpen = false;
                scheduleRedraw(Integer.MAX_VALUE);
                return;
            }
            // Entries that isSpecial reports are ignored, and the method then ends without a
            // redraw.
            if(!menu.isSpecial(menu.selected))
            {
                String label = menu.getItemText(menu.selected);
                switch(menu.menuId)
                {
                case 1:
                case 2:
                case 3:
                case 26:
                case 39:
                {
                    // The hint is a link prefix, and the query is appended to it directly, so the
                    // hint must already end with its separator. A hint of "p?" for group 7 gives
                    // "p?gid=7".
                    String hint;
                    if((hint = menu.getTarget(menu.selected)) != null)
                    {
                        if(menu.menuId == 1)
                        {
                            selectedContact = ListView.itemAt(ListView.getSelectedIndex());
                            openPage((new StringBuffer(String.valueOf(hint))).append("cid=").append(selectedContact.contactId).append("&pres=").append(selectedContact.presence).toString(), null, true);
                            return;
                        }
                        if(menu.menuId == 2)
                        {
                            selectedGroup = ListView.itemAt(ListView.getSelectedIndex());
                            openPage((new StringBuffer(String.valueOf(hint))).append("gid=").append(selectedGroup.groupId).toString(), null, true);
                            return;
                        }
                        openPage(hint, null, true);
                        return;
                    }
                    break;
                }

                case 8:
                    if(currentType == 33)
                    {
                        showMessage(UiGraphics.getStringResource(232));
                        messageThread.sendMoveContact(selectedContact.contactId, menu.getId(menu.selected));
                        break;
                    }
                    if(currentType == 34)
                    {
                        if(menu.getId(menu.selected) == -1 && !menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(211)))
                        {
                            popForm();
                            showTextBox(label.equals(UiGraphics.getStringResource(12)) ? UiGraphics.getStringResource(134) : UiGraphics.getStringResource(203), "", 320, 0, 0);
                            return;
                        }
                        showMessage(UiGraphics.getStringResource(232));
                        // contactRequests is shared, so its head is read and sent while holding its
                        // lock. It must not be empty here, or firstElement throws
                        // NoSuchElementException.
                        synchronized(contactRequests)
                        {
                            contactRequest = (String[])contactRequests.firstElement();
                            messageThread.sendAcceptRequest(contactRequest[0], allowRetry, shareMobileOnAccept, menu.getId(menu.selected));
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
                        formStack.addElement(buildSwitchWindowMenu());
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
                        roomSearch = null;
                        screenId = 11;
                        formPanel = new MenuPanel(UiGraphics.getStringResource(85), screenId, null);
                        clearForms();
                    } else
                    if(label.equals(UiGraphics.getStringResource(140)))
                    {
                        showMessage(UiGraphics.getStringResource(254));
                        messageThread.sendInfoRequest(1);
                    } else
                    if(label.equals(UiGraphics.getStringResource(129)))
                    {
                        activateRoomListEntry();
                        clearForms();
                    }
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;

                case 25:
                    tabBar.updateOrAdd(selectedContact, menu.getId(menu.selected), 1);
                    clearForms();
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;

                case 27:
                    // imNetwork is one of the ids 85 to 88 of menu 27, and it selects the
                    // same slot everywhere. 85 uses profile keys 15/16/17 and setting 4. 86 uses
                    // 18/19/20 and setting 5. 87 uses 24/25/26 and setting 3. 88 uses 21/22/23 and
                    // setting 7. The resource-10 label and overlay type 30 read it later, so it is
                    // stored before imAccounts is checked.
                    imNetwork = menu.getId(menu.selected);
                    imState = 2;
                    if(imAccounts == null)
                    {
                        showMessage(UiGraphics.getStringResource(254));
                        messageThread.sendEmptyRequest((short)905);
                    } else
                    if(imNetwork == 85)
                    {
                        if(!hasImAccount1)
                        {
                            formPanel = new MenuPanel(UiGraphics.getStringResource(196), 22, UiGraphics.getStringResource(195));
                            screenId = 22;
                            clearForms();
                        } else
                        {
                            formStack.addElement(buildImNetworkMenu());
                        }
                    } else
                    if(imNetwork == 86)
                    {
                        if(!hasImAccount2)
                        {
                            formPanel = new MenuPanel(UiGraphics.getStringResource(332), 22, UiGraphics.getStringResource(331));
                            screenId = 22;
                            clearForms();
                        } else
                        {
                            formStack.addElement(buildImNetworkMenu());
                        }
                    } else
                    if(imNetwork == 87)
                    {
                        if(!hasImAccount3)
                        {
                            formPanel = new MenuPanel(UiGraphics.getStringResource(137), 22, UiGraphics.getStringResource(136));
                            screenId = 22;
                            clearForms();
                        } else
                        {
                            formStack.addElement(buildImNetworkMenu());
                        }
                    } else
                    if(imNetwork == 88)
                    {
                        if(!hasImAccount4)
                        {
                            formPanel = new MenuPanel(UiGraphics.getStringResource(18), 22, UiGraphics.getStringResource(17));
                            screenId = 22;
                            clearForms();
                        } else
                        {
                            formStack.addElement(buildImNetworkMenu());
                        }
                    }
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;

                case 28:
                    if(menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(127)))
                    {
                        // Creating the VideoSnapshotThread can fail. The catch restores the canvas
                        // and contact state and reports resource 308. TextPanel.savedTab keeps the
                        // contact index for the return through closeCommand.
                        try
                        {
                            TextPanel.savedTab = tabBar.selectedIndex;
                            clearForms();
                            cameraForm.deleteAll();
                            snapshotThread = new VideoSnapshotThread(this);
                            screenId = 45;
                            display.setCurrent(cameraForm);
                            return;
                        }
                        catch(Exception ex)
                        {
                            display.setCurrent(this);
                            tabBar.updateState(tabBar.selectedIndex);
                            addTask(UiGraphics.getStringResource(308), currentType, UiGraphics.getStringResource(113), 6, 2);
                            scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                    }
                    if(menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(126)))
                    {
                        TextPanel.savedTab = tabBar.selectedIndex;
                        screenId = 47;
                        clearForms();
                        filePicker = new InventoryList(this);
                        filePicker.mode = 0;
                        filePicker.start();
                        scheduleRedraw(Integer.MAX_VALUE);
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
                                messageThread.sendLinkRequestWithText((byte)1, "pagetype=8", false);
                                return;
                            }
                            openPage((new StringBuffer(String.valueOf(pageTypeLink))).append("pagetype=8").toString(), null, true);
                            return;
                        }
                        TextPanel.savedTab = tabBar.selectedIndex;
                        // lastContactIndex records which contact the profile link was opened for.
                        // A later result of kind "2" on screen 48 is sent to that contact.
                        lastContactIndex = tabBar.selectedIndex;
                        if(profileLink == null)
                        {
                            showMessage(UiGraphics.getStringResource(254));
                            messageThread.sendLinkRequest((byte)6, null);
                            return;
                        }
                        openPage(profileLink, null, true);
                        HtmlView.addHistory(profileLink, null);
                    }
                    return;

                // Menu 29 is the screen-6 menu. Entries with a hint come from the merged extra
                // items; all others are matched by label.
                case 29:
                {
                    String itemText = menu.getItemText(menu.selected);
                    String hint;
                    if((hint = menu.getTarget(menu.selected)) != null)
                    {
                        // The query depends on the entry's state. State 3 gives roomName=<name>,
                        // state 2 gives gcid=<name>, and others give imType=<type>&cid=<id>. The
                        // query is appended to the hint, and the result is also added to the
                        // history.
                        currentChat = tabBar.getItem(tabBar.selectedIndex);
                        String query;
                        if(currentChat.getState() == 3)
                        {
                            query = (new StringBuffer("roomName=")).append(currentChat.name).toString();
                        } else
                        if(currentChat.getState() == 2)
                        {
                            query = (new StringBuffer("gcid=")).append(currentChat.name).toString();
                        } else
                        {
                            query = (new StringBuffer("imType=")).append(currentChat.getType()).append("&cid=").append(currentChat.getId()).toString();
                        }
                        openPage((new StringBuffer(String.valueOf(menu.getTarget(menu.selected)))).append(query).toString(), null, true);
                        HtmlView.addHistory((new StringBuffer(String.valueOf(menu.getTarget(menu.selected)))).append(query).toString(), null);
                        return;
                    }
                    if(itemText.equals(UiGraphics.getStringResource(40)))
                    {
                        if(chatLink != null)
                        {
                            openPage(chatLink, null, true);
                            HtmlView.addHistory(chatLink, null);
                            return;
                        }
                        showMessage(UiGraphics.getStringResource(254));
                        messageThread.sendLinkRequest((byte)15, null);
                        return;
                    }
                    if(itemText.equals(UiGraphics.getStringResource(329)))
                    {
                        currentType = 7;
                        clearForms();
                        inputBox = new TextBox("", "", 320, 0);
                        inputBox.addCommand(sendCommand);
                        inputBox.addCommand(backCommand);
                        inputBox.addCommand(smileysCommand);
                        if(tabBar.getItem(tabBar.selectedIndex).getState() == 2 || tabBar.getItem(tabBar.selectedIndex).getState() == 3)
                        {
                            inputBox.addCommand(addNameCommand);
                        }
                        inputBox.setCommandListener(this);
                        inputBox.setTitle(UiGraphics.getStringResource(330));
                        display.setCurrent(inputBox);
                        defaultCommand = sendCommand;
                    } else
                    if(itemText.equals(UiGraphics.getStringResource(321)))
                    {
                        if((currentChat = tabBar.getItem(tabBar.selectedIndex)).getLabel() != null)
                        {
                            if(prefixLink == null)
                            {
                                showMessage(UiGraphics.getStringResource(254));
                                messageThread.sendLinkRequestWithText((byte)2, currentChat.getLabel(), false);
                            } else
                            {
                                openPage((new StringBuffer(String.valueOf(prefixLink))).append(currentChat.getLabel()).toString(), null, true);
                            }
                        }
                        currentChat = null;
                    } else
                    if(itemText.equals(UiGraphics.getStringResource(317)))
                    {
                        if((currentChat = tabBar.getItem(tabBar.selectedIndex)).getState() == 3)
                        {
                            showMessage(UiGraphics.getStringResource(166));
                            messageThread.sendRequest((short)707, currentChat.name);
                        } else
                        if(currentChat.getState() == 2)
                        {
                            showMessage(UiGraphics.getStringResource(254));
                            messageThread.sendRequest((short)754, currentChat.name);
                        }
                    } else
                    if(itemText.equals(UiGraphics.getStringResource(151)))
                    {
                        ScrollMenu list = new ScrollMenu(32, UiGraphics.getStringResource(151));
                        synchronized(roster)
                        {
                            int count = ListView.size();
                            for(int i = 0; i < count; i++)
                            {
                                // Lists contacts of type 1 that have a username and a status other
                                // than 99, excluding credentials[0]. The list is built under the
                                // roster lock.
                                if(ListView.itemAt(i).type == 1 && ListView.itemAt(i).username != null && ListView.itemAt(i).userPresence != 99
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
                        messageThread.sendRequest((short)704, tabBar.getItem(tabBar.selectedIndex).name);
                    } else
                    if(itemText.equals(UiGraphics.getStringResource(15)))
                    {
                        if(tabBar.getItem(tabBar.selectedIndex).getLabel() != null)
                        {
                            currentType = 66;
                            roster.collectGroups();
                            MenuPanel.variant = 1;
                            formPanel = new MenuPanel(UiGraphics.getStringResource(11), 23, tabBar.getItem(tabBar.selectedIndex).getLabel());
                            screenId = 23;
                            clearForms();
                        } else
                        {
                            currentType = 42;
                            showMessage(UiGraphics.getStringResource(254));
                            messageThread.sendRequest((short)754, tabBar.getItem(tabBar.selectedIndex).name);
                        }
                    } else
                    if(itemText.equals(UiGraphics.getStringResource(35)))
                    {
                        currentType = 35;
                        addTask(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(36), tabBar.getItem(tabBar.selectedIndex).getLabel()), currentType, UiGraphics.getStringResource(35), screenId, 3);
                    } else
                    if(!itemText.equals(UiGraphics.getStringResource(162)) && !itemText.equals(UiGraphics.getStringResource(163)))
                    {
                        // Entries 162 and 163 are the divider entries of the default and state-2
                        // menus, and they remove the entry. State 2 asks the server with 753;
                        // other entries are removed locally.
                        if(itemText.equals(UiGraphics.getStringResource(275)))
                        {
                            formStack.addElement(buildPictureSourceMenu(-1));
                        } else
                        if(itemText.equals(UiGraphics.getStringResource(46)))
                        {
                            TextPanel chat;
                            int chatState;
                            // State 1 opens through openCallForm directly. States 2 and 3 first send
                            // 754 or 707, with type 59.
                            if((chatState = (chat = tabBar.getItem(tabBar.selectedIndex)).getState()) == 1)
                            {
                                openCallForm(true, chat.form);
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
                            roomSearch = null;
                            screenId = 11;
                            formPanel = new MenuPanel(UiGraphics.getStringResource(85), screenId, null);
                            clearForms();
                        } else
                        if(itemText.equals(UiGraphics.getStringResource(32)))
                        {
                            roomListReady = true;
                            screenId = 55;
                            tabBar.setSelected(2);
                            clearForms();
                        } else
                        if(itemText.equals(UiGraphics.getStringResource(5)))
                        {
                            formStack.addElement(buildSwitchWindowMenu());
                        }
                    } else
                    if(tabBar.getItem(tabBar.selectedIndex).getState() == 2)
                    {
                        showMessage(UiGraphics.getStringResource(164));
                        messageThread.sendRequest((short)753, tabBar.getItem(tabBar.selectedIndex).name);
                    } else
                    {
                        tabBar.removeItem(tabBar.selectedIndex);
                        clearForms();
                    }
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }

                case 32:
                    showMessage(UiGraphics.getStringResource(152));
                    // The partner's username is passed only when the entry has no name.
                    messageThread.sendInvite(tabBar.getItem(tabBar.selectedIndex).name != null ? null : tabBar.getItem(tabBar.selectedIndex).getLabel(), menu.getItemText(menu.selected), tabBar.getItem(tabBar.selectedIndex).name);
                    return;

                case 36:
                    // Stores the row index of the choice, so the order of menu 36 defines the
                    // values of setting 8.
                    writeIntSetting(8, menu.selected);
                    popForm();
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;

                case 38:
                case 45:
                    if(menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(65)))
                    {
                        clearForms();
                        // Re-enters commandAction as if okCommand had been pressed, after the
                        // menus are cleared.
                        commandAction(okCommand, this);
                    } else
                    if(menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(31)))
                    {
                        String[] entry;
                        if((entry = HtmlView.popHistory()) != null)
                        {
                            openPage(entry[0], entry[1], true);
                        }
                    } else
                    if(menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(67)))
                    {
                        tabBar.removeItem(tabBar.selectedIndex);
                        clearForms();
                        // A saved index of 0 leads to screen 10 instead of screen 6.
                        screenId = TextPanel.savedTab != 0 ? 6 : 10;
                        tabBar.selectedIndex = TextPanel.savedTab;
                        TextPanel.savedTab = 0;
                    } else
                    {
                        String link;
                        if((link = menu.getTarget(menu.selected)) != null)
                        {
                            handleUrl(link);
                        }
                    }
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;

                case 41:
                {
                    int fieldIndex = formPanel.getSelectedIndex();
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
                        formPanel.setItemLabel(fieldIndex, entryKind == 2 ? entryName : entry);
                        formPanel.setItemHint(fieldIndex, entry);
                    } else
                    if(entryKind == 2)
                    {
                        formPanel.setItemLabel(fieldIndex, entryNumber);
                        formPanel.setItemHint(fieldIndex, entry);
                    } else
                    if(entryKind == 1)
                    {
                        // Kind 1 looks up the number by the row index of this menu, so
                        // listedNumbers rows must line up with the menu rows. An empty cache gives
                        // "", and the hint is then the bare name. Otherwise the hint takes the
                        // form "Ann (+123)".
                        String number = UiGraphics.hasElements(listedNumbers) ? (String)listedNumbers.elementAt(choice) : "";
                        formPanel.setItemLabel(fieldIndex, number);
                        formPanel.setItemHint(fieldIndex, (new StringBuffer(String.valueOf(entry))).append(number.compareTo("") == 0 ? number : (new StringBuffer(" (")).append(number).append(")").toString()).toString());
                    } else
                    {
                        formPanel.setItemLabel(fieldIndex, entry);
                        formPanel.setItemHint(fieldIndex, entry);
                    }
                    // Row 1 of the panel feeds fieldNumberToCall and any other row feeds
                    // fieldOwnNumber. The same pairing ties row 1 to record store "27" and the other
                    // row to "28" (see the resource-237 list and the call form's validation).
                    if(fieldIndex == 1)
                    {
                        fieldNumberToCall = formPanel.getItemLabel(fieldIndex);
                    } else
                    {
                        fieldOwnNumber = formPanel.getItemLabel(fieldIndex);
                    }
                    clearForms();
                    scheduleRedraw(Integer.MAX_VALUE);
                    break;
                }

                case 43:
                {
                    String choice;
                    if((choice = menu.getItemText(menu.selected)).equals(UiGraphics.getStringResource(111)))
                    {
                        clearForms();
                        // Opens a phone-style box prefilled with "+". Its result comes back as
                        // type 6 of the text box's OK command, which writes the row label and hint.
                        showTextBox(formPanel.getSelectedIndex() == 1 ? UiGraphics.getStringResource(189) : UiGraphics.getStringResource(190), "+", 320, 3, 6);
                        return;
                    }
                    if(choice.equals(UiGraphics.getStringResource(112)))
                    {
                        clearForms();
                        showTextBox(formPanel.getItemText(formPanel.getSelectedIndex()).compareTo(UiGraphics.getStringResource(189)) == 0 ? UiGraphics.getStringResource(95) : UiGraphics.getStringResource(293), "", 320, 0, 6);
                        return;
                    }
                    if(choice.equals(UiGraphics.getStringResource(269)))
                    {
                        ScrollMenu list = new ScrollMenu(41, UiGraphics.getStringResource(269));
                        // listedNumbers is rebuilt for each list. Case 41 reads it by row index.
                        listedNumbers = null;
                        listedNumbers = new Vector();
                        for(int i = 0; i < ListView.size(); i++)
                        {
                            FormState contact;
                            if((contact = ListView.itemAt(i)).type == 1)
                            {
                                if(multiSelect)
                                {
                                    list.addItem(-1, UiGraphics.isEmpty(contact.username) ? contact.title : contact.username, (byte)1, null, -1, false, null);
                                } else
                                if(!UiGraphics.isEmpty(contact.phoneNumber))
                                {
                                    list.addItem(-1, UiGraphics.isEmpty(contact.username) ? contact.title : contact.username, (byte)1, null, -1, false, null);
                                    if(listedNumbers == null)
                                    {
                                        listedNumbers = new Vector();
                                    } else
                                    {
                                        listedNumbers.addElement(contact.phoneNumber);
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
                        if((recent = readAllRecords(formPanel.getSelectedIndex() == 1 ? "27" : "28")).size() > 0)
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
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }

                case 44:
                    currentChat = tabBar.getItem(tabBar.selectedIndex);
                    // Type 44 was set by addNameCommand. The picked name is appended to the box
                    // with a space, and the box is shown again.
                    if(currentType == 44)
                    {
                        inputText = inputBox.getString().trim();
                        inputBox.setString((new StringBuffer(String.valueOf(inputText))).append(" ").append(menu.getItemText(menu.selected)).toString());
                        popForm();
                        currentType = 7;
                        display.setCurrent(inputBox);
                    } else
                    if(currentType == 42)
                    {
                        currentType = 66;
                        roster.collectGroups();
                        MenuPanel.variant = 1;
                        formPanel = new MenuPanel(UiGraphics.getStringResource(11), 23, menu.getItemText(menu.selected));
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
                        if(currentChat.getState() == 3 && roster.indexOfName(member.trim()) == -1)
                        {
                            actions.addItem(-1, UiGraphics.getStringResource(15), (byte)1, null, -1, false, null);
                        }
                        if(multiSelect)
                        {
                            actions.addItem(-1, UiGraphics.getStringResource(46), (byte)1, null, -1, false, null);
                        }
                        if(currentChat.getState() == 3)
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
                        if(currentChat.getState() == 2)
                        {
                            actions.addItem(-1, UiGraphics.getStringResource(231), (byte)1, null, -1, false, null);
                        }
                        actions.reset();
                        formStack.addElement(actions);
                    }
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;

                case 46:
                    if(menu.getItemText(menu.selected).equals(UiGraphics.getStringResource(129)))
                    {
                        handleUrl(newsFeed.getSelectedUrl());
                    }
                    return;

                case 47:
                    tabBar.setSelected(menu.getId(menu.selected));
                    clearForms();
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;

                case 48:
                {
                    String action = menu.getItemText(menu.selected);
                    ScrollMenu parent;
                    // Menu 48 is always pushed on top of menu 44, so the element just below
                    // the top is the member list. Its selected row names the member. At least two
                    // menus must be on the stack.
                    String member = (parent = (ScrollMenu)formStack.elementAt(formStack.size() - 2)).getItemText(parent.selected);
                    if(action.compareTo(UiGraphics.getStringResource(160)) == 0)
                    {
                        showMessage(UiGraphics.getStringResource(160));
                        messageThread.sendRequestPair((short)706, member, tabBar.getItem(tabBar.selectedIndex).name);
                        return;
                    }
                    if(action.compareTo(UiGraphics.getStringResource(321)) == 0)
                    {
                        if(member != null)
                        {
                            if(prefixLink == null)
                            {
                                showMessage(UiGraphics.getStringResource(254));
                                messageThread.sendLinkRequestWithText((byte)2, member.trim(), false);
                                return;
                            }
                            openPage((new StringBuffer(String.valueOf(prefixLink))).append(member.trim()).toString(), null, true);
                            return;
                        }
                    } else
                    {
                        if(action.compareTo(UiGraphics.getStringResource(231)) == 0)
                        {
                            startPrivateChat(member);
                            return;
                        }
                        if(action.compareTo(UiGraphics.getStringResource(198)) == 0)
                        {
                            showMessage(UiGraphics.getStringResource(198));
                            messageThread.sendRequestPair((short)709, member, tabBar.getItem(tabBar.selectedIndex).name);
                            return;
                        }
                        if(action.compareTo(UiGraphics.getStringResource(311)) == 0)
                        {
                            showMessage(UiGraphics.getStringResource(311));
                            messageThread.sendRequestPair((short)710, member, tabBar.getItem(tabBar.selectedIndex).name);
                            return;
                        }
                        if(action.compareTo(UiGraphics.getStringResource(46)) == 0)
                        {
                            // The member must be present in roster for this entry.
                            startCall(member, ListView.itemAt(roster.indexOfName(member)).phoneNumber);
                            return;
                        }
                        if(action.compareTo(UiGraphics.getStringResource(15)) == 0)
                        {
                            currentType = 66;
                            roster.collectGroups();
                            MenuPanel.variant = 1;
                            formPanel = new MenuPanel(UiGraphics.getStringResource(11), 23, member);
                            screenId = 23;
                            clearForms();
                            scheduleRedraw(Integer.MAX_VALUE);
                        }
                    }
                    return;
                }

                case 57:
                    // Type 67 is the type that acceptCommand handles to load and save the chosen
                    // theme.
                    addTask(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(52), menu.getItemText(menu.selected)), 67, UiGraphics.getStringResource(161), screenId, 8);
                    scheduleRedraw(Integer.MAX_VALUE);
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
                    selectedContact = ListView.itemAt(ListView.getSelectedIndex());
                    // Each account row carries its id (1, 4, 6, 8 or 5), which case 25 passes to
                    // updateOrAdd.
                    ScrollMenu accounts = new ScrollMenu(25, UiGraphics.getStringResource(231));
                    if(selectedContact.username != null && selectedContact.userPresence != 99)
                    {
                        accounts.addItem(-1, UiGraphics.getStringResource(57), (byte)1, null, 1, false, null);
                    }
                    if(imSignedIn1 && selectedContact.network1Id != null && selectedContact.network1Presence != 99)
                    {
                        accounts.addItem(-1, UiGraphics.getStringResource(58), (byte)1, null, 4, false, null);
                    }
                    if(imSignedIn2 && selectedContact.network2Id != null && selectedContact.network2Presence != 99)
                    {
                        accounts.addItem(-1, UiGraphics.getStringResource(61), (byte)1, null, 6, false, null);
                    }
                    if(imSignedIn3 && selectedContact.network3Id != null && selectedContact.network3Presence != 99)
                    {
                        accounts.addItem(-1, UiGraphics.getStringResource(56), (byte)1, null, 8, false, null);
                    }
                    if(imSignedIn4 && selectedContact.network4Id != null && selectedContact.network4Presence != 99)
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
                        tabBar.updateOrAdd(selectedContact, accounts.getId(0), 1);
                    }
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(272)) == 0)
                {
                    selectedContact = ListView.itemAt(ListView.getSelectedIndex());
                    showTextBox(UiGraphics.getStringResource(330), null, 320, 0, 8);
                    clearForms();
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(104)) == 0)
                {
                    openPage(inboxLink, null, true);
                    HtmlView.addHistory(inboxLink, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(314)) == 0)
                {
                    showUpdatePrompt();
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(319)) == 0)
                {
                    if(prefixLink == null)
                    {
                        showMessage(UiGraphics.getStringResource(254));
                        messageThread.sendLinkRequestWithText((byte)2, ListView.itemAt(ListView.getSelectedIndex()).username, false);
                        return;
                    }
                    openPage((new StringBuffer(String.valueOf(prefixLink))).append(ListView.itemAt(ListView.getSelectedIndex()).username).toString(), null, true);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(101)) == 0)
                {
                    selectedContact = ListView.itemAt(ListView.getSelectedIndex());
                    // Prefills form 9 from the selected contact by caption. Edits come back
                    // through type 11, and the form validation sends it from screen 9.
                    formPanel = new MenuPanel(UiGraphics.getStringResource(78), 9, null);
                    for(int i = 0; i < formPanel.size(); i++)
                    {
                        if(formPanel.getItemType(i) == 0)
                        {
                            if(formPanel.getItemText(i).compareTo(UiGraphics.getStringResource(98)) == 0)
                            {
                                formPanel.setItemLabel(i, selectedContact.title);
                            } else
                            if(formPanel.getItemText(i).compareTo(UiGraphics.getStringResource(185)) == 0 && selectedContact.username != null)
                            {
                                formPanel.setItemLabel(i, selectedContact.username);
                            } else
                            if(formPanel.getItemText(i).compareTo(UiGraphics.getStringResource(187)) == 0)
                            {
                                formPanel.setItemLabel(i, selectedContact.phoneNumber);
                            } else
                            if(formPanel.getItemText(i).compareTo(UiGraphics.getStringResource(197)) == 0)
                            {
                                formPanel.setItemLabel(i, selectedContact.network1Id);
                            } else
                            if(formPanel.getItemText(i).compareTo(UiGraphics.getStringResource(333)) == 0)
                            {
                                formPanel.setItemLabel(i, selectedContact.network2Id);
                            } else
                            if(formPanel.getItemText(i).compareTo(UiGraphics.getStringResource(19)) == 0)
                            {
                                formPanel.setItemLabel(i, selectedContact.network4Id);
                            } else
                            if(formPanel.getItemText(i).compareTo(UiGraphics.getStringResource(138)) == 0)
                            {
                                formPanel.setItemLabel(i, selectedContact.network3Id);
                            }
                        }
                    }
                    screenId = 9;
                    clearForms();
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(284)) == 0)
                {
                    showMessage(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(75), imNetworkName()));
                    messageThread.sendTypedRequest((short)206, menu.getId(menu.selected), 1, false);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(285)) == 0)
                {
                    showMessage(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(96), imNetworkName()));
                    messageThread.sendTypedRequest((short)302, menu.getId(menu.selected), -1, false);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(10)) == 0)
                {
                    imState = 2;
                    if(imAccounts == null)
                    {
                        showMessage(UiGraphics.getStringResource(254));
                        messageThread.sendEmptyRequest((short)905);
                        return;
                    }
                    if(imNetwork == 85)
                    {
                        formPanel = new MenuPanel(UiGraphics.getStringResource(196), 22, UiGraphics.getStringResource(195));
                        // Missing profile values become "", so the panel always receives two
                        // strings.
                        formPanel.updateInputs(imAccounts.getStringValue((short)15) != null ? imAccounts.getStringValue((short)15) : "",
                                imAccounts.getStringValue((short)16) != null ? imAccounts.getStringValue((short)16) : "");
                    } else
                    if(imNetwork == 86)
                    {
                        formPanel = new MenuPanel(UiGraphics.getStringResource(332), 22, UiGraphics.getStringResource(331));
                        formPanel.updateInputs(imAccounts.getStringValue((short)18) != null ? imAccounts.getStringValue((short)18) : "",
                                imAccounts.getStringValue((short)19) != null ? imAccounts.getStringValue((short)19) : "");
                    } else
                    if(imNetwork == 87)
                    {
                        formPanel = new MenuPanel(UiGraphics.getStringResource(137), 22, UiGraphics.getStringResource(136));
                        formPanel.updateInputs(imAccounts.getStringValue((short)24) != null ? imAccounts.getStringValue((short)24) : "",
                                imAccounts.getStringValue((short)25) != null ? imAccounts.getStringValue((short)25) : "");
                    } else
                    if(imNetwork == 88)
                    {
                        formPanel = new MenuPanel(UiGraphics.getStringResource(18), 22, UiGraphics.getStringResource(17));
                        formPanel.updateInputs(imAccounts.getStringValue((short)21) != null ? imAccounts.getStringValue((short)21) : "",
                                imAccounts.getStringValue((short)22) != null ? imAccounts.getStringValue((short)22) : "");
                    }
                    screenId = 22;
                    clearForms();
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(217)) == 0)
                {
                    openPage(inboxLink, null, true);
                    HtmlView.addHistory(inboxLink, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(119)) == 0)
                {
                    roster.setSelectedCollapsed(false, ListView.getSelectedIndex());
                    clearForms();
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(68)) == 0)
                {
                    roster.setSelectedCollapsed(true, ListView.getSelectedIndex());
                    clearForms();
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(90)) == 0)
                {
                    currentType = 21;
                    selectedContact = ListView.itemAt(ListView.getSelectedIndex());
                    addTask((new StringBuffer(String.valueOf(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(91), selectedContact.title))))
                            .append(selectedContact.network1Id == null && selectedContact.network2Id == null && selectedContact.network4Id == null && selectedContact.network3Id == null ? "" : UiGraphics.getStringResource(302)).toString(),
                            currentType, UiGraphics.getStringResource(90), screenId, 3);
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(132)) == 0)
                {
                    selectedGroup = ListView.itemAt(ListView.getSelectedIndex());
                    // Only groups with no members can be confirmed. Others get the resource-133
                    // message.
                    if(selectedGroup.memberCount == 0)
                    {
                        currentType = 22;
                        addTask(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(93), selectedGroup.text), currentType, UiGraphics.getStringResource(92), screenId, 3);
                    } else
                    {
                        addTask(UiGraphics.getStringResource(133), currentType, UiGraphics.getStringResource(324), screenId, 2);
                    }
                    scheduleRedraw(Integer.MAX_VALUE);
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
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(43)) == 0 || label.compareTo(UiGraphics.getStringResource(42)) == 0)
                {
                    openCallForm(false, ListView.itemAt(ListView.getSelectedIndex()));
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(9)) == 0 || label.compareTo(UiGraphics.getStringResource(13)) == 0)
                {
                    screenId = 52;
                    roster.collectGroups();
                    formPanel = new MenuPanel(UiGraphics.getStringResource(14), 52, null);
                    clearForms();
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(149)) == 0)
                {
                    startInviteFriend(null);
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
                        selectedGroup = ListView.itemAt(ListView.getSelectedIndex());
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
                    startSms("");
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(279)) == 0)
                {
                    formStack.addElement(buildSettingsMenu());
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(194)) == 0)
                {
                    currentType = 33;
                    formStack.addElement(buildGroupChoiceMenu(UiGraphics.getStringResource(194), false));
                    selectedContact = ListView.itemAt(ListView.getSelectedIndex());
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(278)) == 0)
                {
                    ScrollMenu presenceMenu;
                    (presenceMenu = new ScrollMenu(9, UiGraphics.getStringResource(228))).addItem(8, UiGraphics.getStringResource(216), (byte)1, presence == 1 ? "*" : null, 1, false, null);
                    presenceMenu.addItem(9, UiGraphics.getStringResource(30), (byte)1, presence == 4 ? "*" : null, 4, false, null);
                    presenceMenu.addItem(10, UiGraphics.getStringResource(38), (byte)1, presence == 3 ? "*" : null, 3, false, null);
                    presenceMenu.addItem(11, UiGraphics.getStringResource(27), (byte)1, presence == 99 ? "*" : null, 99, false, null);
                    presenceMenu.reset();
                    formStack.addElement(presenceMenu);
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(220)) == 0 || label.compareTo(UiGraphics.getStringResource(221)) == 0)
                {
                    ScrollMenu profileMenu;
                    (profileMenu = new ScrollMenu(27, UiGraphics.getStringResource(220))).addItem(-1, UiGraphics.getStringResource(195), (byte)1, null, 85, true, null);
                    profileMenu.addItem(-1, UiGraphics.getStringResource(331), (byte)1, null, 86, true, null);
                    profileMenu.addItem(-1, UiGraphics.getStringResource(136), (byte)1, null, 87, true, null);
                    profileMenu.addItem(-1, UiGraphics.getStringResource(17), (byte)1, null, 88, true, null);
                    profileMenu.reset();
                    formStack.addElement(profileMenu);
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(244)) == 0)
                {
                    // Each toggle maps 1 to 0 and any other stored value to 1, so a stored 2
                    // becomes 1. Changing setting 1 also clears the saved credentials.
                    writeIntSetting(1, readIntSetting(1) == 1 ? 0 : 1);
                    GatewayThread.saveCredentials("", "");
                    setFieldValue(UiGraphics.getStringResource(244), readIntSetting(1) == 1 ? UiGraphics.getStringResource(215) : UiGraphics.getStringResource(213));
                    scheduleRedraw(Integer.MAX_VALUE);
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
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(174)) == 0)
                {
                    writeIntSetting(13, readIntSetting(13) == 1 ? 0 : 1);
                    setFieldValue(UiGraphics.getStringResource(174), readIntSetting(13) == 1 ? UiGraphics.getStringResource(215) : UiGraphics.getStringResource(213));
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(299)) == 0)
                {
                    if(visitLink != null)
                    {
                        openPage(visitLink, null, true);
                        HtmlView.addHistory(visitLink, null);
                    } else
                    {
                        showMessage(UiGraphics.getStringResource(254));
                        messageThread.sendLinkRequest((byte)16, null);
                    }
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(53)) == 0)
                {
                    formStack.addElement(buildPictureSourceMenu(55));
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(292)) == 0)
                {
                    writeIntSetting(2, readIntSetting(2) == 1 ? 0 : 1);
                    setFieldValue(UiGraphics.getStringResource(292), readIntSetting(2) == 1 ? UiGraphics.getStringResource(215) : UiGraphics.getStringResource(213));
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(283)) == 0)
                {
                    graphicSmileys = graphicSmileys == 1 ? 0 : 1;
                    writeIntSetting(11, graphicSmileys);
                    setFieldValue(UiGraphics.getStringResource(283), graphicSmileys == 1 ? UiGraphics.getStringResource(215) : UiGraphics.getStringResource(213));
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(63)) == 0)
                {
                    showMessage(UiGraphics.getStringResource(232));
                    clearCacheRequested = true;
                    // wakes the background thread, which clears the cache
                    synchronized(this)
                    {
                        notify();
                    }
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(247)) == 0)
                {
                    addTask(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(94), imNetworkName()), 30, UiGraphics.getStringResource(247), screenId, 3);
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(48)) == 0 || label.compareTo(UiGraphics.getStringResource(49)) == 0)
                {
                    if(label.compareTo(UiGraphics.getStringResource(49)) == 0)
                    {
                        writeIntSetting(9, 0);
                    }
                    cameraSizeStep = 1;
                    // Resource 49 forces setting 9 to 0 first, so it always starts loading.
                    // Resource 48 loads only when setting 9 is already 0, and otherwise shows
                    // buildCameraSizeMenu. cameraSizeStep 1 is shown as "10%".
                    if(readIntSetting(9) == 0)
                    {
                        detectingCameraSizes = true;
                        showMessage(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(70), (new StringBuffer(String.valueOf(cameraSizeStep * 10))).append("%").toString()));
                        // wakes the background thread, which detects the camera sizes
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
                    formStack.addElement(buildCameraSizeMenu());
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(240)) == 0)
                {
                    addTask(UiGraphics.getStringResource(239), 61, UiGraphics.getStringResource(240), screenId, 6);
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(178)) == 0)
                {
                    ScrollMenu submenu;
                    (submenu = new ScrollMenu(52, UiGraphics.getStringResource(178))).addItem(-1, UiGraphics.getStringResource(13), (byte)1, null, -1, false, null);
                    submenu.addItem(-1, UiGraphics.getStringResource(84), (byte)1, null, -1, false, null);
                    submenu.reset();
                    formStack.addElement(submenu);
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(192)) == 0)
                {
                    formStack.addElement(buildContactMenu(ListView.itemAt(ListView.getSelectedIndex()), false, true));
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(2)) == 0)
                {
                    ScrollMenu submenu;
                    (submenu = new ScrollMenu(54, UiGraphics.getStringResource(2))).addItem(-1, UiGraphics.getStringResource(177), (byte)1, null, -1, false, null);
                    submenu.addItem(-1, UiGraphics.getStringResource(39), (byte)1, null, -1, false, null);
                    submenu.addItem(-1, UiGraphics.getStringResource(184), (byte)1, null, -1, true, null);
                    submenu.reset();
                    formStack.addElement(submenu);
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(184)) == 0)
                {
                    formStack.addElement(buildSettingsMenu());
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(161)) == 0)
                {
                    ScrollMenu languages = new ScrollMenu(57, UiGraphics.getStringResource(161));
                    DataPacket languageList;
                    if((languageList = loadResource("l")) != null)
                    {
                        int count = languageList.getEntryCount();
                        for(int i = 0; i < count; i++)
                        {
                            // Only odd i are listed, and each shows key i+1. For example, i=1
                            // shows key 2, whose name at key 1 is what acceptCommand loads.
                            if(i % 2 == 1)
                            {
                                languages.addItem(-1, languageList.getStringValue((short)(i + 1)), (byte)1, null, -1, false, null);
                            }
                        }
                    }
                    languages.reset();
                    formStack.addElement(languages);
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(34)) == 0)
                {
                    if(helpLink != null)
                    {
                        openPage(helpLink, null, true);
                        HtmlView.addHistory(helpLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendLinkRequest((byte)7, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(182)) == 0)
                {
                    if(forumLink != null)
                    {
                        openPage(forumLink, null, true);
                        HtmlView.addHistory(forumLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendLinkRequest((byte)5, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(177)) == 0)
                {
                    if(friendLink != null)
                    {
                        openPage(friendLink, null, true);
                        HtmlView.addHistory(friendLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendLinkRequest((byte)4, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(201)) == 0)
                {
                    if(emailLink != null)
                    {
                        openPage(emailLink, null, true);
                        HtmlView.addHistory(emailLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendLinkRequest((byte)3, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(230)) == 0)
                {
                    if(galleryLink != null)
                    {
                        openPage(galleryLink, null, true);
                        HtmlView.addHistory(galleryLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendLinkRequest((byte)14, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(102)) == 0)
                {
                    if(blogLink != null)
                    {
                        openPage(blogLink, null, true);
                        HtmlView.addHistory(blogLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendLinkRequest((byte)12, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(318)) == 0 || label.compareTo(UiGraphics.getStringResource(200)) == 0)
                {
                    if(pageTypeLink != null)
                    {
                        selectedContact = ListView.itemAt(ListView.getSelectedIndex());
                        openPage((new StringBuffer(String.valueOf(pageTypeLink))).append("cid=").append(selectedContact.contactId).append("&pres=").append(selectedContact.presence).toString(), null, true);
                        HtmlView.addHistory((new StringBuffer(String.valueOf(pageTypeLink))).append("cid=").append(selectedContact.contactId).append("&pres=").append(selectedContact.presence).toString(), null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendLinkRequest((byte)1, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(25)) == 0)
                {
                    if(mailLink != null)
                    {
                        openPage(mailLink, null, true);
                        HtmlView.addHistory(mailLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendLinkRequest((byte)13, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(41)) == 0)
                {
                    selectedContact = ListView.itemAt(ListView.getSelectedIndex());
                    if(reportLink != null)
                    {
                        openPage((new StringBuffer(String.valueOf(reportLink))).append("cid=").append(selectedContact.contactId).append("&pres=").append(selectedContact.presence).toString(), null, true);
                        HtmlView.addHistory((new StringBuffer(String.valueOf(reportLink))).append("cid=").append(selectedContact.contactId).append("&pres=").append(selectedContact.presence).toString(), null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendLinkRequest((byte)10, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(175)) == 0)
                {
                    selectedContact = ListView.itemAt(ListView.getSelectedIndex());
                    if(inviteLink != null)
                    {
                        openPage((new StringBuffer(String.valueOf(inviteLink))).append("cid=").append(selectedContact.contactId).append("&pres=").append(selectedContact.presence).toString(), null, true);
                        HtmlView.addHistory((new StringBuffer(String.valueOf(inviteLink))).append("cid=").append(selectedContact.contactId).append("&pres=").append(selectedContact.presence).toString(), null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendLinkRequest((byte)11, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(322)) == 0)
                {
                    if(settingsLink != null)
                    {
                        openPage(settingsLink, null, true);
                        HtmlView.addHistory(settingsLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendLinkRequest((byte)8, null);
                    return;
                }
                if(label.compareTo(UiGraphics.getStringResource(39)) == 0)
                {
                    if(notesLink != null)
                    {
                        openPage(notesLink, null, true);
                        HtmlView.addHistory(notesLink, null);
                        return;
                    }
                    showMessage(UiGraphics.getStringResource(254));
                    messageThread.sendLinkRequest((byte)9, null);
                    return;
                }
            }
        } else
        {
            if(cmd == pageBackCommand)
            {
                // While selectListOpen is set, Back only clears it.
                if(selectListOpen)
                {
                    selectListOpen = false;
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                String[] entry;
                if((entry = HtmlView.popHistory()) != null)
                {
                    openPage(entry[0], entry[1], true);
                }
                return;
            }
            // okCommand and sendCommand share the confirm handler in the else branch; the
            // other two commands are handled here.
            if(cmd != okCommand && cmd != sendCommand)
            {
                if(cmd == editCommand)
                {
                    // currentType is set to 50 before the switch. Any path below that opens a text
                    // box without setting its own type therefore ends in case 50 of the confirm
                    // handler.
                    currentType = 50;
                    switch(screenId)
                    {
                    case 8:
                        infoPanel.setChecked(infoPanel.getSelectedIndex(), !infoPanel.isChecked(infoPanel.getSelectedIndex()));
                        scheduleRedraw(Integer.MAX_VALUE);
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
                        if(formPanel.getItemType(formPanel.getSelectedIndex()) != 0 && formPanel.getItemType(formPanel.getSelectedIndex()) != 1
                                && formPanel.getItemType(formPanel.getSelectedIndex()) != 16 && formPanel.getItemType(formPanel.getSelectedIndex()) != 9)
                        {
                            if(formPanel.getItemType(formPanel.getSelectedIndex()) == 6)
                            {
                                if(screenId == 13)
                                {
                                    // items 6 and 7 act as a pair of radio buttons
                                    if(formPanel.getSelectedIndex() == 6)
                                    {
                                        formPanel.setChecked(6, true);
                                        formPanel.setChecked(7, false);
                                    } else
                                    if(formPanel.getSelectedIndex() == 7)
                                    {
                                        formPanel.setChecked(7, true);
                                        formPanel.setChecked(6, false);
                                    }
                                } else
                                {
                                    formPanel.setChecked(formPanel.getSelectedIndex(), !formPanel.isChecked(formPanel.getSelectedIndex()));
                                }
                                scheduleRedraw(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        // The caption-185 text field is not editable on screen 9.
                        if(screenId == 9 && formPanel.getItemType(formPanel.getSelectedIndex()) == 0 && formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(185)))
                        {
                            break;
                        }
                        if(screenId == 13 && formPanel.getItemType(formPanel.getSelectedIndex()) == 0 && formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(227)))
                        {
                            // Constraint 2 is TextField.NUMERIC.
                            showTextBox(formPanel.getItemText(formPanel.getSelectedIndex()), formPanel.getItemLabel(formPanel.getSelectedIndex()) != null ? formPanel.getItemLabel(formPanel.getSelectedIndex()) : "", 320,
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
                        showTextBox(formPanel.getItemText(formPanel.getSelectedIndex()), formPanel.getItemLabel(formPanel.getSelectedIndex()) != null ? formPanel.getItemLabel(formPanel.getSelectedIndex()) : "", 320,
                                formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(187)) ? 3
                                : formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(223)) && screenId != 30 ? 65536 : 0, currentType);
                        return;

                    case 17:
                        if(formPanel.getItemType(formPanel.getSelectedIndex()) == 3)
                        {
                            formStack.addElement(buildNumberSourceMenu());
                        } else
                        if(formPanel.getItemType(formPanel.getSelectedIndex()) == 6)
                        {
                            ChatRecord chatRecord = (ChatRecord)formPanel.items.elementAt(formPanel.getSelectedIndex());
                            formPanel.setChecked(formPanel.getSelectedIndex(), !chatRecord.enabled);
                        }
                        scheduleRedraw(Integer.MAX_VALUE);
                        return;

                    default:
                    {
                        // Type 27 applies unless the screen sets its own. Screens 40 and 14 use
                        // phone boxes.
                        currentType = 27;
                        int constraints = 0;
                        if(screenId == 23)
                        {
                            if(formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(187)))
                            {
                                constraints = 3;
                            }
                        } else
                        if(screenId == 52)
                        {
                            if(formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(187)))
                            {
                                constraints = 3;
                            }
                        } else
                        if(screenId == 17)
                        {
                            if(formPanel.getItemType(formPanel.getSelectedIndex()) == 6)
                            {
                                formPanel.setChecked(formPanel.getSelectedIndex(), !formPanel.isChecked(formPanel.getSelectedIndex()));
                                scheduleRedraw(Integer.MAX_VALUE);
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
                        showTextBox(formPanel.getItemText(formPanel.getSelectedIndex()), formPanel.getItemLabel(formPanel.getSelectedIndex()) != null ? formPanel.getItemLabel(formPanel.getSelectedIndex()) : "", 320,
                                constraints, currentType);
                        return;
                    }
                    }
                } else
                if(cmd == exitCommand)
                {
                    // Screens 15, 42 and 49 return to the start at once. Every other screen sends
                    // request 300 with type 68, the same as resource 117 (Exit).
                    if(screenId != 15 && screenId != 42 && screenId != 49)
                    {
                        currentType = 68;
                        showMessage(UiGraphics.getStringResource(172));
                        messageThread.sendEmptyRequest((short)300);
                        return;
                    }
                    midlet.exitApp();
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
                                messageThread.sendNewGroup(inputBox.getString());
                                return;
                            }
                            if(currentType == 10)
                            {
                                showMessage(UiGraphics.getStringResource(232));
                                messageThread.sendGroupRename(inputBox.getString(), selectedGroup.groupId);
                                return;
                            }
                            if(currentType == 8)
                            {
                                showMessage(UiGraphics.getStringResource(232));
                                messageThread.sendMessage((short)9, selectedContact.username, selectedContact.contactId, inputBox.getString(), null, (short)1);
                            }
                        }
                        return;

                    // This is step one of a two-box chain. The first text is kept in inputText,
                    // and a phone box of type 2 opens. The prefill is defaultInput, or else the
                    // selected contact's number.
                    case 1:
                        inputText = inputBox.getString();
                        showTextBox(UiGraphics.getStringResource(187), !UiGraphics.isEmpty(defaultInput) ? defaultInput : selectedContact != null && selectedContact.phoneNumber != null ? selectedContact.phoneNumber : "", 320, 3, 2);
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
                    // type 5 box, and cancelling type 5 reopens the type 4 box empty.
                    case 4:
                        if(hasText())
                        {
                            stripTrailingNul();
                            inputText = inputBox.getString();
                            showTextBox(UiGraphics.getStringResource(98), "", 320, 0, 5);
                        }
                        return;

                    // The group choice appears only when buildGroupChoiceMenu offers more than one entry.
                    // Otherwise the method returns and the box stays current.
                    case 5:
                        if(inputBox.getString() != null && !inputBox.getString().trim().equals(""))
                        {
                            ScrollMenu groups;
                            if((groups = buildGroupChoiceMenu(UiGraphics.getStringResource(16), false)).getCount() > 1)
                            {
                                formStack.addElement(groups);
                                scheduleRedraw(Integer.MAX_VALUE);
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
                            formPanel.setItemLabel(formPanel.getSelectedIndex(), inputBox.getString().toLowerCase());
                            break;
                        }
                        stripTrailingNul();
                        text = inputBox.getString();
                        formPanel.setItemLabel(formPanel.getSelectedIndex(), text);
                        // Type 6 comes from the boxes of menu 43. It also stores the hint, and by
                        // box title it sets fieldNumberToCall (title 95) or fieldOwnNumber (title 293),
                        // the same fields that case 41 fills.
                        if(currentType == 6)
                        {
                            formPanel.setItemHint(formPanel.getSelectedIndex(), text);
                            if(inputBox.getTitle().equals(UiGraphics.getStringResource(95)))
                            {
                                fieldNumberToCall = text;
                                break;
                            }
                            if(inputBox.getTitle().equals(UiGraphics.getStringResource(293)))
                            {
                                fieldOwnNumber = text;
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
                            // other code synchronizing on tabBar cannot change it in between.
                            synchronized(tabBar)
                            {
                                currentChat = tabBar.getItem(tabBar.selectedIndex);
                                // Text starting with "/" is sent but is not passed to addMessage for
                                // the entry.
                                if(!message.startsWith("/"))
                                {
                                    currentChat.addMessage(0, GatewayThread.credentials[0], message, ThumbnailGrid.matchKeywords(message), (short)1);
                                }
                                // The recipient is the first available of: name, id, description,
                                // then the second to fifth names. If none is set, nothing is sent,
                                // but screen 6 is still shown.
                                if(currentChat.name != null)
                                {
                                    messageThread.sendMessageToChat((short)currentChat.getType(), currentChat.name, message, currentChat.getState(), null, (short)1);
                                } else
                                if(currentChat.getId() != -1)
                                {
                                    messageThread.sendMessage((short)currentChat.getType(), currentChat.getValueByType(), currentChat.getId(), message, null, (short)1);
                                } else
                                if(currentChat.getDescription() != null)
                                {
                                    messageThread.sendMessage((short)currentChat.getType(), currentChat.getDescription(), -1, message, null, (short)1);
                                } else
                                if(currentChat.getLabel() != null)
                                {
                                    messageThread.sendMessage((short)currentChat.getType(), currentChat.getLabel(), -1, message, null, (short)1);
                                } else
                                if(currentChat.getSubtitle() != null)
                                {
                                    messageThread.sendMessage((short)currentChat.getType(), currentChat.getSubtitle(), -1, message, null, (short)1);
                                } else
                                if(currentChat.getDetail() != null)
                                {
                                    messageThread.sendMessage((short)currentChat.getType(), currentChat.getDetail(), -1, message, null, (short)1);
                                } else
                                if(currentChat.getExtra() != null)
                                {
                                    messageThread.sendMessage((short)currentChat.getType(), currentChat.getExtra(), -1, message, null, (short)1);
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
                            (chatContact = new FormState(inputBox.getString().toLowerCase(), 1, 1, 0)).setAttribute(57, inputBox.getString().toLowerCase());
                            tabBar.updateOrAdd(chatContact, 1, 1);
                            break;
                        }
                        return;

                    case 47:
                        browser.setInputValue(inputBox.getString());
                        break;

                    case 50:
                        if(formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(185)))
                        {
                            formPanel.setItemLabel(formPanel.getSelectedIndex(), inputBox.getString().toLowerCase());
                            break;
                        }
                        formPanel.setItemLabel(formPanel.getSelectedIndex(), inputBox.getString());
                        break;

                    case 54:
                        showMessage(UiGraphics.getStringResource(314));
                        messageThread.sendStatusMessage(inputBox.getString());
                        clearForms();
                        break;

                    default:
                        break;
                    }
                    display.setCurrent(this);
                    scheduleRedraw(Integer.MAX_VALUE);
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
                        announcementText = null;
                        announcementOpen = false;
                        popOverlay();
                        currentType = 0;
                        advanceFlow(3);
                        // Entry 1 of tabBar is marked inactive after the session reset.
                        stopTabBlinking();
                        ((ItemState)tabBar.items.elementAt(1)).setUnread(false);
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
                        messageThread.sendCodeRequest((short)406, selectedContact.contactId);
                        return;

                    case 22:
                        showMessage(UiGraphics.getStringResource(232));
                        messageThread.sendCodeRequest((short)409, selectedGroup.groupId);
                        return;

                    case 23:
                        popOverlay();
                        clearForms();
                        screenId = 41;
                        break;

                    case 28:
                        popOverlay();
                        dialPhone(inputText);
                        break;

                    case 29:
                        showMessage(UiGraphics.getStringResource(251));
                        messageThread.sendCallRequest(inputText, defaultInput, 0, 1);
                        break;

                    // Clears the two profile values for imNetwork by storing empty strings.
                    // imAccounts is created with id 906 when none was loaded.
                    case 30:
                        imState = 3;
                        if(imAccounts == null)
                        {
                            imAccounts = new DataPacket((short)906);
                        }
                        if(imNetwork == 85)
                        {
                            showMessage(UiGraphics.getStringResource(248));
                            imAccounts.putEntry(new TypedValue((short)15, ""));
                            imAccounts.putEntry(new TypedValue((short)16, ""));
                        } else
                        if(imNetwork == 86)
                        {
                            showMessage(UiGraphics.getStringResource(249));
                            imAccounts.putEntry(new TypedValue((short)18, ""));
                            imAccounts.putEntry(new TypedValue((short)19, ""));
                        } else
                        if(imNetwork == 88)
                        {
                            showMessage(UiGraphics.getStringResource(245));
                            imAccounts.putEntry(new TypedValue((short)21, ""));
                            imAccounts.putEntry(new TypedValue((short)22, ""));
                        } else
                        if(imNetwork == 87)
                        {
                            showMessage(UiGraphics.getStringResource(246));
                            imAccounts.putEntry(new TypedValue((short)24, ""));
                            imAccounts.putEntry(new TypedValue((short)25, ""));
                        }
                        messageThread.sendProfileRequest();
                        break;

                    case 35:
                        showMessage(UiGraphics.getStringResource(232));
                        messageThread.sendBlockRequest(tabBar.getItem(tabBar.selectedIndex).getLabel(), true);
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
                        // The category follows the form validation's rule: resource 211 becomes -1,
                        // and any other value is parsed as an int.
                        messageThread.sendSmsInvite(fieldMobile, fieldDisplayName, shareMobile ? (byte)1 : (byte)0,
                                chosenGroupId != null && !chosenGroupId.equals(UiGraphics.getStringResource(211)) ? Integer.parseInt(chosenGroupId) : -1);
                        break;

                    case 61:
                        clearForms();
                        popOverlay();
                        clearServerStore();
                        break;
                    }
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }
                switch(screenId)
                {
                case 8:
                    if(infoPanel.getItemText(infoPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(21)))
                    {
                        allowRetry = true;
                        shareMobileOnAccept = true;
                        // allowRetry and shareMobileOnAccept start true. Each is cleared when its checkbox
                        // (caption 15 or 280) is unchecked.
                        for(int i = 0; i < infoPanel.size(); i++)
                        {
                            if(infoPanel.getItemType(i) == 6)
                            {
                                if(infoPanel.getItemLabel(i).equals(UiGraphics.getStringResource(15)))
                                {
                                    if(!infoPanel.isChecked(i))
                                    {
                                        allowRetry = false;
                                    }
                                } else
                                if(infoPanel.getItemLabel(i).equals(UiGraphics.getStringResource(280)) && !infoPanel.isChecked(i))
                                {
                                    shareMobileOnAccept = false;
                                }
                            }
                        }
                        ScrollMenu groups;
                        // With more than one group and allowRetry set, the choice goes through
                        // menu 8 with type 34, handled by its select command. Otherwise the first
                        // group's id is sent at once.
                        if((groups = buildGroupChoiceMenu(UiGraphics.getStringResource(16), true)).getCount() > 1 && allowRetry)
                        {
                            currentType = 34;
                            formStack.addElement(groups);
                            display.setCurrent(this);
                            scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        showMessage(UiGraphics.getStringResource(232));
                        synchronized(contactRequests)
                        {
                            contactRequest = (String[])contactRequests.firstElement();
                            messageThread.sendAcceptRequest(contactRequest[0], allowRetry, shareMobileOnAccept, groups.getId(0));
                        }
                        return;
                    }
                    if(infoPanel.getItemText(infoPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(243)))
                    {
                        showMessage(UiGraphics.getStringResource(232));
                        synchronized(contactRequests)
                        {
                            String[] item = (String[])contactRequests.firstElement();
                            messageThread.sendRequest((short)414, item[0]);
                        }
                        return;
                    }
                    if(infoPanel.getItemText(infoPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(320)))
                    {
                        synchronized(contactRequests)
                        {
                            openPage(((String[])contactRequests.firstElement())[1], null, true);
                        }
                        scheduleRedraw(Integer.MAX_VALUE);
                        return;
                    }
                    // Resource 286 removes only the head of contactRequests, and 287 removes all of
                    // it. Both refresh the selected contact.
                    if(infoPanel.getItemText(infoPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(286)))
                    {
                        System.out.println("boo");
                        synchronized(contactRequests)
                        {
                            System.out.println("boo1");
                            contactRequests.removeElementAt(0);
                            tabBar.setSelected(tabBar.selectedIndex);
                            System.out.println((new StringBuffer("boo:")).append(screenId).toString());
                        }
                        scheduleRedraw(Integer.MAX_VALUE);
                        return;
                    }
                    if(infoPanel.getItemText(infoPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(287)))
                    {
                        synchronized(contactRequests)
                        {
                            contactRequests.removeAllElements();
                            tabBar.setSelected(tabBar.selectedIndex);
                        }
                        System.out.println("boo--");
                        scheduleRedraw(Integer.MAX_VALUE);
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
                case 53:
                case 54:
                case 56:
                {
                    PagedTextBox errorBox = new PagedTextBox(2, UiGraphics.getStringResource(113));
                    // Resource 140 sends a ping whose code depends on the screen: 17 sends 4, 30
                    // sends 5, 11 sends 2, and 56 sends 1.
                    if(formPanel.getItemText(formPanel.getSelectedIndex()).compareTo(UiGraphics.getStringResource(140)) == 0)
                    {
                        if(screenId == 17)
                        {
                            showMessage(UiGraphics.getStringResource(254));
                            messageThread.sendInfoRequest(4);
                        } else
                        if(screenId == 30)
                        {
                            showMessage(UiGraphics.getStringResource(254));
                            messageThread.sendInfoRequest(5);
                        } else
                        if(screenId == 11)
                        {
                            showMessage(UiGraphics.getStringResource(254));
                            messageThread.sendInfoRequest(2);
                        } else
                        if(screenId == 56)
                        {
                            showMessage(UiGraphics.getStringResource(254));
                            messageThread.sendInfoRequest(1);
                        }
                    } else
                    {
                        if(formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(77)))
                        {
                            screenId = 54;
                            scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        if(formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(179)))
                        {
                            screenId = 13;
                            scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        if(formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(303)))
                        {
                            // Drops the connection and the stored strings before requesting 2, the
                            // same start as screen 49.
                            inLoginFlow = true;
                            messageThread.connection = null;
                            deleteStringSettings();
                            showLoadingDialog(1, UiGraphics.getStringResource(298));
                            messageThread.sendEmptyRequest((short)2);
                            scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        if(formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(110)))
                        {
                            showTextBox(UiGraphics.getStringResource(110), "", 320, 2, 13);
                            return;
                        }
                        if(formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(252)))
                        {
                            screenId = 40;
                        } else
                        if(formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(288)))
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
                        if(formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(123)))
                        {
                            screenId = 14;
                        } else
                        if(!formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(241)))
                        {
                            // Every collected value is reset before the loop. A field that this
                            // form lacks is therefore sent as null, and nothing carries over from
                            // a form submitted earlier.
                            validForm = true;
                            shareMobile = false;
                            fieldUsername = null;
                            fieldPassword = null;
                            fieldMobile = null;
                            fieldNumberToCall = null;
                            fieldOwnNumber = null;
                            fieldRoomText = null;
                            fieldRoshanUsername = null;
                            fieldDisplayName = null;
                            fieldNetwork1Id = null;
                            fieldNetwork4Id = null;
                            fieldNetwork2Id = null;
                            fieldNetwork3Id = null;
                            fieldServerHost = null;
                            fieldServerPort = null;
                            useTcp = false;
                            useHttp = false;
                            currentCaption = null;
                            currentValue = null;
                            currentValid = false;
                            chosenGroupId = null;
                            String captchaAnswer = null;
                            // collect and validate every field of the form
                            for(int i = 0; i < formPanel.size(); i++)
                            {
                                // The loop stops at the first failing required field and leaves
                                // that field's message in errorBox. Later rows are not read, so
                                // checkbox settings after the failure are not written. Checkbox
                                // settings before it are already stored even though the form is
                                // rejected.
                                currentCaption = formPanel.getItemText(i);
                                // A value counts as present only when it is non-null, non-empty
                                // and not a lone "+". A phone box left at its "+" prefill
                                // therefore fails the required-field checks.
                                currentValid = (currentValue = formPanel.getItemLabel(i)) != null && currentValue.length() > 0 && currentValue.compareTo("+") != 0;
                                // Item types 0, 16 and 3 are matched by caption in the else
                                // branches. The other types are handled by type: 9 is the phone
                                // field, 1 the caption-223 field, 12 a choice, and 6 a checkbox.
                                if(formPanel.getItemType(i) != 0 && formPanel.getItemType(i) != 16 && formPanel.getItemType(i) != 3)
                                {
                                    if(formPanel.getItemType(i) == 9)
                                    {
                                        if(currentCaption.equals(UiGraphics.getStringResource(187)))
                                        {
                                            // The phone field is optional only on screen 9. On
                                            // other screens an empty one fails.
                                            if(currentValid)
                                            {
                                                fieldMobile = currentValue;
                                            } else
                                            if(screenId != 9)
                                            {
                                                validForm = false;
                                                errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentCaption));
                                                break;
                                            }
                                        }
                                    } else
                                    if(formPanel.getItemType(i) == 1)
                                    {
                                        if(currentCaption.equals(UiGraphics.getStringResource(223)))
                                        {
                                            if(!currentValid)
                                            {
                                                validForm = false;
                                                errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentCaption));
                                                break;
                                            }
                                            fieldPassword = currentValue;
                                            if(screenId == 15)
                                            {
                                                fieldPassword = currentValue.toString();
                                            }
                                        }
                                    } else
                                    if(formPanel.getItemType(i) == 12)
                                    {
                                        // On screen 23, a panel count of 2 is rejected outright. A
                                        // choice with count 1 marks the form invalid without
                                        // stopping the loop, so a later failure replaces its
                                        // message. Any count other than -1 takes the chosen
                                        // sub-kind as the category.
                                        if(screenId == 23)
                                        {
                                            ChatRecord chatRecord = (ChatRecord)formPanel.items.elementAt(i);
                                            if(formPanel.choiceRowCount == 2)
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
                                                chosenGroupId = chatRecord.items[chatRecord.count].value;
                                            }
                                        } else
                                        if(screenId == 52)
                                        {
                                            ChatRecord chatRecord;
                                            if((chatRecord = (ChatRecord)formPanel.items.elementAt(i)).count == 1)
                                            {
                                                validForm = false;
                                                errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), UiGraphics.getStringResource(134)));
                                            }
                                            if(chatRecord.count != -1)
                                            {
                                                chosenGroupId = chatRecord.items[chatRecord.count].value;
                                            }
                                        }
                                    } else
                                    if(formPanel.getItemType(i) == 6)
                                    {
                                        // A "TC" checkbox must be checked, or the form fails with
                                        // resource 337.
                                        if(formPanel.getItemLabel(i).equals("TC"))
                                        {
                                            if(!formPanel.isChecked(i))
                                            {
                                                validForm = false;
                                                errorBox.setText(UiGraphics.getStringResource(337));
                                                break;
                                            }
                                        } else
                                        if(formPanel.getItemLabel(i).equals(UiGraphics.getStringResource(297)))
                                        {
                                            // Resources 297 and 141 choose between useTcp and
                                            // useHttp. If both are checked, the later row
                                            // wins.
                                            if(formPanel.isChecked(i))
                                            {
                                                useTcp = true;
                                                useHttp = false;
                                            }
                                        } else
                                        if(formPanel.getItemLabel(i).equals(UiGraphics.getStringResource(141)))
                                        {
                                            if(formPanel.isChecked(i))
                                            {
                                                useTcp = false;
                                                useHttp = true;
                                            }
                                        } else
                                        if(formPanel.getItemLabel(i).equals(UiGraphics.getStringResource(280)))
                                        {
                                            shareMobile = formPanel.isChecked(i);
                                        } else
                                        if(formPanel.getItemLabel(i).equals(UiGraphics.getStringResource(256)))
                                        {
                                            // The checkboxes from here on are written to settings
                                            // at once, during validation, whatever the final
                                            // outcome.
                                            writeIntSetting(1, formPanel.isChecked(i) ? 1 : 0);
                                        } else
                                        if(formPanel.getItemLabel(i).equals(UiGraphics.getStringResource(28)))
                                        {
                                            writeIntSetting(16, formPanel.isChecked(i) ? 1 : 0);
                                        } else
                                        if(formPanel.getItemLabel(i).equals(UiGraphics.getStringResource(174)))
                                        {
                                            writeIntSetting(13, formPanel.isChecked(i) ? 1 : 0);
                                            if(formPanel.isChecked(i))
                                            {
                                                presence = 99;
                                            }
                                        } else
                                        if(formPanel.getItemLabel(i).equals(UiGraphics.getStringResource(44)))
                                        {
                                            // Setting 15 stores 2 when checked and 1 when
                                            // unchecked, unlike the 0/1 checkboxes. Case 17 below
                                            // reads it when extraCallModes is set.
                                            writeIntSetting(15, formPanel.isChecked(i) ? 2 : 1);
                                        } else
                                        {
                                            // Any other checkbox is mapped by caption to the same
                                            // settings that the profile toggles use: 195 to 4, 331
                                            // to 5, 17 to 7, 136 to 3. An unmatched caption writes
                                            // setting 6.
                                            int settingId;
                                            if(formPanel.getItemText(i).equals(UiGraphics.getStringResource(195)))
                                            {
                                                settingId = 4;
                                            } else
                                            if(formPanel.getItemText(i).equals(UiGraphics.getStringResource(331)))
                                            {
                                                settingId = 5;
                                            } else
                                            if(formPanel.getItemText(i).equals(UiGraphics.getStringResource(17)))
                                            {
                                                settingId = 7;
                                            } else
                                            if(formPanel.getItemText(i).equals(UiGraphics.getStringResource(136)))
                                            {
                                                settingId = 3;
                                            } else
                                            {
                                                settingId = 6;
                                            }
                                            writeIntSetting(settingId, formPanel.isChecked(i) ? 1 : 0);
                                        }
                                    }
                                } else
                                if(currentCaption.equals(UiGraphics.getStringResource(316)))
                                {
                                    if(!currentValid)
                                    {
                                        validForm = false;
                                        errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentCaption));
                                        break;
                                    }
                                    fieldUsername = formPanel.getItemLabel(i);
                                    if(screenId == 15)
                                    {
                                        fieldRoshanUsername = currentValue;
                                    }
                                } else
                                if(!currentCaption.equals(UiGraphics.getStringResource(98)) && !currentCaption.equals(UiGraphics.getStringResource(342)) && !currentCaption.equals(UiGraphics.getStringResource(202)))
                                {
                                    if(currentCaption.equals(UiGraphics.getStringResource(185)))
                                    {
                                        if(currentValid)
                                        {
                                            fieldRoshanUsername = currentValue;
                                        } else
                                        if(screenId != 9)
                                        {
                                            validForm = false;
                                            errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentCaption));
                                            break;
                                        }
                                    } else
                                    if(currentCaption.equals(UiGraphics.getStringResource(197)))
                                    {
                                        if(currentValid)
                                        {
                                            fieldNetwork1Id = currentValue;
                                        }
                                    } else
                                    if(currentCaption.equals(UiGraphics.getStringResource(19)))
                                    {
                                        if(currentValid)
                                        {
                                            fieldNetwork4Id = currentValue;
                                        }
                                    } else
                                    if(currentCaption.equals(UiGraphics.getStringResource(138)))
                                    {
                                        if(currentValid)
                                        {
                                            fieldNetwork3Id = currentValue;
                                        }
                                    } else
                                    if(currentCaption.equals(UiGraphics.getStringResource(333)))
                                    {
                                        if(currentValid)
                                        {
                                            fieldNetwork2Id = currentValue;
                                        }
                                    } else
                                    if(currentCaption.equals(UiGraphics.getStringResource(223)))
                                    {
                                        if(!currentValid)
                                        {
                                            validForm = false;
                                            errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentCaption));
                                            break;
                                        }
                                        fieldPassword = currentValue;
                                    } else
                                    if(currentCaption.equals(UiGraphics.getStringResource(257)))
                                    {
                                        if(!currentValid)
                                        {
                                            validForm = false;
                                            errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentCaption));
                                            break;
                                        }
                                        captchaAnswer = currentValue;
                                    } else
                                    if(currentCaption.equals(UiGraphics.getStringResource(187)))
                                    {
                                        if(currentValid)
                                        {
                                            fieldMobile = currentValue;
                                        } else
                                        if(screenId != 9)
                                        {
                                            validForm = false;
                                            errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentCaption));
                                            break;
                                        }
                                    } else
                                    if(currentCaption.equals(UiGraphics.getStringResource(189)))
                                    {
                                        if(!currentValid)
                                        {
                                            validForm = false;
                                            errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentCaption));
                                            break;
                                        }
                                        fieldNumberToCall = currentValue;
                                    } else
                                    if(currentCaption.equals(UiGraphics.getStringResource(190)))
                                    {
                                        if(!currentValid)
                                        {
                                            validForm = false;
                                            errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentCaption));
                                            break;
                                        }
                                        fieldOwnNumber = currentValue;
                                    } else
                                    if(!currentCaption.equals(UiGraphics.getStringResource(258)) && !currentCaption.equals(UiGraphics.getStringResource(204)))
                                    {
                                        if(currentCaption.equals(UiGraphics.getStringResource(277)))
                                        {
                                            if(!currentValid)
                                            {
                                                validForm = false;
                                                errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentCaption));
                                                break;
                                            }
                                            fieldServerHost = currentValue;
                                        } else
                                        if(currentCaption.equals(UiGraphics.getStringResource(227)))
                                        {
                                            if(!currentValid)
                                            {
                                                validForm = false;
                                                errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentCaption));
                                                break;
                                            }
                                            fieldServerPort = currentValue;
                                        }
                                    } else
                                    {
                                        if(!currentValid)
                                        {
                                            validForm = false;
                                            errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentCaption));
                                            break;
                                        }
                                        fieldRoomText = currentValue;
                                    }
                                } else
                                {
                                    // Only captions 98, 342 and 202 reach here. The value must
                                    // also hold more than whitespace, and it becomes fieldDisplayName.
                                    if(!currentValid || currentValue.trim().equals(""))
                                    {
                                        validForm = false;
                                        errorBox.setText(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(158), currentCaption));
                                        break;
                                    }
                                    fieldDisplayName = currentValue;
                                }
                            }
                            if(validForm)
                            {
                                switch(screenId)
                                {
                                // selectedContact was set when Edit details opened this form.
                                case 9:
                                    showMessage(UiGraphics.getStringResource(232));
                                    messageThread.sendContactUpdate(fieldDisplayName, fieldMobile, fieldRoshanUsername, fieldNetwork1Id, fieldNetwork2Id, fieldNetwork4Id, fieldNetwork3Id, selectedContact.contactId, selectedContact.groupId);
                                    break;

                                case 11:
                                    showMessage(UiGraphics.getStringResource(232));
                                    messageThread.sendRequest((short)705, fieldRoomText);
                                    break;

                                case 13:
                                    // useTcp switches to gateway mode, taking host and port
                                    // from captions 277 and 227 (fieldServerHost and fieldServerPort).
                                    // useHttp picks MODE_HTTP. With neither set, connectionMode is
                                    // left unchanged.
                                    inLoginFlow = true;
                                    if(useTcp)
                                    {
                                        Main.connectionMode = Main.MODE_TCP;
                                        GatewayThread.gatewayHost = fieldServerHost;
                                        GatewayThread.gatewayPort = fieldServerPort;
                                    } else
                                    if(useHttp)
                                    {
                                        Main.connectionMode = Main.MODE_HTTP;
                                    }
                                    showLoadingDialog(1, UiGraphics.getStringResource(298));
                                    messageThread.sendEmptyRequest((short)2);
                                    break;

                                case 14:
                                    showMessage(UiGraphics.getStringResource(253));
                                    messageThread.sendPasswordRequest(fieldMobile);
                                    break;

                                case 15:
                                    showLoadingDialog(1, UiGraphics.getStringResource(73));
                                    // fieldRoshanUsername comes from caption 316 on screen 15 or
                                    // from caption 185. fieldPassword comes from caption 223.
                                    messageThread.login(fieldRoshanUsername, fieldPassword);
                                    break;

                                case 17:
                                    showMessage(UiGraphics.getStringResource(254));
                                    if(formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(45)))
                                    {
                                        // The hints of rows 1 and 4 are stored in records "27" and
                                        // "28". These are the stores that the resource-237 list
                                        // reads back.
                                        replaceRecord("27", formPanel.getItemHint(1));
                                        replaceRecord("28", formPanel.getItemHint(4));
                                        // With extraCallModes the last argument is setting 15 (1 or
                                        // 2), otherwise it is 1. The resource-69 choice always
                                        // sends 0.
                                        messageThread.sendCallRequest(fieldOwnNumber, fieldNumberToCall, 1, extraCallModes ? readIntSetting(15) : 1);
                                        break;
                                    }
                                    if(formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(69)))
                                    {
                                        messageThread.sendCallRequest(fieldOwnNumber, fieldNumberToCall, 1, 0);
                                    }
                                    break;

                                // Each slot stores its two fields plus a byte 0 in its third key,
                                // then sends the whole packet.
                                case 22:
                                    if(imAccounts == null)
                                    {
                                        imAccounts = new DataPacket((short)906);
                                    }
                                    if(imNetwork == 85)
                                    {
                                        showMessage(UiGraphics.getStringResource(232));
                                        imAccounts.putEntry(new TypedValue((short)15, fieldUsername));
                                        imAccounts.putEntry(new TypedValue((short)16, fieldPassword));
                                        imAccounts.putEntry(new TypedValue((short)17, (byte)0));
                                    } else
                                    if(imNetwork == 86)
                                    {
                                        showMessage(UiGraphics.getStringResource(232));
                                        imAccounts.putEntry(new TypedValue((short)18, fieldUsername));
                                        imAccounts.putEntry(new TypedValue((short)19, fieldPassword));
                                        imAccounts.putEntry(new TypedValue((short)20, (byte)0));
                                    } else
                                    if(imNetwork == 87)
                                    {
                                        showMessage(UiGraphics.getStringResource(232));
                                        imAccounts.putEntry(new TypedValue((short)24, fieldUsername));
                                        imAccounts.putEntry(new TypedValue((short)25, fieldPassword));
                                        imAccounts.putEntry(new TypedValue((short)26, (byte)0));
                                    } else
                                    if(imNetwork == 88)
                                    {
                                        showMessage(UiGraphics.getStringResource(232));
                                        imAccounts.putEntry(new TypedValue((short)21, fieldUsername));
                                        imAccounts.putEntry(new TypedValue((short)22, fieldPassword));
                                        imAccounts.putEntry(new TypedValue((short)23, (byte)0));
                                    }
                                    messageThread.sendProfileRequest();
                                    break;

                                case 23:
                                    // Without a phone value, the update is sent at once. With one,
                                    // confirmation type 60 is shown first. Confirming it calls
                                    // sendSmsInvite, using the fields kept here.
                                    if(fieldMobile == null)
                                    {
                                        showMessage(UiGraphics.getStringResource(232));
                                        // chosenGroupId is a numeric string unless it equals
                                        // resource 211, which maps to -1. A non-numeric value
                                        // throws NumberFormatException.
                                        messageThread.sendAddContact(null, null, fieldUsername, null, null, null, null,
                                                chosenGroupId != null && !chosenGroupId.equals(UiGraphics.getStringResource(211)) ? Integer.parseInt(chosenGroupId) : -1, shareMobile, fieldDisplayName);
                                        break;
                                    }
                                    addTask(UiGraphics.getStringResource(150), 60, UiGraphics.getStringResource(149), screenId, 6);
                                    break;

                                case 30:
                                    showMessage(UiGraphics.getStringResource(232));
                                    messageThread.sendRegistration(fieldUsername, fieldPassword, fieldMobile, MenuPanel.registration.getStringValue((short)2), captchaAnswer);
                                    break;

                                case 40:
                                    showMessage(UiGraphics.getStringResource(232));
                                    messageThread.sendRequest((short)205, fieldMobile);
                                    break;

                                case 52:
                                    showMessage(UiGraphics.getStringResource(232));
                                    messageThread.sendAddContact(fieldDisplayName, fieldMobile, null, null, null, null, null,
                                            chosenGroupId != null && !chosenGroupId.equals(UiGraphics.getStringResource(211)) ? Integer.parseInt(chosenGroupId) : -1, false, null);
                                    break;

                                case 53:
                                {
                                    showMessage(UiGraphics.getStringResource(232));
                                    // The settings form keeps its checkboxes in its last two
                                    // rows, after the wrapped text and the two buttons.
                                    // firstOption is 1 only when the row selected at submit
                                    // time has caption resource 1.
                                    int firstOption = formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(1)) ? 1 : 0;
                                    int thirdOption = formPanel.isChecked(formPanel.size() - 2) ? 1 : 0;
                                    int fourthOption = formPanel.isChecked(formPanel.size() - 1) ? 1 : 0;
                                    messageThread.sendConsent(balance, (byte)firstOption, (byte)thirdOption, (byte)fourthOption);
                                    break;
                                }

                                // A new search starts at page 1 and keeps its text in
                                // roomSearch. Cancel on screen 55 uses that text to page back or
                                // to return to this form.
                                case 56:
                                    screenId = 55;
                                    tabBar.setSelected(2);
                                    roomList = new MessageList2();
                                    roomList.topLevel = false;
                                    roomSearch = fieldRoomText;
                                    roomListReady = false;
                                    pageNumber = 1;
                                    roomList.addEntry(2, UiGraphics.getStringResource(260), null);
                                    showLoadingDialog(2, UiGraphics.getStringResource(254));
                                    messageThread.sendRoomListRequest(fieldRoomText, -1, null);
                                    break;

                                default:
                                    break;
                                }
                            } else
                            {
                                overlays.addElement(errorBox);
                            }
                        } else
                        {
                            showLoadingDialog(1, UiGraphics.getStringResource(254));
                            messageThread.sendRegisterRequest();
                            scheduleRedraw(Integer.MAX_VALUE);
                        }
                    }
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;
                }

                case 43:
                    if(formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(173)))
                    {
                        screenId = 15;
                    } else
                    if(formPanel.getItemText(formPanel.getSelectedIndex()).equals(UiGraphics.getStringResource(242)))
                    {
                        showLoadingDialog(1, UiGraphics.getStringResource(254));
                        messageThread.sendRegisterRequest();
                    }
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;

                case 45:
                case 47:
                    if(screenId == 47 && filePicker.status == 0)
                    {
                        // On screen 47, a status of 0 only calls finish() and restores the contact
                        // index. The send paths below need a later press.
                        filePicker.finish();
                        tabBar.selectedIndex = TextPanel.savedTab;
                        if(filePicker.error != null && filePicker.status == 1)
                        {
                            screenId = 6;
                        }
                        scheduleRedraw(Integer.MAX_VALUE);
                        return;
                    }
                    if(currentType == -1)
                    {
                        synchronized(tabBar)
                        {
                            (currentChat = tabBar.getItem(tabBar.selectedIndex)).addMessage(0, GatewayThread.credentials[0], UiGraphics.getStringResource(273), null, (short)1);
                            showMessage(UiGraphics.getStringResource(232));
                            if(currentChat.getId() != -1)
                            {
                                // On screen 45 the data sent is snapshotThread.snapshot; on screen 47
                                // it is filePicker.result.
                                messageThread.sendMessage((short)currentChat.getType(), currentChat.getValueByType(), currentChat.getId(), UiGraphics.getStringResource(273), screenId == 45 ? snapshotThread.snapshot : filePicker.result, (short)2);
                            } else
                            if(currentChat.name != null)
                            {
                                messageThread.sendMessageToChat((short)currentChat.getType(), currentChat.name, null, currentChat.getState(), screenId == 45 ? snapshotThread.snapshot : filePicker.result, (short)2);
                            } else
                            if(currentChat.getId() == -1 && currentChat.name == null)
                            {
                                messageThread.sendMessage((short)currentChat.getType(), currentChat.getValueByType(), currentChat.getId(), UiGraphics.getStringResource(273), screenId == 45 ? snapshotThread.snapshot : filePicker.result, (short)2);
                            }
                        }
                        screenId = 6;
                        TextPanel.savedTab = 0;
                        return;
                    }
                    if(currentType == 26)
                    {
                        short fileType = 1;
                        if(browser != null)
                        {
                            String[] selection;
                            if((selection = browser.activateSelected()) == null)
                            {
                                return;
                            }
                            // A selection type of "3" is sent as 1. Without a browser the type
                            // stays 1. A null selection returns without sending anything.
                            if((fileType = Short.parseShort(selection[0])) == 3)
                            {
                                fileType = 1;
                            }
                        }
                        showMessage(UiGraphics.getStringResource(232));
                        messageThread.sendBinaryRequest((short)1, screenId == 45 ? snapshotThread.snapshot : filePicker.result, fileType, (byte)0);
                        screenId = 48;
                        currentType = -1;
                        TextPanel.savedTab = 0;
                        return;
                    }
                    if(currentType == 55)
                    {
                        showMessage(UiGraphics.getStringResource(232));
                        messageThread.sendBinaryRequest((short)1, screenId == 45 ? snapshotThread.snapshot : filePicker.result, (short)-1, (byte)1);
                        tabBar.setSelected(0);
                        currentType = -1;
                        TextPanel.savedTab = 0;
                        return;
                    }
                    break;

                case 48:
                    if((pageAction = browser.activateSelected()) != null)
                    {
                        // Result "2" sends pageAction[1] to the contact saved in
                        // lastContactIndex, or, with type 55, adds it instead.
                        if(pageAction[0].equals("2"))
                        {
                            if(currentType == 55)
                            {
                                tabBar.removeBrowserTab();
                                screenId = 10;
                                showMessage(UiGraphics.getStringResource(232));
                                messageThread.sendDisplayPicture(pageAction[1]);
                                currentType = -1;
                                return;
                            }
                            synchronized(tabBar)
                            {
                                (currentChat = tabBar.getItem(lastContactIndex)).addMessage(0, GatewayThread.credentials[0], UiGraphics.getStringResource(273), null, (short)1);
                                if(currentChat.getId() != -1)
                                {
                                    messageThread.sendMessage((short)currentChat.getType(), currentChat.getValueByType(), currentChat.getId(), pageAction[1], null, (short)5);
                                } else
                                if(currentChat.name != null)
                                {
                                    messageThread.sendMessageToChat((short)currentChat.getType(), currentChat.name, pageAction[1], currentChat.getState(), null, (short)5);
                                } else
                                if(currentChat.getId() == -1 && currentChat.name == null)
                                {
                                    messageThread.sendMessage((short)currentChat.getType(), currentChat.getValueByType(), currentChat.getId(), pageAction[1], null, (short)5);
                                }
                            }
                            // The saved index is lowered by one when it lies above selectedIndex,
                            // before removeBrowserTab runs. For example, a saved 5 with
                            // selectedIndex 3 becomes 4.
                            if(TextPanel.savedTab > tabBar.selectedIndex)
                            {
                                TextPanel.savedTab--;
                            }
                            tabBar.removeBrowserTab();
                            screenId = TextPanel.savedTab != 0 ? 6 : 10;
                            tabBar.selectedIndex = TextPanel.savedTab;
                            TextPanel.savedTab = 0;
                        } else
                        if(!pageAction[0].equals("0") && !pageAction[0].equals("1"))
                        {
                            if(pageAction[0].equals("4"))
                            {
                                // Type 32 on screen 48 is the state that yesCommand and noCommand
                                // check before acting on pageAction[1].
                                currentType = 32;
                                addTask(UiGraphics.getStringResource(118), 32, UiGraphics.getStringResource(71), screenId, 5);
                            } else
                            {
                                formStack.addElement(buildPictureSourceMenu(26));
                            }
                        } else
                        if(pageAction[1].startsWith("mig33:"))
                        {
                            // Drops any text before the prefix, so handleUrl receives the link
                            // starting at the prefix.
                            pageAction[1] = pageAction[1].substring(pageAction[1].indexOf("mig33:"), pageAction[1].length());
                            handleUrl(pageAction[1]);
                        } else
                        {
                            openPage(pageAction[1], pageAction[2], true);
                            HtmlView.addHistory(pageAction[1], pageAction[2]);
                        }
                    }
                    scheduleRedraw(Integer.MAX_VALUE);
                    return;

                case 49:
                    deleteStringSettings();
                    showLoadingDialog(1, UiGraphics.getStringResource(73));
                    messageThread.sendEmptyRequest((short)2);
                    return;

                default:
                    return;
                }
            }
        }
    }

    /**
     * Canvas that routes every key to the view for the current screenId and also holds the static
     * record-store helpers. The key handlers check, in order: the loading dialog (loadingDialog),
     * the top overlay, and formStack. Only after those does a screen-specific view get the key.
     */

    /**
     * Each call builds a new TextBox with OK and Back as its commands. It makes okCommand
     * the default that fire triggers.
     */
    public final void showTextBox(String title, String hint, int maxSize, int constraints, int formKind) {
        this.inputBox = new TextBox(title, hint, maxSize, constraints);
        this.inputBox.setCommandListener(this);
        this.inputBox.removeCommand(this.editCommand);
        this.inputBox.removeCommand(this.sendCommand);
        this.inputBox.removeCommand(this.smileysCommand);
        this.inputBox.removeCommand(this.addNameCommand);
        this.inputBox.addCommand(this.okCommand);
        this.inputBox.addCommand(this.backCommand);
        // keyPressed reads currentType to decide what fire does while this box is current.
        currentType = formKind;
        this.display.setCurrent(this.inputBox);
        this.defaultCommand = this.okCommand;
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
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                for (menuIndex = 0; menuIndex < HtmlView.menus.size(); ++menuIndex) {
                    final ScrollMenu form;
                    if ((form = (ScrollMenu)HtmlView.menus.elementAt(menuIndex)).label.compareTo("NUM") == 0 && UiGraphics.hasElements(form.items)) {
                        for (int entryIndex = 0; entryIndex < form.items.size(); ++entryIndex) {
                            FormField entry;
                            if (Integer.parseInt((entry = (FormField)form.items.elementAt(entryIndex)).label) == keyCode - Canvas.KEY_NUM0) {
                                this.handleUrl(entry.target);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            else if (gameAction == Canvas.FIRE) {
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
        final ScrollMenu topMenu = this.peekForm();
        final PagedTextBox overlay = this.peekOverlay();
        // While a loading dialog (loadingDialog) is showing, each of these game actions is ignored.
        switch (gameAction) {
            case Canvas.UP: {
                if (this.loadingDialog != null) {
                    return;
                }
                // The overlay takes the key ahead of the form stack. When the overlay cannot
                // scroll any further, handling ends instead of passing to the form below.
                if (overlay != null) {
                    if (overlay.scrollUp()) {
                        this.scheduleRedraw(8);
                        return;
                    }
                    break;
                }
                else if (topMenu != null) {
                    topMenu.selectPrevious();
                    this.scheduleRedraw(4);
                    return;
                }
                else {
                    // These screens all scroll infoPanel, so infoPanel must be non-null whenever
                    // screenId is one of them.
                    switch (screenId) {
                        case 1:
                        case 12:
                        case 18:
                        case 35:
                        case 36:
                        case 49: {
                            this.infoPanel.scrollUp();
                            this.scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        case 48: {
                            if (pageState > 1) {
                                this.browser.moveSelectionUp();
                                this.scheduleRedraw(2);
                                return;
                            }
                            break;
                        }
                        case 6: {
                            if (this.tabBar.getItem(this.tabBar.selectedIndex).scrollUp()) {
                                this.scheduleRedraw(2);
                                return;
                            }
                            break;
                        }
                        case 7: {
                            if (this.emoticonPicker.movePrevious()) {
                                this.scheduleRedraw(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        case 10: {
                            this.roster.moveUp();
                            this.scheduleRedraw(2);
                            return;
                        }
                        case 50: {
                            if (this.newsFeed.selectPrevious()) {
                                this.scheduleRedraw(2);
                                return;
                            }
                            break;
                        }
                        case 47: {
                            this.filePicker.scrollUp();
                            this.scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        case 55: {
                            if (this.roomList.selectPrevious()) {
                                this.scheduleRedraw(2);
                                return;
                            }
                            break;
                        }
                        // Screen 8 moves infoPanel; any screen not listed above moves
                        // formPanel, which must then be non-null.
                        default: {
                            MenuPanel menu;
                            if (screenId == 8) {
                                menu = this.infoPanel;
                            }
                            else {
                                menu = this.formPanel;
                            }
                            menu.moveUp();
                            this.scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                    }
                    break;
                }
            }
            case Canvas.DOWN: {
                if (this.loadingDialog != null) {
                    return;
                }
                if (overlay != null) {
                    if (overlay.scrollDown()) {
                        this.scheduleRedraw(8);
                        return;
                    }
                    break;
                }
                else if (topMenu != null) {
                    topMenu.selectNext();
                    this.scheduleRedraw(4);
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
                            this.infoPanel.scrollDown();
                            this.scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        case 48: {
                            if (pageState > 1) {
                                this.browser.moveSelectionDown();
                                this.scheduleRedraw(2);
                                return;
                            }
                            break;
                        }
                        case 6: {
                            if (this.tabBar.getItem(this.tabBar.selectedIndex).scrollDown()) {
                                this.scheduleRedraw(2);
                                return;
                            }
                            break;
                        }
                        case 7: {
                            if (this.emoticonPicker.moveNext()) {
                                this.scheduleRedraw(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        case 10: {
                            this.roster.moveDown();
                            this.scheduleRedraw(2);
                            return;
                        }
                        case 50: {
                            if (this.newsFeed.selectNext()) {
                                this.scheduleRedraw(2);
                                return;
                            }
                            break;
                        }
                        case 47: {
                            this.filePicker.scrollDown();
                            this.scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        case 55: {
                            if (this.roomList.selectNext()) {
                                this.scheduleRedraw(2);
                                return;
                            }
                            break;
                        }
                        default: {
                            MenuPanel panel;
                            if (screenId == 8) {
                                panel = this.infoPanel;
                            }
                            else {
                                panel = this.formPanel;
                            }
                            panel.moveDown();
                            this.scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                    }
                    break;
                }
            }
            case Canvas.FIRE: {
                if (this.loadingDialog != null) {
                    return;
                }
                // Pending overlays take priority over stacked forms. Both use defaultCommand and do
                // nothing when it is null.
                if (!this.overlays.isEmpty()) {
                    if (this.defaultCommand != null) {
                        this.commandAction(this.defaultCommand, this);
                        return;
                    }
                    break;
                }
                else if (!this.formStack.isEmpty()) {
                    if (this.defaultCommand != null) {
                        this.commandAction(this.defaultCommand, this);
                        return;
                    }
                    break;
                }
                else {
                    // Select is sent before cancel. When selectListOpen is on, select is skipped and
                    // only cancel is sent.
                    if (screenId == 48) {
                        if (!selectListOpen) {
                            this.commandAction(this.optionsCommand, this);
                        }
                        this.commandAction(this.selectCommand, this);
                        return;
                    }
                    if (screenId == 10) {
                        final FormState state;
                        // The selected ListView entry's type decides the action. Type 6 opens
                        // inboxLink. Type 7 opens friendLink, or shows a message and sends
                        // status 4 when there is none. Type 1 pushes an entry menu, type 0 toggles
                        // the entry's enabled flag, and type 8 shows the update prompt. Any other
                        // type is ignored.
                        if ((state = ListView.itemAt(ListView.getSelectedIndex())).type == 6) {
                            this.openPage(inboxLink, null, true);
                            HtmlView.addHistory(inboxLink, null);
                            return;
                        }
                        if (state.type == 7) {
                            if (friendLink != null) {
                                this.openPage(friendLink, null, true);
                                HtmlView.addHistory(friendLink, null);
                                return;
                            }
                            this.showMessage(UiGraphics.getStringResource(254));
                            this.messageThread.sendLinkRequest((byte)4, null);
                            return;
                        }
                        else if (state.type == 1) {
                            this.formStack.addElement(this.buildContactMenu(state, true, false));
                            this.scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        else {
                            if (state.type == 0) {
                                this.roster.setSelectedCollapsed(!state.collapsed, ListView.getSelectedIndex());
                                this.scheduleRedraw(Integer.MAX_VALUE);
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
                        this.commandAction(this.optionsCommand, this);
                        this.commandAction(this.selectCommand, this);
                        return;
                    }
                    else if (screenId == 55) {
                        this.activateRoomListEntry();
                        return;
                    }
                    else if (screenId == 50) {
                        // A negative newsFeed.selectedIndex means nothing is chosen, and fire is ignored.
                        if (this.newsFeed.selectedIndex >= 0) {
                            this.commandAction(this.defaultCommand, this);
                            this.commandAction(this.selectCommand, this);
                            return;
                        }
                        break;
                    }
                    else if (this.display.getCurrent() == this.inputBox) {
                        // In the text box, fire acts only for form kind 7, which showTextBox
                        // stored in currentType.
                        if (currentType == 7) {
                            this.commandAction(this.sendCommand, this);
                            return;
                        }
                        break;
                    }
                    else {
                        if (this.defaultCommand != null) {
                            this.commandAction(this.defaultCommand, this);
                            return;
                        }
                        break;
                    }
                }
            }
            case Canvas.LEFT: {
                if (this.loadingDialog != null) {
                    return;
                }
                if (!this.overlays.isEmpty()) {
                    return;
                }
                // With no form stacked, LEFT on screens 50, 55, 6 and 48 calls
                // tabBar.moveSelection(1), whatever view is showing; RIGHT uses 2. On screen 48
                // these are skipped while selectListOpen is on.
                if (this.formStack.isEmpty()) {
                    if (screenId == 10) {
                        return;
                    }
                    if (screenId == 50) {
                        this.tabBar.moveSelection(1);
                        return;
                    }
                    if (screenId == 55) {
                        this.tabBar.moveSelection(1);
                        return;
                    }
                    else if (screenId == 6) {
                        this.tabBar.moveSelection(1);
                        return;
                    }
                    else {
                        if (screenId == 48) {
                            if (!selectListOpen) {
                                this.tabBar.moveSelection(1);
                                return;
                            }
                            break;
                        }
                        else if (screenId == 7) {
                            if (this.emoticonPicker.moveBackward()) {
                                this.scheduleRedraw(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        else if (screenId == 47) {
                            if (this.filePicker.previousPage()) {
                                this.scheduleRedraw(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        else {
                            if (screenId == 7 && this.emoticonPicker.moveBackward()) {
                                this.scheduleRedraw(Integer.MAX_VALUE);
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
                        this.scheduleRedraw(Integer.MAX_VALUE);
                        return;
                    }
                    break;
                }
            }
            case Canvas.RIGHT: {
                if (this.loadingDialog != null) {
                    return;
                }
                if (!this.overlays.isEmpty()) {
                    return;
                }
                if (this.formStack.isEmpty()) {
                    if (screenId == 10) {
                        this.tabBar.moveSelection(2);
                        return;
                    }
                    if (screenId == 50) {
                        this.tabBar.moveSelection(2);
                        return;
                    }
                    if (screenId == 55) {
                        this.tabBar.moveSelection(2);
                        return;
                    }
                    else if (screenId == 6) {
                        this.tabBar.moveSelection(2);
                        return;
                    }
                    else {
                        if (screenId == 48) {
                            if (!selectListOpen) {
                                this.tabBar.moveSelection(2);
                                return;
                            }
                            break;
                        }
                        else if (screenId == 7) {
                            if (this.emoticonPicker.moveForward()) {
                                this.scheduleRedraw(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        else if (screenId == 17) {
                            // RIGHT opens the list menu only when the selected alert item has type
                            // 3.
                            if (this.formPanel.getItemType(this.formPanel.getSelectedIndex()) == 3) {
                                this.formStack.addElement(this.buildNumberSourceMenu());
                                this.scheduleRedraw(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        else if (screenId == 47) {
                            if (this.filePicker.nextPage()) {
                                this.scheduleRedraw(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        else {
                            if (screenId == 7 && this.emoticonPicker.moveForward()) {
                                this.scheduleRedraw(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                    }
                }
                else {
                    // RIGHT on a form whose selection shows an arrow is handled as cancel.
                    if (topMenu != null && topMenu.hasArrowAtSelection()) {
                        this.commandAction(this.selectCommand, this);
                        return;
                    }
                    break;
                }
            }
            // This branch gets keys whose game action is none of the five above.
            default: {
                if (this.formStack.isEmpty()) {
                    if (screenId == 10) {
                        // On screen 10, '3' moves up a page, '9' down a page, '1' to the top and
                        // '7' to the last row.
                        if (keyCode == Canvas.KEY_NUM3) {
                            this.roster.pageUp();
                            return;
                        }
                        if (keyCode == Canvas.KEY_NUM9) {
                            this.roster.pageDown();
                            return;
                        }
                        if (keyCode == Canvas.KEY_NUM1) {
                            this.roster.selectTop();
                            return;
                        }
                        if (keyCode == Canvas.KEY_NUM7) {
                            this.roster.selectLast();
                            return;
                        }
                        break;
                    }
                    else if (screenId == 48) {
                        if (keyCode == Canvas.KEY_NUM9) {
                            this.browser.scrollDown();
                            return;
                        }
                        if (keyCode == Canvas.KEY_NUM3) {
                            this.browser.scrollUp();
                            return;
                        }
                        break;
                    }
                    else if (screenId == 7) {
                        if (keyCode == Canvas.KEY_NUM9) {
                            if (this.emoticonPicker.pageDown()) {
                                this.scheduleRedraw(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        else {
                            if (keyCode == Canvas.KEY_NUM3 && this.emoticonPicker.pageUp()) {
                                this.scheduleRedraw(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                    }
                    else if (screenId == 6) {
                        if (keyCode == Canvas.KEY_POUND) {
                            this.clearForms();
                            this.formStack.addElement(buildSwitchWindowMenu());
                            this.scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    else if (screenId == 55) {
                        // On screen 55, any key that reaches here calls scheduleRedraw afterwards,
                        // except '#' when the menu would be empty. In that case the stack is left
                        // untouched and nothing else happens.
                        if (keyCode == Canvas.KEY_NUM3) {
                            this.roomList.pageUp();
                        }
                        else if (keyCode == Canvas.KEY_NUM9) {
                            this.roomList.pageDown();
                        }
                        else if (keyCode == Canvas.KEY_POUND) {
                            ScrollMenu nextMenu;
                            if ((nextMenu = buildSwitchWindowMenu()).getCount() == 0) {
                                return;
                            }
                            this.clearForms();
                            this.formStack.addElement(buildSwitchWindowMenu());
                        }
                        this.scheduleRedraw(Integer.MAX_VALUE);
                        return;
                    }
                    break;
                }
                else {
                    // With forms stacked and no failed items, '9' and '3' page the top form. '#'
                    // clears every form only when the top form's menuId is 47.
                    if (this.overlays.isEmpty()) {
                        final ScrollMenu digitMenu = this.peekForm();
                        if (keyCode == Canvas.KEY_NUM9) {
                            digitMenu.pageDown();
                            this.scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        if (keyCode == Canvas.KEY_NUM3) {
                            digitMenu.pageUp();
                            this.scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        if (keyCode == Canvas.KEY_POUND && digitMenu.menuId == 47) {
                            this.clearForms();
                            this.scheduleRedraw(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    protected final void keyRepeated(int keyCode) {
        final int gameAction = this.getGameAction(keyCode);
        final ScrollMenu form = this.peekForm();
        final PagedTextBox overlay = this.peekOverlay();
        // Only up and down repeat; the page view repeats only when it has more than one entry
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            if (this.loadingDialog != null) {
                return;
            }
            // When an overlay or form is on top, repeats always go through. Without either, screen
            // 48 repeats only under the same pageState > 1 rule that keyPressed uses.
            if (overlay == null && form == null) {
                switch (screenId) {
                    case 48: {
                        if (pageState > 1) {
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
            this.keyPressed(keyCode);
        }
    }
    
    /**
     * linkOffers is used as a stack of DataPackets: push adds on top, and peekLinkOffer reads the
     * top.
     */
    public final void pushLinkOffer(final DataPacket dataPacket) {
        synchronized (this.linkOffers) {
            this.linkOffers.addElement(dataPacket);
        }
    }
    
    /**
     * Removes the top entry. On an empty stack, removeElementAt(-1) throws
     * ArrayIndexOutOfBoundsException, so every pop needs an earlier push.
     */
    private void popLinkOffer() {
        synchronized (this) {
            this.linkOffers.removeElementAt(this.linkOffers.size() - 1);
        }
    }
    
    /**
     * Returns the top entry, or null when the stack is empty.
     */
    private DataPacket peekLinkOffer() {
        synchronized (this.linkOffers) {
            if (this.linkOffers.size() > 0) {
                return (DataPacket)this.linkOffers.elementAt(this.linkOffers.size() - 1);
            }
            return null;
        }
    }
    
    // Deletes every record store when the server store "25" holds records
    public static void clearServerStore() {
        RecordStore serverStore = null;
        String[] names = null;
        try {
            // With createIfNecessary false, a missing "25" store throws; the exception is
            // caught and nothing is deleted.
            if ((serverStore = RecordStore.openRecordStore("25", false)).getNumRecords() > 0) {
                // The store is closed before the deletes, because deleteRecordStore refuses a
                // store that is still open.
                closeStore(serverStore);
                names = RecordStore.listRecordStores();
                for (int i = 0; i < names.length; ++i) {
                    // Each delete has its own try, so one store that cannot be deleted does not
                    // stop the rest.
                    try {
                        RecordStore.deleteRecordStore(names[i]);
                    }
                    catch (Exception ex) {}
                }
            }
        }
        catch (Exception ex2) {}
        finally {
            closeStore(serverStore);
        }
    }
    
    /**
     * Rebuilds the screen 17 menu when accountActivated, and otherwise queues a task. Passing true
     * for skipRedraw skips the final scheduleRedraw. contact is dereferenced once the item for
     * resource 189 is found, so it must be non-null.
     */
    private void openCallForm(final boolean skipRedraw, final FormState contact) {
        if (accountActivated) {
            screenId = 17;
            this.clearForms();
            this.formPanel = new MenuPanel(UiGraphics.getStringResource(176), 17, null);
            boolean selectButton = true;
            for (int i = 0; i < this.formPanel.size(); ++i) {
                if (this.formPanel.getItemType(i) == 0 || this.formPanel.getItemType(i) == 3) {
                    if (this.formPanel.getItemText(i) != null && this.formPanel.getItemText(i).equals(UiGraphics.getStringResource(189))) {
                        if (contact.type == 1 && contact.phoneNumber != null) {
                            this.formPanel.setItemLabel(i, contact.phoneNumber);
                            if (contact.title != null || contact.username != null) {
                                // The username is preferred over the title. For example, username
                                // "A" with phoneNumber "B" gives the hint "A (B)".
                                final String hint = new StringBuffer(String.valueOf((contact.username != null) ? contact.username : contact.title)).append(" (").append(contact.phoneNumber).append(")").toString();
                                this.formPanel.setItemHint(i, hint);
                            }
                        }
                        else if (contact.type == 1) {
                            if (contact.title != null || contact.username != null) {
                                String hint;
                                if (contact.username != null) {
                                    hint = contact.username;
                                }
                                else {
                                    hint = contact.title;
                                }
                                this.formPanel.setItemHint(i, hint);
                            }
                        }
                        else {
                            // A contact that is not type 1 selects this item. That stops the
                            // later item for resource 190 from moving the selection.
                            this.formPanel.selectItem(i);
                            selectButton = false;
                        }
                    }
                    else if (this.formPanel.getItemText(i) != null && this.formPanel.getItemText(i).equals(UiGraphics.getStringResource(190))) {
                        this.formPanel.setItemLabel(i, MainCanvas.mobileNumber);
                        this.formPanel.setItemHint(i, MainCanvas.mobileNumber);
                        if (selectButton) {
                            // Assumes an item of type 5 follows the item for resource 190. With no
                            // such item, i runs past the end of the menu.
                            while (this.formPanel.getItemType(i) != 5) {
                                ++i;
                            }
                            this.formPanel.selectItem(i);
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
        if (!skipRedraw) {
            this.scheduleRedraw(Integer.MAX_VALUE);
        }
    }
    
    /**
     * Reads a bundled resource by absolute path, "/" + name. Any failure returns null, and the stream
     * is closed on every path.
     */
    public static DataPacket loadResource(final String name) {
        final DataPacket dataPacket = new DataPacket();
        InputStream stream = null;
        try {
            stream = new Object().getClass().getResourceAsStream(new StringBuffer("/").append(name).toString());
            dataPacket.readFrom(stream);
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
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
    public static DataPacket loadTheme(final boolean reset) {
        DataPacket dataPacket = null;
        sharedStore = null;
        // hasValidKey opens and closes store "37" through the same static sharedStore field. It has
        // to finish before "33" is opened into that field.
        if (!reset && hasValidKey()) {
            try {
                sharedStore = RecordStore.openRecordStore("33", false);
                (dataPacket = new DataPacket()).readFrom(new ByteArrayInputStream(sharedStore.getRecord(1)));
            }
            catch (Exception ex) {
                dataPacket = null;
            }
            finally {
                closeStore(sharedStore);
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
            dataPacket = loadResource("default_theme");
        }
        return dataPacket;
    }
    
    /**
     * True only when credentials[0] is loaded and equals the text in record 1 of store "37". A
     * missing store or record gives false.
     */
    public static boolean hasValidKey() {
        String savedKey = null;
        GatewayThread.loadCredentials();
        try {
            sharedStore = RecordStore.openRecordStore("37", false);
            savedKey = new String(sharedStore.getRecord(1));
        }
        catch (Exception ex) {}
        finally {
            closeStore(sharedStore);
        }
        return GatewayThread.credentials[0] != null && savedKey != null && GatewayThread.credentials[0].equals(savedKey);
    }
    
    public static void saveTheme(final DataPacket dataPacket) {
        sharedStore = null;
        try {
            RecordStore.deleteRecordStore("33");
            RecordStore.deleteRecordStore("37");
        }
        catch (Exception ex) {}
        try {
            final byte[] bytes = dataPacket.toBytes();
            sharedStore = RecordStore.openRecordStore("33", true);
            // A record added to a freshly created store gets ID 1, which is the ID loadTheme
            // reads. Deleting "33" and "37" first makes each new store number its records from 1
            // again.
            sharedStore.addRecord(bytes, 0, bytes.length);
        }
        catch (Exception ex2) {}
        finally {
            closeStore(sharedStore);
        }
        try {
            sharedStore = RecordStore.openRecordStore("37", true);
            // The key is stored beside the theme so hasValidKey can later check that the cache was
            // written under the same first credential.
            sharedStore.addRecord(GatewayThread.credentials[0].getBytes(), 0, GatewayThread.credentials[0].getBytes().length);
        }
        catch (Exception ex3) {}
        finally {
            closeStore(sharedStore);
        }
    }
    
    public static String loadRosterRecord(final int recordId) {
        sharedStore = null;
        try {
            // The store is created when absent, so a first read leaves an empty store and returns
            // null. An ID with no record throws and also returns null.
            if ((sharedStore = RecordStore.openRecordStore("32", true)).getNumRecords() == 0) {
                return null;
            }
            return new String(sharedStore.getRecord(recordId));
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            closeStore(sharedStore);
        }
    }
    
    public static void saveRosterRecords(final int version, final long time) {
        sharedStore = null;
        try {
            // Deleting the store first restarts its record IDs, so the two values always land at
            // IDs 1 and 2.
            RecordStore.deleteRecordStore("32");
        }
        catch (Exception ex2) {}
        try {
            sharedStore = RecordStore.openRecordStore("32", true);
            // The version goes in as record 1 and the time as record 2. For example,
            // saveRosterRecords(3, 120000L) stores "3" and "120000", which read back as
            // loadRosterRecord(1) and loadRosterRecord(2).
            final byte[] bytes = String.valueOf(version).getBytes();
            sharedStore.addRecord(bytes, 0, bytes.length);
            final byte[] bytes2 = String.valueOf(time).getBytes();
            sharedStore.addRecord(bytes2, 0, bytes2.length);
        }
        catch (Exception ex) {}
        finally {
            closeStore(sharedStore);
        }
    }
    
    public static String loadLanguage() {
        sharedStore = null;
        try {
            // A missing store throws because createIfNecessary is false, and the method returns
            // null.
            if ((sharedStore = RecordStore.openRecordStore("39", false)).getNumRecords() == 0) {
                return null;
            }
            return new String(sharedStore.getRecord(1));
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            closeStore(sharedStore);
        }
    }
    
    public static void saveLanguage(final String name) {
        sharedStore = null;
        try {
            sharedStore = RecordStore.openRecordStore("39", true);
            final byte[] bytes = name.getBytes();
            // The language lives in record 1. An empty store gets it added; otherwise that record
            // is overwritten in place. A null name throws inside the try, and nothing is stored.
            if (sharedStore.getNumRecords() == 0) {
                sharedStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                sharedStore.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(sharedStore);
        }
    }
    
    /**
     * Local list stores are deleted before request 300 is sent; type 68 makes its answer end the
     * MIDlet, as Exit (117) does.
     */
    public final void quit() {
        ListView.deleteStores();
        currentType = 68;
        this.showMessage(UiGraphics.getStringResource(172));
        this.messageThread.sendEmptyRequest((short)300);
    }

    /*
     * This part covers the handling of
     * embedded URL and menu actions, the photo and image caches kept in record
     * stores, and the background startup sequence of the run loop.
     */

	private void handleUrl(String url)
	{
		if(url.startsWith("mig33:"))
		{
			// Expected form is "mig33:name(arg)". The name runs up to the first "(" and the
			// argument runs up to the last character. For "mig33:call(123)" the name is "call" and
			// the argument is "123". Unknown names do nothing.
			String protocol = url.substring("mig33:".length());
			String functionName = protocol.substring(0, protocol.indexOf("("));
			String arg = protocol.substring(protocol.indexOf("(") + 1, protocol.length() - 1);

			if(functionName.equals("sendScrapbookPhoto"))
			{
				String imageUrl = arg;

				// The selected contact is read and messaged under the tabBar lock, so the list
				// can't change between the lookup and the send. All three paths send message type
				// 5 with the image URL.
				synchronized (tabBar)
				{
					currentChat = tabBar.getItem(lastContactIndex);

					currentChat.addMessage(0, GatewayThread.credentials[0], UiGraphics.getStringResource(273), null, (short)1);
					if (currentChat.getId() != -1)
						this.messageThread.sendMessage((short)currentChat.getType(), currentChat.getValueByType(), currentChat.getId(), imageUrl, null, (short)5);
					else if (currentChat.name != null)
						this.messageThread.sendMessageToChat((short)currentChat.getType(), currentChat.name, imageUrl, currentChat.getState(), null, (short)5);
					else if (currentChat.getId() == -1 && currentChat.name == null)
						this.messageThread.sendMessage((short)currentChat.getType(), currentChat.getValueByType(), currentChat.getId(), imageUrl, null, (short)5);
				}
				// Runs after the photo is sent: the browser tab is removed, selection moves to
				// TextPanel.savedTab, and it is cleared. screenId becomes 10 when the
				// saved tab is 0, else 6.
				if(TextPanel.savedTab > this.tabBar.selectedIndex)
				    TextPanel.savedTab--;
                this.tabBar.removeBrowserTab();
                MainCanvas.screenId = (TextPanel.savedTab == 0) ? 10 : 6;
                this.tabBar.selectedIndex = TextPanel.savedTab;
                TextPanel.savedTab = 0;
			}
			else if(functionName.equals("uploadPhotoToScrapbook"))
			{
				formStack.addElement(buildPictureSourceMenu( 26));
			}
			else if(functionName.equals("invokeNativeBrowser"))
			{
				openExternalUrl(arg);
			}
			else if(functionName.equals("setDisplayPicture"))
			{
				formStack.addElement(buildPictureSourceMenu( 55));
			}
			else if(functionName.equals("inviteFriend"))
			{
				startInviteFriend(arg);
			}
			else if(functionName.equals("privateChat"))
			{
				startPrivateChat(arg);
			}
			else if(functionName.equals("call"))
			{
				startCall(null, arg);
			}
			else if(functionName.equals("sms"))
			{
				startSms(arg);
			}
			else if(functionName.equals("updateStatus"))
			{
				showUpdatePrompt();
			}
			else if(functionName.equals("joinChatroom"))
			{
				joinChatroom(arg);
			}
		}
		else
		{
			// Any other link is resolved against the current page's base URL and loaded as a new
			// page.
			String resolvedUrl = UiGraphics.resolveUrl(url, HtmlView.baseUrl);
			openPage(resolvedUrl, null, true);
            HtmlView.addHistory(resolvedUrl, null);
		}
	}

	private void joinChatroom(String roomName)
	{
		// The over-limit warning appears only once. After limitReached is set, later joins send
		// request 703 even above maxItems.
		if(tabBar.items.size() > MessageList.maxItems && !MessageList.limitReached)
		{
			addTask(UiGraphics.getStringResource(325), 43, UiGraphics.getStringResource(113), screenId, 2);
			MessageList.limitReached = true;
			scheduleRedraw(Integer.MAX_VALUE);
		}
		else if(tabBar.items.size() <= MessageList.maxItems || MessageList.limitReached)
		{
			showMessage(UiGraphics.getStringResource(159));
			messageThread.sendRequest((short)703, roomName);
		}
	}

	private void activateRoomListEntry()
	{
		ChatMessage chatMessage = roomList.getItem(roomList.selected);
		// Kind 1 names a room to join. Kind 3 is matched by text against string resources to pick
		// a paging or navigation action. Other kinds are ignored.
		switch (chatMessage.kind)
		{
		case 1: 
    		joinChatroom(chatMessage.text);
			break;

		case 3: 
    		if(chatMessage.text != null && chatMessage.text.equals(UiGraphics.getStringResource(193)))
    		{
    			roomListReady = false;
    			roomList = new MessageList2();
    			roomList.topLevel = false;
    			roomList.addEntry(2, UiGraphics.getStringResource(37), null);
    			showLoadingDialog(2, UiGraphics.getStringResource(253));
    			messageThread.sendRoomListRequest(null, -1, null);
    		}
    		else if(chatMessage.text != null && chatMessage.text.equals(UiGraphics.getStringResource(259)))
    		{
    			roomListReady = false;
    			screenId = 56;
    			formPanel = new MenuPanel(UiGraphics.getStringResource(259), screenId, null);
    			scheduleRedraw(Integer.MAX_VALUE);
    		}
    		else if(chatMessage.text != null && chatMessage.text.equals(UiGraphics.getStringResource(85)))
    		{
    			roomListReady = false;
    			roomSearch = null;
    			screenId = 11;
    			formPanel = new MenuPanel(UiGraphics.getStringResource(85), screenId, null);
    			scheduleRedraw(Integer.MAX_VALUE);
    		}
    		else if(chatMessage.text != null && chatMessage.text.equals(UiGraphics.getStringResource(205)))
    		{
    			roomListReady = false;
    			roomList = new MessageList2();
    			roomList.topLevel = false;
    			roomList.addEntry(2, (roomSearch != null) ? UiGraphics.getStringResource(260) : UiGraphics.getStringResource(37), null);
    			showLoadingDialog(2, UiGraphics.getStringResource(253));
    			// Prefix increment: the request asks for the next page and pageNumber already
    			// holds it.
    			messageThread.sendRoomListRequest((roomSearch != null) ? roomSearch : null, ++pageNumber, null);
    		}
    		else if(chatMessage.text != null && chatMessage.text.equals(UiGraphics.getStringResource(229)))
    		{
    			roomListReady = false;
    			// On the first page, going back leaves the list: to screen 56 when a key is
    			// selected, otherwise home.
    			if(pageNumber == 1)
    			{
    				if(roomSearch != null)
    				{
    					screenId = 56;
    					scheduleRedraw(Integer.MAX_VALUE);
    				}
    				else
    				{
    					roomList.items.removeAllElements();
    					openRoomList();
    				}
    			}
    			else
    			{
    				roomList = new MessageList2();
    				roomList.topLevel = false;
    				roomList.addEntry(2, (roomSearch != null) ? UiGraphics.getStringResource(260) : UiGraphics.getStringResource(37), null);
    				showLoadingDialog(2, UiGraphics.getStringResource(253));
    				messageThread.sendRoomListRequest((roomSearch != null) ? roomSearch : null, --pageNumber, null);
    			}
    		}
    		else if(chatMessage.text != null && chatMessage.text.equals(UiGraphics.getStringResource(304)))
    		{
    			roomList.items.removeAllElements();
    			openRoomList();
    		}
			break;
		}
	}

	private void openExternalUrl(String urlString)
	{
		try
		{
			// Exits after the request whatever platformRequest returns, unlike dialPhone, which
			// exits only when it returns true.
			midlet.platformRequest(urlString);
			midlet.exitApp();
		}
		catch(Exception ex)
		{
			addTask(UiGraphics.getStringResource(307) + ex.getMessage(), currentType, UiGraphics.getStringResource(113), screenId, 2);
		}
	}

	private void showUpdatePrompt()
	{
		showTextBox(UiGraphics.getStringResource(314), UiGraphics.getStringResource(153), 320, 0, 54);
	}

	private void startInviteFriend(String number)
	{
		screenId = 23;
		roster.collectGroups();
		String token;

		// Variant 0 is for an empty value and 2 for one starting with '+' or a digit, with a
		// leading '+' dropped ("+6012" becomes "6012"). Variant 1 covers anything else.
		if(UiGraphics.isEmpty(number))
		{
			MenuPanel.variant = 0;
			token = number;
		}
		else if(number.charAt(0) == '+' || number.charAt(0) >= '0' && number.charAt(0) <= '9')
		{
			MenuPanel.variant = 2;
			token = (number.charAt(0) == '+') ? number.substring(1) : number;
		}
		else
		{
			MenuPanel.variant = 1;
			token = number;
		}
		formPanel = new MenuPanel(UiGraphics.getStringResource(149), 23, null);
		formPanel.setItemLabel(formPanel.getSelectedIndex(), token);
		clearForms();
		scheduleRedraw(Integer.MAX_VALUE);
	}

	private void startPrivateChat(String number)
	{
		chatContact = new FormState(number, 1, 1, 0);
		chatContact.setAttribute(57, number);
		tabBar.updateOrAdd(chatContact, 1, 1);
		clearForms();
		scheduleRedraw(Integer.MAX_VALUE);
	}

	private void startCall(String key, String number)
	{
		chatContact = new FormState(key, 1, 1, 0);
		if(key != null)
			chatContact.setAttribute(57, key);
		chatContact.setAttribute(1, number);
		clearForms();
		openCallForm(true, chatContact);
		scheduleRedraw(Integer.MAX_VALUE);
	}

	private void startSms(String keyValue)
	{
		if(accountActivated)
		{
			currentType = 1;
			selectedContact = null;
			selectedGroup = null;
			// The selected list item is passed on only when its type is 1.
			if(ListView.itemAt(ListView.getSelectedIndex()).type ==  1)
				selectedContact = ListView.itemAt(ListView.getSelectedIndex());
			clearForms();
			showTextBox(UiGraphics.getStringResource(291), "", 160, 0, 1);
			// Set after showTextBox, so it is in place before the entered text is handled.
			defaultInput = keyValue;
		}
		else
		{
			allowRetry = true;
			addTask(UiGraphics.getStringResource(3), 23, UiGraphics.getStringResource(144), screenId, 3);
			scheduleRedraw(Integer.MAX_VALUE);
		}
	}

	public final void openPage(String url, String token, boolean inTab)
	{
		pageState = 0;
		int tabIndex = 0;
		HtmlView.statusMessage = UiGraphics.getStringResource(167);
        browser = new HtmlView(this, messageThread);
        HtmlView.baseUrl = UiGraphics.getBaseUrl(url);
        if(inTab)
        {
        	// Reuse the existing browser tab if there is one. If adding a new one reaches the tab
        	// limit, return before the request is sent.
        	tabIndex = tabBar.indexOfBrowserTab();
            if(tabIndex == -1)
            {
                tabBar.addItem(7, null, true);
                if(MessageList.limitReached)
                    return;
            }
            else
            {
                tabBar.setSelected(tabIndex);
            }
        }
        messageThread.sendPageRequest((short)998, url, token);
        clearForms();
        HtmlView.currentMenu = null;
        HtmlView.menus = null;
        browser.startRefresh(false);
        scheduleRedraw(Integer.MAX_VALUE);
	}

	public final void dialPhone(String number)
	{
		try
		{
			// Per MIDP, a true result means the MIDlet must exit before the call can be placed.
			boolean result = midlet.platformRequest("tel:"+number);
			if(result)
				midlet.exitApp();
		}
		catch(Exception e)
		{
			addTask(UiGraphics.getStringResource(305), currentType, UiGraphics.getStringResource(113), screenId, 21);
		}
	}

	public static String buildPhotoUrl(String path)
	{
		if(path.startsWith("http"))
			return path;
		// With thumbSize 25 a path p becomes photoBaseUrl + p + "?w=25&h=25&a=1&c=1". Paths
		// already starting with "http" are returned unchanged.
		return photoBaseUrl + path + "?w=" + thumbSize + "&h=" + thumbSize + "&a=1&c=1";
	}

	/**
	 * Returns null when the URL was never cached or its store can't be read. Record 1 holds the
	 * image bytes. Record 2 is rewritten with the current time on each hit, so eviction drops the
	 * least recently used images first.
	 */
	public static Image loadCachedImage(String cacheUrl, boolean trackHit)
	{
		Image cachedImage = null;
		RecordStore cacheDb = null;

		if(!imageCache.containsKey(cacheUrl))
		    return null;
		// an empty record name marks a URL without cached image data
		if("".equals(imageCache.get(cacheUrl)))
		{
		    return UiGraphics.loadImage(132);
		}
		try
		{
		    cacheDb = RecordStore.openRecordStore(imageCache.get(cacheUrl).toString(), false);
			byte imageBytes[] = cacheDb.getRecord(1);
			if(imageBytes == null)
				return null;
			cachedImage = Image.createImage(imageBytes, 0, imageBytes.length);
			String currentTimeStr = Long.toString(new Date().getTime());
			cacheDb.setRecord(2, currentTimeStr.getBytes(), 0, currentTimeStr.getBytes().length);
		}
		catch(Exception ex)
		{
		    return null;
		}
		finally
		{
		    closeStore(cacheDb);
		}
		return cachedImage;
	}

	/**
	 * Keys are full URLs: a relative path is expanded through buildPhotoUrl, so lookups must use
	 * the expanded form. Each image gets its own store, named "i" plus the current milliseconds,
	 * for example "i1234" ("i1234_" when another image took that name). Record 1 holds the bytes
	 * and record 2 the time. The pair (url, store name) is then appended to index store "40".
	 */
	public static boolean cacheImage(String url, byte imgData[])
	{
		RecordStore cacheDb = null;
		RecordStore index = null;
		String recordName = "";
		String imageUrl = url.startsWith("http") ? url : buildPhotoUrl(url);
		String recordTime = Long.toString(new Date().getTime());
		if(imgData != null)
		{
			recordName = "i" + recordTime;
			while(imageCache.contains(recordName))
				recordName = recordName + "_";
			try
			{
				cacheDb = RecordStore.openRecordStore(recordName, true);
				cacheDb.addRecord(imgData, 0, imgData.length);
				cacheDb.addRecord(recordTime.getBytes(), 0, recordTime.length());
			}
			catch(RecordStoreFullException ex)
			{
				// free the older half of the cache and try again
				closeStore(cacheDb);
				if(imageCache.isEmpty())
					return false;
				try
				{
					// Drop the partly written store before evicting, so the retry starts clean.
					RecordStore.deleteRecordStore(recordName);
				}
				catch(Exception ex2) { }
				evictOldestCache();
				return cacheImage(url, imgData);
			}
			catch(Exception ex)
			{
				closeStore(cacheDb);
				try
				{
					RecordStore.deleteRecordStore(recordName);
				}
				catch(Exception ex2)
				{
					return false;
				}
				return false;
			}
			finally
			{
				closeStore(cacheDb);
			}

			try
			{
				index = RecordStore.openRecordStore("40", true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);
				out.writeUTF(imageUrl);
				out.writeUTF(recordName);
				out.flush();
				out.close();
				index.addRecord(baos.toByteArray(), 0, baos.size());
			}
			catch(RecordStoreFullException ex)
			{
				closeStore(index);
				if(imageCache.isEmpty())
					return false;
				try
				{
					RecordStore.deleteRecordStore(recordName);
				}
				catch(Exception ex2) { }
				evictOldestCache();
				return cacheImage(url, imgData);
			}
			catch(Exception ex)
			{
				closeStore(index);
				try
				{
					RecordStore.deleteRecordStore(recordName);
				}
				catch(Exception ex2)
				{
					return false;
				}
				return false;
			}
			finally
			{
				closeStore(index);
			}
		}
		// When imgData is null only this entry is made, with an empty store name. loadCachedImage
		// then returns the placeholder image for this URL.
		imageCache.put(imageUrl, recordName);
		return true;
	}

	/**
	 * Rebuilds index store "40" from scratch out of imageCache. Errors are swallowed, so the store
	 * may hold only part of the map.
	 */
	private static void saveCacheIndex()
	{
		synchronized (imageCache)
		{
			RecordStore indexStore = null;
			try { RecordStore.deleteRecordStore("40"); } catch(Exception ignored) { }
			try
			{
				indexStore = RecordStore.openRecordStore("40", true);
				for(Enumeration e = imageCache.keys(); e.hasMoreElements();)
				{
					Object url = e.nextElement();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					dos.writeUTF(url.toString());
					dos.writeUTF(imageCache.get(url).toString());
					dos.flush(); dos.close();
					indexStore.addRecord(baos.toByteArray(), 0, baos.size());
				}
			}
			catch(Exception ex) { }
			finally { closeStore(indexStore); }
		}
	}

	public final void queueRequest(String postData, int postType, boolean isSecure)
	{
		// Only one type 999 request is kept in flight; a new one is dropped while another is
		// pending.
		if(messageThread.hasPendingImageRequest((short)999)){
		} else {
			messageThread.sendImageRequest(postData, -1, false);
		}
	}

	/**
	 * Sorts every cached entry by the last-use time in its record 2 and deletes the store of the
	 * oldest half, rounded down, or of the only entry. With 5 entries, 2 are removed. A store
	 * whose time can't be read counts as 0 and goes first. The index store is then rewritten to
	 * match.
	 */
	private static void evictOldestCache()
	{
		synchronized (imageCache)
		{
			Vector sorted = new Vector();
			for(Enumeration e = imageCache.keys(); e.hasMoreElements();)
			{
				Object url = e.nextElement();
				ConnectionHandler entry = new ConnectionHandler(url.toString(), imageCache.get(url).toString(), readCacheTimestamp(imageCache.get(url).toString()));
				insertSorted(sorted, entry);
			}
			int halfSize = sorted.size() == 1 ? 1 : sorted.size() / 2;
			for(int i = 0; i < halfSize; i++)
			{
				ConnectionHandler oldest = (ConnectionHandler)sorted.elementAt(i);
				try { RecordStore.deleteRecordStore(oldest.storeName); } catch(Exception ex) { }
				imageCache.remove(oldest.key);
			}
			saveCacheIndex();
		}
	}

	/**
	 * Gives 0 for a store that is missing or holds no valid number, which sorts it as oldest.
	 */
	private static long readCacheTimestamp(String recordName)
	{
		long countValue = 0L;
		sharedStore = null;
		try
		{
		    sharedStore = RecordStore.openRecordStore(recordName, false);
			String ts = new String(sharedStore.getRecord(2));
			countValue = Long.parseLong(ts);
		}
		catch(Exception ex) { }
		finally
		{
		    closeStore(sharedStore);
		}
		return countValue;
	}

	// binary insertion keeping the list ordered by timestamp, oldest first
	private static void insertSorted(Vector list, ConnectionHandler entry)
	{
		int insertPos = 0;
		int low = 0;
		int high = list.size();
		if(high == 0)
		{
			list.insertElementAt(entry, insertPos);
			return;
		}
		ConnectionHandler first = (ConnectionHandler)list.elementAt(0);
		if(entry.timestamp < first.timestamp)
		{
			list.insertElementAt(entry, insertPos);
			return;
		}
		ConnectionHandler last = (ConnectionHandler)list.elementAt(high - 1);
		if(entry.timestamp > last.timestamp)
		{
			list.insertElementAt(entry, high);
			return;
		}
		while(high > low + 1)
		{
			int middle = low + (high - low) / 2;
			ConnectionHandler midEntry = (ConnectionHandler)list.elementAt(middle);
			if(entry.timestamp > midEntry.timestamp)
		        low = middle;
			else
		        high = middle;
		}
		list.insertElementAt(entry, low + 1);
	}

	public final void run()
	{
		// Each pass handles one state, checked in this order: first start, cache clearing, camera
		// sizes, tab blink. Otherwise it waits up to 30 s.
		do
		{
			if(firstRun)
			{
				strings = loadResource(language);
				// The image index is loaded into memory before any view is built, so cached
				// thumbnails are known from the first paint. A missing store just leaves the cache
				// empty.
				synchronized (imageCache)
				{
					RecordStore indexStore = null;
					try
					{
						indexStore = RecordStore.openRecordStore("40", false);
						if(indexStore.getNumRecords() > 0)
						{
							RecordEnumeration records = indexStore.enumerateRecords(null, null, false);
							while(records.hasNextElement())
							{
								byte data[] = records.nextRecord();
								ByteArrayInputStream bais = new ByteArrayInputStream(data);
								DataInputStream dis = new DataInputStream(bais);
								String key = dis.readUTF();
								String val = dis.readUTF();
								imageCache.put(key, val);
								dis.close(); bais.close();
							}
						}
					}
					catch(Exception ex) { }
					finally
					{
						closeStore(indexStore);
					}
				}
				// Order matters: tabBar takes roster, and the gateway thread takes both.
				this.roster = new ListView(this);
				this.roster.start();
				this.tabBar = new MessageList(this, this.roster);
				this.newsFeed = new Player2(this);
				this.createCommands();
				this.setCommandListener(this);
				this.cameraForm.addCommand(this.captureCommand);
				this.cameraForm.addCommand(this.closeCommand);
				this.cameraForm.setCommandListener(this);
				this.messageThread = new GatewayThread(this, this.midlet, this.roster, this.tabBar);
				this.messageThread.start();
				graphicSmileys = readIntSetting(11);
				// Without saved credentials or setting 1, the login menu (49) is shown. Auto-login
				// needs settings 16 and 1 both equal to 1 and both credentials present. Otherwise
				// the login form is shown prefilled.
				if(!GatewayThread.loadCredentials() || readStringSetting(1) == null)
				{
				    noSavedLogin = true;
					this.infoPanel = new MenuPanel(UiGraphics.getStringResource(181), 49, null);
					screenId = 49;
				}
				else if(readIntSetting(16) == 1 && readIntSetting(1) == 1 &&
					GatewayThread.credentials[0] != null && GatewayThread.credentials[1] != null)
				{
					this.formPanel = new MenuPanel(UiGraphics.getStringResource(181), 15, null);
					this.formPanel.updateInputs(readIntSetting(1) == 0 ? null : GatewayThread.credentials[0],
						readIntSetting(1) == 0 ? null : GatewayThread.credentials[1]);
					screenId = 15;
					if(readIntSetting(13) == 1)
						presence =  99;
					this.loadingDialog.setMessage(UiGraphics.getStringResource(73));
					this.messageThread.login(GatewayThread.credentials[0], GatewayThread.credentials[1]);
				}
				else
				{
					this.formPanel = new MenuPanel(UiGraphics.getStringResource(181), 15, null);
					this.formPanel.updateInputs(readIntSetting(1) == 0 ? null : GatewayThread.credentials[0],
						readIntSetting(1) == 0 ? null : GatewayThread.credentials[1]);
					screenId = 15;
				}
				this.emoticonPicker = new ThumbnailGrid(this);
				try
				{
					Thread.sleep(2000L);
				}
				catch(Exception ex) { }
				// The same test as the auto-login branch, negated: state is reset only when no
				// login was started.
				if(readIntSetting(16) != 1 || readIntSetting(1) != 1 ||
					GatewayThread.credentials[0] == null || GatewayThread.credentials[1] == null)
				{
					dismissDialog();
				}
				firstRun = false;
				scheduleRedraw(Integer.MAX_VALUE);
			}
			else if(clearCacheRequested)
			{
				ThumbnailGrid.clearRecordStores();
				clearCacheRequested = false;
				dismissDialog();
				addTask(UiGraphics.getStringResource(64), currentType, UiGraphics.getStringResource(144), screenId, 1);
				clearForms();
				scheduleRedraw(Integer.MAX_VALUE);
			}
			else if(detectingCameraSizes)
			{
				// One snapshot step per pass, eight in all. The percentage uses the incremented
				// step, so it shows 20% to 90%. The next pass finishes, sets setting 9 to 1 and
				// reloads the menu.
				if(cameraSizeStep <= 8)
				{
					captureSnapshot(cameraSizeStep);
					cameraSizeStep++;
					synchronized (loadingDialog)
					{
						int percent = cameraSizeStep * 10;
						loadingDialog.setMessage(UiGraphics.getStringResource(232) + percent + "%");
					}
				}
				else
				{
					detectingCameraSizes = false;
					writeIntSetting(9, 1);
					dismissDialog();
					formStack.addElement(buildCameraSizeMenu());
					scheduleRedraw(Integer.MAX_VALUE);
				}
				repaint();
			}
			else if(tabsBlinking)
			{
				// Toggles the blink state every 750 ms while tabs blink.
				blinkOn = !blinkOn;
				scheduleRedraw(1);
				try
				{
					Thread.sleep(750L);
				}
				catch(Exception ex) { }
			}
			else
			{
				synchronized (this)
				{
					try
					{
						wait(30000L);
					}
					catch(Exception ignored) { }
				}
			}
		} while(true);
	}
}
