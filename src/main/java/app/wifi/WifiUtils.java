/*
 * Wraps the platform WifiManager in static helpers that switch station Wi-Fi and the device
 * hotspot on and off, join, re-enable or forget saved networks, and build client and hotspot
 * configurations. Every helper works through the static wifiManager field, which
 * ensureWifiManager() fills lazily; of the helpers here only connectToNetwork calls it, and most
 * of the others dereference the field directly. Hotspot control and many configuration fields are
 * reached by reflection. The static initializer reads the platform's AP state codes once, and
 * getApState, the isAp* checks and the stop helpers compare against them. Most reflective or
 * platform failures are swallowed and turned into a default result.
 */
package app.wifi;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.core.WifiService;
import app.link.LinkLog;

public class WifiUtils {
    /**
     * Public and static, so any class can assign it; it stays null until ensureWifiManager() or
     * such an assignment runs.
     */
    public static WifiManager wifiManager;
    /**
     * Key management bit used by createHotspotConfig for passworded hotspots; it is kept only when
     * the WPA2_PSK field cannot be read below.
     */
    public static int wpa2PskKeyMgmt = 4;
    /**
     * All five AP state codes are overwritten by the static initializer, either with the
     * platform's values or with a fallback set chosen by API level.
     */
    public static int apStateDisabling;
    public static int apStateDisabled = 1;
    public static int apStateEnabling = 2;
    public static int apStateEnabled = 3;
    public static int apStateFailed = 4;
    private static final String LOG_TAG = "WifiUtils";
    /**
     * Return codes of getBandSupport; BAND_DUAL is left at the int default of 0.
     */
    public static int BAND_SINGLE = 1;
    public static int BAND_UNKNOWN = -1;
    public static int BAND_DUAL;

    static {
        // Reads the WIFI_AP_STATE_* constants so the comparisons in this class use the platform's
        // own codes. A failure on any lookup sends control to the catch, which replaces all five
        // codes, including any already read.
        try {
            Field f = WifiManager.class.getField("WIFI_AP_STATE_DISABLING");
            f.setAccessible(true);
            apStateDisabling = (Integer) f.get(WifiManager.class);
            f = WifiManager.class.getField("WIFI_AP_STATE_DISABLED");
            f.setAccessible(true);
            apStateDisabled = (Integer) f.get(WifiManager.class);
            f = WifiManager.class.getField("WIFI_AP_STATE_ENABLING");
            f.setAccessible(true);
            apStateEnabling = (Integer) f.get(WifiManager.class);
            f = WifiManager.class.getField("WIFI_AP_STATE_ENABLED");
            f.setAccessible(true);
            apStateEnabled = (Integer) f.get(WifiManager.class);
            f = WifiManager.class.getField("WIFI_AP_STATE_FAILED");
            f.setAccessible(true);
            apStateFailed = (Integer) f.get(WifiManager.class);
        } catch (Exception e) {
            // Below API 11 the fallback codes run 0 to 4, otherwise 10 to 14, in the order
            // disabling, disabled, enabling, enabled, failed.
            if (Build.VERSION.SDK_INT < 11) {
                apStateDisabling = 0;
                apStateDisabled = 1;
                apStateEnabling = 2;
                apStateEnabled = 3;
                apStateFailed = 4;
            } else {
                apStateDisabling = 10;
                apStateDisabled = 11;
                apStateEnabling = 12;
                apStateEnabled = 13;
                apStateFailed = 14;
            }
            e.printStackTrace();
        }

        // A missing WPA2_PSK field leaves the default in place. The argument to f.get is ignored
        // because the field is static.
        try {
            Field f = WifiConfiguration.KeyMgmt.class.getField("WPA2_PSK");
            f.setAccessible(true);
            wpa2PskKeyMgmt = (Integer) f.get(WifiManager.class);
        } catch (Exception e) {
        }
    }

    /**
     * A failed hotspot counts as disabled too, so the stop loops end on either state.
     */
    public static boolean isApDisabled() {
        int apState = getApState();
        return apStateDisabled == apState || apStateFailed == apState;
    }

    public static boolean isApEnabled() {
        int apState = getApState();
        return apStateEnabled == apState;
    }

    public static boolean isApEnabling() {
        int apState = getApState();
        return apStateEnabling == apState;
    }

    /**
     * Bounds are exclusive and values are in MHz, as from WifiInfo.getFrequency: 2412 gives true,
     * while 2400 and 2500 give false.
     */
    public static boolean is2GHz(int f) {
        if (f > 2400 && f < 2500) {
            return true;
        }
        return false;
    }

    /**
     * Exclusive bounds again: 5180 gives true, while 4900 and 5900 give false.
     */
    public static boolean is5GHz(int f) {
        if (f > 4900 && f < 5900) {
            return true;
        }
        return false;
    }

    /**
     * The Wi-Fi Direct feature flag is checked only from API 16. Any failure while looking it up,
     * such as a missing context, is reported as unsupported.
     */
    public static boolean supportsWifiDirect() {
        if (Build.VERSION.SDK_INT < 16) {
            return false;
        }
        try {
            PackageManager pm = WifiService.getContext().getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
        } catch (Throwable e) {
            //ignore
            return false;
        }
    }

    public static boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Turns station Wi-Fi off, stores config as the AP configuration and starts the hotspot, all
     * through hidden WifiManager methods. A null config gives false, and an AP that is already
     * enabling gives true without further calls. The result is false only when the platform
     * returns Boolean false; a null or non-Boolean result counts as success.
     */
    public static boolean openHotspot(WifiConfiguration config) throws Exception {
        if (config == null) {
            return false;
        }
        if (getApState() == apStateEnabling) {
            return true;
        }
        // Station Wi-Fi is switched off first. Errors from setWifiEnabled are ignored so the
        // hotspot attempt still runs.
        if (isWifiEnabled()) {
            wifiManager.disconnect();
            try {
                wifiManager.setWifiEnabled(false);
            } catch (Throwable e) {
            }
        }

        Class[] paramTypes = new Class[1];
        paramTypes[0] = WifiConfiguration.class;
        try {
            // The config is stored separately and is also passed to setWifiApEnabled below. A
            // missing or failing setter is not fatal.
            Method setWifiApConfiguration = WifiManager.class.getDeclaredMethod("setWifiApConfiguration", paramTypes);
            setWifiApConfiguration.setAccessible(true);
            setWifiApConfiguration.invoke(wifiManager, config);
            setWifiApConfiguration.setAccessible(false);
        } catch (Exception ignored) {
        }


        // Debug logging depends on the static WifiService.enabled flag.
        if (WifiService.enabled) {
            LinkLog.logDebug(LOG_TAG, "openHotspot legacy setWifiApEnabled ");
        }

        // Unlike the setter above, this lookup and invocation are not caught: a missing
        // setWifiApEnabled raises NoSuchMethodException to the caller.
        Method setWifiApEnabled = WifiManager.class.getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        setWifiApEnabled.setAccessible(true);
        Object ok = setWifiApEnabled.invoke(wifiManager, config, true);

        if (ok instanceof Boolean) {
            if (!(Boolean) ok) {
                return false;
            }
        }
        if (WifiService.enabled) {
            LinkLog.logDebug(LOG_TAG, "openHotspot result " + ok);
        }
        return true;
    }

    /**
     * Requests enabling only when Wi-Fi is neither enabling nor enabled. It then resets the
     * frequency band, even if the enable call failed.
     */
    public static void enableWifi() {
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING && wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            try {
                wifiManager.setWifiEnabled(true);
            } catch (Throwable e) {
            }
        }
        resetFrequencyBand();
    }

    /**
     * Waits up to about two seconds (20 completed sleeps of 100 ms) for Wi-Fi to be enabled. If
     * the current SSID differs and a saved network has exactly this SSID, that network is selected
     * and saved. Reassociation is always requested. After a switch, it pauses 500 ms and then
     * calls disableAllNetworks, which re-enables every saved network.
     */
    public static void connectToNetwork(String ssid) {
        ensureWifiManager();
        boolean mustReconnect = false;

        // Only completed sleeps count towards the wait limit
        for (int i = 0; i < 20 && getWifiState() != WifiManager.WIFI_STATE_ENABLED; ) {
            try {
                Thread.sleep(100);
                ++i;
            } catch (InterruptedException e) {
            }
        }
        // WifiInfo.getSSID returns UTF-8 names in double quotes, and findConfiguredNetwork adds no
        // quotes, so ssid must be given in the quoted form to match.
        if (!TextUtils.equals(getCurrentSsid(), ssid)) {
            WifiConfiguration conf = findConfiguredNetwork(ssid);
            if (conf != null) {
                mustReconnect = true;
                wifiManager.disconnect();
                // Passing true asks the platform to connect to this network in preference to the
                // other saved ones.
                wifiManager.enableNetwork(conf.networkId, true);
                wifiManager.saveConfiguration();
            }
        }
        try {
            wifiManager.reassociate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mustReconnect) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {

            }
            disableAllNetworks();
        }
    }

    /**
     * Prefers the id of a saved network matching ssid over oldNetId. For example, if "MyNet" is
     * stored with id 7, passing MyNet and 3 enables 7. If both are -1, no network is enabled and
     * only the reconnect or reassociate call below runs. It always returns true.
     */
    public static boolean reconnectNetwork(String ssid, int oldNetId) {
        int newId = findNetworkId(ssid);
        if (newId >= 0) {
            oldNetId = newId;
        }
        wifiManager.disconnect();
        if (oldNetId != -1) {
            wifiManager.enableNetwork(oldNetId, true);
        }
        // API 23 to 28 use reassociate; every other level uses reconnect.
        if (Build.VERSION.SDK_INT >= 29) {
            //noinspection(deprecation)
            wifiManager.reconnect();
        } else if (Build.VERSION.SDK_INT >= 23) {
            //noinspection(deprecation)
            wifiManager.reassociate();
        } else {
            //noinspection(deprecation)
            wifiManager.reconnect();
        }
        return true;
    }

    /**
     * Calls enableNetwork(id, false) on every saved network, which enables each one without
     * preferring it and so undoes an earlier exclusive selection, then saves. A null list or any
     * platform exception is swallowed.
     */
    public static void disableAllNetworks() {
        try {
            for (WifiConfiguration wifiConfig : wifiManager.getConfiguredNetworks()) {
                wifiManager.enableNetwork(wifiConfig.networkId, false);
            }
            wifiManager.saveConfiguration();
        } catch (Exception e) {
        }
    }

    /**
     * Wraps an unquoted ssid in double quotes to match the stored form, for example MyNet becomes
     * "MyNet". Returns the id of the first match, or -1 when nothing matches or the list cannot be
     * read.
     */
    public static int findNetworkId(String ssid) {
        try {
            if (ssid != null && !ssid.startsWith("\"")) {
                ssid = "\"" + ssid + "\"";
            }
            for (WifiConfiguration wifiConfig : wifiManager.getConfiguredNetworks()) {
                if (TextUtils.equals(wifiConfig.SSID, ssid)) {
                    return wifiConfig.networkId;
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Disconnects and forgets every saved entry for newSsid. If savedSsid is saved (exact match,
     * quotes included), it returns to that network; otherwise every saved network is re-enabled. A
     * successful switch is followed by the same 500 ms pause and final re-enable as in
     * connectToNetwork.
     */
    public static void connectToSavedNetwork(String newSsid, String savedSsid) {
        wifiManager.disconnect();
        boolean mustReconnect = false;
        removeNetworksWithSsid(newSsid);

        if (!TextUtils.isEmpty(savedSsid)) {
            WifiConfiguration conf = findConfiguredNetwork(savedSsid);
            if (conf != null) {
                mustReconnect = true;
                wifiManager.enableNetwork(conf.networkId, true);
                wifiManager.saveConfiguration();
            } else {
                disableAllNetworks();
            }
        } else {
            disableAllNetworks();
        }

        wifiManager.reassociate();

        if (mustReconnect) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {

            }
            disableAllNetworks();
        }
    }

    /**
     * Returns the stored hotspot configuration through the hidden getter. The result is null when
     * the getter is missing, fails, or returns something that is not a WifiConfiguration.
     */
    public static WifiConfiguration getApConfiguration() {
        WifiConfiguration config = null;
        try {
            Method method = WifiManager.class.getDeclaredMethod("getWifiApConfiguration");
            method.setAccessible(true);

            Object r = method.invoke(wifiManager);
            if (r == null) {
                return null;
            }
            if (r instanceof WifiConfiguration) {
                config = (WifiConfiguration) r;
            }
        } catch (Exception e) {
        }

        return config;
    }

    /**
     * Invokes the hidden setFrequencyBand with 0 and false where it exists. Any failure, including
     * the method being absent, is ignored.
     */
    public static void resetFrequencyBand() {
        try {
            Method method = WifiManager.class.getMethod("setFrequencyBand", int.class, boolean.class);
            method.setAccessible(true);
            method.invoke(wifiManager, 0, false);
        } catch (Exception e) {
        }
    }

    /**
     * From API 21 this uses the public is5GHzBandSupported. Earlier levels try the hidden
     * isDualBandSupported, and BAND_UNKNOWN is returned if that call fails or gives a null or
     * non-Boolean result.
     */
    public static int getBandSupport() {
        if (Build.VERSION.SDK_INT >= 21) {
            if (wifiManager.is5GHzBandSupported()) {
                return BAND_DUAL;
            } else {
                return BAND_SINGLE;
            }
        }
        try {
            Method method = WifiManager.class.getMethod("isDualBandSupported");
            method.setAccessible(true);
            Object r = method.invoke(wifiManager);
            if ((Boolean) r) {
                return BAND_DUAL;
            } else {
                return BAND_SINGLE;
            }
        } catch (Exception ignored) {
        }
        return BAND_UNKNOWN;
    }

    /**
     * Requests shutdown, then polls every 500 ms for up to five completed sleeps, about 2.5
     * seconds. If the AP is still not disabled afterwards, three more requests are sent without
     * waiting. Exceptions from disableHotspot propagate to the caller.
     */
    public static void stopHotspotAndWait() throws Exception {
        disableHotspot();
        // Only completed sleeps count towards the retry limit
        for (int i = 0; i < 5; ) {
            if (isApDisabled()) {
                break;
            }
            try {
                Thread.sleep(500);
                i++;
            } catch (InterruptedException e) {

            }
            // The request is repeated only when the AP is neither disabled nor already disabling,
            // so an ongoing shutdown is not interrupted.
            if (!isApDisabled()) {
                if (getApState() != apStateDisabling) {
                    disableHotspot();
                }
            }
        }
        if (!isApDisabled()) {
            disableHotspot();
            disableHotspot();
            disableHotspot();
        }
    }

    /**
     * Frequency of the current station link in MHz, or -1 when there is no connection info or the
     * call fails. Catching Throwable also covers a missing getFrequency method before API 21 and a
     * null wifiManager.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getFrequency() {
        try {
            WifiInfo wifiInfo = getConnectionInfo();

            if (wifiInfo != null) {
                return wifiInfo.getFrequency();
            }
        } catch (Throwable e) {
        }
        return -1;
    }

    /**
     * Scan request failures are ignored; results are not read here.
     */
    public static void startScan() {
        try {
            wifiManager.startScan();
        } catch (Exception e) {
        }
    }

    public static WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * Empty string when there is no connection info; otherwise the value WifiInfo reports, which
     * may be quoted.
     */
    public static String getCurrentSsid() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return wifiInfo.getSSID();
        }
        return "";
    }

    /**
     * Null when there is no DHCP info or the gateway is 0. Otherwise Formatter turns the int,
     * which it reads in little-endian byte order, into dotted form.
     */
    public static String getGatewayIp() {
        String ip = null;
        DhcpInfo d = wifiManager.getDhcpInfo();
        if (d != null) {
            if (d.gateway != 0) {
                ip = Formatter.formatIpAddress(d.gateway);
            }
        }
        return ip;
    }

    /**
     * Same steps as getGatewayIp for the device's own address, but returns an empty string rather
     * than null when there is none.
     */
    public static String getIpAddress() {
        String current = "";
        DhcpInfo d = wifiManager.getDhcpInfo();
        if (d != null) {
            if (d.ipAddress != 0) {
                current = Formatter.formatIpAddress(d.ipAddress);
            }
        }
        return current;
    }

    /**
     * Stores config as the hotspot configuration without starting the hotspot. A null config, or a
     * missing or failing hidden setter, leaves everything unchanged.
     */
    public static void applyApConfiguration(WifiConfiguration config) {
        Class[] paramTypes = new Class[1];
        paramTypes[0] = WifiConfiguration.class;
        if (config != null) {
            try {
                Method setWifiApConfiguration = WifiManager.class.getDeclaredMethod("setWifiApConfiguration", paramTypes);
                setWifiApConfiguration.setAccessible(true);
                setWifiApConfiguration.invoke(wifiManager, config);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Before the network is added, existing entries with the same SSID are removed so only the new
     * one remains, and BSSID is cleared so it is not bound to a single access point. The returned
     * id (-1 on failure, which is logged) is written back into config.networkId.
     */
    public static void addNetwork(WifiConfiguration config) {
        if (config == null) {
            return;
        }
        /* Mark the network as not expected to provide internet access. */
        try {
            // Each hidden flag is set in its own try block, so a build that lacks one can still
            // get the other.
            Field field = WifiConfiguration.class.getDeclaredField("skipInternetCheck");
            field.setAccessible(true);
            field.setInt(config, 1);
            field.setAccessible(false);
        } catch (Exception ignored) {

        }
        try {
            Field field = WifiConfiguration.class.getDeclaredField("noInternetAccessExpected");
            field.setAccessible(true);
            field.setBoolean(config, true);
            field.setAccessible(false);
        } catch (Exception ignored) {
        }
        removeNetworksWithSsid(config.SSID);
        config.BSSID = null;
        int nid = wifiManager.addNetwork(config);
        if (nid == -1) {
            LinkLog.logError(LOG_TAG, "can't add network " + config);
        }
        config.networkId = nid;
        wifiManager.saveConfiguration();
    }

    /**
     * Builds a client configuration, saves it through addNetwork and returns it. A null or empty
     * ssid gives null without adding anything. The SSID is quoted if needed, for example Home
     * becomes "Home".
     */
    public static WifiConfiguration createNetworkConfig(String ssid, String password, String ipAddress, String gtw) {
        if ((ssid == null) || ssid.length() == 0) {
            return null;
        }

        WifiConfiguration config = new WifiConfiguration();
        if (!ssid.startsWith("\"")) {
            ssid = "\"" + ssid + "\"";
        }
        config.SSID = ssid;
        config.status = WifiConfiguration.Status.ENABLED;
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        // A non-empty password is quoted as a WPA passphrase and selects WPA_PSK; otherwise the
        // network is open.
        if (!TextUtils.isEmpty(password)) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        try {
            // Static assignment is used only when both ipAddress and gtw are given; otherwise
            // DHCP. IpConfigurator failures are ignored, which leaves the assignment untouched.
            if (!(TextUtils.isEmpty(ipAddress) || TextUtils.isEmpty(gtw))) {
                IpConfigurator.setIpAssignment("STATIC", config, ipAddress, gtw);
            } else {
                IpConfigurator.setIpAssignment("DHCP", config, null, null);
            }
        } catch (Exception e) {
        }
        addNetwork(config);
        return config;
    }

    /**
     * Reads the hidden getWifiApState. On any failure, including a null wifiManager, it reports
     * apStateDisabled, so isApDisabled is true whenever the state cannot be read.
     */
    public static int getApState() {
        java.lang.reflect.Method method = null;
        int state = apStateDisabled;
        try {
            method = wifiManager.getClass().getMethod("getWifiApState");
            method.setAccessible(true);
            state = (Integer) method.invoke(wifiManager);
        } catch (Exception e) {
        }
        return state;
    }

    /**
     * Starts from the stored hotspot configuration when it can be read, so stored fields not
     * overwritten here carry over; otherwise it starts from a fresh one. It then replaces the
     * SSID, key, protocols and ciphers. SSID and password are used as given, without the quoting
     * that createNetworkConfig adds. The configuration is not applied to the device here.
     */
    public static WifiConfiguration createHotspotConfig(String SSID, String password, boolean freq5GHz) {
        WifiConfiguration config;
        try {
            Method method = WifiManager.class.getDeclaredMethod("getWifiApConfiguration");
            method.setAccessible(true);
            Object r = method.invoke(wifiManager);
            if (r == null) {
                config = new WifiConfiguration();
            } else {
                if (r instanceof WifiConfiguration) {
                    config = (WifiConfiguration) r;
                } else {
                    config = new WifiConfiguration();
                }
            }
        } catch (Exception e) {
            config = new WifiConfiguration();
        }
        config.SSID = SSID;
        config.preSharedKey = password;
        config.allowedAuthAlgorithms.clear();
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        config.allowedProtocols.clear();
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        config.allowedKeyManagement.clear();
        // A non-empty password uses the key management bit read by the static initializer, or its
        // default.
        if (!TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(wpa2PskKeyMgmt);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        config.allowedPairwiseCiphers.clear();
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);//WPA2
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);//WPA

        config.allowedGroupCiphers.clear();
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        config.hiddenSSID = false;

        /////// code block to set extra values
        try {
            // Each following try block sets hidden fields and stops at the first one that is
            // missing, so later fields in the same block are left untouched.
            Field field = config.getClass().getDeclaredField("max_scb");
            field.setAccessible(true);
            field.setInt(config, 8);
            field.setAccessible(false);
        } catch (Exception e) {
        }

        // The DHCP range and gateway are filled in only when the stored value is null, so values
        // from the stored configuration are kept.
        try {
            Field field = config.getClass().getDeclaredField("dhcp_start_addr");
            field.setAccessible(true);
            if (field.get(config) == null) {
                field.set(config, "192.168.43.2");
            }
            field.setAccessible(false);
            field = config.getClass().getDeclaredField("dhcp_end_addr");
            field.setAccessible(true);
            if (field.get(config) == null) {
                field.set(config, "192.168.43.254");
            }
            field.setAccessible(false);

            field = config.getClass().getDeclaredField("wifi_ap_gateway");
            field.setAccessible(true);
            if (field.get(config) == null) {
                field.set(config, "192.168.43.1");
            }
            field.setAccessible(false);
        } catch (Exception e) {
        }


        try {
            // mWifiApProfile is a nested object; if it is null, getClass throws and the whole
            // block is skipped. Its SSID, BSSID, security type and key mirror the values already
            // set on config.
            Field field = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            field.setAccessible(true);
            Object wifiApProfile = field.get(config);
            field.setAccessible(false);

            field = wifiApProfile.getClass().getDeclaredField("SSID");
            field.setAccessible(true);
            field.set(wifiApProfile, config.SSID);
            field.setAccessible(false);

            field = wifiApProfile.getClass().getDeclaredField("BSSID");
            field.setAccessible(true);
            field.set(wifiApProfile, config.BSSID);
            field.setAccessible(false);

            if (!TextUtils.isEmpty(password)) {
                field = wifiApProfile.getClass().getDeclaredField("secureType");
                field.setAccessible(true);
                field.set(wifiApProfile, "wpa2-psk");
                field.setAccessible(false);

                field = wifiApProfile.getClass().getDeclaredField("key");
                field.setAccessible(true);
                field.set(wifiApProfile, password);
                field.setAccessible(false);
            } else {
                field = wifiApProfile.getClass().getDeclaredField("secureType");
                field.setAccessible(true);
                field.set(wifiApProfile, "open");
                field.setAccessible(false);
            }

            field = wifiApProfile.getClass().getDeclaredField("dhcpEnable");
            field.setAccessible(true);
            field.setInt(wifiApProfile, 1);
            field.setAccessible(false);

            field = wifiApProfile.getClass().getDeclaredField("maxConns");
            field.setAccessible(true);
            field.setInt(wifiApProfile, 8);
            field.setAccessible(false);

            field = wifiApProfile.getClass().getDeclaredField("maxDhcpClients");
            field.setAccessible(true);
            field.setInt(wifiApProfile, 8);
            field.setAccessible(false);

            field = wifiApProfile.getClass().getDeclaredField("ipAddress");
            field.setAccessible(true);
            field.set(wifiApProfile, "192.168.43.1");
            field.setAccessible(false);

            field = wifiApProfile.getClass().getDeclaredField("startingIP");
            field.setAccessible(true);
            field.set(wifiApProfile, "192.168.43.20");
            field.setAccessible(false);

            field = wifiApProfile.getClass().getDeclaredField("dhcpSubnetMask");
            field.setAccessible(true);
            field.set(wifiApProfile, "255.255.255.0");
            field.setAccessible(false);

            field = wifiApProfile.getClass().getDeclaredField("hiddenSSID");
            field.setAccessible(true);
            field.setBoolean(wifiApProfile, false);
            field.setAccessible(false);
        } catch (Exception e) {
        }
        try {
            // freq5GHz writes 1 and anything else writes 0 to the hidden band field; the channel
            // below is set to 0 in both cases.
            Field field = WifiConfiguration.class.getDeclaredField("apBand");
            field.setAccessible(true);

            if (freq5GHz) {
                field.setInt(config, 1);
            } else {
                field.setInt(config, 0);
            }
            field.setAccessible(false);
        } catch (Exception e) {
        }
        try {
            Field field = WifiConfiguration.class.getDeclaredField("apChannel");
            field.setAccessible(true);
            field.setInt(config, 0);
            field.setAccessible(false);
        } catch (Exception e) {
        }


        try {
            Field field = WifiConfiguration.class.getDeclaredField("macaddrAcl");
            field.setAccessible(true);
            field.setInt(config, 3);
            field.setAccessible(false);
        } catch (Exception e) {
        }

        // When NetworkUtils.isLgeDevice() is true, the same band choice (1 or 0), the channels and
        // the client limit are also written to system settings through WifiService's context.
        if (NetworkUtils.isLgeDevice()) {
            ContentResolver contentResolver = WifiService.getContext().getContentResolver();
            if (freq5GHz) {
                NetworkUtils.putSystemIntSetting(contentResolver, "mhs_frequency", 1);
            } else {
                NetworkUtils.putSystemIntSetting(contentResolver, "mhs_frequency", 0);
            }
            NetworkUtils.putSystemIntSetting(contentResolver, "mhs_2g_channel", 0);
            NetworkUtils.putSystemIntSetting(contentResolver, "mhs_5g_channel", 0);
            NetworkUtils.putSystemIntSetting(contentResolver, "mhs_max_client", 8);
        }

        return config;
    }

    /**
     * Calls the hidden setWifiApEnabled with a null configuration and false. Errors in lookup or
     * invocation propagate to the caller.
     */
    public static void disableHotspot() throws Exception {
        Method setWifiApEnabled = WifiManager.class.getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        setWifiApEnabled.setAccessible(true);
        setWifiApEnabled.invoke(wifiManager, null, false);
    }

    /**
     * Acts only when the hotspot is enabled or enabling, and swallows the errors that
     * disableHotspot would throw.
     */
    public static void stopHotspotIfActive() {
        if (getApState() == apStateEnabled || getApState() == apStateEnabling) {
            try {
                disableHotspot();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Requests disabling only when Wi-Fi is neither disabling nor disabled; errors are ignored.
     */
    public static void disableWifi() {
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLING && wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
            try {
                wifiManager.setWifiEnabled(false);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Exact, case-sensitive match against stored SSIDs, with no quotes added, unlike
     * findNetworkId. A null list or any failure gives null.
     */
    public static WifiConfiguration findConfiguredNetwork(String ssid) {
        try {
            for (WifiConfiguration wifiConfig : wifiManager.getConfiguredNetworks()) {
                if (TextUtils.equals(wifiConfig.SSID, ssid)) {
                    return wifiConfig;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static int getWifiState() {
        return wifiManager.getWifiState();
    }

    /**
     * Fetches the manager from WifiService's application context, and only while the field is
     * null.
     */
    public static void ensureWifiManager() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) WifiService.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
    }

    /**
     * Quotes the SSID if needed; a null or empty ssid does nothing. Matching ids are collected
     * first and removed afterwards, instead of removing while iterating the list. Any failure
     * stops silently, possibly after some entries are already removed.
     */
    public static void removeNetworksWithSsid(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        try {
            if (!ssid.startsWith("\"")) {
                ssid = "\"" + ssid + "\"";
            }
            List<Integer> netIds = new ArrayList<>();
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration net : configuredNetworks) {
                if (net.SSID != null && net.SSID.equals(ssid)) {
                    netIds.add(net.networkId);
                }
            }
            if (netIds.size() > 0) {
                for (int i = 0; i < netIds.size(); i++) {
                    wifiManager.removeNetwork(netIds.get(i));
                }
            }
        } catch (Exception e) {
        }
    }
}
