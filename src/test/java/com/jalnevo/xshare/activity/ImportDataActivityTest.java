/*
 * Exercises the import of received backup files into the providers. setUp seeds provider data
 * through PhoneCloneRunTest, writes contact, call-log and SMS backups with BackupHelper, and then
 * installs empty providers. The test starts ImportDataActivity with the three paths, cancels the
 * permission screen it opens, and polls until the activity finishes with RESULT_OK. The result
 * then marks SMS with 1 and the other two with 0, and the providers hold the imported contacts and
 * calls but no messages. The @After method shuts down and drops the shared TaskExecutor and closes
 * every provider, so nothing outlives the test.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.backup.BackupHelper;
import app.share2.TaskExecutor;
import app.backup.TableProvider;
import app.exchange.PhoneCloneRunTest;
import app.util.AppStorage;
import app.util.PermissionChecker;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Received backup files go through ImportDataActivity into the (TableProvider) providers. */
@RunWith(RobolectricTestRunner.class)
public class ImportDataActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private String contacts, calls, sms;
    /**
     * Filled by both PhoneCloneRunTest calls in setUp, seeded and empty providers alike, and every
     * entry is closed after the test.
     */
    private final List<TableProvider> providers = new ArrayList<>();

    private int count(String uri) {
        // The query has no projection or filter, so the count is every row the provider returns
        // for that URI.
        try (Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            return c.getCount();
        }
    }

    /** A fresh TaskExecutor for the next test: no pool threads of this one left behind. */
    @After
    public void stopExecutor() {
        // The executor is shut down before the field is cleared; once the instance is dropped, its
        // threads would otherwise keep running with no handle left to stop them.
        TaskExecutor.getInstance().getExecutor().shutdown();
        TaskExecutor.instance = null;
        for (TableProvider provider : providers) provider.close();
    }

    /** The old phone's backup files (PhoneCloneRunTest's seeding), then emptied providers. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both static context fields point at the Robolectric application, so code that reaches
        // the app through them runs against the test environment.
        XShareApp.appContext = XShareApp.context = app;
        // Internal storage is redirected into the temporary folder, so the backups written below
        // are removed with it.
        AppStorage.internalDir = tmp.newFolder("internal");
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_SMS");
        PhoneCloneRunTest.seedOldPhone(tmp, providers);
        // For contacts the parent folder of the backup file is passed on, while the call log and
        // SMS pass the file path itself.
        contacts = new File(BackupHelper.backupContacts(app).path).getParent();
        calls = BackupHelper.backupCallLog(app).path;
        sms = BackupHelper.backupSms(app).path;
        // The second call runs after the backups are written and leaves the targets empty, so the
        // counts after the import come only from the backup files.
        PhoneCloneRunTest.providers(tmp, providers);
    }

    /** The import runs on TaskExecutor's threads and posts its result to the main looper. */
    private Activity waitForResult(Activity activity) throws InterruptedException {
        // Each round sleeps 50 ms of real time so the pool threads can work, then advances the
        // main looper 100 ms so that results they posted are handled; there are at most 100
        // rounds.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return activity;
    }

    @Test
    public void withoutTheSmsRoleSmsIsReportedDeniedAndTheRestImported() throws Exception {
        Intent in = new Intent(app, ImportDataActivity.class).putExtra("contact", contacts).putExtra("call-log", calls).putExtra("sms", sms);
        Activity activity = Robolectric.buildActivity(ImportDataActivity.class, in).setup().get();
        // not the default SMS app: the permission screen is asked for the SMS role, contacts and call log
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<PermissionChecker.PermissionItem> items = request.getParcelableArrayListExtra("items");
        assertEquals(3, items.get(0).type);
        assertEquals(5, items.get(1).type);
        assertEquals(app.getString(R.string.exchange_contact_prompt), items.get(1).getLabel());
        assertEquals(2, items.get(2).type);
        // The permission screen is cancelled rather than granted, and the import still goes ahead
        // with what it is allowed to do.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

        Intent result = shadowOf(waitForResult(activity)).getResultIntent();
        // The per-category codes are read from the result extras, and a default of -1 would show
        // that an extra is missing.
        assertEquals(1, result.getIntExtra("sms", -1));
        assertEquals(0, result.getIntExtra("contact", -1));
        assertEquals(0, result.getIntExtra("call-log", -1));
        // Two raw contacts and three calls come from the seeded old-phone data, while the SMS
        // table stays empty.
        assertEquals(2, count("content://com.android.contacts/raw_contacts"));
        assertEquals(3, count("content://call_log/calls"));
        assertEquals(0, count("content://sms"));
    }
}
