/*
 * Finds network facts for the device: tethering interface names, hotspot and Wi-Fi Direct
 * addresses, the Wi-Fi MAC address and a device id, plus helpers for system integer settings.
 * Address lookups walk NetworkInterface.getNetworkInterfaces() and take the first IPv4-shaped,
 * non-loopback, non-multicast address on a matching interface. The MAC address is tried from
 * WifiInfo, then from the sys file, then from the interface, and getDeviceId builds on it. The
 * lookups that touch the system catch exceptions and return null, an empty string or -1.
 */
package app.wifi;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

import app.core.WifiService;

import app.compat.DeviceSupport;
import app.system.SystemProperties;

public class NetworkUtils {
    /**
     * Holds the result of the reflective lookup or the fallback list; once set it is reused, so
     * the reflective call runs at most once unless this field is cleared.
     */
    public static String[] tetherIfaces;
    /**
     * When non-empty, getTetheringInterfaces returns only this name and ignores the cache.
     */
    public static String overrideIface;

    public static String[] getTetheringInterfaces(Context context) {
        if (!TextUtils.isEmpty(overrideIface)) {
            return new String[]{overrideIface};
        }

        if (tetherIfaces == null) {
            String[] tmpIfaces = null;
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getTetheredIfaces is found by reflection; any failure leaves tmpIfaces null, so
                // the fixed name list below is used.
                Method method = connectivityManager.getClass().getMethod("getTetheredIfaces");
                tmpIfaces = (String[]) method.invoke(connectivityManager);
            } catch (Exception ex) {}

            if (tmpIfaces == null || tmpIfaces.length == 0) {
                // The fallback list is cached too, so later calls do not retry the reflective
                // lookup.
                tmpIfaces = new String[]{"wlan0", "softap0", "ap0", "wl0.1", "uap0", "tiwlan0", "tiap0", "wlan1"};
            }

            tetherIfaces = tmpIfaces;
        }

        return tetherIfaces;
    }

    /**
     * -1 stands for both a missing setting and any other failure, so a stored -1 cannot be told
     * apart from absence.
     */
    public static int getSystemIntSetting(ContentResolver resolver, String name) {
        try {
            return Settings.System.getInt(resolver, name);
        } catch (Exception ex) {
            return -1;
        }
    }

    public static void putSystemIntSetting(ContentResolver resolver, String name, int value) {
        // -1 is skipped, so a value that getSystemIntSetting read back as -1 is never written
        // back.
        if (value == -1) {
            return;
        }

        try {
            Settings.System.putInt(resolver, name, value);
        } catch (Exception ex) {}
    }

    /**
     * The prefix shows the source: m_ plus the MAC address, or a_ plus android_id; when neither is
     * available, a random UUID with no prefix is returned, and it differs on every call.
     */
    public static String getDeviceId() {
        String macAddress = getWifiMacAddress();

        if (!TextUtils.isEmpty(macAddress)) {
            return "m_" + macAddress;
        }

        String string = Settings.Secure.getString(WifiService.getContext().getContentResolver(), "android_id");
        // Besides an empty value, one fixed android_id value is rejected and passed over to the
        // UUID fallback.
        if (!TextUtils.isEmpty(string) && !"9774d56d682e549c".equals(string)) {
            return "a_" + string;
        }

        return UUID.randomUUID().toString();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getWifiMacAddress() {
        String wifiMacAddress;

        try {
            // Any exception here, including one from WifiUtils.wifiManager, makes the method
            // return null instead of trying the fallbacks.
            WifiInfo wifiInfo = WifiUtils.wifiManager.getConnectionInfo();
            wifiMacAddress = wifiInfo != null ? wifiInfo.getMacAddress() : null;

            // fall back to the sys file, then to the network interface, when the system hides the address
            if (TextUtils.isEmpty(wifiMacAddress) || "02:00:00:00:00:00".equals(wifiMacAddress)) {
                wifiMacAddress = readMacFromSysFile();
                if (TextUtils.isEmpty(wifiMacAddress)) {
                    wifiMacAddress = getMacFromInterface();
                }
            }

            return wifiMacAddress;
        } catch (Exception ex) {
            return null;
        }

    }

    /**
     * Reads the wifi.interface system property and uses wlan0 when it is empty; both MAC fallbacks
     * depend on this name.
     */
    public static String getWifiInterfaceName() {
        String name = SystemProperties.get("wifi.interface");

        return TextUtils.isEmpty(name) ? "wlan0" : name;
    }


    public static String getMacFromInterface() {
        String displayName = getWifiInterfaceName();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                try {
                    // Interfaces are matched by display name; an error on one interface is skipped
                    // and the loop moves on to the next.
                    if (displayName.equals(intf.getDisplayName())) {
                        String mac = formatMacAddress(intf.getHardwareAddress());
                        if (!TextUtils.isEmpty(mac)) {
                            return mac;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (SocketException ignored) {
        }

        return null;
    }

    /**
     * get the IPv4 address of the first p2p interface
     *
     * @return p2p ipAddress, or an empty string if there is none
     */
    public static String getP2pIpAddress() {
        try {
            // Only interfaces whose name contains p2p are checked, in enumeration order, and the
            // first address that passes isValidLanAddress wins.
            for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI != null && enNetI.hasMoreElements(); ) {
                NetworkInterface netI = enNetI.nextElement();
                if (!netI.getName().contains("p2p")) {
                    continue;
                }

                for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses(); enumIpAddr != null && enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (isValidLanAddress(inetAddress)) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {}

        return "";
    }

    // IPv4 address of a tethering interface; unless the device allows any address, it has to end in ".1"
    public static String getHotspotIpAddress() {
        String[] interfaces = getTetheringInterfaces(WifiService.getContext());

        if (interfaces == null || interfaces.length == 0) {
            return null;
        }

        try {
            for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI != null && enNetI.hasMoreElements(); ) {
                NetworkInterface netI = enNetI.nextElement();
                // Only interfaces whose names exactly match an entry from getTetheringInterfaces
                // are checked.
                if (!isInterfaceIn(netI.getName(), interfaces)) {
                    continue;
                }

                for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses(); enumIpAddr != null && enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (isValidLanAddress(inetAddress)) {
                        String ipAddress = inetAddress.getHostAddress();

                        if (DeviceSupport.allowsAnyHotspotAddress()) {
                            if (ipAddress != null) {
                                return inetAddress.getHostAddress();
                            }
                        } else if (ipAddress != null && ipAddress.endsWith(".1")) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Uses an exact, case-sensitive comparison; a null or empty array gives false.
     */
    public static boolean isInterfaceIn(String name, String[] interfaces) {
        if (interfaces == null || interfaces.length == 0) {
            return false;
        }

        for (String string : interfaces) {
            if (string.equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each byte is masked to 0–255 and padded to two lowercase hex digits, joined by colons: bytes
     * 0x0A, 0xFF, 0x01 give 0a:ff:01, and an empty array gives an empty string.
     */
    public static String formatMacAddress(byte[] macBytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < macBytes.length; i++) {
            String str = Integer.toHexString(macBytes[i] & 0xff);
            sb.append(str.length() == 1 ? "0" + str : str);
            if (i < (macBytes.length - 1)) {
                sb.append(":");
            }
        }
        return sb.toString();
    }

    public static boolean isLgeDevice() {
        String brand = Build.BRAND;
        // Only the exact substrings LGE and lge match, so a brand such as Lge gives false.
        if (brand.contains("LGE") || brand.contains("lge")) {
            return true;
        }
        return false;
    }

    public static boolean isValidLanAddress(InetAddress inetAddress) {
        // IPv6 addresses never match the four-group dotted pattern, so only IPv4 text passes.
        return !inetAddress.isLoopbackAddress() && !inetAddress.isMulticastAddress() && inetAddress.getHostAddress() != null && inetAddress.getHostAddress().matches("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
    }

    public static String readMacFromSysFile() {
        BufferedReader reader = null;
        try {
            // Reads only the first line of the address file for the current Wi-Fi interface; any
            // failure, such as a missing file, gives null.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/class/net/" + getWifiInterfaceName() + "/address")));
            return reader.readLine();
        } catch (Exception ex) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {

                }
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {

                }
            }
        }

        return null;
    }
}
