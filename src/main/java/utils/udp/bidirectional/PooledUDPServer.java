package utils.udp.bidirectional;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import utils.progtools.OnDemandThreadPool;

/**
 * A UDP server: one thread reads the datagrams and a thread pool handles them. Replies go out
 * through the server itself, from its port.
 */
public class PooledUDPServer extends UDPSocketHandler {

	private OnDemandThreadPool pool;

	public PooledUDPServer(int port, UDPListener listener) throws IOException {
		this(port, null, listener);
	}

	/**
	 * bindAddr null binds to all addresses.
	 */
	public PooledUDPServer(int port, InetAddress bindAddr, UDPListener listener) throws IOException {
		super(listener);
		socket = new DatagramSocket(new InetSocketAddress(bindAddr, port));
	}

	/**
	 * Starts reading, with 50 handler threads and up to 5000 datagrams waiting; when all are in
	 * use a datagram is dropped, as the network may drop it.
	 */
	public void startWithShPoolSettings() {
		start(50, 5000);
	}

	public void start(int maxThreads, int maxBuffered) {
		pool = new OnDemandThreadPool("PooledUDPServer:" + socket.getLocalPort(), maxThreads, maxBuffered, 5);
		Thread t = new Thread("PooledUDPServer " + socket.getLocalSocketAddress()) {
			public void run() {
				try {
					while (!dead) {
						final DatagramPacket p = receive();
						pool.runAsync(() -> dispatch(p));
					}
				} catch (IOException x) {
					if (!dead)
						x.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void shutdown() {
		dead = true;
		socket.close();
		if (pool != null)
			pool.gracefullyTerminate();
	}

}
