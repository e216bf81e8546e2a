package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.jalnevo.xshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {
    @Test
    public void bluetoothInviteHandsOurApkToTheSystemBluetoothShare() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo bt = new PackageInfo();
        bt.packageName = "com.android.bluetooth";
        bt.applicationInfo = new ApplicationInfo();
        bt.applicationInfo.packageName = bt.packageName;
        bt.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(bt);
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = bt.packageName;
        share.activityInfo.name = "com.android.bluetooth.opp.BluetoothOppLauncherActivity";
        share.activityInfo.applicationInfo = bt.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), share);

        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
        activity.findViewById(R.id.share_bt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSure).performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(share.activityInfo.name, sent.getComponent().getClassName());
        Uri apk = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", apk.getAuthority());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void wlanAndHotspotRowsOpenTheInvitePageInTheirMode() {
        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
        activity.findViewById(R.id.share_wlan).performClick();
        Intent wlan = shadowOf(activity).getNextStartedActivity();
        assertEquals(APInviteActivity.class.getName(), wlan.getComponent().getClassName());
        assertTrue(wlan.getBooleanExtra("wlan", false));
        activity.findViewById(R.id.share_ap).performClick();
        assertTrue(!shadowOf(activity).getNextStartedActivity().hasExtra("wlan"));
    }
}
