package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.ChatItem;
import unnamed.ConnectionHandler;
import unnamed.DataPacket;
import unnamed.FormState;
import unnamed.ChatMessage;
import unnamed.LoadingDialog;
import unnamed.ListView;
import unnamed.MenuPanel;
import unnamed.MessageList;
import unnamed.MessageList2;
import unnamed.MessageListView;
import unnamed.HtmlView;
import unnamed.ThumbnailGrid;

/*
 * Excerpt from the MainCanvas class. This part covers the handling of
 * embedded URL and menu actions, the photo and image caches kept in record
 * stores, and the background startup sequence of the run loop.
 * Members used here, declared in other parts:
 *   void scheduleRepaint(int)
 *   void navigateHome()
 *   void resetState()
 *   void initViews()
 *   static ScrollMenu loadMenu()
 *   static ScrollMenu createMenuEntry(int)
 *   static DataPacket loadPacket(String)
 *   static int readIntSetting(int)
 *   static String readStringSetting(int)
 *   void writeIntSetting(int, int)
 *   void showMessage(String)
 *   void showMessage(String, int, String, int, int)
 *   void showTextBox(String, String, int, int, int)
 *   void showForm(int, String)
 *   void updateMenu(boolean, FormState)
 *   void clearForms()
 *   static boolean captureSnapshot(int)
 *   static void closeStore(RecordStore)
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener
{
	private Main midlet;
	public Vector pendingItems = new Vector();
	public MessageList contacts = null;
	public ListView battleView = null;
	public GatewayThread messageThread = null;
	public HtmlView chatView = null;
	public MessageListView board;
	public MessageList2 bank = new MessageList2();
	private Command backCommand;
	private Command backCommand2;
	public int lastIndex;
	public MenuPanel currentAlert = null;
	public MenuPanel activeForm = null;
	public LoadingDialog currentForm;
	public ThumbnailGrid chatSession = null;
	public FormState lastRequest;
	public FormState secondaryStack;
	public Form displayForm;
	public Vector formStack;
	public static int deviceSlotA;
	public static int colOffset;
	private static int lastContactIndex;
	public static int serverMode = 1;
	public static int thumbSize = 25;
	public static int deviceSlotB;
	public static int maxCount = 0;
	public static boolean paused = false;
	public boolean blinkOn;
	public static String lastSelectedName;
	public static DataPacket selectedRecord;
	public static int sessionStep = 0;
	private static boolean firstRun = true;
	private static boolean loadingPhase = false;
	public static boolean inRoom = false;
	private static boolean quitRequested = false;
	private static int loadStep = 1;
	public static Vector groupChatMenuItems = new Vector();
	private static Hashtable imageCache = new Hashtable();
	public static boolean canUseNetwork = true;
	public static int currentType = 0;
	public static String defaultInput = "";
	private static boolean allowRetry = false;
	public static boolean hasCoverPic = false;
	public static boolean hasAudio = false;
	public static boolean hasBanner = false;
	private static String selectedKey;
	public static int pageNumber = 1;
	public static int pendingType;
	public static boolean noSavedLogin = false;
	public static String photoBaseUrl = null;
	public static String baseUrl = null;
	private static RecordStore cacheStore = null;
	private static ChatItem currentPhoto = null;
	private static FormState pendingMessageObj = null;
	public static int mediaFilter =  1;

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
				MainCanvas parent = this;

				// The selected contact is read and messaged under the contacts lock, so the list
				// can't change between the lookup and the send. All three paths send message type
				// 5 with the image URL.
				synchronized (contacts)
				{
					currentPhoto = contacts.getItem(lastContactIndex);

					currentPhoto.appendMessage(0, GatewayThread.credentials[0], UiGraphics.getStringResource(273), null, (short)1);
					if (currentPhoto.getId() != -1)
						parent.messageThread.sendMessage((short)currentPhoto.getType(), currentPhoto.getValueByType(), currentPhoto.getId(), imageUrl, null, (short)5);
					else if (currentPhoto.name != null)
						parent.messageThread.sendMessageWithSender((short)currentPhoto.getType(), currentPhoto.name, imageUrl, currentPhoto.getState(), null, (short)5);
					else if (currentPhoto.getId() == -1 && currentPhoto.name == null)
						parent.messageThread.sendMessage((short)currentPhoto.getType(), currentPhoto.getValueByType(), currentPhoto.getId(), imageUrl, null, (short)5);
				}
				// Runs after the photo is sent: the system item is removed, selection moves to
				// ChatItem.count, and the counter is cleared. pendingType becomes 10 when the
				// count is zero, else 6.
				if(ChatItem.count > this.contacts.selectedIndex)
				    ChatItem.count--;
                this.contacts.removeSystemItem();
                MainCanvas.pendingType = (ChatItem.count == 0) ? 10 : 6;
                this.contacts.selectedIndex = ChatItem.count;
                ChatItem.count = 0;
			}
			else if(functionName.equals("uploadPhotoToScrapbook"))
			{
				formStack.addElement(createMenuEntry( 26));
			}
			else if(functionName.equals("invokeNativeBrowser"))
			{
				openExternalUrl(arg);
			}
			else if(functionName.equals("setDisplayPicture"))
			{
				formStack.addElement(createMenuEntry( 55));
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
			String resolvedUrl = UiGraphics.resolveUrl(url, baseUrl);
			startSession(resolvedUrl, null, true);
            HtmlView.setCurrentPage(resolvedUrl, null);
		}
	}

	private void joinChatroom(String roomName)
	{
		// The over-limit warning appears only once. After limitReached is set, later joins send
		// request 703 even above maxItems.
		if(contacts.items.size() > MessageList.maxItems && !MessageList.limitReached)
		{
			showMessage(UiGraphics.getStringResource(325), 43, UiGraphics.getStringResource(113), pendingType, 2);
			MessageList.limitReached = true;
			scheduleRepaint(Integer.MAX_VALUE);
		}
		else if(contacts.items.size() <= MessageList.maxItems || !MessageList.limitReached)
		{
			showMessage(UiGraphics.getStringResource(159));
			messageThread.sendRequest((short)703, roomName);
		}
	}

	private void handleDialogResult()
	{
		ChatMessage chatMessage = bank.getItem(bank.selected);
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
    			inRoom = false;
    			bank = new MessageList2();
    			bank.changed = false;
    			bank.addMessage(2, UiGraphics.getStringResource(37), null);
    			showForm(2, UiGraphics.getStringResource(253));
    			messageThread.sendGroupRequest(null, -1, null);
    		}
    		else if(chatMessage.text != null && chatMessage.text.equals(UiGraphics.getStringResource(259)))
    		{
    			inRoom = false;
    			pendingType = 56;
    			currentAlert = new MenuPanel(UiGraphics.getStringResource(259), pendingType, null);
    			scheduleRepaint(Integer.MAX_VALUE);
    		}
    		else if(chatMessage.text != null && chatMessage.text.equals(UiGraphics.getStringResource(85)))
    		{
    			inRoom = false;
    			selectedKey = null;
    			pendingType = 11;
    			currentAlert = new MenuPanel(UiGraphics.getStringResource(85), pendingType, null);
    			scheduleRepaint(Integer.MAX_VALUE);
    		}
    		else if(chatMessage.text != null && chatMessage.text.equals(UiGraphics.getStringResource(205)))
    		{
    			inRoom = false;
    			bank = new MessageList2();
    			bank.changed = false;
    			bank.addMessage(2, (selectedKey != null) ? UiGraphics.getStringResource(260) : UiGraphics.getStringResource(37), null);
    			showForm(2, UiGraphics.getStringResource(253));
    			// Prefix increment: the request asks for the next page and pageNumber already
    			// holds it.
    			messageThread.sendGroupRequest((selectedKey != null) ? selectedKey : null, ++pageNumber, null);
    		}
    		else if(chatMessage.text != null && chatMessage.text.equals(UiGraphics.getStringResource(229)))
    		{
    			inRoom = false;
    			// On the first page, going back leaves the list: to screen 56 when a key is
    			// selected, otherwise home.
    			if(pageNumber == 1)
    			{
    				if(selectedKey != null)
    				{
    					pendingType = 56;
    					scheduleRepaint(Integer.MAX_VALUE);
    				}
    				else
    				{
    					bank.items.removeAllElements();
    					navigateHome();
    				}
    			}
    			else
    			{
    				bank = new MessageList2();
    				bank.changed = false;
    				bank.addMessage(2, (selectedKey != null) ? UiGraphics.getStringResource(260) : UiGraphics.getStringResource(37), null);
    				showForm(2, UiGraphics.getStringResource(253));
    				messageThread.sendGroupRequest((selectedKey != null) ? selectedKey : null, --pageNumber, null);
    			}
    		}
    		else if(chatMessage.text != null && chatMessage.text.equals(UiGraphics.getStringResource(304)))
    		{
    			bank.items.removeAllElements();
    			navigateHome();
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
			showMessage(UiGraphics.getStringResource(307) + ex.getMessage(), currentType, UiGraphics.getStringResource(113), pendingType, 2);
		}
	}

	private void showUpdatePrompt()
	{
		showTextBox(UiGraphics.getStringResource(314), UiGraphics.getStringResource(153), 320, 0, 54);
	}

	private void startInviteFriend(String number)
	{
		pendingType = 23;
		battleView.collectGroups();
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
		currentAlert = new MenuPanel(UiGraphics.getStringResource(149), 23, null);
		currentAlert.setItemLabel(1, token);
		clearForms();
		scheduleRepaint(Integer.MAX_VALUE);
	}

	private void startPrivateChat(String number)
	{
		pendingMessageObj = new FormState(number, 1, 1, 0);
		pendingMessageObj.setAttribute(57, number);
		contacts.updateOrAdd(pendingMessageObj, 1, 1);
		clearForms();
		scheduleRepaint(Integer.MAX_VALUE);
	}

	private void startCall(String key, String number)
	{
		pendingMessageObj = new FormState(key, 1, 1, 0);
		if(key != null)
			pendingMessageObj.setAttribute(57, key);
		pendingMessageObj.setAttribute(1, number);
		clearForms();
		updateMenu(true, pendingMessageObj);
		scheduleRepaint(Integer.MAX_VALUE);
	}

	private void startSms(String keyValue)
	{
		if(canUseNetwork)
		{
			currentType = 1;
			secondaryStack = null;
			lastRequest = null;
			// The selected list item is passed on only when its type is 1.
			if(ListView.itemAt(ListView.getSelectedIndex()).type ==  1)
				secondaryStack = ListView.itemAt(ListView.getSelectedIndex());
			clearForms();
			showTextBox(UiGraphics.getStringResource(291), "", 160, 0, 1);
			// Set after showTextBox, so it is in place before the entered text is handled.
			defaultInput = keyValue;
		}
		else
		{
			allowRetry = true;
			showMessage(UiGraphics.getStringResource(3), 23, UiGraphics.getStringResource(144), pendingType, 3);
			scheduleRepaint(Integer.MAX_VALUE);
		}
	}

	public final void startSession(String postData, String token, boolean notify)
	{
		sessionStep = 0;
		int idx = 0;
		HtmlView.statusMessage = UiGraphics.getStringResource(167);
        chatView = new HtmlView(this, messageThread);
        HtmlView.baseUrl = UiGraphics.getBaseUrl(postData);
        if(notify)
        {
        	// Reuse the existing system item if there is one. If adding a new one reaches the item
        	// limit, return before the request is sent.
        	idx = contacts.indexOfSystemItem();
            if(idx == -1)
            {
                contacts.addItem(7, null, true);
                if(MessageList.limitReached)
                    return;
            }
            else
            {
                contacts.setSelected(idx);
            }
        }
        messageThread.sendTextRequest((short)998, postData, token);
        clearForms();
        HtmlView.currentMenu = null;
        HtmlView.menus = null;
        chatView.startRefresh(false);
        scheduleRepaint(Integer.MAX_VALUE);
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
			showMessage(UiGraphics.getStringResource(305), currentType, UiGraphics.getStringResource(113), pendingType, 21);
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
		if(imageCache.get(cacheUrl) == "")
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
	 * for example "i1234". Record 1 holds the bytes and record 2 the time. The pair (url, store
	 * name) is then appended to index store "40".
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
			RecordStore idx = null;
			try { RecordStore.deleteRecordStore("40"); } catch(Exception ignored) { }
			try
			{
				idx = RecordStore.openRecordStore("40", true);
				for(Enumeration e = imageCache.keys(); e.hasMoreElements();)
				{
					Object url = e.nextElement();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					dos.writeUTF(url.toString());
					dos.writeUTF(imageCache.get(url).toString());
					dos.flush(); dos.close();
					idx.addRecord(baos.toByteArray(), 0, baos.size());
				}
			}
			catch(Exception ex) { }
			finally { closeStore(idx); }
		}
	}

	public final void queueRequest(String postData, int postType, boolean isSecure)
	{
		// Only one type 999 request is kept in flight; a new one is dropped while another is
		// pending.
		if(messageThread.hasPendingFriendRequest((short)999)){
		} else {
			messageThread.sendFriendRequest(postData, -1, false);
		}
	}

	/**
	 * Sorts every cached entry by the last-use time in its record 2 and deletes the store of the
	 * oldest half, rounded down. With 5 entries, 2 are removed. A store whose time can't be read
	 * counts as 0 and goes first. The index store is then rewritten to match.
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
			int halfSize = sorted.size() / 2;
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
		cacheStore = null;
		try
		{
		    cacheStore = RecordStore.openRecordStore(recordName, false);
			String ts = new String(cacheStore.getRecord(2));
			countValue = Long.parseLong(ts);
		}
		catch(Exception ex) { }
		finally
		{
		    closeStore(cacheStore);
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
		// Each pass handles one state, checked in this order: first start, quit, loading, paused
		// blink. Otherwise it waits up to 30 s.
		do
		{
			if(firstRun)
			{
				MainCanvas parent = this;
				selectedRecord = loadPacket(lastSelectedName);
				// The image index is loaded into memory before any view is built, so cached
				// thumbnails are known from the first paint. A missing store just leaves the cache
				// empty.
				synchronized (imageCache)
				{
					RecordStore idx = null;
					try
					{
						idx = RecordStore.openRecordStore("40", false);
						int n = idx.getNumRecords();
						if(n > 0)
						{
							RecordEnumeration re = idx.enumerateRecords(null, null, false);
							while(re.hasNextElement())
							{
								byte data[] = re.nextRecord();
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
						closeStore(idx);
					}
				}
				// Order matters: contacts takes battleView, and the gateway thread takes both.
				parent.battleView = new ListView(parent);
				parent.battleView.start();
				parent.contacts = new MessageList(parent, parent.battleView);
				parent.board = new MessageListView(parent);
				parent.initViews();
				parent.setCommandListener(parent);
				parent.displayForm.addCommand(parent.backCommand2);
				parent.displayForm.addCommand(parent.backCommand);
				parent.displayForm.setCommandListener(parent);
				parent.messageThread = new GatewayThread(parent, parent.midlet, parent.battleView, parent.contacts);
				parent.messageThread.start();
				serverMode = readIntSetting(11);
				// Without saved credentials or setting 1, the login menu (49) is shown. Auto-login
				// needs settings 16 and 1 both equal to 1 and both credentials present. Otherwise
				// the login form is shown prefilled.
				if(!GatewayThread.loadCredentials() || readStringSetting(1) == null)
				{
				    noSavedLogin = true;
					parent.activeForm = new MenuPanel(UiGraphics.getStringResource(181), 49, null);
					pendingType = 49;
				}
				else if(readIntSetting(16) == 1 && readIntSetting(1) == 1 &&
					GatewayThread.credentials[0] != null && GatewayThread.credentials[1] != null)
				{
					parent.currentAlert = new MenuPanel(UiGraphics.getStringResource(181), 15, null);
					parent.currentAlert.updateInputs(readIntSetting(1) == 0 ? null : GatewayThread.credentials[0],
						readIntSetting(1) == 0 ? null : GatewayThread.credentials[1]);
					pendingType = 15;
					if(readIntSetting(13) == 1)
						mediaFilter =  99;
					parent.currentForm.setMessage(UiGraphics.getStringResource(73));
					parent.messageThread.login(GatewayThread.credentials[0], GatewayThread.credentials[1]);
				}
				else
				{
					parent.currentAlert = new MenuPanel(UiGraphics.getStringResource(181), 15, null);
					parent.currentAlert.updateInputs(readIntSetting(1) == 0 ? null : GatewayThread.credentials[0],
						readIntSetting(1) == 0 ? null : GatewayThread.credentials[1]);
					pendingType = 15;
				}
				parent.chatSession = new ThumbnailGrid(parent);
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
					resetState();
				}
				firstRun = false;
				scheduleRepaint(Integer.MAX_VALUE);
			}
			else if(quitRequested)
			{
				ThumbnailGrid.clearRecordStores();
				quitRequested = false;
				resetState();
				showMessage(UiGraphics.getStringResource(64), currentType, UiGraphics.getStringResource(144), pendingType, 1);
				clearForms();
				scheduleRepaint(Integer.MAX_VALUE);
			}
			else if(loadingPhase)
			{
				// One snapshot step per pass, eight in all. The percentage uses the incremented
				// step, so it shows 20% to 90%. The next pass finishes, sets setting 9 to 1 and
				// reloads the menu.
				if(loadStep <= 8)
				{
					captureSnapshot(loadStep);
					loadStep++;
					synchronized (currentForm)
					{
						int percent = loadStep * 10;
						currentForm.setMessage(UiGraphics.getStringResource(232) + percent + "%");
					}
				}
				else
				{
					loadingPhase = false;
					writeIntSetting(9, 1);
					resetState();
					loadMenu();
					scheduleRepaint(Integer.MAX_VALUE);
				}
				repaint();
			}
			else if(paused)
			{
				// Toggles the blink state every 750 ms while paused.
				blinkOn = !blinkOn;
				scheduleRepaint(1);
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
