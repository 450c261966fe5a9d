package valriza.progtools.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host name of this machine.
 */
public class SafeHostname {

	/**
	 * This machine's host name, from the environment when the network can't tell it.
	 * @throws UnknownHostException when neither knows it
	 */
	public static String getLocalHostName() throws UnknownHostException {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException x) {
			String env = System.getenv("COMPUTERNAME");
			if (env == null) env = System.getenv("HOSTNAME");
			if (env != null && env.length() > 0) return env;
			throw x;
		}
	}
}
