package util;

import android.view.View;

/**
 * View helpers used by the image preview.
 */
public class ViewUtils {

    public static void setScrollY(View view, int y) {
        view.setScrollY(y);
    }
}
