package app.transfer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.WifiService;
import app.link.LinkEvents;
import app.link.PortConfig;
import app.net.FileServer;
import app.proxy.LoadTask;
import app.proxy.StorageLock;
import app.share3.CacheDatabase;
import app.share3.ResourceGroup;
import app.share3.Row;
import app.share3.ShareMessage;
import com.jalnevo.xshare.kp.APInfo;
import app.transfer3.BaseItem;
import app.transfer3.ItemDescriptor;
import app.transfer3.PathItem;
import device.ConnectedDevice;
import device.DeviceRegistry;
import util.NameUtils;

/**
 * The transfer engine of one device sending to itself: offers, replies and pause messages go
 * through a loopback link, the bytes through the app's own file server and XTP client on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {

    private File root;
    private File received;
    private File temp;
    private WifiService appLink;

    /** The link layer for one device talking to itself, in a group of its own. */
    public static class LoopbackLink extends WifiService {
        /**
         * The registry's own device is the only member; its id is the only key that getClient and
         * findDevice accept.
         */
        final ConnectedDevice self = DeviceRegistry.getInstance();
        final APInfo group = new APInfo();

        {
            group.setGroupId(7);
        }

        @Override
        public APInfo getApInfo() {
            return group;
        }

        @Override
        public ConnectedDevice getClient(String key) {
            return self.getDeviceId().equals(key) ? self : null;
        }

        @Override
        public ConnectedDevice findDevice(String id) {
            return getClient(id);
        }

        @Override
        public List<ConnectedDevice> getDevices() {
            return Collections.singletonList(self);
        }

        @Override
        public void sendData(int code, byte[] payload, String key) {
            // Code -2 payloads are UTF-8 text handed to onMessage; any other code goes to
            // onRawData as coming from this device, synchronously on the caller's thread.
            if (code == -2) {
                LinkEvents.getSharedEvents().onMessage(new String(payload, StandardCharsets.UTF_8));
            } else {
                LinkEvents.getSharedEvents().onRawData(code, payload, self.getDeviceId());
            }
        }
    }

    /**
     * The engine on this link, its file server on a free port of 127.0.0.1, receiving into received
     * (partial files in partial). Returns the link it replaced, for leaveLoopback.
     */
    public static WifiService joinLoopback(Context context, WifiService link, final File received, final File partial) throws IOException {
        // Both services are initialised first, since the callback, the instance swap and the
        // shared listener below all use them.
        WifiService.init(context);
        TransferService.init(context);
        TransferService.setCallback(new TransferCallback() {
            // Every path is allowed, partial and cache files go under partial, and every received
            // item is placed in the received folder.
            @Override public boolean isAllowed(String path) { return true; }
            @Override public String getBaseDir() { return partial.getAbsolutePath(); }
            @Override public String getNameFor(ItemDescriptor d) { return received.getAbsolutePath(); }
            @Override public String getCacheDir() { return partial.getAbsolutePath(); }
        });
        DeviceRegistry.getInstance().setIpAddress("127.0.0.1");
        WifiService appLink = WifiService.instance;
        WifiService.instance = link;
        LinkEvents.setSharedEvents(TransferService.getInstance().connectionListener);
        // Binding port 0 picks a free port; the probe socket is closed before FileServer starts on
        // that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            PortConfig.port = probe.getLocalPort();
        }
        FileServer.getInstance().start();
        return appLink;
    }

    /**
     * Undoes joinLoopback: stops the server and clears the shared listener; the saved link is
     * restored only when non-null, and the IP is reset to empty.
     */
    public static void leaveLoopback(WifiService appLink) {
        FileServer.getInstance().stop();
        LinkEvents.setSharedEvents(null);
        if (appLink != null) {
            WifiService.instance = appLink;
        }
        DeviceRegistry.getInstance().setIpAddress("");
    }

    @Before
    public void setUp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Source and destination folders live under the app's files dir here, unlike the exchange
        // tests, which use temp folders.
        root = context.getFilesDir();
        received = new File(root, "received");
        temp = new File(root, "partial");
        appLink = joinLoopback(context, new LoopbackLink(), received, temp);
    }

    @After
    public void tearDown() {
        leaveLoopback(appLink);
    }

    @Test
    public void groupOfFileAndFolderArrivesByteIdentical() throws Exception {
        // A 300000-byte file, plus a folder holding a small file, a nested file and an empty
        // subfolder, sent as two PathItems.
        File file = write(new File(root, "out/photo.jpg"), 300000);
        File folder = new File(root, "out/album");
        File inner = write(new File(folder, "a.txt"), 1000);
        File nested = write(new File(folder, "sub/b.bin"), 70000);
        new File(folder, "empty").mkdirs();
        List<BaseItem> items = new ArrayList<>();
        items.add(new PathItem(file.getAbsolutePath()));
        items.add(new PathItem(folder.getAbsolutePath()));

        TransferService.getInstance().sendItems(items, DeviceRegistry.getInstance().getDeviceId(), 0);

        // Each title yields a send row and a receive row, matched by getDevice, so four rows are
        // expected here.
        List<TransferTask> rows = waitForDone(60000, "photo.jpg", "album");
        // Two rows must have getKind 0 and every row must end with progress 0.
        assertEquals(4, rows.size());
        int sent = 0;
        for (TransferTask row : rows) {
            assertEquals("status of " + row.getDevice(), 0, row.getProgress());
            if (row.getKind() == 0) {
                sent++;
            }
        }
        assertEquals(2, sent);
        // The folder arrives with its whole tree under received, including the empty subfolder.
        assertSame(file, new File(received, "photo.jpg"));
        assertSame(inner, new File(received, "album/a.txt"));
        assertSame(nested, new File(received, "album/sub/b.bin"));
        assertTrue(new File(received, "album/empty").isDirectory());
    }

    @Test
    public void partialFileIsResumedAtItsLength() throws Exception {
        File file = write(new File(root, "out/song.mp3"), 200000);
        String self = DeviceRegistry.getInstance().getDeviceId();
        // what an interrupted earlier receive left behind: its bytes are kept, the rest is fetched
        File partial = new File(new File(temp, NameUtils.toSafeName(self)),
                NameUtils.toSafeName(StorageLock.fileUri(file)));
        // The partial path is the partial folder, then the sender's id, then the file's URI, both
        // passed through NameUtils.toSafeName.
        partial.getParentFile().mkdirs();
        // 1000 zero bytes, which differ from the source's opening bytes, so the result shows
        // whether they were kept or fetched again.
        byte[] kept = new byte[1000];
        Files.write(partial.toPath(), kept);

        TransferService.getInstance().sendItems(
                Collections.<BaseItem>singletonList(new PathItem(file.getAbsolutePath())), self, 0);

        List<TransferTask> rows = waitForDone(60000, "song.mp3");
        assertEquals(2, rows.size());
        for (TransferTask row : rows) {
            assertEquals(0, row.getProgress());
        }
        byte[] expected = Files.readAllBytes(file.toPath());
        // Expected is the source with its first 1000 bytes replaced by the kept zeros: the receive
        // resumed at offset 1000 and fetched only the rest.
        System.arraycopy(kept, 0, expected, 0, kept.length);
        assertArrayEquals(expected, Files.readAllBytes(new File(received, "song.mp3").toPath()));
    }

    @Test
    public void pauseMessagesReachTheSideTheyAreFor() throws Exception {
        TransferService service = TransferService.getInstance();
        String peer = DeviceRegistry.getInstance().getDeviceId();
        // The same row data builds both a receive task and a send task, each on its own copy
        // through new Row(row); the value at index 12 is what getProgress reports, 10 at the
        // start.
        Row row = new Row();
        row.setValue(7L, 0);
        row.setValue(peer, 3);
        row.setValue(10, 12);
        row.setValue("item-1", 19);
        // Fully qualified, because app.transfer.TransferTask is a different class from this
        // package's TransferTask used by waitForDone.
        app.transfer.TransferTask receiving = new app.transfer.TransferTask(new Row(row), service.receiver);
        service.receiver.getOrCreateQueue(peer).addPending(receiving);
        LoadTask sending = new LoadTask(new Row(row));
        service.sender.getLoader(peer).addPending(sending);

        // sent by the peer's receiving side (t = 0): pauses what this device sends
        ShareMessage fromReceiver = new ShareMessage(0, 30, 0);
        fromReceiver.addTag("item-1");
        // The JSON goes to connectionListener.onMessage just as LoopbackLink would deliver it;
        // drain then waits until the work thread has handled it.
        service.connectionListener.onMessage(fromReceiver.toJson());
        drain(service);
        // Only the send task moves to 30; the receive task keeps its 10.
        assertEquals(30, sending.row.getProgress());
        assertEquals(10, receiving.row.getProgress());

        // sent by the peer's sending side (t = 1): pauses what this device receives
        ShareMessage fromSender = new ShareMessage(0, 30, 1);
        fromSender.addTag("item-1");
        service.connectionListener.onMessage(fromSender.toJson());
        drain(service);
        // Now the receive task moves to 30 as well.
        assertEquals(30, receiving.row.getProgress());
    }

    @Test
    public void stoppedSendGroupIsServedAgainAfterResume() throws Exception {
        TransferService service = TransferService.getInstance();
        String peer = DeviceRegistry.getInstance().getDeviceId();
        // A 100-byte file's descriptor is stored as CacheDatabase rows for this device and a new
        // group, queued for the peer, and at once cancelled by the group's session id.
        ItemDescriptor item = new PathItem(write(new File(root, "out/note.txt"), 100).getAbsolutePath()).buildTask();
        ResourceGroup group = new ResourceGroup();
        List<Row> rows = CacheDatabase.getInstance().insertItemsAndFiles(
                Collections.singletonList(item), DeviceRegistry.getInstance(), group);
        service.sender.enqueueTasks(rows, peer);
        service.sender.postCancel(group.sessionId, peer);
        drain(service);
        // the file server refuses a stopped load
        assertEquals(30, CacheDatabase.getInstance().findEntry(item.id, peer, 0).getProgress());

        // Resuming the first row's group must set its progress back to 10 and put the row back in
        // the peer's loader.
        service.resumeGroup(new TaskGroup(rows.get(0)));
        drain(service);
        assertEquals(10, CacheDatabase.getInstance().findEntry(item.id, peer, 0).getProgress());
        assertTrue(service.sender.getLoader(peer).hasId(rows.get(0).getId()));
    }

    /** Waits until the transfer thread has handled what was posted to it so far. */
    private static void drain(TransferService service) throws InterruptedException {
        // A Runnable posted to the work thread's looper runs after everything posted there before
        // it, so its countdown shows those are handled; the wait is capped at 5 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(service.workThread.getLooper()).post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void browserGetsSharedFilesOnlyWithRanges() throws Exception {
        File file = write(new File(root, "web/movie.mp4"), 5000);
        String shared = URLEncoder.encode(StorageLock.fileUri(file), "UTF-8");
        String other = URLEncoder.encode(Uri.fromFile(new File(root, "web/other.bin")).toString(), "UTF-8");
        write(new File(root, "web/other.bin"), 10);

        // Range 100-199 is inclusive: the reply must be 206 with a Content-Range over the
        // 5000-byte size and exactly bytes 100 to 199 in the body.
        byte[] reply = get("/" + shared, "Range: bytes=100-199\r\n");
        String head = new String(reply, 0, indexOfBody(reply), StandardCharsets.UTF_8);
        assertTrue(head, head.startsWith("HTTP/1.1 206"));
        assertTrue(head, head.contains("Content-Range: bytes 100-199/5000"));
        assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 100, 200),
                Arrays.copyOfRange(reply, indexOfBody(reply), reply.length));

        // A file that exists but is addressed by its Uri.fromFile form is answered with 404, while
        // the fileUri form above is served.
        assertTrue(new String(get("/" + other, ""), StandardCharsets.UTF_8).startsWith("HTTP/1.1 404"));
    }

    private static byte[] get(String path, String headers) throws IOException {
        // Sends a raw HTTP/1.1 GET with the given header lines and reads until the server closes
        // the stream; the 10-second read timeout turns a hung read into an exception.
        try (Socket socket = new Socket("127.0.0.1", PortConfig.port)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = socket.getInputStream().read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static int indexOfBody(byte[] reply) {
        // Returns the index just after the first CRLFCRLF, where the body starts; without one it
        // returns reply.length, giving an empty body.
        for (int i = 3; i < reply.length; i++) {
            if (reply[i - 3] == '\r' && reply[i - 2] == '\n' && reply[i - 1] == '\r' && reply[i] == '\n') {
                return i + 1;
            }
        }
        return reply.length;
    }

    /** The send and receive rows of the items with these titles, once all have ended (or time is up). */
    private static List<TransferTask> waitForDone(long millis, String... titles) throws InterruptedException {
        // Polls every 100 ms until there are two rows per title and none has progress 10 or 20, or
        // until millis have passed; on timeout it returns what it has, so callers' size and
        // progress assertions fail.
        List<String> wanted = Arrays.asList(titles);
        long end = System.currentTimeMillis() + millis;
        List<TransferTask> rows = new ArrayList<>();
        boolean ended;
        do {
            Thread.sleep(100);
            rows.clear();
            ended = true;
            for (TransferTask row : CacheDatabase.getInstance().queryEntries(new QueryBuilder())) {
                if (wanted.contains(row.getDevice())) {
                    rows.add(row);
                    ended &= row.getProgress() != 10 && row.getProgress() != 20;
                }
            }
        } while (!(ended && rows.size() == 2 * titles.length) && System.currentTimeMillis() < end);
        return rows;
    }

    private static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // Byte i is i * 31 + size truncated to a byte, so files of different sizes differ and
        // every offset holds its own value.
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + size);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private static void assertSame(File expected, File actual) throws IOException {
        // Checks that the file exists first, so an absent file fails with a "missing" message
        // rather than an IOException from readAllBytes.
        assertTrue(actual + " missing", actual.isFile());
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }
}
