// Stand-in for the photo-viewer library's view (not served): the fitted view above, with no zoom.
package com.jalnevo.xshare.subscaleview.photoview;

import android.content.Context;
import android.util.AttributeSet;

import com.jalnevo.xshare.subscaleview.SubsamplingScaleImageView;

/**
 * Image view of a preview page: the fitted image view, whose minimum scale FingerDragHelper reads
 * as getMinimumScale.
 */
public class PhotoView extends SubsamplingScaleImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getMinimumScale() {
        return getMinScale();
    }
}
