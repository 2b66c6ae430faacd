package com.quavovia.Roshan;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import unnamed.AuctionHandler;
import unnamed.FormField;
import unnamed.FormState;
import unnamed.HtmlView;
import unnamed.ItemState;
import unnamed.ListView;
import unnamed.LoadingDialog;
import unnamed.MenuPanel;
import unnamed.MessageInfo;
import unnamed.MessageList;
import unnamed.MessageList2;
import unnamed.PagedTextBox;
import unnamed.Roster;
import unnamed.ScrollMenu;
import unnamed.ThumbnailGrid;
import unnamed.VideoSnapshotThread;

public final class MainCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Queued messages as String arrays, where element 0 is the text shown in the message panel.
	 */
	public Vector items = new Vector();
	public MessageList currentScreen = null;
	public ListView navigator = null;
	
	private VideoSnapshotThread connectTask = null;
	
	public GatewayThread listener = null;
	
	public HtmlView dataHandler = null;
	
	public Roster dataReceiver;
	public MessageList2 bank = new MessageList2();
	
	private AuctionHandler auctionView = null;

	public MenuPanel currentAlert = null;
	public MenuPanel activeForm = null;
	
	public ThumbnailGrid chatSession = null;
	
	public FormState lastRequest;
	
	public FormState secondaryStack;
	
	private Vector handlers;
	
	public static int maxCount = 0;
	public static int currentCount = 0;
		
	public static boolean paused = false;
	
	public int lastKey;
	
	public static String playerName;
	
	public static boolean hasProfilePic = false;
	
	public static boolean autoFire = false;
	
	private static boolean lastRenderResult = false;

	public static int pageState = 0;
	public static int currentType = 0;
	
	private TextBox inputBox;
	
	public Display display;
	public static int screenId;
	public static boolean inRoom = false;
	public static int screenHeight;
	public static int screenWidth;
	public static int centerX;
	public static int centerY;
		
	private Command backCommand;
	private Command cmdSelect;
	private Command cancelCommand;
	private Command cmdCancel;
	private Command closeCommand;
	private Command nextCommand;
	private Command exitCommand;
	private Command cmdDefault;
	private Command backCommand2;
	private Command chatCommand;
	private Command noCommand;
	private Command acceptCommand;
	private Command confirmCommand;
	private Command doneCommand;
	private Command addTextCommand;
	private Command extraCommand;
	private Command editCommand;
	private Command newGroupCommand;
	
	public LoadingDialog currentForm;
	public Vector formStack;
	public Vector failedItems;
	
	/**
	 * Guards paint so one repaint pass reads and clears renderFlags at a time.
	 */
	public static final Object renderLock = new Object();
	private static int renderFlags = 0;
	public static boolean hasPendingReward = false;
	public static int pendingReward = 0;
	
	/**
	 * Queued MessageInfo events, shown one at a time over an idle screen.
	 */
	public static Vector pendingEvents = new Vector();
		
	/**
	 * Builds the switch menu from the screen's items at position 3 onward. Only items whose index
	 * is 3 to 6 are listed, and each entry stores its position i so a choice can be mapped back.
	 */
	private ScrollMenu buildMenu() {
		ScrollMenu menu = new ScrollMenu(47, UiGraphics.getStringResource(5));
		
		// Positions 0 to 2 are skipped, so a screen with three or fewer items gives an empty menu.
		for (int i = 3; i < currentScreen.items.size(); i++) {
			ItemState item = (ItemState) currentScreen.items.elementAt(i);
			if (item.index >= 3 && item.index <= 6) {
				String label = "";
				if (item.index == 3) {
					label = item.handler.getLabel();
				} else if (item.index == 4) {
					label = UiGraphics.getStringResource(131);
				} else if (item.index == 5) {
					label = item.handler.label;
				} else if (item.index == 6) {
					label = item.handler.getLabel();
				}
				menu.addItem(-1, label, (byte) 1, null, i, false, null);
			}
		}
		menu.reset();
		return menu;
	}
	
	/**
	 * Appends the fixed option entries in display order. When b is true, two more entries are
	 * added after the first.
	 */
	private static ScrollMenu buildOptionsMenu(ScrollMenu menu, boolean b) { 

		menu.addItem(-1, UiGraphics.getStringResource(149), (byte) 1, null, -1, false, null);
		if (b) {
			menu.addItem(-1, UiGraphics.getStringResource(43), (byte) 1, null, -1, false, null);
			menu.addItem(-1, UiGraphics.getStringResource(290), (byte) 1, null, -1, false, null);
		}
		
		menu.addItem(-1, UiGraphics.getStringResource(178), (byte) 1, null, -1, true, null);
		menu.addItem(-1, UiGraphics.getStringResource(221), (byte) 1, null, -1, true, null);
		menu.addItem(-1, UiGraphics.getStringResource(182), (byte) 1, null, -1, false, null);
		menu.addItem(-1, UiGraphics.getStringResource(322), (byte) 1, null, -1, false, null);
		menu.addItem(-1, UiGraphics.getStringResource(2), (byte) 1, null, -1, true, null);
		menu.addItem(-1, UiGraphics.getStringResource(117), (byte) 1, null, -1, false, null);
		
		return menu;
	}
	
	/**
	 * Returns the top form, or null when the stack is empty. Reads are synchronized with pushes
	 * and pops on the same vector.
	 */
	private ScrollMenu peekForm() {
		synchronized (formStack) {
			if (formStack.isEmpty()) return null; else
				return (ScrollMenu) formStack.lastElement();
		}
	}
	
	/**
	 * Returns the top overlay, or null when none is open.
	 */
	private PagedTextBox peekOverlay() {
		synchronized (failedItems) {
			if (failedItems.isEmpty()) return null;
			else return (PagedTextBox) failedItems.lastElement();
		}
	}
	
	private void popForm() {
		synchronized (formStack) {
			if (!formStack.isEmpty()) formStack.removeElementAt(formStack.size()-1);
		}
	}	
	
	public final void popOverlay() {
		synchronized (failedItems) {
			if (!failedItems.isEmpty()) failedItems.removeElementAt(failedItems.size()-1); 
		}		
	}
	
	public final void clearForms() {
		synchronized (formStack) {
			formStack.removeAllElements();	
		}
	}
	
	/**
	 * Sets the value of the first field in the top form whose key matches; it does nothing when no
	 * key matches. The form stack must not be empty, because elementAt(-1) throws.
	 */
	private void setFieldValue(String key, String value) {
		ScrollMenu menu = (ScrollMenu) formStack.elementAt(formStack.size() - 1);
		
		for (int i = 0; i < menu.getCount(); i++) {
			if (((FormField) menu.items.elementAt(i)).key.equals(key)) {
				((FormField) menu.items.elementAt(i)).value = value;
				return;
			}
		}
	}
	
	/**
	 * All drawing runs under renderLock and is driven by renderFlags. Zero means nothing to draw,
	 * Integer.MAX_VALUE means a full repaint, and any other value is a set of bits that each
	 * redraw one part and may return early.
	 */
	public final void paint(Graphics g) {
		synchronized (renderLock) {
			if (renderFlags == 0) return;
	
			// The navigator is stopped and scrolled to the bottom unless the repaint is partial
			// with bit 0x40 set, or the screen is 10.
			if ((renderFlags == Integer.MAX_VALUE || (renderFlags & 0x40) <= 0) && screenId != 10 && navigator != null && ListView.size() > 0) {
				navigator.stopScroll();
				navigator.fitBottom();
			}
	
			// A partial repaint with bit 0x80 stops the page refresh, except on screen 48.
			if (renderFlags != Integer.MAX_VALUE && (renderFlags & 0x80) > 0 && screenId != 48 && dataHandler != null) {
				dataHandler.stopRefresh();
			}
	
			// queued messages, notifications and requests are only shown over an idle screen
			if ((!items.isEmpty() || !pendingEvents.isEmpty() || !handlers.isEmpty()) && currentForm == null && failedItems.isEmpty() && formStack.isEmpty()) {
				// A queued entry only opens while the text input box is not current and the screen
				// is 10, 6 or 50.
				if (display.getCurrent() != inputBox && (screenId == 10 || screenId == 6 || screenId == 50)) {
					if (!items.isEmpty()) {
						synchronized (items) {
							String[] msg = (String[]) items.firstElement();
							activeForm = new MenuPanel(UiGraphics.getStringResource(79), 8, msg[0]);
							screenId = 8;
						}
						setRenderFlags(Integer.MAX_VALUE);
					} else if (!pendingEvents.isEmpty()) {
						MessageInfo info = ((MessageInfo) pendingEvents.firstElement());
											
						if (info.kind == 2) {
							if (info.subKind == 1) {
								if (info.code == 0) {
									addTask(info.name, 43, 
										info.label == null ? UiGraphics.getStringResource(144) : info.label, screenId, 7);									
								} else if (info.code == 1)
									addTask(info.name, 43, 
										info.label == null ? UiGraphics.getStringResource(324) : info.label, screenId, 7);
							}
						} else if (info.kind == 1) {
							if (info.type == 1)
								addTask(info.title, 51, 
										info.extra == null ? UiGraphics.getStringResource(234) : info.extra, screenId, 9);
							else if (info.type == 2)
								addTask(info.title, 51, 
										info.extra == null ? UiGraphics.getStringResource(234) : info.extra, screenId, 8);

							// A nonzero index in an event is kept as the pending reward for later
							// handling.
							if (info.index != 0) {
								MainCanvas.pendingReward = info.index;
								hasPendingReward = true;
							}
						}
						setRenderFlags(Integer.MAX_VALUE);
					} else if (!handlers.isEmpty()) {
						synchronized (handlers) {
							addTask(peekHandler().getString((short) 4), currentType, 
								UiGraphics.getStringResource(120), screenId, 5);
						}
						setRenderFlags(Integer.MAX_VALUE);
					}
				}
			}
	
			// The content area is redrawn on a full repaint or when none of bits 4, 0x10 and 8 is
			// set. Those three bits only refresh the form, dialog or overlay layers further down.
			if (renderFlags == Integer.MAX_VALUE || ((renderFlags & 4) <= 0 && (renderFlags & 0x10) <= 0 && (renderFlags & 8) <= 0)) {
				// while an overlay is open a partial repaint only refreshes the scrolling content
				if (renderFlags != Integer.MAX_VALUE && (!failedItems.isEmpty() || !formStack.isEmpty() || currentForm != null)
						&& (renderFlags & 4) == 0 && (renderFlags & 0x10) == 0 && (renderFlags & 8) == 0) {
					if (navigator != null && ListView.size() > 0) {
						navigator.stopScroll();
						navigator.fitBottom();
					} else if (dataHandler != null && dataHandler.refreshPending) {
						dataHandler.stopRefresh();
					}
					return;
				}
	
				if (screenId == 10 || screenId == 6 || screenId == 50 || screenId == 55 || screenId == 48) {
					if ((renderFlags & 1) > 0) {
						currentScreen.paint(g);
		
						// A value of exactly 1 redraws only the screen frame, then clears the
						// flags and skips the layers and commands.
						if (renderFlags == 1) {
							renderFlags = 0;
							return;
						}
					}
		
					if ((renderFlags & 2) > 0 || (renderFlags & 0x40) > 0 || (renderFlags & 0x80) > 0) {
						if (currentScreen.getType(currentScreen.selectedIndex) == 1) {
							// A value of exactly 64 paints only the navigator and returns before
							// the layers and commands are touched.
							if (renderFlags == 64) {
								navigator.paint(g, true);
								return;
							}
							navigator.paint(g, false);
						} else if (currentScreen.getType(currentScreen.selectedIndex) == 2) {
							dataReceiver.paint(g);
						} else if (currentScreen.getType(currentScreen.selectedIndex) == 8) {
							if (inRoom) bank.paint(g);
						} else if (currentScreen.getType(currentScreen.selectedIndex) == 7) {
							// Page loading steps pageState from 1 to 2 (progress) or 3 (done).
							// With currentCount 3 and maxCount 10, the status reads resource 170
							// followed by "3/10". A layout exception jumps straight to 3 with an
							// error message.
							if (pageState != 0 || HtmlView.pendingLines != null) {
								if (pageState == 1 && HtmlView.pendingLines != null && HtmlView.pendingLines.size() != 0) {
									try {
										dataHandler.layoutPage(g);
										if (maxCount > 0) {
											HtmlView.statusMessage = UiGraphics.getStringResource(170) + currentCount + "/" + maxCount;
											pageState = 2;
										} else {
											pageState = 3;
										}
									} catch (Exception someException) {
										pageState = 3;
										HtmlView.statusMessage = UiGraphics.getStringResource(114);
									}
								} else if (pageState == 2) {
									// State 2 ends only once currentCount is strictly greater than
									// maxCount, so 10 of 10 still shows progress.
									if (currentCount > maxCount) {
										HtmlView.statusMessage = UiGraphics.getStringResource(168);
										pageState = 3;
									} else {
										HtmlView.statusMessage = UiGraphics.getStringResource(170) + currentCount + "/" + maxCount;
									}
								}
							}
		
							if (pageState == 3) {
								if (dataHandler.animated) {
									lastRenderResult = dataHandler.paint(g, true);
								} else {
									dataHandler.stopRefresh();
									lastRenderResult = dataHandler.paint(g, false);
								}
							} else {
								if (renderFlags == 128) {
									lastRenderResult = dataHandler.paint(g, true);
								} else {
									lastRenderResult = dataHandler.paint(g, false);
								}
							}
							
							// The clip is reset so the frame is drawn over the whole display,
							// whatever clip the page painting left.
							g.setClip(0, 0, screenWidth, screenHeight);
							currentScreen.paint(g);
						} else {
							currentScreen.getItem(currentScreen.selectedIndex).paint(g);
						}
					}
				} else {
					if (screenId == 45) {
						if (connectTask.state >= 1) connectTask.drawPreview(g);
					} else if (screenId == 47) {
						auctionView.paint(g);
					} else if (screenId == 7) {
						chatSession.paint(g);
					} else {
						// The alert panel is rebuilt only when the screen changes, so repeated
						// repaints keep the same panel and its selection.
						if (currentAlert == null || currentAlert.screenType != screenId)
							switch (screenId) {
							case 9:
								currentAlert = new MenuPanel(UiGraphics.getStringResource(78), screenId, null);
								break;
							case 11:
								currentAlert = new MenuPanel(UiGraphics.getStringResource(85), screenId, null);
								break;
							case 13:
							case 54:
								currentAlert = new MenuPanel(UiGraphics.getStringResource(77), screenId, null);
								break;
							case 14:
								currentAlert = new MenuPanel(UiGraphics.getStringResource(122), screenId, null);
								break;
							case 15:
								currentAlert = new MenuPanel(UiGraphics.getStringResource(173), screenId, null);
								GatewayThread.loadFormalPlace();

								// The saved place is filled in only when setting 1 equals 1;
								// otherwise both inputs are passed null.
								currentAlert.updateInputs(
								readIntSetting(1) == 1 ? GatewayThread.formalPlace[0] : null,
								readIntSetting(1) == 1 ? GatewayThread.formalPlace[1] : null
								);

								break;
							case 17:
								currentAlert = new MenuPanel(UiGraphics.getStringResource(176), screenId, null);
								break;
							case 22:
								currentAlert = new MenuPanel(lastKey == 85 ? UiGraphics.getStringResource(196)
										: lastKey == 86 ? UiGraphics.getStringResource(332)
										: lastKey == 88 ? UiGraphics.getStringResource(18)
										: UiGraphics.getStringResource(137), screenId, currentTitle());
								break;
							case 23:
								navigator.collectGroups();
								MenuPanel.variant = 0;
								currentAlert = new MenuPanel(UiGraphics.getStringResource(149), screenId, null);
								break;
							case 30:
								currentAlert = new MenuPanel(UiGraphics.getStringResource(242), screenId, null);
								break;
							case 40:
								currentAlert = new MenuPanel(UiGraphics.getStringResource(252), screenId, null);
								break;
							case 41:
								currentAlert = new MenuPanel(UiGraphics.getStringResource(4), screenId, null);
								break;
							case 43:
								currentAlert = new MenuPanel(UiGraphics.getStringResource(327), screenId, null);
								break;
							case 52:
								navigator.collectGroups();
								currentAlert = new MenuPanel(UiGraphics.getStringResource(14), screenId, null);
								break;
							case 56:
								currentAlert = new MenuPanel(UiGraphics.getStringResource(259), screenId, null);
								clearForms();
								break;
							default:
								break;
							}
						// activeForm is reused the same way and built here only for screens 8, 1
						// and 49.
						if (activeForm == null || activeForm.screenType != screenId) {
							if (screenId == 8)
								activeForm = new MenuPanel(UiGraphics.getStringResource(79), screenId, " ");
							else if (screenId == 1)
								activeForm = new MenuPanel(UiGraphics.getStringResource(0), screenId, null);
							else if (screenId == 49)
								activeForm = new MenuPanel(UiGraphics.getStringResource(181), screenId, null);
						}
						// These screens draw whatever activeForm holds, and every other screen
						// draws currentAlert.
						switch (screenId) {
						case 1:
						case 8:
						case 12:
						case 18:
						case 35:
						case 36:
						case 49:
							activeForm.paint(g);
							break;
						default:
							currentAlert.paint(g);
							break;
						}
					}
				}
			}
	
			// Layers take precedence in a fixed order: currentForm, then the top overlay in
			// failedItems, then the form stack. The command rebuild below follows the same order,
			// so the soft keys always match the topmost layer.
			if (currentForm != null) {
				synchronized (currentForm) {
					if (renderFlags != Integer.MAX_VALUE && (renderFlags & 0x10) > 0) {
						currentForm.paint(g, false);
						renderFlags = 0;
						return;
					}
					currentForm.paint(g, true);
				}
			} else if (!failedItems.isEmpty()) {
				synchronized (failedItems) {
					// Only a full repaint tiles the background under the overlay, and a partial
					// repaint draws over the old pixels.
					if (renderFlags == Integer.MAX_VALUE) {
						g.setClip(0, 0, screenWidth, screenHeight);
						UiGraphics.tileGridImage(g, 0, 0, screenWidth, screenHeight);
					}
					((PagedTextBox) failedItems.lastElement()).paint(g, 0);
	
					if (renderFlags != Integer.MAX_VALUE && (renderFlags & 8) > 0) {
						renderFlags = 0;
						return;
					}
				}
			} else if (!formStack.isEmpty()) {
				synchronized (formStack) {
					// Stacked forms cascade 10 pixels apart (y = 3, 13, 23, ...). The top form is
					// always drawn, and lower ones only on a full repaint.
					int y = 3;
					for (int i = 0; i < formStack.size(); i++) {
						if (i == formStack.size() - 1) {
							if (renderFlags == Integer.MAX_VALUE) {
								g.setClip(0, 0, screenWidth, screenHeight);
								UiGraphics.tileGridImage(g, 0, 0, screenWidth, screenHeight);
							}
							((ScrollMenu) formStack.elementAt(i)).paint(g, y, 2);
						}   else if (renderFlags == Integer.MAX_VALUE) {
							((ScrollMenu) formStack.elementAt(i)).paint(g, y, 2);
						}
						y += 10;
					}
					if (renderFlags != Integer.MAX_VALUE && (renderFlags & 4) > 0) {
						renderFlags = 0;
						return;
					}
				}
			}
	
			g.setClip(0, 0, screenWidth, screenHeight);
	
			// A value of exactly 32 only resets the clip, leaving the soft-key commands as they
			// are.
			if (renderFlags == 32) {
				renderFlags = 0;
				return;
			}
				
			// Every command is removed and the right set is added back for the current state. A
			// new command must also be removed here, or it stays on screen after its state ends.
			removeCommand(cmdCancel);
			removeCommand(cmdSelect);
			removeCommand(backCommand);
			removeCommand(nextCommand);
			removeCommand(closeCommand);
			removeCommand(exitCommand);
			
			removeCommand(cancelCommand);
			removeCommand(backCommand2);
			removeCommand(chatCommand);
			removeCommand(noCommand);
			removeCommand(addTextCommand);
			removeCommand(doneCommand);
			removeCommand(acceptCommand);
			removeCommand(confirmCommand);
			removeCommand(extraCommand);
			removeCommand(editCommand);
			removeCommand(newGroupCommand);
	
			ScrollMenu form = peekForm();
			PagedTextBox w2 = peekOverlay();
	
			if (currentForm != null) {
				if (currentForm.mode != 4) {
					addCommand(cancelCommand);
					cmdDefault = cancelCommand;
				}
			} else if (w2 != null) {
				switch (w2.style) {
				case 1: 
					addCommand(closeCommand);
					cmdDefault = closeCommand;
					break;
				case 2:
					addCommand(cancelCommand);
					cmdDefault = cancelCommand;
					break;
				case 3:
					addCommand(closeCommand);
					addCommand(cancelCommand);
					cmdDefault = closeCommand;
					break;
				case 5:
					addCommand(chatCommand);
					addCommand(noCommand);
					cmdDefault = chatCommand;
					break;
				case 6:
					addCommand(closeCommand);
					addCommand(confirmCommand);
					cmdDefault = closeCommand;
					break;
				case 7:
					addCommand(doneCommand);
					cmdDefault = doneCommand;
					break;
				case 8:
					addCommand(acceptCommand);
					addCommand(confirmCommand);
					cmdDefault = acceptCommand;
					break;
				case 9:
					addCommand(chatCommand);
					addCommand(noCommand);
					cmdDefault = chatCommand;
					break;
				default: 
					addCommand(cmdCancel);
					addCommand(cancelCommand);
					cmdDefault = cmdCancel;
					break;
				}
			} else if (form != null) {
				addCommand(cmdCancel);
				addCommand(cancelCommand);
				cmdDefault = cmdCancel;
			} else {
				switch (screenId) {
				case 1:
				case 12:
				case 18:
				case 35:
				case 36:
					addCommand(backCommand);
					break;
				case 6:
					addCommand(cmdSelect);
					addCommand(editCommand);
					cmdDefault = editCommand;
					break;
				case 7:
					addCommand(addTextCommand);
					addCommand(backCommand); 
					cmdDefault = addTextCommand;
					break;
				case 8:
					if (activeForm.getItemType(activeForm.getSelectedIndex()) != 5 &&
							activeForm.getItemType(activeForm.getSelectedIndex()) != 10) {
						addCommand(nextCommand);
						cmdDefault = nextCommand;
					} else {
						addCommand(closeCommand);
						cmdDefault = closeCommand;
					}
					break;
				case 9:
				case 11:
				case 13:
				case 14:
				case 15:
				case 17:
				case 22:
				case 23:
				case 30:
				case 40:
				case 41:
				case 43:
				case 52:
				case 53:
				case 54:
					if (currentAlert.getItemType(currentAlert.getSelectedIndex()) == 5 ||
							currentAlert.getItemType(currentAlert.getSelectedIndex()) == 10) {
						addCommand(closeCommand);
						cmdDefault = closeCommand;
					} else if (screenId != 9 || currentAlert.getItemText(currentAlert.getSelectedIndex()).compareTo(UiGraphics.getStringResource(185)) != 0) {
						if ((screenId != 23 && screenId != 52) || currentAlert.getItemType(currentAlert.getSelectedIndex()) != 12) {
							addCommand(nextCommand);
							cmdDefault = nextCommand;
						} else {
							addCommand(cmdCancel);
							cmdDefault = cmdCancel;
						}
					}
				
					// Cancel is offered on every alert screen except 41 and 15.
					if (screenId != 41 && screenId != 15 && screenId != 42)
						addCommand(cancelCommand);
					if (screenId == 15 || (screenId == 42 && currentAlert.title.equals(UiGraphics.getStringResource(185))))
						addCommand(exitCommand);
					if (screenId == 42 && currentAlert.title.equals(UiGraphics.getStringResource(77))) 
						addCommand(cancelCommand);
					break;
				case 10:
					addCommand(cmdSelect);
					cmdDefault = cmdSelect;
					break;
				case 45:
					if (connectTask.state == 2) {
						addCommand(closeCommand);
						cmdDefault = closeCommand;
					}
					addCommand(backCommand);
					break;
				case 47:
					if (auctionView.mode == 0) {
						addCommand(closeCommand);
						addCommand(backCommand);
						cmdDefault = closeCommand;
					} else {
						if (auctionView.selection != null) {
							addCommand(closeCommand);
							cmdDefault = closeCommand;
						} else {
							cmdDefault = cancelCommand;
						}
						addCommand(cancelCommand);
					}
				break;
				case 48:
					boolean right_text_present = false;
				
					if (autoFire) {
						addCommand(cmdCancel);
						addCommand(cancelCommand);
						cmdDefault = cmdCancel;
					} else {
						if (UiGraphics.hasElements(HtmlView.menus)) {
							for (int i = 0; i < HtmlView.menus.size(); i++) {
								ScrollMenu m = (ScrollMenu) HtmlView.menus.elementAt(i);
								// A menu labelled "RIGHT" adds its own soft key and suppresses the
								// extra command below.
								if (m.label.compareTo("RIGHT") == 0) {
									addCommand(newGroupCommand);
									right_text_present = true;
									break;
								}
							}
						}
						addCommand(cmdSelect);
						cmdDefault = cmdSelect;
					}
						
					// The extra command needs a page past loading, more than one history entry, no
					// "RIGHT" menu and no auto-fire.
					if (pageState > 1 && HtmlView.history.size() > 1 && !right_text_present && !autoFire)
						addCommand(extraCommand);
					break;
				case 49:
					addCommand(closeCommand);
					addCommand(exitCommand);
					cmdDefault = closeCommand;
					break;
				case 50:
					addCommand(cmdSelect);
					cmdDefault = cmdSelect;
					break;
				case 55:
					addCommand(cmdSelect);
					// Cancel is offered only while the bank list is absent or unchanged.
					if (bank == null || !bank.changed) 
						addCommand(cancelCommand);
					cmdDefault = cmdSelect;
					break;
				case 56:
					if (currentAlert.getItemType(currentAlert.getSelectedIndex()) != 5 &&
							currentAlert.getItemType(currentAlert.getSelectedIndex()) != 10) {
						addCommand(nextCommand);
						cmdDefault = nextCommand;
					} else {
						addCommand(closeCommand);
						cmdDefault = closeCommand;
					}
					addCommand(confirmCommand);
					break;
				default:
					break;
				}
			} 
	
			// The flags are cleared only after a pass that reached the command rebuild.
			renderFlags = 0;
		}
	}
	
}
