/*
 * Hosts two GalleryListFragment tabs, galleryType 0 and 1, under the tags "G:0" and "G:1" in the
 * child fragment manager's shared container, with only one of them shown at a time.
 * currentFragment tracks the visible tab, and back presses, intents and the select-all button are
 * all routed to it. onViewCreated restores the visible tab from the saved "curFrag" tag,
 * defaulting to tab 0, and only then syncs the tab indicator and the button, because both read
 * currentFragment. A listener on each tab refreshes that tab's count label when its fragment
 * loads, and refreshes the button when the visible fragment's selection changes.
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

public class GalleryTabsFragment extends BaseFragment implements TabHostView.OnTabSelectListener {
    public TabHostView tabHost;
    public ResourceFragment currentFragment;
    public TextView selectButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resource_page, container, false);
        tabHost = view.findViewById(R.id.tab_host);
        // Two tabs, one for each fragment that restoreTab creates.
        tabHost.setTabCount(2);
        tabHost.setOnTabSelectListener(this);
        selectButton = view.findViewById(R.id.iv_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before restoreTab has set a fragment, a click does nothing.
                if (currentFragment != null) {
                    currentFragment.toggleAll();
                }
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the visible tab's tag so onViewCreated can show the same tab after recreation.
        // This needs currentFragment to be set.
        outState.putString("curFrag", currentFragment.getTag());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On first creation this is "G:0". After recreation it is whichever tag was saved.
        String state = savedInstanceState == null
                ? tagFor(0)
                : savedInstanceState.getString("curFrag");
        // restoreTab must run first because it is where currentFragment gets assigned, and the
        // next two calls dereference it.
        restoreTab(state);
        updateTabIndicator();
        updateSelectButton(currentFragment);
    }

    @Override
    public void onTabSelected(View v, int position) {
        // Any position other than 0 selects tab 1.
        if (position == 0) {
            selectTab(0);
        } else {
            selectTab(1);
        }
    }

    @Override
    public boolean handleBackPress() {
        return currentFragment.handleBackPress();
    }

    @Override
    public void handleIntent(Intent intent) {
        currentFragment.handleIntent(intent);
    }

    /**
     * After recreation the fragment manager already holds the child fragments, so the lookup by
     * tag reuses them, and a fragment is only created when its tag is missing. All adds, shows and
     * hides go into one transaction committed at the end. If state matches neither tag, for
     * example when it is null, both tabs are hidden and currentFragment is left unchanged.
     * Listeners are attached to reused fragments as well as new ones, and each label is seeded
     * from getCount until onLoaded updates it.
     */
    public final void restoreTab(String state) {// state是要显示的fragment的tag
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction tx = manager.beginTransaction();
        // 恢复第一个标签页
        String tag = tagFor(0);
        ResourceFragment frag = (ResourceFragment) manager.findFragmentByTag(tag);
        if (frag == null) {// 如果找不到就自己创建一个
            frag = createFragment(0);
            tx.add(R.id.frag_container, frag, tag);
        }
        if (tag.equals(state)) {// 那个标志的Fragment是要显示的那个
            tx.show(frag);
            currentFragment = frag;
        } else {
            tx.hide(frag);
        }
        frag.setListener(new GalleryTabFragmentListener(0));
        updateTabCount(0, frag.getCount());
        // 恢复第二个标签页
        tag = tagFor(1);
        frag = (ResourceFragment) manager.findFragmentByTag(tag);
        if (frag == null) {
            frag = createFragment(1);
            tx.add(R.id.frag_container, frag, tag);
        }
        if (tag.equals(state)) {
            tx.show(frag);
            currentFragment = frag;
        } else {
            tx.hide(frag);
        }
        frag.setListener(new GalleryTabFragmentListener(1));
        updateTabCount(1, frag.getCount());
        // 提交
        tx.commit();
    }

    /**
     * The index becomes the "galleryType" argument, which GalleryListFragment reads to choose its
     * ViewModel.
     */
    public final ResourceFragment createFragment(int galleryType) {
        ResourceFragment fragment = new GalleryListFragment();
        Bundle args = new Bundle();
        args.putInt("galleryType", galleryType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Gives "G:0" and "G:1". The prefix keeps these tags apart from the video tabs' "v:" tags.
     */
    public final String tagFor(int index) {
        return "G:" + index;
    }

    /**
     * 监听子fragment的加载和选中变化, 更新对应的标签和按钮
     */
    public class GalleryTabFragmentListener implements ResourceFragment.Listener {
        /**
         * Tab whose label this listener updates: 0 or 1.
         */
        public int tabIndex;

        /**
         * 0 代表第一个标签
         * 1 代表第二个标签
         */
        public GalleryTabFragmentListener(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onLoaded(ResourceFragment fragment) {
            // Runs whether or not the tab is visible, so the hidden tab's count stays current too.
            updateTabCount(tabIndex, fragment.getCount());
        }

        @Override
        public void onChanged(ResourceFragment fragment) {
            // Only the visible fragment may change the select button. Selection changes in the
            // hidden tab are ignored until that tab is selected.
            if (fragment == currentFragment) {
                updateSelectButton(currentFragment);
            }
        }
    }

    /**
     * Index 0 uses the gallery_camera label and any other index uses gallery_all, each combined
     * with the count by formatWithCount.
     */
    public final void updateTabCount(int index, int count) {
        if (index == 0) {
            tabHost.setTabText(0, FileSizeFormatter.formatWithCount(getString(R.string.gallery_camera), count));
        } else {
            tabHost.setTabText(1, FileSizeFormatter.formatWithCount(getString(R.string.gallery_all), count));
        }
    }

    /**
     * Does nothing if the target tag has no fragment, for example before restoreTab has run.
     * currentFragment is reassigned right after commit is requested, and the button is refreshed
     * from the new fragment.
     */
    public final void selectTab(int index) {
        String tagTo = tagFor(index);
        FragmentManager manager = getChildFragmentManager();
        Fragment toFrag = manager.findFragmentByTag(tagTo);
        if (toFrag == null) {
            return;
        }
        FragmentTransaction tx = manager.beginTransaction();
        if (currentFragment != null) {
            tx.hide(currentFragment);
        }
        tx.show(toFrag);
        tx.commit();
        currentFragment = (ResourceFragment) toFrag;
        updateSelectButton(currentFragment);
    }

    public final void updateTabIndicator() {
        // Any tag other than "G:0" moves the indicator to tab 1.
        if (currentFragment.getTag().equals(tagFor(0))) {
            tabHost.selectTab(0);
        } else {
            tabHost.selectTab(1);
        }
    }

    public final void updateSelectButton(ResourceFragment fragment) {
        // Once every item matches, the button offers to deselect. Otherwise it offers select all.
        if (fragment.isAllMatched()) {
            selectButton.setText(R.string.res_deselect);
        } else {
            selectButton.setText(R.string.res_select_all);
        }
    }
}
