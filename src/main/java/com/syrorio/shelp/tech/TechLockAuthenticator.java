/*
 * Verifies a password for the lock panel by reauthenticating through the tech client or web
 * transactor it was built with; the user argument is unused. If a present connection throws, it
 * falls to the next one, then reconnects the technician and retries once with techClient.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.utils.lockpanel.LockPanelAuthenticator;
import com.syrorio.shelp.util.WebTransactor;

public class TechLockAuthenticator implements LockPanelAuthenticator {

	private TechClient techClient;
	private WebTransactor wtrans;

	public TechLockAuthenticator(TechClient techClient) {
		this.techClient = techClient;
	}

	public TechLockAuthenticator(WebTransactor wtrans) {
		this.wtrans = wtrans;
	}

	@Override
	public boolean authenticate(String user, String pass) {
		try {
			if (techClient != null) {
				System.out.println("[TechLockAuthenticator] Verifying reauthentication using techClient");
				try {
					boolean result = techClient.reauthenticate(pass);
					System.out.println("[TechLockAuthenticator] Reauthentication TechClient request returned " + result);
					return result;
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if (wtrans != null) {
				System.out.println("[TechLockAuthenticator] Verifying reauthentication using Web Transactor");
				try {
					boolean result = wtrans.reauthenticate(pass);
					System.out.println("[TechLockAuthenticator] Reauthentication WebTransaction request returned " + result);
					return result;
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			// Reached only when neither path returned. With only wtrans set, techClient is null
			// here, so the call throws and the outer catch returns false.
			TechUi.INSTANCE.reconnectTechnician();

			boolean result = techClient.reauthenticate(pass);

			return result;


		} catch (Exception x) {
			x.printStackTrace();
		}
		return false;
	}

}
