/*
 * Checks where received items are stored on external storage. After initDirs, the app folder and
 * the cache folder sit under Downloads, and each item kind maps to its own public folder.
 * isAllowed accepts paths under the public folders and refuses the app's private data path. The
 * pub helper builds each expected absolute path from a public directory type and a child path.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.transfer3.ItemDescriptor;

@RunWith(RobolectricTestRunner.class)
public class AppStorageTest {
    public static String pub(String type, String child) {
        return new File(Environment.getExternalStoragePublicDirectory(type), child).getAbsolutePath();
    }

    @Test
    public void receivedKindsGoToTheirPublicFoldersAndOnlyPublicPathsAreAllowed() {
        // initDirs must run first, because appDir and the provider's cache folder are read right
        // after it.
        AppStorage.initDirs();
        assertEquals(pub(Environment.DIRECTORY_DOWNLOADS, "XShare/App"), AppStorage.appDir.getAbsolutePath());
        assertEquals(pub(Environment.DIRECTORY_DOWNLOADS, "XShare/Misc"), AppStorage.getPathProvider().getCacheDir());

        ItemDescriptor item = new ItemDescriptor();
        int[] kinds = {5, 1, 3, 2, 7};
        String[] dirs = {pub(Environment.DIRECTORY_DOWNLOADS, "XShare/App"), pub(Environment.DIRECTORY_PICTURES, "XSharePhoto"),
                pub(Environment.DIRECTORY_MOVIES, "XShareVideo"), pub(Environment.DIRECTORY_MUSIC, "XShareMusic"),
                pub(Environment.DIRECTORY_DOWNLOADS, "XShare/Files")};
        // kinds and dirs are parallel arrays: kind 5 maps to the App folder under Downloads, 1 to
        // pictures, 3 to movies, 2 to music and 7 to the Files folder under Downloads. One
        // ItemDescriptor is reused, so only its kind changes between checks.
        for (int i = 0; i < kinds.length; i++) {
            item.kind = kinds[i];
            assertEquals(dirs[i], AppStorage.getPathProvider().getNameFor(item));
        }

        // target 30 on a device of API 30 and above: only paths under the public folders
        assertTrue(AppStorage.getPathProvider().isAllowed(pub(Environment.DIRECTORY_DCIM, "Camera/a.jpg")));
        assertFalse(AppStorage.getPathProvider().isAllowed("/data/data/com.jalnevo.xshare/files/a.jpg"));
    }
}
