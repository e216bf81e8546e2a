package shape;

import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.ShapePath;

/**
 * Edge with a circular cradle cut into it. The cradle is joined to the straight edge by two
 * rounded corners whose radius grows with the interpolation progress.
 */
public class CradleShape extends EdgeTreatment implements Cloneable {
    public float cornerRadius;
    public float cradleWidth;
    public float cradleDepth;
    public float cradleVerticalOffset;
    public float horizontalOffset;

    @Override
    public void getEdgePath(float width, float center, float progress, ShapePath bg) {
        final float cornerRadius = this.cornerRadius;
        final float cradleWidth = this.cradleWidth;
        final float cradleDepth = this.cradleDepth;
        final float cradleVerticalOffset = this.cradleVerticalOffset;
        // A zero depth always gives one straight segment to width, whatever the other values are.
        if (cradleDepth == 0) {
            bg.lineTo(width, 0F);
            return;
        }

        // radius of the cradle's circle
        final float d = (cradleWidth * 2 + cradleDepth) / 2;
        // d works out to cradleWidth + cradleDepth / 2, so a width of 10 and a depth of 4 give 12.
        // The corner radius scales with progress and is zero at progress 0.
        final float cr = cornerRadius * progress;
        // x-coordinate of the cradle's centre
        final float middle = center + horizontalOffset;
        // At progress 0 this equals d, and at progress 1 it equals cradleVerticalOffset, so the
        // cradle rises into the edge as progress grows.
        final float y_left_height =
                cradleVerticalOffset * progress + (1 - progress) * d; // vertical offset of the cradle's centre

        // This also covers progress 0. Once the offset reaches d, the square root below would get
        // zero or a negative value.
        if (y_left_height / d >= 1) { // the cradle does not reach into the edge
            bg.lineTo(width, 0);
            return; // just draw a straight edge
        }

        // Worked example: d 12, cr 2 and offset 6 give a shifted offset of 8, l = sqrt(196 - 64) ≈
        // 11.49 and leftAngle = atan(11.49 / 8) ≈ 55.1 degrees.
        final float y_left_height_cr = y_left_height + cr;
        // half the distance between the centres of the two rounded corners
        final float l =
                (float)
                        Math.sqrt(
                                (d + cr) * (d + cr)
                                        - y_left_height_cr * y_left_height_cr);

        final float leftEdge = middle - l;
        final float rightEdge = middle + l;
        final float leftAngle = (float) Math.toDegrees(Math.atan(l / y_left_height_cr));
        // With leftAngle ≈ 55.1 this is ≈ 34.9, so the cradle call starts at ≈ 145.1 and gets ≈
        // -110.2 as its last argument.
        final float angleBetweenCornerAndCradle = 90 - leftAngle;

        // Left corner
        bg.lineTo(leftEdge, 0F);
        // The first four arguments bound a 2cr square centred at (leftEdge, cr). The last two are
        // angles in degrees. The right corner mirrors this.
        bg.addArc(
                leftEdge - cr,
                0,
                leftEdge + cr,
                cr * 2,
                270F,
                leftAngle);

        // Cradle
        bg.addArc(
                middle - d,
                -y_left_height - d,
                middle + d,
                -y_left_height + d,
                (180f - angleBetweenCornerAndCradle),
                angleBetweenCornerAndCradle * 2 - 180F);

        // Right corner
        bg.addArc(
                rightEdge - cr,
                0F,
                rightEdge + cr,
                cr * 2F,
                (270F - leftAngle),
                leftAngle
        );

        // close the curve
        bg.lineTo(width, 0);
    }



    public float getCradleVerticalOffset() {
        return cradleVerticalOffset;
    }

    public float getCradleWidth() {
        return cradleWidth;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public float getCradleDepth() {
        return cradleDepth;
    }

    /**
     * Sets the cradle vertical offset measured from the centre of the cradle's semi-circle to the
     * top of the sides.
     *
     * <p>This value must not be negative.
     */
    public void setCradleVerticalOffset(float cradleVerticalOffset) {
        // Zero is accepted. Only negative values throw.
        if (cradleVerticalOffset < 0) {
            throw new IllegalArgumentException("cradleVerticalOffset must be positive.");
        }
        this.cradleVerticalOffset= cradleVerticalOffset;
    }

    public void setCradleWidth(float cradleWidth) {
        this.cradleWidth = cradleWidth;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setCradleDepth(float cradleDepth) {
        this.cradleDepth = cradleDepth;
    }

    public void setHorizontalOffset(float offset) {
        this.horizontalOffset = offset;
    }
}
