// Stand-in for the subsampling image-viewer library's view (not served): the image is shown
// fitted, with no zoom or subsampling.
package com.jalnevo.xshare.subscaleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view for very large images, first child of a preview page. Shown fitted (no zoom
 * gestures), so its scale is its minimum scale; h tells FingerDragHelper that the image is at its
 * top or bottom edge, which a fitted image always is; it counts the fingers of the current touch.
 */
public class SubsamplingScaleImageView extends AppCompatImageView {

    public boolean h = true;
    private float minScale = 1f;
    private float scale = minScale;
    private int maxTouchCount;

    public SubsamplingScaleImageView(Context context) {
        this(context, null);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public float getScale() {
        return scale;
    }

    public float getMinScale() {
        return minScale;
    }

    public int getMaxTouchCount() {
        return maxTouchCount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                maxTouchCount = Math.max(maxTouchCount, event.getPointerCount());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                maxTouchCount = 0;
                break;
        }
        super.onTouchEvent(event);
        return true;
    }
}
