/*
 * Acts as the launch trampoline. It forwards the launching intent's extras and data to the splash
 * screen on a first run, or to the main screen otherwise. It then replaces the dynamic app
 * shortcuts and finishes. The shortcuts relaunch this same activity with an "action" extra, so
 * shortcut launches go through the same routing.
 */
package com.jalnevo.xshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: Start page</p>
 */
public class EntryActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Intent begin;
        // Splash is shown only when the launch count is at most 1 and "startSplash" is not false;
        // for example count 1 with no extra goes to splash, count 2 goes to main.
        if (isFirstRun() && intent != null && intent.getBooleanExtra("startSplash", true)) {
            begin = new Intent(this, SplashActivity.class);
        } else {
            begin = new Intent(this, MainActivity.class);
        }
        begin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Copies every extra of the launching intent, including the shortcut "action" extra, so
        // the target screen can act on it.
        begin.putExtras(intent);
        Uri scheme = intent.getData();
        if (null != scheme) {
            begin.setData(scheme);
        }
        startActivity(begin);
        createShortcuts();
        finish();
    }


    public final boolean isFirstRun() {
        // True when XShareApp.getLaunchCount() is 0 or 1.
        return XShareApp.getLaunchCount() <= 1;
    }

    public final void createShortcuts() {
        // Dynamic shortcuts need Android 7.1; on older versions none are created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = new ArrayList<>();

            // Each shortcut targets EntryActivity with an "action" value equal to its shortcut id
            // and a "from_shortcuts" flag.
            Intent scan = new Intent(this, EntryActivity.class);
            scan.setAction("android.intent.action.VIEW");
            scan.putExtra("action", "opScn");
            scan.putExtra("from_shortcuts", true);
            ShortcutInfo shortcut1 = new ShortcutInfo.Builder(this, "opScn").setShortLabel(
                    getString(R.string.scan_label)).setIcon(Icon.createWithResource(this, R.drawable.ic_scan)).setIntents(
                    new Intent[]{scan}).setRank(0).build();
            shortcuts.add(shortcut1);

            Intent send = new Intent(this, EntryActivity.class);
            send.setAction("android.intent.action.VIEW");
            send.putExtra("action", "opSd");
            send.putExtra("from_shortcuts", true);
            ShortcutInfo shortcut2 = new ShortcutInfo.Builder(this, "opSd").setShortLabel(
                    getString(R.string.main_send_btn)).setIcon(Icon.createWithResource(this, R.drawable.trans_send)).setIntents(
                    new Intent[]{send}).setRank(1).build();
            shortcuts.add(shortcut2);


            Intent rcv = new Intent(this, EntryActivity.class);
            rcv.setAction("android.intent.action.VIEW");
            rcv.putExtra("action", "opRcv");
            rcv.putExtra("from_shortcuts", true);
            ShortcutInfo shortcut3 = new ShortcutInfo.Builder(this, "opRcv").setShortLabel(
                    getString(R.string.main_recv_btn)).setIcon(Icon.createWithResource(this, R.drawable.trans_recv)).setIntent(
                    rcv).setIntents(new Intent[]{rcv}).setRank(2).build();
            shortcuts.add(shortcut3);
            // setDynamicShortcuts replaces the whole list, so running this on every launch does
            // not add duplicates.
            shortcutManager.setDynamicShortcuts(shortcuts);
        }
    }


}
