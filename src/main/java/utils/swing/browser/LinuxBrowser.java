package utils.swing.browser;

import java.io.IOException;
import java.net.URL;

/**
 * Opens a URL in the default browser on Linux, with the first opener that can be run.
 */
public class LinuxBrowser {

	public static void openURL(URL url) throws IOException {
		IOException last = null;
		for (String command : DefaultOsApp.linux) {
			try {
				Runtime.getRuntime().exec(new String[] {command, url.toString()});
				return;
			} catch (IOException e) {
				last = e;
			}
		}
		throw last;
	}
}
