/*
 * Joins the hotspot described by a HotspotEntry as a Wi-Fi client and publishes the gateway
 * address once connected. run saves the current SSID through HotspotSettings and builds a network
 * config. It then calls connectAndWait one or more times; each call polls the supplicant state
 * once a second and re-enables the network when the connection stalls or the network disappears.
 * After a matching connection, waitForHostIp polls for a gateway IP, which is stored with a copied
 * APInfo under "group_info". The cancelled flag set by execute is checked by run and by both wait
 * loops, and any failure restores the saved SSID.
 */
package app.hotspot;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APLinkState;

import java.util.Random;

import app.core.HotspotEntry;
import app.core.WifiService;
import app.link.HotspotSettings;
import app.link.LinkLog;
import app.link.LinkTask;
import app.wifi.WifiConnectInfo;
import app.wifi.WifiUtils;

public class JoinHotspotTask extends LinkTask implements LinkTask.StateSource {

	public APInfo apInfo;
	public String passphrase;
	/**
	 * Randomised client address from genNextAddress, set only for hidden hotspots with a known
	 * owner IP and otherwise null; it is passed to createNetworkConfig.
	 */
	public String ownerAddress;
	/**
	 * Target SSID, copied from apInfo.mOwnerSSID in run; connectAndWait and enableNetwork read it,
	 * so it is null until run starts.
	 */
	public String ssid;
	public boolean cancelled;
	/**
	 * Created in run and recreated by connectAndWait when the network is no longer found;
	 * enableNetwork reads its networkId, so it must be set before either connect method runs.
	 */
	public WifiConfiguration networkConfig;

	/**
	 * connectAndWait sleeps one second per tick, so one attempt lasts about 50 seconds of
	 * sleeping.
	 */
	private static final int TIME_OUT_SECONDS = 50;
	/**
	 * waitForHostIp sleeps 200 ms per try, so 80 tries give about 16 seconds.
	 */
	private static final int TIME_OUT_NETWORK_TEST = 80;

	// Result codes: 0 connected, 1 timed out or cancelled, 2 repeated handshake failures, 3 SSID mismatch
	public final int connectAndWait() {
		WifiUtils.resetFrequencyBand();
		enableNetwork();
		int authErrorCount = 0;
		int scanningCount = 0;
		int associatingCount = 0;
		// Starting from COMPLETED keeps the first SCANNING or ASSOCIATING sample from counting as
		// a repeat.
		SupplicantState priviousState = SupplicantState.COMPLETED;
		for (int i = 0; i < TIME_OUT_SECONDS;) {
			if (cancelled) {
				break;
			}
			// i advances only after a full sleep, so an interrupted sleep does not use up any of
			// the timeout.
			try {
				Thread.sleep(1000);
				i++;
			} catch (Exception ignore) {
			}
			WifiInfo wifiConnectionInfo = WifiUtils.getConnectionInfo();
			if (wifiConnectionInfo != null) {
				SupplicantState state = wifiConnectionInfo.getSupplicantState();
				if (WifiService.enabled) {
					LinkLog.logDebug("JoinHotspotTask", "SupplicantState :" + state);
				}
				// Each count is reset once the state leaves its own value.
				if (state != SupplicantState.SCANNING) {
					scanningCount = 0;
				}
				if (state != SupplicantState.ASSOCIATING) {
					associatingCount = 0;
				}
				if (state == SupplicantState.COMPLETED) {
					WifiConnectInfo connectInfo = new WifiConnectInfo(
							wifiConnectionInfo);
					if (WifiService.enabled) {
						LinkLog.logDebug("JoinHotspotTask", "tar ssid " + ssid
								+ " current ssid " + connectInfo.getSsid());
						LinkLog.logDebug("JoinHotspotTask", "cur network id  "
								+ wifiConnectionInfo.getNetworkId());
					}
					// A match result of 0 counts as connected. A result of 1 is a different
					// network and returns 3 so the caller retries. Any other value still counts as
					// connected but stores the target SSID under the owner key check_ssid.
					switch (connectInfo.matchSsid(ssid)) {
					case 0:
						return 0;
					case 1:
						return 3;
					default:
						putOwnerValue("check_ssid", ssid);
						return 0;
					}
				}
				// Every handshake sample whose match result is not 1 counts as an auth error, so
				// the sixth such sample ends the attempt with 2; samples are counted, not distinct
				// handshakes.
				if (state == SupplicantState.FOUR_WAY_HANDSHAKE) {
					WifiConnectInfo connectInfo = new WifiConnectInfo(
							wifiConnectionInfo);
					int matchSsid = connectInfo.matchSsid(ssid);
					if (matchSsid != 1) {
						authErrorCount++;
						if (authErrorCount > 5) {
							return 2;
						}
					}
				} else {
					// A disconnect triggers a reconnect on every sample in which it is seen.
					if (state == SupplicantState.DISCONNECTED) {
						enableNetwork();
					} else {
						if (state == SupplicantState.SCANNING) {
							// The count rises only on consecutive SCANNING samples. At 4 to 7
							// repeats each sample also starts a scan; at 8, which is the ninth
							// SCANNING sample in a row, the network is re-enabled and the count
							// restarts.
							if (priviousState == SupplicantState.SCANNING) {
								scanningCount++;
							}
							if (scanningCount >= 8) {
								if (WifiService.enabled) {
									LinkLog.logDebug("JoinHotspotTask", "scanningCount >= scanningMax, connect again");
								}
								enableNetwork();
								scanningCount = 0;
							} else if (scanningCount >= 4) {
								WifiUtils.startScan();
							}
						} else if (state == SupplicantState.ASSOCIATING) {
							// Same scheme as scanning, but without the extra scans: after 8
							// repeated ASSOCIATING samples the network is re-enabled.
							if (priviousState == SupplicantState.ASSOCIATING) {
								associatingCount++;
							}
							if (associatingCount >= 8) {
								if (WifiService.enabled) {
									LinkLog.logDebug("JoinHotspotTask", "associatingCount >= associatingMax, connect again");
								}
								enableNetwork();
								associatingCount = 0;
							}
						}
					}
				}
				// Updated only when connection info was read, so a null sample keeps the earlier
				// state.
				priviousState = state;
			}

			// Checked every tick even when info is null: if no configured network has this SSID,
			// the config is recreated, which replaces networkConfig, and then enabled.
			if (WifiUtils.findNetworkId(ssid) == -1) {
				if (WifiService.enabled) {
					LinkLog.logError("JoinHotspotTask", "network lost, add again :" + ssid);
				}
				networkConfig = WifiUtils.createNetworkConfig(apInfo.mOwnerSSID, passphrase, ownerAddress, apInfo.mOwnerIpAddress);
				enableNetwork();
			}
		}

		// On timeout or cancel, any handshake failure seen during the attempt turns the result
		// into 2 instead of 1.
		if (authErrorCount > 0) {
			return 2;
		} else {
			return 1;
		}
	}

	public final void enableNetwork() {
		WifiUtils.reconnectNetwork(ssid, networkConfig.networkId);
	}

	public JoinHotspotTask(HotspotEntry hotspot) {
		this.apInfo = hotspot.getApInfo();
		this.passphrase = hotspot.getPassphrase();
		// Only a hidden hotspot with a non-empty owner IP gets a client address.
		if (hotspot.isHidden() && !TextUtils.isEmpty(apInfo.mOwnerIpAddress)) {
			ownerAddress = genNextAddress(apInfo.mOwnerIpAddress);
		} else {
			ownerAddress = null;
		}
	}

	public final String genNextAddress(String oldAddress) {
		try {
			String newAddress = "";
			Random r = new Random();
			String[] tmpArrays = oldAddress.split("\\.");

			if (tmpArrays.length == 4) {
				int lastPart = Integer.parseInt(tmpArrays[3]);
				int minValue = 10;
				int tmpValue = lastPart;
				while (tmpValue == lastPart) {
					tmpValue = minValue + r.nextInt(230);
				}
				newAddress = tmpArrays[0] + '.' + tmpArrays[1] + '.'
						+ tmpArrays[2] + '.' + tmpValue;
				return newAddress;
			} else {
				return null;
			}
		} catch (Exception e) {
			LinkLog.logDebug("JoinHotspotTask", "genNextAddress : " + e);
			return null;
		}
	}

	public String waitForHostIp() {
		String ipAddress = null;
		// Stops at the first non-empty gateway IP, on cancel, or after the tries run out; it
		// returns the last value read, which may be null or empty.
		for (int i = 0; i < TIME_OUT_NETWORK_TEST;) {

			if (cancelled) {
				break;
			} else {
				ipAddress = WifiUtils.getGatewayIp();
				if (!TextUtils.isEmpty(ipAddress)) {
					break;
				}
				try {
					Thread.sleep(200);
					i++;
				} catch (Exception ignore) {
				}
			}
		}
		return ipAddress;
	}

	@Override
	public APLinkState getLinkState() {
		if (store.isSuccess()) {
			return APLinkState.LINK_STATE_WIFI_CLIENT;
		} else {
			return APLinkState.LINK_STATE_IDLE;
		}
	}

	@Override
	public void execute() {
		cancelled = true;
	}

	@Override
	public void run() {
		if (WifiService.enabled) {
			LinkLog.logDebug("JoinHotspotTask", "join hotspot " + apInfo.mOwnerDisplayName);
		}
		// Cancelled before starting: error 0 is recorded and the Wi-Fi settings are left
		// untouched.
		if (cancelled) {
			store.setError(0);
			if (WifiService.enabled) {
				LinkLog.logDebug("JoinHotspotTask", "join hotspot cancel");
			}
			return;
		}
		// Success is set up front and later replaced by setError on any failure, which the
		// isSuccess check at the end relies on.
		store.setSuccess();
		// Editing begins and the current SSID is saved before switching networks, so restoreSsid
		// can bring that SSID back on failure.
		HotspotSettings.getInstance().beginEdit(true);
		HotspotSettings.getInstance().saveCurrentSsid();
		ssid = apInfo.mOwnerSSID;
		HotspotSettings.getInstance().newSsid = ssid;
		WifiUtils.enableWifi();

		networkConfig = WifiUtils.createNetworkConfig(apInfo.mOwnerSSID, passphrase, ownerAddress, apInfo.mOwnerIpAddress);

		// Stays 1 if cancellation arrives before the first attempt.
		int result = 1;
		if (!cancelled) {
			result = connectAndWait();
			int tryCount = 0;
			// An SSID mismatch is retried up to 16 more times, so there are at most 17 attempts;
			// after that, a timeout gets one more attempt unless cancelled.
			while (result == 3 && tryCount < 16) {
				tryCount++;
				if (WifiService.enabled) {
					LinkLog.logDebug("JoinHotspotTask", "joinAP = 3");
				}
				result = connectAndWait();
			}
			if (result == 1 && !cancelled) {
				if (WifiService.enabled) {
					LinkLog.logDebug("JoinHotspotTask", "joinAP = 1");
				}
				result = connectAndWait();
			}
		}
		if (WifiService.enabled) {
			LinkLog.logDebug("JoinHotspotTask", "joinAP = " + result);
		}
		// On a connection, the host IP becomes an owner value and the address in a fresh APInfo
		// that copies the owner fields; if no IP arrives, error 8 is set.
		if (result == 0) {
			String hostIp = waitForHostIp();
			if (!TextUtils.isEmpty(hostIp)) {
				putOwnerValue("host_ip", hostIp);
				APInfo groupInfo = new APInfo();
				groupInfo.mOwnerSSID = apInfo.mOwnerSSID;
				groupInfo.mOwnerIpAddress = hostIp;
				groupInfo.mPassphrase = passphrase;

				groupInfo.mGroupType = apInfo.mGroupType;
				groupInfo.mOwnerDisplayName = apInfo.mOwnerDisplayName;
				groupInfo.mOwnerPort = apInfo.mOwnerPort;
				groupInfo.mOSType = apInfo.mOSType;
				store.putData("group_info", groupInfo);
			} else {
				store.setError(8);
			}
		}
		// Cancellation overrides any result, even a connection that already succeeded. Otherwise a
		// handshake failure maps to error 7 and any other non-zero result to error 8.
		if (cancelled) {
			store.setError(0);
		} else if (result == 2) {
			store.setError(7);
		} else if (result != 0) {
			store.setError(8);
		}
		if (!store.isSuccess()) {
			HotspotSettings.getInstance().restoreSsid();
		}
		if (WifiService.enabled) {
			LinkLog.logDebug("JoinHotspotTask", "join result : " + store);
		}
	}

	@Override
	public String getName() {
		return "JoinHotspotTask";
	}
}
