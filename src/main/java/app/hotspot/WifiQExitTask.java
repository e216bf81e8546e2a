/*
 * Reports success and waits up to a second unless notified, then unregisters the callback and
 * clears newSsid in HotspotSettings. If notified was already set, it unregisters and returns
 * without clearing newSsid.
 */
package app.hotspot;

import com.jalnevo.xshare.kp.APLinkState;

import app.link.HotspotSettings;
import app.link.LinkTask;

public class WifiQExitTask extends LinkTask implements LinkTask.StateSource {

	public boolean notified;
	public Object lock = new Object();
	public NetworkStateCallback callback;

	public WifiQExitTask(NetworkStateCallback callback) {
		this.callback = callback;
	}

	@Override
	public APLinkState getLinkState() {
		return APLinkState.LINK_STATE_IDLE;
	}

	@Override
	public void run() {
		store.setSuccess();
		synchronized (lock) {
			if (notified) {
				callback.unregister();
				return;
			}
			try {
				lock.wait(1000);
			} catch (Exception ignore) {
			}
		}
		callback.unregister();
		HotspotSettings.getInstance().newSsid = "";

	}

	@Override
	public void execute() {

	}

	@Override
	public String getName() {
		return "WifiQExitTask";
	}
}
