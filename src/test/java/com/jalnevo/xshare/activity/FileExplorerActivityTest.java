/*
 * Opens FileExplorerActivity on a temporary folder that holds one subfolder and checks the
 * listing. Read permission is granted first. The list fills asynchronously, so the test polls with
 * InboxActivityTest.waitFor until there are two rows, with the subfolder at position 1 and its
 * select mark invisible. Clicking that row reloads the list with the subfolder's contents, so
 * position 1 then shows inner.txt.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.xshare.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensTheGivenFolderReadOnlyAndItsSubfolder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File root = tmp.newFolder("apps");
        new File(root, "sub").mkdir();
        new File(new File(root, "sub"), "inner.txt").createNewFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class).putExtra("path", root.getAbsolutePath());
        FileExplorerActivity activity = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
        RecyclerView rv = activity.findViewById(R.id.recycler_view);
        // A count of 2 means the subfolder row plus one row ahead of it at position 0. The second
        // condition waits until position 1 has a laid-out view holder, which textAt needs.
        InboxActivityTest.waitFor(() -> rv.getAdapter().getItemCount() == 2 && rv.findViewHolderForAdapterPosition(1) != null);
        assertEquals("sub", InboxActivityTest.textAt(rv, 1, R.id.item_text));
        // read-only: no check marks
        assertEquals(android.view.View.INVISIBLE, rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.select_click).getVisibility());

        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The opened folder holds one file, so it appears at position 1 again; if the click does
        // not navigate, waitFor fails with "timed out".
        InboxActivityTest.waitFor(() -> rv.findViewHolderForAdapterPosition(1) != null
                && "inner.txt".equals(InboxActivityTest.textAt(rv, 1, R.id.item_text)));
    }
}
