/*
 * Robolectric test that seeds the shared MediaRepository singleton with two files, inflates the
 * selected-files panel into a bare Activity and shows it. It then checks the list rows and the
 * repository's count and size after one row's remove button and again after remove_all. The
 * repository is shared state, so it is cleared before each test.
 */
package com.jalnevo.xshare.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.xshare.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.backup.FileItem;
import app.backup.MediaRepository;

/** The selected-files panel lists the repository's selection; removing rows deselects them. */
@RunWith(RobolectricTestRunner.class)
public class SelectedFileLayoutTest {
    /**
     * Builds a selectable file with a name, an /sdcard/ path and a size; the size is what
     * getSelectedSize sums.
     */
    private static FileItem file(String name, long size) {
        FileItem item = new FileItem(6);
        item.name = name;
        item.path = "/sdcard/" + name;
        item.size = size;
        return item;
    }

    @Before
    public void clear() {
        MediaRepository.getInstance().clearSelection();
    }

    @Test
    public void rowsFollowTheSelectionAndRemoveDeselects() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaRepository repo = MediaRepository.getInstance();
        repo.setAllSelected(Arrays.asList(file("a.txt", 100), file("b.txt", 200)), true);

        SelectedFileLayout panel = (SelectedFileLayout) activity.getLayoutInflater().inflate(R.layout.maintransfer_selected, null);
        activity.setContentView(panel);
        panel.show();
        // Idling lets the list lay out and bind its rows, so the view holder for position 0 can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = panel.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("a.txt", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_text)).getText().toString());

        // Removing row 0, a.txt of 100 bytes, leaves only b.txt: count 1 and size 200.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, repo.getSelectedCount());
        assertEquals(200, repo.getSelectedSize());
        assertEquals(1, list.getAdapter().getItemCount());

        // remove_all empties both the repository and the list at once, with no looper idling
        // needed.
        panel.findViewById(R.id.remove_all).performClick();
        assertEquals(0, repo.getSelectedCount());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
