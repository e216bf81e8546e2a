/*
 * Watches Wi-Fi broadcast events for the current link and reports losses to a GroupCallback,
 * passing the role id it recorded. Each start call unregisters any earlier receiver, so one
 * listener at a time is registered with WifiBroadcastCenter. Owner mode listens for event type 5
 * and reports onLinkLost when the AP state is failed or disabling. Client mode listens for event
 * type 2 and reports onP2pDisconnected when no P2P group is formed; stopWatching unregisters the
 * receiver.
 */
package app.link;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import app.wifi.WifiUtils;

public class GroupWatcher {
    public GroupCallback callback;
    public IntentReceiver receiver;
    /**
     * -1 until a start call; passed unchanged to every callback.
     */
    public int role = -1;

    public class IntentReceiver implements IntentListener {
        public IntentReceiver() {
        }

        @Override
        public void onEvent(int event, Intent intent) {
            if (2 == event) {
                if (!WifiIntents.isP2pGroupFormed(intent)) {
                    callback.onP2pDisconnected(role);
                }
            } else if (5 == event) {
                int state = WifiIntents.getWifiState(intent);
                if (state == WifiUtils.apStateFailed || state == WifiUtils.apStateDisabling) {
                    callback.onLinkLost(role);
                }
            }
        }
    }

    public interface GroupCallback {
        void onLinkLost(int i);

        void onP2pDisconnected(int i);
    }

    public GroupWatcher(Context context, GroupCallback callback, Looper looper) {
        this.callback = callback;
    }

    /**
     * Synchronized so swapping role and receiver cannot interleave with another start or stop
     * call.
     */
    public synchronized void startGroupOwner(int role) {
        this.role = role;
        if (receiver != null) {
            WifiBroadcastCenter.getInstance().unregisterListener(receiver);
        }
        receiver = new IntentReceiver();
        WifiBroadcastCenter.EventTypes types = new WifiBroadcastCenter.EventTypes();
        types.addType(5);
        WifiBroadcastCenter.getInstance().registerListener(receiver, types);
    }

    public synchronized void startGroupClient(int role) {
        this.role = role;
        if (receiver != null) {
            WifiBroadcastCenter.getInstance().unregisterListener(receiver);
        }
        receiver = new IntentReceiver();
        WifiBroadcastCenter.EventTypes intentHandlerOptions = new WifiBroadcastCenter.EventTypes();
        intentHandlerOptions.addType(2);
        WifiBroadcastCenter.getInstance().registerListener(receiver, intentHandlerOptions);
    }

    public synchronized void stopWatching() {
        if (receiver != null) {
            WifiBroadcastCenter.getInstance().unregisterListener(receiver);
            receiver = null;
        }
    }
}
