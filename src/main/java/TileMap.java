/*
 * Loads a tile graph and one or more map layers from resources, then draws them either straight to
 * a Graphics or through an off-screen buffer with one spare tile on each side of the view.
 * initialize must run before initCamera, which sizes the view and, when buffering is on, builds
 * and fills the buffer. On each call drawBuffer checks the sub-tile offsets subTileX and subTileY.
 * When one reaches a full tile, it calls scrollBuffer, which moves the wrap point (bufferShiftX,
 * bufferShiftY) and repaints only the newly exposed row or column. drawBuffer then copies the
 * buffer to the screen in four clipped pieces so the wrapped seams line up, and clear releases the
 * tile images, map data and buffer.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Tile map of several layers drawn into a wrap-around off-screen buffer. The buffer is scrolled
 * one tile row or column at a time as the camera moves. It draws 16x16 tiles from a tileset laid
 * out ten tiles per row.
 */
public class TileMap {
    public String tileInfoPath;
    public String tileInfoName;
    public int layerCount;
    public int viewWidth;
    public int viewHeight;
    public int cameraX;
    public int cameraY;
    public int mapTileWidth;
    public int mapTileHeight;
    public int mapPixelWidth;
    public int mapPixelHeight;
    private int viewportWidth;
    private int tileSize;
    private int scrollPhaseX;
    private int scrollPhaseY;
    /**
     * Indexed as [layer][row][column]; each value is an index into tiles.
     */
    public short[][][] mapData;
    /**
     * Indexed by tile id, which is the record's position in the tile graph file, so getTile
     * results index it directly.
     */
    public Tile[] tiles;
    public TileImage[] tileImages;
    public CachedImage tileset;
    public boolean needsRedraw;
    /**
     * Fixed-size off-screen image whose contents wrap around at bufferShiftX and bufferShiftY
     * instead of being shifted pixel by pixel.
     */
    public Image buffer;
    public Graphics bufferGraphics;
    public int bufferWidth;
    public int bufferHeight;
    /**
     * Pixel offset of the camera within its current tile; drawBuffer resets it to 0 and scrolls
     * the buffer once it reaches plus or minus tileSize.
     */
    public int subTileX;
    public int subTileY;
    /**
     * Buffer pixel where the logical left edge of the buffered area sits (bufferShiftY does the
     * same for the top edge); buffer content wraps around at this point.
     */
    public int bufferShiftX;
    public int bufferShiftY;
    public boolean useBuffer;

    public static final int[] DIRECTION_STEPS = {0, 1};

    public TileMap(String[] mapFiles, String graphFile, String tilesetFile,
                     int tileSize, int viewportWidth, boolean useBuffer) {
        initialize(mapFiles, graphFile, tilesetFile, tileSize, viewportWidth, useBuffer);
    }

    /**
     * The tileset is loaded before createTiles because each Tile receives it. Every layer file
     * rewrites mapTileWidth and mapTileHeight, so the loops below use the size read from the last
     * file.
     */
    public void initialize(String[] mapFiles, String graphFile, String tilesetFile,
                           int tileSize, int viewportWidth, boolean useBuffer) {
        this.tileSize = tileSize;
        this.useBuffer = useBuffer;
        this.viewportWidth = viewportWidth;
        this.tileset = CachedImage.load(tilesetFile, true);
        this.tileInfoPath = graphFile;

        // For a path starting with a slash, the first five characters and the last four are
        // removed; otherwise the first four and the last four are removed.
        if (tileInfoPath.startsWith("/")) {
            tileInfoName = tileInfoPath.substring(5, tileInfoPath.length() - 4);
        } else {
            tileInfoName = tileInfoPath.substring(4, tileInfoPath.length() - 4);
        }

        createTiles(graphFile);
        layerCount = mapFiles.length;
        mapData = new short[layerCount][][];

        for (int i = 0; i < layerCount; i++) {
            mapData[i] = readMapData("/" + mapFiles[i]);
            System.out.println("inited map: mapFileName[i]");
        }

        // The 1024-slot image table is created only once and kept across initialize calls; clear
        // empties its slots but keeps the array.
        if (tileImages == null) {
            tileImages = new TileImage[1024];
        }

        // Every non-empty cell of every layer calls initImages on its tile, so a tile used in many
        // cells gets the call once per cell.
        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < mapTileHeight; row++) {
                for (int col = 0; col < mapTileWidth; col++) {
                    if (tiles[getTile(layer, col, row)].getId() != 0) {
                        tiles[getTile(layer, col, row)].initImages();
                    }
                }
            }
        }
    }

    public void initCamera(int x, int y, int viewWidth, int viewHeight) {
        this.cameraX = x;
        this.cameraY = y;
        // Rounds the view down to whole tiles; with tileSize 16, a width of 170 becomes 160.
        this.viewWidth = (viewWidth / tileSize) * tileSize;
        this.viewHeight = (viewHeight / tileSize) * tileSize;
        System.out.println("initCamera0:" + this.cameraX + "," + this.cameraY);
        if (useBuffer) buildBuffer();
    }

    private void buildBuffer() {
        int rem_tx = viewWidth % tileSize;
        int rem_ty = viewHeight % tileSize;

        // After initCamera the view is a whole number of tiles, so the remainder is 0 and the
        // buffer gets one spare tile on each side: a 160-pixel view gives (10 + 2) * 16 = 192.
        if (rem_tx == 0) {
            bufferWidth = (viewWidth / tileSize + 2) * tileSize;
        } else {
            bufferWidth = (viewWidth / tileSize + 4) * tileSize;
        }

        if (rem_ty == 0) {
            bufferHeight = (viewHeight / tileSize + 2) * tileSize;
        } else {
            bufferHeight = (viewHeight / tileSize + 4) * tileSize;
        }

        // Cleared to black so that cells outside the map, which drawTiles skips, stay black.
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(0x0);
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

        bufferShiftX = 0;
        bufferShiftY = 0;
        // Camera offset within its tile: cameraX 37 with tileSize 16 gives 37 - 32 = 5.
        subTileX = cameraX - cameraX / tileSize * tileSize;
        subTileY = cameraY - cameraY / tileSize * tileSize;

        // World position of buffer pixel 0, which is the camera's tile edge minus the one-tile
        // margin, so cameraX 37 gives 32 - 16 = 16.
        int startX = ((cameraX / tileSize * tileSize) - (bufferWidth - viewWidth) / 2) / tileSize * tileSize;
        int startY = ((cameraY / tileSize * tileSize) - (bufferHeight - viewHeight) / 2) / tileSize * tileSize;

        System.out.println("initCamera:" + cameraX + "," + cameraY);
        System.out.println("initBuffer:" + startX + "," + startY + "," + bufferWidth + "," + bufferHeight);

        // Layers are drawn in order so higher layers paint over lower ones.
        for (int i = 0; i < layerCount; i++) {
            drawTiles(bufferGraphics, i, startX, startY, bufferWidth, bufferHeight, 0, 0);
        }
    }

    private void createTiles(String graphFile) {
        short[][] tileData = this.readTileInfo(graphFile);
        tiles = new Tile[tileData.length];
        for (short i = 0; i < tileData.length; i = (short) (i + 1)) {
            // Each record's position in the file becomes that tile's id and its index in tiles.
            tiles[i] = new Tile(this, tileset, i, tileData[i][0], tileData[i][1],
                    tileData[i][2], tileData[i][3], tileData[i][11]);
        }
    }

    /**
     * Releases each cached tile image and drops the map data and the buffer. tiles and tileset
     * stay, and since getTile reads mapData, drawing needs initialize again.
     */
    public void clear() {
        scrollPhaseX = 0;
        scrollPhaseY = 0;
        needsRedraw = false;

        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                if (tileImages[i] != null && tileImages[i].image != null) {
                    tileImages[i].image = CachedImage.releaseImage(tileImages[i].image);
                }
                if (tileImages[i] != null) {
                    tileImages[i] = null;
                }
            }
        }

        mapData = null;
        buffer = null;
        System.out.println("Map cleared");
    }

    /**
     * Reads tile graph info (16s, 12 fields each).
     */
    private short[][] readTileInfo(String path) {
        InputStream is;
        short[][] tileInfo = null;
        is = this.getClass().getResourceAsStream("/" + path);
        System.out.println("loading Tile : /" + path);
        DataInputStream dis = new DataInputStream(is);
        try {
            // Format: a big-endian int count followed by count records of 12 big-endian shorts. On
            // a read error this returns a partly filled array, or null if the count itself failed.
            int count = dis.readInt();
            // Each record is 12 shorts. Only fields 0 to 3 and 11 reach Tile.
            tileInfo = new short[count][12];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 12; j++) {
                    tileInfo[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("tileInfo load error...");
            e.printStackTrace();
        }
        return tileInfo;
    }

    /**
     * Reads 16s tile map data.
     */
    private short[][] readMapData(String path) {
        InputStream is;
        short[][] mapArray = null;
        is = this.getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        try {
            // Height comes before width, each as a signed byte, followed by height * width shorts
            // row by row.
            mapTileHeight = dis.readByte();
            mapTileWidth = dis.readByte();
            mapPixelHeight = mapTileHeight * tileSize;
            mapPixelWidth = mapTileWidth * tileSize;
            System.out.println("Init Map Data:mapTileWidth=" + mapTileWidth + ",mapPixelWidth=" + mapPixelWidth);
            System.out.println("Init Map Data:mapTileHeight=" + mapTileHeight + ",mapPixelHeight=" + mapPixelHeight);
            mapArray = new short[mapTileHeight][mapTileWidth];
            for (byte row = 0; row < mapTileHeight; row = (byte) (row + 1)) {
                for (byte col = 0; col < mapTileWidth; col = (byte) (col + 1)) {
                    mapArray[row][col] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("mapArray load error: " + path);
            e.printStackTrace();
        }
        return mapArray;
    }

    public int getTile(int layer, int x, int y) {
        // mapData holds the row before the column, so y indexes before x here.
        return mapData[layer][y][x];
    }

    /**
     * Draw tile from tileset at specific point. 
     * The two flags select the transform: both turn the tile 180 degrees, mirrorX mirrors it
     * left to right and mirrorY top to bottom.
     * @return <code>false</code> if the tile was drawn, <code>true</code> if there is no tileset
     */
    public boolean drawTileAt(Graphics g, int tileId, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, boolean mirrorX, boolean mirrorY)
    {
        if (this.tileset != null)
        {
            int transform = Sprite.TRANS_NONE;
            if (mirrorX && mirrorY)
            {
                transform = Sprite.TRANS_ROT180;
            }
            else if (mirrorX)
            {
                transform = Sprite.TRANS_MIRROR;
            }
            else if (mirrorY)
            {
                transform = Sprite.TRANS_MIRROR_ROT180;
            }
            // The source cell comes from the 1-based id, with ten 16-pixel tiles per tileset row.
            // Id 13 gives column 12 % 10 = 2 and row 12 / 10 = 1, so the region starts at (32,
            // 16).
            GameCanvas.getInstance().drawImageRegion(g, this.tileset, transform, 16 * ((tileId - 1) % 10), 16 * ((tileId - 1) / 10), 16, 16, x, y, x, y, 16, 16);
            return false;
        }
        return true;
    }

    public void drawTiles(Graphics g, int layer, int worldX, int worldY, int viewW, int viewH, int clipX, int clipY) {
        // End indices are exclusive, and all four are clamped to the map, so cells outside it are
        // skipped and leave whatever lies under them. For worldX 16, viewW 192 and tileSize 16 the
        // columns drawn are 1 to 12.
        int startGX = worldX / tileSize;
        int startGY = worldY / tileSize;
        int endGX = (worldX + viewW) / tileSize;
        int endGY = (worldY + viewH) / tileSize;

        if (startGX < 0) startGX = 0;
        if (startGY < 0) startGY = 0;
        if (endGX > mapTileWidth) endGX = mapTileWidth;
        if (endGY > mapTileHeight) endGY = mapTileHeight;

        for (int row = startGY; row < endGY; row++) {
            for (int col = startGX; col < endGX; col++) {
                // The tile at worldX lands at clipX, so the target area can sit anywhere in g,
                // including a band of the buffer.
                int screenX = col * tileSize - worldX + clipX;
                int screenY = row * tileSize - worldY + clipY;

                if (tiles[getTile(layer, col, row)].getId() != 0) {
                    tiles[getTile(layer, col, row)].draw(g, col, row, screenX, screenY, clipX, clipY, viewW, viewH);
                } else if (layer == 0) {
                    g.setClip(clipX, clipY, viewW, viewH);
                    g.setColor(0x0);
                    g.fillRect(screenX, screenY, tileSize, tileSize);
                }
            }
        }
    }

    /**
     * Draws the tile buffer with wrap-around scrolling.
     */
    public void drawBuffer(Graphics g, int screenX, int screenY) {
        int direction = 0;

        // A full tile of vertical movement is handled before horizontal movement. Here 2 scrolls
        // down and 1 scrolls up; below, 4 scrolls right and 3 scrolls left, matching scrollBuffer.
        if (subTileY >= tileSize) {
            direction = 2;
            subTileY = 0;
        } else if (subTileY <= -tileSize) {
            direction = 1;
            subTileY = 0;
        }

        if (direction != 0) {
            this.scrollBuffer((byte) direction);
        }

        direction = 0;

        if (subTileX >= tileSize) {
            direction = 4;
            subTileX = 0;
        } else if (subTileX <= -tileSize) {
            direction = 3;
            subTileX = 0;
        }

        if (direction != 0) {
            this.scrollBuffer((byte) direction);
        }

        // Worked case: tileSize 16, view 160, buffer 192 (a margin of 16), bufferShiftX 48,
        // subTileX 5 and screenX 0 give shiftX -21. The buffer is then drawn at -69, so screen x 0
        // shows buffer column 69 = 48 + 16 + 5.
        int shiftX = screenX - (bufferWidth - viewWidth) / 2 - subTileX;
        int shiftY = screenY - (bufferHeight - viewHeight) / 2 - subTileY;

        // Top-left portion
        int clipX = screenX;
        int clipY = screenY;
        // The left pieces show the buffer from the wrap point to its right end, 192 - 48 - 16 - 5
        // = 123 pixels in the example. With bufferShiftX 0 this would be 171, which is capped to
        // the 160-pixel view.
        int clipW = bufferWidth - bufferShiftX - (bufferWidth - viewWidth) / 2 - subTileX;
        int clipH = bufferHeight - bufferShiftY - (bufferHeight - viewHeight) / 2 - subTileY;

        if (clipX < screenX) clipX = screenX;
        if (clipY < screenY) clipY = screenY;
        if (clipW > viewWidth) clipW = viewWidth;
        if (clipH > viewHeight) clipH = viewHeight;

        g.setClip(clipX, clipY, clipW, clipH);

        // Both paths place the whole buffer at the same point; the clip decides which part shows.
        if (CachedImage.useDrawRegion) {
            g.drawRegion(buffer, 0, 0, buffer.getWidth(), buffer.getHeight(),
                    Sprite.TRANS_NONE, shiftX - bufferShiftX, shiftY - bufferShiftY, 0);
        } else {
            g.drawImage(buffer, shiftX - bufferShiftX, shiftY - bufferShiftY, 0);
        }

        // Top-right portion
        clipX = screenX + (bufferWidth - bufferShiftX) - (bufferWidth - viewWidth) / 2 - subTileX;
        clipY = screenY;
        clipW = bufferShiftX - (bufferWidth - viewWidth) / 2 + subTileX;
        clipH = bufferHeight - bufferShiftY - (bufferHeight - viewHeight) / 2 - subTileY;

        if (clipX < screenX) clipX = screenX;
        if (clipY < screenY) clipY = screenY;
        if (clipW > viewWidth) clipW = viewWidth;
        if (clipH > viewHeight) clipH = viewHeight;

        g.setClip(clipX, clipY, clipW, clipH);

        if (CachedImage.useDrawRegion) {
            g.drawRegion(buffer, 0, 0, buffer.getWidth(), buffer.getHeight(),
                    Sprite.TRANS_NONE, shiftX + (bufferWidth - bufferShiftX), shiftY - bufferShiftY, 0);
        } else {
            g.drawImage(buffer, shiftX + (bufferWidth - bufferShiftX), shiftY - bufferShiftY, 0);
        }

        // Bottom-left portion
        clipX = screenX;
        clipY = screenY + (bufferHeight - bufferShiftY) - (bufferHeight - viewHeight) / 2 - subTileY;
        clipW = bufferWidth - bufferShiftX - (bufferWidth - viewWidth) / 2 - subTileX;
        clipH = bufferShiftY - (bufferHeight - viewHeight) / 2 + subTileY;

        if (clipX < screenX) clipX = screenX;
        if (clipY < screenY) clipY = screenY;
        if (clipW > viewWidth) clipW = viewWidth;
        if (clipH > viewHeight) clipH = viewHeight;

        g.setClip(clipX, clipY, clipW, clipH);

        if (CachedImage.useDrawRegion) {
            g.drawRegion(buffer, 0, 0, buffer.getWidth(), buffer.getHeight(),
                    Sprite.TRANS_NONE, shiftX - bufferShiftX, shiftY + (bufferHeight - bufferShiftY), 0);
        } else {
            g.drawImage(buffer, shiftX - bufferShiftX, shiftY + (bufferHeight - bufferShiftY), 0);
        }

        // Bottom-right portion
        clipX = screenX + (bufferWidth - bufferShiftX) - (bufferWidth - viewWidth) / 2 - subTileX;
        clipY = screenY + (bufferHeight - bufferShiftY) - (bufferHeight - viewHeight) / 2 - subTileY;
        clipW = bufferShiftX - (bufferWidth - viewWidth) / 2 + subTileX;
        clipH = bufferShiftY - (bufferHeight - viewHeight) / 2 + subTileY;

        if (clipX < screenX) clipX = screenX;
        if (clipY < screenY) clipY = screenY;
        if (clipW > viewWidth) clipW = viewWidth;
        if (clipH > viewHeight) clipH = viewHeight;

        g.setClip(clipX, clipY, clipW, clipH);

        if (CachedImage.useDrawRegion) {
            g.drawRegion(buffer, 0, 0, buffer.getWidth(), buffer.getHeight(),
                    Sprite.TRANS_NONE, shiftX + (bufferWidth - bufferShiftX), shiftY + (bufferHeight - bufferShiftY), 0);
        } else {
            g.drawImage(buffer, shiftX + (bufferWidth - bufferShiftX), shiftY + (bufferHeight - bufferShiftY), 0);
        }
    }

    public void scrollBuffer(byte direction) {
        int worldX1 = 0, worldX2 = 0;
        int viewH1 = 0, viewH2 = 0;
        int worldY1 = 0, worldY2 = 0;
        int clipX1 = 0, clipX2 = 0;
        int viewW1 = 0, viewW2 = 0;
        int clipY1 = 0, clipY2 = 0;

        // Up: the wrap point moves back one tile first, then the row now at bufferShiftY is
        // refilled with the world row one margin above the camera's tile edge. For example,
        // cameraY 48 with tileSize 16 and a 16-pixel margin gives world row 32.
        if (direction == 1) {
            // Heading UP
            bufferShiftY -= tileSize;
            if (bufferShiftY < 0) bufferShiftY = bufferHeight - tileSize;

            // The new row crosses the vertical seam, so it is painted in two parts. Buffer columns
            // 0 to bufferShiftX come from worldX1, the world x that wraps to buffer column 0. The
            // rest comes from worldX2, the world x at the buffer's logical left edge.
            worldX1 = (cameraX - subTileX - (bufferWidth - viewWidth) / 2 + (bufferWidth - bufferShiftX)) / tileSize * tileSize;
            worldX2 = (cameraX - subTileX - (bufferWidth - viewWidth) / 2) / tileSize * tileSize;
            worldY1 = (((cameraY / tileSize * tileSize) + tileSize - (bufferHeight - viewHeight) / 2) - tileSize) / tileSize * tileSize;
            worldY2 = (((cameraY / tileSize * tileSize) + tileSize - (bufferHeight - viewHeight) / 2) - tileSize) / tileSize * tileSize;
            viewW1 = bufferShiftX;
            viewW2 = bufferWidth - bufferShiftX;
            viewH1 = tileSize;
            viewH2 = tileSize;
            clipX1 = 0;
            clipX2 = bufferShiftX;
            clipY1 = bufferShiftY;
            clipY2 = bufferShiftY;

        } else if (direction == 2) {
            // Heading DOWN
            worldX1 = (cameraX - subTileX - (bufferWidth - viewWidth) / 2 + (bufferWidth - bufferShiftX)) / tileSize * tileSize;
            worldX2 = (cameraX - subTileX - (bufferWidth - viewWidth) / 2) / tileSize * tileSize;
            // Down: the row at the current wrap point, which held the old top row, is refilled
            // with the buffer's last world row before the wrap point advances. With cameraY 64,
            // viewHeight 128, tileSize 16 and a 16-pixel margin this gives 64 + 128 - 16 + 16 =
            // 192.
            worldY1 = ((cameraY / tileSize * tileSize + viewHeight - tileSize) + (bufferHeight - viewHeight) / 2) / tileSize * tileSize;
            worldY2 = ((cameraY / tileSize * tileSize + viewHeight - tileSize) + (bufferHeight - viewHeight) / 2) / tileSize * tileSize;
            viewW1 = bufferShiftX;
            viewW2 = bufferWidth - bufferShiftX;
            viewH1 = tileSize;
            viewH2 = tileSize;
            clipX1 = 0;
            clipX2 = bufferShiftX;
            clipY1 = bufferShiftY;
            clipY2 = bufferShiftY;
            bufferShiftY += tileSize;
            if (bufferShiftY >= bufferHeight) bufferShiftY = 0;

        } else if (direction == 3) {
            // Heading LEFT
            bufferShiftX -= tileSize;
            if (bufferShiftX < 0) bufferShiftX = bufferWidth - tileSize;

            // Left and right mirror up and down with columns. The new column is split at
            // bufferShiftY: worldY1 fills buffer rows 0 to bufferShiftY and worldY2 fills the
            // rest.
            worldX1 = ((cameraX / tileSize * tileSize + tileSize - (bufferWidth - viewWidth) / 2) - tileSize) / tileSize * tileSize;
            worldX2 = ((cameraX / tileSize * tileSize + tileSize - (bufferWidth - viewWidth) / 2) - tileSize) / tileSize * tileSize;
            worldY1 = (cameraY - subTileY - (bufferHeight - viewHeight) / 2 + (bufferHeight - bufferShiftY)) / tileSize * tileSize;
            worldY2 = (cameraY - subTileY - (bufferHeight - viewHeight) / 2) / tileSize * tileSize;
            viewW1 = tileSize;
            viewW2 = tileSize;
            viewH1 = bufferShiftY;
            viewH2 = bufferHeight - bufferShiftY;
            clipX1 = bufferShiftX;
            clipX2 = bufferShiftX;
            clipY1 = 0;
            clipY2 = bufferShiftY;

        } else {
            // Heading RIGHT
            worldX1 = (cameraX + viewWidth - tileSize + (bufferWidth - viewWidth) / 2) / tileSize * tileSize;
            worldX2 = (cameraX + viewWidth - tileSize + (bufferWidth - viewWidth) / 2) / tileSize * tileSize;
            worldY1 = (cameraY - subTileY - (bufferHeight - viewHeight) / 2 + (bufferHeight - bufferShiftY)) / tileSize * tileSize;
            worldY2 = (cameraY - subTileY - (bufferHeight - viewHeight) / 2) / tileSize * tileSize;
            viewW1 = tileSize;
            viewW2 = tileSize;
            viewH1 = bufferShiftY;
            viewH2 = bufferHeight - bufferShiftY;
            clipX1 = bufferShiftX;
            clipX2 = bufferShiftX;
            clipY1 = 0;
            clipY2 = bufferShiftY;
            bufferShiftX += tileSize;
            if (bufferShiftX >= bufferWidth) bufferShiftX = 0;
        }

        // Both parts are drawn for each layer in order, so higher layers still cover lower ones in
        // the repainted strip.
        for (int i = 0; i < layerCount; i++) {
            this.drawTiles(bufferGraphics, i, worldX1, worldY1, viewW1, viewH1, clipX1, clipY1);
            this.drawTiles(bufferGraphics, i, worldX2, worldY2, viewW2, viewH2, clipX2, clipY2);
        }
    }

    public void update() {
    }
}
