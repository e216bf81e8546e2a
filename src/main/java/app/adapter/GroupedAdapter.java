/*
 * Flattens groups into one list of positions: each group takes a header row if hasHeader, then its
 * children, then a footer row if isFooterGroup. No offsets are cached, so every position lookup
 * walks the groups from the start and reads the subclass's counts as they are at that moment.
 * getItemType turns a flat position into a group and a child index, and onCreateViewHolder and
 * onBindViewHolder choose the layout and the binding from that type. Click handlers look the
 * position up again when the click happens, and recyclerView is captured on attach so getChildView
 * can reach the layout manager.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.xshare.R;

import app.holder.ItemViewHolder;

/**
 * Grouped RecyclerView adapter: each group shows an optional header, its children and an optional
 * footer, flattened into one list. With nothing to show and the empty view switched on, a single
 * empty/permission row is shown instead.
 */
public abstract class GroupedAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    /**
     * View types returned by getItemViewType; onCreateViewHolder passes them to the layout hooks
     * and onBindViewHolder branches on them.
     */
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_CHILD = 3;
    public static final int TYPE_EMPTY = 4;

    public final Context context;
    /**
     * Takes effect only while the groups yield no rows at all; see isEmptyShown.
     */
    private boolean showEmpty;
    /**
     * Stays null until onAttachedToRecyclerView runs, and getChildView returns null until then.
     */
    private RecyclerView recyclerView;
    private OnHeaderClickListener headerClickListener;
    private OnChildClickListener childClickListener;
    /**
     * Uses the same interface as the click listener; only the dispatch in onBindViewHolder
     * differs.
     */
    private OnChildClickListener childLongPressListener;

    public interface OnHeaderClickListener {
        void onHeaderClick(GroupedAdapter adapter, ItemViewHolder holder, int groupPosition);
    }

    public interface OnChildClickListener {
        void onChildClick(GroupedAdapter adapter, ItemViewHolder holder, int groupPosition, int childPosition);
    }

    public GroupedAdapter(Context context) {
        this.context = context;
    }

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract void onBindChildViewHolder(ItemViewHolder holder, int groupPosition, int childPosition);

    public abstract int getChildLayoutId(int viewType);

    /**
     * When this returns false, the group starts directly with its children, and getChildPosition
     * and getPositionForChild drop the one-row header offset.
     */
    public boolean hasHeader(int groupPosition) {
        return true;
    }

    /**
     * With zero groups this compares against -1, so it is false for every index.
     */
    public boolean isLastGroup(int groupPosition) {
        return groupPosition == getGroupCount() - 1;
    }

    /**
     * A true result adds one row after the children, counted by groupItemCount and typed
     * TYPE_FOOTER.
     */
    public boolean isFooterGroup(int groupPosition) {
        return false;
    }

    /**
     * Checked when a header is clicked: a group that returns false gets no header-click callback.
     */
    public boolean isExpandable(int groupPosition) {
        return true;
    }

    public boolean isSticky(int groupPosition) {
        return false;
    }

    public int getHeaderLayout(int viewType) {
        return R.layout.expandable_header;
    }

    public int getFooterLayoutRes(int viewType) {
        return R.layout.inbox_footer;
    }

    public int getChildType(int groupPosition) {
        return 0;
    }

    public void bindGroupHeader(ItemViewHolder holder, int groupPosition) {
    }

    public View createPermissionView(ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.adapter_empty_view, parent, false);
    }

    public void bindEmptyOrPermissionView(ItemViewHolder holder) {
    }

    public void applyItemHeight(ItemViewHolder holder, int type) {
    }

    public boolean isGroupExpanded(int groupPosition) {
        return true;
    }

    public void expandGroup(int groupPosition, boolean animate) {
    }

    public void collapseGroup(int groupPosition, boolean animate) {
    }

    /**
     * The default expand and collapse hooks do nothing, so toggling has an effect only in
     * subclasses that override them. It always asks for animation.
     */
    public void toggleGroup(int groupPosition) {
        if (isGroupExpanded(groupPosition)) {
            collapseGroup(groupPosition, true);
        } else {
            expandGroup(groupPosition, true);
        }
    }

    public void showEmptyView(boolean show) {
        // A full refresh is needed because the item count can switch between 1 and the content
        // count.
        this.showEmpty = show;
        notifyDataSetChanged();
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        this.headerClickListener = listener;
    }

    public void setOnChildClickListener(OnChildClickListener listener) {
        this.childClickListener = listener;
    }

    public void setOnChildLongPressListener(OnChildClickListener listener) {
        this.childLongPressListener = listener;
    }

    // ---- positions ----

    private int groupItemCount(int groupPosition) {
        // Example: a header, 3 children and a footer give 1 + 3 + 1 = 5 rows.
        return (hasHeader(groupPosition) ? 1 : 0) + getChildCount(groupPosition) + (isFooterGroup(groupPosition) ? 1 : 0);
    }

    private int contentCount() {
        int count = 0;
        // This runs over all groups on every call, and getItemCount and getItemType both call it
        // through isEmptyShown.
        for (int g = 0; g < getGroupCount(); g++) {
            count += groupItemCount(g);
        }
        return count;
    }

    private boolean isEmptyShown() {
        // A group with a header always contributes a row, so headers alone keep the empty row from
        // showing.
        return showEmpty && contentCount() == 0;
    }

    @Override
    public int getItemCount() {
        return isEmptyShown() ? 1 : contentCount();
    }

    /** Group of a flat position, or -1 when the position belongs to no group. */
    public int getGroupPosition(int position) {
        if (position < 0) {
            return -1;
        }
        // start is the end of the rows seen so far. Example with groups of 3 and 4 rows and
        // position 4: after group 0 start is 3 and 4 < 3 fails; after group 1 start is 7, so the
        // result is group 1. Any position at or past the total gives -1.
        int start = 0;
        for (int g = 0; g < getGroupCount(); g++) {
            start += groupItemCount(g);
            if (position < start) {
                return g;
            }
        }
        return -1;
    }

    /** Child index of a flat position inside its group: -1 on the header, the child count on the footer. */
    public int getChildPosition(int groupPosition, int position) {
        if (groupPosition < 0) {
            return -1;
        }
        // Example with the groups above: group 1 starts at 3. Position 3 gives 3 - 3 - 1 = -1, the
        // header. Position 4 gives 0, the first child. A footer position gives getChildCount.
        return position - getHeaderPosition(groupPosition) - (hasHeader(groupPosition) ? 1 : 0);
    }

    /** Flat position of a group's first row (its header, if it has one). */
    public int getHeaderPosition(int groupPosition) {
        int position = 0;
        // A groupPosition past the last group stops at getGroupCount, which yields the total row
        // count.
        for (int g = 0; g < groupPosition && g < getGroupCount(); g++) {
            position += groupItemCount(g);
        }
        return position;
    }

    public int getPositionForChild(int groupPosition, int childPosition) {
        // Example: group 1 starting at 3 with a header, child 2, gives 3 + 1 + 2 = 6.
        return getHeaderPosition(groupPosition) + (hasHeader(groupPosition) ? 1 : 0) + childPosition;
    }

    public int getItemType(int position) {
        // While the empty row is shown, the list has a single position, and it is typed TYPE_EMPTY
        // whatever the groups hold.
        if (isEmptyShown()) {
            return TYPE_EMPTY;
        }
        int g = getGroupPosition(position);
        int c = getChildPosition(g, position);
        if (c < 0) {
            return TYPE_HEADER;
        }
        // Only the footer row produces a child index equal to the child count, so anything at or
        // past the count is typed as footer.
        return c < getChildCount(g) ? TYPE_CHILD : TYPE_FOOTER;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    /** The row view of a child while it is laid out, else null. */
    public View getChildView(int groupPosition, int childPosition) {
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            return null;
        }
        // findViewByPosition gives null when the row is scrolled out or not yet laid out.
        return recyclerView.getLayoutManager().findViewByPosition(getPositionForChild(groupPosition, childPosition));
    }

    // ---- notify ----

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void notifyGroupChanged(int groupPosition) {
        // The range starts at the group's first row and covers the header, the children and the
        // footer.
        notifyItemRangeChanged(getHeaderPosition(groupPosition), groupItemCount(groupPosition));
    }

    public void notifyHeaderChanged(int groupPosition) {
        if (hasHeader(groupPosition)) {
            notifyItemChanged(getHeaderPosition(groupPosition));
        }
    }

    public void notifyChildChanged(int groupPosition, int childPosition) {
        // Indices outside the children, such as -1 for the header or the count for the footer, are
        // ignored.
        if (childPosition >= 0 && childPosition < getChildCount(groupPosition)) {
            notifyItemChanged(getPositionForChild(groupPosition, childPosition));
        }
    }

    public void notifyChildrenInserted(int groupPosition) {
        // The whole list is reloaded instead of an inserted range, since every later group's rows
        // move.
        notifyDataSetChanged();
    }

    public void notifyChildrenRemoved(int groupPosition) {
        notifyDataSetChanged();
    }

    // ---- RecyclerView.Adapter ----

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so getChildView can reach the layout manager.
        this.recyclerView = recyclerView;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_EMPTY) {
            // The empty row is inflated from the adapter's context by createPermissionView; other
            // rows use the parent's context.
            view = createPermissionView(parent);
        } else {
            // Since getItemViewType returns only the four constants, getChildLayoutId always
            // receives TYPE_CHILD.
            int layout = viewType == TYPE_HEADER ? getHeaderLayout(viewType)
                    : viewType == TYPE_FOOTER ? getFooterLayoutRes(viewType) : getChildLayoutId(viewType);
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        int type = getItemType(position);
        if (type == TYPE_EMPTY) {
            bindEmptyOrPermissionView(holder);
            return;
        }
        int g = getGroupPosition(position);
        if (type == TYPE_HEADER) {
            // The position is read when the click happens, not when the row is bound, because rows
            // bound earlier can move after changes. A holder that no longer has a position gives
            // group -1, and the click is dropped.
            holder.itemView.setOnClickListener(v -> {
                int group = getGroupPosition(holder.getAdapterPosition());
                if (group >= 0 && headerClickListener != null && isExpandable(group)) {
                    headerClickListener.onHeaderClick(this, holder, group);
                }
            });
            bindGroupHeader(holder, g);
        } else if (type == TYPE_FOOTER) {
            // Footers get no click handler; only the height hook runs on them.
            applyItemHeight(holder, type);
        } else {
            // Handlers are set again on every bind, which replaces any left from an earlier use of
            // a recycled holder.
            holder.itemView.setOnClickListener(v -> dispatchChild(childClickListener, holder));
            // Returns false when no long-press listener is set, so the long press is not consumed.
            holder.itemView.setOnLongClickListener(v -> childLongPressListener != null && dispatchChild(childLongPressListener, holder));
            onBindChildViewHolder(holder, g, getChildPosition(g, position));
        }
    }

    private boolean dispatchChild(OnChildClickListener listener, ItemViewHolder holder) {
        // A holder that is not bound yields -1 here, so getGroupPosition gives -1 and nothing is
        // dispatched.
        int position = holder.getAdapterPosition();
        int group = getGroupPosition(position);
        if (listener == null || group < 0) {
            return false;
        }
        listener.onChildClick(this, holder, group, getChildPosition(group, position));
        return true;
    }
}
