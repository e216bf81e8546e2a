package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import app.exchange.HomeFragment;
import app.util.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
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
        assertNull(shadowOf(main).getNextStartedActivity()); // nothing asked before the consent
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(PreferenceStore.getInstance().getBoolean("PREF_poly", false));
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), ask.getComponent().getClassName());
        assertFalse(main.isFinishing());

        // Once agreed (and asked on the first start), a later start shows neither.
        ShadowDialog.reset();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
