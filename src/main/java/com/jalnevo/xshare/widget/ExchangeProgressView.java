/*
 * Shows exchange progress as a circular ring with a percentage label, then swaps the label for a
 * success or failure icon. The outer layout inflates a child layout and keeps references to its
 * ring, inner image, state image and text. animateProgress pushes values into the ring and label,
 * either at once or through a 200 ms animator, and keeps one later value while an animation runs.
 * setResult closes the display once: it fades the label out, pops in the result icon, and on
 * failure turns the ring red. The nested CircleProgressView draws the ring from its progress field
 * in onDraw.
 */
package com.jalnevo.xshare.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnevo.xshare.R;

import app.resources.StyleableIds;
import app.util.BezierCurve;

import androidx.core.view.animation.PathInterpolatorCompat;

public class ExchangeProgressView extends RelativeLayout {
    public TextView stateText;
    public ImageView stateImage;
    public ImageView innerImage;
    public CircleProgressView progressView;
    /**
     * Set by the first setResult call, so later calls return without restarting the result
     * animations.
     */
    public boolean resultSubmitted = false;
    public float currentProgress = 0f;
    // Latest progress requested while an animation was running.
    public float pendingProgress = 0f;
    /**
     * True from the start of a progress animation until its end listener runs; while true,
     * animateProgress only records pendingProgress.
     */
    public boolean animating = false;

    /**
     * Draws a ring that fills clockwise from the top in proportion to progress, which runs from 0
     * to 1, with an optional dot marking the arc's end.
     */
    public static class CircleProgressView extends View {

        public float dotRadius;
        public float ringWidth;
        public Paint ringPaint;
        public Paint fillPaint;
        public Paint dotPaint;
        public float progress = 0f;
        /**
         * Gap in pixels between each view edge and the outer edge of the ring.
         */
        public float inset = 6;
        public boolean showDot = true;

        public CircleProgressView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Index 0 of the styleable array gives the end-dot radius and index 1 the ring
            // thickness; both default to 0 when the attribute is absent.
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.circleProgress);
            dotRadius = a.getDimension(0, 0);
            ringWidth = a.getDimension(1, 0);
            a.recycle();

            initPaints();
        }

        public final void initPaints() {
            ringPaint = new Paint();
            ringPaint.setColor(getResources().getColor(R.color.exchange_progress_green));
            ringPaint.setAntiAlias(true);

            fillPaint = new Paint();
            fillPaint.setColor(Color.WHITE);
            fillPaint.setAntiAlias(true);

            dotPaint = new Paint();
            dotPaint.setColor(getResources().getColor(R.color.exchange_progress_green));
            dotPaint.setStrokeWidth(4);
            dotPaint.setAntiAlias(true);

        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();

            float pPosX = inset + 0;
            float pPosY = inset + 0;
            // Filled pie slice starting at 12 o'clock (-90 degrees) and sweeping clockwise by 360
            // * progress degrees; at progress 0.25 it covers a 90-degree quarter.
            canvas.drawArc(pPosX, pPosY, w - inset, h - inset, -90, 360 * progress, true, ringPaint);


            pPosX = inset + 0 + ringWidth;
            pPosY = inset + 0 + ringWidth;
            // A white disc, shrunk by ringWidth on every side, is painted over the slice, so only
            // a band ringWidth thick stays visible as the ring.
            canvas.drawArc(pPosX, pPosY, w - inset - ringWidth, h - inset - ringWidth, 0, 360, true, fillPaint);


            // A circle of half the ring thickness at the top centre rounds the ring's starting
            // end; it is drawn even when showDot is false.
            float dotX = w / 2;
            float dotY = inset + ringWidth / 2;
            canvas.drawCircle(dotX, dotY, ringWidth / 2, dotPaint);

            // Position of the dot at the end of the progress arc, measured clockwise from the top.
            float r = (float) w / 2 - inset - ringWidth / 2;
            // With progress 0.25 the angle is pi/2, so sin is 1 and cos is 0, which puts the dot
            // at w/2 + r horizontally and at the ring's vertical middle, the 3 o'clock point. Only
            // the width feeds r, so the dot follows the ring only when the view is square.
            float angle = (float) (Math.PI * 2 * progress);
            dotX = (float) (w / 2 + Math.sin(angle) * r);
            dotY = (float) (inset + ringWidth / 2 + r - Math.cos(angle) * r);


            if (showDot)
                canvas.drawCircle(dotX, dotY, dotRadius, dotPaint);
        }

        /**
         * Only stores the value; callers must invalidate the view to redraw it.
         */
        public void setProgress(float progress) {
            this.progress = progress;
        }

        /**
         * Takes a color resource id, not a color value, and resolves it for both the ring and dot
         * paints; the caller must invalidate afterwards.
         */
        public void setProgressColor(int color) {
            ringPaint.setColor(getResources().getColor(color));
            dotPaint.setColor(getResources().getColor(color));
        }
    }

    public ExchangeProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public final void initViews() {
        // The layout is inflated without a parent and then added to fill this view, so its root
        // gets MATCH_PARENT params in both directions.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.exchange_progress_layout, null);
        progressView = v.findViewById(R.id.vOuter);
        innerImage = v.findViewById(R.id.ivInner);
        stateImage = v.findViewById(R.id.ivState);
        stateText = v.findViewById(R.id.tvState);
        addView(v, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * A request that arrives while an animation runs overwrites pendingProgress, so only the most
     * recent one is kept.
     */
    synchronized public void animateProgress(float progress, boolean withAnimate) {
        if (animating) {
            pendingProgress = progress;
            return;
        }

        // Jumps straight to the value when animation is off, when the step is under 0.05, or when
        // progress goes down. From 0.30, a request for 0.33 or 0.20 is applied at once, while 0.50
        // animates over 200 ms.
        if (progress - currentProgress < 0.05f || !withAnimate) {
            currentProgress = progress;
            // The cast truncates, so 0.999 shows as 99%.
            stateText.setText(((int) (progress * 100)) + "%");
            progressView.setProgress(progress);
            progressView.invalidate();
        } else {
            ValueAnimator anim = ValueAnimator.ofFloat(currentProgress, progress);
            anim.setDuration(200);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    Float v = (Float) valueAnimator.getAnimatedValue();
                    stateText.setText(((int) (v * 100)) + "%");
                    progressView.setProgress(v);
                    progressView.invalidate();
                }
            });
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animating = false;
                    // currentProgress advances only here, so the next animation starts from where
                    // this one ended.
                    currentProgress = progress;
                    // A queued value is followed only if it is higher than where the animation
                    // ended. animating is cleared first, so the recursive call runs instead of
                    // being queued again.
                    if (pendingProgress > currentProgress) {
                        animateProgress(pendingProgress, true);
                    }
                }
            });
            anim.start();
            animating = true;
        }

    }

    /**
     * Runs only on the first call. The label fades out over 50 ms while the state icon fades in
     * over 150 ms and grows over 600 ms.
     */
    public void setResult(final boolean succeed) {
        if (resultSubmitted)
            return;
        resultSubmitted = true;

        ValueAnimator alphaAnim = ValueAnimator.ofFloat(1, 0);
        alphaAnim.setDuration(50);
        alphaAnim.setInterpolator(new LinearInterpolator());
        alphaAnim.addUpdateListener(anim ->
                {
                    stateText.setAlpha((Float) anim.getAnimatedValue());
                }
        );

        ValueAnimator succAnim = ValueAnimator.ofFloat(0f, 1.0f);
        succAnim.setDuration(150);
        succAnim.setInterpolator(new LinearInterpolator());
        succAnim.addUpdateListener(anim ->
                {
                    stateImage.setAlpha((float) anim.getAnimatedValue());
                }
        );

        // The icon grows from 30% to full size, outlasting both fades.
        ValueAnimator scaleAnim = ValueAnimator.ofFloat(0.3f, 1.0f);
        scaleAnim.setDuration(600);

        scaleAnim.addUpdateListener(anim ->
                {
                    Float scale = (Float) anim.getAnimatedValue();
                    stateImage.setScaleX(scale);
                    stateImage.setScaleY(scale);
                }
        );

        PointF[] points = new PointF[]{new PointF(0, 0), new PointF(0.3f, 0.977f), new PointF(0.32f, 1.0f), new PointF(1.0f, 1.0f)};

        // Only the second and third points are passed to build the easing path for the scale.
        scaleAnim.setInterpolator(PathInterpolatorCompat.create(BezierCurve.buildPath(points[1], points[2])));

        scaleAnim.addListener(new Animator.AnimatorListener() {
                                  @Override
                                  public void onAnimationStart(Animator animator) {
                                      // The icon and any failure recolouring appear when the scale
                                      // starts, together with the label fade.
                                      stateImage.setVisibility(VISIBLE);
                                      if (succeed) {
                                          stateImage.setImageResource(R.drawable.exchange_state_completed);
                                      } else {
                                          stateImage.setImageResource(R.drawable.exchange_state_failed);
                                          innerImage.setImageResource(R.drawable.exchange_prg_inner_red);
                                          // Passes a color resource id, which setProgressColor
                                          // resolves.
                                          progressView.setProgressColor(R.color.exchange_progress_red);
                                          progressView.invalidate();
                                      }
                                  }

                                  @Override
                                  public void onAnimationEnd(Animator animator) {
                                      // The label is hidden and its alpha restored to 1 when the
                                      // longest animation ends, so it would show fully opaque if
                                      // made visible again.
                                      stateText.setVisibility(GONE);
                                      stateText.setAlpha(1);
                                  }

                                  @Override
                                  public void onAnimationCancel(Animator animator) {

                                  }

                                  @Override
                                  public void onAnimationRepeat(Animator animator) {

                                  }
                              }
        );

        AnimatorSet anim = new AnimatorSet();
        // The three animators start together, so the end listener on the 600 ms scale runs after
        // both fades have finished.
        anim.playTogether(alphaAnim, succAnim, scaleAnim);
        anim.start();
    }
}
