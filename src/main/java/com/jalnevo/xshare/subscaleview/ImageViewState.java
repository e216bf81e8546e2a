package com.jalnevo.xshare.subscaleview;

import android.graphics.PointF;

import java.io.Serializable;

public class ImageViewState implements Serializable {

    private static final long serialVersionUID = -6367152727558844708L;

    private final float scale;
    private final float centerX;
    private final float centerY;
    private final int orientation;

    /**
     * Creates and initialises a new immutable ImageViewState object, representing the current rotation and zoom of
     * an image view.
     * @param scale the current scale.
     * @param center the current center point.
     * @param orientation the current orientation.
     */
    public ImageViewState(float scale, PointF center, int orientation) {
        // The center must not be null. Its coordinates are copied, so later changes to the passed
        // PointF never reach this state.
        this.scale = scale;
        this.centerX = center.x;
        this.centerY = center.y;
        this.orientation = orientation;
    }

    public float getScale() {
        return scale;
    }

    public PointF getCenter() {
        // A new PointF on every call, so callers can change it without altering this state.
        return new PointF(centerX, centerY);
    }

    public int getOrientation() {
        return orientation;
    }
}
