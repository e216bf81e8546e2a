/*
 * Discovers a peer over UDP: sends one-byte zero probes to every port computeProbePorts yields for
 * basePort, at the given IP or the broadcast address, and waits for a reply whose first four
 * little-endian bytes give the peer port, optionally followed by an SSID. Probes are resent after
 * each one-second receive timeout until a reply sets peerPort or stopClient runs. Results are read
 * through getPeerPort and getPeerSsid, whose fields are volatile because this thread writes them.
 */
package app.link;

import android.text.TextUtils;

import app.core.WifiService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Client side of UDP discovery service.<br>
 * 
 * 
 */
public class UdpClient extends Thread {

	/**
	 * Replies longer than 128 bytes are cut to this size by receive.
	 */
	public byte[] receiveBuffer = new byte[128];

	public DatagramSocket socket;

	public int basePort;

	public InetAddress peerAddress; // address of peer

	public volatile int peerPort = -1; // port of peer

	public volatile String peerSsid; // ssid of peer

	public boolean running;

	public UdpClient(int hashBasePort, String peerIp) {
		this.basePort = hashBasePort;
		try {
			if (TextUtils.isEmpty(peerIp)) {
				peerAddress = InetAddress.getByName("255.255.255.255");
			} else {
				peerAddress = InetAddress.getByName(peerIp);
			}
			if (WifiService.enabled) {
				LinkLog.logVerbose("UdpClient", "peer ip " + peerIp);
			}
		} catch (UnknownHostException e) {

		}
	}

	public int getPeerPort() {
		return peerPort;
	}

	public String getPeerSsid() {
		return peerSsid;
	}

	public final void parseReply() {
		ByteBuffer b = ByteBuffer.wrap(receiveBuffer);
		b.order(ByteOrder.LITTLE_ENDIAN);
		peerPort = b.getInt();
		if (b.remaining() > 1) {
			byte nameLength = b.get();
			byte packetType = b.get();
			// A zero or negative length, or one running past the buffer end, returns early with
			// peerPort already set and the SSID unchanged; only type 0 sets the SSID.
			if (nameLength <= 0 || b.remaining() < nameLength) {
				return;
			}
			byte[] name = new byte[nameLength];
			b.get(name);
			if (packetType == 0) {
				// Decodes with the platform default charset, as UdpServer encodes with getBytes().
				peerSsid = new String(name);
			}
		}
		if (WifiService.enabled) {
			LinkLog.logVerbose("UdpClient", "peerPort = " + peerPort);
			LinkLog.logVerbose("UdpClient", "peerSSID = " + peerSsid);
		}
	}

	/**
	 * Scatter discovery packet over available ports.
	 * @throws IOException if sending a packet fails
	 */
	public final void sendProbes() throws IOException {
		int[] ports = UdpServer.computeProbePorts(basePort);
		byte[] req = new byte[1];
		req[0] = 0;
		for (int port : ports) {
			DatagramPacket packet = new DatagramPacket(req, req.length);
			packet.setAddress(peerAddress);
			packet.setPort(port);
			socket.send(packet);
		}
	}

	public synchronized void startClient() {
		try {
			// Created unbound so Bootstrap can bind it in run().
			socket = new DatagramSocket(null);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		if (socket == null) {
			return;
		}
		running = true;
		super.start();
	}

	public synchronized void stopClient() {
		if (!running) {
			return;
		}
		running = false;
		// Closing the socket makes a blocked receive throw at once; the loop then sees running
		// false and ends.
		interrupt();
		if (socket != null && !socket.isClosed()) {
			socket.close();
		}
	}

	@Override
	public void run() {
		Bootstrap.bindUdpSocket(socket);
		try {
			socket.setSoTimeout(1000);
			socket.setBroadcast(true);
		} catch (SocketException e) {
			LinkLog.logWarning("UdpClient", "setSoTimeout " + e);
		}
		
		try {
			sendProbes();
		} catch (Exception e) {
			LinkLog.logWarning("UdpClient", "sendRequest "
					+ e);
		}
		DatagramPacket packet = new DatagramPacket(receiveBuffer,
				receiveBuffer.length);
		// Each timeout below rebinds through Bootstrap and resends the probes, so probes repeat
		// about once a second until any reply carries a port other than -1.
		while (running && !Thread.interrupted()) {
			try {
				packet.setLength(receiveBuffer.length);
				socket.receive(packet);
				parseReply();
				if (peerPort != -1) {
					if (WifiService.enabled) {
						LinkLog.logVerbose("UdpClient", "got peerPort then exit.");
					}
					break;
				}
			} catch (SocketTimeoutException ste) {
				Bootstrap.bindUdpSocket(socket);
				if (WifiService.enabled) {
					LinkLog.logVerbose("UdpClient", "SocketTimeoutException");
				}
				try {
					sendProbes();
				} catch (Exception e) {
					LinkLog.logWarning("UdpClient", "sendRequest "
							+ e);
				}
			} catch (Throwable e) {
				LinkLog.logWarning("UdpClient", "recv exception " + e);
			}
		}
	}
}
