/*
 * Holds a single int constant, assigned once in a static initializer.
 */
package resources;

public final class IntIdsSingle {

    public static final int idValue;

    static {
        idValue = 0x7f0402fb;
    }
}
