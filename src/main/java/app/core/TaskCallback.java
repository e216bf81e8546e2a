/*
 * Listener base class with no-op defaults, except onTaskUpdate, which accepts every incoming
 * request unless a subclass overrides it.
 */
package app.core;

import device.ConnectedDevice;
import app.net.Request;

public class TaskCallback {
    public void onTaskUpdate(ConnectedDevice device, Request req) {
        req.accept();
    }
    public void onRawData(int action, byte[] payload, String id) {

    }

    public void onMessage(String msg) {

    }

    public void onDeviceAdded(ConnectedDevice device) {

    }

    public void onDeviceRemoved(ConnectedDevice device) {

    }
}
