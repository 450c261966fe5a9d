package valriza.osutils;

import org.junit.Test;

/**
 * Ending the process that listens on a port (lsof based).
 */
public class MacOSUtilsTest {

	@Test
	public void portWithNoListenerIsIgnored() {
		// No socket has local port 0, so lsof prints nothing (or is missing, which gives the same
		// empty output) and nothing can be killed.
		new MacOSUtils().killProcessListeningOn(0, true, true);
	}
}
