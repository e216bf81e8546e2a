/*
 * Process-wide entry point for the Wi-Fi link. Static init stores the application context that
 * other classes read through getContext and, on API 26+, builds one notification. getInstance
 * lazily creates the single WifiService, whose ConnectionManager does the real work; instance
 * methods forward their calls to it. ActivityTracker, installed by register, tells the core when
 * the first activity starts and when the last one stops. peekInstance and getState read the
 * service without creating it.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APState;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import device.ConnectedDevice;
import device.DeviceRegistry;
import app.link.ConnectionManager;
import app.link.LinkEvents;
import app.link.LinkLog;
import app.link.SequencedItem;
import app.tether.TetherManager;
import app.wifi.WifiUtils;
import ble.advertise.GroupController;
import ble.advertise.WifiAdvertiser;

public class WifiService {

    /**
     * Created in the constructor; every instance method below forwards to it.
     */
    public ConnectionManager core;

    /**
     * Stays null until initTetherManager is called.
     */
    public TetherManager tetherManager;

    /**
     * Set only by init; remains null before that, so methods that read it need init to run first.
     */
    public static Context appContext;

    public static WifiService instance;

    public static boolean enabled;

    public static ActivityTracker activityTracker;

    public static boolean isApSupported() {
        return WifiAdvertiser.isAvailable(appContext);
    }

    public static boolean isWifiSupported() {
        return GroupController.hasBleFeature(appContext);
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Fast path without locking. Creation happens under the class lock with a second null check,
     * so concurrent first callers end up with the one created inside the lock.
     */
    public static WifiService getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (WifiService.class) {
            if (instance == null) {
                instance = new WifiService();
            }
        }
        return instance;
    }

    /**
     * Never creates the service and returns null before getInstance has run. The tracker and
     * getState use it for that reason.
     */
    public static synchronized WifiService peekInstance() {
        return instance;
    }

    /**
     * Stores the flag, and turns on LinkLog logging whatever value is passed.
     */
    public static void setEnabled(boolean flag) {
        enabled = flag;
        LinkLog.enableLogging();
    }

    /**
     * Passes the text to the name of the DeviceRegistry instance; it does not write a log.
     */
    public static void logMessage(String message) {
        DeviceRegistry.getInstance().setName(message);
    }

    public static Notification notification;

    /**
     * Stays -1 unless init builds the notification, in which case it becomes 1.
     */
    public static int activeId = -1;

    /**
     * The notification is built only while it is still null. It uses a low-importance channel
     * named "link" labelled with the app name. When the app has no icon (0), the default app icon
     * is used.
     */
    public static void init(Context context) {
        appContext = context;
        WifiUtils.ensureWifiManager();
        // HtService runs in the foreground from API 26 and needs this notification to start.
        if (notification == null && Build.VERSION.SDK_INT >= 26) {
            CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("link", label, NotificationManager.IMPORTANCE_LOW));
            int icon = context.getApplicationInfo().icon;
            notification = new Notification.Builder(context, "link")
                    .setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon).setContentTitle(label).build();
            activeId = 1;
        }
    }

    /**
     * The callback goes to LinkEvents' shared events, not to the core's state listeners used by
     * addCallback.
     */
    public static void addListener(TaskCallback callback) {
        LinkEvents.setSharedEvents(callback);
    }

    /**
     * Only the first call registers a tracker; later calls do nothing. A ClassCastException during
     * registration is swallowed, but the tracker stays set.
     */
    public static void register(Application app) {
        if (activityTracker == null) {
            activityTracker = new ActivityTracker();
            try {
                app.registerActivityLifecycleCallbacks(activityTracker);
            } catch (java.lang.ClassCastException e) {
                // ignore
            }
        }
    }

    /**
     * Tracks started activities; the core is told when the first one starts and when none is left.
     */
    public static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Weak references keep stopped activities from being held alive. Entries that the garbage
         * collector has cleared are pruned in onActivityStopped.
         */
        public List<WeakReference<Activity>> activities = new LinkedList<>();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            activities.add(new WeakReference<>(activity));
            // A size of 1 means this is the only started activity, so the app has just come to the
            // foreground. For example, A starting gives size 1 and tells the core; B starting next
            // gives size 2 and does nothing.
            if (activities.size() == 1) {
                WifiService inst = WifiService.peekInstance();
                if (inst != null) {
                    inst.core.scheduleExitBackground();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Removes the stopped activity and any cleared references in one pass, so the size
            // below counts only live, started activities.
            Iterator<WeakReference<Activity>> ator = activities.iterator();
            while (ator.hasNext()) {
                WeakReference<Activity> ref = ator.next();
                if (ref.get() == activity || ref.get() == null) {
                    ator.remove();
                }
            }

            // When the list is empty, no activity is visible. Going from A to B starts B (size 2)
            // before A stops (size 1), so a normal switch does not reach this branch.
            if (activities.size() == 0) {
                WifiService inst = WifiService.peekInstance();
                if (inst != null) {
                    inst.core.scheduleEnterBackground();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * Reports STATE_GROUP_STOPPED when no service exists yet, without creating one.
     */
    public static APState getState() {
        WifiService inst = peekInstance();
        if (inst != null) {
            return inst.core.stateMachine.getGroupState();
        }
        return APState.STATE_GROUP_STOPPED;
    }

    public WifiService() {
        core = new ConnectionManager();
    }

    /**
     * Like the wrappers below, it only forwards to core; the core call in the body, here
     * requestShutdown, decides what happens.
     */
    public void startService() {
        core.requestShutdown();
    }

    /**
     * Locks on this instance, so the TetherManager is created and initialised once. It uses
     * appContext, which init must have set.
     */
    public void initTetherManager() {
        synchronized (this) {
            if (tetherManager == null ) {
                tetherManager = new TetherManager(appContext);
                tetherManager.init();
            }
        }
    }

    /**
     * Same as stopWithMode(0).
     */
    public void stopAll() {
        core.stopGroup(0);
    }

    public void stopWithMode(int mode) {
        core.stopGroup(mode);
    }

    public void unregisterListener(WifiCallback callback) {
        core.removeStateListener(callback);
    }

    /**
     * Removes the listener in the same way as unregisterListener.
     */
    public void removeCallback(WifiCallback callback) {
        core.removeStateListener(callback);
    }

    public void setMode(int mode) {
        core.cancelPendingTask(mode);
    }

    public void startScan() {
        core.disableHotspotRequest();
    }

    public void execute(SequencedItem req) {
        core.postCommand(req);
    }

    public void closeConnection() {
        core.enableWifiRequest();
    }

    public void resetConnection() {
        core.enableHotspotRequest();
    }

    public ConnectedDevice getClient(String addr) {
        return core.getPeerByName(addr);
    }

    public ConnectedDevice findDevice(String id) {
        return core.getPeerById(id);
    }

    public List<ConnectedDevice> getDevices() {
        return core.getAllPeers();
    }

    public List<ConnectedDevice> getConnectedDevices() {
        return getDevices();
    }

    public APInfo getApInfo() {
        return core.groupInfo;
    }

    /**
     * Returns the DeviceRegistry singleton, which stands for this device as a ConnectedDevice.
     */
    public ConnectedDevice getDefaultDevice() {
        return DeviceRegistry.getInstance();
    }

    public int getDeviceCount() {
        return core.getPeerCount();
    }

    /**
     * True when the core's packet sender reports ready; CapabilityFlags uses this to decide
     * whether to merge sets.
     */
    public boolean isConnected() {
        return core.packetSender.isReady();
    }

    /**
     * Builds a command from the entry without running it; the caller passes the result to execute.
     */
    public SequencedItem createTask(HotspotEntry ap) {
        return core.createJoinCommand(ap);
    }

    public SequencedItem createRequest(ApConfig config) {
        return core.createStartCommand(config);
    }

    public void addCallback(WifiCallback cb) {
        core.addStateListener(cb);
    }

    public void sendData(int action, byte[] payload, String addr) {
        core.sendPacket(action, payload, addr);
    }

}
