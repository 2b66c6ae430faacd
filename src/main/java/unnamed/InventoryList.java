/*
 * Browses the file system a directory at a time and reads one chosen file into memory. run(),
 * started as a thread, loads the list of roots. After that, finish() either lists the highlighted
 * directory or reads the highlighted file. Both paths go through the synchronized open(), which
 * replaces path, entries and the window together and always asks the canvas for a full redraw. The
 * scroll and page methods move selected and first over the current entries, and paint() draws the
 * header, the visible window and the message from that shared state.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiGraphics;

/**
 * File picker of screen 47. The thread lists the file system roots; finish() opens the highlighted
 * directory, or reads the highlighted file into result and sets status 2. A failure is kept in
 * error, and the next finish() sets status 1. selection is the chosen file's name.
 */
public final class InventoryList extends Thread {
	public int mode;
	/**
	 * 0 while browsing, 1 once finish() has met a failure, 2 once a file has been read. finish()
	 * stops navigating as soon as it is non-zero.
	 */
	public int status = 0;
	public byte[] result = null;
	public String message;
	public String error = null;
	public String selection = null;
	private MainCanvas owner;
	// directory below file:///, "" for the list of roots
	private String path = "";
	/**
	 * open() swaps in a whole new Vector rather than editing this one, so a reader holding the old
	 * reference sees a complete list.
	 */
	private Vector entries = new Vector();
	private int selected = 0;
	/**
	 * Index of the top visible row. scrollUp and scrollDown keep selected between first and first
	 * + rows - 1.
	 */
	private int first = 0;
	private int top;
	private int rowHeight;
	private int rows;

	public InventoryList(MainCanvas owner) {
		this.owner = owner;
		message = UiGraphics.getStringResource(232);
		top = MainCanvas.lineHeight + 6;
		// With lineHeight 14 and screenHeight 320: top is 20 and rowHeight is 16, so rows = (320 -
		// 20 - 8) / 16 - 1 = 18 - 1 = 17.
		rowHeight = MainCanvas.lineHeight + 2;
		// one row at the bottom is kept for the message
		rows = (MainCanvas.screenHeight - top - 8) / rowHeight - 1;
	}

	public final void run() {
		open("");
	}

	/**
	 * Acts on the highlighted entry: a directory ("../" is the parent) is listed, a file is read.
	 */
	public final void finish() {
		if (error == null && status == 0 && entries.size() > 0) {
			String name = (String) entries.elementAt(selected);
			if (name.equals("../")) {
				// path ends with '/', so searching for '/' from its second-last character finds
				// the previous separator. For "e:/dir/", lastIndexOf('/', 5) is 2, which gives
				// "e:/". For a root such as "e:/" the search gives -1, which gives "", the list of
				// roots.
				open(path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1));
			} else {
				// Directory names from listRoots and list end with '/', so appending keeps path a
				// '/'-terminated directory.
				open(path + name);
			}
		}
		// This catches a failure from the open() just made as well as one left by the thread's
		// first listing.
		if (error != null) {
			status = 1;
		}
	}

	/**
	 * Runs on the picker thread from run() and on the caller's thread from finish(). Being
	 * synchronized keeps two listings from replacing the state at the same time.
	 */
	private synchronized void open(String name) {
		FileConnection fc = null;
		try {
			Enumeration names;
			if (name.length() == 0) {
				names = FileSystemRegistry.listRoots();
			} else {
				fc = (FileConnection) Connector.open("file:///" + name, Connector.READ);
				if (!fc.isDirectory()) {
					DataInputStream in = fc.openDataInputStream();
					byte[] data = new byte[(int) fc.fileSize()];
					in.readFully(data);
					in.close();
					selection = fc.getName();
					message = selection + " (" + data.length + ")";
					result = data;
					status = 2;
					// Returning from inside try still runs the finally block, which closes fc and
					// asks for the redraw. path and the list stay as they were.
					return;
				}
				names = fc.list();
			}
			Vector list = new Vector();
			// Only directories below the roots get the "../" entry, and it always sits at index 0.
			if (name.length() > 0) {
				list.addElement("../");
			}
			while (names.hasMoreElements()) {
				list.addElement(names.nextElement());
			}
			// State is replaced only after the whole listing succeeded, so a failure leaves the
			// previous directory and selection on screen.
			path = name;
			selected = 0;
			first = 0;
			entries = list;
			message = null;
		} catch (Exception e) {
			// error also makes every later finish() call skip navigation and set status 1.
			error = e.toString();
			message = error;
		} finally {
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (Exception e) { }
			owner.scheduleRedraw(Integer.MAX_VALUE);
		}
	}

	public final void scrollUp() {
		if (selected > 0) {
			selected--;
			if (selected < first) {
				first = selected;
			}
		}
	}

	public final void scrollDown() {
		if (selected < entries.size() - 1) {
			selected++;
			if (selected >= first + rows) {
				first = selected - rows + 1;
			}
		}
	}

	public final boolean previousPage() {
		if (first == 0) {
			return false;
		}
		// Moves back a page without going below 0. With rows 17 and first 10, first becomes 0.
		first = first > rows ? first - rows : 0;
		selected = first;
		return true;
	}

	public final boolean nextPage() {
		// Refuses when the last entry is already visible. Otherwise the next window starts right
		// after the current one, even if it then holds fewer than rows entries.
		if (first + rows >= entries.size()) {
			return false;
		}
		first += rows;
		selected = first;
		return true;
	}

	public final void paint(Graphics g) {
		int width = MainCanvas.screenWidth;
		int height = MainCanvas.screenHeight;
		// A local reference, so a listing that open() installs during this pass cannot change the
		// Vector being drawn.
		Vector list = entries;
		UiGraphics.drawPanelBackground(g, 0, top, 2, width, height - top);
		g.setClip(0, 0, width, height);
		int[] gradient = UiGraphics.createGradient(UiGraphics.getResourceValue(62), UiGraphics.getResourceValue(63), top);
		for (int i = 0; i < top; i++) {
			g.setColor(gradient[i]);
			g.drawLine(0, i, width, i);
		}
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(UiGraphics.getResourceValue(64));
		g.drawString(MainCanvas.truncateToWidth(path.length() > 0 ? path : UiGraphics.getStringResource(126), width - 8, g), width / 2, 3, Graphics.TOP | Graphics.HCENTER);
		int y = top + 4;
		// Draws at most rows entries from first, starting 4 pixels below the header band.
		for (int i = first; i < list.size() && i < first + rows; i++) {
			g.setColor(UiGraphics.getResourceValue(i == selected ? 55 : 54));
			g.fillRect(4, y, width - 8, rowHeight);
			g.setColor(UiGraphics.getResourceValue(i == selected ? 56 : 57));
			g.drawString(MainCanvas.truncateToWidth((String) list.elementAt(i), width - 12, g), 6, y + 1, Graphics.TOP | Graphics.LEFT);
			y += rowHeight;
		}
		if (message != null) {
			g.setColor(UiGraphics.getResourceValue(48));
			// The message is placed in the row that the constructor keeps free at the bottom.
			g.drawString(MainCanvas.truncateToWidth(message, width - 8, g), width / 2, height - rowHeight - 2, Graphics.TOP | Graphics.HCENTER);
		}
		UiGraphics.drawFrameCorners(g, 0, top, 2, width, height - top);
	}
}
