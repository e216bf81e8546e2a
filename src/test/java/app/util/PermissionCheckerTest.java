/*
 * Checks that PermissionChecker asks only while some permission of an added item is missing, and
 * that it passes the items to the started screen under the "items" extra. It also checks that
 * sendBroadcast delivers through LocalBroadcastManager to receivers registered in the same app.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {
    @Test
    public void asksOnlyWhileAPermissionOfAnItemIsMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Item type 5 needs both READ_CONTACTS and WRITE_CONTACTS, as the two grants below show;
        // read access alone is not enough.
        PermissionChecker checker = new PermissionChecker().addItem(5, true, "contacts");

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With only read granted, requestIfNeeded returns false and starts a screen whose items
        // list carries the item's type.
        assertFalse(checker.requestIfNeeded(activity, 7));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        ArrayList<PermissionChecker.PermissionItem> items = asked.getParcelableArrayListExtra("items");
        assertEquals(5, items.get(0).type);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // Once write is granted too, nothing is missing and the call returns true.
        assertTrue(checker.requestIfNeeded(activity, 7));
    }

    @Test
    public void broadcastReachesLocalReceivers() {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver change a count that the test reads.
        final int[] got = new int[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got[0]++;
            }
        }, new IntentFilter("perm.sto.action"));
        PermissionChecker.sendBroadcast("perm.sto.action");
        // Local broadcasts are delivered through the main looper, so the looper is idled before
        // the count is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, got[0]);
    }
}
