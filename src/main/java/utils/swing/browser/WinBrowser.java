package utils.swing.browser;

import java.io.IOException;
import java.net.URL;

/**
 * Opens a URL in the default browser on Windows.
 */
public class WinBrowser {

	public static void openURL(URL url) throws IOException {
		Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", url.toString()});
	}
}
