/*
 * Checks the default SMS role round trip. Requesting the role starts a screen for result with the
 * caller's request code. isDefaultSmsApp reports whether the app holds the role. Restoring hands
 * the role back by opening the default-apps settings, but only on the first call; a second call
 * opens nothing and returns true. The shadowed default SMS package and RoleManager's held roles
 * decide what each check sees.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.provider.Settings;

import com.jalnevo.xshare.XShareApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class DefaultSmsCheckerTest {
    @Test
    public void roleIsHandedBackOnceToThePreviousApp() {
        // isDefaultSmsApp takes no context, so the static application context is set before any
        // call.
        XShareApp.appContext = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Another package holds the default SMS slot before the request is made.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");
        DefaultSmsChecker.requestDefaultSms(activity, 1001);
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Clears the recorded request so that later reads see only what restoreDefaultSms starts.
        shadowOf(activity).clearNextStartedActivities();
        // The request alone does not grant the role; the role is held only once the RoleManager
        // shadow adds it.
        assertFalse(DefaultSmsChecker.isDefaultSmsApp());

        shadowOf(activity.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        assertTrue(DefaultSmsChecker.isDefaultSmsApp());
        // The first restore returns false and starts the default-apps settings screen.
        assertFalse(DefaultSmsChecker.restoreDefaultSms(activity, 1002));
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // a second finish() must not open the screen again
        assertTrue(DefaultSmsChecker.restoreDefaultSms(activity, 1002));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
