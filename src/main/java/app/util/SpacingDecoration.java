/*
 * Adds equal padding on all four sides of RecyclerView items whose GroupedAdapter type is
 * TYPE_CHILD, and other item types get no offset from it.
 */
package app.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.GroupedAdapter;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
    public GroupedAdapter itemTypeProvider;
    public int spacing;

    public SpacingDecoration(GroupedAdapter itemTypeProvider, int spacing) {
        this.itemTypeProvider = itemTypeProvider;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        // Only items of the spaced kind get the same offset on every side
        if (this.itemTypeProvider.getItemType(recyclerView.getChildAdapterPosition(view)) == GroupedAdapter.TYPE_CHILD) {
            // Neighbouring children each add spacing, so two adjacent children end up twice the
            // spacing apart while outer edges get it once. With spacing 8 px, that is 16 between
            // items.
            int i = this.spacing;
            rect.left = i;
            rect.right = i;
            rect.top = i;
            rect.bottom = i;
        }
    }
}
