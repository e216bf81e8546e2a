/*
 * Runs the old phone and the new phone in one process. The old phone's classes are loaded a second
 * time through a copy class loader, so its statics (WifiService, PortConfig, the context fields)
 * are separate from this side's, and this side reaches them only through reflection in old(). The
 * steps run in a fixed order: start the old phone's group, wait for its link, set up the new phone
 * on the same port, join from the parsed link, fire network callbacks until each side lists the
 * other, then open the clone as role 1. After that the old phone sends, and the three backups are
 * compared byte for byte. tearDown stops both sides and waits until each reports its group
 * stopped.
 */
package app.exchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import app.backup.BackupCategory;
import app.backup.BackupHelper;
import app.backup.FileItem;
import app.backup.FileManager;
import app.backup.TableProvider;
import app.core.ApConfig;
import app.core.HotspotEntry;
import app.core.WifiService;
import app.link.PortConfig;
import app.net.FileServer;
import app.share2.TaskExecutor;
import app.share2.WebServerSetup;
import app.transfer2.TransferCallback;
import app.transfer2.TransferService;
import app.transfer3.ItemDescriptor;
import app.util.ApLinks;
import app.util.AppStorage;
import app.wifi.NetworkUtils;
import com.jalnevo.xshare.XShareApp;
import com.jalnevo.xshare.activity.PhoneCloneActivity;
import com.jalnevo.xshare.activity.StartAPActivityTest;
import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APState;
import startup.AppInitializer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone clone between two engines on 127.0.0.1: the old phone (its own copy of the app's
 * classes, see WifiServiceTest.AppCopyLoader) starts a clone group of type 1, so it owns the group;
 * this side joins it as the new phone, receives the old phone's backups and camera photo over the
 * link and its file port, and imports them through its receiving and import screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCloneJoinRun {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<TableProvider> providers = new ArrayList<>();
    /**
     * The OldPhone class as loaded by the copy loader. It stays null if the test fails before
     * loading it, and tearDown then skips the old-phone steps.
     */
    private Class<?> oldPhone;

    /** The old phone: runs in the copy class loader. */
    public static class OldPhone {
        /**
         * Allows every path and uses partial as both base and cache dir; getNameFor returns
         * received for every descriptor. It touches no statics, so this side can call it directly
         * too.
         */
        static TransferCallback folders(String received, String partial) {
            return new TransferCallback() {
                @Override public boolean isAllowed(String path) { return true; }
                @Override public String getBaseDir() { return partial; }
                @Override public String getNameFor(ItemDescriptor d) { return received; }
                @Override public String getCacheDir() { return partial; }
            };
        }

        /** Started as the app starts, then "old phone, start": a group that it owns. */
        public static void start(Context context, int port, String internal, String partial) {
            XShareApp.appContext = XShareApp.context = context;
            // Both sides use the loopback interface and share one port, set before any service
            // starts.
            NetworkUtils.overrideIface = "lo";
            PortConfig.port = port;
            WifiService.init(context);
            AppInitializer.init(null);
            AppStorage.internalDir = new File(internal);
            // On the old side both arguments are partial, because that side only sends.
            TransferService.setCallback(folders(partial, partial));
            WifiService service = WifiService.getInstance();
            service.execute(service.createRequest(new ApConfig().setPriority(1)));
        }

        public static String link() {
            APInfo info = WifiService.getInstance().getApInfo();
            // Null until the group's info exists; the test polls on this.
            return info == null ? null : ApLinks.buildApLink(info);
        }

        public static int peers() {
            return WifiService.getInstance().getDevices().size();
        }

        /** What the clone sends: the backups of contacts, call log and SMS and the camera photos. */
        public static void send(Context context) {
            List<FileItem> items = new ArrayList<>();
            items.add(BackupHelper.backupContacts(context));
            items.add(BackupHelper.backupCallLog(context));
            items.add(BackupHelper.backupSms(context));
            // Flattens the camera photos from every date category into the same list as the three
            // backups.
            for (BackupCategory day : FileManager.loadPhotoDates(context).getCategories()) {
                items.addAll(day.getItems());
            }
            WebServerSetup.sendSortedItems(items);
        }

        /**
         * Stops the same services tearDown stops on this side, but the copy loader's instances of
         * them.
         */
        public static void stop() {
            WifiService.getInstance().stopAll();
            FileServer.getInstance().stop();
            TaskExecutor.getInstance().getExecutor().shutdown();
        }

        public static boolean stopped() {
            return WifiService.getState() == APState.STATE_GROUP_STOPPED;
        }
    }

    /**
     * Invokes the first public static method on the copied OldPhone with a matching name and
     * argument count; overloads with the same count are not told apart. Boxed ints are unboxed by
     * invoke, and reflection failures are rethrown unchecked.
     */
    private Object old(String method, Object... args) {
        try {
            for (Method m : oldPhone.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(null, args);
            }
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void tearDown() throws Exception {
        WifiService.getInstance().stopAll();
        FileServer.getInstance().stop();
        TaskExecutor.getInstance().getExecutor().shutdown();
        TaskExecutor.instance = null;
        // The old phone is stopped after this side, and only if its class was loaded.
        if (oldPhone != null) {
            old("stop");
            StartAPActivityTest.await("old phone stopped", () -> (Boolean) old("stopped"));
        }
        StartAPActivityTest.await("new phone stopped", () -> WifiService.getState() == APState.STATE_GROUP_STOPPED);
        // Providers are closed last, after both engines have stopped.
        for (TableProvider provider : providers) provider.close();
    }

    @Test
    public void oldPhoneGroupIsJoinedAndItsDataIsImportedOnTheNewPhone() throws Exception {
        Application app = PhoneCloneRunTest.grantedApp();
        // The returned camera bytes are passed to receiveAndImport to check the imported photo.
        byte[] camera = PhoneCloneRunTest.seedOldPhone(tmp, providers);
        int port;
        // Port 0 picks a free port; the probe socket is closed at once so the old phone's file
        // server can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }

        // one port for both: the new phone fetches from the old phone's address at its own PortConfig.port
        // (HttpClient); the old phone's file server binds it first, so the new phone's (serving nothing here) can't
        oldPhone = new app.core.WifiServiceTest.AppCopyLoader(getClass().getClassLoader()).loadClass(OldPhone.class.getName());
        File sent = tmp.newFolder("old-internal");
        // sent becomes the old phone's internal dir, and the final check reads the backups from it
        // by file name.
        old("start", app, port, sent.getPath(), tmp.newFolder("old-partial").getPath());
        StartAPActivityTest.startGroupReport("AndroidShare_4821", "pw-48213");
        // Polls the old phone until it can build its group link.
        StartAPActivityTest.await("group link", () -> old("link") != null);

        // the new phone, started as the app starts, joins the group from its QR link
        NetworkUtils.overrideIface = "lo";
        // Same port as the old phone, so the new phone's fetches reach the old phone's file
        // server.
        PortConfig.port = port;
        AppInitializer.init(null);
        File received = tmp.newFolder("received");
        // Received items are named under received; partial data goes to its own folder.
        TransferService.setCallback(OldPhone.folders(received.getPath(), tmp.newFolder("partial").getPath()));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Joins through a task built from the old phone's link, parsed back into its AP info.
        WifiService.getInstance().execute(WifiService.getInstance().createTask(
                new HotspotEntry(ApLinks.parseApInfo((String) old("link")), true)));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Callbacks already answered, so each NetworkStateCallback gets onAvailable only once
        // across polls.
        List<ConnectivityManager.NetworkCallback> told = new ArrayList<>();
        StartAPActivityTest.await("joined, each listing the other", () -> {
            // Iterates over a copy so callbacks that change the registered set during onAvailable
            // don't disturb the loop.
            for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                if (cb.getClass().getName().endsWith("NetworkStateCallback") && !told.contains(cb)) {
                    told.add(cb);
                    cb.onAvailable(ShadowNetwork.newInstance(100));
                }
            }
            // Done only when this side has joined and lists a device, and the old side also lists
            // at least one peer.
            return WifiService.getState() == APState.STATE_GROUP_JOINED && !WifiService.getInstance().getDevices().isEmpty()
                    && (Integer) old("peers") > 0;
        });
        // type 1 and not the owner: MainActivity.onActivityResult opens the clone as the new phone
        APInfo group = WifiService.getInstance().getApInfo();
        // Group type 1 and not the owner: the case the clone opens as the new phone, hence
        // groupRole 1 below.
        assertEquals(1, group.mGroupType);
        assertFalse(group.mIsGroupOwner);
        PhoneCloneActivity newPhone = Robolectric.buildActivity(PhoneCloneActivity.class,
                new Intent(app, PhoneCloneActivity.class).putExtra("groupRole", 1)).setup().get();

        // The old phone backs up its contacts, call log and SMS, then sends them with its photos.
        old("send", app);
        PhoneCloneRunTest.receiveAndImport(newPhone, camera, tmp, providers);
        // On the old side the backups sit flat in sent by file name; on the new side they sit
        // under received at the given relative paths.
        for (String name : new String[]{"contact/contacts.xvf", "call-log.xcf", "sms.xsf"}) {
            assertArrayEquals(name, Files.readAllBytes(new File(sent, new File(name).getName()).toPath()),
                    Files.readAllBytes(new File(received, name).toPath()));
        }
    }
}
