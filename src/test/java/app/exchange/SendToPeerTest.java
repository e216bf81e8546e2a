/*
 * Drives the home MainActivity's send page through joining a group and sending two files to this
 * same device over the loopback link, then checks the rows on the receive page and in the history.
 * setUp clears the MediaRepository and PreferenceStore singletons and joins the engine before any
 * activity is built. tearDown restores the link, shuts the executor and clears the singletons
 * again, so no selection or preference carries into another test. waitForRow polls a RecyclerView
 * until a named row shows 100%.
 */
package app.exchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.backup.FileManager;
import app.backup.MediaRepository;
import app.core.WifiService;
import app.share2.TaskExecutor;
import app.transfer2.TransferServiceTest;
import app.util.PreferenceStore;
import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;
import com.jalnevo.xshare.activity.HistoryActivity;
import com.jalnevo.xshare.activity.InboxActivity;
import com.jalnevo.xshare.activity.InboxActivityTest;
import com.jalnevo.xshare.activity.JoinAPActivity;
import com.jalnevo.xshare.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * The send page's selection goes to a joined peer (this device, over 127.0.0.1); the receive page
 * shows the group's transfer rows and the files arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class SendToPeerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Link replaced by joinLoopback; tearDown hands it back to leaveLoopback.
     */
    private WifiService appLink;

    /** The joined peer is this device; the group counts it as connected. */
    static class JoinedLink extends TransferServiceTest.LoopbackLink {
        /**
         * The count comes from getDevices, which on the loopback link holds only this device, so
         * the group reports one connected member.
         */
        @Override public int getDeviceCount() { return getDevices().size(); }
    }

    @Before
    public void setUp() throws Exception {
        // Cleared so this test starts with an empty selection and fresh preferences.
        MediaRepository.instance = null;
        PreferenceStore.instance = null;
        XShareApp.appContext = XShareApp.context = XShareApp.instance = (XShareApp) RuntimeEnvironment.getApplication();
        appLink = TransferServiceTest.joinLoopback(XShareApp.context, new JoinedLink(), tmp.newFolder("received"), tmp.newFolder("partial"));
    }

    @After
    public void tearDown() {
        TransferServiceTest.leaveLoopback(appLink);
        TaskExecutor.getInstance().getExecutor().shutdown();
        TaskExecutor.instance = null;
        MediaRepository.instance = null;
        PreferenceStore.instance = null;
    }

    /**
     * Random is seeded by size, so the same size gives the same content on every run.
     */
    private File write(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(tmp.newFolder(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * A row counts only when its view holder is bound and shows both the name and 100%; positions
     * without a bound holder are skipped.
     */
    private static void waitForRow(RecyclerView rv, String name) {
        InboxActivityTest.waitFor(() -> {
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
                if (h != null && name.equals(InboxActivityTest.textAt(rv, i, R.id.tv_name))
                        && "100%".equals(InboxActivityTest.textAt(rv, i, R.id.tv_percent))) return true;
            }
            return false;
        });
    }

    @Test
    public void selectionSentToTheJoinedPeerArrivesInTheReceivePage() throws Exception {
        File doc = write("notes.pdf", 180000);
        File song = write("tune.mp3", 90000);
        File received = new File(tmp.getRoot(), "received");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // send page from home: a selected file, then send asks to join a group first
        main.openSend(null);
        // openSend adds the FileSelectFragment asynchronously, so the test waits for its tag
        // before using it.
        InboxActivityTest.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG) != null);
        FileSelectFragment send = (FileSelectFragment) main.getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG);
        // The selection is made in the MediaRepository singleton rather than through the page's
        // views.
        MediaRepository.getInstance().setSelected(FileManager.buildFileItem(doc), true);
        // With no group joined yet, the send click starts JoinAPActivity for a result instead of
        // sending.
        send.selectView.performClick();
        ShadowActivity.IntentForResult join = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(JoinAPActivity.class.getName(), join.intent.getComponent().getClassName());

        // joined: the receive page opens on the group and sends the selection
        shadowOf(main).receiveResult(join.intent, Activity.RESULT_OK,
                new Intent().putExtra("grp", WifiService.getInstance().getApInfo()));
        // The join result carries the loopback group as extra grp; after it the receive page opens
        // and its child TransferFragment holds the rows.
        InboxActivityTest.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(LinkedApFragment.TAG) != null);
        LinkedApFragment receive = (LinkedApFragment) main.getSupportFragmentManager().findFragmentByTag(LinkedApFragment.TAG);
        InboxActivityTest.waitFor(() -> receive.getChildFragmentManager().findFragmentByTag(TransferFragment.TAG) != null);
        RecyclerView rows = ((TransferFragment) receive.getChildFragmentManager().findFragmentByTag(TransferFragment.TAG)).recyclerView;
        waitForRow(rows, "notes.pdf");
        // The file arrives under joinLoopback's received folder with its original name.
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(new File(received, "notes.pdf").toPath()));
        // A selection count of 0 shows the sent selection was cleared.
        assertEquals(0, MediaRepository.getInstance().getSelectedCount());

        // with the peer joined, the receive page's send button opens the selection page and sends straight to it
        receive.actionButton.performClick();
        // The second send returns to the receive page without another JoinAPActivity round, since
        // the group is still joined.
        InboxActivityTest.waitFor(() -> send.isVisible());
        MediaRepository.getInstance().setSelected(FileManager.buildFileItem(song), true);
        send.selectView.performClick();
        InboxActivityTest.waitFor(() -> receive.isVisible());
        waitForRow(rows, "tune.mp3");
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(new File(received, "tune.mp3").toPath()));

        // the inbox's history button opens the history, which lists both sends
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        // The click only records the started intent; the test builds HistoryActivity from it,
        // since Robolectric does not launch it.
        inbox.findViewById(R.id.history).performClick();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(inbox).getNextStartedActivity()).setup().get();
        // The history list is a TransferFragment tagged HISTORY; both files must reach 100% there.
        RecyclerView all = ((TransferFragment) history.getSupportFragmentManager().findFragmentByTag("HISTORY")).recyclerView;
        waitForRow(all, "notes.pdf");
        waitForRow(all, "tune.mp3");
    }
}
