import javax.microedition.lcdui.Graphics;

/**
 * 32 px grid cells; the sprite sits at the cell centre, position 3 px higher.
 */
public class Building extends Actor {                // 建筑
	public int kind;
	public long startTime;
	public int gridX;
	public int gridY;
	private int frame;
	public static Sprite smokeSprite;
	public Sprite smokeEffect;
	public static Sprite hammerSprite;
	public Sprite hammerEffect;
	private static CachedImage rankImage;

	public Building(int type, int index, UnitType unitType, int gX, int gY) {
		super(index, gX * 32 + 16, gY * 32 + 16, gX * 32 + 16, gY * 32 + 16 - 3, unitType);
		// The numbered logEvent calls mark progress through construction and update.
		Game.getInstance().logEvent("b2");
		this.kind = type;
		this.gridX = gX;
		this.gridY = gY;
		if (rankImage == null) {
			rankImage = CachedImage.load("defenderRank.png", false);
		}

		Game.getInstance().logEvent("b3");
		if (smokeSprite == null) {
			CachedImage smoke = CachedImage.loadCustom("/buildingSmoke.png", false);
			smokeSprite = new Sprite("/buildingSmoke.sprite", smoke, false);
		}

		Game.getInstance().logEvent("b4");
		// Smoke and hammer animations are shared statics; each building gets its own Sprite over
		// them.
		this.smokeEffect = new Sprite(smokeSprite.getAnimation(), false);
		Game.getInstance().logEvent("b5");
		if (hammerSprite == null) {
			hammerSprite = new Sprite("/buildingHammer.sprite", "buildingHammer.png", false);
		}

		Game.getInstance().logEvent("b6");
		this.hammerEffect = new Sprite(hammerSprite.getAnimation(), false);
		Game.getInstance().logEvent("b7");
		this.sprite = new Sprite(unitType.getSprite().getAnimation(), false);
		Game.getInstance().logEvent("b8");
		this.sprite.setActive(false);
		Game.getInstance().logEvent("b9");
		this.sprite.getAnimation().setLooping(true);
		Game.getInstance().logEvent("b10");
		// Remembers the starting frame index so reset() can rewind the shared animation.
		this.frame = this.sprite.getAnimation().getFrameIndex();
		Game.getInstance().logEvent("b11");
		this.reset();
		Game.getInstance().logEvent("b16");

		// A new building makes every projectile pick its target again.
		for (int i = 0; i < BattleScreen.getInstance().projectiles.size(); ++i) {
			((Bullet) BattleScreen.getInstance().projectiles.elementAt(i)).retarget(true);
		}

		Game.getInstance().logEvent("b17");
	}

	public void reset() {
		this.state = 0;
		this.sprite.setActive(false);
		Game.getInstance().logEvent("b12");
		this.sprite.getAnimation().setFrameIndex(this.frame);
		Game.getInstance().logEvent("b13");
		this.sprite.setFrame(0);
		Game.getInstance().logEvent("b14");
		this.sprite.setSpeed(0);
		this.smokeEffect.setFrame(0);
		this.hammerEffect.setFrame(0);
		Game.getInstance().logEvent("b15");
		this.frameOffset = 0;
		this.stateStart = 0L;
		this.startTime = BattleScreen.getInstance().elapsedTime;
	}

	public void complete() {
		if (this.linkedActors != null) {
			for (int i = 0; i < this.linkedActors.length; ++i) {
				if (this.linkedActors[i] != null) {
					this.linkedActors[i].sprite.getAnimation().setLooping(true);
				}
			}
		}

		this.smokeEffect.setActive(false);
		this.hammerEffect.setActive(false);
		this.state = 1;
		// Frames 0 to 5 are construction; 6 onward are the built building.
		this.sprite.setFrame(6);
		this.sprite.getAnimation().setLooping(true);
		if (this.overlaySprite != null) {
			this.overlaySprite.setActive(true);
			this.overlaySprite.setFrame(0);
		}

	}

	public void draw(Graphics g) {
		if (this.sprite.isVisible() && this.isAlive()) {
			this.sprite.draw(g, BattleScreen.getInstance().mapOffsetX + this.pixelX - BattleScreen.getInstance().tileMap.cameraX - 2, BattleScreen.getInstance().mapOffsetY + this.pixelY - BattleScreen.getInstance().tileMap.cameraY);
			int x = BattleScreen.getInstance().mapOffsetX + this.position.x - BattleScreen.getInstance().tileMap.cameraX;
			int y = BattleScreen.getInstance().mapOffsetY + this.position.y - BattleScreen.getInstance().tileMap.cameraY - 8;
			int[] ranks = new int[]{this.rankA, this.rankB, this.rankC};

			for (int i = 2; i >= 0; --i) {
				g.setClip(x + i * 4, y, 8, 14);
				// Three rank pips 4 px apart, each picking column rank*8 in its own 14 px row of
				// the rank image.
				g.drawImage(rankImage.getImage(), x + i * 4 - ranks[i] * 8, y - i * 14, 0);
			}
		}

		if (this.isAlive()) {
			this.drawBars(g);
		}

	}

	public void drawSmoke(Graphics g) {
		// Smoke shows only while building (state 0) or in state 6.
		if (this.state == 0 || this.state == 6) {
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			this.smokeEffect.draw(g, BattleScreen.getInstance().mapOffsetX + this.position.x - BattleScreen.getInstance().tileMap.cameraX, BattleScreen.getInstance().mapOffsetY + this.position.y - BattleScreen.getInstance().tileMap.cameraY);
		}

	}

	public void update() {
		super.update();
		Game.getInstance().logEvent("t17");
		this.sprite.update();
		Game.getInstance().logEvent("t18");
		this.smokeEffect.update();
		Game.getInstance().logEvent("t19");
		this.hammerEffect.update();
		Game.getInstance().logEvent("t20");
		this.assignHelpers();
		Game.getInstance().logEvent("t21");
		switch (this.state) {
		case 0:
			long delta = BattleScreen.getInstance().elapsedTime - this.startTime;
			Game.getInstance().logEvent("t22");
			if (delta < 0L) {
				delta = 0L;
			}

			Game.getInstance().logEvent("t23");
			if (delta < 6000L) {
				this.sprite.setActive(true);
				Game.getInstance().logEvent("t24");
				// Build takes 6 s: frames 0, 1, 2 at 2 s each, then complete().
				this.sprite.setFrame((int) delta / 2000);
				Game.getInstance().logEvent("t25");
			} else {
				this.complete();
				Game.getInstance().logEvent("t26");
			}
		// Other states need no timed work here.
		default:
		}
	}

	private void assignHelpers() {
		// Level-5 buildings hand out buff 4, and buff 0 with skill 23, to completed buildings in
		// their radius; they never buff themselves.
		if (Game.getInstance().isTowerUnlocked(5) && this.state == 1 && this.type.level != 5) {
			boolean b1 = true;
			boolean b2 = true;

			int i;
			for (i = 0; i < this.buffs.length; ++i) {
				if (this.buffs[i] != null) {
					if (this.buffs[i].buffType == 4) {
						b1 = false;
					} else if (this.buffs[i].buffType == 0) {
						b2 = false;
					}
				}
			}

			if (b1 || b2) {
				i = 0;
				Building helper = null;

				Building b;
				while (i < BattleScreen.getInstance().buildingList.size()) {
					b = (Building) BattleScreen.getInstance().buildingList.elementAt(i);
					// One helper in range is enough; b1 and b2 clear so each buff is added once.
					if (b.type.level == 5 && MathUtil.distance(this.position.x, this.position.y, b.position.x, b.position.y) <= b.type.radiusMaxSteps[b.rankC]) {
						if (b1) {
							this.addBuff(new Buff(4, 0, b, this));
							b1 = false;
						}

						if (b2 && Game.getInstance().skills[23].level > 0) {
							this.addBuff(new Buff(0, Game.getInstance().skills[23].eff0, b, this));
							b2 = false;
						}
					}

					++i;
				}
			}
		}

	}

	public void animate() {
		if (this.state == 1 || this.state == 6) {
			// Below state 6+dirSum the idle frame is forced; in later states it returns to idle
			// only after the last frame.
			if (this.sprite.getState() < 6 + this.type.dirSum) {
				this.sprite.setFrame(6 + this.frameOffset);
				if (this.overlaySprite != null) {
					this.overlaySprite.setFrame(this.frameOffset);
				}
			} else if (this.sprite.getFrame() >= this.sprite.getFrameCount() - 1) {
				this.sprite.setFrame(6 + this.frameOffset);
				if (this.overlaySprite != null) {
					this.overlaySprite.setFrame(this.frameOffset);
				}
			}
		}

	}

	public void retarget(boolean instant) {
		boolean b = false;
		if (this.target == null) {
			b = true;
		} else if (((Actor) this.target).health <= 0) {
			b = true;
		} else if (!this.isInRange(this.range, this.target, this.scanX, this.scanY)) {
			b = true;
		}

		boolean b2 = false;
		// A level-1 building drops a target selectable with 1 if another projectile is in range,
		// but keeps it otherwise.
		if (!b && this.type.level == 1 && this.target.isSelectable(1)) {
			b = true;
			b2 = true;
		}

		if (b) {
			boolean found = false;

			int i;
			for (i = 0; i < BattleScreen.getInstance().projectiles.size(); ++i) {
				Bullet bullet = (Bullet) BattleScreen.getInstance().projectiles.elementAt(i);
				int dist = MathUtil.distance(this.position.x, this.position.y, bullet.position.x, bullet.position.y);
				int dx = bullet.position.x - this.position.x;
				int dy = bullet.position.y - this.position.y;
				// Picks the first projectile in range, skipping the current target.
				if (bullet != this.target && this.isInRange(dist, bullet, dx, dy)) {
					this.target = bullet;
					found = true;
					break;
				}
			}

			if (!found && !b2) {
				this.target = null;
			}
		}

	}
}
