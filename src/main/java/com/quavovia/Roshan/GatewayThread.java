/*
 * Runs the client's network worker. UI code calls the send methods, which each build a numbered
 * DataPacket of tagged entries and append it to a shared queue. run() takes one packet at a time,
 * tags it with a transaction number, opens the TCP link through connect() (trying a second port,
 * then HTTP) and exchanges it with the gateway. Replies, timeouts and exceptions are passed to
 * processResponses, which dispatches on the reply id and, for answers, on the request still held
 * in currentMessage. Login runs as packets 200, 201, 202, 203 and then 419 or 400, after which
 * keepalive pings start.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.ChatMessage;
import unnamed.ChatRecord;
import unnamed.DataPacket;
import unnamed.FormField;
import unnamed.FormState;
import unnamed.HtmlView;
import unnamed.ItemState;
import unnamed.KeyValue;
import unnamed.ListView;
import unnamed.MenuPanel;
import unnamed.MessageInfo;
import unnamed.MessageList;
import unnamed.MessageList2;
import unnamed.Player2;
import unnamed.ScrollMenu;
import unnamed.TextLayout;
import unnamed.ThumbnailGrid;
import unnamed.TypedValue;

/**
 * Extends Thread so run() can loop on its own thread while other threads only enqueue packets; the
 * public statics such as sessionActive, credentials and the gateway host and port can be read and
 * set from other classes.
 */
public final class GatewayThread extends Thread {

  private MainCanvas screen;
  private Main midlet;
  private MessageList tabBar;
  private ListView roster;
  /**
   * The request now being exchanged. run() replaces it before each exchange, and processResponses
   * reads it as the request a reply answers, so a reply is matched against it only until the next
   * packet is taken. It is null during an HTTP poll.
   */
  private DataPacket currentMessage = null;
  /**
   * FIFO of packets built by the send methods. The Vector is also the monitor run() waits on, so
   * the notify in enqueue wakes an idle or reconnecting worker at once.
   */
  private Vector pendingMessages = new Vector();
  /**
   * Set by processResponses or signal under this object's monitor once the current request has
   * been answered. run() clears it before each exchange and, after a TCP wait, reads it to tell an
   * answer from a timeout.
   */
  private boolean responseReady = false;
  /**
   * True once login has finished (ack of 419 or reply 403); only then does run() send keepalive
   * pings.
   */
  public boolean loggedIn = false;
  /**
   * True from the login reply 203 until a disconnect, error or logout. It decides whether a failed
   * exchange ends the session with a synthetic 301 or is retried at the next connection stage.
   */
  public static boolean sessionActive = false;
  private static RecordStore readStore = null;
  private static RecordStore writeStore = null;
  /**
   * Result of the last loadCredentials call: false when the store is missing, unreadable or either
   * string is null.
   */
  private static boolean credentialsValid = true;
  private static DataInputStream credentialReader = null;
  private static ByteArrayOutputStream writeBuffer = null;
  private static DataOutputStream writer = null;
  /**
   * Scratch holders for the contact being built from a 402 reply and for the contact being moved
   * on a 411 ack.
   */
  private static FormState contactItem = null;
  private static FormState movedContact = null;
  /**
   * Connection fallback stage used by connect(): 1 uses the stored or default host and port, 2
   * switches to the other of the two fixed ports, and anything higher falls back to HTTP. It is
   * reset to 1 by a login challenge, a successful pong, a failed ping and handleError.
   */
  private static int retryStage = 1;
  /**
   * Username at index 0 and password at index 1, as read from or written to record store "29".
   * loadCredentials replaces the array with a fresh one on every call.
   */
  public static String[] credentials = new String[2];
  /**
   * Created lazily by connect(), which passes this thread to it; closed and set to null on
   * disconnects, errors and successful connection tests, so the next connect() builds a new one.
   */
  public TextLayout connection;
  public static String gatewayUrl = "http://gateway.messenger.example/";
  /**
   * Current TCP target. connect() overwrites host and port from settings 1 and 2 at stage 1 and
   * swaps the port at stage 2; a login challenge or successful pong writes them back to those
   * settings.
   */
  public static String gatewayHost = "gateway.messenger.example";
  public static String gatewayPort = "25";

  /**
   * Keeps the canvas, MIDlet, roster view and tab bar; tabBar is later swapped for the new one
   * resetSession creates.
   */
  public GatewayThread(MainCanvas s, Main m, ListView r, MessageList t) {
    this.screen = s;
    this.midlet = m;
    this.tabBar = t;
    this.roster = r;
  }

  /**
   * Makes sure a usable link exists before an exchange and returns false only when a TCP open
   * failed with no fallback left. HTTP mode, or an already open TCP link, needs nothing more.
   * Screen 13 opens the current host and port as they are, with no stage logic. Otherwise the
   * stage picks the target; a failed open first retries the other port and then switches
   * Main.connectionMode to HTTP, returning true so the caller goes on over HTTP.
   */
  private boolean connect() {
    if (connection == null) {
      connection = new TextLayout(this);
    }
    if (Main.connectionMode != Main.MODE_TCP || connection.isOpen()) {
      return true;
    }
    // Screen 13 tests exactly the host and port now held in gatewayHost and gatewayPort, so a
    // failure is reported instead of falling back.
    if (MainCanvas.screenId == 13) {
      try {
        connection.open(gatewayHost, gatewayPort);
      } catch (Exception ex) {
        connection.close();
        connection = null;
        return false;
      }
    } else {
      if (retryStage == 1) {
        // With no stored host the default host and port are used; the stored port is read only
        // when a host is stored.
        if (MainCanvas.readStringSetting(1) == null) {
          gatewayHost = "gateway.messenger.example";
          gatewayPort = "25";
        } else {
          gatewayHost = MainCanvas.readStringSetting(1);
          gatewayPort = MainCanvas.readStringSetting(2);
        }
      } else if (retryStage == 2) {
        // Example: with stored port "9119" the stage-2 port becomes "25"; with any other stored
        // port, or none, it becomes "9119".
        if (MainCanvas.readStringSetting(2) == null || MainCanvas.readStringSetting(2).compareTo("9119") != 0) {
          gatewayPort = "9119";
        } else {
          gatewayPort = "25";
        }
      } else {
        // A stage above 2 gives up on TCP: the stage resets, HTTP becomes the mode and a fresh
        // connection object is returned as usable without calling open.
        retryStage = 1;
        Main.connectionMode = Main.MODE_HTTP;
        connection = new TextLayout(this);
        return true;
      }
      try {
        connection.open(gatewayHost, gatewayPort);
      } catch (Exception ex) {
        // The failed object is discarded and replaced before any retry, so the second open starts
        // on a new one.
        connection.close();
        connection = null;
        connection = new TextLayout(this);
        if (retryStage == 1) {
          // Retry once on the alternate port.
          retryStage = 2;
          if (gatewayPort.compareTo("9119") == 0) {
            gatewayPort = "25";
          } else {
            gatewayPort = "9119";
          }
          try {
            connection.open(gatewayHost, gatewayPort);
          } catch (Exception exs) {
            connection.close();
            connection = null;
            // If the other port also fails, only screen 42 moves on to HTTP; elsewhere connect()
            // returns false and run() enters its delayed reconnect loop.
            if (MainCanvas.screenId == 42) {
              Main.connectionMode = Main.MODE_HTTP;
              connection = new TextLayout(this);
              return true;
            }
            return false;
          }
        } else if (retryStage == 2) {
          // A stage-2 failure resets the stage and switches to HTTP; control then reaches the
          // final return true.
          retryStage = 1;
          connection.close();
          connection = null;
          Main.connectionMode = Main.MODE_HTTP;
          connection = new TextLayout(this);
        }
      }
    }
    return true;
  }

  /**
   * Appends under the queue's lock and wakes run() if it is waiting on the queue, either idle for
   * up to a second or in the reconnect delay.
   */
  private void enqueue(DataPacket p) {
    synchronized (pendingMessages) {
      pendingMessages.addElement(p);
      pendingMessages.notify();
    }
  }

  /**
   * Reads record 1 of store "29" as two UTF strings, username then password. Any failure,
   * including a missing store (it is opened without create), clears the validity flag; a partial
   * read leaves credentials[1] null, which the null check also catches. The store is closed in
   * finally whatever happens.
   */
  public static boolean loadCredentials() {
    readStore = null;
    credentialsValid = true;
    credentials = new String[2];
    credentialReader = null;
    try {
      readStore = RecordStore.openRecordStore("29", false);
      credentialReader = new DataInputStream(new ByteArrayInputStream(readStore.getRecord(1)));
      credentials[0] = credentialReader.readUTF();
      credentials[1] = credentialReader.readUTF();
      credentialReader.close();
    } catch (Exception ex) {
      credentialsValid = false;
    } finally {
      MainCanvas.closeStore(readStore);
    }
    if (credentials[0] == null || credentials[1] == null) {
      credentialsValid = false;
    }
    return credentialsValid;
  }

  /**
   * Deletes store "29" first, ignoring the error when it does not exist, so the recreated store
   * holds a single record; as the first record of a new store it gets id 1, the record
   * loadCredentials reads. Write errors are swallowed, so a failed save can leave the store empty
   * or absent.
   */
  public static void saveCredentials(String username, String password) {
    writeStore = null;
    try {
      RecordStore.deleteRecordStore("29");
    } catch (Exception ex) {
    }
    try {
      writeStore = RecordStore.openRecordStore("29", true);
      writeBuffer = new ByteArrayOutputStream();
      writer = new DataOutputStream(writeBuffer);
      writer.writeUTF(username);
      writer.writeUTF(password);
      writer.close();
      writeStore.addRecord(writeBuffer.toByteArray(), 0, writeBuffer.size());
      writeBuffer.close();
    } catch (Exception ex) {
    } finally {
      MainCanvas.closeStore(writeStore);
    }
  }

  /**
   * Generic single-string request: the caller chooses the packet id and the string goes in entry
   * 1.
   */
  public final void sendRequest(short packetId, String data) {
    DataPacket p = new DataPacket(packetId);
    p.putEntry(new TypedValue((short) 1, data));
    enqueue(p);
  }

  /**
   * Builds a page fetch as packet 998, with the URL in entry 1 and an optional body in entry 2.
   * Its ack only sets MainCanvas.pageState to 1, and run() does not count 998 as activity for the
   * ping timer.
   */
  public final void sendPageRequest(short packetId, String url, String body) {
    DataPacket p = new DataPacket((short) 998);
    p.putEntry(new TypedValue((short) 1, url));
    if (body != null) {
      p.putEntry(new TypedValue((short) 2, body));
    }
    enqueue(p);
  }

  /**
   * Packet 504 carries the blob in entry 2, a fixed short 1 in entry 1, the file type in entry 4
   * unless it is -1, and the status byte in entry 5. On ack a returned URL is opened; without one,
   * status 0 opens the stored page-type link, first fetching it with a 910 request if it is still
   * unknown.
   */
  public final void sendBinaryRequest(short type, byte[] blob, short fileType, byte status) {
    DataPacket p = new DataPacket((short) 504);
    p.putEntry(new TypedValue((short) 1, (short) 1));
    p.putEntry(new TypedValue((short) 2, blob));
    if (fileType != -1) {
      p.putEntry(new TypedValue((short) 4, fileType));
    }
    p.putEntry(new TypedValue((short) 5, status));
    enqueue(p);
  }

  /**
   * Asks for the server address of one link type as packet 910 carrying only the type byte; the
   * ack handler stores the returned address in the matching MainCanvas field and opens it.
   */
  public final void sendLinkRequest(byte linkType, String suffix) {
    DataPacket p = new DataPacket((short) 910);
    p.putEntry(new TypedValue((short) 1, linkType));
    enqueue(p);
  }

  /**
   * Like sendLinkRequest but adds the suffix as entry 3, which the ack handler appends to the
   * returned address for link types 1 and 2.
   */
  public final void sendLinkRequestWithText(byte linkType, String suffix, boolean mode) {
    DataPacket p = new DataPacket((short) 910);
    p.putEntry(new TypedValue((short) 1, linkType));
    if (suffix != null) {
      p.putEntry(new TypedValue((short) 3, suffix));
    }
    enqueue(p);
  }

  /**
   * Packet 101 reports the full screen width and height, whereas login sends the reduced content
   * area.
   */
  public final void sendRegisterRequest() {
    DataPacket p = new DataPacket((short) 101);
    p.putEntry(new TypedValue((short) 1, MainCanvas.screenWidth));
    p.putEntry(new TypedValue((short) 2, MainCanvas.screenHeight));
    enqueue(p);
  }

  /**
   * Packet 999 asks for one image. Entry 3 is 0 for an image placed on a page at the index in
   * entry 2, and 1 for one cached under the raw URL kept in entry 4. run() sends 999 through
   * exchangeData rather than exchange and does not let it postpone the next ping.
   */
  public final void sendImageRequest(String url, int index, boolean pageImage) {
    DataPacket p = new DataPacket((short) 999);
    p.putEntry(new TypedValue((short) 1, MainCanvas.buildPhotoUrl(url)));
    p.putEntry(new TypedValue((short) 2, index));
    p.putEntry(new TypedValue((short) 3, pageImage ? 0 : 1));
    p.putEntry(new TypedValue((short) 4, url));
    enqueue(p);
  }

  /**
   * Packet 904 with the phone number in entry 2; its ack moves to screen 15.
   */
  public final void sendPasswordRequest(String phoneNumber) {
    DataPacket p = new DataPacket((short) 904);
    p.putEntry(new TypedValue((short) 2, phoneNumber));
    enqueue(p);
  }

  /**
   * Packet 417 names the user in entry 1 and always sends byte 2 in entry 2; the ack returns to
   * screen 6.
   */
  public final void sendBlockRequest(String userName, boolean flag) {
    DataPacket p = new DataPacket((short) 417);
    p.putEntry(new TypedValue((short) 1, userName));
    p.putEntry(new TypedValue((short) 2, (byte) 2));
    enqueue(p);
  }

  /**
   * Entry order is room first and member second, the reverse of the parameter order.
   */
  public final void sendRequestPair(short packetId, String member, String room) {
    DataPacket p = new DataPacket(packetId);
    p.putEntry(new TypedValue((short) 1, room));
    p.putEntry(new TypedValue((short) 2, member));
    enqueue(p);
  }

  /**
   * An existing chat is named by its id in packet 752; otherwise a new one is requested with the
   * partner in packet 751. The invitee always goes in entry 2, and a matching 750 reply to 751
   * sets the new tab's label.
   */
  public final void sendInvite(String partner, String invitee, String chatId) {
    DataPacket p = null;
      if (chatId != null) {
        p = new DataPacket((short) 752);
        p.putEntry(new TypedValue((short) 1, chatId));
      } else {
        p = new DataPacket((short) 751);
        p.putEntry(new TypedValue((short) 1, partner));
      }
      p.putEntry(new TypedValue((short) 2, invitee));
    enqueue(p);
  }

  /**
   * Starts the login sequence with packet 200. A username different from the stored one first
   * wipes the stored roster, and the new credentials are saved before sending. The 201 reply
   * carries a challenge that the 201 handler answers from credentials[1], so the password must be
   * held there by then.
   */
  public final void login(String userName, String password) {
    if (credentials[0] != null && !credentials[0].equals(userName)) {
      ListView.deleteStores();
    }
    saveCredentials(userName, password);
    // Without a valid key the theme is reloaded and the image, gradient, colour and attribute
    // caches are rebuilt, the same steps as command 2 of reply 920.
    if (!MainCanvas.hasValidKey()) {
      MainCanvas.themeData = MainCanvas.loadTheme(true);
      UiGraphics.resetImageCache();
      ListView.loadGradients();
      MessageList.initColors();
      MainCanvas.attributeTable.clear();
    }
    DataPacket p = new DataPacket((short) 200);
    p.putEntry(new TypedValue((short) 1, (short) 1));
    p.putEntry(new TypedValue((short) 2, (byte) 2));
    // Packs "major.minor" into major * 100 + minor, for example "3.12" gives 312 and "3.5" gives
    // 305; Main.clientVersion must contain a dot for the substrings to work.
    int clientVersionNumber = (Integer.parseInt(Main.clientVersion.substring(0, Main.clientVersion.indexOf("."))) * 100) + Integer.parseInt(Main.clientVersion.substring(Main.clientVersion.indexOf(".") + 1, Main.clientVersion.length()));
    p.putEntry(new TypedValue((short) 3, (short) clientVersionNumber));
    p.putEntry(new TypedValue((short) 5, userName));
    p.putEntry(new TypedValue((short) 7, "J2MEv" + Main.clientVersion));
    // The platform property is read once and cached in MainCanvas.deviceModel; a model name
    // containing the substring tested below also sets cameraMode to 1.
    if (MainCanvas.deviceModel == null) {
      try {
        MainCanvas.deviceModel = System.getProperty("microedition.platform");
      } catch (Exception ex) {
      }
      if (MainCanvas.deviceModel != null && MainCanvas.deviceModel.indexOf("Sony") != -1) {
        MainCanvas.cameraMode = 1;
      }
    }
    p.putEntry(new TypedValue((short) 8, MainCanvas.deviceModel != null ? MainCanvas.deviceModel : "Unknown"));
    if (MainCanvas.readIntSetting(13) == 1) {
      p.putEntry(new TypedValue((short) 9, (byte) 99));
    } else {
      p.putEntry(new TypedValue((short) 9, (byte) 1));
    }
    p.putEntry(new TypedValue((short) 11, MainCanvas.clientBuild));
    // Entries 12 and 13 send the usable content area: width less 6 and height less
    // MainCanvas.contentTop. For example, a 240 by 320 screen with contentTop 40 reports 234 by
    // 280.
    p.putEntry(new TypedValue((short) 12, MainCanvas.screenWidth - 6));
    p.putEntry(new TypedValue((short) 13, MainCanvas.screenHeight - MainCanvas.contentTop));
    p.putEntry(new TypedValue((short) 15, MainCanvas.language));
    p.putEntry(new TypedValue((short) 16, MainCanvas.themeData.getIntValue((short) 1).intValue()));
    // The CellID property is optional; entry 17 is added only when the platform defines it.
    if (System.getProperty("CellID") != null) {
      p.putEntry(new TypedValue((short) 17, System.getProperty("CellID")));
    }
    enqueue(p);
  }

  /**
   * callMode 0 sends packet 805 with only the two parties; any other mode sends packet 800, which
   * also carries the step and the mode. An 800 ack with step 1 keeps both parties in MainCanvas
   * for a follow-up prompt.
   */
  public final void sendCallRequest(String from, String to, int firstStep, int callMode) {
    DataPacket p = null;
    if (callMode == 0) {
      p = new DataPacket((short) 805);
    } else {
      p = new DataPacket((short) 800);
      p.putEntry(new TypedValue((short) 4, (byte) firstStep));
      p.putEntry(new TypedValue((short) 5, (byte) callMode));
    }
    p.putEntry(new TypedValue((short) 1, from));
    p.putEntry(new TypedValue((short) 2, to));
    enqueue(p);
  }

  /**
   * Resends the account packet kept in screen.imAccounts (set by reply 906) under id 907, changing
   * that packet object itself. The 907 ack then reads the account entries 15, 18, 21 and 24 back
   * from it as the request.
   */
  public final void sendProfileRequest() {
    DataPacket p = screen.imAccounts;
    p.packetId = 907;
    enqueue(p);
  }

  /**
   * Only packet 206 gets the type byte and a zero in entries 2 and 3; other ids carry just the
   * network byte.
   */
  public final void sendTypedRequest(short packetId, int network, int type, boolean mode) {
    DataPacket p = new DataPacket(packetId);
    p.putEntry(new TypedValue((short) 1, (byte) network));
    if (packetId == 206) {
      p.putEntry(new TypedValue((short) 2, (byte) type));
      p.putEntry(new TypedValue((short) 3, (byte) 0));
    }
    enqueue(p);
  }

  /**
   * Search, page and description are each optional (null or -1 leaves them out); 701 replies add
   * rows and a 702 reply ends the list with the page count.
   */
  public final void sendRoomListRequest(String search, int page, String desc) {
    DataPacket p = new DataPacket((short) 700);
    if (search != null) {
      p.putEntry(new TypedValue((short) 1, search));
    }
    if (page != -1) {
      p.putEntry(new TypedValue((short) 2, (byte) page));
    }
    if (desc != null) {
      p.putEntry(new TypedValue((short) 3, desc));
    }
    enqueue(p);
  }

  /**
   * Packet 413 answers a pending contact request. Its ack, or a matching 402 reply, drops the
   * first entry of screen.contactRequests, so requests are answered in the order the 412 handler
   * queued them.
   */
  public final void sendAcceptRequest(String userName, boolean addContact, boolean shareMobile, int groupId) {
    DataPacket p = new DataPacket((short) 413);
    p.putEntry(new TypedValue((short) 1, userName));
    p.putEntry(new TypedValue((short) 2, addContact ? (byte) 1 : (byte) 0));
    if (groupId != -1) {
      p.putEntry(new TypedValue((short) 3, groupId));
    }
    p.putEntry(new TypedValue((short) 4, shareMobile ? (byte) 1 : (byte) 0));
    enqueue(p);
  }

  /**
   * Packet 103 registers a new account. On ack the username and password sent become the stored
   * credentials; a 104 reply instead refills the form from this request for another try.
   */
  public final void sendRegistration(String userName, String password, String mobileNumber, String captchaToken, String captchaAnswer) {
    DataPacket p = new DataPacket((short) 103);
    p.putEntry(new TypedValue((short) 1, userName));
    p.putEntry(new TypedValue((short) 2, password));
    p.putEntry(new TypedValue((short) 3, mobileNumber));
    p.putEntry(new TypedValue((short) 4, captchaToken));
    p.putEntry(new TypedValue((short) 5, captchaAnswer));
    enqueue(p);
  }

  /**
   * Packet 7 asks for an info text; the 6 reply picks the panel and screen from this topic (1, 2,
   * 4 or 5).
   */
  public final void sendInfoRequest(int topic) {
    DataPacket p = new DataPacket((short) 7);
    p.putEntry(new TypedValue((short) 1, topic));
    enqueue(p);
  }

  /**
   * Id-only request; this class uses it for 400 (full roster download) and 300 (session restart).
   */
  public final void sendEmptyRequest(short packetId) {
    DataPacket p = new DataPacket(packetId);
    enqueue(p);
  }

  /**
   * Packet 9 answers the event at the head of MainCanvas.pendingEvents; its ack removes that head,
   * so answers must follow the order in which events were queued.
   */
  public final void sendEventAnswer(byte answer, short eventId) {
    DataPacket p = new DataPacket((short) 9);
    p.putEntry(new TypedValue((short) 1, answer));
    p.putEntry(new TypedValue((short) 2, eventId));
    enqueue(p);
  }

  /**
   * Packet 900; its ack shows entry 1 of the reply as a task leading back to screen 10.
   */
  public final void sendSmsInvite(String phoneNumber, String senderName, byte shareMobile, int groupId) {
    DataPacket p = new DataPacket((short) 900);
    p.putEntry(new TypedValue((short) 1, phoneNumber));
    p.putEntry(new TypedValue((short) 2, senderName));
    p.putEntry(new TypedValue((short) 3, shareMobile));
    p.putEntry(new TypedValue((short) 4, groupId));
    enqueue(p);
  }

  /**
   * Packet 500 for a one-to-one message. The sender in entry 2 is the own mobile number for type 2
   * and the username otherwise. Entry 3 is fixed at 1, so the error handler takes its non-chat
   * branches. Entry 8 holds the text, or the raw data when data is non-null.
   */
  public final void sendMessage(short type, String recipient, int contactId, String text, byte[] data, short content) {
    DataPacket p = new DataPacket((short) 500);
    p.putEntry(new TypedValue((short) 1, (byte) type));
    p.putEntry(new TypedValue((short) 2, type == 2 ? MainCanvas.mobileNumber : credentials[0]));
    p.putEntry(new TypedValue((short) 3, (byte) 1));
    p.putEntry(new TypedValue((short) 4, recipient));
    if (contactId != -1) {
      p.putEntry(new TypedValue((short) 5, contactId));
    }
    p.putEntry(new TypedValue((short) 6, content));
    if (data == null) {
      p.putEntry(new TypedValue((short) 8, text));
    } else {
      p.putEntry(new TypedValue((short) 8, data));
    }
    enqueue(p);
  }

  /**
   * Chat variant of sendMessage: chatKind goes in entry 3 and no contact id is sent, so the error
   * handler takes its chat branch when chatKind exceeds 1.
   */
  public final void sendMessageToChat(short type, String chatName, String body, int chatKind, byte[] image, short content) {
    DataPacket p = new DataPacket((short) 500);
    p.putEntry(new TypedValue((short) 1, (byte) type));
    p.putEntry(new TypedValue((short) 2, credentials[0]));
    p.putEntry(new TypedValue((short) 3, (byte) chatKind));
    p.putEntry(new TypedValue((short) 4, chatName));
    p.putEntry(new TypedValue((short) 6, content));
    if (image == null) {
      p.putEntry(new TypedValue((short) 8, body));
    } else {
      p.putEntry(new TypedValue((short) 8, image));
    }
    enqueue(p);
  }

  /**
   * Generic request with one int in entry 1 under the caller's packet id.
   */
  public final void sendCodeRequest(short packetId, int id) {
    DataPacket p = new DataPacket(packetId);
    p.putEntry(new TypedValue((short) 1, id));
    enqueue(p);
  }

  /**
   * Packet 408 creates a group; the server answers with a 401 group record, which the 401 handler
   * matches against this request.
   */
  public final void sendNewGroup(String groupName) {
    DataPacket p = new DataPacket((short) 408);
    p.putEntry(new TypedValue((short) 2, groupName));
    enqueue(p);
  }

  /**
   * Packet 410 renames group groupId; the ack applies the name from entry 2 to the roster and
   * saves the selected group.
   */
  public final void sendGroupRename(String groupName, int groupId) {
    DataPacket p = new DataPacket((short) 410);
    p.putEntry(new TypedValue((short) 1, groupId));
    p.putEntry(new TypedValue((short) 2, groupName));
    enqueue(p);
  }

  /**
   * The ack stores the presence sent here in MainCanvas.presence.
   */
  public final void sendPresence(int presence) {
    DataPacket p = new DataPacket((short) 600);
    p.putEntry(new TypedValue((short) 1, (byte) presence));
    enqueue(p);
  }

  /**
   * Acks of 601 and 602 only clear the forms; MainCanvas.statusText and avatarUrl change only on a
   * 603 reply.
   */
  public final void sendStatusMessage(String text) {
    DataPacket p = new DataPacket((short) 601);
    p.putEntry(new TypedValue((short) 1, text));
    enqueue(p);
  }

  public final void sendDisplayPicture(String pictureUrl) {
    DataPacket p = new DataPacket((short) 602);
    p.putEntry(new TypedValue((short) 1, pictureUrl));
    enqueue(p);
  }

  /**
   * A groupId of -1 leaves out entry 2, and the ack then stores "-1" as the moved contact's group
   * attribute 54.
   */
  public final void sendMoveContact(int contactId, int groupId) {
    DataPacket p = new DataPacket((short) 411);
    p.putEntry(new TypedValue((short) 1, contactId));
    if (groupId != -1) {
      p.putEntry(new TypedValue((short) 2, groupId));
    }
    enqueue(p);
  }

  /**
   * Packet 405 sends the group, display name, username with the share-mobile flag, phone number
   * and sender name, each when present. The matching 402 reply is inserted into the roster, and
   * the ack returns to screen 10.
   */
  public final void sendAddContact(String displayName, String phoneNumber, String userName, String mood, String imageLocation, String imageLabel,
          String imageUrl, int groupId, boolean shareMobile, String senderName) {
    DataPacket p = new DataPacket((short) 405);
    if (groupId != -1) {
      p.putEntry(new TypedValue((short) 2, groupId));
    }
    if (displayName != null) {
      p.putEntry(new TypedValue((short) 3, displayName));
    }
    if (userName != null) {
      p.putEntry(new TypedValue((short) 12, userName));
      p.putEntry(new TypedValue((short) 24, shareMobile ? (byte) 1 : (byte) 0));
    }
    if (phoneNumber != null) {
      p.putEntry(new TypedValue((short) 8, phoneNumber));
    }
    if (senderName != null) {
      p.putEntry(new TypedValue((short) 26, senderName));
    }
    enqueue(p);
  }

  /**
   * Packet 807 returns a consent token with three flag bytes; the ack goes to screen 10.
   */
  public final void sendConsent(String token, byte agreed, byte remember, byte dontAskAgain) {
    DataPacket p = new DataPacket((short) 807);
    p.putEntry(new TypedValue((short) 1, token));
    p.putEntry(new TypedValue((short) 2, agreed));
    p.putEntry(new TypedValue((short) 3, remember));
    p.putEntry(new TypedValue((short) 4, dontAskAgain));
    enqueue(p);
  }

  /**
   * Packet 407 edits contact contactId, leaving out every null identity; the matching 402 reply
   * replaces the selected contact in the roster.
   */
  public final void sendContactUpdate(String displayName, String phoneNumber, String userName, String network1Id, String network2Id, String network4Id, String network3Id,
          int contactId, int groupId) {
    DataPacket p = new DataPacket((short) 407);
    p.putEntry(new TypedValue((short) 1, contactId));
    if (displayName != null) {
      p.putEntry(new TypedValue((short) 3, displayName));
    }
    if (network3Id != null) {
      p.putEntry(new TypedValue((short) 22, network3Id));
    }
    if (phoneNumber != null) {
      p.putEntry(new TypedValue((short) 8, phoneNumber));
    }
    if (userName != null) {
      p.putEntry(new TypedValue((short) 12, userName));
    }
    if (network1Id != null) {
      p.putEntry(new TypedValue((short) 14, network1Id));
    }
    if (network4Id != null) {
      p.putEntry(new TypedValue((short) 16, network4Id));
    }
    if (network2Id != null) {
      p.putEntry(new TypedValue((short) 18, network2Id));
    }
    if (groupId != -1) {
      p.putEntry(new TypedValue((short) 2, groupId));
    }
    enqueue(p);
  }

  /**
   * Marks the current request as answered and wakes run() if it is in its timed wait on this
   * object.
   */
  public final synchronized void signal() {
    responseReady = true;
    super.notify();
  }

  /**
   * Handles one batch of incoming packets against the request still in currentMessage. A pending
   * 300 request takes over whatever arrived. Otherwise each packet is dispatched by id; most
   * answers first check that the reply's flags match the request's tag or are zero or less, then
   * set responseReady and notify run(). A null batch with an outstanding request is shown as a
   * connection error. The method holds this object's monitor, so it runs only while run() is
   * outside its exchange section or waiting inside it.
   */
  public final synchronized void processResponses(DataPacket[] packets) {
    DataPacket request;
    // Request 300 ends the session whatever the server sent. On screen type 68 the app exits;
    // otherwise the link is dropped, the connection mode is restored from setting 10 and the login
    // form is rebuilt. Command 4 of reply 920 sends 300 to apply a language change this way.
    if ((request = currentMessage) != null && request.packetId == 300) {
      if (MainCanvas.currentType == 68) {
        midlet.exitApp();
        return;
      }
      screen.dismissDialog();
      if (connection != null) {
        connection.close();
        connection = null;
        Main.connectionMode = MainCanvas.readIntSetting(10);
      }
      if (sessionActive) {
        loggedIn = false;
        sessionActive = false;
      }
      resetSession();
      if (MainCanvas.currentType == 67) {
        screen.createCommands();
      }
      // without a remembered password the user signs in again on the login form resetSession shows
      if (MainCanvas.readIntSetting(1) == 1) {
        screen.showLoadingDialog(1, UiGraphics.getStringResource(73));
        // Sends a fresh 200 with the credentials resetSession has just reloaded.
        login(credentials[0], credentials[1]);
      }
      responseReady = true;
      super.notify();
      screen.scheduleRedraw(Integer.MAX_VALUE);
      return;
    }
    if (packets != null) {
      for (int c = 0; c < packets.length; c++) {
        switch (packets[c].packetId) {
          // Error reply, also built by run() from an exception with the message in entry 2. It
          // acts only when a request is outstanding, and entry 2 is the text shown.
          case 0:
            if (request != null) {
              screen.dismissDialog();
              switch (request.packetId) {
                // A failed ping or connection test: on screen 49 a fixed message leads on to
                // screen 54, elsewhere the server text is shown. The session flag is cleared and
                // connect() will start again at stage 1.
                case 2:
                case 201:
                  if (MainCanvas.screenId == 49) {
                    screen.addTask(UiGraphics.getStringResource(266), 52, UiGraphics.getStringResource(113), 54, 1);
                  } else {
                    screen.addTask(packets[c].getStringValue((short) 2), MainCanvas.currentType, UiGraphics.getStringResource(113), MainCanvas.screenId, 2);
                  }
                  sessionActive = false;
                  retryStage = 1;
                  break;
                // Login rejected: the link is closed and the mode restored from setting 10, so the
                // next attempt starts from the stored mode.
                case 200:
                case 202:
                  loggedIn = false;
                  if (connection != null) {
                    connection.close();
                    connection = null;
                    Main.connectionMode = MainCanvas.readIntSetting(10);
                  }
                  screen.addTask(packets[c].getStringValue((short) 2), MainCanvas.currentType, UiGraphics.getStringResource(113), MainCanvas.screenId, 2);
                  sessionActive = false;
                  break;
                case 206:
                  screen.addTask(packets[c].getStringValue((short) 2), MainCanvas.currentType, UiGraphics.getStringResource(113), MainCanvas.screenId, 2);
                  // While IM sign-in runs (imState 1), a failure marks this network not signed in
                  // and moves to the next code, 85 to 86 to 87 to 88 to 89, calling
                  // signInImNetworks again, so the chain goes on past a failed network. The ack
                  // path advances the same way.
                  if (screen.imState == 1) {
                    if (screen.imNetwork == 85) {
                      MainCanvas.imSignedIn1 = false;
                      screen.imNetwork = 86;
                      screen.signInImNetworks();
                    } else if (screen.imNetwork == 86) {
                      MainCanvas.imSignedIn2 = false;
                      screen.imNetwork = 87;
                      screen.signInImNetworks();
                    } else if (screen.imNetwork == 87) {
                      screen.scheduleRedraw(Integer.MAX_VALUE);
                      MainCanvas.imSignedIn3 = false;
                      screen.imNetwork = 88;
                      screen.signInImNetworks();
                    } else if (screen.imNetwork == 88) {
                      screen.scheduleRedraw(Integer.MAX_VALUE);
                      MainCanvas.imSignedIn4 = false;
                      screen.imNetwork = 89;
                      screen.signInImNetworks();
                    }
                  }
                  break;
                case 300:
                  midlet.exitApp();
                  break;
                // Falls through to default after clearing the forms, so the error text is still
                // shown.
                case 406:
                case 409:
                  screen.clearForms();
                  screen.popOverlay();
                default:
                  screen.addTask(packets[c].getStringValue((short) 2), MainCanvas.currentType, UiGraphics.getStringResource(113), MainCanvas.screenId, 2);
                  break;
                // A failed send; the type in the request's entry 1 selects the handling. Types 1,
                // 4, 5, 6 and 8 update the tab bar: by contact id when entry 5 is present, as a
                // chat message when entry 3 exceeds 1, else by recipient name. Types 2 and 9 show
                // the error as a task; other types are ignored.
                case 500:
                  switch (request.getByteValue((short) 1).byteValue()) {
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                      if (request.getIntValue((short) 5) != null) {
                        tabBar.addOrUpdate(2, request.getIntValue((short) 5).intValue(), packets[c].getStringValue((short) 2), request.getByteValue((short) 1).byteValue(), request.getStringValue((short) 4).toString(), UiGraphics.getStringResource(113), 1, null, null, (short) 1);
                      } else if (request.getByteValue((short) 3) != null && request.getByteValue((short) 3).byteValue() > 1) {
                        tabBar.addOrUpdate(2, -1, packets[c].getStringValue((short) 2), request.getByteValue((short) 1).byteValue(), null, UiGraphics.getStringResource(113), request.getByteValue((short) 3).byteValue(), request.getStringValue((short) 4), null, (short) 1);
                      } else {
                        tabBar.addOrUpdate(2, -1, packets[c].getStringValue((short) 2), request.getByteValue((short) 1).byteValue(), request.getStringValue((short) 4).toString(), UiGraphics.getStringResource(113), 1, null, null, (short) 1);
                      }
                      break;
                    case 2:
                    case 9:
                      screen.addTask(packets[c].getStringValue((short) 2), MainCanvas.currentType, UiGraphics.getStringResource(113), MainCanvas.screenId, 2);
                      break;
                    default:
                      break;
                  }
                  break;
                // A failed room-list request resets the list to its two fixed entries and still
                // moves to screen 55.
                case 700:
                  screen.roomList.items.removeAllElements();
                  screen.roomList.addEntry(2, UiGraphics.getStringResource(60), null);
                  screen.roomList.addEntry(3, UiGraphics.getStringResource(304), null);
                  screen.roomList.selected = 0;
                  screen.roomList.selectNext();
                  screen.roomList.selectFirstEntry();
                  MainCanvas.screenId = 55;
                  MainCanvas.roomListReady = true;
                  break;
                case 751:
                case 752:
                  screen.clearForms();
                  screen.addTask(packets[c].getStringValue((short) 2), MainCanvas.currentType, UiGraphics.getStringResource(113), MainCanvas.screenId, 2);
                  break;
                // A failed image fetch stores a 12 by 12 region of image 129 from
                // UiGraphics.loadImage as a placeholder under the requested name.
                case 913:
                  synchronized (ThumbnailGrid.imageCache) {
                    Image warning = Image.createImage(UiGraphics.loadImage(129), 120, 12, 12, 12, 0);
                    ThumbnailGrid.addPlaceholder(request.getStringValue((short) 1), warning);
                    screen.clearEmoticonRequest();
                  }
                  break;
              }
              // Every error reply to an outstanding request completes it, even for request ids
              // with no case of their own.
              responseReady = true;
              super.notify();
              screen.scheduleRedraw(Integer.MAX_VALUE);
            }
            break;
          case 1: // Ack packet.
            // Acks of page fetches (998) and image fetches (999) are handled before the flag check
            // below.
            if (request != null && request.packetId == 998) {
              MainCanvas.pageState = 1;
              responseReady = true;
              super.notify();
              screen.scheduleRedraw(Integer.MAX_VALUE);
              break;
            }
            if (request != null && request.packetId == 999) {
              // An ack without data in entry 2 still completes the request: a page image slot gets
              // null with size -1, and a cached image is stored as null.
              if (packets[c].getBytesValue((short) 2) != null) {
                if (request.getIntValue((short) 3).intValue() == 0) {
                  screen.showImageData(packets[c].getBytesValue((short) 2), request.getIntValue((short) 2).intValue(), packets[c].getIntValue((short) 1).intValue());
                } else {
                  MainCanvas.cacheImage(request.getStringValue((short) 4), packets[c].getBytesValue((short) 2));
                }
              } else {
                if (request.getIntValue((short) 3).intValue() == 0) {
                  screen.showImageData(null, request.getIntValue((short) 2).intValue(), -1);
                } else {
                  MainCanvas.cacheImage(request.getStringValue((short) 4), null);
                }
              }
              responseReady = true;
              super.notify();
              screen.scheduleRedraw(Integer.MAX_VALUE);
              break;
            }
            if (request != null) {
              // A positive tag that differs from the request's does not answer the current
              // request, so the ack is dropped; tags of zero or less are accepted.
              if (packets[c].getFlags() != request.getFlags() && packets[c].getFlags() > 0) {
                break;
              }
              screen.dismissDialog();
              switch (request.packetId) {
                // Event answered: drops the event overlay and the head of pendingEvents and clears
                // the event timeout, so run() does not remove a second event.
                case 9:
                  screen.popOverlay();
                  MainCanvas.pendingEvents.removeElementAt(0);
                  MainCanvas.currentType = 0;
                  MainCanvas.eventTimeoutSet = false;
                  break;
                // Registration accepted: the username and password sent in the 103 request become
                // the stored credentials.
                case 103:
                  saveCredentials(request.getStringValue((short) 1), request.getStringValue((short) 2));
                  loadCredentials();
                  screen.addTask(packets[c].getStringValue((short) 1), 12, UiGraphics.getStringResource(295), 15, 1);
                  break;
                case 204:
                  MainCanvas.accountActivated = true;
                  screen.addTask(packets[c].getStringValue((short) 1), 18, UiGraphics.getStringResource(295), 10, 1);
                  break;
                // The number sent in entry 1 of request 205 becomes the account's mobile number
                // once acknowledged.
                case 205:
                  MainCanvas.screenId = 41;
                  MainCanvas.mobileNumber = request.getStringValue((short) 1);
                  break;
                // Inside the IM sign-in chain the network is marked signed in and the next code is
                // tried; outside it only the current network is marked and the screen returns to
                // 10.
                case 206:
                  if (screen.imState == 1) {
                    if (screen.imNetwork == 85) {
                      MainCanvas.imSignedIn1 = true;
                      screen.imNetwork = 86;
                      screen.signInImNetworks();
                    } else if (screen.imNetwork == 86) {
                      MainCanvas.imSignedIn2 = true;
                      screen.imNetwork = 87;
                      screen.signInImNetworks();
                    } else if (screen.imNetwork == 87) {
                      MainCanvas.imSignedIn3 = true;
                      screen.imNetwork = 88;
                      screen.signInImNetworks();
                    } else if (screen.imNetwork == 88) {
                      MainCanvas.imSignedIn4 = true;
                      screen.imNetwork = 89;
                      screen.signInImNetworks();
                    }
                    break;
                  }
                  MainCanvas.screenId = 10;
                  if (screen.imNetwork == 85) {
                    MainCanvas.imSignedIn1 = true;
                  } else if (screen.imNetwork == 86) {
                    MainCanvas.imSignedIn2 = true;
                  } else if (screen.imNetwork == 87) {
                    MainCanvas.imSignedIn3 = true;
                  } else if (screen.imNetwork == 88) {
                    MainCanvas.imSignedIn4 = true;
                  }
                  screen.clearForms();
                  break;
                // Sign-out from one IM network: the current network is marked not signed in and
                // the IM network menu is rebuilt.
                case 302:
                  MainCanvas.screenId = 10;
                  screen.clearForms();
                  if (screen.imNetwork == 85) {
                    MainCanvas.imSignedIn1 = false;
                  } else if (screen.imNetwork == 86) {
                    MainCanvas.imSignedIn2 = false;
                  } else if (screen.imNetwork == 87) {
                    MainCanvas.imSignedIn3 = false;
                  } else if (screen.imNetwork == 88) {
                    MainCanvas.imSignedIn4 = false;
                  }
                  screen.buildImNetworkMenu();
                  break;
                case 405:
                  MainCanvas.screenId = 10;
                  break;
                case 406:
                case 409:
                case 410:
                  // 406 deletes the selected contact and 409 the selected group, from the view and
                  // from storage; 410 renames the selected group in the view and saves it.
                  if (request.packetId == 406) {
                    this.roster.removeItem(screen.selectedContact);
                    ListView.deleteItem(screen.selectedContact);
                  } else if (request.packetId == 409) {
                    this.roster.removeItem(screen.selectedGroup);
                    ListView.deleteGroup(screen.selectedGroup);
                  } else if (request.packetId == 410) {
                    this.roster.renameGroup(request.getStringValue((short) 2));
                    ListView.saveGroup(screen.selectedGroup);
                  }
                  screen.clearForms();
                  screen.popOverlay();
                  MainCanvas.screenId = 10;
                  break;
                case 411:
                  // The moved contact is removed, given the new group id as attribute 54 (or "-1"
                  // for none), inserted again under its new group and saved.
                  movedContact = screen.selectedContact;
                  this.roster.removeItem(screen.selectedContact);
                  if (request.getIntValue((short) 2) != null) {
                    movedContact.setAttribute(54, request.getIntValue((short) 2).intValue() + "");
                  } else {
                    movedContact.setAttribute(54, "-1");
                  }
                  this.roster.insertItem(movedContact, true, false);
                  ListView.saveItem(movedContact);
                  screen.clearForms();
                  break;
                // A contact request was answered: the first queued request is removed, matching
                // the order in which sendAcceptRequest answers them.
                case 413:
                case 414:
                  if (request.packetId == 413 || request.packetId == 414) {
                    synchronized (screen.contactRequests) {
                      screen.contactRequests.removeElementAt(0);
                    }
                  }
                  screen.clearForms();
                  screen.popOverlay();
                  tabBar.setSelected(tabBar.selectedIndex);
                  break;
                case 417:
                case 706:
                case 752:
                  MainCanvas.screenId = 6;
                  screen.clearForms();
                  break;
                // Roster check answered, so login is complete. The connection mode that worked is
                // saved to setting 10 only if none is stored yet (-1), and loggedIn turns on
                // keepalive pings. Reply 403 does the same after a full roster download.
                case 419:
                  screen.dismissDialog();
                  screen.advanceFlow(0);
                  if (MainCanvas.readIntSetting(10) == -1) {
                    MainCanvas.writeIntSetting(10, Main.connectionMode);
                  }
                  loggedIn = true;
                  responseReady = true;
                  super.notify();
                  screen.scheduleRedraw(Integer.MAX_VALUE);
                  break;
                // Message ack: types 2 and 9 get a confirmation task, content types 2 and 5 also
                // update the tab bar with a status line, and any other message only completes the
                // request.
                case 500:
                  if (request.getByteValue((short) 1).byteValue() == 2) {
                    screen.addTask(UiGraphics.getStringResource(341), 43, UiGraphics.getStringResource(274), MainCanvas.screenId, 1);
                    break;
                  }
                  if (request.getByteValue((short) 1).byteValue() == 9) {
                    screen.addTask(packets[c].getStringValue((short) 1), 43, UiGraphics.getStringResource(272), MainCanvas.screenId, 1);
                    break;
                  }
                  if (request.getShortValue((short) 6) != null
                          && (request.getShortValue((short) 6).shortValue() == 2 || request.getShortValue((short) 6).shortValue() == 5)) {
                    tabBar.addOrUpdate(2, request.getIntValue((short) 5) != null ? request.getIntValue((short) 5).intValue() : -1, UiGraphics.getStringResource(225),
                            request.getByteValue((short) 1).byteValue(),
                            request.getStringValue((short) 4), UiGraphics.getStringResource(144),
                            request.getByteValue((short) 3).byteValue(), request.getStringValue((short) 4), null, (short) 1);
                    break;
                  }
                  responseReady = true;
                  super.notify();
                  break;
                case 504:
                  if (packets[c].getStringValue((short) 1) != null) {
                    screen.openPage(packets[c].getStringValue((short) 1), null, true);
                  } else {
                    // Without a returned URL only status 0 goes on: the page-type link is opened
                    // when known, otherwise it is fetched with link type 1 while screen 48 is
                    // shown.
                    if (request.getByteValue((short) 5) != null && request.getByteValue((short) 5).byteValue() == 0) {
                      if (MainCanvas.pageTypeLink == null) {
                        sendLinkRequest((byte) 1, null);
                        MainCanvas.screenId = 48;
                      } else {
                        screen.openPage(MainCanvas.pageTypeLink, null, true);
                      }
                    }
                  }
                  break;
                // The presence sent in the request becomes current once acknowledged, or -1 if the
                // request had none.
                case 600:
                  MainCanvas.presence = request.getByteValue((short) 1) != null ? request.getByteValue((short) 1).byteValue() : -1;
                  screen.clearForms();
                  break;
                case 601:
                case 602:
                case 703:
                case 709:
                case 710:
                  screen.clearForms();
                  break;
                // Leaving a room: its tab is removed and tab 2 is selected on screen 55.
                case 704:
                  tabBar.removeItem(tabBar.selectedIndex);
                  MainCanvas.roomListReady = true;
                  MainCanvas.screenId = 55;
                  tabBar.setSelected(2);
                  screen.clearForms();
                  break;
                // The next screen depends on whether tab 2 is selected.
                case 705:
                  if (tabBar.selectedIndex == 2) {
                    MainCanvas.screenId = 55;
                  } else {
                    MainCanvas.screenId = 6;
                  }
                  break;
                case 753:
                  screen.clearForms();
                  tabBar.removeItem(tabBar.selectedIndex);
                  break;
                // For step 1 both parties are kept for a follow-up confirmation (task type 3);
                // other steps close the overlay and return to screen 10.
                case 800:
                  if (request.getByteValue((short) 4).byteValue() == 1) {
                    MainCanvas.inputText = request.getStringValue((short) 1);
                    MainCanvas.defaultInput = request.getStringValue((short) 2);
                    screen.addTask(packets[c].getStringValue((short) 1), 29, UiGraphics.getStringResource(71), MainCanvas.screenId, 3);
                    break;
                  }
                  screen.popOverlay();
                  screen.addTask(packets[c].getStringValue((short) 1), 16, UiGraphics.getStringResource(295), 10, 1);
                  break;
                case 805:
                  screen.addTask(packets[c].getStringValue((short) 1), 43, UiGraphics.getStringResource(144), MainCanvas.screenId, 1);
                  break;
                case 900:
                  screen.addTask(packets[c].getStringValue((short) 1), 16, UiGraphics.getStringResource(295), 10, 1);
                  break;
                case 904:
                  MainCanvas.screenId = 15;
                  break;
                case 807:
                  MainCanvas.screenId = 10;
                  break;
                // Account change ack. In imState 3 the current network loses its account flag and
                // imState becomes 4. Otherwise each account entry present and non-empty in the
                // request sets that network's account flag; for the network being edited it also
                // stores 1 in its setting (4, 5, 3 or 7).
                case 907:
                  if (screen.imState == 3) {
                    if (screen.imNetwork == 85) {
                      MainCanvas.hasImAccount1 = false;
                    }
                    if (screen.imNetwork == 86) {
                      MainCanvas.hasImAccount2 = false;
                    }
                    if (screen.imNetwork == 87) {
                      MainCanvas.hasImAccount3 = false;
                    }
                    if (screen.imNetwork == 88) {
                      MainCanvas.hasImAccount4 = false;
                    }
                    screen.imState = 4;
                    screen.popOverlay();
                    screen.clearForms();
                    break;
                  }
                  if (request.getStringValue((short) 15) != null && !request.getStringValue((short) 15).equals("")) {
                    MainCanvas.hasImAccount1 = true;
                    if (screen.imNetwork == 85) {
                      MainCanvas.writeIntSetting(4, 1);
                    }
                  }
                  if (request.getStringValue((short) 18) != null && !request.getStringValue((short) 18).equals("")) {
                    MainCanvas.hasImAccount2 = true;
                    if (screen.imNetwork == 86) {
                      MainCanvas.writeIntSetting(5, 1);
                    }
                  }
                  if (request.getStringValue((short) 24) != null && !request.getStringValue((short) 24).equals("")) {
                    MainCanvas.hasImAccount3 = true;
                    if (screen.imNetwork == 87) {
                      MainCanvas.writeIntSetting(3, 1);
                    }
                  }
                  if (request.getStringValue((short) 21) != null && !request.getStringValue((short) 21).equals("")) {
                    MainCanvas.hasImAccount4 = true;
                    if (screen.imNetwork == 88) {
                      MainCanvas.writeIntSetting(7, 1);
                    }
                  }
                  // imState 0 continues the first-run flow at step 3; any other state rebuilds the
                  // IM menu on screen 10.
                  if (screen.imState == 0) {
                    screen.advanceFlow(3);
                  } else {
                    screen.imState = 4;
                    MainCanvas.screenId = 10;
                    screen.buildImNetworkMenu();
                  }
                  break;
                case 910:
                  // Store the page address returned for the requested page type.
                  switch (currentMessage.getEntry((short) 1).getByte()) {
                    // Type 1 caches the base address before the suffix is added, so later 504 acks
                    // can open it directly.
                    case 1:
                      MainCanvas.pageTypeLink = packets[c].getStringValue((short) 1);
                      if (request.getStringValue((short) 3) != null) {
                        packets[c].putEntry(new TypedValue((short) 1, MainCanvas.pageTypeLink + request.getStringValue((short) 3)));
                      }
                      break;
                    // Type 2 always appends entry 3 of the request to the cached address.
                    case 2:
                      MainCanvas.prefixLink = packets[c].getStringValue((short) 1);
                      packets[c].putEntry(new TypedValue((short) 1, MainCanvas.prefixLink + request.getStringValue((short) 3)));
                      break;
                    case 3:
                      MainCanvas.emailLink = packets[c].getStringValue((short) 1);
                      break;
                    case 4:
                      MainCanvas.friendLink = packets[c].getStringValue((short) 1);
                      break;
                    case 5:
                      MainCanvas.forumLink = packets[c].getStringValue((short) 1);
                      break;
                    case 6:
                      MainCanvas.profileLink = packets[c].getStringValue((short) 1);
                      break;
                    case 7:
                      MainCanvas.helpLink = packets[c].getStringValue((short) 1);
                      break;
                    case 8:
                      MainCanvas.settingsLink = packets[c].getStringValue((short) 1);
                      break;
                    case 9:
                      MainCanvas.notesLink = packets[c].getStringValue((short) 1);
                      break;
                    // Report and invite addresses get the selected contact's id and presence
                    // appended, for example base + "cid=42&pres=1".
                    case 10:
                      MainCanvas.reportLink = packets[c].getStringValue((short) 1);
                      packets[c].putEntry(new TypedValue((short) 1, MainCanvas.reportLink + "cid=" + screen.selectedContact.contactId + "&pres=" + screen.selectedContact.presence));
                      break;
                    case 11:
                      MainCanvas.inviteLink = packets[c].getStringValue((short) 1);
                      packets[c].putEntry(new TypedValue((short) 1, MainCanvas.inviteLink + "cid=" + screen.selectedContact.contactId + "&pres=" + screen.selectedContact.presence));
                      break;
                    case 12:
                      MainCanvas.blogLink = packets[c].getStringValue((short) 1);
                      break;
                    case 13:
                      MainCanvas.mailLink = packets[c].getStringValue((short) 1);
                      break;
                    case 14:
                      MainCanvas.galleryLink = packets[c].getStringValue((short) 1);
                      break;
                    case 15:
                      MainCanvas.chatLink = packets[c].getStringValue((short) 1);
                      break;
                    case 16:
                      MainCanvas.visitLink = packets[c].getStringValue((short) 1);
                      break;
                    default:
                      break;
                  }
                  // The returned address, including any suffix now in entry 1, is opened and
                  // recorded in the page history.
                  screen.openPage(packets[c].getStringValue((short) 1), null, true);
                  HtmlView.addHistory(packets[c].getStringValue((short) 1), null);
                  break;
                default:
                  break;
              }
              // Any ack that passed the flag check completes the request, including ids with no
              // case.
              responseReady = true;
              super.notify();
              screen.scheduleRedraw(Integer.MAX_VALUE);
            }
            break;
          case 3: // Pong, the answer to packet 2.
            // A matching pong on screens 54, 49 or 13 means the connection test succeeded: the
            // working mode, host and port are saved to settings 10, 1 and 2, the fields go back to
            // their defaults and the test link is closed. On other screens the pong only completes
            // the ping.
            if (request != null && (packets[c].getFlags() == request.getFlags() || packets[c].getFlags() <= 0)) {
              if (MainCanvas.screenId == 54 || MainCanvas.screenId == 49 || MainCanvas.screenId == 13) {
                retryStage = 1;
                screen.dismissDialog();
                screen.clearForms();
                MainCanvas.writeIntSetting(10, Main.connectionMode);
                MainCanvas.writeStringSetting(1, gatewayHost);
                MainCanvas.writeStringSetting(2, gatewayPort);
                gatewayHost = "gateway.messenger.example";
                gatewayPort = "25";
                if (MainCanvas.inLoginFlow) {
                  MainCanvas.screenId = 15;
                } else {
                  MainCanvas.screenId = 43;
                }
                connection.close();
                connection = null;
                screen.scheduleRedraw(Integer.MAX_VALUE);
              }
              responseReady = true;
              super.notify();
            }
            break;
          // Queues a MessageInfo of kind 2 built from entries 1 to 4 on MainCanvas.pendingEvents;
          // during a 206 request it also marks the first IM network not signed in.
          case 5: {
            MessageInfo info = new MessageInfo((byte) 2, packets[c].getByteValue((short) 1).byteValue(), packets[c].getStringValue((short) 2),
                            packets[c].getByteValue((short) 3).byteValue(), packets[c].getStringValue((short) 4));
                    MainCanvas.pendingEvents.addElement(info);
                    if (request != null && request.packetId == 206) {
                      MainCanvas.imSignedIn1 = false;
                      screen.buildImNetworkMenu();
                    }
                    screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          }
          case 6:
            // Info text for a 7 request: topic 1, 2, 4 or 5 picks the title and screen; any other
            // topic leaves the screen as it is but still completes the request.
            if (request != null && (packets[c].getFlags() == request.getFlags() || packets[c].getFlags() <= 0)) {
              screen.dismissDialog();
              if (request.getIntValue((short) 1).intValue() == 1) {
                screen.infoPanel = new MenuPanel(UiGraphics.getStringResource(259), 35, packets[c].getStringValue((short) 1));
                MainCanvas.screenId = 35;
              } else if (request.getIntValue((short) 1).intValue() == 2) {
                screen.infoPanel = new MenuPanel(UiGraphics.getStringResource(85), 12, packets[c].getStringValue((short) 1));
                MainCanvas.screenId = 12;
              } else if (request.getIntValue((short) 1).intValue() == 4) {
                screen.infoPanel = new MenuPanel(UiGraphics.getStringResource(176), 18, packets[c].getStringValue((short) 1));
                MainCanvas.screenId = 18;
              } else if (request.getIntValue((short) 1).intValue() == 5) {
                screen.infoPanel = new MenuPanel(UiGraphics.getStringResource(242), 36, packets[c].getStringValue((short) 1));
                MainCanvas.screenId = 36;
              }
              screen.clearForms();
              responseReady = true;
              super.notify();
              screen.scheduleRedraw(Integer.MAX_VALUE);
            }
            break;
          // Queues a MessageInfo of kind 1 built from entries 1 to 5 (entry 5 defaulting to 0) and
          // the reply's flags.
          case 8: {
            MessageInfo info = new MessageInfo((byte) 1, packets[c].getByteValue((short) 1).byteValue(), packets[c].getStringValue((short) 2),
                            packets[c].getStringValue((short) 3), packets[c].getStringValue((short) 4), packets[c].getIntValue((short) 5) != null ? packets[c].getIntValue((short) 5).intValue() : 0,
                            packets[c].getFlags());
                    MainCanvas.pendingEvents.addElement(info);
                    screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          }
          // Registration form: the packet is kept in MenuPanel.registration, which the form built
          // for screen 30 uses.
          case 102:
            MainCanvas.screenId = 30;
            MenuPanel.registration = packets[c];
            screen.formPanel = new MenuPanel(UiGraphics.getStringResource(242), 30, null);
            screen.dismissDialog();
            responseReady = true;
            super.notify();
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          // Registration retry: a string from entry 2 and bytes from entry 3 are added to the
          // stored registration packet, and the new form is refilled with the username, password
          // and mobile number from the 103 request before the error is shown.
          case 104:
            screen.dismissDialog();
            MenuPanel.registration.putEntry(new TypedValue((short) 2, packets[c].getStringValue((short) 2)));
            MenuPanel.registration.putEntry(new TypedValue((short) 3, packets[c].getBytesValue((short) 3)));
            screen.formPanel = new MenuPanel(UiGraphics.getStringResource(242), 30, null);
            screen.formPanel.replaceItemText(UiGraphics.getStringResource(316), currentMessage == null ? "" : currentMessage.getStringValue((short) 1));
            screen.formPanel.replaceItemText(UiGraphics.getStringResource(223), currentMessage == null ? "" : currentMessage.getStringValue((short) 2));
            screen.formPanel.replaceItemText(UiGraphics.getStringResource(187), currentMessage == null ? "" : currentMessage.getStringValue((short) 3));
            screen.addTask(packets[c].getStringValue((short) 1), MainCanvas.currentType, UiGraphics.getStringResource(113), MainCanvas.screenId, 2);
            responseReady = true;
            super.notify();
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          case 201:
            // Login challenge: the link that worked is saved to settings 10, 1 and 2, the session
            // id in entry 2 is handed to TextLayout, and packet 202 with the answer is queued for
            // the next pass of run().
            if (request != null && (packets[c].getFlags() == request.getFlags() || packets[c].getFlags() <= 0)) {
              retryStage = 1;
              MainCanvas.writeIntSetting(10, Main.connectionMode);
              MainCanvas.writeStringSetting(1, gatewayHost);
              MainCanvas.writeStringSetting(2, gatewayPort);
              TextLayout.sessionId = packets[c].getStringValue((short) 2);
              screen.loadingDialog.setMessage(UiGraphics.getStringResource(171));
              // Answer the login challenge with a hash of challenge and password.
              DataPacket auth = new DataPacket((short) 202);
              String password = credentials[1];
              String challenge = packets[c].getStringValue((short) 1);
              // The answer is String.hashCode of the challenge followed by the lowercased
              // password, for example challenge "ab" and password "X" give "abx", which hashes to
              // 97*961 + 98*31 + 120 = 96375.
              auth.putEntry(new TypedValue((short) 1, (challenge + password.toLowerCase()).hashCode()));
              enqueue(auth);
              responseReady = true;
              super.notify();
              screen.scheduleRedraw(16);
            }
            break;
          // Login succeeded: the session becomes active and the account state is taken from the
          // reply. For each IM network a byte of 0 means no account, any other value an account,
          // and 2 also signed in; entries 6, 8, 17 and 7 map to networks 1, 2, 3 and 4.
          case 203:
            if (request != null && (packets[c].getFlags() == request.getFlags() || packets[c].getFlags() <= 0)) {
              sessionActive = true;
              MainCanvas.mobileNumber = packets[c].getStringValue((short) 1);
              MainCanvas.accountActivated = packets[c].getByteValue((short) 2).byteValue() != 0;
              MainCanvas.hasImAccount1 = packets[c].getByteValue((short) 6).byteValue() != 0;
              MainCanvas.imSignedIn1 = packets[c].getByteValue((short) 6).byteValue() == 2;
              MainCanvas.hasImAccount3 = packets[c].getByteValue((short) 17).byteValue() != 0;
              MainCanvas.imSignedIn3 = packets[c].getByteValue((short) 17).byteValue() == 2;
              MainCanvas.hasImAccount2 = packets[c].getByteValue((short) 8).byteValue() != 0;
              MainCanvas.imSignedIn2 = packets[c].getByteValue((short) 8).byteValue() == 2;
              MainCanvas.hasImAccount4 = packets[c].getByteValue((short) 7).byteValue() != 0;
              MainCanvas.imSignedIn4 = packets[c].getByteValue((short) 7).byteValue() == 2;
              // When MainCanvas.cacheFull is set, the account flags are also written to settings
              // 4, 5, 7 and 3.
              if (MainCanvas.cacheFull) {
                MainCanvas.readIntSetting(4);
                MainCanvas.writeIntSetting(4, MainCanvas.hasImAccount1 ? 1 : 0);
                MainCanvas.readIntSetting(5);
                MainCanvas.writeIntSetting(5, MainCanvas.hasImAccount2 ? 1 : 0);
                MainCanvas.readIntSetting(7);
                MainCanvas.writeIntSetting(7, MainCanvas.hasImAccount4 ? 1 : 0);
                MainCanvas.readIntSetting(3);
                MainCanvas.writeIntSetting(3, MainCanvas.hasImAccount3 ? 1 : 0);
              }
              MainCanvas.inboxLink = packets[c].getStringValue((short) 13);
              if (MainCanvas.inboxLink != null) {
                MainCanvas.inboxUnread = packets[c].getIntValue((short) 14).intValue();
              }
              if (packets[c].getByteValue((short) 18) != null) {
                MainCanvas.extraCallModes = packets[c].getByteValue((short) 18).byteValue() == 1;
              }
              // The server menu lists are emptied here because reply 911 only appends to them.
              ListView.resetItems();
              MainCanvas.settingsMenuItems.removeAllElements();
              MainCanvas.groupMenuItems.removeAllElements();
              MainCanvas.contactMenuItems.removeAllElements();
              MainCanvas.balanceMenuItems.removeAllElements();
              MainCanvas.inboxMenuItems.removeAllElements();
              MainCanvas.roomListMenuItems.removeAllElements();
              MainCanvas.roomMenuItems.removeAllElements();
              MainCanvas.profileMenuItems.removeAllElements();
              MainCanvas.newsMenuItems.removeAllElements();
              MainCanvas.groupChatMenuItems.removeAllElements();
              MainCanvas.chatMenuItems.removeAllElements();
              if (packets[c].getStringValue((short) 3) != null) {
                MainCanvas.announcementKind = packets[c].getByteValue((short) 4).byteValue();
                if (MainCanvas.announcementKind == 1) {
                  MainCanvas.announcementText = packets[c].getStringValue((short) 3);
                } else {
                  MainCanvas.announcementUrl = packets[c].getStringValue((short) 3);
                }
              }
              MainCanvas.serverNotice = packets[c].getStringValue((short) 23);
              MainCanvas.serverNoticeLink = packets[c].getStringValue((short) 26);
              if (packets[c].getIntValue((short) 24) != null) {
                MainCanvas.pendingLevel = packets[c].getIntValue((short) 24).intValue();
              }
              if (packets[c].getIntValue((short) 16) != null && MainCanvas.iconSize != packets[c].getIntValue((short) 16).intValue()) {
                MainCanvas.iconSize = packets[c].getIntValue((short) 16).intValue();
                MainCanvas.writeIntSetting(12, MainCanvas.iconSize);
                ThumbnailGrid.updateLayout();
                ThumbnailGrid.clearRecordStores();
              }
              // Stored roster version and time; with no record the version is 0 and the time is
              // now.
              int rosterVersion = MainCanvas.loadRosterRecord(1) == null ? 0 : Integer.parseInt(MainCanvas.loadRosterRecord(1));
              long rosterTime = MainCanvas.loadRosterRecord(2) == null ? new Date().getTime() : Long.parseLong(MainCanvas.loadRosterRecord(2));
              // Reuse the stored roster when its version still matches.
              if (packets[c].getIntValue((short) 20).intValue() == rosterVersion && this.roster.loadGroups() && this.roster.loadFromStore()) {
                screen.loadingDialog.setMessage(UiGraphics.getStringResource(169));
                // Packet 419 carries the stored roster time; its ack completes login as reply 403
                // does.
                DataPacket rosterCheck = new DataPacket((short) 419);
                rosterCheck.putEntry(new TypedValue((short) 1, rosterTime));
                enqueue(rosterCheck);
              } else {
                // Version mismatch or unreadable store: the stored roster is wiped, the new
                // version is recorded with the current time, and the full roster is requested with
                // packet 400, which run() allows 90 seconds instead of 60.
                ListView.deleteStores();
                MainCanvas.saveRosterRecords(packets[c].getIntValue((short) 20).intValue(), new Date().getTime());
                screen.loadingDialog.setMessage(UiGraphics.getStringResource(99));
                sendEmptyRequest((short) 400);
              }
              if (packets[c].getByteValue((short) 25) != null) {
                if (packets[c].getByteValue((short) 25).byteValue() == 1) {
                  MainCanvas.multiSelect = true;
                }
              }
              MainCanvas.screenId = 10;
              responseReady = true;
              super.notify();
              screen.scheduleRedraw(Integer.MAX_VALUE);
            }

            break;
          // IM network status change. Entry 2 equal to 1 marks a network signed in, network byte
          // 2, 4, 6 and 3 meaning networks 1 to 4; any other value signs a network out only if it
          // was signed in, showing entry 3 and marking its roster entries offline.
          case 207:
            if (packets[c].getByteValue((short) 2).byteValue() == 1) {
              if (packets[c].getByteValue((short) 1).byteValue() == 2) {
                MainCanvas.imSignedIn1 = true;
              } else if (packets[c].getByteValue((short) 1).byteValue() == 4) {
                MainCanvas.imSignedIn2 = true;
              } else if (packets[c].getByteValue((short) 1).byteValue() == 6) {
                MainCanvas.imSignedIn3 = true;
              } else if (packets[c].getByteValue((short) 1).byteValue() == 3) {
                MainCanvas.imSignedIn4 = true;
              }
              break;
            } else if (MainCanvas.imSignedIn1 && packets[c].getByteValue((short) 1).byteValue() == 2) {
              screen.addTask(packets[c].getStringValue((short) 3).toString(), 36, UiGraphics.getStringResource(195), MainCanvas.screenId, 2);
              this.roster.setNetworkOffline(1);
              MainCanvas.imSignedIn1 = false;
            } else if (MainCanvas.imSignedIn2 && packets[c].getByteValue((short) 1).byteValue() == 4) {
              screen.addTask(packets[c].getStringValue((short) 3).toString(), 36, UiGraphics.getStringResource(331), MainCanvas.screenId, 2);
              this.roster.setNetworkOffline(2);
              MainCanvas.imSignedIn2 = false;
            } else if (MainCanvas.imSignedIn3 && packets[c].getByteValue((short) 1).byteValue() == 6) {
              screen.addTask(packets[c].getStringValue((short) 3).toString(), 36, UiGraphics.getStringResource(136), MainCanvas.screenId, 2);
              this.roster.setNetworkOffline(3);
              MainCanvas.imSignedIn3 = false;
            } else if (MainCanvas.imSignedIn4 && packets[c].getByteValue((short) 1).byteValue() == 3) {
              screen.addTask(packets[c].getStringValue((short) 3).toString(), 36, UiGraphics.getStringResource(17), MainCanvas.screenId, 2);
              this.roster.setNetworkOffline(4);
              MainCanvas.imSignedIn4 = false;
            }
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          // Disconnect notice, also built by run() on a timeout. The link is dropped and the mode
          // restored; an active session is ended and reset, otherwise overlays are cleared and the
          // text shown with task type 21. Entries 2 and 4 set the delay in seconds and the number
          // of reconnect attempts run() makes when connect() fails.
          case 301:
            screen.dismissDialog();
            if (connection != null) {
              connection.close();
              connection = null;
              Main.connectionMode = MainCanvas.readIntSetting(10);
            }
            if (sessionActive) {
              loggedIn = false;
              sessionActive = false;
              resetSession();
              if (packets[c].getStringValue((short) 1) != null) {
                screen.addTask(packets[c].getStringValue((short) 1), MainCanvas.currentType, UiGraphics.getStringResource(113), MainCanvas.screenId, 2);
              }
            } else {
              screen.overlays.removeAllElements();
              if (packets[c].getStringValue((short) 1) != null) {
                screen.addTask(packets[c].getStringValue((short) 1), MainCanvas.currentType, UiGraphics.getStringResource(113), MainCanvas.screenId, 21);
              }
            }
            if (packets[c].getIntValue((short) 2) != null) {
              MainCanvas.retryDelay = packets[c].getIntValue((short) 2).intValue();
            }
            if (packets[c].getIntValue((short) 3) != null) {
              packets[c].getIntValue((short) 3).intValue();
            }
            if (packets[c].getIntValue((short) 4) != null) {
              MainCanvas.retriesLeft = packets[c].getIntValue((short) 4).intValue();
            }
            responseReady = true;
            super.notify();
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          // Group record. As the answer to a 408 on screens 23 or 52, the new group is added and
          // the form's group choice (item type 12) rebuilt with it selected; on other screens it
          // is added and screen 10 shown. Every other record is added, unless a matching answer to
          // another request names a group id already present.
          case 401: {
            FormState item = new FormState(packets[c].getStringValue((short) 2), packets[c].getIntValue((short) 1).intValue(), false, 0);
            if (request != null && (packets[c].getFlags() == request.getFlags() || packets[c].getFlags() <= 0)) {
              if (request.packetId == 408) {
                if (MainCanvas.screenId == 23 || MainCanvas.screenId == 52) {
                  this.roster.insertItem(item, true, false);
                  MenuPanel menu = screen.formPanel;
                  // Scans the form from its last item backwards for the group choice; only the
                  // first one found is rebuilt.
                  for (int index = menu.size(); index > 0; index--) {
                    if (menu.getItemType(index - 1) == 12) {
                      // Rebuild the group choice list and select the new group.
                      int selectedGroup = 0;
                      this.roster.collectGroups();
                      // Two fixed choices come first, so group i lands at index i + 2; for
                      // example, with groups A and B where B is the new group, selectedGroup
                      // becomes 3.
                      KeyValue[] groupChoices = new KeyValue[ListView.groupList.size() + 2];
                      groupChoices[0] = new KeyValue(UiGraphics.getStringResource(211), UiGraphics.getStringResource(211));
                      KeyValue newGroup = new KeyValue(UiGraphics.getStringResource(83), UiGraphics.getStringResource(83));
                      newGroup.checked = true;
                      groupChoices[1] = newGroup;
                      if (ListView.groupList.size() > 0) {
                        for (int i = 0; i < ListView.groupList.size(); i++) {
                          FormState groupState = (FormState) ListView.groupList.elementAt(i);
                          groupChoices[i + 2] = new KeyValue(groupState.text, String.valueOf(groupState.groupId));
                          if (groupState.text.equals(item.text)) {
                            selectedGroup = i + 2;
                          }
                        }
                      }
                      ChatRecord groupChoice = (ChatRecord) menu.items.elementAt(index - 1);
                      groupChoice.count = selectedGroup;
                      groupChoice.items = groupChoices;
                      signal();
                      screen.dismissDialog();
                      if (screen.tabBar.selectedIndex > 2) {
                        MainCanvas.currentType = 66;
                      }
                      screen.scheduleRedraw(Integer.MAX_VALUE);
                      break;
                    }
                  }
                } else {
                  MainCanvas.screenId = 10;
                  screen.dismissDialog();
                  this.roster.insertItem(item, true, false);
                }
                responseReady = true;
                super.notify();
              } else if (this.roster.indexOfGroup(item.groupId) == -1) {
                // A matching answer to any other request adds the group only when its id is not in
                // the roster yet.
                this.roster.insertItem(item, false, false);
              }
              screen.scheduleRedraw(Integer.MAX_VALUE);
            } else {
              // Unmatched or unsolicited group records are added, and the roster tab (0) is
              // redrawn if shown.
              this.roster.insertItem(item, true, false);
              if (tabBar.selectedIndex == 0) {
                screen.scheduleRedraw(2);
              }
            }
            // Every group record is saved, whichever branch ran.
            ListView.saveGroup(item);
            break;
          }
          case 402: {
            // Attributes 53 and 54 come from entries 1 and 2. Each identity string comes with a
            // presence byte from the following entry, which defaults to "99" when missing for
            // every identity except the username.
            contactItem = new FormState(null, 99, -1, 0);
            contactItem.setAttribute(53, "" + packets[c].getIntValue((short) 1));
            if (packets[c].getIntValue((short) 2) != null) {
              contactItem.setAttribute(54, "" + packets[c].getIntValue((short) 2));
            }
            if (packets[c].getStringValue((short) 3) != null) {
              contactItem.setAttribute(4, packets[c].getStringValue((short) 3));
            }
            if (packets[c].getStringValue((short) 8) != null) {
              contactItem.setAttribute(1, packets[c].getStringValue((short) 8));
            }
            if (packets[c].getStringValue((short) 12) != null) {
              contactItem.setAttribute(57, packets[c].getStringValue((short) 12));
              contactItem.setAttribute(58, packets[c].getByteValue((short) 13).byteValue() + "");
            }
            if (packets[c].getStringValue((short) 14) != null) {
              contactItem.setAttribute(59, packets[c].getStringValue((short) 14));
              contactItem.setAttribute(60, packets[c].getByteValue((short) 15) != null ? packets[c].getByteValue((short) 15).byteValue() + "" : "99");
            }
            if (packets[c].getStringValue((short) 18) != null) {
              contactItem.setAttribute(75, packets[c].getStringValue((short) 18));
              contactItem.setAttribute(76, packets[c].getByteValue((short) 19) != null ? packets[c].getByteValue((short) 19).byteValue() + "" : "99");
            }
            if (packets[c].getStringValue((short) 22) != null) {
              contactItem.setAttribute(79, packets[c].getStringValue((short) 22));
              contactItem.setAttribute(80, packets[c].getByteValue((short) 23) != null ? packets[c].getByteValue((short) 23).byteValue() + "" : "99");
            }
            if (packets[c].getStringValue((short) 16) != null) {
              contactItem.setAttribute(77, packets[c].getStringValue((short) 16));
              contactItem.setAttribute(78, packets[c].getByteValue((short) 17) != null ? packets[c].getByteValue((short) 17).byteValue() + "" : "99");
            }
            // Pick the first entry with a known type, else the first entry present.
            if (contactItem.username != null && contactItem.userPresence != 99) {
              contactItem.setAttribute(69, contactItem.userPresence + "");
            } else if (contactItem.network1Id != null && contactItem.network1Presence != 99) {
              contactItem.setAttribute(69, contactItem.network1Presence + "");
            } else if (contactItem.network2Id != null && contactItem.network2Presence != 99) {
              contactItem.setAttribute(69, contactItem.network2Presence + "");
            } else if (contactItem.network3Id != null && contactItem.network3Presence != 99) {
              contactItem.setAttribute(69, contactItem.network3Presence + "");
            } else if (contactItem.network4Id != null && contactItem.network4Presence != 99) {
              contactItem.setAttribute(69, contactItem.network4Presence + "");
            } else if (contactItem.username != null) {
              // Reached only when every identity present has presence 99, so attribute 69 becomes
              // 99; for example, a username with 99 and network1Id with 3 would already have
              // picked 3 above.
              contactItem.setAttribute(69, contactItem.userPresence + "");
            } else if (contactItem.network1Id != null) {
              contactItem.setAttribute(69, contactItem.network1Presence + "");
            } else if (contactItem.network2Id != null) {
              contactItem.setAttribute(69, contactItem.network2Presence + "");
            } else if (contactItem.network3Id != null) {
              contactItem.setAttribute(69, contactItem.network3Presence + "");
            } else if (contactItem.network4Id != null) {
              contactItem.setAttribute(69, contactItem.network4Presence + "");
            }
            if (packets[c].getStringValue((short) 27) != null) {
              contactItem.setAttribute(2, packets[c].getStringValue((short) 27));
            }
            if (packets[c].getStringValue((short) 28) != null) {
              contactItem.setAttribute(90, packets[c].getStringValue((short) 28));
            }
            // Only a matching reply to an add (405), edit (407) or accept (413) is treated as the
            // answer: the contact is inserted, an open chat tab with the same username gets the
            // new record, and the request is completed.
            if (request != null && (packets[c].getFlags() == request.getFlags() || packets[c].getFlags() <= 0)
                    && (request.packetId == 405 || request.packetId == 407 || request.packetId == 413)) {
              screen.dismissDialog();
              if (request.packetId == 407) {
                this.roster.removeItem(screen.selectedContact);
              }
              if (request.packetId == 413) {
                synchronized (screen.contactRequests) {
                  if (screen.contactRequests != null && screen.contactRequests.size() > 0) {
                    screen.contactRequests.removeElementAt(0);
                  }
                }
                screen.clearForms();
              }
              this.roster.insertItem(contactItem, true, false);
              if (tabBar.getType(tabBar.selectedIndex) == 3) {
                MainCanvas.screenId = 6;
                if (tabBar.getItem(tabBar.selectedIndex).getLabel() != null && tabBar.getItem(tabBar.selectedIndex).getLabel().equals(contactItem.username)) {
                  tabBar.getItem(tabBar.selectedIndex).form = contactItem;
                }
              } else {
                tabBar.setSelected(tabBar.selectedIndex);
              }
              // Only contacts with a username or a phone number are stored.
              if (contactItem.username == null || contactItem.username.equals("")) {
                if (contactItem.phoneNumber != null && !contactItem.phoneNumber.equals("")) {
                  ListView.saveItem(contactItem);
                }
              } else {
                ListView.saveItem(contactItem);
              }
              // Later packets of this batch no longer answer the request.
              request = null;
              responseReady = true;
              super.notify();
              screen.scheduleRedraw(Integer.MAX_VALUE);
              break;
            }
            // Other contact records replace any existing roster entry with the same id.
            int index;
            if ((index = this.roster.indexOfId(packets[c].getIntValue((short) 1).intValue())) != -1) {
              this.roster.removeItem(ListView.itemAt(index));
            }
            this.roster.insertItem(contactItem, false, false);
            if (contactItem.username == null || contactItem.username.equals("")) {
              if (contactItem.phoneNumber != null && !contactItem.phoneNumber.equals("")) {
                ListView.saveItem(contactItem);
              }
            } else {
              ListView.saveItem(contactItem);
            }
            // During the 400 roster download the many contact records skip the per-record redraw.
            if (currentMessage != null && currentMessage.packetId != 400) {
              screen.scheduleRedraw(2);
            }
            break;
          }
          case 403:
            if (request != null && (packets[c].getFlags() == request.getFlags() || packets[c].getFlags() <= 0)) {
              screen.dismissDialog();
              screen.advanceFlow(0);
              if (MainCanvas.readIntSetting(10) == -1) {
                MainCanvas.writeIntSetting(10, Main.connectionMode);
              }
              loggedIn = true;
              responseReady = true;
              super.notify();
              screen.scheduleRedraw(Integer.MAX_VALUE);
            }
            break;
          case 404:
            this.roster.updatePresence(packets[c].getIntValue((short) 1).intValue(), packets[c].getByteValue((short) 2) != null ? packets[c].getByteValue((short) 2).byteValue() : -1, packets[c].getByteValue((short) 3) != null ? packets[c].getByteValue((short) 3).byteValue() : -1, packets[c].getByteValue((short) 5) != null ? packets[c].getByteValue((short) 5).byteValue() : -1, packets[c].getByteValue((short) 4) != null ? packets[c].getByteValue((short) 4).byteValue() : -1, packets[c].getByteValue((short) 7) != null ? packets[c].getByteValue((short) 7).byteValue() : -1);
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          // Removal by the server: the contact's open chat tab, if any, is closed before the
          // contact leaves the roster and storage.
          case 406:
            synchronized (this) {
              int itemIndex = this.roster.indexOfId(packets[c].getIntValue((short) 1).intValue());
              if (itemIndex != -1) {
                FormState removed = ListView.itemAt(itemIndex);
                if (removed.username != null) {
                  int index = tabBar.indexOfContact(removed.username);
                  if (index != -1) {
                    tabBar.removeItem(index);
                  }
                }
                this.roster.removeItem(removed);
                ListView.deleteItem(removed);
              }
            }
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          // Queues an incoming contact request as a two-string array; the 413 and 414 handlers
          // remove from the front of this list.
          case 412:
            synchronized (screen.contactRequests) {
              String[] values = {packets[c].getStringValue((short) 1), packets[c].getStringValue((short) 2)};
              screen.contactRequests.addElement(values);
            }
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          // Stores the roster version and time, so the next login can reuse the stored roster
          // through a 419 request.
          case 420:
            MainCanvas.saveRosterRecords(packets[c].getIntValue((short) 1).intValue(), packets[c].getLongValue((short) 2).longValue());
            break;
          // Status text of a contact; when entry 3 is present the stored roster time is updated
          // and the stored version kept.
          case 421:
            this.roster.setStatusText(packets[c].getIntValue((short) 1) != null ? packets[c].getIntValue((short) 1).intValue() : -1, packets[c].getStringValue((short) 2) != null ? packets[c].getStringValue((short) 2) : "");
            if (tabBar.selectedIndex == 0) {
              screen.scheduleRedraw(2);
            }
            if (packets[c].getStringValue((short) 3) != null) {
              MainCanvas.saveRosterRecords(Integer.parseInt(MainCanvas.loadRosterRecord(1)), packets[c].getLongValue((short) 3).longValue());
            }
            break;
          // News item, added only when its text is non-empty. The news tab (1) is redrawn if
          // shown; otherwise it is marked unread once and screen.onTabActivity is called.
          case 422:
            if (packets[c].getStringValue((short) 4) != null && !packets[c].getStringValue((short) 4).equals("")) {
              screen.newsFeed.addMessage(packets[c].getIntValue((short) 1).intValue(), packets[c].getByteValue((short) 2).byteValue(), packets[c].getStringValue((short) 3), packets[c].getStringValue((short) 4));
              if (tabBar.selectedIndex == 1) {
                screen.scheduleRedraw(2);
              } else if (!((ItemState) tabBar.items.elementAt(1)).isUnread()) {
                ((ItemState) tabBar.items.elementAt(1)).setUnread(true);
                screen.onTabActivity();
              }
            }
            break;
          case 423:
            this.roster.setAvatarUrl(packets[c].getIntValue((short) 1) != null ? packets[c].getIntValue((short) 1).intValue() : -1, packets[c].getStringValue((short) 2) != null ? packets[c].getStringValue((short) 2) : "");
            if (packets[c].getStringValue((short) 3) != null) {
              MainCanvas.saveRosterRecords(Integer.parseInt(MainCanvas.loadRosterRecord(1)), packets[c].getLongValue((short) 3).longValue());
            }
            if (tabBar.selectedIndex == 0) {
              screen.scheduleRedraw(2);
            }
            break;
          // Incoming message. Entry 3 values 2 and 3 pass entry 4 and no contact id, with type 4
          // when entry 9 is present and 1 otherwise; every other value passes type 1, the contact
          // id from entry 5 (or -1) and the sender from entry 2.
          case 500:
            if (packets[c].getByteValue((short) 3).byteValue() == 3 || packets[c].getByteValue((short) 3).byteValue() == 2) {
              tabBar.addOrUpdate(packets[c].getByteValue((short) 9) != null ? 4 : 1, -1, packets[c].getStringValue((short) 8), packets[c].getByteValue((short) 1).byteValue(), null, packets[c].getStringValue((short) 2), packets[c].getByteValue((short) 3).byteValue(), packets[c].getStringValue((short) 4), packets[c].getStringValue((short) 11), packets[c].getShortValue((short) 6).shortValue());
            } else {
              tabBar.addOrUpdate(1, packets[c].getIntValue((short) 5) != null ? packets[c].getIntValue((short) 5).intValue() : -1, packets[c].getStringValue((short) 8), packets[c].getByteValue((short) 1).byteValue(), packets[c].getStringValue((short) 2), packets[c].getStringValue((short) 2), packets[c].getByteValue((short) 3).byteValue(), null, packets[c].getStringValue((short) 11), packets[c].getShortValue((short) 6).shortValue());
            }
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          case 502:
            screen.pushLinkOffer(packets[c]);
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          case 503:
            MainCanvas.inboxUnread = packets[c].getIntValue((short) 1).intValue();
            if (MainCanvas.screenId == 10) {
              screen.scheduleRedraw(2);
            }
            break;
          case 603:
            if (packets[c].getStringValue((short) 1) != null) {
              MainCanvas.statusText = packets[c].getStringValue((short) 1);
            }
            if (packets[c].getStringValue((short) 2) != null) {
              MainCanvas.avatarUrl = packets[c].getStringValue((short) 2);
            }
            if (tabBar.selectedIndex == 0) {
              screen.scheduleRedraw(2);
            }
            break;
          // Room list row, used only when it answers the current request; the count shown is entry
          // 4 over entry 3, for example "(5/20)".
          case 701:
            if (request == null || (packets[c].getFlags() != request.getFlags() && packets[c].getFlags() > 0)) {
              break;
            }
            MainCanvas.roomListReady = false;
            screen.roomList.addEntry(1, packets[c].getStringValue((short) 1), "(" + packets[c].getIntValue((short) 4) + "/" + packets[c].getIntValue((short) 3) + ")");
            break;
          // End of a room listing. The top level gets three fixed entries. A page holding only its
          // title gets a single fixed entry and ends here. Otherwise the title gains the page
          // counter, the resource 205 entry is added while pages remain and the resource 229 entry
          // from page 1 on; for example, page 0 of 3 adds only the first, page 2 of 3 both.
          case 702:
            if (request != null && (packets[c].getFlags() == request.getFlags() || packets[c].getFlags() <= 0)) {
              screen.dismissDialog();
              if (screen.roomList.topLevel) {
                screen.roomList.addEntry(3, UiGraphics.getStringResource(193), null);
                screen.roomList.addEntry(3, UiGraphics.getStringResource(259), null);
                screen.roomList.addEntry(3, UiGraphics.getStringResource(85), null);
              } else {
                if (screen.roomList.items != null && screen.roomList.items.size() == 1) {
                  screen.roomList.items.removeAllElements();
                  screen.roomList.addEntry(2, UiGraphics.getStringResource(207), null);
                  screen.roomList.selected = 0;
                  screen.roomList.selectNext();
                  screen.roomList.selectFirstEntry();
                  MainCanvas.screenId = 55;
                  MainCanvas.roomListReady = true;
                  responseReady = true;
                  super.notify();
                  screen.scheduleRedraw(Integer.MAX_VALUE);
                  break;
                }
                if (screen.roomList.items != null && screen.roomList.items.size() > 0) {
                  ChatMessage title = (ChatMessage) screen.roomList.items.elementAt(0);
                  if (title.kind == 2) {
                    title.text = title.text + " " + UiGraphics.getStringResource(222) + MainCanvas.pageNumber + "/" + packets[c].getByteValue((short) 1).byteValue();
                  }
                }
                if (MainCanvas.pageNumber < packets[c].getByteValue((short) 1).byteValue()) {
                  screen.roomList.addEntry(3, UiGraphics.getStringResource(205), null);
                }
                if (MainCanvas.pageNumber >= 1) {
                  screen.roomList.addEntry(3, UiGraphics.getStringResource(229), null);
                }
              }
              screen.roomList.selected = 0;
              screen.roomList.selectNext();
              screen.roomList.selectFirstEntry();
              if (tabBar.selectedIndex == 2) {
                MainCanvas.screenId = 55;
                MainCanvas.roomListReady = true;
              }
              responseReady = true;
              super.notify();
              screen.scheduleRedraw(Integer.MAX_VALUE);
            }
            break;
          case 708:
          // Member list reply: all members in entry 2, voiced members in entry 4 and admins in
          // entry 3. Each member starts as item kind 74 at level 3, becomes 73 at level 2 if
          // voiced and then 72 at level 1 if admin, so an admin who is also voiced ends as 72. An
          // empty list shows a message instead of the menu.
          case 755: {
            screen.dismissDialog();
            boolean hasArrow = true;
            ScrollMenu menu = new ScrollMenu(44, UiGraphics.getStringResource(317));
            // Member lists arrive as ';'-terminated names.
            Vector adminMembers = new Vector();
            int end;
            // Example: "ann;bob;" yields ann and bob; each name must end with ';', since every
            // name is cut at the next ';'.
            for (int start = 0; packets[c].getStringValue((short) 3) != null && start < packets[c].getStringValue((short) 3).length(); start = end + 1) {
              end = packets[c].getStringValue((short) 3).indexOf(";", start);
              adminMembers.addElement(packets[c].getStringValue((short) 3).substring(start, end));
            }
            Vector voiceMembers = new Vector();
            for (int start = 0; packets[c].getStringValue((short) 4) != null && start < packets[c].getStringValue((short) 4).length(); start = end + 1) {
              end = packets[c].getStringValue((short) 4).indexOf(";", start);
              voiceMembers.addElement(packets[c].getStringValue((short) 4).substring(start, end));
            }
            int start = 0;
            // On screen type 44 items are added without the arrow flag.
            if (MainCanvas.currentType == 44) {
              hasArrow = false;
            }
            for (; packets[c].getStringValue((short) 2) != null && start < packets[c].getStringValue((short) 2).length(); start = end + 1) {
              end = packets[c].getStringValue((short) 2).indexOf(";", start);
              String name = packets[c].getStringValue((short) 2).substring(start, end);
              menu.addItem(74, name, (byte) 1, null, 3, hasArrow, null);
              for (int i = 0; i < voiceMembers.size(); i++) {
                if (name.equals(voiceMembers.elementAt(i).toString())) {
                  menu.setItem(menu.getCount() - 1, 73, name, (byte) 1, null, 2, null, hasArrow);
                  break;
                }
              }
              for (int j = 0; j < adminMembers.size(); j++) {
                if (name.equals(adminMembers.elementAt(j).toString())) {
                  menu.setItem(menu.getCount() - 1, 72, name, (byte) 1, null, 1, null, hasArrow);
                  break;
                }
              }
            }
            menu.reset();
            if (menu.getCount() > 0) {
              screen.formStack.addElement(menu);
            } else {
              screen.addTask(UiGraphics.getStringResource(210), MainCanvas.currentType, UiGraphics.getStringResource(113), MainCanvas.screenId, 2);
            }
            responseReady = true;
            super.notify();
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          }
          case 750:
            // A matching reply to 751 sets the new chat's tab label and completes the request; any
            // other 750 passes entries 1 and 2 to replaceLabel.
            if (request != null && request.packetId == 751 && (packets[c].getFlags() == request.getFlags() || packets[c].getFlags() <= 0)) {
              screen.dismissDialog();
              tabBar.replaceLabel(packets[c].getStringValue((short) 1), null);
              responseReady = true;
              super.notify();
            } else {
              tabBar.replaceLabel(packets[c].getStringValue((short) 1), packets[c].getStringValue((short) 2));
            }
            screen.clearForms();
            break;
          // Call setup: the number in entry 1 is kept; with a prompt in entry 2 the user confirms
          // through a task, otherwise it is dialled at once. The request is completed only when
          // the reply matches it.
          case 804:
            MainCanvas.inputText = packets[c].getStringValue((short) 1);
            if (packets[c].getStringValue((short) 2) != null) {
              screen.addTask(packets[c].getStringValue((short) 2), 28, UiGraphics.getStringResource(71), MainCanvas.screenId, 3);
            } else {
              screen.dialPhone(MainCanvas.inputText);
            }
            if (request != null && (packets[c].getFlags() == request.getFlags() || packets[c].getFlags() <= 0)) {
              screen.dismissDialog();
              responseReady = true;
              super.notify();
            }
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          // Balance screen: the form stack is cleared, the text in entry 1 is shown on screen 53
          // and the balance from entry 2 is kept.
          case 806:
            screen.formStack.removeAllElements();
            screen.formPanel = new MenuPanel(UiGraphics.getStringResource(23), 53, packets[c].getStringValue((short) 1));
            MainCanvas.balance = packets[c].getStringValue((short) 2);
            MainCanvas.screenId = 53;
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          case 902:
            MainCanvas.pendingCode = packets[c].getStringValue((short) 1);
            screen.scheduleRedraw(2);
            break;
          // IM account data for the selected network, kept in screen.imAccounts for a later
          // sendProfileRequest. Without an account on that network a form is shown on screen 22;
          // with one, the network menu is pushed.
          case 906:
            if (request == null || (packets[c].getFlags() != request.getFlags() && packets[c].getFlags() > 0)) {
              break;
            }
            screen.dismissDialog();
            screen.imAccounts = packets[c];
            if (screen.imNetwork == 85) {
              if (!MainCanvas.hasImAccount1) {
                screen.formPanel = new MenuPanel(UiGraphics.getStringResource(196), 22, UiGraphics.getStringResource(195));
                MainCanvas.screenId = 22;
                screen.clearForms();
              } else {
                screen.formStack.addElement(screen.buildImNetworkMenu());
              }
            } else if (screen.imNetwork == 86) {
              if (!MainCanvas.hasImAccount2) {
                screen.formPanel = new MenuPanel(UiGraphics.getStringResource(332), 22, UiGraphics.getStringResource(331));
                MainCanvas.screenId = 22;
                screen.clearForms();
              } else {
                screen.formStack.addElement(screen.buildImNetworkMenu());
              }
            } else if (screen.imNetwork == 88) {
              if (!MainCanvas.hasImAccount4) {
                screen.formPanel = new MenuPanel(UiGraphics.getStringResource(18), 22, UiGraphics.getStringResource(17));
                MainCanvas.screenId = 22;
                screen.clearForms();
              } else {
                screen.formStack.addElement(screen.buildImNetworkMenu());
              }
            } else if (screen.imNetwork == 87) {
              if (!MainCanvas.hasImAccount3) {
                screen.formPanel = new MenuPanel(UiGraphics.getStringResource(137), 22, UiGraphics.getStringResource(136));
                MainCanvas.screenId = 22;
                screen.clearForms();
              } else {
                screen.formStack.addElement(screen.buildImNetworkMenu());
              }
            }
            responseReady = true;
            super.notify();
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          // Server menu item: entry 1 picks one of eleven menu lists, which are emptied on each
          // 203 reply; other categories are dropped.
          case 911: {
            int category = packets[c].getIntValue((short) 1).intValue();
            FormField menuItem = new FormField(-1, packets[c].getStringValue((short) 3).toString(), (byte) 1, null, packets[c].getIntValue((short) 2).intValue(), packets[c].getStringValue((short) 4).toString(), false);
            switch (category) {
              case 1:
                MainCanvas.settingsMenuItems.addElement(menuItem);
                break;
              case 2:
                MainCanvas.groupMenuItems.addElement(menuItem);
                break;
              case 3:
                MainCanvas.contactMenuItems.addElement(menuItem);
                break;
              case 4:
                MainCanvas.balanceMenuItems.addElement(menuItem);
                break;
              case 5:
                MainCanvas.inboxMenuItems.addElement(menuItem);
                break;
              case 6:
                  MainCanvas.roomListMenuItems.addElement(menuItem);
                  break;
              case 7:
                MainCanvas.roomMenuItems.addElement(menuItem);
                break;
              case 8:
                MainCanvas.profileMenuItems.addElement(menuItem);
                break;
              case 9:
                MainCanvas.newsMenuItems.addElement(menuItem);
                break;
              case 10:
                MainCanvas.groupChatMenuItems.addElement(menuItem);
                break;
              case 11:
                MainCanvas.chatMenuItems.addElement(menuItem);
                break;
            }
            break;
          }
          case 914:
            // Cache image for use later.
              synchronized (ThumbnailGrid.imageCache) {
                ThumbnailGrid.addImage( packets[c].getStringValue( (short) 1 ), packets[c].getStringValue( (short) 2 ), packets[c].getStringValue( (short) 3 ), packets[c].getBytesValue( (short) 4 ) );
                screen.clearEmoticonRequest();  
              }
            
            // Completes any outstanding request, with no flag check.
            responseReady = true;
            super.notify();
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          case 915:
            ThumbnailGrid.clearRecordStores();
            break;
          case 916:
            MainCanvas.setTokenLists( packets[c].getStringValue((short) 1), packets[c].getStringValue((short) 2) );
            break;
          // Opens the page in entry 1; entry 2 equal to 1 sets the third argument of openPage.
          case 918:

              screen.openPage( packets[c].getStringValue((short) 1).toString(), null, packets[c].getByteValue((short) 2).byteValue() == 1 );
            break;
          // Server command in entry 1: 1 selects the first tab, 2 reloads the theme and caches, 3
          // clears stored thumbnails, 4 resets the language to en-US and sends 300 so the 300 path
          // above resets the session, 5 closes the forms and quits.
          case 920:
            switch( packets[c].getIntValue((short) 1).intValue() ) {
            case 1:
              screen.tabBar.setSelected( 0 );
              break;
            case 2:
                MainCanvas.themeData = MainCanvas.loadTheme(true);
                UiGraphics.resetImageCache();
                ListView.loadGradients();
                MessageList.initColors();
                MainCanvas.attributeTable.clear();
              break;
            case 3:
              ThumbnailGrid.clearRecordStores();
              break;
            case 4:
                MainCanvas.language = "en-US";
                MainCanvas.strings = MainCanvas.loadResource("en-US");
                MainCanvas.saveLanguage(MainCanvas.language);
                screen.clearForms();
                screen.popOverlay();
                screen.showMessage( UiGraphics.getStringResource(172) );
                sendEmptyRequest((short) 300);
              break;
            case 5:
                screen.clearForms();
                screen.popOverlay();
              screen.quit();
              break;
            default:
              break;
            }
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
            
          // New theme: it is saved first, then swapped in with every derived cache rebuilt under
          // MainCanvas.renderLock, so code holding that lock sees the theme and caches change
          // together.
          case 1000: {
            MainCanvas.saveTheme(packets[c]);
            synchronized (MainCanvas.renderLock) {
              MainCanvas.themeData = packets[c];
              UiGraphics.resetImageCache();
              ListView.loadGradients();
              MessageList.initColors();
              MainCanvas.attributeTable.clear();
            }
              
            screen.scheduleRedraw(Integer.MAX_VALUE);
            break;
          }
          default:
            break;
        }
      }
      // A non-null batch never reaches the connection-error report below, even if none of its
      // packets answered the request.
      return;
    }
    // A null batch with a request outstanding is reported as a connection problem, with task type
    // 21.
    if (request != null) {
      screen.dismissDialog();
      screen.addTask(UiGraphics.getStringResource(261) + UiGraphics.getStringResource(310), MainCanvas.currentType, UiGraphics.getStringResource(113), MainCanvas.screenId, 21);
    }
  }

  /**
   * Handles an exception from processing: shows a short message on screens 49 and 15 or the error
   * text elsewhere, drops the link, ends any session and sets connect() back to stage 1. It does
   * not set responseReady.
   */
  public final void handleError(String errorText) {
    screen.dismissDialog();
    if (MainCanvas.screenId == 49 || MainCanvas.screenId == 15) {
      screen.addTask(UiGraphics.getStringResource(261), MainCanvas.currentType, UiGraphics.getStringResource(113), MainCanvas.screenId, 2);
    } else {
      screen.addTask(UiGraphics.getStringResource(309) + UiGraphics.getStringResource(262) + errorText, MainCanvas.currentType, UiGraphics.getStringResource(113), MainCanvas.screenId, 2);
    }
    if (connection != null) {
      connection.close();
      connection = null;
      Main.connectionMode = MainCanvas.readIntSetting(10);
    }
    if (sessionActive) {
      loggedIn = false;
      sessionActive = false;
      resetSession();
    }
    screen.stopTabBlinking();
    retryStage = 1;

    screen.scheduleRedraw(Integer.MAX_VALUE);
  }

  /**
   * Replaces the tab bar, news feed, emoticon grid and room list with new objects and shows the
   * login form on screen 15, filled in from storage when setting 1 is 1. Runs under this object's
   * monitor.
   */
  private void resetSession() {
    synchronized (this) {
      ListView.resetItems();
      screen.tabBar = new MessageList(screen, screen.roster);
      screen.newsFeed = new Player2(screen);
      screen.emoticonPicker = new ThumbnailGrid(screen);
      screen.roomList = new MessageList2();
      // The thread's own tabBar must follow the new screen.tabBar, or later replies would update
      // the discarded one.
      tabBar = screen.tabBar;
      HtmlView.history = new Vector();
      MainCanvas.screenId = 15;
      screen.formPanel = new MenuPanel(UiGraphics.getStringResource(173), MainCanvas.screenId, null);
      // Credentials are reloaded from storage, so the filled-in form and the automatic login in
      // the 300 path use the saved values.
      loadCredentials();
      screen.formPanel.updateInputs(MainCanvas.readIntSetting(1) == 1 ? credentials[0] : null, MainCanvas.readIntSetting(1) == 1 ? credentials[1] : null);
    }
  }

  /**
   * Scans the whole queue under its lock and reports whether any waiting packet has id 999.
   */
  public final boolean hasPendingImageRequest(short requestType) {
    synchronized (pendingMessages) {
      Enumeration enumeration = pendingMessages.elements();
      boolean containsRequest = false;
      while (enumeration.hasMoreElements()) {
        DataPacket item = (DataPacket) enumeration.nextElement();
        if (item.packetId == 999) {
          containsRequest = true;
        }
      }
      return containsRequest;
    }
  }

  /**
   * Worker loop. Each pass first expires timed overlays, then takes the next queued packet or,
   * when idle and logged in, a ping. It connects, exchanges the packet under this object's monitor
   * and passes the outcome to processResponses. txnId grows every pass and supplies the tag
   * matched against reply flags.
   */
  public final void run() {
    short txnId = 0;
    long last = 0;
    DataPacket packets[] = null;
    while (true) {
      // An announcement overlay closes itself 5 seconds after this loop first sees it;
      // overlayShownAt stays 0 until then.
      if (MainCanvas.announcementOpen) {
        if (MainCanvas.overlayShownAt == 0) {
          MainCanvas.overlayShownAt = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - MainCanvas.overlayShownAt > 5000) {
          MainCanvas.screenId = 10;
          MainCanvas.announcementText = null;
          MainCanvas.currentType = 0;
          screen.advanceFlow(3);
          MainCanvas.announcementOpen = false;
          MainCanvas.overlayShownAt = 0;
          screen.popOverlay();
          screen.resetTabActivity();
          screen.scheduleRedraw(Integer.MAX_VALUE);
        }
      }
      // A timed event is dropped eventTimeout seconds after it was first seen, for example 30
      // gives 30000 ms. It shares overlayShownAt with the announcement timer.
      if (MainCanvas.eventTimeoutSet) {
        if (MainCanvas.overlayShownAt == 0) {
          MainCanvas.overlayShownAt = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - MainCanvas.overlayShownAt > MainCanvas.eventTimeout * 1000) {
          MainCanvas.eventTimeoutSet = false;
          MainCanvas.overlayShownAt = 0;
          if (MainCanvas.pendingEvents.size() > 0) {
            MainCanvas.pendingEvents.removeElementAt(0);
            screen.popOverlay();
            MainCanvas.currentType = 0;
          }
          screen.scheduleRedraw(Integer.MAX_VALUE);
        }
      }
      synchronized (pendingMessages) {
        if (pendingMessages.isEmpty()) {
          // Idle and logged in: a ping is due once 5 s over HTTP, or 60 s over TCP, have passed
          // since last.
          if (loggedIn && (System.currentTimeMillis() - last > (Main.connectionMode == Main.MODE_HTTP ? 5000 : 60000))) {
            // Ping the server.
            if (Main.connectionMode == Main.MODE_HTTP) {
              // Over HTTP the ping is an exchange with no request, so any replies are handled with
              // request null.
              currentMessage = null;
            } else if (Main.connectionMode == Main.MODE_TCP) {
              currentMessage = new DataPacket((short) 2);
              // The tag is txnId % 32767 + 1, which lies in 1..32767 while txnId is not negative;
              // for example txnId 32767 gives 1.
              currentMessage.setFlags((short) ((txnId % 32767) + 1));
            }
          } else {
            try {
              // Waiting at most one second keeps the overlay timers above running while idle;
              // enqueue wakes it sooner.
              pendingMessages.wait(1000);
            } catch (Exception ex) {
            }
            continue;
          }
        } else {
          currentMessage = (DataPacket) pendingMessages.firstElement();
          // Queued packets get the same tag rule; a packet leaves the queue only after it has been
          // tagged and stored in currentMessage.
          currentMessage.setFlags((short) ((txnId % 32767) + 1));
          pendingMessages.removeElementAt(0);
        }
      }
      // Cleared before the exchange, so an answer to the previous request cannot end this
      // request's wait.
      responseReady = false;
      try {
        // On screen 13 a failed connect is final. Elsewhere up to MainCanvas.retriesLeft attempts
        // follow, each after waiting retryDelay seconds on the queue monitor, which an enqueue
        // cuts short; success restores three attempts. For example, retriesLeft 3 and retryDelay
        // 10 give at most three 10 s waits before error 265.
        if (!connect()) {
          if (MainCanvas.screenId == 13) {
            throw new Exception(UiGraphics.getStringResource(264));
          }
          while (MainCanvas.retriesLeft > 0) {
            try {
              synchronized (pendingMessages) { pendingMessages.wait(MainCanvas.retryDelay * 1000); }
            } catch (Exception ex) {
            }
            if (connect()) {
              MainCanvas.retriesLeft = 3;
              break;
            }
            MainCanvas.retriesLeft--;
          }
          if (MainCanvas.retriesLeft == 0) {
            throw new Exception(UiGraphics.getStringResource(265));
          }
        }
        // The exchange and its wait hold this object's monitor, the same lock processResponses
        // needs; super.wait releases it, so replies can be processed meanwhile.
        synchronized (this) {
          packets = null;
          if (currentMessage != null && currentMessage.packetId == 999) {
            packets = connection.exchangeData(currentMessage);
          } else {
            packets = connection.exchange(currentMessage);
          }
          // Pings and every request except image and page fetches restart the ping timer.
          if (currentMessage == null || (currentMessage.packetId != 999 && currentMessage.packetId != 998)) {
            last = System.currentTimeMillis();
          }
          if (Main.connectionMode == Main.MODE_TCP && packets == null) {
            // No reply yet: wait for it, then report a timeout.
            try {
              // The full roster download (400) gets 90 seconds, every other request 60.
              if (currentMessage.packetId == 400) {
                super.wait(90000);
              } else {
                super.wait(60000);
              }
            } catch (Exception ex) {
            }
            // Still not answered: a synthetic 301 naming the request id ends things as a
            // disconnect would.
            if (!responseReady) {
              DataPacket timeout = new DataPacket((short) 301);
              timeout.putEntry(new TypedValue((short) 1, UiGraphics.getStringResource(263) + currentMessage.packetId));
              try {
                processResponses(new DataPacket[]{timeout});
              } catch (Exception ex) {
                handleError(ex.getMessage());
              }
            }
          } else if (Main.connectionMode != Main.MODE_HTTP && currentMessage.packetId != 999 && currentMessage.packetId != 998) {
            // Reached in non-HTTP modes when the branch above did not apply and the request is
            // neither an image nor a page fetch. With an active session it is reported as a
            // timeout through a synthetic 301.
            if (sessionActive) {
              DataPacket timeout = new DataPacket((short) 301);
              timeout.putEntry(new TypedValue((short) 1, UiGraphics.getStringResource(263) + currentMessage.packetId));
              try {
                processResponses(new DataPacket[]{timeout});
              } catch (Exception ex) {
                handleError(ex.getMessage());
              }
            } else if (MainCanvas.screenId != 13) {
              // Before login, outside screen 13, the link is dropped and the request queued again
              // for the next connect() stage: stage 2 tries the other fixed port, and stage 3, set
              // only on screen 42, switches to HTTP.
              if (retryStage == 1) {
                connection.close();
                connection = null;
                retryStage = 2;
                enqueue(currentMessage);
              } else if (MainCanvas.screenId == 42 && retryStage == 2) {
                connection.close();
                connection = null;
                retryStage = 3;
                enqueue(currentMessage);
              }
              // The current pass counts as handled; a requeued packet is sent on a later pass with
              // a new tag.
              responseReady = true;
              super.notify();
            } else {
              // On screen 13 the failure is reported with message 264 and the request id.
              DataPacket timeout = new DataPacket((short) 301);
              timeout.putEntry(new TypedValue((short) 1, UiGraphics.getStringResource(264) + currentMessage.packetId));
              try {
                processResponses(new DataPacket[]{timeout});
              } catch (Exception ex) {
                handleError(ex.getMessage());
              }
            }
          } else {
            // HTTP replies, and image or page fetches in other modes, are processed directly; a
            // null result there reports a connection error.
            try {
              processResponses(packets);
            } catch (Exception ex) {
              handleError(ex.getMessage());
            }
          }
        }
      } catch (Exception ex) {
        // Any exception, including the connect failures thrown above, becomes error packet 0 with
        // the message in entry 2 and is handled as the answer to the current request.
        DataPacket error = new DataPacket((short) 0);
        error.putEntry(new TypedValue((short) 2, ex.getMessage()));
        try {
          processResponses(new DataPacket[]{error});
        } catch (Exception exs) {
          handleError(ex.getMessage());
        }
      }
      // Advances every pass, so the next packet gets a new tag even when this one was queued
      // again.
      txnId++;
    }
  }
}
