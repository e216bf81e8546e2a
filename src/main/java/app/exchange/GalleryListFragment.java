/*
 * Shows grouped photos in a three-column grouped grid, where tapping a group header toggles its
 * expansion and tapping a photo opens a preview over all photos from every group. onViewCreated
 * sets things up in this order: it creates and attaches a presenter, builds the GalleryAdapter
 * over the inherited data, installs the layout manager and spacing, then picks an activity-scoped
 * ViewModel from the "galleryType" argument and observes its LiveData. handleIntent maps the
 * inherited selectedIndex back to a group and child position and installs an exit shared-element
 * callback that points at that thumbnail. GalleryAdapter gives each thumbnail the item's
 * transition name, which is what links the preview to the grid cell.
 */
package app.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.SharedElementCallback;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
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
import app.util.SpacingDecoration;
import app.viewmodel.GalleryViewModel;
import app.viewmodel.PhotoListViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class GalleryListFragment extends ResourceFragment {
    public GroupedGridLayoutManager layoutManager;
    public int galleryType;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 初始化一些工作
        presenter = MediaRepository.getInstance().createPresenter(3);
        presenter.attach(this);

        // The adapter shows the same inherited data that onChildClick and handleIntent index into,
        // so their group and child positions match what is on screen.
        adapter = new GalleryAdapter(this, data);
        bindSelectionListener();

        adapter.setOnHeaderClickListener((this::onHeaderBind));
        adapter.setOnChildClickListener(this::onChildClick);
        recyclerView.setAdapter(adapter);

        // Three columns. The same adapter is passed to the layout manager and to the spacing
        // decoration below.
        layoutManager = new GroupedGridLayoutManager(getContext(), 3, adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingDecoration(adapter, DimenUtils.getDimenPx(R.dimen.bga_pp_size_photo_divider)));

        // Without arguments, galleryType keeps its default of 0, so GalleryViewModel is chosen.
        if (getArguments() != null) {
            galleryType = getArguments().getInt("galleryType");
        }
        if (galleryType == 0) {
            // The provider is scoped to the activity, so every fragment in that activity asking
            // for the same class gets the same instance. Type 0 uses GalleryViewModel and any
            // other type uses PhotoListViewModel.
            eventBus = new ViewModelProvider(requireActivity()).get(GalleryViewModel.class);
        } else {
            eventBus = new ViewModelProvider(requireActivity()).get(PhotoListViewModel.class);
        }
        // The observer is tied to the view lifecycle, so it is removed when the view is destroyed
        // and not added twice when the view is recreated.
        eventBus.getLiveData().observe(getViewLifecycleOwner(),observer);
    }

    private void onHeaderBind(GroupedAdapter h, ItemViewHolder holder, int position) {
        toggleExpand((BaseFileAdapter) h, holder, position);
    }

    /**
     * Flattens every group in order into one list for the preview. For example, with groups of 4
     * and 3 items, group 1 position 2 sits at flat index 6. The tapped cell's image view is passed
     * as the anchor.
     */
    private void onChildClick(GroupedAdapter g, ItemViewHolder h, int group, int pos) {
        BackupCategory category = this.data.getGroup(group);
        FileItem currItem = category.getItems().get(pos);

        ArrayList<FileItem> item = new ArrayList<>();
        for (BackupCategory g1 : this.data.getGroups()) {
            item.addAll(g1.getItems());
        }
        View anchor = h.getView(R.id.item_img);

        showImagePreview(item, currItem, anchor, true);
    }

    /**
     * 转场动画
     * 这个函数是用于预览的回退
     */
    @Override
    public void handleIntent(Intent data) {
        // Flattens the groups in the same order as onChildClick, so selectedIndex is read as an
        // index into that flat list. An index outside it makes get throw.
        ArrayList<FileItem> item = new ArrayList<>();
        for (BackupCategory g : this.data.getGroups()) {
            item.addAll(g.getItems());
        }

        FileItem item2 = item.get(selectedIndex);
        int groupPos = 0, childPos = 0;
        // The loop does not break, so if an equal item appears in several groups the last one
        // wins. If nothing matches, both positions stay 0, which is the first child.
        for (int i = 0; i < this.data.getGroupCount(); i++) {
            BackupCategory g = this.data.getGroup(i);
            if (g.getItems().contains(item2)) {
                childPos = g.getItems().indexOf(item2);
                groupPos = i;
            }
        }
        // Returns null when that row is not currently laid out, for example when it is scrolled
        // off screen. In that case no callback is installed.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(
                adapter.getPositionForChild(groupPos, childPos));
        if (holder == null) return;
        View sharedView = holder.itemView.findViewById(R.id.item_img);
        if (sharedView == null || getActivity() == null) return;
        // 配置返回时的转场动画
        ActivityCompat.setExitSharedElementCallback(getActivity(), new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedViews) {
                names.clear();
                sharedViews.clear();
                names.add(ViewCompat.getTransitionName(sharedView));
                sharedViews.put(Objects.requireNonNull(ViewCompat.getTransitionName(sharedView)), sharedView);
                // After the first mapping, the callback replaces itself with an empty one, so
                // later exit transitions do not reuse this captured view.
                if (getActivity() != null) {
                    getActivity().setExitSharedElementCallback(new SharedElementCallback() {

                    });
                }
            }
        });
    }

    /**
     * Every group can be expanded. If the list is empty, the no_photo string is shown.
     */
    public static class GalleryAdapter extends BaseFileAdapter {
        public GalleryAdapter(ResourceFragment f, FileGroupList data) {
            super(f, data);
            emptyTextResId = R.string.no_photo;
        }

        @Override
        public boolean isExpandable(int pos) {
            return true;
        }

        @Override
        public int getHeaderLayout(int type) {
            return R.layout.expandable_header;
        }

        @Override
        public int getChildLayoutId(int type) {
            return R.layout.item_gallery;
        }

        @Override
        public void onBindChildViewHolder(ItemViewHolder holder, final int group, final int pos) {
            BackupCategory category = groupData.getGroup(group);

            FileItem item = category.getItems().get(pos);
            // This name must equal the one handleIntent reads back through
            // ViewCompat.getTransitionName for the shared-element mapping to match.
            ViewCompat.setTransitionName(holder.getView(R.id.item_img),
                    item.getTransitionName());

            bindChild(holder, group, pos);
            // The suffix check is case-sensitive, so ".GIF" takes the plain branch. GIFs are
            // decoded as ARGB_8888, while other files use Glide's default format.
            if (item.getPath().endsWith(".gif")) {
                Glide.with(context)
                        .load(item.getPath())
                        .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888))
                        .into((ImageView) holder.getView(R.id.item_img));
            } else {
                Glide.with(context)
                        .load(item.getPath())
                        .into((ImageView) holder.getView(R.id.item_img));
            }
        }
    }
}
