/*
 * Runs a phone clone end to end inside Robolectric. seedOldPhone fills three TableProvider content
 * providers and a MediaStoreProvider gallery. The test then drives an old-phone PhoneCloneActivity
 * from its data page to its sending page, and receiveAndImport drives a second PhoneCloneActivity
 * through receiving and import. Both activities share one transfer engine joined to a loopback
 * link, so the permissions, the XShareApp singletons, AppStorage and the loopback must all be set
 * before any activity is built. The helpers are static and take the TemporaryFolder and provider
 * list as arguments rather than reading fields. Every provider opened goes into one list that
 * tearDown closes.
 */
package app.exchange;

import static org.junit.Assert.assertArrayEquals;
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

import app.backup.MediaStoreProvider;
import app.backup.TableProvider;
import app.core.WifiService;
import app.share2.TaskExecutor;
import app.transfer.FileTransferWorker;
import app.transfer2.TransferServiceTest;
import app.util.AppStorage;
import com.jalnevo.xshare.XShareApp;
import com.jalnevo.xshare.activity.ImportDataActivity;
import com.jalnevo.xshare.activity.PhoneCloneActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * The phone clone end to end on one engine sending to itself over 127.0.0.1: the old phone's data
 * page and sending page send its backups and camera photo, the new phone's receiving page lists them
 * and its import screen restores them into emptied (TableProvider) providers.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCloneRunTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Link that joinLoopback replaced, handed back to leaveLoopback in tearDown; it is still null
     * if the test fails before joining, which leaveLoopback tolerates.
     */
    private WifiService appLink;
    /**
     * Every TableProvider built by providers(), from both the old and the new phone's set;
     * tearDown closes all of them.
     */
    private final List<TableProvider> providers = new ArrayList<>();
    /**
     * Bytes of contact 2's photo; the import must reproduce exactly these bytes in the new phone's
     * contacts files folder.
     */
    private static final byte[] PHOTO = {(byte) 0xff, (byte) 0xd8, 9, 8, 7, 6};

    /**
     * Builds three TableProvider instances for the contacts, call_log and sms authorities, each
     * declaring the columns the clone reads and writes, and appends them to open. Only the
     * contacts provider gets a files folder, and that folder is returned so the caller can place
     * or inspect photo files. A second call builds a fresh, empty set for the same authorities,
     * which receiveAndImport relies on for the new phone.
     */
    public static File providers(TemporaryFolder tmp, List<TableProvider> open) throws Exception {
        File files = tmp.newFolder();
        Collections.addAll(open,
                Robolectric.buildContentProvider(TableProvider.class).create("com.android.contacts").get()
                        .table("contacts", "starred, photo_uri").table("raw_contacts", "account_type, account_name, starred")
                        .table("data", "contact_id, raw_contact_id, mimetype, data1, data2, data3, data4, data5, data6,"
                                + " data7, data8, data9, data10, data11, data12, data13, data14, data15")
                        .table("groups", "title, notes").files(files),
                Robolectric.buildContentProvider(TableProvider.class).create("call_log").get()
                        .table("calls", "number, date, duration, type, new, is_read"),
                Robolectric.buildContentProvider(TableProvider.class).create("sms").get()
                        .table("sms", "date, type, address, status, date_sent, protocol, subject, seen, read, body"));
        return files;
    }

    /**
     * Inserts one row from alternating column and value arguments; every value is stored as its
     * String.valueOf text, so ("_id", 1, "starred", 0) stores "1" and "0".
     */
    private static void insert(String uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), values);
    }

    /**
     * Row count for a query on uri; where may be null to count every row, and the cursor is closed
     * by try-with-resources.
     */
    private static int count(String uri, String where, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), null, where, args, null)) {
            return c.getCount();
        }
    }

    /** The app with the permissions and the SMS role that the clone asks for. */
    static Application grantedApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_SMS",
                "android.permission.READ_EXTERNAL_STORAGE");
        // The shadow RoleManager reports ROLE_SMS as held, alongside the permissions granted
        // above.
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        return app;
    }

    /** The old phone: two contacts (one with a photo), three calls, three messages; returns its camera photo. */
    public static byte[] seedOldPhone(TemporaryFolder tmp, List<TableProvider> open) throws Exception {
        // Contacts 1 and 2 each get a StructuredName data row, so the new phone can be checked by
        // name; only contact 2 has a photo_uri.
        File oldFiles = providers(tmp, open);
        insert("content://com.android.contacts/contacts", "_id", 1, "starred", 0);
        insert("content://com.android.contacts/data", "contact_id", 1, "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", "Ann");
        insert("content://com.android.contacts/contacts", "_id", 2, "starred", 0, "photo_uri", "content://com.android.contacts/contacts/2/display_photo");
        insert("content://com.android.contacts/data", "contact_id", 2, "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", "Bob");
        // The photo file is named after the photo URI's path with each '/' turned into '_', inside
        // the provider's files folder.
        Files.write(new File(oldFiles, "_contacts_2_display_photo").toPath(), PHOTO);
        for (int i = 1; i <= 3; i++) {
            // Three calls and three messages with numbers ending 1 to 3 and dates one millisecond
            // apart from one base, so every row is distinct.
            insert("content://call_log/calls", "number", "555010" + i, "date", 1700000000000L + i, "duration", i, "type", 1, "new", 0, "is_read", 1);
            insert("content://sms", "date", 1700000000000L + i, "type", 1, "address", "555020" + i, "read", 1, "seen", 1, "body", "text " + i);
        }
        // MediaStoreProvider.install registers the fake media store; the image's bytes must sit in
        // media.files under the id that addImage returns.
        MediaStoreProvider media = MediaStoreProvider.install();
        media.files = tmp.newFolder("gallery");
        // The returned 20000-byte array lets receiveAndImport compare the received
        // DCIM/Camera/a.jpg byte for byte.
        byte[] camera = new byte[20000];
        Arrays.fill(camera, (byte) 7);
        Files.write(new File(media.files, String.valueOf(media.addImage("a.jpg", camera.length, 1699963200000L, "7", "Camera"))).toPath(), camera);
        return camera;
    }

    /**
     * The new phone's receiving page lists the arrivals (the photo back in its album) and its import
     * screen restores them into emptied providers.
     */
    static void receiveAndImport(PhoneCloneActivity newPhone, byte[] camera, TemporaryFolder tmp, List<TableProvider> open) throws Exception {
        // The receiving page is the activity's current fragment once setup has run; the cast fails
        // if another page is showing.
        ExchangeFragment receiving = (ExchangeFragment) newPhone.currentFragment;
        File photo = new File(FileTransferWorker.externalStorageRoot, "DCIM/Camera/a.jpg");
        // Polls up to 600 idle() rounds, each sleeping 50 ms of real time, until sessionState
        // leaves 0 and the photo exists under externalStorageRoot in its album path.
        for (int i = 0; i < 600 && (receiving.sessionState == 0 || !photo.isFile()); i++) idle();
        // The tree listing is only the failure message: every path and size under the temp root,
        // to show where the photo went if the bytes differ.
        assertArrayEquals(tree(tmp.getRoot()), camera, Files.readAllBytes(photo.toPath()));
        assertEquals(1, receiving.sessionState);
        // Three items must be in importState 1, matching the three categories the import screen
        // reports on below.
        int ready = 0;
        for (ExchangeFragment.ImportItem item : receiving.items) ready += item.importState == 1 ? 1 : 0;
        assertEquals(3, ready);

        // an import screen left without a result offers the import again
        receiving.actionButton.performClick();
        // Feeds RESULT_CANCELED back for the started import request; the button must be enabled
        // again and no item may have reached importState 2.
        shadowOf(newPhone).receiveResult(shadowOf(newPhone).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(receiving.actionButton.isEnabled());
        for (ExchangeFragment.ImportItem item : receiving.items) assertTrue(item.importState != 2);

        // The empty providers are registered only now, after the old phone's data was sent, so the
        // import writes into tables holding none of the seeded rows.
        File newFiles = providers(tmp, open);
        receiving.actionButton.performClick();
        Intent request = shadowOf(newPhone).getNextStartedActivityForResult().intent;
        // The import activity is built from the exact intent the page started, then idled up to
        // 200 rounds until it finishes itself.
        ActivityController<ImportDataActivity> importing = Robolectric.buildActivity(ImportDataActivity.class, request).setup();
        for (int i = 0; i < 200 && !importing.get().isFinishing(); i++) idle();
        Intent result = shadowOf(importing.get()).getResultIntent();
        // Each category's result extra must be 0; the default is -1, so a missing extra fails as
        // well.
        assertEquals(0, result.getIntExtra("contact", -1));
        assertEquals(0, result.getIntExtra("call-log", -1));
        assertEquals(0, result.getIntExtra("sms", -1));
        // Two raw contacts and one "Bob" name row show both contacts were restored once each; the
        // call and sms counts match the three seeded rows of each.
        assertEquals(2, count("content://com.android.contacts/raw_contacts", null));
        assertEquals(1, count("content://com.android.contacts/data", "data1 = ?", "Bob"));
        assertEquals(3, count("content://call_log/calls", null));
        assertEquals(3, count("content://sms", null));
        // Exactly one photo file must land in the new contacts files folder, whatever its name,
        // holding PHOTO.
        String[] photos = newFiles.list();
        assertEquals(1, photos.length);
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(newFiles, photos[0]).toPath()));
    }

    /**
     * Lists every path under dir with its length, one per line; used only as an assertion message.
     */
    private static String tree(File dir) throws Exception {
        try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
            return s.map(p -> p + ":" + p.toFile().length()).collect(java.util.stream.Collectors.joining("\n"));
        }
    }

    @After
    public void tearDown() {
        // Restores the link and stops the file server, then shuts down the shared executor and
        // clears its singleton so the next test builds a new one, then closes the providers.
        TransferServiceTest.leaveLoopback(appLink);
        TaskExecutor.getInstance().getExecutor().shutdown();
        TaskExecutor.instance = null;
        for (TableProvider provider : providers) provider.close();
    }

    @Test
    public void oldPhoneDataArrivesAndIsImportedOnTheNewPhone() throws Exception {
        Application app = grantedApp();
        // The app singletons must point at this Robolectric application before any activity or
        // service reads them.
        XShareApp.appContext = XShareApp.context = XShareApp.instance = (XShareApp) app;
        AppStorage.internalDir = tmp.newFolder("internal");
        // Sender and receiver are the same engine; received and partial are the receive side's
        // final and in-progress folders.
        appLink = TransferServiceTest.joinLoopback(app, new TransferServiceTest.LoopbackLink(), tmp.newFolder("received"), tmp.newFolder("partial"));

        byte[] camera = seedOldPhone(tmp, providers);

        // the old phone picks every category and confirms; its sending page sends them
        PhoneCloneActivity oldPhone = Robolectric.buildActivity(PhoneCloneActivity.class,
                new Intent(app, PhoneCloneActivity.class).putExtra("groupRole", 2)).setup().get();
        // Extra groupRole 2 builds the old-phone side with its OldPrepare data fragment; groupRole
        // 1 below builds the new-phone side.
        OldPhoneDataFragment data = (OldPhoneDataFragment) oldPhone.getSupportFragmentManager().findFragmentByTag("OldPrepare");
        // Waits up to 100 idle rounds for the confirm button to be enabled before the items are
        // touched.
        for (int i = 0; i < 100 && !data.confirmButton.isEnabled(); i++) idle();
        for (OldPhoneDataFragment.TransferItem item : data.items) item.selected = true;
        // updateSummary runs after the direct writes to selected, so the page's summary reflects
        // every item before confirming.
        data.updateSummary();
        data.confirmButton.performClick();
        idle();
        // One idle round after confirming must have moved the activity to the sending page.
        assertTrue(oldPhone.currentFragment instanceof ExchangeProgressFragment);

        // the new phone's receiving page lists the arrivals; the photo goes back to its album
        PhoneCloneActivity newPhone = Robolectric.buildActivity(PhoneCloneActivity.class,
                new Intent(app, PhoneCloneActivity.class).putExtra("groupRole", 1)).setup().get();
        receiveAndImport(newPhone, camera, tmp, providers);
    }

    /**
     * One waiting step: the real sleep gives the background transfer threads time to run, then the
     * main looper's clock advances 50 ms so posted and delayed UI work runs.
     */
    static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
