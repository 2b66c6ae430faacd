package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ContactList {
	public static int width = MainCanvas.canvasWidth;
	public static int height = MainCanvas.canvasHeight;
	private MainCanvas app;
	private Vector items;
	private int topIndex;
	public int selected;
	private int bottomIndex;
	private Roster roster;

	public ContactList(final MainCanvas app, final Roster roster) {
		this.app = app;
		this.roster = roster;
		items = new Vector();
		int topIndex;
		this.topIndex = (topIndex = -1);
		bottomIndex = topIndex;
		selected = -1;
	}

	public final MessageBox getItem(final int n) {
		return (MessageBox) items.elementAt(n);
	}

	public final void updateStatus(final int n, final int n2) {
		synchronized (items) {
			int index = -1;
			for (int i = 0; i < items.size(); ++i) {
				if (((MessageBox) items.elementAt(i)).getIndex() != -1 && ((MessageBox) items.elementAt(i)).getIndex() == n) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				if (((MessageBox) items.elementAt(index)).getType() != n2) {
					switch (n2) {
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
					if (selected != index && !((MessageBox) items.elementAt(index)).dirty) {
						((MessageBox) items.elementAt(index)).dirty = true;
						app.requestRepaint();
					}
					if (MainCanvas.getSetting(2) == 1) {
						app.applySetting(MainCanvas.getSetting(3));
					}
				}
			}
		}
	}

	public final String getSelectedName() {
		synchronized (items) {
			if (((MessageBox) items.elementAt(selected)).text == null) {
				removeSelected();
				return null;
			}
			return ((MessageBox) items.elementAt(selected)).text;
		}
	}

	public final void removeSelected() {
		synchronized (items) {
			items.removeElementAt(selected);
			if (selected != -1) {
				if (selected == bottomIndex) {
					if ((items.size() <= 0 || bottomIndex != 0) && bottomIndex > items.size() - 1) {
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
			MainCanvas.setMode((selected == -1) ? 2 : 3);
		}
	}

	public final void mergeContact(final ChatMessage chat, final int selected) {
		synchronized (items) {
			int index = -1;
			for (int i = 0; i < items.size(); ++i) {
				if (((MessageBox) items.elementAt(i)).getTarget() != null && ((MessageBox) items.elementAt(i)).getTarget().equals(chat.target) || ((MessageBox) items.elementAt(i)).getUrl() != null && ((MessageBox) items.elementAt(i)).getUrl().equals(chat.url)) {
					((MessageBox) items.elementAt(i)).entry = chat;
					index = i;
					break;
				}
			}
			if (index != -1) {
				((MessageBox) items.elementAt(index)).type = selected;
				setSelected(index);
				if (((MessageBox) items.elementAt(index)).dirty) {
					((MessageBox) items.elementAt(index)).dirty = false;
					--app.unreadCount;
					if (app.unreadCount <= 0) {
						app.hasUnread = false;
					}
				}
			} else {
				final MessageBox e = new MessageBox(app, chat, selected, null);
				items.addElement(e);
				topIndex = items.size() - 2;
				bottomIndex = items.size() - 1;
				this.selected = bottomIndex;
			}
			app.viewOffset = 0;
			MainCanvas.setMode(3);
		}
	}

	public final void receiveMessage(int lastIndex, final int n, final String s, int n2, final String lastUrl, final String lastFrom, final int n3, final String last) {
		synchronized (items) {
			int index = -1;
			final MessageBox messageBox = null;
			for (int i = 0; i < items.size(); ++i) {
				final MessageBox messageBox2 = (MessageBox) items.elementAt(i);
				if (lastUrl != null && n2 == 1 && messageBox2.getTarget() != null && messageBox2.getTarget().equals(lastUrl)) {
					index = i;
					break;
				}
				if (lastUrl != null && n2 == 4 && messageBox2.getUrl() != null && messageBox2.getUrl().equals(lastUrl)) {
					index = i;
					break;
				}
				if (n3 == 3 && messageBox2.text != null && messageBox2.text.equals(last)) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				if (n3 == 3) {
					if (last.equals(lastFrom)) {
						lastIndex = 3;
					}
					((MessageBox) items.elementAt(index)).addMessage(lastIndex, lastFrom, s.trim());
				} else {
					((MessageBox) items.elementAt(index)).addMessage(lastIndex, ((MessageBox) items.elementAt(index)).getName(), s.trim());
				}
			} else {
				MessageBox messageBox3;
				if (n3 == 3) {
					messageBox3 = new MessageBox(app, null, n2, last);
					if (last.equals(lastFrom)) {
						lastIndex = 3;
					}
				} else if (n != -1) {
					messageBox3 = new MessageBox(app, Roster.findEntry(roster.getEntryId(n)).getChat(), n2, null);
				} else {
					final ChatMessage chat;
					(chat = new ChatMessage(lastUrl, -1, -1, 0)).setParam(57, lastUrl);
					messageBox3 = new MessageBox(app, chat, n2, null);
				}
				items.addElement(messageBox3);
				index = items.size() - 1;
				if (bottomIndex == topIndex) {
					bottomIndex = index;
				}
				((MessageBox) items.elementAt(items.size() - 1)).addMessage(lastIndex, (messageBox3.getName() != null) ? messageBox3.getName() : last, s.trim());
				if (n3 == 3) {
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
			for (int i = 0; i < height - 1; ++i) {
				final int[] blendColor = blendColor(197, 218, 247, 243, 248, 254, i, 0, height - 2);
				g.setColor(blendColor[0], blendColor[1], blendColor[2]);
				g.drawLine(0, i, width, i);
			}
			g.setColor(59, 97, 156);
			g.drawLine(0, height - 1, width, height - 1);
			if (topIndex > -1) {
				boolean b = false;
				for (int j = 0; j < topIndex; ++j) {
					if (((MessageBox) items.elementAt(j)).dirty) {
						b = true;
						break;
					}
				}
				final int n = height / 2 + 3;
				if (b) {
					if (app.blink) {
						g.setColor(0, 0, 0);
						g.drawLine(1, n - 4, 5, n - 8);
						g.drawLine(5, n - 8, 5, n);
						g.drawLine(5, n, 1, n - 4);
						g.setColor(255, 128, 0);
						g.drawLine(2, n - 4, 2, n - 4);
						g.drawLine(3, n - 5, 3, n - 3);
						g.drawLine(4, n - 6, 4, n - 2);
					}
				} else {
					g.setColor(0, 0, 0);
					g.drawLine(1, n - 4, 5, n - 8);
					g.drawLine(5, n - 8, 5, n);
					g.drawLine(5, n, 1, n - 4);
				}
			}
			boolean b2 = false;
			if (bottomIndex < items.size() - 1) {
				for (int k = items.size() - 1; k > bottomIndex; --k) {
					if (((MessageBox) items.elementAt(k)).dirty) {
						b2 = true;
						break;
					}
				}
				final int n2 = height / 2 + 3;
				if (b2) {
					if (app.blink) {
						g.setColor(0, 0, 0);
						g.drawLine(width - 2, n2 - 4, width - 6, n2 - 8);
						g.drawLine(width - 6, n2 - 8, width - 6, n2);
						g.drawLine(width - 6, n2, width - 2, n2 - 4);
						g.setColor(255, 128, 0);
						g.drawLine(width - 5, n2 - 6, width - 5, n2 - 2);
						g.drawLine(width - 4, n2 - 5, width - 4, n2 - 3);
						g.drawLine(width - 3, n2 - 4, width - 3, n2 - 4);
					}
				} else {
					g.setColor(0, 0, 0);
					g.drawLine(width - 2, n2 - 4, width - 6, n2 - 8);
					g.drawLine(width - 6, n2 - 8, width - 6, n2);
					g.drawLine(width - 6, n2, width - 2, n2 - 4);
				}
			}
			drawItems(g);
		}
	}

	private int drawRow(final int n, final int n2, final boolean b, final Graphics g) {
		final int n3 = (width - 12) / 2;
		g.setColor(59, 97, 156);
		g.drawLine(n, height - 1, n + height - 1, 0);
		g.drawLine(n + height - 1, 0, n + n3, 0);
		g.drawLine(n + n3, 0, n + n3, height - 1);
		g.setColor(255, 255, 255);
		g.drawLine(n + 2, height - 2, n + height - 1, 1);
		g.drawLine(n + height - 1, 1, n + n3 - 1, 1);
		g.drawLine(n + n3 - 1, 2, n + n3 - 1, b ? (height - 1) : (height - 2));
		for (int i = 2; i <= height - 2; ++i) {
			int[] array;
			if (b) {
				array = blendColor(213, 230, 251, 142, 179, 231, i, 3, height - 1);
			} else if (n2 == -1 || n2 >= items.size() || !((MessageBox) items.elementAt(n2)).dirty) {
				array = blendColor(228, 238, 252, 192, 216, 249, i, 3, height - 2);
			} else if (app.blink) {
				array = blendColor(245, 194, 88, 255, 128, 0, i, 3, height - 2);
			} else {
				array = blendColor(228, 238, 252, 192, 216, 249, i, 3, height - 2);
			}
			g.setColor(array[0], array[1], array[2]);
			g.drawLine(n + height + 1 - i, i, n + n3 - 2, i);
		}
		if (b) {
			g.setColor(142, 179, 231);
			g.drawLine(n + 2, height - 1, n + n3 - 1, height - 1);
			g.setColor(255, 255, 255);
			g.drawLine(n + 1, height - 1, n + 1, height - 1);
			g.drawLine(n + n3 - 1, height - 1, n + n3 - 1, height - 1);
		}
		g.setFont(Font.getFont(64, b ? 1 : 0, 8));
		String s = null;
		if (n2 != -1) {
			if (((MessageBox) items.elementAt(n2)).text != null) {
				s = MainCanvas.truncateText(((MessageBox) items.elementAt(n2)).text, n3 - height, g);
			} else {
				s = MainCanvas.truncateText(((MessageBox) items.elementAt(n2)).getName(), n3 - height, g);
			}
		} else {
			s = MainCanvas.truncateText("Contacts", n3 - height, g);
		}
		final int n4 = n + height + (n3 - height) / 2 - g.getFont().stringWidth(s) / 2;
		g.setColor(0, 0, 0);
		g.drawString(s, n4, 2, 20);
		return n3;
	}

	private void drawItems(final Graphics graphics) {
		int n = 8;
		int n2 = 8;
		for (int i = topIndex; i < bottomIndex; ++i) {
			n2 += (width - 12) / 2 - height / 2;
		}
		// Draw the visible tabs right to left; the selected one is drawn last, on top
		for (int n5 = bottomIndex; n5 >= topIndex; --n5) {
			if (n5 == selected) {
				n = n2;
				n2 -= (width - 12) / 2 - height / 2;
			} else {
				n2 -= drawRow(n2, n5, false, graphics) - height / 2;
			}
		}
		drawRow(n, (items.size() == 0) ? -1 : selected, true, graphics);
	}

	public final void setSelected(final int n) {
		selected = n;
		if (n != -1) {
			final int n2 = n - 1;
			this.bottomIndex = n;
			this.topIndex = n2;
		} else {
			this.topIndex = -1;
			this.bottomIndex = ((items.size() > 0) ? (n + 1) : this.topIndex);
		}
	}

	// Linear interpolation between two RGB colours for position n7 in the range n8..n9
	public static int[] blendColor(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9) {
		return new int[] { (n4 * (n7 - n8) + n * (n9 - n7)) / (n9 - n8), (n5 * (n7 - n8) + n2 * (n9 - n7)) / (n9 - n8), (n6 * (n7 - n8) + n3 * (n9 - n7)) / (n9 - n8) };
	}

	public final void selectPrevious() {
		synchronized (items) {
			if (selected > -1) {
				--selected;
				if (selected < topIndex) {
					--topIndex;
					--bottomIndex;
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

	public final void selectNext() {
		synchronized (items) {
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
