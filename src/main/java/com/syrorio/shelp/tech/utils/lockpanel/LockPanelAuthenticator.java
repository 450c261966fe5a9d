package com.syrorio.shelp.tech.utils.lockpanel;

/**
 * Checks the credentials typed into a locked window before it is unlocked.
 */
public interface LockPanelAuthenticator {

	/**
	 * True when user and pass may unlock the window.
	 */
	public boolean authenticate(String user, String pass);
}
