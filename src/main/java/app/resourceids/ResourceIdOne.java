/*
 * Exposes one integer resource identifier as a compile-time constant for other code.
 */
package app.resourceids;

public final class ResourceIdOne {
    public static final int resourceId = 0x7f090228;
}
