/*
 * Drives elevation for a FloatingActionButton through elevation and translationZ on x. On API 22
 * and later, D builds a StateListAnimator that maps each state set from the superclass to an
 * animator. On API 21, D only refreshes drawable state, and C sets elevation and translationZ
 * directly each time the state changes. V decides whether padding is needed and r fills it in; D
 * calls b0 only when V() is true, while A calls it unconditionally.
 */
package app.fab;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import color.ColorStateListUtils;
import app.shadow.ShadowDelegate;

public class LollipopFabImpl extends com.google.android.material.floatingactionbutton.a_2 {

    public LollipopFabImpl(FloatingActionButton fab, ShadowDelegate shadowDelegate) {
        super(fab, shadowDelegate);
    }

    @Override
    public void A() {
        b0();
    }

    @Override
    public boolean I() {
        return false;
    }

    @Override
    public void y() {
        // no-op
    }

    @Override
    public void Z() {
        // no-op
    }

    @Override
    public void C(final int[] state) {
        // Only API 21 takes this path, since later versions rely on D's StateListAnimator. Pressed
        // wins over focused or hovered, so a view that is both pressed and focused gets i, not h;
        // a disabled view has both elevation and translationZ cleared.
        if (Build.VERSION.SDK_INT == 21) {
            if (x.isEnabled()) {
                x.setElevation(g);
                if (x.isPressed()) {
                    x.setTranslationZ(i);
                } else if (x.isFocused() || x.isHovered()) {
                    x.setTranslationZ(h);
                } else {
                    x.setTranslationZ(0);
                }
            } else {
                x.setElevation(0);
                x.setTranslationZ(0);
            }
        }
    }

    @Override
    public void D(
            final float elevation,
            final float hoveredFocusedTranslationZ,
            final float pressedTranslationZ) {
        final int currentSdk = Build.VERSION.SDK_INT;
        if (currentSdk == Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 just refresh the drawable state instead
            x.refreshDrawableState();
        } else {
            StateListAnimator stateListAnimator = new StateListAnimator();

            Animator pressedAnimator =
                    createElevationAnimator(elevation, pressedTranslationZ);
            // StateListAnimator plays the first added entry whose state set matches, so the order
            // of these addState calls decides which animator runs when several sets match.
            stateListAnimator.addState(com.google.android.material.floatingactionbutton.a_2.F, pressedAnimator);

            Animator focusedAnimator =
                    createElevationAnimator(elevation, hoveredFocusedTranslationZ);
            stateListAnimator.addState(com.google.android.material.floatingactionbutton.a_2.G, focusedAnimator);

            Animator hoveredAnimator =
                    createElevationAnimator(elevation, hoveredFocusedTranslationZ);
            stateListAnimator.addState(com.google.android.material.floatingactionbutton.a_2.H, hoveredAnimator);

            Animator selectedAnimator =
                    createElevationAnimator(elevation, hoveredFocusedTranslationZ);
            stateListAnimator.addState(com.google.android.material.floatingactionbutton.a_2.I, selectedAnimator);

            // Set the elevation first, then bring translationZ back to 0
            AnimatorSet set = new AnimatorSet();
            List<Animator> animators = new ArrayList<>();
            animators.add(
                    ObjectAnimator.ofFloat(x, "elevation", elevation).setDuration(0));
            // Only on API 22 through 24 is an extra 100 ms step inserted, animating translationZ
            // to the value it had when D ran. On those versions the drop to 0 starts after that
            // step; other versions go straight to the 100 ms drop.
            if (currentSdk >= Build.VERSION_CODES.LOLLIPOP_MR1
                    && currentSdk <= Build.VERSION_CODES.N) {
                animators.add(
                        ObjectAnimator.ofFloat(x, View.TRANSLATION_Z, x.getTranslationZ())
                                .setDuration(100));
            }
            animators.add(
                    ObjectAnimator.ofFloat(x, View.TRANSLATION_Z, 0).setDuration(100));

            // The list plays in order: elevation set instantly, the optional hold, then
            // translationZ to 0. That takes about 200 ms on API 22 to 24 and 100 ms elsewhere.
            set.playSequentially(animators.toArray(new Animator[0]));
            set.setInterpolator(com.google.android.material.floatingactionbutton.a_2.E);
            stateListAnimator.addState(com.google.android.material.floatingactionbutton.a_2.J, set);

            Animator normalAnimator = createElevationAnimator(0, 0);
            stateListAnimator.addState(com.google.android.material.floatingactionbutton.a_2.K, normalAnimator);

            x.setStateListAnimator(stateListAnimator);
        }
        if (V()) {
            b0();
        }
    }

    @Override
    public float m() {
        return x.getElevation();
    }

    @Override
    public void R(ColorStateList rippleColor) {
        if (c instanceof RippleDrawable) {
            ((RippleDrawable) c)
                    .setColor(ColorStateListUtils.toRippleColor(rippleColor));
        } else {
            super.R(rippleColor);
        }
    }

    @Override
    public boolean V() {
        return y.isCompatPaddingEnabled() || !X();
    }

    @Override
    public void r(Rect padding) {
        if (y.isCompatPaddingEnabled()) {
            super.r(padding);
        } else if (!X()) {
            // The difference between j and getSizeDimension() is split evenly: j 56 with size 40
            // gives 8 on every side. Integer division drops the remainder, so a difference of 17
            // also gives 8.
            int offset = (j - x.getSizeDimension()) / 2;
            padding.set(offset, offset, offset, offset);
        } else {
            padding.set(0, 0, 0, 0);
        }
    }

    public final Animator createElevationAnimator(float elevation, float translationZ) {
        AnimatorSet set = new AnimatorSet();

        Animator elevatingAnimator =
                ObjectAnimator.ofFloat(x, "elevation", elevation).setDuration(0);
        Animator translationAnimator =
                ObjectAnimator.ofFloat(x, View.TRANSLATION_Z, translationZ).setDuration(100);

        // The elevation animator has zero duration, so elevation jumps to its target while
        // translationZ moves over 100 ms alongside it.
        set.play(elevatingAnimator).with(translationAnimator);
        set.setInterpolator(com.google.android.material.floatingactionbutton.a_2.E);

        return set;
    }
}
