import javax.microedition.lcdui.Graphics;

/**
 * One map tile: up to four tileset images drawn over each other (an image id of 0 means empty)
 * and its flags (bit 0 not buildable, bits 6 and 7 mirror the images).
 */
public class Tile {
   public TileMap map;
   public CachedImage tileset;
   public short id;
   public short[] imageIds;
   public KeyState flags;

   /**
    * The four image arguments fill slots 0 to 3 in order; flags is wrapped in a KeyState so its
    * bits are read with isPressed and cleared with setKey.
    */
   public Tile(TileMap map, CachedImage tileset, short id, short image0, short image1, short image2, short image3, short flags) {
      this.map = map;
      this.tileset = tileset;
      this.id = id;
      this.imageIds = new short[4];
      this.imageIds[0] = image0;
      this.imageIds[1] = image1;
      this.imageIds[2] = image2;
      this.imageIds[3] = image3;
      this.flags = new KeyState(flags);
   }

   /**
    * Creates one TileImage per used slot in the map's tileImages, indexed by image id; ids must
    * fit that table.
    */
   public void initImages() {
      // An id of 0 creates nothing, so that entry of tileImages keeps what it held; two tiles with
      // the same image id overwrite one entry.
      for(int slot = 0; slot < 4; ++slot) {
         if(this.imageIds[slot] != 0) {
            map.tileImages[this.imageIds[slot]] = new TileImage(this.map, this.tileset, this.imageIds[slot]);
         }
      }

   }

   /**
    * Buildable while flag 0 is clear.
    */
   public boolean isBuildable() {
      return !this.flags.isPressed(0);
   }

   /**
    * Slots are drawn 0 to 3, so later slots paint over earlier ones; each non-zero id needs its
    * tileImages entry, which initImages creates.
    */
   public void draw(Graphics graphics, int col, int row, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
      for(int slot = 0; slot < 4; ++slot) {
         boolean hasImage = true;

         if(this.imageIds[slot] == 0) {
            hasImage = false;
         }

         // an empty first slot is cleared to black
         if(slot == 0 && !hasImage) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.setColor(0);
            // The black square is a fixed 16 by 16, within the clip just set.
            graphics.fillRect(x, y, 16, 16);
         }

         // When a slot's draw returns true, flag 0 is cleared so the tile reads as buildable.
         if(hasImage && this.map.tileImages[this.imageIds[slot]].draw(graphics, x, y, clipX, clipY, clipWidth, clipHeight, this.flags.isPressed(6), this.flags.isPressed(7))) {
            this.flags.setKey(0, 0);
         }
      }

   }

   public int getId() {
      return this.id;
   }
}
