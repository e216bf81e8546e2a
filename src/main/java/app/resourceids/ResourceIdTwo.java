/*
 * Exposes another integer resource identifier as a compile-time constant for other code.
 */
package app.resourceids;

public final class ResourceIdTwo {
    public static final int resourceId = 0x7f0f0163;
}
