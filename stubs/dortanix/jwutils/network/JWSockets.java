package dortanix.jwutils.network;

import java.io.IOException;

/**
 * Stand-in for the launcher's interception of all TCP sockets of the JVM. This JVM gives no way
 * to wrap its socket implementation, so interception is refused.
 */
public abstract class JWSockets {

	public static JWSockets interceptSockets() throws IOException {
		throw new IOException("Socket interception is not available in this JVM");
	}

	public abstract void addListener(JWSocketsListener listener);
}
