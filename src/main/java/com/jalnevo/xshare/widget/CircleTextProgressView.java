/*
 * Draws a square ring progress indicator with the percentage written in its center. readAttributes
 * reads sizes and colors and builds the three paints. onMeasure squares the view and stores the
 * side that onDraw uses for the circle, the arc and the text position. setCurrentPercent stores a
 * fraction, rebuilds the label and redraws; 1 means a full ring.
 */
package com.jalnevo.xshare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.resources.StyleableIds;

public class CircleTextProgressView extends View {

    public String text = "0";
    public float textSize;
    public float strokeWidth;
    public float padding;
    /**
     * Fraction of a full turn: 0.25 draws a 90 degree arc and labels it 25.
     */
    public float percent = 0f;

    public int textColor;
    public int trackColor;
    public int progressColor;
    public Paint trackPaint;
    public Paint progressPaint;
    public Paint textPaint;
    public RectF arcBounds = new RectF();

    public Rect textBounds = new Rect();
    public int viewWidth;
    public int viewHeight;

    public CircleTextProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        if (null != attrs) {
            // Values are read by position from StyleableIds.shapeAttrs, each with the inline
            // default. The paints below are built only when attrs is present.
            TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.shapeAttrs);
            textSize = ta.getDimension(6, 10f);
            textColor = ta.getColor(5, Color.parseColor("#656d78"));
            strokeWidth = ta.getDimension(1, 10);
            trackColor = ta.getColor(0, Color.parseColor("#e6e9ed"));
            progressColor = ta.getColor(4, Color.parseColor("#4fc1e9"));
            padding = ta.getDimension(2, 6);
            percent = ta.getFloat(3, 0f);

            trackPaint = new Paint();
            trackPaint.setAntiAlias(true);
            trackPaint.setStrokeWidth(strokeWidth);
            trackPaint.setColor(trackColor);
            trackPaint.setStyle(Paint.Style.STROKE);

            progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            progressPaint.setStrokeWidth(strokeWidth);
            progressPaint.setColor(progressColor);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);

            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(textColor);
            textPaint.setTextSize(textSize);
            textPaint.setFakeBoldText(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            updateText();
        }
    }

    public final void updateText() {
        // Truncates, so 0.456 shows as 45, not 46.
        int per = (int) (percent * 100);
        text = String.valueOf(per);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centerX = viewWidth / 2;
        int centerY = viewHeight / 2;

        // Same radius as the arc bounds below, so the progress arc lies exactly on the track
        // circle.
        float outerCircleRadius = (viewWidth >> 1) - padding;
        canvas.drawCircle(centerX, centerY, outerCircleRadius, trackPaint);

        arcBounds.bottom = viewHeight - padding;
        arcBounds.right = viewWidth - padding;
        arcBounds.top = padding;
        arcBounds.left = padding;
        // start from vertical top and draw clockwise. See canvas coordinate
        canvas.drawArc(arcBounds, -90, percent * 360, false, progressPaint);


        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // The paint's center alignment centers the text horizontally. Adding half the measured
        // text height to the baseline centers it vertically.
        canvas.drawText(text, centerX, centerY + (textBounds.height() >> 1), textPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Both sides take the smaller one, so the ring stays circular: 300 by 200 becomes 200 by
        // 200.
        if (viewWidth > viewHeight) {
            viewWidth = viewHeight;
        }
        if (viewHeight > viewWidth) {
            viewHeight = viewWidth;
        }
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setCurrentPercent(float percent) {
        this.percent = percent;
        updateText();
        invalidate();
    }
}
