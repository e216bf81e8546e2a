package app.util;

import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener whose callbacks do nothing; users override onAnimationEnd.
 */
public abstract class AnimatorEndListener extends AnimatorListenerAdapter {
}
