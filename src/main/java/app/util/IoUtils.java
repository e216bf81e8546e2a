/*
 * Null-tolerant close helpers; close just delegates to closeQuietly, so neither reports a close
 * failure.
 */
package app.util;

import java.io.Closeable;

public final class IoUtils {
    private IoUtils() {
    }

    /** Closes c if it is not null, ignoring what closing throws. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void close(Closeable c) {
        closeQuietly(c);
    }
}
