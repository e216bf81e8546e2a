/*
 * Follows the launcher entry through EntryActivity. The launch helper builds EntryActivity from a
 * given intent, checks that it finishes at once, and returns the intent it started with CLEAR_TOP
 * set. On the first launch that intent is SplashActivity, which starts MainActivity after the main
 * looper runs for a second, and building MainActivity stores a launch count under PREF_stt. With
 * that count stored, the launcher goes straight to MainActivity. A shortcut action together with
 * startSplash set to false also skips the splash and is passed on to MainActivity.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.util.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.instance = null; // a store left from another test holds that test's preferences
    }

    /** Starts the manifest's launcher entry and returns the screen it goes on to. */
    private Intent launch(Intent launcher) {
        // Confirms that the manifest's launcher intent really names EntryActivity, so the tests
        // exercise the real entry point.
        assertEquals(EntryActivity.class.getName(), launcher.getComponent().getClassName());
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launcher).setup().get();
        assertTrue(entry.isFinishing());
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        return next;
    }

    private Intent launcher() {
        // The package manager's launch intent for this app's own package, as a home screen would
        // send it.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launcherGoesThroughTheSplashToMainOnTheFirstLaunchThenStraightToMain() {
        {
            Intent splash = launch(launcher());
            assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
            SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // no ad to show
            Intent main = shadowOf(splashActivity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            Robolectric.buildActivity(MainActivity.class, main).setup(); // counts the launch
        }
        // One pass through MainActivity leaves the count at 1, and the second launch below, made
        // with this count stored, is expected to skip the splash.
        assertEquals(1, PreferenceStore.getInstance().getInt("PREF_stt", 0));
        assertEquals(MainActivity.class.getName(), launch(launcher()).getComponent().getClassName());
    }

    @Test
    public void shortcutActionReachesMainAndStartSplashFalseSkipsTheSplash() {
        // The extras go on top of the real launcher intent, and the action value has to arrive at
        // MainActivity unchanged.
        Intent shortcut = launcher().putExtra("action", "opSd").putExtra("startSplash", false);
        Intent next = launch(shortcut);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("opSd", next.getStringExtra("action"));
    }
}
