/*
 * Checks that when this app is the default SMS package while an exchange is running, opening
 * SendSmsActivity shows one toast saying the exchange is working and finishes.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendSmsActivityTest {
    @Test
    public void whileCloningAsDefaultSmsAppItOnlySaysTheCloneIsRunning() {
        Application app = RuntimeEnvironment.getApplication();
        XShareApp.appContext = app;
        // Making this package the default SMS app through the telephony shadow sets up the state
        // in which the clone has taken over SMS.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        XShareApp.exchangeRunning = true;
        // exchangeRunning is static and shared by every test in the process, so it is reset in
        // finally even if an assertion fails.
        try {
            SendSmsActivity activity = Robolectric.buildActivity(SendSmsActivity.class).setup().get();
            assertTrue(activity.isFinishing());
            // Exactly one toast is expected; a second toast of any kind fails here.
            assertEquals(1, ShadowToast.shownToastCount());
            assertTrue(ShadowToast.showedToast(app.getString(R.string.exchange_is_working)));
        } finally {
            XShareApp.exchangeRunning = false;
        }
    }
}
