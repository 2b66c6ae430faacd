/*
 * Builds and draws a scrolling form of rows (labels, text and password fields, spacers, buttons
 * and checkbox lines) for a screen type chosen by number in the constructor. The constructor fills
 * the items Vector for that type, measures rows with measureItem to find the last row that fits
 * (bottomIndex), and picks the first focus through selectItem. The navigation methods move
 * selectedIndex, topIndex, bottomIndex and scrollState together. paint reads that state and draws
 * either top-down from topIndex or bottom-up from bottomIndex. The sizes are static fields shared
 * by all instances and overwritten by each constructor from the owner canvas font, and callers
 * read and write row contents through index-based accessors.
 */
package unnamed;

import com.quavovia.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormScreen {
	// item types
	private static final int TEXT = 0;
	/**
	 * Only TEXT, PASSWORD and BUTTON rows, and the first line of a checkbox option, can take
	 * focus; LABEL and SPACER rows are only drawn.
	 */
	private static final int PASSWORD = 1;
	private static final int LABEL = 2;
	private static final int SPACER = 4;
	private static final int BUTTON = 5;
	private static final int CHECKBOX = 6;

	/**
	 * Rows in display order. Its indexes are what selectedIndex, topIndex and bottomIndex hold and
	 * what callers pass to the accessors.
	 */
	private Vector items = new Vector();
	/**
	 * These sizes are static, so every constructor call overwrites them for all FormScreen
	 * objects. The screen size is copied from ChatApp.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * The row heights come from the canvas font height plus padding. For a 12-pixel font,
	 * rowHeight, textHeight, fieldHeight and itemHeight are 14 and buttonHeight is 16.
	 */
	public static int rowHeight;
	public static int buttonHeight;
	/**
	 * Height of one SPACER row in pixels; both measureItem and the paint methods use it.
	 */
	public static int itemSpacing = 3;
	public static int textHeight;
	public static int fieldHeight;
	public static int itemHeight;
	/**
	 * Left inset of labels and fields. Buttons and checkbox rows are drawn at itemMargin + 2.
	 */
	public static int itemMargin = 4;
	/**
	 * For a 176-pixel-wide screen, wrapWidth is 170 and fieldWidth is 150.
	 */
	private int wrapWidth;
	private int fieldWidth;
	/**
	 * Supplies the canvas font used for wrapping and sizes, and the images for checkboxes and the
	 * splash screen.
	 */
	private ChatApp owner;
	private String title;
	public int screenType;
	/**
	 * Index of the focused row. It is drawn highlighted and is the row the navigation methods
	 * start from.
	 */
	public int selectedIndex = 0;
	/**
	 * topIndex and bottomIndex bound the visible window. selectItem and the navigation methods
	 * keep them in step, and both paint paths read them.
	 */
	private int topIndex = 0;
	private int bottomIndex = 0;
	/**
	 * 0 draws rows top-down from topIndex; 1 draws them bottom-up from bottomIndex, so that the
	 * last rows sit at the bottom edge.
	 */
	private int scrollState = 0;

	/**
	 * parameter is either a prefilled field value or text joined into a message, depending on
	 * screenType. In a message it is joined with +, so a null parameter prints as the word null.
	 */
	public FormScreen(final ChatApp owner, final String title, final int screenType, final String parameter)
	{
		this.owner = owner;
		this.title = title;
		this.screenType = screenType;
		screenWidth = ChatApp.screenWidth;
		screenHeight = ChatApp.screenHeight;
		wrapWidth = screenWidth - 6;
		fieldWidth = wrapWidth - 20;
		// All heights are measured from the owner canvas font, the same font that addWrappedText
		// and addWrappedOption measure line widths with.
		rowHeight = owner.canvas.getFont().getHeight() + 2;
		buttonHeight = owner.canvas.getFont().getHeight() + 4;
		textHeight = owner.canvas.getFont().getHeight() + 2;
		fieldHeight = owner.canvas.getFont().getHeight() + 2;
		itemHeight = owner.canvas.getFont().getHeight() + 2;
		// Each case appends the rows for one screen type. A type not listed here adds no rows.
		switch (screenType)
		{
			case 0:
				items.addElement(new ListEntry(LABEL, "User Name"));
				items.addElement(new ListEntry(TEXT, "User Name"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "Password"));
				items.addElement(new ListEntry(TEXT, "Password"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "Mobile Number"));
				items.addElement(new ListEntry(LABEL, "(Inc. Country Code)"));
				items.addElement(new ListEntry(TEXT, "Mobile Number"));
				items.addElement(new ListEntry(SPACER, null));
				// Every wrapped line of this option stores "TC" as its value, so the whole option
				// can be found by that key.
				addWrappedOption("I agree to the terms and conditions (see www.chatservice.example)", true, "TC");
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Submit"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Help?"));
				break;
			case 1:
				items.addElement(new ListEntry(LABEL, "User Name"));
				items.addElement(new ListEntry(TEXT, "User Name"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "Password"));
				items.addElement(new ListEntry(PASSWORD, "Password"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Login"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Forgot Password"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Register"));
				break;
			case 20:
				items.addElement(new ListEntry(LABEL, "[ Destination Number ]"));
				// Long help text is split into several LABEL rows, each no wider than wrapWidth.
				addWrappedText("This is the number that you would like to make a call to. The number should include country code without the \"+\" sign.");
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "[ Origin Number ]"));
				addWrappedText("This is the number that you would like to pick up from. The number should include country code without the \"+\" sign.");
				break;
			case 21:
				items.addElement(new ListEntry(LABEL, "[ User Name ]"));
				addWrappedText("Enter a unique user name that will be used to identify you. The username can contain only letters, numbers, periods (.), hyphens (-), or underscores (_).");
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "[ Password ]"));
				addWrappedText("Enter a password for your new mig33 account. It should contain 4 or more letters / numbers.");
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "[ Mobile Number ]"));
				addWrappedText("Enter your mobile number including the country code. For example, the mobile number 0491570156 in Australia (country code 61) becomes 61491570156, or the mobile number 7700900123 in the UK (country code 44) becomes 447700900123.");
				break;
			case 18:
				addWrappedText("You have successfully registered. An activation code is being sent to your phone right now. Please retrieve this activation code. You must enter this activation code to start making calls and sending SMS");
				break;
			case 6:
				items.addElement(new ListEntry(LABEL, "Display Name"));
				items.addElement(new ListEntry(TEXT, "Display Name"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "mig33 User"));
				items.addElement(new ListEntry(TEXT, "mig33 User"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "Mobile Number"));
				items.addElement(new ListEntry(TEXT, "Mobile Number"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "MSN User Name"));
				items.addElement(new ListEntry(TEXT, "MSN User Name"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Update"));
				break;
			case 19:
				addWrappedText("Your password will be sent by SMS to your mobile phone.");
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "User Name"));
				// The field starts filled with parameter, which may be null.
				items.addElement(new ListEntry(TEXT, "User Name", parameter));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Continue"));
				break;
			case 22:
				addWrappedText("This is your mobile number. Please change it if it is incorrect.");
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "Mobile Number"));
				// The mobile number field starts filled with parameter.
				items.addElement(new ListEntry(TEXT, "Mobile Number", parameter));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Resend Code"));
				break;
			case 7:
				addWrappedText("Enter your activation code to make calls, send SMS and receive your free credit!");
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Enter Code"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Resend Code"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Remind me later"));
				break;
			case 23:
				addWrappedText("Thank you for activating your account.");
				break;
			case 2:
				addWrappedText("Welcome to mig33! You are now being connected to the mig33 service for the first time. Please be patient as this may take a few minutes.");
				break;
			case 4:
				addWrappedText("You may now register a new account or login:");
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Register"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Login"));
				break;
			case 5:
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "mig33 User"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				addWrappedText("       or");
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Mobile Number"));
				break;
			case 8:
				addWrappedText("To get your friends using mig33, enter their mobile number below.");
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "Mobile Number"));
				items.addElement(new ListEntry(TEXT, "Mobile Number"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Invite Friend"));
				break;
			case 9:
				addWrappedText("Thank you. We have sent an SMS to your friend to tell them about mig33.");
				break;
			case 10:
				items.addElement(new ListEntry(LABEL, "Destination Number"));
				items.addElement(new ListEntry(TEXT, "Destination Number"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "Origin Number"));
				items.addElement(new ListEntry(TEXT, "Origin Number"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Call Now"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Help?"));
				break;
			case 11:
				addWrappedText("You call request has been sent. We will call you back in a few moments and connect your call to the destination number. Please wait.");
				break;
			case 12:
				// The balance string is taken from parameter as passed, with no formatting.
				addWrappedText("Current Balance: " + parameter);
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Recharge"));
				break;
			case 13:
				addWrappedText("Please choose the recharge method.");
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Credit Card"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Premium SMS"));
				break;
			case 16:
				// Both amounts are read from ChatApp when the form is built; later changes are not
				// shown until a new form is made.
				addWrappedText("You will be charged a total of " + ChatApp.chargeAmount + ". Your mig33 account will be credited with " + ChatApp.creditAmount + " (due to a premium SMS surcharge).");
				break;
			case 15:
				items.addElement(new ListEntry(LABEL, "Credit Card Number"));
				items.addElement(new ListEntry(TEXT, "Credit Card Number"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "Expiry Date (MMYY)"));
				items.addElement(new ListEntry(TEXT, "Expiry Date (MMYY)"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Recharge AUD$10"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Recharge AUD$20"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Recharge AUD$50"));
				break;
			case 17:
				addWrappedText("You top up request have been sent. Your account will be credited with the recharge value soon.");
				break;
			case 25:
				items.addElement(new ListEntry(LABEL, "[ MIDlet Version ]"));
				addWrappedText("v" + Main.version);
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "[ Web Site ]"));
				addWrappedText("http://www.chatservice.example");
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "[ Wap Site ]"));
				addWrappedText("http://wap.chatservice.example");
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(SPACER, null));
				addWrappedText("Copyright 2005 Example Labs. All Rights Reserved.");
				break;
			case 26:
				items.addElement(new ListEntry(LABEL, "User Name"));
				items.addElement(new ListEntry(TEXT, "User Name"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(LABEL, "Password"));
				items.addElement(new ListEntry(TEXT, "Password"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Save"));
				break;
			case 24:
				// parameter is the name of the other user, joined into the message and into both
				// option texts below.
				addWrappedText(parameter + " has added you to his/her contact list.");
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Allow"));
				items.addElement(new ListEntry(SPACER, null));
				items.addElement(new ListEntry(BUTTON, "Reject"));
				items.addElement(new ListEntry(SPACER, null));
				// Each of these two options becomes its own group of checkbox rows, told apart by
				// the value key stored on its rows.
				addWrappedOption("Add " + parameter +" to my contact list", true, "Add To Contact List");
				addWrappedOption("Share my mobile number with " + parameter, true, "Share Mobile");
				break;
			default:
		}
		topIndex = 0;
		// First layout pass: starting below the header, each row's height is subtracted from the
		// free space until a row would run past the bottom edge.
		int spaceLeft = screenHeight - rowHeight;
		int i = 0;
		while (i < items.size())
		{
			spaceLeft = measureItem(i, spaceLeft);
			if (spaceLeft >= 0)
			{
				i++;
			}
			else
			{
				break;
			}
		}
		// If a row overflowed, i is that row, so bottomIndex includes the partly visible row.
		// Example for type 1 with screenHeight 100 and a 12-pixel font: 86 shrinks through 71, 55,
		// 52, 37, 21, 18 and 0 (after the Login button), the next spacer gives -3, so i and
		// bottomIndex are 7.
		bottomIndex = spaceLeft < 0 ? i : i - 1;
		int initialIndex = 0;
		switch (screenType)
		{
			// These screens focus their first button: Login on type 1 and Resend Code on type 22.
			case 1:
			case 22:
				while (getItemType(initialIndex) != BUTTON)
				{
					initialIndex++;
				}
				break;
			// These are message screens, so focus stays on topIndex, which is 0 at this point.
			case 2:
			case 9:
			case 11:
			case 16:
			case 17:
			case 18:
			case 20:
			case 21:
			case 23:
			case 25:
				initialIndex = topIndex;
				break;
			case 19:
				// When a user name was passed in, focus goes to bottomIndex, the last row the
				// first layout pass reached, and not to the already filled field.
				if (parameter != null)
					initialIndex = bottomIndex;
				else
					initialIndex = 0;
				break;
			default:
				// All other types focus their first TEXT, PASSWORD or BUTTON row. On type 0 that
				// is row 1, the User Name field.
				while (getItemType(initialIndex) != BUTTON && getItemType(initialIndex) != TEXT && getItemType(initialIndex) != PASSWORD && initialIndex < items.size())
				{
					initialIndex++;
				}
		}
		// selectItem also moves the window if the chosen row lies below bottomIndex.
		selectItem(initialIndex);
	}

	/**
	 * Moves the window down one row when the form is taller than the screen. The measuring pass
	 * always starts at row 0, so it only tests whether the whole form overflows, not where the
	 * window currently is. Once bottomIndex is the last row the indexes stop moving, but
	 * scrollState is still set to 1, so paint anchors the last row at the bottom. Focus is not
	 * changed.
	 */
	public final void scrollDown()
	{
		synchronized (this)
		{
			if (bottomIndex <= getItemCount() - 1)
			{
				int spaceLeft = screenHeight - rowHeight;
				int i = 0;
				while (i < getItemCount())
				{
					spaceLeft = measureItem(i, spaceLeft);
					if (spaceLeft >= 0)
					{
						i++;
					}
					else
					{
						break;
					}
				}
				if (spaceLeft < 0)
				{
					if (bottomIndex < getItemCount() - 1)
					{
						bottomIndex++;
						topIndex++;
					}
					scrollState = 1;
				}
			}
		}
	}

	/**
	 * Moves focus to the next row that can take it. It scrolls only when that row is at or past
	 * bottomIndex. If no such row follows, focus and window stay as they are.
	 */
	public final void selectNext()
	{
		synchronized (this)
		{
			if (selectedIndex < getItemCount() - 1)
			{
				int i = selectedIndex + 1;
				while (i <= getItemCount() - 1)
				{
					// skip items that cannot take the focus
					if (getItemType(i) != TEXT && getItemType(i) != PASSWORD && getItemType(i) != BUTTON && (getItemType(i) != CHECKBOX || (getItemType(i) == CHECKBOX && !isToggle(i))))
					{
						i++;
					}
					else
					{
						break;
					}
				}
				if (i > getItemCount() - 1)
				{
					return;
				}
				else if (i >= bottomIndex)
				{
					selectItem(i);
					// When focus lands on an option's first line, bottomIndex is pushed past the
					// option's continuation lines so the whole option is on screen.
					if (getItemType(i) == CHECKBOX)
					{
						while (i + 1 <= getItemCount() - 1 && getItemType(i + 1) == CHECKBOX && !isToggle(i + 1))
						{
							i++;
						}
					}
					bottomIndex = i;
					// The window is then rebuilt upward: rows are measured backward from
					// bottomIndex until one does not fit.
					int spaceLeft = screenHeight - rowHeight;
					i = bottomIndex;
					while (i >= 0)
					{
						spaceLeft = measureItem(i, spaceLeft);
						if (spaceLeft >= 0)
						{
							i--;
						}
						else
						{
							break;
						}
					}
					// A positive remainder means every row up to row 0 fitted, so i is -1 and
					// topIndex becomes 0 with top-down drawing. Otherwise the row that overflowed
					// becomes topIndex, partly hidden, and drawing switches to bottom-up so the
					// focused end is shown in full.
					if (spaceLeft > 0)
					{
						topIndex = i + 1;
						scrollState = 0;
					}
					else
					{
						topIndex = i;
						scrollState = 1;
					}
				}
				else
				{
					selectItem(i);
				}
			}
		}
	}

	/**
	 * Counterpart of scrollDown. The overflow test again measures from row 0. When the form is
	 * taller than the screen and topIndex is above 0, the window moves up one row and drawing
	 * returns to top-down. Focus is not changed.
	 */
	public final void scrollUp()
	{
		synchronized (this)
		{
			if (topIndex >= 0)
			{
				int spaceLeft = screenHeight - rowHeight;
				int i = 0;
				while (i < getItemCount())
				{
					spaceLeft = measureItem(i, spaceLeft);
					if (spaceLeft >= 0)
					{
						i++;
					}
					else
					{
						break;
					}
				}
				if (spaceLeft < 0)
				{
					if (topIndex > 0)
					{
						bottomIndex--;
						topIndex--;
					}
					scrollState = 0;
				}
			}
		}
	}

	/**
	 * Moves focus back to the previous row that can take focus, skipping spacers, labels and the
	 * continuation lines of options.
	 */
	public final void selectPrevious()
	{
		synchronized (this)
		{
			if (selectedIndex > 0)
			{
				int i = selectedIndex - 1;
				while (i > 0)
				{
					if (getItemType(i) == SPACER || getItemType(i) == LABEL || (getItemType(i) == CHECKBOX && (getItemType(i) == CHECKBOX && !isToggle(i))))
					{
						i--;
					}
					else
					{
						break;
					}
				}
				if (i > 0)
				{
					selectItem(i);
					// Walks i up over the labels and spacers directly above the new focus, so that
					// a field's caption comes into view with the field.
					for (; i - 1 >= 0 && (getItemType(i - 1) == SPACER || getItemType(i - 1) == LABEL); i--)
					{
					}
					// The window moves only if that caption start is at or above topIndex.
					// topIndex is set there, and bottomIndex becomes the first row, measured
					// downward, that does not fully fit.
					if (i <= topIndex)
					{
						topIndex = i;
						int spaceLeft = screenHeight - rowHeight;
						i = topIndex;
						while (i < getItemCount())
						{
							spaceLeft = measureItem(i, spaceLeft);
							if (spaceLeft >= 0)
							{
								i++;
							}
							else
							{
								break;
							}
						}
						bottomIndex = i;
						scrollState = 0;
					}
				}
			}
		}
	}

	/**
	 * Returns spaceLeft minus the height this row takes. For TEXT, PASSWORD, LABEL, SPACER, BUTTON
	 * and CHECKBOX, the amounts equal what the paint methods advance y by, so the layout here
	 * matches what is drawn.
	 */
	private int measureItem(final int itemIndex, final int spaceLeft)
	{
		switch (getItemType(itemIndex))
		{
			case TEXT:
			case PASSWORD:
				return spaceLeft - (fieldHeight + 2);
			case LABEL:
				return spaceLeft - (textHeight + 1);
			case SPACER:
				return spaceLeft - itemSpacing;
			case BUTTON:
				return spaceLeft - (buttonHeight + 2);
			case CHECKBOX:
				return spaceLeft - (itemHeight + 2);
			default:
				return 0;
		}
	}

	/**
	 * Finds fields by label, not by index. TEXT and PASSWORD rows are matched. The Password field
	 * is rebuilt as PASSWORD so its value is masked.
	 */
	public final synchronized void refreshCredentials(final String username, final String password, final byte loginMode)
	{
		int i = 0;
		while (i < getItemCount())
		{
			if (getItemType(i) == TEXT || getItemType(i) == PASSWORD)
			{
				if (getItemLabel(i).equals("User Name"))
				{
					items.setElementAt(new ListEntry(TEXT, "User Name", username), i);
				}
				else if (getItemLabel(i).equals("Password"))
				{
					items.setElementAt(new ListEntry(PASSWORD, "Password", password), i);
				}
			}
			else if (getItemType(i) == CHECKBOX && isToggle(i))
			{
				if (loginMode == 0)
				{
					items.setElementAt(new ListEntry(CHECKBOX, "Auto Login", false, true), i);
				}
				else
				{
					items.setElementAt(new ListEntry(CHECKBOX, "Auto Login", true, true), i);
				}
			}
			i++;
		}
	}

	/**
	 * Writes into rows 1 and 4 by position. On screen types 0, 1 and 26 these are the User Name
	 * and Password fields, and row 4 is rebuilt as PASSWORD in either case. When both strings are
	 * non-empty, focus is left where it was.
	 */
	public final synchronized void setCredentials(final String username, final String password)
	{
		items.setElementAt(new ListEntry(TEXT, "User Name", username), 1);
		items.setElementAt(new ListEntry(PASSWORD, "Password", password), 4);
		if (username != null && username.length() != 0 && password != null && password.length() != 0)
		{
			return;
		}
		// focus the first empty field, or the first button
		int i = 0;
		// The scan stops at whichever comes first, so an empty field that lies after a button is
		// not reached.
		while (i < items.size())
		{
			if (getItemType(i) == TEXT || getItemType(i) == PASSWORD)
			{
				if (getItemValue(i) == null || getItemValue(i).length() == 0)
				{
					break;
				}
			}
			else if (getItemType(i) == BUTTON)
			{
				break;
			}
			i++;
		}
		selectItem(i);
	}

	/**
	 * The accessors lock this object, as the scroll and select methods do before they call them,
	 * so every path takes this object's lock before the items Vector's own.
	 */
	public final synchronized int getItemCount()
	{
		return items.size();
	}

	public final synchronized int getItemType(final int index)
	{
		return ((ListEntry) items.elementAt(index)).type;
	}

	private synchronized boolean isToggle(final int index)
	{
		return ((ListEntry) items.elementAt(index)).toggle;
	}

	/**
	 * Reads the flag of this one row only; each line of a checkbox option has its own flag.
	 */
	public final synchronized boolean isChecked(final int index)
	{
		return ((ListEntry) items.elementAt(index)).checked;
	}

	/**
	 * Changes only this row; the other lines of the same option keep their own checked flag.
	 */
	public final synchronized void setChecked(final int index, final boolean checked)
	{
		((ListEntry) items.elementAt(index)).checked = checked;
	}

	/**
	 * Replaces the row's text in place; the next paint shows it.
	 */
	public final synchronized void setItemValue(final int index, final String value)
	{
		((ListEntry) items.elementAt(index)).value = value;
	}

	public final synchronized String getItemValue(final int index)
	{
		return ((ListEntry) items.elementAt(index)).value;
	}

	public final synchronized String getItemLabel(final int index)
	{
		return ((ListEntry) items.elementAt(index)).label;
	}

	/**
	 * Clears the screen to white and sets the small proportional font before any row is drawn.
	 * Type 2 also centres image 100 in the area below the header: with screenHeight 100, rowHeight
	 * 14 and a 40-pixel image, y is (100 - 14 + 1 - 40) / 2 + 15 = 38. scrollState chooses the
	 * drawing direction.
	 */
	public final void paint(final Graphics g)
	{
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (screenType == 2)
		{
			Image image = owner.loadImage(100);
			g.drawImage(image, (screenWidth - image.getWidth()) / 2, (screenHeight - rowHeight + 1 - image.getHeight()) / 2 + rowHeight + 1, Graphics.TOP | Graphics.LEFT);
		}
		if (scrollState == 0)
		{
			paintItems(g);
		}
		else
		{
			paintItemsFromBottom(g);
		}
	}

	/**
	 * Draws rows top-down from topIndex, starting just under the header. Each draw method returns
	 * the row's height, which moves y down, and drawing stops once y passes the bottom edge.
	 */
	private synchronized void paintItems(final Graphics g)
	{
		int y = rowHeight;
		int i = topIndex;
		while (y <= screenHeight && i <= getItemCount() - 1)
		{
			g.setStrokeStyle(Graphics.SOLID);
			switch (((ListEntry) items.elementAt(i)).type)
			{
				case TEXT:
					y += drawTextField(g, ((ListEntry) items.elementAt(i)).value, y, i == selectedIndex, false);
					break;
				case PASSWORD:
					y += drawTextField(g, ((ListEntry) items.elementAt(i)).value, y, i == selectedIndex, true);
					break;
				case LABEL:
					y += drawLabel(g, ((ListEntry) items.elementAt(i)).label, y);
					break;
				case SPACER:
					y += itemSpacing;
					break;
				case BUTTON:
					y += drawButton(g, ((ListEntry) items.elementAt(i)).label, itemMargin + 2, y, i == selectedIndex);
					break;
				case CHECKBOX:
					y += drawCheckboxItem(g, ((ListEntry) items.elementAt(i)).label, itemMargin + 2, y, i == selectedIndex, ((ListEntry) items.elementAt(i)).toggle, ((ListEntry) items.elementAt(i)).checked);
					break;
			}
			i++;
		}
		// The header is drawn after the rows so that it stays on top of them.
		paintHeader(g);
		if (topIndex > 0)
		{
			ChatApp.drawScrollUp(g, screenWidth - 7, rowHeight + 4);
		}
		// If y ended past screenHeight, the last drawn row was cut off, so a down arrow is shown.
		if (y > screenHeight)
		{
			ChatApp.drawScrollDown(g, screenWidth - 10, screenHeight - 7);
		}
	}

	/**
	 * Draws rows bottom-up from bottomIndex. The first row's top is at screenHeight - buttonHeight
	 * - 4, which is 80 for a 100-pixel screen with a 16-pixel button, and y moves up by each drawn
	 * row's height while it stays non-negative.
	 */
	private synchronized void paintItemsFromBottom(final Graphics g)
	{
		int y = (screenHeight - buttonHeight - 4);
		for (int i = bottomIndex; y >= 0 && i >= 0; i--)
		{
			switch (((ListEntry) items.elementAt(i)).type)
			{
				case TEXT:
					y -= drawTextField(g, ((ListEntry) items.elementAt(i)).value, y, i == selectedIndex, false);
					break;
				case PASSWORD:
					y -= drawTextField(g, ((ListEntry) items.elementAt(i)).value, y, i == selectedIndex, true);
					break;
				case LABEL:
					y -= drawLabel(g, ((ListEntry) items.elementAt(i)).label, y);
					break;
				case SPACER:
					y -= itemSpacing;
					break;
				case BUTTON:
					y -= drawButton(g, ((ListEntry) items.elementAt(i)).label, itemMargin + 2, y, i == selectedIndex);
					break;
				case CHECKBOX:
					y -= drawCheckboxItem(g, ((ListEntry) items.elementAt(i)).label, itemMargin + 2, y, i == selectedIndex, ((ListEntry) items.elementAt(i)).toggle, ((ListEntry) items.elementAt(i)).checked);
					break;
			}
		}
		// The header is painted last so that it covers any row that reached into the title bar.
		paintHeader(g);
		if (y < 0 && topIndex >= 0)
		{
			ChatApp.drawScrollUp(g, screenWidth - 7, rowHeight + 4);
		}
		// The down arrow is shown only while rows ran off the top and bottomIndex is not the last
		// row.
		if (y < 0 && bottomIndex != getItemCount() - 1)
		{
			ChatApp.drawScrollDown(g, screenWidth - 10, screenHeight - 7);
		}
	}

	/**
	 * Title bar: a light-blue fill two pixels in, the centred title, a frame around the bar and
	 * one around the whole screen.
	 */
	private void paintHeader(final Graphics g)
	{
		int x = 2;
		int y = 2;
		g.setColor(170, 204, 238);
		g.fillRect(x, y, screenWidth - 3, rowHeight - 1);
		g.setColor(0, 0, 0);
		// Half the baseline offset is taken off the bar's middle, which centres the text
		// vertically in the bar.
		g.drawString(title, screenWidth / 2, (rowHeight + 2) / 2 - g.getFont().getBaselinePosition() / 2, Graphics.TOP | Graphics.HCENTER);
		g.drawRect(0, 0, screenWidth - 1, rowHeight + 1);
		g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
	}

	private static int drawLabel(final Graphics g, final String label, final int y)
	{
		g.setColor(0, 0, 0);
		g.drawString(label, itemMargin, y + textHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.TOP | Graphics.LEFT);
		// The returned height is how far the caller moves y.
		return textHeight + 1;
	}

	/**
	 * A highlighted field gets a black frame with coloured bands inside it, and other fields get a
	 * grey frame. The value, masked if it is a password, is drawn 4 pixels in from the left. The
	 * method returns fieldHeight + 2.
	 */
	private int drawTextField(final Graphics g, final String value, final int y, final boolean highlight, final boolean password)
	{
		if (highlight)
		{
			g.setColor(0, 0, 0);
			g.drawRect(itemMargin, y, fieldWidth, fieldHeight);
			g.setColor(229, 151, 0);
			g.drawLine(itemMargin + 1, y + 1, itemMargin + 1 + fieldWidth - 2, y + 1);
			g.setColor(248, 179, 48);
			g.drawLine(itemMargin + 1, y + 2, itemMargin + 1 + fieldWidth - 2, y + 2);
			g.setColor(251, 202, 106);
			g.drawRect(itemMargin + 1, y + 2, 1, fieldHeight - 3);
			g.drawRect(itemMargin + fieldWidth - 2, y + 2, 1, fieldHeight - 3);
			g.setColor(253, 216, 137);
			g.drawLine(itemMargin + 1, y + fieldHeight - 2, itemMargin + 1 + fieldWidth - 2, y + fieldHeight - 2);
			g.setColor(255, 240, 207);
			g.drawLine(itemMargin + 1, y + fieldHeight - 1, itemMargin + 1 + fieldWidth - 2, y + fieldHeight - 1);
		}
		else
		{
			g.setColor(60, 60, 60);
			g.drawRect(itemMargin, y, fieldWidth, fieldHeight);
		}
		if (value != null && value.length() > 0)
		{
			String text = value;
			if (password)
			{
				// password
				StringBuffer buffer = new StringBuffer();
				// One asterisk per character, so the length of the password shows but not its
				// content.
				for (int i = 0; i < text.length(); i++)
				{
					buffer.append('*');
				}
				text = buffer.toString();
			}
			g.setColor(0, 0, 0);
			// The text is passed to ChatApp.truncate with the field width less 6 pixels of
			// padding.
			g.drawString(ChatApp.truncate(text, fieldWidth - 6, g), itemMargin + 4, y + fieldHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.TOP | Graphics.LEFT);
		}
		return fieldHeight + 2;
	}

	/**
	 * The button's width follows its label: text width plus 10, so a 40-pixel label gives x2 = x +
	 * 50. The top and left edges are drawn lighter than the right and bottom edges, and each line
	 * stops one pixel short, leaving the corners open. A highlighted button also gets coloured
	 * bands inside its border.
	 */
	private int drawButton(final Graphics g, final String text, final int x, final int y, final boolean highlight)
	{
		final int x1 = x;
		final int y1 = y;
		final int x2 = x + g.getFont().stringWidth(text) + 10;
		final int y2 = y + buttonHeight;
		g.setColor(148, 149, 162);
		g.drawLine(x1, y2 - 1, x1, y1 + 1);
		g.drawLine(x1 + 1, y1, x2 - 1, y1);
		g.setColor(90, 91, 100);
		g.drawLine(x2, y1 + 1, x2, y2 - 1);
		g.drawLine(x2 - 1, y2, x1 + 1, y2);
		// Fills the button one pixel row at a time, with the colour for each row taken from
		// ContactList.blendColor between the two end colours.
		for (int i = y1 + 1; i <= y2 - 1; i++)
		{
			// Each row's colour depends on how far i lies between the first and last inner rows,
			// running from white to light blue.
			int[] gradient = ContactList.blendColor(255, 255, 255, 188, 212, 246, i, y1 + 1, y2 - 1);
			g.setColor(gradient[0], gradient[1], gradient[2]);
			g.drawLine(x1 + 1, i, x2 - 1, i);
		}
		if (highlight)
		{
			g.setColor(255, 240, 207);
			g.drawLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
			g.setColor(253, 216, 137);
			g.drawLine(x1 + 1, y1 + 2, x2 - 1, y1 + 2);
			g.setColor(251, 202, 106);
			g.drawRect(x1 + 1, y1 + 2, 1, y2 - y1 - 3);
			g.drawRect(x2 - 2, y1 + 2, 1, y2 - y1 - 3);
			g.setColor(248, 179, 48);
			g.drawLine(x1 + 1, y2 - 2, x2 - 1, y2 - 2);
			g.setColor(229, 151, 0);
			g.drawLine(x1 + 1, y2 - 1, x2 - 1, y2 - 1);
		}
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0, 0, 0);
		// The label starts 6 pixels in and is centred vertically by its baseline within the
		// button's height.
		g.drawString(text, x1 + 6, y1 + (y2 - y1 - g.getFont().getBaselinePosition()) / 2, Graphics.TOP | Graphics.LEFT);
		return buttonHeight + 2;
	}

	/**
	 * Only an option's first line, where toggle is set, draws a box image. The image number
	 * depends on both the highlight and the checked flag. Continuation lines draw only their text,
	 * at the same indent, so the lines of an option line up.
	 */
	private int drawCheckboxItem(final Graphics g, final String label, final int x, final int y, final boolean highlight, final boolean toggle, final boolean checked)
	{
		g.setColor(0, 0, 0);
		if (toggle)
		{
			Image image;
			if (highlight)
			{
				image = owner.loadImage(checked ? 74 : 73);
			}
			else
			{
				image = owner.loadImage(checked ? 72 : 71);
			}
			g.drawImage(image, x, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0, 0, 0);
		g.drawString(label, x + itemMargin + 12, y + itemHeight / 2 - g.getFont().getBaselinePosition() / 2, Graphics.TOP | Graphics.LEFT);
		return itemHeight + 2;
	}

	/**
	 * Moves the window one step at most and never measures rows. An index past bottomIndex makes
	 * it the new bottomIndex and advances topIndex by one. An index above topIndex becomes
	 * topIndex and pulls bottomIndex up one. selectNext and selectPrevious rebuild the window
	 * themselves after calling this.
	 */
	public final synchronized void selectItem(final int index)
	{
		if (index > bottomIndex)
		{
			topIndex++;
			bottomIndex = index;
		}
		else if (index < topIndex)
		{
			topIndex = index;
			bottomIndex--;
		}
		selectedIndex = index;
	}

	private synchronized void addWrappedText(final String text)
	{
		// wrap the text to screen width
		int wordCount = 0;
		int startPos = 0;
		String word = null;
		String currentLine = "";
		// Words are counted as spaces plus one, so empty text adds no rows, and each extra space
		// in a run of spaces adds an empty word.
		if (text.length() > 0)
		{
			do
			{
				wordCount++;
			}
			while ((startPos = text.indexOf(' ', startPos) + 1) > 0);
		}
		startPos = 0;
		for (int i = 0; i < wordCount; i++)
		{
			if (i < wordCount - 1)
			{
				word = text.substring(startPos, text.indexOf(' ', startPos));
				startPos = text.indexOf(' ', startPos) + 1;
			}
			else
			{
				word = text.substring(startPos, text.length());
			}
			// A word is added to the line while the widened line, measured in the canvas font,
			// still fits wrapWidth. Otherwise the line so far becomes a LABEL row and the word
			// starts the next line. A single word wider than wrapWidth is not split.
			if (currentLine.length() > 0 && owner.canvas.getFont().stringWidth(currentLine + ' ' + word) <= wrapWidth)
			{
				currentLine = currentLine + ' ' + word;
			}
			else if (currentLine.length() == 0 && owner.canvas.getFont().stringWidth(word) <= wrapWidth)
			{
				currentLine = currentLine + word;
			}
			else
			{
				items.addElement(new ListEntry(LABEL, currentLine));
				currentLine = word;
			}
			// After the last word the current line is always written as a final row.
			if (i + 1 == wordCount)
			{
				items.addElement(new ListEntry(LABEL, currentLine));
			}
		}
	}

	/**
	 * Same wrapping as addWrappedText, but the width is reduced by 16 + 3 + itemMargin for the box
	 * and its gap. With itemMargin 4, that is wrapWidth - 23. Every row is labelled with its line
	 * of text and holds option as its value. Only the first row has toggle set.
	 */
	private synchronized void addWrappedOption(final String text, final boolean checked, final String option)
	{
		int wordCount = 0;
		int startPos = 0;
		String word = null;
		String currentLine = "";
		if (text.length() > 0)
		{
			do
			{
				wordCount++;
			}
			while ((startPos = text.indexOf(' ', startPos) + 1) > 0);
		}
		startPos = 0;
		boolean firstLine = true;
		for (int i = 0; i < wordCount; i++)
		{
			if (i < wordCount - 1)
			{
				word = text.substring(startPos, text.indexOf(' ', startPos));
				startPos = text.indexOf(' ', startPos) + 1;
			}
			else
			{
				word = text.substring(startPos, text.length());
			}
			// For a 176-pixel screen, wrapWidth is 170, so each option line may be at most 147
			// pixels wide.
			if (currentLine.length() > 0 && owner.canvas.getFont().stringWidth(currentLine + ' ' + word) <= wrapWidth - 16 - 3 - itemMargin)
			{
				currentLine = currentLine + ' ' + word;
			}
			else if (currentLine.length() == 0 && owner.canvas.getFont().stringWidth(word) <= wrapWidth - 16 - 3 - itemMargin)
			{
				currentLine = currentLine + word;
			}
			else
			{
				// The first row written gets toggle true. That makes it the line that takes focus
				// and draws the box, while selectNext and selectPrevious skip the later rows.
				if (firstLine)
				{
					items.addElement(new ListEntry(CHECKBOX, currentLine, option, checked, true));
					firstLine = false;
				}
				else
				{
					items.addElement(new ListEntry(CHECKBOX, currentLine, option, checked, false));
				}
				currentLine = word;
			}
			if (i + 1 == wordCount)
			{
				if (firstLine)
				{
					items.addElement(new ListEntry(CHECKBOX, currentLine, option, checked, true));
					firstLine = false;
				}
				else
				{
					items.addElement(new ListEntry(CHECKBOX, currentLine, option, checked, false));
				}
			}
		}
	}

	// one row of the form; toggle marks the first line of a checkbox option
	private static final class ListEntry
	{
		public boolean toggle;
		/**
		 * Stored per row, so every line of a checkbox option has its own copy, set from the same
		 * initial value.
		 */
		public boolean checked;
		/**
		 * Field text for TEXT and PASSWORD rows. For option rows it holds the option key passed to
		 * addWrappedOption.
		 */
		public String value;
		/**
		 * The text shown on LABEL, BUTTON and checkbox rows, and the name refreshCredentials
		 * matches fields by.
		 */
		public String label;
		public int type;

		ListEntry(final int type, final String label)
		{
			this(type, label, null);
		}

		ListEntry(final int type, final String label, final String value)
		{
			this.toggle = false;
			this.value = value;
			this.type = type;
			this.label = label;
		}

		/**
		 * Sets checked, with toggle false and value null.
		 */
		ListEntry(final int type, final String label, final boolean checked)
		{
			this(type, label, checked, false);
		}

		/**
		 * value is left null; this form is used for flag-only rows such as Auto Login.
		 */
		ListEntry(final int type, final String label, final boolean checked, final boolean toggle)
		{
			this.toggle = toggle;
			this.checked = checked;
			this.type = type;
			this.label = label;
		}

		/**
		 * Used for option rows: it sets both flags through the four-argument form, then adds the
		 * option key as the value.
		 */
		ListEntry(final int type, final String label, final String value, final boolean checked, final boolean toggle)
		{
			this(type, label, checked, toggle);
			this.value = value;
		}
	}
}
