/*
 * Wraps a WifiP2pController with a start/stop lifecycle that remembers the device's Wi-Fi Direct
 * name and puts it back on stop. start registers deviceReceiver, which records the first device
 * name reported after registration. stop cancels any connection, removes the group and unregisters
 * the receiver, then writes the recorded name back through setDeviceNameNow while started is still
 * true. The other methods forward directly to the controller, which also supplies the ready check.
 */
package app.wifidirect;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import app.core.WifiService;

import app.link.LinkLog;

import app.compat.DeviceSupport;

@TargetApi(14) public class P2pClient {

  public boolean started;
  public WifiP2pController controller;
  public String deviceName;


  public P2pClient(Looper looper) {
    controller = new WifiP2pController(looper,WifiService.getContext());
  }

  public boolean isReady() {
    return controller.isReady();
  }

  public boolean setWifiP2pChannels(int channel, WifiP2pManager.ActionListener listener) {
    return controller.setWifiP2pChannels(channel,listener);
  }

  public BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
        WifiP2pDevice device = (WifiP2pDevice)intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

        if (device!=null) {
          if( WifiService.enabled )LinkLog.logDebug("DmWifiDirect","p2p name "+device.deviceName);
          // Only the first reported name is kept, so a broadcast caused by a later applyDeviceName
          // does not replace the name that stop restores.
          if (deviceName == null) deviceName = device.deviceName;
        }
      }
    }
  };

  /**
   * Does nothing before start or after stop, and the controller's boolean result is discarded, so
   * a failed rename goes unreported.
   */
  public final void setDeviceNameNow(String name) {
    if( started && name!=null ) {
      controller.setDeviceName(name,null);
    }
  }

  public void applyDeviceName(String name) {
    // Skipped when DeviceSupport.isRestricted() is true; start then registers no receiver either,
    // so deviceName stays null and stop has nothing to restore.
    if( DeviceSupport.isRestricted() ) return;
    setDeviceNameNow(name);
  }

  public void reinitialize() {
    controller.reinitialize();
  }

  private void registerReceiver() {
    IntentFilter iff = new IntentFilter();
    iff.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    WifiService.getContext().registerReceiver(deviceReceiver, iff);
  }

  public void requestConnectionInfo(WifiP2pManager.ConnectionInfoListener listener) {
    controller.requestConnectionInfo(listener);
  }

  public void requestGroupInfo(WifiP2pManager.GroupInfoListener listener) {
    controller.requestGroupInfo(listener);
  }

  public void connect(WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
    controller.connect(config,listener);
  }

  public void cancelConnect(WifiP2pManager.ActionListener listener) {
    controller.cancelConnect(listener);
  }

  public void createGroup(WifiP2pManager.ActionListener listener) {
    controller.createGroup(listener);
  }

  public void createGroupWithConfig(WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
    controller.createGroupWithConfig(config,listener);
  }

  public void discoverPeers(WifiP2pManager.ActionListener listener) {
    controller.discoverPeers(listener);
  }

  public void stopDiscovery(WifiP2pManager.ActionListener listener) {
    controller.stopPeerDiscovery(listener);
  }

  public void removeGroup(WifiP2pManager.ActionListener listener) {
    controller.removeGroup(listener);
  }

  public void deletePersistentGroups() {
    controller.deletePersistentGroups();
  }

  public void start() {
    // A second start is ignored, as is a start on a controller whose manager or channel is
    // missing.
    if( started || !controller.isReady() ) return;

    started = true;

    if( !DeviceSupport.isRestricted() ) registerReceiver();

    // Blocks the calling thread for 200 ms; an interrupt ends the wait early and is swallowed.
    try { Thread.sleep(200); } catch (InterruptedException e) { }
  }

  public void stop() {
    if( !started ) return;

    cancelConnect(null);
    removeGroup(null);
    if( !DeviceSupport.isRestricted() ) {
      try {
        // Exceptions are caught so stop still completes, for example the IllegalArgumentException
        // Android throws when the receiver is not registered.
        WifiService.getContext().unregisterReceiver(deviceReceiver);
      }
      catch( Exception e ) { /* ignore */ }

      if( deviceName!=null ) {
        // Must run before started is cleared below, because setDeviceNameNow ignores calls once
        // started is false.
        setDeviceNameNow(deviceName);
        deviceName = null;
      }
    }

    started = false;
  }
}
