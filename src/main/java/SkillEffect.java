import javax.microedition.lcdui.Graphics;

/**
 * Pairs a tile map with a tile index and an image, and draws that tile.
 */
public class SkillEffect
{
    public TileMap2 tileMap;
    public short frame;
    public CachedImage image;

    public SkillEffect(TileMap2 map, CachedImage image, int frame)
    {
        this.tileMap = map;
        // The frame is truncated to short, so values above 32767 wrap.
        this.frame = (short) frame;
        this.image = image;
    }

    /**
     * Draw effect into certain position
     * @param g
     * @param x
     * @param y
     * @param clipX
     * @param clipY
     * @param clipWidth
     * @param clipHeight
     * @param reverse
     * @param mirror
     * @return the result of the tile map's draw call
     */
    public boolean draw(Graphics g, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, boolean reverse, boolean mirror)
    {
        // When the map is a TileMap, frame is the tile id and reverse and mirror become its
        // firstTower and lastTower flags. A false result means the tile was drawn.
        return tileMap.drawTileAt(g, frame, x, y, clipX, clipY, clipWidth, clipHeight, reverse, mirror);
    }
}
