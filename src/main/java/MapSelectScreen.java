/*
 * Runs a singleton menu scene as a state machine. State 0 is the four-entry menu, 1 is the map and
 * mode picker, 2 is a dialog started by load, 3 is the options overlay, and 4 to 6 are a message
 * panel that slides in, waits for key 2 and slides out. load fetches images, may start the dialog,
 * runs unlock checks and starts music. Each frame update animates sprites, the dialog and the
 * panel, while pressEvent routes keys by state. Messages queued from elsewhere wait in two
 * parallel Vectors and are drained one at a time whenever the state is 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MapSelectScreen extends Scene {
   /**
    * Main menu position, kept within 0..3 by handleMenuInput; paintMenu draws the arrow pair at
    * GameConfig.mapMenuPoints[menuIndex].
    */
   private int menuIndex;
   private CachedImage background;
   private Sprite triUpSprite;
   private Sprite triDownSprite;
   private Sprite triLeftSprite;
   private Sprite triRightSprite;
   /**
    * pendingMessages and pendingMedals are parallel queues: both queue methods add one entry to
    * each, so the text at index k always pairs with the medal at index k, where -1 means no medal.
    */
   private Vector pendingMessages;
   private Vector pendingMedals;
   private String messageText;
   /**
    * Top edge of the message panel; showMessagePanel starts it at -60, above the screen, and
    * updatePanel moves it to the screen centre and then below the bottom edge.
    */
   private int panelY;
   /**
    * screenWidth / 2 - 105 centres a 210-pixel span, for example 15 on a 240-wide screen.
    */
   private int panelX;
   public int state;
   private static MapSelectScreen instance;
   /**
    * Column of the medal strip to show, each column 38 pixels wide; -1 skips the medal.
    */
   private int medalIndex;
   private int selectedMode;
   /**
    * openMapSelect resets selectedMode but not selectedMap, so the picker reopens on the last map
    * chosen.
    */
   private int selectedMap;
   private CachedImage numLevelImage;
   private CachedImage endlessBackground;
   private CachedImage[] mapPreviews;
   private CachedImage uiEndlessLocked;
   private CachedImage mapPreviewLocked;

   private MapSelectScreen() {
      this.pendingMessages = new Vector();
      this.pendingMedals = new Vector();
   }

   public static MapSelectScreen getInstance() {
      if (instance == null) {
         instance = new MapSelectScreen();
      }

      return instance;
   }

   /**
    * items is either null or a Vector whose first element is an Integer, passed as a byte to
    * Dialog.show. The arrow sprites and numLevelImage survive unload only if unload leaves them
    * set, so the null checks reuse what is still loaded. background has no null check and is
    * loaded on every call.
    */
   public void load(Vector items) {
      this.state = 0;
      this.background = CachedImage.load("/bgBasement.png", false);
      if (this.triUpSprite == null) {
         this.triUpSprite = new Sprite("/triUp.sprite", "/triUp.png", false);
      }

      if (this.triDownSprite == null) {
         this.triDownSprite = new Sprite("/triDown.sprite", "/triDown.png", false);
      }

      // The shared horizon image is loaded even when both side sprites already exist.
      CachedImage horizonImage = CachedImage.load("/triHorizon.png", false);
      if (this.triLeftSprite == null) {
         this.triLeftSprite = new Sprite("/triLeft.sprite", horizonImage, false);
      }

      if (this.triRightSprite == null) {
         this.triRightSprite = new Sprite("/triRight.sprite", horizonImage, false);
      }

      this.visible = true;
      if (this.numLevelImage == null) {
         this.numLevelImage = CachedImage.load("/numLevel.png", false);
      }

      Cursor.getInstance().reset();
      if (GameCanvas.getInstance().medalImage == null) {
         GameCanvas.getInstance().medalImage = CachedImage.load("medal.png", false);
      }

      if (GameCanvas.getInstance().infoPanelImage == null) {
         GameCanvas.getInstance().infoPanelImage = CachedImage.load("bgInfo.png", false);
      }

      if (this.endlessBackground == null) {
         this.endlessBackground = CachedImage.load("uiEndlessBack.png", false);
      }

      if (this.mapPreviews == null) {
         // One preview slot per map, sized from the canvas map count, with files numbered from 0.
         this.mapPreviews = new CachedImage[GameCanvas.getInstance().mapCount];

         for(int i = 0; i < this.mapPreviews.length; ++i) {
            this.mapPreviews[i] = CachedImage.load("/mapPreview" + i + ".png", false);
         }
      }

      if (this.mapPreviewLocked == null) {
         this.mapPreviewLocked = CachedImage.load("/mapPreviewLocked.png", false);
      }

      if (this.uiEndlessLocked == null) {
         this.uiEndlessLocked = CachedImage.load("/uiEndlessLocked.png", false);
      }

      if (items != null) {
         // Overrides the state 0 set above, so showNextMessage at the end of load does nothing
         // while the dialog runs.
         this.state = 2;
         Dialog.getInstance().show(((Integer)items.elementAt(0)).byteValue(), GameConfig.fontSize, GameConfig.fontHeight, GameConfig.screenWidth - 16, 52, true, true);
      }

      // Unlock checks run before showNextMessage, which only shows a queued message here when no
      // dialog was started.
      GameCanvas.getInstance().checkUnlocks();

      for(int i = 0; i < GameCanvas.getInstance().medals.size(); ++i) {
         ((Medal)GameCanvas.getInstance().medals.elementAt(i)).checkUnlock();
      }

      this.showNextMessage();
      this.startMusic();
   }

   /**
    * Creates the left arrow on demand for callers that need it before load has run.
    */
   public Sprite getTriLeft() {
      if (this.triLeftSprite == null) {
         CachedImage horizonImage = CachedImage.load("/triHorizon.png", false);
         this.triLeftSprite = new Sprite("/triLeft.sprite", horizonImage, false);
      }

      return this.triLeftSprite;
   }

   public Sprite getTriRight() {
      if (this.triRightSprite == null) {
         CachedImage horizonImage = CachedImage.load("/triHorizon.png", false);
         this.triRightSprite = new Sprite("/triRight.sprite", horizonImage, false);
      }

      return this.triRightSprite;
   }

   /**
    * Queues -1 as the medal so paintMessagePanel skips the medal image for this message.
    */
   public void queueMessage(String text) {
      this.pendingMessages.addElement(text);
      this.pendingMedals.addElement(new Integer(-1));
   }

   public void queueMessageWithMedal(String text, int medal) {
      this.pendingMessages.addElement(text);
      this.pendingMedals.addElement(new Integer(medal));
   }

   /**
    * Shows at most one queued message, and only from state 0. Any other state, such as the dialog
    * or a panel already on screen, leaves the queue alone. update() calls this every frame, so
    * messages come out one at a time, in the order they were queued.
    */
   private void showNextMessage() {
      if (this.state == 0 && this.pendingMessages.size() > 0) {
         String text = (String)this.pendingMessages.firstElement();
         Integer medal = (Integer)this.pendingMedals.firstElement();
         this.showMessagePanel(text, medal.intValue());
         // removeElement drops the first equal entry, which is the one just read, so equal texts
         // or medal numbers later in the queue stay in place and the two queues stay aligned.
         this.pendingMessages.removeElement(text);
         this.pendingMedals.removeElement(medal);
      }

   }

   private void showMessagePanel(String text, int medal) {
      // State 4 makes updatePanel slide the panel down and makes pressEvent ignore keys until the
      // slide ends.
      this.state = 4;
      this.messageText = text;
      this.medalIndex = medal;
      this.panelY = -60;
      this.panelX = GameConfig.screenWidth / 2 - 105;
   }

   /**
    * Enters the map picker. The preview images are reloaded here when unload() has released them,
    * so the picker can be opened again after leaving the scene.
    */
   private void openMapSelect() {
      if (this.endlessBackground == null) {
         this.endlessBackground = CachedImage.load("uiEndlessBack.png", false);
      }

      if (this.mapPreviews == null) {
         this.mapPreviews = new CachedImage[GameCanvas.getInstance().mapCount];

         for(int i = 0; i < this.mapPreviews.length; ++i) {
            this.mapPreviews[i] = CachedImage.load("/mapPreview" + i + ".png", false);
         }
      }

      this.selectedMode = 0;
      // Puts the cursor on the first mode button. (180, 174) is the same spot handleLevelSelect
      // uses when selectedMode wraps back to 0.
      Cursor.getInstance().moveTo(180, 174);
      this.state = 1;
   }

   private void openOptions() {
      this.state = 3;
      OptionsMenu.getInstance().enter();
   }

   public void draw(Graphics graphics) {
      // The background is redrawn across the whole screen first in every state, so each state
      // paints only its own layers on top.
      this.background.drawClipped(graphics, 0, 0, 0, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      switch(this.state) {
      case 0:
      // State 3 shares the menu drawing, but paintMenu hides the arrows and the left button,
      // leaving space for the options overlay.
      case 3:
         this.paintMenu(graphics);
         break;
      case 1:
         this.paintLevelSelect(graphics);
         break;
      case 2:
         this.paintMenu(graphics);
         this.paintDialog(graphics);
         break;
      case 4:
      case 5:
      case 6:
         this.paintMenu(graphics);
         this.paintMessagePanel(graphics);
      }

      // The options overlay and cursor are drawn after the scene in every state, so they stay on
      // top.
      OptionsMenu.getInstance().render(graphics);
      Cursor.getInstance().draw(graphics);
   }

   private void paintMessagePanel(Graphics graphics) {
      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      GameCanvas.getInstance().infoPanelImage.draw(graphics, this.panelX, this.panelY, 0);
      if (this.medalIndex > -1) {
         // Clips to a 38 by 57 slot and shifts the medal strip left by medalIndex * 38, so only
         // one column shows; for example, medalIndex 2 draws the strip at panelX + 8 - 76.
         graphics.setClip(this.panelX + 8, this.panelY + 10, 38, 57);
         GameCanvas.getInstance().medalImage.draw(graphics, this.panelX + 8 - this.medalIndex * 38, this.panelY + 10, 0);
      }

      // The message wraps inside a 152 by 58 box starting 52 pixels into the panel, to the right
      // of the medal slot.
      GfxUtil.drawWrappedText(graphics, this.messageText.toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight, 0, 150, this.panelX + 52, this.panelY + 9, 0, this.panelX + 52, this.panelY + 9, 152, 58, 16777215, true, false, 0);
      // The hint appears only in state 5, after the panel has stopped at the centre and key 2 is
      // accepted.
      if (this.state == 5) {
         String hint = "确认键继续";
         // Centres the hint by subtracting half its font width from half the screen width, 80
         // pixels below the panel top.
         GfxUtil.drawWrappedText(graphics, hint.toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight, 0, 150, GameConfig.screenWidth / 2 - GameCanvas.getInstance().font.stringWidth(hint) / 2, this.panelY + 80, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 16777215, true, true, 0);
      }

   }

   private void paintDialog(Graphics graphics) {
      if (this.state == 2) {
         graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         graphics.setColor(0);
         // A black band 68 pixels tall, the 52-pixel dialog plus a 16-pixel margin, covers the
         // bottom of the screen behind the dialog text.
         graphics.fillRect(0, GameConfig.screenHeight - 52 - 16, GameConfig.screenWidth, 68);
         Dialog.getInstance().draw(graphics, 8, GameConfig.screenHeight - 8 - 52, GameCanvas.getInstance().font, 16777215, false, 0);
         graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         Dialog.getInstance().drawPortrait(graphics, GameConfig.screenWidth, GameConfig.screenHeight - 52 - 16);
      }

   }

   private void paintLevelSelect(Graphics graphics) {
      this.endlessBackground.drawClipped(graphics, GameConfig.screenWidth / 2, 58, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      // left is the left edge of the centred background, and the preview row and mode rows are
      // placed relative to it.
      int left = GameConfig.screenWidth / 2 - this.endlessBackground.getImage().getWidth() / 2;
      int x = left + 24;
      int y = 77;

      // The selected map shows its full preview, the others only a narrow strip
      for(int i = 0; i < this.mapPreviews.length; ++i) {
         CachedImage preview;
         if (GameCanvas.getInstance().mapUnlocked[i]) {
            preview = this.mapPreviews[i];
         } else {
            preview = this.mapPreviewLocked;
         }

         if (this.selectedMap == i) {
            // The selected preview is drawn 16 pixels left of x but clipped to 124 pixels starting
            // at x, so its first 16 columns are cut off. Each unselected map shows only its first
            // 16 columns. With three maps and selectedMap 1, strips sit at x, then x + 17 to x +
            // 141, then x + 142, with a 1-pixel gap between them.
            preview.drawClipped(graphics, x - 16, y, 0, 0, x, y, 124, 62);
            x += 125;
         } else {
            preview.drawClipped(graphics, x, y, 0, 0, x, y, 16, 62);
            x += 17;
         }
      }

      // The left and right arrows sit 90 pixels either side of the screen centre at y 108.
      int arrowOffset = 90;
      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      this.triLeftSprite.draw(graphics, GameConfig.screenWidth / 2 - arrowOffset, 108);
      this.triRightSprite.draw(graphics, GameConfig.screenWidth / 2 + arrowOffset, 108);
      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

      // Two mode rows, 25 pixels apart. An unlocked map and mode shows
      // Medal.stats[selectedMap][mode] at left + 111; otherwise the lock image covers the row.
      for(int mode = 0; mode < 2; ++mode) {
         if (GameCanvas.getInstance().mapUnlocked[this.selectedMap] && GameCanvas.getInstance().modeUnlocked[mode]) {
            GfxUtil.drawNumber(graphics, ResearchScreen.getInstance().getNumberImage().getImage(), Medal.stats[this.selectedMap][mode], 0, left + 111, 167 + mode * 25, -1, 1, 0, false, null, 0);
         } else {
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.uiEndlessLocked.draw(graphics, left + 24, 163 + mode * 25, 0);
         }
      }

      GameCanvas.getInstance().drawButtonMiddle(graphics);
   }

   private void paintMenu(Graphics graphics) {
      for(int i = 0; i < GameConfig.mapMenuPoints.length; ++i) {
         // Arrows appear only in state 0, so they vanish while the dialog or the message panel is
         // up.
         if (this.menuIndex == i && this.state == 0) {
            this.triUpSprite.draw(graphics, GameConfig.mapMenuPoints[i][0], GameConfig.mapMenuPoints[i][1] - 14);
            this.triDownSprite.draw(graphics, GameConfig.mapMenuPoints[i][0], GameConfig.mapMenuPoints[i][1] + 14 + 4);
         }
      }

      if (this.state != 3) {
         GameCanvas.getInstance().drawButtonLeft(graphics);
      }

   }

   public void update() {
      // Medal checks run every frame before showNextMessage, so a message queued during this frame
      // can appear in the same update if the state is 0.
      for(int i = 0; i < GameCanvas.getInstance().medals.size(); ++i) {
         ((Medal)GameCanvas.getInstance().medals.elementAt(i)).checkUnlock();
      }

      this.showNextMessage();
      this.triUpSprite.update();
      this.triDownSprite.update();
      this.triLeftSprite.update();
      this.triRightSprite.update();
      Cursor.getInstance().update();
      OptionsMenu.getInstance().update();
      // The dialog updates before the panel. A dialog that finishes sets state 0, and the next
      // queued message then appears on the following frame's showNextMessage.
      this.updateDialog();
      this.updatePanel();
   }

   private void updatePanel() {
      switch(this.state) {
      case 4:
         int centerY = GameConfig.screenHeight / 2;
         // The panel moves toward the centre through GfxUtil.approach with step 2, and state 5 is
         // set only when panelY equals centerY exactly.
         this.panelY = GfxUtil.approach(this.panelY, centerY, 2);
         if (this.panelY == centerY) {
            this.state = 5;
         }
         break;
      case 6:
         int offscreenY = GameConfig.screenHeight + 30;
         this.panelY = GfxUtil.approach(this.panelY, offscreenY, 2);
         if (this.panelY == offscreenY) {
            this.state = 0;
            // Once the panel is fully below the screen, the next queued message starts sliding in
            // during the same frame.
            this.showNextMessage();
         }
      }

   }

   private void updateDialog() {
      if (this.state == 2) {
         Dialog.getInstance().update();
         if (Dialog.getInstance().isFinished()) {
            this.state = 0;
         }
      }

   }

   /**
    * States 4 and 6 fall through to the empty default case, so keys do nothing while the panel
    * moves.
    */
   public void pressEvent(KeyState keys) {
      switch(this.state) {
      case 0:
         this.handleMenuInput(keys);
         break;
      case 1:
         this.handleLevelSelect(keys);
         break;
      case 2:
         this.handleDialog(keys);
         break;
      case 3:
         this.handleOverlayInput(keys);
         break;
      case 4:
      default:
         break;
      case 5:
         if (keys.isPressed(2)) {
            this.state = 6;
         }
      }

   }

   private void handleDialog(KeyState keys) {
      Dialog.getInstance().handleInput(keys, 4, 2);
   }

   /**
    * selectedMode is the mode (0 or 1) and wraps. The cursor moves 25 per step, matching the two
    * rows at y 174 and 199. Left and right wrap selectedMap across 0..mapCount-1.
    */
   private void handleLevelSelect(KeyState keys) {
      if (keys.isPressed(3)) {
         --this.selectedMode;
         // The cursor moves before the wrap check; on a wrap, moveTo replaces that move with the
         // far row's position.
         Cursor.getInstance().moveBy(0, -25);
         if (this.selectedMode < 0) {
            this.selectedMode = 1;
            Cursor.getInstance().moveTo(180, 199);
         }
      } else if (keys.isPressed(4)) {
         ++this.selectedMode;
         Cursor.getInstance().moveBy(0, 25);
         if (this.selectedMode > 1) {
            this.selectedMode = 0;
            Cursor.getInstance().moveTo(180, 174);
         }
      } else {
         // Changing the map returns without touching the cursor or selectedMode, so the
         // highlighted mode row stays the same.
         if (keys.isPressed(5)) {
            --this.selectedMap;
            if (this.selectedMap < 0) {
               this.selectedMap = GameCanvas.getInstance().mapCount - 1;
            }

            return;
         }

         if (keys.isPressed(6)) {
            ++this.selectedMap;
            if (this.selectedMap > GameCanvas.getInstance().mapCount - 1) {
               this.selectedMap = 0;
            }

            return;
         }

         // Key 1 leaves the picker for the menu and hides the cursor; any other key, or none,
         // changes nothing.
         if (!keys.isPressed(2)) {
            if (keys.isPressed(1)) {
               this.state = 0;
               Cursor.getInstance().hide();
            }

            return;
         }

         // A locked map or mode ignores confirm. The battle params here are false, map index and
         // mode. The menu's fourth entry instead sends true, map and level.
         if (GameCanvas.getInstance().mapUnlocked[this.selectedMap] && GameCanvas.getInstance().modeUnlocked[this.selectedMode]) {
            this.state = 0;
            Cursor.getInstance().hide();
            Vector params = new Vector();
            params.addElement(new Boolean(false));
            params.addElement(new Integer(this.selectedMap));
            params.addElement(new Integer(this.selectedMode));
            GameCanvas.getInstance().switchScene(BattleScreen.getInstance(), params);
         }

         return;
      }

   }

   private void handleMenuInput(KeyState keys) {
      // Keys 3 or 5 move menuIndex back and keys 4 or 6 move it forward, wrapping within 0..3; for
      // example, forward from 3 gives 0 and back from 0 gives 3.
      if (!keys.isPressed(3) && !keys.isPressed(5)) {
         if (!keys.isPressed(4) && !keys.isPressed(6)) {
            if (keys.isPressed(2)) {
               switch(this.menuIndex) {
               case 0:
                  this.openMapSelect();
                  break;
               case 1:
                  GameCanvas.getInstance().switchScene(AchievementScreen.getInstance(), null);
                  break;
               case 2:
                  GameCanvas.getInstance().switchScene(ResearchScreen.getInstance(), null);
                  break;
               case 3:
                  // Unlike the picker, this entry starts a battle with true followed by the
                  // canvas's current map and level.
                  Vector params = new Vector();
                  params.addElement(new Boolean(true));
                  params.addElement(new Integer(GameCanvas.getInstance().currentMap));
                  params.addElement(new Integer(GameCanvas.getInstance().currentLevel));
                  GameCanvas.getInstance().switchScene(BattleScreen.getInstance(), params);
               }
            } else if (keys.isPressed(1)) {
               // Key 1 opens the options overlay only when no confirm key is pressed in the same
               // event.
               this.openOptions();
            }

         } else {
            ++this.menuIndex;
            if (this.menuIndex >= 4) {
               this.menuIndex = 0;
            }

         }
      } else {
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = 3;
         }

      }
   }

   private void handleOverlayInput(KeyState keys) {
      OptionsMenu.getInstance().handleKey(keys);
   }

   public void releaseEvent(KeyState keys) {
   }

   /**
    * Releases images and the sound. mapPreviews is set to null so load or openMapSelect
    * rebuilds the array on the next entry.
    */
   public void unload() {
      // Music stops before images are released, and stopMusic also drops the player so startMusic
      // creates a new one.
      this.stopMusic();
      this.background = CachedImage.releaseImage(this.background);
      if (this.endlessBackground != null) {
         this.endlessBackground = CachedImage.releaseImage(this.endlessBackground);
      }

      if (this.mapPreviews != null) {
         for(int i = 0; i < this.mapPreviews.length; ++i) {
            this.mapPreviews[i] = CachedImage.releaseImage(this.mapPreviews[i]);
         }

         this.mapPreviews = null;
      }

      if (this.uiEndlessLocked != null) {
         this.uiEndlessLocked = CachedImage.releaseImage(this.uiEndlessLocked);
      }

      if (this.mapPreviewLocked != null) {
         this.mapPreviewLocked = CachedImage.releaseImage(this.mapPreviewLocked);
      }

      GameCanvas.getInstance().medalImage = CachedImage.releaseImage(GameCanvas.getInstance().medalImage);
      GameCanvas.getInstance().infoPanelImage = CachedImage.releaseImage(GameCanvas.getInstance().infoPanelImage);
      // The arrow sprites stay in their fields after this cache is cleared, so load's null checks
      // skip recreating them.
      FrameSprite.clearCache();
      this.numLevelImage = CachedImage.releaseImage(this.numLevelImage);
      // Marks the scene hidden; load sets visible back to true.
      this.visible = false;
   }

   public void start() {
   }

   /**
    * The music player is created lazily but only plays once the canvas reports soundOn.
    * stopMusic releases it and sets it to null, so it is recreated here each time the scene is
    * entered.
    */
   public void startMusic() {
      if (this.sound == null) {
         this.sound = new SoundPlayer("/base.mid", "audio/midi", true, true);
      }

      if (GameCanvas.getInstance().soundOn) {
         this.sound.play();
      }

      // The base class startMusic runs after the local player is created and possibly started.
      super.startMusic();
   }

   public void stopMusic() {
      if (this.sound != null) {
         this.sound.release();
         this.sound = null;
      }

      // The local player is released before the base class stopMusic runs.
      super.stopMusic();
   }
}
