package com.syrorio.shelp.tech;

import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;

/**
 * Entry points for asking the tech UI to display a machine, session or alert.
 */
public interface TechUIInterfaceAPI
{

	public void showMachine(final Machine machine);

	/**
	 * Show a session from the Tech User's history.
	 */
	public void showSessionInHistory(AbstractSession session);

	public void showAlert(LocatedAlert alert);

}
