/*
 * Starts a hotspot with this device as host and stores the resulting group info. The constructor
 * picks the passphrase, a starting frequency and a HotspotStarter by SDK level and security
 * setting. run saves the current SSID, then startHotspotGroup binds a SocketServer port, except
 * for priority 3, and encodes it into the SSID. It then calls startGroup in a loop that may drop
 * the frequency or switch starters before retrying. On success the server is published under
 * "server"; on failure it is closed and the saved Wi-Fi state restored.
 */
package app.hotspot;

import android.os.Build;
import android.text.TextUtils;

import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APLinkState;

import app.core.ApConfig;
import app.core.WifiService;
import app.link.HotspotSettings;
import app.link.LinkLog;
import app.link.LinkTask;
import app.link.Bootstrap;
import app.link.SocketServer;
import app.link.SsidCodec;
import app.wifi.NetworkUtils;
import app.wifi.WifiUtils;

public class StartHotspotTask extends LinkTask implements LinkTask.StateSource {
	public int randomCode;
	public int frequency;
	public String passphrase;

	public HotspotStarter hotspotGroupRunner;

	public SocketServer shutdownTask;
	public String ssid;
	public ApConfig hotspotConfig;
	public boolean cancelled;
	public StartWaiter.StartCallback callback;

	public StartHotspotTask(String ownerName, ApConfig hotspotConfig,
			StartWaiter.StartCallback callback) {
		this.ssid = ownerName;
		// The config's getSsid value serves as the passphrase; when it is empty, a random
		// SsidCodec passphrase is used and its index kept in randomCode, otherwise randomCode is
		// 16.
		this.passphrase = hotspotConfig.getSsid();
		this.hotspotConfig = hotspotConfig;
		if (TextUtils.isEmpty(this.passphrase)) {
			this.randomCode = SsidCodec.randomPassphraseIndex();
			this.passphrase = SsidCodec.getPassphrase(randomCode);
		} else {
			this.randomCode = 16;
		}
		// Only channel 0 sets a frequency here, 5680 on dual-band devices; every other case leaves
		// frequency at 0.
		if (hotspotConfig.getChannel() == 0) {
			if (WifiUtils.getBandSupport() == WifiUtils.BAND_DUAL) {
				frequency = 5680;
			} else {
				frequency = 0;
			}
		}
		// SDK 26 and above use LocalHotspotStarter and leave callback null. Below that, secured
		// configs force frequency 0 and use the manual starter.
		if (Build.VERSION.SDK_INT >= 26) {
			hotspotGroupRunner = new LocalHotspotStarter();
		} else {
			this.callback = callback;
			if (this.hotspotConfig.isSecured()) {
				frequency = 0;
				hotspotGroupRunner = new HotspotManualStarter(callback);
			} else {
				hotspotGroupRunner = new HotspotStarter2();
			}
		}
	}

	@Override
	public APLinkState getLinkState() {
		if (store.isSuccess()) {
			return APLinkState.LINK_STATE_WIFI_HOST;
		} else {
			return APLinkState.LINK_STATE_IDLE;
		}
	}

	@Override
	public void execute() {
		// Sets cancelled and forwards cancel to the current starter so that a startGroup call in
		// progress can return.
		cancelled = true;
		hotspotGroupRunner.cancel();
	}

	public final void startHotspotGroup() {
		int portNum = 0;
		// Priority 3 binds no server, so portNum stays 0 and shutdownTask stays null.
		if (hotspotConfig.getPriority() != 3) {
			shutdownTask = new SocketServer(getOwnerId());
			portNum = shutdownTask.bindPort();
			// A negative port means binding failed, so error 2 is set and the server is closed
			// before any group is started.
			if (portNum < 0) {
				store.setError(2);
				if (WifiService.enabled) {
					LinkLog.logDebug("StartHotspotTask", "group started, " + store);
				}
				shutdownTask.close();
				return;
			}
		}
		String ownerSsid = hotspotGroupRunner.getSsid(ssid, randomCode,
				portNum, hotspotConfig);

		// Each failure first records error 3. Code 1 retries once with frequency 0 when a
		// frequency was set, and code 3 becomes error 0. Code 5 switches to the manual starter at
		// frequency 0 and retries. Anything else ends the loop.
		while (true) {

			HotspotStarter.StartResult startResult = hotspotGroupRunner.startGroup(
					getOwnerId(), ownerSsid, passphrase, frequency);
			if (startResult.ok) {
				store.setSuccess();
				// Group info is rebuilt from the SSID the starter reports, which may differ from
				// ownerSsid.
				APInfo groupInfo = SsidCodec.parseSsid(startResult.ssid);
				groupInfo.mIsGroupOwner = true;
				groupInfo.mOwnerPort = portNum;
				groupInfo.mGroupType = hotspotConfig.getPriority();
				groupInfo.mPassphrase = startResult.password;
				groupInfo.mOwnerIpAddress = resolveOwnerAddress();
				store.putData("group_info", groupInfo);
				if (shutdownTask != null) {
					shutdownTask.startAdvertising(startResult.ssid);
				}
				break;
			} else {
				store.setError(3);

				switch (startResult.errorCode) {
				case 1: // retry without a fixed frequency
					if (frequency != 0) {
						frequency = 0;
						continue;
					}
					break;
				case 3:
					store.setError(0);
					break;
				case 5: // fall back to the manual starter
					frequency = 0;
					hotspotGroupRunner = new HotspotManualStarter(callback);
					continue;
				}
				break;
			}
		}
		if (WifiService.enabled) {
			LinkLog.logDebug("StartHotspotTask", "group started, " + store);
		}
	}

	/**
	 * Tries once, then up to 10 more times 100 ms apart, so it waits about one second at most and
	 * may still return null or empty.
	 */
	public final String resolveOwnerAddress() {
		String ownerAddress = NetworkUtils.getHotspotIpAddress();
		if (!TextUtils.isEmpty(ownerAddress)) {
			return ownerAddress;
		}
		int attempts = 10;
		while (TextUtils.isEmpty(ownerAddress) && attempts > 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			ownerAddress = NetworkUtils.getHotspotIpAddress();
			attempts--;
		}

		return ownerAddress;
	}

	public final void releaseWifiState() {
		HotspotSettings.getInstance().applyConfig();
		HotspotSettings.getInstance().restoreOldSsid();
	}

	@Override
	public void run() {
		if (cancelled) {
			store.setError(0);
			return;
		}
		// Hosting uses the normal factory; the failure path switches back to the Wi-Fi factory, as
		// StopHotspotTask does.
		Bootstrap.setNormalFactory();
		HotspotSettings.getInstance().beginEdit(false);
		HotspotSettings.getInstance().saveCurrentSsid();
		startHotspotGroup();
		if (!store.isSuccess()) {
			if (shutdownTask != null) {
				shutdownTask.close();
			}
			releaseWifiState();
			Bootstrap.setWifiFactory();
		} else {
			if (shutdownTask != null) {
				store.putData("server", shutdownTask);
			}
		}
	}

	@Override
	public String getName() {
		return "StartHotspotTask";
	}
}
