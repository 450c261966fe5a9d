package utils.udp.bidirectional;

/**
 * Receives the payload of each recognised datagram. uid stands for the sender; a reply sent to it
 * through respond goes back to that sender.
 */
public interface UDPListener {

	void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteSocketIPAddress);

}
