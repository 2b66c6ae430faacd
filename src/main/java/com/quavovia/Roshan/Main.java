package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ChatCanvas;

public class Main extends MIDlet
{
    public static int readyCode = 1;
    public static int fallbackCode = 2;
    /**
     * Starts as fallbackCode and changes to readyCode only when detectMode reports readyCode; no
     * other value is ever stored here.
     */
    public static int mode = fallbackCode;
    public static String appVersion;
    
    public Main() {
    	appVersion = getAppProperty("MIDlet-Version");
    	int initCode = ChatCanvas.detectMode();
        if (initCode == readyCode) {
            mode = readyCode;
        }
        // Create the user interface
        ChatCanvas instance = new ChatCanvas(this);
        // The canvas is built and shown in the constructor, and startApp stays empty, so resuming
        // after pauseApp creates nothing new.
        Display display = Display.getDisplay(this);
      	display.setCurrent(instance);
      	instance.start();
      }

      // This method is called by the application manager at startup.
      public final void startApp() throws MIDletStateChangeException {
      }

      public final void pauseApp() {
      }

      // This method is called by the application manager at shutdown (MIDlet
      // is being terminated).
      public final void destroyApp(boolean unconditional) throws
      MIDletStateChangeException {
      }

      // Exit the MIDlet application.
      public final void exitApp() {
      	notifyDestroyed();
      }
}
