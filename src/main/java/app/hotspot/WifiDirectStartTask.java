/*
 * Creates a Wi-Fi Direct group owned by this device and publishes it. The constructor picks a
 * HotspotStarter (P2pGoStarter when DeviceSupport reports owner support, otherwise GoStarter) and
 * a passphrase. run() checks the P2P client, enables Wi-Fi, binds a SocketServer unless priority
 * is 3, and picks a frequency with chooseChannel. It then calls the starter's getSsid and
 * startGroup in a loop that can retry once after a frequency change and once without a frequency.
 * On success the SSID is parsed into an APInfo and stored with the server; on failure the group is
 * removed and the server closed. execute() cancels the starter.
 */
package app.hotspot;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APLinkState;

import app.core.ApConfig;
import app.core.WifiService;
import app.compat.DeviceSupport;
import app.link.HotspotSettings;
import app.link.LinkLog;
import app.link.LinkTask;
import app.link.Bootstrap;
import app.link.SocketServer;
import app.link.SsidCodec;
import app.wifidirect.P2pClient;
import app.wifi.WifiUtils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WifiDirectStartTask extends LinkTask implements LinkTask.StateSource {

    public ApConfig groupConfig;
    public P2pClient p2pClient;
    public int keyLength;
    public int currentFreq;
    public int apFreq;
    public int groupType;
    public String ssid;
    public String passphrase;
    public SocketServer wifiServer;
    public boolean allowFallback;
    public HotspotStarter starter;

    public WifiDirectStartTask(P2pClient p2pClient, String name, ApConfig groupConfig) {
        this.p2pClient = p2pClient;
        this.ssid = name;
        this.groupConfig = groupConfig;
        // groupType comes from getChannel(); chooseChannel and run only tell 0 apart from any
        // other value.
        this.groupType = groupConfig.getChannel();

        if (DeviceSupport.isP2pGoSupported()) {
            starter = new P2pGoStarter(this.p2pClient);
        } else {
            starter = new GoStarter(this.p2pClient);
        }

        // The passphrase comes from getSsid(). If that is empty, a random index picks the
        // passphrase and keyLength holds that index; otherwise keyLength is 16. keyLength is later
        // passed to getSsid as the length argument.
        passphrase = groupConfig.getSsid();
        if(TextUtils.isEmpty(passphrase)) {
            keyLength = SsidCodec.randomPassphraseIndex();
            passphrase = SsidCodec.getPassphrase(keyLength);
        } else {
            keyLength = 16;
        }
    }

    @Override
    public APLinkState getLinkState() {
        if (store.isSuccess()) {
            return APLinkState.LINK_STATE_P2P_HOST;
        } else {
            return APLinkState.LINK_STATE_IDLE;
        }
    }

    @Override
    public void execute() {
        stopStarter();
    }

    /**
     * Picks apFreq from the current station frequency. For groupType 0 with owner support, a 5 GHz
     * frequency is kept and anything else gives -1. Without owner support, API 26+ turns a non-5
     * GHz frequency into 5180, while older versions keep any 2.4 or 5 GHz frequency and otherwise
     * use 0. Any other groupType keeps a 2.4 GHz frequency, else 2437. Example: groupType 0, API
     * 28, no owner support, station at 2412 gives apFreq 5180.
     */
    public final void chooseChannel() {
        currentFreq = WifiUtils.getFrequency();
        if (WifiService.enabled)
            LinkLog.logDebug("WifiDirectStartTask",  "currentWifiFreq = " + currentFreq);
        if (groupType == 0) {
            if (DeviceSupport.isP2pGoSupported()) {
                // Don't overwrite current .. use that one instead
                if (WifiUtils.is5GHz(currentFreq)) {
                    apFreq = currentFreq;
                } else {
                    apFreq = -1;
                }
            } else if (android.os.Build.VERSION.SDK_INT >= 26) {
                if(WifiUtils.is5GHz(currentFreq)) {
                    apFreq = currentFreq;
                } else {
                    apFreq = 5180;
                }
            } else {
                if (WifiUtils.is2GHz(currentFreq) || WifiUtils.is5GHz(currentFreq)) {
                    apFreq = currentFreq;
                } else {
                    apFreq = 0;
                }
            }
        } else {
            if (WifiUtils.is2GHz(currentFreq)) {
              apFreq = currentFreq;
            } else {
              apFreq = 2437;
            }
        }
    }

    public void setAllowFallback(boolean allowFallback) {
        this.allowFallback = allowFallback;
    }

    public void stopStarter() {
        starter.cancel();
    }

    @Override
    public void run() {
        if(p2pClient == null) {
            store.setError(11);
            return;
        }
        p2pClient.start();
        if (!p2pClient.isReady()) {
            store.setError(11);
            return;
        }
        HotspotSettings.getInstance().beginEdit(true);
        WifiUtils.enableWifi();
        Bootstrap.setNormalFactory();
        int serverPort = 0;
        // Priority 3 gets no server, and serverPort stays 0, matching the constant SSID from
        // getSsid.
        if(groupConfig.getPriority() != 3) {
            wifiServer = new SocketServer(getOwnerId());
            serverPort = wifiServer.bindPort();
            // A negative port means binding failed; the Wi-Fi factory is restored before returning
            // with error 2.
            if (serverPort < 0) {
                store.setError(2);
                Bootstrap.setWifiFactory();
                return;
            }
        }
        p2pClient.deletePersistentGroups();
        chooseChannel();
        HotspotStarter.StartResult result;
        int retryCount = 0;
        while (true) {
            String name = starter.getSsid(ssid, keyLength, serverPort, groupConfig);
            result = starter.startGroup(getOwnerId(), name, passphrase, apFreq);
            if(result.ok) {
                boolean retrying = false;
                // Detect if wifi freq changed, so we can retry in that case
                int wifiFreq = WifiUtils.getFrequency();
                if (WifiService.enabled)
                    LinkLog.logDebug("WifiDirectStartTask", "wifiFreq = " + wifiFreq);
                // If the station moved to another known frequency (not -1) while the group
                // started, the channel is chosen again. For a groupType other than 0, only a move
                // onto 2.4 GHz counts.
                if(wifiFreq != -1 && currentFreq != wifiFreq) {
                    if (WifiService.enabled)
                        LinkLog.logDebug("WifiDirectStartTask", "lastWifiFreq = " + currentFreq);
                    if (groupType == 0) {
                        retrying = true;
                        chooseChannel();
                    } else {
                        if(WifiUtils.is2GHz(wifiFreq)){
                            retrying = true;
                            chooseChannel();
                        }
                    }
                }
                // retryCount allows one such restart. On the second success the group is accepted
                // whatever the frequency.
                if(retrying && retryCount <= 0) {
                    retryCount++;
                    continue;
                }
                store.setSuccess();
                break;
            } else {
                // 11 is the default error. Error 1 with a nonzero frequency and no fallback
                // retries with apFreq 0. With fallback allowed it ends as 13, and at frequency 0
                // it ends as 11. Example: apFreq 5180 and allowFallback false, so a first 1 sets
                // apFreq 0 and a second 1 stops with 11. Error 3, the starter's cancel code,
                // becomes 0.
                store.setError(11);
                if (result.errorCode == 1) {
                    if (allowFallback || apFreq == 0) {
                        if (apFreq != 0)
                            store.setError(13);
                        break;
                    } else {
                        // retry once without a fixed frequency
                        apFreq = 0;
                    }
                } else if (result.errorCode == 3) {
                    store.setError(0);
                    break;
                } else {
                    break;
                }
            }
        }
        if (!store.isSuccess()) {
            p2pClient.removeGroup(null);
            if (wifiServer != null)
                wifiServer.close();
            Bootstrap.setWifiFactory();
        } else {
            // parseSsid recovers the APInfo from the SSID. The owner IP, passphrase and frequency
            // (0 when none) come from the result, and the port comes from the local server.
            APInfo info = SsidCodec.parseSsid(result.ssid);
            info.mIsGroupOwner = true;
            info.mOwnerIpAddress = result.tag;
            info.mPassphrase = result.password;
            info.mCenterFreq = result.flags;
            info.mOwnerPort = serverPort;
            info.mGroupType = groupConfig.getPriority();
            if(WifiService.enabled)
                LinkLog.logDebug("WifiDirectStartTask", "p2p ssid = " + result.ssid);
            store.putData("group_info", info);
            if (wifiServer != null) {
                // Advertising uses the final SSID, and the server is stored next to group_info.
                wifiServer.startAdvertising(result.ssid);
                store.putData("server", wifiServer);
            }
        }
    }

    @Override
    public String getName() {
        return "WifiDirectStartTask";
    }

}
