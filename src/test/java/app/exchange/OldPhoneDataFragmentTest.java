package app.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import app.backup.FileItem;
import app.backup.MediaRepository;
import app.share2.TaskExecutor;
import app.backup.MediaStoreProvider;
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

    private Application app;

    /** A fresh TaskExecutor for the next test: no pool threads of this one left behind. */
    @After
    public void stopExecutor() {
        TaskExecutor.getInstance().getExecutor().shutdown();
        TaskExecutor.instance = null;
    }

    /** Grants left behind change what later tests in the same sandbox see. */
    @After
    public void revoke() {
        shadowOf(app).denyPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_SMS",
                "android.permission.READ_EXTERNAL_STORAGE");
    }

    private void insert(String uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        app.getContentResolver().insert(Uri.parse(uri), values);
    }

    @Test
    public void listsTheSeededCategoriesAndQueuesTheSelectedOnesOnConfirm() throws Exception {
        app = RuntimeEnvironment.getApplication();
        XShareApp.appContext = XShareApp.context = XShareApp.instance = (XShareApp) app;
        AppStorage.internalDir = tmp.newFolder();
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_SMS",
                "android.permission.READ_EXTERNAL_STORAGE");
        Robolectric.buildContentProvider(TableProvider.class).create("com.android.contacts").get()
                .table("contacts", "starred, photo_uri").table("groups", "title, notes")
                .table("data", "contact_id, mimetype, data1, data2, data3, data4, data5, data6, data7, data8, data9,"
                        + " data10, data11, data12, data13, data14, data15");
        Robolectric.buildContentProvider(TableProvider.class).create("call_log").get()
                .table("calls", "number, date, duration, type, new, is_read");
        Robolectric.buildContentProvider(TableProvider.class).create("sms").get()
                .table("sms", "date, type, address, status, date_sent, protocol, subject, seen, read, body");
        MediaStoreProvider.install().addImage("a.jpg", 20000, 1699963200000L, "7", "Camera");
        for (int i = 1; i <= 3; i++) {
            if (i < 3) {
                insert("content://com.android.contacts/contacts", "_id", i, "starred", 0);
                insert("content://com.android.contacts/data", "contact_id", i, "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", "Name " + i);
            }
            insert("content://call_log/calls", "number", "555010" + i, "date", 1700000000000L + i, "duration", i, "type", 1, "new", 0, "is_read", 1);
            insert("content://sms", "date", 1700000000000L + i, "type", 1, "address", "555020" + i, "read", 1, "seen", 1, "body", "text " + i);
        }

        PhoneCloneActivity activity = Robolectric.buildActivity(PhoneCloneActivity.class,
                new Intent(app, PhoneCloneActivity.class).putExtra("groupRole", 2)).setup().get();
        OldPhoneDataFragment page = (OldPhoneDataFragment) activity.getSupportFragmentManager().findFragmentByTag("OldPrepare");
        for (int i = 0; i < 100 && !page.confirmButton.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(page.confirmButton.isEnabled());
        List<String> rows = new ArrayList<>();
        for (OldPhoneDataFragment.TransferItem item : page.items) {
            rows.add(item.type + ":" + item.getCountLabel());
        }
        assertEquals("[3:1/1, 5:1/1, 8:2, 10:3, 9:3]", rows.toString());
        assertEquals(page.items.size(), page.categoryList.getAdapter().getItemCount());

        // the photos row opens the explorer; unticking the photo there leaves the row at 0 of 1
        page.categoryList.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        CloneExplorerActivity explorer = Robolectric.buildActivity(CloneExplorerActivity.class, open).setup().get();
        ResourceFragment photos = (ResourceFragment) explorer.getSupportFragmentManager().findFragmentByTag("INBOX");
        InboxActivityTest.waitFor(() -> photos.recyclerView.findViewHolderForAdapterPosition(1) != null);
        photos.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.select_click).performClick();
        InboxActivityTest.waitFor(() -> MediaRepository.getInstance().countByType(3) == 0);
        explorer.findViewById(R.id.btn_sure).performClick();
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0/1", page.items.get(0).getCountLabel());

        // the SMS row is left out, and the photo was unticked in the explorer: they are not queued
        for (OldPhoneDataFragment.TransferItem item : page.items) item.selected = item.type != 10;
        page.updateSummary();
        page.confirmButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> queued = new ArrayList<>();
        for (FileItem item : ExchangeProgressFragment.pendingItems) {
            queued.add(item.getType());
        }
        assertEquals("[5, 8, 9]", queued.toString());
        assertTrue(activity.currentFragment instanceof ExchangeProgressFragment);
    }
}
