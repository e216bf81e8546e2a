/*
 * Reports success at once, waits up to one second on lock unless notified is set, then restores
 * the SSID saved through HotspotSettings; if notified was already set, it returns without
 * restoring.
 */
package app.hotspot;

import com.jalnevo.xshare.kp.APLinkState;

import app.link.HotspotSettings;
import app.link.LinkTask;

public class LeaveHotspotTask extends LinkTask implements LinkTask.StateSource {

	public boolean notified;
	public Object lock = new Object();

	@Override
	public APLinkState getLinkState() {
		return APLinkState.LINK_STATE_IDLE;
	}

	@Override
	public void run() {
		store.setSuccess();
		synchronized (lock) {
			if (notified) {
				return;
			}
			try {
				lock.wait(1000);
			} catch (Exception ignore) {
			}
		}
		HotspotSettings.getInstance().restoreSsid();

	}

	@Override
	public void execute() {
	}

	@Override
	public String getName() {
		return "LeaveHotspotTask";
	}
}
