package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet
{
    public static int MODE_HTTP = 1;
    public static int MODE_TCP = 2;
    /**
     * Starts as MODE_TCP and changes to MODE_HTTP at start-up only when the saved mode is
     * MODE_HTTP.
     */
    public static int connectionMode = MODE_TCP;
    public static String clientVersion;
    
    public Main() {
    	clientVersion = getAppProperty("MIDlet-Version");
    	int savedMode = MainCanvas.readIntSetting(10);
        if (savedMode == MODE_HTTP) {
            connectionMode = MODE_HTTP;
        }
        // Create the user interface
        MainCanvas instance = new MainCanvas(this);
        // The canvas is built and shown in the constructor, and startApp stays empty, so resuming
        // after pauseApp creates nothing new.
        Display display = Display.getDisplay(this);
      	display.setCurrent(instance);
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
