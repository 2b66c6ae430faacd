/*
 * Runs one worker thread that sends client requests to the server one at a time and turns the
 * server's replies into changes to screens, the contact list and notifications. Each send method
 * builds a Packet of a fixed type with numbered attributes and adds it to a shared queue. run
 * takes the head of the queue, stamps it with a rolling version, makes it the pending request and
 * sends it through a Transport. Replies either come back directly from send or, on TCP, arrive
 * later through processResponses while run waits on this object's monitor. Each handler that
 * finishes the pending request sets responseReceived and notifies that waiting thread. The sign-in
 * name and password are kept in a record store and copied into a static array.
 */
package unnamed;

import com.quavovia.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends Thread so the network loop in run can block without holding up callers of the send
 * methods, which only queue packets.
 */
public final class ServerConnection extends Thread 
{
	/**
	 * Created on first use by ensureConnected. Set back to null by handlers that close it, so the
	 * next send builds a fresh one.
	 */
	private Transport connection;
	
	// cached username and password.
	public static String[] credentials = new String[2];
	
	// current UI
	private ChatCanvas screen;
	/**
	 * Used only to exit the application after certain replies.
	 */
	private Main midlet;
	private ContactList contacts;
	private Notifier notifier;
	
	/**
	 * Requests waiting to be sent, oldest first. Every access is synchronized on the vector
	 * itself, and enqueue notifies it so run stops waiting early.
	 */
	private Vector queue = new Vector();
	/**
	 * The request currently in flight. run sets it, processResponses reads it to decide what a
	 * reply means, and wakeUp clears it. It is null for HTTP keep-alive polls.
	 */
	private Packet pending = null;
	/**
	 * Set false before each send and true by whichever reply handler completes the request. If it
	 * is still false after a TCP wait, run processes a synthetic lost-connection reply.
	 */
	private boolean responseReceived = false;
	/**
	 * Gates idle keep-alive traffic in run. Set true when reply 403 arrives; set false by reply
	 * 301 and by an error reply to a pending 501.
	 */
	private boolean reconnecting = false;

	//indicates contacts are being downloaded from server
	private boolean contactsLoading = false;
	
	
	/**
	 * Only stores the collaborators. The thread does nothing until it is started, and
	 * ensureConnected creates the Transport on the first send.
	 */
	public ServerConnection(ChatCanvas screen, Main midlet, 
			ContactList contacts, Notifier notifier)
	{
		this.screen = screen;
		this.midlet = midlet;
		this.notifier = notifier;
		this.contacts = contacts;
	}
	
	/**
	 * Creates the Transport on first use and, in TCP mode, connects it. If connecting throws, the
	 * connection is closed, the global mode switches to HTTP and a new Transport is built. Returns
	 * true in every path, so connection problems show up only as exceptions from the later send.
	 */
	private boolean ensureConnected()
	{
		if (connection == null)
		{
			// when thread start and no connection, start by connecting
			// back to service.
			connection = new Transport(this);
		}
		
		// In HTTP mode there is no connect step here.
		if (Main.mode == Main.MODE_TCP && !connection.isConnected()) 
		{
			try 
			{
				connection.connect();
			}
			catch(Exception e) 
			{
				// fall back to HTTP.
				connection.close();
				// Main.mode is global, so this fallback holds for every later request until a
				// handler resets it from ChatCanvas.currentMode().
				Main.mode = Main.MODE_HTTP;
				// The replacement is created only after Main.mode has been changed.
				connection = new Transport(this);
			}
		}
		
		return true;
	}
	
	/**
	 * Callers return at once because the packet is sent later by run. Requests go out strictly in
	 * the order they were enqueued.
	 */
	private void enqueue(Packet request)
	{
		synchronized(queue)
		{
			queue.addElement(request);
			// Wakes run if it is sitting in queue.wait(1000), so the request goes out without
			// waiting for the rest of that second.
			queue.notify();
		}
	}
			
	/**
	 * Fills the static credentials array from record 1 of the "SignIn" store, which must already
	 * exist because the open call does not create it. Returns false if the store is missing, the
	 * record cannot be read, or either slot ends up null.
	 */
	public static boolean loadCredentials()
	{
		RecordStore store = null;
		boolean rc = true;
		
		// Cleared first so a failed read keeps no values from an earlier load. If only the first
		// readUTF succeeds, slot 0 is filled and slot 1 stays null.
		ServerConnection.credentials[0] = null; 
		ServerConnection.credentials[1] = null;
		
		DataInputStream input = null;
		try 
		{
			store = RecordStore.openRecordStore("SignIn", false);
			
			byte[] data = store.getRecord(1);
			input = new DataInputStream(new ByteArrayInputStream(data));
			ServerConnection.credentials[0] = input.readUTF();
			ServerConnection.credentials[1] = input.readUTF();
		}
		catch(Exception e)
		{
			rc = false;
		}
		finally
		{
			// The store and the stream each swallow their own close errors, so one failure does
			// not skip the other close.
			try
			{
				if (store != null) store.closeRecordStore();
			}
			catch (RecordStoreException e)
			{}
			
			try 
			{
				if (input != null) input.close();
			}
			catch(Exception e) 
			{}
		}
		
		if (credentials[0] == null || credentials[1] == null) 
		{
			rc = false;
		}
		
		return rc;
	}
	
	/**
	 * Replaces the stored credentials. The old store is deleted, a new one is created, and one
	 * record with two UTF strings is written, which is the layout loadCredentials reads back.
	 * Every error is swallowed, so callers follow with loadCredentials to learn what was actually
	 * stored.
	 */
	private static void saveCredentials(String username, String password)
	{
		RecordStore store = null;
				
		try 
		{
			// Deleting first means the new store's first record gets id 1, the id loadCredentials
			// reads. A missing store just throws here and the exception is ignored.
			RecordStore.deleteRecordStore("SignIn");
		}
		catch(RecordStoreException e) 
		{}
		
		try
		{
			store = RecordStore.openRecordStore("SignIn", true);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(username);
			dos.writeUTF(password);
			// Closing flushes the DataOutputStream before the bytes are taken from the
			// ByteArrayOutputStream.
			dos.close();
			
			byte[] data = bos.toByteArray();
			store.addRecord(data, 0, data.length);
		}
		catch(Exception e)
		{}
		finally
		{
			try
			{
				if (store != null) store.closeRecordStore();
			}
			catch (RecordStoreException e)
			{}
		}
	}

	/**
	 * A success reply (type 1) to this type 904 packet resets screen.state and switches to screen
	 * 15.
	 */
	public final void sendLogout(String message)
	{
		Packet request = new Packet((short)904);	// logout
		request.addAttribute(new Attribute((short)1, message));
		enqueue(request);
	}
	
	/**
	 * Attribute 2 is byte 2 when away is true and byte 1 otherwise. A success reply only resets
	 * screen.state to 0.
	 */
	public final void sendStatusUpdate(String message, boolean away)
	{
		Packet request = new Packet ((short) 417);
		request.addAttribute(new Attribute ((short) 1, message));
		request.addAttribute(new Attribute ((short) 2, away ? (byte)2 : (byte)1));
		enqueue(request);
	}

	/**
	 * No success handler has a case for type 707, so an ack for it only wakes run.
	 */
	public final void sendJoinRoom(String name)
	{
		Packet request = new Packet((short) 707);
		request.addAttribute(new Attribute((short)1, name));
		enqueue(request);
	}

	/**
	 * Attribute 1 carries message and attribute 2 carries name, the reverse of the parameter
	 * order. On success, screen.state is reset to 0.
	 */
	public final void sendChangeRoom(String name, String message)
	{
		Packet request = new Packet((short) 706);
		request.addAttribute(new Attribute((short)1, message));
		request.addAttribute(new Attribute((short)2, name));
		enqueue(request);
	}


	/**
	 * With intlCode, the packet is type 752 and intlCode goes in attribute 1; without it, the
	 * packet is type 751 and mobileNo goes in attribute 1. id is attribute 2 either way. A type
	 * 750 reply completes only a pending 751, while a 752 is completed by a type 1 ack.
	 */
	public final void sendVerification(String mobileNo, String id, String intlCode)
	{
		Packet request = (intlCode != null)
							? new Packet((short) 752)
							: new Packet((short) 751);
				
		
		if (intlCode != null)
		{			
			request.addAttribute(new Attribute((short)1, intlCode));
		}
		else
		{			
			request.addAttribute(new Attribute((short)1, mobileNo));
		}

		request.addAttribute(new Attribute((short)2, id));
		
		enqueue(request);		
	}
		
	/**
	 * A generic request whose only attribute is a username string. How the reply is handled
	 * depends entirely on typeId.
	 */
	public final void sendCommand(short typeId, String username)
	{
		Packet request = new Packet(typeId);
		request.addAttribute(new Attribute((short)1, username));
		enqueue(request);
	}
	
	/**
	 * Saves and then reloads the credentials before queuing, so credentials[1] holds the password
	 * when the server's type 201 reply asks for the login token. The type 200 packet itself
	 * carries the username, version and platform, not the password.
	 */
	public final void sendLogin(String username, String password)
	{
		// save login details.
		ServerConnection.saveCredentials(username, password);
		ServerConnection.loadCredentials();
		
		Packet request = new Packet((short) 200);
		request.addAttribute(new Attribute ((short) 1, (short)1));
		request.addAttribute(new Attribute ((short) 2, (byte) 1));

		// appVersion must look like "major.minor" with numeric parts. For "2.15", the major part
		// gives 2*100 = 200 and adding the minor 15 gives 215, which is sent as a short. A version
		// without '.' makes indexOf return -1 and substring throw.
		int version = Integer.parseInt(Main.appVersion.substring(0, Main.appVersion.indexOf(".")))*100; // major*100
		int minor = Integer.parseInt(Main.appVersion.substring(Main.appVersion.indexOf(".")+1, Main.appVersion.length()));
		version += minor;
		request.addAttribute(new Attribute ((short) 3, (short)version));
		request.addAttribute(new Attribute ((short) 5, username));
		request.addAttribute(new Attribute ((short) 7, new StringBuffer("J2MEv").append(Main.appVersion).toString()));

		// A null property and an exception from the lookup both fall back to "Unknown".
		String platform = null;
		try {
			platform = System.getProperty("microedition.platform");
		} catch(Exception e) {}
		if (platform == null) platform = "Unknown";
		
		request.addAttribute(new Attribute ((short) 8, platform));
		request.addAttribute(new Attribute ((short) 9, 1));
		enqueue(request);
	}

	/**
	 * subType is narrowed to a byte in attribute 4. A success reply with subType 1 opens a
	 * confirmation menu; any other subType shows a plain success message.
	 */
	public final void sendConfirmRequest(String from, String groupName, int subType)
	{
		Packet request = new Packet((short) 800);
		request.addAttribute(new Attribute((short)1, from));
		request.addAttribute(new Attribute((short)2, groupName));
		request.addAttribute(new Attribute((short)4, (byte)subType));
		enqueue(request);
	}

	/**
	 * Resends fields 1, 12, 15, 16, 18 and 19 from screen.profileData, the packet stored by the
	 * type 906 reply handler, so profileData must be non-null. Absent fields are left out. On
	 * success, the linked flags are set from attributes 15 and 18 of this request, in a way that
	 * depends on screen.loginState.
	 */
	public final void sendProfile()
	{
		Packet request = new Packet ((short) 907);
		
		if (screen.profileData.getString((short)1) != null)
			request.addAttribute(new Attribute ((short) 1, screen.profileData.getString((short)1)));
		if (screen.profileData.getString((short)12) != null)
			request.addAttribute(new Attribute ((short) 12, screen.profileData.getString((short)12)));
		if (screen.profileData.getString((short)15) != null)
			request.addAttribute(new Attribute ((short) 15, screen.profileData.getString((short)15)));
		if (screen.profileData.getString((short)16) != null)
			request.addAttribute(new Attribute ((short) 16, screen.profileData.getString((short)16)));
		if (screen.profileData.getString((short)18) != null)
			request.addAttribute(new Attribute ((short) 18, screen.profileData.getString((short)18)));
		if (screen.profileData.getString((short)19) != null)
			request.addAttribute(new Attribute ((short) 19, screen.profileData.getString((short)19)));			
		enqueue(request);
	}

	// send settings packet.
	public final void sendSettings(short type, int section, int value, boolean isOn) 
	{
		// Only type 206 carries the value and on/off attributes; any other type sends the section
		// alone. A success reply to 206 either moves setup on to the next service or marks a
		// service as connecting, depending on loginState and serviceId.
		Packet request = new Packet(type);
		request.addAttribute(new Attribute ((short) 1, (byte) section));
		
		if (type == 206) 
		{
			request.addAttribute(new Attribute ((short) 2, (byte) value));		
			request.addAttribute(new Attribute ((short) 3, isOn ? (byte) 1 : (byte) 0));
		}

		enqueue(request);		
	}
	
	/**
	 * Clears screen.listMenu so the type 701 replies start a fresh room menu instead of adding to
	 * the old one. A sequence of -1 and null strings leave their attributes out. When keyword is
	 * set, 701 replies are buffered in screen.roomList, and the menu is built only when the
	 * closing 702 arrives.
	 */
	public final void sendRoomSearch(String searchStr, int sequence, String keyword)
	{
		screen.listMenu = null;	
		Packet request = new Packet((short) 700);	
		
		if (searchStr != null)
			request.addAttribute(new Attribute ((short) 1, searchStr ));
		
		if (sequence != -1)
			request.addAttribute(new Attribute ((short) 2, (byte) sequence));
		if (keyword != null)
			request.addAttribute(new Attribute ((short) 3, keyword));
	
		enqueue(request);
	}
	
	/**
	 * All four attributes are always sent, with the two flags as byte 1 or 0. A success reply, or
	 * a type 402 reply that matches this request, removes the oldest entry from
	 * screen.pendingInvites, so invites are answered in arrival order.
	 */
	public final void sendContactRequest(String name, boolean isAdd, boolean through, int group)
	{
		Packet request = new Packet ((short) 413);
		
		// add/delete guy here			
		request.addAttribute(new Attribute ((short) 1, name));
		request.addAttribute(new Attribute ((short) 2, isAdd ? (byte) 1 : (byte) 0));
		request.addAttribute(new Attribute ((short) 3, group));		
		request.addAttribute(new Attribute ((short) 4, through ? (byte) 1 : (byte) 0));
		enqueue(request);	
	}
	
	/**
	 * When the type 6 reply arrives, the topic is read back from this pending request to choose
	 * the help form and screen. Topics with no case there leave the current screen as it is.
	 */
	public final void requestHelp(int topic)
	{
		Packet request = new Packet ((short) 7);
		
		request.addAttribute(new Attribute ((short) 1, topic));
		enqueue(request);			
	}


	/**
	 * A success reply removes the oldest pending invite, the same as for type 413.
	 */
	public final void sendBlockUser(String name)
	{
		Packet request = new Packet ((short) 414);
		request.addAttribute(new Attribute ((short) 1, name));
		enqueue(request);
	}

	/**
	 * On success, the screen switches to 10 unless it is already 10 or 6, and then the user status
	 * is set from the room name in attribute 1.
	 */
	public final void sendLeaveRoom(String name)
	{
		Packet request = new Packet ((short) 703);
		request.addAttribute(new Attribute ((short) 1, name));
		enqueue(request);
	}

	/**
	 * A request with no attributes. It is used for type 400 after the login reply, and the 403
	 * reply to that request ends the contact download.
	 */
	public final void sendEmpty(short type)
	{
		Packet request = new Packet (type);
		enqueue(request);
	}

	/**
	 * On success, the new password from attribute 2 is written to the record store with the
	 * current username, so the stored sign-in stays valid.
	 */
	public final void sendPasswordChange(String oldPassword, String newPassword)
	{
		Packet request = new Packet((short) 908);
		request.addAttribute(new Attribute((short)1, oldPassword));
		request.addAttribute(new Attribute((short)2, newPassword));
		enqueue(request);
	}

	/**
	 * Always sends credentials[0] and the type. Type 3 adds the address fields and parses postCode
	 * and houseNo with Integer.parseInt, so non-numeric text throws NumberFormatException in the
	 * caller before anything is queued. Type 4 adds only mobileNo, type 5 only email, and any
	 * other type sends just the first two attributes.
	 */
	public final void sendUpdateAccount(int type, String streetName, String city, 
					String houseNo, String postCode, String country, String mobileNo, String email)
	{
		Packet request = new Packet((short) 903);	// UpdateAccount
		request.addAttribute(new Attribute ((short) 1, credentials[0]));
		request.addAttribute(new Attribute ((short) 2, (byte)type));
				
		if (type == 3) 
		{
			request.addAttribute(new Attribute ((short) 4, streetName));
			request.addAttribute(new Attribute ((short) 5, Integer.parseInt(postCode)));
			request.addAttribute(new Attribute ((short) 6, city));
			request.addAttribute(new Attribute ((short) 7, country));
			request.addAttribute(new Attribute ((short) 10, Integer.parseInt(houseNo)));
		} else if (type == 4)
							
			request.addAttribute(new Attribute ((short) 8, mobileNo));
						
		else if (type == 5)
			request.addAttribute(new Attribute ((short) 9, email));
			
		enqueue(request);
	}

	/**
	 * Answers the server's challenge with the String hashCode of the token followed by the
	 * password. For example, token "ab" and password "cd" hash the string "abcd", and a null token
	 * becomes the text "null" through String.valueOf. It is called from inside processResponses,
	 * so the packet goes out on run's next cycle.
	 */
	private void sendLoginToken(String password, String token)
	{
		Packet request = new Packet((short) 202);
		
		request.addAttribute(new Attribute ((short) 1, 
						(new StringBuffer(String.valueOf(token)).append(password)).toString().hashCode()));
		enqueue(request);
	}


	/**
	 * On success, the user is marked as logged in and a success message is shown.
	 */
	public final void sendAccept(String name)
	{
		Packet request = new Packet ((short) 204);
		
		request.addAttribute(new Attribute ((short) 1, name));	// user name
		enqueue(request);
	}

	/**
	 * On success, the state resets, screen 41 is shown, and ChatCanvas.userName takes the name
	 * from attribute 1 of this request.
	 */
	public final void sendReject(String name)
	{
		Packet request = new Packet ((short) 205);
		
		request.addAttribute(new Attribute ((short) 1, name));	// user name
		enqueue(request);
	}
	
	/**
	 * amount is sent as text, exactly as given.
	 */
	public final void sendTransferCredit(String contact, String amount)
	{
		Packet request = new Packet((short) 900);
		request.addAttribute(new Attribute ((short) 1, contact));
		request.addAttribute(new Attribute ((short) 2, amount));
		enqueue(request);
	}


	/**
	 * On success, pendingAction is set to 26 before the success message is shown.
	 */
	public final void sendRechargeCode(String code, int type)
	{
		Packet request = new Packet((short) 909);
		request.addAttribute(new Attribute ((short) 1, code));
		request.addAttribute(new Attribute ((short) 2, type));
		enqueue(request);
	}

	
	/**
	 * On success, screen.state resets and the notifier's notices are cleared.
	 */
	public final void sendDeleteContact(String message)
	{
		Packet request = new Packet ((short) 704);
		request.addAttribute(new Attribute ((short) 1, message));
		enqueue(request);
	}

	
	/**
	 * Attribute 2 (the sender) is ChatCanvas.userName for type 2 and the stored username
	 * otherwise. Attribute 5 is left out when groupId is -1. If the server answers with an error,
	 * the type 0 handler reads attributes 1, 3, 4 and 5 back from this pending packet to report
	 * the failure.
	 */
	public final void sendChatMessage(short type, String to, int groupId, String message)
	{
		Packet request = new Packet((short) 500);
		request.addAttribute
			(new Attribute((short) 1, (byte)type ));
		request.addAttribute
			(new Attribute((short) 2, type == 2 ? ChatCanvas.userName : credentials[0] /*from*/));
		request.addAttribute(new Attribute((short) 3, (byte)1));
		request.addAttribute(new Attribute ((short) 4, to));			
		if (groupId != -1) 
			request.addAttribute(new Attribute ((short) 5, groupId));	
		
		request.addAttribute(new Attribute ((short) 6, (short) 1));
		request.addAttribute(new Attribute ((short) 8, message));
		enqueue(request);
	}

	/**
	 * Same layout as sendChatMessage, but subType goes in attribute 3 and there is no group. An
	 * error reply with a subType above 1 passes the recipient to the notifier as its last
	 * argument.
	 */
	public final void sendMessageWithType(short type, String to, String message, int subType)
	{
		Packet request = new Packet((short) 500);
		request.addAttribute
			(new Attribute((short) 1, (byte)type ));
		request.addAttribute
			(new Attribute((short) 2, credentials[0] /*from*/));			
			
		request.addAttribute(new Attribute((short) 3, (byte)subType));
		request.addAttribute(new Attribute ((short) 4, to));			
		request.addAttribute(new Attribute ((short) 6, (short) 1));
		request.addAttribute(new Attribute ((short) 8, message));
		enqueue(request);
	}

	/**
	 * On success, the username and password from attributes 2 and 3 are saved and reloaded, so the
	 * new account becomes the stored sign-in.
	 */
	public final void sendRegister(String username, String password, String email)
	{
		Packet request = new Packet((short) 100);
		request.addAttribute(new Attribute ((short) 1, (byte) 1));
		request.addAttribute(new Attribute ((short) 2, username));
		request.addAttribute(new Attribute ((short) 3, password));
		request.addAttribute(new Attribute ((short) 4, email));
		enqueue(request);
	}

	/**
	 * A generic request with one int attribute. The reply handling depends on typeId.
	 */
	public final void sendIntCommand(short typeId, int value)
	{
		Packet request = new Packet(typeId);
		request.addAttribute(new Attribute((short)1, value));
		enqueue(request);
	}

	/**
	 * The reply is a type 401 entry. While this request is pending, that entry is added to the
	 * list, the screen returns to 10 and run is woken.
	 */
	public final void sendNewGroup(String groupName)
	{
		Packet request = new Packet((short) 408);
		request.addAttribute(new Attribute((short)2, groupName));
		enqueue(request);
	}


	/**
	 * On success, the group name from attribute 2 of this request is added through
	 * contacts.addGroup.
	 */
	public final void sendGroupRequest(String groupName, int subType)
	{		
		Packet request = new Packet ((short) 410);

		request.addAttribute(new Attribute ((short) 1, subType));
		request.addAttribute(new Attribute((short)2, groupName));
		enqueue(request);				
	}

	/**
	 * itemId is narrowed to a byte, so values above 127 wrap around; for example, 200 becomes -56.
	 * On success, the state becomes waitMenu.menuId.
	 */
	public final void sendRechargeRequest(int itemId)
	{		
		Packet request = new Packet((short) 600);
		request.addAttribute(new Attribute((short) 1, (byte) itemId));		
		enqueue(request);
	}


	/**
	 * On success, the selected contact is removed, its parameter 54 is set to the groupId read
	 * back from this request, and the contact is added again.
	 */
	public final void sendMoveContact(int contactId, int groupId)
	{		
		Packet request = new Packet((short) 411);

		request.addAttribute(new Attribute((short) 1, contactId));		
		request.addAttribute(new Attribute((short) 2, groupId));
		enqueue(request);
	}


	/**
	 * A success reply is handled the same way as for sendLeaveRoom: return to screen 10 if needed
	 * and set the user status from the room name.
	 */
	public final void sendEnterRoom(String roomName)
	{
		Packet request = new Packet((short) 705);
		request.addAttribute(new Attribute((short)1, roomName));
		enqueue(request);
	}


	/**
	 * A success reply exits the app. An error reply clears reconnecting, drops the connection and
	 * shows a fixed text with the reply's attribute 2 appended.
	 */
	public final void requestNewVersion(String fromApp)
	{		
		Packet request = new Packet((short) 501);
		request.addAttribute(new Attribute((short)1, fromApp));
		enqueue(request);
	}

	/**
	 * Sends a single fixed attribute: byte 2 in attribute 1.
	 */
	public final void sendCancelRequest()
	{		
		Packet request = new Packet((short) 415);
		request.addAttribute(new Attribute((short)1, (byte)2));
		enqueue(request);
	}


	/**
	 * Sends only the non-null fields, plus groupId when it is not -1. The share flag (attribute
	 * 24) goes out only together with ccark. A type 402 reply matching this request adds the
	 * contact and returns to screen 10.
	 */
	public final void sendNewContact(String displayName, String mobileNo, String ccark, String msnId, 
									String yahooId, int groupId, boolean shareMobileNo)
	{				
		Packet request = new Packet((short) 405);
		
		if (groupId != -1)	request.addAttribute(new Attribute ((short) 2, groupId));
		if (displayName != null) request.addAttribute(new Attribute ((short) 3, displayName));
		
		if (ccark != null) 
		{
			request.addAttribute(new Attribute ((short) 12, ccark));
			request.addAttribute(new Attribute ((short) 24, shareMobileNo ? (byte)1 : (byte)0));
		}
		if (msnId != null)
			request.addAttribute(new Attribute ((short) 14, msnId));
		if (yahooId != null) 
			request.addAttribute(new Attribute ((short) 18, yahooId));		
		if (mobileNo != null) 
			request.addAttribute(new Attribute ((short) 8, mobileNo));
		
		enqueue(request);
	}


	/**
	 * contactId and groupId are always sent; the strings are sent only when non-null. A matching
	 * type 402 reply removes screen.selectedContact and adds the returned entry in its place.
	 */
	public final void sendEditContact(String displayName, String mobileNo, String ccark, String msnId, 
									String yahooId, int contactId, int groupId)
	{
		Packet request = new Packet ((short) 407);
		request.addAttribute(new Attribute ((short) 1, contactId));
	
		if (displayName != null) request.addAttribute(new Attribute ((short) 3, displayName));
		if (mobileNo != null) 
			request.addAttribute(new Attribute ((short) 8, mobileNo));
	
		if (ccark != null) 
			request.addAttribute(new Attribute ((short) 12, ccark));
		if (msnId != null) 
			request.addAttribute(new Attribute ((short) 14, msnId));
		if (yahooId != null) 
			request.addAttribute(new Attribute ((short) 18, yahooId));			
	
	
		request.addAttribute(new Attribute ((short) 2, groupId));
		enqueue(request);
	}
	
	/**
	 * Marks the current request as answered, wakes run if it is waiting on this monitor, and then
	 * forgets the pending request. It is synchronized because notify needs this object's lock.
	 */
	public final synchronized void wakeUp()
	{
		responseReceived = true;
		notify();
		pending = null;
	}
	
	// process a set of responses and changes the UI base on them.
	public final synchronized void processResponses(Packet[] rply) 
		throws Exception
	{
		// Runs under this object's lock, both when run calls it directly and when a reply arrives
		// while run is inside wait(). Each reply is dispatched on its packetId, and most handlers
		// first require the reply's version to equal the pending one or to be 0 or below. A
		// pending type 300 request ends the app before any reply is looked at.
		if (pending != null && pending.packetId == 300)
		{
			midlet.exitApp();
			return;
		}
		
		if (rply != null) 
		{			
			// Replies are handled in array order, so each packet sees the state changed by the
			// packets before it in the same batch.
			for(int i = 0; i < rply.length; i++)
			{
				switch(rply[i].packetId) 
				{
				// Error reply whose text is attribute 2. How it is shown depends on the pending
				// request's type. With nothing pending, it is ignored and does not wake run.
				case 0:
					if (pending != null) 
					{
						screen.waitMenu.stop();
						
						switch(pending.packetId)
						{
						// A failed login drops the connection and restores Main.mode from the
						// user's chosen mode, so the next attempt starts fresh. If attribute 1 is
						// present, the reply is shown as an info message instead of an error.
						case 200:
							if (connection != null) 
							{
								connection.close();
								connection = null;
								Main.mode = ChatCanvas.currentMode();
							}
							if (rply[i].getShort((short)1) != null) 
							{
								screen.showMessage(rply[i].getString((short)2), 12, "Info", 0, ChatCanvas.currentScreen, 20);
							}
							else 
							{
								screen.showMessage(rply[i].getString((short)2), ChatCanvas.pendingAction, "Error", screen.waitMenu.menuId, ChatCanvas.currentScreen, 21);
							}
							break;
														
							
						case 300:
							midlet.exitApp();
							break;
														
						case 500:
							// Uses the failed chat packet's own type byte: types 1 and 4 go to the
							// notifier, type 2 shows a dialog, and any other type shows nothing.
							switch(pending.getByte((short)1).byteValue())
							{
							case 1:
							case 4:
								// With a group id, the group and the recipient are passed. Without
								// one, a subType above 1 moves the recipient to the last argument
								// instead.
								if (pending.getInt((short)5) != null) 
								{
									notifier.notifyUser(2, pending.getInt((short)5).intValue(), 
													rply[i].getString((short)2), 
													pending.getByte((short)1).byteValue(),
													pending.getString((short)4).toString(), "Error", 1, null);
								} 
								else 
								{
									if (pending.getByte((short)3) != null && pending.getByte((short)3).byteValue() > 1) 
									{
										notifier.notifyUser(2, -1, rply[i].getString((short)2), 
												pending.getByte((short)1).byteValue(),
												null, "Error", pending.getByte((short)3).byteValue(),
												pending.getString((short)4));
									}
									else 
									{
										notifier.notifyUser(2, -1, rply[i].getString((short)2), 
												pending.getByte((short)1).byteValue(),
												pending.getString((short)4).toString(), "Error", 1, null);
									}
								}
								break;
								
							case 2:
								screen.showMessage(rply[i].getString((short)2), ChatCanvas.pendingAction, "Error", screen.waitMenu.menuId, ChatCanvas.currentScreen, 21);
								break;
							}
							break;
				
						case 501: 
							// After a failed type 501 request, keep-alives stop and the connection
							// is dropped.
							reconnecting = false;
							if (connection != null) 
							{
								connection.close();
								connection = null;
							}
							screen.showMessage("We are unable to send Chatterly to your phone. Please use your phone's wap browser to download Chatterly from http://wap.chatterly.example " + rply[i].getString((short)2), ChatCanvas.pendingAction, "Error", -2, ChatCanvas.currentScreen, 21);
							contactsLoading = false;
							break;
				
						default:
							screen.showMessage(rply[i].getString((short)2), ChatCanvas.pendingAction, "Error", 
									screen.waitMenu.menuId, ChatCanvas.currentScreen, 21);
							break;
						}
						
						// unblock the thread that waits for a response.
						responseReceived = true;
						notify();
					}
					break;				
					
				// Success ack. It is skipped when nothing is pending or when its version is
				// positive and differs from the pending one; for example, reply version 5 against
				// pending 6 is skipped, while version 0 is accepted.
				case 1:	
					
					if (pending == null || 
						(rply[i].version != pending.version && rply[i].version > 0)) 
						break;
						
					screen.waitMenu.stop();
					
					switch(pending.packetId)
					{
					case 100:
						// Saving and then reloading makes the newly registered account the stored
						// sign-in.
						saveCredentials(pending.getString((short)2), pending.getString((short)3));
						ServerConnection.loadCredentials();
						
						screen.showMessage(rply[i].getString((short)1), 16, "Success", 0, 15, 20);
						break;
						
					case 204:
						ChatCanvas.loggedIn = true;	
						screen.showMessage(rply[i].getString((short)1), 18, "Success", 0, 10, 20);
						break;
						
					case 205:
						screen.state = 0;
						ChatCanvas.setScreen(41);
						ChatCanvas.userName = pending.getString((short)1);
						break;
						
					case 206:
						// During first setup (loginState 1) with serviceId 1, the flow moves on to
						// serviceId 2 instead of returning to screen 10.
						if (screen.loginState == 1 && screen.serviceId == 1)
						{
							screen.msnConnecting = true;
							screen.serviceId = 2;
							screen.continueSetup();
							break;
						}
						ChatCanvas.setScreen(10);
						screen.state = 0;
						if (screen.serviceId == 1)
						{
							screen.msnConnecting = true;
							break;
						}
						screen.yahooConnecting = true;
						break;
						
					case 302:
						ChatCanvas.setScreen(10);
						screen.state = 24;
						screen.showScreen(screen.serviceId);
						break;
						
					case 405:
						screen.state = 0;
						ChatCanvas.setScreen(10);
						break;
				
					case 406:
					case 409:
					case 410:
					case 413:
					case 414:
						// These types share the return to screen 10; this chain picks the list
						// change that belongs to each one.
						if (pending.packetId == 406) 
						{
							contacts.removeItem(new ListItem(screen.selectedContact));
						}
						else if (pending.packetId == 409) 
						{
							contacts.removeItem(new ListItem(screen.selectedGroup));
						}
						else if (pending.packetId == 410)
						{
							contacts.addGroup(pending.getString((short)2));
						}
						else if (pending.packetId == 413 || pending.packetId == 414)
						{
							// pendingInvites is also filled by type 412 replies, so access is
							// synchronized on the vector. The oldest invite is the one that was
							// just answered.
							synchronized(screen.pendingInvites)
							{
								screen.pendingInvites.removeElementAt(0);
							}
						}
										
						ChatCanvas.setScreen(10);
						screen.state = 0;					
						break;
						
					case 411:
						contacts.removeItem(new ListItem(screen.selectedContact));
						// The group id comes from attribute 2 of the pending move request,
						// converted to text.
						screen.selectedContact.setParam(54, "" + pending.getInt((short)2));
						contacts.addItem(new ListItem(screen.selectedContact), true, false);
						screen.state = 0;
						break;
						
					case 417:
					case 703:
					case 705:
					case 706:
					case 752:
						screen.state = 0;
						if (pending.packetId == 703 || pending.packetId == 705) 
						{
							if (ChatCanvas.currentScreen != 10 && ChatCanvas.currentScreen != 6)
								ChatCanvas.setScreen(10);
							
							ChatCanvas.setUserStatus(pending.getString((short)1));
						}
						break;
					
					case 500:
						if (pending.getByte((short)1).byteValue() == 2)
							screen.state = 0; 
						break;
						
					case 501:
						midlet.exitApp();
						break;
						
					case 600:
						ChatCanvas.setScreen(10);
						screen.state = screen.waitMenu.menuId;	
						break;
						
					case 704:
					case 753:
						screen.state = 0;
						notifier.clearNotices();
						break;
														
					case 800:
						// Subtype 1 needs the user's confirmation, so a confirm menu is shown with
						// pendingAction 29. Other subtypes just show the reply text.
						if (pending.getByte((short)4).byteValue() == 1)
						{
							// if this is the request, key out to the user to confirm
							ChatCanvas.confirmTitle = pending.getString((short)1);
							ChatCanvas.confirmText =  pending.getString((short)2);							
							ChatCanvas.pendingAction = 29;
							screen.confirmMenu = new MenuList(screen, 22, "Confirm", 0);
							screen.confirmMenu.wrapText(rply[i].getString((short)1));
							screen.state = 22;
							break;							 
						}
					
						// otherwise, assume it is a response.
						screen.showMessage(rply[i].getString((short)1), 16, "Success", 
								0, 10, 20);
						break;
					
					case 900:
						screen.showMessage(rply[i].getString((short)1), 16, "Success", 0, 10, 20);
						break;
					
					case 903:
						screen.showMessage(rply[i].getString((short)1), 44, "Success", 0, 10, 20);
						break;
									
					case 904:
						screen.state = 0;
						ChatCanvas.setScreen(15);
						break;
					
					case 907:
						// With loginState 1, the linked flags are set and screen 7 opens. With
						// state 3, the flag for the current serviceId is cleared. Any other state
						// sets the flags and returns to screen 10.
						if (screen.loginState == 1) 
						{							
							if (pending.getString((short)15) != null) ChatCanvas.msnLinked = true;
							if (pending.getString((short)18) != null) ChatCanvas.yahooLinked = true;
							
							ChatCanvas.setScreen(7);
							screen.state = 0; 
						}
						else if (screen.loginState == 3) // unlink 
						{
							if (screen.serviceId == 1)	// msn
								ChatCanvas.msnLinked = false;
							if (screen.serviceId == 2)	// yahoo
								ChatCanvas.yahooLinked = false;
							
							screen.showScreen(screen.serviceId);
						}
						else 
						{
							if (pending.getString((short)15) != null) ChatCanvas.msnLinked = true;
							if (pending.getString((short)18) != null) ChatCanvas.yahooLinked = true;
							
							ChatCanvas.setScreen(10);
							screen.showScreen(screen.serviceId);
						}
						
						break;		
						
					case 908:
						screen.showMessage("Your password has been changed.", 
								34, "Success", 26, 10, 20);
						// credentials[0] is kept; only the password is replaced, and then the pair
						// is reloaded.
						saveCredentials(ServerConnection.credentials[0], pending.getString((short)2));
						ServerConnection.loadCredentials();
						break;					
					
					case 909:
						ChatCanvas.pendingAction = 26;
						screen.showMessage(rply[i].getString((short)1), 26, "Success", 0, 10, 20);
						break;
									
					default:
						break;
					}
					
					// Every accepted success ack wakes run, including types that have no case of
					// their own.
					responseReceived = true;
					notify();
					break;		
					
				// Only acts while screen 42 is current; on other screens a matching reply just
				// wakes run.
				case 3:
					if (pending == null || 
						(rply[i].version != pending.version && rply[i].version > 0)) 
						break;
						
					if (ChatCanvas.currentScreen == 42)
					{
						screen.waitMenu.stop();
						ChatCanvas.setScreen(16);
						screen.state = 0;
						ChatCanvas.applyMode(Main.mode);
					}
					responseReceived = true;
					notify();
					break;
					
				// Server notice. It is stored for display and never completes a request.
				case 5:
					ChatCanvas.serverNotice = rply[i].getString((short)2);
					break;
					
				case 6:
					if (pending == null || 
							(rply[i].version != pending.version && rply[i].version > 0)) 
						break;
					
					screen.waitMenu.stop();
					// The topic sent by requestHelp picks the form title and the screen. Unknown
					// topics build no form but still reset the state and wake run.
					switch (pending.getInt((short)1))
					{
						case 1: //Search room help
						screen.helpForm  = new FormPanel(screen, "Search room Help", 35, rply[i].getString((short)1));				
						ChatCanvas.currentScreen = 35;
						break;
						
						case 2: //create room help					
						screen.helpForm = new FormPanel(screen, "Create Room Help?", 12, rply[i].getString((short)1));				
						ChatCanvas.currentScreen = 12;
						break;
						
						case 3: // Credit card help					
						screen.helpForm = new FormPanel(screen, "Credit Card Help?", 26, rply[i].getString((short)1));				
						ChatCanvas.currentScreen = 26;
						break;
						
						case 4: // Make call help					
						screen.helpForm = new FormPanel(screen, "Make Call Help?", 18, rply[i].getString((short)1));				
						ChatCanvas.currentScreen = 18;
						break;
						
						case 5:
						screen.helpForm = new FormPanel(screen, "Registration Help?", 32, rply[i].getString((short)1));				
						ChatCanvas.currentScreen = 32;
						break;
						
						case 6: //recharge code help
						screen.helpForm = new FormPanel(screen, "Recharge Code Help?", 28, rply[i].getString((short)1));				
						ChatCanvas.currentScreen = 28;
						break;
						
						case 16:  //sending money help
						screen.helpForm = new FormPanel(screen, "Send Money Help?", 37, rply[i].getString((short)1));				
						ChatCanvas.currentScreen = 37;
						break;
						
						case 17: //send credit help
						screen.helpForm = new FormPanel(screen, "Transfer credit Help?", 39, rply[i].getString((short)1));				
						ChatCanvas.currentScreen = 39;
						break;
						
						default:
						break;
					}
					screen.state = 0;	
					responseReceived = true;
					notify();
					break;
			
				// Login challenge. The session id is stored globally and the token packet is
				// queued. run is woken now so the queued 202 can go out next.
				case 201:
					if (pending == null || 
						(rply[i].version != pending.version && rply[i].version > 0)) 
						break;
						
					Transport.sessionId = rply[i].getString((short)2);
					screen.waitMenu.setText("Logging in...");
					sendLoginToken(ServerConnection.credentials[1], rply[i].getString((short)1));	
					responseReceived = true;
					notify();
					break;
						
				case 203:
								
					if (pending == null || 
						(rply[i].version != pending.version && rply[i].version > 0)) 
						break;				
					
					// While this is set, onDisconnect also closes the connection. It is cleared by
					// reply 301, by an error reply to a pending 501, and by onDisconnect.
					contactsLoading = true;
				
					ChatCanvas.userName = rply[i].getString((short)1);	
					ChatCanvas.loggedIn = rply[i].getByte((short)2).byteValue() != 0;
					ChatCanvas.msnLinked = rply[i].getByte((short)6).byteValue() != 0;
					ChatCanvas.yahooLinked = rply[i].getByte((short)8).byteValue() != 0;
								
					if (rply[i].getString((short)3) != null)
					{
						ChatCanvas.announcement = rply[i].getString((short)3);
					}
						
					screen.waitMenu.setText("Downloading contact list...");
					// The packet is queued, not sent, so it leaves after run finishes the current
					// cycle. In TCP mode, type 400 gets the longer 90-second wait in run.
					sendEmpty((short)400);
				
					// another thread is waiting for the response from 
					// this call, so wake it up.
					responseReceived = true;
					notify();
			
					break;					
					
				// Service status update that never wakes run. If attribute 2 is 1, it only marks a
				// connection as in progress: value 2 in attribute 1 for the first service,
				// anything else for the second. Otherwise a status menu is built for whichever
				// connecting flag matches, and the existing serviceMenu is reused when neither
				// matches.
				case 207:
					if (rply[i].getByte((short)2).byteValue() == 1) 
					{
						if (rply[i].getByte((short)1).byteValue() == 2)
						{
							screen.msnConnecting = true;
							break;
						}
						screen.yahooConnecting = true;
						break;
					}
					
					if (screen.msnConnecting && rply[i].getByte((short)1).byteValue() == 2)
					{
						screen.serviceMenu = new MenuList(screen, 21, "MSN Connection", 0);
						contacts.resetService(1);
						screen.msnConnecting = false;
					}
					else if (screen.yahooConnecting && rply[i].getByte((short)1).byteValue() == 4)
					{
						screen.serviceMenu = new MenuList(screen, 21, "Yahoo! Connection", 0);
						contacts.resetService(2);
						screen.yahooConnecting = false;
					}
					screen.serviceMenu.setText(rply[i].getString((short)3));
					screen.state = 21;
					break;
					
				// Lost connection; run also builds this type with its own text when a TCP wait
				// runs out. Keep-alives stop, the connection is dropped and Main.mode is reset, so
				// the next request reconnects.
				case 301:
					reconnecting = false;
					screen.waitMenu.stop();
					if (connection != null) 
					{
						connection.close();
						connection = null;
						Main.mode = ChatCanvas.currentMode();
					}
					contactsLoading = false;
					screen.showMessage(rply[i].getString((short)1), ChatCanvas.pendingAction, "Error", -1, ChatCanvas.currentScreen, 21);
					// Brings the chat canvas back to the front in case another displayable was
					// showing.
					screen.display.setCurrent(screen);
					responseReceived = true;
					notify();
					break;
			
				// Group entry. While a matching request is pending, the entry is added only if its
				// id is absent, unless the request was type 408, in which case it is added with
				// the first flag true and run is woken. With no matching request, it is always
				// added with that flag true.
				case 401:
				{
					if (pending != null && 
						(rply[i].version == pending.version || rply[i].version <= 0)) 
					{
						Contact c = new Contact(rply[i].getString((short)2),
												rply[i].getInt((short)1), false, 0);
					
						if (pending != null && pending.packetId == 408) 
						{
							ChatCanvas.setScreen(10);
							screen.state = 0;	
							screen.waitMenu.stop();
							contacts.addItem(new ListItem(c), true, false);				
						
							responseReceived = true;
							notify();
							break;
						}
						
						if (contacts.indexOfContact(c.id) == -1)
							contacts.addItem(new ListItem(c), false, false);
						break;
					}
					
					Contact cl = new Contact(rply[i].getString((short)2),
							rply[i].getInt((short)1), false, 0);
		
					contacts.addItem(new ListItem(cl), true, false);
					break;
				}
				
				// Contact entry built as Params. Parameter 69 records which service ids are
				// present, taking the first found in the order attribute 12, 14, 18.
				case 402:
				{
					boolean presenceSet = false;
					
					Params params = new Params(null, 99, -1, 0);
					params.setParam(53, ""+rply[i].getInt((short)1));
					
					if (rply[i].getInt((short)2) != null) params.setParam(54, ""+rply[i].getInt((short)2));
					if (rply[i].getString((short)3) != null) params.setParam(4, rply[i].getString((short)3));
					if (rply[i].getString((short)8) != null) params.setParam(1, rply[i].getString((short)8));
					
					if (rply[i].getString((short)12) != null) 
					{
						params.setParam(57, rply[i].getString((short)12));
						params.setParam(58, ""+rply[i].getByte((short)13).byteValue());
						params.setParam(69, ""+params.sourceA); 
						presenceSet = true;
					} 
					
					if (rply[i].getString((short)14) != null) 
					{
						params.setParam(59, rply[i].getString((short)14));
						// A missing status byte is stored as 99; for example, attribute 14 without
						// attribute 15 gives "99".
						params.setParam(60, 
										""+(rply[i].getByte((short)15) != null 
											? (int) rply[i].getByte((short)15).byteValue() : 99));
						
						if (!presenceSet) 
						{
							params.setParam(69, ""+params.sourceB); 
							presenceSet = true;
						}
					}				
					
					if (rply[i].getString((short)18) != null)
					{
						params.setParam(75, rply[i].getString((short)18));
						params.setParam(76, 
										""+(rply[i].getByte((short)19) != null 
											? (int) rply[i].getByte((short)19).byteValue() : 99));
						if (!presenceSet) 
						{
							params.setParam(69, ""+params.sourceC);
						}
					}
					
					// Only a reply to an add, edit or invite request (405, 407, 413) finishes the
					// request. Any other 402 is a list entry added without the first flag.
					if (pending != null && 
						(rply[i].version == pending.version || rply[i].version <= 0) &&
						(pending.packetId == 405 ||
						 pending.packetId == 407 ||
						 pending.packetId == 413))
					{	
						if (pending.packetId == 407) 
						{
							contacts.removeItem(new ListItem(screen.selectedContact));
						}

						if (pending.packetId == 413)
						{
							synchronized (screen.pendingInvites) 
							{
								screen.pendingInvites.removeElementAt(0);
							}
						}
						
						contacts.addItem(new ListItem(params), true, false);
							
						ChatCanvas.setScreen(10);
						screen.waitMenu.stop();
						screen.state = 0;	
						
						// end response processing.
						responseReceived = true;
						notify();
						break;
					} 
					
					contacts.addItem(new ListItem(params), false, false);
					break;
				}
				
				// End of the contact download. The list is made ready, and reconnecting is set so
				// run starts sending keep-alives while the queue is idle.
				case 403:
				{
					if (pending == null || 
						(rply[i].version != pending.version && rply[i].version > 0)) 
						break;
					
					screen.waitMenu.stop();
					screen.state = 0;
					contacts.setState(0);
					
					int mode;
					// If the user chose TCP but ensureConnected fell back to HTTP, a notice says
					// so. If currentMode returns -1, the mode actually in use is adopted instead.
					if ((mode = ChatCanvas.currentMode()) == Main.MODE_TCP && Main.mode == Main.MODE_HTTP)
					{
						screen.showMessage("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, 
								ChatCanvas.currentScreen, 20);
					}
					else
					{
						screen.showMenu(0);
					}
					
					if (mode == -1)
					{
						ChatCanvas.applyMode(Main.mode);
					}
					
					reconnecting = true;
					responseReceived = true;
					notify();
					break;
				}
				
				// Presence change for the contact id in attribute 1. Each absent byte is passed as
				// -1.
				case 404:
					contacts.updatePresence(rply[i].getInt((short)1).intValue(), 
							rply[i].getByte((short)2) != null ? (int) rply[i].getByte((short)2).byteValue() : -1,									
							rply[i].getByte((short)3) != null ? (int) rply[i].getByte((short)3).byteValue() : -1,
							rply[i].getByte((short)5) != null ? (int) rply[i].getByte((short)5).byteValue() : -1);
					break;
					
				// Invites queue here and are removed from the front as they are answered.
				case 412:
					synchronized (screen.pendingInvites)
					{
						screen.pendingInvites.addElement(rply[i].getString((short)1));
					}
					break;
				
				// Attribute 2 holds names, each followed by ';'. For "ab;cd;", the loop takes "ab"
				// (end 2, next start 3), then "cd" (end 5, next start 6), and stops at length 6.
				case 416:
				{
					screen.waitMenu.stop();
					
					screen.listMenu = new MenuList(screen, 34, "Blocked Users", 29);				
					
					int start = 0;
					
					// the names are separated by ';'
					while(rply[i].getString((short)2) != null && 
							start < rply[i].getString((short)2).length())
					{
						int end = rply[i].getString((short)2).indexOf(";", start);
						screen.listMenu.addItem(-1, rply[i].getString((short)2).substring(start, end), (byte) 1, null, -1);
						start = end+1;
					}
					
					// An empty list shows a message instead of the menu.
					if (screen.listMenu.getCount() == 0) 
					{
						screen.showMessage("Your block list is empty.", ChatCanvas.pendingAction, "Error", 3, ChatCanvas.currentScreen, 21);
					}
					else 
					{
						screen.state = 34;
					}
					
					// wake up the main thread
					responseReceived = true;
					notify();
					break;
				}
				
				// Incoming message, which never wakes run. Subtypes other than 2 and 3 pass the
				// group id (or -1) and the sender. Subtypes 2 and 3 pass attribute 4 instead.
				case 500:
					if (rply[i].getByte((short)3).byteValue() != 3 
						&& rply[i].getByte((short)3).byteValue() != 2) 
					{
						notifier.notifyUser(1, rply[i].getInt((short)5) != null 
																? rply[i].getInt((short)5).intValue() : -1, 
								rply[i].getString((short)8), rply[i].getByte((short)1).byteValue(), 
								rply[i].getString((short)2), rply[i].getString((short)2), 
								rply[i].getByte((short)3).byteValue(), null);
						break;
					}
					
					notifier.notifyUser(1, -1, rply[i].getString((short)8), 
										rply[i].getByte((short)1).byteValue(), 
										null, rply[i].getString((short)2), rply[i].getByte((short)3).byteValue(), rply[i].getString((short)4));
					break;
			
				// Room entry. For a keyword search, the whole packet is buffered until the 702
				// reply. Otherwise it goes straight into a style 7 menu with a suffix built from
				// attributes 4 and 3; for example, values 5 and 20 give "(5/20)".
				case 701: 
			
					if (pending == null || (rply[i].version != pending.version 
							&& rply[i].version > 0)) 
						break;															
					
					if (pending.packetId == 700 && pending.getString((short)3) != null) 
					{
						screen.roomList.addElement(rply[i]);
						break;
					}
					
					// A menu of another style left from earlier is replaced, so room entries never
					// mix into a different list.
					if (screen.listMenu == null || screen.listMenu.style != 7) 
						screen.listMenu = new MenuList(screen, 7, "Chat Rooms", 0);
				
					screen.listMenu.addItem(2, rply[i].getString((short)1), (byte) 1,
							"("+rply[i].getInt((short)4)+"/"+rply[i].getInt((short)3)+")", -1);	
					break;	
				
				// End of a room list. Attribute 1 is the page count used for the title and the
				// navigation items.
				case 702:
				
					if (pending == null || 
							(rply[i].version != pending.version && rply[i].version > 0)) 
						break;
					
					screen.waitMenu.stop();	
					
					// Keyword results are rebuilt from screen.roomList and followed by a separator
					// and three fixed items with action ids 1 to 3.
					if (pending.packetId == 700 && pending.getString((short)3) != null) 
					{
						screen.listMenu = new MenuList(screen, 7, "Chat Rooms", 10);
						for (int l = 0; l < screen.roomList.size(); l++) 
						{
							Packet p = (Packet) screen.roomList.elementAt(l);			
						
							screen.listMenu.addItem(2, p.getString((short)1), (byte) 1,
									"("+p.getInt((short)4)+"/"+p.getInt((short)3)+")", -1);	
						}		
						
						screen.listMenu.addItem(-1, null, (byte) 1, null, -1);
						screen.listMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);				
						screen.listMenu.addItem(-1, "Search", (byte) 1, null, 2);
						screen.listMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
					} 
					else 
					{							
						if (screen.listMenu == null || screen.listMenu.getCount() == 0) 
						{
							screen.showMessage("No chat rooms found.", 
									ChatCanvas.pendingAction, "Error", 7, ChatCanvas.currentScreen, 21);
							screen.repaint();
							
							responseReceived = true;
							notify();
							// Returns at once, so any later packets in the same batch are not
							// processed; the repaint above stands in for the final one.
							return;
						}
						
						// For roomPage 2 of 5, the title reads "Chat Rooms (2/5)". A separator is
						// added only when a Next or Previous item follows it.
						screen.listMenu.title = "Chat Rooms ("+screen.roomPage+"/"+rply[i].getByte((short)1).byteValue()+")";
					
						if (screen.roomPage < rply[i].getByte((short)1).byteValue() || screen.roomPage > 1) 
						{
							screen.listMenu.addItem(-1, null, (byte) 1, null, -1);
						}		
					
						if (screen.roomPage < rply[i].getByte((short)1).byteValue()) 
						{
							screen.listMenu.addItem(-1, "Next", (byte) 1, null, 4);
						}
				
						if (screen.roomPage > 1) 
						{
							screen.listMenu.addItem(-1, "Previous", 
									screen.roomPage == 1 ? (byte) 2 : (byte) 1, null, 5);
						}					
					}
				
					ChatCanvas.setScreen(10);
					screen.state = 7;	
					
					// another thread is waiting for the response from 
					// this call, so wake it up.
					responseReceived = true;
					notify();		
					
					break;
				
				// User list for a room. The pendingAction set before the request chooses which
				// menu and state are built. Names are parsed from ';'-terminated attribute 2, the
				// same way as the block list.
				case 708: 
				case 755:
				{
					screen.waitMenu.stop();
				
					int start = 0;
					
					if (ChatCanvas.pendingAction == 39)
					{
						screen.listMenu = new MenuList(screen, 30, "Kick User", 0);				
						screen.state = 30;
					} 
					else if (ChatCanvas.pendingAction == 40)
					{
						screen.listMenu = new MenuList(screen, 33, "List Users", 0);				
						screen.state = 33;
					} 
					else if (ChatCanvas.pendingAction == 41)
					{
						screen.listMenu = new MenuList(screen, 31, "Private Chat", 0);				
						screen.state = 31;
					} 
					else if (ChatCanvas.pendingAction == 42) 
					{
						screen.listMenu = new MenuList(screen, 35, "Add to Contact List", 0);
						screen.state = 35;
					}				
					
					// the names are separated by ';'
					while(rply[i].getString((short)2) != null && 
							start < rply[i].getString((short)2).length())
					{
						int end = rply[i].getString((short)2).indexOf(";", start);
						screen.listMenu.addItem(-1, rply[i].getString((short)2).substring(start, end), (byte) 1, null, -1);
						start = end+1;
					}
						
					// An empty list in state 31 asks for a username directly; in any other state
					// it shows a message.
					if (screen.listMenu.getCount() == 0) 
					{ 
						if (screen.state == 31) 
						{
							ChatCanvas.pendingAction = 38;
							screen.showInput("Enter Username", "", 320, 0);
						}
						else 
						{
							screen.showMessage("The chat room is empty.", ChatCanvas.pendingAction, "Error", 0, ChatCanvas.currentScreen, 21);						
						}
					}
					else if (screen.listMenu.getCount() > 0 && screen.state == 31) 
					{
						// At the top of a non-empty state-31 list, a manual-entry item and a
						// separator are inserted.
						screen.listMenu.insertItem(-1, 0, "Enter Username", (byte) 1);
						screen.listMenu.insertItem(-1, 1, null, (byte) 1);
					}
					
					// wake up the main thread
					responseReceived = true;
					notify();
					break;
				}
				
				// Completes a pending 751 and shows the notice without its second field. Otherwise
				// it is an unsolicited notice with both fields and does not wake run. Either way
				// the state resets.
				case 750:
					if (pending != null && pending.packetId == 751 && 
						(rply[i].version == pending.version || rply[i].version <= 0)) 
					{											
						screen.waitMenu.stop();
						notifier.showNotice(rply[i].getString((short)1), null);
						responseReceived = true;
						notify();
					}
					else 
					{
						notifier.showNotice(rply[i].getString((short)1), rply[i].getString((short)2));
					}
					screen.state = 0;
					break;
			
				// The balance text is shown in a form and also kept in ChatCanvas.balanceText.
				case 902:
					if (pending == null || 
						(rply[i].version != pending.version && rply[i].version > 0)) 
						break;
						
					screen.waitMenu.stop();
					screen.infoForm = new FormPanel(screen, "My Balance", 20, rply[i].getString((short)1));
					ChatCanvas.setScreen(20);
					screen.state = 0;	
					ChatCanvas.balanceText = rply[i].getString((short)1);
					responseReceived = true;
					notify();
					break;
					
				// Stores the whole reply as screen.profileData, which sendProfile later copies. A
				// credentials form is built only when both fields for the current serviceId are
				// present.
				case 906:
					if (pending == null || 
						(rply[i].version != pending.version && rply[i].version > 0)) 
						break;
						
					screen.profileData = rply[i];
					if (screen.serviceId == 1) 
					{
						if (rply[i].getString((short)15) != null && rply[i].getString((short)16) != null) 
						{
							screen.infoForm = new FormPanel(screen, "MSN Setup", 22, "MSN");
							screen.infoForm.setCredentials(rply[i].getString((short)15), rply[i].getString((short)16));
						}
					}
					else if (screen.serviceId == 2 && rply[i].getString((short)18) != null && rply[i].getString((short)19) != null) 
					{
						screen.infoForm = new FormPanel(screen, "Yahoo! Setup", 22, "Yahoo!");
						screen.infoForm.setCredentials(rply[i].getString((short)18), rply[i].getString((short)19));
					}
					
					ChatCanvas.setScreen(22);
					screen.state = 0;	
					responseReceived = true;
					notify();
					break;
					
				default:
					break;
				}			
			}
		}
		else
		{			
			// A null reply comes here outside run's TCP wait path. It is reported only when a
			// request was pending.
			if (pending != null) 
			{
				screen.waitMenu.stop();
				screen.showMessage("Failed to connect to server. Unexpected response.",
									ChatCanvas.pendingAction, "Error", 
										screen.waitMenu.menuId, ChatCanvas.currentScreen, 21);
			}
		}
		
		// Repaints once after the whole batch.
		screen.repaint();
	}
	
	/**
	 * run calls this when processResponses throws. It always shows the message, and drops the
	 * connection only while the contact list is still downloading.
	 */
	public final void onDisconnect(String msg)
	{
		screen.showMessage("Unexpected disconnection occured. Please reconnect again. "+msg, 
							ChatCanvas.pendingAction, "Error", -1, ChatCanvas.currentScreen, 21);		
		
		if (this.contactsLoading)
		{		
			if (connection != null) 
			{
				connection.close();
				connection = null;
				Main.mode = ChatCanvas.currentMode();
			}
			
			contactsLoading = false;
		}
		
		screen.repaint();
	}
	
	/**
	 * Loops forever. Each pass takes one request, sends it, and blocks until the reply is
	 * processed or a timeout passes.
	 */
	public final void run()
	{
		long lastSent = 0;
		short version = 0;
		
		while(true)
		{
			synchronized(queue)
			{
				if (!queue.isEmpty()) 
				{
					pending = (Packet)queue.firstElement();
					// The version is (counter % 32767) + 1: counter 0 gives 1, 32766 gives 32767,
					// and 32767 wraps back to 1. Replies carry it back so replies to earlier
					// requests can be told apart.
					pending.version = (short)((version % 32767) + 1);
					queue.removeElementAt(0);
				}
				else 
				{
					// keep alives are only sent once the contact list has arrived.
					if (reconnecting) 
					{					
						// send a keep alive 5 seconds (HTTP mode) or 60 seconds
						// (TCP mode) after the last request.
						if (System.currentTimeMillis() - lastSent > (Main.mode == Main.MODE_HTTP ? 5000 : 60000)) 
						{
							// In HTTP mode, the idle send goes out with a null pending packet; in
							// TCP mode, a type 2 packet is sent. Until the 5- or 60-second gap has
							// passed, the else branch waits again.
							if(Main.mode == Main.MODE_HTTP)
							{
								pending = null;
							}
							else if(Main.mode == Main.MODE_TCP)
							{
								pending = new Packet((short) 2);
								pending.version = (short)((version % 32767) + 1);
							}						
						}
						else
						{
							try 
							{
								// A timed wait, so the keep-alive deadline is checked about once a
								// second even when nothing is enqueued.
								queue.wait(1000);
							}
							catch(Exception e)
							{
								// ignore this error.
							}
							
							continue;	// keep on waiting										
						}
					}
					else 
					{
						try 
						{
							queue.wait(1000);
						}
						catch(Exception e)
						{
							// ignore this error.
						}
						
						continue;	// keep on waiting
					}
				}
			}	// end sync			
			
			// Cleared before sending, so only a handler for this request's reply can mark it
			// answered.
			responseReceived = false;
			
			try 
			{
				if (!ensureConnected())
					throw new Exception("Unable to connect to server.");

				// Holding this monitor through send and wait keeps processResponses on any other
				// thread out until wait releases the lock. Once released, that handler can run and
				// notify.
				synchronized(this)				
				{
					Packet[] rply = connection.send(pending);			
					lastSent = System.currentTimeMillis();				
					
					// a null reply in TCP mode means the response
					// arrives later through processResponses.
					if (Main.mode == Main.MODE_TCP && rply == null) 
					{
						try 
						{
							// The contact download (type 400) gets 90 seconds; everything else
							// gets 60. A notify from a reply handler ends the wait early.
							if(pending.packetId == 400)
							{
								wait(90000);
							}
							else
							{
								wait(60000);
							}
						}
						catch(Exception e)
						{
							// ignore.
						}
	
						// No handler set the flag during the wait, so a synthetic type 301 is
						// processed. It drops the connection and shows a message ending with the
						// lost request's type number.
						if (!responseReceived) 
						{
							Packet timeout = new Packet ((short) 301);
							timeout.addAttribute(new Attribute((short)1, "Connection to server is lost. Please reconnect."+pending.packetId));
							try
							{
								processResponses(new Packet[] {timeout});
							}
							catch(Exception e)
							{
								onDisconnect(e.toString());
							}
						}
					}
					else 
					{						
						try
						{
							processResponses(rply);
						}
						catch(Exception e)
						{
							onDisconnect(e.toString());
						}
					}
				}
			}
			catch(Exception e)
			{
				// Any exception from connecting or sending becomes a type 0 error reply with the
				// exception message as attribute 2, so it is shown according to the pending
				// request, the same as a server error.
				Packet p = new Packet ((short) 0);
				p.addAttribute(new Attribute((short)2, e.getMessage()));
				try
				{
					processResponses(new Packet[] {p});
				}
				catch(Exception ex)
				{
					onDisconnect(e.toString());
				}
			}
			
			// Advanced after every pass, including keep-alives and failed sends.
			version++;
		}		
	}
}
