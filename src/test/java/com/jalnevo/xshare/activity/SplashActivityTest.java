/*
 * Checks when SplashActivity hands over to MainActivity. With no ad, it waits a short time and
 * forwards the launch action. While paused, it holds back until resumed, then starts MainActivity
 * exactly once.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.util.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        // PreferenceStore keeps a static instance; clearing it before each test stops preferences
        // left by an earlier test from reaching the splash.
        PreferenceStore.instance = null;
    }

    @Test
    public void withNoAdGoesOnToMainAfterAShortWaitWithTheLaunchExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("action", "opRcv");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Nothing has started after 200 ms, but MainActivity has by 400 ms, so the splash wait
        // falls between those two marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The action extra from the splash intent is copied onto the MainActivity intent.
        assertEquals("opRcv", main.getStringExtra("action"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSplashInTheBackgroundGoesOnOnlyOnceResumed() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.pause();
        // A full second in the background, well past the 400 ms seen above, still starts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.resume();
        assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // The second poll being null shows that resuming started MainActivity only once.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
