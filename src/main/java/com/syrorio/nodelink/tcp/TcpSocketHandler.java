package com.syrorio.nodelink.tcp;

import java.net.Socket;

/**
 * Gets the connections a TCP transport accepts: told of nodelink ones, and offered the others
 * (with the first bytes already read from them).
 */
public interface TcpSocketHandler {

	/**
	 * Returns true when it took the connection.
	 */
	public boolean incomingSocket(byte[] initialData, Socket sock);

	public void incomingNodelinkSocket(Socket sock);

}
