/**
 * Moves the owner toward a target at speed px per second from its current x and y.
 */
public class Mover extends TimedAction {
	/**
	 * The point move() heads for, set by setTarget() or by launch() from the target's position at
	 * launch time.
	 */
	private int targetX;
	private int targetY;

	public Mover(Actor owner) {
		super(owner);
	}

	public void setTarget(int x, int y) {
		this.targetX = x;
		this.targetY = y;
	}

	/**
	 * Advances x, y and the owner's origin by the same amounts, using battle-clock time minus
	 * buildPhaseTime since the last step on each axis, so sub-pixel leftovers carry to the next
	 * call.
	 */
	public void move() {
		// States 4, 5 and 8 freeze the owner in place.
		if (this.owner.state != 4 && this.owner.state != 5 && this.owner.state != 8) {
			if (this.owner.target != null) {
				if (this.xStepTime == 0L) {
					// Times are on the battle clock; a zero stamp means the axis has not
					// started yet.
					this.xStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
				}

				if (this.yStepTime == 0L) {
					this.yStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
				}

				int dxTotal = this.targetX - this.x;
				int dyTotal = this.targetY - this.y;
				int dist = MathUtil.approxDistance(this.x, this.y, this.targetX, this.targetY);
				int angle = 0;
				if (dist > 0) {
					angle = MathUtil.angleOf(dyTotal, dist);
				}

				long timeElapsed = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - this.xStepTime;
				long timeElapsed2 = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - this.yStepTime;
				// The shorter of the two axis spans sets the distance for this call.
				if (timeElapsed > timeElapsed2) {
					timeElapsed = timeElapsed2;
				}

				// E.g. speed 60 and 500 ms gives 30 px this step.
				long step = this.speed * timeElapsed / 1000L;
				long speed2;
				if (dist <= step) {
					int dx = this.targetX - this.x;
					int dy = this.targetY - this.y;
					// The milliseconds that did not make a whole pixel are carried by back-dating
					// both stamps; speed 60 and 510 ms give 30600 % 1000 / 60 = 10 ms.
					int mod = (int) (this.speed * timeElapsed % 1000L / this.speed);
					this.x += dx;
					this.y += dy;
					this.owner.originX += dx;
					this.owner.originY += dy;
					this.xStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - (long) mod;
					this.yStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - (long) mod;
				} else {
					if (step > 0L && dist > 0) {
						// The cosine is scaled down by 16384 here, and the sign of the step comes
						// from dxTotal rather than from the angle.
						speed2 = step * MathUtil.cos(angle) / 16384L;
						if (dxTotal < 0) {
							speed2 = -speed2;
						}

						this.x = (int) ((long) this.x + speed2);
						this.owner.originX = (int) ((long) this.owner.originX + speed2);
						if (speed2 != 0L) {
							this.xStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - this.speed * timeElapsed % 1000L / this.speed;
						}
					}

					// The y axis measures its own elapsed time from yStepTime rather than the
					// shared shorter span.
					speed2 = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - this.yStepTime;
					long yStep = this.speed * speed2 / 1000L;
					if (yStep > 0L && dist > 0) {
						long d = yStep * MathUtil.sin(angle) / 16384L;
						if (dyTotal < 0) {
							d = -d;
						}

						this.y = (int) ((long) this.y + d);
						this.owner.originY = (int) ((long) this.owner.originY + d);
						if (d != 0L) {
							this.yStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - this.speed * speed2 % 1000L / this.speed;
						}
					}
				}
			} else if (this.owner.owner != null) {
				int dx = this.owner.owner.originX + this.owner.owner.type.ammoPositions[this.owner.slotIndex][this.owner.owner.facing][0] - this.x;
				int dy = this.owner.owner.originY + this.owner.owner.type.ammoPositions[this.owner.slotIndex][this.owner.owner.facing][1] - this.y;
				this.x += dx;
				this.y += dy;
				this.owner.originX += dx;
				this.owner.originY += dy;
			}

		}
	}

	/**
	 * Hands the building's target to the ammo, aims at that target's current position, sets state
	 * 2 and shows the sprites; the owner's owner must hold a non-null target.
	 */
	public void launch() {
		this.owner.target = this.owner.owner.target;
		this.setTarget(this.owner.target.position.x, this.owner.target.position.y);
		this.owner.state = 2;
		this.owner.mainSprite.setActive(true);
		if (this.owner.shadowSprite != null) {
			this.owner.shadowSprite.setActive(true);
		}

	}

	/**
	 * A live projectile that lands exactly on the target point dies first and then applies its hit
	 * through behavior.hitOnArrival().
	 */
	public void checkArrival() {
		if (this.owner instanceof Projectile && this.owner.health > 0 && this.owner.target != null && this.x == this.targetX && this.y == this.targetY) {
			this.owner.die();
			this.owner.behavior.hitOnArrival();
		}

	}
}
