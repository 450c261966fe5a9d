package valriza.progtools.net;

import java.net.InetAddress;

/**
 * Host names that never throw.
 */
public class SafeHostname {

	/** This machine's host name, or "localhost" if it cannot be found. */
	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception x) {
			String env = System.getenv("COMPUTERNAME");
			if (env == null) env = System.getenv("HOSTNAME");
			return env != null && env.length() > 0 ? env : "localhost";
		}
	}
}
