/*
 * Converts dp values and dimension resource ids to whole pixels with the application context's
 * resources, truncating any fraction.
 */
package app.util;

import android.util.TypedValue;

import com.jalnevo.xshare.XShareApp;

public class DimenUtils {
    public static int dpToPx(float f) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, XShareApp.appContext.getResources().getDisplayMetrics());
    }

    public static int getDimenPx(int i) {
        return XShareApp.appContext.getResources().getDimensionPixelOffset(i);
    }
}
