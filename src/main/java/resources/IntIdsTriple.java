/*
 * Holds three consecutive int constants, each assigned once in a static initializer.
 */
package resources;

public final class IntIdsTriple {

    public static final int firstId;

    public static final int secondId;

    public static final int thirdId;

    static {
        firstId = 0x7f0700a2;
        secondId = 0x7f0700a3;
        thirdId = 0x7f0700a4;
    }
}
