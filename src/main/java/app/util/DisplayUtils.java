/*
 * Looks up system bar heights by resource name in the "android" package. There is an instance form
 * bound to one context and a static form taking the context per call.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Heights of the system bars, read from the platform's own dimensions.
 */
public class DisplayUtils {
    public Context context;

    public DisplayUtils(Context context) {
        this.context = context;
    }

    public int getStatusBarHeight() {
        return getSystemDimen(context, "status_bar_height");
    }

    public int getNavigationBarHeight() {
        return getNavigationBarHeight(context);
    }

    /**
     * The navigation bar height the device defines; 0 where it defines none.
     */
    public static int getNavigationBarHeight(Context context) {
        return getSystemDimen(context, "navigation_bar_height");
    }

    public static int getSystemDimen(Context context, String name) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when no such dimension exists, which is why the result below
        // falls back to 0.
        int id = res.getIdentifier(name, "dimen", "android");
        // For example, a device without a navigation_bar_height resource yields 0 instead of
        // throwing Resources.NotFoundException.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
