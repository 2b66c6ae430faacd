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
				int vpos;//The starting character index of each row
				int npos;//The ending character index of each row
				// Splits on '\n'. Each non-empty line is word-wrapped, an empty line between two
				// breaks becomes a spacer, and a trailing '\n' adds nothing. For example,
				// "Hi\n\nBye" gives label "Hi", a spacer, then label "Bye". An empty parameter
				// adds no items; a null one throws.
				for(vpos=0,npos=0;vpos<parameter.length();vpos=npos+1){
					npos=parameter.indexOf("\n",vpos);//Get next \n after starting point
					if(npos==-1){//Reached last line
						wrapText(parameter.substring(vpos,parameter.length()));
						break;
					}
					if(parameter.substring(vpos,npos)==null||parameter.substring(vpos,npos).length()==0){
						items.addElement(new ListItem(this,false,null,4,null));
					} else {
						wrapText(parameter.substring(vpos,npos));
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
		int vpos;
		int npos;
		for(vpos=0,npos=screenHeight-headerHeight;vpos<items.size();vpos++){//Get index of last visible item
			if((npos=subtractItemHeight(vpos,npos))<0)
				break;
		}
		// If the loop broke, vpos is the first item that overflows, and it counts as the last
		// visible one even though it is partly cut off. If everything fit, vpos equals the item
		// count, so the last item is the last visible one. With no items this gives -1.
		lastVisible=npos<0?vpos:vpos-1;
			
		//Set selected value to first non-label field
		int temp=0;
		switch(this.mode){
			case 07:
			case 15:
			case 40:
				// Modes 07, 15 and 40 each add a button, so this search ends inside the list.
				while(getItemType(temp)!=05)//Go to first button
					temp++;
				break;
			case 14:
				// With a prefilled username, selection starts on the last visible item.
				if(parameter!=null)
					temp=lastVisible;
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
				temp=scrollTop;
				break;
			default:
				//Go down until button or text field is found
				while(getItemType(temp)!=05&&getItemType(temp)!=00&&getItemType(temp)!=01&&temp<items.size())
					temp++;
				break;
		}
		select(temp);
	}
	/**
	 * Adds a caption label, a text field and a spacer. The text field carries the same name as its
	 * caption, which is what setCredentials matches on.
	 */
	private void addField(String name, String parameter){
		items.addElement(new ListItem(this,false,null,2,name));
		items.addElement(new ListItem(this,false,parameter!=null?parameter:null,0,name));
		items.addElement(new ListItem(this,false,null,4,null));
	}
	public final void scrollDown(){
		// Moves down by one item, but only when items remain past lastVisible and the list,
		// counting every item as lineHeight+1, is taller than the space below the header. It then
		// switches to bottom-up painting so the newly revealed item sits at the bottom.
		synchronized(this){
		int fittedSpacer;
		if(lastVisible<getItemCount()-1)//If the last item is not the last visible one
			if((fittedSpacer=FormPanel.screenHeight-FormPanel.headerHeight-getItemCount()*(FormPanel.lineHeight+1))<0){//If the items don't all fit on screen
				lastVisible++;
				scrollTop++;
				fromBottom=1;
			}
		}
	}
	public final void selectNext(){
		synchronized(this){
		if(selected<getItemCount()-1){
			int temp=selected+1;
			//Go down until next button/text field is found. Note this may be off-screen
			while(temp<=getItemCount()-1&&getItemType(temp)!=00&&getItemType(temp)!=01&&getItemType(temp)!=05&&(getItemType(temp)!=06||(getItemType(temp)==06&&!isLineContinuation(temp))))
				temp++;
			if(temp>getItemCount()-1){
				return;//No more items
			} else {//Scroll down valid
				if(temp>=lastVisible){//Need to scroll down
					select(temp);//Sets new selected, scrollTop and lastVisible
					
					//Include the following wrapped lines of an option item in the visible range
					if(getItemType(temp)==06){//If moving down into a image item
						while(temp+1<=getItemCount()-1&&getItemType(temp+1)==06&&!isLineContinuation(temp+1))
							temp++;
					}
					lastVisible=temp;
					
					int fittedSpacer=FormPanel.screenHeight-FormPanel.headerHeight;
					int vpos;
					for(vpos=lastVisible;vpos>=0;vpos--){
						if((fittedSpacer=subtractItemHeight(vpos,fittedSpacer))<0)//If Last element doesn't fit on screen
							break;
					}
					// The backward walk ends with space left over only when it ran past index 0,
					// meaning everything up to lastVisible fits. vpos is then -1, so the list
					// starts at item 0 and is painted from the top. Otherwise vpos is the first
					// item that does not fit. It becomes scrollTop, and painting starts from the
					// bottom so that lastVisible stays whole.
					if(fittedSpacer>0){//If there is too much spacing at the bottom...
						scrollTop=vpos+1;//Scroll down so that last item fits on-screen
						fromBottom=0;
					} else {//Just replace last element
						scrollTop=vpos;
						fromBottom=1;
					}
				} else {//Just re-select
					select(temp);
				}
			}
		}
		}
	}
	public final void scrollUp(){
		synchronized(this){
		if(scrollTop>=0){
			int fittedSpacer=FormPanel.screenHeight-FormPanel.headerHeight;
			int vpos;
			for(vpos=0;vpos<getItemCount();vpos++){//Get index of last visible item
				if((fittedSpacer=subtractItemHeight(vpos,fittedSpacer))<0)
					break;
			}
			// The fit is measured from item 0, so scrolling back happens only when the full list
			// does not fit. Top-down painting is restored even when the list is already at the
			// top.
			if(fittedSpacer<0){//Something isn't fitting? Try to put it on screen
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
			int temp=selected-1;
			//Go up until next button/text field is found. Note this may be off-screen
			while(temp>0&&(getItemType(temp)==04||getItemType(temp)==02||(getItemType(temp)==06&&!isLineContinuation(temp))))
				temp--;
			if(temp>0){//Otherwise no more items
				select(temp);//Sets new selected, scrollTop and lastVisible
								
				//Include the labels and spacers directly above the selection
				while(temp-1>=0&&(getItemType(temp-1)==04||getItemType(temp-1)==02))
					temp--;
				if(temp<=scrollTop){//Need to scroll up
					scrollTop=temp;
					
					int fittedSpacer=FormPanel.screenHeight-FormPanel.headerHeight;
					int vpos;
					for(vpos=scrollTop;vpos<getItemCount();vpos++){//Get index of last visible item
						if((fittedSpacer=subtractItemHeight(vpos,fittedSpacer))<0)
							break;
					}
					// lastVisible becomes the first item that no longer fits below the new
					// scrollTop, or the item count when everything fits.
					lastVisible=vpos;
					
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
	private int subtractItemHeight(int vpos, int fittedSpacer){
		switch(getItemType(vpos)){
			case 00://Text field
			case 01://Password field
				return fittedSpacer-=fieldHeight+2;
			case 06://Option item
				return fittedSpacer-=itemHeight+2;
			case 02://Plain text
				return fittedSpacer-=lineHeight+1;
			case 04://Spacer
				return fittedSpacer-=spacerHeight;
			case 05://Button
				return fittedSpacer-=buttonHeight+2;
		}
		return 0;
	}
	public final synchronized void setCredentials(String username, String password){
		for(int vpos=0;vpos<getItemCount();vpos++){
			// Items are matched by label, which relies on addField giving the field the same name
			// as its caption. A matched "Password" item is rebuilt as type 1 even if it was a
			// plain text field, so from then on it paints masked.
			if(getItemType(vpos)==00||getItemType(vpos)==1){
				if(getItemLabel(vpos).equals("Username"))
					items.setElementAt(new ListItem(this,false,username,0,"Username"),vpos);
				else if(getItemLabel(vpos).equals("Password"))
					items.setElementAt(new ListItem(this,false,password,1,"Password"),vpos);
			}
		}
		
		//Move selection to the first empty field or the first button
		int temp=0;
		// Non-field items are skipped until a button is reached, and fields are skipped while they
		// hold text. The walk stops on the first empty text or password field, or on a button,
		// whichever comes first.
		while(temp<items.size()&&((getItemType(temp)!=00&&getItemType(temp)!=01)?getItemType(temp)!=05:getItemValue(temp)!=null&&getItemValue(temp).length()!=0))
			temp++;
		select(temp);
	}
	
	public final synchronized int getItemCount(){return items.size();}
	public final synchronized int getItemType(int vpos){return ((ListItem)items.elementAt(vpos)).type;}
	private synchronized boolean isLineContinuation(int vpos){return ((ListItem)items.elementAt(vpos)).continuation;}
	public final synchronized boolean isChecked(int vpos){return ((ListItem)items.elementAt(vpos)).checked;}
	public final synchronized void setChecked(int vpos, boolean checked){((ListItem)items.elementAt(vpos)).checked=checked;}
	public final synchronized void setItemValue(int vpos, String value){((ListItem)items.elementAt(vpos)).value=value;}
	public final synchronized String getItemValue(int vpos){return ((ListItem)items.elementAt(vpos)).value;}//Get the item's value (text field content)
	public final synchronized String getItemLabel(int vpos){return ((ListItem)items.elementAt(vpos)).label;}//Get the item's label (unedittable text)

	public final synchronized void paint(Graphics g){
		//Clear background
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,0,Font.SIZE_SMALL));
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
		int vpos=FormPanel.headerHeight;
		for(int temp=scrollTop;vpos<=FormPanel.screenHeight&&temp<=getItemCount()-1;temp++){
			g.setStrokeStyle(Graphics.SOLID);
			switch(((ListItem)items.elementAt(temp)).type){
				case 00://Text field
					vpos+=drawTextField(g,((ListItem)items.elementAt(temp)).value,vpos,temp==selected,false);
					break;
				case 01://Password field
					vpos+=drawTextField(g,((ListItem)items.elementAt(temp)).value,vpos,temp==selected,true);
					break;
				case 02://Label
					vpos+=drawText(g,((ListItem)items.elementAt(temp)).label,vpos);
					break;
				case 04://Spacer
					vpos+=FormPanel.spacerHeight;
					break;
				case 05://Button
					vpos+=drawButton(g,((ListItem)items.elementAt(temp)).label,FormPanel.indent+2,vpos,temp==selected);
					break;
				case 06://Option
					vpos+=drawImageItem(g,((ListItem)items.elementAt(temp)).label,FormPanel.indent+2,vpos,temp==selected,((ListItem)items.elementAt(temp)).continuation,((ListItem)items.elementAt(temp)).checked);
					break;
			}
		}
		// The title is painted after the items so it covers any item that ran up into the header
		// band, which happens when painting from the bottom.
		paintTitle(g);
		//Show arrows if there are hidden items
		if(scrollTop>0)
			ChatCanvas.drawUpArrow(g,screenWidth-7,FormPanel.headerHeight+4);
		// vpos is where the next item would start, so a value past screenHeight means painting ran
		// off the bottom.
		if(vpos>screenHeight)//Last item is off-screen
			ChatCanvas.drawDownArrow(g,screenWidth-10,screenHeight-7);
	}
	private void paintItemsFromBottom(Graphics g){
		// Starts a button's height plus 4 above the bottom, so a final button ends 4 pixels above
		// the screen edge. With screenHeight 208 and buttonHeight 16, drawing starts at 188 and
		// the button ends at 204.
		int vpos=screenHeight-buttonHeight-4;
		for(int temp=lastVisible;vpos>=0&&temp>=0;temp--){
			switch(((ListItem)items.elementAt(temp)).type){
				case 00://Text field
					vpos-=drawTextField(g,((ListItem)items.elementAt(temp)).value,vpos,temp==selected,false);
					break;
				case 01://Password field
					vpos-=drawTextField(g,((ListItem)items.elementAt(temp)).value,vpos,temp==selected,true);
					break;
				case 02://Label
					vpos-=drawText(g,((ListItem)items.elementAt(temp)).label,vpos);
					break;
				case 04://Spacer
					vpos-=FormPanel.spacerHeight;
					break;
				case 05://Button
					vpos-=drawButton(g,((ListItem)items.elementAt(temp)).label,FormPanel.indent+2,vpos,temp==selected);
					break;
				case 06://Option
					vpos-=drawImageItem(g,((ListItem)items.elementAt(temp)).label,FormPanel.indent+2,vpos,temp==selected,((ListItem)items.elementAt(temp)).continuation,((ListItem)items.elementAt(temp)).checked);
					break;
			}
		}
		// The title is painted last here as well, so rows drawn above the header band are covered.
		paintTitle(g);
		//Show arrows if there are hidden items
		if(vpos<0){
			if(scrollTop>=0)
				ChatCanvas.drawUpArrow(g,screenWidth-7,FormPanel.headerHeight+4);
			if(lastVisible!=getItemCount()-1)
				ChatCanvas.drawDownArrow(g,screenWidth-10,screenHeight-7);
		}
	}

	/**
	 * The checkbox image is drawn only on the row flagged add, and which image is used depends on
	 * sel and icn. The text starts indent+12 pixels to the right of qaz, past the checkbox. Each
	 * row takes itemHeight+2 pixels.
	 */
	private int drawImageItem(Graphics g, String txt, int qaz, int wsx, boolean sel, boolean add, boolean icn){
		g.setColor(0x00,0x00,0x00);
		
		if(add){
			if(sel)
				g.drawImage(owner.getImage(icn?74:73),qaz,wsx+2,Graphics.TOP|Graphics.LEFT);//Draw selected checkbox image
			else
				g.drawImage(owner.getImage(icn?72:71),qaz,wsx+2,Graphics.TOP|Graphics.LEFT);//Draw unselected checkbox image
		}
		g.drawString(txt,qaz+indent+12,wsx+FormPanel.itemHeight/2-g.getFont().getBaselinePosition()/2,Graphics.TOP|Graphics.LEFT);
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
	private static int drawText(Graphics g, String txt, int xy){
		g.setColor(0x00,0x00,0x00);
		g.drawString(txt,indent,xy+lineHeight/2-g.getFont().getBaselinePosition()/2,Graphics.TOP|Graphics.LEFT);
		return lineHeight+1;
	}
	private int drawTextField(Graphics g, String txt, int xy, boolean sel, boolean pwd){
		//Draw frame
		if(sel){//Orange
			g.setColor(0,0,0);
			g.drawRect(indent,xy,fieldWidth,fieldHeight);
			g.setColor(0xe5,0x97,0x00);
			g.drawLine(indent+1,xy+1,indent+fieldWidth-1,xy+1);
			g.setColor(0xf8,0xb3,0x30);
			g.drawLine(indent+1,xy+2,indent+fieldWidth-1,xy+2);
			g.setColor(0xfb,0xca,0x6a);
			g.drawRect(indent+1,xy+2,1,fieldHeight-3);
			g.drawRect(indent+fieldWidth-2,xy+2,1,fieldHeight-3);
			g.setColor(0xfd,0xd8,0x89);
			g.drawLine(indent+1,xy+fieldHeight-2,indent+fieldWidth-1,xy+fieldHeight-2);
			g.setColor(0xff,0xf0,0xcf);
			g.drawLine(indent+1,xy+fieldHeight-1,indent+fieldWidth-1,xy+fieldHeight-1);
		} else {//Standard dark grey
			g.setColor(60,60,60);
			g.drawRect(indent,xy,fieldWidth,fieldHeight);
		}
		if(txt!=null&&txt.length()>0){
			if(pwd){
				// Shows one '*' per character; the masked string is then clipped to fieldWidth-6.
				StringBuffer pazBuf=new StringBuffer();
				for(int quiz=0;quiz<txt.length();quiz++)
					pazBuf.append('*');
				txt=pazBuf.toString();
			}
			g.setColor(0x00,0x00,0x00);
			g.drawString(ChatCanvas.clipText(txt,fieldWidth-6,g),indent+4,xy+fieldHeight/2-g.getFont().getBaselinePosition()/2,Graphics.TOP|Graphics.LEFT);
		}
		return fieldHeight+2;
	}
	private int drawButton(Graphics g, String txt, int qaz, int wsx, boolean sel){
		//Draw frame
		int edx=qaz+g.getFont().stringWidth(txt)+10;
		int rfv=wsx+FormPanel.buttonHeight;
		//Outer frame
		g.setColor(0x94,0x95,0xa2);
		g.drawLine(qaz,rfv-1,qaz,wsx+1);
		g.drawLine(qaz+1,wsx,edx-1,wsx);
		g.setColor(0x5a,0x5b,0x64);
		g.drawLine(edx,wsx+1,edx,rfv-1);
		g.drawLine(edx-1,rfv,qaz+1,rfv);
		//Body, gradient from white toward blue at the bottom
		for(int tgb=wsx+1;tgb<=rfv-1;tgb++){
			int quiz[]=Notifier.interpolateColor(0xff,0xff,0xff,0xbc,0xd4,0xf6,tgb,wsx+1,rfv-1);
			g.setColor(quiz[0],quiz[1],quiz[2]);
			g.drawLine(qaz+1,tgb,edx-1,tgb);
		}
		//If selected draw highlight frame
		if(sel){
			g.setColor(0xff,0xf0,0xcf);
			g.drawLine(qaz+1,wsx+1,edx-1,wsx+1);
			g.setColor(0xfd,0xd8,0x89);
			g.drawLine(qaz+1,wsx+2,edx-1,wsx+2);
			g.setColor(0xfb,0xca,0x6a);
			g.drawRect(qaz+1,wsx+2,1,rfv-wsx-3);
			g.drawRect(edx-2,wsx+2,1,rfv-wsx-3);
			g.setColor(0xf8,0xb3,0x30);
			g.drawLine(qaz+1,rfv-2,edx-1,rfv-2);
			g.setColor(0xe5,0x97,0x00);
			g.drawLine(qaz+1,rfv-1,edx-1,rfv-1);
		}
		// The font is reset after the frame has been sized with the font that was current on
		// entry, which paint sets to this same font.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,0,Font.SIZE_SMALL));
		g.setColor(0x00,0x00,0x00);
		g.drawString(txt,qaz+6,wsx+(rfv-wsx-g.getFont().getBaselinePosition())/2,Graphics.TOP|Graphics.LEFT);
		return FormPanel.buttonHeight+2;
	}
	
	/**
	 * Shifts the window by at most one item. Selecting below lastVisible makes that item the new
	 * lastVisible and moves scrollTop down by one. Selecting above scrollTop makes it the new top
	 * and moves lastVisible up by one. selectNext and selectPrevious recompute the window
	 * themselves after larger jumps.
	 */
	public final synchronized void select(int vpos){
		if(vpos>lastVisible){
			scrollTop++;
			lastVisible=vpos;
		} else if(vpos<scrollTop){
			scrollTop=vpos;
			lastVisible--;
		}
		selected=vpos;
	}
	
	/**
	 * The word count is the number of spaces plus one, so "a b c" gives 3, and empty text adds
	 * nothing. Words are packed greedily into lines no wider than contentWidth in the display
	 * font, and each line becomes one label item.
	 */
	private synchronized void wrapText(String text){//Takes parameter string, fills Vector with array of n strings wrapped so they will fit on the device screen.
		//Cut by words
		int i=0;
		int cnt=0;
		int len=0;
		String temp=null;
		String opt="";
		//Count the words of the current string
		if(text.length()>0)
			do{
				cnt++;
			} while((i=text.indexOf(" ",i)+1)>0);
		
		for(i=0,len=0;i<cnt;i++){
			if(i<cnt-1){
				temp=text.substring(len,text.indexOf(" ",len));//Ignoring multiple spaces...
				len=text.indexOf(" ",len)+1;
			} else {//Last word
				temp=text.substring(len,text.length());
			}
			//Fit the line to the display font
			if(opt.length()>0&&owner.display.getFont().stringWidth(opt+" "+temp)<=contentWidth){
				opt=opt.concat(new StringBuffer(" ").append(temp).toString());
				temp=null;
			} else if(opt.length()==0&&owner.display.getFont().stringWidth(temp)<=contentWidth){//Just keep looping...
				opt=opt.concat(temp);
				temp=null;
			} else {
				items.addElement(new ListItem(this,false,null,2,opt));
				opt=temp;
				temp=null;
			}
			if(i+1==cnt){//If we've reached the end of the phrase
				items.addElement(new ListItem(this,false,null,2,opt));
				opt=null;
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
		int cnt=0;
		int len=0;
		String temp=null;
		String opt="";
		//Count the words of the current string
		if(text.length()>0)
			do{
				cnt++;
			} while((i=text.indexOf(" ",i)+1)>0);
		boolean first=true;//Only the first line carries the checkbox
		for(i=0,len=0;i<cnt;i++){
			if(i<cnt-1){
				temp=text.substring(len,text.indexOf(" ",len));//Ignoring multiple spaces...
				len=text.indexOf(" ",len)+1;
			} else {//Last word
				temp=text.substring(len,text.length());
			}
			//Fit the line to the display font, leaving room for the checkbox
			if(opt.length()>0&&owner.display.getFont().stringWidth(opt+" "+temp)<=contentWidth-19-FormPanel.indent){
				opt=opt.concat(new StringBuffer(" ").append(temp).toString());
				temp=null;
			} else if(opt.length()==0&&owner.display.getFont().stringWidth(temp)<=contentWidth-19-FormPanel.indent){//Just keep looping...
				opt=opt.concat(temp);
				temp=null;
			} else {
				items.addElement(new ListItem(this,first,checked,label,06,opt));
				first=false;
				opt=temp;
				temp=null;
			}
			if(i+1==cnt){//If we've reached the end of the phrase
				items.addElement(new ListItem(this,first,checked,label,06,opt));
				first=false;
				opt=null;
			}
		}
	}
}
