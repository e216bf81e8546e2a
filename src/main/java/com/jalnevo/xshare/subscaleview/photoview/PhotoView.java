package com.jalnevo.xshare.subscaleview.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of a preview page. It shows the image fitted to the view (no zoom gestures), so its
 * zoom scale stays at the minimum; it counts the fingers of the current touch for FingerDragHelper.
 */
public class PhotoView extends AppCompatImageView {

    private float minimumScale = 1f;
    private float scale = minimumScale;
    private int maxTouchCount;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public float getScale() {
        return scale;
    }

    public float getMinimumScale() {
        return minimumScale;
    }

    /**
     * Most fingers down at once during the current touch; 0 when none is down.
     */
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
