import javax.microedition.lcdui.Graphics;

/**
 * A tower's shot. loadAmmo puts it in one of its owner's ammo slots, the owner's volley
 * launches it through its mover, and on arrival it dies and its behaviour deals the hit.
 */
public class Projectile extends Actor {

    public Projectile(int slot, int x, int y, int ox, int oy, UnitType type, Actor owner) {
        // The slot index serves as the actor id.
        super(slot, x, y, ox, oy, type);
        // This is set after super because hitOnArrival reads owner.owner's attackPower and
        // subShootCount, so the shot deals its tower's sub-shot damage.
        this.owner = owner;
        // flies at its type's speed in px per second (Mover)
        this.position.speed = type.speed;
        this.mainSprite = new Sprite(type.getSprite().getAnimation(), false);
    }

    public void draw(Graphics g) {
        if (isOnScreen()) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.mainSprite.draw(g, BattleScreen.getInstance().mapOffsetX + this.position.x - BattleScreen.getInstance().tileMap.cameraX, BattleScreen.getInstance().mapOffsetY + this.position.y - BattleScreen.getInstance().tileMap.cameraY);
            paintSprites(g);
        }
    }

    public void update() {
        super.update();
        this.mainSprite.update();
    }

    /**
     * Nothing to pick: a shot has no target while it waits in its slot, and its mover's launch()
     * gives it the owner's target at launch. It keeps that target, even a dead one, until it
     * lands, because the movers' arrival test needs it.
     */
    public void selectTarget(boolean flag) {
    }

    /**
     * Idle action 6 + facing and the shadow on facing, as Attacker.updateView does.
     */
    public void updateView() {
        // Unlike Attacker, there is no state test and no wait for the last frame, so the action
        // changes at once.
        this.mainSprite.setAction(6 + this.facing);
        if (this.shadowSprite != null) {
            this.shadowSprite.setAction(this.facing);
        }
    }
}
