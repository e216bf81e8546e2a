/*
 * Lists music items from presenter 2 of MediaRepository in a vertical list. The musicType argument
 * chooses whether groups get headers (type 0 only) and which activity-scoped view model shares the
 * selection. Header taps toggle a group's expansion. Child taps flip the row's select icon at once
 * and then pass the item to selectItem.
 */
package app.exchange;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.expandable.BaseFileAdapter;
import app.backup.BackupCategory;
import app.backup.FileGroupList;
import app.backup.FileItem;
import app.backup.MediaRepository;
import app.adapter.GroupedAdapter;
import app.holder.ItemViewHolder;

import com.jalnevo.xshare.R;

import app.util.FileSizeFormatter;
import app.util.TimeFormatUtils;

import app.viewmodel.MusicListViewModel;
import app.viewmodel.MusicViewModel;

public class MusicListFragment extends ResourceFragment {
	/**
	 * Stays 0 when no arguments are given, so a fragment created without them behaves as the
	 * grouped type.
	 */
	public int musicType;

	private void onGroupClick(GroupedAdapter gvh, ItemViewHolder holder, int position) {
		toggleExpand((BaseFileAdapter) gvh, holder, position);
	}

	private void onChildClick(GroupedAdapter gvh, ItemViewHolder holder, int position, int index) {
		AppCompatImageView view = (AppCompatImageView) holder.getView(R.id.select);
		// The icon is flipped on the tapped row directly, so it responds before any rebind.
		view.setSelected(!view.isSelected());

		BackupCategory group = data.getGroups().get(position);
		FileItem fi = group.getItems().get(index);

		selectItem(fi);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if(getArguments() != null) {
			musicType = getArguments().getInt("musicType");
		}

		presenter = MediaRepository.getInstance().getPresenter(2);
		presenter.register(this);

		adapter = new MusicListAdapter(this, data);
		((MusicListAdapter) adapter).musicType = musicType;
		bindSelectionListener();
		adapter.setOnHeaderClickListener((gvh, holder, position) -> onGroupClick(gvh, holder, position));
		adapter.setOnChildClickListener((gvh, holder, position, index) -> onChildClick(gvh, holder, position, index));
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		// type 1 lists single songs, the other type groups them
		if(musicType == 1)
			eventBus = new ViewModelProvider(requireActivity()).get(MusicViewModel.class);
		else
			eventBus = new ViewModelProvider(requireActivity()).get(MusicListViewModel.class);
		eventBus.getLiveData().observe(getViewLifecycleOwner(), observer);
	}

	public static class MusicListAdapter extends BaseFileAdapter {
		public int musicType;

		public MusicListAdapter(ResourceFragment frag, FileGroupList data) {
			super(frag, data);
			emptyTextResId = R.string.no_music;
		}

		@Override
		public int getChildLayoutId(int viewType) {
			return R.layout.item_music;
		}

		@Override
		public int getHeaderLayout(int viewType) {
			return R.layout.expandable_header;
		}

		@Override
		public boolean hasHeader(int groupPosition) {
			// Only type 0 shows headers. Type 1, and any other value, lists children without
			// headers.
			return musicType == 0;
		}

		@Override
		public void onBindChildViewHolder(ItemViewHolder holder, int groupPosition, int childPosition) {
			FileItem fi = groupData.getGroup(groupPosition).getItems().get(childPosition);
			holder.setText(R.id.item_text, fi.getTitle());
			// The content description is built from the song_info string using the title and
			// artist.
			holder.itemView.setContentDescription(context.getString(R.string.song_info, fi.getTitle(), fi.getArtist()));
			TextView view;

			bindChild(holder, groupPosition, childPosition);

			view = (TextView) holder.getView(R.id.size);
			// A positive duration shows a clock followed by three spaces and the size. A zero or
			// negative duration shows only the size.
			long size = ((FileItem) fi).duration;
			view.setText(size > 0 ? TimeFormatUtils.formatElapsedClock(size) + "   " + FileSizeFormatter.formatSize(context, fi.getSize()) :
					FileSizeFormatter.formatSize(context, fi.getSize()));
		}
	}
}
