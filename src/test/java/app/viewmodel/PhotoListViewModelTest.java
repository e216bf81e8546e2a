/*
 * Checks PhotoListViewModel end to end against a MediaStoreProvider filled with four images. Its
 * LiveData delivers one FileGroupList grouped by bucket, with the image under the size floor
 * dropped. Selecting items through the repository's presenter updates the repository's count and
 * size, and a refresh then marks the groups that are wholly selected. The storage grant is revoked
 * after each test.
 */
package app.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.backup.EntryMatcher;
import app.backup.FileGroupList;
import app.backup.FileItem;
import app.backup.MediaRepository;
import app.backup.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PhotoListViewModelTest {

    /** A storage grant left behind changes what later tests in the same sandbox see. */
    @After
    public void revokeStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void liveDataDeliversFoldersAndSelectionShowsInRepository() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The grant is made before the model is created, so the load runs with storage access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreProvider media = MediaStoreProvider.install();
        // The Camera bucket holds a.jpg and b.jpg; the Screenshots bucket holds c.jpg and the
        // 100-byte tiny.jpg.
        media.addImage("a.jpg", 20000, 1700000000000L, "11", "Camera");
        media.addImage("b.jpg", 30000, 1700000100000L, "11", "Camera");
        media.addImage("c.jpg", 40000, 1700000200000L, "22", "Screenshots");
        media.addImage("tiny.jpg", 100, 1700000300000L, "22", "Screenshots");

        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        PhotoListViewModel model = new ViewModelProvider(activity).get(PhotoListViewModel.class);
        List<FileGroupList> seen = new ArrayList<>();
        model.getLiveData().observe(activity, seen::add);
        // The list arrives asynchronously, so the loop sleeps and idles the main looper up to 200
        // times, about two seconds, until the first delivery.
        for (int i = 0; i < 200 && seen.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, seen.size());
        FileGroupList list = seen.get(0);
        // The camera bucket first; the 100-byte image is under the size floor.
        assertEquals(2, list.getGroupCount());
        assertEquals("Camera(2)", list.getGroup(0).getTitle());
        // Three items in total: tiny.jpg is left out, so Screenshots keeps only c.jpg.
        assertEquals(3, list.getItemCount());

        MediaRepository repository = MediaRepository.getInstance();
        // reset clears any selection that earlier tests left in the shared repository instance.
        repository.reset();
        EntryMatcher presenter = repository.getPresenter(3);
        // Attaching the presenter lets the list's matched flags follow the repository's selection
        // once the list is refreshed.
        list.matcher = presenter;
        FileItem a = list.getGroup(0).getItems().get(0);
        FileItem c = list.getGroup(1).getItems().get(0);
        // Toggling the first item of each group selects b.jpg and c.jpg: 30000 + 40000 = 70000
        // bytes, both counted under type 3.
        presenter.toggleItem(a, System.currentTimeMillis());
        presenter.toggleItem(c, System.currentTimeMillis());
        assertEquals(2, repository.getSelectedCount());
        assertEquals(a.getSize() + c.getSize(), repository.getSelectedSize());
        // Newest first within a folder: b.jpg (30000 bytes) and c.jpg (40000 bytes).
        assertEquals("b.jpg", a.getName());
        assertEquals(70000, repository.getSelectedSize());
        assertEquals(2, repository.countByType(3));
        // refresh recomputes each group's matched flag; Camera has b.jpg selected but not a.jpg,
        // so it is not wholly selected.
        list.refresh();
        // Only the one-photo folder is now wholly selected.
        assertFalse(list.getGroup(0).matched);
        assertTrue(list.getGroup(1).matched);
    }
}
