/*
 * Runs the phone-clone exchange screen for either side: groupRole 2 is the old phone, and any
 * other non-negative value is the new one. It switches fragments by tag and gives each one the
 * access point's group tag and the first connected device's id. These values and the visible tag
 * survive recreation. Closing goes through confirmExit and the finish override, which first hand
 * back the default SMS role. onDestroy then stops the Wi-Fi service, releases the media repository
 * and clears XShareApp.exchangeRunning.
 */
package com.jalnevo.xshare.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;
import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APState;

import app.util.DefaultSmsChecker;

import base.BaseActivity;

import java.util.List;

import app.dialog.DialogBuilder;

import app.backup.MediaRepository;

import app.transfer2.TransferStats;

import app.core.WifiService;

import app.exchange.ExchangeFragment;
import app.exchange.ExchangeProgressFragment;
import app.exchange.OldPhoneDataFragment;

import device.ConnectedDevice;

public class PhoneCloneActivity extends BaseActivity implements View.OnClickListener{

    public Fragment currentFragment;

    public int groupRole;
    /**
     * Stays -1 when the service has no access point info.
     */
    public long groupTag = -1;
    /**
     * Stays empty when no device is connected at creation.
     */
    public String peerDevice = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_clone);

        groupRole = getIntent().getIntExtra("groupRole", -1);
        // A missing "groupRole" extra gives -1 and ends the screen before any fragment is shown.
        if (groupRole < 0) {
            finish();
            return;
        }

        if (groupRole == 2) {
            setTitle(R.string.exchange_old_phone);
        } else {
            setTitle(R.string.exchange_new_phone);
        }

        if (savedInstanceState == null) {
            // 首次进入页面，数据清零
            TransferStats.resetStats();

            APInfo info = WifiService.getInstance().getApInfo();
            if (info != null) {
                groupTag = info.getGroupTag();
            }
            List<ConnectedDevice> devices = WifiService.getInstance().getDevices();
            if (devices.size() > 0) {
                peerDevice = devices.get(0).getDeviceId();
            }

            // 首次进入，显示fragment
            if (groupRole == 2) {
                showFragment("OldPrepare");
            } else {
                showFragment("NewSide");
            }
        } else {
            // Without a saved "cf" entry, the new-phone fragment is restored.
            String tag = savedInstanceState.getString("cf", "NewSide");
            groupTag = savedInstanceState.getLong("grpTag", -1L);
            peerDevice = savedInstanceState.getString("peerDev", "");
            showFragment(tag);
        }
        ImageView mBackBtn = findViewById(R.id.bar_back_btn);
        mBackBtn.setOnClickListener(this);

        XShareApp.exchangeRunning = true;
    }

    public void showFragment(String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The previous fragment is hidden rather than removed, so it keeps its state.
        if (currentFragment != null)
            fragmentTransaction.hide(currentFragment);
        currentFragment = fragmentManager.findFragmentByTag(tag);
        if (null == currentFragment) {
            createFragment(tag);
            fragmentTransaction.add(R.id.fragment_container, currentFragment,tag);
        } else {
            fragmentTransaction.show(currentFragment);
        }
        // Arguments are rebuilt on every call from the current groupTag and peerDevice.
        Bundle bundle = new Bundle();
        bundle.putLong("grpTag", groupTag);
        bundle.putString("peerDev", peerDevice);
        currentFragment.setArguments(bundle);
        fragmentTransaction.commit();
    }

    public final void createFragment(String tag) {
        // Any tag other than "NewSide" or "OldSide", including "OldPrepare", gives the old-phone
        // data fragment.
        if (TextUtils.equals("NewSide", tag)) {
            currentFragment = new ExchangeFragment();
        } else if (TextUtils.equals("OldSide", tag)) {
            currentFragment = new ExchangeProgressFragment();
        } else {
            currentFragment = new OldPhoneDataFragment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        WifiService.getInstance().stopAll();
        MediaRepository.getInstance().release();

        XShareApp.exchangeRunning = false;
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState(outState);
        // check fragment
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // If the current fragment is not among the managed fragments, no "cf" is saved and restore
        // falls back to "NewSide".
        for (Fragment f : fragmentManager.getFragments()) {
            if (f == currentFragment) {

                outState.putString("cf", f.getTag());
            }
        }
        outState.putString("peerDev", peerDevice);
        outState.putLong("grpTag", groupTag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1002 is the SMS role hand-back started by finish. The posted Runnable calls finish after
        // this callback returns, so the override asks restoreDefaultSms again.
        if (requestCode == 1002) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                        finish();
                }
            });

        }
    }

    @Override
    public void finish() {
        // The screen closes only when restoreDefaultSms returns true. Otherwise it stays open
        // until the result for request 1002 arrives.
        if (DefaultSmsChecker.restoreDefaultSms(this, 1002)) {
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // confirmExit finishes (or asks first) itself; finishing again here would close the screen
        // while the SMS role is still being handed back.
        confirmExit();
    }

    /**
     * Returns true when the group is already stopped and the screen is finishing. Returns false
     * when the confirm dialog was shown, where only the positive button finishes.
     */
    public boolean confirmExit(){
        APState s = WifiService.getState();
        if (s == APState.STATE_GROUP_STOPPED) {
            finish();
            return true;
        }
        new DialogBuilder.Builder(this)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setTitle(R.string.quit_dialog_title)
                .setMessage(R.string.exchange_stop_clone)
                .setPositiveButton(R.string.quit_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setNegativeButton(R.string.quit_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
        return false;
    }


    @Override
    public void onClick(View v) {
        // The bar back button takes the same confirm path as the system back key.
        switch (v.getId()) {
            case R.id.bar_back_btn:
                confirmExit();
                break;
        }
    }
}
