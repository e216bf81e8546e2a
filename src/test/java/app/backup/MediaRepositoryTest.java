package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaRepositoryTest {

    private static FileItem item(int type, String path, long size, String share) {
        FileItem item = new FileItem(type);
        item.path = path;
        item.size = size;
        item.extra = share;
        return item;
    }

    @Test
    public void toggleTellsThePageAndRemoveAllOnTheLiveListClearsIt() {
        MediaRepository repository = new MediaRepository();
        EntryMatcher photos = repository.getPresenter(3);
        List<String> events = new ArrayList<>();
        photos.attach(new EntryMatcher.Observer() {
            @Override
            public void onItemUpdated(EntryMatcher matcher, FileItem item, boolean selected) {
                events.add(item.path + "=" + selected);
            }

            @Override
            public void onDataChanged(EntryMatcher matcher) {
                events.add("changed");
            }
        });
        int[] counts = new int[1];
        repository.addListener(() -> counts[0]++);

        FileItem a = item(3, "content://media/1", 10, null);
        photos.toggleItem(a, 0);
        // A reloaded list holds new objects for the same photos; they count as the same item.
        assertTrue(photos.isItemSelected(item(3, "content://media/1", 10, null)));
        photos.toggleItem(a, 0);
        assertFalse(photos.matches(a));

        photos.setItemsSelected(Arrays.asList(a, item(3, "content://media/2", 20, null)), true);
        assertEquals(2, repository.getSelectedCount());
        repository.setAllSelected(repository.getSelectedItems(), false);
        assertEquals(0, repository.getSelectedCount());
        assertEquals(Arrays.asList("content://media/1=true", "content://media/1=false", "changed", "changed"), events);
        assertEquals(4, counts[0]);
    }

    @Test
    public void scanResultsMergeAndSharesLeaveByTheirId() {
        MediaRepository scan = new MediaRepository();
        scan.addItems(Arrays.asList(item(2, "/m/1.mp3", 5, null), item(2, "/m/2.mp3", 7, null)), true);
        MediaRepository repository = new MediaRepository();
        repository.addShareItems(Arrays.asList(item(7, "/s/1", 100, "share-1"), item(7, "/s/2", 200, "share-2")), true);

        repository.release(scan);
        assertEquals(2, repository.countByType(2));
        assertEquals(12, repository.sizeByType(2));

        repository.removeShare("share-1");
        assertEquals(3, repository.getSelectedCount());
        assertEquals(212, repository.getSelectedSize());
    }
}
