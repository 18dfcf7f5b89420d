public class HomingMover extends TimedAction {
	
	public HomingMover(Actor owner) {
		super(owner);
	}
	
	/**
	 * Does nothing in states 4, 5 and 8. Moves toward the target when there is one; otherwise
	 * stays pinned to the base's anchor point.
	 */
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
			
			// Distance is delay units per second times elapsed ms. Example: delay 120 over 500 ms
			// gives 60.
			long xTotal = ((delay) * timeElapsed) / 1000L;
			// Once the step would cover the distance, it snaps straight onto the target and returns.
			if (owner.distance <= xTotal) {
				// Jump to target directly
				int offsetX = owner.target.position.phase - phase;
				int offsetY = owner.target.position.repeat - repeat;
				
				phase += offsetX;
				owner.originX += offsetX;
				repeat += offsetY;
				owner.originY += offsetY;
				
				// Reset progress to current time
				startTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - (((delay) * timeElapsed) % 1000L) / delay;
				
				// Same for the Y timer
				endTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - (((delay) * timeElapsed) % 1000L) / delay;
				
				return;
			}
			if (xTotal > 0 && owner.health > 0) {
				// cos and sin are scaled by 16384, so dividing brings the result back to pixels.
				int offX = (int)(xTotal * MathUtil.cos(owner.angle) / 16384L);
				if (owner.dx < 0) {
					offX = -offX;
				}
				phase += offX;
				owner.originX += offX;
				// The timer only moves when a pixel was actually moved, so small steps add up over
				// time.
				if (offX != 0) startTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - (((delay) * timeElapsed) % 1000L) / delay;
			}
			
			long yTotal = ((delay) * (BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime - endTime)) / 1000L;
			if (yTotal > 0 && owner.health > 0) {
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
	 * Arrival means within 15 pixels of the target on both axes.
	 */
	public void finish() {
		// Check if we reached the destination
		if (((Actor)owner).health > 0 && 
				owner.target != null && 
				phase >= owner.target.position.phase - 15 && phase <= owner.target.position.phase + 15 && 
				repeat >= owner.target.position.repeat - 15 && repeat <= owner.target.position.repeat + 15) {
			owner.die();
			
			// Tick the owner's action if the target is still alive
			if (((Actor)owner.target).health > 0) {
				owner.behavior.refresh();
			}
		}
	}

}
