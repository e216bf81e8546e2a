/*
 * Checks whether this app holds the default SMS role. If an exchange is running, it only warns.
 * Otherwise, when any receiver handles SMS_DELIVER, it tries to hand the role back through
 * DefaultSmsChecker. It finishes at once unless that hand-back returns false.
 */
package com.jalnevo.xshare.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.widget.Toast;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;

import java.util.List;

import ui.ThemedActivity;

import app.util.DefaultSmsChecker;

/**
 * Handles SMS send requests: restores the default SMS app when needed,
 * shows a toast and finishes.
 */
public class SendSmsActivity extends ThemedActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Runs after the callback returns and finishes only when restoreDefaultSms
                    // reports true. Otherwise the screen stays open.
                    if (DefaultSmsChecker.restoreDefaultSms(SendSmsActivity.this, 1000))
                        finish();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String packageName = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
        if (this.getPackageName().equals(packageName)) {
            if (XShareApp.exchangeRunning) {
                Toast.makeText(this, R.string.exchange_is_working, Toast.LENGTH_SHORT).show();
            } else {
                Intent i = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
                List<ResolveInfo> list = getPackageManager().queryBroadcastReceivers(i, 0);
                // If no receiver handles SMS_DELIVER, the hand-back is skipped and the activity
                // finishes. On a false return it stays open, and the result for code 1000 retries.
                if (list.size() > 0 && !DefaultSmsChecker.restoreDefaultSms(this, 1000))
                    return;
            }
            finish();
            return;
        }

        // Shown only when this app does not hold the default SMS role.
        Toast.makeText(this, R.string.exchange_not_support_sms, Toast.LENGTH_SHORT).show();
        finish();
    }
}
