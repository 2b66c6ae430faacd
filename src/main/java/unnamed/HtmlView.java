/*
 * Turns a list of pre-split HTML tag and text lines into positioned page items, then draws,
 * scrolls and acts on them on a small fixed-size screen. layoutPage consumes pendingLines and
 * fills items, links, forms, div highlight bands, menus and image requests, then asks the gateway
 * for the first image. setImageData stores each image that arrives and requests the next one.
 * paint draws the part of items between scrollY and scrollBottom and marks the selected link. The
 * scroll and selection methods move that window and selectedLink, and activateSelected acts on the
 * selected link. Most of this state is static and shared, and the constructor resets it for a new
 * page.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import com.quavovia.Roshan.GatewayThread;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiGraphics;

public final class HtmlView {

	/**
	 * Created by startRefresh and cancelled by stopRefresh. paint starts one whenever loading is
	 * set and no timer exists.
	 */
	private Timer timer = null;

	private RefreshTask refreshTask = null;

	/**
	 * Taken from MainCanvas.measureGraphics when the class loads, so MainCanvas must have set that
	 * up first. layoutPage measures word pieces with this font when it breaks an over-long word.
	 */
	private static Font font;
	/**
	 * One text line plus 2 pixels; it is the status bar height in paint and is taken off
	 * viewHeight in linesPerPage.
	 */
	private static final int fontLineHeight;
	/**
	 * The usable line width: the screen width less a 4-pixel margin on each side, so a 176-pixel
	 * screen gives 168.
	 */
	private static int contentWidth;
	private static int viewHeight;
	private static int viewTopOffset;
	/**
	 * The widest image seen in the last layout plus twice its hspace; paint draws a right arrow
	 * when this exceeds contentWidth.
	 */
	private static int maxLineWidth;
	public static int linesPerPage;
	/**
	 * Top of the visible window in content coordinates; scrollBottom is its bottom. paint adds
	 * viewTopOffset - scrollY to each content y to get a screen y.
	 */
	private int scrollY;
	private int scrollBottom;
	private int scrollStep;
	/**
	 * Set only at </p>, <br>, </select> and after text, password, submit and reset inputs;
	 * scrolling stops when scrollBottom reaches it.
	 */
	private int contentHeight;
	/**
	 * Thresholds inside the window used by moveSelectionUp and moveSelectionDown: 2/5 and 3/5 of
	 * viewHeight.
	 */
	private static int scrollUpLimit;
	private static int scrollDownLimit;
	/**
	 * Index into links of the highlighted link, or -1 when the page has none.
	 */
	public static int selectedLink;
	public static int lineSpacing;

	public static String title;
	/**
	 * Text drawn in the status bar at the bottom; paint sets it from the selected item, and
	 * scrolling clears it.
	 */
	public static String statusMessage;
	/**
	 * RGB white, used when the page's <body> gives no bgcolor.
	 */
	private int bgColor;
	private Image bgImage;
	private boolean stretched;
	/**
	 * One trimmed tag or text run per element; layoutPage sets each slot to null as it reads it.
	 */
	public static Vector pendingLines;
	/**
	 * Each LinkRegion covers the item indexes start to end that select together; form controls get
	 * a region of one item.
	 */
	private static Vector links;
	/**
	 * Each DataPacket holds the image source under key 1 and, under key 2, the index of the item
	 * to fill, or -1 for the page background.
	 */
	private static Vector imageRequests;
	public static Vector items;
	private static HttpRequest currentForm;
	/**
	 * Finished forms, in </form> order; a submit or reset button finds its form through formIndex.
	 */
	private static Vector forms;
	/**
	 * Background bands for text inside a div with a background colour, added as cursorY grows,
	 * which lets paint stop at the first one below the window.
	 */
	private static Vector highlightRects;
	private MainCanvas owner;
	private GatewayThread gateway;

	/**
	 * Spinner animation frame index.
	 */
	private int spinnerFrame;

	/**
	 * Indicates a page load is in progress.
	 */
	public boolean loading;

	public boolean animated;
	public static String baseUrl;
	/**
	 * Each entry is a String[2] of URL and title; the last entry is the current page.
	 */
	public static Vector history;
	public static ScrollMenu currentMenu;
	public static Vector menus;
	/**
	 * Set by a <style> tag whose attribute starts with midletTheme; it switches text, link and
	 * selection colours to resource values.
	 */
	private boolean midletTheme;

	static {
		// Needs MainCanvas.measureGraphics to exist before this class is first used.
		font = MainCanvas.measureGraphics.getFont();
		fontLineHeight = font.getHeight() + 2;
		contentWidth = MainCanvas.screenWidth - 4 - 4;
		// The band between contentTop and screenHeight less 2 pixels at each end; viewTopOffset
		// puts content y 0 just inside it.
		viewHeight = MainCanvas.screenHeight - MainCanvas.contentTop - 4;
		viewTopOffset = MainCanvas.contentTop + 2;
		title = "";
		history = new Vector();
		currentMenu = null;
		menus = null;
	}

	/**
	 * Resets the shared static page state, so creating a view discards the previous page's lines,
	 * links, forms and images. With viewHeight 200 and a 12-pixel font, lineSpacing and
	 * fontLineHeight are 14, linesPerPage is (200 - 14) / 14 = 13, scrollDownLimit is 40 * 3 = 120
	 * and scrollUpLimit is 40 << 1 = 80.
	 */
	public HtmlView(MainCanvas owner, GatewayThread gateway) {
		scrollStep = 0;
		contentHeight = 0;
		scrollY = 0;
		scrollBottom = 0;
		bgColor = 16777215;
		stretched = false;
		// paint shows spinner sprites 28 to 31 in turn and wraps back to 28.
		spinnerFrame = 28;
		loading = false;
		animated = false;
		midletTheme = false;
		this.owner = owner;
		this.gateway = gateway;
		pendingLines = new Vector();
		links = new Vector();
		highlightRects = new Vector();
		imageRequests = new Vector();
		selectedLink = -1;
		currentForm = null;
		forms = new Vector();
		items = new Vector();
		title = "";
		lineSpacing = font.getHeight() + 2;
		scrollDownLimit = (viewHeight / 5) * 3;
		scrollUpLimit = (viewHeight / 5) << 1;
		linesPerPage = (viewHeight - fontLineHeight) / lineSpacing;
	}

	public static void clearHistory() {
		// Replaces the list rather than clearing it, so a Vector fetched earlier keeps its old
		// entries.
		history = new Vector();
	}

	/**
	 * Splits one tag line into tokens, keeping a quoted value with spaces as one token. After "= "
	 * is folded to "=" and the angle brackets are removed, words are joined until the running
	 * quote count is even. For <img src="a b.png" width="10"> the result is img, src="a b.png" and
	 * width="10", so the tag name is the first element. Text after an unbalanced quote is never
	 * added. Callers cut values as substring(nameLength + 2, length - 1), which needs each value
	 * wrapped in one quote character on each side.
	 */
	public static Vector splitAttributes(String attributeString) {
		Vector parts = new Vector(1);
		String normalised = attributeString;
		normalised = UiGraphics.replaceAll(normalised, "= ", "=");
		normalised = UiGraphics.replaceAll(normalised, "<", "");
		normalised = UiGraphics.replaceAll(normalised, "/>", ">");
		normalised = UiGraphics.replaceAll(normalised, ">", "");
		String current = "";
		int quoteSum = 0;
		String token;
		for (int i = 1; (token = UiGraphics.getNthWord(normalised, i, ' ', true)) != null; i++) {
			quoteSum += UiGraphics.countQuotes(token);
			if (current.length() > 0) {
				current = (new StringBuffer(current)).append(" ").append(token).toString();
			} else {
				current = token;
			}
			// an attribute is complete once its quotes are balanced
			if (quoteSum % 2 == 0) {
				parts.addElement(current);
				current = "";
			}
		}

		return parts;
	}

	/**
	 * Must run after pendingLines has been filled and before paint shows the page. It holds the
	 * items lock and then this, so paint and the selection methods do not see a half-built list. g
	 * carries the current font and colour as tags change them, and createTextItem records them in
	 * each text item. The lines are consumed, so a second call with the same lines lays out
	 * nothing.
	 */
	public final void layoutPage(Graphics g) {
		synchronized (items) {
			scrollY = 0;
			scrollBottom = 0;
			bgColor = 16777215;
			// The image counters restart for the new page; pageImageCount is set again from
			// imageRequests once the lines are read.
			MainCanvas.pageImageCount = 0;
			MainCanvas.pageImageIndex = 0;
			items = new Vector();
			selectedLink = -1;
			// contentLeft is the x where the next word would start; lineStart is the x of the
			// first pending item on the current line. 4 is the left margin.
			int contentLeft = 4;
			int lineStart = 4;
			int textColour = 0;
			int spanColour = 0;
			// -1 means no div colour or background is in force; divDepth is 1 only while a div has
			// a background colour.
			int divColour = -1;
			int divBgColour = -1;
			// cursorY is the top of the current line in content coordinates; rowHeight is the
			// tallest font or control on that line so far.
			int cursorY = 0;
			int rowHeight = 0;
			int centerMode = 0;
			int imageHeight = 0;
			int imageWidth = 0;
			// A floated image reserves a column: lines with cursorY above floatBottom start at
			// floatIndent instead of 4.
			int floatBottom = 0;
			int floatIndent = 0;
			// The href of the open <a>; while it is set, each text item flushed extends link.end.
			String target = null;
			String menuType = "";
			String menuTitle = "";
			String menuLabel = "";
			int inSelect = 0;
			int linkDepth = 0;
			int divDepth = 0;
			maxLineWidth = 0;
			menus = new Vector();
			midletTheme = false;
			// Every page starts in small plain black text whatever font g held before.
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(0);
			synchronized (this) {
				// skipContent drops the single line that follows <html>; captureField sends the
				// text between <title> or <textarea> and its closing tag into token.
				int skipContent = 0;
				int captureField = 0;
				String pendingText = "";
				String token = null;
				LinkRegion link = null;
				Dimensions bgRect = null;
				currentForm = null;
				ScrollableList select = null;
				KeyValue option = null;
				NamedValue field = null;
				for (int lineIndex = 0; lineIndex < pendingLines.size(); lineIndex++) {
					String source = (String) pendingLines.elementAt(lineIndex);
					// Frees each line once read, as the source is not needed after layout.
					pendingLines.setElementAt(null, lineIndex);
					if ((source = source.trim()).length() == 0) {
						continue;
					}
					// Closing structural tags only clear skipContent; nothing is drawn for them.
					if (source.endsWith("</html>") || source.equals("</head>") || source.equals("</body>") || source.equals("</style>")) {
						skipContent = 0;
						continue;
					}
					if (source.equals("<html>")) {
						skipContent = 1;
						continue;
					}
					if (source.equals("<title>")) {
						captureField = 1;
						continue;
					}
					if (source.equals("</title>")) {
						// token holds the last line captured since <title>, or null when there was
						// none.
						title = token;
						token = null;
						captureField = 0;
						continue;
					}
					// Needs the NamedValue created by <textarea>. Its LinkRegion was created then
					// with start items.size(), and no item is added while captureField is set, so
					// that region points at this item. The box is rows line heights tall: 3 rows
					// at lineSpacing 14 give 42 pixels, and the cursor moves below it.
					if (source.equals("</textarea>")) {
						field.value = token;
						token = null;
						captureField = 0;
						if (field.defaultValue == null)
							field.defaultValue = field.name;
						FormElement areaItem = new FormElement();
						areaItem.textArea = field;
						areaItem.type = 8;
						areaItem.left = 2;
						areaItem.top = cursorY;
						areaItem.right = field.width + 2;
						areaItem.bottom = cursorY + field.rows * lineSpacing;
						items.addElement(areaItem);
						cursorY += field.rows * lineSpacing;
						field = null;
						continue;
					}
					// Style tags only change g's font; the next text run picks it up through
					// createTextItem.
					if (source.equals("<b>") || source.equals("<strong>") || source.equals("<em>")) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
						continue;
					}
					if (source.equals("<big>")) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
						continue;
					}
					if (source.equals("<u>")) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
						continue;
					}
					// Closing style tags, and <small>, return to plain small text in the div
					// colour if a div is active, else in the paragraph colour.
					if (source.equals("</u>") || source.equals("</i>") || source.equals("</b>") || source.equals("</big>") || source.equals("</small>") || source.equals("<small>") || source.equals("</strong>") || source.equals("</em>")) {
						if (divDepth != 0 && divColour != -1) {
							g.setColor(divColour);
						} else {
							g.setColor(textColour);
						}
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						continue;
					}
					if (source.equals("<i>")) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
						continue;
					}
					if (source.equals("<center>")) {
						centerMode = 1;
						continue;
					}
					// Shifts the text items on the current line right by half the space left. With
					// contentWidth 168 and contentLeft 100, each moves 34 pixels. The walk goes
					// back from the last item and stops at the first non-text item or one on an
					// earlier line.
					if (source.equals("</center>")) {
						for (int fi = items.size() - 1; centerMode != 0 && fi >= 0 && (((FormElement) items.elementAt(fi)).type == 1 || ((FormElement) items.elementAt(fi)).type == 7) && ((FormElement) items.elementAt(fi)).top == cursorY; fi--) {
							((FormElement) items.elementAt(fi)).left += (contentWidth - contentLeft) / 2;
						}

						centerMode = 0;
						continue;
					}
					if (source.equals("</form>")) {
						// Buttons inside the form took forms.size() as formIndex, which is the
						// slot this form now fills.
						forms.addElement(currentForm);
						currentForm = null;
						continue;
					}
					if (source.equals("</div>")) {
						divDepth = 0;
						divBgColour = -1;
						divColour = -1;
						g.setColor(textColour);
						continue;
					}
					// Goes below the current row or below a floated image, whichever is lower:
					// cursorY 40, rowHeight 14 and floatBottom 70 give 70. The float and the
					// paragraph colour are cleared.
					if (source.equals("</p>")) {
						lineStart = 4;
						contentLeft = 4;
						cursorY = floatBottom > 0 && floatBottom > cursorY + rowHeight ? floatBottom : cursorY + rowHeight;
						contentHeight = cursorY;
						rowHeight = g.getFont().getHeight();
						imageHeight = 0;
						floatBottom = 0;
						if (midletTheme) {
							textColour = UiGraphics.getResourceValue(120);
						} else {
							textColour = 0;
						}
						g.setColor(textColour);
						continue;
					}
					// Needs an open <a>. The link then spans every item added since its tag, and
					// it joins links only here, so an anchor without a closing tag is never
					// selectable.
					if (source.equals("</a>")) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
						g.setColor(textColour);
						link.end = items.size() - 1;
						links.addElement(link);
						link = null;
						target = null;
						linkDepth = 0;
						continue;
					}
					if (source.equals("</span>")) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
						if (divDepth != 0 && divColour != -1) {
							g.setColor(divColour);
						} else {
							g.setColor(textColour);
						}
						continue;
					}
					// With no continue here, </menu> goes on to the generic closing-tag branch
					// below, which drops it.
					if (source.equals("</menu>") && currentMenu != null) {
						menus.addElement(currentMenu);
						currentMenu = null;
					}
					// Only tags handled above get past this check while skipContent is set.
					if (skipContent != 0) {
						skipContent = 0;
						continue;
					}
					// Each captured line overwrites token, so only the last line before the
					// closing tag is kept.
					if (captureField != 0) {
						token = source;
						continue;
					}
					// Under a floated image the new line keeps the float's indent. Past it, the
					// line returns to the margin, and floatIndent stays as it is until a wrap
					// clears it.
					if (source.equals("<br>")) {
						if (cursorY + rowHeight < floatBottom) {
							lineStart = floatIndent;
							contentLeft = floatIndent;
						} else {
							lineStart = 4;
							contentLeft = 4;
						}
						cursorY += rowHeight;
						rowHeight = g.getFont().getHeight();
						contentHeight = cursorY;
						continue;
					}
					// Closing tags not handled elsewhere are ignored.
					if (source.startsWith("</")) {
						// Needs an open <option> and <select>; the option's key was set from the
						// text line in between.
						if (source.equals("</option>")) {
							select.entries.addElement(option);
							option = null;
							continue;
						}
						// The list becomes one item, one line high, that links and the open form
						// point at by its index, and layout resumes on a fresh line at the margin.
						if (source.equals("</select>")) {
							inSelect = 0;
							select.resetToCursor();
							link = new LinkRegion(items.size(), items.size());
							links.addElement(link);
							if (currentForm != null) {
								currentForm.addParamIndex(items.size());
							}
							FormElement selectItem = new FormElement();
							selectItem.select = select;
							selectItem.type = 6;
							selectItem.left = lineStart;
							selectItem.top = cursorY;
							selectItem.right = lineStart + select.width;
							selectItem.bottom = cursorY + lineSpacing;
							items.addElement(selectItem);
							select = null;
							lineStart = 4;
							contentLeft = 4;
							cursorY += lineSpacing;
							contentHeight = cursorY;
							rowHeight = g.getFont().getHeight();
							imageHeight = 0;
							floatBottom = 0;
						}
						continue;
					}
					// A text run: inside a <select> it labels the current option; otherwise
					// entities are decoded and the words are placed onto lines.
					if (!source.startsWith("<")) {
						if (inSelect != 0) {
							option.key = source;
							continue;
						}
						if (source.indexOf('&') >= 0) {
							// numeric character references are shown as '*'
							for (int i; (i = source.indexOf("&#")) != -1;) {
								// Numeric character references become a single '*'. An "&#" with
								// no later ';' stops this loop and is left as is. For example,
								// "a&#169;b" becomes "a*b". They are replaced before "&amp;" is
								// decoded, so "&amp;#65;" ends as the literal text "&#65;".
								int j = i;
								int len = source.length();
								for (int k = i; k < len; k++) {
									if (source.charAt(k) == ';') {
										j = k;
										break;
									}
								}

								if (j == i) {
									break;
								}
								source = (new StringBuffer(source.substring(0, i))).append("*").append(source.substring(j + 1)).toString();
							}

							source = UiGraphics.replaceAll(source, "&copy;", "(c)");
							source = UiGraphics.replaceAll(source, "&amp;", "&");
							source = UiGraphics.replaceAll(source, "&lt;", "<");
							source = UiGraphics.replaceAll(source, "&gt;", ">");
							source = UiGraphics.replaceAll(source, "&nbsp;", " ");
						}
						// Splits on single spaces: "ab cd ef" gives ab, cd and ef, with the last
						// word added after the loop. Two spaces in a row give an empty word, and a
						// leading space gives a " " word.
						Vector localWords = new Vector();
						int spacePos;
						int prevSpacePos = 0;
						for (; (spacePos = source.indexOf(" ", prevSpacePos)) > 0 || spacePos == 0; prevSpacePos = spacePos + 1) {
							if (spacePos > 0) {
								localWords.addElement(source.substring(prevSpacePos, spacePos));
							} else {
								localWords.addElement(" ");
							}
						}

						if (spacePos == -1 && prevSpacePos >= 0) {
							localWords.addElement(source.substring(prevSpacePos, source.length()));
						}
						// A run in a larger font makes the whole line taller.
						rowHeight = rowHeight > g.getFont().getHeight() ? rowHeight : g.getFont().getHeight();
						// Inside a coloured div, a band starts at x 0 when the line starts at the
						// margin, else at the current pen position.
						if (divDepth != 0) {
							bgRect = new Dimensions(divBgColour, contentLeft == 4 ? 0 : contentLeft, cursorY);
						}
						// Each word is appended after a space, starts an empty line, is broken by
						// characters if wider than a whole line, or wraps to the next line. With
						// contentWidth 168 and contentLeft 4, a 50-pixel first word sets
						// contentLeft to 54; a 40-pixel next word with a 3-pixel space fits
						// because 43 <= 114, giving 97.
						for (int k = 0; k < localWords.size(); k++) {
							int width = g.getFont().stringWidth(localWords.elementAt(k).toString());
							if (pendingText.length() > 0 && g.getFont().stringWidth(" ") + width <= contentWidth - contentLeft) {
								pendingText = pendingText.concat((new StringBuffer(" ")).append(localWords.elementAt(k)).toString());
								contentLeft += g.getFont().stringWidth(" ") + width;
							} else if (pendingText.length() == 0 && g.getFont().stringWidth(localWords.elementAt(k).toString()) <= contentWidth - contentLeft) {
								pendingText = localWords.elementAt(k).toString();
								contentLeft += width;
							} else if (g.getFont().stringWidth(localWords.elementAt(k).toString()) > contentWidth - floatIndent) {
								// a word wider than the line is broken across lines
								String linePart = localWords.elementAt(k).toString();
								do {
									int maxLen = 0;
									while (linePart.length() >= maxLen + 1) {
										if (pendingText.length() > 0 && font.stringWidth((new StringBuffer(pendingText)).append(" ").append(linePart.substring(0, maxLen + 1)).toString()) <= contentWidth - floatIndent) {
											maxLen++;
											continue;
										}
										if (pendingText.length() != 0 || font.stringWidth(linePart.substring(0, maxLen + 1)) > contentWidth - floatIndent) {
											break;
										}
										maxLen++;
									}
									if (pendingText.length() > 0) {
										items.addElement(createTextItem((new StringBuffer(pendingText)).append(" ").append(linePart.substring(0, maxLen)).toString(), g, lineStart, cursorY, 0, (linkDepth == 0) ? 1 : 7));
									} else {
										items.addElement(createTextItem(linePart.substring(0, maxLen), g, lineStart, cursorY, 0, (linkDepth == 0) ? 1 : 7));
									}
									pendingText = "";
									linePart = linePart.substring(maxLen, linePart.length());
									if (divDepth != 0) {
										bgRect.right = MainCanvas.screenWidth;
										bgRect.bottom = cursorY + rowHeight;
										highlightRects.addElement(bgRect);
									}
									cursorY += rowHeight;
									rowHeight = g.getFont().getHeight();
									if (cursorY < floatBottom) {
										lineStart = floatIndent;
										contentLeft = width + floatIndent;
										if (divDepth != 0) {
											bgRect = new Dimensions(divBgColour, floatIndent, cursorY);
										}
									} else {
										lineStart = 4;
										contentLeft = width + 4;
										floatIndent = 0;
										imageHeight = 0;
										if (divDepth != 0) {
											bgRect = new Dimensions(divBgColour, 0, cursorY);
										}
									}
								} while (font.stringWidth(linePart) > contentWidth - floatIndent);
								pendingText = linePart;
							} else {
								// When k is 0 nothing is pending, because the previous run flushed
								// its text at its last word, so only the line break happens.
								if (k != 0) {
									items.addElement(createTextItem(pendingText, g, lineStart, cursorY, 0, (linkDepth == 0) ? 1 : 7));
									if (divDepth != 0) {
										bgRect.right = MainCanvas.screenWidth;
										bgRect.bottom = cursorY + g.getFont().getHeight();
										highlightRects.addElement(bgRect);
									}
									if (target != null) {
										link.end = items.size() - 1;
									}
								}
								// The line being left is centred before cursorY moves past it.
								for (int fi = items.size() - 1; centerMode != 0 && fi >= 0 && (((FormElement) items.elementAt(fi)).type == 1 || ((FormElement) items.elementAt(fi)).type == 7) && ((FormElement) items.elementAt(fi)).top == cursorY; fi--) {
									((FormElement) items.elementAt(fi)).left += (contentWidth - contentLeft) / 2;
								}

								// The wrapped word starts the new line, so the pen stands just
								// after it.
								pendingText = localWords.elementAt(k).toString();
								cursorY += rowHeight;
								rowHeight = g.getFont().getHeight();
								if (cursorY < floatBottom) {
									lineStart = floatIndent;
									contentLeft = width + floatIndent;
									if (divDepth != 0) {
										bgRect = new Dimensions(divBgColour, floatIndent, cursorY);
									}
								} else {
									lineStart = 4;
									contentLeft = width + 4;
									floatIndent = 0;
									imageHeight = 0;
									if (divDepth != 0) {
										bgRect = new Dimensions(divBgColour, 0, cursorY);
									}
								}
							}
							// Each run ends as its own item on the current line, and the next run
							// continues after one space. This is what lets a style change or an
							// <a> begin mid-line.
							if (pendingText != null && pendingText.length() > 0 && k == localWords.size() - 1) {
								items.addElement(createTextItem(pendingText, g, lineStart, cursorY, 0, (linkDepth == 0) ? 1 : 7));
								contentLeft += g.getFont().stringWidth(" ");
								lineStart = contentLeft;
								pendingText = "";
								if (target != null) {
									link.end = items.size() - 1;
								}
								if (divDepth != 0) {
									bgRect.right = MainCanvas.screenWidth;
									bgRect.bottom = cursorY + rowHeight;
									highlightRects.addElement(bgRect);
								}
							}
						}

						continue;
					}
					// Every line that reaches here is an opening tag; the first element of
					// attributes is the tag name.
					Vector attributes = splitAttributes(source);
					// Makes the NamedValue that </textarea> finishes. cols 5, 7 and 10 map to
					// half, three quarters and nearly the full line; other values leave width
					// unset here.
					if (source.startsWith("<textarea")) {
						field = new NamedValue();
						captureField = 1;
						for (int i = 0; i < attributes.size(); i++) {
							String s = (String) attributes.elementAt(i);
							if (s.toLowerCase().startsWith("name=")) {
								field.name = s.substring(6, s.length() - 1);
							} else if (s.toLowerCase().startsWith("rows=")) {
								field.rows = Integer.parseInt(s.substring(6, s.length() - 1));
							} else if (s.toLowerCase().startsWith("cols=")) {
								int columns = Integer.parseInt(s.substring(6, s.length() - 1));
								if (columns == 5) {
									field.width = contentWidth / 2;
								} else if (columns == 7) {
									field.width = (contentWidth / 4) * 3;
								} else if (columns == 10) {
									field.width = contentWidth - 4;
								}
							} else if (s.toLowerCase().startsWith("alt=")) {
								field.defaultValue = s.substring(5, s.length() - 1);
							}
						}

						if (currentForm != null) {
							currentForm.addParamIndex(items.size());
						}
						link = new LinkRegion(items.size(), items.size());
						links.addElement(link);
						continue;
					}
					// Reads style="..." one property at a time, up to each ';'. The last property,
					// with no ';', has its closing quote cut off by length - 1. For
					// style="color:#f00;background-color:#fff", divColour is parsed from #f00 and
					// divBgColour from #fff.
					if (source.startsWith("<div")) {
						for (int k = 0; k < attributes.size(); k++) {
							String div = (String) attributes.elementAt(k);
							int semicolon = 0;
							if (!div.toLowerCase().startsWith("style=\"")) {
								continue;
							}
							div = div.substring(7);
							do {
								if ((div = div.trim()).startsWith("color:")) {
									if ((semicolon = div.indexOf(";")) != -1) {
										divColour = UiGraphics.parseColor(div.substring(6, semicolon));
										div = div.substring(semicolon + 1, div.length());
									} else {
										divColour = UiGraphics.parseColor(div.substring(6, div.length() - 1));
									}
								} else if (div.startsWith("background-color:")) {
									if ((semicolon = div.indexOf(";")) != -1) {
										divBgColour = UiGraphics.parseColor(div.substring(17, semicolon));
										div = div.substring(semicolon + 1, div.length());
									} else {
										divBgColour = UiGraphics.parseColor(div.substring(17, div.length() - 1));
									}
								} else if (div.startsWith("display:")) {
									// the display value is read but not applied
									String displayType;
									if ((semicolon = div.indexOf(";")) != -1) {
										displayType = div.substring(8, semicolon);
										div = div.substring(semicolon + 1, div.length());
									} else {
										displayType = div.substring(8, div.length() - 1);
									}
								} else {
									// skip properties that are not understood
									if ((semicolon = div.indexOf(";")) != -1) {
										div = div.substring(semicolon + 1, div.length());
									}
								}
								try {
									Thread.sleep(200L);
								} catch (Exception e) { }
							} while (semicolon != -1);
						}

						if (divColour != -1) {
							g.setColor(divColour);
						} else {
							g.setColor(textColour);
						}
						// Only a background colour turns on the bands that text runs record in
						// highlightRects.
						if (divBgColour != -1) {
							divDepth = 1;
						}
						continue;
					}
					// A background= image is queued with item index -1, which setImageData stores
					// as bgImage. "stretched" is handed to drawImagePanel when the page is
					// painted.
					if (source.startsWith("<body")) {
						skipContent = 0;
						for (int i = 0; i < attributes.size(); i++) {
							String s = (String) attributes.elementAt(i);
							if (s.toLowerCase().startsWith("bgcolor=")) {
								bgColor = UiGraphics.parseColor(s.substring(9, s.length() - 1));
							} else if (s.toLowerCase().startsWith("background=")) {
								DataPacket request = new DataPacket((short) 999);
								request.putEntry(new TypedValue((short) 1, s.substring(12, s.length() - 1)));
								request.putEntry(new TypedValue((short) 2, -1));
								imageRequests.addElement(request);
								MainCanvas.pageImageCount++;
							} else if (s.toLowerCase().equals("stretched")) {
								stretched = true;
							}
						}

						continue;
					}
					// Each <p> resets the text colour to the theme or black and then applies any
					// style="color:..." value.
					if (source.startsWith("<p")) {
						if (midletTheme) {
							textColour = UiGraphics.getResourceValue(120);
						} else {
							textColour = 0;
						}
						for (int k = 0; k < attributes.size(); k++) {
							String s = (String) attributes.elementAt(k);
							if (s.toLowerCase().startsWith("style=\"color:")) {
								textColour = UiGraphics.parseColor(s.substring(13, s.length() - 1));
							}
						}

						g.setColor(textColour);
						continue;
					}
					if (source.startsWith("<span")) {
						for (int k = 0; k < attributes.size(); k++) {
							String s = (String) attributes.elementAt(k);
							if (s.toLowerCase().startsWith("style=\"color:")) {
								spanColour = UiGraphics.parseColor(s.substring(13, s.length() - 1));
							}
						}

						g.setColor(spanColour);
						continue;
					}
					// Link text is blue or the theme colour and underlined until </a>. Targets
					// that do not start with the prefix checked here are resolved against baseUrl.
					// Links to .wav, .mid or .mp3 get a SoundPlayer instead of a URL. type= is
					// read only when its first character is a digit.
					if (source.startsWith("<a")) {
						linkDepth = 1;
						boolean sound = false;
						int linkKind = 0;
						if (midletTheme) {
							g.setColor(UiGraphics.getResourceValue(61));
						} else {
							g.setColor(255);
						}
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
						for (int k = 0; k < attributes.size(); k++) {
							String link_attr = (String) attributes.elementAt(k);
							if (link_attr.toLowerCase().startsWith("href=")) {
								target = link_attr.substring(6, link_attr.length() - 1);
								if (!target.startsWith("mig33:")) {
									target = UiGraphics.resolveUrl(target, baseUrl);
								}
								if (target.endsWith(".wav") || target.endsWith(".mid") || target.endsWith(".mp3")) {
									sound = true;
								}
							} else if (link_attr.toLowerCase().startsWith("type=") && link_attr.length() > 7 && Character.isDigit(link_attr.charAt(6))) {
								linkKind = Integer.parseInt(link_attr.substring(6, link_attr.length() - 1));
							}
						}

						// start is the index of the first item added after the tag, and </a> later
						// sets end.
						link = new LinkRegion(items.size(), items.size());
						link.kind = linkKind;
						if (sound) {
							link.sound = new SoundPlayer(target, this);
						} else {
							link.url = target;
						}
						continue;
					}
					// Images take their size from width= and height= only. One wider than the line
					// sits at the margin and pushes the cursor down. One up to half the line wide
					// may float with text beside it. Any other sits as a block.
					if (source.startsWith("<img")) {
						String imageSrc = "";
						int imageAlign = 0;
						int floating = 0;
						int vspace = 0;
						int hspace = 0;
						rowHeight = 0;
						for (int k = 0; k < attributes.size(); k++) {
							String img = (String) attributes.elementAt(k);
							if (img.toLowerCase().startsWith("src=")) {
								imageSrc = img.substring(5, img.length() - 1);
							} else if (centerMode == 0 && img.toLowerCase().startsWith("style=\"float:")) {
								floating = 1;
								if (img.toLowerCase().indexOf("right") != -1) {
									imageAlign = 2;
								}
							} else if (img.toLowerCase().startsWith("hspace=")) {
								hspace = Integer.parseInt(img.substring(8, img.length() - 1));
							} else if (img.toLowerCase().startsWith("vspace=")) {
								vspace = Integer.parseInt(img.substring(8, img.length() - 1));
							} else if (img.toLowerCase().startsWith("width=")) {
								imageWidth = Integer.parseInt(img.substring(7, img.length() - 1));
							} else if (img.toLowerCase().startsWith("height=")) {
								imageHeight = Integer.parseInt(img.substring(8, img.length() - 1));
							}
						}

						// Counts hspace on both sides for the right-arrow check.
						if (imageWidth > maxLineWidth) {
							maxLineWidth = imageWidth + hspace * 2;
						}
						// Key 2 is items.size(), the index the image item added just below will
						// take.
						DataPacket request = new DataPacket((short) 999);
						request.putEntry(new TypedValue((short) 1, imageSrc));
						request.putEntry(new TypedValue((short) 2, items.size()));
						imageRequests.addElement(request);
						if (imageWidth > contentWidth) {
							items.addElement(createImageItem(null, hspace + 4, cursorY + vspace, 0, imageWidth, imageHeight));
							cursorY += imageHeight + vspace * 2;
						} else if (imageWidth <= contentWidth / 2 && centerMode == 0) {
							items.addElement(createImageItem(null, hspace + 4, cursorY + vspace, (centerMode != 0) ? 1 : imageAlign, imageWidth, imageHeight));
							if (floating != 0) {
								// The float reserves a column: cursorY 20, height 40 and vspace 2
								// give floatBottom 64, and width 50 with hspace 3 give floatIndent
								// 60.
								floatBottom = cursorY + imageHeight + vspace * 2;
								floatIndent = imageWidth + 4 + hspace * 2;
								lineStart = floatIndent;
								contentLeft = floatIndent;
							} else {
								cursorY += imageHeight + vspace * 2;
							}
						} else {
							items.addElement(createImageItem(null, hspace + 4, cursorY + vspace, (centerMode != 0) ? 1 : imageAlign, imageWidth, imageHeight));
							cursorY += imageHeight + vspace * 2;
						}
						MainCanvas.pageImageCount++;
						continue;
					}
					// The method defaults to get, and the action is resolved against baseUrl.
					// Inputs and lists record their item indexes in this request until </form>.
					if (source.startsWith("<form")) {
						String method = "get";
						String action = "";
						for (int k = 0; k < attributes.size(); k++) {
							String form_attr = (String) attributes.elementAt(k);
							if (form_attr.toLowerCase().startsWith("method=")) {
								method = form_attr.substring(8, form_attr.length() - 1).toLowerCase();
							} else if (form_attr.toLowerCase().startsWith("action=")) {
								form_attr = form_attr.substring(8, form_attr.length() - 1);
								action = UiGraphics.resolveUrl(form_attr, baseUrl);
							}
						}

						currentForm = new HttpRequest(method, action);
						continue;
					}
					// Default size 5 gives half the line: with contentWidth 168, size 5 gives 84,
					// size 7 gives 126 and any other size gives 164. A hidden input outside a form
					// is dropped.
					if (source.startsWith("<input")) {
						String type = "";
						String name = "";
						String val = "";
						String alt = "";
						int cols = 5;
						boolean checked = false;
						for (int k = 0; k < attributes.size(); k++) {
							String inp_attr = (String) attributes.elementAt(k);
							if (inp_attr.toLowerCase().startsWith("type=")) {
								type = inp_attr.substring(6, inp_attr.length() - 1);
							} else if (inp_attr.toLowerCase().startsWith("name=")) {
								name = inp_attr.substring(6, inp_attr.length() - 1);
							} else if (inp_attr.toLowerCase().startsWith("value=")) {
								val = inp_attr.substring(7, inp_attr.length() - 1);
							} else if (inp_attr.toLowerCase().equals("checked")) {
								checked = true;
							} else if (inp_attr.toLowerCase().startsWith("alt=")) {
								alt = inp_attr.substring(5, inp_attr.length() - 1);
							} else if (inp_attr.toLowerCase().startsWith("size=")) {
								cols = Integer.parseInt(inp_attr.substring(6, inp_attr.length() - 1));
							}
						}

						if (type.length() == 0) {
							type = "text";
						}
						if (type.equals("hidden") && currentForm != null) {
							currentForm.params.addElement(new StringPair(name, val));
							continue;
						}
						if (type.equals("text") || type.equals("password")) {
							boolean masked = false;
							if (type.equals("password")) {
								masked = true;
							}
							int fieldWidth;
							if (cols == 5) {
								fieldWidth = contentWidth / 2;
							} else if (cols == 7) {
								fieldWidth = (contentWidth / 4) * 3;
							} else {
								fieldWidth = contentWidth - 4;
							}
							link = new LinkRegion(items.size(), items.size());
							links.addElement(link);
							if (currentForm != null) {
								currentForm.addParamIndex(items.size());
							}
							int colour = g.getColor();
							FormElement inputItem = new FormElement();
							inputItem.input = new LabeledEntry(name, val, alt, masked, colour);
							inputItem.type = 4;
							inputItem.left = lineStart;
							inputItem.top = cursorY;
							inputItem.right = lineStart + fieldWidth;
							inputItem.bottom = cursorY + lineSpacing;
							items.addElement(inputItem);
						} else if (type.equals("submit") || type.equals("reset")) {
							link = new LinkRegion(items.size(), items.size());
							links.addElement(link);
							if (currentForm != null) {
								currentForm.addParamIndex(items.size());
							}
							int buttonWidth = g.getFont().stringWidth(val);
							FormElement buttonItem = new FormElement();
							buttonItem.button = new TabHeader(name, val);
							buttonItem.type = 2;
							buttonItem.formIndex = forms.size();
							buttonItem.left = lineStart;
							buttonItem.top = cursorY;
							buttonItem.right = lineStart + buttonWidth;
							buttonItem.bottom = cursorY + lineSpacing;
							items.addElement(buttonItem);
						} else {
							// A checkbox is a 12-pixel box; text continues on the same line at x
							// 18, and the row is at least 12 pixels tall. Other input types add
							// nothing.
							if (type.equals("checkbox")) {
								link = new LinkRegion(items.size(), items.size());
								links.addElement(link);
								if (currentForm != null) {
									currentForm.addParamIndex(items.size());
								}
								FormElement checkItem = new FormElement();
								checkItem.checkbox = new NamedFlag(name, checked);
								checkItem.type = 3;
								checkItem.left = lineStart;
								checkItem.top = cursorY;
								checkItem.right = lineStart + 12;
								checkItem.bottom = cursorY + lineSpacing;
								items.addElement(checkItem);
								floatIndent = 18;
								lineStart = 18;
								contentLeft = 18;
								rowHeight = g.getFont().getHeight() > 12 ? g.getFont().getHeight() : 12;
							}
							continue;
						}
						// Text, password, submit and reset controls each end the line.
						lineStart = 4;
						contentLeft = 4;
						cursorY += lineSpacing;
						contentHeight = cursorY;
						rowHeight = g.getFont().getHeight();
						continue;
					}
					// Widths follow the same 5/7/other rule as inputs. Until </select>, text lines
					// label options.
					if (source.startsWith("<select")) {
						inSelect = 1;
						int selWidth;
						int rows = 5;
						String selName = "";
						for (int k = 0; k < attributes.size(); k++) {
							String sel_attr = (String) attributes.elementAt(k);
							if (sel_attr.toLowerCase().startsWith("name=")) {
								selName = sel_attr.substring(6, sel_attr.length() - 1);
							} else if (sel_attr.toLowerCase().startsWith("size=")) {
								rows = Integer.parseInt(sel_attr.substring(6, sel_attr.length() - 1));
							}
						}

						if (rows == 5) {
							selWidth = contentWidth / 2;
						} else if (rows == 7) {
							selWidth = (contentWidth / 4) * 3;
						} else {
							selWidth = contentWidth - 4;
						}
						select = new ScrollableList(selName, lineStart, cursorY, 0, selWidth, null, g.getColor());
						select.entries = new Vector();
						continue;
					}
					// "selected" sets cursor to entries.size(), the index this option takes when
					// </option> adds it.
					if (source.startsWith("<option")) {
						String selVal = "";
						for (int k = 0; k < attributes.size(); k++) {
							String opt_attr = (String) attributes.elementAt(k);
							if (opt_attr.toLowerCase().startsWith("value=")) {
								selVal = opt_attr.substring(7, opt_attr.length() - 1);
							} else if (opt_attr.toLowerCase().equals("selected")) {
								select.cursor = select.entries.size();
							}
						}

						option = new KeyValue(null, selVal);
						continue;
					}
					// The tag is matched with a trailing space, so <menuitem> does not start a new
					// menu.
					if (source.startsWith("<menu ")) {
						for (int k = 0; k < attributes.size(); k++) {
							String menu_attr = (String) attributes.elementAt(k);
							if (menu_attr.toLowerCase().startsWith("type=")) {
								menuType = menu_attr.substring(6, menu_attr.length() - 1);
							} else if (menu_attr.toLowerCase().startsWith("title=")) {
								menuTitle = menu_attr.substring(7, menu_attr.length() - 1);
							} else if (menu_attr.toLowerCase().startsWith("label=")) {
								menuLabel = menu_attr.substring(7, menu_attr.length() - 1);
							}
						}

						currentMenu = new ScrollMenu(menuType, menuTitle, menuLabel);
						continue;
					}
					// Menu items outside an open menu are ignored.
					if (source.startsWith("<menuitem")) {
						String itemLabel = null;
						String itemHref = null;
						for (int k = 0; k < attributes.size(); k++) {
							String item_attr = (String) attributes.elementAt(k);
							if (item_attr.toLowerCase().startsWith("label=")) {
								itemLabel = item_attr.substring(7, item_attr.length() - 1);
							} else if (item_attr.toLowerCase().startsWith("href=")) {
								itemHref = item_attr.substring(6, item_attr.length() - 1);
							}
						}

						if (currentMenu != null) {
							currentMenu.addEntry(itemLabel, itemHref);
						}
						continue;
					}
					// Tags not matched above are ignored.
					if (source.startsWith("<style")) {
						for (int k = 0; k < attributes.size(); k++) {
							String style_attr = (String) attributes.elementAt(k);
							if (style_attr.startsWith("midletTheme")) {
								midletTheme = true;
								textColour = UiGraphics.getResourceValue(120);
								g.setColor(textColour);
							}
						}

					}
				}

				// The view height is taken again as the band below contentTop less 2 pixels, and
				// the first window runs from content y 0 down to that height.
				viewHeight = MainCanvas.screenHeight - MainCanvas.contentTop - 2;
				scrollBottom = viewHeight;
				// The first link on the page starts selected.
				if (links.size() > 0) {
					selectedLink = 0;
				}
				if (imageRequests.size() > 0) {
					MainCanvas.pageImageCount = imageRequests.size();
					MainCanvas.pageImageIndex = 1;
				}
				// Images load one at a time. pageImageIndex is the 1-based position of the request
				// in flight, and setImageData sends each following one.
				if (imageRequests.size() > 0) {
					// Only the first request is sent here; setImageData continues the chain.
					gateway.sendImageRequest(((DataPacket) imageRequests.elementAt(MainCanvas.pageImageIndex - 1)).getStringValue((short) 1), ((DataPacket) imageRequests.elementAt(MainCanvas.pageImageIndex - 1)).getIntValue((short) 2).intValue(), true);
				}
			}
		}
		// Asks the canvas to repaint the new layout.
		owner.scheduleRedraw(Integer.MAX_VALUE);
	}

	/**
	 * The box is measured with g's current font. GraphicsState keeps the text together with the
	 * style, size and colour that paint reads back.
	 */
	private static FormElement createTextItem(String text, Graphics g, int left, int top, int fontSize, int type) {
		FormElement item = new FormElement();
		item.type = type;
		item.text = new GraphicsState(g, text);
		item.left = left;
		item.top = top;
		item.right = left + g.getFont().stringWidth(text);
		item.bottom = top + g.getFont().getHeight();
		return item;
	}

	/**
	 * Image items start with no image; paint draws a placeholder sprite until setImageData fills
	 * it. align 1 centres the left edge; for example, contentWidth 160 and width 60 give 50.
	 */
	private static FormElement createImageItem(Image source, int left, int top, int align, int width, int height) {
		FormElement item = new FormElement();
		item.type = 5;
		if (align == 1) {
			item.left = contentWidth / 2 - width / 2;
		} else {
			item.left = left;
		}
		item.top = top;
		item.right = item.left + width;
		item.bottom = top + height;
		item.image = null;
		return item;
	}

	/**
	 * Receives the bytes for the request at pageImageIndex and sends the next request that is still
	 * needed. idx -1 stores the page background. Null data counts as done without an image. Bytes
	 * that Image.createImage cannot decode throw IllegalArgumentException before the next request
	 * is sent.
	 */
	public final void setImageData(byte[] data, int idx) {
		// With no requests queued, data is ignored.
		if (imageRequests.size() <= 0) {
			return;
		}
		synchronized (items) {
			if (data != null) {
				Image image = Image.createImage(data, 0, data.length);
				if (idx != -1) {
					((FormElement) items.elementAt(idx)).image = image;
				} else {
					bgImage = image;
				}
			}
			// Example for requests [a, b, a]. After a arrives, b matches only itself, has no image
			// and is requested. After b arrives, the second a matches the first and takes its
			// image, and counting ends past pageImageCount.
			MainCanvas.pageImageIndex++;
			Image loaded = null;
			// reuse images already loaded for the same source before requesting the next one
			for (; MainCanvas.pageImageIndex <= MainCanvas.pageImageCount; MainCanvas.pageImageIndex++) {
				String url = ((DataPacket) imageRequests.elementAt(MainCanvas.pageImageIndex - 1)).getStringValue((short) 1);
				int itemIdx = ((DataPacket) imageRequests.elementAt(MainCanvas.pageImageIndex - 1)).getIntValue((short) 2).intValue();
				for (int i = 0; i <= MainCanvas.pageImageIndex - 1; i++) {
					if (!((DataPacket) imageRequests.elementAt(i)).getStringValue((short) 1).equals(url)) {
						continue;
					}
					int j = ((DataPacket) imageRequests.elementAt(i)).getIntValue((short) 2).intValue();
					if (j != -1) {
						loaded = ((FormElement) items.elementAt(j)).image;
					} else {
						loaded = bgImage;
					}
					break;
				}

				if (loaded == null) {
					gateway.sendImageRequest(((DataPacket) imageRequests.elementAt(MainCanvas.pageImageIndex - 1)).getStringValue((short) 1), ((DataPacket) imageRequests.elementAt(MainCanvas.pageImageIndex - 1)).getIntValue((short) 2).intValue(), true);
					break;
				}
				((FormElement) items.elementAt(itemIdx)).image = loaded;
			}

		}
	}

	/**
	 * Draws the background, the visible items, an open select list, scroll arrows, the status bar,
	 * the spinner and the frame corners. skipStatus true leaves out everything but the spinner and
	 * the corners. Returns true when the item loop reached an item of the selected link, even one
	 * above the window.
	 */
	public final boolean paint(Graphics g, boolean skipStatus) {
		int selectedStart = -1;
		int selectedEnd = -1;
		boolean isSelected = false;
		// Keeps the spinner moving while a load is in progress.
		if (timer == null && loading) {
			startRefresh(false);
		}
		if (!skipStatus) {
			if (midletTheme) {
				UiGraphics.drawPanelBackground(g, 0, MainCanvas.contentTop, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.contentTop);
			} else {
				UiGraphics.drawImagePanel(g, 0, MainCanvas.contentTop, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.contentTop, bgImage, bgColor, stretched);
			}
			if (UiGraphics.hasElements(pendingLines)) {
				if (selectedLink != -1) {
					selectedStart = ((LinkRegion) links.elementAt(selectedLink)).start;
					selectedEnd = ((LinkRegion) links.elementAt(selectedLink)).end;
				}
				if (highlightRects.size() > 0) {
					Dimensions rect;
					// Bands are in top order, so drawing stops at the first one below the window.
					// With scrollY 100, viewTopOffset 22 and a band top of 130, the band is drawn
					// at screen y 52.
					for (int i = 0; i <= highlightRects.size() - 1 && (rect = (Dimensions) highlightRects.elementAt(i)).top <= scrollBottom; i++) {
						if (rect.bottom >= scrollY) {
							int scrollAdjust = viewTopOffset - scrollY;
							if (rect.color != -1) {
								g.setColor(rect.color);
								g.fillRect(rect.left, rect.top + scrollAdjust, rect.right - rect.left, rect.bottom - rect.top);
							}
						}
					}
				}
				FormElement formItem;
				// Items are appended as cursorY grows, so the loop stops at the first one whose
				// top is below scrollBottom.
				for (int j = 0; j <= items.size() - 1 && (formItem = (FormElement) items.elementAt(j)).top <= scrollBottom; j++) {
					boolean selectedItem = false;
					if (selectedLink != -1 && j >= selectedStart && j <= selectedEnd) {
						isSelected = true;
						selectedItem = true;
					}
					// Items wholly above the window are skipped after the selection check, so they
					// still count toward the return value.
					if (formItem.bottom < scrollY) {
						continue;
					}
					// Selected link text is drawn over a filled box in the inverse colour, and the
					// status bar shows string resource 218.
					if (formItem.type == 1 || formItem.type == 7) {
						GraphicsState graphicsState = formItem.text;
						int x = formItem.left;
						int y = (viewTopOffset + formItem.top) - scrollY;
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, graphicsState.style, graphicsState.size));
						if (selectedItem) {
							if (midletTheme) {
								g.setColor(UiGraphics.getResourceValue(59));
							} else {
								g.setColor(255);
							}
							g.fillRect(x - 1, y, g.getFont().stringWidth(graphicsState.text) + 2, g.getFont().getHeight());
							statusMessage = UiGraphics.getStringResource(218);
							g.setStrokeStyle(Graphics.SOLID);
							if (midletTheme) {
								g.setColor(UiGraphics.getResourceValue(60));
							} else {
								g.setColor(16777215);
							}
							g.drawString(graphicsState.text, x, y, Graphics.TOP | Graphics.LEFT);
						} else {
							g.setColor(graphicsState.color);
							g.drawString(graphicsState.text, x, y, Graphics.TOP | Graphics.LEFT);
						}
						continue;
					}
					if (formItem.type == 5) {
						if (formItem.image != null) {
							g.drawImage(formItem.image, formItem.left, (viewTopOffset + formItem.top) - scrollY, Graphics.TOP | Graphics.LEFT);
							if (selectedItem) {
								if (midletTheme) {
									g.setColor(UiGraphics.getResourceValue(121));
								} else {
									g.setColor(0);
								}
								g.drawRect(formItem.left, (viewTopOffset + formItem.top) - scrollY + 1, formItem.right - formItem.left, formItem.bottom - formItem.top - 2);
								statusMessage = UiGraphics.getStringResource(129);
							}
						} else {
							// Images not yet loaded show a placeholder sprite, with a different
							// frame while the page is still loading.
							int frame = 37;
							if (loading) {
								frame = 33;
							}
							UiGraphics.drawIconSprite(g, frame, formItem.left + (formItem.right - formItem.left) / 2, (viewTopOffset + formItem.top + (formItem.bottom - formItem.top) / 2) - scrollY, Graphics.TOP | Graphics.LEFT);
						}
					} else if (formItem.type == 4) {
						LabeledEntry labeledEntry = formItem.input;
						int left = formItem.left;
						int top = (viewTopOffset + formItem.top) - scrollY;
						int right = formItem.right;
						int bottom = (viewTopOffset + formItem.bottom) - scrollY;
						UiGraphics.drawBevel(g, left, right, top, bottom, UiGraphics.getResourceValue(52), UiGraphics.getResourceValue(53));
						if (selectedItem) {
							UiGraphics.drawInsetBox(g, left, right, top, bottom);
							if (labeledEntry.displayName != null) {
								statusMessage = labeledEntry.displayName;
							}
						}
						g.setColor(labeledEntry.colour);
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						String shown = "";
						// A masked field shows one '*' per character: "abc" shows as "***".
						if (labeledEntry.masked) {
							for (int i = 0; i < labeledEntry.value.length(); i++) {
								shown = (new StringBuffer(shown)).append("*").toString();
							}

						} else {
							shown = labeledEntry.value;
						}
						g.drawString(MainCanvas.truncateToWidth(shown, right - left - 10, g), left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
					} else if (formItem.type == 2) {
						formItem.button.drawTab(g, formItem.left, (viewTopOffset + formItem.top) - scrollY, formItem.right, (viewTopOffset + formItem.bottom) - scrollY, selectedItem);
					} else if (formItem.type == 6) {
						ScrollableList listBox = formItem.select;
						int left = formItem.left;
						int top = (viewTopOffset + formItem.top) - scrollY;
						int right = formItem.right;
						int bottom = (viewTopOffset + formItem.bottom) - scrollY;
						// The list remembers its screen y so it can open at the same spot.
						listBox.yOffset = top;
						UiGraphics.drawBevel(g, left, right, top, bottom, UiGraphics.getResourceValue(52), UiGraphics.getResourceValue(53));
						if (selectedItem) {
							UiGraphics.drawInsetBox(g, left, right, top, bottom);
						}
						UiGraphics.drawIconSprite(g, 6, (right - 2) - 12, (top + lineSpacing / 2) - 6 + 1, Graphics.TOP | Graphics.LEFT);
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						g.setColor(listBox.colour);
						// Shows the key of the entry at cursor, so the list needs at least one
						// option.
						g.drawString(MainCanvas.truncateToWidth(((KeyValue) listBox.entries.elementAt(listBox.cursor)).key, (right - left - 4) - 12, g), left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
					} else if (formItem.type == 8) {
						formItem.textArea.draw(g, formItem.left, (viewTopOffset + formItem.top) - scrollY, formItem.right, (viewTopOffset + formItem.bottom) - scrollY, selectedItem);
					} else if (formItem.type == 3) {
						NamedFlag flag = formItem.checkbox;
						int left = formItem.left;
						int top = (viewTopOffset + formItem.top) - scrollY;
						if (selectedItem) {
							// Sprite frames 0 and 1 are unchecked and checked; the selected box
							// uses 2 and 3.
							UiGraphics.drawIconSprite(g, flag.checked ? 3 : 2, left, top + 1, Graphics.TOP | Graphics.LEFT);
						} else {
							UiGraphics.drawIconSprite(g, flag.checked ? 1 : 0, left, top + 1, Graphics.TOP | Graphics.LEFT);
						}
					}
				}

				// While selectListOpen is set, the selected list is drawn open over the page;
				// activateSelected sets it for a select list.
				if (MainCanvas.selectListOpen) {
					// The open list is the item at the selected link's start.
					FormElement openItem = (FormElement) items.elementAt(((LinkRegion) links.elementAt(selectedLink)).start);
					openItem.select.paint(g);
				}
				// Up and down arrows show when content lies above or below the window.
				if (scrollY > 0) {
					UiGraphics.drawUpArrow(g, (MainCanvas.screenWidth - 12) - 1, MainCanvas.contentTop + 2);
				}
				if (scrollBottom < contentHeight) {
					UiGraphics.drawDownArrow(g, (MainCanvas.screenWidth - 12) - 1, (MainCanvas.screenHeight - 12) - 2);
				}
				if (maxLineWidth > contentWidth && maxLineWidth - contentWidth > 0) {
					UiGraphics.drawRightArrow(g, true, MainCanvas.screenWidth - 2, (MainCanvas.screenHeight - fontLineHeight) + 6);
				}
			}
			// The status bar is clipped to its own strip before the grid is tiled and the message
			// is drawn.
			if (MainCanvas.pageState != 3) {
				String s = statusMessage;
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setClip(2, (MainCanvas.screenHeight - fontLineHeight) - 2, MainCanvas.screenWidth - 4, fontLineHeight);
				UiGraphics.tileGridImage(g, 2, (MainCanvas.screenHeight - fontLineHeight) - 2, MainCanvas.screenWidth - 4, fontLineHeight);
				if (s != null) {
					g.setColor(16777215);
					g.drawString(MainCanvas.truncateToWidth(s, contentWidth - 8 - 12, g), 6, (MainCanvas.screenHeight - fontLineHeight) - 2, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if (loading) {
			// Advances one frame per paint through 28 to 31, so the fifth paint shows frame 28
			// again.
			if (spinnerFrame > 31) {
				spinnerFrame = 28;
			}
			UiGraphics.drawIconSprite(g, spinnerFrame, ((MainCanvas.screenWidth - 2) - 2) - 12, ((MainCanvas.screenHeight - 2) - fontLineHeight / 2) - 6 - 1, Graphics.TOP | Graphics.LEFT);
			spinnerFrame++;
		}
		UiGraphics.drawFrameCorners(g, 0, MainCanvas.contentTop, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.contentTop);
		return isSelected;
	}

	/**
	 * Acts on the first item of the selected link; selectedLink must not be -1. Link text and
	 * images return an array with the link's kind (its type attribute, "0" without one) at element 0 and the href at element 1, unless the link
	 * plays a sound. A submit or reset button returns its form's request. Other types change in
	 * place and return null.
	 */
	public final String[] activateSelected() {
		// Runs under the same lock as layout and the selection methods.
		synchronized (this) {
			LinkRegion link = (LinkRegion) links.elementAt(selectedLink);
			FormElement formItem = (FormElement) items.elementAt(link.start);
			if (formItem.type == 7 || formItem.type == 5) {
				if (link.sound != null) {
					// A sound link plays and the method returns null.
					link.sound.launch();
				} else {
					String result[] = new String[3];
					// The third element is left null.
					result[0] = (new StringBuffer()).append(((LinkRegion) links.elementAt(selectedLink)).kind).toString();
					result[1] = ((LinkRegion) links.elementAt(selectedLink)).url;
					return result;
				}
			} else if (formItem.type == 2) {
				HttpRequest request = (HttpRequest) forms.elementAt(formItem.formIndex);
				return request.buildRequest();
			}
			if (formItem.type == 6) {
				// From now on paint draws the list open, and moveSelectionUp and moveSelectionDown
				// move inside it.
				MainCanvas.selectListOpen = true;
			} else if (formItem.type == 3) {
				formItem.checkbox.checked = !formItem.checkbox.checked;
			} else if (formItem.type == 4) {
				// Opens a text editor titled with the field's display name and holding its value,
				// limited to 320 characters.
				owner.showTextBox(formItem.input.displayName, formItem.input.value, 320, TextField.ANY, 47);
			} else if (formItem.type == 8) {
				owner.showTextBox(formItem.textArea.defaultValue, formItem.textArea.value, 320, TextField.ANY, 47);
			}
		}
		return null;
	}

	/**
	 * Copies the list's highlighted index into cursor under the list's own lock; nothing happens
	 * for other item types.
	 */
	public final void resetSelectedOption() {
		synchronized (this) {
			FormElement formItem = (FormElement) items.elementAt(((LinkRegion) links.elementAt(selectedLink)).start);
			if (formItem.type == 6) {
				ScrollableList listBox = formItem.select;
				synchronized (listBox) {
					listBox.cursor = listBox.highlighted;
				}
			}
		}
	}

	/**
	 * The value goes to the input or text area at the selected link's start; other item types
	 * ignore it.
	 */
	public final void setInputValue(String value) {
		synchronized (this) {
			FormElement formItem = (FormElement) items.elementAt(((LinkRegion) links.elementAt(selectedLink)).start);
			if (formItem.type == 4) {
				formItem.input.value = value;
			} else if (formItem.type == 8) {
				formItem.textArea.value = value;
			}
		}
	}

	/**
	 * Pages up by one viewHeight: scrollY 300 with viewHeight 200 gives the window 100 to 300, and
	 * scrollY 150 goes to 0. The new selection is the first link after the first whose top lies
	 * inside the window. When none lies inside, it is the last link before the first one below
	 * scrollY. Does nothing while a select list is open.
	 */
	public final void scrollUp() {
		synchronized (this) {
			boolean changedSelection = false;
			int linkTop = 0;
			int lastAbove = 0;
			if (!MainCanvas.selectListOpen) {
				if (scrollY == 0) {
					return;
				}
				if (scrollY - viewHeight > 0) {
					scrollBottom = scrollY;
					scrollY -= viewHeight;
				} else {
					scrollY = 0;
					scrollBottom = contentHeight > viewHeight ? viewHeight : contentHeight;
				}
				int i = 0;
				// With link tops 50, 120 and 260 and the window 100 to 300, the link with top 120
				// is the first inside, so selectedLink becomes 1.
				for (; i + 1 <= links.size() - 1; i++) {
					lastAbove = i;
					linkTop = ((FormElement) items.elementAt(((LinkRegion) links.elementAt(i + 1)).start)).top;
					if (linkTop <= scrollY) {
						continue;
					}
					if (linkTop < scrollBottom) {
						changedSelection = true;
						i++;
					}
					break;
				}

				if (changedSelection) {
					selectedLink = i;
				} else {
					selectedLink = lastAbove;
				}
			}
		}
		statusMessage = null;
		owner.scheduleRedraw(Integer.MAX_VALUE);
	}

	/**
	 * Pages down by one viewHeight, or to the end when less is left. With contentHeight 500,
	 * viewHeight 200 and the window 0 to 200, the window becomes 200 to 400, then 300 to 500. The
	 * new link is picked as in scrollUp.
	 */
	public final void scrollDown() {
		synchronized (this) {
			boolean changedSelection = false;
			int linkTop = 0;
			int lastAbove = 0;
			if (!MainCanvas.selectListOpen) {
				if (scrollBottom == contentHeight) {
					return;
				}
				if (scrollBottom + viewHeight <= contentHeight) {
					scrollY = scrollBottom;
					scrollBottom += viewHeight;
				} else {
					scrollBottom = contentHeight;
					scrollY = contentHeight <= viewHeight ? 0 : contentHeight - viewHeight;
				}
				int j = 0;
				for (; j + 1 <= links.size() - 1; j++) {
					lastAbove = j;
					linkTop = ((FormElement) items.elementAt(((LinkRegion) links.elementAt(j + 1)).start)).top;
					if (linkTop <= scrollY) {
						continue;
					}
					if (linkTop < scrollBottom) {
						changedSelection = true;
						j++;
					}
					break;
				}

				if (changedSelection) {
					selectedLink = j;
				} else {
					selectedLink = lastAbove;
				}
			}
		}
		statusMessage = null;
		owner.scheduleRedraw(Integer.MAX_VALUE);
	}

	/**
	 * With a select list open, it moves inside the list. Otherwise, the next link is selected if
	 * its top is within the upper 3/5 of the window, or if the page end is showing, and the method
	 * returns in the first case. Else the view scrolls 20 pixels: with scrollY 0 and
	 * scrollDownLimit 120, a next link at 100 is selected, while one at 150 needs two presses of
	 * scrolling first.
	 */
	public final void moveSelectionDown() {
		synchronized (this) {
			if (MainCanvas.selectListOpen) {
				FormElement formItem = (FormElement) items.elementAt(((LinkRegion) links.elementAt(selectedLink)).start);
				formItem.select.moveDown();
			} else {
				if (selectedLink != -1 && selectedLink < links.size() - 1) {
					boolean foundNext = false;
					int nextIndex = selectedLink;
					int nextTop = 0;
					if (nextIndex + 1 < links.size()) {
						nextTop = ((FormElement) items.elementAt(((LinkRegion) links.elementAt(nextIndex + 1)).start)).top;
						nextIndex++;
						foundNext = true;
					}
					if (foundNext) {
						if (scrollBottom >= contentHeight || nextTop < scrollDownLimit + scrollY) {
							selectedLink = nextIndex;
						}
						if (nextTop < scrollDownLimit + scrollY) {
							owner.scheduleRedraw(Integer.MAX_VALUE);
							return;
						}
					}
				}
				if (scrollBottom < contentHeight) {
					if (contentHeight - scrollBottom > 20) {
						scrollY += 20;
						scrollBottom += 20;
					} else {
						scrollY += contentHeight - scrollBottom;
						scrollBottom = contentHeight;
					}
				}
				// With nothing selected, the first link is picked once it enters the upper part of
				// the window.
				if (selectedLink == -1 && links.size() > 0 && ((FormElement) items.elementAt(((LinkRegion) links.elementAt(0)).start)).top < scrollY + scrollDownLimit) {
					selectedLink = 0;
				}
				statusMessage = null;
			}
		}
		owner.scheduleRedraw(Integer.MAX_VALUE);
	}

	/**
	 * Mirrors moveSelectionDown: the previous link is selected if its top is below scrollUpLimit
	 * within the window, or if the view is at the top. Otherwise the view scrolls up 20 pixels, or
	 * to 0 when less is left.
	 */
	public final void moveSelectionUp() {
		synchronized (this) {
			if (MainCanvas.selectListOpen) {
				FormElement formItem = (FormElement) items.elementAt(((LinkRegion) links.elementAt(selectedLink)).start);
				formItem.select.moveUp();
			} else {
				if (selectedLink > 0) {
					boolean foundNext = false;
					int nextIndex = selectedLink;
					int nextTop = 0;
					if (nextIndex - 1 >= 0) {
						nextTop = ((FormElement) items.elementAt(((LinkRegion) links.elementAt(nextIndex - 1)).start)).top;
						nextIndex--;
						foundNext = true;
					}
					if (foundNext && (scrollY == 0 || nextTop > scrollUpLimit + scrollY)) {
						selectedLink = nextIndex;
						if (nextTop > scrollUpLimit + scrollY) {
							return;
						}
					}
				}
				if (scrollY == 0) {
					return;
				}
				if (scrollY > 20) {
					scrollY -= 20;
					scrollBottom -= 20;
				} else {
					scrollBottom -= scrollY;
					scrollY = 0;
				}
				statusMessage = null;
			}
		}
	}

	/**
	 * Skips a URL equal to the current last entry, so reloading a page does not add a step.
	 */
	public static void addHistory(String url, String title) {
		if (history.size() == 0) {
			String entry[] = new String[2];
			entry[0] = url;
			entry[1] = title;
			history.addElement(entry);
			return;
		}
		String last[] = (String[]) history.lastElement();
		if (!last[0].equals(url)) {
			String entry[] = new String[2];
			entry[0] = url;
			entry[1] = title;
			history.addElement(entry);
		}
	}

	/**
	 * Drops the current page and returns the one before it, which stays as the new last entry:
	 * with A, B and C it returns B. With one entry or none it returns null and changes nothing.
	 */
	public static String[] popHistory() {
		if (history.size() <= 1) {
			return null;
		} else {
			history.removeElement(history.lastElement());
			return (String[]) history.lastElement();
		}
	}

	/**
	 * Any running timer is cancelled first, so only one refresh task runs. The task is scheduled
	 * once with no delay and no repeat period.
	 */
	public final void startRefresh(boolean enable) {
		stopRefresh();
		animated = enable;
		loading = true;
		timer = new Timer();
		refreshTask = new RefreshTask(owner);
		timer.schedule(refreshTask, 0L);
	}

	/**
	 * The flags are cleared even when no timer is running.
	 */
	public final void stopRefresh() {
		loading = false;
		animated = false;
		if (timer != null && refreshTask != null) {
			timer.cancel();
			refreshTask.cancel();
			timer = null;
			refreshTask = null;
		}
	}

}
