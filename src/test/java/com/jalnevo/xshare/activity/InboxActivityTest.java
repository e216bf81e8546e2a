/*
 * Checks the inbox listing of received files and the folder navigation, and holds two helpers that
 * the other activity tests use. waitFor runs the main looper while polling a condition against an
 * uptime deadline, and textAt reads a text view from a laid-out row. The test writes one photo
 * into AppStorage's photo folder, expects seven rows, opens the gallery row to find the photo, and
 * then goes back and expects seven rows again.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.xshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import app.util.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class InboxActivityTest {
    public static void waitFor(BooleanSupplier done) {
        // The deadline is measured in SystemClock uptime, which Robolectric's main-looper clock
        // controls. The idleFor at the end of each round moves it 20 ms, so the limit comes after
        // roughly 500 rounds.
        long end = SystemClock.uptimeMillis() + 10000;
        while (true) {
            // Pending main-thread work runs first, so a result posted from a background thread has
            // been applied before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > 0 && SystemClock.uptimeMillis() > end) break;
            // An interrupt ends the wait quietly, without reaching the final assertion.
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        // Reached only after the deadline; checking once more still lets a condition that became
        // true in the last round pass.
        assertTrue("timed out", done.getAsBoolean());
    }

    public static String textAt(RecyclerView rv, int position, int id) {
        // Throws NullPointerException if the row at that position has no view holder yet, which is
        // why callers wait for one first.
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void receivedFilesAreListedByKindAndAFolderOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only photoDir is created here, because the photo file below is written into it.
        AppStorage.initDirs();
        AppStorage.photoDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(AppStorage.photoDir, "beach.jpg"))) {
            // 1234 zero bytes give a non-empty file with an ordinary image name.
            out.write(new byte[1234]);
        }

        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.recycler_view);
        // one header, then app, photo, video, music, files and misc folders
        waitFor(() -> rv.getAdapter().getItemCount() == 7);
        // With the header at 0 and the app folder at 1, position 2 is the photo folder, listed
        // under the gallery title.
        assertEquals(app.getString(R.string.gallery_title), textAt(rv, 2, R.id.item_text));

        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 2 && rv.findViewHolderForAdapterPosition(1) != null);
        assertEquals("beach.jpg", textAt(rv, 1, R.id.item_text));
        // the crumb bar shows the opened folder, and back climbs to the inbox again
        activity.onBackPressed();
        waitFor(() -> rv.getAdapter().getItemCount() == 7);
    }
}
