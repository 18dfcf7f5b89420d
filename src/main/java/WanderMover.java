/**
 * Same timed movement as HomingMover, but movement stops once health is at or below the first
 * threshold, and there is no snap when reaching the target.
 */
public class WanderMover extends TimedAction {
	
	public WanderMover(Actor owner) {
		super(owner);
	}
	
	public void start() {
		if (owner.state == 4 || 
				owner.state == 5 ||
				owner.state == 8) return;
		
		// Target homing sequence
		if (owner.target != null) {
			if (startTime == 0L) {
				startTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime;
			}
			if (endTime == 0L) {
				endTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime;
			}

			// Use the smaller of the X and Y elapsed times
			long velocityX = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - startTime;
			long velocityY = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - endTime;
			long timeElapsed = (velocityX > velocityY) ? velocityY : velocityX;
			
			// Example: delay 120 over 500 ms gives 60 units before the scale by cos.
			long xTotal = ((delay) * timeElapsed) / 1000L;
			if (xTotal > 0 && owner.health > owner.type.healthThresholds[0]) {
				int offX = (int)(xTotal * MathUtil.cos(owner.angle) / 16384L);
				if (owner.dx < 0) {
					offX = -offX;
				}
				phase += offX;
				owner.originX += offX;
				// Keeps the leftover ms so fractional progress is not lost. Needs delay to be
				// nonzero.
				if (offX != 0) startTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - (((delay) * timeElapsed) % 1000L) / delay;
			}
			
			long yTotal = ((delay) * (BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - endTime)) / 1000L;
			if (yTotal > 0 && owner.health > owner.type.healthThresholds[0]) {
				int offY = (int)(yTotal * MathUtil.sin(owner.angle) / 16384L);
				if (owner.dy < 0) {
					offY = -offY;
				}
				repeat += offY;
				owner.originY += offY;
				if (offY != 0) endTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - (((delay) * (BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - endTime)) % 1000L) / delay;
			}
		} else if (((Actor)owner).owner != null) {
			// Snap to the base's anchor point
			int dX = ((((Actor)owner).owner.originX + ((Actor)owner).owner.type.ammoPositions[owner.slotIndex][((Actor)owner).owner.frame][0]) - phase);
			int dY = ((((Actor)owner).owner.originY + ((Actor)owner).owner.type.ammoPositions[owner.slotIndex][((Actor)owner).owner.frame][1]) - repeat);
			
			// Apply movement to position and phase offset
			phase += dX;
			repeat += dY;
			
			owner.originX += dX;
			owner.originY += dY;
		}
	}

	/**
	 * Needs a base to be set; otherwise this throws.
	 */
	public void tick() {
		// Assign target from base
		owner.target = ((Actor)owner).owner.target;
		
		// Set state to move
		owner.state = 2;
		owner.mainSprite.setActive(true);
		if (owner.overlaySprite != null) {
			owner.overlaySprite.setActive(true);
		}
	}

	/**
	 * Left empty on purpose; arriving at the target triggers nothing.
	 */
	public void finish() {
	}

}
