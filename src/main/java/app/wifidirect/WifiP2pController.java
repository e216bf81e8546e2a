/*
 * Drives the platform WifiP2pManager through a single Channel, using public calls where they exist
 * and reflection for hidden ones: setting channels, renaming the device and deleting persistent
 * groups. The constructor creates manager and channel only when WifiUtils.supportsWifiDirect()
 * holds. Otherwise both stay null, and every operation returns false or does nothing. The
 * public-API wrappers return true once the request is handed to the manager, and the actual
 * outcome arrives later on the listener. reinitialize swaps in a fresh channel, which all later
 * calls use.
 */
package app.wifidirect;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

import app.link.LinkLog;

import app.wifi.WifiUtils;

@TargetApi(14) public class WifiP2pController {

  public WifiP2pManager manager;
  public WifiP2pManager.Channel channel;
  public Looper looper;
  public Context context;

  public WifiP2pController(Looper looper, Context context) {
    if( WifiUtils.supportsWifiDirect() ) {
      manager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
      // A null listener is passed, so a channel disconnect is not reported here; reinitialize is
      // how a new channel is obtained.
      channel = manager.initialize(context,looper,null);
      this.looper = looper;
      this.context = context;
    }
  }

  public boolean isReady() {
    return (manager!=null && channel!=null);
  }

  public boolean setWifiP2pChannels(int channel, WifiP2pManager.ActionListener listener) {
    if( manager!=null && this.channel!=null ) {
      try {
        Method p2pMethod = manager.getClass().getMethod("setWifiP2pChannels",
            new Class[] {WifiP2pManager.Channel.class, int.class, int.class, WifiP2pManager.ActionListener.class});
        p2pMethod.setAccessible(true);
        // The hidden method takes two ints: 0 is passed first and the caller's value second. For
        // example, setWifiP2pChannels(6, l) invokes it with (channel, 0, 6, l).
        p2pMethod.invoke(manager,this.channel,0,channel,listener);
        return true;
      }
      catch(Exception e) { }
    }
    // Any reflection failure, such as the method being absent, also ends here, and the listener is
    // not told.
    return false;
  }

  public boolean setDeviceName(String name, WifiP2pManager.ActionListener listener) {
    if( manager!=null && this.channel!=null ) {
      try {
        // Unlike setWifiP2pChannels, the lookup uses getDeclaredMethod on WifiP2pManager itself,
        // so it finds the method regardless of visibility but not one inherited from a superclass.
        Method p2pMethod = WifiP2pManager.class.getDeclaredMethod("setDeviceName", WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class );
        p2pMethod.setAccessible(true);
        p2pMethod.invoke(manager, this.channel, name, listener);
        return true;
      }
      catch(Exception e) { }
    }
    return false;
  }

  public boolean requestConnectionInfo(WifiP2pManager.ConnectionInfoListener listener) {
    if( manager!=null && channel!=null ) {
      try {
        manager.requestConnectionInfo(channel,listener);
        return true;
      }
      catch(Exception e) { }
    }
    return false;
  }

  public boolean requestGroupInfo(WifiP2pManager.GroupInfoListener listener) {
    if( manager!=null && channel!=null ) {
      try {
        manager.requestGroupInfo(channel,listener);
        return true;
      }
      catch(Exception e) { }
    }
    return false;
  }

  public boolean connect(WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
    try {
      if( manager!=null && channel!=null ) {
        manager.connect(channel,config,listener);
        return true;
      }
    }
    catch(Exception e) {
      // On an exception the listener gets onFailure(ERROR) synchronously on the calling thread
      // before false is returned; when the controller is not ready, false is returned without
      // calling the listener.
      if( listener!=null ) {
        listener.onFailure(WifiP2pManager.ERROR);
      }
      LinkLog.logError("p2p","connect "+e);
    }
    return false;
  }

  public boolean cancelConnect(WifiP2pManager.ActionListener listener) {
    try {
      if( manager!=null && channel!=null ) {
        manager.cancelConnect(channel,listener);
        return true;
      }
    }
    catch(Exception e) {
      LinkLog.logError("p2p","cancelConnect "+e);
      if( listener!=null ) {
        listener.onFailure(WifiP2pManager.ERROR);
      }
    }
    return false;
  }

  public boolean createGroup(WifiP2pManager.ActionListener listener) {
    try {
      if( manager!=null && channel!=null ) {
        manager.createGroup(channel,listener);
        return true;
      }
    }
    catch(Exception e) {
      LinkLog.logError("p2p","createGroup "+e);
      if( listener!=null ) {
        listener.onFailure(WifiP2pManager.ERROR);
      }
    }
    return false;
  }

  @TargetApi(29)
  public boolean createGroupWithConfig(WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
    try {
      if( manager!=null && channel!=null ) {
        // Uses the createGroup overload that also takes a WifiP2pConfig, unlike createGroup above.
        manager.createGroup(channel,config,listener);
        return true;
      }
    }
    catch(Exception e) {
      LinkLog.logError("p2p","createGroupForQ "+e);
      if( listener!=null ) {
        listener.onFailure(WifiP2pManager.ERROR);
      }
    }
    return false;
  }

  public boolean removeGroup(WifiP2pManager.ActionListener listener) {
    try {
      if( manager!=null && channel!=null ) {
        manager.removeGroup(channel,listener);
        return true;
      }
    }
    catch(Exception e) {
      if( listener!=null ) {
        listener.onFailure(WifiP2pManager.ERROR);
      }
      LinkLog.logError("p2p","removeGroup "+e);
    }
    return false;
  }

  // Requests the persistent groups through hidden APIs and deletes each one of them.
  public void deletePersistentGroups() {
    // The listener type is hidden, so it is found by scanning WifiP2pManager's nested classes for
    // a name containing PersistentGroupInfoListener; if none matches, the method returns having
    // done nothing.
    Class persistentGroupInfoListener = null;
    try {
      Class<?>[] classes = WifiP2pManager.class.getDeclaredClasses();
      for (Class<?> classX : classes) {

        if (classX.getName().contains("PersistentGroupInfoListener")) {
          persistentGroupInfoListener = classX;
          break;
        }
      }
      if (persistentGroupInfoListener == null) return;
      final Method deletePersistentGroup = WifiP2pManager.class.getDeclaredMethod(
        "deletePersistentGroup", WifiP2pManager.Channel.class,
        int.class, WifiP2pManager.ActionListener.class);

      deletePersistentGroup.setAccessible(true);

      // The dynamic proxy stands in for the hidden listener interface; every call on it returns
      // null, and only onPersistentGroupInfoAvailable does any work.
      Object persitentInvocationHandler = Proxy.newProxyInstance(persistentGroupInfoListener.getClassLoader(),
        new Class[]{persistentGroupInfoListener}, new InvocationHandler() {

          @Override
          public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
            if (method.getName().equals("onPersistentGroupInfoAvailable")) {


              try {

                Class<?> wifiP2pGroupListClass = Class.forName("android.net.wifi.p2p.WifiP2pGroupList");
                // args[0] is the group list handed to the callback; each group's network id is
                // read by reflection and passed to deletePersistentGroup with a null listener, so
                // per-group results are not observed.
                Object wifiP2pGroupList = wifiP2pGroupListClass.cast(args[0]);
                Collection<WifiP2pGroup> wifiP2pGroups = (Collection<WifiP2pGroup>)wifiP2pGroupListClass.getMethod("getGroupList").invoke(wifiP2pGroupList);
                for (WifiP2pGroup group : wifiP2pGroups) {
                  Object netid = WifiP2pGroup.class.getMethod("getNetworkId").invoke(group);
                  // manager and channel are read from the controller when the callback runs, so a
                  // reinitialize in between makes the deletion use the new channel.
                  deletePersistentGroup.invoke(manager, channel, netid, null);
                }
              }
              catch (Exception e) {}
            }
            return null;
          }
        });
      Method requestPersistentGroup = WifiP2pManager.class
        .getDeclaredMethod(
          "requestPersistentGroupInfo",
          WifiP2pManager.Channel.class,
          persistentGroupInfoListener);


      requestPersistentGroup.setAccessible(true);

      // Deletion is asynchronous: this call only requests the list, and groups are removed later
      // when the callback fires; a failure in either stage is silently dropped.
      requestPersistentGroup.invoke(manager, channel,
        persitentInvocationHandler);
    }
    catch (Exception e) {
    }
  }

  public boolean discoverPeers(WifiP2pManager.ActionListener listener) {
    try {
      if( manager!=null && channel!=null ) {
        manager.discoverPeers(channel,listener);
        return true;
      }
    }
    catch(Exception e) {
      LinkLog.logError("p2p","discoverPeers "+e);
      if( listener!=null ) {
        listener.onFailure(WifiP2pManager.ERROR);
      }
    }
    return false;
  }

  public boolean stopPeerDiscovery(WifiP2pManager.ActionListener listener) {
    try {
      if( manager!=null && channel!=null ) {
        manager.stopPeerDiscovery(channel,listener);
        return true;
      }
    }
    catch(Exception e) {
      LinkLog.logError("p2p","stopPeerDiscovery "+e);
      if( listener!=null ) {
        listener.onFailure(WifiP2pManager.ERROR);
      }
    }
    return false;
  }

  public void reinitialize() {
    if( manager!=null ) {
      WifiP2pManager.Channel oldChannel = channel;
      // Channel.close exists only from API 27, so on older versions the old channel is simply
      // replaced.
      if( oldChannel!=null && Build.VERSION.SDK_INT>26 ) {
        oldChannel.close();
      }
      // Uses the looper and context stored by the constructor; if Wi-Fi Direct support was absent,
      // manager is null and nothing changes.
      channel = manager.initialize(context,looper,null);
    }
  }
}
