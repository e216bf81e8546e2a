/*
 * Drives MainActivity's first-run flow and the phone-clone entry. The start helper builds the
 * activity, checks that the home fragment and the send button exist, and leaves the policy dialog
 * showing. Declining finishes the activity without storing consent. Agreeing stores PREF_poly and
 * only then starts PermissionRequestActivity, and a later start shows neither. The clone test
 * picks the old and new roles in PhoneCloneEntryActivity, passes each result back to Main, and
 * checks the group or join screen it asks for. It then returns an owned clone group and expects
 * PhoneCloneActivity in the old-phone role.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.jalnevo.xshare.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.PolicyDialog;
import com.jalnevo.xshare.kp.APInfo;
import app.exchange.HomeFragment;
import app.util.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // The store is dropped so that consent given in one test cannot carry into the next, and
        // every test here therefore begins with the policy dialog.
        PreferenceStore.instance = null;
    }

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG));
        assertNotNull(main.findViewById(R.id.send_btn_id));
        return main;
    }

    @Test
    public void declineOfThePolicyClosesTheApp() {
        MainActivity main = start();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy instanceof PolicyDialog && policy.isShowing());
        policy.findViewById(R.id.cancel).performClick();
        assertTrue(main.isFinishing());
        assertFalse(PreferenceStore.getInstance().getBoolean("PREF_poly", false));
    }

    @Test
    public void agreeStoresTheConsentAndGoesOnToTheStorageRequest() {
        MainActivity main = start();
        // Before OK is clicked, no activity has been started.
        assertNull(shadowOf(main).getNextStartedActivity()); // nothing asked before the consent
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(PreferenceStore.getInstance().getBoolean("PREF_poly", false));
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), ask.getComponent().getClassName());
        assertFalse(main.isFinishing());

        // Once agreed (and asked on the first start), a later start shows neither.
        ShadowDialog.reset();
        // The dialog record was reset just above, so a null latest dialog here means the second
        // start showed no policy.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void cloneEntryStartsOrJoinsTheGroupInTheChosenRoleAndTheGroupOpensTheClone() {
        MainActivity main = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Takes the permission request that followed consent off the queue, so the next
        // started-for-result intent is the clone entry.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.ll_invite).performClick();
        Intent entry = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PhoneCloneEntryActivity.class.getName(), entry.getComponent().getClassName());

        // old phone, start a group: the group screen is asked for in the old-phone role
        PhoneCloneEntryActivity choose = Robolectric.buildActivity(PhoneCloneEntryActivity.class, entry).setup().get();
        choose.findViewById(R.id.old_btn_id).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.start).performClick();
        // Robolectric does not route one activity's result to another, so the entry screen's
        // result is handed to Main by hand.
        shadowOf(main).receiveResult(entry, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        Intent group = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(StartAPActivity.class.getName(), group.getComponent().getClassName());
        // The group screen gets role 2 and the join screen gets role 1, as asserted below; the
        // default of 0 would show a missing extra.
        assertEquals(2, group.getIntExtra("groupRole", 0));

        // new phone, scan to join: the join screen scans first in the new-phone role
        choose = Robolectric.buildActivity(PhoneCloneEntryActivity.class, entry).setup().get();
        choose.findViewById(R.id.new_btn_id).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.scan).performClick();
        shadowOf(main).receiveResult(entry, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        Intent join = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(JoinAPActivity.class.getName(), join.getComponent().getClassName());
        assertEquals(1, join.getIntExtra("groupRole", 0));
        assertTrue(join.getBooleanExtra("scanFirst", false));

        // a clone group (type 1) that this phone owns makes it the old phone
        APInfo owned = new APInfo();
        owned.mGroupType = 1;
        owned.mIsGroupOwner = true;
        // Delivered against the StartAPActivity request intent, so Main handles it as the group
        // screen's result.
        shadowOf(main).receiveResult(group, Activity.RESULT_OK, new Intent().putExtra("grp", owned));
        Intent clone = shadowOf(main).getNextStartedActivity();
        assertEquals(PhoneCloneActivity.class.getName(), clone.getComponent().getClassName());
        assertEquals(2, clone.getIntExtra("groupRole", 0));
    }
}
