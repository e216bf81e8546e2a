/*
 * Starts a hotspot by trying a WifiDirectStartTask first and a StartHotspotTask second. The Wi-Fi
 * Direct task exists only when the P2pClient was ready at construction; the fallback always
 * exists, and onAttach and execute forward to both. run ends on the first task whose store is
 * successful or has error code 0, and copies that task's store and link state into this one.
 */
package app.hotspot;

import com.jalnevo.xshare.kp.APLinkState;

import app.core.ApConfig;
import app.core.TetherUtils;
import app.link.LinkTask;
import app.link.TaskQueue;
import app.wifidirect.P2pClient;

public class AutoStartHotspotTask extends LinkTask implements LinkTask.StateSource {

    public WifiDirectStartTask hotspotTask;
    public StartHotspotTask fallbackTask;
    public ApConfig config;
    public APLinkState linkState;

    public AutoStartHotspotTask(P2pClient client, String name, ApConfig config, StartWaiter.StartCallback callback) {
        if (client != null && client.isReady()) {
            hotspotTask = new WifiDirectStartTask(client, name, config);
        }
        fallbackTask = new StartHotspotTask(name, config, callback);
        this.config = config;
    }

    @Override
    public APLinkState getLinkState() {
        return linkState;
    }

    @Override
    public void execute() {
        fallbackTask.execute();
        if (hotspotTask != null) {
            hotspotTask.execute();
        }
    }

    @Override
    public void onAttach(TaskQueue queue) {
        fallbackTask.attach(queue);
        if (hotspotTask != null) {
            hotspotTask.attach(queue);
        }
    }

    @Override
    public void run() {
        boolean restart = false;
        if (TetherUtils.canStartTethering() && hotspotTask != null) {
            // For an unsecured config the Wi-Fi Direct task may fall back internally; this is
            // switched off again for the second run below.
            if (!config.isSecured()) {
                hotspotTask.setAllowFallback(true);
            }
            hotspotTask.run();
            if (hotspotTask.store.isSuccess() || hotspotTask.store.getErrorCode() == 0) {
                store = hotspotTask.store;
                linkState = hotspotTask.getLinkState();
                return;
            }
            // Error code 13 marks the Wi-Fi Direct task for one more run if the fallback also
            // fails.
            if (hotspotTask.store.getErrorCode() == 13) {
                restart = true;
            }
        }
        fallbackTask.run();
        store = fallbackTask.store;
        linkState = fallbackTask.getLinkState();
        if (!fallbackTask.store.isSuccess() && fallbackTask.store.getErrorCode() != 0) {
            if (hotspotTask != null && restart) {
                hotspotTask.setAllowFallback(false);
                // Clear the first run's result and data from the store before the second run,
                // which is made without internal fallback and whose result is kept whatever it is.
                hotspotTask.store.setSuccess();
                hotspotTask.store.clearData();
                hotspotTask.run();
                store = hotspotTask.store;
                linkState = hotspotTask.getLinkState();
            }
        }
    }

    @Override
    public String getName() {
        return "AutoStartHotspotTask";
    }
}
