import javax.microedition.lcdui.Graphics;

/**
 * The menu pointer: the arrow sprite, drawn with its tip on the point it is given and over the
 * rest of the screen. It glides to a new target a step per frame. One instance is shared through
 * getInstance().
 */
public class Cursor {

    /**
     * It is created on the first getInstance() call and never cleared.
     */
    private static Cursor instance;

    // its pixels and player load on first draw, and reset frees them
    private Sprite sprite;
    private int x, y;
    private int targetX, targetY;
    private boolean visible;

    public static Cursor getInstance() {
        if (instance == null) {
            instance = new Cursor();
        }
        return instance;
    }

    private Cursor() {
        sprite = new Sprite("/jiantou.sprite", "/jiantou.png", false);
    }

    /**
     * Per frame: moves half the remaining way to the target and advances the arrow animation.
     */
    public void update() {
        if (visible) {
            x = GfxUtil.approach(x, targetX, 2);
            y = GfxUtil.approach(y, targetY, 2);
            sprite.update();
        }
    }

    public void draw(Graphics g) {
        if (visible) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            sprite.draw(g, x, y);
        }
    }

    /**
     * Glides to (x, y). A hidden cursor appears there at once.
     */
    public void moveTo(int x, int y) {
        if (!visible) {
            this.x = x;
            this.y = y;
            visible = true;
        }
        targetX = x;
        targetY = y;
    }

    /**
     * Only the target shifts, so the cursor glides. A hidden cursor stays hidden and unmoved.
     */
    public void moveBy(int dx, int dy) {
        targetX += dx;
        targetY += dy;
    }

    /**
     * Shows the cursor at (x, y) without gliding.
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        // The target matches the position, so update() has nothing to glide.
        targetX = x;
        targetY = y;
        visible = true;
    }

    public void hide() {
        // The sprite and target are kept, and the next moveTo reappears at its point at once.
        visible = false;
    }

    /**
     * Hides the cursor and frees its sprite, which loads again when next drawn.
     */
    public void reset() {
        visible = false;
        sprite.release();
    }

    /**
     * Press feedback: restarts the arrow animation from its first frame.
     */
    public void click() {
        // This works even when hidden, and the restart shows on the next draw.
        sprite.setFrame(0);
    }
}
