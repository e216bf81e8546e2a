/*
 * Offers three ways to invite another phone to install the app. The Bluetooth option asks for
 * confirmation in a dialog, then sends this app's own installed APK straight to a system Bluetooth
 * share activity without showing a chooser. The hotspot and WLAN options both open
 * APInviteActivity, and the WLAN one adds a "wlan" extra set to true. handleBackPress always
 * returns true.
 */
package com.jalnevo.xshare.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import base.BaseActivity;

import com.jalnevo.xshare.R;

import app.dialog.DialogBuilder;

import app.util.FileUriUtils;

import java.io.File;
import java.util.List;

public class InviteActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Finds a Bluetooth share target and hands it the installed APK. It returns without launching
     * anything when the package lookup fails or when no matching system activity is found.
     */
    private void shareApkViaBluetooth() {
        boolean btFound = false;
        String appPath = null;
        try {
            // sourceDir is the path of the APK the running app was installed from, so the file
            // sent is exactly the build that is running.
            appPath = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        File apkFile = new File(appPath);

        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        PackageManager pm = getPackageManager();

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A wildcard type lets the query below match handlers for any content type, not only those
        // that declare the APK type.
        i.setType("*/*");
        Uri fileUri = FileUriUtils.getFileUri(apkFile);
        i.putExtra(Intent.EXTRA_STREAM, fileUri);
        FileUriUtils.grantReadPermission(i);

        // Only activities that resolve for this exact intent are examined. The first one whose
        // package or class name contains "bluetooth", in any letter case, and that passes the
        // system-app test is used.
        List<ResolveInfo> resInfos = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resInfo : resInfos) {
            if (resInfo.activityInfo.packageName.toLowerCase().contains("bluetooth") ||
                    resInfo.activityInfo.name.toLowerCase().contains("bluetooth")) {
                final ApplicationInfo info;
                try {
                    // A package that cannot be looked up here is skipped, and the search goes on
                    // with the next candidate.
                    info = pm.getApplicationInfo(resInfo.activityInfo.packageName, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                if (info != null) {
                    // only a preinstalled system app that has not been updated
                    if (((info.flags & 0x80) == 0) && ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                        // Setting the class makes the intent explicit, so startActivity opens that
                        // Bluetooth activity directly instead of letting the user pick.
                        i.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
                        btFound =true;
                        break;
                    }
                }
            }
        }
        if(!btFound){
            return;
        }
        try {
            startActivity(i);
        }catch (Exception e){

        }
    }

    @Override
    public boolean handleBackPress() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        setNavigationStyle(2);
        setTitle(R.string.invite_title);
        findViewById(R.id.share_bt).setOnClickListener(this);
        findViewById(R.id.share_ap).setOnClickListener(this);
        findViewById(R.id.share_wlan).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The Bluetooth option asks first. Only the positive button sends the APK; the negative
        // one just dismisses the dialog.
        if(v.getId() == R.id.share_bt){
            new DialogBuilder.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.invite_bt_dlg_title)
                    .setMessage(R.string.invite_bt_dlg_content)
                    .setPositiveButton(R.string.quit_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareApkViaBluetooth();
                        }
                    })
                    .setNegativeButton(R.string.quit_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
        else if(v.getId() == R.id.share_ap){
            Intent intent = new Intent(this,APInviteActivity.class);
            startActivity(intent);
        }
        else if(v.getId() == R.id.share_wlan){
            Intent intent = new Intent(this,APInviteActivity.class);
            intent.putExtra("wlan",true);
            startActivity(intent);
        }
    }
}
