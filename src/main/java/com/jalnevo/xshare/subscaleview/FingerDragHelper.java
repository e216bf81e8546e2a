/*
 * Container that lets a full-screen image be dragged vertically to close its Activity. Its first
 * child is a SubsamplingScaleImageView and its second a PhotoView; onInterceptTouchEvent takes
 * over a gesture once the visible child is at minimum scale, single-touch and moved past twice the
 * touch slop, then onTouchEvent scrolls this view with the finger and reports the offset to an
 * AlphaChangeListener. On release it finishes the Activity past sDismissDistance or animates back
 * to 0; FileUtils settings switch dragging, upward closing and the scale check.
 */
package com.jalnevo.xshare.subscaleview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.jalnevo.xshare.subscaleview.photoview.PhotoView;

import util.FileUtils;
import util.ViewUtils;

import screen.Job;

public class FingerDragHelper extends LinearLayout {

    public SubsamplingScaleImageView subsamplingImage;
    public PhotoView photoView;

    /**
     * Offset left by the last spring-back frame, added to each new drag so it continues from
     * there.
     */
    public float dragBase;
    public float dragOffset;
    public AlphaChangeListener alphaListener;
    public float downY;
    public int touchSlop;
    public boolean animating = false;
    /**
     * Static, so every instance shares it; initDimensions overwrites 500 with a fifth of the
     * screen height, e.g. 400 px on a 2000 px screen.
     */
    public static int sDismissDistance = 500;
    public boolean dragArmed = true;  //拖拽资格验证，down后必须拦截上线+1才有资格拖动

    public interface AlphaChangeListener {
        void onAlphaChanged(MotionEvent event, float dragOffset);
    }


    public FingerDragHelper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FingerDragHelper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDimensions();
    }

    public final void initDimensions() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        sDismissDistance = Job.getScreenHeight(getContext()) / 5;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Child order is a precondition: the casts throw ClassCastException if the first two
        // children are not these types.
        subsamplingImage = (SubsamplingScaleImageView) getChildAt(0);
        photoView = (PhotoView) getChildAt(1);
    }

    public void setOnAlphaChangeListener(AlphaChangeListener listener) {
        this.alphaListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;
        // ANDing getAction() with the masked action leaves only the masked action, so
        // pointer-index bits never reach the switch.
        switch (ev.getAction() & ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                // Each new gesture starts unarmed; the first intercepted move arms it below.
                dragArmed = false;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                return false;
        }
        if (!FileUtils.getInstance().isDragCloseEnabled()) {
            return false;
        }

        if (photoView != null && photoView.getVisibility() == VISIBLE) {
            // The 0.001 tolerance absorbs float error in the scale; the slop is doubled, e.g.
            // touchSlop 8 needs more than 16 px of vertical travel.
            if (photoView.getScale() <= photoView.getMinimumScale() + 0.001F
                    && (photoView.getMaxTouchCount() == 0 || photoView.getMaxTouchCount() == 1)
                    && Math.abs(ev.getRawY() - downY) > touchSlop * 2) {
                intercepted = true;
            }
        } else if (subsamplingImage != null && subsamplingImage.getVisibility() == View.VISIBLE) {
            // With scale ignored, h alone also qualifies; otherwise minimum scale and h are both
            // required.
            if (FileUtils.getInstance().isDragCloseIgnoreScale()) {
                if ((subsamplingImage.getScale() <= subsamplingImage.getMinScale() + 0.001F || subsamplingImage.h)
                        && (subsamplingImage.getMaxTouchCount() == 0 || subsamplingImage.getMaxTouchCount() == 1)
                        && Math.abs(ev.getRawY() - downY) > touchSlop * 2) {
                    intercepted = true;
                }
            } else {
                if (subsamplingImage.getScale() <= subsamplingImage.getMinScale() + 0.001F
                        && (subsamplingImage.getMaxTouchCount() == 0 || subsamplingImage.getMaxTouchCount() == 1)
                        && Math.abs(ev.getRawY() - downY) > touchSlop * 2
                        && subsamplingImage.h)
                    intercepted = true;
            }
        }
        //拖拽资格的判断
        if (intercepted && !dragArmed) {
            // Rebasing downY at the moment of interception makes the drag start at 0 instead of
            // jumping by the slop already travelled.
            downY = ev.getRawY();
            dragArmed = true;
        }


        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = true;
        switch (event.getAction() & event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            // UP ends the drag; any action other than DOWN and MOVE is consumed without moving the
            // view.
            case MotionEvent.ACTION_UP:
                handleRelease();
                return true;
            default:
                return true;
        }
        if (!FileUtils.getInstance().isDragCloseEnabled()) {
            return consumed;
        }
        if (photoView != null && photoView.getVisibility() == VISIBLE) {
            handleDrag(event);
        } else if (subsamplingImage != null && subsamplingImage.getVisibility() == VISIBLE) {
            handleDrag(event);
        }
        return true;
    }

    public void finishActivity(float dragOffset) {
        // Requires the view's context to be an Activity; otherwise the cast throws.
        Activity activity = (Activity) getContext();
        activity.finishAfterTransition();
    }


    public final void handleRelease() {
        if (FileUtils.getInstance().isUpDragCloseEnabled()) {
            // Either direction closes here, e.g. with sDismissDistance 400 an offset of -450
            // closes; in the other branch it would spring back.
            if (Math.abs(dragOffset) > sDismissDistance) {
                finishActivity(dragOffset);
            } else {
                animateBack();
            }
        } else {
            float offset = Math.abs(dragOffset);
            Job.getScreenHeight(getContext());
            // only a downward drag closes here
            if (dragOffset > sDismissDistance) {
                finishActivity(dragOffset);
            } else {
                animateBack();
            }
        }
    }

    public final void handleDrag(MotionEvent event) {
        // A positive offset means the finger moved down; scrollY is set to its negation so the
        // content follows the finger.
        dragOffset = event.getRawY() - downY + dragBase;
        if (alphaListener != null)
            alphaListener.onAlphaChanged(event, dragOffset);
        ViewUtils.setScrollY(this, -(int) (dragOffset));
    }

    /**
     * Passes a null event, so listeners must accept null.
     */
    public final void notifyAlphaChanged() {
        if (alphaListener != null)
            alphaListener.onAlphaChanged(null, dragOffset);
    }

    public final void animateBack() {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(dragOffset, 0);
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Frames apply only while animating is true, which onAnimationStart sets.
                if (animating) {
                    dragOffset = (float) valueAnimator.getAnimatedValue();
                    dragBase = dragOffset;
                    ViewUtils.setScrollY(FingerDragHelper.this, -(int) (dragOffset));
                }
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animating) {
                    // Resets to exactly 0 and reports 0 to the listener with a null event.
                    dragOffset = 0;
                    invalidate();
                    notifyAlphaChanged();
                }
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        valueAnimator.start();
    }

}
