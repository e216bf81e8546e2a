/*
 * Fans device and link events out to two kinds of receiver: a static TaskCallback shared by all
 * instances, and a per-instance list of WifiCallback listeners. sendMessage, sendCommand,
 * notifyUserUpdated and notifyUserConnected call the shared callback on the caller's thread.
 * notifyUsersUpdated calls it inside its posted task instead. Every listener notification is
 * posted to a Handler on the main looper, so listeners run on the main thread after the notify
 * method has returned. Each notify method pairs with one WifiCallback method.
 */
package app.link;

import android.os.Handler;
import android.os.Looper;

import app.core.TaskCallback;
import app.core.WifiCallback;
import app.core.WifiService;
import device.ConnectedDevice;
import app.net.Request;
import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APLinkState;
import com.jalnevo.xshare.kp.APState;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 分发设备事件与链路数据。
 * 设置监听，发送事件，发送raw数据。
 * 监听器回调在主线程执行。
 */
public class LinkEvents {
    /**
     * Static, so every LinkEvents instance and dispatchEvent report to the same callback; it
     * starts as a default TaskCallback.
     */
    public static TaskCallback sharedEvents = new TaskCallback();

    /**
     * Copy-on-write, so listeners added or removed during a dispatch do not affect an iteration
     * already in progress.
     */
    public List<WifiCallback> listeners = new CopyOnWriteArrayList<>();
    public Handler handler;

    /**
     * Does nothing in this class.
     */
    public void onLinkStateChanged(APLinkState old, APLinkState state) {
    }

    public LinkEvents()
    {
        // Bound to the main looper, so posted notifications run on the main thread whichever
        // thread created this object.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static void setSharedEvents(TaskCallback cb)
    {
        // Passing null installs a fresh default instead of storing null, so sharedEvents is not
        // left null through this method.
        if(cb==null){
            sharedEvents = new TaskCallback();
        }
        else {
            sharedEvents = cb;
        }
    }

    public static void dispatchEvent(Request request)
    {
        // With no WifiService instance the shared callback receives a null device alongside the
        // request.
        WifiService service = WifiService.peekInstance();
        if (service != null) {
            ConnectedDevice device = service.findDevice(request.getDeviceId());
            sharedEvents.onTaskUpdate(device,request);
        }
        else {
            sharedEvents.onTaskUpdate(null,request);
        }
    }

    public static TaskCallback getSharedEvents()
    {
        return sharedEvents;
    }

    public void addListener(WifiCallback l){
        // The contains check keeps a listener that is already registered, by equals, from being
        // added twice.
        if (!listeners.contains(l)) {
            this.listeners.add(l);
        }
    }

    public void removeListener(WifiCallback l){
        this.listeners.remove(l);
    }

    /**
     * Raw data and commands go only to the shared callback, never to the registered listeners.
     */
    public void sendMessage(int code, byte[] data, String json) {
        sharedEvents.onRawData(code, data, json);
    }

    public void sendCommand(String data) {
        sharedEvents.onMessage(data);
    }

    /**
     * The shared callback is told at once with onDeviceRemoved; listeners get onDeviceDisconnected
     * later, on the main thread.
     */
    public void notifyUserUpdated(ConnectedDevice user) {
        sharedEvents.onDeviceRemoved(user);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                List<WifiCallback> it = listeners;
                Iterator<WifiCallback> author = it.iterator();
                while (author.hasNext()) {
                    WifiCallback l = (WifiCallback) author.next();
                    l.onDeviceDisconnected(user);
                }
            }
        });
    }

    /**
     * Mirrors notifyUserUpdated: onDeviceAdded runs at once, and onDeviceConnected for listeners
     * runs later on the main thread.
     */
    public void notifyUserConnected(ConnectedDevice user){
        sharedEvents.onDeviceAdded(user);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                List<WifiCallback> it = listeners;
                Iterator<WifiCallback> author = it.iterator();
                while (author.hasNext()) {
                    WifiCallback l = (WifiCallback) author.next();
                    l.onDeviceConnected(user);
                }
            }
        });
    }

    /**
     * The whole list is handled in one posted task, read when it runs on the main thread. For each
     * user the shared callback is told first, then every listener.
     */
    public void notifyUsersUpdated(List<ConnectedDevice> users) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator it = users.iterator();
                while (it.hasNext()) {
                    ConnectedDevice user = (ConnectedDevice) it.next();
                    getSharedEvents().onDeviceRemoved(user);
                    List<WifiCallback> it2 = listeners;
                    Iterator<WifiCallback> author = it2.iterator();
                    while (author.hasNext()) {
                        WifiCallback l = (WifiCallback) author.next();
                        l.onDeviceDisconnected(user);
                    }

                }
            }
        });
    }

    /**
     * The byte array and address pass to listeners as onDataReceived without being copied.
     */
    public void notifyMessage(int data,byte[] btse, String ip) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                List<WifiCallback> it = listeners;
                Iterator<WifiCallback> author = it.iterator();
                while (author.hasNext()) {
                    WifiCallback l = (WifiCallback) author.next();
                    l.onDataReceived(data, btse, ip);
                }
            }
        });
    }

    /**
     * Delivered to listeners as onCode; nothing goes to the shared callback.
     */
    public void notifyDisconnected(int data) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                List<WifiCallback> it = listeners;
                Iterator<WifiCallback> author = it.iterator();
                while (author.hasNext()) {
                    WifiCallback l = (WifiCallback) author.next();
                    l.onCode(data);
                }
            }
        });
    }

    /**
     * Goes to listeners as onApListUpdated, while notifyApList uses onScanResults; both pass the
     * same list object.
     */
    public void notifyApFound(List<APInfo> list) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                List<WifiCallback> it = listeners;
                Iterator<WifiCallback> author = it.iterator();
                while (author.hasNext()) {
                    WifiCallback l = (WifiCallback) author.next();
                    l.onApListUpdated(list);
                }
            }
        });
    }

    public void notifyApList(List<APInfo> list) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                List<WifiCallback> it = listeners;
                Iterator<WifiCallback> author = it.iterator();
                while (author.hasNext()) {
                    WifiCallback l = (WifiCallback) author.next();
                    l.onScanResults(list);
                }
            }
        });
    }

    /**
     * All three values are forwarded unchanged to onStateChanged.
     */
    public void notifyGroupState(int data, APState state,int iscurr) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                List<WifiCallback> it = listeners;
                Iterator<WifiCallback> author = it.iterator();
                while (author.hasNext()) {
                    WifiCallback l = (WifiCallback) author.next();
                    l.onStateChanged(data, state,iscurr);
                }
            }
        });
    }

    /**
     * Forwarded to listeners as onSwitchChanged.
     */
    public void notifyStateChanged(int data, boolean on) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                List<WifiCallback> it = listeners;
                Iterator<WifiCallback> it2 = it.iterator();
                while (it2.hasNext()) {
                    WifiCallback l = (WifiCallback) it2.next();
                    l.onSwitchChanged(data, on);
                }
            }
        });
    }
}
