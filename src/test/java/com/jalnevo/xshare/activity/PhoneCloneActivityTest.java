/*
 * Checks that leaving a running phone clone gives the default SMS role back before the screen
 * closes. When this app holds the SMS role and a previous SMS package is remembered, back opens
 * the default-apps settings for a result. Only after that result comes back does the activity
 * finish, and the exchange flag is clear once it is destroyed.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.util.DefaultSmsChecker;

import com.jalnevo.xshare.XShareApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneCloneActivityTest {
    @Test
    public void leavingTheCloneHandsTheSmsRoleBackBeforeClosing() {
        // Both static contexts are set before the activity is built, so code reading XShareApp's
        // contexts during setup gets the Robolectric application.
        XShareApp.appContext = XShareApp.context = RuntimeEnvironment.getApplication();
        Intent in = new Intent(XShareApp.appContext, PhoneCloneActivity.class).putExtra("groupRole", 1);
        ActivityController<PhoneCloneActivity> controller = Robolectric.buildActivity(PhoneCloneActivity.class, in).setup();
        PhoneCloneActivity activity = controller.get();
        // Setting up the clone screen marks an exchange as running.
        assertTrue(XShareApp.exchangeRunning);
        // an SMS import made this app the default SMS app in place of another one
        DefaultSmsChecker.previousPackage = "com.other.sms";
        // The role is granted through RoleManager's shadow, so the activity sees this app as the
        // current SMS holder.
        shadowOf(activity.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);

        activity.onBackPressed();
        ShadowActivity.IntentForResult handBack = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, handBack.intent.getAction());
        // The hand-back is started for a result with request code 1002, and the activity stays
        // open while that result is pending.
        assertEquals(1002, handBack.requestCode);
        assertFalse(activity.isFinishing());

        // Delivering RESULT_OK for that same intent and draining the looper lets the activity
        // finish.
        shadowOf(activity).receiveResult(handBack.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The flag is checked only after the controller has been driven through pause, stop and
        // destroy.
        controller.pause().stop().destroy();
        assertFalse(XShareApp.exchangeRunning);
    }
}
