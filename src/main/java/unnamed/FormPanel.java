package unnamed;

import com.quavovia.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormPanel {

	/**
	 * These sizes are static and shared. Every new FormPanel overwrites them from the current
	 * display font, and the static drawText reads them.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int headerHeight;//The amount of vertical pixels allotted to the headers
	public static int buttonHeight;//The amount of vertical pixels allotted to the buttons
	public static int spacerHeight=3;//The amount of vertical pixels allotted to the spacers
	public static int lineHeight;//The amount of vertical pixels allotted to a normal text line
	public static int fieldHeight;//The amount of vertical pixels allotted to the text fields
	public static int itemHeight;//The amount of vertical pixels allotted to the option fields
	public static int indent=4;//The number of pixels that items are indented from the left for drawing purposes
	private int contentWidth;//The amount of horizontal pixels allotted to text and option fields
	private int fieldWidth;//The amount of horizontal pixels allotted to text fields and buttons
	private ChatCanvas owner;
	private Vector items=new Vector();
	private String title;
	public int mode;
	public int selected=0;//Index of the currently selected item
	private int scrollTop=0;//Index of the top visible item
	private int lastVisible=0;//Index of the last visible item
	private int fromBottom=0;//When 1, paint from the bottom up instead
	
	public FormPanel(ChatCanvas owner, String title, int mode, String parameter){
		this.owner=owner;
		this.title=title;
		this.mode=mode;
		
		//Initialize vertical sizes of items
		screenWidth=ChatCanvas.screenWidth;
		screenHeight=ChatCanvas.screenHeight;
		// For example, a screenWidth of 176 gives a contentWidth of 170 and a fieldWidth of 150.
		contentWidth=screenWidth-6;
		fieldWidth=contentWidth-20;
		// All heights derive from the display font. A font 12 pixels high gives field, item, line
		// and header heights of 14, and a buttonHeight of 16.
		fieldHeight=this.owner.display.getFont().getHeight()+2;
		itemHeight=fieldHeight;
		lineHeight=fieldHeight;
		headerHeight=fieldHeight;
		buttonHeight=this.owner.display.getFont().getHeight()+4;
		
		switch(this.mode){
			case 11:
				addField("New room name",null);
			
				items.addElement(new ListItem(this,false,null,5,"Create"));
				items.addElement(new ListItem(this,false,null,5,"Help?"));
				break;
			case 17:
				addField("Destination Number",null);
			
				addField("Origin Number",null);
			
				items.addElement(new ListItem(this,false,null,5,"Call Now"));
				items.addElement(new ListItem(this,false,null,5,"Help?"));
				break;
			case 34:
				addField("Room Name",parameter);
				
				items.addElement(new ListItem(this,false,null,5,"Search"));
				items.addElement(new ListItem(this,false,null,5,"Help?"));
				break;
				
			case 01://About...
				items.addElement(new ListItem(this,false,null,2,"[MIDlet Version]"));
				wrapText("v"+Main.version);
				items.addElement(new ListItem(this,false,null,4,null));
				
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,2,"[Web Site]"));
				wrapText("http://www.messenger.example");
				items.addElement(new ListItem(this,false,null,4,null));
				
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,2,"[Wap Site]"));
				wrapText("http://wap.messenger.example");
				items.addElement(new ListItem(this,false,null,4,null));
				
				wrapText("Copyright 2006 Example Mobile Pty Ltd.");
				break;
			case 03://Contact type menu
				wrapText("Type of Contact:");
				items.addElement(new ListItem(this,false,null,5,"mig33"));
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,5,"Mobile Number"));
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,5,"MSN"));
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,5,"Yahoo!"));
				break;
			case 04://Add contact
				addField("mig33 Username",parameter);
				wrapCheckboxText("Share my mobile number",false,"Share Mobile");
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,5,"Continue"));
				break;
			case 05://Change password
				wrapText("Username");
				wrapText(ServerConnection.credentials[0]);
				items.addElement(new ListItem(this,false,null,4,null));
				wrapText("Current Password");
				items.addElement(new ListItem(this,false,null,0,"Password"));
				items.addElement(new ListItem(this,false,null,4,null));
				addField("New Password",null);
				items.addElement(new ListItem(this,false,null,5,"Update"));
				break;
			case 07://Configure Contact List
				wrapText("Also connect to:");
				wrapCheckboxText("MSN",ChatCanvas.getSetting(4)==1,"MSN");
				wrapCheckboxText("Yahoo!",ChatCanvas.getSetting(5)==1,"Yahoo!");
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,4,null));
				wrapCheckboxText("Show offline contacts",ChatCanvas.getSetting(6)==1,"Show offline contacts");
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,5,"Continue"));
				break;
			case 8://Contact request
				wrapText(parameter+" has added you to his/her contact list.");
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,5,"Allow"));
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,5,"Reject"));
				items.addElement(new ListItem(this,false,null,4,null));
				wrapCheckboxText("Add "+parameter+" to my contact list",true,"Add to Contact List");
				wrapCheckboxText("Share my mobile number with "+parameter,false,"Share Mobile");
				break;
			case 12://Multi-line message
			case 18:
			case 26:
			case 28:
			case 32:
			case 35:
			case 37:
			case 39:
				int lineStart;//The starting character index of each row
				int lineEnd;//The ending character index of each row
				// Splits on '\n'. Each non-empty line is word-wrapped, an empty line between two
				// breaks becomes a spacer, and a trailing '\n' adds nothing. For example,
				// "Hi\n\nBye" gives label "Hi", a spacer, then label "Bye". An empty parameter
				// adds no items; a null one throws.
				for(lineStart=0,lineEnd=0;lineStart<parameter.length();lineStart=lineEnd+1){
					lineEnd=parameter.indexOf("\n",lineStart);//Get next \n after starting point
					if(lineEnd==-1){//Reached last line
						wrapText(parameter.substring(lineStart,parameter.length()));
						break;
					}
					if(parameter.substring(lineStart,lineEnd)==null||parameter.substring(lineStart,lineEnd).length()==0){
						items.addElement(new ListItem(this,false,null,4,null));
					} else {
						wrapText(parameter.substring(lineStart,lineEnd));
					}
				}
				break;
				
			case 14://Forgot Password dialog
				wrapText("Your password will be sent by SMS to your mobile phone.");
				items.addElement(new ListItem(this,false,null,4,null));
				addField("Username",parameter);
				items.addElement(new ListItem(this,false,null,5,"Continue"));
				break;
			case 15://Login
				addField("Username",null);
			
				items.addElement(new ListItem(this,false,null,2,"Password"));
			
				items.addElement(new ListItem(this,false,null,1,"Password"));
			
				items.addElement(new ListItem(this,false,null,4,null));
			
				items.addElement(new ListItem(this,false,null,5,"Login"));
				items.addElement(new ListItem(this,false,null,5,"Forgot Password"));
				items.addElement(new ListItem(this,false,null,5,"Register"));
				break;
			case 16:
				wrapText("You may now register a new account or login:");
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,5,"Register"));
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,5,"Login"));
				break;
			
			case 40:
				wrapText("This is your mobile number. Please change it if it is incorrect.");
				items.addElement(new ListItem(this,false,null,4,null));
				addField("Mobile Number",parameter);
				items.addElement(new ListItem(this,false,null,5,"Continue"));
				break;
			case 41:
				wrapText("Enter your activation code to make calls, send SMS and receive your free credit!");
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,5,"Enter Code"));
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,5,"Resend Code"));
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,5,"Remind me later"));
				break;
			
			case 20:
				wrapText(parameter);
				items.addElement(new ListItem(this,false,null,5,"Recharge"));
				items.addElement(new ListItem(this,false,null,5,"Transfer credit"));
				break;
				
			case 22://Account credentials
				items.addElement(new ListItem(this,false,null,2,"Username"));
				if(!parameter.equals("Yahoo!"))
					wrapText("(e.g. user@mail.com)");
				items.addElement(new ListItem(this,false,null,0,"Username"));
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,2,"Password"));
				items.addElement(new ListItem(this,false,null,1,"Password"));
				items.addElement(new ListItem(this,false,null,4,null));
				items.addElement(new ListItem(this,false,null,5,"Save"));
				break;
			case 23://Invite friend
				wrapText("Invite your friends to join mig33. Get bonus credit when they activate their account.");
				items.addElement(new ListItem(this,false,null,4,null));
			
				addField("Mobile Number",null);
			
				addField("Your name",null);
				items.addElement(new ListItem(this,false,null,5,"Invite Friend"));
				break;
			case 9:
				addField("Display Name",null);
			
				addField("mig33 Username",null);
			
				addField("Mobile Number",null);
			
				addField("MSN Username",null);
			
				addField("Yahoo! ID",null);
			
				items.addElement(new ListItem(this,false,null,5,"Update"));
				break;
			case 25:
				wrapText("Recharge by:");
				items.addElement(new ListItem(this,false,null,5,"Credit Card"));
				items.addElement(new ListItem(this,false,null,5,"Recharge Code"));
				items.addElement(new ListItem(this,false,null,5,"Send Money"));
				break;
			case 27:
				addField("Recharge Code",null);
			
				items.addElement(new ListItem(this,false,null,5,"Recharge"));
				items.addElement(new ListItem(this,false,null,5,"Help?"));
				break;
			case 29://Credit card recharge
				addField("Name on Card",null);
				addField("Credit Card Number",null);
				addField("Expiry Date (MMYY)",null);
				addField("Verification N0. (CVN)",null);
				items.addElement(new ListItem(this,false,null,5,"Recharge AUD$10"));
				items.addElement(new ListItem(this,false,null,5,"Recharge AUD$20"));
				items.addElement(new ListItem(this,false,null,5,"Recharge AUD$50"));
				items.addElement(new ListItem(this,false,null,5,"Help?"));
				break;
			case 36:
				addField("Receipt number",null);
			
				items.addElement(new ListItem(this,false,null,5,"Recharge"));
				items.addElement(new ListItem(this,false,null,5,"Help?"));
				break;
			case 42://Connecting screen
				wrapText("Welcome to mig33! You are now being connected to the mig33 service for the first time. Please be patient as this may take a few minutes.");
				break;
			case 31://Registration form
				addField("Username",null);
			
				addField("Password",null);
			
				items.addElement(new ListItem(this,false,null,2,"Mobile Number"));
				items.addElement(new ListItem(this,false,null,2,"(Inc. Country Code)"));
			
				items.addElement(new ListItem(this,false,null,0,"Mobile Number"));
			
				items.addElement(new ListItem(this,false,null,4,null));
				wrapCheckboxText("I agree to the terms and conditions (see www.messenger.example)",true,"TC");
				items.addElement(new ListItem(this,false,null,4,null));
			
				items.addElement(new ListItem(this,false,null,5,"Submit"));
				items.addElement(new ListItem(this,false,null,5,"Help?"));
				break;
			case 38:
				addField("Recipient username",null);
			
				addField("Amount (AUD$)",null);
			
				items.addElement(new ListItem(this,false,null,5,"Submit"));
				items.addElement(new ListItem(this,false,null,5,"Help?"));
				break;
			default:
				break;
		}
		scrollTop=0;
		int i;
		int spaceLeft;
		for(i=0,spaceLeft=screenHeight-headerHeight;i<items.size();i++){//Get index of last visible item
			if((spaceLeft=subtractItemHeight(i,spaceLeft))<0)
				break;
		}
		// If the loop broke, i is the first item that overflows, and it counts as the last
		// visible one even though it is partly cut off. If everything fit, i equals the item
		// count, so the last item is the last visible one. With no items this gives -1.
		lastVisible=spaceLeft<0?i:i-1;
			
		//Set selected value to first non-label field
		int initialIndex=0;
		switch(this.mode){
			case 07:
			case 15:
			case 40:
				// Modes 07, 15 and 40 each add a button, so this search ends inside the list.
				while(getItemType(initialIndex)!=05)//Go to first button
					initialIndex++;
				break;
			case 14:
				// With a prefilled username, selection starts on the last visible item.
				if(parameter!=null)
					initialIndex=lastVisible;
				break;
			case 01:
			case 12:
			case 18:
			case 26:
			case 28:
			case 32:
			case 35:
			case 37:
			case 39:
			case 42:
				// scrollTop is 0 here, so these read-only screens start with the first item
				// selected.
				initialIndex=scrollTop;
				break;
			default:
				//Go down until button or text field is found
				while(getItemType(initialIndex)!=05&&getItemType(initialIndex)!=00&&getItemType(initialIndex)!=01&&initialIndex<items.size())
					initialIndex++;
				break;
		}
		select(initialIndex);
	}
	/**
	 * Adds a caption label, a text field and a spacer. The text field carries the same name as its
	 * caption, which is what setCredentials matches on.
	 */
	private void addField(String name, String parameter){
		items.addElement(new ListItem(this,false,null,2,name));
		items.addElement(new ListItem(this,false,parameter,0,name));
		items.addElement(new ListItem(this,false,null,4,null));
	}
	public final void scrollDown(){
		// Moves down by one item, but only when items remain past lastVisible and the list,
		// counting every item as lineHeight+1, is taller than the space below the header. It then
		// switches to bottom-up painting so the newly revealed item sits at the bottom.
		synchronized(this){
		if(lastVisible<getItemCount()-1)//If the last item is not the last visible one
			if(FormPanel.screenHeight-FormPanel.headerHeight-getItemCount()*(FormPanel.lineHeight+1)<0){//If the items don't all fit on screen
				lastVisible++;
				scrollTop++;
				fromBottom=1;
			}
		}
	}
	public final void selectNext(){
		synchronized(this){
		if(selected<getItemCount()-1){
			int index=selected+1;
			//Go down until next button/text field is found. Note this may be off-screen
			while(index<=getItemCount()-1&&getItemType(index)!=00&&getItemType(index)!=01&&getItemType(index)!=05&&(getItemType(index)!=06||(getItemType(index)==06&&!isToggle(index))))
				index++;
			if(index>getItemCount()-1){
				return;//No more items
			} else {//Scroll down valid
				if(index>=lastVisible){//Need to scroll down
					select(index);//Sets new selected, scrollTop and lastVisible
					
					//Include the following wrapped lines of an option item in the visible range
					if(getItemType(index)==06){//If moving down into a checkbox item
						while(index+1<=getItemCount()-1&&getItemType(index+1)==06&&!isToggle(index+1))
							index++;
					}
					lastVisible=index;
					
					int spaceLeft=FormPanel.screenHeight-FormPanel.headerHeight;
					int i;
					for(i=lastVisible;i>=0;i--){
						if((spaceLeft=subtractItemHeight(i,spaceLeft))<0)//If Last element doesn't fit on screen
							break;
					}
					// The backward walk ends with space left over only when it ran past index 0,
					// meaning everything up to lastVisible fits. i is then -1, so the list
					// starts at item 0 and is painted from the top. Otherwise i is the first
					// item that does not fit. It becomes scrollTop, and painting starts from the
					// bottom so that lastVisible stays whole.
					if(spaceLeft>0){//If there is too much spacing at the bottom...
						scrollTop=i+1;//Scroll down so that last item fits on-screen
						fromBottom=0;
					} else {//Just replace last element
						scrollTop=i;
						fromBottom=1;
					}
				} else {//Just re-select
					select(index);
				}
			}
		}
		}
	}
	public final void scrollUp(){
		synchronized(this){
		if(scrollTop>=0){
			int spaceLeft=FormPanel.screenHeight-FormPanel.headerHeight;
			int i;
			for(i=0;i<getItemCount();i++){//Get index of last visible item
				if((spaceLeft=subtractItemHeight(i,spaceLeft))<0)
					break;
			}
			// The fit is measured from item 0, so scrolling back happens only when the full list
			// does not fit. Top-down painting is restored even when the list is already at the
			// top.
			if(spaceLeft<0){//Something isn't fitting? Try to put it on screen
				if(scrollTop>0){
					lastVisible--;
					scrollTop--;//Scroll up
				}
				fromBottom=0;
			}
		}
		}
	}
	public final void selectPrevious(){
		synchronized(this){
		if(selected>0){
			int index=selected-1;
			//Go up until next button/text field is found. Note this may be off-screen
			while(index>0&&(getItemType(index)==04||getItemType(index)==02||(getItemType(index)==06&&!isToggle(index))))
				index--;
			if(index>0){//Otherwise no more items
				select(index);//Sets new selected, scrollTop and lastVisible
								
				//Include the labels and spacers directly above the selection
				while(index-1>=0&&(getItemType(index-1)==04||getItemType(index-1)==02))
					index--;
				if(index<=scrollTop){//Need to scroll up
					scrollTop=index;
					
					int spaceLeft=FormPanel.screenHeight-FormPanel.headerHeight;
					int i;
					for(i=scrollTop;i<getItemCount();i++){//Get index of last visible item
						if((spaceLeft=subtractItemHeight(i,spaceLeft))<0)
							break;
					}
					// lastVisible becomes the first item that no longer fits below the new
					// scrollTop, or the item count when everything fits.
					lastVisible=i;
					
					fromBottom=0;
				}
			}
		}
		}
	}
	/**
	 * For fields, labels, option rows, buttons and spacers these amounts equal what the matching
	 * draw methods return, so fit checks agree with painting. With a font 12 pixels high, a text
	 * field takes 16 pixels, a label 15, a button 18 and a spacer 3.
	 */
	private int subtractItemHeight(int index, int spaceLeft){
		switch(getItemType(index)){
			case 00://Text field
			case 01://Password field
				return spaceLeft-=fieldHeight+2;
			case 06://Option item
				return spaceLeft-=itemHeight+2;
			case 02://Plain text
				return spaceLeft-=lineHeight+1;
			case 04://Spacer
				return spaceLeft-=spacerHeight;
			case 05://Button
				return spaceLeft-=buttonHeight+2;
		}
		return 0;
	}
	public final synchronized void setCredentials(String username, String password){
		for(int i=0;i<getItemCount();i++){
			// Items are matched by label, which relies on addField giving the field the same name
			// as its caption. A matched "Password" item is rebuilt as type 1 even if it was a
			// plain text field, so from then on it paints masked.
			if(getItemType(i)==00||getItemType(i)==1){
				if(getItemLabel(i).equals("Username"))
					items.setElementAt(new ListItem(this,false,username,0,"Username"),i);
				else if(getItemLabel(i).equals("Password"))
					items.setElementAt(new ListItem(this,false,password,1,"Password"),i);
			}
		}
		
		//Move selection to the first empty field or the first button
		int index=0;
		// Non-field items are skipped until a button is reached, and fields are skipped while they
		// hold text. The walk stops on the first empty text or password field, or on a button,
		// whichever comes first.
		while(index<items.size()&&((getItemType(index)!=00&&getItemType(index)!=01)?getItemType(index)!=05:getItemValue(index)!=null&&getItemValue(index).length()!=0))
			index++;
		select(index);
	}
	
	public final synchronized int getItemCount(){return items.size();}
	public final synchronized int getItemType(int index){return ((ListItem)items.elementAt(index)).type;}
	private synchronized boolean isToggle(int index){return ((ListItem)items.elementAt(index)).continuation;}
	public final synchronized boolean isChecked(int index){return ((ListItem)items.elementAt(index)).checked;}
	public final synchronized void setChecked(int index, boolean checked){((ListItem)items.elementAt(index)).checked=checked;}
	public final synchronized void setItemValue(int index, String value){((ListItem)items.elementAt(index)).value=value;}
	public final synchronized String getItemValue(int index){return ((ListItem)items.elementAt(index)).value;}//Get the item's value (text field content)
	public final synchronized String getItemLabel(int index){return ((ListItem)items.elementAt(index)).label;}//Get the item's label (unedittable text)

	public final synchronized void paint(Graphics g){
		//Clear background
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g.setColor(0xff,0xff,0xff);
		g.fillRect(0,0,screenWidth,screenHeight);
		
		if(mode==42){//Show connecting screen
			Image conn=owner.getImage(100);
			// Centres the image horizontally and within the area below the header frame line.
			g.drawImage(conn,(screenWidth-conn.getWidth())/2,(screenHeight-FormPanel.headerHeight+1-conn.getHeight())/2+FormPanel.headerHeight+1,Graphics.TOP|Graphics.LEFT);
		}
		if(fromBottom==0){
			paintItemsFromTop(g);
		} else {
			paintItemsFromBottom(g);
		}
	}
	private void paintItemsFromTop(Graphics g){
		int y=FormPanel.headerHeight;
		for(int i=scrollTop;y<=FormPanel.screenHeight&&i<=getItemCount()-1;i++){
			g.setStrokeStyle(Graphics.SOLID);
			switch(((ListItem)items.elementAt(i)).type){
				case 00://Text field
					y+=drawTextField(g,((ListItem)items.elementAt(i)).value,y,i==selected,false);
					break;
				case 01://Password field
					y+=drawTextField(g,((ListItem)items.elementAt(i)).value,y,i==selected,true);
					break;
				case 02://Label
					y+=drawText(g,((ListItem)items.elementAt(i)).label,y);
					break;
				case 04://Spacer
					y+=FormPanel.spacerHeight;
					break;
				case 05://Button
					y+=drawButton(g,((ListItem)items.elementAt(i)).label,FormPanel.indent+2,y,i==selected);
					break;
				case 06://Option
					y+=drawCheckboxItem(g,((ListItem)items.elementAt(i)).label,FormPanel.indent+2,y,i==selected,((ListItem)items.elementAt(i)).continuation,((ListItem)items.elementAt(i)).checked);
					break;
			}
		}
		// The title is painted after the items so it covers any item that ran up into the header
		// band, which happens when painting from the bottom.
		paintTitle(g);
		//Show arrows if there are hidden items
		if(scrollTop>0)
			ChatCanvas.drawUpArrow(g,screenWidth-7,FormPanel.headerHeight+4);
		// y is where the next item would start, so a value past screenHeight means painting ran
		// off the bottom.
		if(y>screenHeight)//Last item is off-screen
			ChatCanvas.drawDownArrow(g,screenWidth-10,screenHeight-7);
	}
	private void paintItemsFromBottom(Graphics g){
		// Starts a button's height plus 4 above the bottom, so a final button ends 4 pixels above
		// the screen edge. With screenHeight 208 and buttonHeight 16, drawing starts at 188 and
		// the button ends at 204.
		int y=screenHeight-buttonHeight-4;
		for(int i=lastVisible;y>=0&&i>=0;i--){
			switch(((ListItem)items.elementAt(i)).type){
				case 00://Text field
					y-=drawTextField(g,((ListItem)items.elementAt(i)).value,y,i==selected,false);
					break;
				case 01://Password field
					y-=drawTextField(g,((ListItem)items.elementAt(i)).value,y,i==selected,true);
					break;
				case 02://Label
					y-=drawText(g,((ListItem)items.elementAt(i)).label,y);
					break;
				case 04://Spacer
					y-=FormPanel.spacerHeight;
					break;
				case 05://Button
					y-=drawButton(g,((ListItem)items.elementAt(i)).label,FormPanel.indent+2,y,i==selected);
					break;
				case 06://Option
					y-=drawCheckboxItem(g,((ListItem)items.elementAt(i)).label,FormPanel.indent+2,y,i==selected,((ListItem)items.elementAt(i)).continuation,((ListItem)items.elementAt(i)).checked);
					break;
			}
		}
		// The title is painted last here as well, so rows drawn above the header band are covered.
		paintTitle(g);
		//Show arrows if there are hidden items
		if(y<0){
			if(scrollTop>=0)
				ChatCanvas.drawUpArrow(g,screenWidth-7,FormPanel.headerHeight+4);
			if(lastVisible!=getItemCount()-1)
				ChatCanvas.drawDownArrow(g,screenWidth-10,screenHeight-7);
		}
	}

	/**
	 * The checkbox image is drawn only on the row flagged toggle, and which image is used depends on
	 * sel and checked. The text starts indent+12 pixels to the right of x, past the checkbox. Each
	 * row takes itemHeight+2 pixels.
	 */
	private int drawCheckboxItem(Graphics g, String txt, int x, int y, boolean sel, boolean toggle, boolean checked){
		g.setColor(0x00,0x00,0x00);
		
		if(toggle){
			if(sel)
				g.drawImage(owner.getImage(checked?74:73),x,y+2,Graphics.TOP|Graphics.LEFT);//Draw selected checkbox image
			else
				g.drawImage(owner.getImage(checked?72:71),x,y+2,Graphics.TOP|Graphics.LEFT);//Draw unselected checkbox image
		}
		g.drawString(txt,x+indent+12,y+FormPanel.itemHeight/2-g.getFont().getBaselinePosition()/2,Graphics.TOP|Graphics.LEFT);
		return FormPanel.itemHeight+2;
	}
	private void paintTitle(Graphics g){
		//Draw title frame
		g.setColor(170,204,238);//Make blue title background
		g.fillRect(2,2,screenWidth-3,FormPanel.headerHeight-1);
		g.setColor(0,0,0);
		// Centres the title horizontally and vertically within the header band.
		g.drawString(this.title,screenWidth/2,(FormPanel.headerHeight+2)/2-g.getFont().getBaselinePosition()/2,Graphics.TOP|Graphics.HCENTER);
		//Outer screen frame
		g.drawRect(0,0,screenWidth-1,FormPanel.headerHeight+1);
		g.drawRect(0,0,screenWidth-1,screenHeight-1);
	}
	private static int drawText(Graphics g, String txt, int y){
		g.setColor(0x00,0x00,0x00);
		g.drawString(txt,indent,y+lineHeight/2-g.getFont().getBaselinePosition()/2,Graphics.TOP|Graphics.LEFT);
		return lineHeight+1;
	}
	private int drawTextField(Graphics g, String txt, int y, boolean sel, boolean pwd){
		//Draw frame
		if(sel){//Orange
			g.setColor(0,0,0);
			g.drawRect(indent,y,fieldWidth,fieldHeight);
			g.setColor(0xe5,0x97,0x00);
			g.drawLine(indent+1,y+1,indent+fieldWidth-1,y+1);
			g.setColor(0xf8,0xb3,0x30);
			g.drawLine(indent+1,y+2,indent+fieldWidth-1,y+2);
			g.setColor(0xfb,0xca,0x6a);
			g.drawRect(indent+1,y+2,1,fieldHeight-3);
			g.drawRect(indent+fieldWidth-2,y+2,1,fieldHeight-3);
			g.setColor(0xfd,0xd8,0x89);
			g.drawLine(indent+1,y+fieldHeight-2,indent+fieldWidth-1,y+fieldHeight-2);
			g.setColor(0xff,0xf0,0xcf);
			g.drawLine(indent+1,y+fieldHeight-1,indent+fieldWidth-1,y+fieldHeight-1);
		} else {//Standard dark grey
			g.setColor(60,60,60);
			g.drawRect(indent,y,fieldWidth,fieldHeight);
		}
		if(txt!=null&&txt.length()>0){
			if(pwd){
				// Shows one '*' per character; the masked string is then clipped to fieldWidth-6.
				StringBuffer masked=new StringBuffer();
				for(int i=0;i<txt.length();i++)
					masked.append('*');
				txt=masked.toString();
			}
			g.setColor(0x00,0x00,0x00);
			g.drawString(ChatCanvas.clipText(txt,fieldWidth-6,g),indent+4,y+fieldHeight/2-g.getFont().getBaselinePosition()/2,Graphics.TOP|Graphics.LEFT);
		}
		return fieldHeight+2;
	}
	private int drawButton(Graphics g, String txt, int x, int y, boolean sel){
		//Draw frame
		int x2=x+g.getFont().stringWidth(txt)+10;
		int y2=y+FormPanel.buttonHeight;
		//Outer frame
		g.setColor(0x94,0x95,0xa2);
		g.drawLine(x,y2-1,x,y+1);
		g.drawLine(x+1,y,x2-1,y);
		g.setColor(0x5a,0x5b,0x64);
		g.drawLine(x2,y+1,x2,y2-1);
		g.drawLine(x2-1,y2,x+1,y2);
		//Body, gradient from white toward blue at the bottom
		for(int i=y+1;i<=y2-1;i++){
			int gradient[]=Notifier.interpolateColor(0xff,0xff,0xff,0xbc,0xd4,0xf6,i,y+1,y2-1);
			g.setColor(gradient[0],gradient[1],gradient[2]);
			g.drawLine(x+1,i,x2-1,i);
		}
		//If selected draw highlight frame
		if(sel){
			g.setColor(0xff,0xf0,0xcf);
			g.drawLine(x+1,y+1,x2-1,y+1);
			g.setColor(0xfd,0xd8,0x89);
			g.drawLine(x+1,y+2,x2-1,y+2);
			g.setColor(0xfb,0xca,0x6a);
			g.drawRect(x+1,y+2,1,y2-y-3);
			g.drawRect(x2-2,y+2,1,y2-y-3);
			g.setColor(0xf8,0xb3,0x30);
			g.drawLine(x+1,y2-2,x2-1,y2-2);
			g.setColor(0xe5,0x97,0x00);
			g.drawLine(x+1,y2-1,x2-1,y2-1);
		}
		// The font is reset after the frame has been sized with the font that was current on
		// entry, which paint sets to this same font.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g.setColor(0x00,0x00,0x00);
		g.drawString(txt,x+6,y+(y2-y-g.getFont().getBaselinePosition())/2,Graphics.TOP|Graphics.LEFT);
		return FormPanel.buttonHeight+2;
	}
	
	/**
	 * Shifts the window by at most one item. Selecting below lastVisible makes that item the new
	 * lastVisible and moves scrollTop down by one. Selecting above scrollTop makes it the new top
	 * and moves lastVisible up by one. selectNext and selectPrevious recompute the window
	 * themselves after larger jumps.
	 */
	public final synchronized void select(int index){
		if(index>lastVisible){
			scrollTop++;
			lastVisible=index;
		} else if(index<scrollTop){
			scrollTop=index;
			lastVisible--;
		}
		selected=index;
	}
	
	/**
	 * The word count is the number of spaces plus one, so "a b c" gives 3, and empty text adds
	 * nothing. Words are packed greedily into lines no wider than contentWidth in the display
	 * font, and each line becomes one label item.
	 */
	private synchronized void wrapText(String text){//Takes parameter string, fills Vector with array of n strings wrapped so they will fit on the device screen.
		//Cut by words
		int i=0;
		int wordCount=0;
		int startPos=0;
		String word=null;
		String currentLine="";
		//Count the words of the current string
		if(text.length()>0)
			do{
				wordCount++;
			} while((i=text.indexOf(" ",i)+1)>0);
		
		for(i=0,startPos=0;i<wordCount;i++){
			if(i<wordCount-1){
				word=text.substring(startPos,text.indexOf(" ",startPos));//Ignoring multiple spaces...
				startPos=text.indexOf(" ",startPos)+1;
			} else {//Last word
				word=text.substring(startPos,text.length());
			}
			//Fit the line to the display font
			if(currentLine.length()>0&&owner.display.getFont().stringWidth(currentLine+" "+word)<=contentWidth){
				currentLine=currentLine.concat(new StringBuffer(" ").append(word).toString());
				word=null;
			} else if(currentLine.length()==0&&owner.display.getFont().stringWidth(word)<=contentWidth){//Just keep looping...
				currentLine=currentLine.concat(word);
				word=null;
			} else {
				items.addElement(new ListItem(this,false,null,2,currentLine));
				currentLine=word;
				word=null;
			}
			if(i+1==wordCount){//If we've reached the end of the phrase
				items.addElement(new ListItem(this,false,null,2,currentLine));
				currentLine=null;
			}
		}
	}
	/**
	 * Packs words the same way, but the width shrinks by 19+indent for the checkbox; a
	 * contentWidth of 170 leaves 147. Every row is built with the same checked and label
	 * arguments, and only the first row gets first=true.
	 */
	private synchronized void wrapCheckboxText(String text, boolean checked, String label){//Takes parameter string, fills Vector with array of n strings wrapped so they will fit on the device screen.
		//Cut by words
		int i=0;
		int wordCount=0;
		int startPos=0;
		String word=null;
		String currentLine="";
		//Count the words of the current string
		if(text.length()>0)
			do{
				wordCount++;
			} while((i=text.indexOf(" ",i)+1)>0);
		boolean first=true;//Only the first line carries the checkbox
		for(i=0,startPos=0;i<wordCount;i++){
			if(i<wordCount-1){
				word=text.substring(startPos,text.indexOf(" ",startPos));//Ignoring multiple spaces...
				startPos=text.indexOf(" ",startPos)+1;
			} else {//Last word
				word=text.substring(startPos,text.length());
			}
			//Fit the line to the display font, leaving room for the checkbox
			if(currentLine.length()>0&&owner.display.getFont().stringWidth(currentLine+" "+word)<=contentWidth-19-FormPanel.indent){
				currentLine=currentLine.concat(new StringBuffer(" ").append(word).toString());
				word=null;
			} else if(currentLine.length()==0&&owner.display.getFont().stringWidth(word)<=contentWidth-19-FormPanel.indent){//Just keep looping...
				currentLine=currentLine.concat(word);
				word=null;
			} else {
				items.addElement(new ListItem(this,first,checked,label,06,currentLine));
				first=false;
				currentLine=word;
				word=null;
			}
			if(i+1==wordCount){//If we've reached the end of the phrase
				items.addElement(new ListItem(this,first,checked,label,06,currentLine));
				first=false;
				currentLine=null;
			}
		}
	}
}
