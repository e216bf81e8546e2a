/*
 * Static helpers treat an int as a set of bit flags: withBit(0, 3) sets bit 3 giving 8, then
 * isSet(8, 3) is true and intersects(8, 12) is true.
 */
package app.share3;

public class CacheValidator {
    public static int none() {
        return 0;
    }

    public static boolean isEmpty(int flags) {
        return flags == 0;
    }

    public static boolean intersects(int flags, int mask) {
        return (flags & mask) != 0;
    }

    public static boolean isSet(int flags, int bitPosition) {
        return (flags & (1 << bitPosition)) != 0;
    }

    public static int withBit(int flags, int bitPosition) {
        return flags | (1 << bitPosition);
    }
}
