/*
 * Runs a scene change in four states. In state 0 the old scene is drawn under a loading overlay
 * until isReadyToLoad allows the worker thread to start. The worker unloads the old scene, loads
 * the next one with the stored arguments and, unless paused, moves to state 3 and starts the next
 * scene. In state 3 the new scene is drawn and finishLoad runs once isFinished reports true.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class LoadingScreen extends Scene implements Runnable {
   public Scene next;
   public Scene previous;
   private Thread worker;
   /**
    * Volatile because the worker thread writes it while the game thread reads it in update and
    * draw.
    */
   public volatile int state;
   private Vector args;
   private volatile boolean paused;

   public void init(Scene previous, Scene next, Vector args) {
      this.previous = previous;
      this.next = next;
      this.args = args;
      this.state = 0;
      // A Thread starts only once, so init must run again before each transition.
      this.worker = new Thread(this);
   }

   public void pause() {
      this.paused = true;
   }

   public void resume() {
      this.paused = false;
   }

   public void draw(Graphics g) {
      switch(this.state) {
      case 0:
         this.previous.draw(g);
         this.paintLoading(g);
         break;
      case 1:
         this.paintWaiting(g);
         break;
      case 2:
         this.paintDone(g);
         break;
      case 3:
         this.next.draw(g);
         this.paintFinished(g);
      }

   }

   public abstract void paintLoading(Graphics graphics);

   public abstract void paintWaiting(Graphics graphics);

   public abstract void paintDone(Graphics graphics);

   public abstract void paintFinished(Graphics graphics);

   public void update() {
      switch(this.state) {
      case 0:
         if(this.isReadyToLoad()) {
            this.state = 1;
            this.worker.start();
         }
         break;
      case 1:
         this.loadData();
         break;
      case 2:
         this.isLoaded();
         break;
      case 3:
         if(this.isFinished()) {
            this.finishLoad();
         }
      }

   }

   public abstract boolean isLoaded();

   public abstract boolean isReadyToLoad();

   public abstract void loadData();

   public abstract boolean isFinished();

   public abstract void finishLoad();

   // runs on the worker thread: swaps the old scene out and loads the next one
   public void run() {
      this.previous.unload();
      this.next.load(this.args);
      // While paused, the worker stops at state 2 and does not run loadAndFinish or start the next
      // scene.
      if(this.paused) {
         this.state = 2;
      } else {
         this.loadAndFinish();
         this.next.start();
      }

   }

   public void loadAndFinish() {
      this.unload();
      this.state = 3;
   }
}
