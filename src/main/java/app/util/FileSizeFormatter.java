/*
 * Thin wrappers over the platform size formatter plus a label-with-count helper; formatSize and
 * format are the same.
 */
package app.util;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Byte counts and counted labels as the lists and tabs show them.
 */
public class FileSizeFormatter {
    /**
     * The platform's short-form size, e.g. 1500 bytes gives "1.50 kB".
     */
    public static String format(Context context, long bytes) {
        // The platform decides units and rounding and uses the context's locale for the digits.
        return Formatter.formatFileSize(context, bytes);
    }

    public static String formatSize(Context context, long bytes) {
        return format(context, bytes);
    }

    /**
     * A tab label followed by its item count, e.g. "Camera(12)".
     */
    public static String formatWithCount(String label, int count) {
        // The count is appended as-is, so 0 gives "Camera(0)".
        return label + "(" + count + ")";
    }
}
