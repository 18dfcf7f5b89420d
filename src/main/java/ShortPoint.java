/**
 * Coordinate pair narrowed to short; values outside that range wrap around.
 */
public class ShortPoint {

	public short x, y;
	
	public ShortPoint(int x, int y) {
		this.x = (short)x;
		this.y = (short)y;
	}
	
}
