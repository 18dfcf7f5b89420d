/*
 * Runs one battle unit (castle, building, attacker or projectile, told apart by instanceof)
 * through a state machine that update() advances once per frame: 1 active, 6 upgrading, 4 dying, 5
 * dead and 8 done, with 7 freezing movement and attacks. The constructor picks a mover and a
 * damage component from the UnitType and loads its stats, then builds the shadow, the explosion
 * sprites and the first ammo. Each frame expires buffs, checks for death, plays the death and
 * removal steps, and has the subclass pick a target. It then turns toward that target, moves,
 * refills ammo, fires volleys, finishes upgrades and regenerates health. An owner keeps its
 * projectiles in ammo slots until a volley launches them, and each projectile points back to it
 * through owner. Most timers run on battle time (elapsedTime minus buildPhaseTime), while upgrades
 * and facing changes use raw elapsedTime and updateAnimation uses the wall clock.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    /**
     * Current hit points. takeDamage can push it below zero, checkDeath treats any value of 0 or
     * less as death, and regeneration clamps it to maxHealth.
     */
    public int health;
    public int maxHealth;
    public UnitType type;
    /**
     * These levels index the UnitType step arrays (power, shoot, radius and price steps). upgrade
     * raises one only while it is below 2, so each stays in 0 to 2.
     */
    public int powerLevel, radiusLevel, fireLevel;
    /**
     * upgrade returns at once while this is true.
     */
    public boolean fullyUpgraded;
    /**
     * The mover chosen in the constructor. It holds the x and y coordinates, and it moves, checks
     * arrival and launches shots.
     */
    public TimedAction position;
    /**
     * Used for each shot of a unit without ammo, through hitTarget.
     */
    public Component behavior;
    public Actor target;
    /**
     * updateTargetVector recomputes these from target every frame. updateFacing and canAttack then
     * read them.
     */
    public int distance, angle, dx, dy;
    /**
     * Set for shots held in an ammo slot. takeDamage reads source.owner to choose which extra
     * effects the hit applies.
     */
    public Actor owner;
    public int slotIndex;
    /**
     * Shot slots, created by loadAmmo with type.ammoCount entries. A null slot means its shot has
     * been launched.
     */
    public Actor[] ammo;
    /**
     * Anchor point for the shadow and for ammo placement. It is kept apart from position, which
     * the mover can change.
     */
    public int originX, originY;
    /**
     * Direction frame. Its range depends on type.directionCount: 0 only for 1, and 0 to
     * directionCount - 1 for 4, 8, 12 and 16.
     */
    public int facing;
    public Sprite mainSprite;
    public Sprite shadowSprite;
    public Sprite[] explosionSprites;
    /**
     * One entry per explosion sprite: its action, its pixel offset from the position, and its
     * start delay in ms after deathTime.
     */
    public int[] explosionActions, offsetX, offsetY, explosionDelays;
    /**
     * reloadTimer counts down the ms left before the next volley. lastTick is the battle time of
     * the last countdown step, where 0 means unset.
     */
    public long deathTime, reloadTimer, lastTick;
    /**
     * fireRate is in volleys per minute, giving a reload of 60000 / fireRate ms. shotInterval is
     * the gap in ms between shots within a volley.
     */
    public int fireRate, shotInterval, attackPower;
    /**
     * attacking stays true for a whole volley. shotIndex counts the shots fired in it and also
     * serves as the next ammo slot to search from.
     */
    private boolean attacking;
    private int shotIndex;
    private long lastShotTime;
    // 1 active, 4 dying, 5 dead, 6 upgrading, 8 done
    public int state;
    /**
     * When set, update only steps the facing animation and the view.
     */
    public boolean finished;
    /**
     * deadSince is the battle time at which state 5 began, where 0 means unset. animTime is the
     * wall-clock start of the current facing step.
     */
    public long deadSince, animTime;
    public long frameDuration = 1000;
    /**
     * Set as the last step of construction, and paintShadow requires it.
     */
    public boolean ready;
    /**
     * Set once every ammo slot is empty, and cleared after loadAmmo refills them.
     */
    public boolean refillPending;
    private boolean facingChanged;
    private long facingChangeTime;
    /**
     * stateStart is the raw elapsedTime at which an upgrade began. buffTimer is the battle time of
     * the last regeneration tick, where 0 means unset.
     */
    public long stateStart, buffTimer;
    /**
     * Six buff slots. addEffect allows at most one buff of each buffType.
     */
    public Buff[] effects = new Buff[6];

    public Actor(int slot, int startX, int startY, int ox, int oy, UnitType ut) {
        // unitMove selects the mover. For unitDamage, only 1 selects SplashDamage, and every
        // other value selects DirectDamage.
        switch (ut.unitMove) {
            case 1:
                this.position = new HomingMover(this);
                break;
            case 3:
                this.position = new Mover(this);
                break;
            case 2:
                this.position = new WanderMover(this);
                break;
            default:
                this.position = new IdleMover(this);
                break;
        }
        switch (ut.unitDamage) {
            case 0:
                this.behavior = new DirectDamage(this);
                break;
            case 1:
                this.behavior = new SplashDamage(this);
                break;
            default:
                this.behavior = new DirectDamage(this);
                break;
        }
        this.position.x = startX;
        this.position.y = startY;
        this.originX = ox;
        this.originY = oy;
        this.slotIndex = slot;
        // All upgrade levels are still 0 here. upgrade() refreshes fireRate and attackPower
        // after raising a level, but shotInterval stays fixed.
        this.fireRate = ut.shoot[this.fireLevel];
        this.shotInterval = ut.subShootInterval;
        this.attackPower = ut.power[this.powerLevel];
        this.type = ut;
        // The unit starts at full health, with scaledLife as both the current and the maximum
        // value.
        this.maxHealth = ut.scaledLife;
        this.health = ut.scaledLife;
        // position must be assigned before initSprites, which picks an animation by the mover
        // class. ready is set last, so paintShadow draws nothing until construction completes.
        initShadow();
        initSprites();
        // With hidden set, the first shots are created with their animation paused. This does
        // nothing when type.hasAmmo is false.
        loadAmmo(true);
        this.ready = true;
    }

    private void initSprites() {
        // type.explosionCount sets how many explosion sprites play on death.
        this.explosionSprites = new Sprite[this.type.explosionCount];
        this.explosionActions = new int[this.type.explosionCount];
        this.offsetX = new int[this.type.explosionCount];
        this.offsetY = new int[this.type.explosionCount];
        this.explosionDelays = new int[this.type.explosionCount];
        for (int i = 0; i < this.explosionSprites.length; i++) {
            // Actors whose mover is a Mover take their explosion animation from
            // attackEffectSprite2. All others use attackEffectSprite.
            if (this.position instanceof Mover) {
                this.explosionSprites[i] = new Sprite(BattleScreen.getInstance().attackEffectSprite2.getAnimation(), false);
            } else {
                this.explosionSprites[i] = new Sprite(BattleScreen.getInstance().attackEffectSprite.getAnimation(), false);
            }
            // Explosions are created paused. updateDying starts each one after its delay once the
            // actor has died.
            this.explosionSprites[i].getAnimation().setPlaying(false);
            this.explosionActions[i] = GfxUtil.randomInt(0, 0);
            // The first explosion sits exactly on the actor and starts with no delay. The rest are
            // scattered by randomInt(-15, 15) on each axis and delayed by randomInt(0, 400) ms, so
            // they go off in a spread-out burst.
            if (i == 0) {
                this.offsetX[i] = 0;
                this.offsetY[i] = 0;
            } else {
                this.offsetX[i] = GfxUtil.randomInt(-15, 15);
                this.offsetY[i] = GfxUtil.randomInt(-15, 15);
            }
            if (i == 0) {
                this.explosionDelays[i] = 0;
            } else {
                this.explosionDelays[i] = GfxUtil.randomInt(0, 400);
            }
        }
    }

    private void startUpgrade() {
        // updateUpgrade returns the actor to state 1 after type.adjustedUpdateTime ms of raw
        // elapsedTime. updateAttack runs only in state 1, so the unit cannot fire while it
        // upgrades.
        this.state = 6;
        this.stateStart = BattleScreen.getInstance().elapsedTime;
        // Clearing the reload lets the unit fire again as soon as the upgrade ends. It also keeps
        // the reload bar from showing while the upgrade bar is drawn in the same row.
        this.reloadTimer = 0;
        if (this instanceof Building) {
            ((Building) this).smokeEffect.setActive(true);
            ((Building) this).hammerEffect.setActive(true);
        }
    }

    public void initShadow() {
        if (this.type.getShadowSprite() != null) {
            // The shadow gets a Sprite of its own over the type's shadow animation.
            this.shadowSprite = new Sprite(this.type.getShadowSprite().getAnimation(), false);
        }
        if (this.shadowSprite != null) {
            // The shadow starts inactive. paintShadow requires isActive, so nothing is drawn until
            // it is activated.
            this.shadowSprite.setActive(false);
        }
    }

    /**
     * Subclasses set target here. update calls this with false each frame, before the target
     * vector is recomputed.
     */
    abstract public void selectTarget(boolean flag);

    /**
     * die() sets state 4, so checkDeath calls it only once. deathTime is in battle time, matching
     * updateDying. Shots still alive die with their owner.
     */
    public void die() {
        this.state = 4;
        this.health = 0;
        this.deathTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
        // Only shots that still have health are killed. A shot that is already dying keeps its own
        // deathTime.
        if (this.ammo != null) {
            for (int i = 0; i < this.ammo.length; i++) {
                if (this.ammo[i] != null && this.ammo[i].health > 0) {
                    this.ammo[i].die();
                }
            }
        }
        // Kill rewards go only to Attacker deaths. The bonus is a percentage: 100, plus skill 2
        // eff0 when that skill is learned. For example, price 50 with eff0 20 gives 50 * 120 / 100
        // = 60 money. Money and stars are both capped at 9999.
        if (this instanceof Attacker) {
            BattleScreen.getInstance().score++;
            int bonus = 100;
            if (GameCanvas.getInstance().skills[2].level > 0) {
                bonus = 100 + GameCanvas.getInstance().skills[2].eff0;
            }
            BattleScreen.getInstance().money += (this.type.price * bonus) / 100;
            if (BattleScreen.getInstance().money > 9999) {
                BattleScreen.getInstance().money = 9999;
            }
            GameCanvas.getInstance().stars++;
            if (GameCanvas.getInstance().stars > 9999) {
                GameCanvas.getInstance().stars = 9999;
            }
            Medal.killCount++;
        }
    }

    public void takeDamage(int baseDamage, boolean damage, Actor source) {
        // Hits on an actor with no health left are ignored. A hit can drive health below 0, and
        // checkDeath then calls die on the next update.
        if (this.health > 0) {
            int damage2 = baseDamage;
            // Damage from a level-2 building to an Attacker whose specialIndex is 2 counts double.
            // The check needs source to be non-null, because source.owner is read below.
            if ((this instanceof Attacker) && (source instanceof Building) && this.type.specialIndex == 2 && source.type.level == 2) {
                damage2 *= 2;
            }
            this.health -= damage2;
            // The follow-up effects depend on the level of the building that owns the shot. Level
            // 1 always tries to add a slow (value 30), and skill 11 adds a chance of a stun. Level
            // 2 adds a damage buff with skill 14, and level 3 gets a chance of a second hit with
            // skill 17. addEffect refuses a buff type already present, so a repeated hit neither
            // stacks nor refreshes an active buff.
            if (source.owner != null && (source.owner instanceof Building) && source.owner.type.level == 1) {
                addEffect(new Buff(Buff.BUFF_SLOW, 30, source, this));
            }
            if (source.owner != null && (source.owner instanceof Building) && source.owner.type.level == 2 && GameCanvas.getInstance().skills[14].level > 0) {
                addEffect(new Buff(Buff.BUFF_DAMAGE, GameCanvas.getInstance().skills[14].eff0, source.owner, this));
            }
            // randomInt(0, 99) < eff0 is a percent roll. For example, eff0 25 lands about a
            // quarter of the time, and the same damage is subtracted a second time.
            if (source.owner != null && (source.owner instanceof Building) && source.owner.type.level == 3 && GameCanvas.getInstance().skills[17].level > 0 && GfxUtil.randomInt(0, 99) < GameCanvas.getInstance().skills[17].eff0) {
                this.health -= damage2;
            }
            if (source.owner != null && (source.owner instanceof Building) && source.owner.type.level == 1 && GameCanvas.getInstance().skills[11].level > 0 && GfxUtil.randomInt(0, 99) < GameCanvas.getInstance().skills[11].eff0) {
                addEffect(new Buff(Buff.BUFF_STUN, GameCanvas.getInstance().skills[11].eff0, source.owner, this));
            }
        }
    }

    public void paintBars(Graphics gfx) {
        // rx and ry are screen coordinates: map offset plus position, minus the camera.
        int rx = (BattleScreen.getInstance().mapOffsetX + this.position.x) - BattleScreen.getInstance().tileMap.cameraX;
        int ry = (BattleScreen.getInstance().mapOffsetY + this.position.y) - BattleScreen.getInstance().tileMap.cameraY;
        // A Castle always shows its bar. Other actors show one only while damaged and alive.
        if ((this instanceof Castle) || (this.health < this.maxHealth && this.health > 0)) {
            gfx.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            gfx.setColor(0);
            // lifeBarWidth is the bar width and lifeBarOffsetY its vertical offset from the unit position.
            gfx.fillRect((rx - (this.type.lifeBarWidth / 2)) - 1, (this.type.lifeBarOffsetY + ry) - 1, this.type.lifeBarWidth + 2, 4);
            if (this instanceof Attacker) {
                gfx.setColor(6619136);
            } else {
                gfx.setColor(25856);
            }
            gfx.fillRect(rx - (this.type.lifeBarWidth / 2), this.type.lifeBarOffsetY + ry, this.type.lifeBarWidth, 2);
            if (this instanceof Attacker) {
                gfx.setColor(16711680);
            } else {
                gfx.setColor(65280);
            }
            gfx.fillRect(rx - (this.type.lifeBarWidth / 2), this.type.lifeBarOffsetY + ry, (this.health * this.type.lifeBarWidth) / this.maxHealth, 2);
            if (this instanceof Attacker) {
                gfx.setColor(16738665);
            } else {
                gfx.setColor(6946665);
            }
            gfx.drawLine((rx - (this.type.lifeBarWidth / 2)) + ((this.health * this.type.lifeBarWidth) / this.maxHealth), this.type.lifeBarOffsetY + ry, (rx - (this.type.lifeBarWidth / 2)) + ((this.health * this.type.lifeBarWidth) / this.maxHealth), this.type.lifeBarOffsetY + ry + 1);
        }
        // The reload bar sits just under the health bar and shows the time left as a share of a
        // full reload, 60000 / shoot[fireLevel] ms. For example, 250 ms left of 500 ms on a 20 px
        // bar fills 10 px.
        if (this.reloadTimer > 0) {
            gfx.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            gfx.setColor(0);
            gfx.fillRect((rx - (this.type.lifeBarWidth / 2)) - 1, this.type.lifeBarOffsetY + ry + 2, this.type.lifeBarWidth + 2, 3);
            gfx.setColor(4341808);
            gfx.fillRect(rx - (this.type.lifeBarWidth / 2), this.type.lifeBarOffsetY + ry + 3, this.type.lifeBarWidth, 1);
            gfx.setColor(9933950);
            gfx.fillRect(rx - (this.type.lifeBarWidth / 2), this.type.lifeBarOffsetY + ry + 3, (((int) this.reloadTimer) * this.type.lifeBarWidth) / (60000 / this.type.shoot[this.fireLevel]), 1);
            gfx.setColor(16777215);
            gfx.drawLine((int) ((rx - (this.type.lifeBarWidth / 2)) + ((this.reloadTimer * this.type.lifeBarWidth) / (60000 / this.type.shoot[this.fireLevel]))), this.type.lifeBarOffsetY + ry + 3, (int) ((rx - (this.type.lifeBarWidth / 2)) + ((this.reloadTimer * this.type.lifeBarWidth) / (60000 / this.type.shoot[this.fireLevel]))), this.type.lifeBarOffsetY + ry + 3);
        }
        // The upgrade progress bar uses the same row. Its fill is elapsed ms * width /
        // adjustedUpdateTime, so it grows from empty to full while the actor is in state 6.
        if (this.state == 6) {
            gfx.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            gfx.setColor(0);
            gfx.fillRect((rx - (this.type.lifeBarWidth / 2)) - 1, this.type.lifeBarOffsetY + ry + 2, this.type.lifeBarWidth + 2, 3);
            gfx.setColor(6422639);
            gfx.fillRect(rx - (this.type.lifeBarWidth / 2), this.type.lifeBarOffsetY + ry + 3, this.type.lifeBarWidth, 1);
            long t = BattleScreen.getInstance().elapsedTime - this.stateStart;
            long time = this.type.adjustedUpdateTime;
            gfx.setColor(11547100);
            gfx.fillRect(rx - (this.type.lifeBarWidth / 2), this.type.lifeBarOffsetY + ry + 3, (int) ((t * this.type.lifeBarWidth) / time), 1);
            gfx.setColor(16777215);
            gfx.drawLine((int) ((rx - (this.type.lifeBarWidth / 2)) + ((t * this.type.lifeBarWidth) / time)), this.type.lifeBarOffsetY + ry + 3, (int) ((rx - (this.type.lifeBarWidth / 2)) + ((t * this.type.lifeBarWidth) / time)), this.type.lifeBarOffsetY + ry + 3);
        }
        // Buff icons are drawn only for active actors. They are counted first so the row can be
        // centred on rx with 17 px per icon, 50 px above the unit. For example, three buffs start
        // at rx - 25.
        if (this.state == 1) {
            int bpos = 0;
            for (int i = 0; i < this.effects.length; i++) {
                if (this.effects[i] != null) {
                    bpos++;
                }
            }
            int start = rx - ((bpos * 17) / 2);
            for (int i2 = 0; i2 < this.effects.length; i2++) {
                if (this.effects[i2] != null) {
                    this.effects[i2].paint(gfx, start, ry - 50);
                    start += 17;
                }
            }
        }
    }

    public void paintSprites(Graphics gfx) {
        // Slots that updateDying has nulled are skipped. Each remaining explosion is drawn at the
        // position plus its own offset.
        for (int i = 0; i < this.explosionSprites.length; i++) {
            if (this.explosionSprites[i] != null) {
                int rx = (BattleScreen.getInstance().mapOffsetX + this.position.x) + this.offsetX[i];
                int ry = (BattleScreen.getInstance().mapOffsetY + this.position.y) + this.offsetY[i];
                gfx.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                this.explosionSprites[i].draw(gfx, rx - BattleScreen.getInstance().tileMap.cameraX, ry - BattleScreen.getInstance().tileMap.cameraY);
            }
        }
    }

    public void paintShadow(Graphics dest) {
        // The shadow is drawn at the origin, not at the current position. It is hidden while
        // dying, dead or done, and initShadow starts it invisible.
        if (this.state != 4 && this.state != 5 && this.state != 8 && this.shadowSprite != null && this.ready && isOnScreen() && this.shadowSprite.isActive()) {
            dest.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.shadowSprite.draw(dest, ((BattleScreen.getInstance().mapOffsetX + this.originX) - BattleScreen.getInstance().tileMap.cameraX) + this.type.shadowOffsetX, ((BattleScreen.getInstance().mapOffsetY + this.originY) - BattleScreen.getInstance().tileMap.cameraY) + this.type.shadowOffsetY);
        }
    }

    public boolean isOnScreen() {
        int margin;
        if (this instanceof Castle) {
            margin = 640;
        } else {
            margin = 96;
        }
        // The visible area is widened by a horizontal margin split evenly on both sides (640 for a
        // Castle, 96 otherwise). Vertically, 48 px are added above and 48 below.
        return MathUtil.inRect(this.position.x, this.position.y, BattleScreen.getInstance().tileMap.cameraX - (margin / 2), BattleScreen.getInstance().tileMap.cameraY - 48, BattleScreen.getInstance().tileMap.viewWidth + margin, BattleScreen.getInstance().tileMap.viewHeight + 96);
    }

    public boolean hasEffect(int s) {
        // Returns true if any of the six slots holds a buff of type s.
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i] != null && this.effects[i].buffType == s) {
                return true;
            }
        }
        return false;
    }

    private void updateDying() {
        if (this.state == 4) {
            // A Projectile has no death animation, so it waits for its explosions instead.
            if (this instanceof Projectile) {
                boolean finished = true;
                for (int i = 0; i < this.explosionSprites.length; i++) {
                    if (this.explosionSprites[i] != null) {
                        if (this.explosionSprites[i].getAnimation().isPlaying()) {
                            this.explosionSprites[i].update();
                        }
                        // Each explosion sprite starts once battle time reaches deathTime plus its
                        // own delay. A deathTime of 0 counts as not yet set. health must be
                        // exactly 0, and die() always sets it to 0.
                        if (this.health == 0 && this.deathTime != 0 && BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime >= this.explosionDelays[i] + this.deathTime && !this.explosionSprites[i].getAnimation().isPlaying()) {
                            this.explosionSprites[i].getAnimation().setPlaying(true);
                            this.explosionSprites[i].setAction(this.explosionActions[i]);
                        }
                        if (this.explosionSprites[i].getAnimation().isPlaying() && this.explosionSprites[i].getFrame() >= this.explosionSprites[i].getFrameCount() - 1) {
                            this.explosionSprites[i].getAnimation().setPlaying(false);
                            this.explosionSprites[i] = null;
                        }
                        // Any slot that was non-null at the start of this pass keeps finished
                        // false, even if it was just cleared. State 5 therefore comes one frame
                        // after the last explosion ends.
                        finished = false;
                    }
                }
                // Reached only when every slot is null, including when type.explosionCount is 0. The
                // actor then moves straight to state 5.
                if (finished) {
                    this.state = 5;
                    return;
                }
                return;
            }
            // Other actors switch to action 3 on their first dying frame. On a later frame they
            // reach state 5 once that action shows its last frame.
            if (this.mainSprite.getAction() != 3) {
                this.mainSprite.setAction(3);
            } else if (this.mainSprite.getFrame() >= this.mainSprite.getFrameCount() - 1) {
                this.state = 5;
                System.out.println("i die");
            }
        }
    }

    private void checkDeath() {
        // Skipping states 4, 5 and 8 makes die() run once per death. Active, upgrading and frozen
        // actors can all die.
        if (this.state != 4 && this.state != 5 && this.state != 8 && this.health <= 0) {
            die();
        }
    }

    private void updateRemoval() {
        if (this.state == 5) {
            if (this instanceof Projectile) {
                this.state = 8;
                return;
            }
            long t = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
            // A deadSince of 0 means unset. The first frame in state 5 plays action 4, and the
            // actor moves to state 8 after 3000 ms of battle time. A Projectile skips this wait.
            if (this.deadSince == 0) {
                this.deadSince = t;
                this.mainSprite.setAction(4);
            } else if (t - this.deadSince >= 3000) {
                this.state = 8;
            }
        }
    }

    /**
     * The step order matters. Expired effects go first. Death is detected before the dying and
     * removal steps, so state 4 applies in the same frame. The target vector is refreshed before
     * updateFacing, because facing is computed from dx, dy and angle. Facing settles before
     * movement and attack use it.
     */
    public void update() {
        GameCanvas.getInstance().logEvent("t1");
        // A finished actor only steps its facing animation. The view and the facing-change timer
        // below still run in both branches.
        if (!this.finished) {
            updateEffects();
            GameCanvas.getInstance().logEvent("t2");
            checkDeath();
            GameCanvas.getInstance().logEvent("t3");
            // A Castle skips the dying and removal steps, so it stays in state 4 once it dies.
            if (!(this instanceof Castle)) {
                updateDying();
                GameCanvas.getInstance().logEvent("t4");
                updateRemoval();
                GameCanvas.getInstance().logEvent("t5");
            }
            selectTarget(false);
            GameCanvas.getInstance().logEvent("t6");
            updateTargetVector();
            GameCanvas.getInstance().logEvent("t7");
            updateFacing();
            GameCanvas.getInstance().logEvent("t8");
            if (this.shadowSprite != null) {
                this.shadowSprite.update();
                GameCanvas.getInstance().logEvent("t9");
            }
            // State 7 freezes movement, refills, attacks, upgrades and regeneration. Targeting and
            // facing still run.
            if (this.state != 7) {
                this.position.move();
                GameCanvas.getInstance().logEvent("t10");
                this.position.checkArrival();
                GameCanvas.getInstance().logEvent("t11");
                updateAmmoRefill();
                GameCanvas.getInstance().logEvent("t12");
                updateAttack();
                GameCanvas.getInstance().logEvent("t13");
                updateUpgrade();
                GameCanvas.getInstance().logEvent("t14");
                updateBuffs();
                GameCanvas.getInstance().logEvent("t15");
            }
        } else {
            updateAnimation();
            GameCanvas.getInstance().logEvent("t15-2");
        }
        if (this.facingChanged) {
            // facingChanged and facingChangeTime both use raw elapsedTime. The flag clears 200 ms
            // after the last facing change.
            if (BattleScreen.getInstance().elapsedTime - this.facingChangeTime >= 200) {
                this.facingChanged = false;
            }
            GameCanvas.getInstance().logEvent("t15-3");
        }
        updateView();
        GameCanvas.getInstance().logEvent("t16");
    }

    private void updateEffects() {
        // Expired buffs are cleared before the rest of the frame, which frees their slots for
        // addEffect.
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i] != null) {
                this.effects[i].update();
                if (this.effects[i].expired) {
                    this.effects[i] = null;
                }
            }
        }
    }

    private void updateBuffs() {
        int type = -1;
        boolean land = false;
        boolean tower = false;
        // Regeneration runs only while damaged. Castles and Buildings heal skill 4 eff0 per mille
        // of maxHealth every 1000 ms of battle time, and level-4 Buildings with skill 20 also heal
        // skill 20 eff0 per mille. For example, maxHealth 500 with eff0 20 restores 10 each
        // second.
        if ((this instanceof Castle) || (this instanceof Building)) {
            if (this.health < this.maxHealth && GameCanvas.getInstance().skills[4].level > 0) {
                land = true;
                type = 0;
            }
        }
        if ((this instanceof Building) && this.type.level == 4) {
            if (this.health < this.maxHealth && GameCanvas.getInstance().skills[20].level > 0) {
                land = true;
                tower = true;
            }
        }
        if (land) {
            // buffTimer is set on the first damaged frame and moved forward after each heal. It is
            // not reset when health is full, so a unit damaged again long afterwards heals on its
            // next frame.
            if (this.buffTimer == 0) {
                this.buffTimer = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
            }
            if (BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime >= this.buffTimer + 1000) {
                if (tower) {
                    int num = (this.maxHealth * GameCanvas.getInstance().skills[20].eff0) / 1000;
                    this.health += num;
                    if (this.health > this.maxHealth) {
                        this.health = this.maxHealth;
                    }
                    this.buffTimer = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
                }
                if (type == 0) {
                    int num2 = (this.maxHealth * GameCanvas.getInstance().skills[4].eff0) / 1000;
                    this.health += num2;
                    if (this.health > this.maxHealth) {
                        this.health = this.maxHealth;
                    }
                    this.buffTimer = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
                } else if (type == 1) {
                    for (int i = 0; i < BattleScreen.getInstance().enemies.size(); i++) {
                        Attacker b = (Attacker) BattleScreen.getInstance().enemies.elementAt(i);
                        if (b.health > 0 && MathUtil.approxDistance(this.position.x, this.position.y, b.position.x, b.position.y) <= this.type.radiusMaxSteps[0]) {
                            int num3 = (this.maxHealth * 5) / 1000;
                            b.health += num3;
                            if (b.health > b.maxHealth) {
                                b.health = b.maxHealth;
                            }
                            this.buffTimer = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
                        }
                    }
                }
            }
        }
    }

    private void updateUpgrade() {
        // Uses raw elapsedTime, the same clock that startUpgrade stored in stateStart.
        if (this.state == 6 && BattleScreen.getInstance().elapsedTime >= this.stateStart + this.type.adjustedUpdateTime) {
            this.state = 1;
            if (this instanceof Building) {
                ((Building) this).smokeEffect.setActive(false);
                ((Building) this).hammerEffect.setActive(false);
            }
        }
    }

    private void updateAnimation() {
        // Steps only for active actors. An animTime of 0 starts the timer on the first call.
        if (this.state == 1) {
            if (this.animTime == 0) {
                this.animTime = System.currentTimeMillis();
            }
            // Uses wall-clock time. Cycles frames 0 to 7 every frameDuration ms and pushes the new
            // facing to the ammo.
            if (System.currentTimeMillis() - this.animTime >= this.frameDuration) {
                this.facing++;
                if (this.facing > 7) {
                    this.facing = 0;
                }
                this.animTime = System.currentTimeMillis();
                if (this.ammo != null) {
                    for (int i = 0; i < this.ammo.length; i++) {
                        if (this.ammo[i] != null) {
                            this.ammo[i].updateFacing();
                            this.ammo[i].updateView();
                        }
                    }
                }
            }
        }
    }

    private void updateAmmoRefill() {
        // Refilling applies only to units with ammo. For those, the constructor has already
        // created the ammo array through loadAmmo.
        if (this.type.hasAmmo) {
            if (this.state == 1 && this.health > 0) {
                boolean empty = true;
                for (int i = 0; i < this.ammo.length; i++) {
                    if (this.ammo[i] != null) {
                        empty = false;
                        break;
                    }
                }
                if (empty) {
                    this.refillPending = true;
                    // An emptied Building turns back to facing 0, so the refilled shots are placed
                    // by the facing-0 entries of ammoPositions.
                    if (this instanceof Building) {
                        this.facing = 0;
                    }
                }
            }
            if (this.refillPending) {
                boolean ready = false;
                // With ammoWaitsForReload, the reload action 5 runs to its last frame before the ammo
                // appear. Otherwise they appear in the same frame.
                if (this.type.ammoWaitsForReload) {
                    // The frame delay is set to 0 on every refill frame, then action 5 is started
                    // once and held until its last frame.
                    this.mainSprite.getAnimation().setFrameDelay(0);
                    if (this.mainSprite.getAction() != 5) {
                        this.mainSprite.setAction(5);
                    }
                    if (this.mainSprite.getAction() == 5 && this.mainSprite.getFrame() >= this.mainSprite.getFrameCount() - 1) {
                        ready = true;
                    }
                } else {
                    ready = true;
                }
                if (ready) {
                    loadAmmo(false);
                    this.refillPending = false;
                }
            }
        }
    }

    public void loadAmmo(boolean hidden) {
        if (this.type.hasAmmo && !this.finished) {
            // The slot array is created once and kept. Later calls only fill its null slots.
            if (this.ammo == null) {
                this.ammo = new Actor[this.type.ammoCount];
            }
            UnitType ammoType = null;
            int i = 0;
            // Picks the first entry in GameCanvas ammos whose typeId ends with this type's
            // ammoName. If none matches, ammoType stays null.
            while (true) {
                if (i >= GameCanvas.getInstance().ammos.length) {
                    break;
                } else if (GameCanvas.getInstance().ammos[i].typeId.endsWith(this.type.ammoName)) {
                    ammoType = GameCanvas.getInstance().ammos[i];
                    break;
                } else {
                    i++;
                }
            }
            for (int i2 = 0; i2 < this.ammo.length; i2++) {
                if (this.ammo[i2] == null) {
                    // Only empty slots are filled. Each shot is placed at origin plus
                    // ammoPositions[slot][frame], so ammoPositions needs an entry for every slot
                    // and every facing the owner can have.
                    this.ammo[i2] = new Projectile(i2, this.originX + this.type.ammoPositions[i2][this.facing][0], this.originY + this.type.ammoPositions[i2][this.facing][1], this.originX + this.type.ammoPositions[i2][this.facing][0], this.originY + this.type.ammoPositions[i2][this.facing][1], ammoType, this);
                    this.ammo[i2].facing = this.facing;
                    // Each new shot gets this actor as owner and a copy of its facing, and it is
                    // added to the battle's projectiles list.
                    BattleScreen.getInstance().projectiles.addElement(this.ammo[i2]);
                    if (hidden) {
                        // When hidden, a shot's animation is paused at creation. The constructor
                        // uses this for the first fill.
                        this.ammo[i2].mainSprite.getAnimation().setPlaying(false);
                    }
                }
            }
        }
    }

    private void updateAttack() {
        if (this.state == 1 && this.type.canShoot && !BattleScreen.getInstance().inBuildPhase) {
            // The reload counts down in battle time. Each frame subtracts the time since lastTick
            // and stops at 0. For example, 500 ms left and a 40 ms frame leave 460.
            if (this.reloadTimer > 0) {
                if (this.lastTick == 0) {
                    this.lastTick = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
                }
                long dur = (BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime) - this.lastTick;
                this.lastTick = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
                this.reloadTimer -= dur;
                if (this.reloadTimer < 0) {
                    this.reloadTimer = 0;
                }
            }
            // A volley starts only when all of these hold: the target is alive and inside
            // canAttack, the reload has run out, no refill is pending, no volley is running, and
            // the facing has been steady for 200 ms (facingChanged). Turning toward a new target
            // therefore delays the first shot.
            if (this.target != null && !this.refillPending && !this.attacking && !this.facingChanged && this.target.health > 0 && canAttack(this.distance, this.target, this.dx, this.dy) && this.reloadTimer == 0) {
                this.attacking = true;
                this.shotIndex = 0;
                // Reload length in ms is 60000 / fireRate. For example, fireRate 120 gives
                // 500 ms. fireRate must be nonzero.
                this.reloadTimer = 60000 / this.fireRate;
                // The attack action is a base for the direction count (7, 10, 14, 18 or 22) plus
                // the facing. For any other count the current action is kept.
                switch (this.type.directionCount) {
                    case 1:
                        this.mainSprite.setAction(7 + this.facing);
                        break;
                    case 4:
                        this.mainSprite.setAction(10 + this.facing);
                        break;
                    case 8:
                        this.mainSprite.setAction(14 + this.facing);
                        break;
                    case 12:
                        this.mainSprite.setAction(18 + this.facing);
                        break;
                    case 16:
                        this.mainSprite.setAction(22 + this.facing);
                        break;
                }
                this.mainSprite.setFrame(0);
                // Spreads the attack animation across the whole volley. For example,
                // shotInterval 100 ms, subShootCount 4 and 8 frames give a frame delay of 100 * 4 /
                // 8 = 50 ms. The sprite must already report its frame count for the new action, so
                // setAction comes first.
                this.mainSprite.getAnimation().setFrameDelay((this.shotInterval * this.type.subShootCount) / this.mainSprite.getFrameCount());
                if (this.shadowSprite != null) {
                    this.shadowSprite.setAction(this.facing);
                }
                // Starting the tick here makes the reload countdown measure from the start of the
                // volley.
                this.lastTick = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
                // Level-0 Buildings with skill 8 have an eff0 percent chance, on each volley, of
                // gaining a fire-rate buff of strength eff1.
                if ((this instanceof Building) && this.type.level == 0 && GameCanvas.getInstance().skills[8].level > 0 && GfxUtil.randomInt(0, 99) < GameCanvas.getInstance().skills[8].eff0) {
                    addEffect(new Buff(Buff.BUFF_FIRE_RATE, GameCanvas.getInstance().skills[8].eff1, this, this));
                }
            }
            if (this.attacking) {
                if (this.shotIndex < this.type.subShootCount && this.target != null) {
                    // Shots are shotInterval ms apart in battle time. The first shot of a volley
                    // fires at once if the previous shot was at least that long ago.
                    if (BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - this.lastShotTime >= this.shotInterval) {
                        if (this.type.hasAmmo) {
                            // Starts searching at shotIndex and launches the first shot still in
                            // its slot. The slot is then cleared, so updateAmmoRefill refills only
                            // after every slot is empty. shotIndex jumps to the launched slot
                            // before the increment below, so empty slots are skipped and not
                            // counted as shots.
                            for (int i = this.shotIndex; i < this.ammo.length; i++) {
                                if (this.ammo[i] != null) {
                                    this.ammo[i].position.launch();
                                    this.ammo[i] = null;
                                    this.shotIndex = i;
                                    break;
                                }
                            }
                        } else {
                            this.behavior.hitTarget();
                        }
                        this.shotIndex++;
                        this.lastShotTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
                    }
                } else {
                    // The volley ends after subShootCount shots or when the target is lost. A lost
                    // target mid-volley switches to action 6 plus facing.
                    this.attacking = false;
                    if (this.shotIndex < this.type.subShootCount && this.target == null) {
                        this.mainSprite.setAction(6 + this.facing);
                    }
                }
            }
        }
    }

    public boolean addEffect(Buff f) {
        // Returns true only when the buff is stored in the first free slot. It returns false if a
        // buff of the same type is already present, which is left as it is, or if all six slots
        // are full.
        boolean has = false;
        int i = 0;
        while (true) {
            if (i >= this.effects.length) {
                break;
            } else if (this.effects[i] != null && this.effects[i].buffType == f.buffType) {
                has = true;
                break;
            } else {
                i++;
            }
        }
        if (!has) {
            boolean added = false;
            for (int i2 = 0; i2 < this.effects.length; i2++) {
                if (!added && this.effects[i2] == null) {
                    this.effects[i2] = f;
                    added = true;
                }
            }
            return added;
        }
        return false;
    }

    public void upgrade(int what) {
        // what selects the stat: 0 power, 1 fire rate, 2 radius. It must be one of these, since
        // costs[what] is read. The price is the step at the current level, so power level 1 costs
        // pricePowerSteps[1].
        if (!this.fullyUpgraded) {
            int v = 0;
            if (what == 0) {
                v = this.powerLevel;
            } else if (what == 1) {
                v = this.fireLevel;
            } else if (what == 2) {
                v = this.radiusLevel;
            }
            int[] costs = {this.type.pricePowerSteps[this.powerLevel], this.type.priceShootSpeedSteps[this.fireLevel], this.type.priceRadiusSteps[this.radiusLevel]};
            // On success the unit pays, enters state 6 and resumes the battle, and fireRate and
            // attackPower are refreshed for the new level. radiusLevel needs no refresh, because
            // canAttack reads it directly. A stat already at level 2 changes nothing, and too
            // little money shows hint 2, 3.
            if (v < 2 && BattleScreen.getInstance().money >= costs[what]) {
                Cursor.getInstance().click();
                if (what == 0) {
                    this.powerLevel++;
                } else if (what == 1) {
                    this.fireLevel++;
                } else if (what == 2) {
                    this.radiusLevel++;
                }
                BattleScreen.getInstance().money -= costs[what];
                startUpgrade();
                BattleScreen.getInstance().resume(false);
                this.fireRate = this.type.shoot[this.fireLevel];
                this.attackPower = this.type.power[this.powerLevel];
                return;
            }
            if (BattleScreen.getInstance().money < costs[what]) {
                BattleScreen.getInstance().showHint(2, 3);
            }
        }
    }

    /**
     * Subclasses refresh their sprite from the current state and facing. update calls this every
     * frame, and updateAnimation calls it on ammo.
     */
    abstract public void updateView();

    public void updateTargetVector() {
        if (this.target != null) {
            int x = this.target.position.x;
            // For a Castle target, only vertical distance counts, because dx becomes 0.
            if (this.target instanceof Castle) {
                x = this.position.x;
            }
            this.dx = x - this.position.x;
            this.dy = this.target.position.y - this.position.y;
            // The angle is recomputed only for a positive distance, so a target at the same point
            // keeps the previous angle. The facing functions compare it with thresholds between 0
            // and 90 and take the quadrant from the signs of dx and dy.
            this.distance = MathUtil.approxDistance(this.position.x, this.position.y, x, this.target.position.y);
            if (this.distance > 0) {
                this.angle = MathUtil.angleOf(this.dy, this.distance);
            }
        }
    }

    public boolean canAttack(int r, Actor target, int dx, int dy) {
        boolean canAttack = true;
        // The target must lie in the ring between the min and max radius for the current
        // radiusLevel.
        if (r < this.type.radiusMinSteps[this.radiusLevel] || r > this.type.radiusMaxSteps[this.radiusLevel]) {
            canAttack = false;
        }
        // With attackArc 180, only targets at the same y or a smaller y are allowed. With 90,
        // the vertical offset must also be at least the horizontal one. Any other value adds no
        // direction limit.
        if (this.type.attackArc == 180) {
            if (target.position.y > this.position.y) {
                canAttack = false;
            }
        } else if (this.type.attackArc == 90) {
            if (target.position.y > this.position.y) {
                canAttack = false;
            } else if (Math.abs(dy) < Math.abs(dx)) {
                canAttack = false;
            }
        }
        return canAttack;
    }

    public void updateFacing() {
        int newFrame = this.facing;
        if (this.target != null) {
            // Direction counts other than 1, 4, 8 and 12 use the 16-direction table.
            if (this.type.directionCount == 1) {
                newFrame = getFrameStatic();
            } else if (this.type.directionCount == 4) {
                newFrame = getFrameDir4();
            } else if (this.type.directionCount == 8) {
                newFrame = getFrameDir8();
            } else if (this.type.directionCount == 12) {
                newFrame = getFrameDir12();
            } else {
                newFrame = getFrameDir16();
            }
        } else if (this.owner != null) {
            // A shot with no target of its own copies its owner's facing, scaled to its own
            // direction count. For example, an 8-direction owner on frame 3 gives a 16-direction
            // shot facing 6. Any other owner multiplies by 4 for 16-direction ammo and by 2
            // for the rest.
            if (this.type.directionCount == 16) {
                if (this.owner.type.directionCount == 8) {
                    newFrame = this.owner.facing * 2;
                } else {
                    newFrame = this.owner.facing * 4;
                }
            } else if (this.owner.type.directionCount == 8) {
                newFrame = this.owner.facing;
            } else {
                newFrame = this.owner.facing * 2;
            }
        }
        // A change of facing starts the 200 ms wait during which updateAttack starts no new
        // volley. With no target and no owner, the facing is left as it is.
        if (this.facing != newFrame) {
            this.facingChanged = true;
            this.facingChangeTime = BattleScreen.getInstance().elapsedTime;
        }
        this.facing = newFrame;
    }

    private int getFrameStatic() {
        return 0;
    }

    private int getFrameDir4() {
        // Four frames. A steep negative dy gives 0 and a steep positive dy gives 2. Shallow angles
        // give 1 when dx >= 0 and 3 otherwise. For example, dx 5, dy 8 and angle 30 give 1.
        if (this.dx >= 0 && this.dy > 0) {
            if (this.angle < 45) {
                return 1;
            }
            return 2;
        } else if (this.dx >= 0 && this.dy <= 0) {
            if (this.angle < 45) {
                return 1;
            }
            return 0;
        } else if (this.dx < 0 && this.dy <= 0) {
            if (this.angle < 45) {
                return 3;
            }
            return 0;
        } else if (this.angle < 45) {
            return 3;
        } else {
            return 2;
        }
    }

    private int getFrameDir8() {
        // Eight frames numbered clockwise from 0 (steep negative dy), with 2 for shallow dx >= 0,
        // 4 for steep positive dy and 6 for shallow dx < 0. Each quadrant splits at 23 and 68. For
        // example, dx > 0, dy > 0 and angle 40 give 3.
        if (this.dx >= 0 && this.dy > 0) {
            if (this.angle < 23) {
                return 2;
            }
            if (this.angle < 68) {
                return 3;
            }
            return 4;
        } else if (this.dx >= 0 && this.dy <= 0) {
            if (this.angle < 23) {
                return 2;
            }
            if (this.angle < 68) {
                return 1;
            }
            return 0;
        } else if (this.dx < 0 && this.dy <= 0) {
            if (this.angle < 23) {
                return 6;
            }
            if (this.angle < 68) {
                return 7;
            }
            return 0;
        } else if (this.angle < 23) {
            return 6;
        } else {
            if (this.angle < 68) {
                return 5;
            }
            return 4;
        }
    }

    private int getFrameDir12() {
        // Twelve frames, split at 15, 45 and 75. Frame 0 is steep negative dy, 3 shallow with dx
        // >= 0, 6 steep positive dy and 9 shallow with dx < 0. For example, dx < 0, dy > 0 and
        // angle 50 give 7.
        if (this.dx >= 0 && this.dy > 0) {
            if (this.angle < 15) {
                return 3;
            }
            if (this.angle < 45) {
                return 4;
            }
            if (this.angle < 75) {
                return 5;
            }
            return 6;
        } else if (this.dx >= 0 && this.dy <= 0) {
            if (this.angle < 15) {
                return 3;
            }
            if (this.angle < 45) {
                return 2;
            }
            if (this.angle < 75) {
                return 1;
            }
            return 0;
        } else if (this.dx < 0 && this.dy <= 0) {
            if (this.angle < 15) {
                return 9;
            }
            if (this.angle < 45) {
                return 10;
            }
            if (this.angle < 75) {
                return 11;
            }
            return 0;
        } else if (this.angle < 15) {
            return 9;
        } else {
            if (this.angle < 45) {
                return 8;
            }
            if (this.angle < 75) {
                return 7;
            }
            return 6;
        }
    }

    private int getFrameDir16() {
        // Sixteen frames, split at 11, 34, 56 and 79. Frame 0 is steep negative dy, 4 shallow with
        // dx >= 0, 8 steep positive dy and 12 shallow with dx < 0. A dx of exactly 0 counts as the
        // dx >= 0 side.
        if (this.dx >= 0 && this.dy > 0) {
            if (this.angle < 11) {
                return 4;
            }
            if (this.angle < 34) {
                return 5;
            }
            if (this.angle < 56) {
                return 6;
            }
            if (this.angle < 79) {
                return 7;
            }
            return 8;
        } else if (this.dx >= 0 && this.dy <= 0) {
            if (this.angle < 11) {
                return 4;
            }
            if (this.angle < 34) {
                return 3;
            }
            if (this.angle < 56) {
                return 2;
            }
            if (this.angle < 79) {
                return 1;
            }
            return 0;
        } else if (this.dx < 0 && this.dy <= 0) {
            if (this.angle < 11) {
                return 12;
            }
            if (this.angle < 34) {
                return 13;
            }
            if (this.angle < 56) {
                return 14;
            }
            if (this.angle < 79) {
                return 15;
            }
            return 0;
        } else if (this.angle < 11) {
            return 12;
        } else {
            if (this.angle < 34) {
                return 11;
            }
            if (this.angle < 56) {
                return 10;
            }
            if (this.angle < 79) {
                return 9;
            }
            return 8;
        }
    }
}
