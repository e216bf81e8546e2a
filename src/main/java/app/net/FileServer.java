/*
 * Runs one process-wide server socket on its own thread. start binds PortConfig's port and
 * launches run, which accepts connections and dispatches each as a Request carrying the sender's
 * device id. stop closes the socket, which makes the blocked accept throw and ends the loop.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.core.WifiService;
import app.link.LinkEvents;
import app.link.LinkLog;
import app.link.PortConfig;
import device.ConnectedDevice;
import device.DeviceRegistry;

/**
 * Listens on PortConfig's port for file connections (a peer's XTP fetches, a browser's GET) and
 * hands each accepted connection, with the device it comes from, to the link events.
 */
public class FileServer implements Runnable {
    public static FileServer instance;
    public ServerSocket server;
    public Thread thread;

    public static synchronized FileServer getInstance() {
        if (instance == null) {
            instance = new FileServer();
        }
        return instance;
    }

    public synchronized void start() {
        // Already listening, so a second start does nothing. After stop, server is null and start
        // binds again.
        if (server != null) {
            return;
        }
        try {
            server = new ServerSocket();
            // Lets a restart bind the port again while old connections on it are still closing.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(PortConfig.getPort()));
            thread = new Thread(this, "file_server");
            thread.start();
        } catch (IOException e) {
            LinkLog.logError("FileServer", "cannot listen on " + PortConfig.getPort() + ": " + e);
            // Closes and clears the half-made socket so a later start can try again.
            stop();
        }
    }

    public synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
    }

    @Override
    public void run() {
        // The thread keeps the socket it was started with, so a socket bound by a later start is
        // served by that start's own thread.
        ServerSocket listening = server;
        while (listening != null && !listening.isClosed()) {
            try {
                Socket socket = listening.accept();
                LinkEvents.dispatchEvent(new Request(socket, deviceIdFor(socket.getInetAddress())));
            } catch (IOException e) {
                // Closing the socket in stop makes accept throw, which ends this thread.
                break;
            }
        }
    }

    /** The id of the connected device with this address (this device's own included), or null. */
    public static String deviceIdFor(InetAddress address) {
        // Compares text addresses against the connected devices first, then against this device. A
        // sender that matches neither gets null.
        String ip = address.getHostAddress();
        for (ConnectedDevice device : WifiService.getInstance().getDevices()) {
            if (ip.equals(device.getIpAddress())) {
                return device.getDeviceId();
            }
        }
        ConnectedDevice self = DeviceRegistry.getInstance();
        if (ip.equals(self.getIpAddress())) {
            return self.getDeviceId();
        }
        return null;
    }
}
