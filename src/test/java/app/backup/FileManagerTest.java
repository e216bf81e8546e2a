package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.AppNameComparator;
import app.util.PinyinInitial;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    /** A storage grant left behind changes what later tests in the same sandbox see. */
    @After
    public void revokeStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cameraPhotosAreGroupedByDayNewestFirst() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreProvider media = MediaStoreProvider.install();
        long day = 1699963200000L; // 2023-11-14 12:00 UTC
        media.addImage("a.jpg", 20000, day - 86400000L, "7", "Camera");
        media.addImage("b.jpg", 20000, day, "7", "Camera");
        media.addImage("c.jpg", 20000, day + 3600000L, "7", "Camera");
        media.addImage("d.jpg", 20000, day, "8", "Download");

        FileGroupList list = FileManager.loadPhotoDates(app);

        assertEquals(2, list.getGroupCount());
        assertEquals("2023-11-14", list.getGroup(0).getTitle());
        assertEquals(Arrays.asList("c.jpg", "b.jpg"), names(list.getGroup(0).getItems()));
        assertEquals("2023-11-13", list.getGroup(1).getTitle());
        assertEquals(Arrays.asList("a.jpg"), names(list.getGroup(1).getItems()));
    }

    @Test
    public void directoryListsFoldersFirstWithoutHiddenFiles() throws Exception {
        File dir = tmp.newFolder("root");
        new File(dir, "A").mkdir();
        write(new File(dir, "A/x"));
        write(new File(dir, "A/.y"));
        write(new File(dir, "b.txt"));
        write(new File(dir, "a.txt"));
        write(new File(dir, ".hidden"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        FileGroupList list = FileManager.loadDirectory(RuntimeEnvironment.getApplication(), dir.getAbsolutePath());

        List<FileItem> items = list.getGroup(0).getItems();
        assertEquals(Arrays.asList("A", "a.txt", "b.txt"), names(items));
        assertTrue(items.get(0).isDirectory());
        // A folder's size is the number of its visible entries.
        assertEquals(1, items.get(0).getSize());
    }

    @Test
    public void appsSortByPinyinInitial() {
        List<FileItem> apps = new ArrayList<>();
        for (String title : new String[]{"张三", "Banana", "阿里"}) {
            FileItem app = new FileItem(5);
            app.title = title;
            app.initial = PinyinInitial.getInitial(title);
            apps.add(app);
        }
        Collections.sort(apps, new AppNameComparator(true));
        assertEquals(Arrays.asList("阿里", "Banana", "张三"), names(apps));
    }

    private static List<String> names(List<FileItem> items) {
        List<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.getName());
        }
        return names;
    }

    private static void write(File f) throws Exception {
        try (FileWriter w = new FileWriter(f)) {
            w.write("abc");
        }
    }
}
