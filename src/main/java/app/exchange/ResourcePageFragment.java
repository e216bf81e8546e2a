/*
 * Hosts a two-tab music page whose children are MusicListFragments tagged "m:0" and "m:1",
 * switched by hiding one and showing the other. currentFragment is the shown child; it receives
 * back presses, intents and the select-all button. Each tab gets a ResourceTabListener that
 * updates its tab title when loaded and refreshes the select button when the visible tab changes.
 * onCreateView must set tabHost and selectButton before onViewCreated runs restoreTabs.
 * restoreTabs sets currentFragment, which syncTabSelection and updateSelectButton then need.
 */
package app.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.widget.TabHostView;

import app.util.FileSizeFormatter;

public class ResourcePageFragment extends BaseFragment implements TabHostView.OnTabSelectListener {
	public ResourceFragment currentFragment;
	public TextView selectButton;
	public TabHostView tabHost;

	@Override
	public void onTabSelected(View v, int position) {
		// Any nonzero position is treated as the second tab.
		if (position == 0) {
			selectTab(0);
		} else {
			selectTab(1);
        }
	}

	@Override
    public boolean handleBackPress() {
	    // This relies on currentFragment, which is set only after restoreTabs or selectTab has
	    // run.
	    return currentFragment.handleBackPress();
    }

    @Override
    public void handleIntent(Intent intent) {
	    currentFragment.handleIntent(intent);
    }

    public class ResourceTabListener implements ResourceFragment.Listener {
		public int position;

		public ResourceTabListener(int pos) {
			position = pos;
		}

		@Override
		public void onLoaded(ResourceFragment frag) {
			updateTabTitle(position, frag.getCount());
		}

		@Override
		public void onChanged(ResourceFragment frag) {
			// Changes from the hidden tab are ignored, so the button always reflects the tab the
			// user can see.
			if(frag != currentFragment)
				return;

			updateSelectButton(currentFragment);
		}
	}

	/**
	 * Reuses children that the child manager already holds under each tag and creates the missing
	 * ones. It shows the child whose tag equals fragmentName and hides the other. Listeners and
	 * tab titles are set on both children each time, whether new or reused. If fragmentName
	 * matches neither tag, both children are hidden and currentFragment keeps its old value.
	 */
	public final void restoreTabs(String fragmentName) {
		final FragmentManager fm = getChildFragmentManager();
		ResourceFragment fragment;
		FragmentTransaction trans = fm.beginTransaction();
		String tag;

		tag = tagFor(0);
		fragment = (ResourceFragment) fm.findFragmentByTag(tag);
		if(fragment == null) {
			fragment = createMusicFragment(0);
			trans.add(R.id.frag_container, fragment, tag);
		}
		if(tag.equals(fragmentName)) {
			trans.show(fragment);
			currentFragment = fragment;
		} else {
			trans.hide(fragment);
		}
		fragment.setListener(new ResourceTabListener(0));
		updateTabTitle(0, fragment.getCount());

		tag = tagFor(1);
		fragment = (ResourceFragment) fm.findFragmentByTag(tag);
		if(fragment == null) {
			fragment = createMusicFragment(1);

			trans.add(R.id.frag_container, fragment, tag);
		}
		if(tag.equals(fragmentName)) {
			currentFragment = fragment;
			trans.show(fragment);
		} else {
			trans.hide(fragment);
		}
		fragment.setListener(new ResourceTabListener(1));
		updateTabTitle(1, fragment.getCount());

		trans.commit();
	}

	public final String tagFor(int position) {
		// For example, tagFor(1) yields "m:1".
		return "m:" + position;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_resource_page, container, false);

		tabHost = view.findViewById(R.id.tab_host);
		tabHost.setTabCount(2);
		tabHost.setOnTabSelectListener(this);
		selectButton = view.findViewById(R.id.iv_select);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(currentFragment != null)
					currentFragment.toggleAll();
			}
		});

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The visible child's tag is saved so onViewCreated can show the same tab after
		// recreation.
		outState.putString("curFrag", currentFragment.getTag());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		String fragment;
		if(savedInstanceState != null) {
			fragment = savedInstanceState.getString("curFrag");
		} else {
			// On a first start the first tab is shown.
			fragment = tagFor(0);
		}
		restoreTabs(fragment);
		syncTabSelection();
		updateSelectButton(currentFragment);
	}

	public final ResourceFragment createMusicFragment(int position) {
		ResourceFragment fragment;

		fragment = new MusicListFragment();
		Bundle args = new Bundle();
		// The tab position becomes the musicType: tab 0 gives grouped lists with headers, and tab
		// 1 gives plain lists.
		args.putInt("musicType", position);
		fragment.setArguments(args);

		return fragment;
	}

	public final void updateTabTitle(int position, int count) {
		if(position == 0)
			tabHost.setTabText(0, FileSizeFormatter.formatWithCount(getString(R.string.music_singer), count));
		else
			tabHost.setTabText(1, FileSizeFormatter.formatWithCount(getString(R.string.music_name), count));
	}

	public final void selectTab(int position) {
		String tag = tagFor(position);
		final FragmentManager fm = getChildFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);
		// A tab whose child does not exist yet is ignored, and currentFragment is left unchanged.
		if(fragment == null)
			return ;
		FragmentTransaction trans = fm.beginTransaction();

		// The previous child is hidden in the same transaction that shows the new one, so the two
		// never both stay visible.
		if(currentFragment != null)
			trans.hide(currentFragment);
		trans.show(fragment);
		trans.commit();

		currentFragment = (ResourceFragment) fragment;
		updateSelectButton(currentFragment);
	}

	public final void syncTabSelection() {
		String tag = currentFragment.getTag();
		// Any tag other than "m:0" selects the second tab.
		if (tag.equals(tagFor(0)))
			tabHost.selectTab(0);
		else
			tabHost.selectTab(1);
	}

	public final void updateSelectButton(ResourceFragment fragment) {
		// When isAllMatched is true the button offers deselection; otherwise it offers select-all.
		if(fragment.isAllMatched()) {
			selectButton.setText(R.string.res_deselect);
		} else {
			selectButton.setText(R.string.res_select_all);
		}
	}
}
