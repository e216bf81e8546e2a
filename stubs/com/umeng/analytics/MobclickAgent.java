/*
 * Stand-in for the Umeng analytics SDK, which is not served from Maven Central. Only the members
 * the app calls. Nothing is recorded or sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    /** Counts an event; this stand-in records nothing. */
    public static void onEvent(Context context, String eventId) {
    }
}
