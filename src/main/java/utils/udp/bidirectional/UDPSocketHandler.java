package utils.udp.bidirectional;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * The datagram work shared by UDPClient and PooledUDPServer: the uid of a peer is its
 * InetSocketAddress, and a received datagram goes to the listener when it starts with HEADER, to
 * the unrecognised packet handler otherwise.
 */
abstract class UDPSocketHandler implements UDPResponder {

	/**
	 * Largest datagram received.
	 */
	static final int MAX_PACKET = 65536;

	protected volatile DatagramSocket socket;
	protected final UDPListener listener;
	protected volatile UnrecognisedPacketHandler unrecognised;
	protected volatile boolean dead = false;

	UDPSocketHandler(UDPListener listener) {
		this.listener = listener;
	}

	public void setUnrecognisedPacketHandler(UnrecognisedPacketHandler unrecognised) {
		this.unrecognised = unrecognised;
	}

	public void send(byte[] dat, Object uid) throws IOException {
		send(dat, 0, dat.length, uid);
	}

	public void send(byte[] dat, int offset, int len, Object uid) throws IOException {
		byte[] b = new byte[len + 4];
		b[0] = (byte) (HEADER >>> 24);
		b[1] = (byte) (HEADER >>> 16);
		b[2] = (byte) (HEADER >>> 8);
		b[3] = (byte) HEADER;
		System.arraycopy(dat, offset, b, 4, len);
		sendUnwrapped(b, 0, b.length, uid);
	}

	public void sendUnwrapped(byte[] dat, int offset, int len, Object uid) throws IOException {
		socket.send(new DatagramPacket(dat, offset, len, (InetSocketAddress) uid));
	}

	public String getHostFor(Object uid) {
		return ((InetSocketAddress) uid).getAddress().getHostAddress();
	}

	public int getPortFor(Object uid) {
		return ((InetSocketAddress) uid).getPort();
	}

	public String getSocketInfo() {
		DatagramSocket s = socket;
		return "UDP " + (s == null ? "(none)" : s.getLocalSocketAddress().toString());
	}

	@Override
	public boolean isClosed() {
		return dead;
	}

	/**
	 * Waits for the next datagram on the current socket.
	 */
	DatagramPacket receive() throws IOException {
		DatagramPacket p = new DatagramPacket(new byte[MAX_PACKET], MAX_PACKET);
		socket.receive(p);
		return p;
	}

	void dispatch(DatagramPacket p) {
		byte[] b = p.getData();
		int len = p.getLength();
		InetSocketAddress uid = (InetSocketAddress) p.getSocketAddress();
		try {
			if (len >= 4 && ((b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF)) == HEADER) {
				byte[] dat = new byte[len - 4];
				System.arraycopy(b, 4, dat, 0, dat.length);
				listener.handleMessage(dat, uid, this, uid.getAddress().getHostAddress());
			} else if (unrecognised != null) {
				unrecognised.unrecognisedUdpPacket(b, len, uid, this);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
