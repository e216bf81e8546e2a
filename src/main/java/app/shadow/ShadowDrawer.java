/*
 * Draws soft shadows on a canvas. drawCornerShadow fills a radial gradient over a corner arc, and
 * drawEdgeShadow fills a vertical linear gradient over a rectangle. Both take a matrix that is
 * applied between save and restore. Three shades of one color, with alpha 68, 20 and 0, feed both
 * gradients and are set by setShadowColor. The color and position arrays are static and rewritten
 * on every call, so each call fills them just before building its shader.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowDrawer {

    /**
     * Shared by all instances and overwritten by each edge draw.
     */
    public static final int[] SHADOW_COLORS_3 = new int[3];

    public static final float[] SHADOW_POSITIONS_3 = new float[]{0.0f, .5f, 1f};

    public static final int[] SHADOW_COLORS_4 = new int[4];

    /**
     * Entries 1 and 2 are replaced on each corner draw with the positions computed for that
     * corner.
     */
    public static final float[] SHADOW_POSITIONS_4 = new float[]{0f, 0f, .5f, 1f};

    /**
     * Reused for each outer corner and rewound before it is rebuilt.
     */
    public final Path arcPath = new Path();

    public Paint clipPaint = new Paint();

    public final Paint shadowPaint = new Paint();

    public final Paint radialPaint;

    public final Paint linearPaint;

    public int darkColor;

    public int midColor;

    public int lightColor;

    public ShadowDrawer() {
        this(Color.BLACK);
    }

    /**
     * shadowPaint is created by its field initializer before this body runs, so setShadowColor can
     * set its color here. linearPaint copies the dither flag and fill style of radialPaint.
     */
    public ShadowDrawer(int shadowColor) {
        setShadowColor(shadowColor);

        clipPaint.setColor(Color.TRANSPARENT);

        radialPaint = new Paint(Paint.DITHER_FLAG);
        radialPaint.setStyle(Paint.Style.FILL);

        linearPaint = new Paint(radialPaint);
    }

    /**
     * A negative sweep draws an inside corner: the gradient runs from light to dark outward, with
     * no clipping and no growth of the bounds. Otherwise, the corner wedge is traced from the
     * original bounds, the bounds grow by shadowRadius on each side, and the wedge is clipped out
     * so only the ring around it is shaded. The caller's RectF is changed in that case.
     */
    public void drawCornerShadow(Canvas canvas, Matrix matrix, RectF shadowBounds,
                                    int shadowRadius, float startAngle, float sweepAngle) {
        boolean drawInsideCorner = sweepAngle < 0;
        Path shadowPath = arcPath;
        if (drawInsideCorner) {
            SHADOW_COLORS_4[0] = 0;
            SHADOW_COLORS_4[1] = lightColor;
            SHADOW_COLORS_4[2] = midColor;
            SHADOW_COLORS_4[3] = darkColor;
        } else {
            shadowPath.rewind();
            shadowPath.moveTo(shadowBounds.centerX(), shadowBounds.centerY());
            shadowPath.arcTo(shadowBounds, startAngle, sweepAngle);
            shadowPath.close();
            float inset = -shadowRadius;
            // A negative inset grows the rectangle. For example, a 24-wide box with shadowRadius 8
            // becomes 40 wide.
            shadowBounds.inset(inset, inset);

            SHADOW_COLORS_4[0] = 0;
            SHADOW_COLORS_4[1] = darkColor;
            SHADOW_COLORS_4[2] = midColor;
            SHADOW_COLORS_4[3] = lightColor;
        }

        // Returns without drawing when the bounds have no width; for an outer corner, the caller's
        // bounds have already grown by then.
        float radius = shadowBounds.width() / 2f;
        if (radius <= 0) {
            return;
        }
        // Gradient stops at shadowPos and midway to the edge. For example, radius 20 with
        // shadowRadius 8 gives 0.6 and 0.8, so the shadow fades dark to mid to light between 60%
        // and 100% of the radius.
        float shadowPos = 1f - (shadowRadius / radius);
        float cornerShadowMidPosition = shadowPos + ((1f - shadowPos) / 2f);
        SHADOW_POSITIONS_4[1] = shadowPos;
        SHADOW_POSITIONS_4[2] = cornerShadowMidPosition;

        radialPaint.setShader(new RadialGradient(
                shadowBounds.centerX(),
                shadowBounds.centerY(),
                radius,
                SHADOW_COLORS_4,
                SHADOW_POSITIONS_4,
                Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(matrix);
        if (!drawInsideCorner) {
            // DIFFERENCE removes the corner wedge from the drawable area, so the shadow arc does
            // not paint over it.
            canvas.clipPath(shadowPath, Region.Op.DIFFERENCE);
            canvas.drawPath(shadowPath, clipPaint);
        }
        canvas.drawArc(shadowBounds, startAngle, sweepAngle, true, radialPaint);
        canvas.restore();
    }

    public void drawEdgeShadow(Canvas canvas, Matrix matrix, RectF bounds,
                                  int shadowRadius) {
        // Growing the bottom and then moving the box up by the same amount leaves the bottom where
        // it was and raises the top by shadowRadius. For example, top 10 and bottom 20 with radius
        // 5 become 5 and 20. The caller's RectF is changed.
        bounds.bottom += shadowRadius;
        bounds.offset(0f, -shadowRadius);
        float leftX = bounds.left;
        float top = bounds.top;
        // The gradient runs from fully transparent at the top to the darkest shade at the bottom,
        // at positions 0, 0.5 and 1.
        SHADOW_COLORS_3[0] = lightColor;
        SHADOW_COLORS_3[1] = midColor;
        SHADOW_COLORS_3[2] = darkColor;
        linearPaint.setShader(new LinearGradient(
                leftX,
                top,
                leftX,
                bounds.bottom,
                SHADOW_COLORS_3,
                SHADOW_POSITIONS_3,
                Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(bounds, linearPaint);
        canvas.restore();
    }

    public Paint getPaint() {
        return shadowPaint;
    }

    /**
     * Keeps the color's RGB and sets alpha to 68, 20 and 0 for the three shades; shadowPaint takes
     * the darkest one.
     */
    public void setShadowColor(int color) {
        darkColor = ColorUtils.setAlphaComponent(color, 68);
        midColor = ColorUtils.setAlphaComponent(color, 20);
        lightColor = ColorUtils.setAlphaComponent(color, 0);
        shadowPaint.setColor(darkColor);
    }
}
