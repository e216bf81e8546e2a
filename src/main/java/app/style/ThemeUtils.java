/*
 * Derives a themed Context for a view from its XML attributes. wrapWithStyle resolves the
 * materialThemeOverlay style through getStyleResId and wraps the context in a ContextThemeWrapper
 * with that style. It then applies the view's own theme from getThemeResId on top, so that theme
 * wins over the overlay.
 */
package app.style;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeUtils {

  public static final int[] THEME_ATTRS = new int[]{android.R.attr.theme, R.attr.theme};
  public static final int[] STYLE_ATTRS = new int[]{R.attr.materialThemeOverlay};

  public static int getThemeResId(Context context, AttributeSet attrs) {
    TypedArray ta = context.obtainStyledAttributes(attrs, THEME_ATTRS);
    int themeId = ta.getResourceId(0, 0);
    int themeAttrId = ta.getResourceId(1, 0);
    ta.recycle();

    // The platform attribute takes precedence; if neither is set, both reads default to 0, and 0
    // is returned, meaning no theme.
    return themeId == 0 ? themeAttrId : themeId;
  }

  public static int getStyleResId( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray ta = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
    int styleResId = ta.getResourceId(0, 0);
    ta.recycle();

    return styleResId;
  }

  public static Context wrapWithStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    int styleResId = ThemeUtils.getStyleResId(context, attrs, defStyleAttr, defStyleRes);
    // Skipping the wrap when the context already carries this style avoids stacking a second
    // wrapper with the same style.
    boolean useMaterialThemeOverlay = !(context instanceof ContextThemeWrapper) || ((ContextThemeWrapper)context).getThemeResId() != styleResId;

    if (styleResId != 0 && useMaterialThemeOverlay) {
      Context contextWrapper = new ContextThemeWrapper(context, styleResId);
      // the theme id is read from the original, unwrapped context
      int themeId = ThemeUtils.getThemeResId(context, attrs);
      if (themeId != 0) {
        // Passing true forces the theme's values to overwrite those already set by the overlay
        // style.
        contextWrapper.getTheme().applyStyle(themeId, true);
      }
      return contextWrapper;
    }

    return context;
  }


}
