/**
 * A set of on/off slots kept as bits of one long. The canvas uses it for the keys pressed and
 * released in a frame (slot 0 confirm, 1 back, 2 fire, 3 up, 4 down, 5 left, 6 right), the tower
 * unlocks (slot = defender index) and Tile's flags.
 */
public class KeyState {

    private long bits;

    public KeyState() {
    }

    public KeyState(long bits) {
        this.bits = bits;
    }

    /**
     * A non-zero value sets the slot, zero clears it.
     */
    public void setKey(int slot, int value) {
        if (value != 0) {
            // 1L keeps the shift in 64 bits, so slots run 0 to 63. Java masks the shift count, so
            // slot 64 would alias slot 0.
            bits |= 1L << slot;
        } else {
            bits &= ~(1L << slot);
        }
    }

    /**
     * Reading a slot leaves it as it is, so a key can be tested more than once in a frame.
     */
    public boolean isPressed(int slot) {
        // Shift binds tighter than &, so this tests a single bit.
        return (bits & 1L << slot) != 0;
    }

    /**
     * True when no slot is set.
     */
    public boolean isEmpty() {
        return bits == 0;
    }

    public void clear() {
        bits = 0;
    }

    public long getBits() {
        return bits;
    }

    public void setBits(long bits) {
        this.bits = bits;
    }
}
