/*
 * Checks PathUtils.nameOf on content and file URIs, and that PathUtils.computeHash stays the same
 * for an unchanged file but differs for another path or after the file is written.
 */
package files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PathUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nameIsTheDecodedLastSegment() {
        // The last segment is percent-decoded first: primary%3ADCIM%2Fa%20b.jpg becomes
        // primary:DCIM/a b.jpg, and the name is what follows its last slash.
        assertEquals("a b.jpg", PathUtils.nameOf("content://com.android.externalstorage.documents/document/primary%3ADCIM%2Fa%20b.jpg"));
        // The query is dropped, so the slash in ?x=/y does not make y the name.
        assertEquals("42", PathUtils.nameOf("content://media/external/images/media/42?x=/y"));
        assertEquals("doc.pdf", PathUtils.nameOf("file:///sdcard/Download/doc.pdf"));
    }

    @Test
    public void hashStaysForTheSameFileAndChangesWithIt() throws Exception {
        File file = tmp.newFile("a.txt");
        String hash = PathUtils.computeHash(file.getPath());
        assertEquals(hash, PathUtils.computeHash(file.getPath()));
        assertNotEquals(hash, PathUtils.computeHash(tmp.newFile("b.txt").getPath()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        // Writing a single byte changes the hash, so it depends on more than the path.
        assertNotEquals(hash, PathUtils.computeHash(file.getPath()));
    }
}
