package dortanix.cmdline;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import dortanix.jwutils.JWSystem;

/**
 * Stand-in for the launcher's command line wrapper: starts a bundle's app (see JWSystem) from an
 * update URL with the given launch properties.
 */
public class JWCommandLineWrapper {

	private final Properties lprops = new Properties();
	private String updateURL;
	private String app;

	public void overrideUpdateURL(String url) {
		updateURL = url;
	}

	/**
	 * @param temporary installed only for this launch
	 * @param user      the user the app is installed for
	 */
	public void overrideApp(String bundle, boolean temporary, String user) {
		app = bundle;
	}

	public void setLaunchProperties(Properties props) {
		lprops.putAll(props);
	}

	public void updateAndLaunchAppNow() {
		Properties props = new Properties();
		props.putAll(lprops);
		if (updateURL != null)
			props.setProperty("update_url", updateURL);
		props.setProperty("bundle_name", app);
		try {
			JWSystem.forkVirtualApp(app, props, null, false, false);
		} catch (IOException x) {
			throw new UncheckedIOException(x);
		}
	}
}
