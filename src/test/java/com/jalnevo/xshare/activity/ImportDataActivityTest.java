package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import app.backup.BackupHelper;
import app.share2.TaskExecutor;
import app.backup.TableProvider;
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

/** Received backup files go through ImportDataActivity into the (TableProvider) providers. */
@RunWith(RobolectricTestRunner.class)
public class ImportDataActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private String contacts, calls, sms;

    private void providers() {
        Robolectric.buildContentProvider(TableProvider.class).create("com.android.contacts").get()
                .table("contacts", "starred, photo_uri").table("raw_contacts", "account_type, account_name, starred")
                .table("data", "contact_id, raw_contact_id, mimetype, data1, data2, data3, data4, data5, data6, data7,"
                        + " data8, data9, data10, data11, data12, data13, data14, data15")
                .table("groups", "title, notes");
        Robolectric.buildContentProvider(TableProvider.class).create("call_log").get()
                .table("calls", "number, date, duration, type, new, is_read");
        Robolectric.buildContentProvider(TableProvider.class).create("sms").get()
                .table("sms", "date, type, address, status, date_sent, protocol, subject, seen, read, body");
    }

    private void insert(String uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        app.getContentResolver().insert(Uri.parse(uri), values);
    }

    private int count(String uri) {
        try (Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            return c.getCount();
        }
    }

    /** A fresh TaskExecutor for the next test: no pool threads of this one left behind. */
    @After
    public void stopExecutor() {
        TaskExecutor.getInstance().getExecutor().shutdown();
        TaskExecutor.instance = null;
    }

    /** The old phone's backup files, made from two contacts, three calls and three messages. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        XShareApp.appContext = XShareApp.context = app;
        AppStorage.internalDir = tmp.newFolder("internal");
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_SMS");
        providers();
        for (int i = 1; i <= 3; i++) {
            if (i < 3) {
                insert("content://com.android.contacts/contacts", "_id", i, "starred", 0);
                insert("content://com.android.contacts/data", "contact_id", i, "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", "Name " + i);
            }
            insert("content://call_log/calls", "number", "555010" + i, "date", 1700000000000L + i, "duration", i, "type", 1, "new", 0, "is_read", 1);
            insert("content://sms", "date", 1700000000000L + i, "type", 1, "address", "555020" + i, "read", 1, "seen", 1, "body", "text " + i);
        }
        contacts = new File(BackupHelper.backupContacts(app).path).getParent();
        calls = BackupHelper.backupCallLog(app).path;
        sms = BackupHelper.backupSms(app).path;
        providers();
    }

    /** The import runs on TaskExecutor's threads and posts its result to the main looper. */
    private Activity waitForResult(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return activity;
    }

    @Test
    public void importsEachFileAndReportsDeniedSmsUntilTheAppIsTheDefaultSmsApp() throws Exception {
        Intent in = new Intent(app, ImportDataActivity.class).putExtra("contact", contacts).putExtra("call-log", calls).putExtra("sms", sms);
        Activity activity = Robolectric.buildActivity(ImportDataActivity.class, in).setup().get();
        // not the default SMS app: the permission screen is asked for the SMS role, contacts and call log
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<PermissionChecker.PermissionItem> items = request.getParcelableArrayListExtra("items");
        assertEquals(3, items.get(0).type);
        assertEquals(5, items.get(1).type);
        assertEquals(app.getString(R.string.exchange_contact_prompt), items.get(1).getLabel());
        assertEquals(2, items.get(2).type);
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

        Intent result = shadowOf(waitForResult(activity)).getResultIntent();
        assertEquals(1, result.getIntExtra("sms", -1));
        assertEquals(0, result.getIntExtra("contact", -1));
        assertEquals(0, result.getIntExtra("call-log", -1));
        assertEquals(2, count("content://com.android.contacts/raw_contacts"));
        assertEquals(3, count("content://call_log/calls"));
        assertEquals(0, count("content://sms"));

        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        activity = Robolectric.buildActivity(ImportDataActivity.class, new Intent(app, ImportDataActivity.class).putExtra("sms", sms)).setup().get();
        assertEquals(0, shadowOf(waitForResult(activity)).getResultIntent().getIntExtra("sms", -1));
        assertEquals(3, count("content://sms"));
    }
}
