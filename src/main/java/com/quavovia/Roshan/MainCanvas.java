package com.quavovia.Roshan;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.ChatRecord;
import unnamed.DataPacket;
import unnamed.FormField;
import unnamed.FormState;
import unnamed.HtmlView;
import unnamed.InventoryList;
import unnamed.ItemState;
import unnamed.ListView;
import unnamed.LoadingDialog;
import unnamed.MenuPanel;
import unnamed.MessageList;
import unnamed.MessageList2;
import unnamed.Player2;
import unnamed.ScrollMenu;
import unnamed.TextPanel;
import unnamed.ThumbnailGrid;
import unnamed.VideoSnapshotThread;

/**
 * The application's single canvas, which also handles commands and runs the worker thread started
 * in the constructor. Much of its state is static and shared across screens.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static int screenWidth;
    public static int screenHeight;
    public static int contentTop;
    public static int colOffset;
    public Vector pendingItems = new Vector();
    private Main midlet;
    public MessageList contacts = null;
    public ListView battleView = null;
    private VideoSnapshotThread connectTask = null;
    public GatewayThread messageThread = null;
    public HtmlView chatView = null;
    public Player2 board;
    public MessageList2 bank = new MessageList2();
    private InventoryList auctionView = null;
    public static int serverMode = 1;
    public MenuPanel currentAlert = null;
    public MenuPanel activeForm = null;
    public ThumbnailGrid chatSession = null;
    public FormState lastRequest;
    public FormState secondaryStack;
    private Vector handlers = new Vector();
    public int lastIndex = 0;
    public static int maxCount = 0;
    public static int currentCount = 0;
    public static boolean paused = false;
    private static boolean firstRun = true;
    private static boolean loadingPhase = false;
    private static boolean quitRequested = false;
    private static int loadStep = 1;
    public int lastKey = 1;
    public static String playerName;
    public static boolean canUseNetwork = true;
    public static boolean hasCanvasFlag = false;
    public static boolean extraOn = false;
    public static boolean hasVideo = false;
    public static boolean loggedIn = false;
    public static boolean hasProfilePic = false;
    public static boolean hasCoverPic = false;
    public static boolean hasAudio = false;
    public static boolean hasBanner = false;
    public static boolean cacheFull = false;
    public static int pageNumber = 1;
    public static int thumbSize = 25;
    public static String deviceModel = null;
    public static int cameraMode = 0;
    public static String pendingUrl = null;
    public static byte flow = 1;
    public static int maxItems = 15;
    public static int columns = 3;
    private static String cachedTarget;
    public int state = 0;
    public static boolean autoFire = false;
    private static boolean lastRenderResult = false;
    public static int pendingCount = 0;
    public static Vector cacheEntries = new Vector();
    public static Vector chatMenuItems = new Vector();
    public static Vector storageItems = new Vector();
    public static Vector settingMenuItems = new Vector();
    public static Vector groupMenuItems = new Vector();
    public static Vector contactMenuItems = new Vector();
    public static Vector friendMenuItems = new Vector();
    public static Vector serverMenuItems = new Vector();
    public static Vector roomMenuItems = new Vector();
    public static Vector groupChatMenuItems = new Vector();
    public static Vector contactMenuDefault = new Vector();
    public static Hashtable attributeTable = new Hashtable();
    private static Hashtable imageCache = new Hashtable();
    public boolean blinkOn = false;
    private Thread workerThread;
    public static int currentType = 0;
    private TextBox inputBox;
    public Display display;
    public static String inputText = "";
    public static String defaultInput = "";
    private static boolean allowRetry = false;
    private static boolean allowOpen = false;
    public static int screenId;
    public static String lastText = "";
    public DataPacket profileData = null;
    public static boolean inLoginFlow = false;
    public static String pageTypeLink = null;
    public static String mailLink = null;
    public static String blogLink = null;
    public static String galleryLink = null;
    public static String pendingText = null;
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
    public static String photoBaseUrl = null;
    public static String baseUrl = null;
    public static String chatLink = null;
    public static String visitLink = null;
    public static String prefixLink = null;
    public static int pendingCode = 0;
    public static boolean pendingRetry = false;
    public static int lastError = 0;
    private static RecordStore cacheStore = null;
    private static String lastInput = null;
    private static TextPanel currentPhoto = null;
    private static FormState pendingMessageObj = null;
    private static String[] commandParams = null;
    private static String[] lastResult = null;
    private static RecordEnumeration recordEnum = null;
    public static boolean inRoom = false;
    private static boolean validForm = true;
    private static boolean flagSecure = false;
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
    public static String draftText = "";
    public static String draftName = "";
    public static int pageStep = 1;
    private static String pendingCaption = null;
    public static String statusMessage = null;
    public static boolean multiSelect = false;
    private static Vector contactCache = null;
    public static DataPacket pendingPacket = null;
    private Command backCommand;
    private Command cmdSelect;
    private Command cancelCommand;
    private Command cmdCancel;
    private Command closeCommand;
    private Command cancelCommand2;
    private Command nextCommand;
    private Command exitCommand;
    private Command cmdDefault;
    private Command backCommand2;
    private Command chatCommand;
    private Command noCommand;
    private Command acceptCommand;
    private Command confirmCommand;
    private Command doneCommand;
    private Command addTextCommand;
    private Command cmdEdit;
    private Command addContactCommand;
    private Command extraCommand;
    private Command editCommand;
    private Command newGroupCommand;
    public LoadingDialog currentForm;
    public Vector formStack;
    public Vector failedItems;
    public static final Object renderLock = new Object();
    private static int renderFlags = 0;
    public static boolean autoLogin = false;
    public static long lastTimestamp;
    public static boolean hasPendingReward = false;
    public static int dirtyFlags = 0;
    public static Vector pendingEvents = new Vector();
    public Form displayForm;
    /**
     * A 1x1 off-screen image supplies a Graphics for font measurement before any paint call has
     * handed one over.
     */
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
    /**
     * MIDP font constants: face 64 is proportional, style 0 plain and 1 bold, size 8 small and 16
     * large.
     */
    public static final Font fontPlain = Font.getFont(64, 0, 8);
    public static final Font fontBold = Font.getFont(64, 1, 8);
    public static final Font fontLarge;
    public static int baselineOffset;
    public static int lineHeight;
    public static int padding;
    private static int lastContactIndex;
    public static String versionString;
    public static DataPacket defaultPage;

    static {
        Font.getFont(64, 0, 0);
        fontLarge = Font.getFont(64, 0, 16);
        baselineOffset = 0;
        lineHeight = 0;
        // 12 is only the default until the constructor replaces it with the value from
        // readIntSetting(12).
        padding = 12;
    }

    public MainCanvas(Main midlet) {
        new Vector();
        this.displayForm = new Form(UiGraphics.getStringResource(127));
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        // Screen size is read once here; the layout values below derive from it and from the small
        // font.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        measureGraphics.setFont(Font.getFont(64, 0, 8));
        baselineOffset = fontAscent(measureGraphics);
        // Header height is the font ascent plus 6 + 3 px; with an ascent of 12, contentTop is 21,
        // and on a 320 px screen colOffset is 299.
        contentTop = baselineOffset + 6 + 3;
        colOffset = screenHeight - contentTop;
        // Some devices report a tiny font height, so anything of 5 or less falls back to the
        // baseline plus 3.
        if(measureGraphics.getFont().getHeight() > 5) {
            lineHeight = measureGraphics.getFont().getHeight();
        } else {
            lineHeight = measureGraphics.getFont().getBaselinePosition() + 3;
        }

        // Twice the header line minus 2; with an ascent of 12 this gives (18 << 1) - 2 = 34, which
        // replaces the default of 25.
        thumbSize = ((fontAscent(measureGraphics) + 6) << 1) - 2;
        padding = readIntSetting(12);
        this.formStack = new Vector();
        this.failedItems = new Vector();
        this.showForm(4, null);
        // The worker thread starts last, after every field set above is in place.
        this.workerThread = new Thread(this);
        this.workerThread.start();
    }

    /**
     * Flags are ORed into the shared renderFlags under renderLock, so requests pile up across
     * calls; nothing in this method clears them.
     */
    public final void requestRender(int flags) {
        Object lock = renderLock;
        synchronized(lock) {
            // An open loader always needs its own area redrawn as well
            if(this.currentForm != null) {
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
    public static int fontAscent(Graphics graphics) {
        return graphics.getFont().getBaselinePosition() <= 4?graphics.getFont().getHeight():graphics.getFont().getBaselinePosition();
    }

    /**
     * Stops and drops the loading dialog while holding the dialog's own monitor. With no dialog
     * open, this does nothing.
     */
    public final void releaseLoader() {
        if(this.currentForm != null) {
            LoadingDialog loader = this.currentForm;
            synchronized(loader) {
                this.currentForm.stop();
                this.currentForm = null;
            }
        }
    }

    /**
     * Nested begin/end pairs are counted in lastIndex. Only the call that finds paused false sets
     * it and wakes a thread waiting on this canvas.
     */
    public final void beginRender() {
        Object canvas = this;
        synchronized(canvas) {
            ++this.lastIndex;
            if(!paused) {
                paused = true;

                try {
                    // notify() needs this object's monitor, which the synchronized block holds.
                    this.notify();
                } catch (Exception ignored) {
                }
            }

        }
    }

    /**
     * paused clears only once every beginRender has been matched. After two begins and one end, it
     * is still set.
     */
    public final void endRender() {
        Object canvas = this;
        synchronized(canvas) {
            --this.lastIndex;
            if(this.lastIndex <= 0) {
                paused = false;
            }

        }
    }

    /**
     * Forces the nesting count to zero whatever its depth, also stops blinking and deactivates
     * contacts item 1. contacts must be set and hold at least two items.
     */
    public final void resetRender() {
        Object canvas = this;
        synchronized(canvas) {
            this.lastIndex = 0;
            paused = false;
            this.blinkOn = false;
            ((ItemState)this.contacts.items.elementAt(1)).setActive(false);
        }
    }

    /**
     * Like resetRender, but leaves blinking and the contacts list as they are.
     */
    public final void stopRender() {
        Object canvas = this;
        synchronized(canvas) {
            this.lastIndex = 0;
            paused = false;
        }
    }

    /**
     * Image data is dropped when no chat view exists.
     */
    public final void pushImageData(byte[] pixels, int offset, int length) {
        if(this.chatView != null) {
            this.chatView.setImageData(pixels, offset);
        }
    }

    /**
     * With an empty bank, all room state is reset and a group request is sent. This needs
     * messageThread to be set. Otherwise the canvas is only marked as in a room.
     */
    public final void checkStartup() {
        if(this.bank.items.size() == 0) {
            inRoom = false;
            pageNumber = 1;
            this.bank = new MessageList2();
            this.bank.changed = true;
            cachedTarget = null;
            this.showForm(2, UiGraphics.getStringResource(253));
            this.bank.addMessage(2, UiGraphics.getStringResource(296), null);
            this.messageThread.sendGroupRequest(null, -1, "");
            screenId = 55;
            this.clearForms();
        } else {
            inRoom = true;
        }

        // Integer.MAX_VALUE sets every flag bit except the sign bit, so the whole screen is
        // requested.
        this.requestRender(2147483647);
    }

    /**
     * Only keys 85 to 88 have a title; any other key gives null.
     */
    private String titleForType() {
        return this.lastKey == 85?UiGraphics.getStringResource(195):(this.lastKey == 86?UiGraphics.getStringResource(331):(this.lastKey == 87?UiGraphics.getStringResource(136):(this.lastKey == 88?UiGraphics.getStringResource(17):null)));
    }

    /**
     * Old commands are removed before the fields are replaced, because removal compares object
     * references and could no longer reach the old instances afterwards. removeCommand ignores
     * null, so the first call is harmless. The new commands are created here but not added.
     */
    public final void rebuildCommands() {
        this.removeCommand(this.cancelCommand2);
        this.removeCommand(this.cmdSelect);
        this.removeCommand(this.cmdCancel);
        this.removeCommand(this.nextCommand);
        this.removeCommand(this.closeCommand);
        this.removeCommand(this.backCommand2);
        this.removeCommand(this.backCommand);
        this.removeCommand(this.cancelCommand);
        this.removeCommand(this.exitCommand);
        this.removeCommand(this.chatCommand);
        this.removeCommand(this.noCommand);
        this.removeCommand(this.addTextCommand);
        this.removeCommand(this.cmdEdit);
        this.removeCommand(this.addContactCommand);
        this.removeCommand(this.doneCommand);
        this.removeCommand(this.acceptCommand);
        this.removeCommand(this.confirmCommand);
        this.removeCommand(this.extraCommand);
        this.removeCommand(this.editCommand);
        this.removeCommand(this.newGroupCommand);
        this.cancelCommand2 = new Command(UiGraphics.getStringResource(271), 4, 1);
        this.cmdSelect = new Command(UiGraphics.getStringResource(180), 4, 1);
        this.cmdCancel = new Command(UiGraphics.getStringResource(267), 4, 1);
        this.nextCommand = new Command(UiGraphics.getStringResource(100), 4, 1);
        this.closeCommand = new Command(UiGraphics.getStringResource(80), 4, 1);
        this.backCommand2 = new Command(UiGraphics.getStringResource(51), 4, 1);
        // Command type 2 is BACK and type 4 is OK in MIDP, all with priority 1.
        this.backCommand = new Command(UiGraphics.getStringResource(66), 2, 1);
        this.cancelCommand = new Command(UiGraphics.getStringResource(31), 2, 1);
        this.exitCommand = new Command(UiGraphics.getStringResource(117), 2, 1);
        this.chatCommand = new Command(UiGraphics.getStringResource(334), 4, 1);
        this.noCommand = new Command(UiGraphics.getStringResource(206), 2, 1);
        this.addTextCommand = new Command(UiGraphics.getStringResource(145), 4, 1);
        this.cmdEdit = new Command(UiGraphics.getStringResource(146), 4, 1);
        this.addContactCommand = new Command(UiGraphics.getStringResource(147), 4, 1);
        this.doneCommand = new Command(UiGraphics.getStringResource(97), 4, 1);
        this.acceptCommand = new Command(UiGraphics.getStringResource(214), 4, 1);
        this.confirmCommand = new Command(UiGraphics.getStringResource(50), 2, 1);
        this.extraCommand = new Command(UiGraphics.getStringResource(31), 2, 1);
        this.editCommand = new Command(UiGraphics.getStringResource(329), 2, 1);
        this.newGroupCommand = new Command(UiGraphics.getStringResource(191), 2, 1);
    }

    private ScrollMenu buildContactMenu(FormState contact, boolean extended, boolean restricted) {
        // Title falls back from the contact's title to its icon name, then to a fixed string.
        String title = !UiGraphics.isEmpty(contact.title)?contact.title:(!UiGraphics.isEmpty(contact.iconName)?contact.iconName:UiGraphics.getStringResource(180));
        ScrollMenu menu = new ScrollMenu(1, title);
        if(!restricted) {
            // Level 99 picks a different first entry, which also depends on whether an icon name
            // exists.
            if(contact.level != 99) {
                menu.addItem(-1, UiGraphics.getStringResource(231), (byte)1, null, -1, false, null);
            } else if(contact.iconName != null) {
                menu.addItem(-1, UiGraphics.getStringResource(272), (byte)1, null, -1, false, null);
            } else {
                menu.addItem(-1, UiGraphics.getStringResource(231), (byte)2, null, -1, false, null);
            }

            menu.addItem(-1, UiGraphics.getStringResource(42), (byte)1, null, -1, false, null);
            menu.addItem(-1, UiGraphics.getStringResource(289), (byte)1, null, -1, false, null);
            menu.addItem(-1, UiGraphics.getStringResource(319), contact.iconName == null?(byte)2:(byte)1, null, -1, false, null);
        }

        // The short layout with an options submenu is used only when the menu is neither extended
        // nor restricted.
        if(!extended && !restricted) {
            menu.addArrowItem(-1, UiGraphics.getStringResource(192), (byte)1, null, -1, true, null, true);
            buildOptionsMenu(menu, false);
        } else {
            menu.addItem(-1, UiGraphics.getStringResource(175), (byte)1, null, -1, false, null);
            menu.addItem(-1, UiGraphics.getStringResource(41), (byte)1, null, -1, false, null);
            if(contact.iconName != null) {
                menu.addItem(-1, UiGraphics.getStringResource(104), (byte)1, null, -1, false, null);
            }

            menu.addItem(-1, UiGraphics.getStringResource(318), (byte)1, null, -1, false, null);
            menu.addItem(-1, UiGraphics.getStringResource(194), (byte)1, null, -1, true, null);
            menu.addItem(-1, UiGraphics.getStringResource(101), (byte)1, null, -1, false, null);
            menu.addItem(-1, UiGraphics.getStringResource(90), (byte)1, null, -1, false, null);
        }

        // appendChoices returns the same menu it was given.
        menu = appendChoices(menu, cacheEntries);
        menu.reset();
        return menu;
    }

    private ScrollMenu buildAboutMenu() {
        ScrollMenu menu = new ScrollMenu(3, UiGraphics.getStringResource(279));
        // Toggle rows show string 215 when the setting equals 1 and string 213 for any other
        // value.
        menu.addItem(-1, UiGraphics.getStringResource(28), (byte)1, this.readIntSetting(16) == 1?UiGraphics.getStringResource(215):UiGraphics.getStringResource(213), -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(244), (byte)1, this.readIntSetting(1) == 1?UiGraphics.getStringResource(215):UiGraphics.getStringResource(213), -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(174), (byte)1, this.readIntSetting(13) == 1?UiGraphics.getStringResource(215):UiGraphics.getStringResource(213), -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(230), (byte)1, null, -1, false, null);
        // Shows the text after the last '-' (char 45). "app-1.2" gives "1.2", and a string with no
        // '-' is shown whole, since -1 + 1 is 0. versionString must be set.
        menu.addItem(-1, UiGraphics.getStringResource(161), (byte)1, versionString.substring(versionString.lastIndexOf(45) + 1), -1, true, null);
        menu.addItem(-1, UiGraphics.getStringResource(299), (byte)1, null, -1, false, null);
        // The extra entry appears only while multiSelect is on.
        if(multiSelect) {
            menu.addItem(-1, UiGraphics.getStringResource(25), (byte)1, null, -1, false, null);
        }

        menu.addItem(-1, UiGraphics.getStringResource(283), (byte)1, this.readIntSetting(11) == 1?UiGraphics.getStringResource(215):UiGraphics.getStringResource(213), -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(292), (byte)1, this.readIntSetting(2) == 1?UiGraphics.getStringResource(215):UiGraphics.getStringResource(213), -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(88), (byte)2, Main.contentTop == Main.screenWidth?UiGraphics.getStringResource(141):UiGraphics.getStringResource(297), -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(63), (byte)1, null, -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(48), UiGraphics.supportsVideoCapture()?(byte)1:(byte)2, null, -1, true, null);
        menu.addItem(-1, UiGraphics.getStringResource(49), UiGraphics.supportsVideoCapture()?(byte)1:(byte)2, null, -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(240), (byte)1, null, -1, false, null);
        menu.addItem(-1, UiGraphics.getStringResource(0), (byte)1, null, -1, false, null);
        appendChoices(menu, storageItems);
        menu.reset();
        return menu;
    }

    /**
     * Each of keys 85 to 88 picks its own picture flag, setting number, label switch and value for
     * the first entry. Any other key keeps the defaults and builds an untitled menu.
     */
    public final ScrollMenu buildScreenMenu() {
        int flag = 0;
        boolean flag1 = false;
        String label = UiGraphics.getStringResource(284);
        int val = 0;
        if(this.lastKey == 85) {
            if(hasProfilePic) {
                flag = 1;
            }

            if(this.readIntSetting(4) == 1) {
                flag1 = true;
            }

            if(hasCanvasFlag) {
                label = UiGraphics.getStringResource(285);
            }

            val = 2;
        } else if(this.lastKey == 86) {
            if(hasCoverPic) {
                flag = 1;
            }

            if(this.readIntSetting(5) == 1) {
                flag1 = true;
            }

            if(extraOn) {
                label = UiGraphics.getStringResource(285);
            }

            val = 4;
        } else if(this.lastKey == 87) {
            if(hasBanner) {
                flag = 1;
            }

            if(this.readIntSetting(3) == 1) {
                flag1 = true;
            }

            if(loggedIn) {
                label = UiGraphics.getStringResource(285);
            }

            val = 6;
        } else if(this.lastKey == 88) {
            if(hasAudio) {
                flag = 1;
            }

            if(this.readIntSetting(7) == 1) {
                flag1 = true;
            }

            if(hasVideo) {
                label = UiGraphics.getStringResource(285);
            }

            val = 3;
        }

        ScrollMenu menu = new ScrollMenu(24, this.titleForType());
        menu.addItem(-1, label, (byte)1, null, val, false, null);
        menu.addArrowItem(-1, UiGraphics.getStringResource(10), (byte)1, null, -1, false, null, true);
        menu.addItem(-1, UiGraphics.getStringResource(28), (byte)1, flag1?UiGraphics.getStringResource(215):UiGraphics.getStringResource(213), -1, false, null);
        // The last entry's state depends on whether the matching picture exists.
        menu.addItem(-1, UiGraphics.getStringResource(247), flag != 0?(byte)1:(byte)2, null, -1, false, null);
        menu.reset();
        return menu;
    }

    private ScrollMenu buildRosterMenu(String title, boolean withExtras) {
        ScrollMenu menu = new ScrollMenu(8, title);
        // Type 33 always gets a single leading entry, whatever withExtras says.
        if(currentType == 33) {
            menu.addItem(-1, UiGraphics.getStringResource(211), (byte)1, null, -1, false, null);
        } else if(withExtras) {
            menu.addItem(-1, UiGraphics.getStringResource(211), (byte)1, null, -1, false, null);
            menu.addArrowItem(-1, UiGraphics.getStringResource(12), (byte)1, null, -1, false, null, true);
        }

        // One entry per group, carrying the group's index as its value.
        Vector groups = this.battleView.collectGroups();

        for(int i = 0; i < groups.size(); ++i) {
            menu.addItem(-1, ((FormState)groups.elementAt(i)).text, (byte)1, null, ((FormState)groups.elementAt(i)).index, false, null);
        }

        menu.reset();
        return menu;
    }

    /**
     * The entry whose index equals setting 8 is starred. Each entry's value is its own index, 0 to
     * 8.
     */
    private static ScrollMenu buildResolutionMenu() {
        int selected = readIntSetting(8);
        ScrollMenu menu = new ScrollMenu(36, UiGraphics.getStringResource(48));
        menu.addItem(-1, UiGraphics.getStringResource(47), (byte)1, selected == 0?"*":null, 0, false, null);
        // A size whose counter record reads 0 gets state 2 instead of 1.
        menu.addItem(-1, "120x160", readCounterRecord(1) == 0?(byte)2:(byte)1, selected == 1?"*":null, 1, false, null);
        menu.addItem(-1, "240x320", readCounterRecord(2) == 0?(byte)2:(byte)1, selected == 2?"*":null, 2, false, null);
        menu.addItem(-1, "288x352", readCounterRecord(3) == 0?(byte)2:(byte)1, selected == 3?"*":null, 3, false, null);
        menu.addItem(-1, "480x640", readCounterRecord(4) == 0?(byte)2:(byte)1, selected == 4?"*":null, 4, false, null);
        menu.addItem(-1, "160x120", readCounterRecord(5) == 0?(byte)2:(byte)1, selected == 5?"*":null, 5, false, null);
        menu.addItem(-1, "320x240", readCounterRecord(6) == 0?(byte)2:(byte)1, selected == 6?"*":null, 6, false, null);
        menu.addItem(-1, "352x288", readCounterRecord(7) == 0?(byte)2:(byte)1, selected == 7?"*":null, 7, false, null);
        menu.addItem(-1, "640x480", readCounterRecord(8) == 0?(byte)2:(byte)1, selected == 8?"*":null, 8, false, null);
        menu.reset();
        return menu;
    }

    /**
     * Side effect: currentType ends up equal to type; the 55 set first is overwritten before
     * returning.
     */
    private static ScrollMenu buildOptionMenu(int type) {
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
    private static ScrollMenu appendChoices(ScrollMenu menu, Vector choices) {
        if(choices.size() > 0 && choices != null) {
            for(int i = 0; i < choices.size(); ++i) {
                FormField field = (FormField)choices.elementAt(i);
                if(field.position > choices.size() - 1) {
                    menu.insertItem(-1, choices.size() - 1, field.label, (byte)1, null, field.value, false, null, false);
                } else {
                    menu.insertItem(-1, field.position, field.label, (byte)1, null, field.value, false, null, false);
                }
            }

            return menu;
        } else {
            return menu;
        }
    }

    private ScrollMenu buildTopMenu() {
        ScrollMenu menu = new ScrollMenu(43, UiGraphics.getStringResource(62));
        menu.addItem(-1, UiGraphics.getStringResource(111), (byte)1, null, -1, false, null);
        if(multiSelect) {
            menu.addItem(-1, UiGraphics.getStringResource(112), (byte)1, null, -1, false, null);
        }

        // Requires currentAlert to be set with a valid selection and the selected record's
        // subtitle to be non-null.
        ChatRecord selected = (ChatRecord)this.currentAlert.items.elementAt(this.currentAlert.getSelectedIndex());
        if(selected.subtitle.compareTo(UiGraphics.getStringResource(189)) == 0) {
            menu.addItem(-1, UiGraphics.getStringResource(269), (byte)1, null, -1, false, null);
        }

        menu.addItem(-1, UiGraphics.getStringResource(237), (byte)1, null, -1, false, null);
        menu.reset();
        return menu;
    }

}
