package dortanix.jwutils;

import java.util.ArrayList;

import dortanix.jwutils.eventlog.JWWindowsEventLogRecord;

/**
 * Stand-in for the launcher's Windows API. Its native calls answer as on a machine without the
 * Windows native library (UnsatisfiedLinkError); environment variables come from the JVM.
 */
public class JWWindowsOS extends JWGenericOS {

	public static class NetworkAdapterInfo {
		public String ipAddress;
		public String macAddress;
		public String description;
	}

	/** A Windows (remote desktop) session: state is a WTS_CONNECTSTATE_CLASS value */
	public static class RDPSessionInfo {
		private static final String[] STATES = { "Active", "Connected", "ConnectQuery", "Shadow", "Disconnected", "Idle",
				"Listen", "Reset", "Down", "Init" };

		public int sessionID;
		public int state;
		public String username;
		public String winStationName;

		public String getStateAsString() {
			return state >= 0 && state < STATES.length ? STATES[state] : "Unknown (" + state + ")";
		}
	}

	public static JWWindowsOS getWindowsInstance() {
		JWGenericOS os = getInstance();
		return os instanceof JWWindowsOS ? (JWWindowsOS) os : new JWWindowsOS();
	}

	/** @return the URL this app was opened with: none here */
	public static String getRequestedURL() {
		return null;
	}

	public static void registerURLSchemeForVirtualApp(String scheme, String appName) {
		throw lacking("registerURLSchemeForVirtualApp");
	}

	public String getEnvironmentVariable(String name) {
		return System.getenv(name);
	}

	public void setWindowsAppID(String id) {
		throw lacking("setWindowsAppID");
	}

	public NetworkAdapterInfo[] getNetworkInfo() {
		throw lacking("getNetworkInfo");
	}

	public String getSpecialFolderPath(int csidl) {
		throw lacking("getSpecialFolderPath");
	}

	public long openEventLog(String server, String logName) {
		throw lacking("openEventLog");
	}

	public long getNumberOfEventLogRecords(long handle) {
		throw lacking("getNumberOfEventLogRecords");
	}

	public ArrayList<JWWindowsEventLogRecord> readEventLog(long handle, int flags, int offset, int count) {
		throw lacking("readEventLog");
	}

	public void closeEventLog(long handle) {
		throw lacking("closeEventLog");
	}
}
