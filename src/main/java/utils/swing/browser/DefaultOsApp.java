package utils.swing.browser;

import java.net.MalformedURLException;
import java.net.URL;

import utils.ostools.OS;
import utils.progtools.ProcessPrinter;

/**
 * Opens files and URLs with the default OS app for them.
 * 
 */
public class DefaultOsApp {
	/**
	 * Order matters: the first name that which finds is the only one run.
	 */
	static String[] linux = { "gnome-open", "xdg-open", "gvfs-open",
			"kde-open", "exo-open" };

	/**
	 * Opens the given file or URL with the default OS app for it.
	 */
	public static void openFileOrURL(String param) {
		try {
			// try to create a URL from this, to see if it should be a URL
			URL url = new URL(param);
			Browser.openURL(url);
			return;
		} catch (MalformedURLException x) {
			// Just not a good URL, keep going
		} catch (Exception x) {
			x.printStackTrace();
			// Fall through to the OS command below
		}

		// Open with the platform's own open command
		try {
			if (OS.isWindows()) {
				Process p = Runtime.getRuntime().exec(new String[] {
						"explorer.exe", param });
				new ProcessPrinter(p, System.out, System.err);
			} else if (OS.isMacOS()) {
				Process p = Runtime.getRuntime().exec(new String[] { "open",
						param });
				new ProcessPrinter(p, System.out, System.err);
			} else {
				// Use the first opener found on the path
				for (int i = 0; i < linux.length; i++) {
					String command = linux[i];
					if (which(command)) {
						Process p = Runtime.getRuntime().exec(
								new String[] { command, param });
						new ProcessPrinter(p, System.out, System.err);

						break;
					}
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Checks if the given command is found on the path on this system.
	 */
	public static boolean which(String command) {
		try {
			// exec(String) splits on whitespace, so the name is passed to which as a separate
			// argument. Found means exit status 0, and waitFor blocks until which ends.
			Process process = Runtime.getRuntime().exec("which " + command);
			new ProcessPrinter(process, System.out, System.err);
			return process.waitFor() == 0;
		} catch (Exception x) {
			return false;
		}
	}
}
