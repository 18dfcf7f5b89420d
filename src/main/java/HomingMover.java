public class HomingMover extends TimedAction {
	
	public HomingMover(Actor owner) {
		super(owner);
	}
	
	/**
	 * Does nothing in states 4, 5 and 8. Moves toward the target when there is one; otherwise
	 * stays pinned to the base's anchor point.
	 */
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
			
			// Distance is speed units per second times elapsed ms. Example: speed 120 over 500 ms
			// gives 60.
			long xTotal = ((speed) * timeElapsed) / 1000L;
			// Once the step would cover the distance, it snaps straight onto the target and returns.
			if (owner.distance <= xTotal) {
				// Jump to target directly
				int offsetX = owner.target.position.x - x;
				int offsetY = owner.target.position.y - y;
				
				x += offsetX;
				owner.originX += offsetX;
				y += offsetY;
				owner.originY += offsetY;
				
				// Reset progress to current time
				xStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - (((speed) * timeElapsed) % 1000L) / speed;
				
				// Same for the Y timer
				yStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - (((speed) * timeElapsed) % 1000L) / speed;
				
				return;
			}
			if (xTotal > 0 && owner.health > 0) {
				// cos and sin are scaled by 16384, so dividing brings the result back to pixels.
				int offX = (int)(xTotal * MathUtil.cos(owner.angle) / 16384L);
				if (owner.dx < 0) {
					offX = -offX;
				}
				x += offX;
				owner.originX += offX;
				// The timer only moves when a pixel was actually moved, so small steps add up over
				// time.
				if (offX != 0) xStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - (((speed) * timeElapsed) % 1000L) / speed;
			}
			
			long yTotal = ((speed) * (BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime - yStepTime)) / 1000L;
			if (yTotal > 0 && owner.health > 0) {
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
	 * Arrival means within 15 pixels of the target on both axes.
	 */
	public void checkArrival() {
		// Check if we reached the destination
		if (owner.health > 0 && 
				owner.target != null && 
				x >= owner.target.position.x - 15 && x <= owner.target.position.x + 15 && 
				y >= owner.target.position.y - 15 && y <= owner.target.position.y + 15) {
			owner.die();
			
			// Tick the owner's action if the target is still alive
			if (owner.target.health > 0) {
				owner.behavior.hitOnArrival();
			}
		}
	}

}
