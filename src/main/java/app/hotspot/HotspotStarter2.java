/*
 * Starts a classic soft-AP hotspot. It turns station Wi-Fi off, waits up to about 2 s for it to
 * report disabled, then loops up to 30 times at 500 ms intervals, re-disabling Wi-Fi and calling
 * openHotspot until WifiUtils reports the AP enabled. apStateListener is registered only while
 * startGroup runs; it sets apEnabled when an AP failure broadcast carries error code 0, and that
 * ends a 5 GHz attempt with error 1. ret carries the outcome into the StartResult, and a cancel
 * turns any error into 3.
 */
package app.hotspot;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.core.ApConfig;
import app.core.WifiService;
import app.link.IntentListener;
import app.link.LinkLog;
import app.link.SsidCodec;
import app.link.WifiBroadcastCenter;
import app.link.WifiIntents;
import app.wifi.WifiUtils;

public class HotspotStarter2 extends HotspotStarter {

    public boolean apEnabled;

    public IntentListener apStateListener = new IntentListener() {

        @Override
        public void onEvent(int event, Intent intent) {
            // Only a failure-state intent whose extra is exactly 0 sets the flag. A missing extra
            // reads as -1 and is ignored.
            if (WifiIntents.getWifiState(intent) == WifiUtils.apStateFailed) {
                int errCode = intent.getIntExtra("wifi_ap_error_code", -1);
                if (errCode == 0) {
                    apEnabled = true;
                }
            }
        }
    };

    /**
     * Priority 3 uses a constant name. Other priorities are encoded by SsidCodec from port,
     * priority and passwordIndex.
     */
    @Override
    public String getSsid(String name, int passwordIndex, int port, ApConfig config) {
        // group type 3 uses a fixed ssid
        if(config.getPriority() == 3){
            return "XSHARE-Net";
        }
         return (SsidCodec.generateSsid(port, config.getPriority(),passwordIndex));
    }

    @Override
    public StartResult startGroup(int ownerId, String name, String passphrase, int channel) {
        if (WifiService.enabled)
            LinkLog.logDebug("HotspotStarter", "starting group");
        StartResult result = new StartResult();
        WifiBroadcastCenter.EventTypes eventTypes = new WifiBroadcastCenter.EventTypes();
        eventTypes.addType(5);
        WifiBroadcastCenter.getInstance().registerListener(apStateListener, eventTypes);
        prepareWifi();
        int count = 0;
        // Up to 20 passes of 100 ms, about 2 s, each calling prepareWifi again. An interrupt skips
        // the count increment, so that pass is repeated.
        while (count < 20 && WifiUtils.getWifiState() != WifiManager.WIFI_STATE_DISABLED && !cancelled) {
            try {
                Thread.sleep(100);
                ++count;
            } catch (InterruptedException e) {
            }
            prepareWifi();
        }

        if (WifiService.enabled)
            LinkLog.logDebug("HotspotStarter", "after disable wifi, wifi state : " + WifiUtils.getWifiState());
        // channel is tested as a frequency: only a 5 GHz value builds a 5 GHz config, while 0 or a
        // 2.4 GHz value does not.
        boolean is5G = WifiUtils.is5GHz(channel);
        WifiConfiguration config = WifiUtils.createHotspotConfig(name, passphrase, is5G);
        // 0 means started, any other value is passed to setError
        int ret = 5;
        // ret stays 5 only when an exception breaks out on API 25. Running through all 30 tries,
        // cancelling, or an exception on any other version gives 2. i is declared outside the
        // loops so that continue retry resumes the count instead of granting 30 fresh tries.
        int i = 0;
        retry:
        while (true) {
            try {
                for (; i < 30 && !cancelled; ++i) {
                    if (apEnabled && is5G) {
                        ret = 1;
                        break retry;
                    }
                    if (WifiService.enabled) {
                        LinkLog.logDebug("HotspotStarter", "wifi ap state: " + WifiUtils.getApState());
                        LinkLog.logDebug("HotspotStarter", "wif state:"+WifiUtils.getWifiState());
                    }
                    if (WifiUtils.isApEnabled()) {
                        ret = 0;
                        break retry;
                    }
                    // While Wi-Fi still isn't disabled, it is disabled again and the AP is tried
                    // on every fourth pass (i = 0, 4, 8...). Once Wi-Fi is disabled, the AP is
                    // tried only every tenth pass (0, 10, 20) and only if it is neither enabling
                    // nor enabled.
                    if (WifiUtils.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                        prepareWifi();
                        if (i % 4 == 0)
                            enableAp(config);
                    } else {
                        if (i % 10 == 0 && !WifiUtils.isApEnabling() && !WifiUtils.isApEnabled()) {
                            enableAp(config);
                        }
                    }
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        // retry the same attempt
                        continue retry;
                    }
                }
            } catch (Exception e) {
                if (WifiService.enabled)
                    LinkLog.logDebug("HotspotStarter", "catch a exception : " + e);
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    break;
                }
            }
            ret = 2;
            break;
        }
        WifiBroadcastCenter.getInstance().unregisterListener(apStateListener);
        if (ret != 0) {
            // A cancel overrides whatever error the loop produced with 3.
            if (cancelled)
                result.setError(3);
            else
                result.setError(ret);
        } else {
            result.setSuccess();
            // flags 0 reports no frequency.
            result.flags = 0;
            result.ssid = name;
            result.password = passphrase;
        }
        return result;
    }

    public final void prepareWifi() {
        // Skips disabling while the AP is coming up. An unknown Wi-Fi state gets 300 ms to settle
        // before the disable.
        if (WifiUtils.getApState() == WifiUtils.apStateEnabling)
            return;
        if (WifiUtils.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {

            }
        }
        WifiUtils.disableWifi();
    }

    /**
     * Any exception from openHotspot propagates to the catch in startGroup.
     */
    public final boolean enableAp(WifiConfiguration config) throws Exception {
        return WifiUtils.openHotspot(config);
    }
}
