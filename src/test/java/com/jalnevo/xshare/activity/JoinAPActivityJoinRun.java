/*
 * Drives a join from the scan to the returned group. Host is loaded through a copying class
 * loader, so it has its own statics and its own WifiService. It starts a group, exposes the
 * group's QR link, and records state events, and the test reaches it only by reflection through
 * host(). The joining side opens JoinAPActivity, answers the checklist if it appears, gives
 * ScanQRActivity a bitmap of the link, and passes the scan result back. It then marks each new
 * NetworkStateCallback as available until JoinAPActivity finishes with the group. The @After
 * method brings both services down, waiting for each to report that it has stopped.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.jalnevo.xshare.XShareApp;
import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.WifiServiceTest.AppCopyLoader;
import app.core.ApConfig;
import app.core.WifiCallback;
import app.core.WifiService;
import app.util.ApLinks;
import app.util.QrUtils;
import app.wifi.NetworkUtils;

/**
 * Run by pom.xml's join-run execution in a JVM of its own: in one JVM after a test whose engine
 * hosted a group (StartAP/Invite tests), this engine's join is not reached.
 * A second phone (its own copy of the app's classes, so its own engine) starts a group; this one
 * joins it through JoinAPActivity and ScanQRActivity, scanning the group's QR code. Robolectric's
 * shadows stand in for the radios; the test plays HtService's report and the network callback.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinAPActivityJoinRun {

    /** The other phone: runs in the copy class loader. */
    public static class Host {
        /**
         * States are stored as strings because APState in the copy loader is a different class
         * from the test's APState, so enum values would never compare equal. The copy-on-write
         * list lets the callback thread add entries while the test thread reads them.
         */
        public static final List<String> events = new CopyOnWriteArrayList<>();

        public static void start(Context context) {
            // Inside the copy loader these are the copy's own static fields, so the joining side's
            // XShareApp is not touched.
            XShareApp.appContext = XShareApp.context = context;
            NetworkUtils.overrideIface = "lo";
            WifiService.init(context);
            WifiService.getInstance().startService();
            WifiService.getInstance().addCallback(new WifiCallback() {
                @Override
                public void onStateChanged(int id, APState state, int error) {
                    events.add(String.valueOf(state));
                }
            });
            WifiService service = WifiService.getInstance();
            // The group comes up asynchronously after this request, which is why link() can return
            // null for a while.
            service.execute(service.createRequest(new ApConfig()));
        }

        /** The group's QR link, as StartAPActivity shows it. */
        public static String link() {
            APInfo info = WifiService.getInstance().getApInfo();
            // Returns null until the service holds group info, and the test polls on that.
            return info == null ? null : ApLinks.buildApLink(info);
        }

        public static void stop() {
            WifiService.getInstance().stopAll();
        }
    }

    private Class<?> host;

    /**
     * Reflection is needed because Host in the copy loader is a different class from the Host
     * compiled into this test, and a direct call would reach the test loader's copy. Methods are
     * matched only by name and argument count and invoked as statics with a null receiver, so the
     * first match found wins.
     */
    private Object host(String method, Object... args) throws Exception {
        for (Method m : host.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @After
    public void stop() throws Exception {
        // The joining side is stopped first and then the host, and each one's stopped report is
        // awaited so that neither group outlives this test.
        WifiService.getInstance().stopAll();
        if (host != null) {
            host("stop");
            // both ends down before the next test starts its own
            StartAPActivityTest.await("host stopped", () -> {
                try {
                    // getField on the copied class reads the copy's events list, not this loader's
                    // Host.events.
                    return ((List<?>) host.getField("events").get(null)).contains(String.valueOf(APState.STATE_GROUP_STOPPED));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        StartAPActivityTest.await("stopped", () -> WifiService.getState() == APState.STATE_GROUP_STOPPED);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanningTheGroupsCodeJoinsItAndReturnsTheGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkUtils.overrideIface = "lo";
        // A new loader for each test run gives a separate set of statics, including its own
        // WifiService singleton.
        host = new AppCopyLoader(getClass().getClassLoader()).loadClass(Host.class.getName());
        host("start", app);
        // Supplies the started-group report with this SSID and passphrase, the same SSID that the
        // returned group is checked against at the end.
        StartAPActivityTest.startGroupReport("AndroidShare_4821", "pw-48213");
        StartAPActivityTest.await("group link", () -> {
            try {
                return host("link") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        String link = (String) host("link");

        // join: requirements, then the scan screen, which reads the group's QR code
        JoinAPActivity join = Robolectric.buildActivity(JoinAPActivity.class).setup().get();
        Intent next = shadowOf(join).getNextStartedActivity();
        // The checklist appears only when a requirement is unmet here, and answering RESULT_OK
        // lets JoinAPActivity move on to the scan screen.
        if (next.getComponent().getClassName().equals(APPermissionActivity.class.getName())) {
            shadowOf(join).receiveResult(next, Activity.RESULT_OK, new Intent());
            next = shadowOf(join).getNextStartedActivity();
        }
        ScanQRActivity scan = ScanQRActivityTest.scanning(next);
        // The link is drawn as a 300 by 300 QR bitmap and handed over as a preview frame, and a
        // true result means the scanner decoded it.
        assertTrue(scan.zbarView.onPreviewFrame(QrUtils.createBitmap(link, 300, 300, null)));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        // Set before the scan result is delivered, so the join finds DHCP info with a gateway once
        // it starts.
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(join).receiveResult(next, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<ConnectivityManager.NetworkCallback> told = new ArrayList<>();
        StartAPActivityTest.await("joined and connected", () -> {
            // The callbacks are copied before the loop, and told ensures that each one is marked
            // available only once across polling rounds.
            for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                if (cb.getClass().getName().endsWith("NetworkStateCallback") && !told.contains(cb)) {
                    told.add(cb);
                    cb.onAvailable(ShadowNetwork.newInstance(100));
                }
            }
            return join.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
        // The group comes back as a Serializable APInfo under "grp", and its SSID must be the one
        // the host reported.
        APInfo group = (APInfo) shadowOf(join).getResultIntent().getSerializableExtra("grp");
        assertEquals("AndroidShare_4821", group.mOwnerSSID);
        assertEquals(APState.STATE_GROUP_JOINED, WifiService.getState());
    }
}
