/*
 * Runs a local-only Wi-Fi hotspot inside an Android service, driven by start intents that carry an
 * int "flag" extra. The static helpers build those intents and use a foreground start when both
 * the device and the app's target SDK are 26 or above. onStartCommand requests the hotspot from
 * WifiManager, and the inner callback reports the outcome in a broadcast limited to this package,
 * carrying either the SSID and pre-shared key or an error code. The static running flag and
 * hotspotReservation are shared by the command handler and the callback, so a stop that arrives
 * before onStarted makes the callback close the new reservation.
 */
package com.jalnevo.xshare.svc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import app.compat.DeviceSupport;
import app.core.WifiService;

@TargetApi(26)
@SuppressLint("Override")
public class HtService extends Service {
    /**
     * Set when a start request is accepted and cleared on stop, on failure or on an exception;
     * while it is set, a further start request does nothing.
     */
    public static boolean running;
    /**
     * Kept so that a later stop or restart can close it; it is only assigned in onStarted.
     */
    public static WifiManager.LocalOnlyHotspotReservation hotspotReservation;
    public WifiManager wifiManager;

    public static void startHotspotService() {
        Intent htIntent = new Intent(WifiService.getContext(), HtService.class);
        htIntent.putExtra("flag", 0);
        if (Build.VERSION.SDK_INT >= 26 && DeviceSupport.getTargetSdkVersion() >= 26) {
            // The notification id and notification travel in the intent because onStartCommand
            // needs them for startForeground.
            htIntent.putExtra("noti_id", WifiService.activeId);
            htIntent.putExtra("noti", WifiService.notification);
            WifiService.getContext().startForegroundService(htIntent);
            return;
        }

        WifiService.getContext().startService(htIntent);
    }

    public static void stopHotspotService() {
        Intent htIntent = new Intent(WifiService.getContext(), HtService.class);
        htIntent.putExtra("flag", 1);
        // The stop request carries no notification; onStartCommand calls startForeground only for
        // flag 0.
        if (Build.VERSION.SDK_INT >= 26 && DeviceSupport.getTargetSdkVersion() >= 26) {
            WifiService.getContext().startForegroundService(htIntent);
            return;
        }

        WifiService.getContext().startService(htIntent);
    }

    public class HotspotCallback extends WifiManager.LocalOnlyHotspotCallback {
        @Override
        public void onFailed(int reason) {
            running = false;
            // A failure is broadcast as error code 3 with no reservation.
            HtService.notifyStatus(HtService.this, null, 3);
        }

        @Override
        public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
            // The service was stopped before the hotspot came up
            if (!isRunning()) {
                reservation.close();
                return;
            }
            setHotspotReservation(reservation);
            HtService.notifyStatus(HtService.this, reservation, 0);
        }

        @Override
        public void onStopped() {
            // Reported with the same code 3 as onFailed; running is not changed here.
            HtService.notifyStatus(HtService.this, null, 3);
        }
    }

    /**
     * Without a reservation only xd_error is sent; with one, the SSID and preSharedKey come from
     * its WifiConfiguration and no error extra is added.
     */
    public final void broadcastResult(WifiManager.LocalOnlyHotspotReservation reservation, int err) {
        Intent i = new Intent("XD_localhost_action");
        i.setPackage(getPackageName());
        if (reservation == null) {
            i.putExtra("xd_error", err);
        } else {
            i.putExtra("xd_ssid", reservation.getWifiConfiguration().SSID);
            i.putExtra("xd_pwd", reservation.getWifiConfiguration().preSharedKey);
        }
        sendBroadcast(i);
    }

    /**
     * Static bridge that lets the inner callback reach the outer service instance.
     */
    public static void notifyStatus(HtService hotspotService, WifiManager.LocalOnlyHotspotReservation reservation, int err) {
        hotspotService.broadcastResult(reservation, err);
    }

    public static boolean isRunning() {
        return running;
    }

    public static WifiManager.LocalOnlyHotspotReservation setHotspotReservation(WifiManager.LocalOnlyHotspotReservation reservation) {
        hotspotReservation = reservation;
        return reservation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Looked up once per service instance; onStartCommand relies on it being set before any
        // start request.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // flag 0 starts the hotspot, flag 1 stops it
        int flag = intent.getIntExtra("flag", -1);
        if (flag == 0 && Build.VERSION.SDK_INT >= 26) {
            ApplicationInfo info = getApplicationInfo();
            // If ApplicationInfo is null, the default of 26 still sends the request down the
            // foreground path.
            int target = 26;

            if (info != null) {
                target = info.targetSdkVersion;
            }

            if (target >= 26) {
                // Defaults to id 1 when the extra is absent.
                int noti_id = intent.getIntExtra("noti_id", 1);

                Notification notification = intent.getParcelableExtra("noti");
                // Without a notification, startForeground cannot be called, so error 12 is
                // broadcast and the process exits; 2 is the value of START_NOT_STICKY.
                if (notification == null) {
                    broadcastResult(null, 12);
                    stopSelf();
                    System.exit(0);
                    return 2;
                }

                startForeground(noti_id, notification);
            }
        }

        if (flag == 0) {
            if (!running) {
                running = true;
                // A reservation left from an earlier run is closed before a new hotspot is
                // requested.
                if (hotspotReservation != null) {
                    hotspotReservation.close();
                    hotspotReservation = null;
                }

                try {
                    wifiManager.startLocalOnlyHotspot(new HotspotCallback(), null);
                } catch (Exception e) {
                    // If the request throws, error 3 is reported and running is cleared.
                    running = false;
                    broadcastResult(null, 3);
                }
            }
        } else if (flag == 1) {
            // Clearing running first means an onStarted that is still pending will close its
            // reservation.
            running = false;
            if (hotspotReservation != null) {
                hotspotReservation.close();
                hotspotReservation = null;
            }


            stopSelf();
            // Ends the whole app process, not only this service.
            System.exit(0);
        } else {
            // Any other flag, including -1 when the extra is missing, shuts down only if no
            // hotspot is running.
            if (!running) {
                stopSelf();
                System.exit(0);
            }
        }

        // The system does not restart the service after it is killed.
        return START_NOT_STICKY;
    }
}
