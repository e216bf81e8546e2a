/*
 * Holds one shared record of hotspot and Wi-Fi state so the hotspot configuration can be changed
 * between a beginEdit call and a finishEdit call. beginEdit stops the hotspot and records whether
 * Wi-Fi was on, the AP configuration and the connected SSID. When NetworkUtils.isLgeDevice is true
 * it also records four integer system settings. finishEdit writes the configuration and those
 * integers back and returns Wi-Fi to its recorded state. The editing flag pairs the two calls. A
 * separate pair, saveCurrentSsid followed by restoreOldSsid or restoreSsid, records the connected
 * SSID and reconnects to it later.
 */
package app.link;

import android.content.ContentResolver;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import app.core.WifiService;
import app.wifi.NetworkUtils;
import app.wifi.WifiUtils;

/**
 * Singleton holding the state needed to edit hotspot settings safely
 * (stop hotspot → save state → modify config → apply → restore).
 */
public class HotspotSettings {
    /**
     * Created lazily by getInstance; the field is public and non-final, so it can also be assigned
     * directly.
     */
    public static HotspotSettings instance;

    /**
     * Set by saveCurrentSsid; both restore methods reset it to an empty string.
     */
    public String oldSsid;
    /**
     * Starts empty, so restoreSsid only enables Wi-Fi until some caller assigns a target SSID
     * here.
     */
    public String newSsid = "";
    /**
     * Captured by beginEdit; finishEdit reconnects to it only when wasEnabled is true.
     */
    public String savedSsid;
    public boolean editing;
    public boolean wasEnabled;
    /**
     * AP configuration read in beginEdit; when it is null, applyHotspotConfig skips applying it.
     */
    public WifiConfiguration config;

    /**
     * These four values are read and written only when isLgeDevice is true; otherwise they keep
     * their last values, initially 0.
     */
    public int channel2g;
    public int channel5g;
    public int maxClients;
    public int frequency;

    public synchronized static HotspotSettings getInstance() {
        if (instance == null) {
            instance = new HotspotSettings();
        }
        return instance;
    }

    /**
     * Begins editing: stops the hotspot (if active), saves current state & config,
     * and optionally re-enables Wi-Fi.
     */
    public synchronized void beginEdit(boolean enableWifi) {
        // Returning early keeps the state captured by the first beginEdit from being overwritten
        // by a second call before finishEdit.
        if (editing) {
            return;
        }
        WifiUtils.stopHotspotIfActive();
        // This is read after the hotspot is stopped, so wasEnabled reflects the Wi-Fi state with
        // the hotspot off.
        wasEnabled = WifiUtils.isWifiEnabled();
        config = WifiUtils.getApConfiguration();

        if (NetworkUtils.isLgeDevice()) {
            ContentResolver resolver = WifiService.getContext().getContentResolver();
            channel2g = NetworkUtils.getSystemIntSetting(resolver, "mhs_2g_channel");
            channel5g = NetworkUtils.getSystemIntSetting(resolver, "mhs_5g_channel");
            maxClients = NetworkUtils.getSystemIntSetting(resolver, "mhs_max_client");
            frequency = NetworkUtils.getSystemIntSetting(resolver, "mhs_frequency");
        }

        // The SSID is read before enableWifi runs, so it is whatever was connected while Wi-Fi had
        // its original state.
        savedSsid = WifiUtils.getCurrentSsid();
        editing = true;
        if (enableWifi) {
            WifiUtils.enableWifi();
        }
    }

    /**
     * Finishes editing: applies config and restores previous Wi-Fi state.
     */
    public synchronized void finishEdit() {
        if (!editing) {
            return;
        }
        // The flag is cleared before applying the configuration, so a repeated finishEdit returns
        // at once even if applying fails.
        editing = false;

        applyHotspotConfig();

        // Example: wasEnabled true and savedSsid empty means Wi-Fi is only enabled; wasEnabled
        // false means Wi-Fi is disabled whatever savedSsid holds.
        if (wasEnabled) {
            WifiUtils.enableWifi();
            if (!TextUtils.isEmpty(savedSsid)) {
                WifiUtils.connectToNetwork(savedSsid);
            }
        } else {
            WifiUtils.disableWifi();
        }
    }

    /**
     * Enables Wi-Fi and reconnects to the old SSID if it is not the current one.
     */
    public synchronized void restoreOldSsid() {
        WifiUtils.enableWifi();
        // No reconnect happens when oldSsid is empty or null, or when it is already the current
        // SSID.
        if (!TextUtils.isEmpty(oldSsid) && !TextUtils.equals(oldSsid, WifiUtils.getCurrentSsid())) {
            WifiUtils.connectToNetwork(oldSsid);
        }
        oldSsid = "";
    }

    /**
     * Enables Wi-Fi and connects to the new SSID if it differs from the old one.
     */
    public synchronized void restoreSsid() {
        WifiUtils.enableWifi();
        // Connects only when a new SSID is set and differs from the recorded one; both names go to
        // connectToSavedNetwork.
        if (!TextUtils.isEmpty(newSsid) && !TextUtils.equals(newSsid, oldSsid)) {
            WifiUtils.connectToSavedNetwork(newSsid, oldSsid);
        }
        newSsid = "";
        oldSsid = "";
    }

    public synchronized void saveCurrentSsid() {
        oldSsid = WifiUtils.getCurrentSsid();
    }

    /**
     * A synchronized entry point, so applying is serialized with beginEdit and finishEdit;
     * applyHotspotConfig itself takes no lock.
     */
    public synchronized void applyConfig() {
        applyHotspotConfig();
    }

    public final void applyHotspotConfig() {
        try {
            // Any exception while stopping is swallowed, so the configuration and settings below
            // are still written.
            WifiUtils.stopHotspotAndWait();
        } catch (Exception ignored) {
        }

        if (config != null) {
            WifiUtils.applyApConfiguration(config);
        }

        if (NetworkUtils.isLgeDevice()) {
            ContentResolver resolver = WifiService.getContext().getContentResolver();
            NetworkUtils.putSystemIntSetting(resolver, "mhs_2g_channel", channel2g);
            NetworkUtils.putSystemIntSetting(resolver, "mhs_5g_channel", channel5g);
            NetworkUtils.putSystemIntSetting(resolver, "mhs_max_client", maxClients);
            NetworkUtils.putSystemIntSetting(resolver, "mhs_frequency", frequency);
        }
    }
}
