/*
 * Mutable holder for one enabled flag, read and written directly.
 */
package app.core;

public class EnabledState {
    public boolean enabled;
}
