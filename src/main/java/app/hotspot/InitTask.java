/*
 * Task that reports the idle link state and succeeds as soon as it runs; execute does nothing.
 */
package app.hotspot;

import com.jalnevo.xshare.kp.APLinkState;

import app.link.LinkTask;

public class InitTask extends LinkTask implements LinkTask.StateSource {

    @Override
    public APLinkState getLinkState() {
        return APLinkState.LINK_STATE_IDLE;
    }

    @Override
    public void execute() {
    }

    @Override
    public void run() {
        store.setSuccess();
    }

    @Override
    public String getName() {
        return "InitTask";
    }

}
