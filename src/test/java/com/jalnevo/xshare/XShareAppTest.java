/*
 * Checks that the app's storage folders exist after the start-up permission request. With write
 * permission granted and the ready flag cleared, requestPermission is called, and the test then
 * polls until both appDir and miscDir are directories, because creating them finishes after the
 * call has returned.
 */
package com.jalnevo.xshare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class XShareAppTest {

    @Test
    public void storageFoldersAreMadeWhenMainAsksForThemAtStart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The flag is static, so a value left by an earlier test in the same JVM would carry over
        // into this one.
        AppStorage.ready = false; // as in a new process
        // MainActivity.onCreate's first storage call, right after the app has started.
        AppStorage.requestPermission();
        // prepareDirs runs on the task executor's pool: wait for it, bounded.
        for (int i = 0; i < 100 && !(AppStorage.appDir.isDirectory() && AppStorage.miscDir.isDirectory()); i++) {
            Thread.sleep(50);
        }
        // The loop above allows at most 100 waits of 50 ms, about five seconds; if either folder
        // is still missing after that, these asserts report it.
        assertTrue(AppStorage.appDir.isDirectory());
        assertTrue(AppStorage.miscDir.isDirectory());
    }
}
