/*
 * Stand-in for the Pangle (ByteDance TT) ad SDK, which is not served from Maven Central. Only the
 * members the app calls. It has no ad to give: every ad request answers as the SDK does when no
 * ad is filled.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Gives the loaders of ads. */
public class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
