/*
 * Decides on the splash screen whether to show a full-screen splash ad, then moves on to
 * MainActivity. onCreate reads the ad slot id from remote config and requests an ad only when ad
 * startup is ready and the preference "PREF_stt" is positive; a fallback post calls goToMain after
 * 10 s when an ad was requested, or after 300 ms otherwise. Ad errors, load timeout, skip,
 * time-over and the 5 s countdown all end in goToMain. goToMain launches MainActivity at most once
 * through jumped, and while the activity is paused it defers through pendingJump until onResume.
 */
package com.jalnevo.xshare.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.jalnevo.xshare.R;
import com.jalnevo.xshare.widget.CircleProgressGadient;
import com.umeng.cconfig.UMRemoteConfig;

import app.util.PreferenceStore;

import app.ads.StartupInit;
import app.ads.TtAdBootstrap;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class SplashActivity extends AppCompatActivity
{
    public String splashCodeId;
    public TTAdNative adNative;
    public FrameLayout splashContainer;
    public View skipLayout;
    public CircleProgressGadient progressBar;
    /**
     * Set on the first real jump, so later callbacks and timers become no-ops.
     */
    public boolean jumped=false;
    public boolean isExpress = false; //设置是否请求个性化模板广告，true为模板广告，false为自渲染广告
    /**
     * Kept in step with onPause and onResume; while it is true, goToMain only records pendingJump.
     */
    public boolean paused;
    public boolean pendingJump;
    /**
     * Carries both the 5 s countdown end and the fallback timer; onDestroy clears both.
     */
    public Handler uiHandler;

    private void onSkipClicked(View v) {
        goToMain();
    }

    /**
     * A non-empty "splash_rit" extra overrides the remote slot id, and "is_express" always
     * replaces isExpress, defaulting to false.
     */
    public final void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String slotId = intent.getStringExtra("splash_rit");
        if (!TextUtils.isEmpty(slotId)) {
            splashCodeId = slotId;
        }

        isExpress = intent.getBooleanExtra("is_express", false);
    }

    public final void goToMain()
    {
        // Returns before the jumped check, so a deferred jump is not used up and can run on
        // resume.
        if (paused) {
            pendingJump = true;
            return;
        }

        if (jumped) {
            return;
        }
        jumped = true;
        skipLayout.setVisibility(View.GONE);
        Intent intent = new Intent(this, MainActivity.class);
        // Passes the launch intent's extras and data uri on, so whatever opened the splash reaches
        // MainActivity.
        intent.putExtras(getIntent());
        intent.setData(getIntent().getData());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Removes the ad view before finishing so it is detached from the closing window.
        splashContainer.removeAllViews();
        finish();
    }

    public final void loadSplashAd()
    {
        AdSlot adSlot;
        // Express slots declare an accepted express view size, and non-express slots declare an
        // accepted image size; both are 1080 by 1920.
        if (isExpress) {
            adSlot = new AdSlot.Builder()
                    .setCodeId(splashCodeId)
                    .setDownloadType(1)
                    .setSplashButtonType(2)
                    .setExpressViewAcceptedSize(1080f, 1920f)
                    .build();
        } else {
            adSlot = new AdSlot.Builder()
                    .setDownloadType(1)
                    .setSplashButtonType(2)
                    .setCodeId(splashCodeId)
                    .setImageAcceptedSize(1080, 1920)
                    .build();
        }

        // The third argument is a 3000 ms load timeout; onTimeout and onError both go straight to
        // MainActivity.
        adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            private void onTimerEnd() {
                goToMain();
            }

            @Override
            public void onError(int code, String message) {
                goToMain();
            }

            @SuppressLint("AnimatorKeep")
            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                // A null ad neither shows nor jumps, so only the fallback timer from onCreate
                // moves on.
                if (ad == null) {
                    return;
                }

                View view = ad.getSplashView();
                // The view is shown only if the ad has one, the container exists and the activity
                // is not finishing; otherwise the code jumps at once.
                if (null != view && splashContainer != null && !SplashActivity.this.isFinishing()) {
                    splashContainer.removeAllViews();
                    splashContainer.addView(view);
                    // The SDK's own countdown is turned off, and the 5 s progress animation plus
                    // the post 5000 ms later take its place, so the ad shows for 5 s unless
                    // skipped.
                    ad.setNotAllowSdkCountdown();
                    skipLayout.setVisibility(View.VISIBLE);
                    ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", 100);
                    animator.setDuration(5000);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.start();

                    uiHandler.postDelayed(() -> onTimerEnd(), 5000);
                } else {
                    goToMain();
                }

                // The listener is attached even when the view was not shown; skip and time-over
                // lead to goToMain, which jumped guards.
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdSkip() {
                        goToMain();
                    }

                    @Override
                    public void onAdTimeOver() {
                        goToMain();
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }
                });
            }

            @Override
            public void onTimeout() {
                goToMain();
            }
        }, 3000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        uiHandler = new Handler();

        skipLayout = findViewById(R.id.skip_ll);
        splashContainer = findViewById(R.id.splash_container);
        // The slot id comes from remote config key "ttsplsh"; an empty value is replaced before
        // the checks below.
        splashCodeId = UMRemoteConfig.getInstance().getConfigValue("ttsplsh");
        if (TextUtils.isEmpty(splashCodeId)) {
            splashCodeId = "YOUR_SPLASH_CODE_ID";
        }

        boolean launchAd = false;
        if (!TextUtils.isEmpty(splashCodeId) && StartupInit.isReady()) {
            // Ads are shown only while the stored "PREF_stt" count is above 0, with 0 as the
            // default.
            int show = PreferenceStore.getInstance().getInt("PREF_stt", 0);
            if (show > 0 && splashCodeId != null) {
                skipLayout.setOnClickListener(v -> onSkipClicked(v));
                progressBar = findViewById(R.id.progress_bar);
                adNative = TtAdBootstrap.getAdManager().createAdNative(this);
                readIntentExtras();
                loadSplashAd();
                launchAd = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The listener returns the insets unchanged, leaving them unconsumed for the
                    // layout.
                    ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                            return insets;
                        }
                    });
                }
            }
        }

        // A backstop for when no ad callback arrives: 10000 ms with an ad request, which covers
        // the 3 s load timeout plus the 5 s display, and 300 ms without one.
        uiHandler.postDelayed(() -> goToMain(), launchAd ? 10000 : 300);
    }

    @Override
    public void onDestroy() {
        // Cancels the countdown and the fallback so goToMain never runs on a destroyed activity.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        // Cleared before the replay, because goToMain would otherwise defer again.
        paused = false;
        if (pendingJump) {
            goToMain();
        }
        super.onResume();
    }
}
