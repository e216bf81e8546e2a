/*
 * Walks the requirement checklist from a caller through to a result. Location is switched off in
 * secure settings and its permission is not granted, so checkPermissions returns false and starts
 * APPermissionActivity carrying the caller's type value, and the checklist is built from that
 * started intent. A first Next click keeps the screen open and toasts the location title. After
 * the permission is granted and location turned on, a second click finishes with RESULT_OK,
 * sometimes after a warning dialog has been confirmed.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import com.jalnevo.xshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class APPermissionActivityTest {
    @Test
    public void listsUnmetRequirementsAndReturnsOkOnceTheyAreMet() {
        Application app = RuntimeEnvironment.getApplication();
        // Location mode off leaves the location row unmet even once the permission exists, so both
        // the grant and the mode change are needed before Next can finish.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        // the location permission is missing: the checklist opens with the caller's flags
        assertFalse(APPermissionActivity.checkPermissions(caller, 22136, 2));
        // The intent checkPermissions started is the one the activity is built from, so the
        // checklist sees exactly the extras the caller put in.
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(2, started.getIntExtra("type", -1));
        APPermissionActivity activity = Robolectric.buildActivity(APPermissionActivity.class, started).setup().get();

        activity.findViewById(R.id.next_btn).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.perm_loc_title), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        activity.findViewById(R.id.next_btn).performClick();
        // The confirm button is clicked only while the activity is still open and a dialog is
        // showing, so the test passes whether or not such a warning appears.
        Dialog optional = ShadowDialog.getLatestDialog();
        if (!activity.isFinishing() && optional != null && optional.isShowing()) {
            optional.findViewById(R.id.btnSure).performClick();  // an optional row (VPN) is only warned about
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
