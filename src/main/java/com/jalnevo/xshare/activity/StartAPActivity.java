/*
 * Starts a Wi-Fi hotspot group through WifiService, shows a QR code and an auth code for other
 * devices to join, and returns the hotspot's APInfo to the caller as extra "grp". onCreate
 * registers wifiCallback, builds ApConfig from groupRole and checks permissions; startHotspot then
 * submits a request whose serialId becomes channel. State events for that channel drive the
 * progress bar, the HotspotTimeoutHandler slowdown, the QR display or the retry layout. A
 * connected device, or NotWaitUser once the group is up, finishes with RESULT_OK. resultSent
 * decides whether onDestroy stops all hotspot work or leaves it running for the caller.
 */
package com.jalnevo.xshare.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APState;
import com.jalnevo.xshare.widget.CircleProgressGadient;

import app.util.ApLinks;
import app.util.AnimatorEndListener;
import app.util.PreferenceStore;
import app.util.QrUtils;

import base.BaseActivity;

import app.core.ApConfig;
import app.core.TetherUtils;
import app.core.WifiCallback;
import app.core.WifiService;

import app.link.SequencedItem;

import device.ConnectedDevice;

import app.dialog.SoftApDialog;

public class StartAPActivity extends BaseActivity
{
    public APInfo apInfo = null; // APInfo object for the hotspot
    /**
     * Read from extra "NotWaitUser"; when true, the activity returns the result as soon as the
     * group starts, with no QR step.
     */
    public boolean notWaitUser = false;
    /**
     * Also set by a back press, which has already stopped its own channel, so onDestroy skips
     * stopAll.
     */
    public boolean resultSent; // Whether a result has been set and the hotspot should be kept.
    public ImageView qrImage = null;
    public View startingLayout;
    public View retryLayout;
    public CircleProgressGadient progressBar = null;
    public TextView tipText;
    public TextView subTipText;
    public Bitmap qrBitmap;
    public String authCodeText;
    /**
     * Read from extra "groupRole": 1 sets priority 2 with the new-phone title, 2 sets priority 1
     * with the old-phone title, and any other value sets priority 0.
     */
    public int groupRole;
    /**
     * The serialId of the latest request; state and code callbacks for other channels are ignored.
     */
    public int channel;
    /**
     * Gets message 12005 once the expected start time has passed, to slow the bar down.
     */
    public final Handler timerHandler = new HotspotTimeoutHandler();
    public final ApConfig settings = new ApConfig();

    public final WifiCallback wifiCallback = new WifiCallback() {
        public long startTime = 0;
        public ObjectAnimator animator;

        @Override
        public void onStateChanged(int channel, APState apState, int reason) {
            if (channel != StartAPActivity.this.channel) {
                return;
            }

            switch (apState) {
                case STATE_GROUP_STARTING:
                    startTime = System.currentTimeMillis();
                    // The animation to 95% runs over the start time recorded on an earlier run,
                    // never less than 1000 ms; message 12005 fires when that time ends.
                    long lastTime = PreferenceStore.getInstance().getLong("lastStartAPTime", 1000);
                    if (lastTime < 1000) {
                        lastTime = 1000;
                    }
                    animator = ObjectAnimator.ofInt(progressBar, "progress", 95);
                    animator.setDuration(lastTime);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.start();
                    timerHandler.sendEmptyMessageDelayed(12005, lastTime);
                    break;

                case STATE_GROUP_STARTED:
                    long costTime = System.currentTimeMillis() - startTime;
                    // Only starts taking between 1 and 20 s are stored; for example, 4200 ms is
                    // saved for the next run, while 25000 ms is ignored and the old value stays.
                    if (costTime > 1000 && costTime < 20000)
                        PreferenceStore.getInstance().putLong("lastStartAPTime", System.currentTimeMillis() - startTime);
                    apInfo = WifiService.getInstance().getApInfo();
                    // closeConnection is called only when WifiService reports AP support.
                    if (WifiService.isApSupported()) {
                        WifiService.getInstance().closeConnection();
                    }

                    if (notWaitUser) {
                        Intent intent = new Intent();
                        intent.putExtra("grp", apInfo);
                        setResult(Activity.RESULT_OK, intent);
                        StartAPActivity.this.resultSent = true;
                        finish();
                    } else {
                        String link = ApLinks.buildApLink(apInfo);
                        // The QR holds the link built from apInfo and is drawn at qrImage's
                        // current size.
                        Bitmap bitmap = QrUtils.createBitmap(link, qrImage.getWidth(), qrImage.getHeight(), null);
                        qrBitmap = bitmap;
                        authCodeText = getString(R.string.auth_code, WifiService.getInstance().getApInfo().mOwnerDisplayName);

                        // The slow start animation is ended first, then a 50 ms run to 100%
                        // finishes the bar, and only at its end are the QR code and auth code
                        // swapped in.
                        if (animator != null) {
                            animator.end();
                        }
                        animator = ObjectAnimator.ofInt(progressBar, "progress", 100);
                        animator.setDuration(50);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.addListener(new AnimatorEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                progressBar.setVisibility(View.GONE);
                                qrImage.setVisibility(View.VISIBLE);
                                qrImage.setImageBitmap(qrBitmap);
                                subTipText.setVisibility(View.VISIBLE);
                                tipText.setText(authCodeText);
                            }
                        });
                        animator.start();
                    }
                    break;

                case STATE_GROUP_STOPPED:
                // A stopped or cancelled group ends the animation and offers retry; the retry
                // layout calls checkPermissionThenStart again.
                case STATE_GROUP_CANCELLED:
                    if (animator != null) {
                        animator.end();
                    }
                    showRetryLayout();
                    break;
            }
        }

        @Override
        public void onDeviceConnected(ConnectedDevice device) {
            Intent intent = new Intent();
            intent.putExtra("grp", apInfo);
            setResult(Activity.RESULT_OK, intent);
            StartAPActivity.this.resultSent = true;
            finish();
        }

        @Override
        public void onCode(int channel) {
            // Shows the soft-AP dialog only for this activity's channel.
            if (channel == StartAPActivity.this.channel) {
                SoftApDialog.getInstance().showDialog(StartAPActivity.this, StartAPActivity.this.channel);
            }
        }

        @Override
        public void onSwitchChanged(int channel, boolean on) {
        }
    };

    /**
     * On 12005, if the bar is still visible because the QR has not appeared, it creeps to 99% over
     * 3 s, so it never reaches 100% before the group starts.
     */
    public class HotspotTimeoutHandler extends Handler
    {
        public ObjectAnimator animator;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 12005) {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    return;
                }

                // Its own animator, separate from the one in wifiCallback; a repeated 12005 ends
                // the previous creep first.
                if (animator != null) {
                    animator.end();
                }
                animator = ObjectAnimator.ofInt(progressBar, "progress", 99);
                animator.setDuration(3000);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.start();
            }
        }
    }

    private void onRetryClicked(View view) {
        checkPermissionThenStart();
    }

    public final void checkPermissionThenStart()
    {
        // Passes request code 22136 and the value 10; if permission is not yet granted, the
        // outcome comes back in onActivityResult under 22136.
        boolean granted = APPermissionActivity.checkPermissions(this, 22136, 10);
        if (granted) {
            startHotspot();
        }
    }

    public final void showRetryLayout() {
        retryLayout.setVisibility(View.VISIBLE);
        startingLayout.setVisibility(View.GONE);
    }

    public final void startHotspot()
    {
        retryLayout.setVisibility(View.GONE);
        startingLayout.setVisibility(View.VISIBLE);
        // Each attempt makes a new request, and its serialId replaces channel, so events from an
        // earlier attempt are ignored.
        SequencedItem info = WifiService.getInstance().createRequest(settings);
        channel = info.serialId;
        WifiService.getInstance().execute(info);
        // Resets the bar, then jumps quickly to 10% in 100 ms before the state callbacks take
        // over.
        progressBar.setProgress(0);
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", 10);
        animator.setDuration(100);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    @Override
    public boolean handleBackPress() {
        setResult(Activity.RESULT_CANCELED);
        WifiService.getInstance().removeCallback(wifiCallback);
        WifiService.getInstance().stopWithMode(channel);
        resultSent = true;
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The permission flow's result: OK starts the hotspot, and anything else closes the
            // activity.
            case (22136):
                if (resultCode == Activity.RESULT_OK) {
                    startHotspot();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        handleBackPress();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notWaitUser = getIntent().getBooleanExtra("NotWaitUser", false);
        groupRole = getIntent().getIntExtra("groupRole", 0);

        // Keeps the screen on until the Activity is destroyed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_startap);
        qrImage = findViewById(R.id.qrcode_img);
        progressBar = findViewById(R.id.progress_bar);
        tipText = findViewById(R.id.qrcode_tip);
        subTipText = findViewById(R.id.qrcode_tip1);

        // Setup WifiService and settings
        WifiService.getInstance().addCallback(wifiCallback);
        // The options must be set before checkPermissionThenStart, because startHotspot builds its
        // request from settings.
        settings.setChannelEnabled(true);
        settings.setChannel(0);
        settings.setConnectionType(2);
        switch (groupRole) {
            case 1:
                settings.setPriority(2);
                setTitle(R.string.exchange_new_phone);
                break;
            case 2:
                settings.setPriority(1);
                setTitle(R.string.exchange_old_phone);
                break;
            default:
                settings.setPriority(0);
                setTitle(R.string.title_create_group);
                break;
        }
        // The group is marked secured when TetherUtils reports hotspot provisioning for this
        // context.
        if (TetherUtils.isHotspotProvisioned(this)) {
            settings.setSecured(true);
        }

        startingLayout = findViewById(R.id.l_starting);
        retryLayout = findViewById(R.id.retry_layout);
        retryLayout.setOnClickListener(v -> onRetryClicked(v));
        checkPermissionThenStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Allows the screen to sleep.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WifiService.getInstance().removeCallback(wifiCallback);
        // With no result and no back press, all hotspot work stops; otherwise the running hotspot
        // is left for the caller.
        if (!resultSent)
            WifiService.getInstance().stopAll();
    }
}
