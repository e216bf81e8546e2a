package app.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.r_2;

import app.style.ThemeUtils;

import color.ThemeColors;

import compat.ButtonTints;

import font.ThemeAttributes;

import res.AttrIds;
import res.StyleIds;
import res.StyleableIds;

import theme.StyledAttributes;

public class MaterialCheckBox extends r_2 {
    public static final int DEF_STYLE_RES = StyleIds.checkBoxWidget;

    /**
     * Row order matters: the tint list uses the first row matching the view's state, and colors[i]
     * pairs with STATES[i].
     */
    public static final int[][] STATES = new int[][] {
        new int[] { android.R.attr.state_enabled, android.R.attr.state_checked },
        new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked },
        new int[] { -android.R.attr.state_enabled, android.R.attr.state_checked },
        new int[] { -android.R.attr.state_enabled, -android.R.attr.state_checked },
    };

    public ColorStateList tintList;

    public boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, AttrIds.checkBoxStyle);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(ThemeUtils.wrapWithStyle(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
        // Re-read after super so the styled attributes below come from the wrapped, themed
        // context.
        context = getContext();

        TypedArray a = StyledAttributes.obtain(context, attrs, StyleableIds.checkBox, defStyleAttr,
                DEF_STYLE_RES);

        if (a.hasValue(StyleableIds.checkBoxButtonTint)) {
            ButtonTints.setButtonTintList(this, ThemeAttributes.getColorStateList(context, a, StyleableIds.checkBoxButtonTint));
        }

        useMaterialThemeColors = a.getBoolean(StyleableIds.checkBoxUseMaterialThemeColors, false);

        // The TypedArray must not be read after this.
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached, so later theme changes are not picked up.
        if (tintList == null) {
            int colorPrimary = ThemeColors.getColor(this, AttrIds.colorPrimary);
            int colorOnSurface = ThemeColors.getColor(this, AttrIds.colorOnSurface);
            int colorSurface = ThemeColors.getColor(this, AttrIds.colorSurface);

            int[][] states = STATES;
            int[] colors = new int[states.length];
            colors[0] = ThemeColors.blend(colorSurface, colorPrimary, 1f);
            colors[1] = ThemeColors.blend(colorSurface, colorOnSurface, 0.54f);
            // Disabled rows use the same 0.38 ratio whether checked or not.
            colors[2] = ThemeColors.blend(colorSurface, colorOnSurface, 0.38f);
            colors[3] = ThemeColors.blend(colorSurface, colorOnSurface, 0.38f);

            tintList = new ColorStateList(states, colors);
        }
        return tintList;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applied on attach rather than in the constructor, and only when no tint is set, so an
        // explicit buttonTint from XML wins.
        if (this.useMaterialThemeColors && ButtonTints.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            ButtonTints.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Turning the flag off clears any tint, including one set from XML.
            ButtonTints.setButtonTintList(this, null);
        }
    }
}
