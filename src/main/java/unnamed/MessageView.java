/*
 * Wraps chat messages into display lines and paints a scrollable window of them. addMessage splits
 * each message into words and measures them with the screen font, counting each smiley as a
 * 12-pixel image in place of its text. It appends lines to the shared lines vector, the first one
 * starting with a two-character type marker and the sender, then calls updateBounds to show the
 * newest lines. paint draws the window firstLine..lastLine, colouring the sender by marker and
 * drawing smiley images from the screen. scrollUp, scrollDown and scrollToTop move that window,
 * and direction decides whether paint fills it from the top or from the bottom.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageView {

  private ChatApp
		screen;

  /**
   * Wrapped display lines, some starting with a two-character type marker, the sender and a colon;
   * every method that reads or changes it holds its monitor.
   */
  private Vector
    lines;

  /**
   * Inclusive indexes of the first and last lines in the visible window.
   */
  private int
    firstLine = 0,
    lastLine = 0,
		lineHeight;

	public boolean
		visible = false;

	public int
		index;

	public String
		title = null;

	public ContactInfo
		message = null;
  
  /**
   * viewHeight and viewWidth are the canvas size minus padding on both sides, read from ChatApp
   * when this class is initialised.
   */
  public static int
    topMargin = ChatApp.headerHeight,
    padding = 3,
    viewHeight = ChatApp.canvasHeight - (2 * padding),
    viewWidth = ChatApp.canvasWidth - (2 * padding);

  public static int
	  DIRECTION_UP = 0,
	  DIRECTION_DOWN = 1;

  /**
   * DIRECTION_UP makes paint start at firstLine under the header and step down; DIRECTION_DOWN
   * starts at lastLine near the bottom of the view and steps up, keeping the newest line at the
   * bottom.
   */
  public int
    direction = DIRECTION_UP;

	/**
	 * Matching uses startsWith on lowercased text, so ":D" matches ":d" and ":P" matches ":p".
	 */
	private static final String[]
		smileys = new String[] {":)", ":-)", ":|", ":-|", ":(", ":-(", ":d", ":-d", ":s", ":-s", ":p", ":-p", ";)", ";-)", ":o", ":-o", ":-*", ":*", ":x"};

	public MessageView(ChatApp screen, ContactInfo message, int hash, String title) {

		this.message = message;
		index = hash;
		this.title = title;
		this.screen = screen;

		lines = new Vector();

		// Row spacing is the font height plus 3 pixels; updateBounds and the scroll methods fit
		// rows into viewHeight with it.
		lineHeight = screen.graphics.getFont().getHeight() + 3;

	}

	public final void paint(Graphics g) {

		synchronized (lines) {

			if (lines.size() > 0) {

				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

				// In DIRECTION_UP the first row drawn sits 2 pixels below the view top; in
				// DIRECTION_DOWN the first row drawn (lastLine) sits one lineHeight above the view
				// bottom, plus 3.
				int
					i = (direction == DIRECTION_UP ? firstLine : lastLine),
					y = ((direction == DIRECTION_UP ? (topMargin + padding) : ((topMargin + padding) + (viewHeight - lineHeight))) + (direction == DIRECTION_UP ? 2 : 3)),
					x = padding + 3,
					xpos = x;

				while (direction == DIRECTION_UP ? i <= lastLine : i >= firstLine) {

					int
						nPos = 0,
						textStart = 0;

					String
						line = (String)lines.elementAt(i);

					int
						strLen = line.length();

					// The two-character prefix marks the message type and selects the sender colour
					if (line.indexOf("\\~") != -1) {

						g.setColor(8, 104, 52);
						// The sender runs from after the two-character marker to the first colon;
						// text drawing starts at the colon itself, so the colon is drawn in black.
						nPos = line.indexOf(":");
						textStart = nPos;

					} else if (line.indexOf("\\`") != -1) {

						g.setColor(64, 106, 192);
						nPos = line.indexOf(":");
						textStart = nPos;

					} else if (line.indexOf("\\>") != -1) {

						g.setColor(255, 0, 0);
						nPos = line.indexOf(":");
						textStart = nPos;

					} else if (line.indexOf("\\<") != -1) {

						g.setColor(255, 115, 0);
						nPos = line.indexOf(":");
						textStart = nPos;

					}

					// A continuation line can hold a marker in its text but no colon; it is
					// drawn as the continuation line it is.
					if (nPos < 0) {

						nPos = textStart = 0;

					}

					// A line with no marker keeps nPos 0 and is drawn wholly in black from x.
					if (nPos > 0) {

						String
							senderName = line.substring(2, nPos);

						g.drawString(senderName, x, y, Graphics.TOP | Graphics.LEFT);

						xpos += g.getFont().stringWidth(senderName);

					}

					g.setColor(0, 0, 0);

					// Text up to each smiley is drawn, the smiley image then advances xpos 12
					// pixels, and scanning resumes after the smiley's characters.
					while (nPos != strLen) {

						String
							foundSmiley = findSmiley(line, nPos);

						if (foundSmiley.length() > 0) {

							String
								chatString = line.substring(textStart, nPos);

							g.drawString(chatString, xpos, y, Graphics.TOP | Graphics.LEFT);
							xpos += g.getFont().stringWidth(chatString);

							Image
								smiley = screen.getImage(smileyCode(foundSmiley));

							g.drawImage(smiley, xpos, y, Graphics.TOP | Graphics.LEFT);
							xpos += 12;

							nPos += foundSmiley.length();
							textStart = nPos;

						} else {

							nPos++;

						}

					}

					// Whatever follows the last smiley is drawn here, then y steps one row in the
					// fill direction.
					if (direction == DIRECTION_UP) {

						g.drawString(line.substring(textStart), xpos, y, Graphics.TOP | Graphics.LEFT);
						y += lineHeight;
						i++;

					} else {

						g.drawString(line.substring(textStart), xpos, y, Graphics.TOP | Graphics.LEFT);
						y -= lineHeight;
						i--;

					}

					xpos = x;

				}

				// An up arrow is drawn at least when firstLine is above 0, and a down arrow at
				// least when lastLine is before the final line.
				if (direction == DIRECTION_UP) {

					if ((firstLine > 0) || (firstLine == 0 && (direction != DIRECTION_UP) && y < (topMargin + padding))) {

						drawUpArrow(g, padding, topMargin + padding);

					}

					if ((lastLine < (lines.size() - 1)) || (lastLine == (lines.size() - 1) && (direction != DIRECTION_DOWN) && (y > ((topMargin + viewHeight) + padding)))) {

						drawDownArrow(g, padding, topMargin + padding);

					}

				} else {

					if ((firstLine > 0) || (firstLine == 0 && (direction != DIRECTION_UP) && y < (topMargin + padding))) {

						drawUpArrow(g, padding, topMargin + padding);

					}

					if ((lastLine < (lines.size() - 1)) || (lastLine == (lines.size() - 1) && (direction != DIRECTION_DOWN) && (y > ((topMargin + viewHeight) + padding)))) {

						drawDownArrow(g, padding, topMargin + padding);

					}

				}

			}

		}

	}

	/**
	 * These getters return null, or -1 for the numeric ones, when no ContactInfo was given.
	 */
	public final String getName() {

		return (message != null ? message.name : null);

	}

	public final int getType() {

		return (message != null ? message.type : -1);

	}

	public final int getId() {

		return (message != null ? message.id : -1);

	}

	public final String getSender() {

		return (message != null ? message.sender : null);

	}

	public final String getContent() {

		return (message != null ? message.content : null);

	}

	public final synchronized void addMessage(int msgType, String sender, String message) {

		synchronized (lines) {


			// Trimming keeps leading and trailing spaces from adding words; messageLength is the
			// trimmed length.
			message = message.trim();

			int
				messageLength = message.length();

			String
				word = null;

			// availableWidth keeps 17 pixels of the view width free of text.
			int
				availableWidth = viewWidth - 17,
				wordHiddenWidth = 0,
				nPos = 0,
				wordCount = 0,
				imageWidth = 0,
				wordImageWidth = 0,
				hiddenWidth = 0,
				i = 0;

			boolean
				smil = false;

			String
				tLine = "";

			Font
				f = screen.graphics.getFont();

			String
				novoIme;

			// A sender that fits with its colon starts tLine, so the first words can share its
			// row; a wider sender is truncated onto a row of its own, leaving tLine empty. A
			// msgType outside 0 to 3 adds no sender.
			if (f.stringWidth(sender) <= (availableWidth - f.stringWidth(":"))) {

				if (msgType == 0) {

					tLine = "\\~" + sender + ":";
					// The colour prefix is never drawn, so its width seeds hiddenWidth and is
					// subtracted from every width test on this line.
					hiddenWidth = f.stringWidth("\\~");

				} else if (msgType == 1) {

					tLine = "\\`" + sender + ":";
					hiddenWidth = f.stringWidth("\\`");

				} else if(msgType == 2) {

					tLine = "\\>" + sender + ":";
					hiddenWidth = f.stringWidth("\\>");

				} else if(msgType == 3) {

					tLine = "\\<" + sender + ":";
					hiddenWidth = f.stringWidth("\\<");

				}

			} else {

				novoIme = ChatApp.truncateText(sender, availableWidth - f.stringWidth(":"), screen.graphics);

				if (msgType == 0) {

					lines.addElement("\\~" + novoIme + ":");

				} else if (msgType == 1) {

					lines.addElement("\\`" + novoIme + ":");

				} else if(msgType == 2) {

					lines.addElement("\\>" + novoIme + ":");

				} else if(msgType == 3) {

					lines.addElement("\\<" + novoIme + ":");

				}

			}

			// Count the space separated words
			if (messageLength > 0) {

				// The count is the number of spaces plus one: "hi there you" runs the loop three
				// times, and indexOf returns -1 after the last space, making the test fail.
				do {

					wordCount++;

				} while ((nPos = message.indexOf(" ", nPos) + 1) > 0);

			}

			int
				linePos = 0;

			for (int term = 0; term < wordCount; term++) {

				// Every word but the last ends at the next space; the last runs to the end of the
				// message.
				if (term < (wordCount - 1)) {

					word = message.substring(linePos, message.indexOf(" ", linePos));
					linePos = message.indexOf(" ", linePos) + 1;

				} else {

					word = message.substring(linePos, messageLength);

				}

				nPos = word.indexOf(":");
				int semicolonPos = word.indexOf(";");
				int nPos2;
				String msg = word.toLowerCase();
				int next;

				// Measure the smileys in the word, they are drawn as 12 pixel images
				while (nPos >= 0 || semicolonPos >= 0) {

					if (nPos == semicolonPos) {

						break;

					}

					// nPos2 is the earlier of the next colon and semicolon, skipping one that is
					// -1. For "a;b:)" it is 1; no smiley starts there, so the search moves to
					// index 2 and then finds ":)" at 3, adding 12 to the image widths.
					nPos2 = (nPos >= 0 && (semicolonPos < 0 || nPos < semicolonPos) ? nPos : semicolonPos);

					for (i = 0; i < smileys.length; i++) {

						smil = msg.startsWith(smileys[i], nPos2);

						if (smil) {

							break;

						}

					}

					if (smil) {

						// wordHiddenWidth and wordImageWidth hold this word's corrections,
						// hiddenWidth and imageWidth the whole line's, so both pairs get the same
						// amounts.
						wordImageWidth += 12;
						wordHiddenWidth += f.stringWidth(smileys[i]);
						hiddenWidth += f.stringWidth(smileys[i]);
						imageWidth += 12;
						// Scanning resumes after the whole smiley so its characters are not
						// matched again.
						next = nPos2 + smileys[i].length();
						smil = false;

					} else if ((nPos2 + 1) < word.length()) {

						next = nPos2 + 1;

					} else {

						// A lone colon or semicolon as the last character ends the scan.
						break;

					}

					nPos = word.indexOf(":", next);
					semicolonPos = word.indexOf(";", next);

				}

				// A line's drawn width is its text width, minus prefix and smiley text held in
				// hiddenWidth, plus 12 pixels per smiley image held in imageWidth; paint also advances
				// 12 pixels per image.
				if (tLine.length() > 0 && (f.stringWidth(tLine + " " + word) - hiddenWidth + imageWidth) <= availableWidth) {

					// The word joins the current row; the last word also stores the row and clears
					// the line's corrections.
					tLine += " " + word;

					if ((term + 1) == wordCount) {

						lines.addElement(tLine);
						hiddenWidth = imageWidth = 0;

					}

				} else if (tLine.length() == 0 && (f.stringWidth(word) - hiddenWidth + imageWidth) <= availableWidth) {

					tLine += word;

					if ((term + 1) == wordCount) {

						lines.addElement(tLine);
						hiddenWidth = imageWidth = 0;

					}

				} else if ((f.stringWidth(word) - wordHiddenWidth + wordImageWidth) > availableWidth) {

					// The word is wider than a whole line, so it is broken into pieces
					String nextWrd = word;
					boolean fits = false;

					while (!fits) {

						// The piece grows one character at a time, or a whole smiley at a time
						// when its 12-pixel image still fits, and stops at the first step that
						// would overflow.
						nPos = 0;

						while (nextWrd.length() >= nPos + 1) {

							String smiley = findSmiley(nextWrd, nPos);

							if (smiley.length() == 0) {

								if ((tLine.length() > 0 && (f.stringWidth(tLine + " " + nextWrd.substring(0, nPos + 1)) - hiddenWidth + imageWidth) <= availableWidth)
										|| (tLine.length() == 0 && (f.stringWidth(nextWrd.substring(0, nPos + 1)) - hiddenWidth + imageWidth) <= availableWidth)) {

									nPos++;
									continue;

								}

							} else if ((tLine.length() > 0 && (f.stringWidth(tLine + " " + nextWrd.substring(0, nPos + 1)) - hiddenWidth + imageWidth + 12) <= availableWidth)
									|| (tLine.length() == 0 && (f.stringWidth(nextWrd.substring(0, nPos + 1)) - hiddenWidth + imageWidth + 12) <= availableWidth)) {

								imageWidth += 12;
								hiddenWidth += f.stringWidth(smiley);
								nPos += smiley.length();
								continue;

							}

							break;

						}

						// The piece becomes a row of its own, joined to tLine when tLine was not
						// empty.
						lines.addElement((tLine.length() > 0 ? tLine + " " + nextWrd.substring(0, nPos) : nextWrd.substring(0, nPos)));
						hiddenWidth = 0;
						imageWidth = 0;
						tLine = "";
						// The remainder goes round again until it fits in a row, where it becomes
						// tLine for the following words.
						nextWrd = nextWrd.substring(nPos, nextWrd.length());

						if (f.stringWidth(nextWrd) <= availableWidth) {

							tLine = nextWrd;

							if ((term + 1) == wordCount) {

								lines.addElement(tLine);
								hiddenWidth = imageWidth = 0;

							}

							fits = true;

						}

					}

				} else {

					// The word does not fit after tLine but fits alone: tLine is stored and the
					// word starts a new row, carrying its own smiley corrections as the new line's
					// totals.
					lines.addElement(tLine);
					hiddenWidth = wordHiddenWidth;
					imageWidth = wordImageWidth;

					tLine = word;

					if ((term + 1) == wordCount) {

						lines.addElement(tLine);
						hiddenWidth = imageWidth = 0;

					}

				}

				// Per-word corrections start from zero for the next word.
				wordHiddenWidth = wordImageWidth = 0;

			}

			// Every message moves the view to the newest lines.
			updateBounds();

		}

	}

  /**
   * Draws four rows, each two pixels wider and one pixel lower than the last with its left end one
   * pixel further left, forming an upward triangle near the top right of the view.
   */
  private static void drawUpArrow(Graphics g, int xCord, int yCord) {

		int
			x = xCord + viewWidth - 6,
			y = yCord + 2;

		g.setColor(0, 0, 0);

		for (int i=0; i < 4; i++) {

			g.drawLine(x, y, x+1+2*i, y);
			x--;
			y++;

		}

  }

  /**
   * Rows start widest and narrow as they move right and down, forming a downward triangle near the
   * bottom right of the view.
   */
  private static void drawDownArrow(Graphics g, int xCord, int yCord) {

		int
			x = xCord + viewWidth - 10,
			y = yCord + viewHeight - 6;

		g.setColor(0, 0, 0);

		for (int i=3; i >= 0; i--) {

			g.drawLine(x, y, x+1+2*i, y);
			x++;
			y++;

		}

  }

	/**
	 * Returns true when a repaint is needed. After scrolling down, the first call only switches to
	 * DIRECTION_UP; later calls move the window up one line. True then needs the window's rows to
	 * overrun viewHeight: with viewHeight 100 and lineHeight 15, seven rows leave -5 and return
	 * true, six leave 10 and return false.
	 */
	public final boolean scrollUp() {

		synchronized (lines) {

			if (lines.size() > 0) {

				if (firstLine > 0) {

					if (direction != DIRECTION_UP) {

						direction = DIRECTION_UP;

						return true;

					} else {

						firstLine--;
						lastLine--;

					}

				}

				int
					i = firstLine,
					height = viewHeight;

				while ((i <= lastLine) && (height > 0)) {

					height -= lineHeight;
					i++;

				}

				if (height < 0) {

					direction = DIRECTION_UP;

					return true;

				}

				return false;

			}

			return false;

		}

	}

  public final void updateBounds() {

		synchronized (lines) {

	    // lastLine is the newest line and firstLine about a screen above it. With viewHeight 120
	    // and lineHeight 15, (118 / 15) is 7: 20 lines give firstLine 12, lastLine 19 and
	    // DIRECTION_DOWN; 5 lines give -3, clamped to 0 with DIRECTION_UP. With no lines lastLine
	    // is -1, and paint draws nothing.
	    lastLine = lines.size() - 1;
  	  firstLine = lastLine - ((viewHeight - 2) / lineHeight);

			if (firstLine < 0) {

				firstLine = 0;
				direction = DIRECTION_UP;

			} else {

				direction = DIRECTION_DOWN;

			}

		}

  }

  /**
   * lastLine stops at the final line or once the counted rows use up viewHeight; viewHeight 100
   * and lineHeight 15 give lastLine 7 when enough lines exist, and no lines give 0.
   */
  public final void scrollToTop() {

		synchronized (lines) {

			firstLine = 0;

			int
				i = firstLine,
				height = viewHeight;

			while ((i + 1 <= (lines.size() - 1)) && (height > 0)) {

				height -= lineHeight;
				i++;

			}

			lastLine = i;

			direction = DIRECTION_UP;

		}

  }

  /**
   * After scrolling up, the first call only switches to DIRECTION_DOWN so paint anchors lastLine
   * at the bottom; later calls move the window down one line, with the same overrun test as
   * scrollUp.
   */
  public final boolean scrollDown() {

		synchronized (lines) {

			if (lines.size() > 0) {

				if (lastLine < (lines.size() - 1)) {

					if (direction != DIRECTION_DOWN) {

						direction = DIRECTION_DOWN;
						return true;

					} else {

						firstLine++;
						lastLine++;

					}

				}

				int
					i = firstLine,
					height = viewHeight;

				while ((i <= lastLine) && (height > 0)) {

					height -= lineHeight;
					i++;

				}

				if (height < 0) {

					direction = DIRECTION_DOWN;
					return true;

				}

				return false;

			}

			return false;

		}

  }

	/**
	 * Returns the first table entry that starts at from in the lowercased text, or an empty string
	 * when none does.
	 */
	private static String findSmiley(String str, int from) {

		String
			lowerCase = str.toLowerCase();

		for (int i = 0; i < smileys.length; i++) {

			if (lowerCase.startsWith(smileys[i], from)) {

				return smileys[i];

			}

		}

		return "";

	}

	/**
	 * Maps a smiley to the image code passed to screen.getImage; forms with and without the dash
	 * share a code, and any other text gives 0.
	 */
	private static int smileyCode(String smiley) {

		int
			index = 0;

		int
			i = 0;

		while (i < smileys.length) {

			if (smiley.compareTo(":)") == 0 || smiley.compareTo(":-)") == 0) {

				index = 44;

				break;

			}

			if (smiley.compareTo(":|") == 0 || smiley.compareTo(":-|") == 0) {

				index = 45;

				break;

			}

			if (smiley.compareTo(":(") == 0 || smiley.compareTo(":-(") == 0) {

				index = 46;

				break;

			}

			if (smiley.compareTo(":d") == 0 || smiley.compareTo(":-d") == 0) {

				index = 47;

				break;

			}

			if (smiley.compareTo(";)") == 0 || smiley.compareTo(";-)") == 0) {

				index = 48;

				break;

			}

			if (smiley.compareTo(":-p") == 0 || smiley.compareTo(":p") == 0) {

				index = 49;

				break;

			}

			if (smiley.compareTo(":s") == 0 || smiley.compareTo(":-s") == 0) {

				index = 50;

				break;

			}

			if (smiley.compareTo(":o") == 0 || smiley.compareTo(":-o") == 0) {

				index = 51;

				break;

			}

			if (smiley.compareTo(":*") == 0 || smiley.compareTo(":-*") == 0 || smiley.compareTo(":x") == 0) {

				index = 52;

				break;

			}

			i++;

		}

		return index;

	}

}
