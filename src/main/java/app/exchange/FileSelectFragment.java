/*
 * Shows a five-tab file picker whose bottom bar reports the count and total size of the files held
 * in MediaRepository, with an expandable panel that lists that selection. Selection changes reach
 * updateSelectionCount through the SelectionListener registration made in onViewCreated and
 * removed in onDestroy. The arrow icon's rotation doubles as the panel state: near 0 means open
 * and 180 means closed, and toggleArrow flips between them. The "sa" argument decides what sending
 * and leaving do. "saj" opens JoinAPActivity or returns home, while "sas" sends the selection to
 * connected devices or returns to LinkedApFragment.
 */
package app.exchange;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jalnevo.xshare.R;
import com.jalnevo.xshare.activity.JoinAPActivity;
import com.jalnevo.xshare.activity.MainActivity;
import com.jalnevo.xshare.widget.RealtimeBlurView;
import com.jalnevo.xshare.widget.SelectedFileLayout;

import app.backup.MediaRepository;
import app.backup.SelectionListener;
import app.core.WifiService;
import app.share2.WebServerSetup;
import app.util.DisplayUtils;
import app.util.FileActions;
import device.ConnectedDevice;

import java.util.List;

public class FileSelectFragment extends BaseFragment2 implements SelectionListener, View.OnClickListener {
    public static final String TAG = FileSelectFragment.class.getName();
    /**
     * Filled lazily by createFragment, or rebuilt by type after a restore; an entry stays null
     * until its page exists, so readers must check for null.
     */
    public final BaseFragment[] pages;
    /**
     * Ensures switchPage adds the back stack entry for the "saj" to LinkedApFragment switch at
     * most once.
     */
    public boolean pageAdded;
    /**
     * Each code equals its index, so a position and its type code coincide; createFragment,
     * configureTab and the restore loop in onViewCreated all rely on that.
     */
    public static final int[] tabTypes = new int[]{0, 1, 2, 3, 4};
    public View bottomBar;
    public RealtimeBlurView blurView;
    public View selectView;
    public TextView selectCountText;
    public ImageView arrowIcon;
    public SelectedFileLayout selectedLayout;
    public ViewPager2 viewPager;
    public TextView titleText;

    public FileSelectFragment() {
        pages = new BaseFragment[tabTypes.length];
        pageAdded = false;
    }



    public class SelectPageAdapter extends FragmentStateAdapter {
        public SelectPageAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            BaseFragment page = null;
            // Codes 0, 2, 3 and 4 map to gallery, resource page, app grid and file browser; every
            // other code, here only 1, falls through to the video tabs.
            if (FileSelectFragment.tabTypes[position] == 3) {
                page = new AppGridFragment();
            } else if (FileSelectFragment.tabTypes[position] == 0) {
                page = new GalleryTabsFragment();
            } else if (FileSelectFragment.tabTypes[position] == 2) {
                page = new ResourcePageFragment();
            } else if (FileSelectFragment.tabTypes[position] == 4) {
                page = new FileBrowserFragment();
            } else {
                page = new VideoTabsFragment();
            }
            // Recording the page lets dispatchResult and handleBack reach the page shown at the
            // current position.
            pages[position] = page;
            return page;
        }

        @Override
        public int getItemCount() {
            return tabTypes.length;
        }
    }


    private void configureTab(TabLayout.Tab tab, int position) {
        // Falls back to the gallery title if a code matches no branch.
        int resId = R.string.gallery_title;
        if (tabTypes[position] == 0) {
            resId = R.string.gallery_title;
        } else if (tabTypes[position] == 1) {
            resId = R.string.video_title;
        } else if (tabTypes[position] == 2) {
            resId = R.string.music_title;
        } else if (tabTypes[position] == 3) {
            resId = R.string.app_title;
        } else if (tabTypes[position] == 4) {
            resId = R.string.file_title;
        }
        tab.setText(getString(resId));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View root = inflater.inflate(R.layout.fragment_files, container, false);
        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.view_pager);
        // Keeps up to three pages on each side of the current one alive, so their pages entries
        // stay usable.
        viewPager.setOffscreenPageLimit(3);
        TabLayout table = view.findViewById(R.id.table_bar);
        selectView = view.findViewById(R.id.select);
        selectView.setOnClickListener(this);
        selectCountText = view.findViewById(R.id.select_tv);
        blurView = view.findViewById(R.id.blurView);
        blurView.setDecorView(view);
        bottomBar = view.findViewById(R.id.bottom);
        if (getActivity() != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // The host is assumed to be MainActivity; its mode value becomes the bottom bar's
            // bottom padding.
            int mode = mainActivity.getMode();
            bottomBar.setPadding(0, 0, 0, mode);
        }
        arrowIcon = view.findViewById(R.id.arrow);
        // 180 degrees marks the panel as closed for toggleArrow and handleBack.
        arrowIcon.setRotation(180.0F);
        view.findViewById(R.id.selectClick).setOnClickListener(this);
        View backBtn = view.findViewById(R.id.bar_back_btn);
        backBtn.setOnClickListener(this);
        titleText = view.findViewById(R.id.bar_title);
        titleText.setText(R.string.select_file);
        SelectPageAdapter adapter = new SelectPageAdapter(this);
        viewPager.setAdapter(adapter);
        TabLayoutMediator tabMediator = new TabLayoutMediator(table, viewPager, (tab, position) -> configureTab(tab, position));
        tabMediator.attach();
        if (savedInstanceState != null) {
            // "ct" holds the panel visibility saved by onSaveInstanceState. 0 is View.VISIBLE, so
            // an open panel is reopened after layout, because showSelectedLayout measures the
            // decor view and bottomBar. A missing key reads as INVISIBLE.
            int cartState = savedInstanceState.getInt("ct", View.INVISIBLE);
            if (cartState == 0)
                view.post(() -> expandIfHidden());
            // After recreation the adapter restores child fragments without calling
            // createFragment, so pages is refilled by matching each fragment's class to its tab
            // index.
            List<Fragment> list = getChildFragmentManager().getFragments();
            for (Fragment frag : list) {
                if (frag instanceof ResourcePageFragment) {
                    pages[2] = (BaseFragment) frag;
                } else if (frag instanceof VideoTabsFragment) {
                    pages[1] = (BaseFragment) frag;
                } else if (frag instanceof AppGridFragment) {
                    pages[3] = (ResourceFragment) frag;
                } else if (frag instanceof GalleryTabsFragment) {
                    pages[0] = (BaseFragment) frag;
                } else if (frag instanceof FileBrowserFragment) {
                    pages[4] = (ResourceFragment) frag;
                }
            }
        }
        MediaRepository.getInstance().addListener(this);
        // Registers first, then shows the current count at once instead of waiting for the next
        // selection change.
        updateSelectionCount();

        // With "ss" set, the panel opens after a 100 ms delay.
        if (getArguments() != null && getArguments().getBoolean("ss", false)) {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    FileSelectFragment.this.expandIfHidden();
                }
            };
            handler.postDelayed(r, 100);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bar_back_btn) {
            handleBack();
        } else if (view == selectView) {
            // Closes the panel before sending, so it is not left open over the next screen.
            hideSelectedLayout();
            startTransfer();
        } else if (view.getId() == R.id.selectClick || view.getId() == R.id.hide
                || view.getId() == R.id.hideicon) {
            toggleArrow();
        }

    }

    /**
     * Creates the panel only once and attaches it to the window's decor view rather than to this
     * fragment's views. The bottom margin keeps it above the bar. For example, a 2000 px decor
     * view, a bar top at 1800 and a 100 px navigation bar give a margin of 2000 - 1800 - 100 =
     * 100.
     */
    public final void showSelectedLayout() {
        if (selectedLayout == null && this.getActivity() != null) {
            Window window = this.getActivity().getWindow();
            selectedLayout = (SelectedFileLayout) getLayoutInflater().inflate(R.layout.maintransfer_selected, null);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            DisplayUtils utils = new DisplayUtils(this.getActivity());
            lp.bottomMargin = window.getDecorView().getHeight() - bottomBar.getTop() - utils.getNavigationBarHeight();
            ((ViewGroup) window.getDecorView()).addView(selectedLayout, lp);
            // Closing from inside the panel goes through toggleArrow, so the arrow and bar styling
            // stay in step.
            selectedLayout.setCloseListener(() -> toggleArrow());
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A transit of 0 means no transition, so null leaves the default behaviour.
        if (transit != 0) {
            return enter ? AnimationUtils.loadAnimation(this.getContext(), R.anim.fragment_open_enter)
                    : AnimationUtils.loadAnimation(this.getContext(), R.anim.fragment_close_exit);
        } else {
            return null;
        }
    }

    public final void startTransfer() {
        Bundle args2 = getArguments();
        // A missing key is treated as "saj".
        String sa = args2.getString("sa", "saj");
        if (sa != null && getActivity() != null) {
            if (sa.equals("saj")) {
                Intent intent = new Intent(getActivity(), JoinAPActivity.class);
                getActivity().startActivityForResult(intent, 30464);
            } else if (sa.equals("sas")) {
                switchPage(LinkedApFragment.TAG, sa);
                // For "sas", the view switches to LinkedApFragment, the selected files are sent to
                // the connected devices from WifiService, and then the selection is cleared.
                List<ConnectedDevice> devies = WifiService.getInstance().getConnectedDevices();
                WebServerSetup.sendGroupedItems(MediaRepository.getInstance().getSelectedFiles(), devies);
                MediaRepository.getInstance().clearSelection();
            }
        }
    }

    public final void hideSelectedLayout() {
        // Acts only when the panel is showing, and goes through toggleArrow so the arrow animates
        // back.
        if (selectedLayout != null && selectedLayout.getVisibility() == View.VISIBLE) {
            toggleArrow();
        }
    }

    /**
     * Reverses expandSelectedLayout. It is reached only when the arrow reads open, which happens
     * only after expandSelectedLayout has created selectedLayout.
     */
    public final void restoreBottomBar() {
        selectedLayout.hide();
        blurView.setVisibility(View.VISIBLE);
        bottomBar.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
    }

    public void dispatchResult(Intent data) {
        // Passes the result to the page now on screen; it is dropped if that page has not been
        // created.
        int index = viewPager.getCurrentItem();
        if (pages[index] != null) {
            pages[index].handleIntent(data);
        }
    }

    public void setBottomPadding(int pad) {
        bottomBar.setPadding(0, 0, 0, pad);
    }

    @Override
    public void updateSelectionCount() {
        // Zero selected shows the no-selection text; otherwise the count and formatted total size
        // appear, and an existing panel refreshes its list.
        if (MediaRepository.getInstance().getSelectedCount() == 0) {
            selectCountText.setText(this.getString(R.string.noselection));
        } else {
            selectCountText.setText(this.getString(R.string.selected_count, MediaRepository.getInstance().getSelectedCount(),
                    FileActions.formatSize(this.getContext(), MediaRepository.getInstance().getSelectedSize())));
        }
        if (selectedLayout != null) {
            selectedLayout.refreshCart();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outData) {
        super.onSaveInstanceState(outData);
        // Nothing is saved if the panel was never created, so a restore reads the INVISIBLE
        // default.
        if (selectedLayout != null) {
            int vis = selectedLayout.getVisibility();
            outData.putInt("ct", vis);
        }
    }

    /**
     * Order matters: first close an open panel, then let the page consume the press
     * (FileBrowserFragment goes up a folder), and otherwise clear the selection and leave. Always
     * returns true.
     */
    public final boolean handleBack() {
        // Below 1 degree the panel counts as open.
        if (arrowIcon.getRotation() < 1.0f) {
            toggleArrow();
            return true;
        } else {
            // Lets the current page consume the press first, so the file browser can go up a
            // folder.
            BaseFragment frag = pages[viewPager.getCurrentItem()];
            boolean handled = frag != null && frag.handleBackPress();
            if (handled) {
                return true;
            } else {
                MediaRepository.getInstance().clearSelection();
                Bundle args = this.getArguments();
                String sa = args.getString("sa", "saj");
                if (sa != null && this.getActivity() != null) {
                    if (sa.equals("saj")) {
                        switchPage(HomeFragment.TAG, sa);
                    } else if (sa.equals("sas")) {
                        switchPage(LinkedApFragment.TAG, sa);
                    }
                }

                return true;
            }
        }
    }

    @Override
    public boolean handleBackPress() {
        return handleBack();
    }

    public final void switchPage(String tag, String sa) {
        // Hides every visible fragment of the parent manager, this one included, and then shows
        // the fragment found under the given tag. If none is found, nothing is shown.
        FragmentTransaction tran = getParentFragmentManager().beginTransaction();

        for (Fragment each : getParentFragmentManager().getFragments()) {
            if (!each.isHidden()) {
                tran.hide(each);
            }
        }

        BaseFragment2 frag = (BaseFragment2) getParentFragmentManager().findFragmentByTag(tag);
        if (frag != null) {
            // Tells the target fragment that the switch came from this screen.
            frag.onPageChanged(FileSelectFragment.TAG);
            tran.show(frag);
        }
        tran.setReorderingAllowed(true);
        tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Only the first "saj" switch to LinkedApFragment is put on the back stack; later switches
        // commit without an entry.
        if (sa.equals("saj") && LinkedApFragment.TAG.equals(tag) && !pageAdded) {
            pageAdded = true;
            tran.addToBackStack(FileSelectFragment.TAG);
        }
        tran.commit();
    }

    public final void toggleArrow() {
        float degree = 180.0F;
        // The threshold is below 1 degree rather than exactly 0. In mid-animation, for example at
        // 90 degrees, the panel counts as closed, so a tap opens it.
        if (arrowIcon.getRotation() < 1.0F) {
            restoreBottomBar();
        } else {
            degree = 0.0F;
            expandSelectedLayout();
        }
        ObjectAnimator anim = ObjectAnimator.ofFloat(arrowIcon, "rotation",
                new float[]{degree});
        anim.setDuration(200L);
        anim.start();
    }

    /** Applies the current arguments again: "ss" (opened with shared files) opens the panel. */
    public void resetView() {
        // Does nothing until the view exists, since expanding needs bottomBar and arrowIcon.
        if (getView() != null && getArguments() != null && getArguments().getBoolean("ss", false)) {
            expandIfHidden();
        }
    }

    public void expandIfHidden() {
        // Opens the panel if it was never created or is not visible; if it is already open,
        // nothing happens.
        if (selectedLayout == null || selectedLayout.getVisibility() != View.VISIBLE) {
            toggleArrow();
        }
    }

    public final void expandSelectedLayout() {
        // Must come before show(), because selectedLayout may still be null at this point.
        showSelectedLayout();
        selectedLayout.show();
        // The tinted bar and the hidden blur together mark the open state; restoreBottomBar undoes
        // both.
        bottomBar.setBackgroundColor(this.getResources().getColor(R.color.selected_bg_bottom));
        blurView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener call in onViewCreated, so the repository stops calling this
        // fragment once it is destroyed.
        MediaRepository.getInstance().removeListener(this);
    }
}
