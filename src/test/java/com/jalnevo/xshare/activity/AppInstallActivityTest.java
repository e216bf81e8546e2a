/*
 * Checks the plain install path of AppInstallActivity. A small file is written into the app's
 * Update folder, the activity is launched on it with the flag set to false, and the test checks
 * that it at once starts ACTION_INSTALL_PACKAGE with the APK MIME type, a URI under the app's
 * fileprovider authority that ends in the same file name, and a read grant, then finishes.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppInstallActivityTest {
    @Test
    public void plainInstallHandsTheApkToTheSystemInstallerAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getExternalFilesDir("Update"), "xShareUpdate.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // These bytes only make the file non-empty at the path the launch intent names.
            out.write(new byte[]{'P', 'K', 3, 4});
        }

        AppInstallActivity activity = Robolectric.buildActivity(AppInstallActivity.class,
                AppInstallActivity.createLaunchIntent(apk.getAbsolutePath(), false)).setup().get();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(app.getPackageName() + ".fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/xShareUpdate.apk"));
        // The installer reaches the file through a content URI, and without this flag it would
        // have no right to read it.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(activity.isFinishing());
    }
}
