package utils.udp.bidirectional;

/**
 * Receives datagrams that do not carry the UDPResponder header, as they arrived: the first length
 * bytes of b.
 */
public interface UnrecognisedPacketHandler {

	void unrecognisedUdpPacket(byte[] b, int length, Object uid, UDPResponder respond);

}
