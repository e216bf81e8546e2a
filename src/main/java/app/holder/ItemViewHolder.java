/*
 * Wraps one row view and finds its children by id; the three lookup methods all do the same
 * itemView.findViewById. setText requires the view with that id to be a TextView, and throws when
 * it is not one or is missing.
 */
package app.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView holder that finds the row's views by id.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public <T extends View> T findViewById(int id) {
        return itemView.findViewById(id);
    }

    public <T extends View> T getView(int id) {
        return itemView.findViewById(id);
    }

    public <T extends View> T findView(int id) {
        return itemView.findViewById(id);
    }

    /** The grouped adapter pins no copy of a header above the list, so no holder is a sticky header. */
    public boolean isStickyHeader() {
        return false;
    }

    public void setText(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
