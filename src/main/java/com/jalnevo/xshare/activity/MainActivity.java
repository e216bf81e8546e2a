/*
 * Hosts the main screen and switches between three fragments that share one container: Home, file
 * selection and the linked-group receive view. Switching is done by hiding and showing them.
 * onCreate counts launches, shows the policy dialog or asks for storage permission before
 * AppInitializer.init, registers a receiver that drops shares by UUID, and handles the intent's
 * "action" extra. Starting and joining groups happen in StartAPActivity and JoinAPActivity. Their
 * results either open the receive fragment or, for a phone-clone group, open PhoneCloneActivity
 * with a groupRole of 1 or 2. The visible fragment's tag and arguments are saved and restored when
 * the activity is recreated.
 */
package com.jalnevo.xshare.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;
import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APState;

import app.backup.FileManager;
import app.backup.MediaRepository;
import app.backup.ApInfoParser;
import app.resources.BooleanValues;
import app.core.WifiCallback;
import app.core.WifiService;
import app.dialog.PolicyDialog;
import app.exchange.HomeFragment;
import app.exchange.LinkedApFragment;
import app.exchange.FileSelectFragment;
import app.share.PermissionHelper;
import app.share2.WebServerSetup;
import startup.AppInitializer;
import ui.ThemedActivity;
import app.util.AppStorage;
import app.util.DisplayUtils;
import app.util.FragmentBackHandler;
import app.util.NightModeUtils;
import app.util.PermissionChecker;
import app.util.PreferenceStore;
import app.util.StatusBarUtils;

import java.util.ArrayList;

public class MainActivity extends ThemedActivity {
    /**
     * Holds the last navigation bar height handed to updateMode, or 0 when no bar was detected.
     * Read through getMode.
     */
    private int                 mode = 0;
    /**
     * Set by finish() so that onDestroy does not send its own finish broadcast as well.
     */
    private boolean             finishedByUser;
    private BroadcastReceiver   shareRemovedReceiver;
    /**
     * Keeps the screen on while this phone has started or joined a group, and lets it sleep again
     * once the group stops. Other states leave the flag as it is.
     */
    WifiCallback                apStateListener = new WifiCallback(){

        @Override
        public void onStateChanged(int code, APState apState, int detail) {
            if(apState == APState.STATE_GROUP_STARTED || apState == APState.STATE_GROUP_JOINED){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else if(apState == APState.STATE_GROUP_STOPPED){
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };

    private void requestPermissions(){
        // PREF_stt counts launches, and onCreate increments it before this runs. The first launch
        // sees 1 and goes through the permission prompt; from the second launch on the count is 2
        // or more, so init runs straight away. When requestIfNeeded returns false, init runs later
        // from onActivityResult on request 1893.
        if(PreferenceStore.getInstance().getInt("PREF_stt",0) < 2){
            PermissionChecker permissionChecker = new PermissionChecker();
            permissionChecker.addItem(7,getString(R.string.storage_prompt));
            PermissionHelper.requestPermissions(permissionChecker);
            if(permissionChecker.requestIfNeeded(this,1893)){
                AppInitializer.init(this);
            }
        }
        else {
            AppInitializer.init(this);
        }
    }

    @Override
    public void finish() {
        super.finish();
        finishedByUser = true;
        sendBroadcast(new Intent("share_finish_action"));
    }

    /**
     * Reached from onCreate and onNewIntent. A missing or unknown action does nothing.
     */
    private void handleIntentAction(Intent intent){
        String action = intent.getStringExtra("action");
        if("opScn".equals(action)){
            openJoinAp();
        }
        else if("opSd".equals(action)){
            openSend(null);
        }
        else if("opRcv".equals(action)){
            openReceive();
        }
        else if("opShare".equals(action) && intent.hasExtra("ShareData")){
            ArrayList<ApInfoParser> shareItems = intent.getParcelableArrayListExtra("ShareData");
            // Removing the extra means that a later pass over this same Intent object finds no
            // items and does nothing.
            intent.removeExtra("ShareData");
            handleShareData(shareItems);
        }
    }

    private void setupWindowInsets() {
        DisplayUtils displayUtils = new DisplayUtils(this);
        int sdkInt = Build.VERSION.SDK_INT;
        // From API 26 the window draws behind the system bars and the listener below pads the
        // views itself. Older versions only get a white status bar.
        if (sdkInt >= 26) {
            // The app colors the bars and handles insets itself.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                    boolean hasNavigationBar = false;
                    WindowInsets platformInsets = windowInsets.toWindowInsets();
                    if (platformInsets != null) {
                        int navigationBarHeight = platformInsets.getSystemWindowInsetBottom();
                        // A navigation bar counts as present only when DisplayUtils reports a
                        // non-zero height and the bottom inset equals it. For example, a height of
                        // 126 with an inset of 126 gives true, while an inset of 0 gives false.
                        if (DisplayUtils.getNavigationBarHeight(getApplicationContext()) > 0 && navigationBarHeight == DisplayUtils.getNavigationBarHeight(getApplicationContext())) {
                            hasNavigationBar = true;
                        }
                    }
                    if (hasNavigationBar) {
                        findViewById(R.id.root).setPadding(0, displayUtils.getStatusBarHeight(), 0, 0);
                        // The fragments get the bar height as bottom padding through updateMode;
                        // without a bar they get 0.
                        updateMode(DisplayUtils.getNavigationBarHeight(getApplicationContext()));
                    } else {
                        findViewById(R.id.root).setPadding(0, displayUtils.getStatusBarHeight(), 0, 0);
                        updateMode(0);
                    }
                    // On Android 11 and later the decor view is padded by the keyboard height.
                    // Earlier versions set that bottom padding to 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && platformInsets != null) {
                        view.setPadding(0, 0, 0, platformInsets.getInsets(WindowInsets.Type.ime()).bottom);
                    } else {
                        view.setPadding(0, 0, 0, 0);
                    }
                    return windowInsets;
                }
            });
            if (sdkInt >= android.os.Build.VERSION_CODES.R) {
                getWindow().setDecorFitsSystemWindows(false);
            } else {
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
                // Before Android 11 the same layout behind the bars is requested through system UI
                // flags. Light bar styles are added only when not in night mode.
                int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                if (!NightModeUtils.isNightMode(this)) {
                    flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
                getWindow().getDecorView().setSystemUiVisibility(flag);
            }

        } else {
            StatusBarUtils.setStatusBarColor(this, Color.WHITE);
        }
    }

    /**
     * Opens PhoneCloneActivity with groupRole 1, the value JoinAPActivity maps to the new-phone
     * title.
     */
    public void startPhoneCloneAsNew(){
        Intent intent = new Intent(this,PhoneCloneActivity.class);
        intent.putExtra("groupRole", 1);
        startActivity(intent);
    }

    /**
     * Opens PhoneCloneActivity with groupRole 2, the value JoinAPActivity maps to the old-phone
     * title.
     */
    public void startPhoneCloneAsOld(){
        Intent intent = new Intent(this,PhoneCloneActivity.class);
        intent.putExtra("groupRole", 2);
        startActivity(intent);
    }

    /**
     * Pushes the bottom height to whichever of the three fragments are currently in the fragment
     * manager. Fragments that are not added yet are skipped.
     */
    private void updateMode(int navBarHeight) {
        this.mode =  navBarHeight;
        final FileSelectFragment sF = (FileSelectFragment) getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG);
        if (sF != null)
            sF.setBottomPadding(navBarHeight);

        final HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().
                findFragmentByTag(HomeFragment.TAG);
        if (homeFragment != null)
            homeFragment.onPageSelected(navBarHeight);

        final LinkedApFragment receiveFragment = (LinkedApFragment) getSupportFragmentManager().
                findFragmentByTag(LinkedApFragment.TAG);
        if (receiveFragment != null)
            receiveFragment.applyBottomHeight(navBarHeight);

    }

    public int getMode() {
        return mode;
    }

    private boolean showPolicyDialogIfNeeded() {
        // The dialog appears until PREF_poly has been stored as true. Returning true makes
        // onCreate skip requestPermissions, which then runs only after the user confirms.
        // Cancelling closes the activity.
        if (BooleanValues.trueValue && PreferenceStore.getInstance().getBoolean("PREF_poly"
                ,false) == false) {
            final PolicyDialog dialog = new PolicyDialog(this);
            dialog.setCancelable(false);
            dialog.setPolicyListener(new PolicyDialog.PolicyListener() {
                @Override
                public void onCancel(View view) {
                    finish();
                }

                @Override
                public void onConfirm(View view) {
                    PreferenceStore.getInstance().putBoolean("PREF_poly",true);
                    XShareApp.initSdks();
                    requestPermissions();
                }
            });
            dialog.show();
            return true;
        }
        return false;
    }


    private void handleShareData(ArrayList<ApInfoParser> shareItems){
        // An existing LinkedApFragment means the receive view is in use. The items then go
        // straight to WifiService's current devices, and that view is brought forward if it is
        // hidden. Otherwise the items are queued in MediaRepository and the file-selection view
        // opens with withShare set.
        androidx.fragment.app.Fragment receiveFragment =
                getSupportFragmentManager().
                        findFragmentByTag(LinkedApFragment.TAG);
        if(receiveFragment != null) {
            WebServerSetup.sendGroupedItems(FileManager.buildUriItems(shareItems), WifiService.getInstance().getDevices());
            if(receiveFragment.isHidden()){
                showReceiveFragment(null);
            }
        }
        else{
            MediaRepository.getInstance().addShareItems(FileManager.buildUriItems(shareItems),true);
            showSendFragment(null,true);
        }
    }
    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // A result that comes back when this activity re-enters through a transition is passed on
        // only to a visible FileSelectFragment; otherwise it is dropped.
        if(resultCode == RESULT_OK && data != null){
            FileSelectFragment sF = (FileSelectFragment) getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG);
            if(sF != null && sF.isVisible()){
                sF.dispatchResult(data);
            }
        }
    }

    public void startJoinAp(int scanRole){
        Intent intent = new Intent(this, JoinAPActivity.class);
        intent.putExtra("scanFirst",true);
        intent.putExtra("groupRole",scanRole);
        startActivityForResult(intent, 30464);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1893 is the storage permission prompt from requestPermissions. init runs
        // whatever the answer was.
        if(requestCode == 1893){
            AppInitializer.init(this);
        }
        else  if (requestCode == 30465 || requestCode == 30464) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    showReceiveFragment(null);
                } else {
                    APInfo apInfo = (APInfo) data.getSerializableExtra("grp");
                    if (apInfo == null || apInfo.mGroupType == 0) {
                        showReceiveFragment(data.getExtras());
                        return;
                    }
                    if (apInfo.mGroupType == 1) {
                        if (apInfo.mIsGroupOwner) {
                            startPhoneCloneAsOld();
                        } else {
                            startPhoneCloneAsNew();
                        }
                    }
                    else if(apInfo.mGroupType == 2){
                        if(apInfo.mIsGroupOwner){
                            startPhoneCloneAsNew();
                        }
                        else {
                            startPhoneCloneAsOld();
                        }
                    }
                }
            }
        }
        else if(requestCode == 1999){
            if(resultCode == RESULT_OK){
                // isOld picks role 2, otherwise role 1. isStart chooses between hosting through
                // StartAPActivity and joining through JoinAPActivity; for example, isOld true with
                // isStart false calls startJoinAp(2).
                boolean possiblyReceiver = data.getBooleanExtra("isOld",false);
                boolean isStart = data.getBooleanExtra("isStart",false);
                if(isStart){
                    startStartAp(possiblyReceiver?2:1);
                }
                else{
                    startJoinAp(possiblyReceiver?2:1);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Fragments get the first chance at back. The default behaviour runs only when
        // FragmentBackHandler reports the press as unhandled.
        if (!FragmentBackHandler.handleActivityBack(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Increments the launch counter read by requestPermissions. This runs on every creation,
        // recreations included.
        PreferenceStore.getInstance().putInt("PREF_stt",PreferenceStore.getInstance().getInt("PREF_stt",0)+1);
        setupWindowInsets();
        setContentView(R.layout.activity_main);
        AppStorage.requestPermission();
        // After recreation the fragment manager may already have restored HomeFragment, so it is
        // added only when missing. This avoids two copies under one tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.res_frag, HomeFragment.class, null, HomeFragment.TAG)
                    .commit();

        } else {
            if (getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG) == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.res_frag, HomeFragment.class, null, HomeFragment.TAG)
                        .commit();
            }
        }
        if(!showPolicyDialogIfNeeded()){
            requestPermissions();
        }
        shareRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removes from MediaRepository the share whose UUID came with the broadcast.
                if ("remove_share_action".equals(intent.getAction())) {
                    String uuid = intent.getStringExtra("UUID");
                    MediaRepository.getInstance().removeShare(uuid);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("remove_share_action");
        registerReceiver(shareRemovedReceiver, filter);
        WifiService.getInstance().addCallback(apStateListener);
        // Actions from the launching intent are handled here on creation; later intents arrive
        // through onNewIntent.
        handleIntentAction(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WifiService.getInstance().unregisterListener(apStateListener);
        // When the activity is destroyed without going through finish(), the finish broadcast is
        // still sent, once, from here.
        if(!finishedByUser){
            Intent intent = new Intent("share_finish_action");
            sendBroadcast(intent);
        }
        try {
            unregisterReceiver(shareRemovedReceiver);
        }catch (Exception e){

        }
        AppStorage.unregisterPermissionReceiver();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntentAction(intent);
    }

    private void showSendFragment(@Nullable View v,boolean withShare) {
        FileSelectFragment sf = (FileSelectFragment)getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG);
        // Opening send while file selection is already visible only resets it, and no transaction
        // is made.
        if(sf != null && sf.isVisible()){
            sf.resetView();
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Every visible fragment is hidden so that only the send view shows in the shared
        // container.
        for (Fragment frag : getSupportFragmentManager().getFragments()) {
            if (!frag.isHidden()) {
                ft.hide(frag);
            }
        }

        Bundle data = new Bundle();
        data.putString("sa", "saj");
        // ss carries withShare in the arguments. An existing fragment is also reset when withShare
        // is true.
        data.putBoolean("ss",withShare);
        if (sf != null) {
            ft.show(sf);
            if(withShare){
                sf.resetView();
            }
        } else {
            sf = new FileSelectFragment();
            ft.add(R.id.res_frag, sf, FileSelectFragment.TAG);
        }
        // The arguments are replaced on both paths, including on a fragment that was already
        // added.
        sf.setArguments(data);
        ft.setReorderingAllowed(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    private void showReceiveFragment(@Nullable Bundle args) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        String previousTag = null;
        // Keeps the tag of the last visible fragment so that LinkedApFragment learns which page it
        // replaced. The tag stays null when nothing was visible.
        for (Fragment frag : getSupportFragmentManager().getFragments()) {
            if (!frag.isHidden()) {
                previousTag = frag.getTag();
                ft.hide(frag);
            }
        }

        LinkedApFragment rf = (LinkedApFragment) getSupportFragmentManager().findFragmentByTag(LinkedApFragment.TAG);
        if (rf != null) {
            ft.show(rf);
        } else {

            rf = new LinkedApFragment();
            ft.add(R.id.res_frag, rf, LinkedApFragment.TAG);
        }
        // Existing arguments are kept when none are given, so reopening the view without arguments
        // does not clear earlier ones.
        if (args != null) {
            rf.setArguments(args);
        }
        rf.onPageChanged(previousTag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // cf and arg are written by onSaveInstanceState.
        String fraTag = savedInstanceState.getString("cf");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (Fragment frag : getSupportFragmentManager().getFragments()) {
            ft.hide(frag);
        }
        // If the fragment manager has already restored the saved fragment, it is just shown.
        // Otherwise one is rebuilt from its tag with the saved arguments, and any tag other than
        // the send or receive tag falls back to HomeFragment.
        Fragment neededFrag = getSupportFragmentManager().findFragmentByTag(fraTag);
        if (neededFrag != null) {
            ft.show(neededFrag);
        } else {
            Bundle args = savedInstanceState.getBundle("arg");
            Class<? extends Fragment> fragClz = HomeFragment.class;
            if(FileSelectFragment.TAG.equals(fraTag)){
                fragClz = FileSelectFragment.class;
            }
            else if(LinkedApFragment.TAG.equals(fraTag)){
                fragClz = LinkedApFragment.class;
            }
            ft.add(R.id.res_frag,fragClz,args,fraTag);
        }
        ft.commit();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If more than one fragment is visible, the last one in the list wins, because each one
        // overwrites cf and arg.
        for (Fragment frag : getSupportFragmentManager().getFragments()) {
            if (frag.isVisible()) {
                outState.putString("cf", frag.getTag());
                outState.putBundle("arg", frag.getArguments());
            }

        }
    }

    public void openSend(View v) {
       showSendFragment(v,false);
    }

    public void openJoinAp(){
        Intent intent = new Intent(this, JoinAPActivity.class);
        intent.putExtra("scanFirst",true);
        // A groupRole of -1 makes JoinAPActivity set its title from the scanned group type. The
        // result returns on request 30464.
        intent.putExtra("groupRole",-1);
        startActivityForResult(intent, 30464);
    }

    public void openReceive(){
        // Unlike startStartAp, this passes no groupRole. The result returns on request 30465.
        Intent intent = new Intent(this, StartAPActivity.class);
        startActivityForResult(intent, 30465);
    }

    public void startStartAp(int scanRole){
        Intent intent = new Intent(this,StartAPActivity.class);
        intent.putExtra("groupRole",scanRole);
        startActivityForResult(intent, 30465);
    }
}
