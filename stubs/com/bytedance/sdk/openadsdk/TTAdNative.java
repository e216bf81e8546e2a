/*
 * Stand-in for the Pangle (ByteDance TT) ad SDK, which is not served from Maven Central. Only the
 * members the app calls. It has no ad to give: every ad request answers as the SDK does when no
 * ad is filled.
 */
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

/** Loads ads. No ad is ever filled: each request ends in onError with the SDK's no-ad code. */
public class TTAdNative {
    /** The SDK's error code for "no ad filled". */
    public static final int NO_AD = 20001;

    TTAdNative() {
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    /**
     * Slot and timeout are ignored, so onTimeout never comes, unlike in the SDK.
     */
    public void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(NO_AD, "no ad"));
    }
}
