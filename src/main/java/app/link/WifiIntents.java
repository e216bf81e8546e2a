/*
 * Reads state values from the broadcast Intents routed by WifiBroadcastCenter.
 */
package app.link;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import app.wifi.WifiUtils;

public class WifiIntents {
	
	public static int getWifiState(Intent intent) {
        // When the extra is missing, the hotspot-disabled value from WifiUtils is returned.
        return intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
				WifiUtils.apStateDisabled);
	}
	
	public static int getBluetoothState(Intent intent) {
		// Any state other than on, including turning on and turning off, is reported as off.
		return intent.getIntExtra(
				BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
				== BluetoothAdapter.STATE_ON ? BluetoothAdapter.STATE_ON
				: BluetoothAdapter.STATE_OFF;
		
	}
	
	public static boolean isP2pGroupFormed(Intent intent) {
		WifiP2pInfo p2pInfo = (WifiP2pInfo)intent
				.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
		// A missing P2P info extra counts as no group formed.
		return p2pInfo != null && p2pInfo.groupFormed;
	}

}
