/*
 * Shows a 3-by-4 grid of medal badges with the total medal score, moves a cursor over the grid on
 * key presses, and shows the selected medal's score, name and description in a panel below. load
 * resets the state, reloads the background, sums the total from the GameCanvas medal list and
 * places the cursor. pressEvent sends keys by state, and draw paints the grid and then the
 * OptionsMenu overlay in states 1 and 2. Slots past the end of the medal list show the locked
 * image instead of a badge.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AchievementScreen extends Scene {
   /**
    * Created lazily by getInstance, so every caller shares one screen and its selection state.
    */
   private static AchievementScreen instance;
   private CachedImage background;
   private int selectedIndex;
   private int panelY;
   private int totalScore;
   /**
    * Mode of the screen: 0 takes grid input, while 1 and 2 draw the OptionsMenu overlay and wait
    * for a key that returns to 0.
    */
   private int state;

   private AchievementScreen() {
   }

   public static AchievementScreen getInstance() {
      if (instance == null) {
         instance = new AchievementScreen();
      }

      return instance;
   }

   /**
    * Must run before the first draw, because it reloads the background that unload() releases and
    * sets the total and cursor the screen shows.
    */
   public void load(Vector vector) {
      this.state = 0;
      this.background = CachedImage.load("/bgAchievement.png", false);
      super.visible = true;
      this.selectedIndex = 0;
      this.panelY = 214;
      this.computeTotalScore();
      // The cursor sits 22 px right of and 26 px below the item's corner, so index 0 at (28, 37)
      // puts it at (50, 63); the same offsets are used after each move.
      Cursor.getInstance().setPosition(this.getItemX(this.selectedIndex) + 22, this.getItemY(this.selectedIndex) + 26);
   }

   private void computeTotalScore() {
      this.totalScore = 0;

      // Only the first 12 medals count, and a shorter list sums only what it has; a medal at level
      // 2 with score 30 adds 60.
      for(int i = 0; i < 12; ++i) {
         if (i < GameCanvas.getInstance().medals.size()) {
            Medal medal = (Medal)GameCanvas.getInstance().medals.elementAt(i);
            this.totalScore += medal.level * medal.score;
         }
      }

   }

   public void start() {
   }

   public void draw(Graphics graphics) {
      this.drawContent(graphics);
      switch(this.state) {
      case 0:
      default:
         break;
      case 1:
      case 2:
         OptionsMenu.getInstance().render(graphics);
      }

   }

   private void drawContent(Graphics graphics) {
      int offset = 0;
      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      graphics.setColor(2828834);
      graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      // The solid fill runs first so any area the background image does not cover still shows a
      // flat color.
      this.background.drawClipped(graphics, 0 + offset, 0, 0, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      GfxUtil.drawNumber(graphics, ResearchScreen.getInstance().getNumberImage().getImage(), this.totalScore, 0, 198 + offset, 20, -1, 1, 0, false, null, 0);

      for(int i = 0; i < 12; ++i) {
         if (i < GameCanvas.getInstance().medals.size()) {
            ((Medal)GameCanvas.getInstance().medals.elementAt(i)).drawBadge(graphics, this.getItemX(i), this.getItemY(i), GameCanvas.getInstance().medalImage, GameCanvas.getInstance().skillLevelIcon);
         } else {
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            GameCanvas.getInstance().medalLockedImage.draw(graphics, this.getItemX(i), this.getItemY(i), 0);
         }
      }

      Medal medal;
      // The panel is drawn only when the cursor is on an existing medal, and the score only once
      // that medal's level is above 0.
      if (this.selectedIndex < GameCanvas.getInstance().medals.size()) {
         medal = (Medal)GameCanvas.getInstance().medals.elementAt(this.selectedIndex);
         if (medal != null) {
            int panelTop = this.panelY;
            if (medal.level > 0) {
               GfxUtil.drawNumber(graphics, ResearchScreen.getInstance().getNumberImage().getImage(), medal.score, 0, 184, panelTop + 4, -1, 1, 0, false, null, 0);
            }

            medal.drawName(graphics, 38, panelTop, 0, 34, 210, 176, 80);
            medal.drawDescription(graphics, 38, panelTop + (GameConfig.fontHeight + 1), 0, 34, 210, 176, 80);
         }
      }

      if (this.state == 0) {
         GameCanvas.getInstance().drawButtonMiddle(graphics);
      }

      Cursor.getInstance().draw(graphics);
   }

   // Grid of 4 columns; the right half is shifted by an extra gap.
   private int getItemX(int index) {
      // For index 2, column 2 gives 28 + 92 + 11 = 131; for index 5, column 1 gives 28 + 46 = 74.
      return 28 + index % 4 * 46 + (index % 4 > 1 ? 11 : 0);
   }

   private int getItemY(int index) {
      // Rows are 58 px apart, so index 5 (row 1) is at 95 and index 8 (row 2) at 153.
      return 37 + index / 4 * 58;
   }

   public void update() {
      Cursor.getInstance().update();
   }

   public void pressEvent(KeyState keyState) {
      switch(this.state) {
      case 0:
         this.handleGridInput(keyState);
         break;
      case 1:
         this.handleCancel(keyState);
         break;
      case 2:
         this.handleConfirm(keyState);
      }

   }

   private void handleConfirm(KeyState keyState) {
      if (keyState.isPressed(0) || keyState.isPressed(1)) {
         this.state = 0;
      }

   }

   private void handleCancel(KeyState keyState) {
      if (!keyState.isPressed(0) && keyState.isPressed(1)) {
         this.state = 0;
      }

   }

   // Moves the selection over the 4-column grid, wrapping at the edges.
   private void handleGridInput(KeyState keyState) {
      int itemCount = 12;
      int rows = 3;
      boolean moved = false;
      // Keys 3 and 4 move a whole row and wrap vertically; from index 1, key 3 gives -3, and
      // adding 12 gives 9.
      if (keyState.isPressed(3)) {
         this.selectedIndex -= 4;
         if (this.selectedIndex < 0) {
            this.selectedIndex += rows * 4;
            if (this.selectedIndex >= itemCount) {
               this.selectedIndex -= 4;
            }
         }

         moved = true;
      } else if (keyState.isPressed(4)) {
         this.selectedIndex += 4;
         if (this.selectedIndex > itemCount - 1) {
            this.selectedIndex -= rows * 4;
            if (this.selectedIndex < 0) {
               this.selectedIndex += 4;
            }
         }

         moved = true;
      } else if (keyState.isPressed(5)) {
         --this.selectedIndex;
         // Moving left wraps within the row: index 4 becomes 3, which has remainder 3, so it
         // becomes 7; index 0 becomes -1 and then 3.
         if (this.selectedIndex % 4 == 3 || this.selectedIndex == -1) {
            this.selectedIndex += 4;
         }

         if (this.selectedIndex >= itemCount) {
            this.selectedIndex = itemCount - 1;
         }

         moved = true;
      } else if (keyState.isPressed(6)) {
         // Moving right also wraps within the row: index 3 becomes 4 and then 0, and index 11
         // becomes 12, which is past the end, so it becomes (11 / 4) * 4 = 8.
         ++this.selectedIndex;
         if (this.selectedIndex >= itemCount) {
            this.selectedIndex = (this.selectedIndex - 1) / 4 * 4;
         } else if (this.selectedIndex % 4 == 0 && this.selectedIndex >= 4) {
            this.selectedIndex -= 4;
         }

         moved = true;
      } else if (!keyState.isPressed(2)) {
         if (keyState.isPressed(1)) {
            GameCanvas.getInstance().switchScene(MapSelectScreen.getInstance(), null);
         } else if (keyState.isPressed(0)) {
         }
      }

      if (moved) {
         Cursor.getInstance().setPosition(this.getItemX(this.selectedIndex) + 22, this.getItemY(this.selectedIndex) + 26);
      }

   }

   public void releaseEvent(KeyState keyState) {
   }

   public void unload() {
      super.visible = false;
      // The background is released here and reloaded in load, so draw must not run between
      // unload and the next load.
      this.background = CachedImage.releaseImage(this.background);
   }
}
