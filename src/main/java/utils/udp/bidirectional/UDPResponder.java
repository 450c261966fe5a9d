package utils.udp.bidirectional;

import java.io.IOException;

/**
 * Sends datagrams to the peer a uid stands for. send puts the HEADER in front of the data, so the
 * other side hands it to its UDPListener; sendUnwrapped sends the bytes as they are.
 */
public interface UDPResponder {

	/**
	 * The first four bytes of a recognised datagram.
	 */
	int HEADER = 0x55445042;

	void send(byte[] dat, Object uid) throws IOException;

	void send(byte[] dat, int offset, int len, Object uid) throws IOException;

	void sendUnwrapped(byte[] dat, int offset, int len, Object uid) throws IOException;

	String getHostFor(Object uid);

	int getPortFor(Object uid);

	String getSocketInfo();

	/**
	 * A responder that has no closed state of its own reports open.
	 */
	default boolean isClosed() {
		return false;
	}

}
