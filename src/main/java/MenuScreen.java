/*
 * Runs the main menu: a title state that any key leaves, a 7-item vertical menu whose selected
 * label is drawn large while the others are drawn small and slide toward target positions, and
 * sub-states for sound options, help, about, saved-data messages, a sound prompt and a two-step
 * quit dialog. screenState chooses both what draw paints and which handler pressEvent calls, so
 * the two switches must stay matched. On its first load the screen also has GameCanvas load
 * sprites, game data and images. Every load reloads the menu images and starts an Effects
 * transition, and unload releases them and stops the music.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends Scene {
   private static MenuScreen instance;
   private CachedImage background;
   /**
    * Index of the highlighted menu item, 0 to 6; handleMainMenu wraps it at both ends.
    */
   private int selectedItem;
   /**
    * 0 title, 1 menu, 2 sound options, 3 help, 4 and 5 message over the menu, 6 sound prompt, 7
    * quit dialog, 8 about.
    */
   private int screenState;
   public int selectedRow = 0;
   public int lastRow = 0;
   /**
    * The help and about handlers move this in whole-page steps and keep it at zero or below.
    */
   public int scrollOffset = 0;
   private CachedImage continueImage;
   private CachedImage largeMenuImage;
   private CachedImage smallMenuImage;
   private Sprite selectSprite;
   private int menuBaseY;
   /**
    * itemY holds the drawn positions, and targetY holds where layoutItems wants them;
    * animateSelection closes the gap.
    */
   private int[] itemY;
   private int[] targetY;
   public boolean firstEntry = true;
   /**
    * These are static, so the quit stage and its images outlive this instance and are not released
    * by unload().
    */
   private static byte quitStage;
   private static CachedImage[] quitImages;

   private MenuScreen() {
   }

   public static MenuScreen getInstance() {
      if (instance == null) {
         instance = new MenuScreen();
      }

      return instance;
   }

   private void initState() {
   }

   private void loadMenuImages() {
      this.largeMenuImage = CachedImage.load("menuLarge.png", false);
      this.smallMenuImage = CachedImage.load("menuSmall.png", false);
      CachedImage selectImage = CachedImage.loadCustom("menuSelect.png", false);
      this.selectSprite = new Sprite("/menuSelect.sprite", selectImage, false);
      // Both arrays hold one entry for each of the 7 label slices in the menu strips.
      this.itemY = new int[7];
      this.targetY = new int[7];
      // layoutItems reads both strip heights and menuBaseY, so the images must be loaded first;
      // copying targets into itemY then makes the labels appear in place instead of sliding in.
      this.layoutItems();

      for(int i = 0; i < 7; ++i) {
         this.itemY[i] = this.targetY[i];
      }

   }

   public void load(Vector vector) {
      if (this.firstEntry) {
         GameCanvas.getInstance().loadSprites();
         GameCanvas.getInstance().loadGame();
         GameCanvas.getInstance().loadImages();
      }

      this.background = CachedImage.load("/bgMenu.png", false);
      this.continueImage = CachedImage.load("/menuContinue.png", false);
      // The selection returns to the first item on every entry, and menuBaseY must be set before
      // loadMenuImages lays out the items.
      this.selectedItem = 0;
      this.menuBaseY = 196;
      this.initState();
      this.loadMenuImages();
      // Starts a transition over the top 172 rows of the screen; draw and update drive it through
      // Effects.draw and Effects.update.
      Effects.start(3, null, 100, true, false, 0, 0, GameConfig.screenWidth, 172, 0, 0, GameConfig.screenWidth, 172);
      // Both branches choose the title state, so load never opens the sound prompt (state 6).
      if (this.firstEntry) {
         this.screenState = 0;
         this.firstEntry = false;
      } else {
         this.screenState = 0;
      }

      // Sound starts here only if a scene has already started. Otherwise the sound prompt in
      // handleSoundPrompt triggers startMusic.
      if (GameCanvas.getInstance().soundOn) {
         this.startMusic();
      }

      super.visible = true;
   }

   public void startMusic() {
      // The player is created lazily because stopMusic drops it, so each re-entry builds a new one.
      if (super.sound == null) {
         super.sound = new SoundPlayer("/menu.mid", "audio/midi", true, true);
      }

      if (GameCanvas.getInstance().soundOn) {
         // An existing player is played only while sound is on, so a player kept from an earlier
         // call stays silent when sound is off.
         super.sound.play();
      }

      super.startMusic();
   }

   public void stopMusic() {
      if (super.sound != null) {
         super.sound.release();
         // Cleared so that startMusic creates a fresh player next time.
         super.sound = null;
      }

      super.stopMusic();
   }

   public void start() {
   }

   public void draw(Graphics graphics) {
      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      this.background.drawClipped(graphics, 0, 0, 0, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      Effects.draw(graphics);
      switch(this.screenState) {
      case 0:
         this.paintMainMenu(graphics);
         break;
      case 1:
         this.paintMenuItems(graphics);
         break;
      case 2:
         this.paintSoundOptions(graphics);
         break;
      case 3:
         this.paintHelp(graphics);
         break;
      case 4:
         this.paintMenuItems(graphics);
         OptionsMenu.getInstance().renderMessage(graphics);
         break;
      case 5:
         this.paintMenuItems(graphics);
         OptionsMenu.getInstance().renderMessage(graphics);
         break;
      case 6:
         this.paintMainMenu(graphics);
         this.paintSoundDialog(graphics);
         break;
      case 7:
         this.paintQuitDialog(graphics);
         break;
      case 8:
         this.paintAbout(graphics);
      }

   }

   private void paintQuitDialog(Graphics graphics) {
      // The four quit images are loaded on the first paint of the dialog, and each slot only while
      // it is empty.
      if (quitImages == null) {
         quitImages = new CachedImage[4];
      }

      if (quitImages[0] == null) {
         quitImages[0] = CachedImage.load("/quitIcon0.png", false);
      }

      if (quitImages[1] == null) {
         quitImages[1] = CachedImage.load("/quitIcon.png", false);
      }

      if (quitImages[2] == null) {
         quitImages[2] = CachedImage.load("/soundLine.png", false);
      }

      if (quitImages[3] == null) {
         quitImages[3] = CachedImage.load("/quit.png", false);
      }

      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      // Stage 0 centers the prompt text between two copies of icon 0; stage 1 draws the quit image
      // centered at the top, with icon 1 on both sides.
      switch(quitStage) {
      case 0:
         String str = "确认退出";
         int x = GameConfig.screenWidth / 2 - GameCanvas.getInstance().font.stringWidth(str) / 2;
         GfxUtil.drawText(graphics, str, GameCanvas.getInstance().font, GameConfig.fontHeight, x, GameConfig.screenHeight / 2 - GameConfig.fontHeight / 2, 16777215);
         SplashScreen.getInstance().paintLeftIcon(graphics, quitImages[0]);
         SplashScreen.getInstance().paintRightIcon(graphics, quitImages[0]);
         break;
      case 1:
         graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         graphics.drawImage(quitImages[3].getImage(), GameConfig.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
         SplashScreen.getInstance().paintLeftIcon(graphics, quitImages[1]);
         SplashScreen.getInstance().paintRightIcon(graphics, quitImages[1]);
      }

      // The line image ends 3 px above the icon's height from the bottom row; with a screen height
      // of 320 and a 20 px icon, its bottom is at 296.
      int lineY = GameConfig.screenHeight - 1 - quitImages[0].getImage().getHeight() - 3;
      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      graphics.drawImage(quitImages[2].getImage(), GameConfig.screenWidth / 2, lineY, Graphics.BOTTOM | Graphics.HCENTER);
   }

   private void paintSoundDialog(Graphics graphics) {
      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      // A black band one font height plus 4 px tall is centered vertically behind the prompt text.
      int height = GameConfig.fontHeight + 4;
      graphics.setColor(0);
      graphics.fillRect(0, GameConfig.screenHeight / 2 - height / 2, GameConfig.screenWidth, height);
      String str = "是否开启声音";
      GfxUtil.drawWrappedText(graphics, str.toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight, 0, 512, GameConfig.screenWidth / 2 - GameCanvas.getInstance().font.stringWidth(str) / 2, GameConfig.screenHeight / 2 - GameConfig.fontHeight / 2, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 16777215, false, false, 0);
      GameCanvas.getInstance().drawSideButtons(graphics, false);
      GameCanvas.getInstance().drawButtonRight(graphics);
   }

   private void paintHelp(Graphics graphics) {
      OptionsMenu.getInstance().renderHelp(graphics);
   }

   private void paintAbout(Graphics graphics) {
      OptionsMenu.getInstance().renderAbout(graphics);
   }

   private void paintSoundOptions(Graphics graphics) {
      OptionsMenu.getInstance().renderSound(graphics);
   }

   private void paintMainMenu(Graphics graphics) {
      this.paintMenuItems(graphics);
      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      this.continueImage.draw(graphics, GameConfig.screenWidth / 2, GameConfig.screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
   }

   private void paintMenuItems(Graphics graphics) {
      this.paintLabels(graphics);
      this.paintExtras(graphics);
   }

   private void paintExtras(Graphics graphics) {
   }

   // Each menu image is a strip of 7 labels; the selected one comes from the large strip.
   private void paintLabels(Graphics graphics) {
      int width;
      int height;
      // Labels are painted only in state 1, the only state in which animateSelection moves them.
      if (this.screenState == 1) {
         graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         this.selectSprite.draw(graphics, GameConfig.screenWidth / 2, this.itemY[this.selectedItem]);

         for(int i = 0; i < 7; ++i) {
            if (this.selectedItem == i) {
               width = this.largeMenuImage.getImage().getWidth();
               height = this.largeMenuImage.getImage().getHeight() / 7;
               // A slice is one seventh of the strip, and the strip is offset so that slice i is
               // centered on itemY[i] and the clip shows only that slice. With a 140 px strip and
               // itemY of 200, slice 2 (20 px) spans 190 to 210.
               this.largeMenuImage.drawClipped(graphics, GameConfig.screenWidth / 2, this.itemY[i] + this.largeMenuImage.getImage().getHeight() / 2 - height / 2 - i * height, Graphics.HCENTER | Graphics.VCENTER, 0, GameConfig.screenWidth / 2 - width / 2, this.itemY[i] - height / 2, width, height);
            } else {
               width = this.smallMenuImage.getImage().getWidth();
               height = this.smallMenuImage.getImage().getHeight() / 7;
               this.smallMenuImage.drawClipped(graphics, GameConfig.screenWidth / 2, this.itemY[i] + this.smallMenuImage.getImage().getHeight() / 2 - height / 2 - i * height, Graphics.HCENTER | Graphics.VCENTER, 0, GameConfig.screenWidth / 2 - width / 2, this.itemY[i] - height / 2, width, height);
            }
         }
      }

   }

   public void update() {
      Effects.update(null);
      this.animateSelection();
      switch(this.screenState) {
      case 3:
      case 8:
         // The help and about pages animate their arrows on each update; all other states do
         // nothing extra.
         OptionsMenu.getInstance().updateArrows();
      default:
      }
   }

   private void animateSelection() {
      if (this.screenState == 1) {
         int i;
         for(i = 0; i < 7; ++i) {
            // Each label moves toward its target with a step of 3 on every update, so a new layout
            // slides into place over several frames.
            this.itemY[i] = GfxUtil.approach(this.itemY[i], this.targetY[i], 3);
         }

         this.selectSprite.update();
      }

   }

   public void pressEvent(KeyState keyState) {
      switch(this.screenState) {
      case 0:
         this.handleStart(keyState);
         break;
      case 1:
         this.handleMainMenu(keyState);
         break;
      case 2:
         this.handleSoundOptions(keyState);
         break;
      case 3:
         this.handleHelpKeys(keyState);
         break;
      case 4:
         this.handleSubmenu(keyState);
         break;
      case 5:
         this.handleConfirmSubmenu(keyState);
         break;
      case 6:
         this.handleSoundPrompt(keyState);
         break;
      case 7:
         this.handleQuitStage(keyState);
         break;
      case 8:
         this.handleAboutKeys(keyState);
      }

   }

   private void handleSoundPrompt(KeyState keyState) {
      // Key 0 turns sound on and starts music, and key 1 turns it off; both return to the title
      // state.
      if (keyState.isPressed(0)) {
         GameCanvas.getInstance().soundOn = true;
         this.startMusic();
         this.screenState = 0;
      } else if (keyState.isPressed(1)) {
         GameCanvas.getInstance().soundOn = false;
         this.screenState = 0;
      }

   }

   /**
    * Key 1 goes back to the menu, and key 0 starts a new game; both first put OptionsMenu back in
    * its menu state.
    */
   private void handleSubmenu(KeyState keyState) {
      if (keyState.isPressed(1)) {
         this.screenState = 1;
         OptionsMenu.getInstance().state = InfoScreen.STATE_MENU;
      } else if (keyState.isPressed(0)) {
         OptionsMenu.getInstance().state = InfoScreen.STATE_MENU;
         this.startNewGame();
      }

   }

   private void handleConfirmSubmenu(KeyState keyState) {
      if (keyState.isPressed(1)) {
         this.screenState = 1;
         OptionsMenu.getInstance().state = InfoScreen.STATE_MENU;
      } else if (keyState.isPressed(0)) {
         OptionsMenu.getInstance().state = InfoScreen.STATE_MENU;
         this.startNewGame();
      }

   }

   public void handleHelpKeys(KeyState keyState) {
      int lineHeight = GameConfig.fontHeight;
      if (keyState.isPressed(1)) {
         this.screenState = 1;
      } else if (keyState.isPressed(3)) {
         // A page is the screen height less two lines, rounded down to whole lines; with a height
         // of 320 and a 16 px font that is 288. Moving up from -300 gives -12, while from -100 it
         // stops at 0.
         if (this.scrollOffset + (GameConfig.screenHeight - lineHeight * 2) / GameConfig.fontHeight * GameConfig.fontHeight < 0) {
            this.scrollOffset += (GameConfig.screenHeight - lineHeight * 2) / GameConfig.fontHeight * GameConfig.fontHeight;
         } else {
            this.scrollOffset = 0;
         }
      } else if (keyState.isPressed(4)) {
         // Moving down is allowed only while at least one more page of rows lies below the current
         // offset.
         if (this.selectedRow * GameConfig.fontHeight + this.scrollOffset - (GameConfig.screenHeight - lineHeight * 2) / GameConfig.fontHeight * GameConfig.fontHeight >= 0) {
            this.scrollOffset -= (GameConfig.screenHeight - lineHeight * 2) / GameConfig.fontHeight * GameConfig.fontHeight;
         }
      } else if (keyState.isPressed(2)) {
      }

      // OptionsMenu receives every key after this screen has handled it.
      OptionsMenu.getInstance().handleHelpKey(keyState);
   }

   public void handleAboutKeys(KeyState keyState) {
      int lineHeight = GameConfig.fontHeight;
      if (keyState.isPressed(1)) {
         this.screenState = 1;
      } else if (keyState.isPressed(3)) {
         if (this.scrollOffset + (GameConfig.screenHeight - lineHeight * 2) / GameConfig.fontHeight * GameConfig.fontHeight < 0) {
            this.scrollOffset += (GameConfig.screenHeight - lineHeight * 2) / GameConfig.fontHeight * GameConfig.fontHeight;
         } else {
            this.scrollOffset = 0;
         }
      } else if (keyState.isPressed(4)) {
         // This is the same paging as handleHelpKeys, but it is bounded by lastRow instead of
         // selectedRow.
         if (this.lastRow * GameConfig.fontHeight + this.scrollOffset - (GameConfig.screenHeight - lineHeight * 2) / GameConfig.fontHeight * GameConfig.fontHeight >= 0) {
            this.scrollOffset -= (GameConfig.screenHeight - lineHeight * 2) / GameConfig.fontHeight * GameConfig.fontHeight;
         }
      } else if (keyState.isPressed(2)) {
      }

      OptionsMenu.getInstance().handleAboutKey(keyState);
   }

   private void handleQuitStage(KeyState keyState) {
      // In stage 0, key 0 goes back to the menu and key 1 moves on to stage 1; in stage 1, both
      // keys request an exit, and key 0 first opens the platform's page.
      switch(quitStage) {
      case 0:
         if (keyState.isPressed(0)) {
            this.screenState = 1;
         } else if (keyState.isPressed(1)) {
            quitStage = 1;
         }
         break;
      case 1:
         if (keyState.isPressed(1)) {
            gameMIDlet.exitRequested = true;
         } else if (keyState.isPressed(0)) {
            gameMIDlet.instance.openPlatformUrl("http://games.example/go/more");
            gameMIDlet.exitRequested = true;
         }
      }

   }

   private void handleSoundOptions(KeyState keyState) {
      // Keys 5, 6 and 2 each toggle the sound, and keys 0 and 1 return to the menu.
      if (!keyState.isPressed(5) && !keyState.isPressed(6) && !keyState.isPressed(2)) {
         if (keyState.isPressed(1) || keyState.isPressed(0)) {
            this.screenState = 1;
         }
      } else {
         OptionsMenu.getInstance().toggleSound();
      }

   }

   private void handleStart(KeyState keyState) {
      // The title state leaves for the menu on any key press.
      if (!keyState.isEmpty()) {
         this.screenState = 1;
      }

   }

   // Stacks the small labels above and below the large selected label.
   private void layoutItems() {
      int smallItemH = this.smallMenuImage.getImage().getHeight() / 7;
      int largeItemH = this.largeMenuImage.getImage().getHeight() / 7;
      // The selected label is centered at baseY, and the other labels stack outward from it. With
      // small slices of 20 px, large slices of 30 px and item 2 selected, baseY is 236, item 1 is
      // at 211, item 0 at 191, item 3 at 261 and item 4 at 281.
      int baseY = this.menuBaseY + this.selectedItem * smallItemH;

      for(int index = 0; index < this.targetY.length; ++index) {
         if (index < this.selectedItem) {
            this.targetY[index] = baseY - largeItemH / 2 - smallItemH / 2 - (this.selectedItem - index - 1) * smallItemH;
         } else if (index == this.selectedItem) {
            // The selected item jumps to its place at once; only the unselected labels slide.
            this.itemY[index] = baseY;
            this.targetY[index] = baseY;
         } else {
            this.targetY[index] = baseY + largeItemH / 2 + smallItemH / 2 + (index - this.selectedItem - 1) * smallItemH;
         }
      }

   }

   private void handleMainMenu(KeyState keyState) {
      // Up and down wrap between 0 and 6, and then the layout is rebuilt so the labels slide to
      // their new places.
      if (keyState.isPressed(3)) {
         --this.selectedItem;
         if (this.selectedItem < 0) {
            this.selectedItem = 6;
         }

         this.layoutItems();
      } else if (keyState.isPressed(4)) {
         ++this.selectedItem;
         if (this.selectedItem > 6) {
            this.selectedItem = 0;
         }

         this.layoutItems();
      } else if (keyState.isPressed(2)) {
         // Key 2 activates the selected item.
         switch(this.selectedItem) {
         case 0:
            // A map or level above 0 counts as saved progress. New Game then asks for confirmation
            // (state 4), and Continue needs progress.
            if (GameCanvas.getInstance().currentMap <= 0 && GameCanvas.getInstance().currentLevel <= 0) {
               this.startNewGame();
            } else {
               this.screenState = 4;
               OptionsMenu.getInstance().showMessage(GameCanvas.getInstance().systemInfo.getString("sys.haveData"), true, true);
            }
            break;
         case 1:
            // With no progress, Continue only shows the no-data message; otherwise it opens map
            // select.
            if (GameCanvas.getInstance().currentMap <= 0 && GameCanvas.getInstance().currentLevel <= 0) {
               this.screenState = 4;
               OptionsMenu.getInstance().showMessage(GameCanvas.getInstance().systemInfo.getString("sys.noData"), true, true);
            } else {
               GameCanvas.getInstance().switchScene(MapSelectScreen.getInstance(), null);
            }
            break;
         case 2:
            // This opens the platform's page and leaves the menu in its current state.
            gameMIDlet.instance.openPlatformUrl("http://games.example/go/more");
            break;
         case 3:
            this.screenState = 2;
            break;
         case 4:
            this.screenState = 3;
            OptionsMenu.getInstance().showHelp();
            break;
         case 5:
            this.screenState = 8;
            OptionsMenu.getInstance().showAbout();
            break;
         case 6:
            this.screenState = 7;
         }
      }

   }

   private void startNewGame() {
      // The game is reset before map and level are read, so the scene receives the reset values.
      // The vector holds, in order: Boolean true, the map, then the level.
      GameCanvas.getInstance().resetGame();
      Vector vec = new Vector();
      vec.addElement(new Boolean(true));
      vec.addElement(new Integer(GameCanvas.getInstance().currentMap));
      vec.addElement(new Integer(GameCanvas.getInstance().currentLevel));
      GameCanvas.getInstance().switchScene(BattleScreen.getInstance(), vec);
   }

   public void releaseEvent(KeyState keyState) {
   }

   public void unload() {
      this.background = CachedImage.releaseImage(this.background);
      this.continueImage = CachedImage.releaseImage(this.continueImage);
      // The strips are released only if they were loaded.
      if (this.largeMenuImage != null) {
         this.largeMenuImage = CachedImage.releaseImage(this.largeMenuImage);
      }

      if (this.smallMenuImage != null) {
         this.smallMenuImage = CachedImage.releaseImage(this.smallMenuImage);
      }

      // The shared cache is cleared and stopMusic releases the sound, so the next load reloads
      // everything except the static quit images.
      CachedImage.clear();
      this.stopMusic();
      super.visible = false;
   }
}
