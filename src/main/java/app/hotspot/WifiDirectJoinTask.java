/*
 * Joins a Wi-Fi Direct group as a client, using the owner SSID and passphrase from a HotspotEntry.
 * run() drives a command loop over eventQueue: discovery (2, with 1 stopping discovery after a
 * failure) leads to a connect attempt (3) guarded by a 15 s timeout (4). While connecting,
 * connection-changed broadcasts request connection info, and onConnectionInfoAvailable turns a
 * client-side result into type 6, where the host IP is resolved and the group details are stored.
 * Type 0, posted by reset(), by a non-client result or by exhausted retries, ends the loop with
 * the error in its arg. Afterwards the Bootstrap factory is switched according to success.
 */
package app.hotspot;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.text.TextUtils;

import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APLinkState;

import java.net.InetAddress;

import app.core.HotspotEntry;
import app.core.WifiService;
import app.link.HotspotSettings;
import app.link.LinkLog;
import app.link.LinkTask;
import app.link.Bootstrap;
import app.wifidirect.P2pClient;
import app.wifi.NetworkUtils;

public class WifiDirectJoinTask extends LinkTask implements WifiP2pManager.ConnectionInfoListener, LinkTask.StateSource {

    public P2pClient p2pClient;
    public boolean connecting;
    public CommandQueue eventQueue;
    public String hostIp;
    public APInfo apInfo;
    public String passphrase;
    /**
     * Remaining connect retries. Each failure while above 0 decrements it and restarts discovery
     * after 1 s, so up to four connect attempts are made before error 9.
     */
    public int retryCount = 3;


    public WifiDirectJoinTask(P2pClient p2pClient, HotspotEntry entry) {
        this.p2pClient = p2pClient;
        eventQueue = new CommandQueue();
        apInfo = entry.getApInfo();
        passphrase = entry.getPassphrase();
    }

    /**
     * Ignores broadcasts until a connect has been issued, so connection changes seen during
     * discovery don't trigger info requests.
     */
    public BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                if (!connecting)
                    return;
                p2pClient.requestConnectionInfo(WifiDirectJoinTask.this);
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        WifiService.getContext().registerReceiver(connectionReceiver, filter);
    }

    private void unregisterReceiver() {
        // unregisterReceiver throws if the receiver isn't registered, so the exception is
        // swallowed.
        try {
            WifiService.getContext().unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public APLinkState getLinkState() {
        // Reports the client link state only after run stored success.
        if (store.isSuccess()) {
            return APLinkState.LINK_STATE_P2P_CLIENT;
        }else {
            return APLinkState.LINK_STATE_IDLE;
        }
    }

    @Override
    public void execute() {
        // Ends a running loop through reset().
        reset();
    }

    public final String resolveHostIp(InetAddress inetAddress)
    {
        String ipStr = null;
        if(inetAddress != null) {
            ipStr = inetAddress.getHostAddress();
        } else {
            // groupOwnerAddress is null, use local ip to pick host ip
            String localIp = NetworkUtils.getP2pIpAddress();
            if (!TextUtils.isEmpty(localIp)) {
                String[] ips = localIp.split("\\.");
                if (WifiService.enabled)
                    LinkLog.logDebug("WifiDirectJoinTask",  "get host ip by local ip " + localIp);
                if (ips.length == 4)
                    ipStr = ips[0] + "." + ips[1] + "." + ips[2] + ".1";
            }
        }
        return ipStr;
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        if (info != null) {
            if (WifiService.enabled)
                LinkLog.logWarning("WifiDirectJoinTask" , "onConnectionInfoAvailable : isGroupOwner ----  " + info.isGroupOwner + " ---- group address:" + info.groupOwnerAddress);
        }
        // A null result, or one where this device is the owner, ends the task with error 9.
        if ((info != null && !info.isGroupOwner)) {
            // report the connection; the connect timeout stays until a host IP is found
            eventQueue.enqueue(6, 0, info);
        }
        else {
            eventQueue.enqueueWithArg(0, 9);
        }
    }

    public void reset() {
        // Dropping pending commands, including any timeout, before posting type 0 with arg 0 makes
        // the loop end with error 0 on its next turn.
        eventQueue.clear();
        eventQueue.enqueueWithArg(0, 0);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    @Override
    public void run() {
        // The P2P client is started and old persistent groups are deleted before the first
        // discovery is queued. The receiver is registered before the loop reads that first
        // command.
        HotspotSettings.getInstance().beginEdit(true);
        p2pClient.start();
        p2pClient.deletePersistentGroups();
        eventQueue.enqueueType(2);
        registerReceiver();
        CommandQueue.Command cmd;
        while (true) {
            cmd = eventQueue.next();
            if (cmd.type == 0) {
                // cancel
                if (WifiService.enabled)
                    LinkLog.logDebug("WifiDirectJoinTask", "p2p cancel");
                store.setError(cmd.arg);
                break;
            } else if (cmd.type == 2) {
                p2pClient.discoverPeers(new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {
                        eventQueue.enqueueType(3);
                    }

                    @Override
                    public void onFailure(int reason) {
                        // Either outcome of discovery leads to a connect; a failed discovery is
                        // stopped first.
                        eventQueue.enqueueType(1);
                    }
                });
            } else if (cmd.type == 1) {
                p2pClient.stopDiscovery(new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {
                        eventQueue.enqueueType(3);
                    }

                    @Override
                    public void onFailure(int reason) {
                        eventQueue.enqueueType(3);
                    }
                });
            } else if (cmd.type == 3) {
                // connect to the group
                if (!connecting) {
                    // The 15 s timeout is armed for each connect attempt and removed only when a
                    // host IP is found. connecting stays true until a connect fails, so a repeated
                    // type 3 cannot start a second connect.
                    eventQueue.enqueueDelayed(4, 15000);
                    connecting = true;
                    WifiP2pConfig.Builder builder = new WifiP2pConfig.Builder();
                    try {
                        // WifiP2pConfig.Builder is an API 29 class, which the TargetApi on run
                        // covers. setNetworkName throws on names it rejects, and a null apInfo
                        // also throws; either case falls back to the name "1".
                        builder.setNetworkName(apInfo.mOwnerSSID);
                    } catch (Exception e){
                        builder.setNetworkName("1");
                    }
                    builder.setPassphrase(passphrase);
                    // Any pending connect is cancelled before the new request is made.
                    p2pClient.cancelConnect(null);
                    p2pClient.connect(builder.build(), new WifiP2pManager.ActionListener() {

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure(int reasonCode) {
                            connecting = false;
                            LinkLog.logError("WifiDirectJoinTask", "conn faild:reason_code:"+reasonCode + ",reason msg: "+ (reasonCode==WifiP2pManager.ERROR?"error":(reasonCode==WifiP2pManager.P2P_UNSUPPORTED?"p2p_unSupported":"p2p_busy")));
                            // With retries left, discovery restarts after 1 s. At 0, the task ends
                            // with error 9.
                            if(retryCount == 0) {
                                eventQueue.enqueueWithArg(0, 9);
                            }else {
                                retryCount--;
                                eventQueue.enqueueDelayed(2, 1000);
                            }
                        }

                    });
                }
            } else if (cmd.type == 4) {
                // connect timed out
                store.setError(9);
                break;
            } else if (cmd.type == 6) {
                // Type 6 may repeat while the IP stays unresolved, each time re-requesting
                // connection info.
                hostIp = resolveHostIp(((WifiP2pInfo)cmd.payload).groupOwnerAddress);
                if(hostIp == null) {
                    p2pClient.requestConnectionInfo(WifiDirectJoinTask.this);
                } else {
                    eventQueue.removeType(4);
                    // A fresh APInfo is built from the entry's fields plus the resolved host IP
                    // and the passphrase, then stored as group_info. The IP is also published as
                    // host_ip.
                    APInfo info = new APInfo();
                    info.mOwnerSSID = apInfo.mOwnerSSID;
                    info.mOwnerPort = apInfo.mOwnerPort;
                    info.mOwnerIpAddress = hostIp;
                    info.mPassphrase = passphrase;
                    info.mGroupType = apInfo.mGroupType;
                    info.mOwnerDisplayName = apInfo.mOwnerDisplayName;
                    info.mOSType = apInfo.mOSType;
                    store.putData("group_info", info);
                    store.setSuccess();
                    putOwnerValue("host_ip", hostIp);
                    break;
                }
            }
        }
        unregisterReceiver();
        // On failure the group is removed and the Wi-Fi factory is restored. On success the normal
        // factory is set.
        if (!store.isSuccess()) {
            p2pClient.removeGroup(null);
            Bootstrap.setWifiFactory();
        } else {
            Bootstrap.setNormalFactory();
        }
    }

    @Override
    public String getName() {
        return "WifiDirectJoinTask";
    }

}
