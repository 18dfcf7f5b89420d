/*
 * Shows the startup sequence as a single scene. In state 0 the logo is shown for 12 updates, then
 * state 1 adds a sound prompt. A key choice sets the canvas sound flag, starts music if sound is
 * on, and switches to state 2, which plays the splash animation. Once the animation reaches its
 * last frame, the canvas switches to the menu screen. load must run before draw or update, and
 * unload frees every image, the animation and the player.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SplashScreen extends Scene {
   private static SplashScreen instance;
   private CachedImage[] images;
   private CachedImage soundLine;
   private CachedImage soundIcon;
   private Sprite splashAnimation;
   private byte state;
   private int logoX;
   private int timer;

   private SplashScreen() {
   }

   public static SplashScreen getInstance() {
      if(instance == null) {
         instance = new SplashScreen();
      }

      return instance;
   }

   public void load(Vector vector) {
      this.images = new CachedImage[4];
      this.soundLine = CachedImage.load("/soundLine.png", false);
      this.soundIcon = CachedImage.load("/soundIcon.png", false);
      this.images[0] = CachedImage.load("/splashLogo0.png", false);
      this.images[1] = CachedImage.load("/splashBBX.png", false);
      this.images[2] = CachedImage.load("/splashBG.png", false);
      this.images[3] = CachedImage.load("/splashStar.png", false);
      this.splashAnimation = new Sprite("/splashAni.sprite", "/splashAni.png", false);
      this.splashAnimation.setActive(false);
      this.logoX = GameConfig.screenWidth + this.images[2].getImage().getWidth() / 2;
      this.timer = 0;
   }

   public void startMusic() {
      // The player is created on first use and kept until stopMusic releases it.
      if(sound == null) {
         sound = new SoundPlayer("/sound.mid", "audio/midi", true, false);
      }

      if(GameCanvas.getInstance().soundOn) {
         sound.play();
      }

      super.startMusic();
   }

   /**
    * Releases and clears the player so a later startMusic builds a fresh one.
    */
   public void stopMusic() {
      if(sound != null) {
         sound.release();
         sound = null;
      }

      super.stopMusic();
   }

   /**
    * Frees every image and the animation, then runs stopMusic; load must run again before this
    * scene is drawn.
    */
   public void unload() {
      this.soundLine = CachedImage.releaseImage(this.soundLine);
      this.soundIcon = CachedImage.releaseImage(this.soundIcon);

      for(int index = 0; index < this.images.length; ++index) {
         if(this.images[index] != null) {
            this.images[index] = CachedImage.releaseImage(this.images[index]);
         }
      }

      this.images = null;
      FrameSprite.clearCache();
      this.splashAnimation.release();
      this.splashAnimation = null;
      System.out.println("splash Cleaned");
      this.timer = 0;
      this.stopMusic();
   }

   public void start() {
   }

   public void draw(Graphics graphics) {
      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      switch(this.state) {
      case 0:
         this.paintMenuLogo(graphics);
         break;
      case 1:
         this.paintMenuLogo(graphics);
         this.paintSoundPrompt(graphics);
         break;
      case 2:
         this.paintSplashAnimation(graphics);
      }

   }

   /**
    * The text sits above the line image, which sits above the icons; the text is centered using
    * its measured width.
    */
   private void paintSoundPrompt(Graphics graphics) {
      int y = GameConfig.screenHeight - 1;
      this.paintLeftIcon(graphics, this.soundIcon);
      this.paintRightIcon(graphics, this.soundIcon);
      y -= this.soundIcon.getImage().getHeight() + 3;
      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      graphics.drawImage(this.soundLine.getImage(), GameConfig.screenWidth / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
      int textY = y - 5;
      int textX = GameConfig.screenWidth / 2 - GameCanvas.getInstance().font.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u6548") / 2;
      GfxUtil.drawWrappedText(graphics, "\u662f\u5426\u5f00\u542f\u97f3\u6548".toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight, 0, 512, textX, textY - GameConfig.fontHeight, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 16777215, true, false, 0);
   }

   /**
    * The icon image holds two halves side by side; the clip shows only its left half in the
    * bottom-left corner.
    */
   public void paintLeftIcon(Graphics graphics, CachedImage icon) {
      int halfWidth = icon.getImage().getWidth() / 2;
      int height = icon.getImage().getHeight();
      graphics.setClip(1, GameConfig.screenHeight - 1 - height, halfWidth, height);
      graphics.drawImage(icon.getImage(), 1, GameConfig.screenHeight - 1 - height, 0);
   }

   /**
    * The image is drawn a full width in from the right edge, so the clip exposes its right half in
    * the bottom-right corner.
    */
   public void paintRightIcon(Graphics graphics, CachedImage icon) {
      int halfWidth = icon.getImage().getWidth() / 2;
      int height = icon.getImage().getHeight();
      graphics.setClip(GameConfig.screenWidth - 1 - halfWidth, GameConfig.screenHeight - 1 - height, halfWidth, height);
      graphics.drawImage(icon.getImage(), GameConfig.screenWidth - 1 - halfWidth * 2, GameConfig.screenHeight - 1 - height, 0);
   }

   private void paintMenuLogo(Graphics graphics) {
      int logoY = 76;
      graphics.drawImage(this.images[0].getImage(), GameConfig.screenWidth / 2, logoY, Graphics.TOP | Graphics.HCENTER);
      int rowY = logoY + this.images[0].getImage().getHeight() + 8;
      int rowWidth = this.images[1].getImage().getWidth() + 4 + this.images[3].getImage().getWidth() / 2 * 5 + 8;
      int rowX = (GameConfig.screenWidth - rowWidth) / 2;
      graphics.drawImage(this.images[1].getImage(), GameConfig.screenWidth / 2 - this.images[1].getImage().getWidth() / 2, rowY, 0);
      int starX = rowX + this.images[1].getImage().getWidth() + 4;
      int starY = rowY + 6;
   }

   private void paintSplashAnimation(Graphics graphics) {
      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      graphics.drawImage(this.images[2].getImage(), GameConfig.screenWidth / 2, 76, Graphics.TOP | Graphics.HCENTER);
      this.splashAnimation.draw(graphics, GameConfig.screenWidth / 2, 180);
   }

   public void update() {
      ++this.timer;
      // Counts update calls, not time; the logo shows for 12 of them before the prompt appears.
      if(this.state == 0 && this.timer >= 12) {
         this.state = 1;
         this.timer = 0;
      }

      this.splashAnimation.update();
      // The animation stays inactive from load until a sound choice, so this check matters only
      // after the choice.
      if(this.state == 2 && this.splashAnimation.getFrame() >= this.splashAnimation.getFrameCount() - 1) {
         GameCanvas.getInstance().switchScene(MenuScreen.getInstance(), null);
      }

   }

   public void pressEvent(KeyState keyState) {
      switch(this.state) {
      case 1:
         this.handleSoundChoice(keyState);
      default:
      }
   }

   public void releaseEvent(KeyState keyState) {
   }

   private void handleSoundChoice(KeyState keyState) {
      boolean chosen = false;
      // Key 0 turns sound on and starts music, key 1 turns it off; any other key leaves the prompt
      // waiting.
      if(keyState.isPressed(0)) {
         GameCanvas.getInstance().soundOn = true;
         this.startMusic();
         chosen = true;
      } else if(keyState.isPressed(1)) {
         GameCanvas.getInstance().soundOn = false;
         chosen = true;
      }

      if(chosen) {
         this.state = 2;
         this.timer = 0;
         this.splashAnimation.setActive(true);
      }

   }
}
