/*
 * Listener base class for Wi-Fi link events, with empty default methods so subclasses override
 * only the ones they need. Instances are registered through WifiService.addCallback and removed
 * with removeCallback.
 */
package app.core;

import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APState;

import java.util.List;

import device.ConnectedDevice;

public class WifiCallback {
    public void onScanResults(List<APInfo> results) {}
    public void onStateChanged(int state, APState apState, int wifiState) {}
    public void onApListUpdated(List<APInfo> aps) {}
    public void onSwitchChanged(int enabled, boolean wifiState) {}
    public void onCode(int code) {}
    public void onDataReceived(int reqCode, byte[] data, String addr) {}
    public void onDeviceConnected(ConnectedDevice client) {}
    public void onDeviceDisconnected(ConnectedDevice client) {}
}
