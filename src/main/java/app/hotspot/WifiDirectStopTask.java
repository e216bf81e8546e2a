/*
 * Reports success, switches to the Wi-Fi factory, and waits up to a second unless notified, then
 * stops and reinitialises the P2pClient if it was started. Unlike the other stop tasks, an earlier
 * notification skips only the wait, not the teardown.
 */
package app.hotspot;

import com.jalnevo.xshare.kp.APLinkState;

import app.link.LinkTask;
import app.link.Bootstrap;
import app.wifidirect.P2pClient;

public class WifiDirectStopTask extends LinkTask implements
		LinkTask.StateSource {
	public P2pClient controller;
	public boolean notified;
	public Object lock = new Object();

	public WifiDirectStopTask(P2pClient controller) {
		this.controller = controller;
	}

	@Override
	public APLinkState getLinkState() {
		return APLinkState.LINK_STATE_IDLE;
	}

	@Override
	public void run() {
		store.setSuccess();
		Bootstrap.setWifiFactory();
		synchronized (lock) {
			if (!notified) {
				try {
					lock.wait(1000);
				} catch (Exception e) {
				}
			}
		}
		if (controller != null) {
			if (controller.started) {
				controller.stop();
				controller.reinitialize();
			} 
		}
	}

	@Override
	public void execute() {

	}

	@Override
	public String getName() {
		return "WifiDirectStopTask";
	}
}
