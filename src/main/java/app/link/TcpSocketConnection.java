/*
 * Carries Packets over a connected SocketChannel using two threads: a reader that takes a
 * fixed-size header, then a body of the length the header gives, and passes each packet to
 * notifyPacket, and a writer that drains a locked FIFO queue filled by send. The constructor only
 * tunes socket options; stop() creates and starts any thread that is absent or not running, and
 * start2() closes the socket and interrupts both threads. Read and write failures are reported
 * with notifyResult(1).
 */
package app.link;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * TCP Packet Socket.
 * 
 */
public class TcpSocketConnection extends SessionDriver {

	public Socket socket;

	public SocketChannel channel;

	public ReadThread readThread;

	public WriteThread writeThread;

	public String remoteAddress;

	public TcpSocketConnection(SocketChannel channel, int handle)
			throws IOException {
		this.channel = channel;
		this.socket = channel.socket();
		remoteAddress = socket.getInetAddress().getHostAddress();

		// Asks for blocking reads with no timeout; if the platform does not report 0 afterwards,
		// the largest timeout is used instead.
		if (socket.getSoTimeout() != 0) {
			socket.setSoTimeout(0);
			if (socket.getSoTimeout() != 0) {
				socket.setSoTimeout(Integer.MAX_VALUE);
			}
		}
		if (socket.getSendBufferSize() < 8192) {
			socket.setSendBufferSize(8192);
		}
		if (socket.getReceiveBufferSize() < 8192) {
			socket.setReceiveBufferSize(8192);
		}
		// Close waits up to one second for unsent data, and disabling Nagle's algorithm sends
		// small packets without delay.
		socket.setSoLinger(true, 1);
		socket.setTcpNoDelay(true);
	}

	public static SocketChannel getChannel(TcpSocketConnection connection) {
		return connection.channel;
	}

	public static void writeBuffer(TcpSocketConnection connection,
			ByteBuffer buffer) throws IOException {
		connection.writeFully(buffer);
	}

	@Override
	public void start2() {
		if (channel == null) return;
		LinkLog.logDebug(LinkLog.TAG_TCPSOC,
				"channel is open :" + channel.isOpen());
		LinkLog.logDebug(LinkLog.TAG_TCPSOC,
				"socket is closed :" + socket.isClosed());
		// Closing the socket also closes its channel, so a reader blocked in read fails with an
		// exception instead of waiting for data.
		try {
			socket.close();
		} catch (Exception e) {
		}
		LinkLog.logDebug(LinkLog.TAG_TCPSOC,
				"channel is open :" + channel.isOpen());
		LinkLog.logDebug(LinkLog.TAG_TCPSOC,
				"socket is closed :" + socket.isClosed());
		if (readThread != null) {
			readThread.interrupt();
		}
		if (writeThread != null) {
			writeThread.interrupt();
		}
	}

	@Override
	public void stop() {
		if (readThread == null || !readThread.isRunning(readThread)) {
			readThread = new ReadThread();
			readThread.start();
		}
		if (writeThread == null || !writeThread.isRunning(writeThread)) {
			writeThread = new WriteThread();
			writeThread.start();
		}
	}

	@Override
	public void send(Packet p) {
		// Packets sent before stop() has created the writer thread are dropped.
		if (writeThread != null) {
			writeThread.enqueue(p);
		}
	}

	@Override
	public String getInfo() {
		return remoteAddress;
	}
	
	public final void writeFully(ByteBuffer buffer) throws IOException {
		// One write call may take only part of the buffer, so it is repeated until nothing
		// remains.
		while (buffer.hasRemaining())
			channel.write(buffer);
	}

	public class ReadThread extends Thread {

		public ByteBuffer buffer;

		public boolean running;

		public ReadThread() {
			super("R-T");
			buffer = ByteBuffer.allocateDirect(Packet.headerSize);
		}

		public final int readFully(ByteBuffer buffer) throws IOException {
			while (buffer.hasRemaining()) {
				try {
					// -1 means the peer closed the stream; timeouts are retried, so the call
					// returns only at end of stream or once the buffer is full.
					if (channel.read(buffer) == -1) {
						return -1;
					}
				} catch (SocketTimeoutException ignore) {

				}
			}
			return buffer.limit();
		}

		public boolean isRunning(ReadThread t) {
			return t.running;
		}

		@Override
		public void interrupt() {
			running = false;
			super.interrupt();
		}

		@Override
		public void run() {
			while (running) {
				try {

					((Buffer) buffer).clear();
					int n = readFully(buffer);
					// readFully returns the buffer limit, here its full size, after a complete
					// read, so this branch is taken only at end of stream (-1).
					if (n != Packet.headerSize) {
						LinkLog.logDebug(LinkLog.TAG_TCPSOC, "wish " + Packet.headerSize
								+ " read " + n);
						notifyResult(1);
						return;
					}
					Packet p = Packet.readFrom(buffer);
					// A header claiming more than 100 MiB (104857600 bytes) is treated as a
					// corrupt stream and ends the reader.
					final int MAX_EXTRA = 100 * 1024 * 1024;
					if (p.getExtra() > MAX_EXTRA) {
						LinkLog.logDebug(LinkLog.TAG_TCPSOC,
								"packet size is huge, this socket is broken maybe.");
						notifyResult(1);
						return;
					}
					if (p.getExtra() > 0) {
						ByteBuffer data = ByteBuffer
								.allocate(p.getExtra());
						n = readFully(data);
						if (n != p.getExtra()) {
							LinkLog.logDebug(LinkLog.TAG_TCPSOC, "wish " + p.getExtra()
									+ " read " + n);
							notifyResult(1);
							start2();
							return;
						}
						((Buffer) data).rewind();
						p.setBody(data.array());
					}
					LinkLog.logDebug(LinkLog.TAG_TCPSOC, "has packet received");
					notifyPacket(p);
				} catch (Exception e) {
					LinkLog.logDebug(LinkLog.TAG_TCPSOC, "socket read exception " + e);
					notifyResult(1);
					return;
				}
			}
			LinkLog.logDebug(LinkLog.TAG_TCPSOC, "read thread exit");
		}

		@Override
		public void start() {
			running = true;
			super.start();
		}
	}

	public class WriteThread extends Thread {

		public LinkedList<Packet> queue;

		public Object lock;

		public boolean running;

		public WriteThread() {
			super("w-T");
			this.queue = new LinkedList<Packet>();
			this.lock = new Object();
		}

		public boolean isRunning(WriteThread t) {
			return t.running;
		}

		public void enqueue(Packet p) {
			synchronized (lock) {
				queue.add(p);
				lock.notify();
			}
		}

		@Override
		public void interrupt() {
			running = false;
			super.interrupt();
		}

		@Override
		public void run() {
			// At most one packet is handled per pass; after a wait the loop goes round again to
			// recheck the queue and the running flag.
			while (running) {

				Packet p = null;
				synchronized (lock) {
					if (queue.size() > 0) {
						p = queue.removeFirst();
					} else {
						try {
							// interrupt() clears running before waking this wait, so the loop
							// exits after an interrupt.
							lock.wait();
						} catch (InterruptedException e) {

						}
					}
				}
				if (p != null) {
					try {
						ByteBuffer buffer = ByteBuffer
								.allocateDirect(Packet.headerSize);
						p.writeTo(buffer);
						((Buffer) buffer).flip();
						writeBuffer(TcpSocketConnection.this, buffer);
						if (p.getBody() != null) {
							writeBuffer(TcpSocketConnection.this, ByteBuffer.wrap(p.getBody()));
						}
					} catch (IOException e) {
						LinkLog.logDebug(LinkLog.TAG_TCPSOC, "socket write exception " + e);
						// A failed write reports 1, but the thread keeps taking packets from the
						// queue.
						notifyResult(1);
					}
				}
			}
		}

		@Override
		public void start() {
			running = true;
			super.start();
		}
	}
}
