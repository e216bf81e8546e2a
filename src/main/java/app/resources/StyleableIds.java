package app.resources;

import com.jalnevo.xshare.R;

/**
 * The custom views' attribute arrays (res/values/attrs_utils.xml); the views read them by index.
 */
public class StyleableIds {
    /**
     * Each alias refers to the same array object as the generated R field, not a copy, so its
     * indexes match the generated styleable index constants.
     */
    public static final int[] shapeAttrs = R.styleable.shapeAttrs;
    public static final int[] circleProgress = R.styleable.circleProgress;
    public static final int[] textAttrs = R.styleable.textAttrs;
    public static final int[] colorAttrs = R.styleable.colorAttrs;
}
