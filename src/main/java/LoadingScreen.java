import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Loading states: 0 waits to begin, 1 runs the worker, 2 is paused after loading, 3 has finished.
 */
public abstract class LoadingScreen extends Scene implements Runnable {
   public Scene next;
   public Scene content;
   private Thread worker;
   public volatile int state;
   private Vector resources;
   private volatile boolean paused;

   public void init(Scene scene, Scene scene2, Vector vector) {
      this.content = scene;
      this.next = scene2;
      this.resources = vector;
      this.state = 0;
      // The worker is only created here; state 0 starts it once isReadyToLoad returns true.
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
         this.content.draw(g);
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

   public void release() {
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
      this.content.reset();
      this.next.setItems(this.resources);
      // If paused, the scene stops at state 2 instead of finishing.
      if(this.paused) {
         this.state = 2;
      } else {
         this.loadAndFinish();
         this.next.tick();
      }

   }

   /**
    * Clears this scene and marks loading finished.
    */
   public void loadAndFinish() {
      this.reset();
      this.state = 3;
   }
}
