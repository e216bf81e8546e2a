/*
 * Backs a grouped, expandable list of backup file categories taken from a FileGroupList, in which
 * each group header and each child row has a selection toggle. Selection state lives in the list's
 * matcher, and expand or collapse state lives in each category's enabled flag, so getChildCount,
 * the header arrow and isGroupExpanded all read the same flag. Child taps go through a weakly held
 * ResourceFragment. When there is nothing to show, permissionState picks between a plain empty
 * message and a permission prompt, and the prompt's action button opens settings, sends a
 * broadcast or requests storage access.
 */
package app.expandable;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;
import com.jalnevo.xshare.activity.PermissionRequestActivity;

import app.backup.BackupCategory;
import app.backup.FileGroupList;
import app.backup.FileItem;
import app.backup.FileManager;
import app.exchange.ResourceFragment;
import app.util.PermissionChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.adapter.GroupedAdapter;
import app.holder.ItemViewHolder;

public abstract class BaseFileAdapter extends GroupedAdapter {
    /**
     * Replaced through setGroupData, which refreshes it before notifying, so binds never see an
     * unrefreshed list.
     */
    public FileGroupList groupData;
    /**
     * 0 shows the empty message, 1 the app-list prompt, and any other value the storage prompt;
     * only 1 and 2 have a click action.
     */
    public int permissionState;
    /**
     * Held weakly so the adapter does not keep a destroyed fragment alive; every use checks for
     * null and does nothing if the fragment is gone.
     */
    public final WeakReference<ResourceFragment> parentRef;
    /**
     * Taken from the fragment's top offset; zero or negative leaves the inflated layout height
     * alone.
     */
    public final int itemHeight;
    public int emptyTextResId;

    /**
     * Passes the item to the fragment's selectItem, or drops the tap silently if the fragment has
     * been collected.
     */
    private void onChildClicked(FileItem item, View anchorView) {
        WeakReference<ResourceFragment> weakReference = this.parentRef;
        if (weakReference != null && weakReference.get() != null) {
            this.parentRef.get().selectItem(item);
        }
    }

    @Override // app.adapter.GroupedAdapter
    public boolean isLastGroup(int groupPosition) {
        // With 3 categories, only position 2 is the last group.
        return groupPosition == this.groupData.getCategories().size() - 1;
    }

    @Override // app.adapter.GroupedAdapter
    public void bindEmptyOrPermissionView(ItemViewHolder viewHolder) {
        // State 0 shows the empty block with the custom text when one is set, or the layout's
        // default text when emptyTextResId is 0.
        if (this.permissionState == 0) {
            viewHolder.itemView.findViewById(R.id.ll_empty).setVisibility(View.VISIBLE);
            viewHolder.itemView.findViewById(R.id.ll_perm).setVisibility(View.GONE);
            if (this.emptyTextResId != 0) {
                ((TextView) viewHolder.itemView.findViewById(R.id.emptyText)).setText(this.emptyTextResId);
                return;
            }
            return;
        }
        viewHolder.itemView.findViewById(R.id.ll_empty).setVisibility(View.GONE);
        viewHolder.itemView.findViewById(R.id.ll_perm).setVisibility(View.VISIBLE);
        TextView action = viewHolder.itemView.findViewById(R.id.permission_action);
        // Any state other than 0 or 1 falls through to the storage texts.
        if (this.permissionState == 1) {
            ((TextView) viewHolder.itemView.findViewById(R.id.perm_prompt)).setText(R.string.permission_app_inner_tips);
            action.setText(R.string.permission_app_action);
            return;
        }
        ((TextView) viewHolder.itemView.findViewById(R.id.perm_prompt)).setText(R.string.permission_storage_inner_tips);
        action.setText(R.string.permission_storage_action);
    }

    @Override // app.adapter.GroupedAdapter
    public void applyItemHeight(ItemViewHolder holder, int type) {
        if (this.itemHeight > 0) {
            holder.itemView.getLayoutParams().height = this.itemHeight;
        }
    }

    @Override // app.adapter.GroupedAdapter
    public void bindGroupHeader(ItemViewHolder holder, final int position) {
        // Positions past the category list get no binding.
        if (position >= this.groupData.getCategories().size()) {
            return;
        }
        final BackupCategory category = this.groupData.getCategories().get(position);
        holder.setText(R.id.tv_expandable_header, category.getTitle());
        View state = holder.findView(R.id.iv_state);
        // The state icon reflects whether the whole category is matched; it is hidden while the
        // category is pending.
        state.setSelected(category.matched);
        if (category.pending) {
            state.setVisibility(View.GONE);
        } else {
            state.setVisibility(View.VISIBLE);
        }
        // Toggles every item in the group to the opposite of the header's current match state, so
        // a fully matched group becomes all unselected.
        holder.findView(R.id.select_click).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                FileGroupList fileGroupList = BaseFileAdapter.this.groupData;
                fileGroupList.matcher.setItemsSelected(fileGroupList.getCategories().get(position).getItems(), !category.matched);
            }
        });
        AppCompatImageView imageView = (AppCompatImageView) holder.findView(R.id.iv_arrow);
        if (imageView != null) {
            // Header views are recycled, so a rotation animator left in the tag is cancelled
            // before the rotation is set directly; otherwise it could overwrite the value below.
            if (imageView.getTag() != null) {
                ((ObjectAnimator) imageView.getTag()).cancel();
                imageView.setTag(null);
            }
            imageView.clearAnimation();
            // 180 degrees marks an expanded group, 0 a collapsed one.
            imageView.setRotation(category.isEnabled() ? 180.0f : 0.0f);
        }
    }

    public void collapseGroup(int groupPosition, boolean animate) {
        // The flag is cleared before notifying, because getChildCount reads it and then reports 0
        // children for this group.
        this.groupData.getCategories().get(groupPosition).setEnabled(false);
        if (animate) {
            notifyChildrenRemoved(groupPosition);
        } else {
            notifyDataChanged();
        }
    }

    public void expandGroup(int groupPosition, boolean animate) {
        // Set before notifying so getChildCount already reports the group's real item count.
        this.groupData.getCategories().get(groupPosition).setEnabled(true);
        if (animate) {
            notifyChildrenInserted(groupPosition);
        } else {
            notifyDataChanged();
        }
    }

    public final void refreshGroupData() {
        this.groupData.refresh();
    }

    public boolean isGroupExpanded(int groupPosition) {
        return this.groupData.getCategories().get(groupPosition).isEnabled();
    }

    public BaseFileAdapter(ResourceFragment fragment, FileGroupList fileGroupList) {
        super(fragment.getContext());
        this.parentRef = new WeakReference<>(fragment);
        this.itemHeight = fragment.getTopOffset();
        this.groupData = fileGroupList;
        // Refreshed once here so the first bind sees prepared data.
        refreshGroupData();
    }

    public void bindChild(ItemViewHolder holder, final int groupPosition, int childPosition) {
        final BackupCategory category = this.groupData.getCategories().get(groupPosition);
        final FileItem item = category.getItems().get(childPosition);
        final ImageView select = (AppCompatImageView) holder.findView(R.id.select);
        View selectClick = holder.findView(R.id.select_click);
        // Hidden items and items in a pending category show no toggle, and no click listener is
        // attached to them.
        if (item.hidden || category.pending) {
            selectClick.setVisibility(View.GONE);
        } else {
            selectClick.setVisibility(View.VISIBLE);
            select.setSelected(this.groupData.matcher.isItemSelected(item));
            selectClick.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view2) {
                    onChildClicked(item, view2);
                }
            });
        }
    }

    public void setGroupData(FileGroupList fileGroupList) {
        this.groupData = fileGroupList;
        refreshGroupData();
        notifyDataChanged();
    }

    /**
     * The state is stored before showEmptyView runs, so the empty row is bound with the new value.
     */
    public void setPermissionState(int permState) {
        this.permissionState = permState;
        showEmptyView(true);
    }

    @Override // app.adapter.GroupedAdapter
    public int getChildCount(int groupPosition) {
        // A collapsed group reports no rows, and a null item list counts as empty.
        if (!isGroupExpanded(groupPosition)) {
            return 0;
        }
        ArrayList<FileItem> items = this.groupData.getCategories().get(groupPosition).getItems();
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override // app.adapter.GroupedAdapter
    public View createPermissionView(ViewGroup parent) {
        View emptyView = LayoutInflater.from(context).inflate(R.layout.adapter_empty_view, parent, false);
        TextView action = emptyView.findViewById(R.id.permission_action);
        action.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // A collected fragment makes the button do nothing.
                Fragment fragment = BaseFileAdapter.this.parentRef.get();
                if (fragment != null) {
                    PermissionChecker permissionChecker = new PermissionChecker();
                    if (BaseFileAdapter.this.permissionState == 1) {
                        // With installed apps readable, only a broadcast is sent; otherwise the
                        // app settings screen is opened instead.
                        if (FileManager.hasInstalledApps(XShareApp.appContext)) {
                            PermissionChecker.sendBroadcast("perm.app.action");
                        } else {
                            try {
                                Intent intent = PermissionRequestActivity.createAppSettingsIntent(XShareApp.appContext);
                                // The activity starts from the application context, not an
                                // Activity, so Android needs FLAG_ACTIVITY_NEW_TASK here.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                XShareApp.appContext.startActivity(intent);
                            } catch (Exception e) {
                                // If the app settings intent fails for any reason, the general
                                // settings screen is tried; if that too has no handler, the click
                                // does nothing.
                                Intent intent2 = new Intent();
                                intent2.setAction(Settings.ACTION_SETTINGS);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    XShareApp.appContext.startActivity(intent2);
                                } catch (ActivityNotFoundException e1) {
                                }
                            }
                        }
                    } else if (BaseFileAdapter.this.permissionState == 2) {
                        permissionChecker.addItem(7, fragment.getString(R.string.storage_prompt));
                        // The broadcast is sent only when requestFromFragment returns true.
                        if (permissionChecker.requestFromFragment(fragment, 30864)) {
                            PermissionChecker.sendBroadcast("perm.sto.action");
                        }
                    }
                }
            }
        });

        return emptyView;
    }

    @Override // app.adapter.GroupedAdapter
    public int getGroupCount() {
        // One group per category; no extra footer groups are counted, since isFooterGroup is
        // always false.
        return this.groupData.getCategories().size();
    }

    @Override // app.adapter.GroupedAdapter
    public boolean isFooterGroup(int groupPosition) {
        return false;
    }

    @Override
    public int getFooterLayoutRes(int groupPosition) {
        // Every group uses the same footer layout, whatever the position.
        return R.layout.inbox_footer;
    }

    @Override
    public int getChildType(int groupPosition) {
        // Every child row uses view type 0.
        return 0;
    }
}
