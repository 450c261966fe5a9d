package testing.classes.access;

import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import com.syrorio.TestResourceBundle;
import utils.progtools.net.URLParser;

/**
 * For the test mains of the technician screens: a TechClient logged in to the server of the
 * update URL, as the technician and password of the launch properties.
 */
public class AccessPanelTester {

	private static TechClient techClient;

	public static synchronized TechClient getTechClient() throws Exception {
		if (techClient == null) {
			URLParser up = new URLParser(JWSystem.getUpdateURL());
			TechCredentials creds = new TechCredentials();
			creds.setUsername(JWLaunchProperties.getProperty("technician"));
			creds.setPassword(JWLaunchProperties.getProperty("password"));
			techClient = new TechClient("en", new TestResourceBundle(), up.getHostname(), up.getPort(true), creds, false, new TechClientAdapter());
		}
		return techClient;
	}
}
