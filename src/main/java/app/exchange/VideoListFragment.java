/*
 * Shows grouped videos either as a three-column grid (videoType 0) or as an expandable linear list
 * (any other type), chosen by the "videoType" argument. onViewCreated attaches a presenter, builds
 * a VideoAdapter over the inherited data, sets the adapter's mode to the type before refreshLayout
 * applies the matching layout manager, then observes an activity-scoped ViewModel picked by type.
 * Tapping a row toggles its select view and passes the item to selectItem. Tapping a header
 * toggles expansion. In list mode the adapter also binds the name, size and a play button, while
 * both modes show the duration and a Glide thumbnail.
 */
package app.exchange;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.jalnevo.xshare.R;
import com.jalnevo.xshare.groupedadapter.layoutmanger.GroupedGridLayoutManager;

import app.expandable.BaseFileAdapter;
import app.backup.BackupCategory;
import app.backup.FileGroupList;
import app.backup.FileItem;
import app.backup.MediaRepository;
import app.adapter.GroupedAdapter;
import app.holder.ItemViewHolder;
import app.util.DimenUtils;
import app.util.FileActions;
import app.util.FileSizeFormatter;
import app.util.SpacingDecoration;
import app.util.TimeFormatUtils;
import app.viewmodel.VideoListViewModel;
import app.viewmodel.VideoViewModel;

public class VideoListFragment extends ResourceFragment {
    public int videoType;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no arguments, videoType stays 0, which gives the grid.
        if (getArguments() != null) {
            videoType = getArguments().getInt("videoType");
        }
        // 初始化presenter
        presenter = MediaRepository.getInstance().createPresenter(1);
        presenter.attach(this);
        adapter = new VideoAdapter(this, data);
        bindSelectionListener();

        adapter.setOnHeaderClickListener(this::onHeaderBind);
        adapter.setOnChildClickListener((this::onChildClick));
        recyclerView.setAdapter(adapter);
        ((VideoAdapter) adapter).mode = videoType;
        refreshLayout();
        // Here type 1 selects VideoViewModel and any other type selects VideoListViewModel. The
        // two ViewModels are shared across the activity.
        if (videoType == 1) {
            eventBus = new ViewModelProvider(requireActivity()).get(VideoViewModel.class);
        } else {
            eventBus = new ViewModelProvider(requireActivity()).get(VideoListViewModel.class);
        }

        eventBus.getLiveData().observe(getViewLifecycleOwner(),observer);
    }

    /**
     * 头部点击列表展开合并
     */
    private void onHeaderBind(GroupedAdapter h, ItemViewHolder holder, int position) {
        toggleExpand((BaseFileAdapter) h, holder, position);
    }

    /**
     * 切换条目的选中状态
     */
    private void onChildClick(GroupedAdapter g, ItemViewHolder h, int group, int pos) {
        // Flips the row's select view right away, and selectItem then records the choice against
        // the tapped item's data.
        AppCompatImageView select = h.getView(R.id.select);
        select.setSelected(!select.isSelected());
        // 从数据类中拿到出现该点击事件的item对应的数据类
        BackupCategory c = data.getGroups().get(group);
        FileItem item = c.getItems().get(pos);
        selectItem(item);
    }

    public void refreshLayout() {
        // In grid mode the decoration is added only when none is present, so repeated calls keep a
        // single spacing decoration. List mode removes the decoration at index 0, expecting that
        // to be the spacing added here.
        if (videoType == 0) {
            recyclerView.setLayoutManager(new GroupedGridLayoutManager(getContext(), 3, adapter));
            if (recyclerView.getItemDecorationCount() < 1) {
                recyclerView.addItemDecoration(new SpacingDecoration(adapter, DimenUtils.getDimenPx(R.dimen.bga_pp_size_photo_divider)));
            }
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            if (recyclerView.getItemDecorationCount() > 0) {
                recyclerView.removeItemDecorationAt(0);
            }
        }
        recyclerView.setAdapter(adapter);
    }

    public static class VideoAdapter extends BaseFileAdapter {
        public int mode;

        public VideoAdapter(ResourceFragment f, FileGroupList data) {
            super(f, data);
            emptyTextResId = R.string.no_video;
        }

        @Override
        public boolean isExpandable(int pos) {
            // Only list mode (mode 1) allows groups to expand. Grid groups do not.
            return mode == 1;
        }

        @Override
        public int getHeaderLayout(int type) {
            return R.layout.expandable_header;
        }

        @Override
        public int getChildLayoutId(int type) {
            // Mode 0 uses the grid cell, and any other mode uses the list row.
            return mode == 0 ? R.layout.item_video_grid : R.layout.item_video;
        }

        @Override
        public void onBindChildViewHolder(ItemViewHolder holder, final int group, final int pos) {
            BackupCategory category = groupData.getGroup(group);
            FileItem item = category.getItems().get(pos);
            bindChild(holder, group, pos);
            // Name, size and play button are bound only in mode 1. Grid cells get just the
            // duration and thumbnail below.
            if (mode == 1) {
                holder.setText(R.id.item_text, item.getName());
                // The listener is rebuilt on every bind with the item for this position, so a
                // recycled row plays the item it currently shows.
                holder.getView(R.id.play_click).setOnClickListener(v -> onPlayClick(item, v));
                TextView tvSize = holder.getView(R.id.size);
                tvSize.setText(FileSizeFormatter.format(context, item.getSize()));
            }
            TextView tvTime = holder.getView(R.id.length);
            // The same duration feeds both the visible clock text and a spoken description for
            // accessibility.
            tvTime.setText(TimeFormatUtils.formatElapsedClock(item.duration));
            tvTime.setContentDescription(TimeFormatUtils.formatElapsedDescription(item.duration));
            Glide.with(context)
                    .load(item.getPath())
                    .into((ImageView) holder.getView(R.id.item_img));
        }

        private void onPlayClick(FileItem item, View v) {
            // Playback goes through FileActions with the adapter's context. The clicked view is
            // not used.
            FileActions.play(context, item);
        }
    }
}
