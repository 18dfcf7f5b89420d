/*
 * A building actor stands on a 32 px grid tile and goes through a timed construction phase (state
 * 0) before it becomes a built defender (state 1). The constructor loads shared images and
 * template sprites into static fields once and gives each building its own sprites built from
 * them. It then calls reset() to stamp the build start on the battle clock and calls
 * selectTarget(true) on every current enemy. Each frame, update() advances the sprites and grants
 * buffs from nearby level-5 buildings. In state 0 it picks the construction action from elapsed
 * time until complete() switches to state 1. draw() and drawSmoke() paint the building, its rank
 * pips, bars and effects, and selectTarget() keeps or replaces the target.
 */
import javax.microedition.lcdui.Graphics;

public class Building extends Actor {                // 建筑
	public int listIndex;
	/**
	 * Battle-clock time set by reset(); update() measures construction progress from it.
	 */
	public long startTime;
	public int gridX;
	public int gridY;
	/**
	 * Frame index of the main animation when the building was created; reset() restores it.
	 */
	private int startFrame;
	/**
	 * Template sprites and the rank image are static: the first building loads them and all later
	 * ones share them, while each building keeps its own smokeEffect and hammerEffect.
	 */
	public static Sprite smokeSprite;
	public Sprite smokeEffect;
	public static Sprite hammerSprite;
	public Sprite hammerEffect;
	private static CachedImage rankImage;

	public Building(int listIndex, int slot, UnitType unitType, int gX, int gY) {
		// The centre of tile (gX, gY) is passed twice, the second copy 3 px higher; for example
		// tile (2, 1) gives (80, 48) and (80, 45).
		super(slot, gX * 32 + 16, gY * 32 + 16, gX * 32 + 16, gY * 32 + 16 - 3, unitType);
		GameCanvas.getInstance().logEvent("b2");
		this.listIndex = listIndex;
		this.gridX = gX;
		this.gridY = gY;
		if (rankImage == null) {
			rankImage = CachedImage.load("defenderRank.png", false);
		}

		GameCanvas.getInstance().logEvent("b3");
		if (smokeSprite == null) {
			CachedImage smoke = CachedImage.loadCustom("/buildingSmoke.png", false);
			smokeSprite = new Sprite("/buildingSmoke.sprite", smoke, false);
		}

		GameCanvas.getInstance().logEvent("b4");
		// A separate Sprite over the template's animation lets each building set its own frame and
		// active flag for the smoke.
		this.smokeEffect = new Sprite(smokeSprite.getAnimation(), false);
		GameCanvas.getInstance().logEvent("b5");
		if (hammerSprite == null) {
			hammerSprite = new Sprite("/buildingHammer.sprite", "buildingHammer.png", false);
		}

		GameCanvas.getInstance().logEvent("b6");
		this.hammerEffect = new Sprite(hammerSprite.getAnimation(), false);
		GameCanvas.getInstance().logEvent("b7");
		this.mainSprite = new Sprite(unitType.getSprite().getAnimation(), false);
		GameCanvas.getInstance().logEvent("b8");
		// The main sprite stays hidden until update() in state 0 shows it.
		this.mainSprite.setActive(false);
		GameCanvas.getInstance().logEvent("b9");
		this.mainSprite.getAnimation().setLooping(true);
		GameCanvas.getInstance().logEvent("b10");
		this.startFrame = this.mainSprite.getAnimation().getFrameIndex();
		GameCanvas.getInstance().logEvent("b11");
		// reset() uses mainSprite, smokeEffect, hammerEffect and startFrame, so it must run after
		// all of them are set.
		this.reset();
		GameCanvas.getInstance().logEvent("b16");

		// Each current enemy is asked to reselect its target once the building exists.
		for (int i = 0; i < BattleScreen.getInstance().enemies.size(); ++i) {
			((Attacker) BattleScreen.getInstance().enemies.elementAt(i)).selectTarget(true);
		}

		GameCanvas.getInstance().logEvent("b17");
	}

	/**
	 * Puts the building back to the start of construction: state 0, main sprite hidden at its
	 * saved frame, effects at frame 0, and startTime set to the current battle clock so the
	 * 6-second build restarts.
	 */
	public void reset() {
		this.state = 0;
		this.mainSprite.setActive(false);
		GameCanvas.getInstance().logEvent("b12");
		this.mainSprite.getAnimation().setFrameIndex(this.startFrame);
		GameCanvas.getInstance().logEvent("b13");
		this.mainSprite.setFrame(0);
		GameCanvas.getInstance().logEvent("b14");
		this.mainSprite.getAnimation().setFrameDelay(0);
		this.smokeEffect.setFrame(0);
		this.hammerEffect.setFrame(0);
		GameCanvas.getInstance().logEvent("b15");
		this.facing = 0;
		this.stateStart = 0L;
		this.startTime = BattleScreen.getInstance().elapsedTime;
	}

	/**
	 * Ends construction: ammo animations loop, smoke and hammer are hidden, the state becomes 1,
	 * and the shadow, if any, is shown from frame 0. update() calls it once 6000 ms have passed
	 * since startTime.
	 */
	public void complete() {
		if (this.ammo != null) {
			for (int i = 0; i < this.ammo.length; ++i) {
				if (this.ammo[i] != null) {
					this.ammo[i].mainSprite.getAnimation().setLooping(true);
				}
			}
		}

		this.smokeEffect.setActive(false);
		this.hammerEffect.setActive(false);
		this.state = 1;
		// Actions 0 to 5 are construction; 6 onward are the built building.
		this.mainSprite.setAction(6);
		this.mainSprite.getAnimation().setLooping(true);
		if (this.shadowSprite != null) {
			this.shadowSprite.setActive(true);
			this.shadowSprite.setFrame(0);
		}

	}

	public void draw(Graphics g) {
		// Map coordinates become screen coordinates by adding the map offset and subtracting the
		// camera; the sprite is drawn from its origin 2 px left, the pips from its position 8 px
		// up.
		if (this.mainSprite.isActive() && this.isOnScreen()) {
			this.mainSprite.draw(g, BattleScreen.getInstance().mapOffsetX + this.originX - BattleScreen.getInstance().tileMap.cameraX - 2, BattleScreen.getInstance().mapOffsetY + this.originY - BattleScreen.getInstance().tileMap.cameraY);
			int x = BattleScreen.getInstance().mapOffsetX + this.position.x - BattleScreen.getInstance().tileMap.cameraX;
			int y = BattleScreen.getInstance().mapOffsetY + this.position.y - BattleScreen.getInstance().tileMap.cameraY - 8;
			int[] ranks = new int[]{this.powerLevel, this.fireLevel, this.radiusLevel};

			// Each of the three rank pips clips an 8x14 window at x + i*4 and shifts the strip so
			// column ranks[i] of row i shows; with fireLevel 2 (i = 1) the window is at x + 4 and
			// the image at x + 4 - 16, y - 14. Going from 2 down to 0 draws the power pip last, on
			// top.
			for (int i = 2; i >= 0; --i) {
				g.setClip(x + i * 4, y, 8, 14);
				g.drawImage(rankImage.getImage(), x + i * 4 - ranks[i] * 8, y - i * 14, 0);
			}
		}

		// Bars are painted whenever the building is on screen, even while the main sprite is
		// hidden.
		if (this.isOnScreen()) {
			this.paintBars(g);
		}

	}

	public void drawSmoke(Graphics g) {
		if (this.state == 0 || this.state == 6) {
			// The clip is widened to the whole screen because earlier drawing, such as the rank
			// pips, can leave a narrow clip behind.
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			this.smokeEffect.draw(g, BattleScreen.getInstance().mapOffsetX + this.position.x - BattleScreen.getInstance().tileMap.cameraX, BattleScreen.getInstance().mapOffsetY + this.position.y - BattleScreen.getInstance().tileMap.cameraY);
		}

	}

	public void update() {
		super.update();
		GameCanvas.getInstance().logEvent("t17");
		this.mainSprite.update();
		GameCanvas.getInstance().logEvent("t18");
		this.smokeEffect.update();
		GameCanvas.getInstance().logEvent("t19");
		this.hammerEffect.update();
		GameCanvas.getInstance().logEvent("t20");
		// Helper buffs are checked every frame before the state logic; assignHelpers itself only
		// acts in state 1.
		this.assignHelpers();
		GameCanvas.getInstance().logEvent("t21");
		switch (this.state) {
		case 0:
			long delta = BattleScreen.getInstance().elapsedTime - this.startTime;
			GameCanvas.getInstance().logEvent("t22");
			// A clock behind startTime counts as zero elapsed; 4500 ms gives action 4500 / 2000 =
			// 2, and from 6000 ms on complete() runs.
			if (delta < 0L) {
				delta = 0L;
			}

			GameCanvas.getInstance().logEvent("t23");
			if (delta < 6000L) {
				this.mainSprite.setActive(true);
				GameCanvas.getInstance().logEvent("t24");
				// Build takes 6 s: actions 0, 1, 2 at 2 s each, then complete().
				this.mainSprite.setAction((int) delta / 2000);
				GameCanvas.getInstance().logEvent("t25");
			} else {
				this.complete();
				GameCanvas.getInstance().logEvent("t26");
			}
		default:
		}
	}

	/**
	 * Once tower 5 is unlocked, a built building (state 1) that is not itself level 5 gets a power
	 * boost from a level-5 building in range. If skill 23 is learned, it also gets a fire-rate
	 * buff; buffs already present are left alone.
	 */
	private void assignHelpers() {
		if (GameCanvas.getInstance().isTowerUnlocked(5) && this.state == 1 && this.type.level != 5) {
			boolean needPowerBoost = true;
			boolean needFireRate = true;

			int i;
			// A buff already in effects clears its flag so it is not added twice.
			for (i = 0; i < this.effects.length; ++i) {
				if (this.effects[i] != null) {
					if (this.effects[i].buffType == Buff.BUFF_POWER_BOOST) {
						needPowerBoost = false;
					} else if (this.effects[i].buffType == Buff.BUFF_FIRE_RATE) {
						needFireRate = false;
					}
				}
			}

			if (needPowerBoost || needFireRate) {
				i = 0;

				Building b;
				// Range is the helper's radiusMaxSteps at its own radiusLevel, compared with
				// approxDistance between the two positions.
				while (i < BattleScreen.getInstance().buildingList.size()) {
					b = (Building) BattleScreen.getInstance().buildingList.get(i);
					// One helper in range is enough; the two flags clear so each buff is added once.
					if (b.type.level == 5 && MathUtil.approxDistance(this.position.x, this.position.y, b.position.x, b.position.y) <= b.type.radiusMaxSteps[b.radiusLevel]) {
						if (needPowerBoost) {
							this.addEffect(new Buff(Buff.BUFF_POWER_BOOST, 0, b, this));
							needPowerBoost = false;
						}

						if (needFireRate && GameCanvas.getInstance().skills[23].level > 0) {
							// The fire-rate buff strength comes from skill 23's eff0, while the
							// power boost is created with 0.
							this.addEffect(new Buff(Buff.BUFF_FIRE_RATE, GameCanvas.getInstance().skills[23].eff0, b, this));
							needFireRate = false;
						}
					}

					++i;
				}
			}
		}

	}

	/**
	 * Only in states 1 and 6 does the sprite follow facing: idle action 6 + facing on the main
	 * sprite and action facing on the shadow.
	 */
	public void updateView() {
		if (this.state == 1 || this.state == 6) {
			// Below state 6+directionCount the idle frame is forced; in later states it returns to idle
			// only after the last frame.
			if (this.mainSprite.getAction() < 6 + this.type.directionCount) {
				this.mainSprite.setAction(6 + this.facing);
				if (this.shadowSprite != null) {
					this.shadowSprite.setAction(this.facing);
				}
			} else if (this.mainSprite.getFrame() >= this.mainSprite.getFrameCount() - 1) {
				this.mainSprite.setAction(6 + this.facing);
				if (this.shadowSprite != null) {
					this.shadowSprite.setAction(this.facing);
				}
			}
		}

	}

	/**
	 * Keeps the current target unless it is missing, dead or rejected by canAttack with the stored
	 * distance and offsets. Otherwise it takes the first enemy in list order that canAttack
	 * accepts, or clears the target.
	 */
	public void selectTarget(boolean instant) {
		boolean retarget = false;
		if (this.target == null) {
			retarget = true;
		} else if (this.target.health <= 0) {
			retarget = true;
		} else if (!this.canAttack(this.distance, this.target, this.dx, this.dy)) {
			retarget = true;
		}

		boolean keepIfNoneFound = false;
		// A type-1 building drops a slowed target if another attacker is in range, but keeps it
		// otherwise.
		if (!retarget && this.type.level == 1 && this.target.hasEffect(Buff.BUFF_SLOW)) {
			retarget = true;
			keepIfNoneFound = true;
		}

		if (retarget) {
			boolean found = false;

			int i;
			for (i = 0; i < BattleScreen.getInstance().enemies.size(); ++i) {
				Attacker attacker = (Attacker) BattleScreen.getInstance().enemies.elementAt(i);
				int dist = MathUtil.approxDistance(this.position.x, this.position.y, attacker.position.x, attacker.position.y);
				int dx = attacker.position.x - this.position.x;
				int dy = attacker.position.y - this.position.y;
				// Picks the first attacker in range, skipping the current target.
				if (attacker != this.target && this.canAttack(dist, attacker, dx, dy)) {
					this.target = attacker;
					found = true;
					break;
				}
			}

			// With keepIfNoneFound set, a failed search leaves the slowed target in place.
			if (!found && !keepIfNoneFound) {
				this.target = null;
			}
		}

	}
}
