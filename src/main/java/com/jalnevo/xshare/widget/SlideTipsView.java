/*
 * Shows a hint that pops in with a fade and a scale from its bottom center, then bounces its
 * up-arrow image twice; hideTips plays the reverse. isShown becomes true only when the show
 * animation ends, and false as soon as hideTips starts. As a result, a hideTips call made while
 * the show animation is still running does nothing.
 */
package com.jalnevo.xshare.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnevo.xshare.R;

import java.util.concurrent.atomic.AtomicBoolean;

import androidx.core.view.animation.PathInterpolatorCompat;

public class SlideTipsView extends LinearLayout {
    /**
     * Screen density, cached in init for dpToPx.
     */
    public float density;
    public ImageView arrowsUp;
    public AtomicBoolean isShown = new AtomicBoolean(false);

    public SlideTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public final void init(Context context) {
        this.density = getResources().getDisplayMetrics().density;
        // Starts invisible, and the first show animation makes it visible when it begins.
        setVisibility(INVISIBLE);
    }

    public int dpToPx(float value) {
        // Adds 0.5 and truncates toward zero, so rounding is half-up only for positive values.
        // With density 2.75, 4 dp gives 11 px, but -4 dp gives -10 px.
        return (int) ((this.density * value) + 0.5f);
    }

    public static AlphaAnimation createAlphaAnimation(long duration, float from, float to) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(from, to);
        alphaAnimation.setDuration(duration);
        return alphaAnimation;
    }

    public static ScaleAnimation createScaleAnimation(long duration, float fromX, float toX, float fromY, float toY, float pivotX, float pivotY) {
        // Mode 1 makes both pivots fractions of the view's own size, so (0.5, 1.0) is the bottom
        // center.
        ScaleAnimation scaleAnimation = new ScaleAnimation(fromX, toX, fromY, toY, 1, pivotX, 1, pivotY);
        scaleAnimation.setDuration(duration);
        return scaleAnimation;
    }

    public static Interpolator createInterpolator(float x1, float y1, float x2, float y2) {
        return PathInterpolatorCompat.create(x1, y1, x2, y2);
    }


    public synchronized boolean isTipsShown() {
        return this.isShown.get();
    }

    public synchronized void show() {
        if (!this.isShown.get()) {
            Animation alphaAnimation = createAlphaAnimation(150, 0.0f, 1.0f);
            // Fill-after keeps the final alpha and scale applied once the animations finish.
            alphaAnimation.setFillAfter(true);
            Animation scaleAnimation = createScaleAnimation(300, 0.3f, 1.0f, 0.3f, 1.0f, 0.5f, 1.0f);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setInterpolator(createInterpolator(0.3f, 0.977f, 0.32f, 1.0f));

            // Passing false lets each child keep its own interpolator, so only the scale follows
            // the easing curve.
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(scaleAnimation);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    SlideTipsView.this.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The shown flag is set only after the pop-in finishes, together with starting
                    // the bounce.
                    SlideTipsView.bounce(SlideTipsView.this);
                    SlideTipsView.getShown(SlideTipsView.this).set(true);
                }
            });
            startAnimation(animationSet);
        }
    }

    public synchronized void hideTips() {
        if (this.isShown.get()) {
            // Cleared before animating, so repeated hideTips calls do nothing.
            this.isShown.set(false);
            Animation alphaAnimation = createAlphaAnimation(150, 1.0f, 0.0f);
            alphaAnimation.setFillAfter(true);
            // Shrinks to half size toward the bottom center while fading out over 150 ms.
            Animation scaleAnimation = createScaleAnimation(150, 1.0f, 0.5f, 1.0f, 0.5f, 0.5f, 1.0f);
            scaleAnimation.setFillAfter(true);
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(scaleAnimation);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    SlideTipsView.this.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(animationSet);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Found on attach, so a bounce before attachment gets a null view and plays nothing.
        this.arrowsUp = findViewById(R.id.iv_arrows_up);
    }

    // Moves the view up by 4dp and back down
    public final Animator createBounceAnimator(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        // A null view yields an empty set, so callers can start the result unconditionally.
        if (view == null) {
            return animatorSet;
        }
        Interpolator interpolator = PathInterpolatorCompat.create(0.33f, 0.0f, 0.67f, 1.0f);
        int duration = 450;
        ObjectAnimator moveUp = ObjectAnimator.ofFloat(view, "TranslationY", 0.0f, (float) dpToPx(-4.0f));
        moveUp.setDuration(duration);
        moveUp.setInterpolator(interpolator);
        ObjectAnimator moveDown = ObjectAnimator.ofFloat(view, "TranslationY", (float) dpToPx(-4.0f), 0.0f);
        moveDown.setDuration(duration);
        moveDown.setInterpolator(interpolator);
        // Each leg lasts 450 ms, so one bounce takes 900 ms and returns the view to translation 0.
        animatorSet.play(moveDown).after(moveUp);
        return animatorSet;
    }

    public static AtomicBoolean getShown(SlideTipsView slideTipsView) {
        return slideTipsView.isShown;
    }

    public static void bounce(SlideTipsView slideTipsView) {
        slideTipsView.playBounce();
    }

    public final void playBounce() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Plays two full bounces back to back, about 1800 ms in total.
        animatorSet.play(createBounceAnimator(this.arrowsUp)).after(createBounceAnimator(this.arrowsUp));
        animatorSet.start();
    }
}
