/*
 * Builds and draws a scrollable form screen. The constructor fills items with typed rows for the
 * requested screenType, measures how many rows fit below the title header and picks a starting
 * selection. The key handlers moveDown, moveUp, scrollDown and scrollUp change selectedIndex and
 * the window from firstVisible to lastVisible. paint then lays the rows out either top-down from
 * firstVisible or bottom-up from lastVisible, depending on scrollToEnd. measureItem and the draw
 * methods must agree on each row kind's height, because one plans the window and the other renders
 * it. Layout heights, gradients and wrap widths are static, so building a new panel resets them
 * for every panel.
 */
package unnamed;

import com.quavovia.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rows are ChatRecords told apart by kind: 0, 1, 3 and 9 are boxed value rows (1 masked), 2 a text
 * line, 4 a 3 px gap, 5 a tab button, 6 a checkbox label, 10 an underlined link, 12 a drop-down
 * choice and 16 a captcha box. Only the kinds named in the navigation loops can take the
 * selection.
 */
public final class MenuPanel
{
	/**
	 * Each constructor sets these from the current fonts. With a 14 px measuring font, rowHeight,
	 * lineHeight and textHeight are 16 and tabHeight is 18, while separatorHeight stays 3. Because
	 * they are static, every panel uses the values of the latest one built.
	 */
	private static int headerHeight, textHeight, lineHeight, separatorHeight = 3, tabHeight, rowHeight;

	/**
	 * Captcha picture height, read by measureItem for kind-16 rows. It is set when screen 30 is
	 * built and again on every captcha draw.
	 */
	private static int imageHeight;

	/**
	 * Rows in display order. selectedIndex, firstVisible, lastVisible and every item accessor
	 * index into this vector.
	 */
	public Vector	items			= new Vector();
	public String	title;
	public int		screenType;
	/**
	 * Row that paint highlights; each row's index is compared against it while drawing.
	 */
	private int		selectedIndex	= 0;
	/**
	 * firstVisible and lastVisible bound the rows on screen, and lastVisible may be a row that
	 * only partly fits.
	 */
	private int		firstVisible	= 0;
	private int		lastVisible		= 0;
	/**
	 * 0 makes paint lay rows out top-down from firstVisible, and 1 makes it lay them out bottom-up
	 * from lastVisible. moveDown chooses between them from whether the rows fit, scrollDown and
	 * updateInputs set 1, and moveUp and scrollUp set 0.
	 */
	private int		scrollToEnd		= 0;
	/**
	 * Sizes paint's per-frame arrays for kind-12 rows, so it must be at least the number of such
	 * rows. The constructor sets it in each case that adds them.
	 */
	public int		choiceRowCount		= 0;
	/**
	 * Read only by screen 23 while it is built, so it must be set before construction. 0 adds a
	 * three-option choice, 1 adds a value row holding text, and 2 adds a kind-9 row. Other values
	 * add none of these.
	 */
	public static int variant;

	/**
	 * headerColors holds one color per header pixel row. tabColors is rebuilt each time a tab is
	 * drawn.
	 */
	private static int[]		headerColors, tabColors;

	/**
	 * Computed once when the class loads, from MainCanvas.screenWidth, which paint uses as the panel
	 * width. Later changes to screenWidth do not reach it. With screenWidth 240, wrapWidth is 234 and
	 * contentWidth is 214.
	 */
	private static int			wrapWidth			= com.quavovia.Roshan.MainCanvas.screenWidth - 6;
	private static int			contentWidth		= wrapWidth - 20;

	/**
	 * Must be set before screen 30 is built or a kind-16 row is drawn. Key 3 holds the captcha
	 * image bytes, and key 1 a string used by screen 30.
	 */
	public static DataPacket	registration			= null;


	/**
	 * text is the screen's argument. Screens 12, 18, 22, 35, 36 and 53 call methods on it, so it
	 * must not be null for them.
	 */
	public MenuPanel( String title, int screenType, String text )
	{

		this.title = title;
		this.screenType = screenType;
		// The header uses MainCanvas.fontHeight, while the row heights come from the font of
		// measureGraphics, which also drives the word wrapping below.
		headerHeight = com.quavovia.Roshan.MainCanvas.fontHeight + 6;
		textHeight = lineHeight = rowHeight = com.quavovia.Roshan.MainCanvas.measureGraphics.getFont().getHeight() + 2;
		tabHeight = com.quavovia.Roshan.MainCanvas.measureGraphics.getFont().getHeight() + 4;
		// Gradient from resource color 62 to 63, with headerHeight entries that paint draws one
		// line each.
		headerColors = com.quavovia.Roshan.UiGraphics.createGradient(com.quavovia.Roshan.UiGraphics.getResourceValue(62), com.quavovia.Roshan.UiGraphics.getResourceValue(63), headerHeight);

		// Each case appends the rows of one screen. Order matters, because measuring and
		// navigation walk items by index.
		switch( this.screenType )
		{
			case 1:
				// Plain text lines go through wrapText, so one string may become several kind-2
				// rows.
				wrapText( new StringBuffer( "ver: " ).append( Main.clientVersion ).toString() );
				wrapText( new StringBuffer( "build: " ).append( Main.clientVersion ).append( ".168" ).toString() );
				wrapText( com.quavovia.Roshan.UiGraphics.getStringResource( 326 ) );
				wrapText( com.quavovia.Roshan.UiGraphics.getStringResource( 323 ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				wrapText( com.quavovia.Roshan.UiGraphics.getStringResource( 81 ) );
				break;
			case 8:
				// text is put into resource templates through formatPlaceholder, and it is also
				// attached to the first link row below.
				wrapText( com.quavovia.Roshan.UiGraphics.formatPlaceholder( com.quavovia.Roshan.UiGraphics.getStringResource( 139 ), text ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 21 ) ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 243 ) ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, text, 10, com.quavovia.Roshan.UiGraphics.getStringResource( 320 ) ) );
				items.addElement( new ChatRecord( false, null, 10, com.quavovia.Roshan.UiGraphics.getStringResource( 286 ) ) );
				items.addElement( new ChatRecord( false, null, 10, com.quavovia.Roshan.UiGraphics.getStringResource( 287 ) ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				wrapChoiceText( com.quavovia.Roshan.UiGraphics.formatPlaceholder( com.quavovia.Roshan.UiGraphics.getStringResource( 8 ), text ), true, com.quavovia.Roshan.UiGraphics.getStringResource( 15 ) );
				wrapChoiceText( com.quavovia.Roshan.UiGraphics.formatPlaceholder( com.quavovia.Roshan.UiGraphics.getStringResource( 282 ), text ), false, com.quavovia.Roshan.UiGraphics.getStringResource( 280 ) );
				break;
			case 9:
				// Each addSection adds three rows, so this screen starts with seven header, value
				// and separator groups before its tab.
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 98 ), null );
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 185 ), null );
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 187 ), null );
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 197 ), null );
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 333 ), null );
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 138 ), null );
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 19 ), null );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 312 ) ) );
				break;
			case 11:
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 204 ), null );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 82 ) ) );
				items.addElement( new ChatRecord( false, null, 10, com.quavovia.Roshan.UiGraphics.getStringResource( 140 ) ) );
				break;
			case 15:
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 316 ), null );
				items.addElement( new ChatRecord( false, null, 2, com.quavovia.Roshan.UiGraphics.getStringResource( 223 ) ) );
				items.addElement( new ChatRecord( false, null, 1, com.quavovia.Roshan.UiGraphics.getStringResource( 223 ) ) );
				// The three checkbox labels start checked when the stored settings 1, 16 and 13
				// read 1.
				wrapChoiceText( com.quavovia.Roshan.UiGraphics.getStringResource( 244 ), com.quavovia.Roshan.MainCanvas.readIntSetting( 1 ) == 1, com.quavovia.Roshan.UiGraphics.getStringResource( 256 ) );
				wrapChoiceText( com.quavovia.Roshan.UiGraphics.getStringResource( 29 ), com.quavovia.Roshan.MainCanvas.readIntSetting( 16 ) == 1, com.quavovia.Roshan.UiGraphics.getStringResource( 28 ) );
				wrapChoiceText( com.quavovia.Roshan.UiGraphics.getStringResource( 174 ), com.quavovia.Roshan.MainCanvas.readIntSetting( 13 ) == 1, com.quavovia.Roshan.UiGraphics.getStringResource( 174 ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 173 ) ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 10, com.quavovia.Roshan.UiGraphics.getStringResource( 123 ) ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 10, com.quavovia.Roshan.UiGraphics.getStringResource( 241 ) ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 10, com.quavovia.Roshan.UiGraphics.getStringResource( 77 ) ) );
				break;
			case 17:
				items.addElement( new ChatRecord( false, null, 2, com.quavovia.Roshan.UiGraphics.getStringResource( 189 ) ) );
				items.addElement( new ChatRecord( false, null, 3, com.quavovia.Roshan.UiGraphics.getStringResource( 189 ) ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 2, com.quavovia.Roshan.UiGraphics.getStringResource( 190 ) ) );
				items.addElement( new ChatRecord( false, null, 3, com.quavovia.Roshan.UiGraphics.getStringResource( 190 ) ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );

				// The checkbox row and its link row appear only when MainCanvas.extraCallModes is
				// set, so the row count of this screen depends on it.
				if( com.quavovia.Roshan.MainCanvas.extraCallModes )
				{
					wrapChoiceText( com.quavovia.Roshan.UiGraphics.getStringResource( 44 ), true, com.quavovia.Roshan.UiGraphics.getStringResource( 44 ) );
					items.addElement( new ChatRecord( false, null, 4, null ) );
				}

				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 45 ) ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );

				if( com.quavovia.Roshan.MainCanvas.extraCallModes )
				{
					items.addElement( new ChatRecord( false, null, 10, com.quavovia.Roshan.UiGraphics.getStringResource( 69 ) ) );
					items.addElement( new ChatRecord( false, null, 4, null ) );
				}

				items.addElement( new ChatRecord( false, null, 10, com.quavovia.Roshan.UiGraphics.getStringResource( 140 ) ) );
				break;
			case 22:
				items.addElement( new ChatRecord( false, null, 2, com.quavovia.Roshan.UiGraphics.getStringResource( 316 ) ) );

				// The extra wrapped text appears only when text equals resource 195. It pushes the
				// name field from index 1 further down, and updateInputs treats index 1 specially.
				if( text.equals( com.quavovia.Roshan.UiGraphics.getStringResource( 195 ) ) )
					wrapText( com.quavovia.Roshan.UiGraphics.getStringResource( 103 ) );

				items.addElement( new ChatRecord( false, null, 0, com.quavovia.Roshan.UiGraphics.getStringResource( 316 ) ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 2, com.quavovia.Roshan.UiGraphics.getStringResource( 223 ) ) );
				items.addElement( new ChatRecord( false, null, 1, com.quavovia.Roshan.UiGraphics.getStringResource( 223 ) ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 255 ) ) );
				break;
			case 23:
			{
				wrapText( com.quavovia.Roshan.UiGraphics.getStringResource( 188 ) );
				if(variant == 0) {
				KeyValue[] options = new KeyValue[3];
				options[0] = new KeyValue( com.quavovia.Roshan.UiGraphics.getStringResource( 268 ), com.quavovia.Roshan.UiGraphics.getStringResource( 268 ) );
				options[1] = new KeyValue( com.quavovia.Roshan.UiGraphics.getStringResource( 108 ), com.quavovia.Roshan.UiGraphics.getStringResource( 108 ) );
				options[2] = new KeyValue( com.quavovia.Roshan.UiGraphics.getStringResource( 107 ), com.quavovia.Roshan.UiGraphics.getStringResource( 107 ) );
				// First of two choice rows on this variant, matching choiceRowCount 2.
				addChoiceItem( 0, options, 0 );
				choiceRowCount = 2;
				} else if(variant == 1) {
					// Value row that carries text, counted as the single choice slot paint
					// reserves for this variant.
					items.addElement(new ChatRecord(false, text, 0, com.quavovia.Roshan.UiGraphics.getStringResource(316)));
					choiceRowCount = 1;
				} else if(variant == 2) {
					items.addElement(new ChatRecord(false, null, 9, com.quavovia.Roshan.UiGraphics.getStringResource(187)));
					choiceRowCount = 1;
				}

				// Account section whose value row starts with GatewayThread.credentials[0].
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 342 ), com.quavovia.Roshan.GatewayThread.credentials[0] );
				items.addElement( new ChatRecord( false, null, 2, com.quavovia.Roshan.UiGraphics.getStringResource( 16 ) ) );
				// Two fixed entries come before one entry per groupList element. With three groups
				// the array has five slots, and group i lands in slot i + 2.
				KeyValue[] groups = new KeyValue[ListView.groupList.size() + 2];
				groups[0] = new KeyValue( com.quavovia.Roshan.UiGraphics.getStringResource( 211 ), com.quavovia.Roshan.UiGraphics.getStringResource( 211 ) );
				KeyValue defaultGroup;
				( defaultGroup = new KeyValue( com.quavovia.Roshan.UiGraphics.getStringResource( 83 ), com.quavovia.Roshan.UiGraphics.getStringResource( 83 ) ) ).checked = true;
				// Entry 1 is marked checked, which drawChoiceItem shows as a dashed underline in
				// the open list.
				groups[1] = defaultGroup;

				// The size test only skips an empty loop. With no groups the array keeps just the
				// two fixed entries.
				if( ListView.groupList.size() > 0 )
					for( int groupIndex = 0; groupIndex < ListView.groupList.size(); ++groupIndex )
					{
						FormState group = ( FormState ) ListView.groupList.elementAt( groupIndex );
						// Each group entry shows its text and carries its groupId as a string.
						groups[groupIndex + 2] = new KeyValue( group.text, String.valueOf( group.groupId ) );
					}

				addChoiceItem( 0, groups, 0 );
				wrapChoiceText( com.quavovia.Roshan.UiGraphics.getStringResource( 281 ), true, com.quavovia.Roshan.UiGraphics.getStringResource( 280 ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 148 ) ) );
				break;
			}
			case 30:
			{
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 316 ), null );
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 223 ), null );
				items.addElement( new ChatRecord( false, null, 2, com.quavovia.Roshan.UiGraphics.getStringResource( 187 ) ) );
				// A kind-9 row built with true, so it counts as enabled when isItemSelectable is
				// asked.
				items.addElement( new ChatRecord( true, registration.getStringValue( ( short ) 1 ), 9, com.quavovia.Roshan.UiGraphics.getStringResource( 187 ) ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 2, com.quavovia.Roshan.UiGraphics.getStringResource( 109 ) ) );
				items.addElement( new ChatRecord( false, null, 16, com.quavovia.Roshan.UiGraphics.getStringResource( 257 ) ) );
				// Decoded here to learn the captcha height before the window is measured, so
				// registration must be set first.
				Image captchaImage = Image.createImage( registration.getBytesValue( ( short ) 3 ), 0, registration.getBytesValue( ( short ) 3 ).length );
				imageHeight = captchaImage.getHeight();
				items.addElement( new ChatRecord( false, null, 4, null ) );
				wrapChoiceText( com.quavovia.Roshan.UiGraphics.getStringResource( 143 ), true, "TC" );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 294 ) ) );
				items.addElement( new ChatRecord( false, null, 10, com.quavovia.Roshan.UiGraphics.getStringResource( 140 ) ) );
				break;
			}
			case 40:
				wrapText( com.quavovia.Roshan.UiGraphics.getStringResource( 301 ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				// The number section is filled from MainCanvas.mobileNumber.
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 187 ), com.quavovia.Roshan.MainCanvas.mobileNumber );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 80 ) ) );
				break;
			case 41:
				wrapText( com.quavovia.Roshan.UiGraphics.getStringResource( 106 ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 110 ) ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 252 ) ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 288 ) ) );
				break;
			case 43:
				// The template gets resource 297 when the connection mode is TCP and resource 141
				// otherwise.
				wrapText( com.quavovia.Roshan.UiGraphics.formatPlaceholder( com.quavovia.Roshan.UiGraphics.getStringResource( 76 ), Main.connectionMode == Main.MODE_TCP ? com.quavovia.Roshan.UiGraphics.getStringResource( 297 ) : com.quavovia.Roshan.UiGraphics.getStringResource( 141 ) ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 173 ) ) );
				wrapText( com.quavovia.Roshan.UiGraphics.getStringResource( 219 ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 242 ) ) );
				break;
			case 12:
			case 18:
			case 35:
			case 36:
			{
				// one wrapped paragraph per line, empty lines become separators
				int lineEnd;
				// Example: "a\n\nb" wraps "a", adds a separator for the empty middle line, then
				// wraps "b" and stops. A trailing newline adds nothing, and empty text adds no
				// rows.
				for( int lineStart = 0; lineStart < text.length(); lineStart = lineEnd + 1 )
				{
					if( ( lineEnd = text.indexOf( "\n", lineStart ) ) == -1 )
					{
						wrapText( text.substring( lineStart, text.length() ) );
						break;
					}

					if( text.substring( lineStart, lineEnd ) != null && text.substring( lineStart, lineEnd ).length() != 0 )
						wrapText( text.substring( lineStart, lineEnd ) );
					else
						items.addElement( new ChatRecord( false, null, 4, null ) );
				}
				break;
			}
			case 13:
				// The value rows show the current GatewayThread host and port.
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 277 ), com.quavovia.Roshan.GatewayThread.gatewayHost );
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 227 ), com.quavovia.Roshan.GatewayThread.gatewayPort );
				// The TCP and HTTP checkbox rows start checked according to Main.connectionMode.
				wrapChoiceText( com.quavovia.Roshan.UiGraphics.getStringResource( 297 ), Main.connectionMode == Main.MODE_TCP, com.quavovia.Roshan.UiGraphics.getStringResource( 297 ) );
				wrapChoiceText( com.quavovia.Roshan.UiGraphics.getStringResource( 141 ), Main.connectionMode == Main.MODE_HTTP, com.quavovia.Roshan.UiGraphics.getStringResource( 141 ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 72 ) ) );
				break;
			case 14:
				wrapText( com.quavovia.Roshan.UiGraphics.getStringResource( 340 ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 187 ), com.quavovia.Roshan.MainCanvas.mobileNumber );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 80 ) ) );
				break;
			case 49:
				wrapText( com.quavovia.Roshan.UiGraphics.getStringResource( 328 ) );
				break;
			case 52:
			{
				items.addElement( new ChatRecord( false, null, 2, com.quavovia.Roshan.UiGraphics.getStringResource( 224 ) ) );
				items.addElement( new ChatRecord( false, null, 9, com.quavovia.Roshan.UiGraphics.getStringResource( 187 ) ) );
				this.choiceRowCount = 1;
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 202 ), null );
				items.addElement( new ChatRecord( false, null, 2, com.quavovia.Roshan.UiGraphics.getStringResource( 130 ) ) );
				// Built the same way as the group choice on screen 23: two fixed entries, then one
				// per group, and entry 1 checked.
				KeyValue[] groups = new KeyValue[ListView.groupList.size() + 2];
				groups[0] = new KeyValue( com.quavovia.Roshan.UiGraphics.getStringResource( 211 ), com.quavovia.Roshan.UiGraphics.getStringResource( 211 ) );
				KeyValue defaultGroup;
				( defaultGroup = new KeyValue( com.quavovia.Roshan.UiGraphics.getStringResource( 83 ), com.quavovia.Roshan.UiGraphics.getStringResource( 83 ) ) ).checked = true;
				groups[1] = defaultGroup;

				if( ListView.groupList.size() > 0 )
					for( int groupIndex = 0; groupIndex < ListView.groupList.size(); ++groupIndex )
					{
						FormState group = ( FormState ) ListView.groupList.elementAt( groupIndex );
						groups[groupIndex + 2] = new KeyValue( group.text, String.valueOf( group.groupId ) );
					}

				addChoiceItem( 0, groups, 0 );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 6 ) ) );
				break;
			}
			case 53:
				wrapText( text );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 1 ) ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 243 ) ) );
				wrapChoiceText( com.quavovia.Roshan.UiGraphics.getStringResource( 33 ), false, com.quavovia.Roshan.UiGraphics.getStringResource( 33 ) );
				wrapChoiceText( com.quavovia.Roshan.UiGraphics.getStringResource( 24 ), false, com.quavovia.Roshan.UiGraphics.getStringResource( 24 ) );
				break;
			case 54:
				wrapText( com.quavovia.Roshan.UiGraphics.getStringResource( 226 ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 303 ) ) );
				wrapText( com.quavovia.Roshan.UiGraphics.getStringResource( 219 ) );
				items.addElement( new ChatRecord( false, null, 4, null ) );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 179 ) ) );
				break;
			case 56:
				addSection( com.quavovia.Roshan.UiGraphics.getStringResource( 258 ), text );
				items.addElement( new ChatRecord( false, null, 5, com.quavovia.Roshan.UiGraphics.getStringResource( 258 ) ) );
				items.addElement( new ChatRecord( false, null, 10, com.quavovia.Roshan.UiGraphics.getStringResource( 140 ) ) );
		}

		// The window is measured from the top, each measureItem call taking one row's height out
		// of the space left.
		this.firstVisible = 0;
		// Rows get the space between the header and screenHeight.
		int remaining = com.quavovia.Roshan.MainCanvas.screenHeight - headerHeight;
		int index;

		// The loop stops at the first row that drives the budget negative, or after the last row.
		for( index = 0; index < this.items.size() && ( remaining = this.measureItem( index, remaining ) ) >= 0; ++index )
		{
		}

		// If a row overflowed, index points at it, and it becomes lastVisible though only its top
		// fits. If all rows fit, index equals size() and the last row is chosen. Example: with 280
		// px and rows of 17 px, 16 rows leave 8 and the 17th reaches -9, so lastVisible is 16.
		this.lastVisible = remaining < 0 ? index : index - 1;
		int initialSelection = 0;
		switch( this.screenType )
		{
			case 1:
			case 12:
			case 18:
			case 35:
			case 36:
			case 49:
				// Text-only screens start on the first row.
				initialSelection = firstVisible;
				break;
			case 15:
				// Screen 15 returns before selectItem, so selectedIndex stays 0, which is its
				// first header row.
				return;
			case 40:
				// Screen 40 starts on its first tab. The scan has no bound, so it depends on the
				// tab this case adds.
				for( ; this.getItemType( initialSelection ) != 5; ++initialSelection )
				{
				}
				break;
			default:
				// Other screens start on the first row of a focusable kind. Screen 9 begins with a
				// header, for example, so its selection starts at the value row, index 1.
				for( ; this.getItemType( initialSelection ) != 5 && this.getItemType( initialSelection ) != 0 && this.getItemType( initialSelection ) != 1 && this.getItemType( initialSelection ) != 12 && this.getItemType( initialSelection ) != 9 && this.getItemType( initialSelection ) != 16 && this.getItemType( initialSelection ) != 3 && initialSelection < this.items.size(); ++initialSelection )
				{
				}
				break;
		}

		// selectItem also shifts the window when the start lies past lastVisible.
		this.selectItem( initialSelection );
	}

	/**
	 * Puts value on every kind-0, kind-9 or captcha row whose text equals itemText by swapping in
	 * a new record of the same kind. Other rows are left alone, and a null argument changes
	 * nothing.
	 */
	public final void replaceItemText(String itemText, String value) {
		if(itemText == null || value == null) {
			return;
		} else {
			for(int index = 0; index < this.size(); ++index) {
				if((this.getItemType(index) == 0 || this.getItemType(index) == 9 || this.getItemType(index) == 16) && this.getItemText(index).equals(itemText)) {
					this.items.setElementAt(new ChatRecord(false, value, this.getItemType(index), itemText), index);
				}
			}

		}
	}

	/**
	 * Appends a header, a kind-0 value row and a separator, three rows in all. label goes on both
	 * the header and the value row, so text matching in replaceItemText or updateInputs can find
	 * the value row.
	 */
	private void addSection( String label, String value )
	{
		this.items.addElement( new ChatRecord( false, null, 2, label ) );
		this.items.addElement( new ChatRecord( false, value, 0, label ) );
		this.items.addElement( new ChatRecord( false, null, 4, null ) );
	}

	/**
	 * Shifts the window down one row when the list is judged to overflow, and switches paint to
	 * bottom-up layout. The estimate counts every row as lineHeight + 1 tall. With screenHeight
	 * 300, headerHeight 20 and lineHeight 16, 280 / 17 means 17 or more rows count as overflowing,
	 * whatever their real kinds.
	 */
	public final void scrollDown()
	{
		synchronized( this )
		{
			if( lastVisible <= this.size() - 1 )
			{
				int available;

				if( ( available = com.quavovia.Roshan.MainCanvas.screenHeight - headerHeight - this.size() * ( lineHeight + 1 ) ) < 0 )
				{
					// At the end of the list only the layout mode changes.
					if( lastVisible != this.size() - 1 )
					{
						++lastVisible;
						++firstVisible;
					}

					scrollToEnd = 1;
				}
			}
		}
	}

	/**
	 * Moves the selection to the next focusable row and rebuilds the window when that row reaches
	 * its bottom edge. While an open choice list is selected, the key moves the list's highlight
	 * instead.
	 */
	public final void moveDown()
	{
		synchronized( this )
		{
			if( this.getSelectedIndex() < this.size() - 1 )
			{
				ChatRecord current;

				// With an opened choice list selected, down moves its highlighted choice rather
				// than the selection, stopping at the last choice.
				if( this.getItemType( this.getSelectedIndex() ) == 12 && ( current = ( ChatRecord ) this.items.elementAt( this.getSelectedIndex() ) ).kind == 12 && current.multiline )
				{
					++current.count;

					if( current.count > current.items.length - 1 )
						--current.count;

					return;
				}

				int next;

				// Skips headers, separators, image rows and kind-6 labels that are not enabled,
				// stopping at the first row of any other listed kind.
				for( next = this.getSelectedIndex() + 1; next <= this.size() - 1 && this.getItemType( next ) != 0 && this.getItemType( next ) != 9 && this.getItemType( next ) != 12 && this.getItemType( next ) != 16 && this.getItemType( next ) != 1 && this.getItemType( next ) != 3 && this.getItemType( next ) != 5 && this.getItemType( next ) != 10 && ( this.getItemType( next ) != 6 || this.getItemType( next ) == 6 && !this.isItemSelectable( next ) ); ++next )
				{
				}

				// Past the end, next becomes the last row even if that row cannot take focus.
				if( next > this.size() - 1 )
					next = this.size() - 1;

				if( next > this.size() - 1 )
					return;

				// Reaching or passing the bottom of the window rebuilds it so that next is the
				// last visible row.
				if( next >= lastVisible )
				{
					this.selectItem( next );

					// For a label, lastVisible also takes in the non-enabled kind-6 rows that
					// directly follow it.
					if( this.getItemType( next ) == 6 )
					{
						// keep the continuation lines of a wrapped label in view
						for( ; next + 1 <= this.size() - 1 && this.getItemType( next + 1 ) == 6 && !this.isItemSelectable( next + 1 ); ++next )
						{
						}
					}

					lastVisible = next;
					// Measures upward from lastVisible to see how many rows fit above it.
					int remaining = com.quavovia.Roshan.MainCanvas.screenHeight - headerHeight;
					int first;

					for( first = lastVisible; first >= 0 && ( remaining = this.measureItem( first, remaining ) ) >= 0; --first )
					{
					}

					// A positive leftover means every row from 0 fit, so first is -1, the window
					// starts at 0 and top-down layout is used. A leftover of 0 or below takes the
					// bottom-up layout, which keeps lastVisible at the bottom edge.
					if( remaining > 0 )
					{
						firstVisible = first + 1;
						scrollToEnd = 0;
						return;
					}

					firstVisible = first + 1;
					scrollToEnd = 1;
					return;
				}

				ChatRecord selected;

				// Inside the window the selection just moves to next.
				if( ( selected = ( ChatRecord ) this.items.elementAt( this.getSelectedIndex() ) ).kind == 12 && selected.multiline )
				{
					++selected.count;

					if( selected.count > selected.items.length - 1 )
						--selected.count;
				}
				else
					this.selectItem( next );
			}
			else if( this.getSelectedIndex() < this.items.size() )
			{
				// On the last row only an opened choice list still reacts, advancing its
				// highlighted choice.
				ChatRecord selected;

				if( ( selected = ( ChatRecord ) this.items.elementAt( this.getSelectedIndex() ) ).kind == 12 && selected.multiline )
				{
					++selected.count;

					if( selected.count > selected.items.length - 1 )
						--selected.count;
				}
			}
		}
	}

	/**
	 * Shifts the window up one row when the whole list, measured with real row heights from index
	 * 0, does not fit, and switches paint back to top-down layout. If everything fits nothing
	 * changes.
	 */
	public final void scrollUp()
	{
		synchronized( this )
		{
			if( firstVisible >= 0 )
			{
				int remaining = com.quavovia.Roshan.MainCanvas.screenHeight - headerHeight;

				for( int index = 0; index < this.size() && ( remaining = this.measureItem( index, remaining ) ) >= 0; ++index )
				{
				}

				if( remaining < 0 )
				{
					if( firstVisible > 0 )
					{
						--lastVisible;
						--firstVisible;
					}

					scrollToEnd = 0;
				}
			}
		}
	}

	/**
	 * Moves the selection to the previous focusable row and scrolls the window up when needed. An
	 * opened choice list takes the key for its own highlight.
	 */
	public final void moveUp()
	{
		synchronized( this )
		{
			if( this.getSelectedIndex() > 0 )
			{
				int previous;
				ChatRecord selected;

				// Walks up past separators, headers, image rows and non-enabled labels, but the
				// scan stops at index 0.
				for( previous = this.getSelectedIndex() - 1; previous > 0 && ( this.getItemType( previous ) == 4 || this.getItemType( previous ) == 2 || this.getItemType( previous ) == 15 || this.getItemType( previous ) == 6 && !this.isItemSelectable( previous ) ); --previous )
				{
				}

				// An opened choice list lowers its highlighted choice, clamped at the first one,
				// and the selection stays put.
				if( ( selected = ( ChatRecord ) this.items.elementAt( this.getSelectedIndex() ) ).kind == 12 && selected.multiline )
				{
					--selected.count;

					if( selected.count < 0 )
						selected.count = 0;
				}
				else if( previous > 0 )
				{
					// Row 0 is not selected from here: when the scan reaches it, nothing moves.
					this.selectItem( previous );

					// bring the headers and separators above the item into view
					for( ; previous - 1 >= 0 && ( this.getItemType( previous - 1 ) == 4 || this.getItemType( previous - 1 ) == 2 ); --previous )
					{
					}

					// The window scrolls only when those rows reach above it. It then starts at
					// them, and lastVisible becomes the first row that does not fit, or size()
					// when the rest all fit.
					if( previous <= this.firstVisible )
					{
						this.firstVisible = previous;
						int remaining = com.quavovia.Roshan.MainCanvas.screenHeight - headerHeight;

						int last;
						for( last = this.firstVisible; last < this.size() && ( remaining = this.measureItem( last, remaining ) ) >= 0; ++last )
						{
						}

						this.lastVisible = last;
						scrollToEnd = 0;
					}
				}
			}
		}
	}

	/**
	 * Takes row index's height out of currentHeight, and callers loop until the result goes
	 * negative. Each height must match what paint advances y by for that kind, such as rowHeight +
	 * 2 for fields and tabHeight + 2 for tabs, or the planned window will differ from what is
	 * drawn.
	 */
	private int measureItem(int index, int currentHeight) {
        int itemType = getItemType(index);
        switch (itemType) {
            case 0:
            case 1:
            case 3:
                return currentHeight - (rowHeight + 2);
            case 9:
            case 12:
                return currentHeight - (rowHeight + 2);
            case 2:
                return currentHeight - (lineHeight + 1);
            case 10:
                return currentHeight - (lineHeight + 2);
            case 4:
                return currentHeight - separatorHeight;
            case 5:
                return currentHeight - (tabHeight + 2);
            case 6:
                return currentHeight - (textHeight + 2);
            case 15:
                return currentHeight - getItemImage(index).getHeight();
            case 16:
                // Same total that drawCaptchaItem returns, using the imageHeight from the last
                // decode.
                return currentHeight - (rowHeight + 3 + imageHeight);
            default:
                return 0;
        }
    }

	/**
	 * Writes the given name and password into the matching rows and moves the focus to the first
	 * empty one. If none is empty, the focus goes to the tab that follows.
	 */
	public final synchronized void updateInputs(String name, String password) {
		int emptyField = -1;

		for(int index = 0; index < this.size(); ++index) {
			if(this.getItemType(index) == 0 || this.getItemType(index) == 1) {
				// Name rows are found by the text of resource 316 and rebuilt as kind 0, and
				// password rows by resource 223, rebuilt as kind 1.
				if(this.getItemText(index).equals(com.quavovia.Roshan.UiGraphics.getStringResource(316))) {
					this.items.setElementAt(new ChatRecord(false, name, 0, com.quavovia.Roshan.UiGraphics.getStringResource(316)), index);
					// A blank name, spaces included, marks the name row. An empty password marks
					// its row only when no empty row was found before it.
					if(name == null || name.trim().length() == 0) {
						emptyField = index;
					}
				} else if(this.getItemText(index).equals(com.quavovia.Roshan.UiGraphics.getStringResource(223))) {
					this.items.setElementAt(new ChatRecord(false, password, 1, com.quavovia.Roshan.UiGraphics.getStringResource(223)), index);
					if((password == null || password.length() == 0) && emptyField == -1) {
						emptyField = index;
					}
				}
			} else if(this.getItemType(index) == 5) {
				// At each tab, the focus goes to the empty row found in the rows before that tab,
				// or else to the tab itself, so the last tab in the list decides.
				if(emptyField == 1) {
					// A row at index 1 is selected directly, and a window starting at 1 is pulled
					// back so row 0 above it shows again.
					if(this.firstVisible == 1) {
						this.firstVisible = 0;
					}

					this.selectedIndex = 1;
				} else if(emptyField != -1) {
					this.selectItem(emptyField);
				} else {
					// A tab past the window becomes the last visible row in bottom-up layout.
					if(index > this.lastVisible) {
						this.scrollToEnd = 1;
						this.lastVisible = index;
					}

					this.selectedIndex = index;
				}
			}
		}

	}

	public final synchronized int size()
	{
		return this.items.size();
	}

	public final synchronized int getSelectedIndex()
	{
		return this.selectedIndex;
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException outside 0 to size() - 1, so the scan
	 * loops rely on the bounds around them.
	 */
	public final synchronized int getItemType( int index )
	{
		ChatRecord record = ( ChatRecord ) this.items.elementAt( index );
		return record.kind;
	}

	private synchronized Image getItemImage( int index )
	{
		this.items.elementAt( index );
		return null;
	}

	/**
	 * Reads the enabled flag, which navigation uses to tell focusable checkbox labels from kind-6
	 * rows that cannot take focus.
	 */
	private synchronized boolean isItemSelectable( int index )
	{
		ChatRecord record = ( ChatRecord ) this.items.elementAt( index );
		return record.enabled;
	}

	/**
	 * The same flag means checked for kind-6 labels and opened for kind-12 choice lists, as
	 * moveDown and paint read it.
	 */
	public final synchronized boolean isChecked( int index )
	{
		ChatRecord record = ( ChatRecord ) this.items.elementAt( index );
		return record.multiline;
	}

	public final synchronized void setChecked( int index, boolean checked )
	{
		ChatRecord record = ( ChatRecord ) this.items.elementAt( index );
		record.multiline = checked;
	}

	/**
	 * title is what field rows draw as their value.
	 */
	public final synchronized void setItemLabel( int index, String label )
	{
		ChatRecord record = ( ChatRecord ) this.items.elementAt( index );
		record.title = label;
	}

	/**
	 * displayTitle is shown by kind-3 rows in place of the value whenever it is not empty.
	 */
	public final synchronized void setItemHint( int index, String hint )
	{
		ChatRecord record = ( ChatRecord ) this.items.elementAt( index );
		record.displayTitle = hint;
	}

	public final synchronized String getItemLabel( int index )
	{
		ChatRecord record = ( ChatRecord ) this.items.elementAt( index );
		return record.title;
	}

	public final synchronized String getItemHint( int index )
	{
		ChatRecord record = ( ChatRecord ) this.items.elementAt( index );
		return record.displayTitle;
	}

	/**
	 * subtitle is the text matched by replaceItemText and updateInputs, and the text drawn for
	 * header, tab, label and link rows.
	 */
	public final synchronized String getItemText( int index )
	{
		ChatRecord record = ( ChatRecord ) this.items.elementAt( index );
		return record.subtitle;
	}

	/**
	 * count is the highlighted choice that paint shows. This copies the saved limit back, undoing
	 * moves made since saveItemState.
	 */
	public final synchronized void resetItemState( int index )
	{
			ChatRecord record;
		( record = ( ChatRecord ) this.items.elementAt( index ) ).count = record.limit;
	}

	/**
	 * Copies count into limit so a later resetItemState can restore it.
	 */
	public final synchronized void saveItemState( int index )
	{
			ChatRecord record;
		( record = ( ChatRecord ) this.items.elementAt( index ) ).limit = record.count;
	}

	/**
	 * Draws the frame, then the rows in the layout chosen by scrollToEnd, then the choice boxes
	 * over them, and finally the gradient header with the title.
	 */
	public final synchronized void paint( Graphics graphics )
	{
		graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		com.quavovia.Roshan.UiGraphics.drawPanelBackground( graphics, 0, headerHeight, 2, com.quavovia.Roshan.MainCanvas.screenWidth, com.quavovia.Roshan.MainCanvas.screenHeight - headerHeight );
		// Rows are clipped to the area inside the 2 px frame below the header, so partly visible
		// rows are cut at its edges.
		graphics.setClip( 2, headerHeight + 2, com.quavovia.Roshan.MainCanvas.screenWidth - 4, com.quavovia.Roshan.MainCanvas.screenHeight - headerHeight - 4 );
		ChatRecord record;
		if( this.scrollToEnd == 0 )
		{
			// lay the items out top-down from the first visible one
			int y = headerHeight;
			// Rows are visited only while y is within screenHeight, so rows past the bottom edge
			// are not drawn.
			int index = this.firstVisible;
			// One slot per choice row, sized by choiceRowCount. A frame showing more kind-12 rows
			// than that would overrun these arrays.
			int[] choiceIndices = new int[this.choiceRowCount];
			int[] choiceOffsets = new int[this.choiceRowCount];
			int choiceCount = 0;

			for( ; y <= com.quavovia.Roshan.MainCanvas.screenHeight && index <= this.size() - 1; ++index )
			{
				graphics.setStrokeStyle( Graphics.SOLID );

				switch( ( record = ( ChatRecord ) this.items.elementAt( index ) ).kind )
				{
					case 0:
					case 1:
					case 3:
					case 9:
						// Field kinds draw title as the value and displayTitle as the hint.
						y += drawFieldItem( graphics, record.kind, record.title, record.displayTitle, y, index == this.getSelectedIndex() );
						break;
					case 2:
						y += drawHeaderItem( graphics, record.subtitle, y );
						break;
					case 4:
						y += separatorHeight;
						break;
					case 5:
						y += drawTabItem( graphics, record.subtitle, 6, y, index == this.getSelectedIndex() );
						break;
					case 6:
						y += drawLabelItem( graphics, record.subtitle, 6, y, index == this.getSelectedIndex(), record.enabled, record.multiline );
						break;
					case 10:
						y += drawLinkItem( graphics, record.subtitle, 6, y, index == this.getSelectedIndex() );
						break;
					case 12:
						// choice boxes are drawn last so an open list covers the items below
						choiceOffsets[choiceCount] = y;
						y += rowHeight + 2;
						choiceIndices[choiceCount] = index;
						++choiceCount;
						break;
					case 15:
						y += drawImageItem( graphics, null, 6, y );
						break;
					case 16:
						y += drawCaptchaItem( graphics, record.title, y, index == this.getSelectedIndex() );
						break;
					default:
						break;
				}
			}

			for( int choice = 0; choice < choiceCount; ++choice )
			{
				record = ( ChatRecord ) this.items.elementAt( choiceIndices[choice] );
				// record.position is passed as the width, and 0 there means contentWidth.
				drawChoiceItem( graphics, 4, choiceOffsets[choice], choiceIndices[choice] == this.getSelectedIndex(), record.items, record.count, record.multiline, record.position );
			}

			// Arrow markers: one at the top when rows are scrolled off above, and one at the
			// bottom when the last drawn row ran past screenHeight.
			if( this.firstVisible > 0 )
				com.quavovia.Roshan.UiGraphics.drawUpArrow( graphics, com.quavovia.Roshan.MainCanvas.screenWidth - 2 - 12, headerHeight + 2 );

			if( y > com.quavovia.Roshan.MainCanvas.screenHeight )
				com.quavovia.Roshan.UiGraphics.drawDownArrow( graphics, com.quavovia.Roshan.MainCanvas.screenWidth - 2 - 12, com.quavovia.Roshan.MainCanvas.screenHeight - 2 - 12 );
		}
		else
		{
			// lay the items out bottom-up from the last visible one
			int y = com.quavovia.Roshan.MainCanvas.screenHeight - tabHeight - 4;
			// Each row is drawn with its top at y, and y then moves up by that row's height. The
			// first row drawn (lastVisible) starts tabHeight + 4 above screenHeight: with
			// screenHeight 300 and tabHeight 18 it starts at 278, and a tab drawn there reaches
			// 296.
			int index = this.lastVisible;
			// Same choice bookkeeping as the top-down branch, filled while walking upward.
			int[] choiceIndices = new int[this.choiceRowCount];
			int[] choiceOffsets = new int[this.choiceRowCount];
			int choiceCount = 0;

			// Stops once y passes above 0 or the first row has been drawn.
			for( ; y >= 0 && index >= 0; --index )
			{
				switch( ( record = ( ChatRecord ) this.items.elementAt( index ) ).kind )
				{
					case 0:
					case 1:
					case 3:
					case 9:
						y -= drawFieldItem( graphics, record.kind, record.title, record.displayTitle, y, index == this.getSelectedIndex() );
						break;
					case 2:
						y -= drawHeaderItem( graphics, record.subtitle, y );
						break;
					case 4:
						y -= separatorHeight;
						break;
					case 5:
						y -= drawTabItem( graphics, record.subtitle, 6, y, index == this.getSelectedIndex() );
						break;
					case 6:
						y -= drawLabelItem( graphics, record.subtitle, 6, y, index == this.getSelectedIndex(), record.enabled, record.multiline );
						break;
					case 10:
						y -= drawLinkItem( graphics, record.subtitle, 6, y, index == this.getSelectedIndex() );
						break;
					case 12:
						choiceOffsets[choiceCount] = y;
						y -= rowHeight + 2;
						choiceIndices[choiceCount] = index;
						++choiceCount;
						break;
					case 15:
						y -= drawImageItem( graphics, null, 6, y );
						break;
					case 16:
					{
						// The box is placed so that its image ends at y. With y 278, imageHeight
						// 40 and rowHeight 16, the box starts at 238, the image at 257, and y
						// moves on to 222.
						int imageTop = y - imageHeight;
						drawCaptchaItem( graphics, record.title, imageTop, index == this.getSelectedIndex() );
						y = imageTop - rowHeight;
						break;
					}
					default:
						break;
				}
			}

			// Walks every slot, not just choiceCount. Unused slots keep index 0, which the test
			// skips, so a choice row at index 0 is not drawn in this layout.
			for( int choice = 0; choice < choiceIndices.length; ++choice )
			{
				record = ( ChatRecord ) this.items.elementAt( choiceIndices[choice] );

				if( choiceIndices[choice] != 0 )
					drawChoiceItem( graphics, 4, choiceOffsets[choice], choiceIndices[choice] == this.getSelectedIndex(), record.items, record.count, record.multiline, record.position );
			}

			// The corner sprites appear only when rows ran above the top: sprite 68 at the top
			// right, and sprite 69 at the bottom right unless the last row is in view.
			if( y < 0 )
			{
				if( this.firstVisible >= 0 )
					com.quavovia.Roshan.UiGraphics.drawIconSprite( graphics, 68, com.quavovia.Roshan.MainCanvas.screenWidth - 2 - 12, headerHeight + 2, Graphics.TOP | Graphics.LEFT );

				if( this.lastVisible != this.size() - 1 )
					com.quavovia.Roshan.UiGraphics.drawIconSprite( graphics, 69, com.quavovia.Roshan.MainCanvas.screenWidth - 2 - 12, com.quavovia.Roshan.MainCanvas.screenHeight - 2 - 12, Graphics.TOP | Graphics.LEFT );
			}
		}

		// The header is drawn after the rows, clipped to its own band so nothing from the rows
		// shows through.
		graphics.setClip( 0, 0, com.quavovia.Roshan.MainCanvas.screenWidth, headerHeight );

		// One horizontal line per gradient entry, headerHeight lines in all.
		for( int line = 0; line < headerHeight; ++line )
		{
			graphics.setColor( headerColors[line] );
			graphics.drawLine( 0, line, com.quavovia.Roshan.MainCanvas.screenWidth + 1, line );
		}

		graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 64 ) );
		graphics.drawString( this.title, com.quavovia.Roshan.MainCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER );
		// The frame corners are drawn last, over both header and rows.
		com.quavovia.Roshan.UiGraphics.drawFrameCorners( graphics, 0, headerHeight, 2, com.quavovia.Roshan.MainCanvas.screenWidth, com.quavovia.Roshan.MainCanvas.screenHeight - headerHeight );
	}

	private static int drawImageItem( Graphics graphics, Image image, int x, int y )
	{
		graphics.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
		return image.getHeight() + 2;
	}

	/**
	 * hasCheckbox receives the row's enabled flag. Sprites 2 and 3 mark the selected row and 0 and
	 * 1 the others, with the higher one of each pair when checked. Text starts 16 px right of x to
	 * clear the box, is centered in textHeight, and textHeight + 2 is returned as measureItem
	 * expects.
	 */
	private static int drawLabelItem( Graphics graphics, String text, int x, int y, boolean selected, boolean hasCheckbox, boolean checked )
	{
		graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 48 ) );
		if( hasCheckbox )
			if( selected )
				com.quavovia.Roshan.UiGraphics.drawIconSprite( graphics, checked ? 3 : 2, x, y + 2, Graphics.TOP | Graphics.LEFT );
			else
				com.quavovia.Roshan.UiGraphics.drawIconSprite( graphics, checked ? 1 : 0, x, y + 2, Graphics.TOP | Graphics.LEFT );
		graphics.drawString( text, x + 16, y + textHeight / 2 - com.quavovia.Roshan.MainCanvas.measureLineHeight( graphics ) / 2, Graphics.TOP | Graphics.LEFT );
		return textHeight + 2;
	}

	/**
	 * Draws a closed box showing choices[choiceIndex], and an open list below it when expanded and
	 * selected. width 0 means contentWidth. The return value matches measureItem's rowHeight + 2,
	 * though paint advances y itself.
	 */
	private static int drawChoiceItem( Graphics graphics, int x, int y, boolean selected, KeyValue[] choices, int choiceIndex, boolean expanded, int width )
	{
		int right = 4 + ( width == 0 ? contentWidth : width );
		com.quavovia.Roshan.UiGraphics.drawBeveledRect( graphics, 4, right, y, y + rowHeight, com.quavovia.Roshan.UiGraphics.getResourceValue( 49 ), com.quavovia.Roshan.UiGraphics.getResourceValue( 52 ), com.quavovia.Roshan.UiGraphics.getResourceValue( 53 ) );
		if( selected && !expanded )
			com.quavovia.Roshan.UiGraphics.drawInsetBox( graphics, 4, 4 + contentWidth, y, y + rowHeight );
		com.quavovia.Roshan.UiGraphics.drawIconSprite( graphics, 69, right - 12, y, Graphics.TOP | Graphics.LEFT );
		graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 47 ) );

		// A negative choiceIndex leaves the box without text.
		if( choiceIndex >= 0 )
			graphics.drawString( com.quavovia.Roshan.MainCanvas.truncateToWidth( choices[choiceIndex].key, contentWidth, graphics ), 8, y + 2, Graphics.TOP | Graphics.LEFT );

		if( expanded && selected )
		{
			int listHeight = rowHeight * choices.length;
			int rowY;
			int listTop = rowY = y + rowHeight;
			// Example: with screenHeight 300, the list starting at 200 and rowHeight 16, six rows
			// fit. choiceIndex 8 then gives firstRow 3, so rows 3 to 8 are drawn.
			int firstRow = 0;

			// scroll the open list so the current choice stays on screen
			if( choiceIndex + 1 > ( com.quavovia.Roshan.MainCanvas.screenHeight - listTop ) / rowHeight )
				firstRow = choiceIndex + 1 - ( com.quavovia.Roshan.MainCanvas.screenHeight - listTop ) / rowHeight;

			// Rows start at listTop whatever firstRow is, so a scrolled list shows firstRow at the
			// top.
			for( int row = firstRow; row < choices.length; ++row )
			{
				if( row == choiceIndex )
					graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 55 ) );
				else
					graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 54 ) );

				graphics.fillRect( 4, rowY, width == 0 ? contentWidth : width, rowHeight );

				if( row == choiceIndex )
					graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 56 ) );
				else
					graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 57 ) );

				// Choice text starts at x 20 and is cut to contentWidth - 16.
				graphics.drawString( com.quavovia.Roshan.MainCanvas.truncateToWidth( choices[row].key, contentWidth - 4 - 12, graphics ), 20, rowY + 2, Graphics.TOP | Graphics.LEFT );

				if( choices[row].checked )
				{
					// dashed underline
					int dashCount = 0;

					// With contentWidth 214 the dashes start at 4, 9 and so on up to 214, giving
					// 43 dashes of 4 px every 5 px along the row's bottom line, capped at 100.
					for( int dashX = 4; dashCount < 100 && dashX + 3 <= contentWidth + 4; dashX += 5, ++dashCount )
					{
						graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 58 ) );
						graphics.drawLine( dashX, rowY + rowHeight - 1, dashX + 3, rowY + rowHeight - 1 );
					}
				}

				rowY += rowHeight;
			}

			graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 58 ) );
			// The outline covers every choice, except when the last choice is selected and the
			// list scrolled: then it spans only the rows that fit. With 100 px free, rowHeight 16
			// and nine choices, that is 96 px instead of 144.
			graphics.drawRect( 4, listTop, width == 0 ? contentWidth : width, choiceIndex == choices.length - 1 && choiceIndex + 1 > ( com.quavovia.Roshan.MainCanvas.screenHeight - listTop ) / rowHeight ? ( com.quavovia.Roshan.MainCanvas.screenHeight - listTop ) / rowHeight * rowHeight : listHeight );
		}

		return rowHeight + 2;
	}

	/**
	 * Text starts at x 4, centered in lineHeight, and lineHeight + 1 is returned as measureItem
	 * expects.
	 */
	private static int drawHeaderItem( Graphics graphics, String text, int y )
	{
		graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 48 ) );
		graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		graphics.drawString( text, 4, y + lineHeight / 2 - com.quavovia.Roshan.MainCanvas.measureLineHeight( graphics ) / 2, Graphics.TOP | Graphics.LEFT );
		return lineHeight + 1;
	}

	private static int drawFieldItem( Graphics graphics, int kind, String label, String hint, int y, boolean selected )
	{
		// A kind-9 box starts at x 16 to leave room for the '+' drawn at x 6.
		if( kind == 9 )
		{
			com.quavovia.Roshan.UiGraphics.drawBeveledRect( graphics, 16, 4 + contentWidth, y, y + rowHeight, com.quavovia.Roshan.UiGraphics.getResourceValue( 49 ), com.quavovia.Roshan.UiGraphics.getResourceValue( 52 ), com.quavovia.Roshan.UiGraphics.getResourceValue( 53 ) );
			graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 48 ) );
			graphics.drawString( "+", 6, y + 2, Graphics.TOP | Graphics.LEFT );
		}
		else
			com.quavovia.Roshan.UiGraphics.drawBeveledRect( graphics, 4, 4 + contentWidth, y, y + rowHeight, com.quavovia.Roshan.UiGraphics.getResourceValue( 49 ), com.quavovia.Roshan.UiGraphics.getResourceValue( 52 ), com.quavovia.Roshan.UiGraphics.getResourceValue( 53 ) );

		if( selected )
			if( kind == 9 )
				com.quavovia.Roshan.UiGraphics.drawInsetBox( graphics, 16, 4 + contentWidth, y, y + rowHeight );
			else
				com.quavovia.Roshan.UiGraphics.drawInsetBox( graphics, 4, 4 + contentWidth, y, y + rowHeight );

		if( label != null && label.length() > 0 )
		{
			graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 47 ) );
			StringBuffer masked;
			int position;

			// password fields show one asterisk per character
			if( kind == 1 )
			{
				masked = new StringBuffer();

				for( position = 0; position < label.length(); ++position )
					masked.append( '*' );

				label = masked.toString();
			}

			// Kind 3 shows the hint when it is not empty, otherwise the value, cut short enough to
			// clear the sprite at the right.
			if( kind == 3 )
				graphics.drawString( com.quavovia.Roshan.MainCanvas.truncateToWidth( !com.quavovia.Roshan.UiGraphics.isEmpty( hint ) ? hint : label, contentWidth - 12 - 6, graphics ), 6, y + rowHeight / 2 - com.quavovia.Roshan.MainCanvas.measureLineHeight( graphics ) / 2, Graphics.TOP | Graphics.LEFT );
			else if( kind == 9 )
				graphics.drawString( com.quavovia.Roshan.MainCanvas.truncateToWidth( label, contentWidth - 12 - 4, graphics ), 18, y + rowHeight / 2 - com.quavovia.Roshan.MainCanvas.measureLineHeight( graphics ) / 2, Graphics.TOP | Graphics.LEFT );
			else
				graphics.drawString( com.quavovia.Roshan.MainCanvas.truncateToWidth( label, contentWidth - 4, graphics ), 6, y + rowHeight / 2 - com.quavovia.Roshan.MainCanvas.measureLineHeight( graphics ) / 2, Graphics.TOP | Graphics.LEFT );
		}

		// Sprite 6 sits 12 px in from the box's right edge, offset 6 above the row's middle plus
		// 1.
		if( kind == 3 )
			com.quavovia.Roshan.UiGraphics.drawIconSprite( graphics, 6, 4 + contentWidth - 12 - 2, y + rowHeight / 2 - 6 + 1, Graphics.TOP | Graphics.LEFT );

		return rowHeight + 2;
	}

	/**
	 * Decodes the captcha bytes (registration key 3) on every call and refreshes imageHeight, so
	 * measureItem uses the height of the last captcha drawn. The box spans half the content area,
	 * and the image starts at y + rowHeight + 3.
	 */
	private static int drawCaptchaItem( Graphics graphics, String label, int y, boolean selected )
	{
		Image captchaImage = Image.createImage( registration.getBytesValue( ( short ) 3 ), 0, registration.getBytesValue( ( short ) 3 ).length );
		imageHeight = captchaImage.getHeight();
		// With contentWidth 214 the box runs from x 4 to 109.
		com.quavovia.Roshan.UiGraphics.drawBeveledRect( graphics, 4, ( 4 + contentWidth ) / 2, y + 1, y + 1 + rowHeight, com.quavovia.Roshan.UiGraphics.getResourceValue( 49 ), com.quavovia.Roshan.UiGraphics.getResourceValue( 52 ), com.quavovia.Roshan.UiGraphics.getResourceValue( 53 ) );

		if( selected )
			com.quavovia.Roshan.UiGraphics.drawInsetBox( graphics, 4, ( 4 + contentWidth ) / 2, y + 1, y + rowHeight );

		if( label != null && label.length() > 0 )
		{
			graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 47 ) );
			graphics.drawString( com.quavovia.Roshan.MainCanvas.truncateToWidth( label, contentWidth - 4, graphics ), 6, y + 1, Graphics.TOP | Graphics.LEFT );
		}

		graphics.drawImage( captchaImage, 4, y + rowHeight + 3, Graphics.TOP | Graphics.LEFT );
		return rowHeight + imageHeight + 3;
	}

	private static int drawTabItem( Graphics graphics, String label, int x, int y, boolean selected )
	{
		// The width follows the label, stringWidth + 10, measured with whatever font the Graphics
		// holds on entry.
		int right = x + graphics.getFont().stringWidth( label ) + 10;
		int bottom = y + tabHeight;
		com.quavovia.Roshan.UiGraphics.drawBevel( graphics, x, right, y, bottom, com.quavovia.Roshan.UiGraphics.getResourceValue( 52 ), com.quavovia.Roshan.UiGraphics.getResourceValue( 53 ) );
		// The gradient is rebuilt on each call with tabHeight - 1 entries, one per inner line.
		// With tabHeight 18 that is 17 lines, from y + 1 to y + 17.
		tabColors = com.quavovia.Roshan.UiGraphics.createGradient( com.quavovia.Roshan.UiGraphics.getResourceValue( 18 ), com.quavovia.Roshan.UiGraphics.getResourceValue( 19 ), bottom - y - 1 );
		int colorIndex = 0;

		for( int line = y + 1; line <= bottom - 1; ++line )
		{
			graphics.setColor( tabColors[colorIndex++] );
			graphics.drawLine( x + 1, line, right - 1, line );
		}

		if( selected )
			com.quavovia.Roshan.UiGraphics.drawInsetBox( graphics, x, right, y, bottom );

		graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 20 ) );
		// The label is centered vertically in the tab and starts 6 px right of its left edge.
		graphics.drawString( label, x + 6, y + ( bottom - y - com.quavovia.Roshan.MainCanvas.measureLineHeight( graphics ) ) / 2, Graphics.TOP | Graphics.LEFT );
		return tabHeight + 2;
	}

	private static int drawLinkItem( Graphics graphics, String label, int x, int y, boolean selected )
	{
		if( selected )
		{
			graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL ) );
			graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 59 ) );
			// The selected link gets a filled background 3 px wider than its label.
			graphics.fillRect( x, y + 2, graphics.getFont().stringWidth( label ) + 3, lineHeight - 2 );
			graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 60 ) );
			graphics.drawString( label, x + 1, y + 3, Graphics.TOP | Graphics.LEFT );
		}
		else
		{
			graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL ) );
			graphics.setColor( com.quavovia.Roshan.UiGraphics.getResourceValue( 61 ) );
			graphics.drawString( label, x + 1, y + 3, Graphics.TOP | Graphics.LEFT );
		}

		// The plain font is restored because drawTabItem measures its label with the current font
		// before setting its own.
		graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		return lineHeight + 2;
	}

	/**
	 * Keeps the window in step with the selection by one row. Past the bottom, firstVisible
	 * advances one and lastVisible jumps to index. Above the top, the window starts at index and
	 * lastVisible drops one. moveDown recomputes the exact window after calling this when it
	 * scrolls.
	 */
	public final synchronized void selectItem( int index )
	{
		if( index > lastVisible )
		{
			++firstVisible;
			lastVisible = index;
		}
		else if( index < firstVisible )
		{
			firstVisible = index;
			--lastVisible;
		}

		selectedIndex = index;
	}

	/**
	 * Greedy word wrap: words are joined while the line, measured with the font of
	 * measureGraphics, stays within wrapWidth, and each full line becomes a kind-2 row. A word
	 * wider than wrapWidth stays whole. Empty text adds nothing.
	 */
	private synchronized void wrapText( String text )
	{
		int position = 0;
		int wordCount = 0;
		String line = "";

		// count the words separated by spaces
		if( text.length() > 0 )
		{
			// wordCount ends as the number of spaces plus 1. For "a b c", indexOf finds spaces at
			// 1 and 3, then returns -1, whose increment to 0 stops the loop at 3. Two spaces in a
			// row count an empty word between them.
			do
			{
				++wordCount;
				position = text.indexOf( " ", position );
			}
			while( ++position > 0 );
		}

		int wordStart = 0;

		for( int word = 0; word < wordCount; ++word )
		{
			String current;
			if( word < wordCount - 1 )
			{
				current = text.substring( wordStart, text.indexOf( " ", wordStart ) );
				wordStart = text.indexOf( " ", wordStart ) + 1;
			}
			else
				current = text.substring( wordStart, text.length() );

			// The word joins the line only if the line with a space and the word still fits.
			if( line.length() > 0 && com.quavovia.Roshan.MainCanvas.measureGraphics.getFont().stringWidth( line + " " + current ) <= wrapWidth )
				line = line.concat( new StringBuffer( " " ).append( current ).toString() );
			else if( line.length() == 0 && com.quavovia.Roshan.MainCanvas.measureGraphics.getFont().stringWidth( current ) <= wrapWidth )
				line = line.concat( current );
			else
			{
				// The word does not fit, so the line built so far is flushed and the word starts
				// the next one.
				this.items.addElement( new ChatRecord( false, null, 2, line ) );
				line = current;
			}

			// The last word flushes whatever line remains.
			if( word + 1 == wordCount )
				this.items.addElement( new ChatRecord( false, null, 2, line ) );
		}
	}

	/**
	 * Like wrapText, but for a checkbox label. Only the first line that fits within wrapWidth - 23
	 * (211 px when wrapWidth is 234) becomes a kind-6 row carrying checked and value. Any rest of
	 * text is added unwrapped as one kind-2 row, which navigation skips.
	 */
	private synchronized void wrapChoiceText( String text, boolean checked, String value )
	{
		int position = 0;
		int wordCount = 0;
		String line = "";

		// count the words separated by spaces
		if( text.length() > 0 )
		{
			do
			{
				++wordCount;
				position = text.indexOf( " ", position );
			}
			while( ++position > 0 );
		}

		int wordStart = 0;

		// only the first line carries the checkbox, the rest follows as plain text
		for( int word = 0; word < wordCount; ++word )
		{
			String current;
			if( word < wordCount - 1 )
			{
				current = text.substring( wordStart, text.indexOf( " ", wordStart ) );
				wordStart = text.indexOf( " ", wordStart ) + 1;
			}
			else
				current = text.substring( wordStart, text.length() );

			if( line.length() > 0 && com.quavovia.Roshan.MainCanvas.measureGraphics.getFont().stringWidth( line + " " + current ) <= wrapWidth - 19 - 4 )
				line = line.concat( new StringBuffer( " " ).append( current ).toString() );
			else if( line.length() == 0 && com.quavovia.Roshan.MainCanvas.measureGraphics.getFont().stringWidth( current ) <= wrapWidth - 19 - 4 )
				line = line.concat( current );
			else
			{
				this.items.addElement( new ChatRecord( true, checked, value, 6, line ) );

				// The remainder is cut at the line's length, so it keeps the space that separated
				// the two parts.
				if( !line.trim().equals( text.trim() ) )
					this.items.addElement( new ChatRecord( false, null, 2, text.substring( line.length() ) ) );

				return;
			}

			if( word + 1 != wordCount )
				continue;

			// Every word fit, so the whole text becomes the single label row.
			this.items.addElement( new ChatRecord( true, checked, value, 6, line ) );

			if( !line.trim().equals( text.trim() ) )
			{
				this.items.addElement( new ChatRecord( false, null, 2, text.substring( line.length() ) ) );

				break;
			}

			break;
		}
	}

	/**
	 * Appends one kind-12 row holding choices. paint stores every such row it draws, so each call
	 * needs a slot counted in choiceRowCount.
	 */
	private synchronized void addChoiceItem( int kind, KeyValue[] choices, int selection )
	{
		this.items.addElement( new ChatRecord( true, 12, 0, 0, choices, false, 0 ) );
	}
}
