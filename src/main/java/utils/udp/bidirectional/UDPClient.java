package utils.udp.bidirectional;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Sends datagrams to one server and hands its replies to the listener, on a thread of its own that
 * runs until die() (a program that only listens, such as LossyTest's receiving end, lives on it).
 */
public class UDPClient extends UDPSocketHandler {

	private final InetSocketAddress remote;

	public UDPClient(String host, int port, UDPListener listener) throws IOException {
		this(0, host, port, listener);
	}

	/**
	 * @param localPort the local port to send from and receive on, or 0 for any free one
	 */
	public UDPClient(int localPort, String host, int port, UDPListener listener) throws IOException {
		super(listener);
		remote = new InetSocketAddress(host, port);
		if (remote.isUnresolved())
			throw new IOException("Unknown host " + host);
		socket = new DatagramSocket(localPort);
		Thread t = new Thread("UDPClient " + remote) {
			public void run() {
				while (!dead) {
					DatagramSocket s = socket;
					try {
						dispatch(receive());
					} catch (IOException x) {
						// A socket closed by switchUdpSocket is replaced; the loop goes on with the
						// new one.
						if (s == socket && !dead) {
							x.printStackTrace();
							dead = true;
						}
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Sends dat, with the header, to the server.
	 */
	public void send(byte[] dat) throws IOException {
		send(dat, remote);
	}

	/**
	 * Goes on from a new local port, for when the old one stops getting through.
	 */
	public synchronized void switchUdpSocket() {
		try {
			DatagramSocket old = socket;
			socket = new DatagramSocket();
			old.close();
		} catch (IOException x) {
			x.printStackTrace();
		}
	}

	public InetSocketAddress getRemoteAddr() {
		return remote;
	}

	public void die() {
		dead = true;
		socket.close();
	}

}
