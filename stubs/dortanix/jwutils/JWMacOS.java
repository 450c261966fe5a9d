package dortanix.jwutils;

import java.io.File;

/**
 * Stand-in for the launcher's macOS API. Its native calls answer as on a machine without it.
 */
public class JWMacOS extends JWGenericOS {

	private static final String[] NAMES_10 = { "Cheetah", "Puma", "Jaguar", "Panther", "Tiger", "Leopard", "Snow Leopard",
			"Lion", "Mountain Lion", "Mavericks", "Yosemite", "El Capitan", "Sierra", "High Sierra", "Mojave", "Catalina" };
	private static final String[] NAMES_11_ON = { "Big Sur", "Monterey", "Ventura", "Sonoma", "Sequoia" };

	/** @return the name of a macOS version such as "10.11.6" (El Capitan), or null if unknown */
	public static String macOSVersionName(String version) {
		try {
			String[] parts = version.trim().split("\\.");
			int major = Integer.parseInt(parts[0]);
			if (major == 10) {
				int minor = Integer.parseInt(parts[1]);
				return minor < NAMES_10.length ? NAMES_10[minor] : null;
			}
			return major >= 11 && major - 11 < NAMES_11_ON.length ? NAMES_11_ON[major - 11] : null;
		} catch (RuntimeException x) {
			return null;
		}
	}

	/** @return whether this process runs as root */
	public static boolean haveSudoPermissions() {
		return JWLinuxOS.haveSudoPermissions();
	}

	/** @return the URL this app was opened with: none here */
	public static String getRequestedURL() {
		return null;
	}

	/** The executable inside an .app bundle: Name.app/Contents/MacOS/Name */
	public static File getNativeLauncherForDotApp(File dotApp) {
		String name = dotApp.getName().replaceAll("\\.app$", "");
		return new File(dotApp, "Contents/MacOS/" + name);
	}

	public static File getDotAppLauncher() {
		throw lacking("getDotAppLauncher");
	}

	public static void setMyOSXAppName(String name) {
		throw lacking("setMyOSXAppName");
	}

	public static void registerURLSchemeForVirtualApp(String scheme, String appName) {
		throw lacking("registerURLSchemeForVirtualApp");
	}
}
