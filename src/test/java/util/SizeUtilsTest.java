/*
 * Checks that parseSize gives the free bytes of a path's volume, using the nearest existing folder
 * when the path does not exist yet.
 */
package util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SizeUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void freeBytesOfTheVolumeOfTheNearestExistingFolder() {
        File root = tmp.getRoot();
        // 1000 blocks, 300 free and 200 available: the expected 200 × BLOCK_SIZE shows that
        // available blocks are used, not free ones.
        ShadowStatFs.registerStats(root, 1000, 300, 200);
        long expected = 200L * ShadowStatFs.BLOCK_SIZE;
        assertEquals(expected, SizeUtils.parseSize(root.getPath()));
        assertEquals(expected, SizeUtils.parseSize(new File(root, "not/yet/there.part").getPath()));
    }
}
