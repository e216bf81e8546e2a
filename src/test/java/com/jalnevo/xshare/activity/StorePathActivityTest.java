/*
 * Checks that the store-path screen lists the app's receive folders in a fixed order, with each
 * row showing its folder's absolute path.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.xshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.util.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class StorePathActivityTest {
    @Test
    public void listsTheReceiveFolders() {
        // initDirs sets the static folder fields before the activity reads them.
        AppStorage.initDirs();
        StorePathActivity activity = Robolectric.buildActivity(StorePathActivity.class).setup().get();
        // Idling lets any work posted during setup run before the adapter is checked.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.path_container);
        File[] dirs = {AppStorage.appDir, AppStorage.photoDir, AppStorage.musicDir, AppStorage.videoDir,
                AppStorage.filesDir, AppStorage.miscDir};
        assertEquals(dirs.length, list.getAdapter().getItemCount());
        for (int i = 0; i < dirs.length; i++) {
            // Only rows in view have view holders. Each position is therefore scrolled to, and the
            // list measured and laid out at 480 by 800, before its holder is looked up; without
            // the layout, findViewHolderForAdapterPosition can return null.
            list.scrollToPosition(i);
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            TextView path = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_path);
            assertEquals(dirs[i].getAbsolutePath(), path.getText().toString());
        }
    }
}
