import javax.microedition.lcdui.Graphics;

/**
 * Holds up to four skill slots for a stage; a slot id of 0 means empty.
 */
public class SkillBar {
   public TileMap2 stage;
   public CachedImage icon;
   public short id;
   public short[] slotIds;
   public KeyState timer;

   public SkillBar(TileMap2 stage, CachedImage icon, short id, short slot0, short slot1, short slot2, short slot3, short countdownValue) {
      this.stage = stage;
      this.icon = icon;
      this.id = id;
      this.slotIds = new short[4];
      this.slotIds[0] = slot0;
      this.slotIds[1] = slot1;
      this.slotIds[2] = slot2;
      this.slotIds[3] = slot3;
      this.timer = new KeyState(countdownValue);
   }

   /**
    * Creates one effect per used slot in the stage cache, indexed by slot id; ids must fit that
    * cache.
    */
   public void initSlots() {
      for(int slot = 0; slot < 4; ++slot) {
         if(this.slotIds[slot] != 0) {
            stage.tileImageCache[this.slotIds[slot]] = new SkillEffect(this.stage, this.icon, this.slotIds[slot]);
         }
      }

   }

   /**
    * Ready while flag 0 of the countdown is clear.
    */
   public boolean isReady() {
      return !this.timer.isPressed(0);
   }

   public void draw(Graphics graphics, int originX, int originY, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
      for(int slot = 0; slot < 4; ++slot) {
         boolean hasSkill = true;

         if(this.slotIds[slot] == 0) {
            hasSkill = false;
         }

         // an empty first slot is cleared to black
         if(slot == 0 && !hasSkill) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.setColor(0);
            graphics.fillRect(x, y, 16, 16);
         }

         // When a slot's draw returns true, flag 0 is cleared so the bar reads as ready.
         if(hasSkill && this.stage.tileImageCache[this.slotIds[slot]].draw(graphics, x, y, clipX, clipY, clipWidth, clipHeight, this.timer.isPressed(6), this.timer.isPressed(7))) {
            this.timer.setKey(0, 0);
         }
      }

   }

   public int getId() {
      return this.id;
   }
}
