/*
 * Acts as the application entry point. startApp shows the game canvas only when no screen is
 * current, so a resume keeps whatever was showing, and pauseApp pauses the game only while the
 * canvas is shown. Exiting is deferred: exitRequested is set here and acted on by exitIfRequested.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {
   public static gameMIDlet instance;
   public static boolean exitRequested;
   public static Display display;
   public static Displayable currentDisplayable;

   public gameMIDlet() {
      instance = this;
      exitRequested = false;
   }

   public void destroyApp(boolean unconditional) {
   }

   public void pauseApp() {
      display = Display.getDisplay(this);
      if(display.getCurrent() == GameCanvas.getInstance()) {
         GameCanvas.getInstance().pauseGame();
      }

   }

   public void startApp() {
      display = Display.getDisplay(this);
      currentDisplayable = display.getCurrent();
      if(currentDisplayable == null) {
         display.setCurrent(GameCanvas.getInstance());
      }

   }

   /**
    * Clears the canvas thread reference before notifying the platform that the application is
    * destroyed.
    */
   public static void exitIfRequested() {
      if(exitRequested) {
         GameCanvas.getInstance().thread = null;
         System.gc();
         instance.notifyDestroyed();
      }

   }

   /**
    * Returns true even when the request throws; only a successful request marks the application to
    * exit.
    */
   public boolean openPlatformUrl(String url) {
      try {
         this.platformRequest(url);
         exitRequested = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

      return true;
   }
}
