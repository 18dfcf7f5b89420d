/**
 * Mover for units that never move (towers and the castle): the position stays at x and y,
 * and a launch or arrival does nothing.
 */
public class IdleMover extends TimedAction {

	public IdleMover(Actor owner) {
		super(owner);
	}

	/**
	 * The position never changes and this mover never detects an arrival.
	 */
	public void move() {
	}

	public void launch() {
	}

	public void checkArrival() {
	}

}
