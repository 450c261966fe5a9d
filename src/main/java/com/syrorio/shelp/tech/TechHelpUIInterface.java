/*
 * Entry points for the tech help UI: the first session, and further sessions that may reuse the
 * current window.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.ProxyConnectSettings;

public interface TechHelpUIInterface {
	
	public void launchSessionUI() throws Exception;
	public void launchAdditionalSession(ProxyConnectSettings connectSettings, boolean reuseExistingWindow);
	
	
}
