/*
 * Hides a floating action button while vertical content under the same CoordinatorLayout scrolls
 * down, and shows it again on scrolling up, by reacting to the nested-scroll callbacks the layout
 * forwards to this behavior.
 */
package com.jalnevo.xshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    /**
     * The (Context, AttributeSet) signature lets CoordinatorLayout create this behavior when a
     * layout file names it. Both arguments are ignored.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attributeSet) {
        super();
    }

    @Override // com.google.android.material.floatingactionbutton.FloatingActionButton.Behavior
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton floatingActionButton, View view, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
        super.onNestedScroll(coordinatorLayout, floatingActionButton, view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
        // Hide the button while scrolling down, show it again when scrolling up
        if (dyConsumed > 0 && floatingActionButton.getVisibility() == View.VISIBLE) {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            floatingActionButton.setVisibility(View.INVISIBLE);
        } else if (dyConsumed < 0 && floatingActionButton.getVisibility() != View.VISIBLE) {
            floatingActionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The equality test matches only when vertical is the sole axis. Any other combination is
     * accepted only if the base behavior accepts it.
     */
    @Override // com.google.android.material.floatingactionbutton.FloatingActionButton.Behavior
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton floatingActionButton, View directTargetChild, View target, int nestedScrollAxes) {
        // Only vertical nested scrolls are followed here.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, floatingActionButton, directTargetChild, target, nestedScrollAxes);
    }
}
