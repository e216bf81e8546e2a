/*
 * Static checks and intents for the hotspot flow. They report whether the app may write system
 * settings, whether location is on, whether the device allows Wi-Fi tethering or needs a
 * provisioning app, and whether a tun0 or ppp0 interface is up. Several methods read the static
 * context from WifiService, so WifiService.init must run before them. Several checks catch their
 * own failures and return a fixed answer instead of throwing.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import app.compat.DeviceSupport;
import app.system.SystemProperties;

public class TetherUtils {
    /**
     * Below M the permission does not exist at runtime, so the answer is always true there.
     */
    public static boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(WifiService.getContext());
        }
        return true;
    }

    public static Intent getWifiSettingsIntent() {
        // Opens the internet connectivity panel where DeviceSupport says it is supported, and the
        // classic Wi-Fi settings screen otherwise.
        return DeviceSupport.supportsSettingsPanel() ? new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY")
                : new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
    }

    public static Intent getWriteSettingsIntent() {
        Intent info = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + WifiService.getContext().getPackageName()));
        // NEW_TASK lets the intent be started from the application context rather than from an
        // activity.
        info.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return info;
    }

    /**
     * An absent LOCATION_MODE setting defaults to 0, which is LOCATION_MODE_OFF, so it counts as
     * off. If reading the setting throws, the method returns true. Below API 19 it checks whether
     * the GPS or the network provider is on.
     */
    public static boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                if (Settings.Secure.getInt(WifiService.getContext().getContentResolver(),
                        Settings.Secure.LOCATION_MODE, 0) == Settings.Secure.LOCATION_MODE_OFF) {
                    return false;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        LocationManager manager = (LocationManager) WifiService.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        boolean available = false;
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            available = true;
        }
        return available;
    }

    /**
     * True only when the framework array resource holds exactly two entries and the
     * net.tethering.noprovisioning property is not true. Any throwable, such as a missing
     * resource, gives false.
     */
    public static boolean isHotspotProvisioned(Context context) {
        boolean result = false;
        try {
            int id = Resources.getSystem().getIdentifier("config_mobile_hotspot_provision_app", "array", "android");
            String[] provisionStrings = context.getResources().getStringArray(id);
            if (!SystemProperties.getBoolean("net.tethering.noprovisioning", false)
                    && provisionStrings != null && provisionStrings.length == 2) {
                result = true;
            }
        } catch (Throwable throwable) {
            // ignore at any error
        }
        return result;
    }

    public static boolean canStartTethering() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }

        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            return true;
        }

        // Returns false only when tethering is supported and no provisioning app is configured;
        // every other combination returns true. For example, supported=true with provisioned=false
        // gives false, and supported=false gives true.
        return isTetheringSupported(WifiService.getContext()) && !isHotspotProvisioned(WifiService.getContext()) ? false : true;
    }

    /**
     * First calls ConnectivityManager.isTetheringSupported by reflection. If that call fails, it
     * rebuilds the answer from the tether_supported setting and the framework's Wi-Fi tether regex
     * list.
     */
    public static boolean isTetheringSupported(Context context) {
        boolean isWifiRegex;
        try {
            ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Method method = ConnectivityManager.class.getMethod("isTetheringSupported");
            return (Boolean) method.invoke(mgr);
        } catch (Exception e) {
            // ro.tether.denied equal to "true" makes the default 0, and 1 otherwise. The default
            // is used only when the tether_supported setting is absent.
            int kernelSupported = SystemProperties.get("ro.tether.denied").equals("true") ? 0 : 1;
            int sdkVersion = Build.VERSION.SDK_INT;
            ContentResolver resolver = context.getContentResolver();
            // The setting is read from Settings.Global from API 17 and from Settings.Secure before
            // that. Any nonzero value counts as enabled.
            int adminEnabled = sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    ? Settings.Global.getInt(resolver, "tether_supported", kernelSupported)
                    : Settings.Secure.getInt(resolver, "tether_supported", kernelSupported);
            boolean adminEnabled_ = adminEnabled != 0;

            int id = Resources.getSystem().getIdentifier("config_tether_wifi_regexs", "array", "android");
            // A missing resource id counts as having Wi-Fi regexes. An empty array counts as none,
            // which makes the result false.
            if (id > 0) {
                String wifiRegexs[] = context.getResources().getStringArray(id);
                isWifiRegex = wifiRegexs != null && wifiRegexs.length != 0;
            } else {
                isWifiRegex = true;
            }
            return adminEnabled_ && isWifiRegex;
        }
    }

    /**
     * Only interfaces that are up and have at least one address count. The loop stops at the first
     * tun0 or ppp0, and any throwable gives false.
     */
    public static boolean hasVpnInterface() {
        boolean hasInterface = false;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                List<NetworkInterface> interfaceList = Collections.list(interfaces);
                for (NetworkInterface ni : interfaceList) {
                    if (ni.isUp() && ni.getInterfaceAddresses().size() != 0) {
                        if ("tun0".equals(ni.getName()) || "ppp0".equals(ni.getName())) {
                            hasInterface = true;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            hasInterface = false;
        }
        return hasInterface;
    }
}
