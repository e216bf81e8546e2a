/*
 * Turns ConnectivityManager network callbacks into CommandQueue commands: onAvailable enqueues
 * CALL_AVAILABLE with arg 0, and onLost and onUnavailable enqueue CALL_LOST with arg 8. Other
 * callbacks only log. The queue is held through a WeakReference so this callback does not keep it
 * reachable, and events after unregister are dropped through the released flag, which is set and
 * read under the same monitor.
 */
package app.hotspot;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.lang.ref.WeakReference;

import app.link.LinkLog;

@TargetApi(23)
public class NetworkStateCallback extends ConnectivityManager.NetworkCallback {

    /**
     * Used here only to unregister this callback.
     */
    public ConnectivityManager manager;
    public WeakReference<CommandQueue> callbackTarget;

    public volatile boolean released;

    public NetworkStateCallback(Context context, CommandQueue queue) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        callbackTarget = new WeakReference<>(queue);
    }


    @TargetApi(29)
    public synchronized void unregister() {
        // Set before unregistering, under the same lock the forwarding callbacks take, so no event
        // is forwarded once unregister has started.
        released = true;
        try {
            // Errors from unregistering, such as the callback not being registered, are ignored.
            manager.unregisterNetworkCallback(this);
        } catch (Exception ignored) {
        }
    }

    public final void notifyState(int eventType, int error) {
        CommandQueue commandQueue = callbackTarget.get();
        // If the queue has already been collected, the event is dropped.
        if (commandQueue != null) {
            commandQueue.enqueueWithArg(eventType, error);
        }
    }

    @Override
    public synchronized void onAvailable(Network network) {
        LinkLog.logError("Callback", "onAvailable");
        if (released) {
            return;
        }
        notifyState(CommandQueue.CALL_AVAILABLE, 0);
    }

    @Override
    @SuppressLint("Override")
    public void onBlockedStatusChanged(Network network, boolean blocked) {
        LinkLog.logError("Callback", "onBlockedStatusChanged " + blocked);
    }

    @Override
    public void onCapabilitiesChanged(Network net, NetworkCapabilities nc) {
        LinkLog.logError("Callback", "onCapabilitiesChanged net " + net);
        LinkLog.logError("Callback", "onCapabilitiesChanged " + nc);
    }

    @Override
    public void onLinkPropertiesChanged(Network net, LinkProperties lp) {
        LinkLog.logError("Callback", "onLinkPropertiesChanged net " + net);
        LinkLog.logError("Callback", "onLinkPropertiesChanged " + lp);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        LinkLog.logError("Callback", "onLosing");
    }

    @Override
    public synchronized void onLost(Network network) {
        LinkLog.logError("Callback", "onLost " + network);
        if (released) {
            return;
        }
        notifyState(CommandQueue.CALL_LOST, 8);
    }

    @Override
    public synchronized void onUnavailable() {
        LinkLog.logError("Callback", "onUnavailable");
        if (released) {
            return;
        }
        notifyState(CommandQueue.CALL_LOST, 8);
    }

}
