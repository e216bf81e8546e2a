/*
 * Captures the current Wi-Fi connection as its SSID, the SSID of the matching saved network and a
 * connected flag, and compares a wanted SSID against them. The constructor fills these from a
 * WifiInfo: it strips surrounding quotes and treats an unreadable name as unknown. It marks the
 * link as not connected when the supplicant has not completed or when link speed or frequency is
 * negative.
 */
package app.wifi;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

import app.core.WifiService;

import app.link.LinkLog;

public class WifiConnectInfo {
    public String ssid;
    public String configSsid;
    public boolean connected;

    /**
     * Reads the live connection once, at construction time, from WifiUtils.wifiManager.
     */
    public WifiConnectInfo() {
        this(WifiUtils.wifiManager.getConnectionInfo());
    }

    /**
     * Returns 0 when either stored name equals ssid, -1 when no name is known but the link is up,
     * and 1 otherwise; for example, a connected network whose name read as unknown gives -1 for
     * any non-null ssid.
     */
    public int matchSsid(String ssid) {
        if (TextUtils.equals(ssid, this.ssid) || TextUtils.equals(ssid, this.configSsid)) {
            return 0;
        } else {
            if (TextUtils.isEmpty(getSsid())) {
                return connected ? -1 : 1;
            } else {
                return 1;
            }
        }
    }

    public String getSsid() {
        return !TextUtils.isEmpty(ssid) ? ssid : !TextUtils.isEmpty(configSsid) ? configSsid : "";
    }

    public WifiConnectInfo(WifiInfo info) {
        // Without a completed supplicant state, both names stay null and connected is false.
        if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED) {
            if (WifiService.enabled) {
                LinkLog.logDebug("WifiConnectInfo", "getSupplicantState " + (info == null ? null : info.getSupplicantState()));
            }
            this.connected = false;
            return;
        }
        this.ssid = info.getSSID();
        // Quotes are stripped only when something remains, so a value of just two quote characters
        // is kept as is.
        if (this.ssid != null && Build.VERSION.SDK_INT >= 17 && this.ssid.length() > 2 && this.ssid.startsWith("\"") && this.ssid.endsWith("\"")) {
            this.ssid = this.ssid.substring(1, this.ssid.length() - 1);
        }

        if (WifiService.enabled) {
            LinkLog.logDebug("WifiConnectInfo", "ssid1 = " + this.ssid);
        }

        if (Build.VERSION.SDK_INT >= 26) { // SSID may be "<unknown ssid>" if can't get the name of the WiFi network which is connected
            if ("<unknown ssid>".equalsIgnoreCase(this.ssid)) {
                this.ssid = null;
            }
        }

        if (WifiService.enabled) {
            LinkLog.logDebug("WifiConnectInfo", "getNetworkId = " + info.getNetworkId());
        }

        if (info.getNetworkId() >= 0) {
            // Each saved network with the same id overwrites configSsid, so the last match in the
            // list is kept.
            List<WifiConfiguration> configuredNetworks = WifiUtils.wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                Iterator<WifiConfiguration> it = configuredNetworks.iterator();

                while (it.hasNext()) {
                    WifiConfiguration config = it.next();
                    if (config.networkId == info.getNetworkId()) {
                        this.configSsid = config.SSID;
                        if (this.configSsid.startsWith("\"") && this.configSsid.endsWith("\"")) {
                            this.configSsid = this.configSsid.substring(1, this.configSsid.length() - 1);
                        }

                        if (WifiService.enabled) {
                            LinkLog.logDebug("WifiConnectInfo", "ssid2 = " + this.configSsid);
                        }
                    }
                }
            }
        }

        this.connected = true;
        // A negative link speed, or a negative frequency on API 21 and later, marks the link down
        // even though the names are already filled in.
        if (info.getLinkSpeed() < 0) {
            if (WifiService.enabled) {
                LinkLog.logDebug("WifiConnectInfo", "getLinkSpeed " + info.getLinkSpeed());
            }
            this.connected = false;
        } else if (Build.VERSION.SDK_INT >= 21 && info.getFrequency() < 0) {
            if (WifiService.enabled) {
                LinkLog.logDebug("WifiConnectInfo", "getLinkSpeed " + info.getLinkSpeed());
            }
            this.connected = false;
        }
    }
}
