package com.syrorio.nodelink;

/**
 * Carries a node's packets to other nodes over one kind of connection, and hands the packets
 * it receives to its node (Node.processPacket).
 */
public interface Transport {

	public String getHumanReadableTransportIdentifierFor(Node target) throws Exception;

	public void ensureAcceptingOn(Endpoint ep) throws Exception;

	public void sendPacketTo(Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception;

	public void sendPacketTo(Node sentFrom, Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception;

	public void cleanupAllConnectionsTo(Node target) throws Exception;

	public void cleanupAllConnections() throws Exception;

	public void dropAllPackets();

	public void stopDroppingAllPackets();

	public void setMyNode(Node node, Endpoint ep);

	public void swapTargetsWith(Node myTarget, Transport fromTransport, Endpoint fromEndpoint, Node fromTarget);

	public void forwardAllPacketsTo(Transport transport, Node target, Endpoint ep) throws Exception;

	public boolean isProxiedConnection(Endpoint ep);

	public void copyTransportData(Node currentTarget, Node newTarget, Endpoint myEp);

}
