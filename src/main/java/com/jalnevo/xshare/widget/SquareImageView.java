/*
 * Image view that can force a square or circular shape, round the corners of bitmap images or crop
 * them into circles, and draw a circular border. The constructor reads the options from layout
 * attributes before applying the source image, so they shape that first image. Each later
 * setImageDrawable call applies the same rules and then reports the original drawable to the
 * delegate.
 */
package com.jalnevo.xshare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import app.resources.StyleableIds;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public class SquareImageView extends AppCompatImageView {
    /**
     * All 32 bits are set, which Paint reads as opaque white.
     */
    public int borderColor = ((int) 4294967295L);
    public Paint borderPaint;
    public int borderWidth = 0;
    public boolean circle = false;
    public int cornerRadius = 0;
    public DrawableListener delegate;
    public boolean square = false;
    /**
     * Resource read from the attributes and applied once at construction; 0 means none.
     */
    public int srcResId;

    public interface DrawableListener {
        void onDrawableSet(Drawable drawable);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read first so that initPaint uses the configured border, and applySrc
        // goes through setImageDrawable with the final corner and circle settings.
        readAttributes(context, attrs);
        initPaint();
        applySrc();
    }

    public final void initPaint() {
        this.borderPaint = new Paint();
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setColor(this.borderColor);
        this.borderPaint.setStrokeWidth((float) this.borderWidth);
    }

    public final void readAttr(int index, TypedArray typedArray) {
        // Maps positions in StyleableIds.textAttrs to fields. An attribute missing from the layout
        // keeps its field default.
        if (index == 0) {
            this.srcResId = typedArray.getResourceId(index, 0);
        } else if (index == 3) {
            this.circle = typedArray.getBoolean(index, this.circle);
        } else if (index == 4) {
            this.cornerRadius = typedArray.getDimensionPixelSize(index, this.cornerRadius);
        } else if (index == 5) {
            this.square = typedArray.getBoolean(index, this.square);
        } else if (index == 2) {
            this.borderWidth = typedArray.getDimensionPixelSize(index, this.borderWidth);
        } else if (index == 1) {
            this.borderColor = typedArray.getColor(index, this.borderColor);
        }
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, StyleableIds.textAttrs);
        int indexCount = obtainStyledAttributes.getIndexCount();
        // getIndexCount covers only the attributes actually set, and getIndex gives their
        // positions in the array.
        for (int i = 0; i < indexCount; i++) {
            readAttr(obtainStyledAttributes.getIndex(i), obtainStyledAttributes);
        }
        // The TypedArray must be recycled after use and is not touched again.
        obtainStyledAttributes.recycle();
    }

    public final void notifyDrawable(Drawable drawable) {
        if (this.delegate != null) {
            this.delegate.onDrawableSet(drawable);
        }
    }

    public final void applySrc() {
        if (this.srcResId != 0) {
            setImageResource(this.srcResId);
        }
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.circle && this.borderWidth > 0) {
            // The radius is inset by half the stroke so the border stays inside the view. Width
            // 100 and border 4 give center 50 and radius 48, with the stroke spanning 46 to 50.
            canvas.drawCircle((float) (getWidth() / 2), (float) (getHeight() / 2), ((float) (getWidth() / 2)) - ((((float) this.borderWidth) * 1.0f) / 2.0f), this.borderPaint);
        }
    }

    // Circle and square modes force the height to match the width
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.circle || this.square) {
            // The width is taken from its spec, then an exact spec of that width is used for both
            // dimensions. A 200 px exact width with a wrap-content height measures 200 x 200.
            setMeasuredDimension(ImageView.getDefaultSize(0, widthMeasureSpec), ImageView.getDefaultSize(0, heightMeasureSpec));
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
            heightMeasureSpec = widthMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Affects only drawables set afterwards; the current image is not rounded again.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setDelegate(DrawableListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Corner rounding wins over circle mode when both are set. Drawables that are not bitmaps,
        // or that have no bitmap, are used unchanged.
        if ((drawable instanceof BitmapDrawable) && this.cornerRadius > 0) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                super.setImageDrawable(roundedDrawable(getContext(), bitmap, (float) this.cornerRadius));
            } else {
                super.setImageDrawable(drawable);
            }
        } else if (!(drawable instanceof BitmapDrawable) || !this.circle) {
            super.setImageDrawable(drawable);
        } else {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                super.setImageDrawable(circleDrawable(getContext(), bitmap));
            } else {
                super.setImageDrawable(drawable);
            }
        }
        // The delegate receives the drawable passed in, not the rounded or circular wrapper.
        notifyDrawable(drawable);
    }

    public static RoundedBitmapDrawable roundedDrawable(Context context, Bitmap bitmap, float radius) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setAntiAlias(true);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    // Crops the bitmap to a centered square before making it circular
    public static RoundedBitmapDrawable circleDrawable(Context context, Bitmap bitmap) {
        Bitmap bitmap2;
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            // A landscape bitmap is cut to a centered square the size of its height. For example,
            // 400 x 300 starts at x = 200 - 150 = 50 and keeps 300 x 300.
            bitmap2 = Bitmap.createBitmap(bitmap, (bitmap.getWidth() / 2) - (bitmap.getHeight() / 2), 0, bitmap.getHeight(), bitmap.getHeight());
        } else {
            bitmap2 = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() / 2) - (bitmap.getWidth() / 2), bitmap.getWidth(), bitmap.getWidth());
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap2);
        drawable.setAntiAlias(true);
        drawable.setCircular(true);
        return drawable;
    }

    @Override
    public void setImageResource(int resId) {
        // Goes through setImageDrawable so resources get the same rounding. A resId of 0 clears
        // the image.
        setImageDrawable(resId != 0 ? getResources().getDrawable(resId) : null);
    }
}
