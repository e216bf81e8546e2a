/*
 * A ViewPager that lets the whole pager follow the finger when a drag runs past the first or last
 * page. It moves at half the finger's speed and fades the hosting ImagePreviewActivity's
 * background as it goes. onTouchEvent tracks the gesture in downX, dragOffset and dragging. On
 * release, settleDrag decides from dragOffset whether to call the listener's onNext or onPrevious,
 * then springs the pager back and restores full background alpha.
 */
package com.jalnevo.xshare.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.viewpager.widget.ViewPager;

import com.jalnevo.xshare.imageviewer.ImagePreviewActivity;

public class BounceViewPager extends ViewPager {

    /**
     * true once the pager has been dragged past its edge.
     */
    public boolean dragging = false;

    /**
     * Its left edge is the position the pager springs back to.
     */
    public Rect bounds = new Rect();

    /**
     * X of the first move event of the current gesture. A value of 0 means it is not yet recorded,
     * and it is reset after every release or cancel.
     */
    public float downX = 0;
    /**
     * Half the finger's travel from downX; positive when the finger moves left.
     */
    public int dragOffset = 0;

    public BounceViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Notifies the listener if dragged far enough and springs back.
     */
    public void settleDrag(int dragOffset) {
        if (listener != null) {
            // The threshold is a sixth of the width. At 1080 px, an offset above 180 calls onNext
            // and one below -180 calls onPrevious. Anything between only springs back.
            if (dragOffset > getWidth() / 6) {
                listener.onNext();
            } else if (dragOffset < -getWidth() / 6) {
                listener.onPrevious();
            }
        }
        downX = 0;
        dragging = false;

        // Medium-bouncy spring on translationX toward bounds.left, so the released pager
        // overshoots a little before it rests.
        SpringAnimation spring = new SpringAnimation(this, SpringAnimation.TRANSLATION_X, bounds.left);
        spring.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY)
                .setStiffness(200f);
        spring.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {

            }
        });
        spring.setStartVelocity(1);
        spring.animateToFinalPosition(bounds.left);

        if (getContext() instanceof ImagePreviewActivity) {
            ((ImagePreviewActivity) getContext()).setBackgroundAlpha(1f);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // An IllegalArgumentException from the superclass counts as not intercepting, so the event
        // goes on to the child.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (downX == 0) {
                    downX = ev.getX();
                }
                // Halving gives the resistance: a finger moving 200 px left yields deltaX 100 and
                // a translation of -100.
                int deltaX = (int)((downX - ev.getX()) / 2);
                dragOffset = deltaX;
                // Cannot scroll further in the drag direction: follow the finger.
                if (!canScrollHorizontally(deltaX)) {

                    setTranslationX(-deltaX);
                    dragging = true;

                    // Alpha falls linearly with distance: an offset of 270 px on a 1080 px pager
                    // gives 0.75.
                    float p = 1 - (Math.abs(dragOffset) / (float) (getRight() - getLeft()));
                    if (getContext() instanceof ImagePreviewActivity) {
                        ((ImagePreviewActivity) getContext()).setBackgroundAlpha(p);
                    }
                    // Returning here without calling super stops the pager from also paging during
                    // the overscroll.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    settleDrag(dragOffset);
                }
                // The next gesture records its own start point.
                downX = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                downX = 0;
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Clears any leftover offset while the window is hidden, so the pager does not reappear
        // displaced.
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            setTranslationX(0);
        }
    }

    public OnRefreshListener listener;

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public static interface OnRefreshListener {
        public void onPrevious();
        public void onNext();
    }

}
