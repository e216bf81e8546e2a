/*
 * A ConstraintLayout that places its children on a circle of the given radius around the child
 * whose id is f_2.b, spacing them evenly by angle. Children tagged "skip" and that centre view are
 * left in place. Adding or removing a child posts one deferred re-arrangement, while inflation,
 * setRadius and the posted task rebuild the constraints at once.
 */
package ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import l0.x_2;

import o3.g_2;
import o3.i_2;

import q2.f_2;
import q2.h_2;
import q2.l_2;

public class RadialLayout extends ConstraintLayout {
    public int radius;
    public final  Runnable arrangeRunnable = new Runnable() {
        @Override
        public void run() {
            arrangeChildren();
        }
    };

    public g_2 background;
    public RadialLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadialLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The view inflates its own content before it reads attributes, then installs the
        // background drawable.
        LayoutInflater.from(context).inflate(h_2.h, this);
        x_2.t0(this, createBackground());
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                l_2.l2, defStyle, 0);
        // Radius defaults to 0 when the attribute is absent; the TypedArray must be recycled after
        // reading.
        radius = attributes.getDimensionPixelSize(l_2.m2, 0);
        attributes.recycle();
    }

    public static boolean isSkipView(View view) {
        return "skip".equals(view.getTag());
    }

    @Override public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        // Circular constraints refer to children by id, so a child without one gets a generated
        // id.
        if (child.getId() == View.NO_ID) {
            final int generatedId = x_2.l();
            child.setId(generatedId);
        }

        scheduleArrange();
    }

    @Override public void onFinishInflate() {
        super.onFinishInflate();

        arrangeChildren();
    }

    @Override public void onViewRemoved(View child) {
        super.onViewRemoved(child);

        scheduleArrange();
    }

    @Override public void setBackgroundColor(int color) {
        background.X(ColorStateList.valueOf(color));
    }

    public final Drawable createBackground() {
        background = new g_2();
        background.V(new i_2(0.5f));
        background.X(ColorStateList.valueOf(Color.WHITE));
        return background;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
        arrangeChildren();
    }

    public void arrangeChildren() {
        final int childCount = getChildCount();
        // Starts at 1 so that the centre view, as well as each skip-tagged child, is left out of
        // the divisor.
        int skipChildren = 1;
        for (int i = 0; i < childCount; i++) {
            if (isSkipView(getChildAt(i))) {
                skipChildren++;
            }
        }

        ConstraintSet set = new ConstraintSet();
        set.g(this);

        float angle = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            final int childId = child.getId();
            if (childId != f_2.b && !isSkipView(child)) {
                set.constrainCircle(child.getId(), f_2.b, radius, angle);
                // With five children, one the centre and one skipped, the step is 360 / 3, giving
                // angles 0, 120 and 240.
                angle += 360.0F / (childCount - skipChildren);
            }
        }

        set.c(this);
    }

    /**
     * Removing before posting collapses several adds or removals into one pass; when the view is
     * detached there is no handler and nothing is scheduled.
     */
    public final void scheduleArrange() {
        final Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(arrangeRunnable);
            handler.post(arrangeRunnable);
        }
    }

}
