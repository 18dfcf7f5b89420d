import javax.microedition.lcdui.Graphics;

/**
 * Tile map that draws 16x16 tiles from a tileset laid out ten tiles per row. 
 */
public class TileMap extends TileMap2
{
    
    /**
     * Default constructor of TileMap class
     * @param tiles
     * @param mapPath
     * @param tileset
     * @param tileWidth
     * @param tileHeight
     * @param opaque
     */
    public TileMap(String[] tiles, String mapPath, String tileset, int tileWidth, int tileHeight, boolean opaque)
    {
        super(tiles, mapPath, tileset, tileWidth, tileHeight, opaque);
    }
    
    /**
     * Draw tile from tileset at specific point. 
     * The two flags select one of four image states: 3 for both, 2 for the first only,
     * 1 for the last only and 0 for none.
     * @return <code>false</code> if the tile was drawn, <code>true</code> if there is no tileset
     */
    public boolean drawTileAt(Graphics g, int tileId, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, boolean firstTower, boolean lastTower)
    {
        if (this.tileset != null)
        {
            int state = 0;
            // The two flags are passed as the image state argument of drawImageRegion.
            if (firstTower && lastTower)
            {
                state = 3;
            }
            else if (firstTower)
            {
                state = 2;
            }
            else if (lastTower)
            {
                state = 1;
            }
            // Tile ids start at 1, with 10 tiles per row of 16 pixels. For example, id 23 is
            // column 2, row 2, so the source is (32,32).
            GameCanvas.getInstance().drawImageRegion(g, this.tileset, state, 16 * ((tileId - 1) % 10), 16 * ((tileId - 1) / 10), 16, 16, x, y, x, y, 16, 16);
            return false;
        }
        return true;
    }
}
