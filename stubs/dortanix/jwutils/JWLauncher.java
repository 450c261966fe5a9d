package dortanix.jwutils;

import java.util.Properties;

/**
 * Stand-in for the launcher's settings of an app to be started: they go into its launch
 * properties. (Elevation itself is not available here, see JWSystem.forkVirtualApp.)
 */
public class JWLauncher {

	public static void setElevateToRootAutomatically(Properties lprops, String password) {
		lprops.setProperty("elevate", "root");
		lprops.setProperty("elevate_password", password);
	}

	public static void setElevateToAdminOrRootViaDialog(Properties lprops) {
		lprops.setProperty("elevate", "dialog");
	}

	public static void setCreateDebugLogsUntil(Properties lprops, long time) {
		lprops.setProperty("debug_logging_until", "" + time);
	}
}
