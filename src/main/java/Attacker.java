import javax.microedition.lcdui.Graphics;

/**
 * Actor that picks a building or the castle as its target.
 */
public class Attacker extends Actor
{
    /**
     * level scales the health bonus in applyBonus; power keeps the damage passed to the
     * constructor.
     */
    public int level;
    public int power;

    public Attacker(int damage, int id, UnitType type, int level, int x, int y)
    {
        super(id, x, y, x, y, type);
        this.power = damage;
        this.level = level;
        // Integer halving. For example, a type speed of 5 gives 2.
        this.position.speed = type.speed / 2;    // half of the type's speed
        // attacker is just a sprite
        this.mainSprite = new Sprite(type.getSprite().getAnimation(), false);
        this.mainSprite.getAnimation().setLooping(true);
        this.mainSprite.getAnimation().setFrameDelay(120);
        // target is still null here, so this always picks an initial target.
        this.selectTarget(false);
        this.updateView();
        // Health is refilled to the raised maximum.
        this.applyBonus();
        // State 0 lasts until update() sees the first sequence reach its last frame, and
        // updateView only acts in state 1.
        this.state = 0;
        if (this.shadowSprite != null)
        {
            this.shadowSprite.setMirrored(true);
        }
    }

    private void applyBonus()
    {
        // For example, lifeByLevel 2, level 10 and maxHealth 100 add 20, giving 120.
        // Integer division truncates.
        maxHealth += (UnitType.lifeByLevel * level * maxHealth) / 100;
        health = maxHealth;
    }

    /**
     * Draw attacker into screen.
     * @param g the graphic object
     */
    public void draw(Graphics g)
    {
        if (isOnScreen())
        {
            // The clip is reset to the whole screen because other drawing may leave a narrower
            // one.
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // Screen x is map offset plus map x minus camera. For example, offset 8, x 200 and
            // camera 120 give 88.
            mainSprite.draw(g, BattleScreen.getInstance().mapOffsetX + this.position.x - BattleScreen.getInstance().tileMap.cameraX,
                    BattleScreen.getInstance().mapOffsetY + this.position.y - BattleScreen.getInstance().tileMap.cameraY);
            paintSprites(g);
        }
    }

    public void update()
    {
        super.update();
        mainSprite.update();
        // A living attacker leaves state 0 for state 1 once the main sprite reaches the last frame
        // of its sequence.
        if (this.health > 0 && this.state == 0)
        {
            if (mainSprite.getFrame() >= mainSprite.getFrameCount() - 1)
            {
                this.state = 1;
            }
        }
    }

    /**
     * Choose target for the attacker to follow.
     * Depending on the difficulty, the attacker picks a building nearby
     * or falls back to the castle.
     * @param isRetarget <code>true</code> if retargeting will be performed
     */
    public void selectTarget(boolean isRetarget)
    {
        boolean changeTarget = false;
        if (this.target == null)
        {
            // A missing target is always replaced, whatever isRetarget is.
            changeTarget = true;
        }
        else    // has target
        {
            // drop a target that is dead or dying
            if (this.target.health <= 0 || this.target.state == 4 || this.target.state == 5)
            {
                // A wandering mover is stopped so it does not keep heading toward a dead target.
                if (this.position instanceof WanderMover)
                {
                    ((WanderMover) this.position).resetTimes();
                }
                changeTarget = true;
            }
        }
        // A retarget request forces a new pick even when the current target is alive.
        if (!changeTarget && isRetarget)
        {
            changeTarget = true;
        }
        if (changeTarget)
        {
            // Difficulty values other than 0, 1 and 2 leave the target unchanged, which can be
            // null.
            switch (BattleScreen.getInstance().difficulty)
            {
                case 0:
                    {
                        // chooseTarget(true) keeps only level-4 buildings, and it still falls back
                        // to the castle when none qualifies.
                        if (GameCanvas.getInstance().isTowerUnlocked(4))
                        {
                            // attack buildings only
                            chooseTarget(true);
                        }
                        else
                        {
                            // attack castle
                            target = BattleScreen.getInstance().castle;
                        }
                    }
                    break;
                case 1:
                    {
                        // Only types with attribute 0 of at least 96 look for buildings here. When
                        // tower 4 is unlocked, they are limited to level-4 buildings.
                        if (this.type.attributes[0] >= 96)
                        {
                            chooseTarget(GameCanvas.getInstance().isTowerUnlocked(4));
                        }
                        else
                        {
                            // attack castle
                            target = BattleScreen.getInstance().castle;
                        }
                    }
                    break;
                case 2:
                    {
                        chooseTarget(false);
                    }
                    break;
            }
        }
    }

    /**
     * A building qualifies only when it is alive, strictly nearer than the castle, not above the
     * attacker and at most 32 px away sideways. With considerTower set, it must also be of type
     * level 4. If none qualifies, the target is the castle.
     */
    private void chooseTarget(boolean considerTower)
    {
        int distToCastle = MathUtil.approxDistance(this.position.x, this.position.y, BattleScreen.getInstance().castle.position.x, BattleScreen.getInstance().castle.position.y);
        Actor bestTarget = null;
        // A building must lie within 32 pixels horizontally of the attacker to count.
        int xThreshold = 32;
        // check buildings
        for (int i = 0; i < BattleScreen.getInstance().buildingList.size(); i++)
        {
            Actor putativeTarget = (Actor) BattleScreen.getInstance().buildingList.get(i);
            // get distance
            int dist = MathUtil.approxDistance(this.position.x, this.position.y, putativeTarget.position.x, putativeTarget.position.y);
            // get building's relative x coordinate
            int xDistance = Math.abs(this.position.x - putativeTarget.position.x);
            // too high? ignore buildings positioned higher then the unit
            boolean tooHigh = false;
            // Screen y grows downward, so a smaller y is above. A building on the same row still
            // counts.
            if (putativeTarget.position.y < this.position.y)
            {
                tooHigh = true;
            }
            // building alive?
            boolean alive = false;
            // States 4 and 5 count as dying, the same test selectTarget uses.
            if (putativeTarget.health > 0 && putativeTarget.state != 4 && putativeTarget.state != 5)
            {
                alive = true;
            }
            // found building ?
            if (alive && dist < distToCastle && xDistance <= xThreshold && !tooHigh)
            {
                if ((considerTower && putativeTarget.type.level == 4) || !considerTower)
                {
                    // This is the last qualifying building in list order, not the nearest one.
                    bestTarget = putativeTarget;
                }
            }
        }
        // if there is no good building target, attack castle
        if (bestTarget == null)
        {
            this.target = BattleScreen.getInstance().castle;
        }
        else 
        {
            this.target = bestTarget;
        }
    }

    public void updateView()
    {
        // Other states leave the actions as they are.
        if (this.state == 1)
        {
            // directionCount values outside 1, 4, 8, 12 and 16 leave base at 0.
            int base = 0;
            // For example, directionCount 8 and facing 3 compare the playing action with 14 + 3 =
            // 17.
            switch (this.type.directionCount)
            {
                case 1:
                    base = 7;
                    break;
                case 4:
                    base = 10;
                    break;
                case 8:
                    base = 14;
                    break;
                case 12:
                    base = 18;
                    break;
                case 16:
                    base = 22;
                    break;
            }
            // If the base animation is playing, it runs to its last frame before switching. Any
            // other animation switches at once.
            if (this.mainSprite.getAction() == base + this.facing)
            {
                if (this.mainSprite.getFrame() >= this.mainSprite.getFrameCount() - 1)
                {
                    // The main sprite uses 6 + facing and the shadow uses facing alone. For
                    // example, facing 3 gives 9 and 3.
                    this.mainSprite.setAction(6 + this.facing);
                    if (this.shadowSprite != null)
                    {
                        this.shadowSprite.setAction(this.facing);
                    }
                }
            }
            else
            {
                this.mainSprite.setAction(6 + this.facing);
                if (this.shadowSprite != null)
                {
                    this.shadowSprite.setAction(this.facing);
                }
            }
        }
    }
}
