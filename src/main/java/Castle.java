import javax.microedition.lcdui.Graphics;

/**
 * The castle: an actor fixed to a map tile; tiles are 32 pixels square.
 */
public class Castle extends Actor {
   /**
    * The tile coordinates are kept because draw places the sprite from them, not from position.
    */
   public int tileX;
   public int tileY;

   public Castle(int id, UnitType unitType, int tileX, int tileY, String spritePath, String imagePath) {
      // The position is the tile corner plus half the unit size, e.g. tile 2 with width 32 gives
      // 64 + 16 = 80.
      super(id, tileX * 32 + unitType.width / 2, tileY * 32 + unitType.height / 2, tileX * 32 + unitType.width / 2, tileY * 32 + unitType.height / 2, unitType);
      this.tileX = tileX;
      this.tileY = tileY;

      this.mainSprite = new Sprite(spritePath, imagePath, false);
      // Action 0 loops for the whole life of the effect.
      this.mainSprite.setAction(0);
      this.mainSprite.getAnimation().setLooping(true);
   }

   /**
    * The castle never changes action, so there is no view to update.
    */
   public void updateView() {
   }

   public void draw(Graphics graphics) {
      if(isOnScreen()) {
         // For example, offset 0, tile 2 and camera 40 place the sprite at 0 + 64 - 40 + 16 = 40.
         graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         // Screen position is map offset plus tile pixel position, minus the camera, plus half a
         // tile.
         this.mainSprite.draw(graphics, BattleScreen.getInstance().mapOffsetX + this.tileX * 32 - BattleScreen.getInstance().tileMap.cameraX + 16, BattleScreen.getInstance().mapOffsetY + this.tileY * 32 - BattleScreen.getInstance().tileMap.cameraY + 16);
         this.paintBars(graphics);
      }
   }

   public void update() {
      super.update();
      this.mainSprite.update();
   }

   public void onExit() {
   }

   /**
    * The castle has no target to pick, so retarget requests do nothing.
    */
   public void selectTarget(boolean selected) {
   }
}
