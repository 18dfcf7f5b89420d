/*
 * Plays a sequence of text lines loaded from a resource bundle, each fading from a base color to a
 * target color over eight update calls, holding for a set time, then fading back out before the
 * next line starts. update drives a three-state machine (0 fade in, 1 hold, 2 fade out) and also
 * advances the optional frame sprite tied to the current line. clearScreen, drawFrame and drawText
 * only read the color, index and frame that update changes. handleInput can cut the hold short,
 * and finished turns true once the last line has faded out.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FadingText {
   private int state;
   private int index;
   private int currentFrame;
   private FrameSprite[] frames;
   private Vector texts;
   private Vector frameIndices;
   private int targetColor;
   private int currentColor;
   /**
    * Per-channel change per fade step: an eighth of the target-minus-base difference, truncated
    * toward zero.
    */
   private int stepR;
   private int stepG;
   private int stepB;
   private int fadeStep;
   /**
    * Millisecond time the hold began; handleInput moves it back by duration to end the hold early.
    */
   private long holdStart;
   private int duration;
   public boolean finished;
   private boolean interruptible;
   private boolean animated;
   private int baseColor;
   /**
    * While true, hold never ends by itself; only a key press during state 1 moves on to fade-out.
    */
   private boolean holdEnabled;

   public FadingText(int rollId, int duration, ResourceBundle bundle, boolean skippable, boolean shouldAnimate) {
      this.fadeStep = 0;
      this.duration = duration;
      this.state = 0;
      this.animated = shouldAnimate;
      this.loadRolls(rollId, bundle);
      this.index = 0;
      this.currentFrame = ((Integer)this.frameIndices.elementAt(this.index)).intValue();
      this.finished = false;
      this.interruptible = skippable;
      this.setColors(0, 0xffffff);
      this.holdEnabled = false;
   }

   public void setColors(int fromColor, int toColor) {
      this.baseColor = fromColor;
      this.currentColor = fromColor;
      this.targetColor = toColor;
      int fromR = fromColor >> 16 & 255;
      int fromG = fromColor >> 8 & 255;
      int fromB = fromColor & 255;
      int toR = toColor >> 16 & 255;
      int toG = toColor >> 8 & 255;
      int toB = toColor & 255;
      // For base 0 and target 0xffffff each channel step is 255 / 8 = 31, so eight steps reach
      // 248, and fadeIn then snaps to the exact target.
      this.stepR = (toR - fromR) / 8;
      this.stepG = (toG - fromG) / 8;
      this.stepB = (toB - fromB) / 8;
      System.out.println("txtTargetColor:" + toR + "," + toG + "," + toB);
      System.out.println("stepColor:" + this.stepR + "," + this.stepG + "," + this.stepB);
   }

   /**
    * Sprite entries come in pairs of sprite file and image file, giving length / 2 frames, so an
    * odd trailing name is ignored. Text keys are numbered from 1: a one-element entry has no frame
    * (-1), and a two-element entry is a frame index followed by the text.
    */
   private void loadRolls(int rollId, ResourceBundle bundle) {
      if(this.animated) {
         String[] spriteFiles = bundle.getStringArray("roll" + rollId + ".sprite");
         if(spriteFiles.length > 1) {
            this.frames = new FrameSprite[spriteFiles.length / 2];

            for(int frame = 0; frame < this.frames.length; ++frame) {
               this.frames[frame] = new FrameSprite("/" + spriteFiles[frame * 2], "/" + spriteFiles[frame * 2 + 1]);
            }
         }
      }

      this.texts = new Vector();
      this.frameIndices = new Vector();
      int line = 1;

      // entries are read until the "-1" terminator
      for(String[] entry = bundle.getStringArray("roll" + rollId + "." + line); !entry[0].equals("-1"); entry = bundle.getStringArray("roll" + rollId + "." + line)) {
         if(entry.length == 1) {
            this.frameIndices.addElement(new Integer(-1));
            this.texts.addElement(entry[0]);
         } else {
            this.frameIndices.addElement(Integer.valueOf(entry[0]));
            this.texts.addElement(entry[1]);
         }

         ++line;
      }

   }

   public void dispose() {
      if(this.animated && this.frames != null) {
         for(int frame = 0; frame < this.frames.length; ++frame) {
            this.frames[frame].release();
            this.frames[frame] = null;
         }

         this.frames = null;
      }

      this.texts = null;
      this.frameIndices = null;
   }

   public void clearScreen(Graphics graphics, int width, int height) {
      graphics.setClip(0, 0, width, height);
      graphics.setColor(this.baseColor);
      graphics.fillRect(0, 0, width, height);
   }

   public void drawFrame(Graphics graphics, int width, int height, int x, int y) {
      if(this.animated && this.frames != null && this.currentFrame != -1) {
         this.frames[this.currentFrame].draw(graphics, x, y);
      }

   }

   public void drawText(Graphics g, int w, int h, Font font, int lineHeight, int x, int y) {
       GfxUtil.drawWrappedText(g, ((String) texts.elementAt(index)).toCharArray(), font, lineHeight, 0x0, w - x * 2, x, y, 0x0, 0x0, 0x0, w, h, currentColor, true, false, 0);
   }

   public void update() {
      switch(this.state) {
      case 0:
         this.fadeIn();
         break;
      case 1:
         this.hold();
         break;
      case 2:
         this.fadeOut();
      }

      // The sprite stops advancing two frames before its end, for example at index 8 of a 10-frame
      // sprite.
      if(this.animated && this.frames != null && this.currentFrame != -1 && this.frames[this.currentFrame].getFrameIndex() < this.frames[this.currentFrame].getFrameCount() - 2) {
         this.frames[this.currentFrame].nextFrame();
      }

   }

   private void fadeIn() {
      int red = this.currentColor >> 16 & 255;
      int green = this.currentColor >> 8 & 255;
      int blue = this.currentColor & 255;
      this.currentColor = (red + this.stepR << 16) + (green + this.stepG << 8) + (blue + this.stepB);
      ++this.fadeStep;
      if(this.fadeStep >= 8) {
         this.currentColor = this.targetColor;
         this.holdStart = System.currentTimeMillis();
         this.state = 1;
         this.fadeStep = 0;
      }

   }

   private void hold() {
      if(System.currentTimeMillis() >= this.holdStart + (long)this.duration && !this.holdEnabled) {
         this.state = 2;
      }

   }

   private void fadeOut() {
      int red = this.currentColor >> 16 & 255;
      int green = this.currentColor >> 8 & 255;
      int blue = this.currentColor & 255;
      this.currentColor = (red - this.stepR << 16) + (green - this.stepG << 8) + (blue - this.stepB);
      ++this.fadeStep;
      if(this.fadeStep >= 8) {
         this.currentColor = this.baseColor;
         this.state = 0;
         // The state still returns to 0 after the last line, so callers must check finished to
         // stop.
         if(this.index < this.texts.size() - 1) {
            ++this.index;
            this.currentFrame = ((Integer)this.frameIndices.elementAt(this.index)).intValue();
         } else {
            this.finished = true;
         }

         this.fadeStep = 0;
      }

   }

   /**
    * A press backdates holdStart by duration so hold ends on its next check. A press during
    * fade-in is lost, because fadeIn resets holdStart when it completes. With holdEnabled, a press
    * during hold switches to fade-out at once.
    */
   public void handleInput(KeyState keyState, int primaryKey, int secondaryKey) {
      if(this.interruptible) {
         if(keyState.isPressed(primaryKey) || keyState.isPressed(secondaryKey)) {
            if(this.holdEnabled && this.state == 1) {
               this.holdStart = System.currentTimeMillis() - (long)this.duration;
               this.state = 2;
            } else {
               this.holdStart = System.currentTimeMillis() - (long)this.duration;
            }
         }
      }

   }
}
