/*
 * Abstract base fragment that lists grouped file entries in a RecyclerView and turns touch
 * gestures into selection changes on an EntryMatcher. Loaded lists arrive through the observer
 * field and reach onDataLoaded, which swaps in the data, links it to presenter and sets the
 * adapter's empty or permission state. SelectHelper reports taps and drag ranges as flat adapter
 * positions, which are mapped back to group and child indices before they go to presenter.
 * Presenter then calls onItemUpdated or onDataChanged to redraw rows and notify the Listener.
 * adapter, eventBus and presenter are never assigned here, so they must be set before the code
 * that uses them runs.
 */
package app.exchange;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.activity.MainActivity;

import selection.SelectHelper;

import app.util.DimenUtils;
import app.util.FileActions;

import monitor.ReloadableSource;

import app.expandable.BaseFileAdapter;

import app.backup.BackupCategory;
import app.backup.EntryMatcher;
import app.backup.FileGroupList;
import app.backup.FileItem;

import app.adapter.GroupedAdapter;
import app.holder.ItemViewHolder;

import androidx.viewpager.widget.ViewPager;

import androidx.lifecycle.Observer;

import java.util.ArrayList;

public abstract class ResourceFragment extends BaseFragment implements EntryMatcher.Observer {
    public RecyclerView recyclerView;
    /**
     * Starts as an empty list so getCount and isAllMatched work before the first load.
     */
    public FileGroupList data = new FileGroupList();
    public BaseFileAdapter adapter;
    public Listener listener;
    public ReloadableSource eventBus;
    public EntryMatcher presenter;
    /**
     * Index into the list last passed to showImagePreview, updated as the preview pager turns.
     */
    public int selectedIndex = 0;
    public int topOffset = 0;
    /**
     * Read in onCreateView, so a subclass that swaps the layout must do so before the view is
     * inflated.
     */
    public int layoutId = R.layout.fragment_resource;
    public boolean cloneMode;
    public View rootView;
    public SelectHelper selectHelper;

    /**
     * Needs adapter to be set; a long press on a child row starts a drag selection.
     */
    public void bindSelectionListener() {
        adapter.setOnChildLongPressListener(this::onDragStart);
    }

    public int getTopOffset() {
        return topOffset;
    }

    public int getCount() {
        return data.getItemCount();
    }

    /**
     * The parent is told not to intercept touches so a drag is not taken over by an enclosing
     * scroller, and the group/child pair is turned into the flat position that SelectHelper works
     * with.
     */
    private void onDragStart(GroupedAdapter groupHolder, ItemViewHolder itemHolder, int groupPos, int itemPos) {
        recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        int actualIndex = groupHolder.getPositionForChild(groupPos, itemPos);
        selectHelper.startSelection(actualIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // eventBus is dereferenced without a check, so it must be non-null by destroy; presenter
        // is optional.
        eventBus.getLiveData().removeObserver(observer);
        if (presenter != null) {
            presenter.removeObserver(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the intercept lock taken in onDragStart so the parent can scroll again after
        // the fragment returns.
        recyclerView.getParent().requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Without arguments cloneMode keeps its default of false.
        if (getArguments() != null) {
            this.cloneMode = getArguments().getBoolean("cloneMode");
        }
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            // Sums select_bottom_h in pixels, 4dp and the activity's getMode value; e.g. 48px plus
            // 4dp at density 2 (8px) plus 0 gives 56.
            this.topOffset = getResources().getDimensionPixelSize(R.dimen.select_bottom_h);
            this.topOffset += DimenUtils.dpToPx(4.0f) + ((MainActivity) getActivity()).getMode();
        }
        this.rootView = rootView;
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // The cast assumes a SimpleItemAnimator; the null check covers a list with no animator.
        androidx.recyclerview.widget.SimpleItemAnimator animator = (androidx.recyclerview.widget.SimpleItemAnimator) recyclerView.getItemAnimator();
        if (animator != null) {
            // No change animation and zero durations make selection redraws take effect at once
            // instead of cross-fading rows.
            animator.setSupportsChangeAnimations(false);
            animator.setChangeDuration(0);
            animator.setRemoveDuration(0);
            animator.setMoveDuration(0);
        }
        SelectHelper.Callback callback = new SelectHelper.Callback() {
            // Long presses are handled through onDragStart, so nothing happens here.
            @Override
            public void onPress(int i) {
            }

            @Override
            public void onTap(int i) {
                // A negative child index means the flat position is a group header, which a tap
                // does not select.
                int groupPosition = adapter.getGroupPosition(i);
                int itemPosition = adapter.getChildPosition(groupPosition, i);
                if (itemPosition < 0) {
                    return;
                }
                FileItem item = data.getGroup(groupPosition).getItems().get(itemPosition);
                if (presenter != null) {
                    // The current time goes to the matcher here, while selectItem passes 0.
                    presenter.toggleItem(item, System.currentTimeMillis());
                }
            }

            // Collects every item between the two adapter positions, possibly spanning several groups.
            @Override
            public void onRangeSelected(int start, int end, boolean matched) {
                // Both ends are mapped to group and child; an end on a header gets a negative
                // child index.
                int start_s = adapter.getGroupPosition(start);
                int start_i = adapter.getChildPosition(start_s, start);
                int end_s = adapter.getGroupPosition(end);
                int end_i = adapter.getChildPosition(end_s, end);
                ArrayList<FileItem> list = new ArrayList<>();
                if (start_s == end_s) {
                    ArrayList<FileItem> items = data.getGroup(start_s).getItems();
                    // A start on the header is clamped to the group's first item, and end_i is
                    // raised by one because subList's end is exclusive; child 1 to child 3 gives
                    // subList(1, 4), three items.
                    start_i = Math.max(start_i, 0);
                    end_i++;
                    if (start_i < items.size()) {

                        if (end_i > items.size()) {
                            end_i = items.size();
                        }

                        // If the end sits on the header its index becomes 0, so start_i < end_i
                        // fails and nothing is added.
                        if (start_i < end_i) {
                            list.addAll(items.subList(start_i, end_i));
                        }
                    }
                } else {
                    // The first group contributes from start_i to its end, middle groups in full
                    // and the last group from 0 through end_i; an end on the last group's header
                    // adds nothing from it.
                    for (int i = start_s; i <= end_s; i++) {
                        if (i == start_s) {
                            ArrayList<FileItem> items = data.getGroup(i).getItems();
                            start_i = Math.max(start_i, 0);
                            if (start_i < items.size()) {
                                list.addAll(items.subList(start_i, items.size()));
                            }
                        } else if (i == end_s) {
                            if (end_i >= 0) {
                                ArrayList<FileItem> items = data.getGroup(i).getItems();
                                end_i++;
                                if (end_i > items.size()) {
                                    end_i = items.size();
                                }
                                list.addAll(items.subList(0, end_i));
                            }
                        } else {
                            list.addAll(data.getGroup(i).getItems());
                        }
                    }
                }
                // matched decides whether every collected item is marked or cleared.
                if (presenter != null) {
                    presenter.setItemsSelected(list, matched);
                }
            }

        };
        selectHelper = new SelectHelper().setCallback(callback).setEnabled(true);
        // As an item touch listener, SelectHelper sees touches before the row views do.
        recyclerView.addOnItemTouchListener(selectHelper);
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    /**
     * A sticky header is a floating copy, so the list is first scrolled to the real header row;
     * the arrow points to 180 when expanding and 0 when collapsing, and the sticky copy is redrawn
     * last.
     */
    public void toggleExpand(BaseFileAdapter adapter, ItemViewHolder holder, int position) {
        int index = adapter.getHeaderPosition(position);
        if (holder.isStickyHeader()) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(index, 0);
            }
        }
        if (adapter.isGroupExpanded(position)) {
            animateArrow(holder, 0.0f, true);
            adapter.collapseGroup(position, true);
        } else {
            animateArrow(holder, 180.0f, true);
            adapter.expandGroup(position, true);
        }
        if (holder.isStickyHeader()) {
            adapter.notifyHeaderChanged(position);
        }
    }

    /**
     * An empty list counts as not all matched; otherwise every category's matched flag must be
     * set.
     */
    public boolean isAllMatched() {
        if (data.getItemCount() == 0) {
            return false;
        }
        for (BackupCategory category : this.data.getGroups()) {
            if (!category.matched) {
                return false;
            }
        }
        return true;
    }

    public void animateArrow(ItemViewHolder viewHolder, float degree, boolean animate) {
        View arrowImg = viewHolder.getView(R.id.iv_arrow);
        if (arrowImg != null) {
            // The view tag holds the arrow's running animator so a new call can cancel it first
            // and two animators never fight over the rotation.
            ObjectAnimator lastAnim = (ObjectAnimator) arrowImg.getTag();
            if (lastAnim != null) {
                lastAnim.cancel();
                arrowImg.setTag((Object) null);
            }
            if (arrowImg.getRotation() != degree) {
                if (animate) {
                    // With a single value the animation runs from the arrow's current rotation to
                    // degree.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(arrowImg, "rotation", new float[]{degree});
                    anim.setDuration(200);
                    anim.start();
                    arrowImg.setTag(anim);
                } else {
                    arrowImg.setRotation(degree);
                }
            }
        }
    }

    /**
     * Status 2 and 1 win over an empty list; state 0 is set only for an empty list of another
     * status, and a non-empty list of another status leaves the state unchanged.
     */
    private void onDataLoaded(FileGroupList data2) {
        this.data = data2;
        data2.matcher = this.presenter;
        adapter.setGroupData(data2);
        if (this.data.status == 2) {
            adapter.setPermissionState(2);
        } else if (this.data.status == 1) {
            adapter.setPermissionState(1);
        } else if (this.data.getItemCount() == 0) {
            adapter.setPermissionState(0);
        }
        View findViewById = rootView.findViewById(R.id.loadingView);
        if (findViewById != null) {
            findViewById.setVisibility(View.GONE);
        }
        if (this.listener != null) {
            this.listener.onLoaded(this);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void selectItem(FileItem item) {
        if (this.presenter != null) {
            // Toggles with a time of 0, unlike a tap.
            this.presenter.toggleItem(item, 0);
        }
    }

    public void toggleAll() {
        if (this.presenter != null) {
            // Computed once before the loop, so if all groups are matched every group is cleared,
            // otherwise every group is selected.
            boolean matchedAll = isAllMatched();
            for (BackupCategory category : this.data.getGroups()) {
                this.presenter.setItemsSelected(category.getItems(), !matchedAll);
            }
        }
    }

    public void showImagePreview(ArrayList<FileItem> items, FileItem item, View previewImg, boolean animateViewPager) {
        if (item != null) {
            // A null item keeps the previous index; an item not in items gives -1.
            this.selectedIndex = items.indexOf(item);
        }
        FileActions.showPreview(getActivity(), items, this.selectedIndex, previewImg, animateViewPager, new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int i) {
                ResourceFragment.this.selectedIndex = i;
                FileItem item = items.get(i);
                int newGroupPosition = 0;
                int newItemPosition = 0;
                // If several groups contain the item the last one wins; if none does, the position
                // stays at group 0, child 0.
                for (int j = 0; j < ResourceFragment.this.data.getGroupCount(); j++) {
                    BackupCategory category = ResourceFragment.this.data.getGroup(j);
                    if (category.getItems().contains(item)) {
                        newGroupPosition = j;
                        newItemPosition = category.getItems().indexOf(item);
                    }
                }
                // Items past the fourth, or in a later group, scroll to their flat position plus
                // 6, e.g. 10 becomes 16; the first four items of group 0 scroll to the top.
                if (newGroupPosition != 0 || newItemPosition > 3) {
                    recyclerView.scrollToPosition(ResourceFragment.this.adapter.getPositionForChild(newGroupPosition, newItemPosition) + 6);
                } else {
                    recyclerView.scrollToPosition(0);
                }
            }
        });
    }

    @Override
    public void onItemUpdated(EntryMatcher presenter2, FileItem target, boolean z) {
        // i counts groups alongside the loop so each group that contains target gets its child row
        // redrawn, plus its header when applyFilter returns true.
        int i = 0;
        for (BackupCategory category : this.data.getGroups()) {
            if (category.getItems().contains(target)) {
                if (this.adapter != null) {
                    if (category.applyFilter(this.presenter)) {
                        this.adapter.notifyGroupChanged(i);
                    }
                    this.adapter.notifyChildChanged(i, category.getItems().indexOf(target));
                }
            }
            i++;
        }
        if (this.listener != null) {
            this.listener.onChanged(this);
        }
    }

    @Override
    public void onDataChanged(EntryMatcher presenter2) {
        // The data is refreshed first so the full adapter redraw reads the new state.
        this.data.refresh();
        if (this.adapter != null) {
            this.adapter.notifyDataChanged();
        }
        if (this.listener != null) {
            this.listener.onChanged(this);
        }
    }

    /**
     * Held as a field so onDestroy can remove the same instance from eventBus's LiveData; each
     * emitted list goes to onDataLoaded.
     */
    public final Observer<FileGroupList> observer = (Observer<FileGroupList>) fileGroupList -> ResourceFragment.this.onDataLoaded(fileGroupList);

    /**
     * onLoaded runs after each list is loaded, onChanged after each item or data change reported
     * by the matcher.
     */
    public interface Listener {
        void onChanged(ResourceFragment fragment);

        void onLoaded(ResourceFragment fragment);
    }
}
