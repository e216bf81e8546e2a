/*
 * Draws a square arc gauge: a track arc spanning maxAngle degrees, with a progress arc of angle
 * degrees drawn over it. Both arcs are rotated to begin at startAngle, and a filled center circle
 * can be added. The constructor reads and clamps the attributes and configures the paints from
 * them. onSizeChanged fixes the square area, the arc bounds and the gradient before the first
 * draw. setProgress converts a 0 to 100 percentage into degrees and either redraws at once or
 * animates angle toward it; getProgress converts back.
 */
package com.jalnevo.xshare.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import app.resources.StyleableIds;

public class CircleProgressGadient extends View {
    private static final boolean DEFAULT_GRADIENT     = true;
    private static final boolean DEFAULT_ROUNDCAP     = true;
    private static final boolean DEFAULT_FILLED       = false;
    private static final int     DEFAULT_MAX_ANGLE    = 270;
    private static final int     DEFAULT_ANGLE        = 160;
    private static final float   DEFAULT_STROKE_WIDTH = 12.0F;

    public int   trackColor;
    public int   centerColor;
    public int   startColor;
    public int   endColor;
    /**
     * Full sweep of the track in degrees, kept within 0 to 360 by readAttributes.
     */
    public float maxAngle;
    /**
     * Current sweep of the progress arc in degrees. setProgress and the animation rewrite it.
     */
    public float angle;
    public int   startAngle;
    public float strokeWidth;

    public boolean gradient;
    public boolean roundCap;
    public boolean filled;
    public boolean animated;
    public boolean drawCenter;

    /**
     * Side of the square drawing area; computeLayout sets width and height to the smaller measured
     * dimension.
     */
    public int width;
    public int height;
    public float radius;

    public Paint  trackPaint;
    public Paint  progressPaint;
    public Paint  centerPaint;
    public RectF  bounds;
    public PointF center;

    public int animDuration = 1000;

    public CircleProgressGadient(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressGadient(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        initPaints();
    }

    public final void drawCenterCircle(Canvas canvas) {
        // Leaves the canvas translated to the center; onDraw reverses this before drawing the
        // arcs.
        canvas.translate(width / 2, height / 2);
        centerPaint.setColor(centerColor);
        centerPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(0, 0, radius, centerPaint);
    }

    public Integer interpolate(float fraction, Integer startValue, Integer endValue) {
        int startInt = startValue;
        int endInt = endValue;
        // Linear blend truncated to an int: fraction 0.5 between 0 and 135 gives 67.
        return (int) (startInt + fraction * (endInt - startInt));
    }

    public void initPaints() {
        initProgressPaint();
        initTrackPaint();
        initCenterPaint();
    }

    public void initTrackPaint() {
        this.trackPaint = new Paint();
        this.trackPaint.setColor(trackColor);
        configurePaint(trackPaint, filled, roundCap);
    }

    public final void initCenterPaint() {
        this.centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void initProgressPaint() {
        this.progressPaint = new Paint();
        configurePaint(progressPaint, filled, roundCap);
    }

    public void readAttributes(Context context, AttributeSet attrs) {
        // Values are read by position from StyleableIds.colorAttrs, each falling back to the
        // default shown when absent.
        TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.colorAttrs);
        trackColor = array.getColor(0, Color.GRAY);
        centerColor = array.getColor(1, Color.GRAY);
        endColor = array.getColor(5, Color.BLUE);
        startColor = array.getColor(4, Color.BLUE);
        maxAngle = array.getInteger(8, DEFAULT_MAX_ANGLE);
        strokeWidth = array.getDimension(10, DEFAULT_STROKE_WIDTH);
        angle = array.getInteger(2, DEFAULT_ANGLE);
        startAngle = array.getInteger(9, 135);
        animated = array.getBoolean(11, true);
        gradient = array.getBoolean(12, DEFAULT_GRADIENT);
        roundCap = array.getBoolean(6, DEFAULT_ROUNDCAP);
        filled = array.getBoolean(7, DEFAULT_FILLED);
        drawCenter = array.getBoolean(3, false);
        array.recycle();

        // A maxAngle below 0, or of 360 or more, becomes 360. An angle outside 0 to maxAngle
        // becomes maxAngle, so the arc shows full.
        maxAngle = maxAngle >= 0.0F && maxAngle < 360.0F ? maxAngle : 360.0F;
        angle = angle <= maxAngle && angle >= 0.0F ? angle : maxAngle;
    }

    public int getProgress() {
        // The defaults, 160 of 270 degrees, give 59 after truncation.
        return (int) (angle * 100.0F / maxAngle);
    }

    public void computeLayout() {
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        // Both sides take the smaller one, so the arcs stay circular: 300 by 200 becomes 200 by
        // 200.
        if (width > height) {
            width = height;
        } else {
            height = width;
        }

        center = new PointF(width / 2, height / 2);
        // Insetting by strokeWidth keeps the stroke inside the view.
        bounds = new RectF(0.0F + strokeWidth, 0.0F + strokeWidth, width - strokeWidth, height - strokeWidth);
        if (gradient) {
            // The gradient runs diagonally from the top-left to the bottom-right corner of the
            // square.
            LinearGradient linearGradient = new LinearGradient(0, 0, width, height, startColor, endColor, Shader.TileMode.CLAMP);
            progressPaint.setShader(linearGradient);
        } else {
            progressPaint.setColor(endColor);
        }

        // Matches the radius of the arc's center line, since the bounds are inset by strokeWidth
        // on each side.
        radius = width / 2 - strokeWidth;

    }

    public void configurePaint(Paint paint, boolean filled, boolean strokeCap) {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        if (!filled)
            paint.setStyle(Paint.Style.STROKE);
        if (strokeCap)
            paint.setStrokeCap(Paint.Cap.ROUND);

    }

    public void animateProgress(float from, float to) {

        // Only the animated fraction is read; the animator's int value plays no part.
        ValueAnimator animator = ValueAnimator.ofInt(1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                //执行的百分比
                float fraction = animation.getAnimatedFraction();

                Integer mCurrentColor = interpolate(fraction, (int) from, (int) to);
                angle = mCurrentColor.intValue();

                // OvershootInterpolator pushes the fraction past 1, so angle can briefly exceed
                // its target. Frames outside 0 to maxAngle are not redrawn.
                if (angle >= 0.0f && angle <= maxAngle)
                    invalidate();
            }
        });
        animator.setInterpolator(new OvershootInterpolator());
        // Duration scales with distance: 0 to 135 degrees of 270 takes 500 of the 1000 ms.
        animator.setDuration((int) (animDuration * (Math.abs(to - from) / maxAngle)));
        animator.start();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawCenter) {
            drawCenterCircle(canvas);
            // Undoes the centering translate; subtracting width twice works because computeLayout
            // made width equal height.
            canvas.translate(-width / 2, -width / 2);
        }
        // With the default 135 and maxAngle 270, the arcs start at the lower left and the track
        // ends at the lower right.
        canvas.rotate(startAngle, center.x, center.y);
        canvas.drawArc(bounds, 0.0F, maxAngle, filled, trackPaint);
        canvas.drawArc(bounds, 0.0F, angle, filled, progressPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeLayout();
    }

    public void setProgress(int progress) {

        if (progress < 0 || progress > 100) throw new IllegalArgumentException("progress must >=0 && <=100，now progress is " + progress);
        // 50 with maxAngle 270 gives 135 degrees.
        float newProgress = progress / 100.0F * maxAngle;
        float oldProgress = angle;
        angle = newProgress;
        if (animated) {
            animateProgress(oldProgress, newProgress);
        } else {
            invalidate();
        }
    }
}
