// Stand-in for the RealtimeBlurView library (mmin18, not served on Maven Central): no blur is
// computed; the view fills itself with its overlay colour (realtimeOverlayColor, default
// translucent white) so the bars it backs stay readable over the list.
package com.jalnevo.xshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class RealtimeBlurView extends View {
    private int overlayColor = 0xAAFFFFFF;
    private View decorView;

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            overlayColor = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "realtimeOverlayColor", overlayColor);
        }
    }

    /** The view whose content the real library blurs; kept, but nothing is drawn from it. */
    public void setDecorView(View decorView) {
        this.decorView = decorView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(overlayColor);
    }
}
