/*
 * Seeds an old phone's camera photo and its contacts, call-log and SMS providers, then opens
 * PhoneCloneActivity with role 2 and waits for the data page to finish loading. It checks the
 * category rows and their count labels, then unticks the photo in CloneExplorerActivity and hands
 * the explorer's result back to the clone activity. Finally it confirms and checks which item
 * types reach ExchangeProgressFragment.pendingItems. Two @After steps close the providers, shut
 * down the shared TaskExecutor and revoke the permissions.
 */
package app.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.backup.FileItem;
import app.backup.MediaRepository;
import app.share2.TaskExecutor;
import app.backup.TableProvider;
import app.util.AppStorage;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;
import com.jalnevo.xshare.activity.CloneExplorerActivity;
import com.jalnevo.xshare.activity.InboxActivityTest;
import com.jalnevo.xshare.activity.PhoneCloneActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The old phone's data page (PhoneCloneActivity, role 2) and its explorer over a seeded camera photo and contacts, call-log and SMS providers. */
@RunWith(RobolectricTestRunner.class)
public class OldPhoneDataFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Assigned only inside the test; revoke() relies on that assignment having run.
     */
    private Application app;
    /**
     * Filled by seedOldPhone and closed after each test.
     */
    private final List<TableProvider> providers = new ArrayList<>();

    /** A fresh TaskExecutor for the next test: no pool threads of this one left behind. */
    @After
    public void stopExecutor() {
        TaskExecutor.getInstance().getExecutor().shutdown();
        TaskExecutor.instance = null;
        // Closes the table providers that seeding opened, so the next test starts without them.
        for (TableProvider provider : providers) provider.close();
    }

    /** Grants left behind change what later tests in the same sandbox see. */
    @After
    public void revoke() {
        shadowOf(app).denyPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_SMS",
                "android.permission.READ_EXTERNAL_STORAGE");
    }

    @Test
    public void listsTheSeededCategoriesAndQueuesTheSelectedOnesOnConfirm() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Points every static XShareApp context field at the Robolectric application, so code that
        // reads any of them sees the same app.
        XShareApp.appContext = XShareApp.context = XShareApp.instance = (XShareApp) app;
        // Redirects internal storage into the temporary folder for this test only.
        AppStorage.internalDir = tmp.newFolder();
        PhoneCloneRunTest.grantedApp();
        PhoneCloneRunTest.seedOldPhone(tmp, providers);

        // Role 2 makes the activity show the old phone's data page, which is looked up by its
        // "OldPrepare" tag.
        PhoneCloneActivity activity = Robolectric.buildActivity(PhoneCloneActivity.class,
                new Intent(app, PhoneCloneActivity.class).putExtra("groupRole", 2)).setup().get();
        OldPhoneDataFragment page = (OldPhoneDataFragment) activity.getSupportFragmentManager().findFragmentByTag("OldPrepare");
        // Polls up to 100 times, sleeping 50 ms of real time and advancing the looper 50 ms each
        // time (about 5 s), until background loading enables confirm.
        for (int i = 0; i < 100 && !page.confirmButton.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(page.confirmButton.isEnabled());
        List<String> rows = new ArrayList<>();
        for (OldPhoneDataFragment.TransferItem item : page.items) {
            rows.add(item.type + ":" + item.getCountLabel());
        }
        // Each row reads type:label; types 3 and 5 show selected/total, while 8, 10 and 9 show a
        // plain count, in that order.
        assertEquals("[3:1/1, 5:1/1, 8:2, 10:3, 9:3]", rows.toString());
        assertEquals(page.items.size(), page.categoryList.getAdapter().getItemCount());

        // the photos row opens the explorer; unticking the photo there leaves the row at 0 of 1
        page.categoryList.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The photos row starts the explorer for a result; its intent is reused to build the
        // explorer directly.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        CloneExplorerActivity explorer = Robolectric.buildActivity(CloneExplorerActivity.class, open).setup().get();
        ResourceFragment photos = (ResourceFragment) explorer.getSupportFragmentManager().findFragmentByTag("INBOX");
        InboxActivityTest.waitFor(() -> photos.recyclerView.findViewHolderForAdapterPosition(1) != null);
        // Position 1 is the photo under its date header; its check mark unticks it in the shared
        // repository.
        photos.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.select_click).performClick();
        InboxActivityTest.waitFor(() -> MediaRepository.getInstance().countByType(3) == 0);
        explorer.findViewById(R.id.btn_sure).performClick();
        // The explorer's result intent is delivered to the clone activity by hand, and the looper
        // is idled so the row is updated before the assert.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0/1", page.items.get(0).getCountLabel());

        // the SMS row is left out, and the photo was unticked in the explorer: they are not queued
        for (OldPhoneDataFragment.TransferItem item : page.items) item.selected = item.type != 10;
        // Called directly because the selected flags were changed without going through the UI.
        page.updateSummary();
        page.confirmButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> queued = new ArrayList<>();
        for (FileItem item : ExchangeProgressFragment.pendingItems) {
            queued.add(item.getType());
        }
        // Only 5, 8 and 9 are queued: type 3 has no ticked photo and type 10 was deselected.
        assertEquals("[5, 8, 9]", queued.toString());
        assertTrue(activity.currentFragment instanceof ExchangeProgressFragment);
    }
}
