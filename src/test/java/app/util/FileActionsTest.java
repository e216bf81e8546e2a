/*
 * Checks three helpers. typeOf picks a numeric kind from the extension of the last path segment
 * and returns 0 when there is no extension or the path is null. matchName splits a title around a
 * separator, and its two flags loosen which separators count and choose which side is returned.
 * open starts a view intent whose data is a content URI with read permission granted.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.backup.FileItem;

@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    @Test
    public void kindComesFromTheExtensionOfTheLastSegment() {
        // The upper-case ".APK" still maps to a kind, so extension matching ignores case.
        assertEquals(12, FileActions.typeOf("/sdcard/XShare/App/Game.APK"));
        assertEquals(3, FileActions.typeOf("IMG_0001.jpeg"));
        assertEquals(10, FileActions.typeOf("report.docx"));
        // The dot in "v1.2" belongs to a folder name, not the last segment, so README has no
        // extension and reads as 0.
        assertEquals(0, FileActions.typeOf("/sdcard/v1.2/README"));
        assertEquals(0, FileActions.typeOf(null));
    }

    @Test
    public void artistIsGuessedWithLooserRulesPassByPass() {
        String title = "Jay Chou - Sunny Day.mp3";
        assertEquals("Jay Chou", FileActions.matchName(title, false, false));
        // With both flags the right-hand part is returned, and the ".mp3" extension is dropped
        // from it.
        assertEquals("Sunny Day", FileActions.matchName(title, true, true));
        // Without the first flag, a bare '-' with no spaces around it is not taken as a separator.
        assertNull(FileActions.matchName("Adele-Hello", false, false));
        assertEquals("Adele", FileActions.matchName("Adele-Hello", true, false));
        // An underscore also counts as a separator once the first flag is set.
        assertEquals("Hello", FileActions.matchName("Adele_Hello", true, true));
        // A title with no separator gives null even with both flags set.
        assertNull(FileActions.matchName("Hello", true, true));
    }

    @Test
    public void openShowsTheFileThroughTheFileProviderWithReadGrant() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileItem item = new FileItem();
        // The path lies under the activity's private files folder, and the intent carries it as a
        // content URI rather than as a file path.
        item.path = activity.getFilesDir() + "/doc.pdf";
        FileActions.open(activity, item);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        // Masks out the read-grant bit, since other flags may be set on the intent too.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
