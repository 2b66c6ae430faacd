package unnamed;

import com.quavovia.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Thread exchanging packets with the server
public final class ServerThread extends Thread
{
    // User Credentials
    public static String[] credentials = new String[2];

    /**
     * Outgoing packets in first-in, first-out order, guarded by the Vector's own monitor. Callers
     * on any thread append through enqueue and run removes from the head, so packets go out in the
     * order they were requested.
     */
    private Vector queue = new Vector();

    /**
     * Created on first use by ensureConnected. The error handlers for pending 200 and 501 and the
     * 301 handler close it and set it to null, so the next exchange builds a fresh one.
     */
    private Connection connection;
    /**
     * Reply handlers drive this UI directly: they set screenState, build the error and note menus,
     * stop the progress indicator, and read selectedContact, selectedGroup and pendingList from
     * it.
     */
    private ChatApp ui;

    /**
     * Receives group entries from 401 packets, contact entries from 402 and status updates from
     * 404, plus removals and renames when a request is acknowledged.
     */
    private ChatRoomList contacts;
    /**
     * Gets incoming chat messages from 500 packets and the error texts of failed sends;
     * removeCurrent is called when a 704 request is acknowledged.
     */
    private ContactList notifier;

    /**
     * Used only to quit the application: when a disconnect request is pending, or when a 501
     * request is acknowledged.
     */
    private Main midlet;

    /**
     * The one request in flight, set by run before each exchange. Replies that depend on a request
     * are accepted only when their version equals this packet's version, or is zero or negative.
     * It is null during an HTTP idle poll and after wakeUp.
     */
    private Packet pending = null;

    /**
     * Set to true by any handler that completes pending, and by wakeUp. run clears it before each
     * exchange and, in TCP mode, checks it after waiting to decide whether the connection was
     * lost.
     */
    private boolean responded = false;
    /**
     * While true, run sends idle traffic whenever the queue stays empty. It is set by the 403
     * reply that ends the contact-list download, and cleared by a 301 packet or by a failed 501
     * request.
     */
    private boolean reconnecting = false;

    /**
     * Set by the 203 login reply and cleared by a 301 packet or by a failed 501 request. Only
     * while it is true does a 301 packet put up an error screen.
     */
    private boolean contactsLoading = false;

    /**
     * Stores the collaborators and opens no connection; ensureConnected does that when run sends
     * its first packet. The thread still needs start() before anything in the queue is sent.
     */
    public ServerThread(ChatApp screen, Main midlet, ChatRoomList contacts, ContactList notify)
    {
        this.ui = screen;

        this.midlet = midlet;

        this.notifier = notify;
        this.contacts = contacts;
    }

    /**
     * Makes sure a connection exists and, in TCP mode, is open. A failed TCP open switches the
     * shared Main.connectionMode to HTTP and replaces the connection; the 200 and 301 handlers
     * later undo this by restoring ChatApp.getNetworkMode(). Every path returns true, so a
     * connection that still cannot talk shows up as an exception from exchange in run.
     */
    private boolean ensureConnected()
    {
        if (connection == null)
        {
            connection = new Connection(this);
        }

        // In HTTP mode no open call is made here. isReady keeps an already open TCP connection
        // from being opened again on every packet.
        if (Main.connectionMode == Main.MODE_TCP && !connection.isReady())
        {
            try
            {
                connection.open();
            }
            catch (Exception e)
            {
                // The connection whose open failed is closed before it is replaced.
                connection.close();

                // Fall back to HTTP when the TCP connection cannot be opened
                Main.connectionMode = Main.MODE_HTTP;

                // The replacement is built after the mode has been switched, so it is created
                // while HTTP mode is in effect.
                connection = new Connection(this);
            }
        }

        return true;
    }

    /**
     * Called from the caller's thread. notify wakes run if it is blocked in queue.wait(1000), so
     * the packet goes out at once instead of after up to one second.
     */
    private void enqueue(Packet packet)
    {
        synchronized (queue)
        {
            queue.addElement(packet);
            queue.notify();
        }
    }

    /**
     * Both slots are cleared first, so a failed read never leaves an earlier user's values behind.
     * Record 1 of the "SignIn" store holds two modified-UTF strings, the user name and then the
     * password. Returns false when the store does not exist, the record cannot be read, or either
     * value ends up null.
     */
    public static boolean loadCredentials()
    {
        credentials[0] = null;
        credentials[1] = null;

        RecordStore store = null;
        DataInputStream stream = null;

        boolean loaded = true;

        try
        {
            // Passing false means the store is not created, so a missing store throws and lands in
            // the catch, returning false.
            store = RecordStore.openRecordStore("SignIn", false);

            // Record 1 is the first record added to a new store, which is how saveCredentials
            // writes it.
            byte[] record = store.getRecord(1);

            stream = new DataInputStream(new ByteArrayInputStream(record));

            credentials[0] = stream.readUTF();
            credentials[1] = stream.readUTF();

            stream.close();
        }
        catch (Exception e)
        {
            loaded = false;
        }
        finally
        {
            // Errors while closing are ignored; they cannot change the result that was already
            // computed.
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException e)
            {
            }

            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        // Covers the case where only the first readUTF succeeded before an exception, leaving
        // credentials[0] set and credentials[1] null.
        if (credentials[0] == null || credentials[1] == null)
        {
            loaded = false;
        }

        return loaded;
    }

    /**
     * Rebuilds the whole "SignIn" store so that its only record is record 1, the one
     * loadCredentials reads. Every failure is swallowed, so callers reload with loadCredentials to
     * see what was actually stored.
     */
    private static void saveCredentials(String userName, String password)
    {
        RecordStore store = null;

        try
        {
            // Deleting first matters: adding to an existing store would give the new record a
            // later id, and record 1 would keep the old credentials. A missing store throws here
            // and the exception is ignored.
            RecordStore.deleteRecordStore("SignIn");
        }
        catch (RecordStoreException ex)
        {
        }

        try
        {
            store = RecordStore.openRecordStore("SignIn", true);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            DataOutputStream dataStream = new DataOutputStream(byteStream);

            // Written in the order loadCredentials reads them: user name first, then password.
            dataStream.writeUTF(userName);
            dataStream.writeUTF(password);

            dataStream.close();

            byte[] record = byteStream.toByteArray();

            store.addRecord(record, 0, record.length);
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException e)
            {
            }
        }
    }

    /**
     * Sends the string as field 1. When a packet with id 1 acknowledges this request, the handler
     * resets screenState and switches to screen 0.
     */
    public final void requestRecharge(String string)
    {
        Packet packet = new Packet((short) 904);

        packet.addField(new Field((short) 1, string));

        enqueue(packet);
    }

    /**
     * Saves the credentials before sending, so that credentials[1] is available when the 201 reply
     * arrives and sendAuthHash needs the password. The password is not put into this packet. The
     * login continues as 201 reply, 202 hash, 203 reply, then the contact list request.
     */
    public final void sendLogin(String userName, String password)
    {
        saveCredentials(userName, password);

        // Reloads so the static array holds what was actually stored rather than the arguments; if
        // saving failed, the array may end up cleared or holding older values.
        loadCredentials();

        Packet packet = new Packet((short) 200);

        packet.addField(new Field((short) 1, (short) 1));
        packet.addField(new Field((short) 2, (byte) 1));

        // Turns a "major.minor" string into the number major*100+minor: "1.5" gives 1*100+5 = 105,
        // and "2.10" gives 210. Main.version must contain a dot with digits on both sides,
        // otherwise substring or parseInt throws here, on the caller's thread.
        int version = Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100 +
                Integer.parseInt(Main.version.substring(Main.version.indexOf(".") +
                1, Main.version.length()));

        // The cast to short keeps values up to 32767, so a major part up to 327 fits unchanged.
        packet.addField(new Field((short) 3, (short) version));

        packet.addField(new Field((short) 5, userName));

        packet.addField(new Field((short) 7, new StringBuffer("J2MEv").append(Main.version).
                                  toString()));

        String phoneName = null;

        try
        {
            // getProperty returns null for an unknown property and can throw when access is
            // denied; both cases end up as "Unknown", the null case at the field below.
            phoneName = System.getProperty("microedition.platform");
        }
        catch (Exception e)
        {
            phoneName = "Unknown";
        }

        packet.addField(new Field((short) 8,
                                  phoneName == null ? "Unknown" : phoneName));

        // The Field overload, and so the type stored in the field, follows the argument's static
        // type: here an int, while fields 1 and 3 are shorts and field 2 is a byte.
        packet.addField(new Field((short) 9, 1));

        enqueue(packet);
    }

    /**
     * Both texts go out as string fields. When a packet with id 1 acknowledges this request, the
     * handler switches to screen 12.
     */
    public final void sendReport(String errorTitle, String errorDetails)
    {
        Packet packet = new Packet((short) 800);

        packet.addField(new Field((short) 1, errorTitle));
        packet.addField(new Field((short) 2, errorDetails));

        enqueue(packet);
    }

    public final void requestAccount()
    {
        Packet packet = new Packet((short) 905);

        enqueue(packet);
    }

    /**
     * Echoes ui.accountInfo, the packet stored by the 906 handler, back to the server with the
     * same field ids. A field that is null there is left out rather than sent empty.
     * ui.accountInfo must not be null, so a 906 reply has to be handled before this is called.
     */
    public final void sendProfileSettings()
    {
        Packet packet = new Packet((short) 907);

        if (ui.accountInfo.getString((short) 1) != null)
        {
            packet.addField(new Field((short) 1,
                                      ui.accountInfo.getString((short) 1)));
        }

        if (ui.accountInfo.getString((short) 2) != null)
        {
            packet.addField(new Field((short) 2,
                                      ui.accountInfo.getString((short) 2)));

        }

        if (ui.accountInfo.getString((short) 3) != null)
        {
            packet.addField(new Field((short) 3,
                                      ui.accountInfo.getString((short) 3)));

        }

        if (ui.accountInfo.getString((short) 4) != null)
        {
            packet.addField(new Field((short) 4,
                                      ui.accountInfo.getString((short) 4)));

        }

        if (ui.accountInfo.getString((short) 5) != null)
        {
            packet.addField(new Field((short) 5,
                                      ui.accountInfo.getString((short) 5)));

        }

        // Each numeric field is unboxed as the same primitive type it is read as, so it goes out
        // through the matching Field overload: 6 as int, 8 as long, 9 as char, and 7, 11, 14 and
        // 17 as bytes.
        if (ui.accountInfo.getInt((short) 6) != null)
        {
            packet.addField(new Field((short) 6,
                                      ui.accountInfo.getInt((short) 6).intValue()));

        }

        if (ui.accountInfo.getByte((short) 7) != null)
        {
            packet.addField(new Field((short) 7,
                                      ui.accountInfo.getByte((short) 7).
                                      byteValue()));

        }

        if (ui.accountInfo.getLong((short) 8) != null)
        {
            packet.addField(new Field((short) 8,
                                      ui.accountInfo.getLong((short) 8).
                                      longValue()));

        }

        if (ui.accountInfo.getChar((short) 9) != null)
        {
            packet.addField(new Field((short) 9,
                                      ui.accountInfo.getChar((short) 9).
                                      charValue()));

        }

        if (ui.accountInfo.getString((short) 10) != null)
        {
            packet.addField(new Field((short) 10,
                                      ui.accountInfo.getString((short) 10)));

        }

        if (ui.accountInfo.getByte((short) 11) != null)
        {
            packet.addField(new Field((short) 11,
                                      ui.accountInfo.getByte((short) 11).
                                      byteValue()));

        }

        if (ui.accountInfo.getString((short) 12) != null)
        {
            packet.addField(new Field((short) 12,
                                      ui.accountInfo.getString((short) 12)));

        }

        if (ui.accountInfo.getString((short) 13) != null)
        {
            packet.addField(new Field((short) 13,
                                      ui.accountInfo.getString((short) 13)));

        }

        if (ui.accountInfo.getByte((short) 14) != null)
        {
            packet.addField(new Field((short) 14,
                                      ui.accountInfo.getByte((short) 14).
                                      byteValue()));

        }

        if (ui.accountInfo.getString((short) 15) != null)
        {
            packet.addField(new Field((short) 15,
                                      ui.accountInfo.getString((short) 15)));
        }


        if (ui.accountInfo.getString((short) 16) != null)
        {
            packet.addField(new Field((short) 16,
                                      ui.accountInfo.getString((short) 16)));
        }

        if (ui.accountInfo.getByte((short) 17) != null)
        {
            packet.addField(new Field((short) 17,
                                      ui.accountInfo.getByte((short) 17).
                                      byteValue()));

        }

        enqueue(packet);
    }

    /**
     * Both ints are cast to byte, so only values in -128..127 survive unchanged; 200, for example,
     * becomes -56. When a packet with id 1 acknowledges this request, the handler shows screen 2
     * and sets ui.msnConnected to true.
     */
    public final void sendStatus(int state, int category)
    {
        Packet packet = new Packet((short) 206);

        packet.addField(new Field((short) 1, (byte) state));
        packet.addField(new Field((short) 2, (byte) category));

        enqueue(packet);
    }

    /**
     * The same byte truncation applies. The acknowledgement marks the UI logged out, refreshes the
     * contact items and clears ui.msnConnected.
     */
    public final void sendAvailability(int available)
    {
        Packet packet = new Packet((short) 302);

        packet.addField(new Field((short) 1, (byte) available));

        enqueue(packet);
    }

    /**
     * Clearing chatRoomMenu makes the first 701 reply build a fresh "Chat Rooms" menu instead of
     * appending to the previous listing.
     */
    public final void requestChatRooms()
    {
        ui.chatRoomMenu = null;

        Packet packet = new Packet((short) 700);

        enqueue(packet);
    }

    /**
     * The booleans travel as bytes 1 and 0. Both possible answers, a 402 contact entry or a packet
     * with id 1, remove the head of ui.pendingList.
     */
    public final void addContact(String userName, boolean notify,
                                 boolean hidePresence, int group)
    {
        Packet packet = new Packet((short) 413);

        packet.addField(new Field((short) 1, userName));
        packet.addField(new Field((short) 2, notify ? (byte) 1 : (byte) 0));
        packet.addField(new Field((short) 3, group));
        packet.addField(new Field((short) 4, hidePresence ? (byte) 1 : (byte) 0));

        enqueue(packet);
    }

    /**
     * The acknowledgement also removes the head of ui.pendingList, so the name handled here must
     * be the one queued first by a 412 packet.
     */
    public final void sendRemoveContact(String displayName)
    {
        Packet packet = new Packet((short) 414);

        packet.addField(new Field((short) 1, displayName));

        enqueue(packet);
    }

    /**
     * When a packet with id 1 acknowledges this request, only screenState is reset to 0.
     */
    public final void sendChatRoomAction(String roomName)
    {
        Packet packet = new Packet((short) 703);

        packet.addField(new Field((short) 1, roomName));

        enqueue(packet);
    }

    /**
     * The 902 reply to this request opens the "My Account" form and stores field 1 in
     * ChatApp.balance.
     */
    public final void requestAccountInfo()
    {
        Packet packet = new Packet((short) 901);

        enqueue(packet);
    }

    /**
     * The sender is credentials[0], so loadCredentials must have succeeded before this is called.
     * amount is parsed on the caller's thread: a non-numeric string throws NumberFormatException
     * and nothing is queued. The 902 reply shows "Successful Recharge" and updates
     * ChatApp.balance.
     */
    public final void sendRecharge(String rechargeId, String sourceId,
                                   String amount)
    {
        Packet packet = new Packet((short) 903);

        packet.addField(new Field((short) 1, credentials[0]));
        packet.addField(new Field((short) 2, (byte) 3));
        packet.addField(new Field((short) 4, rechargeId));
        packet.addField(new Field((short) 6, sourceId));
        packet.addField(new Field((short) 8, Integer.parseInt(amount)));

        enqueue(packet);
    }

    /**
     * Uses the same id, 903, as sendRecharge but carries only field 2 = 1 instead of 3, so its 902
     * reply takes the same "Successful Recharge" branch.
     */
    public final void requestRechargeStatus()
    {
        Packet packet = new Packet((short) 903);

        packet.addField(new Field((short) 2, (byte) 1));

        enqueue(packet);
    }

    /**
     * Field 1 is the String.hashCode of the token followed by the password; a token "ab" with
     * password "cd", for example, hashes the string "abcd". String.valueOf turns a null token into
     * "null". Called only from the 201 handler, which passes credentials[1].
     */
    private void sendAuthHash(String password, String token)
    {
        Packet packet = new Packet((short) 202);

        packet.addField(new Field((short) 1,
                                  new StringBuffer(String.valueOf(token)).
                                  append(password).toString().hashCode()));

        enqueue(packet);
    }

    /**
     * Called only from the 203 handler. In TCP mode run waits 90 seconds instead of 60 for this
     * packet, and the 401/402 stream it triggers ends with a 403.
     */
    private void requestContactList()
    {
        Packet packet = new Packet((short) 400);

        enqueue(packet);
    }

    /**
     * When a packet with id 1 acknowledges this request, the handler sets ChatApp.wasLoggedIn to
     * true and shows screen 24.
     */
    public final void sendRegistration(String profileSelection)
    {
        Packet packet = new Packet((short) 204);

        packet.addField(new Field((short) 1, profileSelection));

        enqueue(packet);
    }

    /**
     * On acknowledgement, ChatApp.userName is taken from field 1 of this packet, the name sent
     * here, and screen 8 is shown.
     */
    public final void sendDisplayName(String displayName)
    {
        Packet packet = new Packet((short) 205);

        packet.addField(new Field((short) 1, displayName));

        enqueue(packet);
    }

    /**
     * This is the same packet run builds on its own as a keep-alive when idle in TCP mode.
     */
    public final void sendHeartbeat()
    {
        Packet packet = new Packet((short) 2);

        enqueue(packet);
    }

    /**
     * When a packet with id 1 acknowledges this request, the handler shows screen 10.
     */
    public final void requestAccountSummary(String userName)
    {
        Packet packet = new Packet((short) 900);

        packet.addField(new Field((short) 1, userName));

        enqueue(packet);
    }

    /**
     * When a packet with id 1 acknowledges this request, the handler removes the notifier's
     * current entry.
     */
    public final void sendChatInvite(String userName)
    {
        Packet packet = new Packet((short) 704);

        packet.addField(new Field((short) 1, userName));

        enqueue(packet);
    }

    /**
     * Field 2 is credentials[0]. A sessionID of -1 leaves field 5 out, and the code 0 error
     * handler uses whether field 5 is present to decide where to file an error. transportID is
     * cast to byte, so it must fit in -128..127.
     */
    public final void sendMessage(short transportID, String recipient,
                                  int sessionID, String message)
    {
        Packet packet = new Packet((short) 500);

        packet.addField(new Field((short) 1, (byte) transportID));
        packet.addField(new Field((short) 2, credentials[0]));
        packet.addField(new Field((short) 3, (byte) 1));
        packet.addField(new Field((short) 4, recipient));

        if (sessionID != -1)
        {
            packet.addField(new Field((short) 5, sessionID));
        }

        packet.addField(new Field((short) 6, (short) 1));

        packet.addField(new Field((short) 8, message));

        enqueue(packet);
    }

    /**
     * Identical to sendMessage except that field 2 is ChatApp.userName, as set by the 203 login
     * reply, instead of credentials[0].
     */
    public final void sendMessageAs(short transportID, String recipient,
                                    int sessionID, String message)
    {
        Packet packet = new Packet((short) 500);

        packet.addField(new Field((short) 1, (byte) transportID));
        packet.addField(new Field((short) 2, ChatApp.userName));
        packet.addField(new Field((short) 3, (byte) 1));
        packet.addField(new Field((short) 4, recipient));

        if (sessionID != -1)
        {
            packet.addField(new Field((short) 5, sessionID));
        }

        packet.addField(new Field((short) 6, (short) 1));
        packet.addField(new Field((short) 8, message));

        enqueue(packet);
    }

    /**
     * Field 3 = 3, with the room name in field 4, gives the same shape the incoming 500 handler
     * checks for room messages. No session id field is sent.
     */
    public final void sendChatMessage(short transportID, String chatRoomName,
                                      String message)
    {
        Packet packet = new Packet((short) 500);

        packet.addField(new Field((short) 1, (byte) transportID));
        packet.addField(new Field((short) 2, credentials[0]));
        packet.addField(new Field((short) 3, (byte) 3));
        packet.addField(new Field((short) 4, chatRoomName));

        packet.addField(new Field((short) 6, (short) 1));

        packet.addField(new Field((short) 8, message));

        enqueue(packet);
    }

    /**
     * On acknowledgement the email (field 2) and the password (field 4) are saved as the stored
     * credentials, so the email serves as the user name for later logins.
     */
    public final void sendSignUp(String email, String phonenumber,
                                 String password)
    {
        Packet packet = new Packet((short) 100);

        packet.addField(new Field((short) 1, (byte) 1));
        packet.addField(new Field((short) 2, email));
        packet.addField(new Field((short) 3, phonenumber));
        packet.addField(new Field((short) 4, password));

        enqueue(packet);
    }

    /**
     * The acknowledgement removes ui.selectedContact, so that must be the contact whose id is
     * passed here.
     */
    public final void sendDeleteContact(int contactId)
    {
        Packet packet = new Packet((short) 406);

        packet.addField(new Field((short) 1, contactId));

        enqueue(packet);
    }

    /**
     * The 401 reply to this request inserts the new group as the selected entry.
     */
    public final void sendNewGroup(String groupName)
    {
        Packet packet = new Packet((short) 408);

        packet.addField(new Field((short) 2, groupName));

        enqueue(packet);
    }

    /**
     * The acknowledgement removes ui.selectedGroup, so that must be the group whose id is passed
     * here.
     */
    public final void sendDeleteGroup(int groupId)
    {
        Packet packet = new Packet((short) 409);

        packet.addField(new Field((short) 1, groupId));

        enqueue(packet);
    }

    /**
     * The acknowledgement passes field 2 of this packet, the new name, to renameCategory.
     */
    public final void sendRenameGroup(String groupName, int groupId)
    {
        Packet packet = new Packet((short) 410);

        packet.addField(new Field((short) 1, groupId));
        packet.addField(new Field((short) 2, groupName));

        enqueue(packet);
    }

    /**
     * Once this packet is pending, the next handleMessages call quits the application before
     * looking at any reply, even an error.
     */
    public final void sendDisconnect()
    {
        Packet packet = new Packet((short) 300);

        enqueue(packet);
    }

    /**
     * The byte cast truncates as in sendStatus. The acknowledgement shows screen 2 and restores
     * screenState from the progress menu's tag.
     */
    public final void sendStatusChange(int status)
    {
        Packet packet = new Packet((short) 600);

        packet.addField(new Field((short) 1, (byte) status));

        enqueue(packet);
    }

    /**
     * The acknowledgement removes ui.selectedContact, sets its attribute 54 to groupId read back
     * from field 2, and reinserts it, so selectedContact must be the contact being moved.
     */
    public final void sendMoveContact(int contactId, int groupId)
    {
        Packet packet = new Packet((short) 411);

        packet.addField(new Field((short) 1, contactId));
        packet.addField(new Field((short) 2, groupId));

        enqueue(packet);
    }

    /**
     * A code 0 error for this request closes the connection and shows the fixed download text
     * followed by the reply's field 2; an acknowledgement quits the application.
     */
    public final void requestNewVersion(String contact)
    {
        Packet packet = new Packet((short) 501);

        packet.addField(new Field((short) 1, contact));

        enqueue(packet);
    }

    /**
     * Only the non-null details are sent, while groupId is always sent. The 402 reply to this
     * request inserts the new contact as the selected entry.
     */
    public final void sendNewContact(String displayName, String mobileNo,
                                        String userName, String msnId,
                                        int groupId)
    {
        Packet packet = new Packet((short) 405);

        packet.addField(new Field((short) 2, groupId));

        if (displayName != null)
        {
            packet.addField(new Field((short) 3, displayName));
        }

        if (userName != null)
        {
            packet.addField(new Field((short) 12, userName));
        }

        if (msnId != null)
        {
            packet.addField(new Field((short) 14, msnId));
        }

        if (mobileNo != null)
        {
            packet.addField(new Field((short) 8, mobileNo));
        }

        enqueue(packet);
    }

    /**
     * The 402 reply to this request first removes ui.selectedContact and then inserts the returned
     * entry, so selectedContact must be the contact identified by contactId.
     */
    public final void sendEditContact(String displayName, String mobileNo,
                                      String userName, String msnId,
                                      int contactId, int groupId)
    {
        Packet packet = new Packet((short) 407);

        packet.addField(new Field((short) 1, contactId));

        if (displayName != null)
        {
            packet.addField(new Field((short) 3, displayName));
        }

        if (mobileNo != null)
        {
            packet.addField(new Field((short) 8, mobileNo));
        }

        if (userName != null)
        {
            packet.addField(new Field((short) 12, userName));
        }

        if (msnId != null)
        {
            packet.addField(new Field((short) 14, msnId));
        }

        packet.addField(new Field((short) 2, groupId));

        enqueue(packet);
    }

    /**
     * Abandons the request in flight. Setting responded before notify lets run's TCP wait end
     * without building the 301 lost-connection packet. Clearing pending makes later replies fail
     * the pending != null checks in handleMessages. Both methods run under this object's monitor,
     * which run gives up only while it waits.
     */
    public final synchronized void wakeUp()
    {
        this.responded = true;

        notify();

        this.pending = null;
    }

    /**
     * Applies a batch of replies to the request in pending. It runs under this object's monitor,
     * which run holds from exchange until it starts waiting, so a call from another thread is
     * processed only once run has sent its packet. Handlers that finish the request set responded
     * and call notify; unsolicited packets (404, 412, 500, 207, and 402 without a matching
     * request) leave responded alone. A null array shows an "Unexpected response" error when a
     * request is pending.
     */
    public final synchronized void handleMessages(Packet[] packets) throws Exception
    {
        // Every branch below works from this copy of the request in flight.
        Packet pending = this.pending;

        // A pending disconnect ends the application whatever the replies say, and skips the
        // repaint at the end.
        if (pending != null && pending.packetId == 300)
        {
            midlet.quit();

            return;
        }

        if (packets != null)
        {
            for (int i = 0; i < packets.length; i++)
            {
                Packet packet = packets[i];

                switch (packet.packetId)
                {
                    // Code 0 is an error reply; run also builds one from a caught exception, with
                    // the message in field 2. It applies only while a request is pending, and it
                    // skips the version check, so it fails whichever request is pending.
                    case 0:
                    {
                        if (pending != null)
                        {
                            this.ui.progressMenu.stop();

                            switch (pending.packetId)
                            {
                                // A failed chat message is reported inside the conversation, not
                                // on an error screen: the reply text goes to the notifier with
                                // "Error" as sender. For field 1 values 1 or 4, the entry is keyed
                                // by session id when field 5 was sent, and by -1 otherwise.
                                case 500:
                                {
                                    switch (pending.
                                            getByte((short) 1).byteValue())
                                    {
                                        case 1:
                                        case 4:
                                        {
                                            if (pending.getInt((short) 5) != null)
                                            {
                                                notifier.addMessage(2,
                                                        pending.getInt((short) 5).
                                                        intValue(),
                                                        packet.
                                                        getString((short) 2),
                                                        pending.
                                                        getByte((short) 1).
                                                        byteValue(), pending.
                                                        getString((short) 4).
                                                        toString(), "Error", 1,
                                                        null);
                                            }
                                            else
                                            {
                                                if (pending.getByte((short) 3) != null)
                                                {
                                                    notifier.addMessage(2, -1,
                                                            packet.getString((short) 2),
                                                            pending.getByte((short) 1).byteValue(), null, "Error",
                                                            pending.getByte((short) 3).byteValue(), pending.getString((short) 4));
                                                }
                                                else
                                                {
                                                    notifier.addMessage(2, -1,
                                                            packet.getString((short) 2),
                                                            pending.getInt((short) 1).intValue(),
                                                            pending.getString((short) 4).toString(),
                                                            "Error", 1, null);
                                                }
                                            }

                                            break;
                                        }
                                        // For field 1 value 2, the error is shown on an error
                                        // screen instead.
                                        case 2:
                                        {
                                            this.ui.screenState = 21;

                                            this.ui.errorMenu = new ScrollMenu(this.ui,
                                                    21,
                                                    "Error!",
                                                    this.ui.progressMenu.getTag());

                                            this.ui.errorMenu.setText(packet.
                                                    getString((short) 2));

                                            break;
                                        }
                                    }

                                    break;
                                }
                                // Closes the connection and clears reconnecting and
                                // contactsLoading, which stops idle traffic. The error screen
                                // shows the fixed download text with the reply's field 2 appended.
                                case 501:
                                {
                                    this.reconnecting = false;

                                    if (this.connection != null)
                                    {
                                        this.connection.close();
                                        this.connection = null;
                                    }

                                    this.ui.screenState = 21;

                                    this.ui.errorMenu = new ScrollMenu(this.ui,
                                            21,
                                            "Error!",
                                            -2);

                                    this.ui.errorMenu.
                                            setText(new StringBuffer("We are unable to send Chatter to your phone at this time. Please use your phone's wap browser to download the latest version from http://wap.chatter.example ").
                                                    append(packet.getString((short) 2)).
                                                    toString());

                                    this.contactsLoading = false;
                                    break;
                                }
                                case 300:
                                {
                                    this.midlet.quit();
                                    break;
                                }
                                // The login was refused. The connection is closed and
                                // Main.connectionMode is reset to ChatApp.getNetworkMode(), which
                                // undoes an HTTP fallback made by ensureConnected, so the next
                                // attempt tries the preferred mode again.
                                case 200:
                                {
                                    if (this.connection != null)
                                    {
                                        this.connection.close();
                                        this.connection = null;

                                        Main.connectionMode = ChatApp.
                                                getNetworkMode();
                                    }

                                    // A short field 1 in the error turns it into a note that
                                    // offers to send the latest version, instead of a plain error.
                                    if (packet.getShort((short) 1) != null)
                                    {
                                        this.ui.screenState = 20;

                                        ChatApp.screenId = 12;

                                        this.ui.noteMenu = new ScrollMenu(this.ui,
                                                20, "Note", 0);

                                        this.ui.noteMenu.
                                                setText(new StringBuffer(String.
                                                valueOf(packet.getString((short) 2))).
                                                append(
                                                " Would you like to have the latest version sent to your phone?").
                                                toString());
                                    }
                                    else
                                    {
                                        this.ui.screenState = 21;

                                        this.ui.errorMenu = new ScrollMenu(this.
                                                ui, 21, "Error!",
                                                this.ui.progressMenu.getTag());

                                        this.ui.errorMenu.setText(packet.getString((short) 2));
                                    }

                                    break;
                                }
                                default:
                                {
                                    this.ui.screenState = 21;

                                    this.ui.errorMenu = new ScrollMenu(this.ui,
                                            21, "Error!",
                                            this.ui.progressMenu.getTag());

                                    this.ui.errorMenu.setText(packet.getString((short) 2));

                                    break;
                                }
                            }

                            // After any error branch the request counts as answered, so run does
                            // not also report a lost connection for it.
                            this.responded = true;
                            notify();
                        }

                        break;
                    }
                    // Accepted, like the other request replies, when its version matches the
                    // pending one or is zero or negative. When ChatApp.state is 5, it stops the
                    // progress display, shows screen 4 and passes the current connection mode to
                    // ChatApp.applyNetworkMode.
                    case 3:
                    {
                        // run stamps each pending packet with its sequence number, and a reply
                        // version of 0 or less is accepted for any request.
                        if (pending != null && (packet.version == pending.version || packet.version <= 0))
                        {
                            if (ChatApp.state == 5)
                            {
                                this.ui.progressMenu.stop();

                                ChatApp.setScreen(4);

                                this.ui.screenState = 0;

                                ChatApp.applyNetworkMode(Main.connectionMode);
                            }

                            this.responded = true;
                            notify();
                        }

                        break;
                    }
                    // Second login step: field 2 becomes Connection.authToken, and field 1 is
                    // combined with the stored password into a hash. The hash packet is only
                    // queued here; run sends it after this request has been marked answered.
                    case 201:
                    {
                        if (pending != null && (packet.version == pending.version || packet.version <= 0))
                        {
                            Connection.authToken = packet.getString((short) 2);

                            this.ui.progressMenu.setText("Logging in...");
                            sendAuthHash(credentials[1], packet.getString((short) 1));

                            this.responded = true;
                            notify();
                        }

                        break;
                    }
                    // Login accepted: the session fields go into the ChatApp statics.
                    // contactsLoading is set before the contact list is requested, so a 301 during
                    // the download shows an error.
                    case 203:
                    {
                        if (pending != null && (packet.version == pending.version || packet.version <= 0))
                        {
                            contactsLoading = true;

                            ChatApp.userName = packet.getString((short) 1);
                            ChatApp.sessionKey = packet.getString((short) 4);
                            ChatApp.sessionId = packet.getString((short) 5);

                            // Fields 2 and 6 are unboxed without a null check, so the reply must
                            // carry both.
                            ChatApp.wasLoggedIn = (packet.getByte((short) 2).byteValue() != 0);

                            ChatApp.msnEnabled = (packet.getByte((short) 6).
                                                  byteValue() != 0);

                            if (packet.getString((short) 3) != null)
                            {
                                ChatApp.announcement = packet.getString((short) 3);
                            }

                            this.ui.progressMenu.
                                    setText("Downloading contact list...");

                            this.requestContactList();

                            this.responded = true;
                            notify();
                        }

                        break;
                    }
                    // The connection was lost or closed. run also builds this packet, with its own
                    // message, when a TCP wait times out. It checks neither version nor pending.
                    // Clearing reconnecting stops idle traffic, and dropping the connection makes
                    // the next packet open a new one in the mode restored from
                    // ChatApp.getNetworkMode().
                    case 301:
                    {
                        this.reconnecting = false;

                        this.ui.progressMenu.stop();

                        if (this.connection != null)
                        {
                            this.connection.close();

                            this.connection = null;

                            Main.connectionMode = ChatApp.getNetworkMode();
                        }

                        // The error screen appears only once the login reply has set
                        // contactsLoading; before that, a lost connection only stops the progress
                        // display.
                        if (contactsLoading)
                        {
                            ui.screenState = 21;

                            this.ui.errorMenu = new ScrollMenu(this.ui,
                                    21, "Error!", -1);

                            ui.errorMenu.setText(packet.getString((short) 1));

                            // Makes the chat UI the current displayable, so the error can be seen
                            // even when another screen is showing.
                            this.ui.display.setCurrent(this.ui);

                            contactsLoading = false;
                        }

                        this.responded = true;
                        notify();

                        break;
                    }
                    // A group entry. When the pending request creates a group (408), this is the
                    // answer: the group is inserted as the selected entry and the request
                    // completes. Otherwise it belongs to a contact-list download and is inserted
                    // only if no category with that id exists yet, so a repeated listing adds no
                    // duplicate groups. That path does not complete the request, because the
                    // download ends with a 403.
                    case 401:
                    {
                        if (pending != null && (packet.version == pending.version || packet.version <= 0))
                        {
                            if (pending != null && pending.packetId == 408)
                            {
                                ChatApp.setScreen(2);
                                this.ui.screenState = 0;

                                this.ui.progressMenu.stop();

                                ScrollEntry entry = new ScrollEntry(packet.
                                        getString((short) 2),
                                        packet.getInt((short) 1),
                                        false, 0);

                                this.contacts.insertItem(new ListEntry(entry),
                                        true, false);

                                this.responded = true;

                                notify();
                            }
                            else
                            {
                                ScrollEntry entry = new ScrollEntry(packet.
                                                                    getString((short) 2),
                                                                    packet.getInt((short) 1),
                                                                    false, 0);

                                if (contacts.findCategoryIndex(entry.categoryId) ==
                                    -1)
                                {
                                    this.contacts.insertItem(new ListEntry(entry),
                                                              false,
                                                              false);
                                }
                            }
                        }

                        break;
                    }
                    // A contact entry, built into a ContactInfo whose attributes come from
                    // whichever fields are present. Numeric fields are stored as decimal strings,
                    // so an Integer 42 becomes "42". Field 1 is appended without a null check, so
                    // if it is missing the stored text is "null".
                    case 402:
                    {
                        boolean statusSet = false;

                        ContactInfo contact = new ContactInfo(null, 99, -1, 0);

                        contact.setAttribute(53, new StringBuffer().
                                append(packet.getInt((short) 1)).toString());

                        if (packet.getInt((short) 2) != null)
                        {
                            contact.setAttribute(54, new StringBuffer().
                                    append(packet.getInt((short) 2)).toString());
                        }

                        if (packet.getString((short) 3) != null)
                        {
                            contact.setAttribute(4, packet.getString((short) 3));
                        }

                        if (packet.getInt((short) 7) != null)
                        {
                            contact.setAttribute(55, new StringBuffer().
                                    append(packet.getInt((short) 7)).toString());
                        }

                        if (packet.getString((short) 8) != null)
                        {
                            contact.setAttribute(1, packet.getString((short) 8));
                        }

                        if (packet.getInt((short) 11) != null)
                        {
                            contact.setAttribute(56, new StringBuffer().
                                    append(packet.getInt((short) 11)).toString());
                        }

                        // When field 12 is present, field 13 must be present too, because it is
                        // unboxed without a check; its value goes to both attribute 58 and
                        // attribute 69.
                        if (packet.getString((short) 12) != null)
                        {
                            contact.setAttribute(57, packet.getString((short) 12));
                            contact.setAttribute(58, new StringBuffer().
                                    append(packet.getByte((short) 13).byteValue()).toString());
                            contact.setAttribute(69, new StringBuffer().
                                    append(packet.getByte((short) 13).byteValue()).toString());

                            statusSet = true;
                        }

                        // A field 14 without a status byte in field 15 gets "99" in attribute 60.
                        // Attribute 69 is taken from contact.status only if field 12 has not
                        // already set it.
                        if (packet.getString((short) 14) != null)
                        {
                            contact.setAttribute(59, packet.getString((short) 14));

                            if (packet.getByte((short) 15) != null)
                            {
                                contact.setAttribute(60, new StringBuffer().
                                        append(packet.getByte((short) 15).byteValue()).toString());
                            }
                            else
                            {
                                contact.setAttribute(60, "99");
                            }

                            if (!statusSet)
                            {
                                contact.setAttribute(69, new StringBuffer().
                                        append(contact.status).toString());
                            }
                        }

                        // This entry answers an add (405), edit (407) or accept (413) request. For
                        // an edit the old entry is removed first, an accept removes the head of
                        // ui.pendingList, and the new entry is inserted as the selected one before
                        // the request completes.
                        if (pending != null && (packet.version == pending.version || packet.version <= 0)
                            && (pending.packetId == 405 || pending.packetId == 407 || pending.packetId == 413))
                        {
                            if (pending.packetId == 407)
                            {
                                this.contacts.removeItem(new ListEntry(this.ui.selectedContact));
                            }

                            if (pending.packetId == 413)
                            {
                                synchronized (this.ui.pendingList)
                                {
                                    this.ui.pendingList.removeElementAt(0);
                                }
                            }

                            this.contacts.insertItem(new ListEntry(contact), true, false);

                            ChatApp.setScreen(2);

                            this.ui.progressMenu.stop();

                            this.ui.screenState = 0;

                            this.responded = true;
                            notify();

                            break;
                        }

                        // Otherwise the entry is part of a list download or unsolicited, so it is
                        // inserted without being selected and responded is left alone.
                        this.contacts.insertItem(new ListEntry(contact), false, false);

                        break;
                    }
                    // A presence update for the contact id in field 1, which must be present.
                    // shownStatus starts at 99 and is overwritten by field 2 and then by field 3,
                    // so field 3 wins when both are present. With field 2 = 1 only: shown 1,
                    // userStatus 1, msnStatus -1. With field 2 = 1 and field 3 = 4: shown 4,
                    // userStatus 1, msnStatus 4.
                    case 404 :
                    {
                        byte shownStatus = 99;
                        int userStatus = -1;
                        int msnStatus = -1;

                        if (packet.getByte((short) 2) != null)
                        {
                            shownStatus = packet.getByte((short) 2).byteValue();
                        }

                        if (packet.getByte((short) 3) != null)
                        {
                            shownStatus = packet.getByte((short) 3).byteValue();
                        }

                        if (packet.getByte((short) 2) != null)
                        {
                            userStatus = packet.getByte((short) 2).byteValue();
                        }

                        if (packet.getByte((short) 3) != null)
                        {
                            msnStatus = packet.getByte((short) 3).byteValue();
                        }

                        this.contacts.updateRoomItem(shownStatus,
                                                      packet.getInt((short) 1).
                                                      intValue(), userStatus,
                                                      msnStatus);

                        break;
                    }
                    // Adds the name in field 1 to the tail of ui.pendingList. Replies to 413 and
                    // 414 requests remove from the head, so names are handled first in, first out.
                    // Every access to the list in this class locks on the list itself.
                    case 412:
                    {
                        synchronized (this.ui.pendingList)
                        {
                            this.ui.pendingList.
                                    addElement(packet.getString((short) 1));
                        }

                        break;
                    }
                    // One chat room per packet, and it does not complete the request; a 702 reply
                    // does that. The menu is rebuilt when it is null or has a menuType other than
                    // 7.
                    case 701:
                    {
                        if (pending != null && (packet.version == pending.version || packet.version <= 0))
                        {
                            if (this.ui.chatRoomMenu != null)
                            {
                                if (this.ui.chatRoomMenu.menuType != 7)
                                {
                                    this.ui.chatRoomMenu = new ScrollMenu(this.ui,
                                            7,
                                            "Chat Rooms",
                                            0);
                                }
                            }
                            else
                            {
                                this.ui.chatRoomMenu = new ScrollMenu(this.ui, 7,
                                        "Chat Rooms", 0);
                            }

                            // The counts read field 4 then field 3: field 4 = 3 and field 3 = 20
                            // give "(3/20)". A missing field is appended as "null".
                            this.ui.chatRoomMenu.addItemDetailed(-1,
                                    packet.getString((short) 1),
                                    0,
                                    (byte) 1,
                                    false,
                                    -1,
                                    new StringBuffer("(").
                                    append(packet.getInt((short) 4)).append("/").
                                    append(packet.getInt((short) 3)).
                                    append(")").toString(), -1);
                        }

                        break;
                    }
                    // Completes a chat room request: the progress display stops, screen 2 is shown
                    // and screenState becomes 7.
                    case 702:
                    {
                        if (pending != null && (packet.version == pending.version || packet.version <= 0))
                        {
                            this.ui.progressMenu.stop();

                            ChatApp.setScreen(2);
                            this.ui.screenState = 7;

                            this.responded = true;
                            notify();
                        }

                        break;
                    }
                    // The form shown depends on the pending request: 903 gives "Successful
                    // Recharge" and 901 gives "My Account". With any other pending id only the
                    // balance is stored.
                    case 902:
                    {
                        if (pending != null && (packet.version == pending.version || packet.version <= 0))
                        {
                            this.ui.progressMenu.stop();

                            switch (pending.packetId)
                            {
                                case 903:
                                {
                                    this.ui.formScreen = new FormScreen(this.ui, "Successful Recharge", 17, packet.getString((short) 1));

                                    ChatApp.setScreen(18);
                                    break;
                                }
                                case 901:
                                {
                                    this.ui.formScreen = new FormScreen(this.ui,
                                            "My Account", 12, packet.getString((short) 1));
                                    ChatApp.setScreen(13);
                                    break;
                                }
                            }

                            // Field 1 is both the form text and the stored ChatApp.balance.
                            this.ui.screenState = 0;
                            ChatApp.balance = packet.getString((short) 1);

                            this.responded = true;
                            notify();
                        }

                        break;
                    }
                    // End of the contact list. The first entry is selected, then the next screen
                    // is chosen. If the preferred mode is TCP but the session runs over HTTP, an
                    // info note is shown. Otherwise a user marked wasLoggedIn by the 203 reply
                    // gets the main list, possibly with the announcement or the login prompt;
                    // anyone else goes to screen 8.
                    case 403:
                    {
                        if (pending != null && (packet.version == pending.version || packet.version <= 0))
                        {
                            this.ui.progressMenu.stop();

                            this.ui.screenState = 0;

                            this.contacts.selectIndex(0);

                            int networkMode = ChatApp.getNetworkMode();

                            // This holds only after ensureConnected has fallen back to HTTP while
                            // ChatApp still prefers TCP.
                            if (networkMode == Main.MODE_TCP &&
                                Main.connectionMode == Main.MODE_HTTP)
                            {
                                ChatApp.screenId = 20;
                                this.ui.screenState = 20;
                                this.ui.noteMenu = new ScrollMenu(this.ui, 20, "Info", 0);
                                this.ui.noteMenu.wrapText("Your current connection is connected through HTTP instead of TCP.");
                            }
                            else
                            {
                                if (ChatApp.wasLoggedIn)
                                {
                                    ChatApp.setScreen(2);

                                    ui.midlet.setSelection(-1);
                                    ui.formScreen = null;

                                    if (ChatApp.announcement != null && ui.screenState > 0)
                                    {
                                        ChatApp.screenId = 14;
                                        ui.noteMenu = new ScrollMenu(ui, 20, "Announcement", 0);
                                        ui.noteMenu.wrapText(ChatApp.announcement);
                                        ui.screenState = 20;
                                    }
                                    else
                                    {
                                        if (ChatApp.msnEnabled)
                                        {
                                            ChatApp.screenId = 26;
                                            ui.msnLoginMenu = new ScrollMenu(ui, 22, "MSN Login", 0);
                                            ui.msnLoginMenu.wrapText("Would you like to log into the MSN network?");
                                            ui.screenState = 22;
                                        }
                                    }
                                }
                                else
                                {
                                    ChatApp.setScreen(8);
                                }
                            }

                            // When getNetworkMode returns -1, the mode actually in use is passed
                            // to ChatApp.applyNetworkMode.
                            if (networkMode == -1)
                            {
                                ChatApp.applyNetworkMode(Main.connectionMode);
                            }

                            // Idle polling and keep-alive are switched on only here, so none are
                            // sent before the contact list is complete.
                            this.reconnecting = true;
                            this.responded = true;
                            notify();
                        }

                        break;
                    }
                    // An incoming chat message, not tied to any request. With a session id in
                    // field 5 it is filed by that id. Without one, field 3 == 3 marks a room
                    // message, with the sender in field 2 and the room in field 4. Anything else
                    // is a direct message from field 2.
                    case 500:
                    {
                        if (packet.getInt((short) 5) != null)
                        {
                            notifier.addMessage(1, packet.getInt((short) 5).
                                                intValue(), packet.
                                                getString((short) 8),
                                                packet.getByte((short) 1).
                                                byteValue(),
                                                packet.getString((short) 2),
                                                null, packet.getByte((short) 3).
                                                byteValue(), null);
                        }
                        else
                        {
                            // The other two forms unbox field 3 without a check, so field 3 must
                            // be present; fields 1, 2 and 8 are passed on as they come.
                            if (packet.getByte((short) 3) != null &&
                                packet.getByte((short) 3).byteValue() == 3)
                            {
                                notifier.addMessage(1, -1,
                                                    packet.getString((short) 8),
                                                    packet.getByte((short) 1).
                                                    byteValue(), null,
                                                    packet.getString((short) 2),
                                                    packet.getByte((short) 3).
                                                    byteValue(),
                                                    packet.getString((short) 4));
                            }
                            else
                            {
                                notifier.addMessage(1, -1,
                                                    packet.getString((short) 8),
                                                    packet.getByte((short) 1).
                                                    byteValue(),
                                                    packet.getString((short) 2),
                                                    null,
                                                    packet.getByte((short) 3).
                                                    byteValue(), null);
                            }
                        }

                        break;
                    }
                    // A generic acknowledgement, version-checked like the other replies. It stops
                    // the progress display, and the pending request's id picks the follow-up. For
                    // ids not listed below, the request is only marked complete.
                    case 1:
                    {
                        if (pending != null && (packet.version == pending.version || packet.version <= 0))
                        {
                            this.ui.progressMenu.stop();

                            switch (pending.packetId)
                            {
                                case 205:
                                {
                                    this.ui.screenState = 0;

                                    ChatApp.setScreen(8);

                                    ChatApp.userName = pending.
                                            getString((short) 1);

                                    break;
                                }
                                // A successful sign-up saves the email and password as the login
                                // credentials and reloads them into the static array.
                                case 100:
                                {
                                    saveCredentials(pending.getString((short) 2), pending.getString((short) 4));

                                    loadCredentials();

                                    ChatApp.setScreen(19);

                                    this.ui.screenState = 0;

                                    break;
                                }
                                case 204:
                                {
                                    ChatApp.wasLoggedIn = true;

                                    this.ui.screenState = 0;

                                    ChatApp.setScreen(24);
                                    break;
                                }
                                case 900:
                                {
                                    this.ui.screenState = 0;
                                    ChatApp.setScreen(10);
                                    break;
                                }
                                case 904:
                                {
                                    this.ui.screenState = 0;
                                    ChatApp.setScreen(0);
                                    break;
                                }
                                case 907:
                                {
                                    ChatApp.setScreen(2);
                                    this.ui.showMainMenu();
                                    break;
                                }
                                // Shows screen 2, restores screenState from the progress menu's
                                // tag, marks the UI logged out, refreshes the contact items and
                                // clears ui.msnConnected.
                                case 302:
                                {
                                    ChatApp.setScreen(2);
                                    this.ui.screenState = this.ui.progressMenu.getTag();
                                    this.ui.setLoggedIn(false);
                                    this.contacts.refreshItems();
                                    this.ui.msnConnected = false;
                                    break;
                                }
                                case 206:
                                {
                                    ChatApp.setScreen(2);
                                    this.ui.screenState = 0;
                                    this.ui.msnConnected = true;
                                    break;
                                }
                                // Removing and reinserting the selected contact files it under the
                                // group id read back from field 2 of the request.
                                case 411:
                                {
                                    this.contacts.removeItem(new ListEntry(this.ui.selectedContact));

                                    this.ui.selectedContact.setAttribute(54,
                                            new StringBuffer().
                                            append(pending.getInt((short) 2)).
                                            toString());

                                    this.contacts.insertItem(new ListEntry(this.
                                            ui.selectedContact), true, false);

                                    this.ui.screenState = 0;
                                    break;
                                }
                                case 703:
                                {
                                    this.ui.screenState = 0;
                                    break;
                                }
                                case 704:
                                {
                                    this.ui.screenState = 0;

                                    this.notifier.removeCurrent();
                                    break;
                                }
                                // Shared follow-up for deletions, renames and the two list
                                // requests: 406 removes the selected contact, 409 the selected
                                // group, 410 renames a category, and 413 and 414 remove the head
                                // of ui.pendingList in the order 412 packets added names.
                                case 406:
                                case 409:
                                case 410:
                                case 413:
                                case 414:
                                {
                                    if (pending.packetId == 406)
                                    {
                                        this.contacts.removeItem(new ListEntry(this.
                                                ui.selectedContact));
                                    }
                                    else
                                    {
                                        if (pending.packetId == 409)
                                        {
                                            this.contacts.removeItem(new ListEntry(this.
                                                    ui.selectedGroup));
                                        }
                                        else
                                        {
                                            if (pending.packetId == 410)
                                            {
                                                this.contacts.renameCategory(pending.
                                                        getString((short) 2));
                                            }
                                            else
                                            {
                                                if (pending.packetId == 414 ||
                                                    pending.packetId == 413)
                                                {
                                                    synchronized (this.ui.
                                                            pendingList)
                                                    {
                                                        this.ui.
                                                                pendingList.
                                                                removeElementAt(0);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    ChatApp.setScreen(2);

                                    this.ui.screenState = 0;
                                    break;
                                }
                                // A successful 501 request ends the application.
                                case 501:
                                {
                                    this.midlet.quit();
                                    break;
                                }
                                // Only field 1 value 2 resets the screen; other values of field 1
                                // leave it as it is.
                                case 500:
                                {
                                    switch (pending.
                                            getByte((short) 1).byteValue())
                                    {
                                        case 2:
                                        {
                                            this.ui.screenState = 0;
                                            break;
                                        }
                                    }

                                    break;
                                }
                                case 800:
                                {
                                    ChatApp.setScreen(12);
                                    this.ui.screenState = 0;
                                    break;
                                }
                                case 600:
                                {
                                    ChatApp.setScreen(2);
                                    this.ui.screenState = this.ui.progressMenu.getTag();
                                    break;
                                }
                            }

                            this.responded = true;
                            notify();
                        }

                        break;
                    }
                    // The account details packet is kept whole as ui.accountInfo, the source
                    // sendProfileSettings copies from. When fields 15 and 16 are both present, a
                    // setup form is prepared with them and with the byte in field 17, or 0 when
                    // field 17 is missing.
                    case 906:
                    {
                        if (pending != null && (packet.version == pending.version || packet.version <= 0))
                        {
                            this.ui.accountInfo = packet;

                            if (packet.getString((short) 15) != null &&
                                packet.getString((short) 16) != null)
                            {
                                this.ui.formScreen = new FormScreen(this.ui, "MSN Setup", 26, null);

                                this.ui.formScreen.refreshCredentials(packet.getString((short) 15), packet.getString((short) 16), packet.getByte((short) 17) == null ? 0 : packet.getByte((short) 17).byteValue());
                            }

                            ChatApp.setScreen(27);
                            this.ui.screenState = 0;

                            this.responded = true;
                            notify();
                        }

                        break;
                    }
                    // An unsolicited connection status, acted on only when field 1 is 2. Field 2
                    // == 1 sets ui.msnConnected. Any other value reports field 3 as an error, but
                    // only if the flag was set, so repeated drop notices produce a single error.
                    // Fields 1 and 2 must be present.
                    case 207:
                    {
                        if (packet.getByte((short) 1).byteValue() == 2)
                        {
                            if (packet.getByte((short) 2).byteValue() == 1)
                            {
                                this.ui.msnConnected = true;
                            }
                            else
                            {
                                if (this.ui.msnConnected)
                                {
                                    this.ui.errorMenu = new ScrollMenu(this.ui,
                                            21, "MSN Connection", 0);

                                    this.ui.errorMenu.setText(packet.getString((short) 3));

                                    // screenState is checked before it is overwritten with 21
                                    // below, so these two steps must stay in this order.
                                    if (this.ui.screenState == 24)
                                    {
                                        this.ui.setLoggedIn(false);
                                    }

                                    this.ui.screenState = 21;

                                    this.contacts.refreshItems();
                                    this.ui.msnConnected = false;
                                }
                            }
                        }

                        break;
                    }
                }
            }
        }
        else
        {
            // A null batch is an error only while a request is pending; an HTTP poll with a null
            // pending stays silent.
            if (pending != null)
            {
                this.ui.progressMenu.stop();

                this.ui.screenState = 21;

                this.ui.errorMenu = new ScrollMenu(this.ui, 21, "Error!",
                        this.ui.progressMenu.getTag());

                this.ui.errorMenu.
                        setText("Failed to connect to server. Unexpected response.");
            }
        }

        // Repaints after every batch, including batches that matched no branch, but not after the
        // early quit.
        this.ui.repaint();
    }

    /**
     * Shows an error screen tagged -1 with the exception text appended. run calls it when
     * handleMessages itself throws. The connection, pending and the flags are left as they are.
     */
    public final void reportDisconnect(String message)
    {
        ui.screenState = 21;
        ui.errorMenu = new ScrollMenu(ui, 21, "Error!", -1);
        ui.errorMenu.setText(new StringBuffer(
                "Unexpected disconnection occured. Please reconnect again. ").
                             append(message).
                             toString());
        ui.repaint();
    }

    /**
     * The worker loop sends one request at a time and never returns. An idle pass loops back
     * through continue without touching the counter; every pass that reaches the exchange advances
     * it once, whether or not the exchange succeeds.
     */
    public final void run()
    {
        // Sequence trace: counter 0 gives tag 1, 32766 gives 32767, and 32767 gives 0 + 1 = 1.
        // After 32767 the short wraps to -32768, which gives -1 + 1 = 0, so later tags can be zero
        // or negative.
        short version = 0;

        // Time of the last exchange; the idle timeout below is measured from it.
        long lastSent = 0;

        while (true)
        {
            synchronized (this.queue)
            {
                // For example, over HTTP with the last exchange at time t and the queue still
                // empty at t + 6000 ms, 6000 > 5000, so a poll goes out; over TCP nothing is sent
                // until more than 60000 ms have passed.
                if (this.queue.isEmpty())
                {
                    // When idle past the timeout, poll (HTTP) or send a keep-alive (TCP)
                    if (reconnecting &&
                        System.currentTimeMillis() - lastSent > (Main.connectionMode ==
                            Main.MODE_HTTP ? 5000 : 60000))
                    {
                        if (Main.connectionMode == Main.MODE_HTTP)
                        {
                            // With a null pending, exchange gets nothing to send. Replies that
                            // need a pending request are then ignored, while unsolicited ones
                            // still apply.
                            this.pending = null;
                        }
                        else
                        {
                            if (Main.connectionMode == Main.MODE_TCP)
                            {
                                // The keep-alive is packet 2, the same one sendHeartbeat queues,
                                // stamped with the next sequence number.
                                this.pending = new Packet((short) 2);
                                this.pending.version = (short) (version % 32767 + 1);
                            }
                        }
                    }
                    else
                    {
                        try
                        {
                            // The timed wait releases the queue lock so enqueue can add a packet
                            // and notify. The one-second limit lets the idle timeout be checked
                            // again even when nothing calls notify.
                            this.queue.wait(1000);
                        }
                        catch (Exception e)
                        {
                        }

                        // continue skips the exchange and leaves the sequence counter unchanged.
                        continue;
                    }
                }
                else
                {
                    // Takes the head of the queue and stamps it while still holding the queue
                    // lock, so enqueue cannot interleave.
                    this.pending = (Packet) this.queue.firstElement();

                    this.pending.version = (short) (version % 32767 + 1);

                    this.queue.removeElementAt(0);
                }
            }

            // Cleared before sending, so a completion left over from the previous request cannot
            // end this request's wait.
            this.responded = false;

            try
            {
                if (!ensureConnected())
                {
                    throw new Exception("Unable to connect to server.");
                }

                // Holding this monitor from exchange until wait means the synchronized
                // handleMessages and wakeUp can act on this request only after run has sent it and
                // started waiting, or after the replies returned here have been handled.
                synchronized (this)
                {
                    // In TCP mode a null result sends run into the wait below, where the request
                    // can be completed only by a handleMessages or wakeUp call made during the
                    // wait.
                    Packet[] replies = connection.exchange(this.pending);

                    lastSent = System.currentTimeMillis();

                    if (Main.connectionMode == Main.MODE_TCP && replies == null)
                    {
                        try
                        {
                            // The contact list gets 90 seconds because the whole 401/402 stream
                            // must arrive before its 403 completes it; every other request gets 60
                            // seconds.
                            if (pending.packetId == 400)
                            {
                                wait(90000);
                            }
                            else
                            {
                                wait(60000);
                            }
                        }
                        catch (Exception e)
                        {
                        }

                        // With no completion within the wait, or if the wait was interrupted, run
                        // builds a 301 whose text ends with the pending id, for example "(400).".
                        // The 301 handler then closes the connection and clears reconnecting.
                        if (!this.responded)
                        {
                            Packet packet = new Packet((short) 301);
                            packet.addField(new Field((short) 1,
                                                      new StringBuffer(
                                    "Connection to server is lost. Please reconnect (").
                                                      append(this.pending.
                                                             packetId).
                                                      append(").").toString()));
                            try
                            {
                                handleMessages(new Packet[]
                                               {packet});
                            }
                            catch (Exception e)
                            {
                                reportDisconnect(e.toString());
                            }
                        }
                    }
                    else
                    {
                        // Covers HTTP mode, and TCP when exchange returned replies directly; they
                        // are applied at once under the same monitor.
                        try
                        {
                            handleMessages(replies);
                        }
                        catch (Exception e)
                        {
                            reportDisconnect(e.toString());
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // A failure in ensureConnected or exchange is turned into a code 0 error reply,
                // with the exception message in field 2, so the error screen reports it against
                // the pending request. With no pending request nothing is shown beyond the
                // repaint.
                Packet packet = new Packet((short) 0);
                packet.addField(new Field((short) 2, e.getMessage()));
                try
                {
                    handleMessages(new Packet[]
                                   {packet});
                }
                catch (Exception ex)
                {
                    reportDisconnect(e.toString());
                }
            }

            // Advances once per pass that reached the exchange, whether it succeeded or failed.
            version++;
        }
    }
}
