package screen;

import android.content.Context;

/** Screen measurements. */
public class Job {
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
