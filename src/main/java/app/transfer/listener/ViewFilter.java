/*
 * Per-view checks for whether a view may be dragged or selected.
 */
package app.transfer.listener;

import android.view.View;

public interface ViewFilter {
    boolean isDraggable(View view);
    boolean isSelectable(View view);
}
