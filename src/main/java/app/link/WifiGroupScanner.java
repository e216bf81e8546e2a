/*
 * Runs periodic Wi-Fi scans on the given looper and reports open access points whose SSID
 * SsidCodec.parseSsid marks as XNet, along with their frequency. Scans run only while scanControl
 * has no bits set; acquireScan and releaseScan set and clear bits and post MSG_SCAN to reevaluate.
 * With the screen on, each MSG_SCAN registers a results receiver, starts a scan and reposts itself
 * after scanIntervalMs; with it off, the receiver is dropped and a WifiBroadcastCenter listener
 * for event type 4 reposts MSG_SCAN later. Receiver broadcasts become MSG_DELIVER, which builds
 * and delivers the filtered list.
 */
package app.link;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import app.core.WifiService;
import app.wifi.WifiUtils;

import com.jalnevo.xshare.kp.APInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for open XNet access points.
 * Does not scan while the screen is off.
 */
public class WifiGroupScanner implements Handler.Callback {

	private static final int MSG_SCAN = 2001;

	private static final int MSG_DELIVER = 2002;

	public ScanListener listener;

	public Context context;

	public BroadcastReceiver scanReceiver;

	public boolean receiverRegistered;

	public PowerManager powerManager;

	public IntentListener alarmListener;

	public int scanIntervalMs = 20 * 1000;

	public BitMask scanControl;

	public WifiManager wifiManager;

	public WifiGroupScanner(Context context, Looper looper, ScanListener listener) {
		this.handler = new Handler(looper, this);
		this.context = context;
		this.listener = listener;
		this.scanControl = new BitMask();
		// With bit 0 set, scanning stays off until releaseScan clears it.
		this.scanControl.setBit(0);
		wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}

	public final boolean isPowerSaveMode() {
		if (powerManager == null) {
			powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
		}
		// A screen that is off counts as power-save mode.
		return !powerManager.isScreenOn();
	}

	/**
	 * Posts MSG_SCAN only when the mask was empty before, so the handler leaves the scanning
	 * branch and unregisters the receiver and the alarm.
	 */
	public synchronized void acquireScan(int mask) {
		boolean empty = scanControl.isEmpty();
		scanControl.setBit(mask);
		if (empty) {
			handler.removeMessages(MSG_SCAN);
			handler.sendEmptyMessage(MSG_SCAN);
		}
	}

	/**
	 * If the mask had bits before the clear, posts MSG_SCAN with arg1 set to 1, which calls
	 * WifiUtils.enableWifi before scanning when no bits remain.
	 */
	public synchronized void releaseScan(int mask) {
		boolean empty = scanControl.isEmpty();
		scanControl.clearBit(mask);
		if (!empty) {
			handler.removeMessages(MSG_SCAN);
			handler.sendMessage(handler.obtainMessage(MSG_SCAN, 1, 0));
		}
	}

	public final void deliverScanResults() {
		try {
			List<ScanResult> beacons = wifiManager.getScanResults();
			// The listener gets null for an empty or missing scan list, but an empty list when
			// entries exist and none match.
			if (beacons != null && beacons.size() != 0) {
				List<APInfo> result = new ArrayList<APInfo>();
				for (ScanResult p : beacons) {
					if (p.capabilities.contains("WPA")) {
						continue;
					}
					APInfo beacon = SsidCodec.parseSsid(p.SSID);
					if (beacon.isXNet) {
						beacon.mCenterFreq = p.frequency;
						result.add(beacon);
					}
				}
				listener.onScanResults(result);
			} else {
				listener.onScanResults(null);
			}
		} catch (Throwable t) {
		}
	}

	public final void registerScanReceiver() {
		if (scanReceiver == null) {
			scanReceiver = new ScanResultReceiver();
			try {
				context.registerReceiver(scanReceiver, new IntentFilter(
						WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				receiverRegistered = true;
			} catch (Exception e) {
				receiverRegistered = false;
			}
		}
	}

	public final void registerAlarm() {
		if (alarmListener == null) {
			alarmListener = new ScanAlarmListener();
			WifiBroadcastCenter.EventTypes types = new WifiBroadcastCenter.EventTypes();
			types.addType(4);
			WifiBroadcastCenter.getInstance().registerListener(alarmListener,
					types);
		}
	}

	public Handler handler;

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MSG_SCAN) {
			if (scanControl.isEmpty()) {
				if (msg.arg1 == 1) {
					WifiUtils.enableWifi();
				}
				if (!isPowerSaveMode()) {
					registerScanReceiver();
					if (WifiService.enabled) {
						LinkLog.logDebug("GroupScanner", "do scan");
					}
					// Without a receiver, results of the previous scan are delivered here before
					// the next scan starts.
					if (!receiverRegistered) {
						deliverScanResults();
					}
					wifiManager.startScan();
					// Rescheduling here keeps scanning every scanIntervalMs while the screen is
					// on; with the screen off, the next wake-up is left to the alarm listener.
					handler.sendEmptyMessageDelayed(MSG_SCAN, scanIntervalMs);
				} else {
					if (WifiService.enabled) {
						LinkLog.logDebug("GroupScanner", "power save mode");
					}
					unregisterScanReceiver();
					registerAlarm();
				}
			} else {
				if (WifiService.enabled) {
					LinkLog.logDebug("GroupScanner", "scan disable");
				}
				unregisterScanReceiver();
				unregisterAlarm();
			}
		} else if (msg.what == MSG_DELIVER) {
			deliverScanResults();
		}
		return true;
	}

	public final void unregisterScanReceiver() {
		receiverRegistered = false;
		if (scanReceiver != null) {
			try {
				context.unregisterReceiver(scanReceiver);
			} catch (Exception e) {
			}
			scanReceiver = null;
		}
	}

	public final void unregisterAlarm() {
		if (alarmListener != null) {
			WifiBroadcastCenter.getInstance()
					.unregisterListener(alarmListener);
			alarmListener = null;
		}
	}

	public class ScanAlarmListener implements IntentListener {

		@Override
		public void onEvent(int type, Intent intent) {
			// Reposts only while scanning is enabled; removing any pending MSG_SCAN first keeps a
			// single scan loop.
			if (type == 4
					&& getScanControl(WifiGroupScanner.this).isEmpty()) {
				getHandler(WifiGroupScanner.this).removeMessages(MSG_SCAN);
				getHandler(WifiGroupScanner.this).sendEmptyMessageDelayed(
						MSG_SCAN, getScanIntervalMs(WifiGroupScanner.this));
			}
		}

	}

	public class ScanResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent
					.getAction())) {
				// Results are filtered on the handler's looper, not on the receiver's thread.
				getHandler(WifiGroupScanner.this).sendEmptyMessage(MSG_DELIVER);
			}
		}
		
	}

	public interface ScanListener {
		void onScanResults(List<APInfo> beacons);
	}

	public static Handler getHandler(WifiGroupScanner b) {
		return b.handler;
	}

	public static int getScanIntervalMs(WifiGroupScanner b) {
		return b.scanIntervalMs;
	}

	public static BitMask getScanControl(WifiGroupScanner b) {
		return b.scanControl;
	}

}
