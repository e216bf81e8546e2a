/*
 * Starts a hotspot by writing an AP configuration and then asking the user, through StartCallback,
 * to turn the hotspot on, and waits until the AP is enabled or the start is cancelled. A broadcast
 * listener for event type 5 wakes the StartWaiter whenever the reported state is AP enabled, and
 * startGroup rechecks WifiUtils.isApEnabled after each wake-up. cancel sets cancelled and signals
 * the waiter so the wait ends as a failure.
 */
package app.hotspot;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;

import app.core.ApConfig;
import app.core.WifiService;
import app.link.IntentListener;
import app.link.LinkLog;
import app.link.SsidCodec;
import app.link.WifiBroadcastCenter;
import app.link.WifiIntents;
import app.wifi.WifiUtils;

public class HotspotManualStarter extends HotspotStarter {


    public IntentListener wifiReceiver = new IntentListener() {
        @Override
        public void onEvent(int type, Intent data) {
            int ap = WifiIntents.getWifiState(data);
            if (ap == WifiUtils.apStateEnabled) {
                waiter.wakeWaiters();
            }
        }
    };

    public StartWaiter.StartCallback callback;
    public StartWaiter waiter;

    public HotspotManualStarter(StartWaiter.StartCallback callback) {
        this.callback = callback;
        waiter = new StartWaiter();
    }

    @Override
    public String getSsid(String sub, int priority, int lowestBand, ApConfig baseCfg) {
        // A base priority of 3 gets the fixed SSID; any other priority gets an SSID built by
        // SsidCodec from the band and both priorities.
        if (baseCfg.getPriority() == 3) {
            return "XSHARE-Net";
        }
        return SsidCodec.generateSsid(lowestBand, baseCfg.getPriority(), priority);
    }

    @Override
    public StartResult startGroup(int index, String ssid, String pwd, int frequency) {
        if (WifiService.enabled) {
            LinkLog.logDebug("HotspotManualStarter", "starting group");
        }
        StartResult result = new StartResult();
        WifiBroadcastCenter.EventTypes eventTypes = new WifiBroadcastCenter.EventTypes();
        eventTypes.addType(5);
        WifiBroadcastCenter.getInstance().registerListener(wifiReceiver, eventTypes);
        WifiConfiguration config = WifiUtils.createHotspotConfig(ssid, pwd, WifiUtils.is5GHz(frequency));
        // Starts as failure code 2 and becomes 0 only once the AP is seen enabled.
        int code = 2;
        if (!cancelled) {
            WifiUtils.applyApConfiguration(config);
            waiter.requestCode = index;
            callback.onStartRequested(waiter);
            while (!cancelled) {
                // ready is only set on cancel, so this ends the wait as a failure
                if (waiter.awaitReady()) {
                    break;
                }
                // Any return of awaitReady without ready, including a wake from the listener,
                // rechecks the AP state here.
                if (WifiUtils.isApEnabled()) {
                    code = 0;
                    break;
                }
            }
        }
        WifiBroadcastCenter.getInstance().unregisterListener(wifiReceiver);
        if (code != 0) {
            // Failure reports 3 when cancelled and otherwise 2; in both branches the callback
            // learns the outcome through waiter.succeeded.
            if (cancelled) {
                result.setError(3);
            } else {
                result.setError(code);
            }
            waiter.succeeded = false;
            callback.onStartFinished(waiter);
        } else {
            result.setSuccess();
            result.flags = 0;
            result.ssid = ssid;
            result.password = pwd;
            waiter.succeeded = true;
            callback.onStartFinished(waiter);
        }
        return result;
    }

    @Override
    public void cancel() {
        super.cancel();
        waiter.signalReady();
    }

}
