/*
 * Checks that the More screen shows the profile's display name and that each settings row starts
 * the expected screen. All the row clicks go through the click helper on one shared activity
 * instance, so they run one after another on the same screen.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.jalnevo.xshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.DeviceRegistry;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

    /**
     * Clicks the view with the given id and returns the next intent the activity started.
     * getNextStartedActivity removes that intent from Robolectric's queue, so each call sees only
     * its own click's intent. A click that starts nothing returns null.
     */
    public static Intent click(MoreActivity activity, int row) {
        activity.findViewById(row).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheirScreens() {
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // The name label must equal the group_info_nick format filled with the registry's current
        // profile display name. A change to either the string resource or the profile source shows
        // up here.
        assertEquals(activity.getString(R.string.group_info_nick, DeviceRegistry.getInstance().getProfile().getDisplayName()),
                ((TextView) activity.findViewById(R.id.user_name_tv)).getText().toString());

        assertEquals(StorePathActivity.class.getName(), click(activity, R.id.store_path_item).getComponent().getClassName());
        Intent privacy = click(activity, R.id.privacy_item);
        assertEquals(WebviewActivity.class.getName(), privacy.getComponent().getClassName());
        // Privacy and terms both open WebviewActivity and differ only by the page the url extra
        // ends with.
        assertTrue(privacy.getStringExtra("url").endsWith("/policy.html"));
        Intent terms = click(activity, R.id.service_item);
        assertEquals(WebviewActivity.class.getName(), terms.getComponent().getClassName());
        assertTrue(terms.getStringExtra("url").endsWith("/service.html"));
        assertEquals(InviteActivity.class.getName(), click(activity, R.id.invite_friends).getComponent().getClassName());
        // After all four row clicks on the same instance, the screen is expected to be finishing.
        assertTrue(activity.isFinishing());
    }
}
