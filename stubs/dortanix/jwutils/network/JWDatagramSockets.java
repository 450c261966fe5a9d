package dortanix.jwutils.network;

import java.io.IOException;

/**
 * Stand-in for the launcher's interception (tracing) of all UDP sockets of the JVM. This JVM gives
 * no way to wrap its datagram socket implementation, so interception is refused.
 */
public abstract class JWDatagramSockets {

	public static JWDatagramSockets interceptSockets() throws IOException {
		throw new IOException("Datagram socket interception is not available in this JVM");
	}

	public abstract void printAllSocketActivity(boolean on);

	public abstract void traceAllSocketBinds(boolean on);

	public abstract void traceAllSocketClosures(boolean on);
}
