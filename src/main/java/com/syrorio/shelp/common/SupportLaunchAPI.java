/*
 * Collects launch options for the customer app as string entries in one Properties object, then
 * starts that app from a help server. The setters only write keys into lprops, so they must all be
 * called before launch, and a repeated call overwrites the earlier value. The launch overloads
 * build a base URL and funnel into launch(String). That method points the wrapper's update URL at
 * the "customer/" path under the base URL, hands it lprops, and then updates and launches.
 */
package com.syrorio.shelp.common;

import build.BuildConstants;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import dortanix.cmdline.JWCommandLineWrapper;

import utils.files.FileUtil;
import utils.progtools.URIUtil;
import valriza.string.encoding.Base64;

public class SupportLaunchAPI {

	public static final String ON = "on";
	public static final String OFF = "off";
	public static final String OPTIONAL = "optional";

	Properties lprops = new Properties();

	public SupportLaunchAPI() {
		lprops.setProperty("supported_langs", Language.getAllSupportedLanguages());
	}

	/**
	 * Replaces the full language list written by the constructor with the single code given.
	 */
	public void setForceSingleLanguage(String langcode) {
		lprops.setProperty("supported_langs", langcode);
	}

	/**
	 * Passes the customer name and the given properties, URL-encoded and comma separated,
	 * through to the tech side.
	 */
	public void setConnectNow(String name, Properties info) {

		// Example: name "Ann B" with info {dept=IT} gives "on,<encoded name>,dept=IT". The order
		// of the extra pairs follows the keySet order, which Properties does not fix.
		StringBuffer result = new StringBuffer();

		result.append(ON);
		result.append(",");

		try {
			// If encoding throws, the raw name is appended, so the value still lands in the
			// string.
			result.append(URIUtil.urlEncodeSingleURLQueryKeyValue(name));
		} catch (Throwable t) {
			result.append(name);
		}

		Object keys[] = info.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			String key = (String) keys[i];
			String value = info.getProperty(key);

			try {
				key = URIUtil.urlEncodeSingleURLQueryKeyValue(key);
			} catch (Throwable t) { }

			try {
				value = URIUtil.urlEncodeSingleURLQueryKeyValue(value);
			} catch (Throwable t) { }

			result.append(",").append(key).append("=").append(value);
		}

		lprops.setProperty("connectnow", result.toString());
	}

	public void setFileTransfer(String option) {
		lprops.setProperty("filetransfer", option);
	}

	public void setRemoteDesktop(String option) {
		lprops.setProperty("remotedesktop", option);
	}

	public void setTextChat(String option) {
		lprops.setProperty("chat", option);
	}

	public void setInvitationCode(String code) {
		lprops.setProperty("invite", code);
	}

	/**
	 * False stores "off" instead of removing the key, so a later false overrides an earlier true.
	 */
	public void setRequestElevation(boolean request) {
		if (request)
			lprops.setProperty("requestelevation", "admin");
		else
			lprops.setProperty("requestelevation", "off");
	}

	public void setFilterTechnician(String name) {
		lprops.setProperty("technician", name);
	}

	public void setFilterTechnicianGroup(String name) {
		lprops.setProperty("techniciangroup", name);
	}

	/**
	 * Stored as decimal strings, for example 400 by 300 becomes "400" and "300".
	 */
	public void setDetailsWindowSize(int width, int height) {
		lprops.setProperty("details_width", ""+width);
		lprops.setProperty("details_height", ""+height);
	}

	public void setDisclaimerWindowSize(int width, int height) {
		lprops.setProperty("disclaimer_width", ""+width);
		lprops.setProperty("disclaimer_height", ""+height);
	}

	@SuppressWarnings("javadoc")
	public void launch(String serverHost, int serverPort) {
		launch(serverHost, serverPort, false);
	}

	@SuppressWarnings("javadoc")
	public void launch(String serverHost, int serverPort, boolean https) {
		// The port is always written out, even 80 or 443, so the base URL always has host:port
		// form.
		if (https)
			launch("https://" + serverHost + ":" + serverPort + "/");
		else
			launch("http://" + serverHost + ":" + serverPort + "/");
	}

	@SuppressWarnings("javadoc")
	public void setSplashImagePNG(File PNG) throws IOException {
		lprops.setProperty("splash_image", Base64.byteArrayToBase64(FileUtil.readFile(PNG.getAbsolutePath())));
	}

	@SuppressWarnings("javadoc")
	public void setSplashImagePNG(byte[] PNG) {
		lprops.setProperty("splash_image", Base64.byteArrayToBase64(PNG));
	}

	@SuppressWarnings("javadoc")
	public void launch(String url) {

		JWCommandLineWrapper jwc = new JWCommandLineWrapper();

		if (!url.endsWith("/"))
			url = url + "/";

		jwc.overrideUpdateURL(url + "customer/");

		jwc.overrideApp(BuildConstants.BUNDLE_CUSTOMER, true, "temp_user");

		jwc.setLaunchProperties(lprops);

		jwc.updateAndLaunchAppNow();
	}
}
