import javax.microedition.lcdui.Graphics;

/**
 * Pairs a tile map with a tile index and an image, and draws that tile.
 */
public class TileImage
{
    /**
     * All three fields are public; tileId holds the same id that Tile uses as the index into the
     * map's tileImages.
     */
    public TileMap tileMap;
    public short tileId;
    public CachedImage image;

    /**
     * The id arrives as int and is kept as short.
     */
    public TileImage(TileMap map, CachedImage image, int tileId)
    {
        this.tileMap = map;
        // The tileId is truncated to short, so values above 32767 wrap.
        this.tileId = (short) tileId;
        this.image = image;
    }

    /**
     * Draws the tile at a position
     * @param g
     * @param x
     * @param y
     * @param clipX
     * @param clipY
     * @param clipWidth
     * @param clipHeight
     * @param mirrorX
     * @param mirrorY
     * @return the result of the tile map's draw call
     */
    public boolean draw(Graphics g, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, boolean mirrorX, boolean mirrorY)
    {
        // A false result means the tile was drawn.
        return tileMap.drawTileAt(g, tileId, x, y, clipX, clipY, clipWidth, clipHeight, mirrorX, mirrorY);
    }
}
