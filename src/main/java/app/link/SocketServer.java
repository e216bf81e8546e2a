/*
 * Accepts TCP connections on a server channel and hands each accepted socket to a weakly held
 * callback together with this server's id. The expected order is bindPort, which clears the
 * stopped flag and binds, then listen, which starts the accept thread, and optionally
 * startAdvertising with the bound port. close is idempotent through the stopped flag and tears
 * down the channel, the thread and the advertiser. Once stopped, accepted sockets are closed
 * instead of handed out and no close callback fires.
 */
package app.link;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class SocketServer {

	public interface ConnectionCallback {
		public void onChannelAccepted(SocketChannel channel, int serverId);
		public void onServerClosed(int serverId);
	}

	public ServerSocketChannel serverChannel;
	public AcceptThread acceptThread;
	public WeakReference<ConnectionCallback> callbackRef;
	public int port, serverId;
	public boolean stopped;
	public UdpServer advertiser;

	public SocketServer(int id) {
		serverId = id;
		// A new server starts stopped, so listen does nothing until a bind has cleared the flag.
		stopped = true;
	}

	public class AcceptThread extends Thread {

		public boolean running;

		@Override
		public void start() {
			running = true;
			super.start();
		}

		@Override
		public void interrupt() {
			running = false;
			super.interrupt();
		}

		@Override
		public void run() {
			// Closing the channel from close() makes the blocking accept throw, which ends the
			// loop; notifyCallback then finds stopped already set, so onServerClosed reports only
			// a loop that ended on its own.
			while (running) {
				try {
					if (serverChannel == null
						|| !serverChannel.isOpen()) break;
					SocketChannel channel = serverChannel.accept();
					// accept returns null only for a non-blocking channel, and this channel is
					// left blocking.
					if (channel == null) continue;

					dispatchChannel(channel);
				} catch (Exception e) {
					break;
				}
			}
			notifyCallback();
			// close returns at once if the server is already stopped, so this is harmless after an
			// outside close.
			SocketServer.this.close();
		}

	}

	public int bindPort() {
		stopped = false;
		// try bind local layer port 24386 first
		try {
			serverChannel = ServerSocketChannel.open();
			serverChannel.socket().setReuseAddress(true);
			// The fixed port is tried first; if it is taken, port 0 lets the system pick a free
			// one, whose number is read back from the socket.
			if (bindLocal(24386)) {
				// return port
				return (port = 24386);
			}
			if(bindLocal(0)) {
				return (port = serverChannel.socket().getLocalPort());
			}
		} catch (IOException e) { }
		close();
		// The fallback opens a fresh channel without address reuse and returns -1 if that bind
		// also fails.
		return bindRandomPort();
	}

	public final boolean bindLocal(int port) {
		try {
			serverChannel.socket().bind(new InetSocketAddress("0.0.0.0", port), 1024);
			return true;
		} catch (IOException e) {
			LinkLog.logWarning("Server Socket bindLocal false : ", e.toString() + " port: " + port);
			return false;
		}
	}

	public final int bindRandomPort() {
		stopped = false;
		port = 0;
		try {
			serverChannel = ServerSocketChannel.open();
			if(bindLocal(0)) {
				return (port = serverChannel.socket().getLocalPort());
			}
		} catch (IOException e) {
		}
		close();
		return -1;
	}

	public void dispatchChannel(SocketChannel channel) {
		if (callbackRef != null) {
			ConnectionCallback callback = callbackRef.get();
			// An accepted socket that no callback will take is closed below.
			if (callback != null && !stopped) {
				callback.onChannelAccepted(channel, serverId);
				return;
			}
		}
		try {
			channel.close();
		} catch (IOException e) { }
	}

	public final void notifyCallback() {
		if (callbackRef != null) {
			ConnectionCallback callback = callbackRef.get();
			if (callback != null && !stopped) {
				callback.onServerClosed(serverId);
			}
		}
	}

	synchronized public void close() {
		if (stopped) {
			return;
		}
		stopped = true;
		if (serverChannel != null) {
			try {
				serverChannel.close();
			} catch (IOException e) {
			}
			serverChannel = null;
		}
		if (acceptThread != null) {
			acceptThread.interrupt();
			acceptThread = null;
		}
		if (advertiser != null) {
			advertiser.stopServer();
		}
	}

	synchronized public void listen(ConnectionCallback callback) {
		if (stopped) {
			return;
		}
		callbackRef = new WeakReference<ConnectionCallback>(callback);
		if (acceptThread == null || !acceptThread.running) {
			acceptThread = new AcceptThread();
			acceptThread.start();
		}
	}
	synchronized public void startAdvertising(String hostName) {
		// Uses the port field, so this belongs after a successful bind.
		advertiser = new UdpServer(port, hostName);
		advertiser.startServer();
	}
}
