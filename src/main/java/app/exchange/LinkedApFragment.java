/*
 * Runs the screen shown while a Wi‑Fi group link is active. It embeds a TransferFragment, reflects
 * WifiService state in an action button and a group icon, and can slide down an overlay with group
 * info and connected devices. onViewCreated takes the group from its arguments or from
 * WifiService. With no group it returns home; otherwise it registers stateListener and then calls
 * setupViews. Callback events route through updateActionButton and refreshOverlayUsers. Back
 * presses close the overlay first, then leave directly if the group is stopped, else ask for
 * confirmation. Leaving through showMainFragment, or destroying outside a configuration change,
 * unregisters the callback and stops WifiService.
 */
package app.exchange;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.backup.MediaRepository;
import app.core.WifiCallback;
import app.core.WifiService;
import device.ConnectedDevice;
import app.dialog.DialogBuilder;
import app.share2.WebServerSetup;
import app.util.AnimationHelper;
import app.util.AnimatorEndListener;
import app.util.DimenUtils;
import app.util.DisplayUtils;
import app.util.SimpleAnimationListener;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.activity.JoinAPActivity;
import com.jalnevo.xshare.activity.MainActivity;
import com.jalnevo.xshare.activity.StartAPActivity;
import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APState;
import com.jalnevo.xshare.ui.APInfoView;
import com.jalnevo.xshare.widget.RealtimeBlurView;

import java.util.List;

public class LinkedApFragment extends BaseFragment2 implements View.OnClickListener{
	public static final String TAG = LinkedApFragment.class.getName();

	public RealtimeBlurView blurView;
	public APInfo groupInfo;
	/**
	 * overlayShown records the intended overlay state. It is flipped before any animation runs, so
	 * toggleOverlay can read the new state straight after calling show or hide.
	 */
	public boolean groupOwner, overlayShown = false;
	public TextView actionButton;
	public ImageView groupIcon;
	public TextView countText;
	public APInfoView apInfoView;
	public View overlayView;
	public final WifiCallback stateListener = new WifiCallback() {
		@Override
		public void onStateChanged(int state, APState apState, int error) {

			groupInfo = WifiService.getInstance().getApInfo();
			updateActionButton();
		}

		@Override
		public void onDeviceConnected(ConnectedDevice device) {
			if(isRemoving())
				return;
			// A newly connected device closes the overlay before the user list and button are
			// refreshed.
			if(overlayShown)
				hideOverlay();
			refreshOverlayUsers();
		}

		@Override
		public void onDeviceDisconnected(ConnectedDevice device) {
			refreshOverlayUsers();
		}
	};

	/**
	 * Builds, but does not start, a 700 ms slide from above into place. If the view has not been
	 * measured yet (height 0), the activity's content height is used instead. For example, with
	 * content height 1800 the view animates TranslationY from -1800 to 0. The view is made visible
	 * before returning, so it is shown when the caller starts the animator.
	 */
	public final Animator createSlideInAnimator(final Activity activity, final View v) {
		float height = v.getMeasuredHeight();
		float heightPx = AnimationHelper.getContentHeight(activity);
		if (height <= 0) {
			height = heightPx;
		}

		ObjectAnimator anim = ObjectAnimator.ofFloat(v, "TranslationY", -height, 0);
		anim.setDuration(700);

		anim.setInterpolator(AnimationHelper.createBezierInterpolator(0.3f, 0.977f, 0.32f, 1));

		v.setVisibility(View.VISIBLE);

		return anim;
	}

	public final void updateActionButton() {
		// Callbacks can arrive while the fragment has no activity; in that case nothing is
		// touched.
		if(getActivity() == null)
			return;
		// When the group is stopped, an owner sees the create label with an empty count, and a
		// joiner sees the join label with "!" and the disconnected icon.
		if (WifiService.getState() == APState.STATE_GROUP_STOPPED) {
			actionButton.setText(groupOwner ? R.string.to_create_group : R.string.to_join_group);
			if(groupOwner) {
				countText.setText("");
				groupIcon.setImageResource(R.drawable.grp_stopped);
			} else {
				countText.setText("!");
				groupIcon.setImageResource(R.drawable.grp_disconnected);
			}
			// The overlay exists only after showOverlay has built it, so overlay updates are
			// skipped until then.
			if(apInfoView == null || overlayView == null)
				return;
			apInfoView.setGroupInfo(null);
		} else {
			actionButton.setText(R.string.main_send_btn);
			if(apInfoView != null && overlayView != null)
				apInfoView.setGroupInfo(groupInfo);
			// While running, a positive device count wins. For example, 3 devices show "3" with
			// the connected icon. With no devices and no group info, the icons fall back to the
			// stopped-state pair. An owner with group info and no devices shows the started icon.
			// A non-owner with group info and no devices keeps its previous count and icon.
			if (WifiService.getInstance().getDeviceCount() > 0) {
				countText.setText(String.valueOf(WifiService.getInstance().getDeviceCount()));
				groupIcon.setImageResource(R.drawable.grp_connected);
			} else if (groupInfo == null){
				if(groupOwner) {
					countText.setText("");
					groupIcon.setImageResource(R.drawable.grp_stopped);
				} else {
					countText.setText("!");
					groupIcon.setImageResource(R.drawable.grp_disconnected);
				}
			} else if(groupInfo.mIsGroupOwner) {
				countText.setText("");
				groupIcon.setImageResource(R.drawable.grp_started);
			}
		}
	}

	/**
	 * Refreshes the button first, then the overlay's device list if the overlay has been built.
	 */
	public final void refreshOverlayUsers() {
		updateActionButton();

		if(apInfoView == null || overlayView == null) {
			return ;
		}
		List<ConnectedDevice> users = WifiService.getInstance().getDevices();
		apInfoView.setUsers(users);
	}

	@Override
    public boolean handleBackPress() {
        return handleBack();
    }

    @Override
	public void onClick(View view) {
		if(view.getId() == R.id.hide) {
			toggleOverlay();
		} else if (view.getId() == R.id.send_btn_id) {
			// With no connected devices, the button either reopens the AP screen when the group is
			// stopped or opens the overlay. The screen switch below happens only once at least one
			// device is connected.
			if(WifiService.getInstance().getDeviceCount() == 0) {
				if (WifiService.getState() == APState.STATE_GROUP_STOPPED) {
					openApActivity();
				} else {
					if(!overlayShown)
						showOverlay();
				}
				return ;
			}

			// Every sibling in the parent manager is hidden, this fragment included. The
			// FileSelectFragment is then shown if it already exists under its tag, or added to
			// res_frag.
			FragmentTransaction trans = getParentFragmentManager().beginTransaction();
			List<Fragment> fragments = getParentFragmentManager().getFragments();
			for(Fragment f : fragments) {
				trans.hide(f);
			}

			final FragmentManager fm = getParentFragmentManager();
			String fragmentName = FileSelectFragment.TAG;
			FileSelectFragment selFragment = (FileSelectFragment) fm.findFragmentByTag(fragmentName);

			Bundle args = new Bundle();
			// The "sa" argument carries a value that differs from the one showMainFragment writes,
			// so FileSelectFragment can tell which path opened it.
			args.putString("sa", "sas");

			if (selFragment != null) {
				trans.show(selFragment);
			} else {
				selFragment = new FileSelectFragment();
				trans.add(R.id.res_frag, selFragment, fragmentName);
			}
			selFragment.setArguments(args);

			trans.setReorderingAllowed(true);
			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			trans.commit();
		} else if(view.getId() == R.id.group_info_frame) {
			toggleOverlay();
		} else if(view.getId() == R.id.bar_back_btn) {
			handleBack();
		} else if(view.getId() == R.id.relink_btn) {
			openApActivity();
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
		// With no transition, returning null keeps the default behaviour and no animation is
		// loaded.
		if (transit == FragmentTransaction.TRANSIT_NONE) return null;

		Animation anim;
		if(enter) {
			anim = AnimationUtils.loadAnimation(getContext(), R.anim.fragment_open_enter);
		} else {
			anim = AnimationUtils.loadAnimation(getContext(), R.anim.fragment_close_exit);

			if(TextUtils.equals(pageName, HomeFragment.TAG)) {
				//只有在退回Home页才关闭
				anim.setAnimationListener(new SimpleAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// Once the exit animation ends, this fragment removes itself from the
						// parent manager. Any exception from that transaction is swallowed so the
						// animation callback does not crash.
						FragmentTransaction trans;
						try {
							trans = getParentFragmentManager().beginTransaction();
							trans.remove(LinkedApFragment.this).commit();
						} catch (Exception e) {

						}
					}
				});
			}
		}
		return anim;
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_linked, container, false);
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
        // The link is stopped only on a real destroy; a configuration change such as rotation
        // keeps WifiService running.
        WifiService.getInstance().removeCallback(stateListener);
        if(getActivity() != null && !getActivity().isChangingConfigurations())
            WifiService.getInstance().stopAll();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The overlay lives in the window decor view, outside this fragment's view, so it must be
		// removed here.
		if(overlayView != null && overlayView.getParent() != null)
			((ViewGroup) overlayView.getParent()).removeView(overlayView);
		// Clearing these lets updateActionButton and refreshOverlayUsers skip the overlay. The
		// following hideOverlay then only resets overlayShown, because overlayView is null.
		overlayView = null;
		apInfoView = null;
		hideOverlay();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		TextView title = view.findViewById(R.id.bar_title);
		title.setText(R.string.transferring_title);


		blurView = view.findViewById(R.id.blurView);
		blurView.setDecorView(view);

		if(getArguments() != null) {
			Bundle b = getArguments();
			// An APInfo passed under "grp" takes priority; otherwise the current group is read
			// from WifiService.
			groupInfo = (APInfo) b.getSerializable("grp");
		}
		if(groupInfo == null) {
			groupInfo = WifiService.getInstance().getApInfo();
		}

		// Without a group the fragment goes straight home. It never registers stateListener or
		// builds its views, so the fields set up by setupViews stay null.
		if(groupInfo == null) {
			showMainFragment();
			return;
		}

		groupOwner = groupInfo.mIsGroupOwner;

		WifiService.getInstance().addCallback(stateListener);

		setupViews(view);
		if(getActivity() != null) {
			MainActivity activity = (MainActivity) getActivity();
			// The activity's mode value is used as the bottom height for the blur view and the
			// button margin.
			applyBottomHeight(activity.getMode());
		}
	}

	/**
	 * Unregisters the callback and stops WifiService before any fragment work, so the link ends
	 * even if the fragment is already detached. It hides every fragment in the parent manager and
	 * shows HomeFragment if present. Setting pageName to the home tag makes onCreateAnimation
	 * attach the listener that removes this fragment once its exit animation ends.
	 */
	public final void showMainFragment() {
		WifiService.getInstance().removeCallback(stateListener);
        WifiService.getInstance().stopAll();
        if(isDetached())
        	return ;
        FileSelectFragment myFragment = (FileSelectFragment) getParentFragmentManager().findFragmentByTag(FileSelectFragment.TAG);
        if (myFragment != null) {
            Bundle args = new Bundle();
            args.putString("sa", "saj");
            myFragment.setArguments(args);
        }

        FragmentTransaction trans;
        trans = getParentFragmentManager().beginTransaction();
        List<Fragment> fragments = getParentFragmentManager().getFragments();
        for(Fragment f : fragments) {
            trans.hide(f);
        }



        HomeFragment homeFrag = (HomeFragment) getParentFragmentManager().findFragmentByTag(HomeFragment.TAG);
        if(homeFrag != null) {
            trans.show(homeFrag);
        }
		pageName = HomeFragment.TAG;
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.commit();
    }

	public final void hideOverlay() {
		overlayShown = false;
		// The flag is reset first, so a call with no overlay, or an overlay that is already
		// hidden, still leaves the state closed.
		if(overlayView == null || overlayView.getVisibility() != View.VISIBLE)
			return ;
		overlayView.setVisibility(View.VISIBLE);
		final View frame = overlayView.findViewById(R.id.shoppingcart_body);
		final View shadow = overlayView.findViewById(R.id.shoppingcart_shadow);
		// The overlay runs its fade and slide together for 150 ms. It ends INVISIBLE rather than
		// removed, so showOverlay can reuse the same view.
		long length = 150;
		AnimatorSet set = new AnimatorSet();
		Animator fadeOut = AnimationHelper.fadeOut(shadow, length, new LinearInterpolator(), null, null);
		Animator slideDown = AnimationHelper.slideVertically(frame, length, new LinearInterpolator(), null, null, true);
		set.playTogether(fadeOut, slideDown);
		set.addListener(new AnimatorEndListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// onDestroyView may clear overlayView while the animation is still running.
				if(overlayView != null)
					overlayView.setVisibility(View.INVISIBLE);
			}
		});
		set.start();
	}

	/**
	 * Adds a TransferFragment for this group's tag on page 1, unless the child manager already
	 * holds one under its tag, so a recreated view does not add a duplicate. It then wires the
	 * click targets and caches the button, count and icon views that updateActionButton needs. Any
	 * items selected in MediaRepository are sent to the currently connected devices and the
	 * selection is cleared, so they are sent only once. The final refreshOverlayUsers sets the
	 * initial button state.
	 */
	public final void setupViews(View view) {
        TransferFragment transFrag = new TransferFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("grp", groupInfo.getGroupTag());
        bundle.putInt("page", 1);
        transFrag.setArguments(bundle);
		if(getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity) getActivity();
			transFrag.setTopOffset(activity.getMode());
		}
		if(getChildFragmentManager().findFragmentByTag(TransferFragment.TAG) == null)
			getChildFragmentManager().beginTransaction().add(R.id.content_frag, transFrag, TransferFragment.TAG).commit();

        ImageView backBtn = view.findViewById(R.id.bar_back_btn);
        backBtn.setImageResource(R.drawable.light_close_btn);

		actionButton = view.findViewById(R.id.send_btn_id);
		actionButton.setOnClickListener(this);
		View groupInfoFrame = view.findViewById(R.id.group_info_frame);
		groupInfoFrame.setOnClickListener(this);

		view.findViewById(R.id.bar_back_btn).setOnClickListener(this);
		countText = view.findViewById(R.id.btn_group_info_tv);
		groupIcon = view.findViewById(R.id.group_info_img);

		if (MediaRepository.getInstance().getSelectedCount() > 0) {
		    List<ConnectedDevice> lsd = WifiService.getInstance().getDevices();
			WebServerSetup.sendGroupedItems(MediaRepository.getInstance().getSelectedItems(), lsd);
			MediaRepository.getInstance().clearSelection();
        }

		refreshOverlayUsers();
	}

	/**
	 * Always reports the press as handled. The confirmation dialog's OK button leaves through
	 * showMainFragment, and Cancel only dismisses the dialog.
	 */
	public boolean handleBack() {
		if(overlayShown) {
			hideOverlay();
			return true;
		} else if(WifiService.getState() == APState.STATE_GROUP_STOPPED) {
			showMainFragment();
			return true;
		} else {
			final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showMainFragment();
				}
			};
			final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(requireActivity())
					.setCancelable(true).setCanceledOnTouchOutside(true)
					.setTitle(R.string.quit_dialog_title)
					.setMessage(R.string.quit_dialog_msg)
					.setPositiveButton(R.string.quit_dialog_ok, okListener)
					.setNegativeButton(R.string.quit_dialog_cancel, cancelListener);
			DialogBuilder dialog = dialogBuilder.create();
			dialog.show();
			return true;
		}
	}

	/**
	 * Owners reopen the start screen with "NotWaitUser" set, while joiners reopen the join screen.
	 * Both are started on the activity, so the results arrive in the activity, not in this
	 * fragment.
	 */
	public final void openApActivity() {
		if (!groupOwner) {
			Intent intent = new Intent(requireActivity(), JoinAPActivity.class);
			requireActivity().startActivityForResult(intent, 30464);
		} else {
			Intent intent = new Intent(requireActivity(), StartAPActivity.class);
			intent.putExtra("NotWaitUser", true);
			requireActivity().startActivityForResult(intent, 30465);
		}
	}

	/**
	 * The blur view's height is set to height, and the button sits 10 dp above it. For example, a
	 * height of 150 px at density 3 gives a bottom margin of 150 + 30 = 180 px. The same value
	 * becomes the embedded TransferFragment's top offset.
	 */
	public void applyBottomHeight(int height) {
		if(actionButton != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blurView.getLayoutParams();
			params.height = height;

			params = (RelativeLayout.LayoutParams) actionButton.getLayoutParams();
			params.bottomMargin = height + DimenUtils.dpToPx(10);
		}

		TransferFragment frag = (TransferFragment) getChildFragmentManager().findFragmentByTag(TransferFragment.TAG);
		if(frag != null)
			frag.setTopOffset(height);
	}

	/**
	 * The overlay is inflated once and added to the window's decor view, not to this fragment's
	 * layout. Its top margin is the title bar's bottom plus the status bar height. For example,
	 * 168 + 72 = 240 px puts the overlay just below the bar.
	 */
	public final void ensureOverlayView() {
			if(overlayView == null) {
				Window window = requireActivity().getWindow();
				overlayView = getLayoutInflater().inflate(R.layout.ap_info_view, null);
				apInfoView = overlayView.findViewById(R.id.content_frame);
				apInfoView.setOwner(groupOwner);

				ViewGroup grpLayout = (ViewGroup) window.getDecorView();
				ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

				DisplayUtils dp = new DisplayUtils(requireActivity());
				int topMargin = requireActivity().findViewById(R.id.title_bar).getBottom() + dp.getStatusBarHeight();

				((FrameLayout.LayoutParams) params).topMargin = topMargin;
				grpLayout.addView(overlayView, params);
				overlayView.findViewById(R.id.hide).setOnClickListener(this);
				overlayView.findViewById(R.id.relink_btn).setOnClickListener(this);
			}
	}

	/**
	 * Sets the flag, makes sure the overlay exists, and loads fresh group info and the device list
	 * from WifiService before making the overlay visible. The shadow fade and the slide-in then
	 * run together.
	 */
	public final void showOverlay() {
		overlayShown = true;
		ensureOverlayView();

		apInfoView.setGroupInfo(WifiService.getInstance().getApInfo());
		apInfoView.setUsers(WifiService.getInstance().getDevices());

		overlayView.setVisibility(View.VISIBLE);

		long length = 150;
		AnimatorSet set = new AnimatorSet();
		Animator fadeIn = AnimationHelper.fadeIn(overlayView.findViewById(R.id.shoppingcart_shadow), length, new LinearInterpolator(), null, null);
		Animator slideUp = createSlideInAnimator(requireActivity(), overlayView.findViewById(R.id.shoppingcart_body));
		set.playTogether(fadeIn, slideUp);
		set.start();
	}

	public final void toggleOverlay() {
		if(overlayShown)
			hideOverlay();
		else
			showOverlay();

		// The angle is read after the toggle, so the group icon turns to -180 degrees when the
		// overlay opens and back to 0 when it closes.
		float angle = overlayShown ? -180.0f : 0.0f;
		ObjectAnimator anim = ObjectAnimator.ofFloat(groupIcon, "rotation", angle);
		anim.setDuration(300);
		anim.start();
	}
}
