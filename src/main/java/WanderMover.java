/**
 * Same timed movement as HomingMover, but movement stops once health is at or below the first
 * threshold, and there is no snap when reaching the target.
 */
public class WanderMover extends TimedAction {
	
	public WanderMover(Actor owner) {
		super(owner);
	}
	
	public void move() {
		if (owner.state == 4 || 
				owner.state == 5 ||
				owner.state == 8) return;
		
		// Target homing sequence
		if (owner.target != null) {
			if (xStepTime == 0L) {
				xStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
			}
			if (yStepTime == 0L) {
				yStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
			}

			// Use the smaller of the X and Y elapsed times
			long elapsedX = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - xStepTime;
			long elapsedY = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - yStepTime;
			long timeElapsed = (elapsedX > elapsedY) ? elapsedY : elapsedX;
			
			// Example: speed 120 over 500 ms gives 60 units before the scale by cos.
			long xTotal = ((speed) * timeElapsed) / 1000L;
			if (xTotal > 0 && owner.health > owner.type.healthThresholds[0]) {
				int offX = (int)(xTotal * MathUtil.cos(owner.angle) / 16384L);
				if (owner.dx < 0) {
					offX = -offX;
				}
				x += offX;
				owner.originX += offX;
				// Keeps the leftover ms so fractional progress is not lost. Needs speed to be
				// nonzero.
				if (offX != 0) xStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - (((speed) * timeElapsed) % 1000L) / speed;
			}
			
			long yTotal = ((speed) * (BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - yStepTime)) / 1000L;
			if (yTotal > 0 && owner.health > owner.type.healthThresholds[0]) {
				int offY = (int)(yTotal * MathUtil.sin(owner.angle) / 16384L);
				if (owner.dy < 0) {
					offY = -offY;
				}
				y += offY;
				owner.originY += offY;
				if (offY != 0) yStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - (((speed) * (BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - yStepTime)) % 1000L) / speed;
			}
		} else if (owner.owner != null) {
			// Snap to the base's anchor point
			int dX = ((owner.owner.originX + owner.owner.type.ammoPositions[owner.slotIndex][owner.owner.facing][0]) - x);
			int dY = ((owner.owner.originY + owner.owner.type.ammoPositions[owner.slotIndex][owner.owner.facing][1]) - y);
			
			// Apply movement to position and origin
			x += dX;
			y += dY;
			
			owner.originX += dX;
			owner.originY += dY;
		}
	}

	/**
	 * Needs a base to be set; otherwise this throws.
	 */
	public void launch() {
		// Assign target from base
		owner.target = owner.owner.target;
		
		// Set state to move
		owner.state = 2;
		owner.mainSprite.setActive(true);
		if (owner.shadowSprite != null) {
			owner.shadowSprite.setActive(true);
		}
	}

	/**
	 * Left empty on purpose; arriving at the target triggers nothing.
	 */
	public void checkArrival() {
	}

}
