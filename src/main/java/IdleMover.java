/**
 * Mover for units that never move (towers and the castle): the position stays in phase and
 * repeat, and a launch or arrival does nothing.
 */
public class IdleMover extends TimedAction {

	public IdleMover(Actor owner) {
		super(owner);
	}

	public void start() {
	}

	public void tick() {
	}

	public void finish() {
	}

}
