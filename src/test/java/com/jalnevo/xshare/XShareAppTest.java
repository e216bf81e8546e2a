package com.jalnevo.xshare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.share2.TaskExecutor;
import app.util.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class XShareAppTest {

    @Test
    public void storageFoldersAreMadeWhenMainAsksForThemAtStart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AppStorage.ready = false; // as in a new process
        // MainActivity.onCreate's first storage call, right after the app has started.
        AppStorage.requestPermission();
        TaskExecutor.getInstance().getExecutor().submit(() -> { }).get();
        assertTrue(AppStorage.appDir.isDirectory());
        assertTrue(AppStorage.miscDir.isDirectory());
    }
}
