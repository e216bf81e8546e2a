/*
 * Task that reports the init link state and, when run, marks itself successful and calls
 * finishEdit on the shared HotspotSettings; execute does nothing.
 */
package app.hotspot;

import com.jalnevo.xshare.kp.APLinkState;

import app.link.HotspotSettings;
import app.link.LinkTask;

public class RestoreTask extends LinkTask implements LinkTask.StateSource {

    @Override
    public APLinkState getLinkState() {
        return APLinkState.LINK_STATE_INIT;
    }

    @Override
    public void execute() {
    }

    @Override
    public void run() {
        store.setSuccess();
        HotspotSettings.getInstance().finishEdit();
    }

    @Override
    public String getName() {
        return "RestoreTask";
    }
}
