/*
 * Reads night mode from the given context's current configuration, not from any stored setting.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;

public class NightModeUtils {
    /**
     * True when the context's configuration is in night (dark) mode.
     */
    public static boolean isNightMode(Context context) {
        // Only the night bits are compared, so UI_MODE_NIGHT_UNDEFINED counts as not night.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
