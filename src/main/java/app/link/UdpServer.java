/*
 * Answers UDP discovery probes: binds to the first free port among 30999 and ten ports offset by a
 * hash of the SSID, then replies to each datagram with a fixed payload of basePort as a
 * little-endian int, followed, when an SSID is given, by its byte length, a type byte of 0 and its
 * bytes. computeProbePorts is shared with UdpClient, so a client given the same offset probes the
 * ports this server tries. startServer must run first; run loops until stopServer closes the
 * socket.
 */
package app.link;

import android.text.TextUtils;

import app.core.WifiService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UdpServer extends Thread {

	public static final int[] probePorts = { 31000, 34000, 39000, 44000,
			49000, 54000, 21000, 26000, 11000, 16000 };

	/**
	 * Example: basePort 195 gives 30999, 31195, 34195, 39195, 44195, 49195, 54195, 21195, 26195,
	 * 11195, 16195; with an offset under 5000 the top port is 58999.
	 */
	public static int[] computeProbePorts(int basePort) {
		int[] ports = new int[probePorts.length + 1];
		ports[0] = 30999;
		for (int i = 0; i < probePorts.length; i++) {
			ports[i + 1] = probePorts[i] + basePort;
		}
		return ports;
	}

	public byte[] receiveBuffer = new byte[128];

	public byte[] responseBytes;

	public int basePort;

	public DatagramSocket socket;

	public boolean running;

	public int hashOffset;

	public UdpServer(int hashBasePort, String ssid) {
		basePort = hashBasePort;

		ByteBuffer b = ByteBuffer.allocate(128);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(basePort);
		if (!TextUtils.isEmpty(ssid)) {
			byte[] name = ssid.getBytes();
			// The length is a single byte, so names over 127 bytes turn negative, and names over
			// 122 bytes overflow the 128-byte buffer.
			b.put((byte) name.length); // SSID name length
			b.put((byte) 0); // packet type: 0
			b.put(name);
		}
		((Buffer) b).flip();
		responseBytes = new byte[b.remaining()];
		b.get(responseBytes);

		hashOffset = hashName(ssid);
	}

	/**
	 * Sums the unsigned bytes of the default-charset encoding and keeps the result in 0 to 4999;
	 * for example "ab" gives 97 + 98 = 195.
	 */
	public static int hashName(String name) {
		byte[] data = name.getBytes();
		int hash = 0;
		for (byte b : data) {
			hash += b & 0xFF;
		}
		if (hash < 0) {
			hash = -hash;
		}
		return hash % 5000;
	}

	public final boolean tryBind(int port) {
		try {
			socket.bind(new InetSocketAddress(port));
			return true;
		} catch (SocketException e) {
			return false;
		}
	}

	/**
	 * Any datagram gets the reply; its content is not inspected.
	 */
	public final void handleRequest(DatagramPacket packet) {
		InetAddress clientAddress = packet.getAddress();
		int clientPort = packet.getPort();
		sendResponse(clientAddress, clientPort);
	}

	public final void sendResponse(InetAddress clientAddress, int clientPort) {
		DatagramPacket packet = new DatagramPacket(responseBytes,
				responseBytes.length);
		packet.setPort(clientPort);
		packet.setAddress(clientAddress);
		try {
			socket.send(packet);
		} catch (IOException e) {
			LinkLog.logWarning("UdpServer", "send exception " + e);
		}
	}

	public synchronized void startServer() {
		try {
			socket = new DatagramSocket(null);
			Bootstrap.bindUdpSocket(socket);
			socket.setReuseAddress(true);
			socket.setBroadcast(true);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		if (socket == null) {
			return;
		}
		int[] ports = computeProbePorts(hashOffset);
		for (int port : ports) {
			// Binds to the first free port in list order; if none binds, the thread is still
			// started.
			if (!tryBind(port)) {
				continue;
			} else {
				if (WifiService.enabled) {
					LinkLog.logWarning("UdpServer", "server Port = " + port);
				}
				break;
			}
		}
		running = true;
		super.start();
	}

	public synchronized void stopServer() {
		if (!running) {
			return;
		}
		running = false;
		interrupt();
		if (socket != null && !socket.isClosed()) {
			socket.close();
		}
	}

	@Override
	public void run() {
		DatagramPacket requestPacket = new DatagramPacket(receiveBuffer,
				receiveBuffer.length);
		while (running && !Thread.interrupted()) {
			try {
				requestPacket.setLength(receiveBuffer.length);
				socket.receive(requestPacket);
				handleRequest(requestPacket);
			} catch (Exception e) {
				LinkLog.logWarning("UdpServer", "recv exception " + e);
			} catch (AssertionError e) {
				// ignored, keep receiving
			}
		}
	}

}
