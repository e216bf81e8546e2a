/*
 * A broadcast receiver whose onReceive ignores every intent it receives.
 */
package com.jalnevo.xshare.svc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
