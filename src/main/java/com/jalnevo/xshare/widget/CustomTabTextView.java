/*
 * A tab label whose text color fades between a normal and a selected color when its selected state
 * changes. The constructor loads both colors from resources and starts in the normal one.
 * setSelected compares the old and new state and, on a real change, runs a 250 ms animator on the
 * text color. GammaColorEvaluator blends the two colors in approximately linear light, not on the
 * raw channel values.
 */
package com.jalnevo.xshare.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.jalnevo.xshare.R;

public class CustomTabTextView extends AppCompatTextView {

    public int selectedColor;
    public int normalColor;


    public CustomTabTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public final void initColors() {
        selectedColor = getResources().getColor(R.color.tab_select);
        normalColor = getResources().getColor(R.color.tab_no_select);

        setTextColor(normalColor);
    }

    public final void animateToSelected() {
        AnimatorSet set = new AnimatorSet();
        // ObjectAnimator resolves the name to setTextColor(int) and calls it each frame with the
        // evaluator's result.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "TextColor", normalColor, selectedColor);
        animator.setDuration(250);
        animator.setEvaluator(new GammaColorEvaluator());
        set.playTogether(animator);
        set.start();
    }

    public final void animateToNormal() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "TextColor", selectedColor, normalColor);
        animator.setDuration(250);
        animator.setEvaluator(new GammaColorEvaluator());
        set.playTogether(animator);
        set.start();

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void setSelected(boolean selected) {

        // Read before super.setSelected changes it. Setting the current state again returns
        // without animating.
        boolean isSelected = isSelected();
        super.setSelected(selected);

        if (isSelected == selected) {
            return;
        }


        if (selected) {
            animateToSelected();
        } else {
            animateToNormal();
        }
    }

    /**
     * Blends two packed ARGB ints; alpha is interpolated directly.
     */
    public static class GammaColorEvaluator implements TypeEvaluator//实现TypeEvaluator接口
    {

        static {
            new GammaColorEvaluator();
        }

        private double gamma = 2.2d;

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            int startInt = (Integer) startValue;
            int endInt = (Integer) endValue;

            float startA = ((startInt >> 24) & 0xff) / 255.0f;
            // Each color channel is scaled to 0 to 1 and raised to gamma 2.2 to approximate linear
            // intensity.
            float startR = (float) Math.pow(((startInt >> 16) & 0xff) / 255.0f, gamma);
            float startG = (float) Math.pow(((startInt >> 8) & 0xff) / 255.0f, gamma);
            float startB = (float) Math.pow((startInt & 0xff) / 255.0f, gamma);

            float endA = ((endInt >> 24) & 0xff) / 255.0f;
            float endR = (float) Math.pow(((endInt >> 16) & 0xff) / 255.0f, gamma);
            float endG = (float) Math.pow(((endInt >> 8) & 0xff) / 255.0f, gamma);
            float endB = (float) Math.pow((endInt & 0xff) / 255.0f, gamma);

            //fraction表示百分比;
            endR = (startR + (fraction * (endR - startR)));
            endG = (startG + (fraction * (endG - startG)));
            endB = (startB + (fraction * (endB - startB)));

            endA = (startA + (fraction * (endA - startA)));

            int a = Math.round(endA * 255.0f) << 24;
            //由于这里的到的数值是处于0~1之间的，而且现在R,G,B分别属于不同的字节，
            //通过左移运算，使得 0~1之间的数值，变为后面8位能表示的数值。
            int r = Math.round((float) Math.pow(endR, 1 / gamma) * 255.0f) << 16;
            int g = Math.round((float) Math.pow(endG, 1 / gamma) * 255.0f) << 8;
            int b = Math.round((float) Math.pow(endB, 1 / gamma) * 255.0f);

            return a | r | g | b;
        }
    }
}
