/**
 * Moves the owner toward a target at delay px per second, with phase and repeat holding the
 * current x and y.
 */
public class Mover extends TimedAction {
	private int targetX;
	private int targetY;

	public Mover(Actor owner) {
		super(owner);
	}

	public void setTarget(int x, int y) {
		this.targetX = x;
		this.targetY = y;
	}

	public void start() {
		// States 4, 5 and 8 freeze the owner in place.
		if (this.owner.state != 4 && this.owner.state != 5 && this.owner.state != 8) {
			if (this.owner.target != null) {
				if (this.startTime == 0L) {
					// Times are measured from battleTime; a zero stamp means the axis has not
					// started yet.
					this.startTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime;
				}

				if (this.endTime == 0L) {
					this.endTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime;
				}

				int dxTotal = this.targetX - this.phase;
				int dyTotal = this.targetY - this.repeat;
				int dist = MathUtil.approxDistance(this.phase, this.repeat, this.targetX, this.targetY);
				int angle = 0;
				if (dist > 0) {
					angle = MathUtil.angleOf(dyTotal, dist);
				}

				long timeElapsed = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - this.startTime;
				long timeElapsed2 = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - this.endTime;
				if (timeElapsed > timeElapsed2) {
					timeElapsed = timeElapsed2;
				}

				// E.g. delay 60 and 500 ms gives 30 px this step.
				long speed = this.delay * timeElapsed / 1000L;
				long speed2;
				if (dist <= speed) {
					int dx = this.targetX - this.phase;
					int dy = this.targetY - this.repeat;
					// The sub-pixel remainder in ms is kept by backdating the stamps, so no time
					// is lost on arrival.
					int mod = (int) (this.delay * timeElapsed % 1000L / this.delay);
					this.phase += dx;
					this.repeat += dy;
					this.owner.originX += dx;
					this.owner.originY += dy;
					this.startTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - (long) mod;
					this.endTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - (long) mod;
				} else {
					if (speed > 0L && dist > 0) {
						// Cos and sin are fixed-point with 16384 as one; sign comes from the
						// deltas since the angle uses only dy.
						speed2 = speed * MathUtil.cos(angle) / 16384L;
						if (dxTotal < 0) {
							speed2 = -speed2;
						}

						this.phase = (int) ((long) this.phase + speed2);
						this.owner.originX = (int) ((long) this.owner.originX + speed2);
						if (speed2 != 0L) {
							this.startTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - this.delay * timeElapsed % 1000L / this.delay;
						}
					}

					speed2 = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - this.endTime;
					long speed3 = this.delay * speed2 / 1000L;
					if (speed3 > 0L && dist > 0) {
						long d = speed3 * MathUtil.sin(angle) / 16384L;
						if (dyTotal < 0) {
							d = -d;
						}

						this.repeat = (int) ((long) this.repeat + d);
						this.owner.originY = (int) ((long) this.owner.originY + d);
						if (d != 0L) {
							this.endTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - this.delay * speed2 % 1000L / this.delay;
						}
					}
				}
			} else if (((Actor) this.owner).owner != null) {
				int dx = ((Actor) this.owner).owner.originX + ((Actor) this.owner).owner.type.ammoPositions[this.owner.slotIndex][((Actor) this.owner).owner.frame][0] - this.phase;
				int dy = ((Actor) this.owner).owner.originY + ((Actor) this.owner).owner.type.ammoPositions[this.owner.slotIndex][((Actor) this.owner).owner.frame][1] - this.repeat;
				this.phase += dx;
				this.repeat += dy;
				this.owner.originX += dx;
				this.owner.originY += dy;
			}

		}
	}

	public void tick() {
		// Needs a parent with a target; a null parent or target throws here.
		this.owner.target = ((Actor) this.owner).owner.target;
		this.setTarget(this.owner.target.position.phase, this.owner.target.position.repeat);
		this.owner.state = 2;
		this.owner.mainSprite.setActive(true);
		if (this.owner.overlaySprite != null) {
			this.owner.overlaySprite.setActive(true);
		}

	}

	public void finish() {
		if (this.owner instanceof Projectile && ((Actor) this.owner).health > 0 && this.owner.target != null && this.phase == this.targetX && this.repeat == this.targetY) {
			this.owner.die();
			this.owner.behavior.refresh();
		}

	}
}
