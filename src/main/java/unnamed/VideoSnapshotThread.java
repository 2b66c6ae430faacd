/*
 * Takes one camera snapshot and shows it as a scaled preview. The constructor picks a snapshot
 * size from setting 8 and the camera mode, opens a capture player, adds its viewfinder to the
 * camera form and starts it. Running the thread grabs the snapshot, scales it, sets state to 2,
 * closes the player and hands the display back to the canvas, reporting failures as canvas tasks.
 * drawPreview reads state and snapshotImage, which the worker thread writes, to draw either a
 * loading message or the image.
 */
package unnamed;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiGraphics;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class VideoSnapshotThread extends Thread {
	private MainCanvas canvas;
	private VideoControl videoControl;
	private Player player;

	public byte[] snapshot = null;
	private int drawWidth;
	private int drawHeight = -1;
	private int topOffset;//space reserved at top of canvas for the title

	public int state = 1;//1 = loading snapshot, 2 = snapshot loaded		
	private Image snapshotImage = null;//reference to snapshot image
	private String sizeParams;
	private int imageWidth = 0;
	private int imageHeight = 0;
			
	private int[] gradientColors;

	/* sets up the capture player and the parameters to get the snapshot */
	public VideoSnapshotThread(MainCanvas c) throws Exception {
		canvas = c;
		topOffset = MainCanvas.lineHeight + 6;

		// Any setting value outside 0 to 8, or 0 with a non-zero camera mode, leaves sizeParams
		// null, so run asks for a snapshot in the device's default format.
		switch (MainCanvas.readIntSetting(8)) {
			case 0:
				if (MainCanvas.cameraMode == 0) {
					sizeParams = "&width=320&height=240";
				} else {
					sizeParams = null;
				}
				break;
			case 1:
				sizeParams = "&width=120&height=160";
				break;
			case 2:
				sizeParams = "&width=240&height=320";
				break;
			case 3:
				sizeParams = "&width=288&height=352";
				break;
			case 4:
				sizeParams = "&width=480&height=640";
				break;
			case 5:
				sizeParams = "&width=160&height=120";
				break;
			case 6:
				sizeParams = "&width=320&height=240";
				break;
			case 7:
				sizeParams = "&width=352&height=288";
				break;
			case 8:
				sizeParams = "&width=640&height=480";
				break;
		}

		try {
			//These Nokia models capture through "capture://image" instead of "capture://video"
			if(MainCanvas.deviceModel.indexOf("Nokia5300") == -1  && 
			   MainCanvas.deviceModel.indexOf("Nokia6233") == -1  && 
			   MainCanvas.deviceModel.indexOf("Nokia6085") == -1  && 
			   MainCanvas.deviceModel.indexOf("Nokia6131") == -1  && 
			   MainCanvas.deviceModel.indexOf("Nokia5310") == -1) {
				player = Manager.createPlayer("capture://video");
			} else {
				player = Manager.createPlayer("capture://image");				
			}
			// The player has to be realized before getControl can return its VideoControl.
			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");
			Item viewfinder = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
			canvas.cameraForm.append(viewfinder);

			if (MainCanvas.cameraMode == 1) {
				if(MainCanvas.deviceModel.indexOf("EricssonW300c") >= 0) {//If Ericsson W300C
					videoControl.setDisplaySize(116, 108);
				} else {
					videoControl.setDisplaySize(120, 160);
				}
			}
			player.start();
		} catch (Exception ex) {
			// The partly opened player is released before rethrowing; only the message of the
			// original exception is kept.
			close();
			throw new Exception(ex.getMessage());
		}
	}
	
	private Image scaleToFit(Image image) {	
		//Set image width and height
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();

		// The longer side gets 3/5 of the matching screen side, and the other side follows the
		// aspect ratio. For example, a 320x240 snapshot on a 240-wide screen gives drawWidth 144
		// and drawHeight 144*240/320 = 108.
		if (imageWidth > imageHeight) {
			drawWidth = 3 * MainCanvas.screenWidth / 5;
			drawHeight = drawWidth * imageHeight / imageWidth;
		} else {
			drawHeight = 3 * MainCanvas.screenHeight / 5;
			drawWidth = drawHeight * imageWidth / imageHeight;						
		}

		Image scaledImage = Image.createImage(drawWidth, drawHeight);
		Graphics scaledGraphics = scaledImage.getGraphics();
		
		//nearest-neighbour scaling: each target pixel is drawn through a 1x1 clip
		for (int i = 0; i < drawHeight; i++) {
			for(int j = 0; j < drawWidth; j++) {
				scaledGraphics.setClip(j, i, 1, 1);
				// The source pixel for column j is j*imageWidth/drawWidth, so drawing the whole
				// image shifted left by that amount minus j puts it under the 1x1 clip. For
				// example, with 320 to 144, j = 9 takes source column 20, and the image is drawn
				// at x = -11.
				scaledGraphics.drawImage(image, j - (j * imageWidth  / drawWidth), i - (i * imageHeight / drawHeight),  Graphics.TOP | Graphics.LEFT);
			}
		}
	
		
		// Copying gives an immutable image of the scaled result.
		return Image.createImage(scaledImage);
	}

	//Called when this thread is started.
	public final void run() {
		//Make sure only 1 thread runs at a time
		synchronized (this) {
			try {
				if (sizeParams == null) {
					snapshot = videoControl.getSnapshot(null);
				} else {
					snapshot = videoControl.getSnapshot("encoding=jpeg" + sizeParams);
				}

				snapshotImage = scaleToFit(Image.createImage(snapshot, 0, snapshot.length));
			
				// State becomes 2 only on success; after a failure it stays 1.
				state = 2;//snapshot loaded
			} catch (SecurityException sx) {
				// A SecurityException arises when capture permission is refused.
				canvas.addTask(UiGraphics.getStringResource(338), 43, UiGraphics.getStringResource(113), MainCanvas.screenId, 1);
			} catch (MediaException mx) {
				canvas.addTask(mx.toString(), MainCanvas.currentType, UiGraphics.getStringResource(113), MainCanvas.screenId, 2);
			} finally {
				// This runs on every outcome, so the camera is released and the canvas is shown
				// again even after an error.
				close(); //close the capture device			
				canvas.display.setCurrent(canvas);
			}

			//wakeup the menu thread so that pending actions can be continued			
			canvas.scheduleRedraw(Integer.MAX_VALUE);
		}
	}	

	/**
	 * Can be called more than once because the player is checked for null and then cleared.
	 */
	public final void close() {
		try {
			if (player != null)
				player.close();
			player = null;
			videoControl = null;
		} catch (Exception ex) {} //ignore
	}

	public final void drawPreview(Graphics gr) {
		//===DRAW A BORDER FRAME
		UiGraphics.drawPanelBackground(gr, 0, topOffset, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - topOffset);				
		//===DRAW A BACKGROUND 
		gr.setClip(0, 0, MainCanvas.screenWidth,  MainCanvas.screenHeight);
		// One gradient colour per row of the title band, which is topOffset rows high.
		gradientColors = UiGraphics.createGradient(UiGraphics.getResourceValue(62), UiGraphics.getResourceValue(63), topOffset);
		for(int i=0;i<topOffset;i++) {
			gr.setColor(gradientColors[i]);				
			gr.drawLine(0, i, MainCanvas.screenWidth + 1, i);
		}
		
		gr.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		gr.setColor(UiGraphics.getResourceValue(64));
		gr.drawString(UiGraphics.getStringResource(275), MainCanvas.screenWidth/2, topOffset/2 - MainCanvas.measureLineHeight(gr) /2, Graphics.HCENTER | Graphics.TOP);

		if (state == 1) { //snapshot in process
			gr.setColor(UiGraphics.getResourceValue(48));
			gr.drawString(UiGraphics.getStringResource(232), MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - (gr.getFont().getHeight() + 4) / 2, Graphics.HCENTER | Graphics.TOP);
		} else if (state == 2) { //snapshot completed, draw it            
			gr.drawImage(snapshotImage, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		}

		// The corners are drawn last so they appear on top of the image and the message.
		UiGraphics.drawFrameCorners(gr, 0, topOffset, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - topOffset);			
	}
}
