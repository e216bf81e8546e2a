/*
 * An image view that works as a checkbox and shows each toggle as a shrink-and-regrow animation.
 * toggle flips the checked flag and calls animateSelected. animateSelected shrinks and fades the
 * view out, applies the new selected state while it is invisible, then brings it back. setChecked
 * applies the state at once with no animation. Both paths end in setSelected, which also updates
 * the content description.
 */
package com.jalnevo.xshare.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.jalnevo.xshare.R;

public class AnimCheckBox extends AppCompatImageView implements Checkable {

    /**
     * Backing value for isChecked. Only setChecked and toggle change it; animateSelected alone
     * leaves it as it is.
     */
    public boolean checked = false;

    public AnimCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Scale goes from 1 to 0 over 100 ms, and alpha from 1 to 0 over the last 60 ms because of the
     * 40 ms delay. When that ends, scale and alpha return from 0 to 1 over 150 and 100 ms.
     */
    public final void animateSelected(final boolean selected) {
        ObjectAnimator o10 = ObjectAnimator.ofFloat(this, "scaleX", new float[] { 1f, 0f});
        ObjectAnimator o11 = ObjectAnimator.ofFloat(this, "scaleY", new float[] { 1f, 0f});
        ObjectAnimator o12 = ObjectAnimator.ofFloat(this, "alpha", new float[] { 1f, 0f});
        o10.setDuration(100);
        o11.setDuration(100);
        o12.setDuration(60);
        o12.setStartDelay(40);

        // Ease-style cubic Bézier shared by the scale animators of both halves; the alpha
        // animators use a linear curve.
        Interpolator acceInterpolator = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1f);

        // shrink and fade out
        o10.setInterpolator(acceInterpolator);
        o11.setInterpolator(acceInterpolator);
        o12.setInterpolator(new LinearInterpolator());


        ObjectAnimator i10 = ObjectAnimator.ofFloat(this, "scaleX", new float[] { 0f, 1f});
        ObjectAnimator i11 = ObjectAnimator.ofFloat(this, "scaleY", new float[] { 0f, 1f});
        ObjectAnimator i12 = ObjectAnimator.ofFloat(this, "alpha", new float[] { 0f, 1f});
        i10.setDuration(150);
        i11.setDuration(150);
        i12.setDuration(100);
        i10.setInterpolator(acceInterpolator);
        i11.setInterpolator(acceInterpolator);
        i12.setInterpolator(new LinearInterpolator());


        final AnimatorSet tAnimSet = new AnimatorSet();
        tAnimSet.playTogether(o10, o11, o12);


        final AnimatorSet endSet = new AnimatorSet();
        endSet.playTogether(i10, i11, i12);


        // switch the state while hidden, then grow back in
        tAnimSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Switching here, at scale and alpha 0, hides the sudden state change between the
                // two halves.
                setSelected(selected);
                endSet.start();
                // The listener unregisters itself after the first run, so the out set keeps no
                // reference to it.
                tAnimSet.removeListener(this);
            }
        });

        tAnimSet.start();

    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setSelected(checked);
    }

    @Override
    public void toggle() {
        // The flag flips before the animation starts, so isChecked reports the new value while the
        // view is still animating.
        checked = !checked;
        animateSelected(checked);
    }

    /**
     * Selected picks the deselect string and unselected the select string, naming the action
     * opposite to the current state.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            setContentDescription(getContext().getString(R.string.res_deselect));
        } else {
            setContentDescription(getContext().getString(R.string.res_select));
        }
    }
}
