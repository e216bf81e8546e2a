/*
 * Content view of a refresh layout: gives its container view and toggles nested scrolling,
 * returning itself for chaining.
 */
package refresh.layout;

import android.view.ViewGroup;

/**
 * Content View
 */
public interface RefreshContent {
    RefreshContent setNestedScrolling(boolean isNestedScrollingEnabled);

    ViewGroup getLayout();
}
