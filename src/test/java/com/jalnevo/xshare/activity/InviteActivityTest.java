/*
 * Checks two invitation paths of InviteActivity. The Bluetooth test installs a system Bluetooth
 * package whose activity answers a SEND of any type, clicks share, confirms the dialog, and checks
 * that the sent intent names that activity and carries a fileprovider URI with a read grant. The
 * hotspot test sends networking through the loopback interface, opens APInviteActivity from the
 * invite screen, and starts a group with StartAPActivityTest's helpers. It then checks that the
 * shown SSID, passphrase and address match the service's group and that the QR code decodes to the
 * host part. After each test the service is stopped, and the test waits for the stopped state.
 */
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.core.WifiService;
import app.link.PortConfig;
import app.wifi.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {
    @Test
    public void bluetoothInviteHandsOurApkToTheSystemBluetoothShare() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo bt = new PackageInfo();
        bt.packageName = "com.android.bluetooth";
        bt.applicationInfo = new ApplicationInfo();
        bt.applicationInfo.packageName = bt.packageName;
        // The package is registered as a system app, and the resolve info below makes one of its
        // activities answer the share.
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
        // The sent intent names the resolved class as its component, so the share goes straight to
        // Bluetooth rather than through a chooser.
        assertEquals(share.activityInfo.name, sent.getComponent().getClassName());
        Uri apk = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", apk.getAuthority());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @After
    public void stop() throws InterruptedException {
        // The service reports the stopped state asynchronously, so the teardown waits for it; the
        // sleep and the final idle let late main-thread posts run before the next test.
        WifiService.getInstance().stopAll();
        StartAPActivityTest.await("stopped", () -> WifiService.getState() == APState.STATE_GROUP_STOPPED);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hotspotInviteShowsTheGroupAndThePageAddress() throws Exception {
        // Robolectric has no real Wi-Fi, so network code is sent through the loopback interface
        // and the page address lands on it.
        NetworkUtils.overrideIface = "lo";
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        invite.findViewById(R.id.share_ap).performClick();
        APInviteActivity activity = Robolectric.buildActivity(APInviteActivity.class,
                shadowOf(invite).getNextStartedActivity()).setup().get();
        StartAPActivityTest.startGroup(activity, "AndroidShare_4821", "pw-48213");

        TextView address = activity.findViewById(R.id.tv_step2_ip);
        // The address text ends in the configured port once the page is up, so the fields below
        // are read only after the group is running.
        StartAPActivityTest.await("page address", () -> address.getText().toString().endsWith(":" + PortConfig.getPort()));
        APInfo group = WifiService.getInstance().getApInfo();
        assertEquals(group.mOwnerSSID, ((TextView) activity.findViewById(R.id.tv_ssid)).getText().toString());
        assertEquals(group.mPassphrase, ((TextView) activity.findViewById(R.id.tv_password)).getText().toString());
        // The part before the colon; the QR code must encode this host alone, without the port.
        String host = address.getText().toString().split(":")[0];
        assertEquals(host, StartAPActivityTest.decode(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_code)).getDrawable()).getBitmap()));
    }
}
