/*
 * Builds ObjectAnimators for fading and vertical sliding and returns them unstarted, so the caller
 * decides when to start them. All builders funnel through setUp, which applies duration, easing
 * and the optional listeners.
 */
package app.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

/**
 * Fade and slide animators for the overlay panels.
 */
public class AnimationHelper {
    /**
     * Height of the activity's content area; the screen height before it is laid out.
     */
    public static float getContentHeight(Activity activity) {
        // Before the first layout pass the content view reports height 0, which is why the check
        // is for a positive height.
        View content = activity.findViewById(android.R.id.content);
        if (content != null && content.getHeight() > 0) {
            return content.getHeight();
        }
        // The fallback is the whole display height, which can exceed the content area by the
        // system bars.
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A cubic Bezier easing from (0,0) to (1,1) through the two control points.
     */
    public static Interpolator createBezierInterpolator(float x1, float y1, float x2, float y2) {
        return PathInterpolatorCompat.create(x1, y1, x2, y2);
    }

    public static Animator fadeIn(View view, long duration, Interpolator interpolator, Animator.AnimatorListener listener, ValueAnimator.AnimatorUpdateListener updateListener) {
        // Alpha is animated from the fixed start value, so a partly faded view jumps to 0 before
        // fading in.
        return setUp(ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f), duration, interpolator, listener, updateListener);
    }

    public static Animator fadeOut(View view, long duration, Interpolator interpolator, Animator.AnimatorListener listener, ValueAnimator.AnimatorUpdateListener updateListener) {
        return setUp(ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f), duration, interpolator, listener, updateListener);
    }

    /**
     * Moves the view out by its own height, upwards when up is true, downwards otherwise.
     */
    public static Animator slideVertically(View view, long duration, Interpolator interpolator, Animator.AnimatorListener listener, ValueAnimator.AnimatorUpdateListener updateListener, boolean up) {
        float height = view.getHeight();
        // ObjectAnimator capitalises the first letter of the property to find its setter, so
        // "TranslationY" resolves to setTranslationY. The height is read now: an unlaid-out view
        // has height 0 and would not move.
        return setUp(ObjectAnimator.ofFloat(view, "TranslationY", 0.0f, up ? -height : height), duration, interpolator, listener, updateListener);
    }

    /**
     * Configures and returns the same animator instance; null listeners are skipped, so callers
     * can pass null for either.
     */
    public static Animator setUp(ObjectAnimator animator, long duration, Interpolator interpolator, Animator.AnimatorListener listener, ValueAnimator.AnimatorUpdateListener updateListener) {
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        if (listener != null) {
            animator.addListener(listener);
        }
        if (updateListener != null) {
            animator.addUpdateListener(updateListener);
        }
        return animator;
    }
}
