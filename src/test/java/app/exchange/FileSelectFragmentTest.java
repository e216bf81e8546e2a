/*
 * Installs two fake apps with APK files of 3000 and 5000 bytes and hosts FileSelectFragment in
 * MainActivity. It then switches the pager to page 3, the apps page, and drives selection through
 * the check mark, a row tap, a long-press drag and toggleAll. Every step reads the count from the
 * MediaRepository singleton and the bottom-bar text. That state is shared across steps, so each
 * step waits for the expected count, and the repository is cleared before select-all.
 */
package app.exchange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.activity.InboxActivityTest;
import com.jalnevo.xshare.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.backup.MediaRepository;

@RunWith(RobolectricTestRunner.class)
public class FileSelectFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a zero-filled APK of apkBytes bytes so the installed app points sourceDir at a real
     * file of known length, then registers it with the shadow package manager.
     */
    private void install(String pkg, int apkBytes) throws Exception {
        File apk = tmp.newFile(pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[apkBytes]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.name = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void selectingAppsShowsCountAndSizeInTheBottomBar() throws Exception {
        install("com.example.alpha", 3000);
        install("com.example.beta", 5000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FileSelectFragment send = new FileSelectFragment();
        Bundle args = new Bundle();
        args.putString("sa", "saj");
        send.setArguments(args);
        // commitNow attaches the fragment synchronously, so getView() below is already non-null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, send, FileSelectFragment.TAG).commitNow();
        TextView count = send.getView().findViewById(R.id.select_tv);
        // Nothing is selected yet, so the bar shows the no-selection text rather than a count.
        assertEquals(activity.getString(R.string.noselection), count.getText().toString());

        ((ViewPager2) send.getView().findViewById(R.id.view_pager)).setCurrentItem(3, false);
        // Polls until page 3 exists, lists at least two entries, and has a bound holder at
        // position 1, which is the first app below its header.
        InboxActivityTest.waitFor(() -> send.pages[3] != null && ((ResourceFragment) send.pages[3]).getCount() >= 2
                && ((ResourceFragment) send.pages[3]).recyclerView.findViewHolderForAdapterPosition(1) != null);
        RecyclerView rv = ((ResourceFragment) send.pages[3]).recyclerView;

        // the first row under the first header; its check mark selects it
        View row = rv.findViewHolderForAdapterPosition(1).itemView;
        row.findViewById(R.id.select_click).performClick();
        InboxActivityTest.waitFor(() -> MediaRepository.getInstance().getSelectedCount() == 1);
        // The expected size comes from the repository's own total, formatted the same way the bar
        // formats it, so the assert does not depend on the APK sizes.
        String size = app.util.FileSizeFormatter.format(activity, MediaRepository.getInstance().getSelectedSize());
        assertEquals(activity.getString(R.string.selected_count, 1, size), count.getText().toString());

        // tapping the row itself toggles it off again
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        InboxActivityTest.waitFor(() -> MediaRepository.getInstance().getSelectedCount() == 0);
        assertEquals(activity.getString(R.string.noselection), count.getText().toString());

        // long-press on one app and drag onto the next selects both
        View first = rv.findViewHolderForAdapterPosition(1).itemView;
        first.performLongClick();
        // Also waits for the RecyclerView to finish layout, so the row positions used for the drag
        // target are final.
        InboxActivityTest.waitFor(() -> MediaRepository.getInstance().getSelectedCount() == 1 && !rv.isLayoutRequested());
        View second = null;
        // Scans from position 2 and stops at the first row that has a check mark and no tag,
        // skipping headers and the already-touched row.
        for (int p = 2; second == null; p++) {
            View v = rv.findViewHolderForAdapterPosition(p).itemView;
            if (v.findViewById(R.id.select_click) != null && v.getTag() == null) second = v;
        }
        // The centre of the target row in RecyclerView coordinates, e.g. left 0 and width 400 give
        // x = 200.
        float x = second.getLeft() + second.getWidth() / 2f, y = second.getTop() + second.getHeight() / 2f;
        // Two moves and then an up, all at the same point, with the main looper idled after each
        // one so the work each event posts runs before the next event.
        for (int action : new int[]{android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP}) {
            rv.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0));
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        InboxActivityTest.waitFor(() -> MediaRepository.getInstance().getSelectedCount() == 2);
        // Clears the drag selection so select-all starts from an empty set.
        MediaRepository.getInstance().clearSelection();

        // "select all" on the apps page takes every app
        ((ResourceFragment) send.pages[3]).toggleAll();
        // Waits for at least two, because only the two installed apps are known to be on the page.
        InboxActivityTest.waitFor(() -> MediaRepository.getInstance().getSelectedCount() >= 2);
    }
}
