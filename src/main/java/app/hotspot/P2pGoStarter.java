/*
 * Creates a Wi-Fi Direct group with this device as owner and reports the group's SSID, passphrase
 * and frequency. startGroup loops over typed commands from a CommandQueue: it waits for Wi-Fi,
 * starts peer discovery and resets it on failure, creates the group from a config, then gathers
 * connection and group info. That info arrives through the P2P callbacks, which only enqueue
 * commands. The loop ends on the group info, on an abort from cancel or a failure callback, or on
 * a queued timeout. Each exit unregisters the broadcast listener and clears the queue.
 */
package app.hotspot;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import app.core.ApConfig;
import app.core.WifiService;
import app.link.IntentListener;
import app.link.LinkLog;
import app.link.SsidCodec;
import app.link.WifiBroadcastCenter;
import app.wifidirect.P2pClient;
import app.wifi.WifiUtils;

import java.net.InetAddress;

public class P2pGoStarter extends HotspotStarter implements WifiP2pManager.ConnectionInfoListener,
		WifiP2pManager.GroupInfoListener {
	public P2pClient controller;
	public CommandQueue eventQueue;

	static {
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
	}

	public P2pGoStarter(P2pClient contoller) {
		this.controller = contoller;
		eventQueue = new CommandQueue();
	}
	
	public static CommandQueue getEventQueue(P2pGoStarter soruce) {
		return soruce.eventQueue;
	}

	/**
	 * Listens for WifiBroadcastCenter event type 2; each such event makes controller2 request
	 * connection info, which feeds command 5.
	 */
	private void registerReceiver() {
		WifiBroadcastCenter.EventTypes eventTypes = new WifiBroadcastCenter.EventTypes();
        eventTypes.addType(2);
        WifiBroadcastCenter.getInstance().registerListener(controller2, eventTypes);
	}

	private void unregisterReceiver() {
		WifiBroadcastCenter.getInstance().unregisterListener(controller2);
	}
	
	/**
	 * Priority 3 gets a fixed SSID with no encoded data; other priorities encode port, priority
	 * and device code through SsidCodec and then add the direct prefix.
	 */
	@Override
	public String getSsid(String ownerName, int deviceCode, int port,
			ApConfig apConfig) {
		String ssid;
		if (apConfig.getPriority() == 3) {
			ssid = "DIRECT-XShare";
		} else {
			ssid = SsidCodec.generateCode(port, apConfig.getPriority(), deviceCode);

			ssid = toDirectSsid(ssid);
		}
		return ssid;
	}
	
	@SuppressLint("NewApi")
	@Override
	public StartResult startGroup(int ownerId, String ssid, String password, int flags) {
		StartResult result = new StartResult();
		if (cancelled) {
			result.setError(3);
			return result;
		}
		// With Wi-Fi off, a poll (8) starts after 1 s and a 3 s timeout (4) is armed; with Wi-Fi
		// on, initialisation (2) is queued at once.
		if (!WifiUtils.isWifiEnabled()) {
			eventQueue.enqueueDelayed(8, 1000);
			eventQueue.enqueueDelayed(4, 3000);
		} else {
			eventQueue.enqueueType(2);
		}
		while (true) {
			CommandQueue.Command command = eventQueue.next();
			switch (command.type) {
			case 8: // wait until wifi is enabled
				// Once Wi-Fi is on, the 3 s timeout is dropped and initialisation is queued;
				// otherwise polling repeats every second and the timeout stays armed, so Wi-Fi
				// that takes longer than 3 s ends the start with error 4.
				if (WifiUtils.isWifiEnabled()) {
					eventQueue.enqueueType(2);
					eventQueue.removeType(4);
				} else {
					eventQueue.enqueueDelayed(8, 1000);
				}
				break;
			case 2: // initialize p2p
				// Arms a 20 s timeout that covers discovery, group creation and info gathering.
				// Discovery success queues group creation after 500 ms, and failure queues a reset
				// (1).
				eventQueue.enqueueDelayed(4, 20000);
				controller.discoverPeers(new WifiP2pManager.ActionListener() {

							@Override
							public void onSuccess() {
								getEventQueue(P2pGoStarter.this).enqueueDelayed(3, 500);
							}

							@Override
							public void onFailure(int reason) {
								getEventQueue(P2pGoStarter.this).enqueueType(1);
							}
						});
				break;
			case 1: // reset p2p after a failed initialization
				// Group creation (3) follows either way, after 500 ms when stopping succeeds or
				// after 300 ms when it fails.
				controller.stopDiscovery(new WifiP2pManager.ActionListener() {
					
					@Override
					public void onSuccess() {
						getEventQueue(P2pGoStarter.this).enqueueDelayed(3, 500);
					}
					
					@Override
					public void onFailure(int errCode) {
						getEventQueue(P2pGoStarter.this).enqueueDelayed(3, 300);
					}
				});
				break;
			case 3: // create the group
				// Registered just before creation so that broadcasts arriving afterwards lead to
				// connection-info requests.
				registerReceiver();
				WifiP2pConfig.Builder builder = new WifiP2pConfig.Builder();
		        builder.setNetworkName(ssid);
		        builder.setPassphrase(password);
		        // -1 selects the 5 GHz band and 0 any band; other values are a frequency.
		        if (flags == -1) {
		        	builder.setGroupOperatingBand(2);
		        } else if (flags == 0) {
		        	builder.setGroupOperatingBand(0);
		        } else {
		        	builder.setGroupOperatingFrequency(flags);
				}
				// Success needs no action because progress comes through the broadcast listener.
				// Failure aborts with argument 2 when flags is 0 and 1 otherwise; StartHotspotTask
				// retries error 1 with frequency 0.
				controller.createGroupWithConfig(builder.build(), new WifiP2pManager.ActionListener() {
					
					@Override
					public void onSuccess() {
					}
					
					@Override
					public void onFailure(int reason_code) {
						String reason_msg = "";
						if (reason_code == 0) {
							reason_msg = "error";
						} else if (reason_code == 1) {
							reason_msg = "p2p_unSupported";
						} else {
							reason_msg = "p2p_busy";
						}
						LinkLog.logError("P2PQGoStarter","conn faild:reason_code:" + reason_code
								+ ",reason msg: " + reason_msg);
						if (flags == 0) {
							getEventQueue(P2pGoStarter.this).enqueueWithArg(0, 2);
						} else {
							getEventQueue(P2pGoStarter.this).enqueueWithArg(0, 1);
						}
					}
				});
				break;
			case 6: // group info received
				// Success requires a network name; result.flags carries the group's frequency, and
				// result.tag may already hold the owner address from command 5.
				WifiP2pGroup group = (WifiP2pGroup) command.payload;
				if (group.getNetworkName() != null) {
					result.setSuccess();
					result.ssid = group.getNetworkName();
					result.password = group.getPassphrase();
					result.flags = group.getFrequency();
				} else {
					result.setError(2);
				}
				unregisterReceiver();
				eventQueue.clear();
				return result;
			case 5: // connection info received
				// The owner address is kept as the result tag, then group info is requested; its
				// callback queues 6 on success or an abort otherwise.
				InetAddress groupOwnerAddress = ((WifiP2pInfo) command.payload).groupOwnerAddress;
				if (groupOwnerAddress != null) {
					result.tag = groupOwnerAddress.getHostAddress();
				}
				controller.requestGroupInfo(this);
				break;
			case 0: // aborted, error code in arg
				if (WifiService.enabled) {
					LinkLog.logDebug("P2PQGoStarter", "p2p cancel");
				}
				// The error comes from the command argument: 3 from cancel, 1 or 2 from the
				// failure callbacks.
				result.setError(command.arg);
				unregisterReceiver();
				eventQueue.clear();
				return result;
			case 4: // timed out
				result.setError(4);
				unregisterReceiver();
				eventQueue.clear();
				return result;
			}
		}
	}
	
	@Override
	public void cancel() {
		super.cancel();
		// Queues an abort command (0) carrying 3 so the startGroup loop returns that error.
		eventQueue.replaceCurrent(0, 3, null);
	}

	public final String toDirectSsid(String ssid) {
		return "DIRECT-" + ssid;
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		if (info != null) {
			if (WifiService.enabled) {
				LinkLog.logWarning("P2PQGoStarter", "onConnectionInfoAvailable : isGroupOwner ----  "
						+ info.isGroupOwner + " ---- group address:"
						+ info.groupOwnerAddress);
			}
		}
		// Only a formed group in which this device is owner moves the loop forward; other reports
		// are just logged.
		if (info != null && info.isGroupOwner && info.groupFormed) {
			eventQueue.enqueue(5, 0,info);
		}
	}

	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group) {
		// A null group, or one in which this device is not owner, aborts with error 2.
		if (group != null && group.isGroupOwner()) {
			eventQueue.enqueue(6, 0, group);
		} else {
			eventQueue.enqueueWithArg(0, 2);
		}
	}
	
	/**
	 * Every event it receives, whatever its type, requests connection info with this starter as
	 * the listener.
	 */
	public IntentListener controller2 = new IntentListener() {

		@Override
		public void onEvent(int eventType, Intent intent) {
			controller.requestConnectionInfo(P2pGoStarter.this);
		}
	};
}
