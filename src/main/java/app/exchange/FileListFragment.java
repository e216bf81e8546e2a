/*
 * Shows the files of a directory tree as grouped rows, with a breadcrumb address bar and a bottom
 * menu for deleting a multi-selection. Navigation state lives in a FileViewModel taken from the
 * activity. navigateTo pushes, popDirectory pops and onClick jumps, and each change is followed by
 * updateAddressBar, which redraws the breadcrumbs and posts a delayed message that handleMessage
 * uses to scroll to the last one. Selection is kept in selectedItems, which FileAdapter reads when
 * binding rows and updateDeleteMenu reads for its count. onViewCreated must run first, since it
 * creates the handler, views, adapter and view model the other methods use.
 */
package app.exchange;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.widget.AnimCheckBox;

import app.util.FileActions;
import app.util.FileSizeFormatter;

import app.backup.BackupCategory;
import app.backup.FileGroupList;
import app.backup.FileItem;

import viewmodel.FileViewModel;
import viewmodel.PathItem;
import app.expandable.BaseFileAdapter;
import app.dialog.DialogBuilder;
import app.adapter.GroupedAdapter;
import app.holder.ItemViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Handler.Callback receives the delayed scroll message from updateAddressBar, and OnClickListener
 * serves both the root label and the breadcrumb segments.
 */
public class FileListFragment extends ResourceFragment implements Handler.Callback, View.OnClickListener {
    /**
     * Argument keys read in onViewCreated: the path prefix for the root, which defaults to
     * "inbox:", and whether rows hide their selection control.
     */
    public static final String PREFIX_PARAM = "path";
    public static final String READ_ONLY_PARAM = "isReadOnly";

    /**
     * Records whether the last action was select all; showDeleteMenu reads it to choose the toggle
     * label when the menu is inflated again.
     */
    public boolean selectAll;
    public boolean readOnly;

    public LinearLayout addressBar;
    public HorizontalScrollView addressScroll;
    /**
     * Current multi-selection; FileAdapter checks membership when binding each row, so checkboxes
     * only match after a rebind or a direct setChecked.
     */
    public final HashSet<FileItem> selectedItems = new HashSet<FileItem>();
    public Handler handler;
    /**
     * Bottom delete menu while shown, null otherwise; handleBackPress uses this null check to
     * decide between closing the menu and leaving the directory.
     */
    public View menuView;

    public FileListFragment() {
        super();
        layoutId = R.layout.fragment_file;
    }

    /**
     * Resolves the tapped row through the group and child positions the adapter reports, so those
     * positions must index the same data the adapter bound.
     */
    private void onItemClick(GroupedAdapter holder, ItemViewHolder childViewHolder, int groupPos, int childPos) {
        onFileClick((FileItem) data.getGroup(groupPos).getItems().get(childPos), childViewHolder);
    }

    /**
     * Clearing selectAll here makes a menu inflated after deletion start with the select all
     * label.
     */
    private void onDeleteClick(View view) {
        selectAll = false;
        showDeleteConfirm();
    }

    /**
     * Cancel resets selectAll as well as the set, so a later menu offers select all again.
     */
    private void onMenuCancelClick(View view) {
        selectAll = false;
        clearSelection();
        hideMenu();
    }

    /**
     * The tag on the select view holds the next action: 1 means this press selects every item and
     * flips the tag to 0, while anything else, including a missing tag, clears the selection and
     * sets it to 1.
     */
    private void onSelectToggleClick(View selectView, TextView textView, View view) {
        Integer tag = (Integer) selectView.getTag();
        if (tag != null && tag == 1) {
            selectAll = true;
            selectView.setTag(0);
            selectAllItems();
            updateDeleteMenu();
            textView.setText(R.string.trans_action_unselectall);
        } else {
            selectAll = false;
            selectView.setTag(1);
            clearSelection();
            updateDeleteMenu();
            textView.setText(R.string.trans_action_selectall);
        }
    }

    /**
     * Skips the adapter refresh when nothing was selected, so calling it on every navigation costs
     * no rebind.
     */
    public final void clearSelection() {
        if (selectedItems.size() > 0) {
            selectedItems.clear();
            if (adapter != null) {
                adapter.notifyDataChanged();
            }
        }
    }

    /**
     * Deletion runs only from the positive button; cancelling keeps both the selection and the
     * menu.
     */
    public void showDeleteConfirm() {
        new DialogBuilder.Builder(requireActivity())
            .setCancelable(true)
            .setCanceledOnTouchOutside(true)
            .setTitle(R.string.confirm_delete)
            .setMessage(R.string.delete_msg)
            .setPositiveButton(R.string.quit_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideMenu();
                    dialog.dismiss();
                    deleteSelectedFiles();
                }
            })
            .setNegativeButton(R.string.quit_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create().show();
    }

    /**
     * Paths are copied out and the set is cleared before FileActions.deleteFiles runs, so the
     * selection no longer holds the items handed over for removal.
     */
    public final void deleteSelectedFiles() {
        Iterator<FileItem> iterator = selectedItems.iterator();
        List<String> toDelete = new LinkedList<String>();
        while (iterator.hasNext()) {
            FileItem item = (FileItem) iterator.next();
            String itemPath = item.getPath();
            toDelete.add(itemPath);
        }
        selectedItems.clear();
        FileActions.deleteFiles(getActivity(), toDelete);
    }

    /**
     * Selection and menu are dropped before the push, so items chosen in one directory cannot be
     * deleted after moving into another.
     */
    public final void navigateTo(PathItem path) {
        clearSelection();
        hideMenu();
        ((FileViewModel) eventBus).push(path);
        updateAddressBar();
    }

    /**
     * Returns false at the root, which lets handleBackPress report the back press as unhandled.
     */
    public final boolean popDirectory() {
        if (!((FileViewModel) eventBus).isRoot()) {
            ((FileViewModel) eventBus).pop();
            updateAddressBar();
            return true;
        }
        return false;
    }

    /**
     * Clears menuView after removal, so showDeleteMenu inflates and wires a new menu next time
     * instead of updating a detached one.
     */
    public final void hideMenu() {
        if (menuView != null) {
            ViewGroup viewGroup = getActivity().findViewById(R.id.root);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
            menuView.startAnimation(animation);
            viewGroup.removeView(menuView);
            menuView = null;
        }
    }

    /**
     * Directories navigate. A file of type 3 opens the preview with every type 3 item across all
     * groups, in group order, and uses the row's thumbnail view as the animation source. Other
     * files go to FileActions.open.
     */
    public final void onFileClick(FileItem item, ItemViewHolder viewHolder) {
        if (item.isDirectory()) {
            navigateTo(item.getPathItem());
        } else {
            if (item.getType() == 3) {
                ArrayList<FileItem> imageItems = new ArrayList<>();
                for (BackupCategory category : data.getGroups()) {
                    for (FileItem item_image : category.getItems()) {
                        if (item_image.getType() == 3) {
                            imageItems.add(item_image);
                        }
                    }
                }

                View imgView = viewHolder.findView(R.id.item_img);
                showImagePreview(imageItems, item, imgView, false);
            } else {
                FileActions.open(getContext(), item);
            }
        }
    }

    /**
     * Does nothing when there are no groups; otherwise it replaces the selection with the items of
     * every group and rebinds.
     */
    public final void selectAllItems() {
        if (data.getGroupCount() > 0) {
            selectedItems.clear();
            // Items of every group are selected.
            for (int i = 0; i < data.getGroupCount(); i++) {
                selectedItems.addAll(data.getGroup(i).getItems());
            }
            if (adapter != null) {
                adapter.notifyDataChanged();
            }
        }
    }

    /**
     * The first call inflates the menu, pins it to the bottom of the activity root with a slide-in
     * animation, sets the counter and wires the three buttons; later calls only refresh the
     * counter and the delete button.
     */
    public final void showDeleteMenu() {
        if (menuView == null) {
            menuView = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.history_delete_menu, null, false);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((ViewGroup) getActivity().findViewById(R.id.root)).addView(menuView, layoutParams);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
            menuView.startAnimation(animation);
            updateDeleteMenu();
            View deleteView = menuView.findViewById(R.id.button_delete);
            View cancelView = menuView.findViewById(R.id.button_cancel);
            View selectView = menuView.findViewById(R.id.button_select);
            TextView textView = menuView.findViewById(R.id.select);
            deleteView.setOnClickListener(v -> onDeleteClick(v));
            cancelView.setOnClickListener(v -> onMenuCancelClick(v));
            // The toggle label and tag follow selectAll, so a re-inflated menu resumes the state
            // left by the previous one.
            if (selectAll) {
                textView.setText(R.string.trans_action_unselectall);
                selectView.setTag(0);
            } else {
                textView.setText(R.string.trans_action_selectall);
                selectView.setTag(1);
            }
            selectView.setOnClickListener(v -> onSelectToggleClick(selectView, textView, v));
        } else {
            updateDeleteMenu();
        }
    }

    /**
     * Flips membership of one item. A non-empty result brings the menu up, while an empty one only
     * updates its counter, leaving any open menu with delete disabled.
     */
    public final void toggleItem(FileItem item) {
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
        } else {
            selectedItems.add(item);
        }
        if (selectedItems.size() > 0) {
            showDeleteMenu();
        } else {
            updateDeleteMenu();
        }
    }

    /**
     * Redraws the breadcrumb from the view model's path list and reuses its TextViews: every child
     * is hidden, then segments from index 1 on are shown, since index 0 is the root label held in
     * tt_root.
     */
    public final void updateAddressBar() {
        List<PathItem> paths = ((FileViewModel) eventBus).getPaths();
        int childCount = addressBar.getChildCount();
        for (int i = 0; i < childCount; i++) {
            addressBar.getChildAt(i).setVisibility(View.GONE);
        }
        // With only the root there is nothing to show, and no scroll message is posted.
        if (paths.size() < 2) {
            return;
        }
        // One view is needed per non-root segment, and missing ones are created hidden. For paths
        // [root, A, B] with no children yet, overlap is 2, so two views are added.
        int overlap = paths.size() - 1;
        if (childCount < overlap) {
            for (int j = 0; j < overlap - childCount; j++) {
                View view = FileBrowserFragment.createAddressView(addressBar);
                view.setOnClickListener(this);
                view.setVisibility(View.GONE);
                addressBar.addView(view);
            }
        }
        // Segment i goes into child i - 1 with tag i. With [root, A, B], child 0 shows " > A" with
        // tag 1 and child 1 shows " > B" with tag 2; the tag is the path index onClick navigates
        // to.
        int i = 1;
        while (i < paths.size()) {
            PathItem item = paths.get(i);
            TextView textView = (TextView) addressBar.getChildAt(i - 1);
            textView.setVisibility(View.VISIBLE);
            textView.setText(" > " + item.getName());
            textView.setTag(i);
            i++;
        }
        // Posting message 0 after 100 ms lets the new segments be laid out before handleMessage
        // reads their right edge. An already pending message is reused, so fast navigation scrolls
        // once.
        if (!handler.hasMessages(0)) {
            handler.sendEmptyMessageDelayed(0, 100);
        }
    }

    /**
     * Counts above 999 show as "999+". With zero selected the delete button is disabled, so the
     * confirmation dialog cannot open on an empty set.
     */
    public void updateDeleteMenu() {
        if (menuView != null) {
            TextView deleteCountView = menuView.findViewById(R.id.multi_count);
            int count = selectedItems.size();
            if (count > 999) {
                deleteCountView.setText("999+");
            } else {
                deleteCountView.setText(String.format("%d", count));
            }
            View deleteView = menuView.findViewById(R.id.button_delete);
            if (count == 0) {
                deleteView.setEnabled(false);
            } else {
                deleteView.setEnabled(true);
            }
        }
    }

    /**
     * Back press closes the menu first, then leaves one directory. It returns false only at the
     * root with no menu, so the host can handle it.
     */
    @Override
    public boolean handleBackPress() {
        if (menuView != null) {
            hideMenu();
            return true;
        } else if (popDirectory()) {
            return true;
        } else {
            return false;
        }
    }

    // Scrolls the address bar to the last visible path segment.
    @Override
    public boolean handleMessage(Message msg) {
        // Walks children from the last one backwards, because segments beyond the current depth
        // stay hidden but are kept for reuse; if none is visible, no scroll happens.
        int childCount = addressBar.getChildCount() - 1;
        while (true) {
            if (childCount < 0) {
                break;
            }
            View child = addressBar.getChildAt(childCount);
            if (child.getVisibility() == View.VISIBLE) {
                addressScroll.smoothScrollTo(child.getRight(), 0);
                break;
            }
            childCount = childCount - 1;
        }

        return true;
    }

    @Override
    public void handleIntent(Intent data) {
        // Flattening all groups in order gives the index space of selectedIndex, which must lie
        // within the total item count or get throws.
        List<FileItem> allFileItems = new ArrayList<>();
        for (BackupCategory category : this.data.getGroups()) {
            allFileItems.addAll(category.getItems());
        }

        FileItem targetItem = allFileItems.get(selectedIndex);

        int groupPosition = 0;
        int childPosition = 0;
        // Finds the group and offset holding the item. If it appears in several groups the last
        // one wins, and if it is in none, both positions stay 0.
        for (int i = 0; i < this.data.getGroupCount(); i++) {
            BackupCategory group = (BackupCategory) this.data.getGroup(i);
            if (group.getItems().contains(targetItem)) {
                groupPosition = i;
                childPosition = group.getItems().indexOf(targetItem);
            }
        }

        View targetView = this.adapter.getChildView(groupPosition, childPosition);
        RecyclerView.ViewHolder viewHolder = recyclerView.findContainingViewHolder(targetView);
        // A row with no containing view holder, such as one not currently attached, gets no shared
        // element mapping.
        if (viewHolder == null) return;

        View sharedView = viewHolder.itemView.findViewById(R.id.item_img);

        if (sharedView == null) {
            return;
        }

        if (getActivity() != null) {
            // Map the returning shared element back to the thumbnail of the previewed item
            androidx.core.app.ActivityCompat.setExitSharedElementCallback(getActivity(), new androidx.core.app.SharedElementCallback() {
                @Override
                public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                    // The lists are replaced, not extended, so only this thumbnail takes part in
                    // the return transition. It is keyed by its transition name, which is the file
                    // path set in onBindChildViewHolder.
                    names.clear();
                    sharedElements.clear();
                    names.add(androidx.core.view.ViewCompat.getTransitionName(sharedView));
                    sharedElements.put(androidx.core.view.ViewCompat.getTransitionName(sharedView), sharedView);

                    // After one mapping the callback is swapped for an empty one, so later
                    // transitions do not reuse this captured view.
                    if (getActivity() != null) {
                        getActivity().setExitSharedElementCallback(new androidx.core.app.SharedElementCallback() {
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // The root label jumps to index 0, and a breadcrumb jumps to the index in its tag; views
        // without a tag do nothing. Selection, menu and bar are reset only when the view model
        // reports that it moved.
        int id = view.getId();
        boolean result = false;
        if (id == R.id.tt_root) {
            result = ((FileViewModel) this.eventBus).navigateToIndex(0);
        } else {
            Object tag = view.getTag();
            if (tag != null) {
                result = ((FileViewModel) this.eventBus).navigateToIndex((Integer) tag);
            }
        }
        if (result) {
            clearSelection();
            hideMenu();
            updateAddressBar();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The handler and address views are set before updateAddressBar below, which uses both.
        handler = new Handler(this);
        addressBar = view.findViewById(R.id.ll_address);
        addressScroll = view.findViewById(R.id.sv_address);
        adapter = new FileAdapter(this, data);
        adapter.setOnChildClickListener((holder, childViewHolder, groupPos, childPos) -> onItemClick(holder, childViewHolder, groupPos, childPos));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The view model is scoped to the activity, so its path stack is shared with other
        // fragments of that activity and outlives this view.
        this.eventBus = new androidx.lifecycle.ViewModelProvider(requireActivity()).get(FileViewModel.class);
        PathItem rootItem = null;
        // With arguments, the root uses the given prefix, is named "/" and takes the read-only
        // flag. Without them, it defaults to "inbox:" with a string resource as its name, and
        // readOnly stays false.
        if (getArguments() != null) {
            String prefix = getArguments().getString(PREFIX_PARAM, "inbox:");
            readOnly = getArguments().getBoolean(READ_ONLY_PARAM);
            rootItem = PathItem.of(0, prefix);
            rootItem.name = "/";
            ((FileViewModel) this.eventBus).setRoot(rootItem);
        } else {
            rootItem = PathItem.of(R.string.trans_inbox, "inbox:");
            ((FileViewModel) this.eventBus).setRoot(rootItem);
        }
        TextView textView = view.findViewById(R.id.tt_root);
        textView.setText(rootItem.getName());
        textView.setOnClickListener(this);
        updateAddressBar();
        // The path is observed with the view as owner, so a destroyed view gets no updates.
        eventBus.getLiveData().observe(getViewLifecycleOwner(), observer);
    }

    /**
     * Inner class, so its bindings read the fragment's selectedItems and readOnly directly.
     */
    public class FileAdapter extends BaseFileAdapter {
        public FileAdapter(ResourceFragment fragment, FileGroupList data) {
            super(fragment, data);
            this.emptyTextResId = R.string.no_file;
        }

        /**
         * Sets the checkbox from the set after toggling, since toggleItem does not rebind the row.
         */
        private void onCheckClick(FileItem fileItem, AnimCheckBox checkBox, View view) {
            toggleItem(fileItem);
            checkBox.setChecked(selectedItems.contains(fileItem));
        }

        private void onPlayClick(FileItem fileItem, ItemViewHolder childViewHolder, View view) {
            onFileClick(fileItem, childViewHolder);
        }

        @Override
        public void onBindChildViewHolder(ItemViewHolder viewHolder, final int groupPos, final int childPos) {
            FileItem fileItem = (FileItem) data.getGroup(groupPos).getItems().get(childPos);
            AnimCheckBox checkBox = (AnimCheckBox) viewHolder.findView(R.id.select);
            View selectView = viewHolder.findView(R.id.select_click);
            ImageView thumbnail = (ImageView) viewHolder.findView(R.id.item_img);
            // A non-zero icon resource is shown centred; otherwise Glide loads the thumbnail URL,
            // cropped to fill the view.
            if (fileItem.getIconRes() != 0) {
                thumbnail.setImageResource(fileItem.getIconRes());
                thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                com.bumptech.glide.Glide.with(context).load(fileItem.getThumbnailUrl()).into((ImageView) viewHolder.findView(R.id.item_img));
            }
            // Read-only screens and locked items hide the selection control with INVISIBLE, which
            // keeps its space in the row, and they get no click listener.
            if (readOnly || fileItem.locked) {
                selectView.setVisibility(View.INVISIBLE);
            } else {
                selectView.setVisibility(View.VISIBLE);
                checkBox.setChecked(selectedItems.contains(fileItem));
                selectView.setOnClickListener(v -> onCheckClick(fileItem, checkBox, v));
            }

            viewHolder.setText(R.id.item_text, fileItem.getName());
            viewHolder.findView(R.id.play_click).setOnClickListener(v -> onPlayClick(fileItem, viewHolder, v));
            // The path becomes the transition name that handleIntent reads back when mapping the
            // shared element.
            androidx.core.view.ViewCompat.setTransitionName(viewHolder.findView(R.id.item_img), fileItem.getPath());
            TextView sizeView = (TextView) viewHolder.findView(R.id.size);
            // For a directory, getSize is passed to the file_count string; for a file, it is
            // formatted by FileSizeFormatter.
            if (fileItem.isDirectory()) {
                sizeView.setText(context.getString(R.string.file_count, fileItem.getSize()));
            } else {
                sizeView.setVisibility(View.VISIBLE);
                sizeView.setText(FileSizeFormatter.format(context, fileItem.getSize()));
            }
        }

        @Override
        public void bindGroupHeader(ItemViewHolder viewHolder, final int groupPos) {
            // The header shows only the group title; the state icon is hidden.
            viewHolder.setText(R.id.tv_expandable_header, data.getGroup(groupPos).getTitle());
            View stateView = viewHolder.findView(R.id.iv_state);
            stateView.setVisibility(View.GONE);
            stateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleGroup(groupPos);
                }
            });
        }

        @Override
        public boolean isExpandable(int groupPos) {
            // Every group can expand, and isSticky below keeps all headers from sticking to the
            // top while scrolling.
            return true;
        }

        @Override
        public boolean isSticky(int groupPos) {
            return false;
        }

        @Override
        public int getChildLayoutId(int viewType) {
            return R.layout.item_file;
        }

        @Override
        public int getFooterLayoutRes(int viewType) {
            return R.layout.inbox_footer;
        }
    }
}
