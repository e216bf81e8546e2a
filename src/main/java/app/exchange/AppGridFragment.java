/*
 * Shows grouped file items from presenter 5 of MediaRepository in a four-column grid, with an
 * expandable header above every group. The fragment registers with the presenter, builds the
 * adapter over the shared data list, and then attaches the grid layout manager, which also takes
 * the adapter. Tapping a header toggles that group's expansion, and tapping a child passes its
 * FileItem to selectItem. Selection state is shared across screens through the activity-scoped
 * AppSelectionViewModel, whose LiveData feeds the inherited observer.
 */
package app.exchange;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.ViewModelProvider;

import app.expandable.BaseFileAdapter;
import app.backup.BackupCategory;
import app.backup.FileGroupList;
import app.backup.FileItem;
import app.backup.MediaRepository;
import app.adapter.GroupedAdapter;
import app.holder.ItemViewHolder;
import app.viewmodel.AppSelectionViewModel;

import com.bumptech.glide.Glide;
import com.jalnevo.xshare.R;
import com.jalnevo.xshare.groupedadapter.layoutmanger.GroupedGridLayoutManager;

public class AppGridFragment extends ResourceFragment {
	private void onGroupClick(GroupedAdapter gvh, ItemViewHolder holder, int position) {
		toggleExpand((BaseFileAdapter) gvh, holder, position);
	}

	private void onChildClick(GroupedAdapter gvh, ItemViewHolder holder, int position, int index) {
		// The position is the group index in data and the index is the child's index within that
		// group, so both lookups must use the same list the adapter was built on.
		BackupCategory group = data.getGroups().get(position);
		FileItem fi = group.getItems().get(index);

		selectItem(fi);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		presenter = MediaRepository.getInstance().getPresenter(5);
		presenter.register(this);

		adapter = new AppGridAdapter(this, data);
		bindSelectionListener();
		adapter.setOnHeaderClickListener((gvh, holder, position) -> onGroupClick(gvh, holder, position));
		adapter.setOnChildClickListener((gvh, holder, position, index) -> onChildClick(gvh, holder, position, index));
		recyclerView.setAdapter(adapter);
		// The 4 is the column count. The manager is handed the adapter as well as the context.
		GroupedGridLayoutManager manager = new GroupedGridLayoutManager(getContext(), 4, adapter);
		recyclerView.setLayoutManager(manager);

		eventBus = new ViewModelProvider(requireActivity()).get(AppSelectionViewModel.class);
		// Mode 1 is pushed to the shared view model only outside clone mode; in clone mode the
		// mode is left as it was.
		if(!cloneMode)
			eventBus.setMode(1);
		// Observing with the view lifecycle owner drops the observer when this view is destroyed,
		// so a recreated view does not observe twice.
		eventBus.getLiveData().observe(getViewLifecycleOwner(), observer);
	}

	public static class AppGridAdapter extends BaseFileAdapter {
		public AppGridAdapter(ResourceFragment frag, FileGroupList data) {
			super(frag, data);
			emptyTextResId = R.string.no_apps;
		}

		@Override
		public int getChildLayoutId(int viewType) {
			return R.layout.item_app;
		}

		@Override
		public int getHeaderLayout(int viewType) {
			return R.layout.expandable_header;
		}

		@Override
		public void onBindChildViewHolder(ItemViewHolder holder, int groupPosition, int childPosition) {
			FileItem fi = groupData.getGroup(groupPosition).getItems().get(childPosition);
			holder.setText(R.id.item_text, fi.getTitle());
			bindChild(holder, groupPosition, childPosition);

			Glide.with(context).load(fi.getIcon())
					.into((ImageView) holder.getView(R.id.item_img));
		}

		@Override
		public void bindGroupHeader(ItemViewHolder holder, int groupPosition) {
			BackupCategory category = groupData.getGroup(groupPosition);
			holder.setText(R.id.tv_expandable_header, category.getTitle());
			holder.getView(R.id.iv_state).setVisibility(View.GONE);

			AppCompatImageView imageView = (AppCompatImageView) holder.getView(R.id.iv_arrow);
			if (imageView != null) {
				// A recycled holder may still carry a running ObjectAnimator in its tag. It is
				// cancelled and cleared so that it cannot overwrite the rotation set below.
				if (imageView.getTag() != null) {
					ObjectAnimator old = (ObjectAnimator) imageView.getTag();
					old.cancel();
					imageView.setTag(null);
				}
				imageView.clearAnimation();
				// The arrow is placed directly at 180 degrees for an enabled category and at 0
				// otherwise, with no animation.
				imageView.setRotation(category.isEnabled() ? 180 : 0);
			}
		}

		@Override
		public boolean hasHeader(int groupPosition) {
			// Every group gets a header, so toggleExpand always has a header to tap.
			return true;
		}
	}
}
