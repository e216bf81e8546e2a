/*
 * Stops hosting by switching to the Wi-Fi factory and reporting success, optionally waiting up to
 * a second, then stopping the hotspot service on SDK 26 and above and reapplying the saved config.
 * The old SSID is restored unless keepConnected is set. With waitFirst on and notified already
 * set, the task returns before any stop step.
 */
package app.hotspot;

import android.os.Build;

import com.jalnevo.xshare.kp.APLinkState;
import com.jalnevo.xshare.svc.HtService;

import app.link.HotspotSettings;
import app.link.LinkTask;
import app.link.Bootstrap;

public class StopHotspotTask extends LinkTask implements LinkTask.StateSource {

	public boolean keepConnected;
	public boolean notified;
	public Object lock = new Object();

	public boolean waitFirst;

	public StopHotspotTask(boolean waitFirst, boolean keepConnected) {
		this.waitFirst = waitFirst;
		this.keepConnected = keepConnected;
	}

	@Override
	public APLinkState getLinkState() {
		return APLinkState.LINK_STATE_IDLE;
	}

	@Override
	public void run() {
		Bootstrap.setWifiFactory();
		store.setSuccess();
		if (waitFirst) {
			synchronized (lock) {
				if (notified) {
					return;
				}
				try {
					lock.wait(1000);
				} catch (Exception ignore) {
				}
			}
		}
		
		if (Build.VERSION.SDK_INT >= 26) {
			 HtService.stopHotspotService();
		} 

		HotspotSettings.getInstance().applyConfig();
		if (!keepConnected) {
			HotspotSettings.getInstance().restoreOldSsid();
		}
	}

	@Override
	public void execute() {
	}

	@Override
	public String getName() {
		return "StopHotspotTask";
	}
}
