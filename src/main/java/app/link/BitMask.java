/*
 * Holds a set of flags as the bits of one int, indexed by bit position.
 */
package app.link;

public class BitMask {
    public int bits;

    public void setBit(int bit) {
        bits |= 1 << bit;
    }

    public void clearBit(int bit) {
        bits &= ~(1 << bit);
    }

    public boolean isEmpty() {
        return bits == 0;
    }
}
