package dortanix.jwutils;

/**
 * Stand-in for the launcher's "server unavailable" app API, run when the update URL could not be
 * reached. Each call ends the app: quietly, with an error, or after starting the bundle's app
 * again (with the update URL the user fixed).
 */
public class JWServerUnavailableApp {

	public static void exitJvm_HideError() {
		System.exit(0);
	}

	public static void exitJvm_ShowError() {
		System.err.println("[JWServerUnavailableApp] The server at " + JWSystem.getUpdateURL() + " is not available");
		System.exit(1);
	}

	public static void exitJvm_UpdateUrlFixedInSourceLauncherSoRelaunch() {
		try {
			JWSystem.forkVirtualApp(JWSystem.getAppBundleName(), null, null, false, true);
		} catch (Exception x) {
			x.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
}
