/*
 * Contacts the server for its parameters and login options, then shows the login dialog and
 * returns the credentials entered, or null.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.customer.ParameterHandler;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.proxy.LoginOption;
import com.jw.SHJWUtil;

import javax.swing.RootPaneContainer;

import utils.progtools.net.URLParser;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;

public class TechLoginHandler {

	/**
	 * Returns null if the user picks Close on the retry prompt or cancels the dialog; throws if
	 * the server parameters cannot be fetched.
	 */
	public static TechCredentials requestLoginCredentials(RootPaneContainer rpc, TechCredentials defaultCredentials, String baseurl, boolean first, boolean previousPasswordIncorrect) throws Exception {
		System.out.println("[TechLoginHandler] Launching TechUiLoginDialog");

		// A base URL without a trailing slash gets one appended before it is parsed and used.
		if (!baseurl.endsWith("/")) {
			baseurl += "/";
		}


		ParameterHandler ph = new ParameterHandler(baseurl);
		try {
			ph.retrieveParametersFromServer();
		} catch (Exception x) {
			// The original cause is discarded; callers only see this message.
			throw new Exception("Unable to contact server");
		}

		final URLParser parser = new URLParser(baseurl);
		final String host = parser.getHostname();
		final int port = parser.getPort(true);

		LoginOption[] loginOptions = null;
		// Repeats until options arrive. With no rpc it retries every second with no limit; with
		// one it asks the user to retry or close.
		while (loginOptions == null) {
			try {
				loginOptions = LoginOption.fetchLoginOptions(host, port);
			} catch (Throwable t) {
				System.out.println("[TechLoginHandler] Unable to fetch login options");
				t.printStackTrace();
			}

			if (loginOptions == null) {
				if (rpc == null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				} else {
					String msg = Language.get("TEST_FAIL", "<BR><BR>" + SHJWUtil.getUpdateURLProtocol() + "://" + host + ":" + port);
					// Drops a single trailing period from the translated message.
					if(msg.endsWith(".")){
						msg = msg.substring(0, msg.length() - 1);
					}

					final boolean selection = SHGlassOptionPane.showOkCancelDialog(rpc,
							msg,
							Language.get("CONNECTION_FAILED"),
							ClientSharedIcons.SERVER_DOWN.get(),
							Language.get("RETRY"),
							Language.get("CLOSE"));

					if (!selection) {
						return null;
					}
				}
			}
		}

		System.out.println("[TechLoginHandler] Launching Login dialog");
		LoginDialogConfig loginRequest = new LoginDialogConfig(defaultCredentials, first, previousPasswordIncorrect, null, false, loginOptions);
		// The credentials are not stored, and the dialog may be cancelled, which yields null
		// below.
		loginRequest.storeCredentials = false;
		loginRequest.allowCancel = true;

		TechUiLoginGlassDialog login = new TechUiLoginGlassDialog(rpc, loginRequest);
		login.setVisible(true);

		TechCredentials credentials = login.getCredentials();
		if (credentials == null) {
			return null;
		}
		System.out.println("[TechLoginHandler] Login: " + credentials);

		return credentials;
	}

}
