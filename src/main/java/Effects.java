import javax.microedition.lcdui.Graphics;

/**
 * Ambient particle layer (rain, snow and the like) over a battle map or the main menu. There is
 * one layer at a time, so it is all static. Particles are born on the spawn rectangle, fall and
 * drift left, and are born again once they leave the bounds below or to the left; the spawn
 * rectangle may reach past the right edge so that drifting particles still cover it.
 */
public class Effects {
    private static int speed;           // fall in px per step; drift is half of it
    private static TileMap tileMap;
    private static boolean loop;        // respawn particles that leave the bounds
    private static boolean followMap;   // coordinates are map pixels and move with the camera
    private static int spawnX, spawnY, spawnW, spawnH;
    private static int boundX, boundY, boundW, boundH;
    private static int count;           // live particles
    private static int[] px, py, vx, vy;

    /**
     * This replaces any previous layer, and particles 0 gives an empty one.
     */
    public static void start(int speed, TileMap map, int particles, boolean loop, boolean followMap,
            int spawnX, int spawnY, int spawnW, int spawnH,
            int boundX, int boundY, int boundW, int boundH) {
        Effects.speed = speed;
        Effects.tileMap = map;
        Effects.loop = loop;
        Effects.followMap = followMap;
        Effects.spawnX = spawnX;
        Effects.spawnY = spawnY;
        Effects.spawnW = spawnW;
        Effects.spawnH = spawnH;
        Effects.boundX = boundX;
        Effects.boundY = boundY;
        Effects.boundW = boundW;
        Effects.boundH = boundH;
        // count starts at the array length and only shrinks, when loop is off.
        count = particles;
        px = new int[particles];
        py = new int[particles];
        vx = new int[particles];
        vy = new int[particles];
        for (int i = 0; i < count; i++) {
            spawn(i);
            // The first particles are spread over the whole height, so the layer does not start
            // as one line at the top.
            py[i] = GfxUtil.randomInt(boundY, boundY + boundH);
        }
    }

    private static void spawn(int i) {
        px[i] = GfxUtil.randomInt(spawnX, spawnX + spawnW);
        py[i] = GfxUtil.randomInt(spawnY, spawnY + spawnH);
        // For example, speed 5 gives a fall of 3 up to 5 px per step.
        vy[i] = GfxUtil.randomInt((speed + 1) / 2, speed);
        // Drift truncates toward zero, so a fall of 3 drifts 1 left and 5 drifts 2.
        vx[i] = -vy[i] / 2;
    }

    /**
     * One step of every particle. A null map keeps the layer in screen coordinates.
     */
    public static void update(TileMap map) {
        // The map is taken anew each step so that draw uses the current camera.
        tileMap = map;
        for (int i = 0; i < count; i++) {
            px[i] += vx[i];
            py[i] += vy[i];
            // With a positive speed, particles only move down and left, so only those two exits
            // are tested.
            if (py[i] > boundY + boundH || px[i] < boundX) {
                if (loop) {
                    spawn(i);
                } else {
                    // The last live particle takes this slot, and this slot is looked at again.
                    count--;
                    // When the removed slot is the last one, it copies onto itself and the loop
                    // ends.
                    px[i] = px[count];
                    py[i] = py[count];
                    vx[i] = vx[count];
                    vy[i] = vy[count];
                    i--;
                }
            }
        }
    }

    /**
     * Draws each particle as the stretch it covers in one step, clipped to the bounds. Drawing
     * does not move anything, so a paused battle keeps its particles still.
     */
    public static void draw(Graphics g) {
        int offX = 0;
        int offY = 0;
        // A null map draws in screen coordinates even when followMap is set.
        if (followMap && tileMap != null) {
            offX = tileMap.cameraX;
            offY = tileMap.cameraY;
        }
        // The bounds move with the camera like the particles, so the clip stays on the same map
        // area.
        g.setClip(boundX - offX, boundY - offY, boundW, boundH);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < count; i++) {
            int x = px[i] - offX;
            int y = py[i] - offY;
            // The line runs back to where the particle was one step earlier.
            g.drawLine(x, y, x - vx[i], y - vy[i]);
        }
    }
}
