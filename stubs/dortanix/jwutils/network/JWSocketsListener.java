package dortanix.jwutils.network;

import java.net.Socket;

/**
 * Stand-in for the launcher's listener on intercepted sockets.
 */
public interface JWSocketsListener {

	void socketConnected(Socket sock);

	void socketClosed(Socket sock);
}
