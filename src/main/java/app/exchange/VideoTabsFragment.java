/*
 * Hosts two VideoListFragment tabs, videoType 0 and 1, under the tags "v:0" and "v:1" in one
 * container, with only one shown at a time. currentFragment holds the visible tab, and back
 * presses, intents and the select-all button act on it. onViewCreated reads the saved "curFrag"
 * tag, or "v:0" on first creation, and passes it to restoreTab, which must run before the
 * indicator and button updates because it assigns currentFragment. Each tab's listener refreshes
 * that tab's count label on load, and refreshes the button only when the visible fragment's
 * selection changes.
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

public class VideoTabsFragment extends BaseFragment implements TabHostView.OnTabSelectListener {
    public TabHostView tabHost;
    public ResourceFragment currentFragment;
    public TextView selectButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resource_page, container, false);
        tabHost = view.findViewById(R.id.tab_host);
        // Two tabs, matching the two fragments built in restoreTab.
        tabHost.setTabCount(2);
        tabHost.setOnTabSelectListener(this);
        selectButton = view.findViewById(R.id.iv_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before any fragment is assigned are ignored.
                if (currentFragment != null) {
                    currentFragment.toggleAll();
                }
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the visible tag for restoration. currentFragment must already be set when this
        // runs.
        outState.putString("curFrag", currentFragment.getTag());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no saved state the first tab, "v:0", is shown.
        String state = savedInstanceState == null
                ? tagFor(0)
                : savedInstanceState.getString("curFrag");
        // restoreTab assigns currentFragment, which the following calls read.
        restoreTab(state);
        updateTabIndicator();
        updateSelectButton(currentFragment);
    }

    @Override
    public void onTabSelected(View v, int position) {
        // Positions other than 0 fall through to tab 1.
        if (position == 0) {
            selectTab(0);
        } else {
            selectTab(1);
        }
    }

    @Override
    public boolean handleBackPress() {
        // Both of these need currentFragment to be set, which happens in restoreTab.
        return currentFragment.handleBackPress();
    }

    @Override
    public void handleIntent(Intent intent) {
        currentFragment.handleIntent(intent);
    }

    /**
     * Fragments that already exist under a tag, such as after recreation, are reused, and missing
     * ones are created and added. The fragment whose tag equals state is shown and the other is
     * hidden, all in one transaction committed at the end. If state equals neither tag, both are
     * hidden and currentFragment is not reassigned. Each fragment gets a fresh listener, and its
     * label starts from the current getCount.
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
        if (tag.equals(state)) {
            tx.show(frag);
            currentFragment = frag;
        } else {
            tx.hide(frag);
        }
        frag.setListener(new VideoTabFragmentListener(0));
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
        frag.setListener(new VideoTabFragmentListener(1));
        updateTabCount(1, frag.getCount());
        // 提交
        tx.commit();
    }

    /**
     * The index is stored as the "videoType" argument, which VideoListFragment uses to pick its
     * layout and ViewModel.
     */
    public final ResourceFragment createFragment(int videoType) {
        ResourceFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt("videoType", videoType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Produces "v:0" and "v:1", distinct from the gallery tabs' "G:" prefix.
     */
    public final String tagFor(int index) {
        return "v:" + index;
    }

    /**
     * 监听子fragment的加载和选中变化, 更新对应的标签和按钮
     */
    public class VideoTabFragmentListener implements ResourceFragment.Listener {
        /**
         * Which tab label, 0 or 1, this listener writes to.
         */
        public int tabIndex;

        /**
         * 0 代表第一个标签
         * 1 代表第二个标签
         */
        public VideoTabFragmentListener(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onLoaded(ResourceFragment fragment) {
            // Updates the label even for the hidden tab, so both counts stay current.
            updateTabCount(tabIndex, fragment.getCount());
        }

        @Override
        public void onChanged(ResourceFragment fragment) {
            // Changes in a hidden tab do not touch the button. It is refreshed from the new tab in
            // selectTab.
            if (fragment == currentFragment) {
                updateSelectButton(currentFragment);
            }
        }
    }

    /**
     * Index 0 labels the video_camera tab and any other index the video_all tab, each combined
     * with the count by formatWithCount.
     */
    public final void updateTabCount(int index, int count) {
        if (index == 0) {
            tabHost.setTabText(0, FileSizeFormatter.formatWithCount(getString(R.string.video_camera), count));
        } else {
            tabHost.setTabText(1, FileSizeFormatter.formatWithCount(getString(R.string.video_all), count));
        }
    }

    /**
     * Returns without change if no fragment has the target tag. Otherwise it hides the current
     * tab, shows the target, and then updates currentFragment and the button.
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
        // Any tag other than "v:0" selects tab 1 in the indicator.
        if (currentFragment.getTag().equals(tagFor(0))) {
            tabHost.selectTab(0);
        } else {
            tabHost.selectTab(1);
        }
    }

    public final void updateSelectButton(ResourceFragment fragment) {
        // When every item matches, the button offers deselect. Otherwise it offers select all.
        if (fragment.isAllMatched()) {
            selectButton.setText(R.string.res_deselect);
        } else {
            selectButton.setText(R.string.res_select_all);
        }
    }
}
