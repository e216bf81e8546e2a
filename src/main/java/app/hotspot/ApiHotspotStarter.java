/*
 * Joins the hotspot described by a HotspotEntry and blocks in run() until an outcome arrives.
 * run() files a network request for the SSID, with the passphrase when one is set, queues a
 * time-out, and then waits on commandQueue.next() for the callback's event or the time-out. After
 * an available network it polls for the gateway address. Success stores the group info and the
 * callback in store; failure records an error code and unregisters the callback. execute() stops
 * it from another thread by setting cancelled and replacing the current command with CALL_LOST.
 */
package app.hotspot;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.text.TextUtils;

import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APLinkState;

import app.core.HotspotEntry;
import app.core.WifiService;
import app.link.HotspotSettings;
import app.link.LinkLog;
import app.link.LinkTask;
import app.wifi.WifiUtils;

/**
 * Joins a hotspot through the Android 10 network API: a WifiNetworkSpecifier request whose
 * callback reports to a CommandQueue that this task waits on.
 */
@TargetApi(29)
public class ApiHotspotStarter extends LinkTask implements LinkTask.StateSource {

	// CALL_AVAILABLE and CALL_LOST come from the network callback; the time-out uses a type of its own.
	private static final int JOIN_TIME_OUT = CommandQueue.CALL_BACK;
	private static final int TIME_OUT_MILLIS = 50 * 1000;
	/**
	 * Number of gateway polls in waitForHostIp. At 200 ms apart this allows about 16 seconds.
	 */
	private static final int TIME_OUT_NETWORK_TEST = 80;

	public APInfo apInfo;
	public String passphrase;
	public Context context;
	public CommandQueue commandQueue = new CommandQueue();
	public NetworkStateCallback callback;
	public volatile boolean cancelled;

	public ApiHotspotStarter(HotspotEntry hotspot, Context context) {
		this.apInfo = hotspot.getApInfo();
		this.passphrase = hotspot.getPassphrase();
		this.context = context;
	}

	public String waitForHostIp() {
		String ipAddress = null;
		// Stops at the first non-empty address, when the polls run out, or once cancelled is set.
		// With no address it returns the last, empty result.
		for (int i = 0; i < TIME_OUT_NETWORK_TEST && !cancelled; i++) {
			ipAddress = WifiUtils.getGatewayIp();
			if (!TextUtils.isEmpty(ipAddress)) {
				break;
			}
			try {
				Thread.sleep(200);
			} catch (Exception ignore) {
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
		// Set before waking the queue, so run() sees cancelled after next() returns and reports
		// error 0.
		cancelled = true;
		commandQueue.replaceCurrent(CommandQueue.CALL_LOST, 0, null);
	}

	@Override
	public void run() {
		// A cancel that comes before run starts ends with error 0 and no network request.
		if (cancelled) {
			store.setError(0);
			return;
		}
		store.setSuccess();
		HotspotSettings.getInstance().newSsid = apInfo.mOwnerSSID;
		WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder().setSsid(apInfo.mOwnerSSID);
		if (!TextUtils.isEmpty(passphrase)) {
			builder.setWpa2Passphrase(passphrase);
		}
		// The internet capability is removed so that a hotspot without internet access still
		// satisfies the request.
		NetworkRequest request = new NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.setNetworkSpecifier(builder.build())
				.build();
		callback = new NetworkStateCallback(context, commandQueue);
		// Queued before the request so the wait still ends after TIME_OUT_MILLIS if the callback
		// never fires.
		commandQueue.enqueueDelayed(JOIN_TIME_OUT, TIME_OUT_MILLIS);
		try {
			callback.manager.requestNetwork(request, callback);
		} catch (Exception e) {
			LinkLog.logError("ApiHotspotStarter", "requestNetwork " + e);
			// A failed request takes the same path as a lost network, with 8 as its error.
			commandQueue.enqueueWithArg(CommandQueue.CALL_LOST, 8);
		}
		CommandQueue.Command command = commandQueue.next();
		// error stays 8 unless an available network yields a host address (-1, success) or a lost
		// event brings its own code. A time-out keeps 8, and any value of 0 or more counts as
		// failure below.
		int error = 8;
		String hostIp = null;
		if (command.type == CommandQueue.CALL_AVAILABLE) {
			hostIp = waitForHostIp();
			if (!TextUtils.isEmpty(hostIp)) {
				error = -1;
			}
		} else if (command.type == CommandQueue.CALL_LOST) {
			error = command.arg;
		}
		// A cancel overrides any outcome, including success, with error 0.
		if (cancelled) {
			error = 0;
		}
		if (WifiService.enabled) {
			LinkLog.logDebug("ApiHotspotStarter", "join " + apInfo.mOwnerSSID + " event " + command.type + " host " + hostIp);
		}
		if (error >= 0) {
			store.setError(error);
			callback.unregister();
			HotspotSettings.getInstance().newSsid = "";
			return;
		}
		putOwnerValue("host_ip", hostIp);
		APInfo groupInfo = new APInfo();
		groupInfo.mOwnerSSID = apInfo.mOwnerSSID;
		groupInfo.mOwnerIpAddress = hostIp;
		groupInfo.mPassphrase = passphrase;
		groupInfo.mGroupType = apInfo.mGroupType;
		groupInfo.mOwnerDisplayName = apInfo.mOwnerDisplayName;
		groupInfo.mOwnerPort = apInfo.mOwnerPort;
		groupInfo.mOSType = apInfo.mOSType;
		// The copy replaces the owner's address with the gateway IP just found and keeps the other
		// fields. The callback is stored as well, so it stays reachable after this task returns.
		store.putData("group_info", groupInfo);
		store.putData("network_callback", callback);
	}

	@Override
	public String getName() {
		return "ApiHotspotStarter";
	}
}
