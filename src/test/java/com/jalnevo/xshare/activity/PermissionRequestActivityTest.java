/*
 * Drives PermissionRequestActivity through a PermissionChecker's item list. The checker launches
 * the activity from a caller, and the activity requests each item's permissions in the order the
 * items were added. On a refusal it shows a dialog with that item's label and returns the refused
 * item's number as a canceled result. A second case checks that an intent without items closes the
 * screen at once.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.jalnevo.xshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.util.PermissionChecker;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {
    @Test
    public void walksItemsInOrderAndReturnsTheRefusedItem() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Items are added as number and label: item 6, labelled camera, goes first, so its
        // permission must be requested first; item 5, contacts, comes second.
        PermissionChecker checker = new PermissionChecker().addItem(6, "camera").addItem(5, "contacts");
        // requestIfNeeded returns false because nothing is granted yet. Instead of requesting
        // directly, it starts PermissionRequestActivity from the caller, and that started intent
        // is fed straight into the activity under test.
        assertFalse(checker.requestIfNeeded(caller, 30864));
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();

        String[] camera = {Manifest.permission.CAMERA};
        assertArrayEquals(camera, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The grant is recorded in the shadow application before the result callback, so a later
        // permission check sees the camera as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        activity.onRequestPermissionsResult(1000, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling the main looper for 150 ms lets the step that asks for the next item run. Without
        // it, the last requested permission would still be the camera one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));

        // One item can stand for several permissions: contacts asks for read and write together.
        String[] contacts = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        assertArrayEquals(contacts, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1000, contacts,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Denying both contacts permissions brings up a dialog whose content text is the label
        // passed to addItem.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
        assertEquals("contacts", message.getText().toString());
        // Cancel on the refusal dialog ends the walk.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The result intent carries the refused item's number, 5, under "permission"; -1 is only
        // the fallback if that extra is missing.
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("permission", -1));
    }

    @Test
    public void withoutItemsItJustCloses() {
        // Started with a bare intent and no item list, the activity has nothing to request and
        // finishes during setup.
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PermissionRequestActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
