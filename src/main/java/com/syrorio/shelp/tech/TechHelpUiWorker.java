/*
 * Starts help sessions: one method constructs a new TechHelpUi, the other creates a SimpleDesktop
 * and connects it through the given proxy settings.
 */
package com.syrorio.shelp.tech;

import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.shelp.common.ProxyConnectSettings;

public class TechHelpUiWorker implements TechHelpUIInterface {

	public TechHelpUiWorker() {
	}

	@Override
	public void launchSessionUI() throws Exception {
		// Every call runs the full TechHelpUi startup sequence again.
		new TechHelpUi();
	}

	@Override
	public void launchAdditionalSession(ProxyConnectSettings connectSettings, boolean headless) {
		final SimpleDesktop sd = new SimpleDesktop(false, headless);
		// The desktop is only held in a local variable, so nothing here can reach it later.
		sd.connectToProxy(connectSettings);
	}
}
