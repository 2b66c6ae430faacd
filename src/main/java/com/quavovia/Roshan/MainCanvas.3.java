package com.quavovia.Roshan;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import unnamed.MessageList;
import unnamed.ThumbnailGrid;
import unnamed.HtmlView;
import unnamed.MessageList2;
import unnamed.PagedTextBox;
import unnamed.LoadingDialog;

/**
 * Main screen canvas. Its static helpers keep settings in RMS record stores, one value per store,
 * held in record 1. Every helper reuses the static cacheStore field and closes it before
 * returning.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static int firstSharedInt;
    public static int secondSharedInt;
    public static int thirdSharedInt;
    public Vector pendingItems = new Vector();
    public MessageList contacts = null;
    public GatewayThread messageThread = null;
    public MessageList2 bank = new MessageList2();
    public static int serverMode = 1;
    public ThumbnailGrid chatSession = null;
    public static int currentCount = 0;
    public int lastKey;
    public static String playerName;
    public static boolean canUseNetwork = true;
    public static boolean hasCanvasFlag = false;
    public static boolean hasVideo = false;
    public static boolean hasProfilePic = false;
    public static boolean hasCoverPic = false;
    public static boolean hasAudio = false;
    public static boolean hasBanner = false;
    public static String deviceModel = null;
    public static int cameraMode = 0;
    public static String pendingUrl = null;
    public static byte flow = 1;
    public int state;
    public static int currentType = 0;
    private TextBox inputBox;
    public Display display;
    private static boolean allowRetry = false;
    public static int screenId;
    public static String pendingText = null;
    private static RecordStore cacheStore = null;
    private static RecordEnumeration recordEnum = null;
    public LoadingDialog currentForm;
    public Vector failedItems;
    public static boolean autoLogin = false;

    /**
     * Clears the pending marker so postMessage can send again.
     */
    public final void clearMessage() {
        MessageList2.firstVisible = null;
    }

    /**
     * Clears both keyword lists, then fills each from its string split on single spaces after
     * trimming. Null leaves that list empty. Consecutive spaces give empty tokens, so "a  b"
     * yields "a", "", "b". Each list is filled while holding its own lock, so readers synchronized
     * on it never see it half filled.
     */
    public static void setTokenLists(final String first, final String second) {
        int n = 0;
        int index = 0;
        synchronized (ThumbnailGrid.keywords) {
            ThumbnailGrid.keywords.removeAllElements();
            if (first != null) {
                final String trim = first.trim();
                while (n < trim.length()) {
                    if ((index = trim.indexOf(" ", n)) == -1) {
                        index = trim.length();
                    }
                    ThumbnailGrid.keywords.addElement(trim.substring(n, index));
                    n = index + 1;
                }
            }
        }
        int n2 = 0;
        synchronized (ThumbnailGrid.extraKeywords) {
            ThumbnailGrid.extraKeywords.removeAllElements();
            if (second != null) {
                final String trim2 = second.trim();
                while (n2 < trim2.length()) {
                    if ((index = trim2.indexOf(" ", n2)) == -1) {
                        index = trim2.length();
                    }
                    ThumbnailGrid.extraKeywords.addElement(trim2.substring(n2, index));
                    n2 = index + 1;
                }
            }
        }
    }

    /**
     * Reads a setting stored as decimal text in record 1 of a store. Keys 1 to 13 and 15 use the
     * store with the same name, and key 16 uses store "36". An empty store gets its default
     * written and returned; keys with no listed default get 1. On any exception the method returns
     * whatever n2 held at that point, which starts at 1.
     */
    public static int readIntSetting(final int key) {
        int n2 = 1;
        cacheStore = null;
        try {
            switch (key) {
                case 1: {
                    cacheStore = RecordStore.openRecordStore("1", true); break;
                }
                case 2: {
                    cacheStore = RecordStore.openRecordStore("2", true); break;
                }
                case 3: {
                    cacheStore = RecordStore.openRecordStore("3", true); break;
                }
                case 4: {
                    cacheStore = RecordStore.openRecordStore("4", true); break;
                }
                case 5: {
                    cacheStore = RecordStore.openRecordStore("5", true); break;
                }
                case 6: {
                    cacheStore = RecordStore.openRecordStore("6", true); break;
                }
                case 7: {
                    cacheStore = RecordStore.openRecordStore("7", true); break;
                }
                case 8: {
                    cacheStore = RecordStore.openRecordStore("8", true); break;
                }
                case 9: {
                    cacheStore = RecordStore.openRecordStore("9", true); break;
                }
                case 10: {
                    cacheStore = RecordStore.openRecordStore("10", true); break;
                }
                case 11: {
                    cacheStore = RecordStore.openRecordStore("11", true); break;
                }
                case 12: {
                    cacheStore = RecordStore.openRecordStore("12", true); break;
                }
                case 13: {
                    cacheStore = RecordStore.openRecordStore("13", true); break;
                }
                case 15: {
                    cacheStore = RecordStore.openRecordStore("15", true); break;
                }
                case 16: {
                    cacheStore = RecordStore.openRecordStore("36", true);
                    break;
                }
            }
            byte[] array = null;
            if (cacheStore.getNumRecords() == 0) {
                // empty store: write and return the default for this key
                if (key == 3) {
                    n2 = 0;
                }
                else if (key == 4) {
                    n2 = 0;
                }
                else if (key == 5) {
                    final int coverPicFlag = hasCoverPic ? 1 : 0;
                    n2 = 0;
                }
                else if (key == 6 || key == 8 || key == 9 || key == 13 || key == 14) {
                    n2 = 0;
                }
                else if (key == 7) {
                    n2 = 0;
                }
                else if (key == 10) {
                    // Key 10 returns -1 without adding a record, so its store stays empty. This is
                    // why writeIntSetting adds a record for key 10 instead of overwriting record
                    // 1. The finally block still closes the store.
                    return -1;
                }
                else if (key == 12) {
                    n2 = 12;
                }
                else if (key == 15) {
                    n2 = 2;
                }
                // The default is persisted, so the next read parses it instead of taking this
                // branch again.
                array = new StringBuffer().append(n2).toString().getBytes();
                cacheStore.addRecord(array, 0, array.length);
            }
            else {
                // RMS record ids start at 1, so this is the first record ever added. Non-numeric
                // content throws, the exception is swallowed, and 1 is returned.
                n2 = Integer.parseInt(new String(cacheStore.getRecord(1)));
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(cacheStore);
        }
        return n2;
    }

    /**
     * Writes n as decimal text. Only key 10 adds a record to an empty store. For every other key,
     * record 1 must already exist, for example from an earlier readIntSetting. If it does not,
     * setRecord throws, the exception is swallowed and the value is not stored.
     */
    public static void writeIntSetting(final int key, final int n) {
        cacheStore = null;
        try {
            switch (key) {
                case 1: {
                    cacheStore = RecordStore.openRecordStore("1", true); break;
                }
                case 2: {
                    cacheStore = RecordStore.openRecordStore("2", true); break;
                }
                case 3: {
                    cacheStore = RecordStore.openRecordStore("3", true); break;
                }
                case 4: {
                    cacheStore = RecordStore.openRecordStore("4", true); break;
                }
                case 5: {
                    cacheStore = RecordStore.openRecordStore("5", true); break;
                }
                case 6: {
                    cacheStore = RecordStore.openRecordStore("6", true); break;
                }
                case 7: {
                    cacheStore = RecordStore.openRecordStore("7", true); break;
                }
                case 8: {
                    cacheStore = RecordStore.openRecordStore("8", true); break;
                }
                case 9: {
                    cacheStore = RecordStore.openRecordStore("9", true); break;
                }
                case 10: {
                    cacheStore = RecordStore.openRecordStore("10", true); break;
                }
                case 11: {
                    cacheStore = RecordStore.openRecordStore("11", true); break;
                }
                case 12: {
                    cacheStore = RecordStore.openRecordStore("12", true); break;
                }
                case 13: {
                    cacheStore = RecordStore.openRecordStore("13", true); break;
                }
                case 15: {
                    cacheStore = RecordStore.openRecordStore("15", true); break;
                }
                case 16: {
                    cacheStore = RecordStore.openRecordStore("36", true);
                    break;
                }
            }
            final byte[] bytes = new StringBuffer().append(n).toString().getBytes();
            if (key == 10 && cacheStore.getNumRecords() == 0) {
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
     * Keys 1 to 8 map to stores "17" to "24". The value is added to an empty store, otherwise
     * record 1 is overwritten.
     */
    private static void writeCounterRecord(final int key, final int n) {
        MainCanvas.cacheStore = null;
        try {
            switch (key) {
                case 1: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("17", true); break;
                }
                case 2: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("18", true); break;
                }
                case 3: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("19", true); break;
                }
                case 4: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("20", true); break;
                }
                case 5: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("21", true); break;
                }
                case 6: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("22", true); break;
                }
                case 7: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("23", true); break;
                }
                case 8: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("24", true);
                    break;
                }
            }
            final byte[] bytes = new StringBuffer().append(n).toString().getBytes();
            if (MainCanvas.cacheStore.getNumRecords() == 0) {
                MainCanvas.cacheStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                MainCanvas.cacheStore.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex2) {}
        finally {
            closeStore(MainCanvas.cacheStore);
        }
    }

    /**
     * An empty store gets "0" written and 0 returned. Any failure, including a key outside 1 to 8,
     * also returns 0.
     */
    private static int readCounterRecord(final int key) {
        int n = 0;
        MainCanvas.cacheStore = null;
        try {
            switch (key) {
                case 1: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("17", true); break;
                }
                case 2: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("18", true); break;
                }
                case 3: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("19", true); break;
                }
                case 4: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("20", true); break;
                }
                case 5: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("21", true); break;
                }
                case 6: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("22", true); break;
                }
                case 7: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("23", true); break;
                }
                case 8: {
                    MainCanvas.cacheStore = RecordStore.openRecordStore("24", true);
                    break;
                }
            }
            byte[] array = null;
            if (MainCanvas.cacheStore.getNumRecords() == 0) {
                array = new StringBuffer().append(0).toString().getBytes();
                MainCanvas.cacheStore.addRecord(array, 0, array.length);
            }
            else {
                n = Integer.parseInt(new String(MainCanvas.cacheStore.getRecord(1)));
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas.cacheStore);
        }
        return n;
    }

    /**
     * Opens the camera, starts it and tries one JPEG snapshot at the size chosen by i. It returns
     * true once the player has started, whether or not the snapshot worked. The snapshot result
     * goes into the counter store for i as 1 or 0. It returns false only when creating, realizing
     * or starting the player throws, which includes a null deviceModel.
     */
    private static boolean captureSnapshot(final int i) {
        Player player = null;
        String s = null;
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
            // i from 1 to 8 picks the snapshot size. For example, i = 6 requests
            // "encoding=jpeg&width=320&height=240" and records its result in store "22". Any other
            // i leaves s null, so no snapshot is taken, no counter is written, and the method
            // still returns true.
            switch (i) {
                case 1: {
                    s = "&width=120&height=160"; break;
                }
                case 2: {
                    s = "&width=240&height=320"; break;
                }
                case 3: {
                    s = "&width=288&height=352"; break;
                }
                case 4: {
                    s = "&width=480&height=640"; break;
                }
                case 5: {
                    s = "&width=160&height=120"; break;
                }
                case 6: {
                    s = "&width=320&height=240"; break;
                }
                case 7: {
                    s = "&width=352&height=288"; break;
                }
                case 8: {
                    s = "&width=640&height=480"; break;
                }
            }
            try {
                if (s != null) {
                    videoControl.getSnapshot(new StringBuffer("encoding=jpeg").append(s).toString());
                    writeCounterRecord(i, 1);
                }
            }
            catch (Exception ex) {
                writeCounterRecord(i, 0);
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
        cacheStore = null;
        try {
            switch (key) {
                case 1: {
                    cacheStore = RecordStore.openRecordStore("25", true); break;
                }
                case 2: {
                    cacheStore = RecordStore.openRecordStore("26", true);
                    break;
                }
            }
            if (cacheStore.getNumRecords() == 0) {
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

    public static void writeStringSetting(final int key, final String s) {
        cacheStore = null;
        try {
            switch (key) {
                case 1: {
                    cacheStore = RecordStore.openRecordStore("25", true); break;
                }
                case 2: {
                    cacheStore = RecordStore.openRecordStore("26", true);
                    break;
                }
            }
            // A null s throws here, the exception is swallowed, and nothing is written.
            final byte[] bytes = s.getBytes();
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
     * Deletes every record whose text equals s, then appends s once, so the store never holds
     * duplicates of s. The enumeration is not kept updated, so deleting while iterating does not
     * disturb the ids it hands out. The append runs in its own try, so it still happens if the
     * delete pass fails partway.
     */
    private static void replaceRecord(final String recordStoreName, final String s) {
        MainCanvas.cacheStore = null;
        MainCanvas.recordEnum = null;
        try {
            MainCanvas.cacheStore = RecordStore.openRecordStore(recordStoreName, true);
            MainCanvas.recordEnum = MainCanvas.cacheStore.enumerateRecords(null, null, false);
            while (MainCanvas.recordEnum.hasNextElement()) {
                final int nextRecordId = MainCanvas.recordEnum.nextRecordId();
                if (s.compareTo(new String(MainCanvas.cacheStore.getRecord(nextRecordId))) == 0) {
                    MainCanvas.cacheStore.deleteRecord(nextRecordId);
                }
            }
            MainCanvas.recordEnum.rebuild();
            MainCanvas.recordEnum.reset();
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas.cacheStore);
            if (MainCanvas.recordEnum != null) {
                MainCanvas.recordEnum.destroy();
            }
        }
        try {
            MainCanvas.cacheStore = RecordStore.openRecordStore(recordStoreName, true);
            MainCanvas.cacheStore.addRecord(s.getBytes(), 0, s.getBytes().length);
        }
        catch (Exception ex2) {}
        finally {
            closeStore(MainCanvas.cacheStore);
        }
    }

    /**
     * Opens without creating, so a missing store yields an empty Vector and is not created. On
     * failure the records read so far are returned.
     */
    private static Vector readAllRecords(final String recordStoreName) {
        final Vector<String> vector = new Vector<String>();
        MainCanvas.cacheStore = null;
        MainCanvas.recordEnum = null;
        try {
            MainCanvas.cacheStore = RecordStore.openRecordStore(recordStoreName, false);
            MainCanvas.recordEnum = MainCanvas.cacheStore.enumerateRecords(null, null, false);
            while (MainCanvas.recordEnum.hasNextElement()) {
                vector.addElement(new String(MainCanvas.recordEnum.nextRecord()));
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas.cacheStore);
            if (MainCanvas.recordEnum != null) {
                MainCanvas.recordEnum.destroy();
            }
        }
        return vector;
    }

    /**
     * Sets the static type and screen, then queues the item. failedItems has no initializer here,
     * so it must be assigned before the first call.
     */
    public final void addTask(final String s, final int n, final String textStr, final int n2, final int n3) {
        currentType = n;
        screenId = n2;
        final PagedTextBox currentItem = new PagedTextBox(n3, textStr);
        currentItem.setText(s);
        this.failedItems.addElement(currentItem);
    }

    /**
     * The display switches to this canvas before the dialog starts. Kind 4 restricts the repaint
     * mask to 16, and every other kind sets all bits.
     */
    public final synchronized void showForm(final int n, final String s) {
        this.currentForm = new LoadingDialog(this, n, s);
        this.display.setCurrent(this);
        if (n == 4) {
            this.setRepaintMask(16);
        }
        else {
            this.setRepaintMask(Integer.MAX_VALUE);
        }
        this.currentForm.start();
    }

    public final synchronized void showMessage(final String s) {
        this.currentForm = new LoadingDialog(this, 3, s);
        this.display.setCurrent(this);
        this.setRepaintMask(Integer.MAX_VALUE);
        this.currentForm.start();
    }

    /**
     * n picks the first stage to check. Lower stages are tried first, and the first stage that
     * applies ends the call. So n = 0 runs every check, n = 3 only the last, and n above 3 does
     * nothing.
     */
    public final synchronized void advanceFlow(final int n) {
        if (n == 0 && readIntSetting(10) == Main.expectedSetting && Main.runMode == Main.defaultMode) {
            this.addTask(UiGraphics.getStringResource(339), 20, UiGraphics.getStringResource(144), MainCanvas.screenId, 1);
            return;
        }
        if (n <= 1 && !MainCanvas.canUseNetwork) {
            screenId = 41;
            allowRetry = false;
            return;
        }
        // With flow 1 the pending URL is queued as a task and autoLogin is set. Otherwise a
        // session is opened directly with the pending text and recorded in history.
        if (n <= 2 && (MainCanvas.pendingUrl != null || MainCanvas.pendingText != null)) {
            if (MainCanvas.flow == 1) {
                this.addTask(MainCanvas.pendingUrl, 14, UiGraphics.getStringResource(22), MainCanvas.screenId, 1);
                autoLogin = true;
            }
            else {
                currentType = 14;
                this.startSession(MainCanvas.pendingText, null, false);
                HtmlView.addHistory(MainCanvas.pendingText, null);
            }
            return;
        }
        if (n <= 3) {
            this.lastKey = 85;
            this.state = 0;
            this.resetState();
            this.state = 1;
            screenId = 10;
            // lastKey is set again after resetState so processPendingSlots always starts from 85,
            // whatever resetState leaves.
            this.lastKey = 85;
            this.processPendingSlots();
        }
    }

    /**
     * Walks the optional uploads in a fixed order, with lastKey 85 to 88 marking the step reached.
     * Each step runs only when lastKey is not past its own code, so a later call resumes at the
     * current step or after it. At most one request is sent per call. When no step applies, state
     * becomes 4 and the screen 10.
     */
    public final synchronized void processPendingSlots() {
        if (readIntSetting(4) == 1 && this.lastKey == 85 && MainCanvas.hasProfilePic) {
            this.showMessage(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(75), UiGraphics.getStringResource(195)));
            this.messageThread.sendTypedRequest((short)206, 2, 1, false);
            return;
        }
        if (readIntSetting(5) == 1 && this.lastKey <= 86 && MainCanvas.hasCoverPic) {
            this.lastKey = 86;
            this.showMessage(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(75), UiGraphics.getStringResource(331)));
            this.messageThread.sendTypedRequest((short)206, 4, 1, false);
            return;
        }
        if (readIntSetting(3) == 1 && this.lastKey <= 87 && MainCanvas.hasBanner) {
            this.lastKey = 87;
            this.showMessage(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(75), UiGraphics.getStringResource(136)));
            this.messageThread.sendTypedRequest((short)206, 6, 1, false);
            return;
        }
        if (readIntSetting(7) == 1 && this.lastKey <= 88 && MainCanvas.hasAudio) {
            this.lastKey = 88;
            this.showMessage(UiGraphics.formatPlaceholder(UiGraphics.getStringResource(75), UiGraphics.getStringResource(17)));
            this.messageThread.sendTypedRequest((short)206, 3, 1, false);
            return;
        }
        this.state = 4;
        screenId = 10;
    }

    /**
     * Returns s unchanged if it fits. Otherwise it returns the longest prefix, stopping at length
     * - 1, whose width stays below width minus the width of "...", followed by "...". For example,
     * with 5 px characters, a 9 px "..." and width 40, six characters (30 px) are kept, for 39 px
     * in total. If even one character is too wide, the result is just "...". graphics must be
     * non-null whenever s is.
     */
    public static final String truncateToWidth(final String s, final int width, final Graphics graphics) {
        if (s == null) {
            return null;
        }
        if (graphics.getFont().stringWidth(s) <= width) {
            return s;
        }
        int i;
        for (i = 0; i + 1 < s.length() && graphics.getFont().stringWidth(s.substring(0, i + 1)) < width - graphics.getFont().stringWidth("..."); ++i) {}
        return s.substring(0, i).concat("...");
    }

    public final void forwardToView(final int n, final int n2) {
        this.contacts.updateStatus(n, n2);
    }

    private void stripTrailingNul() {
        // Constraint value 3 is TextField.PHONENUMBER; a value with any modifier flag added does
        // not match. Only one trailing NUL character is removed.
        if (this.inputBox.getConstraints() == 3 && this.inputBox.getString().length() > 0 && this.inputBox.getString().charAt(this.inputBox.getString().length() - 1) == '\0') {
            this.inputBox.setString(this.inputBox.getString().substring(0, this.inputBox.getString().length() - 1));
        }
    }

    /**
     * firstVisible doubles as the pending marker: a message is sent only when none is outstanding.
     * Calls made meanwhile are dropped, not queued, until clearMessage resets it.
     */
    public final synchronized void postMessage(final String d) {
        if (MessageList2.firstVisible == null) {
            MessageList2.firstVisible = d;
            this.messageThread.sendRequest((short)913, d);
        }
    }

    private boolean hasText() {
        return this.inputBox.getString() != null && this.inputBox.getString().length() > 0;
    }
}
