package utils.udp.bidirectional;

/**
 * Keeps the payload of the last datagram received until it is taken.
 */
public class StatelessUDPListener implements UDPListener {

	private byte[] data;

	public synchronized void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteSocketIPAddress) {
		data = dat;
	}

	public synchronized boolean hasData() {
		return data != null;
	}

	public synchronized byte[] getAndClearData() {
		byte[] d = data;
		data = null;
		return d;
	}

}
