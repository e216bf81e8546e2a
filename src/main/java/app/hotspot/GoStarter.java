/*
 * Brings up a Wi-Fi Direct group with this device as owner by running a command loop inside
 * startGroup. Each command taken from eventQueue is handled on the calling thread, while P2P
 * callbacks, the broadcast listener and cancel() only post further commands into that same queue.
 * A normal run goes: Wi-Fi check (8, only when Wi-Fi is off), discovery (2, or 1 to stop discovery
 * after a failure), channel pinning (7), createGroup (3), then connection info (5) and group info
 * (6), which fill the StartResult. Type 0 ends with the error in its arg and type 4 ends as a
 * timeout. After the loop the listener, the channel setting and the queue are reset.
 */
package app.hotspot;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.net.InetAddress;

import app.core.ApConfig;
import app.core.WifiService;
import app.link.IntentListener;
import app.link.LinkLog;
import app.link.SsidCodec;
import app.link.WifiBroadcastCenter;
import app.wifidirect.P2pClient;
import app.wifi.WifiUtils;

/**
 * Chosen by WifiDirectStartTask when DeviceSupport.isP2pGoSupported() is false. The queue is
 * created once and reused across calls, so startGroup clears it before returning.
 */
public class GoStarter extends HotspotStarter implements WifiP2pManager.ConnectionInfoListener, WifiP2pManager.GroupInfoListener {

    public P2pClient p2pClient;
    public CommandQueue eventQueue;

    /**
     * Registered for broadcast event type 2 during the channel step. Each event only asks for
     * connection info, so progress past createGroup depends on these events reaching
     * onConnectionInfoAvailable.
     */
    public IntentListener stateListener = new IntentListener() {

        @Override
        public void onEvent(int event, Intent intent) {
            p2pClient.requestConnectionInfo(GoStarter.this);
        }
    };

    private void registerReceiver() {
        WifiBroadcastCenter.EventTypes eventTypes = new WifiBroadcastCenter.EventTypes();
        eventTypes.addType(2);
        WifiBroadcastCenter.getInstance().registerListener(stateListener, eventTypes);
    }

    private void unregisterReceiver() {
        WifiBroadcastCenter.getInstance().unregisterListener(stateListener);
    }

    public GoStarter(P2pClient p2pClient) {
        this.p2pClient = p2pClient;
        eventQueue = new CommandQueue();
    }

    /**
     * Priority 3 groups get a constant name. Every other priority encodes the socket port, the
     * priority and the length argument (keyLength from WifiDirectStartTask) through SsidCodec.
     */
    @Override
    public String getSsid(String name, int length, int port, ApConfig config) {
        String ssid;
        // group type 3 uses a fixed ssid
        if(config.getPriority() == 3){
            ssid = "XShare";
            return ssid;
        }
        return SsidCodec.generateCode(port, config.getPriority(), length);
    }

    @Override
    public StartResult startGroup(
            int ownerId, final String ssid, String password, int freq) {
        StartResult result = new StartResult();
        // A cancel that arrived before this call is reported as error 3 without touching the
        // radio.
        if (cancelled) {
            result.setError(3);
            return result;
        }
        // Converts the frequency to a channel number with the usual Wi-Fi formulas, e.g. 2437
        // gives (2437-2407)/5 = 6 and 5180 gives (5180-5000)/5 = 36. Anything else, including -1,
        // leaves channel 0 and zeroes freq, so no band is pinned and no frequency is reported.
        int channel;
        if (WifiUtils.is2GHz(freq)) {
            channel = (freq - 2407) / 5;
        } else if (WifiUtils.is5GHz(freq)) {
            channel = (freq - 5000) / 5;
        } else {
            channel = 0;
            freq = 0;
        }
        // The device name is set to the requested SSID before discovery starts.
        p2pClient.applyDeviceName(ssid);
        if(!WifiUtils.isWifiEnabled())
        {
            // poll until wifi is on, with a timeout
            eventQueue.enqueueDelayed(8, 1000);
            // The 3 s timeout is removed as soon as a type 8 poll sees Wi-Fi on; at that point
            // discovery is queued.
            eventQueue.enqueueDelayed(4, 3000);
        }
        else {
            eventQueue.enqueueType(2);
        }
        CommandQueue.Command cmd;
        while (true) {
            cmd = eventQueue.next();
            if(cmd.type == 8)
            {
                if(WifiUtils.isWifiEnabled())
                {
                    eventQueue.enqueueType(2);
                    eventQueue.removeType(4);
                }
                else {
                    eventQueue.enqueueDelayed(8, 1000);
                }
            }
            else if (cmd.type == 0) {
                // cancel
                if (WifiService.enabled)
                    LinkLog.logDebug("GoStarter", "p2p cancel");
                // cancel() posts arg 3 and the failure paths below post 1 or 2.
                // WifiDirectStartTask treats 1 as a reason to retry with no frequency.
                result.setError(cmd.arg);
                break;
            } else if (cmd.type == 1) {
                // Reached only after discoverPeers fails. Either outcome still moves on to the
                // channel step, just sooner on failure (300 ms instead of 500 ms).
                p2pClient.stopDiscovery(new WifiP2pManager.ActionListener() {

                    @Override
                    public void onFailure(int arg0) {
                        eventQueue.enqueueDelayed(7, 300);
                    }

                    @Override
                    public void onSuccess() {
                        eventQueue.enqueueDelayed(7, 500);
                    }
                });
            } else if (cmd.type == 2) {
                // The 20 s timeout covers discovery, the channel set-up and group creation.
                eventQueue.enqueueDelayed(4, 20000);
                p2pClient.discoverPeers(new WifiP2pManager.ActionListener() {

                    @Override
                    public void onFailure(int arg0) {
                        eventQueue.enqueueType(1);
                    }

                    @Override
                    public void onSuccess() {
                        eventQueue.enqueueDelayed(7, 500);
                    }
                });
            } else if(cmd.type == 7){
                // set the channel before creating the group
                registerReceiver();
                // A false return means the call could not be made at all. Group creation then goes
                // ahead unpinned, and freq is cleared so result.flags stays unset. An asynchronous
                // failure instead aborts with error 1.
                if(!p2pClient.setWifiP2pChannels(channel, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {
                        eventQueue.enqueueType(3);
                    }

                    @Override
                    public void onFailure(int arg0) {
                        if (WifiService.enabled)
                            LinkLog.logDebug("GoStarter"," set channel onFailure :" +channel);
                        eventQueue.enqueueWithArg(0, 1);
                    }
                }))
                {
                    eventQueue.enqueueType(3);
                    freq = 0; // clear if we fail to set channel
                }
            } else if (cmd.type == 3) {
                final int channelCopy = channel;
                // Success does nothing here; the new group is seen through the connection
                // broadcast. A failure with no pinned channel (channelCopy 0) ends with error 2. A
                // failure on a pinned channel ends with error 1, so the caller can fall back to no
                // frequency.
                p2pClient.createGroup(new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(int reasonCode) {
                        LinkLog.logError("GoStarter", "conn faild:reason_code:"+reasonCode + ",reason msg: "+ (reasonCode==WifiP2pManager.ERROR?"error":(reasonCode==WifiP2pManager.P2P_UNSUPPORTED?"p2p_unSupported":"p2p_busy")));
                        if(channelCopy == 0) {
                            eventQueue.enqueueWithArg(0, 2);
                        } else {
                            eventQueue.enqueueWithArg(0, 1);
                        }
                    }
                });
            } else if (cmd.type == 4) {
                // timeout
                result.setError(4);
                break;
            } else if (cmd.type == 5) {
                // The owner address becomes result.tag, which WifiDirectStartTask stores as the
                // owner IP. A null address leaves tag unset.
                InetAddress address = ((WifiP2pInfo) cmd.payload).groupOwnerAddress;
                if(address != null) {
                    result.tag = address.getHostAddress();
                }
                p2pClient.requestGroupInfo(this);
            } else if (cmd.type == 6) {
                WifiP2pGroup group = (WifiP2pGroup) cmd.payload;
                // A group without a network name counts as error 2. Otherwise SSID and passphrase
                // are taken from the group, and flags carries freq only if it survived the channel
                // step.
                if (group.getNetworkName() != null) {
                    result.setSuccess();
                    result.password = group.getPassphrase();
                    result.ssid = group.getNetworkName();
                    if (freq > 0)
                        result.flags = freq;
                } else {
                    result.setError(2);
                }
                break;
            }
        }
        // Runs on every exit from the loop: it drops the listener, releases the channel pin with a
        // null listener, and clears leftover delayed commands such as a pending timeout, so the
        // next call starts with an empty queue.
        unregisterReceiver();
        p2pClient.setWifiP2pChannels(0, null);
        eventQueue.clear();
        return result;
    }

    @Override
    public void cancel() {
        // replaceCurrent posts type 0 with arg 3, so the loop ends with error 3 on its next turn.
        super.cancel();
        // post a cancel command to the queue
        eventQueue.replaceCurrent(0, 3, null);
    }
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        if (info != null) {
            if (WifiService.enabled)
                LinkLog.logWarning("GoStarter" , "onConnectionInfoAvailable : isGroupOwner ----  " + info.isGroupOwner + " ---- group address:" + info.groupOwnerAddress);
        }
        // Only a formed group owned by this device advances. Anything else is ignored here, and
        // the 20 s timeout ends the attempt.
        if (info != null && info.isGroupOwner && info.groupFormed) {
            eventQueue.enqueue(5, 0, info);
        }
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        // A missing group, or one owned by another device, ends the attempt with error 2.
        if (group != null && group.isGroupOwner()) {
            eventQueue.enqueue(6, 0, group);
        } else {
            eventQueue.enqueueWithArg(0, 2);
        }
    }
}
