/*
 * Feeds QR bitmaps built from APInfo links straight into ScanQRActivity's scanner view and checks
 * both outcomes. A code matching the launch role ends the screen with the parsed APInfo as an OK
 * result. A code for the other role keeps the screen open, shows an error dialog and stops
 * accepting frames. The scanning helpers grant the camera and settle the looper, so the scanner is
 * ready before a frame is offered.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.kp.APInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.util.ApLinks;
import app.util.QrUtils;

@RunWith(RobolectricTestRunner.class)
public class ScanQRActivityTest {

    /**
     * Builds the launch intent carrying only the groupRole extra.
     */
    public static ScanQRActivity scanning(int groupRole) {
        return scanning(new Intent(RuntimeEnvironment.getApplication(), ScanQRActivity.class).putExtra("groupRole", groupRole));
    }

    public static ScanQRActivity scanning(Intent intent) {
        // Camera permission is granted before setup, so the activity starts scanning instead of
        // asking for it. The 50 ms idle lets anything posted during setup run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanQRActivity activity = Robolectric.buildActivity(ScanQRActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return activity;
    }

    public static Bitmap qrOf(APInfo info) {
        // Encodes the same link format that the scanner parses into a 300 by 300 bitmap.
        return QrUtils.createBitmap(ApLinks.buildApLink(info), 300, 300, null);
    }

    @Test
    public void scannedGroupCodeComesBackAsApRes() {
        // parse builds an APInfo from the SSID text alone, and the passphrase is set by hand so
        // the round trip can be checked on both fields.
        APInfo group = APInfo.parse("AndroidShare_4821");
        group.mPassphrase = "pw-48213";
        ScanQRActivity activity = scanning(0);

        // onPreviewFrame returns true when the frame was taken and handled, whether it was
        // accepted or refused.
        assertTrue(activity.zbarView.onPreviewFrame(qrOf(group)));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result comes back as a serializable APInfo under ap_res, carrying the SSID and
        // passphrase as they were encoded.
        APInfo back = (APInfo) shadowOf(activity).getResultIntent().getSerializableExtra("ap_res");
        assertEquals("AndroidShare_4821", back.mOwnerSSID);
        assertEquals("pw-48213", back.mPassphrase);
    }

    @Test
    public void codeOfTheWrongRoleIsRefusedAndScanningPauses() {
        APInfo group = APInfo.parse("AndroidShare_4821");
        group.mPassphrase = "pw-48213";
        // Role 1 with this group's code is the mismatch case; role 0 in the test above accepts the
        // same code.
        ScanQRActivity activity = scanning(1);

        assertTrue(activity.zbarView.onPreviewFrame(qrOf(group)));
        assertFalse(activity.isFinishing());
        // The refusal dialog shows the error_qrcode_newphone text.
        assertEquals(activity.getString(R.string.error_qrcode_newphone),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
        // paused until the dialog goes
        assertFalse(activity.zbarView.onPreviewFrame(qrOf(group)));
    }
}
