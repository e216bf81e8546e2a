/*
 * Checks that DirectoryLister.listFiles keeps only files ending in .apk in any case and puts
 * base.apk first. It leaves out .SAL_Store and a folder named sub.apk, and a missing folder gives
 * an empty list rather than an error.
 */
package util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryListerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsApksWithBaseFirstAndSkipsTheListing() throws Exception {
        for (String name : new String[]{"split_config.arm64_v8a.apk", ".SAL_Store", "base.apk", "split_config.en.APK"}) {
            new File(tmp.getRoot(), name).createNewFile();
        }
        // A folder with an apk name must not be listed.
        new File(tmp.getRoot(), "sub.apk").mkdir();
        List<String> names = new ArrayList<>();
        for (File f : new DirectoryLister(tmp.getRoot().getAbsolutePath()).listFiles()) {
            names.add(f.getName());
        }
        assertEquals(List.of("base.apk", "split_config.arm64_v8a.apk", "split_config.en.APK"), names);
        assertEquals(0, new DirectoryLister(new File(tmp.getRoot(), "missing").getPath()).listFiles().size());
    }
}
