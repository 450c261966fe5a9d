package dortanix.allplatformwrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Properties;

import dortanix.jwutils.JWLogging;
import dortanix.jwutils.JWSystem;
import dortanix.logging.LogPoller;
import dortanix.proxy.JWProxyCredentials;
import dortanix.updater.JWApp;

/**
 * Stand-in for the launcher's installer of a bundle from an update URL. The bundle's code is
 * already on this classpath, so installing writes the bundle's launch file (its launch properties)
 * in the master folder, and launching starts the bundle's app (see JWSystem) with them; the
 * results of the apps show up in the log poller.
 */
public class AllPlatformWrapper {

	private final String appName;
	private final File master;
	private final Properties lprops = new Properties();
	private final LogPoller logPoller = JWLogging.newLogPoller();

	/**
	 * @param master the master folder to install in, or null for the standard one
	 */
	public AllPlatformWrapper(String appName, String updateURL, String installType, boolean showUI, File master,
			boolean matchVersions, Properties launchProperties, boolean createShortcuts, String jreVersion) {
		this.appName = appName;
		this.master = master != null ? master : getStandardMasterFolder(appName, true);
		if (launchProperties != null)
			lprops.putAll(launchProperties);
		lprops.setProperty("update_url", updateURL);
		lprops.setProperty("bundle_name", appName);
	}

	/** All bundles of this launcher are installed in the one master folder */
	public static File getStandardMasterFolder(String bundle, boolean allUsers) {
		return JWSystem.getAppFolder().getAbsoluteFile().getParentFile();
	}

	public void setProxyToUse(Proxy proxy, JWProxyCredentials.Credentials credentials) {
		if (proxy == null)
			return;
		InetSocketAddress address = (InetSocketAddress) proxy.address();
		lprops.setProperty("proxy_host", address.getHostString());
		lprops.setProperty("proxy_port", "" + address.getPort());
		if (credentials != null) {
			lprops.setProperty("proxy_user", credentials.username);
			lprops.setProperty("proxy_pass", credentials.password);
		}
	}

	public LogPoller getLogPoller() {
		return logPoller;
	}

	/** Installs the bundle: writes its launch file */
	public void prepareForLaunch() throws IOException {
		try (OutputStream out = new FileOutputStream(new File(JWApp.getJWAppsFolder(master), appName + ".launch"))) {
			lprops.store(out, appName);
		}
	}

	public void launchNow() throws IOException {
		JWSystem.forkVirtualApp(appName, lprops, null, false, false);
	}
}
