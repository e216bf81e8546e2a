package app.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import app.util.AppStorage;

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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The contacts, call-log and SMS providers are TableProvider test doubles backed by SQLite. */
@RunWith(RobolectricTestRunner.class)
public class BackupHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ContentResolver resolver;
    private final List<TableProvider> providers = new ArrayList<>();
    private static final byte[] PHOTO = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5};

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        XShareApp.appContext = XShareApp.context = app;
        AppStorage.internalDir = tmp.newFolder("internal");
        resolver = app.getContentResolver();
    }

    @After
    public void closeProviders() {
        for (TableProvider provider : providers) provider.close();
    }

    /** The photo files of the contacts provider go to files. */
    private void registerProviders(File files) {
        String data = "contact_id, raw_contact_id, mimetype, data1, data2, data3, data4, data5, data6, data7, data8,"
                + " data9, data10, data11, data12, data13, data14, data15";
        Collections.addAll(providers,
                Robolectric.buildContentProvider(TableProvider.class).create("com.android.contacts").get()
                        .table("contacts", "starred, photo_uri").table("raw_contacts", "account_type, account_name, starred INTEGER")
                        .table("data", data).table("groups", "title, notes").files(files),
                Robolectric.buildContentProvider(TableProvider.class).create("call_log").get()
                        .table("calls", "number, date, duration, type, new, is_read"),
                Robolectric.buildContentProvider(TableProvider.class).create("sms").get()
                        .table("sms", "date, type, address, status, date_sent, protocol, subject, seen, read, body"));
    }

    private void insert(String uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
        }
        resolver.insert(Uri.parse(uri), values);
    }

    private void seed(File files) throws Exception {
        String data = "content://com.android.contacts/data";
        insert("content://com.android.contacts/groups", "_id", 5, "title", "Friends");
        insert("content://com.android.contacts/contacts", "_id", 1, "starred", 1);
        insert(data, "contact_id", 1, "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", "Ann Lee", "data2", "Ann", "data3", "Lee");
        insert(data, "contact_id", 1, "mimetype", "vnd.android.cursor.item/phone_v2", "data1", "+15550101", "data2", 2);
        insert(data, "contact_id", 1, "mimetype", GroupMembership.CONTENT_ITEM_TYPE, "data1", 5);
        String photoUri = "content://com.android.contacts/contacts/2/display_photo";
        insert("content://com.android.contacts/contacts", "_id", 2, "starred", 0, "photo_uri", photoUri);
        insert(data, "contact_id", 2, "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", "Bob", "data2", "Bob");
        insert(data, "contact_id", 2, "mimetype", "vnd.android.cursor.item/phone_v2", "data1", "777", "data2", 0, "data3", "Boat");
        insert(data, "contact_id", 2, "mimetype", "vnd.android.cursor.item/email_v2", "data1", "bob@example.org", "data2", 1);
        try (OutputStream out = new FileOutputStream(new File(files, "_contacts_2_display_photo"))) {
            out.write(PHOTO);
        }
        for (int i = 1; i <= 3; i++) {
            insert("content://call_log/calls", "number", "+1555010" + i, "date", 1700000000000L + i, "duration", 10 * i, "type", i, "new", 0, "is_read", 1);
            insert("content://sms", "date", 1700000000000L + i, "type", i % 2 + 1, "address", "+1555020" + i, "read", 1, "seen", 1, "body", "message " + i);
        }
    }

    /** Every row but _id, data rows keyed by contact name, membership by group title. */
    private List<String> rows(String uri) {
        Map<String, String> names = new HashMap<>();
        Map<String, String> groups = new HashMap<>();
        if (uri.endsWith("/data")) {
            try (Cursor c = resolver.query(Uri.parse("content://com.android.contacts/groups"), null, null, null, null)) {
                while (c.moveToNext()) groups.put(c.getString(0), c.getString(1));
            }
        }
        List<String[]> raw = new ArrayList<>();
        try (Cursor c = resolver.query(Uri.parse(uri), null, null, null, null)) {
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
                row[0] = null;
                raw.add(row);
                if (uri.endsWith("/data") && StructuredName.CONTENT_ITEM_TYPE.equals(row[3])) names.put(row[1], row[4]);
            }
        }
        List<String> out = new ArrayList<>();
        for (String[] row : raw) {
            if (uri.endsWith("/data")) {
                row[1] = names.get(row[1]);
                row[2] = null;
                if (GroupMembership.CONTENT_ITEM_TYPE.equals(row[3])) row[4] = groups.get(row[4]);
            }
            out.add(Arrays.toString(row));
        }
        Collections.sort(out);
        return out;
    }

    private String value(String table, String column, String where, String arg) {
        try (Cursor c = resolver.query(Uri.parse("content://com.android.contacts/" + table), new String[]{column}, where + "=?", new String[]{arg}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private void grantAll() {
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_SMS");
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
    }

    @Test
    public void backupRestoredIntoEmptyProvidersGivesBackTheSameRows() throws Exception {
        grantAll();
        registerProviders(tmp.newFolder());
        seed(providers.get(0).files);
        BackupResult contacts = BackupHelper.backupContacts(app);
        BackupResult calls = BackupHelper.backupCallLog(app);
        BackupResult sms = BackupHelper.backupSms(app);
        assertEquals(8, contacts.getType());
        assertEquals(2, contacts.count);
        assertEquals(9, calls.getType());
        assertEquals(3, calls.count);
        assertEquals(10, sms.getType());
        assertEquals(3, sms.count);
        assertEquals(new File(contacts.path).length() + PHOTO.length, contacts.getSize());
        // sent as one folder (contacts.xvf + photo) and two files, under the new phone's kinds 6/7/8
        assertEquals(6, ((ContactBackupResult) contacts).toItem().ownerId);
        assertEquals(2, ((ContactBackupResult) contacts).toItem().children.size());
        assertEquals(7, ((CallLogBackupResult) calls).toItem().fileType);
        assertEquals(8, ((SmsBackupResult) sms).toItem().fileType);
        List<String> data = rows("content://com.android.contacts/data");
        List<String> callRows = rows("content://call_log/calls");
        List<String> smsRows = rows("content://sms");

        File restoredFiles = tmp.newFolder();
        registerProviders(restoredFiles);
        assertEquals(0, BackupHelper.restoreContacts(new File(contacts.path).getParent(), app, null));
        assertEquals(0, BackupHelper.restoreCallLog(calls.path, app, null));
        assertEquals(0, BackupHelper.restoreSms(sms.path, app, null));

        assertEquals(data, rows("content://com.android.contacts/data"));
        assertEquals(callRows, rows("content://call_log/calls"));
        assertEquals(smsRows, rows("content://sms"));
        String bobRawId = value("data", "raw_contact_id", "data1", "Bob");
        assertEquals(value("raw_contacts", "_id", "starred", "1"), value("data", "raw_contact_id", "data1", "Ann Lee"));
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(restoredFiles, "_raw_contacts_" + bobRawId + "_display_photo").toPath()));
    }

    @Test
    public void restoreWithoutPermissionReportsDeniedAndABadFileReportsError() throws Exception {
        File dir = tmp.newFolder();
        assertEquals(1, BackupHelper.restoreContacts(dir.getPath(), app, null));
        assertEquals(1, BackupHelper.restoreCallLog(new File(dir, "call-log.xcf").getPath(), app, null));
        assertEquals(1, BackupHelper.restoreSms(new File(dir, "sms.xsf").getPath(), app, null));

        grantAll();
        assertEquals(2, BackupHelper.restoreContacts(dir.getPath(), app, null));
        File bad = new File(dir, "sms.xsf");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("<X-SHORT-MSG COUNT='1'><X-SMS".getBytes());
        }
        assertEquals(2, BackupHelper.restoreSms(bad.getPath(), app, null));
    }
}
