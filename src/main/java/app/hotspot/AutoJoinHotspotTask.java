/*
 * Joins a hotspot described by a HotspotEntry by wrapping a primary join task, an
 * ApiHotspotStarter or a JoinHotspotTask as chosen by DeviceSupport, and an optional
 * WifiDirectJoinTask. onAttach and execute forward to both children. run tries the Wi-Fi Direct
 * task first and falls back to the primary task, copying the store and link state of whichever ran
 * last into this task.
 */
package app.hotspot;

import android.os.SystemClock;

import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APLinkState;

import app.core.HotspotEntry;
import app.core.WifiService;
import app.compat.DeviceSupport;
import app.link.LinkTask;
import app.link.TaskQueue;
import app.wifidirect.P2pClient;

public class AutoJoinHotspotTask extends LinkTask implements LinkTask.StateSource {

    public LinkTask primaryTask, secondaryTask;
    public APLinkState linkState;

    public AutoJoinHotspotTask(P2pClient client, HotspotEntry entry) {
        if (DeviceSupport.useApiJoin()) {
            primaryTask = new ApiHotspotStarter(entry, WifiService.getContext());
        } else {
            primaryTask = new JoinHotspotTask(entry);
        }
        // 尝试用wifi direct加入时，只试一次
        if (entry.getAttempts() == 1 && DeviceSupport.isWifiDirectSupported()
                && entry.getApInfo().isWifiDirect() && client != null && client.isReady() && canAutoJoin(entry.getApInfo())) {
            secondaryTask = new WifiDirectJoinTask(client, entry);
        }
    }

    public final boolean canAutoJoin(APInfo apInfo) {
        return true;
    }

    @Override
    public APLinkState getLinkState() {
        return linkState;
    }

    @Override
    public void execute() {
        primaryTask.execute();
        if (secondaryTask != null) {
            secondaryTask.execute();
        }
    }

    @Override
    public void onAttach(TaskQueue queue) {
        primaryTask.attach(queue);
        if (secondaryTask != null) {
            secondaryTask.attach(queue);
        }
    }

    @Override
    public void run() {
        long after = SystemClock.uptimeMillis();
        if (secondaryTask != null) {
            secondaryTask.run();
            store = secondaryTask.store;
            linkState = ((StateSource) secondaryTask).getLinkState();
            // Success or an error code of 0 from the Wi-Fi Direct task ends run without touching
            // the primary task.
            if (secondaryTask.store.isSuccess() || secondaryTask.store.getErrorCode() == 0) {
                return;
            }
        }
        // When the Wi-Fi Direct attempt failed but took 5000 ms or more, the primary task is
        // skipped and that failure stays the result; e.g. a failure after 6 s returns here, one
        // after 2 s goes on to the primary join.
        if (secondaryTask != null && SystemClock.uptimeMillis() - after >= 5000) return;
        primaryTask.run();
        store = primaryTask.store;
        linkState = ((StateSource) primaryTask).getLinkState();
    }

    @Override
    public String getName() {
        return "AutoJoinHotspotTask";
    }
}
