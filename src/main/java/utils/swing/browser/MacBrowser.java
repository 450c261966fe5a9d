package utils.swing.browser;

import java.io.IOException;
import java.net.URL;

/**
 * Opens a URL in the default browser on macOS.
 */
public class MacBrowser {

	public static void openURL(URL url) throws IOException {
		Runtime.getRuntime().exec(new String[] {"open", url.toString()});
	}
}
