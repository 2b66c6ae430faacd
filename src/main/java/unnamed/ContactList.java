/*
 * Shows open conversations as a strip of slanted tabs, with a fixed "Contacts" tab at index -1 to
 * the left of every conversation. Each conversation is a MessageBox kept in items. Incoming
 * messages and status changes are routed to a matching box, and a new box is appended when none
 * matches. Boxes that change while another tab is selected get their dirty flag set. The fields
 * selected, topIndex and bottomIndex pick the current tab and the visible window, and paint reads
 * them while holding the items lock. Most public methods take that lock so that list changes and
 * painting do not interleave.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ContactList {
	/**
	 * Copied from MainCanvas when the class is initialised, so later changes to the canvas size
	 * are not seen here; height is used as the strip's height in pixels.
	 */
	public static int width = MainCanvas.canvasWidth;
	public static int height = MainCanvas.canvasHeight;
	private MainCanvas app;
	private Vector items;
	/**
	 * The first and last visible tab indices, where -1 means the Contacts tab; they are usually
	 * one apart, so two tabs show at once.
	 */
	private int topIndex;
	public int selected;
	private int bottomIndex;
	private Roster roster;

	public ContactList(final MainCanvas app, final Roster roster) {
		this.app = app;
		this.roster = roster;
		items = new Vector();
		topIndex = -1;
		bottomIndex = -1;
		selected = -1;
	}

	public final MessageBox getItem(final int index) {
		return (MessageBox) items.elementAt(index);
	}

	public final void updateStatus(final int id, final int status) {
		synchronized (items) {
			int index = -1;
			for (int i = 0; i < items.size(); ++i) {
				// Matches on getIndex() against the roster id; a box whose index is -1 never
				// matches.
				if (((MessageBox) items.elementAt(i)).getIndex() != -1 && ((MessageBox) items.elementAt(i)).getIndex() == id) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				if (((MessageBox) items.elementAt(index)).getType() != status) {
					// Status codes other than 1, 2, 3, 4 and 99 add no info line but still fall
					// through to the unread marking below.
					switch (status) {
					case 1: {
						((MessageBox) items.elementAt(index)).addMessage(3, "Info", new StringBuffer(String.valueOf(((MessageBox) items.elementAt(index)).getName())).append(" is online").toString().trim());
						break;
					}
					case 2: {
						((MessageBox) items.elementAt(index)).addMessage(3, "Info", new StringBuffer(String.valueOf(((MessageBox) items.elementAt(index)).getName())).append(" is roaming").toString().trim());
						break;
					}
					case 3: {
						((MessageBox) items.elementAt(index)).addMessage(3, "Info", new StringBuffer(String.valueOf(((MessageBox) items.elementAt(index)).getName())).append(" is busy").toString().trim());
						break;
					}
					case 4: {
						((MessageBox) items.elementAt(index)).addMessage(3, "Info", new StringBuffer(String.valueOf(((MessageBox) items.elementAt(index)).getName())).append(" is away").toString().trim());
						break;
					}
					case 99: {
						((MessageBox) items.elementAt(index)).addMessage(3, "Info", new StringBuffer(String.valueOf(((MessageBox) items.elementAt(index)).getName())).append(" is offline").toString().trim());
						break;
					}
					}
					// The currently shown box is never flagged, so only background tabs blink.
					if (selected != index && !((MessageBox) items.elementAt(index)).dirty) {
						((MessageBox) items.elementAt(index)).dirty = true;
						app.requestRepaint();
					}
					// Setting 2 switches on an alert, and setting 3 chooses which one applySetting
					// runs.
					if (MainCanvas.getSetting(2) == 1) {
						app.applySetting(MainCanvas.getSetting(3));
					}
				}
			}
		}
	}

	public final String getSelectedName() {
		synchronized (items) {
			// A box with null text is dropped as a side effect, and callers get null back.
			if (((MessageBox) items.elementAt(selected)).text == null) {
				removeSelected();
				return null;
			}
			return ((MessageBox) items.elementAt(selected)).text;
		}
	}

	public final void removeSelected() {
		synchronized (items) {
			// The element is removed before the index checks, so the checks below compare against
			// the already shrunk list.
			items.removeElementAt(selected);
			if (selected != -1) {
				if (selected == bottomIndex) {
					// This runs only when the removed tab was rightmost and bottomIndex now points
					// past the end. For example, with items [A,B], top 0, bottom 1 and selected 1,
					// removing B leaves size 1, so selected and bottom become 0 and top becomes
					// -1.
					if ((items.size() <= 0 || bottomIndex != 0) && bottomIndex > items.size() - 1) {
						// If the last item was removed, only the Contacts tab remains, and
						// topIndex is already -1.
						if (items.size() == 0 && bottomIndex == 0) {
							--selected;
							--bottomIndex;
						} else {
							--selected;
							--bottomIndex;
							--topIndex;
						}
					}
				} else if (selected == topIndex) {
					--selected;
					--topIndex;
					--bottomIndex;
				}
			}
			// Mode 2 is used while the Contacts tab is selected, and mode 3 while a conversation
			// is selected.
			MainCanvas.setMode((selected == -1) ? 2 : 3);
		}
	}

	public final void mergeContact(final ChatMessage chat, final int fieldType) {
		synchronized (items) {
			int index = -1;
			for (int i = 0; i < items.size(); ++i) {
				// A box matches the chat if its target or its url is equal, and the box is
				// re-pointed at the new ChatMessage object.
				if (((MessageBox) items.elementAt(i)).getTarget() != null && ((MessageBox) items.elementAt(i)).getTarget().equals(chat.target) || ((MessageBox) items.elementAt(i)).getUrl() != null && ((MessageBox) items.elementAt(i)).getUrl().equals(chat.url)) {
					((MessageBox) items.elementAt(i)).entry = chat;
					index = i;
					break;
				}
			}
			if (index != -1) {
				((MessageBox) items.elementAt(index)).type = fieldType;
				setSelected(index);
				if (((MessageBox) items.elementAt(index)).dirty) {
					((MessageBox) items.elementAt(index)).dirty = false;
					// Opening a flagged conversation here consumes one unread count, and the
					// global flag clears when the count reaches zero.
					--app.unreadCount;
					if (app.unreadCount <= 0) {
						app.hasUnread = false;
					}
				}
			} else {
				items.addElement(new MessageBox(app, chat, fieldType, null));
				// A new box becomes the rightmost tab, and the window shows it with its left
				// neighbour.
				topIndex = items.size() - 2;
				bottomIndex = items.size() - 1;
				this.selected = bottomIndex;
			}
			app.viewOffset = 0;
			MainCanvas.setMode(3);
		}
	}

	public final void receiveMessage(int messageType, final int contactId, final String text, int fieldType, final String key, final String sender, final int chatType, final String chatName) {
		synchronized (items) {
			int index = -1;
			for (int i = 0; i < items.size(); ++i) {
				final MessageBox box = (MessageBox) items.elementAt(i);
				// The key is compared with the target when fieldType is 1 and with the url when
				// fieldType is 4; chatType 3 instead matches a box by its chat name held in text.
				if (key != null && fieldType == 1 && box.getTarget() != null && box.getTarget().equals(key)) {
					index = i;
					break;
				}
				if (key != null && fieldType == 4 && box.getUrl() != null && box.getUrl().equals(key)) {
					index = i;
					break;
				}
				if (chatType == 3 && box.text != null && box.text.equals(chatName)) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				if (chatType == 3) {
					// In chat type 3, a line whose sender is the chat itself is shown as message
					// type 3, the same type used for info lines.
					if (chatName.equals(sender)) {
						messageType = 3;
					}
					((MessageBox) items.elementAt(index)).addMessage(messageType, sender, text.trim());
				} else {
					((MessageBox) items.elementAt(index)).addMessage(messageType, ((MessageBox) items.elementAt(index)).getName(), text.trim());
				}
			} else {
				MessageBox box;
				if (chatType == 3) {
					box = new MessageBox(app, null, fieldType, chatName);
					if (chatName.equals(sender)) {
						messageType = 3;
					}
				} else if (contactId != -1) {
					// With a known contact id, the box is built from that roster entry's chat;
					// otherwise a bare ChatMessage is made from the key alone.
					box = new MessageBox(app, Roster.findEntry(roster.getEntryId(contactId)).getChat(), fieldType, null);
				} else {
					final ChatMessage chat;
					(chat = new ChatMessage(key, -1, -1, 0)).setParam(57, key);
					box = new MessageBox(app, chat, fieldType, null);
				}
				items.addElement(box);
				index = items.size() - 1;
				// This widens the window only when it has collapsed to a single tab, so a visible
				// pair is not disturbed.
				if (bottomIndex == topIndex) {
					bottomIndex = index;
				}
				((MessageBox) items.elementAt(items.size() - 1)).addMessage(messageType, (box.getName() != null) ? box.getName() : chatName, text.trim());
				if (chatType == 3) {
					setSelected(index);
					MainCanvas.setMode(3);
				}
			}
			if (selected != index && !((MessageBox) items.elementAt(index)).dirty) {
				((MessageBox) items.elementAt(index)).dirty = true;
				app.requestRepaint();
			}
			if (MainCanvas.getSetting(2) == 1) {
				app.applySetting(MainCanvas.getSetting(3));
			}
		}
	}

	public final void paint(final Graphics g) {
		synchronized (items) {
			// Background gradient, one line per row from 0 to height-2; for example, row 0 gets
			// the first colour exactly.
			for (int i = 0; i < height - 1; ++i) {
				final int[] color = blendColor(197, 218, 247, 243, 248, 254, i, 0, height - 2);
				g.setColor(color[0], color[1], color[2]);
				g.drawLine(0, i, width, i);
			}
			g.setColor(59, 97, 156);
			g.drawLine(0, height - 1, width, height - 1);
			// A topIndex above -1 means tabs, at least the Contacts tab, are hidden to the left,
			// so a left arrow is drawn.
			if (topIndex > -1) {
				boolean unreadLeft = false;
				for (int j = 0; j < topIndex; ++j) {
					if (((MessageBox) items.elementAt(j)).dirty) {
						unreadLeft = true;
						break;
					}
				}
				final int arrowY = height / 2 + 3;
				// When a hidden tab is flagged, the arrow is drawn with an orange fill only while
				// app.blink is true, so it flashes; otherwise a plain outline is drawn.
				if (unreadLeft) {
					if (app.blink) {
						g.setColor(0, 0, 0);
						g.drawLine(1, arrowY - 4, 5, arrowY - 8);
						g.drawLine(5, arrowY - 8, 5, arrowY);
						g.drawLine(5, arrowY, 1, arrowY - 4);
						g.setColor(255, 128, 0);
						g.drawLine(2, arrowY - 4, 2, arrowY - 4);
						g.drawLine(3, arrowY - 5, 3, arrowY - 3);
						g.drawLine(4, arrowY - 6, 4, arrowY - 2);
					}
				} else {
					g.setColor(0, 0, 0);
					g.drawLine(1, arrowY - 4, 5, arrowY - 8);
					g.drawLine(5, arrowY - 8, 5, arrowY);
					g.drawLine(5, arrowY, 1, arrowY - 4);
				}
			}
			boolean unreadRight = false;
			// The right side mirrors the left and scans the tabs hidden past bottomIndex.
			if (bottomIndex < items.size() - 1) {
				for (int k = items.size() - 1; k > bottomIndex; --k) {
					if (((MessageBox) items.elementAt(k)).dirty) {
						unreadRight = true;
						break;
					}
				}
				final int arrowY = height / 2 + 3;
				if (unreadRight) {
					if (app.blink) {
						g.setColor(0, 0, 0);
						g.drawLine(width - 2, arrowY - 4, width - 6, arrowY - 8);
						g.drawLine(width - 6, arrowY - 8, width - 6, arrowY);
						g.drawLine(width - 6, arrowY, width - 2, arrowY - 4);
						g.setColor(255, 128, 0);
						g.drawLine(width - 5, arrowY - 6, width - 5, arrowY - 2);
						g.drawLine(width - 4, arrowY - 5, width - 4, arrowY - 3);
						g.drawLine(width - 3, arrowY - 4, width - 3, arrowY - 4);
					}
				} else {
					g.setColor(0, 0, 0);
					g.drawLine(width - 2, arrowY - 4, width - 6, arrowY - 8);
					g.drawLine(width - 6, arrowY - 8, width - 6, arrowY);
					g.drawLine(width - 6, arrowY, width - 2, arrowY - 4);
				}
			}
			drawItems(g);
		}
	}

	private int drawRow(final int x, final int index, final boolean active, final Graphics g) {
		// Two tabs share the width minus 12 pixels of margin; for a width of 176 each tab is 82
		// pixels wide.
		final int tabWidth = (width - 12) / 2;
		g.setColor(59, 97, 156);
		g.drawLine(x, height - 1, x + height - 1, 0);
		g.drawLine(x + height - 1, 0, x + tabWidth, 0);
		g.drawLine(x + tabWidth, 0, x + tabWidth, height - 1);
		g.setColor(255, 255, 255);
		g.drawLine(x + 2, height - 2, x + height - 1, 1);
		g.drawLine(x + height - 1, 1, x + tabWidth - 1, 1);
		g.drawLine(x + tabWidth - 1, 2, x + tabWidth - 1, active ? (height - 1) : (height - 2));
		// The fill shrinks by one pixel per row from the left, following the slanted edge drawn
		// above.
		for (int i = 2; i <= height - 2; ++i) {
			int[] color;
			if (active) {
				color = blendColor(213, 230, 251, 142, 179, 231, i, 3, height - 1);
			} else if (index == -1 || index >= items.size() || !((MessageBox) items.elementAt(index)).dirty) {
				color = blendColor(228, 238, 252, 192, 216, 249, i, 3, height - 2);
			} else if (app.blink) {
				color = blendColor(245, 194, 88, 255, 128, 0, i, 3, height - 2);
			} else {
				color = blendColor(228, 238, 252, 192, 216, 249, i, 3, height - 2);
			}
			g.setColor(color[0], color[1], color[2]);
			g.drawLine(x + height + 1 - i, i, x + tabWidth - 2, i);
		}
		// The selected tab's bottom edge is painted in its fill colour so it joins the area below
		// instead of being closed off.
		if (active) {
			g.setColor(142, 179, 231);
			g.drawLine(x + 2, height - 1, x + tabWidth - 1, height - 1);
			g.setColor(255, 255, 255);
			g.drawLine(x + 1, height - 1, x + 1, height - 1);
			g.drawLine(x + tabWidth - 1, height - 1, x + tabWidth - 1, height - 1);
		}
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, active ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
		String label = null;
		// Group chats show their chat name from text, others show the contact name, and index -1
		// shows the Contacts label.
		if (index != -1) {
			if (((MessageBox) items.elementAt(index)).text != null) {
				label = MainCanvas.truncateText(((MessageBox) items.elementAt(index)).text, tabWidth - height, g);
			} else {
				label = MainCanvas.truncateText(((MessageBox) items.elementAt(index)).getName(), tabWidth - height, g);
			}
		} else {
			label = MainCanvas.truncateText("Contacts", tabWidth - height, g);
		}
		// The label is centred in the part of the tab right of the slant, which is tabWidth -
		// height pixels wide.
		final int textX = x + height + (tabWidth - height) / 2 - g.getFont().stringWidth(label) / 2;
		g.setColor(0, 0, 0);
		g.drawString(label, textX, 2, Graphics.TOP | Graphics.LEFT);
		return tabWidth;
	}

	private void drawItems(final Graphics g) {
		int selectedX = 8;
		int x = 8;
		// Start at the rightmost visible tab; each step is tabWidth - height/2, so neighbouring
		// tabs overlap by half the strip's height. For example, with width 176, height 20, top -1
		// and bottom 0, tab 0 is drawn at 80 and the Contacts tab at 8.
		for (int i = topIndex; i < bottomIndex; ++i) {
			x += (width - 12) / 2 - height / 2;
		}
		// Draw the visible tabs right to left; the selected one is drawn last, on top
		for (int i = bottomIndex; i >= topIndex; --i) {
			if (i == selected) {
				selectedX = x;
				x -= (width - 12) / 2 - height / 2;
			} else {
				x -= drawRow(x, i, false, g) - height / 2;
			}
		}
		// An empty list always draws the Contacts tab as active, whatever selected holds.
		drawRow(selectedX, (items.size() == 0) ? -1 : selected, true, g);
	}

	public final void setSelected(final int index) {
		// The window is placed so the selected tab is rightmost; for -1 it shows the Contacts tab,
		// plus tab 0 if one exists.
		selected = index;
		if (index != -1) {
			this.bottomIndex = index;
			this.topIndex = index - 1;
		} else {
			this.topIndex = -1;
			this.bottomIndex = ((items.size() > 0) ? (index + 1) : this.topIndex);
		}
	}

	// Linear interpolation between two RGB colours for position pos in the range start..end
	public static int[] blendColor(final int r1, final int g1, final int b1, final int r2, final int g2, final int b2, final int pos, final int start, final int end) {
		return new int[] { (r2 * (pos - start) + r1 * (end - pos)) / (end - start), (g2 * (pos - start) + g1 * (end - pos)) / (end - start), (b2 * (pos - start) + b1 * (end - pos)) / (end - start) };
	}

	public final void selectPrevious() {
		synchronized (items) {
			if (selected > -1) {
				--selected;
				// Moving left past the window's edge slides the whole window by one, so it stays
				// the same width.
				if (selected < topIndex) {
					--topIndex;
					--bottomIndex;
				}
			}
			// Visiting a flagged tab clears its flag and refreshes the canvas.
			if (selected != -1 && ((MessageBox) items.elementAt(selected)).dirty) {
				((MessageBox) items.elementAt(selected)).dirty = false;
				app.refresh();
				MainCanvas.setMode(3);
			} else if (selected == -1) {
				MainCanvas.setMode(2);
			} else {
				MainCanvas.setMode(3);
			}
		}
	}

	public final void selectNext() {
		synchronized (items) {
			// The last item is the right limit, so selected never goes past items.size()-1.
			if (selected < items.size() - 1) {
				++selected;
				if (selected > bottomIndex) {
					++topIndex;
					++bottomIndex;
				}
			}
			if (selected != -1 && ((MessageBox) items.elementAt(selected)).dirty) {
				((MessageBox) items.elementAt(selected)).dirty = false;
				app.refresh();
				MainCanvas.setMode(3);
			} else if (selected == -1) {
				MainCanvas.setMode(2);
			} else {
				MainCanvas.setMode(3);
			}
		}
	}
}
