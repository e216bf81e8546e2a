/*
 * Stand-in for the Pangle (ByteDance TT) ad SDK, which is not served from Maven Central. Only the
 * members the app calls. It has no ad to give: every ad request answers as the SDK does when no
 * ad is filled.
 */
package com.bytedance.sdk.openadsdk;

/** Lets the app hand the SDK device identifiers; by default it hands none. */
public abstract class TTCustomController {
    public String getDevOaid() {
        return null;
    }
}
