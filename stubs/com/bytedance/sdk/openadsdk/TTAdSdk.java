/*
 * Stand-in for the Pangle (ByteDance TT) ad SDK, which is not served from Maven Central. Only the
 * members the app calls. It has no ad to give: every ad request answers as the SDK does when no
 * ad is filled.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Entry point of the SDK. */
public final class TTAdSdk {
    private static TTAdManager adManager;

    private TTAdSdk() {
    }

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    /** Starts the SDK; the callback comes on the main thread. */
    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        synchronized (TTAdSdk.class) {
            if (adManager == null) {
                adManager = new TTAdManager();
            }
        }
        if (callback != null) {
            // Always calls success, never fail, whatever the config; the real SDK can call fail.
            new Handler(Looper.getMainLooper()).post(callback::success);
        }
    }

    /** The manager, or null before init (as the SDK answers). */
    public static TTAdManager getAdManager() {
        return adManager;
    }
}
