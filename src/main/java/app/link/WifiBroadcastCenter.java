/*
 * Receives system broadcasts for Wi-Fi, Wi-Fi P2P, Bluetooth, screen-on and hotspot state and
 * routes each to its own BroadcastDispatcher, numbered 0 to 5. Callers add listeners by type
 * number through registerListener, usually on the shared instance from getInstance. startListening
 * registers the receiver with the app context, and stopListening unregisters it and empties every
 * dispatcher. Sticky replays are posted to a main-thread Handler, while live broadcasts reach
 * listeners on whatever thread runs onReceive.
 */
package app.link;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import app.core.WifiService;
import app.wifi.NetworkUtils;
import app.wifi.WifiUtils;

import java.util.LinkedList;
import java.util.List;

public class WifiBroadcastCenter {

	/**
	 * Created lazily by getInstance from WifiService's context and kept for the life of the
	 * process.
	 */
	public static WifiBroadcastCenter instance;
	public boolean listening;
	public Handler handler;
	public Context appContext;
	
	public BroadcastDispatcher wifiStateCenter;
	public BroadcastDispatcher wifiEnabledCenter;
	public BroadcastDispatcher p2pConnectionCenter;
	public BroadcastDispatcher bluetoothCenter;
	public BroadcastDispatcher screenCenter;
	public BroadcastDispatcher apStateCenter;

	public static class EventTypes {
		/**
		 * Type numbers without repeats, kept in the order first added.
		 */
		public List<Integer> types = new LinkedList<Integer>();
		
		public void addType(int type) {
			if(!types.contains(type)) {
				types.add(type);
			}
		}
	}
	
	public WifiBroadcastCenter(Context appContext) {
		this.appContext = appContext;
		handler = new Handler(Looper.getMainLooper());
		wifiStateCenter = new BroadcastDispatcher(1);
		wifiEnabledCenter = new BroadcastDispatcher(0);
		p2pConnectionCenter = new BroadcastDispatcher(2);
		// Bluetooth and screen events are not sticky, so a late listener hears only events after
		// it joins; the other four replay their last Intent.
		bluetoothCenter = new BroadcastDispatcher(3, false);
		screenCenter = new BroadcastDispatcher(4, false);
		apStateCenter = new BroadcastDispatcher(5);
	}
	
	public static synchronized WifiBroadcastCenter getInstance() {
		if(instance == null) {
			instance = new WifiBroadcastCenter(WifiService.getContext());
		}
		return instance;
	}
	
	/**
	 * Each type number picks the dispatcher created with the same number, and numbers outside 0 to
	 * 5 are ignored. A listener registered before startListening starts hearing events once the
	 * receiver is up.
	 */
	public void registerListener(IntentListener listener, EventTypes types) {
		for(int type : types.types) {
			if(type == 0) {
				wifiEnabledCenter.addListener(handler, listener);
			} else if(type == 1) {
				wifiStateCenter.addListener(handler, listener);
			} else if(type == 2) {
				p2pConnectionCenter.addListener(handler, listener);
			} else if(type == 3) {
				bluetoothCenter.addListener(handler, listener);
			} else if(type == 4) {
				screenCenter.addListener(handler, listener);
			} else if(type == 5) {
				apStateCenter.addListener(handler, listener);
			}
		}
	}
	
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
				.equals(action)) {
				p2pConnectionCenter.dispatch(intent);
			} else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				wifiStateCenter.dispatch(intent);
			} else if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				wifiEnabledCenter.dispatch(intent);
			} else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				bluetoothCenter.dispatch(intent);
			} else if(Intent.ACTION_SCREEN_ON.equals(action)) {
				screenCenter.dispatch(intent);
			} else if("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
				// Only on a switch to enabled is the interface name stored in
				// NetworkUtils.overrideIface, before dispatch, so listeners already see it; the
				// first extra key is tried, then the second, and a missing name keeps the old
				// value.
				if(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiUtils.apStateDisabled) == WifiUtils.apStateEnabled) {
					String mOwnerAP = intent.getStringExtra("wifi_ap_interface_name");
					if (mOwnerAP != null) {
						NetworkUtils.overrideIface = mOwnerAP;
					} else {
						mOwnerAP = intent.getStringExtra("android.net.wifi.extra.WIFI_AP_INTERFACE_NAME");
						if (mOwnerAP != null) NetworkUtils.overrideIface = mOwnerAP;
					}
				}
				apStateCenter.dispatch(intent);
			}
		}
	
	};
	
	public synchronized void startListening() {
		if(!listening) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

			appContext.registerReceiver(receiver, filter);
			listening = true;
		}
	}
	
	public synchronized void stopListening() {
		if(listening) {
			listening = false;
			appContext.unregisterReceiver(receiver);
			// Clearing drops both listeners and last Intents, so after a restart nobody is
			// replayed an Intent from before the stop and every listener must register again.
			wifiEnabledCenter.clear();
			wifiStateCenter.clear();
			p2pConnectionCenter.clear();
			bluetoothCenter.clear();
			apStateCenter.clear();
			screenCenter.clear();

		}
	}

	public void unregisterListener(IntentListener listener) {
		// The listener is removed from all six dispatchers, whichever types it joined.
		wifiEnabledCenter.removeListener(listener);
		wifiStateCenter.removeListener(listener);
		p2pConnectionCenter.removeListener(listener);
		bluetoothCenter.removeListener(listener);
		apStateCenter.removeListener(listener);
		screenCenter.removeListener(listener);
	}
	
}
