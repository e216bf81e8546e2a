/*
 * Runs StartAPActivity against the WifiService engine with the group's network on the loopback
 * interface, playing the hotspot report that HtService would broadcast. It then decodes the QR
 * code the screen shows and checks it against the engine's APInfo. The helpers are static so they
 * can be shared. startGroup answers the requirements screen and hands on to startGroupReport,
 * which waits for the HtService start and sends the report. After each test the engine is stopped,
 * and the test waits for the stopped state.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalnevo.xshare.R;
import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APState;
import com.jalnevo.xshare.svc.HtService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.core.WifiService;
import app.util.ApLinks;
import app.wifi.NetworkUtils;

/** The group is a local-only hotspot on 127.0.0.1; the test plays HtService's report (the ":ht" process). */
@RunWith(RobolectricTestRunner.class)
public class StartAPActivityTest {

    /**
     * Polls the condition, advancing the main looper 50 ms and sleeping 20 ms of real time each
     * round, so both looper tasks and background threads make progress. It fails the test with the
     * given label after 30 seconds of wall time.
     */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(what + " not reached");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Reads the bitmap into an ARGB int array and runs ZXing's QR reader on it; a bitmap with no
     * readable code makes decode throw, failing the test.
     */
    public static String decode(Bitmap qr) throws Exception {
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    /** Brings a StartAPActivity's group up: requirements met, HtService reports the hotspot. */
    public static void startGroup(Activity activity, String ssid, String pwd) throws InterruptedException {
        // If the activity first started another screen, answering it with RESULT_OK lets the group
        // start. If nothing was started, the report is sent directly.
        Intent checklist = shadowOf(activity).getNextStartedActivity();
        if (checklist != null) {
            shadowOf(activity).receiveResult(checklist, Activity.RESULT_OK, new Intent());
        }
        startGroupReport(ssid, pwd);
    }

    /** Waits for the engine to start HtService and plays its report of the hotspot it made. */
    public static void startGroupReport(String ssid, String pwd) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Only an HtService start with flag 0 counts. getNextStartedService pops each intent, so
        // other started services are consumed and skipped by the poll.
        await("HtService start", () -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && HtService.class.getName().equals(started.getComponent().getClassName())
                    && started.getIntExtra("flag", -1) == 0;
        });
        // The broadcast is limited to this package and carries the SSID and password under the xd_
        // keys.
        Intent result = new Intent("XD_localhost_action").setPackage(app.getPackageName())
                .putExtra("xd_ssid", ssid).putExtra("xd_pwd", pwd);
        app.sendBroadcast(result);
    }

    @After
    public void stop() throws InterruptedException {
        // WifiService is a singleton, so the group is stopped after every test to keep its state
        // out of the next one. The extra sleep and idle let trailing callbacks finish.
        WifiService.getInstance().stopAll();
        await("stopped", () -> WifiService.getState() == APState.STATE_GROUP_STOPPED);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startedGroupShowsAQrCodeThatDecodesToTheGroup() throws Exception {
        // overrideIface set to lo puts the group on the loopback interface.
        NetworkUtils.overrideIface = "lo";
        StartAPActivity activity = Robolectric.buildActivity(StartAPActivity.class).setup().get();
        startGroup(activity, "AndroidShare_4821", "pw-48213");

        await("QR shown", () -> activity.qrImage.getDrawable() != null);
        APInfo shown = ApLinks.parseApInfo(decode(((BitmapDrawable) activity.qrImage.getDrawable()).getBitmap()));
        APInfo group = WifiService.getInstance().getApInfo();
        // Compares against what the engine holds rather than the strings fed in, so the test shows
        // the QR encodes the engine's current group.
        assertEquals(group.mOwnerSSID, shown.mOwnerSSID);
        assertEquals(group.mPassphrase, shown.mPassphrase);
        // The tip under the code is the auth_code text filled with the group's owner display name.
        assertEquals(activity.getString(R.string.auth_code, group.mOwnerDisplayName),
                ((TextView) activity.findViewById(R.id.qrcode_tip)).getText().toString());
    }
}
